/*
 * Shows one configuration as a list row with its native-language title and icon, and returns the
 * configuration to the activity when the row is tapped. Rows are recycled: a new row is inflated
 * once and tagged with a ConfigHolder, while a reused row gets its holder back from that tag.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.elretia.kololibrary.configuration.KoloConfiguration;

public class ConfigurationListItem implements ConfigurationItem
{
    private Context context;
    private final KoloConfiguration koloConfiguration;

    public ConfigurationListItem(Context context, KoloConfiguration koloConfiguration)
    {
        this.context = context;
        this.koloConfiguration = koloConfiguration;
    }

    @Override
    public int getViewType()
    {
        return ConfigsAdapter.RowType.LIST_ITEM.ordinal();
    }

    public KoloConfiguration getKoloConfiguration()
    {
        return koloConfiguration;
    }

    /**
     * Caches the row's title and icon views so that a reused row skips findViewById.
     */
    static class ConfigHolder
    {
        TextView textTitle;
        ImageView icon;
    }

    /**
     * convertView is taken to be a row made by this class, since its tag is cast to ConfigHolder;
     * getViewType lets the adapter tell header rows apart from list rows.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView)
    {
        View view = null;
        ConfigHolder holder;
        if (convertView == null)
        {
            try
            {
                view = inflater.inflate(R.layout.configuration_list_item, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            holder = new ConfigHolder();
            holder.textTitle = (TextView) view.findViewById(R.id.title);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ConfigHolder) convertView.getTag();
        }

        holder.textTitle.setText(koloConfiguration.TitleNative);
        holder.icon.setImageBitmap(koloConfiguration.getIcon(context));

        return view;
    }
}
