/*
 * Shows one playlist read from the path in the fragment arguments, lets the user drag rows by
 * their handle to reorder them and delete rows while edit mode is on, and offers a button that
 * downloads every item. The playlist object is the shared state: setPlaylist stores it both here
 * and as the base class's media list, and the adapter reads its count and items from it. onResume
 * rereads the file and swaps in the new copy only when it differs, and onPause saves the playlist
 * back to its file. The list must be set through the DragSortListView overload of setItemsView
 * before getItemsView returns anything but null.
 */
package org.elretia.kololibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.IOException;

import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndDownloadInfo;
import org.elretia.kololibrary.configuration.KoloPlaylist;

public class PlaylistFragment extends MediaFragment {
	public static final String PLAYLIST_ORDER = "PLAYLIST_ORDER";
	DragSortController controller;
	/**
	 * When true, the edit button and its parent are hidden and no listener toggles edit mode.
	 */
	private boolean immutable;
	private PlaylistAdapter playlistAdapter;
	private String playlistPath;
	private DragSortListView dragSortListView = null;
	protected KoloPlaylist playlist = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The fragment needs arguments; a missing "immutable" key reads as false.
		immutable = getArguments().getBoolean("immutable");
		playlistPath = getArguments().getString("playlistPath");
		try {
			setPlaylist(new KoloPlaylist(getActivity(), playlistPath));
			// The title is set only when the file was read.
			setLegacyFragmentTitle(getMedia().getName());
		} catch (IOException e) {
			// An empty playlist with no file, so a save writes nothing over the unread one.
			setPlaylist(new KoloPlaylist(null, null, ""));
			Toast.makeText(getActivity(), "problem reading", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.playlist, container, false);
		view.findViewById(R.id.listempty).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pickMedia();
					}
				});
		playlistAdapter = new PlaylistAdapter();
		// The cast picks the DragSortListView overload, which also stores the field that
		// getItemsView returns.
		setItemsView((DragSortListView) view.findViewById(R.id.playlist_list));
		getItemsView().setAdapter(playlistAdapter);
		getItemsView().setDropListener(playlistAdapter);
		// The controller both draws the floating row and receives the list's touches; drags start
		// on touch down over drag_handle, and swipe removal is off.
		controller = new DragSortController(getItemsView());
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		getItemsView().setFloatViewManager(controller);
		getItemsView().setOnTouchListener(controller);
		getItemsView().setDragEnabled(true);

		Button edit_button = (Button) view.findViewById(R.id.edit_button);
		if (immutable) {
			edit_button.setVisibility(View.GONE);
			edit_button.setEnabled(false);
			((View) edit_button.getParent()).setVisibility(View.GONE);
		} else {
			edit_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playlistAdapter.isEditing = !playlistAdapter.isEditing;
					setEditButtonText((Button) v, playlistAdapter.isEditing);
					getItemsView().invalidateViews();
				}
			});
		}

		// Sets the starting label whether or not the button is visible.
		setEditButtonText(edit_button, playlistAdapter.isEditing);

		final View downloadAllHolder = view
				.findViewById(R.id.download_all_holder);
		final Button downloadAllButton = (Button) view
				.findViewById(R.id.download_all_button);

		// Visibility is decided once, from the playlist size when the view is built.
		if (getMedia().size() > 0) {
			downloadAllHolder.setVisibility(View.VISIBLE);
		} else {
			downloadAllHolder.setVisibility(View.GONE);
		}

		downloadAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the bar after the first tap so the whole playlist is not queued twice from
				// one view.
				if (downloadAllHolder != null) {
					downloadAllHolder.setVisibility(View.GONE);
				}
				new DownloadPlaylist(getActivity(), getMedia()).invoke();
			}
		});
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void updateProgress(KoloMediaAndDownloadInfo newdl) {
		super.updateProgress(newdl);
	}

	/**
	 * The base class gets the list first, then the typed field used by getMedia.
	 */
	protected void setPlaylist(KoloPlaylist playlist) {
		setMediaList(playlist);
		this.playlist = playlist;
	}

	protected KoloPlaylist getMedia() {
		return playlist;
	}

	private class PlaylistAdapter extends MediaAdapter implements
			DragSortListView.DropListener {

		/**
		 * Need to simulate touches here we need touches from the drag handle to
		 * move this view around; but a touch on the main part of the view
		 * should scroll
		 */
		final View.OnTouchListener rowOnTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Maps raw screen coordinates into the list's space, because the touch arrives on
				// a row but the controller works in list coordinates: a raw touch at (300, 900)
				// with the list at (0, 200) becomes (300, 700).
				final int rawX = (int) event.getRawX();
				final int rawY = (int) event.getRawY();

				int[] xy = new int[2];
				getItemsView().getLocationOnScreen(xy);
				final int origX = xy[0];
				final int origY = xy[1];

				MotionEvent me = MotionEvent.obtain(event);
				me.setLocation(rawX - origX, rawY - origY);

				boolean result = controller.onTouch(v, me);
				// The copy from obtain is recycled only after the controller has used it.
				me.recycle();
				return result;
			}
		};

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Drag is turned on or off each time a row binds, so after invalidateViews it follows
			// the edit mode.
			getItemsView().setDragEnabled(isEditing);
			View delete_button = view.findViewById(R.id.button_delete);
			if (delete_button != null) {
				delete_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the position captured at bind time; notifyDataSetChanged rebinds
						// rows so later taps see the new positions.
						getMedia().remove(position);
						notifyDataSetChanged();
					}
				});
			}
			view.setOnTouchListener(rowOnTouch);
			setDeleteVisibility(view, isEditing);
			setDragHandleVisibility(view, isEditing);
			if (view.getTag() == null
					|| !(view.getTag() instanceof AudioHolder)) {
			} else {
				AudioHolder holder = (AudioHolder) view.getTag();
			}
			return view;
		}

		@Override
		public void drop(int from, int to) {
			// Moving from 0 to 2 in [A, B, C] removes A to give [B, C], then inserts it at 2 for
			// [B, C, A]; a drop onto the same row changes nothing.
			if (from != to) {
				KoloMedia remove = getMedia().remove(from);
				getMedia().add(to, remove);
				notifyDataSetChanged();
			}
			// Redraws even when nothing moved, so the dropped row is drawn again.
			getItemsView().invalidateViews();
		}

		@Override
		public int getCount() {
			return getMedia().size();
		}

		@Override
		public KoloMedia getItem(int position) {
			return getMedia().get(position);
		}
	}

	/**
	 * This overload only forwards to the base class and leaves dragSortListView unset.
	 */
	@Override
	protected void setItemsView(ListView itemsView) {
		super.getItemsView();
		super.setItemsView(itemsView);
	}

	@Override
	protected DragSortListView getItemsView() {
		return dragSortListView;
	}

	protected void setItemsView(DragSortListView itemsView) {
		super.setItemsView(itemsView);
		dragSortListView = itemsView;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceivers();
		KoloPlaylist new_playlist = null;
		try {
			new_playlist = new KoloPlaylist(getActivity(), playlistPath);
		} catch (IOException e) {
			Toast.makeText(getActivity(), "problem reading", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		// Replaces the playlist only if the read worked and KoloPlaylist.equals finds a
		// difference; playlistAdapter exists because onCreateView runs before onResume.
		if (new_playlist != null && !getMedia().equals(new_playlist)) {
			setPlaylist(new_playlist);
			playlistAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
		try {
			// Saves on each pause, so reorders and deletions made in edit mode are written out.
			getMedia().save();
		} catch (IOException e) {
			Toast.makeText(getActivity(),
					"Error saving playlist, " + getMedia().getName(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Called from a tap on the empty-list view; the host activity must be a KoloMainActivity or
	 * the cast fails.
	 */
	private void pickMedia() {
		((KoloMainActivity) getActivity()).navigate(R.id.nav_browse);
	}

}
