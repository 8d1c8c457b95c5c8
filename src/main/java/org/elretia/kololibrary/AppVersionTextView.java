/*
 * Shows the application's version in a text view by reading the version name from the package
 * manager and prefixing it with a string resource; on test builds the version code is appended in
 * parentheses.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppVersionTextView extends TextView {

    public AppVersionTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final String versionName = getVersionName(context);
        // If the name could not be read, the view keeps whatever text the layout attributes gave
        // it.
        if (versionName != null) {
            this.setText(context.getString(R.string.app_version_prefix) + versionName);
        }
    }

    /** Returns version name from the application package */
    public static String getVersionName(final Context context) {
        PackageInfo packageInfo = null;
        String versionName = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (final Exception e) {
            // Reached only when the lookup fails, so this returns null.
            return versionName;
        }
        try {
            if ((versionName != null) && (GlobalResources.getBuildType() == GlobalResources.BuildType.TEST)) {
                // For example, name "1.2" with code 7 becomes "1.2 (7)".
                versionName += " (" + packageInfo.versionCode + ")";
            }
        } catch (final Exception e) {
            // do nothing, versionName is okay
        }
        return versionName;
    }
}
