/*
 * Plays one video in a full-screen activity, either streamed from a URL or read from a local file,
 * and reports play, pause and stop events to an event tracker. Two static helpers build the launch
 * intent with a stream flag plus a URL or a path. onCreate reads those extras, registers a
 * screen-off receiver and hands the location to streamVideo. streamVideo wires up the
 * MediaController and, once the media is prepared, hooks the controller's seek bar and calls
 * cueVideo. The position is kept in currentPosition across pause, resume and saved state, while
 * player callbacks drive the tracker and the keep-screen-on flag.
 */
package org.elretia.kololibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.dratevan.eventtracker.EventTracker;
import org.dratevan.eventtracker.PlayEventReport;
import org.elretia.kololibrary.configuration.KoloMedia;

public class VideoActivity extends Deprecated.BaseActivityDeprecatedDialog implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, CustomVideoViewCallback
{
	/**
	 * Intent extra key for the boolean that chooses between the "download_url" and
	 * "local_file_path" extras.
	 */
	private static final String STREAM = "stream";
	/**
	 * Dialog id passed to activityShowDialog from onError and matched again in onCreateDialog.
	 */
	private static final int DIALOG_VIDEO_ERROR = 543;
    private EventTracker eventTracker;
    private PlayEventReport playEventReport;

	private ScreenReceiver mScreenReceiver = null;
	/**
	 * Playback position in milliseconds: captured in onPause, sought to in onResume and then set
	 * to -1, and saved to the bundle only while positive.
	 */
	private int currentPosition = 0;
	private CustomVideoView m_video_view;
	private MediaController m_media_controller = null;
	private String m_ref_id = null;
	/**
	 * Lets onDestroy unregister the receiver only when onCreate actually registered it.
	 */
	private boolean mIsScreenReceiverRegistered = false;
	private SeekBar seekBar = null;
	/**
	 * Read from the intent in onCreate; it picks which extra holds the video location and whether
	 * streamVideo shows a loading dialog.
	 */
	boolean streaming;

    /**
     * Builds an intent for a file already on the device (stream flag false, path in
     * "local_file_path") and starts it through Utils, passing startView along.
     */
    static void createIntentDownloaded(Context context, String refId, String video_file_path, String sessionId, View startView)
    {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(STREAM, false);
        intent.putExtra("local_file_path", video_file_path);
        intent.putExtra("ref_id", refId);
        intent.putExtra("session_id", sessionId);

        Utils.startActivityWithOptions(context, intent, startView);
    }

	/**
	 * Counterpart of createIntentDownloaded: the stream flag is true and the location goes in
	 * "download_url".
	 */
	static void createIntentStream(Context context, String refId, String url, String sessionId, View startView)
	{
		Intent intent = new Intent(context, VideoActivity.class);
		intent.putExtra(STREAM, true);
		intent.putExtra("download_url", url);
		intent.putExtra("ref_id", refId);
        intent.putExtra("session_id", sessionId);

        Utils.startActivityWithOptions(context, intent, startView);
	}

	@Override
	public void onConfigurationInvalidated()
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        Log.d("Analytics", "======= NEW VIDEO EVENT =======");
		setContentView(R.layout.video_view);
        eventTracker = EventTracker.getInstance();

		if (!mIsScreenReceiverRegistered)
		{
			mScreenReceiver = new ScreenReceiver();

			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(mScreenReceiver, filter);
			mIsScreenReceiverRegistered = true;
		}

		Intent intent = getIntent();

		// A missing flag defaults to streaming, so such an intent is read through "download_url".
		streaming = intent.getBooleanExtra(STREAM, true);
        // Stays empty when the intent has no "session_id" extra.
        String master_streaming_event_session_id = "";
        if (intent.hasExtra("session_id"))
            master_streaming_event_session_id = intent.getStringExtra("session_id");
		String referenceId = intent.getStringExtra("ref_id");
		// On recreation playback resumes from the saved position; an absent key gives 0, meaning
		// start from the beginning.
		if (savedInstanceState != null)
		{
			currentPosition = savedInstanceState.getInt("currentPosition", 0);
		}
		// Only start playing right away if the screen is not locked
		KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		// While the lock screen is up, play is false, so cueVideo starts the player and pauses it
		// at once.
		boolean play = !km.inKeyguardRestrictedInputMode();

