/*
 * Handles the 3GP copy of a video: a dialog whose buttons download, cancel, share or delete it,
 * plus helpers used by that dialog and by other screens. Each 3GP copy is tracked in DBContent
 * under its own reference id, the video id plus "_3GP", so status lookups, file names,
 * cancellation and broadcasts all match on getRefId. The dialog sets its buttons from the stored
 * status when it is created, then from local progress broadcasts for that reference id, and
 * unregisters its receiver when dismissed. Sharing copies the downloaded file into the external
 * cache under a readable name and offers it through a chooser; deleting removes the file and
 * resets the stored status.
 */
package org.elretia.kololibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.gartatix.common.download.DownloadInfo;
import com.gartatix.common.download.DownloadStatus;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.dratevan.eventtracker.EventTracker;
import org.elretia.kololibrary.configuration.KoloMedia;

public class ThreeGPUtils {
    /**
     * MIME type set on the share intent so the chooser lists apps that accept 3GP video.
     */
    public static final String threeGpMimetype = "video/3gpp";

    public static void showShareableVideoDialog(final Context context, final KoloMedia video) {

        // Declared inside the method so its button listeners can use the context and video passed
        // to showShareableVideoDialog.
        class ShareableVideoDialog extends Dialog {
            Button buttonDownload, buttonCancelDownload,
                    buttonShare, buttonDelete;

            public ShareableVideoDialog(Context context) {
                super(context);
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // findViewById works here because setContentView is called on the dialog before
                // show(), and show() is what triggers onCreate.
                buttonDownload = findViewById(R.id.button_download);
                buttonDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download(context, video);
                    }
                });
                buttonCancelDownload = findViewById(R.id.button_cancel_download);
                buttonCancelDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadService.cancelDownloadByRefId(context, getRefId(video));
                    }
                });
                buttonShare = findViewById(R.id.button_share);
                buttonShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share(context, video);
                        dismiss();
                    }
                });
                buttonDelete = findViewById(R.id.button_delete);
                buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete(context, video);
                        dismiss();
                    }
                });

                // The stored status sets the initial buttons; with no status the layout's default
                // visibility stays until a broadcast arrives.
                DownloadStatus status = getDownloadStatus(context, video);
                if (status != null) {
                    Log.d("asdf", "3gp status: " + status.toString(context));
                    updateProgress(status);
                }
            }

            private void updateProgress(DownloadStatus status) {
                switch (status) {
                    // A video that cannot be downloaded shows none of the four actions.
                    case STATUS_NOT_DOWNLOADABLE:
                        buttonDelete.setVisibility(View.GONE);
                        buttonDownload.setVisibility(View.GONE);
                        buttonCancelDownload.setVisibility(View.GONE);
                        buttonShare.setVisibility(View.GONE);
                        break;
                    case STATUS_NOT_QUEUED:
                    case OTHER:
                        // OTHER is logged as unexpected but otherwise treated like a video that
                        // was never queued.
                        if (status == DownloadStatus.OTHER)
                            Log.e("KoloLibrary", "Status is Other for updateDownloadProgress");
                        buttonDownload.setText(R.string.download);
                        buttonDownload.setVisibility(View.VISIBLE);
                        buttonCancelDownload.setVisibility(View.GONE);
                        buttonShare.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.GONE);
                        break;
                    case STATUS_FULLY_DOWNLOADED:
                        buttonDownload.setVisibility(View.GONE);
                        buttonCancelDownload.setVisibility(View.GONE);
                        buttonShare.setVisibility(View.VISIBLE);
                        buttonDelete.setVisibility(View.VISIBLE);
                        break;
                    // After a failed download the button offers a retry, and delete stays
                    // available for the partial record.
                    case STATUS_ERROR_DOWNLOADING:
                        buttonDownload.setText(R.string.retry_download_video);
                        buttonDownload.setVisibility(View.VISIBLE);
                        buttonCancelDownload.setVisibility(View.GONE);
                        buttonShare.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.VISIBLE);
                        break;
                    // While queued or downloading, cancel is the only visible action.
                    case STATUS_DOWNLOADING:
                    case STATUS_QUEUED:
                        buttonDelete.setVisibility(View.GONE);
                        buttonDownload.setVisibility(View.GONE);
                        buttonCancelDownload.setVisibility(View.VISIBLE);
                        buttonShare.setVisibility(View.GONE);
                        break;
                    default:
                        Log.e("KoloLibrary", "Unknown Status " + status);
                }
            }
        }

        final ShareableVideoDialog dialog = new ShareableVideoDialog(context);
        dialog.setTitle(R.string.shareable_video);
        dialog.setContentView(R.layout.shareable_video);

        // Every download sends the same broadcast action, so the reference id check keeps progress
        // of other downloads from changing this dialog.
        final DownloadUpdateReceiver receiver = new DownloadUpdateReceiver() {
            @Override
            public void onReceiveUpdateProgress(Context appContext, Intent intent,
                                                KoloMedia media, DownloadInfo downloadInfo, int progress, int downloadRetries, boolean showInsufficientMemoryError, boolean pauseDownloading) {
                if (downloadInfo != null && downloadInfo.refId != null
                        && downloadInfo.refId.equals(ThreeGPUtils.getRefId(video))) {
                    dialog.updateProgress(downloadInfo.status);
                }
            }
        };

        IntentFilter filter = new IntentFilter("org.elretia.kololibrary.DOWNLOAD_UPDATE_PROGRESS");
        // Each dialog registers its own receiver before it is shown.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Unregistering on dismiss stops the receiver, and through it this dialog, from
                // receiving updates after the dialog closes.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

            }
        });

        dialog.show();
    }


    public static File getFile(Context context, KoloMedia video) {
        // The download directory plus the file name stored in the 3GP record; null without one.
        DBContent.KoloMediaAndDownloadInfoAndFilename result = DBContent.getInstance().getDownloadByRefId(context, getRefId(video));
        if (result != null && result.filename != null)
            return new File(GlobalResources.getDownloadPath(context) + result.filename);
        return null;
    }

    /**
     * Reads the status stored under the 3GP reference id, not the video's own id.
     */
    public static DownloadStatus getDownloadStatus(Context context, KoloMedia video) {
        String refId = getRefId(video);
        return DBContent.getInstance().getDownloadStatusByRefId(context, refId);
    }

    /**
     * Starts the 3GP download at once when a 3GP URL is known. Otherwise it first fetches the
     * asset details for video.id in the background, copies their download URLs, session id and
     * reference id into the video, and then starts the download; when no details come back nothing
     * is started.
     */
    public static void download(final Context context,
                                final KoloMedia video) {
        if (video == null)
            return;

        // The event is only tracked when the context is a TrackableScreen, such as a
        // TrackedAppCompatActivity.
        if (context instanceof TrackableScreen) {
            TrackingUtils.trackEvent((TrackableScreen) context,
                    new TrackingUtils.KoloEventBuilder(
                            TrackingUtils.CATEGORY_LIBRARY, "shareable_video_downloaded")
                            .setVideo(null, video));
        }

        if (video.downloadUrls != null
                && video.downloadUrls.get3gpUrl() != null
                && !video.downloadUrls.get3gpUrl().isEmpty()) {
            DownloadService.start3gpDownload(context, video);
        } else {
            GlobalResources.GetAssetDetailsTask task = new GlobalResources.GetAssetDetailsTask(context) {
                @Override
                protected void onPostExecute(GlobalResources.AssetDetails assetDetails) {
                    if (assetDetails != null) {
                        video.downloadUrls = assetDetails.downloadUrls;
                        video.setSessionId(assetDetails.sessionId);
                        // Replacing the id also changes what getRefId returns for this video from
                        // then on, and the dialog's receiver calls getRefId at broadcast time, so
                        // it compares against the updated id.
                        video.id = assetDetails.refId;
                        DownloadService.start3gpDownload(context, video);
                    }
                }

            };
            GlobalResources.execute(task, new String[]{video.id});
        }
    }

    public static void share(final Context context,
                             final KoloMedia video) {
        // onPreExecute shows a progress dialog, doInBackground copies the file off the main
        // thread, and onPostExecute closes the dialog and opens the chooser.
        new AsyncTask<Void, Void, Void>() {
            Uri uriToShare;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // Indeterminate and not cancelable, so it stays until onPostExecute dismisses it.
                progressDialog = ProgressDialog
                        .show(context, context.getString(R.string.sharing),
                                context.getString(R.string.please_wait), true,
                                false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    File existingFile = getFile(context, video);
                    // Without a stored file name uriToShare stays null, so no chooser opens,
                    // although onPostExecute still tracks the share event.
                    if (existingFile == null)
                        return null;
                    // The copy gets a readable name: for example, name "The Story of Creation"
                    // with language "English" becomes "The Story of Creatio - English.3gp", the
                    // name cut to its first 20 characters.
                    File newTempFile = new File(context.getExternalCacheDir(), video.name.substring(0, Math.min(20, video.name.length()))
                            + " - " + video.languageName + ".3gp");
                    FileUtils.copyFile(existingFile, newTempFile);
                    uriToShare = Uri.fromFile(newTempFile);

                } catch (IOException e) {
                    Log.e("Kolo", "Error Sharing Video: " + e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void dummy) {
                // Tracked whenever the task finishes, including when the copy failed and nothing
                // is offered.
                if (context instanceof TrackableScreen) {
                    TrackingUtils.trackEvent((TrackableScreen) context,
                            new TrackingUtils.KoloEventBuilder(
                                    TrackingUtils.CATEGORY_LIBRARY, "shareable_video_shared")
                                    .setVideo(null, video));
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (uriToShare != null) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType(threeGpMimetype);
                    share.putExtra(Intent.EXTRA_STREAM, uriToShare);
                    // The extra stream points at the cache copy, not the downloaded file itself.
                    context.startActivity(Intent.createChooser(share, context.getString(R.string.share_clip)));
                    // Report share event
                    try {
                        EventTracker eventTracker = EventTracker.getInstance();
                        eventTracker.postReport(eventTracker.createShareEventReport(video.id, video.getSessionId(), EventTracker.SHARE_METHOD_BT_3GP, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        }.execute();
    }

    /**
     * The file is removed only if it exists, but the status is always reset to STATUS_NOT_QUEUED,
     * so the dialog and indicators offer the download again.
     */
    public static void delete(final Context context, final KoloMedia video) {
        File file = getFile(context, video);
        if (file != null && file.exists()) {
            file.delete();
        }
        DBContent.getInstance().setDownloadStatusByRefId(context, getRefId(video), DownloadStatus.STATUS_NOT_QUEUED);
    }


    /**
     * Gives "" when the video or its URL set is missing; get3gpUrl itself may still return null.
     */
    public static String getUrl(KoloMedia video) {
        if (video != null && video.downloadUrls != null) {
            return video.downloadUrls.get3gpUrl();
        }
        return "";
    }

    /**
     * The video must not be null. For example, id "123" gives "123_3GP", keeping the 3GP record
     * separate from other records for the same video.
     */
    public static String getRefId(KoloMedia video) {
        return video.id + "_3GP";
    }
    
    /**
     * Hides the view for STATUS_NOT_QUEUED and OTHER and shows a success, failure or queued icon
     * for done, failed, and queued or downloading. Any other value, including
     * STATUS_NOT_DOWNLOADABLE and null, is only logged and leaves the view as it was.
     */
    public static void updateDownloadIndicator(DownloadStatus status, ImageView view) {
        if (view != null) {
        if (status != DownloadStatus.STATUS_NOT_QUEUED && status != DownloadStatus.OTHER) {
            if (status == DownloadStatus.STATUS_FULLY_DOWNLOADED) {
                view.setImageResource(R.drawable.download_share_indicator_success);
                view.setVisibility(View.VISIBLE);
            } else if (status == DownloadStatus.STATUS_ERROR_DOWNLOADING) {
                view.setImageResource(R.drawable.download_share_indicator_failed);
                view.setVisibility(View.VISIBLE);
            } else if (status == DownloadStatus.STATUS_DOWNLOADING || status == DownloadStatus.STATUS_QUEUED) {
                view.setVisibility(View.VISIBLE);
                view.setImageResource(R.drawable.download_share_indicator_queued);
            } else {
                Log.e("Kolo", "Unknown Status " + status);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }
    }
}
