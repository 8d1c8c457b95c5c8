/*
 * Shows playback rows from a database Cursor in a list, binding each row into a PlaybackHolder
 * with title, relative timestamp, circular icon and divider. It keeps a multi-selection keyed by
 * adapter position, caching each chosen row's TrackedPlayback and _id, and notifies an optional
 * listener whenever the selection changes. Row taps go to a separate listener together with the
 * row position. Every non-null cursor passed to swapCursor is wrapped in CursorWithDelete.
 * fakeDeleteItems and unFakeDeleteItems cast the cursor to that type, so they rely on that
 * wrapping.
 */
package org.elretia.kololibrary.gcm;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.twotoasters.sectioncursoradapter.adapter.NonSectioningCursorAdapter;
import com.twotoasters.sectioncursoradapter.adapter.viewholder.SViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.elretia.kololibrary.CursorWithDelete;
import org.elretia.kololibrary.R;

public class TrackedPlaybacksAdapter extends NonSectioningCursorAdapter<TrackedPlaybacksAdapter.PlaybackHolder> {

    public interface OnPlaybackSelectedListener {
        void onPlaybackSelected(View view, int position);
    }

    public interface OnItemsSelectedChangedListener {
        void onItemsSelectedChanged();
    }

    /**
     * Keys are adapter positions at the moment of selection; each value pairs the row's
     * TrackedPlayback with its _id column.
     */
    private final HashMap<Integer, Pair<TrackedPlayback, Long>> selectedItemsWithDbIdsMap = new HashMap<>();
    private OnPlaybackSelectedListener mListener;
    private OnItemsSelectedChangedListener itemsSelectedChangedListener;

    public TrackedPlaybacksAdapter(Context context, int flags, int layoutResId) {
        super(context, null, flags, layoutResId);
        // Stable ids come from the _id column through getItemId.
        setHasStableIds(true);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Wrap the passed in cursor to enable item deleting
        if(cursor != null && !(cursor instanceof CursorWithDelete)) {
            return super.swapCursor(new CursorWithDelete(cursor));
        } else {
            return super.swapCursor(cursor);
        }
    }

