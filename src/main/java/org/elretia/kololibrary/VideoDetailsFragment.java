/*
 * Shows the details screen for one media item: its title, language label, still image, clip count
 * and the download, cancel, delete, playlist and share controls. onCreate reads the media,
 * languages and playlist flag from the fragment arguments. onActivityCreated fills the views and
 * may fetch asset details in the background, which can replace the media's download URLs and id.
 * Between onResume and onPause a local broadcast receiver is registered, and each resume asks the
 * download service for status on two ref ids. Incoming status updates then drive which controls
 * are visible. Clicks lead to playback, the clip list, the playlist picker (handled in
 * onActivityResult), or download actions.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartatix.common.Util;
import com.gartatix.common.download.DownloadInfo;
import com.gartatix.common.download.DownloadStatus;

import java.io.IOException;
import java.net.MalformedURLException;

import org.elretia.kololibrary.configuration.KoloDratevan;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndLanguage;
import org.elretia.kololibrary.configuration.KoloPlaylist;

@SuppressWarnings("deprecation")
public class VideoDetailsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreate from the "kolo_media" argument; onActivityCreated, updateDownloadProgress
     * and most click branches read its fields directly, so the argument is expected to be present.
     */
    private KoloMedia media = null;
    /**
     * Paired with media in getWithLanguage; rebuilt from the "language_id" argument when no
     * parcelable language was passed.
     */
    private KoloLanguage language = null;
    /**
     * Passed to VideoUtils for play, download and playlist actions and forwarded to the clip list;
     * when it has fallback languages the language label is hidden.
     */
    private KoloLanguage selectedLanguage;
    /**
     * Guards registerReceivers and unregisterReceivers so the receiver is never registered twice
     * or unregistered when not registered; a new receiver instance is created on each
     * registration.
     */
    private boolean mIsUpdateReceiverRegistered = false;
    private VideoDetailsFragmentDownloadUpdateReceiver mUpdateReceiver = null;

    /**
     * From the "is_in_playlist" argument; while true the add-to-playlist button stays hidden.
     */
    private boolean mIsInPlaylist;

    /**
     * Routes each progress broadcast by refId: a match on media.id updates the download controls,
     * a match on the ThreeGPUtils ref id updates the share indicator and button, and any other ref
     * id is ignored.
     */
    private class VideoDetailsFragmentDownloadUpdateReceiver extends DownloadUpdateReceiver {
        @Override
        public void onReceiveUpdateProgress(Context context, Intent intent, KoloMedia media, DownloadInfo downloadInfo, int downloadProgress, int downloadRetries, boolean showInsufficientMemoryError, boolean pauseDownloading) {
            // The media.id match is tested first, so an update whose refId equals both ids only
            // reaches updateDownloadProgress.
            if (VideoDetailsFragment.this.media != null && downloadInfo != null && VideoDetailsFragment.this.media.id.equals(downloadInfo.refId)) {
                VideoDetailsFragment.this.updateDownloadProgress(downloadInfo.status, pauseDownloading);
                Log.v("Kolo", "VideoDetailsFragment updateDownloadProgress: " + downloadProgress);
            } else if (downloadInfo != null && ThreeGPUtils.getRefId(VideoDetailsFragment.this.media).equals(downloadInfo.refId)) {
                ImageView downloadIndicator = (ImageView) getView().findViewById(R.id.download_share_indicator);
                ThreeGPUtils.updateDownloadIndicator(downloadInfo.status, downloadIndicator);
                Button videoSharingButton = (Button) getView().findViewById(R.id.button_3gp);

                // The share button shows when the media has a non-empty 3gp URL or the shareable
                // file is active.
                boolean mediaHasShareableUrl = (VideoDetailsFragment.this.media != null && VideoDetailsFragment.this.media.downloadUrls != null
                        && VideoDetailsFragment.this.media.downloadUrls.get3gpUrl() != null && !VideoDetailsFragment.this.media.downloadUrls.get3gpUrl().isEmpty());

                // true when the shareable file is neither downloading, queued nor fully downloaded
                boolean shareableFileInactive = downloadInfo == null || downloadInfo.status == null || !(
                        downloadInfo.status == DownloadStatus.STATUS_DOWNLOADING
                                || downloadInfo.status == DownloadStatus.STATUS_FULLY_DOWNLOADED
                                || downloadInfo.status == DownloadStatus.STATUS_QUEUED);

                // Example: with no 3gp URL and status STATUS_FULLY_DOWNLOADED,
                // shareableFileInactive is false, so the button stays visible; with no URL and
                // STATUS_ERROR_DOWNLOADING both conditions hold and it is hidden.
                if ( !mediaHasShareableUrl && shareableFileInactive ) {
                    videoSharingButton.setVisibility(View.GONE);
                } else {
                    videoSharingButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads the thumbnail through the GlobalResources image cache off the main thread and puts it
     * into the still view once done.
     */
    private class GetVideoStillTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Activity activity = getActivity();
            Bitmap image = null;

            if(activity != null && (params != null && params.length > 0)) {
                // With MAX_NUM_TRIES at 1 the loop body runs once: a cache miss leads to one
                // delete, re-cache and second read, and whatever that returns is the result.
                final int MAX_NUM_TRIES = 1;
                int numTries = 0;
                final String imageURLStr = params[0];

                // Any of the three caught exceptions breaks out of the loop, so the task returns
                // null and the still keeps its current image.
                while (image == null && numTries < MAX_NUM_TRIES) {
                    try {
                        image = GlobalResources.getCachedImage(imageURLStr, true, activity);
                        if (image == null) {
                            // Removes the existing entry for this URL before cacheImage fetches it
                            // again, so the next read sees only the fresh copy.
                            GlobalResources.deleteCachedImage(imageURLStr, true, activity);
                            GlobalResources.cacheImage(imageURLStr, true, activity);
                            image = GlobalResources.getCachedImage(imageURLStr, true, activity);
                        }
                        numTries++;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            // Null when the fragment has no activity, no URL was given, or loading failed.
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The fragment may have been detached or lost its view while the task ran; returning
            // early avoids a lookup on a missing view.
            Activity activity = getActivity();
            View parent = getView();
            if (activity == null || parent == null)
                return;
            ImageView theStill = (ImageView)parent.findViewById(R.id.video_still);
            if (theStill != null && result != null) {
                theStill.setImageBitmap(result);
            }
        }
    }

    /**
     * Maps a download status to the visibility of the download, cancel and delete buttons and the
     * status indicator. It works only while the fragment is added and has a view, and it reads
     * media, so media must be set. It is called from the receiver and from onActivityCreated for
     * series.
     */
    @SuppressWarnings("SameParameterValue")
    public void updateDownloadProgress(DownloadStatus status, boolean pauseDownloading) {
        if (isAdded() && getView() != null) {
            final Button deleteDownloadButton = (Button) getView().findViewById(R.id.button_delete);
            final ImageView downloadIndicator = (ImageView) getView().findViewById(R.id.download_indicator);
            final View addToPlaylist = getView().findViewById(R.id.button_add_to_playlist);
            final Button downloadButton = (Button) getView().findViewById(R.id.button_download);
            final Button cancelDownloadButton = (Button) getView().findViewById(R.id.button_cancel);

			// If the layout lacks any of the three checked views, nothing on the screen is
			// changed.
			if (downloadButton != null && deleteDownloadButton != null && downloadIndicator != null) {
                // Add-to-playlist is made visible on every update outside a playlist, and only
                // STATUS_NOT_DOWNLOADABLE hides it again.
                addToPlaylist.setVisibility(mIsInPlaylist ? View.GONE : View.VISIBLE);
                // Media that is not downloadable hides every download control whatever the status
                // is; only the pause flag below can show the indicator again.
                if(!media.isDownloadable()) {
                    downloadButton.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    deleteDownloadButton.setVisibility(View.GONE);
                    downloadIndicator.setVisibility(View.GONE);
                } else {

                    // Example: STATUS_ERROR_DOWNLOADING relabels the download button as retry,
                    // shows it together with delete, and sets the failed indicator;
                    // STATUS_FULLY_DOWNLOADED leaves only delete and the success indicator.
                    switch (status) {
                        case STATUS_NOT_QUEUED:
                        case OTHER:
                            // NOT_QUEUED and OTHER share one layout, with the plain download
                            // label; OTHER is logged as an unexpected status.
                            if (status == DownloadStatus.OTHER) {
                                Log.e("KoloLibrary", "Status is Other for updateDownloadProgress");
                            }
                            downloadButton.setText(R.string.download_video);
                            downloadButton.setVisibility(View.VISIBLE);
                            cancelDownloadButton.setVisibility(View.GONE);
                            deleteDownloadButton.setVisibility(View.GONE);
                            downloadIndicator.setVisibility(View.GONE);
                            break;
                        // Queued and downloading look the same: the queued drawable is shown and
                        // cancel is the only action offered.
                        case STATUS_DOWNLOADING:
                        case STATUS_QUEUED:
                            deleteDownloadButton.setVisibility(View.GONE);
                            downloadIndicator.setVisibility(View.VISIBLE);
                            downloadButton.setVisibility(View.GONE);
                            cancelDownloadButton.setVisibility(View.VISIBLE);
                            downloadIndicator.setImageResource(R.drawable.download_indicator_queued);
                            break;
                        case STATUS_FULLY_DOWNLOADED:
                            cancelDownloadButton.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.GONE);
                            deleteDownloadButton.setVisibility(View.VISIBLE);
                            downloadIndicator.setImageResource(R.drawable.download_indicator_success);
                            downloadIndicator.setVisibility(View.VISIBLE);
                            break;
                        case STATUS_ERROR_DOWNLOADING:
                            cancelDownloadButton.setVisibility(View.GONE);
                            downloadButton.setText(R.string.retry_download_video);
                            downloadButton.setVisibility(View.VISIBLE);
                            deleteDownloadButton.setVisibility(View.VISIBLE);
                            downloadIndicator.setImageResource(R.drawable.download_indicator_failed);
                            downloadIndicator.setVisibility(View.VISIBLE);
                            break;
                        // Used for series media, where every download control and the playlist
                        // button are hidden.
                        case STATUS_NOT_DOWNLOADABLE:
                            deleteDownloadButton.setVisibility(View.GONE);
                            downloadIndicator.setVisibility(View.GONE);
                            addToPlaylist.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.GONE);
                            cancelDownloadButton.setVisibility(View.GONE);
                            break;
                        // Statuses with no branch are logged, and the controls keep their previous
                        // state.
                        default:
                            Log.e("KoloLibrary", "Unknown Status " + status);
                            break;
                    }
                }
				// Applied after the switch so the indicator shows while downloading is paused, even
				// when the status branch just hid it.
				if (pauseDownloading) {
					downloadIndicator.setVisibility(View.VISIBLE);
				}
			}
		}
    }

    /**
     * Needs an attached activity; the action string in the filter must match the one the download
     * progress broadcasts are sent with, or no update reaches this screen.
     */
    private void registerReceivers() {
        FragmentActivity activity = getActivity();
        if (activity != null && !mIsUpdateReceiverRegistered) {
            mUpdateReceiver = new VideoDetailsFragmentDownloadUpdateReceiver();
            final IntentFilter updateFilter = new IntentFilter("org.elretia.kololibrary.DOWNLOAD_UPDATE_PROGRESS");
            LocalBroadcastManager.getInstance(activity).registerReceiver(mUpdateReceiver, updateFilter);
            mIsUpdateReceiverRegistered = true;
        }
    }

    /**
     * Does nothing when the activity is gone or nothing is registered; clearing the receiver lets
     * the next registerReceivers start fresh.
     */
    private void unregisterReceivers() {
        FragmentActivity activity = getActivity();
        if (activity != null && mIsUpdateReceiverRegistered) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
            mIsUpdateReceiverRegistered = false;
        }
    }

    /**
     * Asks for status on both the main media id and the ThreeGPUtils ref id, so both the download
     * controls and the share controls get refreshed; the replies are handled only while the
     * receiver is registered.
     */
    private void requestDownloadsStatusUpdate(Activity activity) {
        if (media != null) {
            DownloadService.requestUpdateByRefId(activity, media.id);
            DownloadService.requestUpdateByRefId(activity, ThreeGPUtils.getRefId(media));
        }
    }

    /**
     * Requires arguments to be set; "kolo_media" fills media, and the two language arguments and
     * the playlist flag are optional.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        media = args.getParcelable("kolo_media");
        language = args.getParcelable("language");
        // Falls back to a language built from just its integer id when no parcelable language was
        // passed.
        if(language == null && args.containsKey("language_id")) {
            language = new KoloLanguage(args.getInt("language_id"));
        }
        selectedLanguage = getArguments().getParcelable("selected_language");
        mIsInPlaylist = getArguments().getBoolean("is_in_playlist", false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLegacyFragmentTitle(media.name);
        // A selected language with fallbacks hides the language row; otherwise the media's own
        // language name is shown.
        if(selectedLanguage != null && selectedLanguage.hasFallbackLanguages(getActivity())) {
            setLanguage(null);
        } else {
            setLanguage(media.languageName);
        }
        // Hides the clips row until a count is known; the series branch and the asset-details task
        // set the real count later.
        setNClips(0);
        Activity activity = getActivity();
        if (activity != null) {
            // Media with no id or no dratevan data only requests download status. Series media get
            // a clip count and no download controls. Other media may first fetch asset details.
            if (media.id != null) {
                if (media.dratevan != null) {
                    try {
                        RelativeLayout videoStill = (RelativeLayout) activity.findViewById(R.id.video_still_layout);
                        ImageView buttonPlay = (ImageView) activity.findViewById(R.id.button_play);
                        TextView textClips = (TextView) activity.findViewById(R.id.text_clips);
                        // Series: the still is not clickable, the play icon is hidden, the count
                        // row is labelled as episodes, and passing STATUS_NOT_DOWNLOADABLE hides
                        // all download controls.
                        if (media.dratevan.videoType != null && media.dratevan.videoType == KoloDratevan.VideoType.SERIES) {
                            setNClips(media.dratevan.groupContentCount);
                            videoStill.setClickable(false);
                            buttonPlay.setVisibility(View.GONE);
                            textClips.setText(R.string.episodes);
                            updateDownloadProgress(DownloadStatus.STATUS_NOT_DOWNLOADABLE, false);
                        } else {
                            videoStill.setClickable(true);
                            buttonPlay.setVisibility(View.VISIBLE);
                            textClips.setText(R.string.clips);
                            // Without a valid default download URL the asset details are fetched
                            // by id; when they arrive, the URLs, session id and id are replaced
                            // before status is requested.
                            if ( !Util.isValid(media.downloadUrls.getDefaultDownloadUrl() )) {
                                GlobalResources.GetAssetDetailsTask task = new GlobalResources.GetAssetDetailsTask(activity) {
                                    @Override
                                    protected void onPostExecute(GlobalResources.AssetDetails assetDetails) {
                                        if(assetDetails != null) {
                                            media.downloadUrls = assetDetails.downloadUrls;
                                            media.setSessionId(assetDetails.sessionId);
                                            // Replacing the id matters because the receiver and
                                            // later status, cancel and delete calls all match on
                                            // media.id.
                                            media.id = assetDetails.refId;
                                            requestDownloadsStatusUpdate(activity);
                                        }
                                    }
                                };
                                GlobalResources.execute(task, new String[]{media.id});
                            }



                            // A count of -1 means the clip count is unknown; setNClips hides the
                            // row for it until elementCount arrives and the row is shown for a
                            // positive count.
                            if(media.dratevan.groupContentCount == -1) {
                                GlobalResources.GetAssetDetailsTask task = new GlobalResources.GetAssetDetailsTask(getActivity()) {
                                    @Override
                                    protected void onPostExecute(GlobalResources.AssetDetails assetDetails) {
                                        super.onPostExecute(assetDetails);
                                        if (assetDetails != null) {
                                            media.dratevan.groupContentCount = assetDetails.elementCount;
                                            setNClips(media.dratevan.groupContentCount);
                                        }
                                    }
                                };
                                GlobalResources.execute(task, new String[]{media.id});
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    requestDownloadsStatusUpdate(activity);
                }
            } else {
                requestDownloadsStatusUpdate(activity);
            }
        }

        // The still image is always requested, whether or not an activity was available above.
        GetVideoStillTask getVideoStillTask = new GetVideoStillTask();
        GlobalResources.execute(getVideoStillTask, new String[]{media.thumbnailUrl});
    }

    @SuppressWarnings("unchecked")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every control except the share button reports to this fragment's onClick, which
        // dispatches on the view id.
        View view = inflater.inflate(R.layout.video_details, container, false);
        view.findViewById(R.id.video_still_layout).setOnClickListener(this);
        view.findViewById(R.id.clips_layout).setOnClickListener(this);
        view.findViewById(R.id.button_add_to_playlist).setOnClickListener(this);
        // Inside a playlist the add button is both disabled and hidden, and updateDownloadProgress
        // keeps it hidden on later updates.
        if (mIsInPlaylist) {
            view.findViewById(R.id.button_add_to_playlist).setEnabled(false);
            view.findViewById(R.id.button_add_to_playlist).setVisibility(View.GONE);
        }
        view.findViewById(R.id.button_download).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_delete).setOnClickListener(this);
        view.findViewById(R.id.button_3gp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ThreeGPUtils sharing dialog for the current media.
                ThreeGPUtils.showShareableVideoDialog(VideoDetailsFragment.this.getContext(), media);

            }
        });

        return view;
    }

    /**
     * A null label hides the label's parent view with INVISIBLE, so its space in the layout is
     * kept.
     */
    public void setLanguage(CharSequence lang) {
        if (isAdded()) {
            TextView languageText = (TextView) getActivity().findViewById(R.id.film_language);
            if (lang != null) {
                languageText.setText(lang);
            } else {
                ((View)languageText.getParent()).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Counts of zero or less hide the clips row and its divider and clear the text; for example 5
     * shows "5", while 0 or -1 hide the row.
     */
    private void setNClips(int n) {
        Activity activity = getActivity();
        if (activity != null) {
            TextView textView = (TextView) activity.findViewById(R.id.text_n_clips);
            RelativeLayout clipsLayout = (RelativeLayout) activity.findViewById(R.id.clips_layout);
            LinearLayout divider = (LinearLayout)activity.findViewById(R.id.divider);
            if (clipsLayout != null && divider != null && textView != null) {
                clipsLayout.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
                divider.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
                textView.setText(n > 0 ? String.valueOf(n) : "");
            }
        }
    }

    /**
     * Copies every argument of this fragment, replaces the selected language and the media, and
     * pushes a VideoListFragment; the hosting activity must be a BaseActivity for the cast to
     * succeed.
     */
    private void loadVideoFragments(KoloMedia media) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "video_clips_selected").setVideo(null, media));

            Bundle bundle = new Bundle();
            bundle.putAll(getArguments());
            bundle.putParcelable("selected_language", selectedLanguage);
            bundle.putParcelable("kolo_media", media);
            VideoListFragment videoFragment = (VideoListFragment) Fragment.instantiate(getActivity(), VideoListFragment.class.getName(), bundle);
            ((BaseActivity) activity).pushFragment(videoFragment);
        }
    }

    /**
     * Lets VideoUtils pass back the media the user picked, which is then handed to the playlist
     * picker.
     */
    public abstract class AddToPlaylistCallback {
        public abstract void callback(KoloMedia selectedMedia);
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        int id = view.getId();
        if (id == R.id.video_still_layout) {
            // Play goes through VideoUtils, which either opens the video or shows additional
            // languages.
            VideoUtils.openVideoOrShowAdditionalLanguages(activity, VideoUtils.Action.PLAY, selectedLanguage,
                    getWithLanguage(), view);
        } else if (id == R.id.clips_layout) {
            loadVideoFragments(media);
        } else if (id == R.id.button_add_to_playlist) {
            // Opens the playlist picker with request code 0; the chosen playlist comes back
            // through onActivityResult.
            AddToPlaylistCallback cb = new AddToPlaylistCallback() {
                @Override
                public void callback(KoloMedia selectedMedia) {
                    Intent intent = PlaylistPickerActivity.createIntent(activity, getString(R.string.add_to_playlist));
                    intent.putExtra("kolo_media", selectedMedia);
                    startActivityForResult(intent, 0);
                }
            };
            VideoUtils.openVideoOrShowAdditionalLanguages(activity, VideoUtils.Action.ADD_TO_PLAYLIST, selectedLanguage,
                    getWithLanguage(), null, cb);
        } else if (id == R.id.button_download) {
            if (activity != null) {
                if (media.id != null) {
                    TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_LIBRARY, "video_added_to_library").setVideo(null, media));

                    if ( Util.isValid(media.downloadUrls.getDefaultDownloadUrl()) ) {
                        VideoUtils.openVideoOrShowAdditionalLanguages(activity, VideoUtils.Action.DOWNLOAD, selectedLanguage,
                                getWithLanguage(), null);
                    }
                }
            }
        } else if (id == R.id.button_cancel) {
            // Cancel is keyed on media.id, so it uses the id set by the asset-details task when
            // that task has run.
            if ( Util.isValid(media.downloadUrls.getDefaultDownloadUrl()) ) {
                TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_LIBRARY, "video_download_canceled").setVideo(null, media));
                DownloadService.cancelDownloadByRefId(activity, media.id);
            }
        } else if (id == R.id.button_delete) {
            // On confirmation, the stored DownloadInfo for media.id is looked up, and the download
            // is deleted by that record's refId.
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrackingUtils.trackEvent(VideoDetailsFragment.this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_LIBRARY, "video_removed_from_library").setVideo(null, media));
                    DownloadInfo downloadInfo = DBContent.getInstance().getDownloadInfoByRefId(activity, media.id);
                    DownloadService.deleteDownloadByRefId(getActivity(), downloadInfo.refId);
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            String title = getString(R.string.delete);
            String message = getString(R.string.delete_warning);
            String positiveText = getString(R.string.ok);
            String negativeText = getString(R.string.cancel);
            // Nothing is deleted until the positive button is pressed; the negative button only
            // dismisses the dialog.
            AlertDialogStatic.showTwoButtonAlertDialogWithCallback(activity, title, message, positiveText, negativeText, positiveListener, negativeListener);
        }
    }

    /**
     * Builds a new pair from the current media and language on each call, so later changes to
     * media are included.
     */
    public KoloMediaAndLanguage getWithLanguage() {
        return new KoloMediaAndLanguage(media, language);
    }

    /**
     * The base title is always cleared; the media name goes into the screen's own video_name view
     * when the fragment is added.
     */
    @Override
    public void setLegacyFragmentTitle(CharSequence title) {
        super.setLegacyFragmentTitle("");
        if (isAdded()) {
            TextView videoTitle = (TextView) getActivity().findViewById(R.id.video_name);
            if (videoTitle != null)
                videoTitle.setText(title);
        }
    }

    @Override
    protected void onNetworkReconnected() {

    }

    /**
     * Every RESULT_OK is handled whatever the request code. Media returned by the picker takes
     * priority over this fragment's media. An IOException from building or saving the playlist
     * shows an error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String playlistName = data.getStringExtra("playlist_filename");
            try {
                KoloMedia mediaToSave = media;
                if(data.hasExtra("kolo_media")) {
                    mediaToSave = data.getParcelableExtra("kolo_media");
                }
                KoloPlaylist playlist = new KoloPlaylist(getActivity(), playlistName);
                TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_PLAYLISTS, "video_added_to_playlist").setVideo(null, mediaToSave).setPlaylist("playlist", playlist));
                // The media is added to the in-memory playlist first and then saved.
                playlist.add(mediaToSave);
                playlist.save();
            } catch (IOException e) {
                Toast.makeText(getActivity(), "error saving", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Registering before requesting status means the replies to this request can reach the
     * receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        registerReceivers();
        if (activity != null) {
            requestDownloadsStatusUpdate(activity);
        }
    }

    /**
     * After unregistering, progress updates are not applied until the next onResume, which asks
     * for fresh status.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    /**
     * Screen name attached to the tracking events.
     */
    @Override
    public String getTrackerScreenTitle() {
        return "Video details";
    }
}
