// Stand-in for TheKey sign-in library's broadcast receiver, which can't be had here: hands the local login and logout broadcasts of TheKeyImpl to the overridden callbacks.
package me.thekey.android.lib.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class TheKeyBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_LOGIN = "me.thekey.android.lib.action.LOGIN";
    public static final String ACTION_LOGOUT = "me.thekey.android.lib.action.LOGOUT";
    public static final String EXTRA_GUID = "guid";
    public static final String EXTRA_FORCED = "forced";

    public final void registerReceiver(LocalBroadcastManager manager) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOGIN);
        filter.addAction(ACTION_LOGOUT);
        manager.registerReceiver(this, filter);
    }

    public final void unregisterReceiver(LocalBroadcastManager manager) {
        manager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String guid = intent.getStringExtra(EXTRA_GUID);
        String action = intent.getAction();
        if (ACTION_LOGIN.equals(action)) {
            onLogin(guid);
        } else if (ACTION_LOGOUT.equals(action)) {
            onLogout(guid, intent.getBooleanExtra(EXTRA_FORCED, false));
        }
    }

    protected void onLogin(String guid) {
    }

    protected void onLogout(String guid, boolean forced) {
    }

    /**
     * Nothing in this stub ever calls this, because its filter has no change-of-default-session
     * action, while the real receiver calls it when the default session changes.
     */
    protected void onChangeDefaultSession(String guid) {
    }
}
