/*
 * Drives an audio Bible player screen that plays one chapter at a time through a bound
 * IBibleService and mirrors its state in the views. Once the service connects, loading runs as a
 * chain: getAudioVolumes asks the REST API for a volume, loadVolume starts GetBooksTask, which
 * fills m_books and calls loadBook, which starts GetChaptersTask, which fills m_chapters and ends
 * in loadChapter. Navigation, browse results and playlist additions all read the shared mDamId,
 * mBookId and mChapterNumber, and each chapter change resets m_download_url and fetches it again.
 * Service callbacks and download broadcasts are routed through mHandler or small update methods so
 * that view changes happen on the handler's thread.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartatix.common.download.DownloadInfo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.elretia.kololibrary.configuration.KoloDbt;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloPlaylist;

/**
 * Acts as its own click, seek bar and MediaPlayerControl listener, so every player control ends up
 * calling a method of this class, which then forwards the request to mBibleService.
 */
public class AudioBibleFragment extends BaseFragment
	implements View.OnClickListener,
	MediaController.MediaPlayerControl,
	SeekBar.OnSeekBarChangeListener
{
	/**
	 * Tag used for every Log call in this class, including the failure trace logged by the service
	 * callback.
	 */
	protected final static String LOG_TAG = "AudioBibleActivity";

	/**
	 * Requested action for PlayStateTask; STOP is also its result when the request fails or the
	 * service is not bound.
	 */
	enum PlayState 
	{
		PLAY,
		PAUSE,
		STOP
	};
	
	// Language info
	// NOTE: Should implement this to use languages properly
	private KoloLanguage mLanguage;
	
	// handler message ids
	private final int UPDATE_BUFFERING = 0x163;
	/**
	 * The message ids share one switch in mHandler, so each must differ from UPDATE_BUFFERING, the
	 * other update ids and SHOW_TOAST_NOTIFICATION.
	 */
	private final int UPDATE_UI = 0x215;
	private final int UPDATE_DOWNLOAD_STATE = 0x216;

    // notification handler ids
    private final int SHOW_TOAST_NOTIFICATION = 0x214;


	// The audio bible service
	private IBibleService mBibleService;
	
	// Volume info
    private Map<Integer,Book> m_books = null;	// book number => Book object
	/**
	 * Keyed by chapter_id and filled by GetChaptersTask for the current book only; prev and next
	 * search its keys in sorted order, which a TreeMap gives.
	 */
	private Map<Integer,Chapter> m_chapters = null;	// chapter_id => Chapter object
	/**
	 * Lower-case language code; onActivityCreated takes it from the first three characters of the
	 * dam id, and the service's value replaces it once bound.
	 */
	private String m_language_dbt = null;

	// Audio Info
	private String mDamId = null;
	/**
	 * Together with mDamId and mChapterNumber this names the current chapter; the three values
	 * form the ref id used to match downloads and playlist entries.
	 */
	private String mBookId = null;
	private String mBookName = null;
	private String m_download_url = null;
	private String mCopyrightMark = null;
	/**
	 * Chapter key of the current chapter, -1 until one is loaded.
	 */
	private int mChapterNumber = -1;
	/**
	 * Key into m_books for the current book; loadNextBook and loadPreviousBook search from it, so
	 * it must be set by loadBook first.
	 */
	private Integer mBookNumber = null;
	/**
	 * Set by the prev and next buttons and cleared by loadChapter, so playback starts only after
	 * the new chapter has been chosen.
	 */
	private boolean mStartWhenLoaded = false;
	
	/**
	 * Guards against registering the download receiver twice, since onResume may run again without
	 * an onPause on the same instance.
	 */
	private boolean mIsUpdateReceiverRegistered = false;
	private AudioBibleDownloadUpdateReceiver mUpdateReceiver = null;

	/**
	 * Used both for binding and for startService, so both carry the same language extra; mLanguage
	 * must already be set by onCreate.
	 */
	private Intent createAudioBibleServiceIntent() {
		Intent intent = new Intent(getContext(), AudioBibleService.class);
		intent.putExtra("language", mLanguage);
		return intent;
	}
	
	/**
	 * Reads the launch arguments unless the fragment was opened from the player notification, in
	 * which case the service's own chapter state is relied on instead.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		Bundle data = this.getArguments();
		// Notification launches skip the argument parsing, so the audio fields keep their defaults
		// and are filled later from the service and the volume lookup.
		Boolean isNotification = data.getBoolean("rom_player_notification", false);
		if (!isNotification) {
			mDamId = data.getString("dam_id");
			// With a usable dam id the language comes from its first three characters, for example
			// a dam id starting "ABC" gives "abc"; shorter or missing ids fall back to the
			// separate language_dbt argument.
			if (mDamId == null || mDamId.length() < 3) {
				m_language_dbt = data.getString("language_dbt");
			}
			else {
				m_language_dbt = mDamId.substring(0, 3).toLowerCase();
				mBookId = data.getString("book_id");
				mChapterNumber = data.getInt("chapter_number", -1);
				m_download_url = null;
			}
			// NOTE: We should really start the AudioBibleService
			// and check the state and skip the next section if it's already running.
		}
		
		// -1 counts as not downloading, so this shows the time labels and slider and enables the
		// buttons before any download broadcast arrives.
		updateDownloadProgress(-1);
		GlobalResources.execute(new GetDownloadUrlTask());
		
		// activate the audio bible service
		Activity activity = getActivity();
		// Binding is asynchronous; mBibleService stays null until mConnection.onServiceConnected
		// runs, and the MediaPlayerControl methods return defaults until then.
		if (null != activity) {
			activity.bindService(
					createAudioBibleServiceIntent(),
					mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Uses LocalBroadcastManager, so only DOWNLOAD_UPDATE_PROGRESS broadcasts sent inside this
	 * process reach the receiver.
	 */
	private void registerReceivers() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (!mIsUpdateReceiverRegistered) {
			mUpdateReceiver = new AudioBibleDownloadUpdateReceiver();
			IntentFilter updIntentFilter = new IntentFilter("org.elretia.kololibrary.DOWNLOAD_UPDATE_PROGRESS");
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);

			manager.registerReceiver(mUpdateReceiver, updIntentFilter);
			mIsUpdateReceiverRegistered = true;
		}
	}

	/**
	 * Drops the receiver reference after unregistering so a fresh one is made on the next
	 * registerReceivers call.
	 */
	private void unregisterReceivers() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (mIsUpdateReceiverRegistered) {
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
			manager.unregisterReceiver(mUpdateReceiver);
			mUpdateReceiver = null;
			mIsUpdateReceiverRegistered = false;
		}
	}
	
	/**
	 * Wires every player button to onClick; the download button is wired later by
	 * updateDownloadButton, depending on whether the chapter is already stored.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.audio, container, false);

		ImageButton btnNext = (ImageButton) view.findViewById(R.id.player_btn_next);
		btnNext.setOnClickListener(this);
		ImageButton btnPrev = (ImageButton) view.findViewById(R.id.player_btn_prev);
		btnPrev.setOnClickListener(this);
		ImageButton btnPlay = (ImageButton) view.findViewById(R.id.player_btn_play);
		btnPlay.setOnClickListener(this);
		Button btnBrowse = (Button) view.findViewById(R.id.button_browse);
		btnBrowse.setOnClickListener(this);
		view.findViewById(R.id.button_add_to_playlist)
			.setOnClickListener(this);
		
		return view;
	}
	
	/**
	 * Runs before onActivityCreated, so mLanguage is ready when the service intent is built there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		mLanguage = bundle.getParcelable("language");
	}

	@Override
	public void onResume() {
	    super.onResume();
	    final FragmentActivity activity = getActivity();
		registerReceivers();
		// A non-null download URL means the current chapter is known, so the download service is
		// asked to resend that chapter's progress to the receiver just registered.
		if (activity != null && m_download_url != null) {
			DownloadService.requestUpdateByRefId( activity,
				GlobalResources.getAudioRefId(mDamId, mBookId, mChapterNumber) );
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		unregisterReceivers();
	}

	// when leaving activity
	@Override
	public void onDestroy() {
		// The callback is removed and playback stopped before unbinding, because after unbind the
		// binder can no longer be reached.
		if (mBibleService != null) {
			try {
				mBibleService.unregisterCallback();
				mBibleService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		try {
			Activity activity = getActivity();
			if (null != activity) {
				// Any exception from unbindService, for instance when no binding was ever made, is
				// swallowed so destruction always completes.
				activity.unbindService(mConnection);
			}
		}
		catch (Exception e) {
		}
		mBibleService = null;
		super.onDestroy();
	}
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the browse picker and
	 * playlist picker apart by them.
	 */
	private static final int RQ_PLAYLIST_PICKER = 1134;
	private static final int RQ_BOOK_CHAPTER_PICKER = 1132;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result Intent is ignored for both pickers, which covers a cancelled pick that
		// returns no data.
		if (data != null) {
			switch (requestCode) {
				case RQ_BOOK_CHAPTER_PICKER:
					if (resultCode == Activity.RESULT_OK) {
						Bundle bundle = data.getExtras();
						FragmentActivity activity = getActivity();
						if (bundle != null && activity != null) {
							// The picked chapter replaces the current one; the URL is cleared and
							// fetched again so later downloads and playlist entries use the new
							// chapter.
							mDamId = bundle.getString("dam_id");			
							mBookId = bundle.getString("book_id");
							mBookName = bundle.getString("book_name");
							mChapterNumber = bundle.getInt("chapter_number", -1);
							m_download_url = null;
							GlobalResources.execute(new GetDownloadUrlTask());
								
							// The book is looked up in the local database to learn its number,
							// then loadBook asks GetChaptersTask for the exact chapter picked.
							Book book = DBContent.getInstance().getBook(activity, mDamId, mBookId);
							if (book != null) {
								loadBook(book.number, mChapterNumber);
							}
						}
					}
					break;
				case RQ_PLAYLIST_PICKER:
					// The playlist case does not check resultCode; it acts on whatever filename
					// came back and then falls into default.
					String filename = data.getStringExtra("playlist_filename");
					handlePlaylistPickerResult(filename);
				default:
					break;
			}
		}
	}
	
	/**
	 * Connection callback that starts the whole loading chain once the service is bound.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d(LOG_TAG, "Attempting to bind BibleService.");
			// asInterface turns the raw binder into the AIDL interface; the null check below
			// covers a binder it cannot wrap.
			mBibleService = IBibleService.Stub.asInterface(binder);
		
			if(mBibleService != null) {
				try {
					// Callback registration comes first so progress, buffering and toast notices
					// from the service are not missed during init.
					mBibleService.registerCallback(mBibleActivityCallback);
					mBibleService.init();
					String language_iso = mBibleService.getLanguageISO();
					// A language the service already holds wins over the fragment's own, so a
					// player reopened from the notification keeps the running language.
					if (language_iso == null) {
						mBibleService.setLanguageISO(m_language_dbt);
					}
					else {
						m_language_dbt = language_iso;
					}
					
					// Starts volume lookup for the chosen language, which in turn loads books and
					// chapters.
					getAudioVolumes(m_language_dbt);
					//---update the UI---
					updateUI();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			
				Log.d(LOG_TAG, "Successful Binding of BibleService.");
			}
		}
		
		// Only clears the reference; the next onServiceConnected sets it again and reruns the
		// setup above.
		public void onServiceDisconnected(ComponentName className) {
			mBibleService = null;
		}
	};

	/**
	 * Service-side callbacks; each one hands its work to mHandler or to a method that does,
	 * instead of touching views directly.
	 */
	private IBibleActivityCallback mBibleActivityCallback = new IBibleActivityCallback.Stub() {
		public void updateBuffering(int percent) {
			try {
				// Any exception is caught and its class and stack are logged line by line so a
				// failure in the UI update cannot escape back into the service call.
				AudioBibleFragment.this.updateBuffering(percent);
			} catch (Exception e) {
				Log.e(LOG_TAG,"Exception in mBibleActivityCallback.alertDialog():\n");
				Log.e(LOG_TAG,e.getClass().toString());
				StackTraceElement[] elements = e.getStackTrace();
				
				for(int i=0; i < elements.length; ++i) {
					Log.e(LOG_TAG,elements[i].toString() + "\n");
				}

			}
		}

		@Override
		public void toastNotification(String text, int length) throws RemoteException {
			// The text and length travel in a Bundle under the keys that the
			// SHOW_TOAST_NOTIFICATION case reads.
			Bundle bundle = new Bundle();
			bundle.putString("toast_message", text);
			bundle.putInt("toast_length", length);
			Message message = Message.obtain();
			message.what = SHOW_TOAST_NOTIFICATION;
			message.setData(bundle);
			mHandler.sendMessage(message);
		}

		@Override
		public void updateProgressBar() throws RemoteException {
			// Posts a Runnable rather than a message; the effect is the same, the refresh runs on
			// the handler's thread.
			mHandler.post(new Runnable() {
				public void run() {
					AudioBibleFragment.this.updateProgressBar();
				}
			});
		}
        @Override
        public void updateUI() throws RemoteException {
            Message message = Message.obtain();
            message.what = UPDATE_UI;
            mHandler.sendMessage(message);
        }
	};

	/**
	 * Single handler that applies every queued update to the views; each case looks up views
	 * through the activity and does nothing if it is gone.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Activity activity = getActivity();
			switch(msg.what){
			case UPDATE_BUFFERING: {
				final Bundle data = msg.getData();
				if (data != null && activity != null) {
					int percent = data.getInt("percent");
					SeekBar seekBar = (SeekBar)activity.findViewById(R.id.player_progress_slider);
					if (seekBar != null) {
						// Buffer percent is scaled to the slider's range; with max 200000 ms and
						// 40 percent the secondary progress becomes round(0.4 * 200000) = 80000.
						seekBar.setSecondaryProgress(
							(int) Math.round(percent / 100. * seekBar.getMax()) );
					}
				}
				break;
			}
			case UPDATE_UI:
				updateUI();
				break;

			case UPDATE_DOWNLOAD_STATE:
				updateDownloadButton();
				break;
				
			case SHOW_TOAST_NOTIFICATION:
				// display a toast
				// data must contain "toast_message" and "toast_length"
				final Bundle data = msg.getData();
				// Needs both the activity and the bundle; the toast length is passed straight to
				// Toast.makeText.
				if (data != null && activity != null) {
					Toast.makeText( activity,
						data.getString("toast_message"),
						data.getInt("toast_length") ).show();
				}
				break;
			}
		}
	};
	
	// update the UI to reflect the play or paused state
	private void setPlayState(PlayState state) {
		// Shows the pause icon only when PLAY was requested and the service also reports playing,
		// so a PLAY that failed to start keeps the play icon.
		Activity activity = getActivity();
		if (activity != null) {
			boolean isPlaying = (state == PlayState.PLAY) && isPlaying();
			ImageButton btnPlay = (ImageButton) activity.findViewById(R.id.player_btn_play);
			if (btnPlay != null) {
				btnPlay.setBackgroundResource(isPlaying
						? R.drawable.player_btn_pause
						: R.drawable.player_btn_play);
			}
		}
	}
	
	/**
	 * Setting max and progress here fires onProgressChanged with fromUser false, which refreshes
	 * the elapsed and remaining time labels.
	 */
	private void updateUI() {
		Activity activity = getActivity();
		if (activity != null) {
			SeekBar seekBar = (SeekBar)activity.findViewById(R.id.player_progress_slider);
			if (seekBar != null) {
				// Registers this fragment as the slider listener each time, so user drags reach
				// onStopTrackingTouch.
				seekBar.setOnSeekBarChangeListener(this);
				seekBar.setMax(getDuration());
				seekBar.setProgress(getCurrentPosition());
			}
			
			ImageButton btnPlay = (ImageButton) activity.findViewById(R.id.player_btn_play);
			if (btnPlay != null) {
				btnPlay.setBackgroundResource(isPlaying()
						? R.drawable.player_btn_pause
						: R.drawable.player_btn_play);
			}
		}
	}

	/**
	 * Updating progress bar
	* @param elapsed_time
	* @param total_time - both in milliseconds
	 */
	private void updateProgressBarValues(int elapsed_time, int total_time) {
		// Both labels are shown as minutes and two-digit seconds; for elapsed 125400 ms the value
		// rounds to 125 s and shows "2:05", and with total 300000 ms the remaining 174600 ms
		// rounds to 175 s and shows "-2:55".
		Activity activity = getActivity();
		if (activity != null) {
			TextView timeCurrent = (TextView) activity.findViewById(R.id.player_progress_time_elapsed);
			TextView timeRemaining = (TextView) activity.findViewById(R.id.player_progress_time_remaining);
			int[] timeCurArray = new int[] {0, 0};	// min, sec
			int[] timeRemArray = new int[] {0, 0};
			NumberFormat formatter2 = new DecimalFormat("00");
			NumberFormat formatter1 = new DecimalFormat("0");
			// update current time string
			int time = (int) Math.round( (double) elapsed_time / 1000 );
			timeCurArray[0] = time / 60;
			// Seconds part is what is left after removing whole minutes, 125 - 2 * 60 = 5 in the
			// example above.
			timeCurArray[1] = time - timeCurArray[0] * 60;
			String strCurrentTime = formatter1.format(timeCurArray[0]) + ":"
					+ formatter2.format(timeCurArray[1]);
			
			// update remaining time string
			time = (int) Math.round( (double) (total_time - elapsed_time) / 1000 );
			timeRemArray[0] = time / 60;
			timeRemArray[1] = time - timeRemArray[0] * 60;
			String strRemainingTime = "-" + formatter1.format(timeRemArray[0]) + ":"
					+ formatter2.format(timeRemArray[1]);

			timeCurrent.setText(strCurrentTime);
			timeRemaining.setText(strRemainingTime);

		}
	}
	
	/**
	 * Sends the current dam id and book id so the picker can open at them; the result comes back
	 * in onActivityResult under RQ_BOOK_CHAPTER_PICKER.
	 */
	private void openBrowseView() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(activity, BrowseAudioBibleBooksAndChaptersActivity.class);
			intent.putExtra("dam_id", mDamId);
			intent.putExtra("book_id", mBookId);
			startActivityForResult(intent, RQ_BOOK_CHAPTER_PICKER);
		}
	}

	/**
	 * The browse button doubles as the title, showing the current book and chapter; a null or
	 * empty title hides it but keeps its space.
	 */
	@Override
	public void setLegacyFragmentTitle(CharSequence title) {
		Activity activity = getActivity();
		if (null != activity) {
			Button btnBrowse = (Button) activity.findViewById(R.id.button_browse);
			if (btnBrowse != null) {
				btnBrowse.setText(title);
				btnBrowse.setVisibility(
						title==null || title.equals("") ? View.INVISIBLE : View.VISIBLE );
			}
		}
	}	


	/**
	 * Clear progress bar display
	 */
	private void clearProgressBar() {
		// Resets the labels to "0:00" and "-0:00" and zeroes the slider, including the buffered
		// part.
		Activity activity = getActivity();
		if (activity != null) {
			TextView timeCurrent = (TextView) activity.findViewById(R.id.player_progress_time_elapsed);
			TextView timeRemaining = (TextView) activity.findViewById(R.id.player_progress_time_remaining);
			SeekBar seekBar = (SeekBar) activity.findViewById(R.id.player_progress_slider);
			NumberFormat formatter2 = new DecimalFormat("00");
			NumberFormat formatter1 = new DecimalFormat("0");
			String strCurrentTime = formatter1.format(0) + ":"
					+ formatter2.format(0);
			String strRemainingTime = "-" + formatter1.format(0) + ":"
					+ formatter2.format(0);
	
			timeCurrent.setText(strCurrentTime);
			timeRemaining.setText(strRemainingTime);
			seekBar.setMax(0);
			seekBar.setProgress(0);
			seekBar.setSecondaryProgress(0);
		}
	}
	
	// get the volumes for the specified language_dbt
	// using the old fashioned RestClient
	private void getAudioVolumes(String language_dbt) {
		// Nothing happens without an activity or a language code, so the spinner is not shown and
		// no volume is loaded.
		FragmentActivity activity = getActivity();
		if (activity != null && language_dbt != null) {
			// get language code in upper case
			final String language_dbt_code = language_dbt.toUpperCase();
	
			this.showProgressSpinner(true);
	
			// The callback runs with the REST result in m_result; on an empty result it falls back
			// to a stored dam id, on success it picks one volume from the array.
			RestClient.RestCallback audioCallback = new RestClient.RestCallback() {
				@Override
				public void run() {
					// Fallback path: keep an existing dam id, otherwise ask the database for the
					// default one for this language, and load it if one was found.
					if (m_result == null || m_result.isEmpty()) {
						if (mDamId == null) {
							FragmentActivity activity = getActivity();
							if (activity != null && language_dbt_code != null) {
								// use default audio dam_id
								mDamId = DBContent.getInstance().getDamIdFromLangCode(activity, language_dbt_code);
							}
						}
						// fall back on default read dam_id if available
						if (mDamId != null) {
							loadVolume(mDamId);	
						}
					}
					else { // success
						try {
							JSONArray array = (JSONArray) this.m_result.get("array");
							
							// Here we'll try to pick the one we think makes the most sense.
							// Possibly let the user pick which volume, maybe we should add
							// an item to the settings page.
							Comparator<String> c = new Comparator<String>() {
								@Override
								public int compare(String obj1, String obj2) {
									if (obj1.equalsIgnoreCase(obj2)) {
										return 0;	// equal to
									}
									if (obj1.equalsIgnoreCase("ON")) {
										return 1; 	// greater than
									}
									else if (obj2.equalsIgnoreCase("ON")) {
										return -1;	// less-than
									}
									if (obj1.equalsIgnoreCase("NT")) {
										return 1; 	// greater than NT
									}
									else if (obj2.equalsIgnoreCase("NT")) {
										return -1;	// less-than
									}
									if (obj1.equalsIgnoreCase("OT")) {
										return 1; 	// greater than OT
									}
									else if (obj2.equalsIgnoreCase("OT")) {
										return -1;	// less-than
									}
									return obj1.compareToIgnoreCase(obj2);
								}
							};
							
							// Keys use the comparator above, so a second volume with the same
							// collection code replaces the first one's dam id.
							SortedMap<String,String> volume_map = new TreeMap<String,String>(c);
							Iterator<JSONObject> it = array.iterator();
							while (it.hasNext()) {
								JSONObject obj = it.next();
								String collection_code = obj.getString("collection_code");	
								String dam_id = obj.getString("dam_id");
								volume_map.put(collection_code, dam_id);
							}
							if (!volume_map.isEmpty()) {
								// The last key is the highest ranked, so an ON volume is chosen
								// when present, then NT, then OT, then the alphabetically last
								// other code.
								String last_key = volume_map.lastKey();
								String dam_id = volume_map.get(last_key);
								if (dam_id != null && !dam_id.isEmpty()) {
									loadVolume(dam_id);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	
					// The spinner is hidden after both success and fallback paths, including when
					// parsing throws.
					AudioBibleFragment.this.showProgressSpinner(false);
				}
			};
			
			// Check the global default audio Bible version and try to grab
			// that only if it exists.
			String version_code = GlobalResources.getDefaultVolume(language_dbt_code);
			String[] params = null;
			// Parameters are flat key and value pairs; version_code is added only when a global
			// default volume exists for the language.
			if (version_code != null) {
				params = new String[]{
					"language_code", language_dbt_code,
					"version_code", version_code,
					"media", "audio" };
			}
			else {
				params = new String[]{
					"language_code", language_dbt_code,
					"media", "audio" };
			}
	
			// Runs the request off the calling thread; audioCallback receives the result
			// afterwards.
			RestClient.CallFunctionAsync(activity, audioCallback, RestClient.ApiType.DBT, true,
					"library/volume", params);
		}
	}

	// find and load next chapter
	private void loadNextChapter() {
		// Next-chapter search; keys {1,2,3} with current 2 give tail {2,3}, the first element is
		// skipped and 3 is loaded, while current 3 gives tail {3} and moves on to the next book.
		if (m_chapters == null || m_chapters.isEmpty()) {
			return;
		}
		Integer new_id = null;

		// load the next chapter
		TreeSet<Integer> chapter_keys = new TreeSet<Integer>(m_chapters.keySet());
		SortedSet<Integer> tail_set = chapter_keys.tailSet(mChapterNumber);
		if (tail_set != null && tail_set.size() > 1) {
			Iterator<Integer> it = tail_set.iterator();
			it.next();	// Skip the current chapter
			new_id = it.next();
		}

		if (new_id == null) { // load next book
			loadNextBook();
			return;
		}

		// Offline only downloaded chapters can play, so the search walks forward past chapters
		// whose audio is not stored, and runs out into the next book if none is found.
		if (GlobalResources.offlineMode()) {
			Chapter chap = m_chapters.get(new_id);
			while (new_id != null && !(chap.audio_downloaded)) {
				new_id = chapter_keys.higher(new_id);
				if (new_id != null) {
					chap = m_chapters.get(new_id);
				}
			}
		}

		if (new_id == null) { // load next book
			loadNextBook();	// will roll back to first book
		}
		else {
			loadChapter(new_id);
		}
	}

	// find and load previous chapter
	private void loadPreviousChapter() {
		// Previous-chapter search; headSet excludes the current key, so keys {1,2,3} with current
		// 3 give {2,1} in reverse order and chapter 2 is loaded.
		if (m_chapters == null || m_chapters.isEmpty()) {
			return;
		}
		Integer new_id = null;
		// load the previous chapter
		// Set of keys, sorted in reverse order
		TreeSet<Integer> chapter_keys = new TreeSet<Integer>(m_chapters.keySet());
		TreeSet<Integer> chapter_keys_reverse = new TreeSet<Integer>(Collections.reverseOrder());
		chapter_keys_reverse.addAll(chapter_keys.headSet(mChapterNumber));
		if (chapter_keys_reverse.size() > 0) {
			new_id = chapter_keys_reverse.iterator().next();
		}

		if (new_id == null) { // load previous book
			loadPreviousBook();
			return;
		}
		
		// Offline the search walks backward past chapters without stored audio; if none is left
		// the previous book is loaded instead.
		if (GlobalResources.offlineMode()) {
			Chapter chap = m_chapters.get(new_id);
			while (new_id != null && !(chap.audio_downloaded)) {
				new_id = chapter_keys.lower(new_id);
				if (new_id != null) {
					chap = m_chapters.get(new_id);
				}
			}
		}
		
		if (new_id == null) { // load previous book
			loadPreviousBook();
		}
		else {
			loadChapter(new_id);
		}
	}

	// find and load first chapter
	private void loadFirstChapter() {
		// Used when GetChaptersTask returns -1; loads the lowest chapter key of the current book.
		if (m_chapters == null || m_chapters.isEmpty()) {
			return;
		}
		// load the first chapter
		TreeSet<Integer> chapter_keys = new TreeSet<Integer>(m_chapters.keySet());
		Integer new_key = chapter_keys.first();
		loadChapter(new_key);
	}

	// find and load last chapter
	private void loadLastChapter() {
		// Used when GetChaptersTask returns -2, which prev navigation uses to enter a book at its
		// end.
		if (m_chapters == null || m_chapters.isEmpty()) {
			return;
		}
		// load the last chapter
		TreeSet<Integer> chapter_keys = new TreeSet<Integer>(m_chapters.keySet());
		Integer new_key = chapter_keys.last();
		loadChapter(new_key);
	}
	
	// load specified chapter
	private void loadChapter(int number) {
		// STOP current chapter
		if (mBibleService != null) {
			// Playback of the old chapter is stopped and the time labels reset before the new
			// chapter is chosen, and a message asks for the download button to be redrawn.
			try { 
				mBibleService.stop();
				updateProgressBarValues(0, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Message message = Message.obtain();
			message.what = UPDATE_DOWNLOAD_STATE;
			mHandler.sendMessage(message);			
		}

		// load the requested chapter
		if (m_chapters == null || m_chapters.isEmpty()) {
			return;
		}
		// The number must be a key of m_chapters; an unknown key makes the field access below
		// throw, and the exception is caught and printed.
		Chapter chapter = m_chapters.get(number);
		try {
			mChapterNumber = chapter.chapter_id;
			m_download_url = null;
			GlobalResources.execute(new GetDownloadUrlTask());
			// The title shows book name and chapter number, for example "John 3".
			setLegacyFragmentTitle(mBookName + " " + String.valueOf(mChapterNumber));
			// Previous and next play the chapter once it is known, which for another book is
			// only after GetChaptersTask.
			if (mStartWhenLoaded) {
				mStartWhenLoaded = false;
				start();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// load the next book, starting with chapter 1
	private void loadNextBook() {
		if (m_books == null || m_books.isEmpty()) {
			return;
		}
		Integer new_id = null;

		TreeSet<Integer> bookKeys = new TreeSet<Integer>(m_books.keySet());
		SortedSet<Integer> tail_set = bookKeys.tailSet(mBookNumber);
		if (tail_set != null && tail_set.size() > 1) {
			Iterator<Integer> it = tail_set.iterator();
			it.next();	// Skip the current book
			new_id = it.next();
		}
		
		if (new_id == null) { // return to first book
			loadFirstBook();
			return;
		}
		
		// Offline the book search skips books without downloaded audio; running out of books falls
		// back to loadFirstBook.
		if (GlobalResources.offlineMode()) {
			Book book = m_books.get(new_id);
			while (new_id != null && !(book.audio_downloaded)) {
				new_id = bookKeys.higher(new_id);
				if (new_id != null) {
					book = m_books.get(new_id);
				}
			}
		}
		if (new_id == null) { // return to first book
			loadFirstBook();
		}
		else {
			loadBook(new_id);
		}
	}
	
	// load the previous book, starting with last chapter
	private void loadPreviousBook() {
		if (m_books == null || m_books.isEmpty()) {
			return;
		}
		Integer new_id = null;

		// Here we find the previous book
		// Get the set of book keys and make a reverse sorted set
		TreeSet<Integer> bookKeys = new TreeSet<Integer>(m_books.keySet());
		TreeSet<Integer> bookKeysReverse = new TreeSet<Integer>(Collections.reverseOrder());
		// Add the predecessors of the current book
		bookKeysReverse.addAll(bookKeys.headSet(mBookNumber));
		if (bookKeysReverse.size() > 0) {
			new_id = bookKeysReverse.iterator().next();
		}

		if (new_id == null) {
			loadLastBook();
			return;
		}
		
		if (GlobalResources.offlineMode()) {
			Book book = m_books.get(new_id);
			while (new_id != null && !(book.audio_downloaded)) {
				new_id = bookKeys.lower(new_id);
				if (new_id != null) {
					book = m_books.get(new_id);
				}
			}
		}
		
		if (new_id == null) {
			loadLastBook();
		}
		else {
			loadBook(new_id, -2);
		}
	}
		
	// load first book and load Chapter 1
	// assumes that the chapters structure is empty
	// or needs to be loaded.
	private void loadFirstBook() {
		if (m_books == null || m_books.isEmpty()) {
			return;
		}
		
		TreeSet<Integer> bookKeys = new TreeSet<Integer>(m_books.keySet());
		Integer new_id = bookKeys.first();
		
		if (GlobalResources.offlineMode()) {
			Book book = m_books.get(new_id);
			while (new_id != null && !(book.audio_downloaded)) {
				new_id = bookKeys.higher(new_id);
				if (new_id != null) {
					book = m_books.get(new_id);
				}
			}
		}
		if (new_id != null) {
			loadBook(new_id.intValue());
		}
	}
	
	// load last book and load the last chapter
	// assumes that the chapters structure is empty
	// or needs to be loaded.
	private void loadLastBook() {
		if (m_books == null || m_books.isEmpty()) {
			return;
		}
		TreeSet<Integer> bookKeys = new TreeSet<Integer>(m_books.keySet());
		Integer new_id = bookKeys.last();
		
		if (GlobalResources.offlineMode()) {
			Book book = m_books.get(new_id);
			while (new_id != null && !(book.audio_downloaded)) {
				new_id = bookKeys.lower(new_id);
				if (new_id != null) {
					book = m_books.get(new_id);
				}
			}
		}
		if (new_id != null) {
			loadBook(new_id, -2);
		}
	}
	
	/**
	 * -1 asks GetChaptersTask for the first chapter of the book.
	 */
	private void loadBook(int number) {
		loadBook(number, -1);
	}

	// load the specified book from number
	// makes a database request if the chapter structure is empty
	private void loadBook(int new_id, int chapter_request) {
		if (m_books == null || m_books.isEmpty()) {
			return;
		}

		// The book number and id are set before the chapters load, so navigation that runs in the
		// meantime already sees the new book.
		mBookNumber = new_id;
		Book book = m_books.get(mBookNumber);
		try {
			mBookId = book.book_id;
			mBookName = book.name;
				new GetChaptersTask().execute(book, chapter_request);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void loadVolume(String dam_id)
	{
		if (dam_id != null) {
			mDamId = dam_id;
			if (mDamId != null) {
				// replace an 'O' at the seventh position of the dam_id with 'N'
				if (mDamId.length() > 6 && mDamId.charAt(6)=='O') {
					mDamId = mDamId.substring(0,6) + "N" + mDamId.substring(7);
				}
				GlobalResources.execute(new GetCoverArtTask(), mDamId);
				GlobalResources.execute(new GetCopyrightMarkTask());
			}
			GlobalResources.execute(new GetBooksTask(), mDamId);
		}
	}
	
	 
	/**
	 * A stored file for the current chapter gives a blue button with tag true and no click
	 * listener; no file gives a green button with tag false that starts a download on click.
	 */
	private void updateDownloadButton() {
		Activity activity = getActivity();
		if (activity != null) {
			ImageButton btnDownload = (ImageButton) activity.findViewById(R.id.btn_download);
			if (btnDownload != null) {
				String audioFilename = GlobalResources.getAudioBibleChapterFilename(
						activity, mDamId, mBookId, mChapterNumber);
				if (audioFilename == null || audioFilename.isEmpty()) {
					btnDownload.setBackgroundResource(R.drawable.media_download_btn_green);
					btnDownload.setTag(Boolean.valueOf(false));
					btnDownload.setOnClickListener(this);
				}
				else {
					btnDownload.setBackgroundResource(R.drawable.media_download_btn_blue);
					btnDownload.setTag(Boolean.valueOf(true));
					btnDownload.setOnClickListener(null);
				}
				btnDownload.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The picker's result arrives in onActivityResult under RQ_PLAYLIST_PICKER with the chosen
	 * playlist filename.
	 */
	private void addToPlaylist() {
		startActivityForResult(
				PlaylistPickerActivity.createIntent(getActivity(),
						getString(R.string.add_to_playlist)),
				RQ_PLAYLIST_PICKER);
	}
	
	/**
	 * Builds a media entry for the current chapter and appends it to the chosen playlist file;
	 * nothing is added when the language is unknown or no download URL can be found.
	 */
	private void handlePlaylistPickerResult(String playlistFilename) {
		DBContent db = DBContent.getInstance();
		DBContent.Language language = db.getLanguageByDBT(getActivity(), m_language_dbt);
		if (language != null) {
			String name = mBookName + " " + String.valueOf(mChapterNumber);
			if (m_download_url == null) {
				// NOTE: This is blocking the UI thread
				m_download_url = AudioBibleService.getAudioDownloadUrl(
						getActivity(), mDamId, mBookId, mChapterNumber);
			}
			if (m_download_url != null) {
				// The media id is the same ref id used for downloads, so a playlist entry and its
				// download refer to the same chapter.
				String mediaId = GlobalResources.getAudioRefId(mDamId, mBookId, mChapterNumber);
				KoloMedia media = new KoloMedia();
				media.name = name;
				media.languageName = language.name;
				media.mediaType = KoloMedia.TYPE_AUDIO;
				media.service = KoloMedia.SERVICE_DBT;
				media.thumbnailUrl = null;
				media.id = mediaId;
				media.dbt = new KoloDbt(m_language_dbt, mDamId, mBookId, mBookName, mChapterNumber);
				try {
					// The playlist is read from the file, extended and written back; a save
					// failure shows a toast instead of ending the screen.
					KoloPlaylist playlist = new KoloPlaylist(getActivity(), playlistFilename);
					playlist.add(media);
					playlist.save();
				} catch (IOException e) {
					Toast.makeText(getActivity(), "error saving",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the volume's cover image off the UI thread and shows it; the no-cover image is
	 * returned whenever no picture can be found or an exception occurs.
	 */
	private class GetCoverArtTask extends AsyncTask<String, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap bitmap = null;
	        
			try {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.media_no_cover_art);
				FragmentActivity activity = getActivity();
				if (activity != null && params != null && params.length > 0) {
					String dam_id = params[0];

					// A stored picture record that passes verify is used only if its image is
					// already cached; otherwise the URL is looked up, saved and cached before
					// decoding.
					Picture pic = DBContent.getInstance().getPictureByRefId(activity, dam_id);
					// NOTE: Should probably check if the cache has expired as well.
					if (pic != null && pic.verify()) {	// picture known, use the cached image
						if (GlobalResources.isImageCached(pic.url, true, activity)) {
							bitmap = GlobalResources.getCachedImage(pic.url, true, activity);
						}
					}
					else {	// otherwise save the picture to the database and cache the image
						String url = GlobalResources.getCoverArtURL(activity, dam_id);
						if (url != null) {
							DBContent.getInstance().savePicture(activity, url, dam_id);
							if (!GlobalResources.isImageCached(url, true, activity))
							{
								GlobalResources.cacheImage(url, true, activity);
							}
							bitmap = GlobalResources.getCachedImage(url, true, activity);
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		
		// Use the Bitmap object to set it to the appropriate view in the fragment's layout
		@Override
	    protected void onPostExecute(Bitmap bitmap) {
			Activity activity = getActivity();
			if (activity != null) {
				View view = activity.findViewById(R.id.bible_cover_art);
				if (view != null) {
					((ImageView)view).setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Runs a play, pause or stop request against the service off the UI thread and disables the
	 * transport buttons while it runs.
	 */
	private class PlayStateTask extends AsyncTask<PlayState, PlayState, PlayState> {
		
		@Override
		protected PlayState doInBackground(PlayState... params) {
			// STOP is returned for a missing service, an empty request, a RemoteException and also
			// for a successful STOP request.
			PlayState result = PlayState.STOP; // error return value
			
			// check error parameters
			if (params.length > 0 && mBibleService != null) {
				if (params[0] == PlayState.PLAY) {
					try {
						Activity activity = getActivity();
						if (activity != null) {
							// The service is started as well as bound, so it can keep playing
							// after this fragment unbinds; the chapter and language are set before
							// start so the service plays the current chapter.
							activity.startService(createAudioBibleServiceIntent());
							mBibleService.setChapter(mDamId, mBookId, mChapterNumber);
							mBibleService.setLanguageISO(m_language_dbt);							
							mBibleService.start();
							result = params[0];
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				else if (params[0] == PlayState.PAUSE) {
					try {
						mBibleService.pause();
						result = params[0];
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				else if (params[0] == PlayState.STOP) {
					try {
						mBibleService.stop();
						// Progress is published so the slider and labels are cleared on the UI
						// thread through onProgressUpdate.
						publishProgress(params[0]);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			// Hides and disables play, shows the waiting layout and disables prev and next until
			// onPostExecute, which stops a second request from being sent meanwhile; nothing
			// changes if any of the four views is missing.
			Activity activity = getActivity();
			if (activity != null) {
				ImageButton btnPlay = (ImageButton) activity.findViewById(R.id.player_btn_play);
				ImageButton btnPrev = (ImageButton) activity.findViewById(R.id.player_btn_prev);
				ImageButton btnNext = (ImageButton) activity.findViewById(R.id.player_btn_next);
				LinearLayout animLayout = (LinearLayout) activity.findViewById(R.id.player_btn_prev_waiting);
				if (btnPlay != null && btnPrev != null && btnNext != null && animLayout != null) {
					btnPlay.setVisibility(Button.INVISIBLE);
					btnPlay.setEnabled(false);
					animLayout.setVisibility(View.VISIBLE);
					btnPrev.setEnabled(false);
					btnNext.setEnabled(false);
				}
			}
		}
	
		@Override
		protected void onProgressUpdate(PlayState... params) {
			if (params.length > 0 && params[0] == PlayState.STOP) {
				clearProgressBar();
			}
			super.onProgressUpdate(params);
		}
	
		/**
		 * Restores the buttons hidden in onPreExecute, then sets the play icon from the result and
		 * refreshes the slider from the service.
		 */
		@Override
		protected void onPostExecute(PlayState result) {
			Activity activity = getActivity();
			if (activity != null) {
				ImageButton btnPlay = (ImageButton) activity.findViewById(R.id.player_btn_play);
				ImageButton btnPrev = (ImageButton) activity.findViewById(R.id.player_btn_prev);
				ImageButton btnNext = (ImageButton) activity.findViewById(R.id.player_btn_next);
				LinearLayout animLayout = (LinearLayout) activity.findViewById(R.id.player_btn_prev_waiting);
				if (btnPlay != null && btnPrev != null && btnNext != null && animLayout != null) {
					btnPlay.setVisibility(Button.VISIBLE);
					btnPlay.setEnabled(true);
					animLayout.setVisibility(View.INVISIBLE);
					btnPrev.setEnabled(true);
					btnNext.setEnabled(true);
				}
				setPlayState(result);
				updateUI();
			}
		}
		
	}
	
	/**
	 * Fills m_books for a dam id from the local database, downloading book info first if needed,
	 * and falls back to the REST "library/book" call when the database has none.
	 */
	private class GetBooksTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
	
			FragmentActivity activity = getActivity();
			if (activity != null && params != null && params.length > 0) {
				String dam_id = params[0];
				if (dam_id != null) {
					// Result stays true for a database hit; it becomes false only when the REST
					// fallback returns nothing, no array, or throws.
					result = true;
					if (!DBContent.getInstance().areBooksDownloaded(activity, dam_id)) {
						DownloadService.DownloadBookInfoTask.downloadBooks(activity, dam_id);
					}
					
					// m_books is replaced on the background thread and is read by onPostExecute
					// and the navigation methods on the UI thread.
					m_books = DBContent.getInstance().getBooks(activity, dam_id);
					if (m_books == null || m_books.isEmpty()) {
						JSONObject result_books = null;
						try {
							result_books = RestClient.CallFunction(activity, RestClient.ApiType.DBT, null, -1, true, "library/book",
								new String[] { "dam_id", dam_id.toUpperCase() });
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						if (result_books != null) {
							try {
								JSONArray array = (JSONArray) result_books.get("array");
								m_books = new TreeMap<Integer, Book>();
								if (array != null) {
									Iterator<?> itArray = array.iterator();
									while (itArray.hasNext()) {
										try {
											// Each array entry is parsed on its own, so a
											// malformed book is logged and skipped while the rest
											// are kept.
											Book book = new Book((JSONObject) itArray.next());
											Integer key = book.number;
											m_books.put(key, book);
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								else {
									result = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								result = false;
							}
						}
						else {
							result = false;
						}
					}
				}
			}
	
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			AudioBibleFragment.this.showProgressSpinnerAsync(true);	
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			// A known book id resumes that book at mChapterNumber; otherwise the first book, or
			// the first downloaded one offline, is loaded.
			if (result) {	// results are in m_books
				Book book = null;
				if (mBookId != null) {
					book = DBContent.getInstance().getBook(getActivity(), mDamId, mBookId);
				}
				if (book == null) {
					loadFirstBook();
				}
				else {
					mBookName = book.name;
					loadBook(book.number, mChapterNumber);
				}
			}
			AudioBibleFragment.this.showProgressSpinnerAsync(false);
		}
	}

	// Make asynchronous callback
	private class GetChaptersTask extends AsyncTask<Object, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Object... params) {
			// -1 is also returned when the parameters are missing or of the wrong type, which
			// loads the first chapter.
			Integer result = -1;	// default: load the first chapter
			
			FragmentActivity activity = getActivity();
			if (activity != null && params != null && params.length > 1
			&& (params[0] instanceof Book) && (params[1] instanceof Integer)) {
				Book book = (Book) params[0];
				Integer chapter_id = (Integer) params[1];
				String dam_id = book.dam_id;
				String book_id = book.book_id;
	
				// Database chapters come first; only an empty result triggers the REST
				// "library/chapter" call, and a failed call leaves an empty map.
				m_chapters = DBContent.getInstance().getChaptersMap(activity, dam_id, book_id);
				if (m_chapters == null || m_chapters.isEmpty()) {
					JSONObject result_chapters = null;
					try {
						result_chapters = RestClient.CallFunction(AudioBibleFragment.this.getActivity() , RestClient.ApiType.DBT, null, -1, true, "library/chapter", new String[]{
								"dam_id", dam_id.toUpperCase(),
								"book_id", book_id
								} );
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					if (result_chapters != null) {
						try {
							JSONArray array = (JSONArray) result_chapters.get("array");
							m_chapters = new TreeMap<Integer,Chapter>();
							if (array != null) {
								Iterator<?> itArray = array.iterator();
								while (itArray.hasNext()) {
									try {
										Chapter chapter = new Chapter((JSONObject) itArray.next());
										m_chapters.put(chapter.chapter_id, chapter);
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				else if (GlobalResources.offlineMode() && chapter_id < 0) {
					// This section is searching for the first or last
					// downloaded chapter.
					// attempting to load first chapter?
					if (chapter_id == -1) {
						// Iterates keys in map order; with chapters 1 to 5 where only 3 and 4 are
						// downloaded, -1 returns 3 and -2 returns 4.
						for (int i : m_chapters.keySet()) {
							Chapter chap = m_chapters.get(i);
							if (chap.audio_downloaded == true) {
								return i;
							}
						}
					}
					// attempting to load last chapter?
					else if (chapter_id == -2) {
						ArrayList<Integer> keys = new ArrayList<Integer>(m_chapters.keySet());
						Collections.reverse(keys);
						for (int i : keys) {
							Chapter chap = m_chapters.get(i);
							if (chap.audio_downloaded == true) {
								return i;
							}
						}						
					}
				}
				// Reached when the request was a real key, online, or when no downloaded chapter
				// was found, so the request is passed on unchanged.
				result = chapter_id;
			}
	
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			AudioBibleFragment.this.showProgressSpinnerAsync(true);	
		}
	
		@Override
		protected void onPostExecute(Integer chapter_id) {
			// load first chapter
			if (chapter_id == -1) {
				loadFirstChapter();	// Load first chapter
			}
			// load last chapter
			else if (chapter_id == -2) {
				loadLastChapter();
			}
			else { // Last, load chapter
				loadChapter(chapter_id);
			}
			AudioBibleFragment.this.showProgressSpinnerAsync(false);
		}
	}
	
	private class GetCopyrightMarkTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void ... params)
		{
			FragmentActivity activity = getActivity();
			if (activity != null) {
				mCopyrightMark = AudioBibleService.getCopyrightMark(activity, mDamId);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param)
		{
			super.onPostExecute(param);
			Activity activity = getActivity();
			if (activity != null) {
				TextView copyrightMark = (TextView) activity.findViewById(R.id.copyrightMark);
				if (copyrightMark != null) {
					copyrightMark.setText(mCopyrightMark);
				}
			}
		}
	}

	/**
	 * Starts a download of the current chapter through DownloadService, fetching the URL first if
	 * it is not cached; progress then arrives through AudioBibleDownloadUpdateReceiver.
	 */
	private class DownloadAudioChapterTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				// Need the language name for the Media object
				DBContent db = DBContent.getInstance();
				DBContent.Language language = db.getLanguageByDBT(activity, m_language_dbt);
				if (language != null) {
					// The display name matches the title and the playlist entry name, for example
					// "John 3".
					String name = mBookName + " " + String.valueOf(mChapterNumber);
					if (m_download_url == null) {
						m_download_url = AudioBibleService.getAudioDownloadUrl(activity,
								mDamId, mBookId, mChapterNumber);
					}
					if (m_download_url != null) {
						String refId = GlobalResources.getAudioRefId(mDamId, mBookId, mChapterNumber);
						DownloadService.startAudioDownload(activity, m_download_url, refId, name, language.name);
					}
				}
			}
			return null;
		}		
	}

	/**
	 * Caches the current chapter's URL in m_download_url; the loaders clear it first, so null
	 * means the lookup for the current chapter is not done yet.
	 */
	private class GetDownloadUrlTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) 
		{
			FragmentActivity activity = getActivity();
			if (activity != null) {
				m_download_url = AudioBibleService.getAudioDownloadUrl(
						activity, mDamId, mBookId, mChapterNumber);
			}
			return null;	
		}
	}
	
	// Update View with appropriate service status
	private class AudioBibleDownloadUpdateReceiver extends DownloadUpdateReceiver {

		@Override
		public void onReceiveUpdateProgress(Context context, Intent intent, KoloMedia media,
				DownloadInfo info, int progress, int downloadRetries,
				boolean showInsufficientMemoryError, boolean pauseDownloading) {
			if (info != null && info.refId != null
					&& info.refId.equals(GlobalResources.getAudioRefId(
							mDamId, mBookId, mChapterNumber))) {
				AudioBibleFragment.this.updateDownloadProgress(progress);
			}			
		}

	};
	
	/**
	 * progress from 0 to 99 counts as downloading and hides the time labels and slider and
	 * disables the buttons; -1 or 100 and above restore them.
	 */
	private void updateDownloadProgress(int progress) {
		View view = this.getView();
		// For example 42 gives downloading, while 100 and -1 both give the normal player view.
		boolean isDownloading = (progress >= 0 && progress < 100);
		try {
			View v;
			v = view.findViewById(R.id.player_progress_time_elapsed);
			v.setVisibility(isDownloading ? View.GONE : View.VISIBLE);
			v = view.findViewById(R.id.player_progress_time_remaining);
			v.setVisibility(isDownloading ? View.GONE : View.VISIBLE);
			v = view.findViewById(R.id.player_progress_slider);
			v.setVisibility(isDownloading ? View.GONE : View.VISIBLE);
			ImageButton btn;
			btn = (ImageButton) view.findViewById(R.id.btn_download);
			btn.setEnabled(!isDownloading);
			btn = (ImageButton) view.findViewById(R.id.player_btn_prev);
			btn.setEnabled(!isDownloading);
			btn = (ImageButton) view.findViewById(R.id.player_btn_next);
			btn.setEnabled(!isDownloading);
			btn = (ImageButton) view.findViewById(R.id.player_btn_play);
			btn.setEnabled(!isDownloading);
			// The download button is redrawn after each progress update, so it turns blue once the
			// file is stored.
			updateDownloadButton();
		}
		catch (NullPointerException e) {
		}
	}
	
	//-------------- SeekBar Handlers ---------------//
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Only programmatic changes update the labels here; during a user drag the labels change in
	 * onStopTrackingTouch instead.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		if (!fromUser) {
			updateProgressBarValues(progress, seekBar.getMax());
		}
	}

	/**
	 * Slider units are those of getDuration, so the released position is sent to the service as
	 * the seek target unchanged.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Function call after the drag is released. ie. after the user releases his finger.
		int totalDuration = seekBar.getMax();
		int currentPosition = seekBar.getProgress();

		// forward or backward to certain seconds
		seekTo(currentPosition);
	    
		// update timer progress bar again
		updateProgressBarValues( currentPosition, totalDuration );
	}
	
	//-------------- ClickListener Handlers ---------------//
	@Override
	public void onClick(View view)
	{
		// Prev and next set mStartWhenLoaded so that loadChapter starts playback once the new
		// chapter is chosen, even when that happens after an asynchronous book load.
		int id = view.getId();
		if (id == R.id.player_btn_prev) {
			mStartWhenLoaded = true;
			loadPreviousChapter();
		}
		else if (id == R.id.player_btn_next) {
			mStartWhenLoaded = true;
			loadNextChapter();
		}
		else if (id == R.id.player_btn_play) {
			// Play toggles on the service's current state; with no bound service isPlaying is
			// false and start is requested.
			if (this.isPlaying()) {
				this.pause();
			}
			else {
				this.start();
			}
		}
		else if (id == R.id.btn_download) {
			// The tag is set by updateDownloadButton; a missing tag or false starts a download,
			// true means the file is already stored.
			Object tag = view.getTag();
			if (!(tag instanceof Boolean) || !(Boolean) tag) {
				GlobalResources.execute(new DownloadAudioChapterTask());
			}
		}
		else if (id == R.id.button_browse) { 
			openBrowseView();
		}
		else if (id == R.id.button_add_to_playlist) {
			addToPlaylist();
		}
	}

	//----------- MediaPlayerControl Interface ----------//

	
	@Override
	public int getAudioSessionId() {
		// Does anything use this function?
		return 0;
	}
	
	@Override
	public String getTrackerScreenTitle() {
		return "Audio bible player";
	}
	
	@Override
	public int getCurrentPosition() {
		// Returns 0 without a bound service or when the remote call fails, so the slider shows an
		// empty track.
		try {
			return null != mBibleService ? mBibleService.getCurrentPosition() : 0;
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int getDuration() {
		try {
			return null != mBibleService ? mBibleService.getDuration() : 0;
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public boolean isPlaying() {
		// False without a bound service or when the remote call fails.
		try {
			return (null != mBibleService && mBibleService.isPlaying());
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void pause() {
		// Pause runs through PlayStateTask so the remote call happens off the UI thread and the
		// buttons are locked meanwhile.
		GlobalResources.execute(new PlayStateTask(), PlayState.PAUSE);
	}

    public void stop() {
        GlobalResources.execute(new PlayStateTask(), PlayState.STOP);
    }

    /**
     * Called with the slider position, in the units of getDuration; ignored without a bound
     * service.
     */
    @Override
	public void seekTo( int progress )
	{
		try {
			if (null != mBibleService) {
				mBibleService.seekTo( progress );
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		// Start needs an activity because PlayStateTask calls startService through it.
		Activity activity = this.getActivity();
		if (null != activity) {
			GlobalResources.execute(new PlayStateTask(), PlayState.PLAY);
		}
	}
	
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		// We have this property but never address 
		//using mediacontroller stuff
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getBufferPercentage() {
		try {
			return null != mBibleService ? mBibleService.getBufferPercentage() : 0;
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}


	@Override
	protected void onNetworkReconnected()
	{
	}

	/**
	 * Can be called from the service callback; the percent is packed into a message so mHandler
	 * scales it to the slider range.
	 */
	protected void updateBuffering( int percent )
	{
		Bundle b = new Bundle();
		b.putInt("percent", percent);
		Message m = Message.obtain();
		m.what = UPDATE_BUFFERING;
		m.setData(b);
		mHandler.sendMessage(m);
	}
	
	/**
	 * Refreshes the slider from the service; the resulting progress change also updates the time
	 * labels through onProgressChanged.
	 */
	private void updateProgressBar() {
		Activity activity = this.getActivity();
		if (activity != null) {
			SeekBar seekBar = (SeekBar)activity.findViewById(R.id.player_progress_slider);
			if (seekBar != null) {
				seekBar.setMax(this.getDuration());
				seekBar.setProgress(this.getCurrentPosition());
			}
		}
	}

}