		String video_url;
		if (streaming)
		{
			video_url = intent.getStringExtra("download_url");
		}
		else
		{
			video_url = intent.getStringExtra("local_file_path");
		}
		streamVideo(video_url, currentPosition, play);

        TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "video_selected")
                .set("ref_id", referenceId)
                .set("is_streaming", String.valueOf(streaming)));

        // This report object is the one every later tracker call in the activity passes.
        playEventReport = eventTracker.createPlayEventReport(referenceId, master_streaming_event_session_id, streaming);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (m_video_view != null)
		{
			// Kept so onResume, or onSaveInstanceState if the activity is recreated, can restore
			// the spot.
			currentPosition = m_video_view.getCurrentPosition();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only a positive position is restored; setting it to -1 afterwards marks it used and also
		// stops onSaveInstanceState from saving it.
		if (currentPosition > 0 && m_video_view != null)
		{
			m_video_view.seekTo(currentPosition);
			currentPosition = -1;
		}
	}

	@Override
	protected void onDestroy()
	{
        // The media length is read before super.onDestroy, while the view can still be found.
        eventTracker.playStopped(playEventReport, m_video_view.getDuration());

		if (mIsScreenReceiverRegistered)
		{
			unregisterReceiver(mScreenReceiver);
			mScreenReceiver = null;
			mIsScreenReceiverRegistered = false;
		}
		super.onDestroy();
	}

    @Override
    public void onBackPressed()
    {
        // A pause is reported only if the video is still playing, so leaving an already paused
        // video does not report a second pause.
        CustomVideoView video_view = (CustomVideoView) findViewById(R.id.video_view);
        if (video_view != null && video_view.isPlaying())
            eventTracker.playPaused(playEventReport);

        super.onBackPressed();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void OnPlay(int position)
	{
        eventTracker.playStarted(playEventReport);
		// Keeps the display awake during playback; OnVideoPaused clears the flag again.
		RelativeLayout view = (RelativeLayout) findViewById(R.id.video_view_layout);
		if (view != null)
		{
			view.setKeepScreenOn(true);
		}

	}

	@Override
	public void OnVideoPaused(int position)
	{
        eventTracker.playPaused(playEventReport);
		RelativeLayout view = (RelativeLayout) findViewById(R.id.video_view_layout);
		if (view != null)
		{
			view.setKeepScreenOn(false);
		}
	}

	@Override
	public void OnStop(int position)
	{
	}

	/**
	 * Takes the text after the last "/" as a file name and looks up the download record for it in
	 * DBContent; a null path or one without "/" yields null.
	 */
	private KoloMedia getDownloadFromPath(String path)
	{
		String file_name;
		DBContent.KoloMediaAndDownloadInfoAndFilename kdp = null;
		if (path != null && path.indexOf("/") >= 0)
		{
			file_name = path.substring(path.lastIndexOf("/") + 1);
			if (file_name != null)
			{
				kdp = DBContent.getInstance().getDownloadByFilename(VideoActivity.this, file_name);
			}
		}
		return kdp;
	}

	private void getSeekBar()
	{
		// MediaController's progress bar is found by its framework resource name; getIdentifier
		// returns 0 when no such id exists, and seekBar then may stay null.
		int seek_id = getResources().getIdentifier("mediacontroller_progress", "id", "android");
		if (m_media_controller != null)
		{
			seekBar = (SeekBar) m_media_controller.findViewById(seek_id);
		}
	}

    protected int getPositionSeconds()
    {
        int position  = -1;
        CustomVideoView video_player = (CustomVideoView)findViewById(R.id.video_view);
        if (video_player != null)
        {
            int position_ms = video_player.getCurrentPosition();
            // Rounds to the nearest second, e.g. 2499 ms gives 2 and 2500 ms gives 3; -1 is
            // returned when the view is not found.
            position = Math.round(position_ms / 1000f);
        }
        return position;
    }

	protected void streamVideo(String path, final int final_pos, final boolean final_play)
	{
		if (streaming)
		{
			// The loading dialog appears only when streaming and is hidden again in onPrepared or
			// onError.
			AlertDialogStatic.showProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading_video));
		}
		m_video_view = (CustomVideoView) findViewById(R.id.video_view);
		// Any current playback is stopped and the URI cleared before rewiring, so a repeated call
		// starts from a clean player.
		if (m_video_view.isPlaying())
		{
			m_video_view.stopPlayback();
		}
		m_video_view.setVideoURI(null);
		m_media_controller = new MediaController(this);
		m_media_controller.setAnchorView(m_video_view);
		m_video_view.setCallback(this);
		m_video_view.setMediaController(m_media_controller);
		m_video_view.setOnErrorListener(this);
		m_video_view.setOnCompletionListener(this);

		try
		{
			m_video_view.setVideoPath(path);
			// Seeking and starting wait for this prepared callback, since the media cannot be
			// positioned before it is prepared.
			m_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					AlertDialogStatic.hideProgressDialog();
					getSeekBar();
					if (seekBar != null)
					{
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							// Last progress the seek bar reported; -1 means no seek is pending.
							private int m_seek_to_position = -1;

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								m_seek_to_position = progress;
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
								if (m_video_view != null)
								{
									// Pauses while the user drags so the video does not move under
									// the thumb; onStopTrackingTouch restarts it.
									m_video_view.pause();
								}
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
								CustomVideoView video_player = (CustomVideoView) findViewById(R.id.video_view);
								if (video_player != null)
								{
									if (m_seek_to_position >= 0)
									{
										// Map the seek bar progress onto the video duration
										int max = seekBar.getMax();
										// Progress is taken as a fraction of the bar's max, e.g.
										// progress 250 of max 1000 on a 120000 ms video seeks to
										// 30000 ms.
										float decimal = (float) m_seek_to_position / max;
										int duration = video_player.getDuration();
										video_player.seekTo(Math.round(decimal * duration));
										m_seek_to_position = -1;
									}
									// Playback restarts after every drag, even if the video was
									// paused before it.
									video_player.start();
								}
							}
						});
					}
					// Applies the restored position and the lock-screen choice only once the media
					// is ready.
					cueVideo(final_pos, final_play);
				}
			});
		}
		catch (Exception e)
		{
			// Any failure while setting the path shows an error dialog whose OK button closes the
			// activity.
			e.printStackTrace();
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					VideoActivity.this.finish();
				}
			};
			AlertDialogStatic.showSimpleAlertDialogWithCallback(this, getString(R.string.error), getString(R.string.error_loading_video),
					getString(R.string.ok), clickListener);
		}

	}

	protected void cueVideo(int pos, boolean play)
	{
		CustomVideoView video_player = (CustomVideoView) findViewById(R.id.video_view);
		if (pos > 0)
		{
			video_player.seekTo(pos);
		}

		// Starting and then pausing when play is false leaves the player paused at pos rather than
		// never started.
		video_player.start();

		if (!play)
		{
			video_player.pause();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Not cancelable, so OK is the only way out, and it ends the activity.
			case DIALOG_VIDEO_ERROR:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.video_unavailable).setMessage(R.string.video_is_unavailable)
						.setCancelable(false)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								VideoActivity.this.finish();
							}
						});
				dialog = builder.create();
				break;
		}
		return dialog;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
        // Completion is reported as a pause; the stop with the duration is sent from onDestroy
        // after finish.
        eventTracker.playPaused(playEventReport);
		finish();
	}

    @Override
    protected void onNetworkReconnected()
    {
    }

    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AlertDialogStatic.hideProgressDialog();
		Deprecated.activityShowDialog(this, DIALOG_VIDEO_ERROR, null);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * Registered in onCreate for screen-off broadcasts only; it pauses a playing video when the
	 * display turns off.
	 */
	public class ScreenReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				CustomVideoView video_player = (CustomVideoView) findViewById(R.id.video_view);
				if (video_player != null && video_player.isPlaying())
				{
					video_player.pause();
				}
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// 0, or the -1 left by onResume, is not saved, so onCreate then falls back to its default
		// of 0.
		if (currentPosition > 0)
		{
			outState.putInt("currentPosition", currentPosition);
		}
	}

	@Override
	public String getTrackerScreenTitle() {
		return "Video player";
	}

}
