package com.twotoasters.sectioncursoradapter.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Sample class, use this as a starting point or create a different solution.
 * For annotation-based caching of Views, look into the ButterKnife library.
 */
public abstract class SViewHolder extends RecyclerView.ViewHolder  {
    public SViewHolder(View view) {
        super(view);
    }

    // We do not want someone accessing this directly.
    protected final <T extends View> T findWidgetById(int id) {
        // Searches only this item's view tree. It returns null if the id is absent, and the caller
        // gets a ClassCastException if T does not match.
        return itemView.findViewById(id);
    }
}
