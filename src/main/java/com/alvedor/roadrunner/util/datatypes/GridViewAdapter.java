/*
 * Binds a list of GridItems to grid cells. It reuses or inflates one TextView per cell and writes
 * the item's name and icon into it.
 */
package com.alvedor.roadrunner.util.datatypes;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows GridItems in a grid; the item layout is a TextView that gets the name and, above it, the
 * icon.
 */
public class GridViewAdapter extends ArrayAdapter<GridItem> {

    /**
     * Layout inflated for each new cell. Its root must be a TextView, or the cast in getView
     * fails.
     */
    private final int layoutResourceId;

    public GridViewAdapter(Context context, int layoutResourceId, List<GridItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; its text and drawable are both overwritten below, so
        // nothing from its previous item remains.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false));
        GridItem item = getItem(position);
        view.setText(item.getFileName());
        // A new BitmapDrawable is made on every bind, and its bounds come from the bitmap's
        // intrinsic size.
        view.setCompoundDrawablesWithIntrinsicBounds(null,
                new BitmapDrawable(getContext().getResources(), item.getIcon()), null, null);
        return view;
    }
}
