// Stand-in for the Facebook SDK's login manager, whose service can't be had here: a login grants the permissions asked for and reports success to the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * The result is posted, as a real login answers later, so a callback registered just after
     * this call receives it.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = new AccessToken(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
