/*
 * Static dialog and file helpers for playlists used by the selection screen. getPlaylistsInFolder
 * loads every ".koloplaylist" file in a folder and deletes ones that fail to load. savePlaylistAs
 * asks for a name and either creates a new playlist, optionally copying another's items, or
 * renames the given one. deletePlaylist confirms before removing a playlist. Both dialogs call the
 * PlaylistCallbacks with playlistsUpdated when the user confirms or cancels, so the caller can
 * rebuild its lists.
 */
package org.elretia.kololibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.elretia.kololibrary.configuration.KoloPlaylist;

public class PlaylistUtils {
	public static KoloPlaylist.PlaylistAndFilename[] getPlaylistsInFolder(Context context, File folder) {
		File[] files = folder.listFiles();
		// only readable playlist files are collected, so the result holds no empty slots
		ArrayList<KoloPlaylist.PlaylistAndFilename> playlists = new ArrayList<KoloPlaylist.PlaylistAndFilename>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// The extension check is exact and case-sensitive; other files in the folder are
			// ignored.
			if (FilenameUtils.getExtension(file.getName()).equals("koloplaylist")) {
				try {
					playlists.add(new KoloPlaylist.PlaylistAndFilename(context, file, file.getAbsolutePath()));
				} catch (Exception e) {
					Log.e("Kolo", "Error Reading from playlist: " + file.getName() + " - " + e.getMessage());
					e.printStackTrace();
					// A file that fails to load is reported to the user and removed from disk, so
					// it will not appear on the next listing.
					Toast.makeText(context, "Error reading from "+file.getName()+". Deleting playlist.", Toast.LENGTH_LONG).show();
					file.delete();
				}
			}
		}
		return playlists.toArray(new KoloPlaylist.PlaylistAndFilename[playlists.size()]);
	}

	public static void savePlaylistAs(final Context context, final PlaylistCallbacks callbacks, final KoloPlaylist playlist, final boolean saveAsNew) {
		// An existing non-empty name pre-fills the text field; null or empty names leave it blank
		// with only the hint.
		final boolean playlistExists = playlist != null && playlist.getName() != null && playlist.getName().length() > 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		input.setMaxLines(1);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setImeActionLabel("Save", KeyEvent.KEYCODE_ENTER);
		input.setHint("Playlist name");
		if (playlistExists) {
			input.setText(playlist.getName());
		}
		builder.setTitle("Save playlist");
		builder.setView(input);
		builder.setMessage("What should we call this playlist?");
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// An empty name skips saving, tracking and the callback.
				if (input.getText().toString().length() > 0) {

					String name = input.getText().toString();
					KoloPlaylist savedPlaylist = playlist;

					// saveAsNew builds a fresh playlist; otherwise the given playlist is renamed,
					// so in that case the playlist must not be null.
					if (saveAsNew) {
						try {
							savedPlaylist = new KoloPlaylist(context, true);
							savedPlaylist.setName(name);
							if (playlist != null) {
								// Copying the source's items turns a stock or existing playlist
								// into an editable duplicate under the new name.
								savedPlaylist.addAll(playlist);
							}
							savedPlaylist.save();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(context, "Error Creating " + name, Toast.LENGTH_LONG).show();
						}
					} else {
						//rename
						try {
							// Renaming changes the name on the same object and saves it over its
							// existing file.
							savedPlaylist.setName(name);
							savedPlaylist.save();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(context, "Error Saving " + playlist.getName(), Toast.LENGTH_LONG).show();
						}
					}

					// Tracking happens only when the context itself is a TrackableScreen.
					if (context instanceof TrackableScreen) {
						TrackingUtils.trackEvent((TrackableScreen) context, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_PLAYLISTS, "playlist_created").setPlaylist(null, savedPlaylist));
					}

					if (callbacks != null) {
						// Passes the saved playlist so the caller can scroll to it.
						callbacks.playlistsUpdated(savedPlaylist);

					}
					dialogInterface.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (callbacks != null) {
					// Cancelling still reports an update with null, so callers rebuild their lists
					// without selecting a row.
					callbacks.playlistsUpdated(null);
				}
				dialogInterface.cancel();
			}
		});
		builder.create().show();
	}

	public static void deletePlaylist(final Context context, final PlaylistCallbacks callbacks, final KoloPlaylist playlist) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Delete playlist");
		builder.setMessage("Are you sure you want to delete \"" + playlist.getName() + "?\"");
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					// A failed delete is shown as a toast, and the callback still runs afterwards.
					playlist.delete();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(context, "Error Deleting " + playlist.getName(), Toast.LENGTH_LONG).show();
				}
				if (callbacks != null) {
					// Null tells the caller to refresh without selecting a playlist.
					callbacks.playlistsUpdated(null);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (callbacks != null) {
					callbacks.playlistsUpdated(null);
				}
				dialogInterface.cancel();
			}
		});
		builder.create().show();
	}
}
