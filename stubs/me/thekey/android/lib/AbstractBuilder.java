// Stand-in for TheKey sign-in library's builder base, which can't be had here: holds the arguments a built object receives.
package me.thekey.android.lib;

import android.os.Bundle;

public abstract class AbstractBuilder<T> {
    protected final Bundle mArgs = new Bundle();

    public abstract T build();
}
