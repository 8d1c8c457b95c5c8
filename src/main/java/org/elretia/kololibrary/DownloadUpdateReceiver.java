/*
 * Unpacks broadcasts carrying the DOWNLOAD_UPDATE_PROGRESS action into typed values and hands them
 * to the subclass's onReceiveUpdateProgress. Broadcasts with other actions are ignored.
 */
package org.elretia.kololibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartatix.common.download.DownloadInfo;

import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndDownloadInfo;

/**
 * Receiver for download update from the DownloadService.
 */
public abstract class DownloadUpdateReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.equals("org.elretia.kololibrary.DOWNLOAD_UPDATE_PROGRESS"))
    {
      DownloadInfo downloadInfo = intent.getParcelableExtra("download_info");
      KoloMedia koloMedia = intent.getParcelableExtra("kolo_media");
      // Built only when both extras are present, so the media argument given to subclasses is null
      // whenever either one is missing.
      KoloMediaAndDownloadInfo mediaAndDownloadInfo =
        koloMedia != null && downloadInfo != null ? new KoloMediaAndDownloadInfo(koloMedia, downloadInfo)
          : null;

      // A missing extra yields -1. The intent itself is also passed on, so subclasses can use
      // hasExtra to tell a missing value from a real one.
      int progress = intent.getIntExtra("progress", -1);
      int downloadRetries = intent.getIntExtra("download_retries", -1);
      boolean showInsufficientMemoryError = intent.getBooleanExtra("insufficient_space", false);
      boolean pausedDownload = intent.getBooleanExtra("download_pause", false);

      onReceiveUpdateProgress(context, intent, mediaAndDownloadInfo, downloadInfo,
        progress, downloadRetries, showInsufficientMemoryError, pausedDownload);
    }
  }

  public abstract void onReceiveUpdateProgress(
    Context context,
    Intent intent,
    KoloMedia koloMedia,
    DownloadInfo downloadInfo,
    int downloadProgress,
    int downloadRetries,
    boolean showInsufficientMemoryError,
    boolean pauseDownloading);
}
