/*
 * Shows recorded story playbacks from a content provider, newest first, and lets the user select,
 * delete or turn them into a story. A CursorLoader feeds the adapter. Taps toggle selection in the
 * adapter, and each selection change runs updateActionSheet, which slides a bottom action sheet in
 * or out and starts, refreshes or ends a contextual action mode. Deleting is deferred: the adapter
 * hides the rows, a Snackbar offers undo, and only a dismissal other than undo removes the rows
 * through the ContentResolver. The "make" button sends the selection to MakeStoryActivity, and a
 * RESULT_OK reply deletes those same rows.
 */
package org.elretia.kololibrary.gcm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.elretia.kololibrary.BaseFragment;
import org.elretia.kololibrary.Constants;
import org.elretia.kololibrary.KoloMainActivity;
import org.elretia.kololibrary.R;
import org.elretia.kololibrary.gcm.database.GcmContract;

/**
 * Fragment for displaying a list of recently-played story playbacks.
 */
public class TrackedPlaybacksFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, KoloMainActivity.BackPressHandler {

    /**
     * Identifies the MakeStoryActivity reply in onActivityResult.
     */
    private static final int REQUEST_CODE_MAKE_STORY = 1;

    // Views
    private RecyclerView list;
    private View listEmptyView;
    /**
     * Whether the sheet is shown is tracked by isActionSheetShowing, which starts true. The first
     * updateActionSheet(false) with nothing selected therefore takes the hide branch and puts the
     * sheet into a consistent hidden state.
     */
    private View actionSheetView;
    /**
     * Baseline bottom padding for the list. While the sheet is visible, the sheet's height is
     * added to it so the last rows can scroll clear of the sheet.
     */
    private int originalListBottomPadding;
    /**
     * Non-null while a contextual action mode is running. clearSelection resets it to null.
     */
    private ActionMode mActionMode;

    // State
    private boolean isActionSheetShowing = true;

    // Database
    private ContentResolver mContentResolver;

    /**
     * Built in onCreate, so it outlives each view hierarchy. The observer below is created per
     * view and must be unregistered in onDestroyView.
     */
    private TrackedPlaybacksAdapter adapter;
    private RecyclerView.AdapterDataObserver emptyViewObserver;

    @Override
    protected void onNetworkReconnected() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made before any view or cursor exists. The loader hands it the cursor later.
        adapter = new TrackedPlaybacksAdapter(getActivity(), 0, R.layout.tracked_playback_item);

        // Results arrive in onLoadFinished, which swaps the cursor into the adapter.
        getLoaderManager().initLoader(Constants.LoaderIds.TRACKED_PLAYBACKS_FRAGMENT, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tracked_playback_recents, container, false);

        // Find views and set RecyclerView adapter
        list = (RecyclerView) root.findViewById(R.id.recent_playbacks_list);
        originalListBottomPadding = getResources().getDimensionPixelSize(R.dimen.tracked_playbacks_list_bottom_padding);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        listEmptyView = root.findViewById(R.id.tracked_playback_recents_empty);

