/*
 * Hosts a playlist selection fragment in pick mode, titled from an intent extra, and returns the
 * chosen playlist as the activity result. createIntent builds the launching intent; the fragment
 * calls picked, which packs the playlist, its path and any "kolo_media" extra from the launching
 * intent into a RESULT_OK result and finishes. The fragment is added once and found again through
 * the saved-state bundle after recreation.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloPlaylist;

public class PlaylistPickerActivity extends FragmentActivity implements
		PlaylistSelectionFragment.PickPlaylistCallback,
		KoloConfiguration.OnKoloConfigurationChangedListener {
	static final String EXTRA_TITLE = "extra_title";
	PlaylistSelectionFragment playlistSelectionFragment;

	public static Intent createIntent(Context context, String title) {
		Intent intent = new Intent(context, PlaylistPickerActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_holder);
		KoloConfiguration.getKoloConfiguration(this);

		setTitle(getIntent().getStringExtra(EXTRA_TITLE));

		FragmentManager fm = getSupportFragmentManager();
		// Reuses the restored fragment instead of adding a second one over it.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("playlistSelectionFragment")) {
			playlistSelectionFragment = (PlaylistSelectionFragment) fm
					.getFragment(savedInstanceState,
							"playlistSelectionFragment");
		} else {
			Bundle args = new Bundle();
			args.putBoolean("pickMode", true);
			playlistSelectionFragment = (PlaylistSelectionFragment) PlaylistSelectionFragment
					.instantiate(this, PlaylistSelectionFragment.class
							.getName(), args);
			fm.beginTransaction()
					.replace(R.id.fragment_holder, playlistSelectionFragment)
					.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the fragment reference under the key that onCreate looks up.
		getSupportFragmentManager().putFragment(outState,
				"playlistSelectionFragment", playlistSelectionFragment);
	}

	@Override
	public void picked(KoloPlaylist playlist, String path) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("playlist", (Parcelable) playlist);
		resultIntent.putExtra("playlist_filename", path);
		// Passes the launching intent's media back so the caller can tell which item the playlist
		// was picked for.
		if (getIntent().hasExtra("kolo_media")) {
			resultIntent.putExtra("kolo_media", (Parcelable) getIntent().getParcelableExtra("kolo_media"));
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onConfigurationInvalidated() {
		// Finishes without calling setResult, so a caller that has not yet received a pick gets
		// RESULT_CANCELED.
		finish();
	}
}
