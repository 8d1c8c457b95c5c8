/*
 * Section title row for the configuration list: it reports the header row type and shows its fixed
 * name in the header layout's text view.
 */
package org.elretia.kololibrary;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ConfigurationHeader implements ConfigurationItem
{
    private final String name;

    public ConfigurationHeader(String name)
    {
        this.name = name;
    }

    @Override
    public int getViewType()
    {
        return ConfigsAdapter.RowType.HEADER_ITEM.ordinal();
    }

    /**
     * Inflates the header layout only when no row is given for reuse; the text is set on every
     * call.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView)
    {
        View view;
        if (convertView == null)
        {
            view = inflater.inflate(R.layout.header_list_item, null);
        }
        else
        {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.header);
        text.setText(name);

        return view;
    }
}
