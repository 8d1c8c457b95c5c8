package org.elretia.kololibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartatix.common.download.DownloadInfo;
import com.gartatix.common.download.DownloadStatus;

import org.elretia.kololibrary.configuration.KoloMedia;

/**
 * Controls the display of the download bar which shows the status of the current download.
 */
public class DownloadBarFragment extends Fragment
{
  /**
   * Created in onResume and kept so onPause can unregister the same instances. Null until the
   * first resume.
   */
  DownloadBarFragmentDownloadUpdateReceiver downloadUpdateReceiver = null;
  PauseDownloadsReceiver pauseDownloadsReceiver = null;
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Both holders start hidden. The views are looked up through the activity, so the bar's layout
    // must already be in the activity's view hierarchy by now.
    setDownloading(false);
    setPaused(false);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.download_bar, container,
      false);



    // The icon starts with the pause action. The resume button, if present, always resumes.
    setControlIconHandler(root, false);
    return root;
  }


  @Override
  public void onResume() {
    super.onResume();



    // Receivers are registered before the full update is requested so the service's reply is not
    // missed. They are removed in onPause, so updates only reach a resumed fragment.
    Activity activity = getActivity();

    // Register update progress event to receive updates from the download service while the activity
    // is running.
    IntentFilter filter = new IntentFilter("org.elretia.kololibrary.DOWNLOAD_UPDATE_PROGRESS");
    downloadUpdateReceiver = new DownloadBarFragmentDownloadUpdateReceiver();
    LocalBroadcastManager.getInstance(activity).registerReceiver(downloadUpdateReceiver, filter);


    // Register the pause event update event so the user can see if downloading has been paused.
    IntentFilter pauseFilter = new IntentFilter("org.elretia.kololibrary.DOWNLOAD_PAUSED_STATUS");
    pauseDownloadsReceiver = new PauseDownloadsReceiver();
    LocalBroadcastManager.getInstance(activity).registerReceiver(pauseDownloadsReceiver, pauseFilter);

    // Ask the download service for a full update.
    DownloadService.requestFullUpdate(activity);
  }


  @Override
  public void onPause() {
    super.onPause();

    // The null checks cover a pause that has no earlier resume.
    if (downloadUpdateReceiver != null)
    {
      // Remove the listener for the download update.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadUpdateReceiver);
    }

    if (pauseDownloadsReceiver != null)
    {
      // Remove the listener for the download pause status change.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pauseDownloadsReceiver);
    }
  }


  /**
   * resumeOnIcon picks the icon's action. Either view may be absent from the layout, in which case
   * it is skipped.
   */
  private void setControlIconHandler(View view, boolean resumeOnIcon)
  {

    ImageButton icon = (ImageButton) view.findViewById(R.id.download_bar_control_icon);
    Button resumeButton = (Button) view.findViewById(R.id.download_bar_resume_button);

    View.OnClickListener resumeDownload = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Since the user clicked the resume button, start it up.
        DownloadService.resumeDownloading(getActivity());

        // Shows the progress holder at once instead of waiting for the service's next update.
        setDownloading(true);
      }
    };
    View.OnClickListener pauseDownload = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // No view changes here. The paused state is shown when the pause-status broadcast arrives.
        DownloadService.pauseDownloading(getActivity());
      }
    };

    // If there is an icon for us to control.
    if (icon != null)
    {
      icon.setOnClickListener(resumeOnIcon ? resumeDownload : pauseDownload);
    }

    // If there is a resume button visible.
    if (resumeButton != null)
    {
      resumeButton.setOnClickListener(resumeDownload);
    }
  }

  /**
   * getActivity() must be non-null. The holder is found through the activity rather than this
   * fragment's root, so nothing happens if it is not in the activity's hierarchy.
   */
  protected void setPaused(boolean isPaused)
  {
    Activity activity = getActivity();

    View resumeHolder = activity.findViewById(R.id.download_bar_resume_holder);
    if (resumeHolder != null)
    {
      resumeHolder.setVisibility(isPaused ? View.VISIBLE : View.GONE);
    }
  }

  protected void setDownloading(boolean isDownloading)
  {
    Activity activity = getActivity();

    View downloadHolder = activity.findViewById(R.id.download_bar_progress_holder);
    if (downloadHolder != null)
    {
      downloadHolder.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
    }
  }


  /**
   * Updates the progress while downloading.
   */
  public void updateDownloadProgress(int progress,
                     String title,
                     DownloadStatus status)
  {
    Activity activity = getActivity();

    // Broadcasts can still arrive after the fragment is detached. There are then no views to
    // update.
    if (activity == null)
    {
      return;
    }

    ImageButton icon = (ImageButton) activity.findViewById(R.id.download_bar_control_icon);
    TextView txt = (TextView) activity.findViewById(R.id.download_bar_text);
    ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.download_bar_progress);


    // The text and icon views are expected whenever the progress bar exists.
    if (progressBar == null)
    {
      return;
    }

    txt.setText(title);

    // Branch order matters. Not-queued wins over any progress value. A negative progress (-1 when
    // no value was sent) keeps the pause icon. Progress of 100 or more counts as complete, e.g.
    // 100 hides the holder and disables the icon.
    if (status == DownloadStatus.STATUS_NOT_QUEUED)
    {
      setDownloading(false);
      setPaused(false);

      icon.setEnabled(false);
    }
    else if (progress < 0)
    {
      // No valid progress value.
      setDownloading(false);

      progressBar.setProgress(0);

      icon.setEnabled(true);
      icon.setImageResource(R.drawable.circle_pause);
    }
    else if (progress >= 100)
    {
      setDownloading(false);

      progressBar.setProgress(progress);

      // Download complete
      icon.setEnabled(false);
      // Show a completed icon.
      icon.setImageResource(R.drawable.circle);
    }
    else
    {
      setDownloading(true);
      setPaused(false);

      progressBar.setProgress(progress);

      // Show a pause icon while downloading.
      icon.setEnabled(true);
      icon.setImageResource(R.drawable.circle_pause);
    }
  }


  /**
   * Receiver for when the download service is paused by the user or by the system.
   */
  private class PauseDownloadsReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Only the pause-status action is handled. Pausing also hides the progress holder, but
      // unpausing leaves it for the next progress update to show.
      if (action.equals("org.elretia.kololibrary.DOWNLOAD_PAUSED_STATUS"))
      {
        boolean setPaused = intent.getBooleanExtra("download_pause", false);

        setPaused(setPaused);
        if (setPaused)
        {
          // If the status is paused, then the downloading should be false as well.
          setDownloading(false);
        }

      }
    }
  }


  /**
   * Handles update for progress updates while downloading.
   */
  private class DownloadBarFragmentDownloadUpdateReceiver extends DownloadUpdateReceiver
  {
    @Override
    public void onReceiveUpdateProgress(Context context, Intent intent, KoloMedia koloMedia, DownloadInfo downloadInfo,
                      int progress, int downloadRetries, boolean insufficientSpace, boolean pausedDownload)
    {
      String title = null;
      String refId;

      refId = downloadInfo != null ? downloadInfo.refId : null;
      title = koloMedia != null ? koloMedia.name : null;

      Activity activity = getActivity();

      // If the activity is still available, update the progress.
      if (activity != null)
      {
        // At most one of these toasts is shown per update, and insufficient space takes precedence
        // over a retry or an error.
        if (insufficientSpace)
        {
          Toast.makeText(context, getText(R.string.download_out_of_space) + " " + title, Toast.LENGTH_LONG).show();
        }
        else if (downloadRetries > 0)
        {
          Toast.makeText(context, R.string.download_retry, Toast.LENGTH_LONG).show();
          Log.w("Kolo", "DownloadBarFragment download retry: " + downloadRetries + ", " + refId);
        }
        else if (downloadInfo != null && downloadInfo.status == DownloadStatus.STATUS_ERROR_DOWNLOADING)
        {
          Toast.makeText(context, getText(R.string.download_failed) + " " + title, Toast.LENGTH_LONG).show();
          Log.w("Kolo", "DownloadBarFragment download failed: " + refId);
        }

        Log.d("Kolo",
          "Download Update Status - RefId: " + refId +
            " Name: " + title +
            " Progress: " + progress +
            " Status: " + (downloadInfo != null ? downloadInfo.status.toString(context) : null));

        // Queued updates and those without download info or a progress extra leave the bar
        // unchanged. This way the -1 default never resets it.
        if (downloadInfo != null && downloadInfo.status != DownloadStatus.STATUS_QUEUED &&
          intent.hasExtra("progress"))
        {
          updateDownloadProgress(progress,
            title,
            downloadInfo.status);
        }

        // Show a message that the item has retried downloading.
        if (downloadRetries > 0)
        {
          Toast.makeText(context, "Attempting to retry download", Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
