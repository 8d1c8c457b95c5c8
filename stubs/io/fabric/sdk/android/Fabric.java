// Stand-in for the Fabric SDK, which can't be had here: it keeps the kits it is started with and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits;

    public static void with(Context context, Kit... given) {
        kits = given;
    }
}
