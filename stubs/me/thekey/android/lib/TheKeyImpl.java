// Stand-in for TheKey sign-in service client, which can't be had here: it signs a user in by name with no server, keeps the session, adds an account of the configured type and broadcasts login and logout.
package me.thekey.android.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import me.thekey.android.lib.content.TheKeyBroadcastReceiver;

public final class TheKeyImpl {
    static final String REDIRECT_URI = "thekey:/oauth/client/public";
    private static final String PREFS = "thekey";
    private static final String PREF_GUID = "guid";
    private static final String USERDATA_GUID = "thekey_guid";

    private static Configuration sConfiguration = Configuration.base();
    private static TheKeyImpl sInstance;

    private final Context mContext;
    private final Configuration mConfig;

    private TheKeyImpl(Context context, Configuration config) {
        mContext = context;
        mConfig = config;
    }

    public static synchronized void configure(Configuration config) {
        sConfiguration = config;
        sInstance = null;
    }

    public static synchronized TheKeyImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TheKeyImpl(context.getApplicationContext(), sConfiguration);
        }
        return sInstance;
    }

    /**
     * This stub builds a fixed URI with no server host, while the real client builds it from its
     * configured server address.
     */
    public Uri getAuthorizeUri() {
        return Uri.parse("thekey:/login").buildUpon()
                .appendQueryParameter("client_id", String.valueOf(mConfig.mClientId))
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .build();
    }

    public String getDefaultSessionGuid() {
        return prefs().getString(PREF_GUID, null);
    }

    /**
     * Signs in the user of the given name: its guid comes from the name, an account of the
     * configured type is added, and the login broadcast is sent.
     */
    public String login(String username) {
        // This stub makes the guid locally from the lower-cased name, with no server, while the
        // real client takes the guid from the server's token response.
        String guid = UUID.nameUUIDFromBytes(username.toLowerCase().getBytes(StandardCharsets.UTF_8))
                .toString().toUpperCase();
        if (mConfig.mAccountType != null) {
            Account account = new Account(username, mConfig.mAccountType);
            AccountManager accountManager = AccountManager.get(mContext);
            accountManager.addAccountExplicitly(account, null, null);
            accountManager.setUserData(account, USERDATA_GUID, guid);
        }
        prefs().edit().putString(PREF_GUID, guid).apply();
        broadcast(new Intent(TheKeyBroadcastReceiver.ACTION_LOGIN), guid);
        return guid;
    }

    public void logout(String guid) {
        if (guid == null) {
            return;
        }
        if (mConfig.mAccountType != null) {
            AccountManager accountManager = AccountManager.get(mContext);
            for (Account account : accountManager.getAccountsByType(mConfig.mAccountType)) {
                if (guid.equals(accountManager.getUserData(account, USERDATA_GUID))) {
                    accountManager.removeAccountExplicitly(account);
                }
            }
        }
        if (guid.equals(getDefaultSessionGuid())) {
            prefs().edit().remove(PREF_GUID).apply();
        }
        broadcast(new Intent(TheKeyBroadcastReceiver.ACTION_LOGOUT)
                .putExtra(TheKeyBroadcastReceiver.EXTRA_FORCED, false), guid);
    }

    private void broadcast(Intent intent, String guid) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent.putExtra(TheKeyBroadcastReceiver.EXTRA_GUID, guid));
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class Configuration {
        long mClientId;
        String mAccountType;

        public static Configuration base() {
            return new Configuration();
        }

        public Configuration clientId(long clientId) {
            mClientId = clientId;
            return this;
        }

        public Configuration accountType(String accountType) {
            mAccountType = accountType;
            return this;
        }
    }
}
