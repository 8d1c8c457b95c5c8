// Stand-in for the Facebook SDK's access token, which can't be had here: it holds the permissions that the stand-in login granted.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final Set<String> mPermissions;

    public AccessToken(Collection<String> permissions) {
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
