/*
 * Plays one audio Bible chapter through a single MediaPlayer, loaded from a downloaded file or
 * from URLs returned by a REST lookup, as a service that is both started and bound. Bound clients
 * use the IBibleService stub to set the dam id, book and chapter. They also register one callback,
 * which receives buffering, progress, toast and UI updates. Start intents carry play, forward and
 * back presses. While audio plays, the service runs in the foreground with an ongoing
 * notification, a one-second timer drives the client's progress bar, and receivers pause playback
 * on phone calls or pause/stop broadcasts. Setting a chapter also looks up its book name, logs a
 * tracking event and, when GcmService is connected, inserts a ministry event with a location.
 */
package org.elretia.kololibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.gcm.GcmService;
import org.elretia.kololibrary.gcm.database.GcmContract;

/**
 * A class responsible for playing the audio version of the bible 
 */
public class AudioBibleService extends Service {

	protected static final String LOG_TAG = "AudioBibleService";
	
	
	// private members
	
	private IBibleActivityCallback mBibleActivityCallback = null;
	/**
	 * The one player instance. Null means no chapter is loaded, which start() uses to choose
	 * between resuming and loading a source. Only destroyMediaPlayer sets it back to null.
	 */
	private MediaPlayer mPlayer;
	private String mLanguageISO = null;
	private String mBookName;
	private String mBookId;
	private int mBookNumber;
	private int mChapterNumber;
	/**
	 * Compared by init() with the client intent's "dam_id" extra. A different id discards the
	 * player, so the next start() loads the chapter again.
	 */
	private String mDamId;
	/**
	 * Set by loadAudio before prepare() and cleared by onPrepared after every preparation, so it
	 * applies to one load only.
	 */
	private boolean mShouldAutoPlay = false;
	/**
	 * True between onBind and onUnbind. While it is true, pause() and stop() leave the service
	 * running for the bound client.
	 */
	private boolean mBound = false;
	private boolean mIsPhoneStateReceiverRegistered = false;
	private boolean mIsAudioStateReceiverRegistered = false;
	/**
	 * Lets an onPrepared callback that arrives after onDestroy release the player instead of
	 * starting it.
	 */
	private boolean mIsDestroyed = false;
	
	/**
	 * Last percentage (0 to 100) reported by the buffering listener. It is returned to clients
	 * unchanged and is not reset when a new source loads.
	 */
	private int mBufferPercentage;
	
	/**
	 * Intent handed over by a client through setIntent. init() reads "dam_id" from it; it stays
	 * null until a client sets it.
	 */
	private Intent mIntent = null;
	private PhoneStateReceiver mPhoneStateReceiver = null;
	private AudioStateReceiver mAudioStateReceiver = null;
	private GcmService mGcmService;
    /**
     * Stores the GcmService instance and raises the bound flag on connect. On disconnect only the
     * flag drops, so callers check isGcmServiceBound() before using mGcmService.
     */
    private ServiceConnection mGcmServiceConnection = new ServiceConnection() {
         
        public void onServiceConnected(ComponentName className, IBinder service) {
            mGcmService = ((GcmService.LocalBinder) service).getService();
            mGcmServiceBound = true;
        }
     
        public void onServiceDisconnected(ComponentName arg0) {
        	mGcmServiceBound = false;
        }
    };
	private boolean mGcmServiceBound;
	/**
	 * Raised after bindService in onStartCommand so that onDestroy knows an unbind is owed.
	 */
	private boolean mGcmServiceBindRequested;
	/**
	 * Null whenever no progress timer is running; startProgressTimer and stopProgressTimer create
	 * and discard it.
	 */
	private Timer mProgressUpdateTimer = null;
	/**
	 * Replaced by every start intent, with null if the extra is absent. It is attached to tracking
	 * events and to the notification's activity intent.
	 */
	private KoloLanguage mLanguage;
	
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Every bind request is released, whether or not its connection was reported or has since
		// dropped.
		if (mGcmServiceBindRequested) {
			unbindService(mGcmServiceConnection);
			mGcmServiceBound = false;
		}
		
		// Raised before the player is released, so an onPrepared that still arrives sees the
		// service as gone.
		mIsDestroyed = true;
		unregisterReceivers();
		// Also leaves the foreground and removes the notification, because the no-argument
		// overload hides it.
		destroyMediaPlayer();
		Log.d(LOG_TAG, "Destroyed.");
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// facilitate tracking events
		
