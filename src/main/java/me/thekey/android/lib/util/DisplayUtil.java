/*
 * Builds a hidden WebView that immediately starts loading the login authorize URI. The URI comes
 * from the TheKeyImpl instance for the given context, and page events go to the caller's
 * LoginWebViewClient. Before loading, password saving, file access and content access are turned
 * off, while JavaScript and images are left on. On API levels 8 to 10 a touch listener is also
 * attached so the view takes focus when tapped.
 */
package me.thekey.android.lib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import me.thekey.android.lib.LoginWebViewClient;
import me.thekey.android.lib.TheKeyImpl;

/**
 * Display Utility Class
 * 
 */
public final class DisplayUtil {
    
    /**
     * Creates a hidden, locked-down WebView that loads the authorize URI using the given client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static WebView createLoginWebView(final Context context, final LoginWebViewClient loginWebViewClient) {
        TheKeyImpl theKey = TheKeyImpl.getInstance(context);

        WebView webView = new WebView(context);
        webView.setVisibility(View.GONE);
        // The view is sized to fill its parent, but it stays GONE until a caller changes its
        // visibility.
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setSavePassword(false);
        webViewSettings.setAllowFileAccess(false);

        // setAllowContentAccess exists only from API 11, and the file-URL settings only from API
        // 16, so these guards keep those calls off older platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webViewSettings.setAllowContentAccess(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webViewSettings.setAllowFileAccessFromFileURLs(false);
                webViewSettings.setAllowUniversalAccessFromFileURLs(false);
            }
        }

        // Javascript is needed
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setLoadsImagesAutomatically(true);

        // The client is attached before loadUrl so that it sees the very first page load.
        webView.setWebViewClient(loginWebViewClient);

        webView.loadUrl(theKey.getAuthorizeUri().toString());
        
        // WebView bug with Android 2.x preventing proper onFocus() events.
        switch (Build.VERSION.SDK_INT) {
            // These three cases cover API levels 8, 9 and 10; any later level falls through to
            // default and gets no listener.
            case Build.VERSION_CODES.FROYO:
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                webView.setOnTouchListener(new SDK8TouchListener());
                break;
            default:
                // do nothing
                break;
        }
        
        return webView;
    }

    /**
     * Workaround for Android 2.x WebView bug preventing proper onFocus() events: requests focus
     * on touch down or up when the view is not focused.
     */
    private static final class SDK8TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Focus is requested on both press and release if the view lacks it; any other action,
            // such as a move, is ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                    break;
                default:
                    break;
            }
            
            // Returning false leaves the event unconsumed, so the WebView still handles the touch
            // normally after focus is requested.
            return false;
        }
    }
}
