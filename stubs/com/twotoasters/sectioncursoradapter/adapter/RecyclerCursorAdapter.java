// Stand-in for the section-cursor-adapter library's RecyclerCursorAdapter, which is not served: a RecyclerView adapter over a Cursor, in the manner of CursorAdapter.
package com.twotoasters.sectioncursoradapter.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /** Requery the cursor when its content changes (only with FLAG_REGISTER_CONTENT_OBSERVER). */
    public static final int FLAG_AUTO_REQUERY = 0x01;
    /** Watch the cursor's content and refresh the adapter when it changes. */
    public static final int FLAG_REGISTER_CONTENT_OBSERVER = 0x02;

    private final boolean mAutoRequery;
    private final ContentObserver mChangeObserver;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    };
    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn = -1;

    @Deprecated
    public RecyclerCursorAdapter(Context context, Cursor cursor) {
        this(context, cursor, FLAG_AUTO_REQUERY | FLAG_REGISTER_CONTENT_OBSERVER);
    }

    public RecyclerCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        this(context, cursor, autoRequery ? FLAG_AUTO_REQUERY | FLAG_REGISTER_CONTENT_OBSERVER : FLAG_REGISTER_CONTENT_OBSERVER);
    }

    public RecyclerCursorAdapter(Context context, Cursor cursor, int flags) {
        mAutoRequery = (flags & FLAG_AUTO_REQUERY) != 0;
        mChangeObserver = (flags & FLAG_REGISTER_CONTENT_OBSERVER) == 0 ? null : new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
        swapCursor(cursor);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mDataValid ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, position, mCursor);
    }

    public abstract void onBindViewHolder(VH holder, int position, Cursor cursor);

    /**
     * Changes the cursor through {@link #swapCursor(Cursor)} and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swaps in a new cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            if (mChangeObserver != null) {
                oldCursor.unregisterContentObserver(mChangeObserver);
            }
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            if (mChangeObserver != null) {
                newCursor.registerContentObserver(mChangeObserver);
            }
            newCursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    @SuppressWarnings("deprecation")
    protected void onContentChanged() {
        if (mAutoRequery && mCursor != null && !mCursor.isClosed()) {
            mDataValid = mCursor.requery();
        }
    }
}
