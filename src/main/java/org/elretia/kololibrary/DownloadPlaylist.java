/*
 * Starts downloads for each item of a playlist, skipping items that are already fully downloaded,
 * downloading or queued. Video items go to DownloadService with their default URL. When that URL
 * is missing, a background asset-details lookup supplies one first. Audio items with dbt data run
 * a background task that resolves the language and audio URL before starting an audio download.
 * Other services are only logged.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.gartatix.common.download.DownloadStatus;

import org.elretia.kololibrary.configuration.KoloDbt;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloPlaylist;

/**
 * Downloads a playlist.
 */
class DownloadPlaylist
{
  /**
   * Application context, read by the background tasks and callbacks that may run after invoke
   * returns.
   */
  Context         context     = null;
  KoloPlaylist    koloPlaylist  = null;

  /**
   * Constructor for downloads playlists.
   */
  public DownloadPlaylist(Context context, KoloPlaylist playlist)
  {
    // The application context is taken because this context is used again by tasks that finish
    // after the caller's call has ended.
    this.context = context.getApplicationContext();
    koloPlaylist = playlist;
  }

  /**
   * Handle the invocation to start downloading this playlist.
   */
  public void invoke()
  {
    for (final KoloMedia media : koloPlaylist)
    {
      // The status is looked up by the media id for each item before anything is started.
      DownloadStatus downloadStatus =
        DBContent.getInstance().getDownloadStatusByRefId(context, media.id);

      // Don't download twice.
      if (downloadStatus == DownloadStatus.STATUS_FULLY_DOWNLOADED ||
        downloadStatus == DownloadStatus.STATUS_DOWNLOADING ||
        downloadStatus == DownloadStatus.STATUS_QUEUED)
      {
        // Only these three states are skipped, so an item with any other status, such as an error
        // status, is started again.
        continue;
      }

      // Service 1: video.
      if (media.service == KoloMedia.SERVICE_DRATEVAN)
      {
        String downloadUrl = media.downloadUrls.getDefaultDownloadUrl();
        // A null and an empty URL both fall through to the asset-details lookup.
        if (downloadUrl != null && !downloadUrl.isEmpty())
        {
          DownloadService.startVideoDownload(context, media, downloadUrl);
        }
        else
        {
          // Without a download url, look up the asset details to get one.
          GlobalResources.execute(new GlobalResources.GetAssetDetailsTask(this.context)
          {
            // Runs after the lookup finishes. A null result starts nothing and logs nothing. The
            // rebuilt KoloMedia takes its data from the details but keeps the original item's
            // type, service, dbt and dratevan values.
            @Override
            protected void onPostExecute(GlobalResources.AssetDetails assetDetails)
            {
              if (assetDetails != null)
              {
                DownloadService.startVideoDownload(DownloadPlaylist.this.context,
                  new KoloMedia(assetDetails, media.mediaType, media.service, media.dbt, media.dratevan),
                  assetDetails.downloadUrls.getDefaultDownloadUrl());
              }
            }
          }, new String[]{media.id});
        }
      }
      // Service 2: audio bible.
      else if (media.service == KoloMedia.SERVICE_DBT)
      {
        // Items without dbt data cannot be resolved to an audio URL, so they are only logged.
        if (media.dbt != null)
        {
          // Execute the extraction and downloading of the audio in another thread.
          GlobalResources.execute(new DownloadAudioChapterTask(), new KoloDbt[]{media.dbt});
        }
        else
        {
          Log.w("Kolo", "Unable to download audio chapter. Dbt is null for: " + media.id);
        }
      }
      else
      {
        // Any service value other than the two handled above ends here, with no download started.
        Log.w("Kolo", "Unable to download unknown item: " + media.service + " Item: " + media.toString());
      }
    }
  }

  /**
   * Looks up the audio chapter's download url and starts its download.
   */
  private class DownloadAudioChapterTask extends AsyncTask<KoloDbt, Void, Void>
  {

    /**
     * Executes the downloading of the audio chapter in a background process.
     */
    @Override
    protected Void doInBackground(KoloDbt... params)
    {
      // Only the first parameter is read; invoke always passes a one-element array.
      KoloDbt dbt = params[0];

      if (context != null)
      {
        DBContent.Language language =
          DBContent.getInstance()
            .getLanguageByDBT(context, dbt.languageDbt);
        if (language != null)
        {
          // For example, book name "John" and chapter 3 give the description "John 3".
          String refDescription = dbt.bookName + " " + dbt.chapterNumber;
          String source = AudioBibleService.getAudioDownloadUrl(context, dbt.damId, dbt.bookId, dbt.chapterNumber);
          // If the language or the URL cannot be found, the chapter is skipped without any log
          // entry.
          if (source != null)
          {
            String refId = GlobalResources.getAudioRefId(dbt.damId, dbt.bookId, dbt.chapterNumber);
            DownloadService.startAudioDownload(
              context,
              source,
              refId,
              refDescription,
              language.name);
          }
        }
      }
      return null;
    }
  }
}