		Intent gcmServiceIntent = new Intent(this, GcmService.class);
    	// This bind happens on every start, before the null check; the one connection is unbound
    	// once in onDestroy.
    	bindService(gcmServiceIntent, mGcmServiceConnection, Context.BIND_AUTO_CREATE);
    	mGcmServiceBindRequested = true;

		// The superclass result is returned only for a null intent; every handled intent returns
		// START_REDELIVER_INTENT.
		int ret = super.onStartCommand(intent, flags, startId);
		

		// A null intent carries no command, so the service stops at once without registering
		// receivers.
		if (intent == null) {
			stopSelf();
			return ret;
		}
						
		// save language so it can be logged with events
		
		this.mLanguage = intent.getParcelableExtra("language");
		
		
		// handle button clicks 
		
		if (intent.getBooleanExtra("play_button_pressed", false)) {
			// Play toggles the player. When it is idle, init() may drop a player whose dam id
			// changed, and start() then either resumes the kept player or loads the chapter.
			if (isPlaying()) {
				pause();
			} else {
				init();
				// start() may fetch the chapter's URLs and prepare the player, which blocks, so it
				// runs off the main thread, in order with other presses.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						start();
					}
				});
			}
		} else if (intent.getBooleanExtra("forward_button_pressed", false)) {
			// Forward and back presses only run init() while idle, which can discard the player.
			// No seek or chapter change happens here.
			if (!isPlaying()) {
				init();
			}
		} else if (intent.getBooleanExtra("back_button_pressed", false)) {
			if (!isPlaying()) {
				init();
			}
		} 
		
		// Runs on every handled command; the registration flags make repeated calls add nothing.
		registerReceivers();
		
		// If the process is killed, the system redelivers the last intent, so its button press is
		// replayed.
		return START_REDELIVER_INTENT;
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		mBound = false;
		
		// Playback continues after the client unbinds, with its call and pause/stop receivers; the
		// service drops them and stops itself only when idle.
		if (!isPlaying()) {
			unregisterReceivers();
			stopSelf();
		}
		
		// The base implementation returns false, so a later client gets onBind again rather than
		// onRebind.
		return super.onUnbind(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		
		// Every client receives the same mBinder, so they all share one player and one callback
		// slot.
		mBound = true;
		
		// delegates to binder we created before
		return mBinder;
	}
	
	/**
	 * Each receiver is created anew when registration is needed, because unregisterReceivers drops
	 * the old instances. The flags prevent registering the same kind twice.
	 */
	private void registerReceivers() {
		
		if (!mIsPhoneStateReceiverRegistered) {
			
			mPhoneStateReceiver = new PhoneStateReceiver();
			IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			registerReceiver(mPhoneStateReceiver, intentFilter);
			mIsPhoneStateReceiverRegistered = true;
		}
				
		if (!mIsAudioStateReceiverRegistered) {
			
			mAudioStateReceiver = new AudioStateReceiver();
			// These custom actions reach AudioStateReceiver, which pauses or stops playback.
			IntentFilter intentFilter = new IntentFilter("org.elretia.kololibrary.PAUSE_AUDIO");
			intentFilter.addAction("org.elretia.kololibrary.STOP_AUDIO");
			registerReceiver(mAudioStateReceiver, intentFilter);
			mIsAudioStateReceiverRegistered = true;
		}
	}
	
	/**
	 * Returns one URL key from getAudioURLs, or null when context is null or no URL came back. The
	 * map is a HashMap, so the key is whichever one iteration yields first. The call blocks on the
	 * network.
	 */
	public static String getAudioDownloadUrl(Context context, String damId, String bookId, int chapterNumber) {
		
		String ret = null;
		
		if (context == null)
			return ret;
		
		Map<String, String> urls = AudioBibleService.getAudioURLs(context, damId, bookId, chapterNumber);
		if (urls != null) {
			if (!urls.isEmpty()) {
				
				Set<String> keys = urls.keySet();				
				Iterator<String> keysIterator = keys.iterator();
				
				// return first string
				
				if (keysIterator.hasNext())
					ret = keysIterator.next();
			}			
		}
				
		return ret;
	}
	
	/**
	 * Clearing the flags lets a later registerReceivers register fresh receivers and keeps
	 * unregisterReceiver from being called twice for one registration.
	 */
	private void unregisterReceivers() {
		
		if (mIsPhoneStateReceiverRegistered) {
			unregisterReceiver(mPhoneStateReceiver);
			mPhoneStateReceiver = null;
			mIsPhoneStateReceiverRegistered = false;
		}		
		
		if (mIsAudioStateReceiverRegistered) {
			unregisterReceiver(mAudioStateReceiver);
			mAudioStateReceiver = null;
			mIsAudioStateReceiverRegistered = false;
		}
	}
	
	/**
	 * Builds the player only once and wires the buffering, prepared and error listeners. An
	 * existing player is reused, and loadAudio resets it before a new source.
	 */
	private void initMediaPlayer() {
		
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();			
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnBufferingUpdateListener(mBuffList);
			mPlayer.setOnPreparedListener(mPrepList);
			mPlayer.setOnErrorListener(mErrorList);
		}
	}

	private void destroyMediaPlayer() {
		
		destroyMediaPlayer(true);
	}
	
	/**
	 * The timer stops first so no progress callback fires against a released player. After release
	 * the field is null, so the next start() loads the chapter from scratch.
	 */
	private void destroyMediaPlayer(boolean hideNotification) {
		
		stopProgressTimer();
		if (hideNotification)
			stopForeground(true /*removeNotification*/); // must manually remove notification
		
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * Takes the dam id from the client intent. When no dam id is held yet or the id differs, it
	 * stores the new one and discards the player. Exceptions are printed and swallowed, and the
	 * result is true on every path.
	 */
	private boolean init() {
		
		try {
					
			String damId = null;

			if (mIntent != null)
				damId = mIntent.getStringExtra("dam_id");
			
			if (mDamId == null || !damId.equals(mDamId)) {
				mDamId = damId;
				destroyMediaPlayer();
			}	

		} catch (Exception e) {
			e.printStackTrace();
		}
				
	    return true;
	}


	/**
	 * @param url in form "http://media.example/audio/filename.mp3"
	 * @param autoPlay call MediaPlayer.start once buffered data is sufficient
	 */
	private String loadAudio(String url, boolean autoPlay) {
		
		// Returns "OK" or "error", and start() compares against "OK" to decide whether to try the
		// next URL. prepare() is synchronous, so this call blocks until the source is ready or
		// fails.
		String ret = "OK";
		
	    try {

	        initMediaPlayer();
	        if(mPlayer.isPlaying()) {
	            mPlayer.stop();
	        }
	        
	        // Set before prepare() so that onPrepared, which follows a successful preparation,
	        // knows whether to start playback.
	        mShouldAutoPlay = autoPlay;
	        // reset() returns the player to its idle state, where setDataSource is accepted even
	        // after earlier playback.
	        mPlayer.reset();
	        
	        try {
	            mPlayer.setDataSource(url);
	        } catch (IOException e) {
				e.printStackTrace();
				ret = "error";
			}
	        
	        try {
	            mPlayer.prepare();
	        } catch (IllegalStateException e) {
	            // ignored
	        } catch (IOException e) {
				e.printStackTrace();
				ret = "error";
			}

	    } catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret = "error";
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ret = "error";
		}	    
	    
	    return ret;
	}

	// listeners

	private MediaPlayer.OnBufferingUpdateListener mBuffList = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Forwards each update to the registered client. A RemoteException, such as from a
			// client process that has died, is printed and the value is still kept.
			mBufferPercentage = percent;
			if (mBibleActivityCallback != null)
				try {
					mBibleActivityCallback.updateBuffering(mBufferPercentage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}	
		}
	};
	
	private MediaPlayer.OnPreparedListener mPrepList = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			
			// After onDestroy the player is released instead. Otherwise autoPlay calls start(),
			// which now finds a player and resumes it.
			if (mIsDestroyed) {
				destroyMediaPlayer();
			} else if (mShouldAutoPlay) {
				start();
			}
			
			mShouldAutoPlay = false;
		}
	};
	
	private MediaPlayer.OnErrorListener mErrorList = new MediaPlayer.OnErrorListener() {
		
		@Override
	    public boolean onError(MediaPlayer mp, int what, int extra) {
	        // Only MEDIA_ERROR_UNKNOWN is logged. Returning true marks the error as handled, so
	        // MediaPlayer does not go on to a completion callback.
	        if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
	            Log.e(LOG_TAG, "MediaPlayerError: " + what + ", " + extra );
	        }
	        return true;
	    }
	};
	
	
	/**
	 * Broadcast receiver class for receiving phone call related broadcasts.
	 */
	public class PhoneStateReceiver extends BroadcastReceiver {

		public PhoneStateReceiver () {
			
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
					
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				
				// Acts only while playing. The call state is read from TelephonyManager, not from
				// the broadcast's extras. Both off-hook and ringing pause playback; an idle state
				// does nothing, so playback does not resume after a call.
				if (AudioBibleService.this.isPlaying()) {
					
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					int callState = telephonyManager.getCallState();
					
					if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						// phone network is engaged, whether in call or not
						pause();
					} else if (callState == TelephonyManager.CALL_STATE_RINGING) {
						// incoming call is ringing
						pause();
					}	
				}				
			}
		}
	}
		
	/**
	 * Broadcast receiver class for receiving audio play/stop broadcasts.
	 */
	public class AudioStateReceiver extends BroadcastReceiver {
		
		public AudioStateReceiver () {
			
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
					
			if (intent.getAction().equals("org.elretia.kololibrary.PAUSE_AUDIO")) {
				
				// Pause keeps the loaded player, while stop releases it and may stop the service.
				// Both are ignored when nothing is playing, so a stop broadcast during a pause
				// leaves the player loaded.
				if (AudioBibleService.this.isPlaying())
					pause();
				
			} else if (intent.getAction().equals("org.elretia.kololibrary.STOP_AUDIO")) {
				
				if (AudioBibleService.this.isPlaying())
					stop();
			}
		}
	}
	
	
	/**
	 * Binder exposing the player to bound clients.
	 */
	private final IBibleService.Stub mBinder = new IBibleService.Stub() {

		
		@Override
		public boolean init() {
			return AudioBibleService.this.init();
		}

		@Override
		public void pause() {
			AudioBibleService.this.pause();
		}

		@Override
		public void stop() {
			AudioBibleService.this.stop();
		}

		@Override
		public void seekTo(int pos) {
			AudioBibleService.this.seekTo(pos);
		}

		@Override
		public int getBufferPercentage() {
			return AudioBibleService.this.getBufferPercentage();
		}

		@Override
		public int getCurrentPosition() {
			return AudioBibleService.this.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return AudioBibleService.this.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return AudioBibleService.this.isPlaying();
		}

		@Override
		public void start() {
			AudioBibleService.this.start();
		}

		@Override
		public int getBookNumber() throws RemoteException {
			return AudioBibleService.this.mBookNumber;
		}

		@Override
		public int getChapterNumber() throws RemoteException {
			return AudioBibleService.this.getChapterNumber();
		}

		@Override
		public String getDamId() throws RemoteException {
			return AudioBibleService.this.getDamId();
		}

		@Override
		public String getBookId() throws RemoteException {
			return AudioBibleService.this.mBookId;
		}

		@Override
		public String getLanguageISO() throws RemoteException {
			return AudioBibleService.this.mLanguageISO;
		}

		@Override
		public void registerCallback(IBibleActivityCallback cb) throws RemoteException {
			
			// A null callback leaves the current one in place. Only one callback is held, so
			// registering replaces any earlier client's callback.
			if (cb != null)
				AudioBibleService.this.mBibleActivityCallback = cb;
		}

		@Override
		public void unregisterCallback() throws RemoteException {
			AudioBibleService.this.mBibleActivityCallback = null;
		}

		@Override
		public void setIntent(Intent intent) throws RemoteException {
			AudioBibleService.this.mIntent = intent;
		}

		@Override
		public void setChapter(String damId, String bookId, int chapterNumber)
				throws RemoteException {
		
			// The loaded player is left as is. start() reuses an existing player, so the new
			// chapter loads only after the player has been discarded, for example by stop() or by
			// init() after a dam id change.
			AudioBibleService.this.mDamId = damId;
			AudioBibleService.this.mBookId = bookId;
			AudioBibleService.this.mChapterNumber = chapterNumber;
			
			// The dam id and book id become params 0 and 1 of the lookup task, which also records
			// the selection once the name is known.
			GlobalResources.execute(new GetBookNameTask(), new String[] {damId, bookId});
		}

		@Override
		public void setLanguageISO(String iso) throws RemoteException {
			AudioBibleService.this.mLanguageISO = iso;	
		}
	};
	
	// background helper tasks
	
	private class GetBookNameTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {

			String bookName = null;			
			
			if (params == null || params.length <= 1)
				return bookName;
			
			String damId = params[0];
			String bookId = params[1];

			try {

				JSONObject response = RestClient.CallFunction(AudioBibleService.this, RestClient.ApiType.DBT, null, -1, true, "library/book", 
																		new String[] {"dam_id", damId});

				// parse the response

				JSONArray jsonArray = (JSONArray) response.get("array");
				Iterator<JSONObject> jsonIterator = jsonArray.iterator();

				while (jsonIterator.hasNext()) {

					JSONObject obj = jsonIterator.next();

					Object bId = obj.get("book_id");

					if (bId.equals(bookId)) {

						bookName = obj.getString("book_name");
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return bookName;
		}
		
		@Override
		protected void onPostExecute(String bookName) {
			// Runs after the lookup, even when it failed. A null name is formatted as "null", so
			// for Genesis chapter 3 the label reads "Select book and chapter - Genesis, 3", but on
			// failure it reads "Select book and chapter - null, 3".
			AudioBibleService.this.mBookName = bookName;
			
			// track
			
			TrackableScreen trackableScreen = new TrackableScreen() {
				
				@Override
				public String getTrackerScreenTitle() {
					return null;
				}
				
				@Override
				public Context getContext() {
					return AudioBibleService.this;
				}
			};
			
			String label = String.format("Select book and chapter - %s, %d", mBookName, mChapterNumber);

			TrackingUtils.trackEvent(trackableScreen
					, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "audio_bible_play")
						.setLanguage("language", mLanguage)
						.setLabel(label)
						.set("book_id", mBookId)
						.set("book_name", mBookName)
						.set("chapter_number", String.valueOf(getChapterNumber()))
					);
			
			// The ministry event is recorded only if GcmService is already connected at this
			// moment; otherwise it is skipped, with no retry.
			if (isGcmServiceBound()) {
				
				// record a ministry event with the best known location
				
				
				mGcmService.getBestLocation(new GcmService.GcmLocationCallback() {
					
					@Override
					public void onGetLocation(Location location) {
						
						// Each row holds a title such as "Genesis 3", an icon resource URI, the
						// current time in milliseconds, a reference id built from dam id, book and
						// chapter, and the location.
						ContentValues values = new ContentValues();
						
						values.put("title", String.format("%s %d", mBookName, getChapterNumber()));

						Uri iconUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.ic_ministry_event);
						values.put("iconUri", iconUri.toString());

				    	DateTime now = DateTime.now();
				    	values.put("timePresented", now.getMillis());
				    	
				    	values.put("refId", GlobalResources.getAudioRefId(
				    			mDamId, mBookId, getChapterNumber()));
						
				    	if (location != null) {
				    		values.put("locationLat", location.getLatitude());
				    		values.put("locationLng", location.getLongitude());				    		
				    	} else {
				    		// Without a known location the coordinates are stored as zero.
				    		values.put("locationLat", 0);
				    		values.put("locationLng", 0);				    		
				    	}

				    	getContentResolver().insert(GcmContract.getMinistryEventsUri(), values);
					}
				});
			}
			
			
			// if audio already playing, updating notification
			
            if (isPlaying()) 
            	showPlayerNotification();
		}
		
	}
	
	
	// helpers
	
	private class ProgressUpdateTask extends TimerTask {
		
		@Override
		public void run() {


			if (mBibleActivityCallback != null) {
				try {
					mBibleActivityCallback.updateProgressBar();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		
		}
	}
	
	// private helper methods
	
	private void startProgressTimer() {
		
		// The null check keeps at most one timer running. The first tick comes immediately, then
		// every 1000 ms.
		if(mProgressUpdateTimer == null) {
			
			mProgressUpdateTimer = new Timer("progress_update_task");
			mProgressUpdateTimer.schedule(new ProgressUpdateTask(), 0, 1000);
		}
	}
	
	private void stopProgressTimer() {
		
		if(mProgressUpdateTimer != null) {
			
			// A cancelled Timer cannot be rescheduled, so the field is cleared and
			// startProgressTimer builds a new one.
			mProgressUpdateTimer.cancel();
			mProgressUpdateTimer.purge();			
			mProgressUpdateTimer = null;
		} 
	}
	
	/**
	 * Builds the ongoing notification and moves the service into the foreground. It is called on
	 * each start() and again when a book name arrives during playback, to refresh the text.
	 */
	private void showPlayerNotification() {
		
		Notification notification;
	
        CharSequence audiobibleNotification = getString(R.string.msg_playing_audio_bible);

        // Create notification based on API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O onward the builder needs the "Bible" channel id; older releases use
			// the plain constructor.
			Notification.Builder builder = new Notification.Builder(this, "Bible")
					.setSmallIcon(R.drawable.status_audio_icon)
					.setWhen(System.currentTimeMillis())
					.setTicker(audiobibleNotification)
					.setContentText(audiobibleNotification)
					.setSubText(audiobibleNotification);
			notification = builder.build();
        } else {
			notification = new Notification(R.drawable.status_audio_icon,
					audiobibleNotification, System.currentTimeMillis());
		}
        
        // Set the info for the views that show in the notification panel.
        Intent intent = new Intent(this, KoloMainActivity.class);
        intent.putExtra("rom_player_notification", true);
        intent.putExtra("language", mLanguage);
        // Tapping the notification opens KoloMainActivity with these extras; CLEAR_TOP brings an
        // existing instance forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.player_notification_layout);

        // Shows text such as "Genesis 3". Until the book name lookup finishes, the layout's own
        // text remains.
        if (mBookName != null)
        	contentView.setTextViewText(R.id.playerNotificationInfo, mBookName + " " + String.valueOf(mChapterNumber));

        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        notification.flags = Notification.FLAG_ONGOING_EVENT;  //not clearable
        // startForeground and notify use the same id, so they address one notification, which
        // stopForeground(true) later removes.
        startForeground(281, notification);
     
        // Send the notification.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(281, notification);
	}

	public int getBufferPercentage() {
		return mBufferPercentage;
	}

	

	public int getCurrentPosition() {
		
		try {
			// Returns 0 when no player exists or when the player throws because its state does not
			// allow the read.
			return (mPlayer != null)? mPlayer.getCurrentPosition() : 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0; 
		}
	}

	public int getChapterNumber() {
		return mChapterNumber;
	}

	public String getDamId() {
		return mDamId;
	}

	public int getDuration() {

		try {
			return (mPlayer != null)? mPlayer.getDuration() : 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0; 
		}	
	}

	/**
	 * Returns false without a player or when the player throws. The receivers, button handling and
	 * onUnbind all rely on this check.
	 */
	public boolean isPlaying() {

		try {
			return (mPlayer != null)? mPlayer.isPlaying() : false;
		} catch (Exception e) {
			e.printStackTrace();
			return false; 
		}	
	    
	}
	
	/**
	 * Get download URL for audio bible
	 * @param context the current activity
	 * @param damId the bible, e.g. ENGILVN2DA
	 * @param bookId e.g. MAT (for Matthew)
	 * @param chapterId e.g. 1 (for chapter 1)
	 * @return a map of urls (key) to "book_id chapter_id" (value)
	 */
	public static Map<String, String> getAudioURLs(Context context, String damId, String bookId, Integer chapterId) {

		Map<String, String> urls = new HashMap<String, String>();
		
		try {

			JSONObject response = RestClient.CallFunction(context, RestClient.ApiType.DBT, null, -1, true, "audio/path", 
					new String[] {"dam_id", damId, "book_id", bookId, "chapter_id", String.valueOf(chapterId)});

			// parse the response

			if (response == null || !response.containsKey("array")) {
				Log.w("Kolo","getAudioURLs returned no results for dam_id: " + damId + 
											" book_id: " + bookId + " chapter_id: " + chapterId);
				return urls;				
			}
			
			JSONArray jsonArray = (JSONArray) response.get("array");

			// The roots are walked in ascending key order, but the HashMap they go into does not
			// keep that order.
			TreeMap<Integer, String> map = GlobalResources.getAudioRootURLs(context);

			for (int i = 0; i < jsonArray.size(); i++) {

				JSONObject obj = (JSONObject) jsonArray.get(i);

				String path = obj.getString("path");
				String Book_id = obj.getString("book_id");
				String Chapter_id= obj.getString("chapter_id");
				
				if (Book_id == null || Chapter_id == null)
					continue;

				String urlKey = Book_id + " " + Chapter_id;
								
				if (map != null) {
					
					Iterator<Integer> iterator = map.keySet().iterator();

					while (iterator.hasNext()) {
						int key = iterator.next();

						String urlValue = map.get(key) + "/" + path;
						urls.put(urlValue, urlKey);
					}					
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return urls;
	}

	
	/**
	 * @param context current activity
	 * @param damId the bible e.g. ENGILVN2DA
	 * @return the copyright message
	 */
	public static String getCopyrightMark(Context context, String damId) {

		String copyrightMark = null;

		try {

			JSONObject response = RestClient.CallFunction(context, RestClient.ApiType.DBT, null, -1, true, "library/metadata", 
																				new String[] {"dam_id", damId});

			// parse the response
			if (response == null || !response.containsKey("array")) {
				Log.w("Kolo", "getCopyrightMark returned no results for dam_id: " + damId);				
				return copyrightMark;				
			}
			
			JSONArray jsonArray = (JSONArray) response.get("array");
			
			if (jsonArray.size() > 0) {
				JSONObject obj = (JSONObject) jsonArray.get(0);
				copyrightMark = obj.getString("mark");
	
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return copyrightMark;

	}
	
	
	public void stop() {
		
		try {
			// Releases the player and removes the notification. The service stops itself only when
			// no client is bound; otherwise it stays alive for the client.
			destroyMediaPlayer();
			if (!mBound)
				stopSelf();
				
		} catch (Exception e) {
			Log.e(LOG_TAG, "pause(): " + e.getClass().getCanonicalName() + " - " + e.getLocalizedMessage());
			StackTraceElement[] stackTraceElements = e.getStackTrace();
			for (int i = 0; i < stackTraceElements.length; i ++)
				Log.e(LOG_TAG, "\t" + stackTraceElements[i].toString());
		}		
	}


	public void pause() {
	
		try {
			
			// Leaving the foreground first removes the notification even when no player exists.
			stopForeground(true);
			
			if (mPlayer != null) {
				// The player is kept, so a later start() resumes from the same position.
				mPlayer.pause();
				stopProgressTimer();
			}
			
			// With no client bound, stopSelf ends the service, and onDestroy then releases the
			// paused player.
			if (!mBound)
				stopSelf();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void seekTo(int i) {

		try {
			if (mPlayer != null) {
				// The position is in milliseconds. The call is ignored when no player is loaded.
				mPlayer.seekTo(i);						
			}						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a player present, it resumes, shows the notification and starts the timer. Otherwise it
	 * loads the chapter, from a downloaded file first and online URLs next, and autoplay through
	 * onPrepared calls start() again to reach the resume branch.
	 */
	public void start() {
		
		try {
			
			if (mPlayer != null) {
				
				mPlayer.start();	
				showPlayerNotification();
				startProgressTimer();
				
			} else {
				
				// With an empty URL map the loop is skipped and the client is shown this message.
				// When URLs were tried, the toast shows the last loadAudio result instead.
				String ret = getString(R.string.msg_unable_load_audio);
				
				// look for local passage, else get url(s)
				
				String localPath = GlobalResources.getAudioBibleChapterFilename(this, mDamId, mBookId, mChapterNumber);
				if (localPath != null && !localPath.isEmpty()) {
					// play offline
					
					String localUrl = GlobalResources.getDownloadPath(this) + localPath;
					loadAudio(localUrl, true);
					
				} else {
					// play online
					
					Map<String, String> urls = AudioBibleService.getAudioURLs(this, mDamId, mBookId, mChapterNumber);
					if (urls != null) {
						Set<String> keys = urls.keySet();

						// URLs are tried in the HashMap's key order until one loads with "OK".
						String[] values = keys.toArray(new String[0]);
						boolean success = false;
						
						for (String url : values) {							
							
							ret = loadAudio(url, true);
	
							// loop through URLs until one succeeds
							
							if (ret.equals("OK")) {
								success = true;		
								break;
							}
						}	
						
						if (!success) {

							Log.e(LOG_TAG, "Unable to load audio");
							
							if (mBibleActivityCallback != null) {
	
								mBibleActivityCallback.toastNotification(ret, Toast.LENGTH_LONG);
								mBibleActivityCallback.updateUI();
							}
							
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception discards the player, so the next start() tries a fresh load.
			destroyMediaPlayer();
			e.printStackTrace();
		}
	}

	public final boolean isGcmServiceBound() {
		return mGcmServiceBound;
	}
	
	public boolean canPause() {
		
		// Returns true in every case, whether or not a player exists.
		return true;
	}
}
