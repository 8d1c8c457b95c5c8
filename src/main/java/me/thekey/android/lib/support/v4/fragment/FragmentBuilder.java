package me.thekey.android.lib.support.v4.fragment;

import android.support.v4.app.Fragment;

import me.thekey.android.lib.AbstractBuilder;

/**
 * Builder class used to instantiate a child class of the {@code Fragment} class with arguments
 * that are to be passed to the fragment.
 * 
 * Usage:
 * 
 * <pre>
 * {@code
 *  FragmentBuilder<AccountFragment> builder = new FragmentBuilder<>(AccountFragment.class);
 * }
 * </pre>
 * 
 * After Arguments have been added, the {@code build} method should be called to instantiate the fragment:
 * 
 * <pre>
 * {@code
 *  AccountFragment fragment = builder.build();
 * }
 * </pre>
 * 
 * @param <T>
 *            class derived from {@link android.support.v4.app.Fragment}
 */
public final class FragmentBuilder<T extends Fragment> extends AbstractBuilder<T> {

    /**
     * build() invokes this class's public no-argument constructor by reflection, so a fragment
     * without one fails only when build() runs, not here.
     */
    private final Class<T> clazz;

    public FragmentBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Build an instance of the fragment
     * 
     * @return An instance of the fragment
     */
    @Override
    public final T build() {
        // Reflection failures are rethrown unchecked, so callers of build() need no checked
        // exception handling.
        try {
            T fragment = clazz.newInstance();
            // Arguments are attached to the new instance before it is returned, while the fragment
            // is not yet added anywhere.
            fragment.setArguments(mArgs);
            return fragment;
    
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