        // Show/hide empty view as necessary; unregistered when the view goes
        adapter.registerAdapterDataObserver(emptyViewObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Only onChanged is overridden, so only full notifications such as
                // notifyDataSetChanged toggle between the empty view and the list. With a count of
                // 0, the empty view shows and the list becomes invisible.
                if (adapter.getItemCount() == 0) {
                    listEmptyView.setVisibility(View.VISIBLE);
                    list.setVisibility(View.INVISIBLE);
                } else {
                    listEmptyView.setVisibility(View.INVISIBLE);
                    list.setVisibility(View.VISIBLE);
                }
            }
        });

        View emptyBrowseButton = listEmptyView.findViewById(R.id.tracked_playback_recents_empty_browse);
        if (getActivity() instanceof KoloMainActivity) {
            // Attach click listener to the button on the empty-state screen to navigate to the
            // browse screen. If we're not in a KoloMainActivity, the button won't be displayed.
            emptyBrowseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((KoloMainActivity) getActivity()).navigate(R.id.nav_browse);
                }
            });
        } else {
            emptyBrowseButton.setVisibility(View.GONE);
        }

        adapter.setOnPlaybackSelectedListener(new TrackedPlaybacksAdapter.OnPlaybackSelectedListener() {
            @Override
            public void onPlaybackSelected(View view, int position) {
                // Tapping a row only toggles it in the adapter. The selection-changed listener
                // registered below is what updates the sheet and the action mode.
                adapter.toggleItemSelected(position);
            }
        });
        adapter.setItemsSelectedChangedListener(new TrackedPlaybacksAdapter.OnItemsSelectedChangedListener() {
            @Override
            public void onItemsSelectedChanged() {
                updateActionSheet(true);
            }
        });

        actionSheetView = root.findViewById(R.id.tracked_playback_recents_action_sheet);
        // Not animated, so the sheet is placed at once when the view is created. With an empty
        // selection, it starts hidden.
        updateActionSheet(false);

        actionSheetView.findViewById(R.id.tracked_playback_recents_action_sheet_make)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), MakeStoryActivity.class);
                        // The selection is left in place while the activity runs, so
                        // onActivityResult can delete exactly these items.
                        intent.putParcelableArrayListExtra(
                                "TRACKED_PLAYBACKS", adapter.getSelectedItems());
                        startActivityForResult(intent, REQUEST_CODE_MAKE_STORY);
                    }
                });

        return root;
    }

    /**
     * Shows or hides the action sheet depending on whether the current selection is empty. Also
     * shows or hides the contextual action mode.
     *
     * @param animate Whether to animate the show/hide.
     */
    private void updateActionSheet(boolean animate) {
        // Computed once and captured by the posted Runnable, so it uses the selection as it was at
        // call time.
        final boolean nothingSelected = !isSelecting();

        if (animate) {
            // Posted so it runs after layout, when getHeight() gives the measured height.
            // Translating by the full height moves the sheet just below its resting position.
            actionSheetView.post(new Runnable() {
                @Override
                public void run() {
                    if (nothingSelected && isActionSheetShowing) {
                        // Hide the action sheet
                        list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                                originalListBottomPadding);
                        ViewCompat.animate(actionSheetView)
                                .setInterpolator(new FastOutLinearInInterpolator())
                                .translationY(actionSheetView.getHeight())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Mark the view as invisible when the animation finishes
                                        actionSheetView.setVisibility(View.INVISIBLE);
                                    }
                                });
                        // Set right away, even though INVISIBLE is applied only when the animation
                        // ends, so a second call during the animation does not start it again.
                        isActionSheetShowing = false;
                    } else if (!nothingSelected && !isActionSheetShowing) {
                        // Reveal the action sheet
                        actionSheetView.setVisibility(View.VISIBLE);
                        list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                                originalListBottomPadding + actionSheetView.getHeight());
                        ViewCompat.animate(actionSheetView)
                                .setInterpolator(new FastOutSlowInInterpolator())
                                .translationY(0);
                        isActionSheetShowing = true;
                    }
                }
            });
        }
        else {
            // Same stuff as in the Runnable above, but without animation
            if (nothingSelected && isActionSheetShowing) {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                        originalListBottomPadding);
                // The translation waits for layout because the height may still be 0. Visibility
                // and the flag change immediately.
                actionSheetView.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewCompat.setTranslationY(actionSheetView, actionSheetView.getHeight());
                    }
                });
                actionSheetView.setVisibility(View.INVISIBLE);
                isActionSheetShowing = false;
            } else if (!nothingSelected && !isActionSheetShowing) {
                actionSheetView.setVisibility(View.VISIBLE);
                // Padding is posted for the same reason: the sheet's height is known only after
                // layout.
                actionSheetView.post(new Runnable() {
                    @Override
                    public void run() {
                        list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                                originalListBottomPadding + actionSheetView.getHeight());
                    }
                });
                ViewCompat.setTranslationY(actionSheetView, 0);
                isActionSheetShowing = true;
            }
        }

        // Three cases: start the mode when a selection begins, refresh it when the selection
        // changes, and finish it when the selection becomes empty.
        if (mActionMode == null && !nothingSelected) {

            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                // Last count shown in the title, starting at 0. Example: with 3 selected, the
                // first prepare sets the title from x_selected with 3 and returns true. Another
                // prepare at 3 returns false, so the menu is left as it is.
                int count;

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.context_tracked_playbacks, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                    int countNow = adapter.getSelectedItemsWithDbIds().size();

                    if (countNow != count) {
                        mode.setTitle(getString(R.string.x_selected, countNow));
                        count = countNow;
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.context_delete) {
                        deleteSelection();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Closing the mode by any means, including the close button, clears the whole
                    // selection.
                    clearSelection();
                }
            });
        }
        else if (mActionMode != null && !nothingSelected) {
            // Selection changed. This will call onPrepareActionMode.
            mActionMode.invalidate();
        }
        else if (mActionMode != null && nothingSelected) {
            // Finishing runs onDestroyActionMode, which calls clearSelection and so resets
            // mActionMode.
            mActionMode.finish();
        }
    }

    /**
     * Clears the current selection.
     */
    private void clearSelection() {
        adapter.clearSelection();
        // A full notification redraws the selection state of every row and lets the empty-view
        // observer re-check the count.
        adapter.notifyDataSetChanged();
        updateActionSheet(true);
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Deletes the current selection. Displays a "deleted" message with an undo option.
     */
    private void deleteSelection() {
        // Copied before clearSelection empties the adapter's selection. The Snackbar callback
        // needs these pairs later.
        final List<Pair<TrackedPlayback, Long>> selection
                = new ArrayList<Pair<TrackedPlayback, Long>>(adapter.getSelectedItemsWithDbIds());

        // Clear selection
        clearSelection();

        // Fake-delete the items
        adapter.fakeDeleteItems(selection);

        // The size is used both to pick the plural form and as the format argument, e.g. 2 items
        // gives the plural "2" message.
        String msg = getResources().getQuantityString(
                R.plurals.deleted_x_items, selection.size(), selection.size());
        Snackbar snack = Snackbar.make(list, msg, Snackbar.LENGTH_LONG);
        snack.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo the fake-delete
                adapter.unFakeDeleteItems();
            }
        });
        snack.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // DISMISS_EVENT_ACTION means undo was tapped. Any other dismissal, such as a
                // timeout, a swipe or being replaced by another Snackbar, commits the delete.
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    // If we didn't undo the deletion, delete it for real.
                    delete(selection);
                    
                    // The Snackbar can be dismissed after the fragment has left its activity. The
                    // delete still runs, using the resolver kept from onAttach, but the adapter
                    // refresh is skipped.
                    if(isAdded())
                    	adapter.notifyDataSetChanged();
                }
            }
        });
        snack.show();
    }

    /**
     * Deletes the given items from the database, making use of the database IDs.
     *
     * @param items The items to delete.
     */
    private void delete(Collection<Pair<TrackedPlayback, Long>> items) {
        for (Pair<TrackedPlayback, Long> item : items) {
            // Each pair's Long is the row's _ID, used as the single selection argument. n items
            // cost n separate delete calls on the provider.
            String[] selectionArgs = {String.valueOf(item.second)};
            mContentResolver.delete(GcmContract.getMinistryEventsUri(),
                                    BaseColumns._ID + "=?", selectionArgs);
        }
    }

    /**
     * Whether the user is selecting items.
     *
     * @return true if the user is selecting items, false otherwise.
     */
    private boolean isSelecting() {
        // A non-empty selection is the one signal for selection mode. The sheet, the action mode
        // and back handling all depend on it.
        return !adapter.getSelectedItemsWithDbIds().isEmpty();
    }

    /**
     * Clears the selection.
     *
     * @return true if we were selecting, false if we weren't (don't hijack the BACK event).
     */
    @Override
    public boolean onBackPressed() {
        // BACK is consumed only when there was a selection to clear. Otherwise the activity
        // handles it as usual.
        if (isSelecting()) {
            clearSelection();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK deletes. If the activity is cancelled, the selection stays, so the user
        // can retry. The items deleted are whatever is selected when the reply arrives.
        if (requestCode == REQUEST_CODE_MAKE_STORY && resultCode == AppCompatActivity.RESULT_OK) {
            // Delete the items that were used to make the story
            delete(adapter.getSelectedItemsWithDbIds());
            // Clear the selection
            clearSelection();
        }
    }

    @Override
    public void onDestroyView() {
        // The observer holds this view hierarchy's views, while the adapter lives on.
        // Unregistering stops it from updating views that no longer exist.
        adapter.unregisterAdapterDataObserver(emptyViewObserver);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Kept for delete, which can run after detach from a Snackbar callback.
        mContentResolver = activity.getContentResolver();
    }

    @Override
    public void onDetach() {
        if (mActionMode != null) {
            // Ends the action mode before detaching. Its onDestroyActionMode clears the selection.
            mActionMode.finish();
        }
        super.onDetach();
    }

    /*********************
     * Loader callbacks
     ********************/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection or filter: every column of every row, ordered by the timestamp column,
        // newest first.
        return new CursorLoader(getActivity(), GcmContract.getMinistryEventsUri(), null, null, null,
                                "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset.
        adapter.changeCursor(null);
    }

    @Override
    public String getTrackerScreenTitle() {
        // Screen name reported to the tracker for this fragment.
        return "Recent playbacks";
    }
}
