package com.twotoasters.sectioncursoradapter.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract base class for non-sectioning {@link Cursor} adapter for {@link RecyclerView}.
 */
public abstract class NonSectioningCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerCursorAdapter<VH> {
    /**
     * Every item uses this one layout. viewType is passed along, but the default onNewView does
     * not use it.
     */
    private int mLayoutResId;
    private LayoutInflater mInflater;

    @Deprecated
    public NonSectioningCursorAdapter(Context context, Cursor cursor, int layoutResId) {
        super(context, cursor);
        init(context, layoutResId);
    }

    public NonSectioningCursorAdapter(Context context, Cursor cursor, boolean autoRequery, int layoutResId) {
        super(context, cursor, autoRequery);
        init(context, layoutResId);
    }

    public NonSectioningCursorAdapter(Context context, Cursor cursor, int flags, int layoutResId) {
        super(context, cursor, flags);
        init(context, layoutResId);
    }

    private void init(Context context, int layoutResId) {
        mLayoutResId = layoutResId;
        // The inflater is bound to the constructor's context, so inflated items take that
        // context's theme.
        mInflater = LayoutInflater.from(context);
    }

    /**
     * You should not override this method!
     */
    @Override
    public final VH onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // This is final, so subclasses customize through onNewView and the view-taking overload
        // instead of skipping inflation.
        final View v = onNewView(parent, viewType);
        return onCreateViewHolder(v, parent, viewType);
    }
    /**
     * Create an {@link View} to use for an item. By default simply
     * inflates the layout resource into the container and returns the resulting view.
     *
     * @param parent The container into which the view should be inserted by
     *                         subclasses of NonSectioningCursorAdapter
     * @param viewType The view type of the new view.
     * @return The inflated view.
     */
    protected View onNewView(ViewGroup parent, int viewType) {
        // With attachToRoot false the parent only supplies layout params, and RecyclerView
        // attaches the view itself.
        return getInflater().inflate(mLayoutResId, parent, false);
    }

    /**
     * Create an {@link RecyclerView.ViewHolder} from {@link View}.
     *
     * @param view  The new {@link View}.
     * @param parent The container into which the view should be inserted by
     *                         subclasses of NonSectioningCursorAdapter
     * @param viewType The view type of the new view.
     * @return The new view holder.
     */
    protected abstract VH onCreateViewHolder(View view, ViewGroup parent, int viewType);

    /**
     * Get inflater created from the context passed in via constructor.
     */
    protected LayoutInflater getInflater() {
        return mInflater;
    }

}
