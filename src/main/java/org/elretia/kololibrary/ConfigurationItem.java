/*
 * Common row contract for the configuration list: a row type plus its view.
 */
package org.elretia.kololibrary;

import android.view.LayoutInflater;
import android.view.View;

public interface ConfigurationItem
{
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}
