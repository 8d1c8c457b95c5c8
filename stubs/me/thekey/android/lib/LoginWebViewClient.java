// Stand-in for TheKey sign-in library's login page client, which can't be had here: there is no login page to watch, so it only carries the context it was made for.
package me.thekey.android.lib;

import android.content.Context;
import android.webkit.WebViewClient;

public class LoginWebViewClient extends WebViewClient {
    protected final Context mContext;

    public LoginWebViewClient(Context context) {
        mContext = context;
    }
}
