/*
 * Lists the stock ("featured") and user playlist files as one sectioned ListView and opens, picks,
 * creates, renames, copies, deletes or shares them. buildPlaylists fills two sorted lists that
 * PlaylistSelectionAdapter reads directly, mapping list positions to header, featured, user and
 * optional new-playlist rows. Dialogs from PlaylistUtils report back through playlistsUpdated,
 * which rebuilds the lists and notifies the adapter. The isEditing flag, toggled by the edit
 * button, is shared between the buttons and every row binding; each toggle forces a rebind so rows
 * show or hide their edit controls. In pick mode, tapping a playlist hands it to the hosting
 * activity instead of opening it.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloPlaylist;

public class PlaylistSelectionFragment extends BaseFragment implements PlaylistCallbacks {
	/**
	 * Read once from the "pickMode" argument; when set, a tap reports the playlist to the activity
	 * and the new, edit and share buttons stay hidden.
	 */
	private boolean pickMode = false;
	private boolean isEditing = false;

	PlaylistSelectionAdapter adapter;
	ListView listview;
	/**
	 * Rebuilt in place by buildPlaylists; the adapter reads these fields on every call, so sizes
	 * and contents must stay in step with a notifyDataSetChanged.
	 */
	ArrayList<KoloPlaylist.PlaylistAndFilename> featuredPlaylists;
	ArrayList<KoloPlaylist.PlaylistAndFilename> userPlaylists;
	private Button editButton;
	private Button shareButton;

	/**
	 * Request code used to match the picker result handled in onActivityResult.
	 */
	private int shareActivityRequestCode = 0x6042;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments or the key, pickMode keeps its default of false.
		if (getArguments() != null && getArguments().containsKey("pickMode")) {
			pickMode = getArguments().getBoolean("pickMode");
		}
		// Runs before onCreateView, so adapter is still null here and buildPlaylists skips the
		// notify step.
		buildPlaylists();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the picker started by the share button leads here; data
		// carries the chosen playlist and its file path.
		if (requestCode == shareActivityRequestCode && resultCode == Activity.RESULT_OK) {
			KoloPlaylist sharePlaylist = data.getParcelableExtra("playlist");
			String playlistFilename = data.getStringExtra("playlist_filename");

			TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_PLAYLISTS, "playlist_shared").setPlaylist(null, sharePlaylist));

			try {
				File sourceLocation = new File (playlistFilename);

				// The playlist file is copied under the same base name into the external cache
				// directory, and the shared content URI points at that copy.
				File tempFile = new File(getActivity().getExternalCacheDir(), FilenameUtils.getName(playlistFilename));

				FileUtils.copyFile(sourceLocation, tempFile);

				// The URI's authority is Constants.shareFileProvider;
				// FLAG_GRANT_READ_URI_PERMISSION below lets the chosen app read it.
				Uri uri = FileProvider.getUriForFile(getActivity(), Constants.shareFileProvider, tempFile);

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("*/*");
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.playlist_share_subject) + " " + sharePlaylist.getName());
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.playlist_share_text) + "\n" + sharePlaylist.getName());
				startActivity(Intent.createChooser(sendIntent, getString(R.string.playlist_send)));

			} catch (IOException e) {
				Log.e("Kolo", "Error Sharing Playlist: " + e.getMessage());
				e.printStackTrace();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.playlist_selection, container, false);


		adapter = new PlaylistSelectionAdapter();
		listview = (ListView) v.findViewById(R.id.playlist_selection_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Boolean stockPlaylist;
				// The view type decides the action: featured rows open read-only, user rows open
				// editable, the new-playlist row starts creation, and anything else (a header)
				// does nothing.
				switch (adapter.getItemViewType(i)) {
					case PlaylistSelectionAdapter.VIEWTYPE_PLAYLIST_FEATURED:
						stockPlaylist = true;
						break;
					case PlaylistSelectionAdapter.VIEWTYPE_PLAYLIST_USER:
						stockPlaylist = null;
						break;
					case PlaylistSelectionAdapter.VIEWTYPE_NEWPLAYLIST:
						newPlaylist();
						return;
					default:
						return;
				}

				// Reaching this point means a featured or user row, so null (user) becomes false.
				if (stockPlaylist == null) {
					stockPlaylist = false;
				}
				// In pick mode the hosting activity must implement PickPlaylistCallback; otherwise
				// it must be a BaseActivity so the playlist screen can be pushed.
				if (pickMode) {
					((PickPlaylistCallback) getActivity()).picked(adapter.getItem(i), adapter.getItem(i).filename);
				} else {
					Bundle args = new Bundle();
					// Featured playlists open with "immutable" true, user playlists with false;
					// "playlistPath" is the absolute file path.
					args.putBoolean("immutable", stockPlaylist);
					args.putString("playlistPath", adapter.getItem(i).filename);
					PlaylistFragment f = (PlaylistFragment) PlaylistFragment.instantiate(getActivity(), PlaylistFragment.class.getName(), args);
					((BaseActivity) getActivity()).pushFragment(f);
				}
			}
		});
		Button newButton = (Button) v.findViewById(R.id.new_button);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newPlaylist();
			}
		});

		shareButton = (Button) v.findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = PlaylistPickerActivity.createIntent(getActivity(), getString(R.string.playlist_to_share));
				startActivityForResult(intent, shareActivityRequestCode);

			}
		});

		editButton = (Button) v.findViewById(R.id.edit_button);

		// Sets the button labels and share visibility from isEditing before any toggle happens.
		updateEditButtonText();
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchEditMode();
			}
		});
		TextView pick_playlist_text = (TextView) v.findViewById(R.id.pick_playlist_text);

		// Pick mode leaves only the prompt and the list; the new, edit and share buttons are
		// hidden.
		if (pickMode) {
			pick_playlist_text.setVisibility(View.VISIBLE);

			newButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		} else {
			pick_playlist_text.setVisibility(View.GONE);
			newButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
		}

		return v;
	}

	private void newPlaylist() {
		TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_PLAYLISTS, "creating_playlist"));
		// A null playlist with saveAsNew true makes the dialog create an empty playlist; this
		// fragment, as callback, is refreshed once it is saved or cancelled.
		PlaylistUtils.savePlaylistAs(getActivity(), this, null, true);
	}

	private void switchEditMode() {
		// Entering edit mode blocks focus on row children; leaving it restores
		// FOCUS_AFTER_DESCENDANTS.
		if (this.isEditing) {
			listview.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		} else {
			listview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}


		isEditing = !isEditing;


		updateEditButtonText();

		// Rebinding is needed because every row reads isEditing in getView, and getCount changes
		// when the new-playlist row appears or disappears.
		adapter.notifyDataSetChanged();


	}

	private void updateEditButtonText() {
		if (isEditing) {
			editButton.setText(getString(R.string.done));
			// Sharing is hidden while editing and shown again when editing ends.
			shareButton.setVisibility(View.INVISIBLE);
		} else {
			editButton.setText(getString(R.string.edit));
			shareButton.setVisibility(View.VISIBLE);
		}
	}

	private void buildPlaylists() {

		// The first call creates both lists; later calls clear and refill the same objects.
		if (userPlaylists == null) {
			featuredPlaylists = new ArrayList<KoloPlaylist.PlaylistAndFilename>();
			userPlaylists = new ArrayList<KoloPlaylist.PlaylistAndFilename>();
		} else {
			featuredPlaylists.clear();
			userPlaylists.clear();
		}

		Collections.addAll(featuredPlaylists, PlaylistUtils.getPlaylistsInFolder(getActivity(), KoloPlaylist.getStockPlaylistsDir(getActivity())));
		Collections.addAll(userPlaylists, PlaylistUtils.getPlaylistsInFolder(getActivity(), KoloPlaylist.getUserPlaylistsDir(getActivity())));

		// Sorting relies on the natural ordering of PlaylistAndFilename, which sets the on-screen
		// order in each section.
		Collections.sort(featuredPlaylists);
		Collections.sort(userPlaylists);

		// Null during the first call from onCreate; after that it makes the list redraw with the
		// new contents.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void playlistsUpdated(KoloPlaylist savedPlaylist) {
		buildPlaylists();
		if (savedPlaylist != null) {
			// Finds the saved playlist among user playlists by filename to scroll to it.
			for (int index = 0; index < userPlaylists.size(); index++) {
				if (userPlaylists.get(index).filename.equals(savedPlaylist.getFilename())) {
					// A user playlist's list position is its index plus the featured count plus
					// the two headers; with 3 featured playlists, index 0 sits at position 5.
					listview.setSelection(featuredPlaylists.size() + 2 + index);
				}
			}
		}
	}

	@Override
	public String getTrackerScreenTitle() {
		return "Playlist selection";
	}

	@Override
	protected void onNetworkReconnected() {

	}

	/**
	 * Must be implemented by the hosting activity whenever pickMode is true, since onItemClick
	 * casts getActivity() to it.
	 */
	public interface PickPlaylistCallback {
		void picked(KoloPlaylist playlist, String filename);
	}

	/**
	 * Row view holders kept in the view tag so recycled rows skip findViewById.
	 */
	static class UserPlaylistHolder {
		TextView textName;
		TextView textDescription;
		ImageButton deleteButton;
		ImageView renameIcon;
	}

	static class FeaturedPlaylistHolder {
		TextView textName;
		TextView textDescription;
		ImageButton editExplanationButton;

	}

	/**
	 * Position layout, with F featured and U user playlists: 0 featured header, 1..F featured, F+1
	 * user header, F+2..F+U+1 user, then the new-playlist row at F+U+2 when shown.
	 */
	private class PlaylistSelectionAdapter extends BaseAdapter {


		public static final int VIEWTYPE_HEADER = 0;
		public static final int VIEWTYPE_PLAYLIST_FEATURED = 1;
		public static final int VIEWTYPE_PLAYLIST_USER = 2;
		public static final int VIEWTYPE_NEWPLAYLIST = 3;

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// ListView hands back only views of the same view type, so a recycled view already
			// holds the holder matching its type.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();

				switch (getItemViewType(i)) {
					case VIEWTYPE_HEADER:
						convertView = inflater.inflate(R.layout.header_list_item, viewGroup, false);
						break;
					case VIEWTYPE_PLAYLIST_USER:
						convertView = inflater.inflate(R.layout.playlist_user_list_item, viewGroup, false);

						UserPlaylistHolder userPlaylistHolder = new UserPlaylistHolder();
						userPlaylistHolder.textName = (TextView) convertView.findViewById(R.id.playlist_title);
						userPlaylistHolder.textDescription = (TextView) convertView.findViewById(R.id.playlist_description);
						userPlaylistHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.playlist_delete);
						userPlaylistHolder.renameIcon = (ImageView) convertView.findViewById(R.id.playlist_rename_icon);
						convertView.setTag(userPlaylistHolder);
						break;
					case VIEWTYPE_PLAYLIST_FEATURED:
						convertView = inflater.inflate(R.layout.playlist_featured_list_item, viewGroup, false);

						FeaturedPlaylistHolder featuredPlaylistHolder = new FeaturedPlaylistHolder();
						featuredPlaylistHolder.textName = (TextView) convertView.findViewById(R.id.playlist_title);
						featuredPlaylistHolder.textDescription = (TextView) convertView.findViewById(R.id.playlist_description);
						featuredPlaylistHolder.editExplanationButton = (ImageButton) convertView.findViewById(R.id.playlist_edit_explanation);
						convertView.setTag(featuredPlaylistHolder);
						break;
					case VIEWTYPE_NEWPLAYLIST:
						convertView = inflater.inflate(R.layout.playlist_newplaylist_list_item, viewGroup, false);
						break;
				}
			}
			// Null for header and new-playlist rows; it is used only in the playlist cases.
			KoloPlaylist.PlaylistAndFilename hit = getItem(i);
			switch (getItemViewType(i)) {
				case VIEWTYPE_HEADER:
					TextView textHeader = (TextView) convertView.findViewById(R.id.header);
					String yourPlaylists = getString(R.string.your_playlists);
					String featuredPlaylists = getString(R.string.featured_playlists);
					// Both headers share one layout; only the position tells which title it gets.
					textHeader.setText((i == getUserPlaylistHeaderPosition()) ? yourPlaylists : featuredPlaylists);
					break;
				case VIEWTYPE_PLAYLIST_USER:
					UserPlaylistHolder userPlaylistHolder = (UserPlaylistHolder) convertView.getTag();
					userPlaylistHolder.textName.setText(hit.getNameNative());
					// Listeners are set on every bind so that a recycled row acts on its current
					// position; tapping the name renames the playlist, but only while editing.
					userPlaylistHolder.textName.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (isEditing) {
								PlaylistUtils.savePlaylistAs(getActivity(), PlaylistSelectionFragment.this, getItem(i), false);
							}
						}
					});

					// Outside edit mode the name is not clickable, so a tap falls through to the
					// list's item click and opens the playlist.
					userPlaylistHolder.textName.setClickable(isEditing);
					userPlaylistHolder.textName.setFocusable(isEditing);


					userPlaylistHolder.textDescription.setText(getString(R.string.playlist_description, hit.getAmountOfMediaType(KoloMedia.TYPE_VIDEO), hit.getAmountOfMediaType(KoloMedia.TYPE_AUDIO)));
					userPlaylistHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PlaylistUtils.deletePlaylist(getActivity(), PlaylistSelectionFragment.this, getItem(i));
						}
					});

					// The delete button is active and visible only while editing; it opens a
					// delete confirmation that refreshes this fragment.
					userPlaylistHolder.deleteButton.setEnabled(isEditing);
					userPlaylistHolder.deleteButton.setClickable(isEditing);
					userPlaylistHolder.deleteButton.setFocusable(isEditing);

					if (isEditing) {
						userPlaylistHolder.textDescription.setVisibility(View.INVISIBLE);
						userPlaylistHolder.deleteButton.setVisibility(View.VISIBLE);
						userPlaylistHolder.renameIcon.setVisibility(View.VISIBLE);
					} else {
						userPlaylistHolder.textDescription.setVisibility(View.VISIBLE);
						userPlaylistHolder.deleteButton.setVisibility(View.GONE);
						userPlaylistHolder.renameIcon.setVisibility(View.INVISIBLE);

					}
					break;
				case VIEWTYPE_PLAYLIST_FEATURED:
					FeaturedPlaylistHolder featuredPlaylistHolder = (FeaturedPlaylistHolder) convertView.getTag();
					featuredPlaylistHolder.textName.setText(hit.getNameNative());
					featuredPlaylistHolder.textDescription.setText(getString(R.string.playlist_description, hit.getAmountOfMediaType(KoloMedia.TYPE_VIDEO), hit.getAmountOfMediaType(KoloMedia.TYPE_AUDIO)));
					// In edit mode this button explains that stock playlists cannot be changed and
					// offers to copy one.
					featuredPlaylistHolder.editExplanationButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.make_a_copy_question));
							builder.setMessage(getString(R.string.stockplaylist_edit_explanation));
							builder.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// saveAsNew true creates a new user playlist holding all items
									// of this stock playlist under the entered name.
									PlaylistUtils.savePlaylistAs(getActivity(), PlaylistSelectionFragment.this, getItem(i), true);
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.cancel();
								}
							});
							builder.show();
						}
					});

					featuredPlaylistHolder.editExplanationButton.setEnabled(isEditing);
					featuredPlaylistHolder.editExplanationButton.setClickable(isEditing);
					featuredPlaylistHolder.editExplanationButton.setFocusable(isEditing);


					if (isEditing) {
						featuredPlaylistHolder.editExplanationButton.setVisibility(View.VISIBLE);
					} else {
						featuredPlaylistHolder.editExplanationButton.setVisibility(View.INVISIBLE);
					}
					break;
				case VIEWTYPE_NEWPLAYLIST:
					if (pickMode) {
						return null;
					}
					break;
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// The 2 accounts for the two headers; with 3 featured, 2 user and the new row shown,
			// the count is 8.
			int items = featuredPlaylists.size() + userPlaylists.size() + 2;
			items += (shouldShowNewPlaylistButton()) ? 1 : 0;
			return items;
		}

		@Override
		public boolean isEnabled(int i) {
			// Headers are never enabled, so they ignore taps.
			return !isHeader(i) && super.isEnabled(i);
		}

		@Override
		public KoloPlaylist.PlaylistAndFilename getItem(int i) {
			if (isHeader(i)) {
				return null;
			}
			if (i == getNewPlaylistButtonPosition()) {
				return null;
			}
			// Removes the featured header, and for user rows also the user header; with F = 3,
			// position 5 gives 3, which maps to userPlaylists index 0.
			int newI = i - 1;
			if (i > getUserPlaylistHeaderPosition()) {
				newI -= 1;
			}
			if (newI < featuredPlaylists.size()) {
				return featuredPlaylists.get(newI);
			} else {
				return userPlaylists.get(newI - featuredPlaylists.size());
			}
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getViewTypeCount() {
			return 4; // equal to the number of VIEWTYPE_*** values
		}

		@Override
		public int getItemViewType(int position) {
			if (isHeader(position)) {
				return VIEWTYPE_HEADER;
			}
			if (position == getNewPlaylistButtonPosition()) {
				return VIEWTYPE_NEWPLAYLIST;
			}
			if (position < getUserPlaylistHeaderPosition()) {
				return VIEWTYPE_PLAYLIST_FEATURED;
			}
			return VIEWTYPE_PLAYLIST_USER;
		}


		private boolean isHeader(int position) {
			return position == 0 || position == getUserPlaylistHeaderPosition();
		}

		private int getUserPlaylistHeaderPosition() {
			return featuredPlaylists.size() + 1;
		}

		private boolean shouldShowNewPlaylistButton() {
			// The new-playlist row shows in edit mode, or outside pick mode when there are no user
			// playlists.
			return isEditing || (userPlaylists.isEmpty() && !pickMode);
		}

		private int getNewPlaylistButtonPosition() {
			if (!shouldShowNewPlaylistButton()) {
				return -1;
			}
			// Always the last position, after both headers and all playlists.
			return featuredPlaylists.size() + userPlaylists.size() + 2;
		}

	}


}
