/*
 * Adapts a list of ConfigurationItem rows, and each item supplies its own row view and view type.
 * Header rows are shown but cannot be clicked.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

class ConfigsAdapter extends ArrayAdapter<ConfigurationItem>
{
    private LayoutInflater mInflater;

    public ConfigsAdapter(Context context, int resource, List<ConfigurationItem> data)
    {
        super(context, resource, data);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * There is one view type per RowType, so each item's getViewType must return a RowType
     * ordinal.
     */
    public int getViewTypeCount()
    {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).getViewType();
    }

    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Header rows don't respond to clicks; every other row does.
        return (getItem(position).getViewType() != RowType.HEADER_ITEM.ordinal());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The item builds its own view or reuses convertView, so the recycled view matches its
        // type.
        return getItem(position).getView(mInflater, convertView);
    }

    public enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }
}
