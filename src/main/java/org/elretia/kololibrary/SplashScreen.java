package org.elretia.kololibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.elretia.kololibrary.configuration.KoloConfiguration;

/**
 * Sets the app's splash layout as the activity's content. A later setContentView replaces it;
 * hide() hides it while it is still shown.
 */
public class SplashScreen {

    public static void show(Activity activity, KoloConfiguration configuration) {
        show(activity, configuration, activity);
    }

    /**
     * Shows the configuration's splash image, when it has one, over the layout's own image.
     */
    public static void show(Activity activity, KoloConfiguration configuration, Context context) {
        ApplicationResources resources = ApplicationResources.getInstance();
        activity.setContentView(resources.getSplashScreenLayoutId());

        if (configuration != null) {
            Bitmap splash = configuration.getSplash(context);
            ImageView image = (ImageView) activity.findViewById(resources.getSplashScreenImageId());
            if (splash != null && image != null) {
                image.setImageBitmap(splash);
            }
        }
    }

    public static void hide(Activity activity) {
        View splash = activity.findViewById(ApplicationResources.getInstance().getSplashScreenId());
        if (splash != null) {
            splash.setVisibility(View.GONE);
        }
    }
}
