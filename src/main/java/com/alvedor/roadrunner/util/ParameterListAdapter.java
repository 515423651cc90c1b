/*
 * Shows a ParametersList as rows that each hold a name, the current value and an edit field. Each
 * edit field is wired to its ParameterItem, which copies the typed text into the item when focus
 * leaves the field and clears focus on Enter.
 */
package com.alvedor.roadrunner.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvedor.roadrunner.R;

public class ParameterListAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "ParameterListAdapter";

	private Activity mActivity;
	/**
	 * Static, so each new adapter replaces the inflater that all instances use.
	 */
	private static LayoutInflater mInflater;
	private ParametersList mParamList;

	public ParameterListAdapter(Activity activity, ParametersList paramList) {
		mActivity = activity;
		mParamList = paramList;
		mInflater = (LayoutInflater) mActivity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mParamList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ParameterItem; callers use mParamList to get the
		// item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
        // A recycled row is reused as is and only inflated when none is given.
        if (convertView == null)
            vi = mInflater.inflate(R.layout.parameter_menu_item, null);

        final ParameterItem currentParam = mParamList.get(position);

        TextView textParameterName = (TextView) vi.findViewById(R.id.textParameterName);
        TextView textParameterCurrentValue = (TextView) vi.findViewById(R.id.textParameterCurrentValue);
        EditText textParameterEdit = (EditText) vi.findViewById(R.id.textParameterEdit);

        // Listeners are set again on every bind, so a recycled row reports edits to the item now
        // at its position, not the one it showed before.
        textParameterEdit.setOnFocusChangeListener(currentParam);
        textParameterEdit.setOnKeyListener(currentParam);

        textParameterName.setText(currentParam.getKey());
        textParameterCurrentValue.setText(currentParam.getValue());
        textParameterEdit.setText(currentParam.getValue());

		return vi;

	}

}
