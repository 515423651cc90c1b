package com.alvedor.roadrunner.util;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Implementation of a parameter for the list adapter. Contains mainly a key-value pair.
 */
public class ParameterItem implements View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * The names must match the strings accepted by getTypeFromString exactly.
     */
    public enum ParameterType {
        FLOAT,
        INTEGER,
        STRING,
        BOOLEAN
    }

    private static final String TAG = "ParameterItem";

    private ParameterType type;
    private String key;
    private String value;
    private String lowerLimit;
    private String upperLimit;
    private String unit;

    /**
     * Set only by an edit committed on focus loss. ParametersList.add keeps the value of a
     * modified item.
     */
    private boolean modified;

    /**
     * @param type  Must be one from the enum ParameterType
     * @param key   Key of the parameter item
     * @param value Value of the parameter item
     */
    public ParameterItem(ParameterType type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.modified = false;
    }

    /**
     * @param type       Must be one from the enum ParameterType
     * @param key        Key of the parameter item
     * @param value      Value of the parameter item
     * @param lowerLimit Lower limit as string
     * @param upperLimit Upper limit as string
     * @param unit       Unit of the value
     */
    public ParameterItem(ParameterType type, String key, String value, String lowerLimit, String upperLimit, String unit) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.unit = unit;
        this.modified = false;
    }

    /**
     * @param type One of: "FLOAT", "INTEGER", "STRING", "BOOLEAN"
     * @return Enum object of type ParameterType, or null if unknown
     */
    public static ParameterType getTypeFromString(String type) {
        // Exact, case-sensitive match against the enum names. A null argument throws
        // NullPointerException.
        if (type.equals(ParameterType.FLOAT.toString())) {
            return ParameterType.FLOAT;
        }
        if (type.equals(ParameterType.INTEGER.toString())) {
            return ParameterType.INTEGER;
        }
        if (type.equals(ParameterType.STRING.toString())) {
            return ParameterType.STRING;
        }
        if (type.equals(ParameterType.BOOLEAN.toString())) {
            return ParameterType.BOOLEAN;
        }
        // Callers must handle null for any unrecognized name, for example "float".
        return null;
    }

    public boolean wasModified() {
        return this.modified;
    }

    public void setModified(boolean val) {
        this.modified = val;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(String lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public String getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(String upperLimit) {
        this.upperLimit = upperLimit;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEv) {
        boolean eventHandled = false;
        switch (keyEv.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
                view.clearFocus();
                eventHandled = true;
                break;
            default:
                break;
        }
        return eventHandled;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            ((EditText)view).selectAll();
        } else {
            // The item is marked modified only when the text actually differs. The raw text is
            // stored as typed, and neither type nor limits are checked here.
            if (!value.equals(((EditText) view).getText().toString())) {
                value = ((EditText) view).getText().toString();
                modified = true;
                Log.e(TAG, key + " changed to: " + value);
            }
        }
    }
}