    @Override
    protected PlaybackHolder onCreateViewHolder(View view, ViewGroup viewGroup, int viewType) {
        return new PlaybackHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlaybackHolder holder, int position, Cursor cursor) {
        TrackedPlayback playback = new TrackedPlayback(cursor);
        // Selection is looked up by position, so a row rebound after toggleItemSelected shows its
        // new checked state when the root view is Checkable.
        boolean isSelected = selectedItemsWithDbIdsMap.containsKey(position);

        if (holder.root instanceof Checkable)
            ((Checkable)holder.root).setChecked(isSelected);

        holder.position = position;
        holder.title.setText(playback.getTitle());
        holder.subTitle.setText(formatDateTime(holder.subTitle.getContext(), playback.getTimePresented()));

        // Glide loads the icon as a centre-cropped bitmap, and setResource sets a circular
        // drawable in place of the plain bitmap.
        Glide.with(holder.icon.getContext())
                .load(playback.getIconUri())
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(holder.icon) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(holder.icon.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.icon.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Holders are reused, so both branches set visibility; with 5 rows, only position 4 hides
        // its divider.
        if (position == this.getItemCount() - 1)
            holder.divider.setVisibility(View.INVISIBLE);
        else
            holder.divider.setVisibility(View.VISIBLE);

    }

    public Collection<Pair<TrackedPlayback, Long>> getSelectedItemsWithDbIds() {
        // Returns the map's live values view, in no set order; it changes as the selection
        // changes.
        return this.selectedItemsWithDbIdsMap.values();
    }

    public ArrayList<TrackedPlayback> getSelectedItems() {
        ArrayList<TrackedPlayback> result = new ArrayList<>(this.selectedItemsWithDbIdsMap.size());
        for(Pair<TrackedPlayback, Long> pair : getSelectedItemsWithDbIds()) {
            result.add(pair.first);
        }

        return result;
    }

    public void toggleItemSelected(int position) {
        // Check if item is selected
        if(this.selectedItemsWithDbIdsMap.containsKey(position)) {
            this.selectedItemsWithDbIdsMap.remove(position);
        } else {
            // Get the item and add it to cache list
            Cursor cursor = this.getCursor();
            // Moves the shared cursor to the row so its playback and _id can be copied; the copy
            // stays valid after the cursor moves elsewhere.
            cursor.moveToPosition(position);
            TrackedPlayback trackedPlayback = new TrackedPlayback(cursor);
            long dbId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            this.selectedItemsWithDbIdsMap.put(position, new Pair<>(trackedPlayback, dbId));
        }

        // Rebinds just this row so its checked state is redrawn before the listener hears of the
        // change.
        this.notifyItemChanged(position);

        // Call back to listener
        if(this.itemsSelectedChangedListener != null) {
            this.itemsSelectedChangedListener.onItemsSelectedChanged();
        }
    }

    public void clearSelection() {
        // Neither rebinds any rows nor calls the selection listener.
        this.selectedItemsWithDbIdsMap.clear();
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = this.getCursor();
        // Repositions the shared cursor as a side effect, so any code reading the cursor
        // afterwards must move it again.
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public int getItemCount() {
        if(this.getCursor() != null) {
            return this.getCursor().getCount();
        } else {
            return 0;
        }
    }

    public void fakeDeleteItems(List<Pair<TrackedPlayback, Long>> itemsToDelete) {
        CursorWithDelete cursor = (CursorWithDelete) this.getCursor();
        int[] positions = this.findPositionsByItemsWithIds(itemsToDelete);
        for(int i = 0; i < positions.length; i++) {
            int pos = positions[i];
            // Positions come in ascending row order, and each earlier deletion shifts later rows
            // up by one, hence pos - i: rows 2 and 5 are deleted as 2 and then 4.
            cursor.deleteItem(pos - i);
        }

        this.notifyDataSetChanged();
    }

    public void unFakeDeleteItems() {
        ((CursorWithDelete) this.getCursor()).unDeleteItems();
        // Every row is rebound, because the restored rows can appear at any position.
        this.notifyDataSetChanged();
    }

    public int[] findPositionsByItemsWithIds(List<Pair<TrackedPlayback, Long>> itemsToFind) {
        int[] result = new int[itemsToFind.size()];
        Cursor cursor = this.getCursor();
        int x = 0, i = 0;
        // Scans rows from 0 upward and records each row whose _id matches any requested item,
        // stopping once it has as many matches as there are items; results follow row order, not
        // list order. For example, ids 9 and 4 against rows with ids 4, 7 and 9 give [0, 2].
        while (x < itemsToFind.size()) {
            cursor.moveToPosition(i);
            long dbId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            for(Pair<TrackedPlayback, Long> item : itemsToFind) {
                if(item.second == dbId) {
                    result[x] = i;
                    x++;
                    break;
                }
            }
            i++;
        }
        return result;
    }

    public void setOnPlaybackSelectedListener(OnPlaybackSelectedListener listener) {
        this.mListener = listener;
    }

    public void setItemsSelectedChangedListener(OnItemsSelectedChangedListener listener) {
        this.itemsSelectedChangedListener = listener;
    }

    private String formatDateTime(Context context, DateTime time) {
        DateTime now = DateTime.now();
        // Today and yesterday are detected by matching both year and day-of-year, so the same
        // calendar day in another year does not count.
        boolean isToday = time.year().equals(now.year()) && time.dayOfYear().equals(now.dayOfYear());

        // special case: yesterday
        DateTime yesterday = now.minusDays(1);
        boolean isYesterday = time.year().equals(yesterday.year()) && time.dayOfYear().equals(yesterday.dayOfYear());

        if (isToday) {
            // Today: a span relative to now, with noon and midnight shown as clock times.
            return DateUtils.getRelativeTimeSpanString(context, time,
                    DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT).toString();
        } else if (isYesterday) {
            // Yesterday: a relative date plus the time of day; Period.days(2) is the transition
            // resolution passed to DateUtils.
            return DateUtils.getRelativeDateTimeString(context, time, Period.days(2),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT).toString();
        }
        else {
            // Anything older: an absolute date and time.
            return DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
        }
    }

    public class PlaybackHolder extends SViewHolder implements View.OnClickListener {

        /**
         * Set on each bind so that a click reports the row this reused holder currently shows.
         */
        public int position;
        public final TextView title;
        public final TextView subTitle;
        public final ImageView icon;
        public final View divider;
        public final View root;

        public PlaybackHolder(View itemView) {
            super(itemView);
            // The whole row is the click target; onClick forwards to the adapter's row listener if
            // one is set.
            itemView.setOnClickListener(this);
            this.root = itemView;

            title = (TextView)itemView.findViewById(R.id.tracked_playback_title);
            subTitle = (TextView)itemView.findViewById(R.id.tracked_playback_subtitle);
            icon = (ImageView)itemView.findViewById(R.id.tracked_playback_icon);
            divider = itemView.findViewById(R.id.tracked_playback_divider);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onPlaybackSelected(v, position);
            }
        }
    }
}
