/*
 * Collects calls to deprecated platform APIs into static helpers and base classes that callers use
 * instead of calling those APIs directly.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;

// Wrappers around deprecated platform APIs
public class Deprecated {
    public static class TabActivity extends android.app.TabActivity {}

    public static int displayGetWidth(Display display) {
        // Returns the display width in pixels.
        return display.getWidth();
    }

    public static boolean activityShowDialog(Activity activity, int id, Bundle args) {
        // Returns false when onCreateDialog returns no dialog for this id.
        return activity.showDialog(id,args);
    }

    // Base activity for subclasses that use the deprecated onCreateDialog
    public static abstract class BaseActivityDeprecatedDialog extends org.elretia.kololibrary.BaseActivity {
        /**
         * Made abstract again, so every subclass must supply onCreateDialog(int, Bundle).
         */
        @Override
        protected abstract Dialog onCreateDialog(int id, Bundle args);
    }
}
