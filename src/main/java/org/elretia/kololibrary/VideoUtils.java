/*
 * Routes a user's request to play, download or add a media item to a playlist, first reconciling
 * the item's language with the language the user chose. When they differ, a background task asks
 * the server for the title's other language versions, then either continues with the user's own
 * language or offers a picker of fallback languages. Play requests can pass through a
 * stream-or-download dialog and a metered-network warning before a local or streamed player, or
 * the browser, is launched, and each launch records a presentation event with the device location.
 * Items lacking download URLs have their asset details fetched asynchronously, and the same action
 * is then retried on the updated item.
 */
package org.elretia.kololibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.net.ConnectivityManagerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.gartatix.common.Util;
import com.gartatix.common.download.DownloadInfo;
import com.gartatix.common.download.DownloadStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndDownloadInfo;
import org.elretia.kololibrary.configuration.KoloMediaAndLanguage;
import org.elretia.kololibrary.gcm.GcmService;
import org.elretia.kololibrary.gcm.database.GcmContract;

/**
 * Static entry points only, with no shared state; the context must be able to show dialogs, and
 * playVideoImpl casts it to BaseActivity.
 */
public class VideoUtils {
    private static final String TAG = "VideoUtils";

    /**
     * Follow-up action carried through the asynchronous lookups; every dispatch site tests the
     * three values in turn and does nothing for null.
     */
    public enum Action {
        PLAY, DOWNLOAD, ADD_TO_PLAYLIST
    }

    /**
     * Passes no playlist callback, so ADD_TO_PLAYLIST through this overload has no effect.
     */
    public static void openVideoOrShowAdditionalLanguages(Context context, Action actionAfter, KoloLanguage userSelectedLanguage, KoloMediaAndLanguage video, View viewToZoomFrom) {
        openVideoOrShowAdditionalLanguages(context, actionAfter, userSelectedLanguage, video, viewToZoomFrom, null);
    }

    public static void openVideoOrShowAdditionalLanguages(Context context,
                                              Action actionAfter,
                                              KoloLanguage userSelectedLanguage,
                                              final KoloMediaAndLanguage videoLanguage,
                                              View viewToZoomFrom,
                                              VideoDetailsFragment.AddToPlaylistCallback playlistCallback) {

        // A null video language counts as a match and the action runs at once; a mismatch with no
        // fallback languages throws IllegalStateException to the caller instead of showing
        // anything.
        if(videoLanguage.language != null && !videoLanguage.language.equals(userSelectedLanguage)) {
            // User's selected language did not match selected video language
            if (userSelectedLanguage.hasFallbackLanguages(context)) {
                // viewToZoomFrom is not stored in the params, so playback reached through the
                // language lookup always passes null as the zoom view.
                GetLanguagesRefIdsByTitleParams params = new GetLanguagesRefIdsByTitleParams();
                params.context                  = context;
                params.actionAfter              = actionAfter;
                params.media                    = videoLanguage;
                params.fallbackLanguageIds      = userSelectedLanguage.getFallbackLanguageIDs(context);
                params.selectedLanguageId       = userSelectedLanguage.languageId;
                params.playlistCallback         = playlistCallback;
                // Show fallbacks
                new GetLanguagesRefIdsByTitleTask(params).execute();
            } else {
                // No fallback languages to offer
                throw new IllegalStateException("Video language didn't match user's selected language, and no fallback languages were found");
            }
        } else {
            // User's selected language matched whatever asset was displayed
            if (actionAfter == Action.PLAY) {
                // PLAY goes through the stream-or-download prompt, passing the view on for the
                // zoom animation.
                askToStreamVideo(context, videoLanguage, viewToZoomFrom);
            } else if (actionAfter == Action.DOWNLOAD) {
                // true makes downloadVideo check for a metered network before downloading.
                downloadVideo(context, videoLanguage, true);
            } else if (actionAfter == Action.ADD_TO_PLAYLIST) {
                addToPlaylist(context, videoLanguage, playlistCallback);
            }
        }
    }

    /**
     * Offers streaming or downloading for a downloadable item that has no download in progress or
     * finished; otherwise plays at once.
     */
    private static void askToStreamVideo(final Context context, final KoloMedia video, View viewToZoomFrom) {
        // The stored download record for this id decides below whether the prompt is shown.
        DownloadInfo downloadInfo = DBContent.getInstance().getDownloadInfoByRefId(context, video.id);
        final KoloMediaAndDownloadInfo mediaAndDownloadInfo = new KoloMediaAndDownloadInfo(video, downloadInfo);
        // The prompt needs a downloadable item whose status is none of fully downloaded,
        // downloading, queued or not downloadable; for example, a queued item skips the prompt and
        // plays straight away.
        if (mediaAndDownloadInfo.isDownloadable()
                && mediaAndDownloadInfo.downloadInfo.status != DownloadStatus.STATUS_FULLY_DOWNLOADED
                && mediaAndDownloadInfo.downloadInfo.status != DownloadStatus.STATUS_DOWNLOADING
                && mediaAndDownloadInfo.downloadInfo.status != DownloadStatus.STATUS_QUEUED
                && mediaAndDownloadInfo.downloadInfo.status != DownloadStatus.STATUS_NOT_DOWNLOADABLE
                ) {
            // The layout must contain button_stream and button_download, since both are looked up
            // and given listeners without null checks.
            final Dialog videoDialog = new Dialog(context);
            videoDialog.setTitle(video.name);
            videoDialog.setContentView(R.layout.video_dialog);
            Button button;

            button = (Button) videoDialog.findViewById(R.id.button_stream);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    videoDialog.dismiss();
                    // The status already read is passed on so playVideo skips a second database
                    // lookup.
                    playVideo(context, mediaAndDownloadInfo, mediaAndDownloadInfo.downloadInfo.status, viewToZoomFrom);
                }
            });

            button = (Button) videoDialog.findViewById(R.id.button_download);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    videoDialog.dismiss();
                    // Download with the metered-network prompt enabled.
                    downloadVideo(context, video, true);
                }
            });

            videoDialog.show();
        } else {
            // The same status is passed on here, so no second lookup happens.
            playVideo(context, mediaAndDownloadInfo, mediaAndDownloadInfo.downloadInfo.status, viewToZoomFrom);
        }
    }

    /**
     *
     * @param context The calling context, used for getting the download info if downloadStatusOrNull is null
     * @param downloadStatusOrNull may be supplied (non-null) to avoid an additional trip to the DB to
     *                             retrieve the download info.  Optional, but recommended.
     * @param viewToZoomFrom The view to zoom in from, if it's used in an activity. Optional (set to
     *                       null).
     */
    private static void playVideo(final Context context, final KoloMedia video, final DownloadStatus downloadStatusOrNull, final View viewToZoomFrom) {
        // Reads the status from DBContent only when none was supplied, as on the retry from
        // openVideoWithMissingUrl.
        DownloadStatus downloadStatus = (downloadStatusOrNull == null
                ? DBContent.getInstance().getDownloadInfoByRefId(context, video.id).status : downloadStatusOrNull);

        if(downloadStatus == DownloadStatus.STATUS_FULLY_DOWNLOADED
                || !video.isDownloadable()) {
            // Not downloadable or already downloaded: play without a warning
            playVideoImpl(context, video, viewToZoomFrom);
        } else {
            // Due to the performance concerns of streaming video, display a warning to the user
            // if they are on a metered connection (e.g. cellular or tethering).
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only metered networks trigger the warning; any other connection streams without
            // asking.
            boolean isMeteredConnection = ConnectivityManagerCompat.isActiveNetworkMetered(cm);

            if(isMeteredConnection) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.stream_bandwidth_warning_title);
                builder.setMessage(R.string.stream_bandwidth_warning_body);
                // Cancelable, so the back button drops the request just as the cancel button does.
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.stream,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                playVideoImpl(context, video, viewToZoomFrom);
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } else {
                playVideoImpl(context, video, viewToZoomFrom);
            }
        }
    }

    /**
     * Only hands the item to the callback; a null callback silently drops the request, and context
     * is unused.
     */
    private static void addToPlaylist(Context context, KoloMedia video, VideoDetailsFragment.AddToPlaylistCallback playlistCallback) {
        if(playlistCallback != null) {
            playlistCallback.callback(video);
        }
    }

    /**
     * @param viewToZoomFrom Can be null if not used from an activity.
     */
    private static void playVideoImpl(final Context context, final KoloMedia video, final View viewToZoomFrom) {
        // A null video does nothing and records no presentation event.
        if (video != null) {
            String id = video.id;
            String defaultUrl = null;
            String sessionId = video.getSessionId();

            // Extract the session id, just in case the sessionID string has the wrong format.
            if(Util.isValid(sessionId)) {
                // Keeps only the text after the marker; for example "apiSessionId=abc" has the
                // marker at index 0, and substring(0 + 13) leaves "abc". A session id without the
                // marker is used unchanged.
                final String apiSessionID = "apiSessionId=";
                int index = sessionId.indexOf(apiSessionID);
                if (-1 != index) {
                    sessionId = sessionId.substring(index + apiSessionID.length());
                }
            }

            // defaultUrl stays null when no download URLs are loaded, which sends the streaming
            // branch off to fetch them.
            if (video.downloadUrls != null) {
                defaultUrl = video.downloadUrls.getDefaultDownloadUrl();
            }

            // The download record is looked up again here, independent of any status the caller
            // already read.
            DBContent.KoloMediaAndDownloadInfoAndFilename path =
                    DBContent.getInstance()
                            .getDownloadByRefId(context, id);

            // Local playback needs a stored file name and a fully downloaded status; anything
            // else, including a partial download, takes the streaming branch.
            if (path != null && path.filename != null && path.downloadInfo != null && path.downloadInfo.status == DownloadStatus.STATUS_FULLY_DOWNLOADED) {
                // The file name is appended directly to the download directory string.
                String localFile = GlobalResources.getDownloadPath(context) + path.filename;

                // Use the session ID stored with the download if the video has none.
                if (sessionId == null) {
                    sessionId = path.getSessionId();
                }

                // A finished local file plays whether or not the video carries a default URL. Link
                // items (type 4) open that URL in the browser instead, so they need one.
                if (video.mediaType != KoloMedia.TYPE_HTML || (defaultUrl != null && !defaultUrl.isEmpty())) {
                    // This check only logs; playback goes ahead even with an empty path or session
                    // id.
                    if (localFile == null || localFile.isEmpty() || sessionId == null || sessionId.isEmpty()) {
                        Log.e(TAG, "Empty stuff");
                    }

                    // Documents are refused with a toast, while video and audio open the same
                    // player activity with the local file.
                    if (video.mediaType == KoloMedia.TYPE_DOCUMENT) {
                        Toast.makeText(context, "Unsupported Media Type: " + video.mediaType, Toast.LENGTH_LONG).show();
                    } else if (video.mediaType == KoloMedia.TYPE_VIDEO) {
                        // Video
                        VideoActivity.createIntentDownloaded(context, id, localFile, sessionId, viewToZoomFrom);
                    } else if (video.mediaType == KoloMedia.TYPE_AUDIO) {
                        // Audio
                        VideoActivity.createIntentDownloaded(context, id, localFile, sessionId, viewToZoomFrom);
                    } else if(video.mediaType == KoloMedia.TYPE_HTML) {
                        // Link
                        openBrowser(context, defaultUrl);
                    } else {
                        // Unknown types are only logged, yet still reach the presentation record
                        // below.
                        Log.e(TAG, "Unsupported Media Type: " + video.mediaType);
                    }
                }
            } else {
                // As in the local branch, this check only logs and stops nothing.
                if (id == null || id.isEmpty() || defaultUrl == null || defaultUrl.isEmpty() || sessionId == null || sessionId.isEmpty()) {
                    Log.e(TAG, "Empty stuff");
                }

                if (defaultUrl == null || defaultUrl.isEmpty()) {
                    // The URL is fetched by refId and playback is retried through playVideo
                    // without the stream/download prompt; that retry records the presentation.
                    openVideoWithMissingUrl(context, Action.PLAY, video, false, null);
                    return;
                } else {
                    // With a URL present, documents get a toast, video and audio stream through
                    // the player activity, and links open in the browser.
                    if (video.mediaType == KoloMedia.TYPE_DOCUMENT) {
                        Toast.makeText(context, "Unsupported Media Type: " + video.mediaType, Toast.LENGTH_LONG).show();
                    } else if (video.mediaType == KoloMedia.TYPE_VIDEO) {
                        // Video
                        VideoActivity.createIntentStream(context, id, defaultUrl, sessionId, viewToZoomFrom);
                    } else if (video.mediaType == KoloMedia.TYPE_AUDIO) {
                        // Audio
                        VideoActivity.createIntentStream(context, id, defaultUrl, sessionId, viewToZoomFrom);
                    } else if(video.mediaType == KoloMedia.TYPE_HTML) {
                        // Link
                        openBrowser(context, defaultUrl);
                    } else {
                        Log.e(TAG, "Unsupported Media Type: " + video.mediaType);
                    }
                }
            }

            // Precondition: context must be a BaseActivity, or this cast throws ClassCastException
            // after the player or browser has already been started.
            BaseActivity baseActivity = (BaseActivity)context;

            // A presentation event is recorded on every call with a non-null video that did not
            // go to fetch its URL, even when the media type was unsupported. The insert happens
            // later, once the location callback fires.
            baseActivity.getGcmService().getBestLocation(new GcmService.GcmLocationCallback() {
                @Override
                public void onGetLocation(Location location) {
                    ContentValues values = new ContentValues();
                    values.put("title", video.name);
                    values.put("iconUri", video.thumbnailUrl);
                    // The timestamp is taken when the location callback runs, not when playback
                    // began, so a slow location fix moves it later.
                    values.put("timePresented", DateTime.now().getMillis());
                    values.put("refId", video.id);

                    if (location != null) {
                        values.put("locationLat", location.getLatitude());
                        values.put("locationLng", location.getLongitude());
                    } else {
                        // A missing location is stored as 0, 0 rather than left out, so those
                        // coordinates can mean that no fix was available.
                        values.put("locationLat", 0);
                        values.put("locationLng", 0);
                    }

                    // The event row goes in through the content resolver once per presentation;
                    // nothing here reads the returned row URI.
                    context.getContentResolver().insert(GcmContract.getMinistryEventsUri(), values);
                }
            });
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException when no app does.
     */
    private static void openBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri data = Uri.parse(url);
        intent.setData(data);
        context.startActivity(intent);
    }

    /**
     * Works in two stages: with askPermission true it only checks for a metered network and then
     * re-enters itself with false, or fetches missing URLs first; with false it resolves the URL
     * and starts the download in the background.
     */
    private static void downloadVideo(final Context context, final KoloMedia video, final boolean askPermission) {
        // A video whose downloadUrls are not loaded yet has them fetched, as an empty URL does.
        if (video != null) {
            // Read once up front; the dialog callback uses this captured value, not later changes
            // to the item.
            final String downloadUrl = video.downloadUrls != null ? video.downloadUrls.getDefaultDownloadUrl() : null;

            // Warn the user on a metered (e.g. Data) connection.
            if (askPermission) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isMeteredConnection = ConnectivityManagerCompat.isActiveNetworkMetered(cm);

                if (isMeteredConnection) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.download_bandwidth_warning_title);
                    builder.setMessage(R.string.download_bandwidth_warning_body);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.download,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (downloadUrl != null && !downloadUrl.isEmpty()) {
                                        // Re-entering with false starts the download without
                                        // asking again.
                                        downloadVideo(context, video, false);
                                    } else {
                                        // Without a URL the asset details are fetched first, and
                                        // that retry calls downloadVideo with false, so no second
                                        // prompt appears.
                                        openVideoWithMissingUrl(context, Action.DOWNLOAD, video, false, null);
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } else {
                    if (downloadUrl != null && !downloadUrl.isEmpty()) {
                        downloadVideo(context, video, false);
                    } else {
                        openVideoWithMissingUrl(context, Action.DOWNLOAD, video, false, null);
                    }
                }
            }
            // Download!
            else {
                // This path reads video.downloadUrls directly at run time, so callers passing
                // false must have loaded them; the redirect resolution and service start run off
                // the main thread.
                AsyncTask<Object, Object, Object> externalAsync = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        String downloadUrlToUse = GlobalResources.GetAssetDetailsTask.resolveRedirect(video.downloadUrls.getDefaultDownloadUrl());
                        DownloadService.startVideoDownload(context, video, downloadUrlToUse);
                        return null;
                    }
                };
                GlobalResources.execute(externalAsync);
            }
        } else {
            // A null item is only logged; nothing is downloaded.
            Log.w("Kolo", "Null KoloMedia downloading video");
        }
    }

    /**
     * Fills in download URLs and the session id from the asset details for video.id, then repeats
     * the requested action. A null result, or one with no default URL for playVideoImpl's retry,
     * aborts silently.
     */
    private static void openVideoWithMissingUrl(final Context context, final Action action, final KoloMedia video, final boolean askBeforeStreaming, final VideoDetailsFragment.AddToPlaylistCallback playlistCallback) {
        // Only onPostExecute is overridden; the details lookup itself comes from
        // GetAssetDetailsTask, keyed by video.id.
        GlobalResources.GetAssetDetailsTask getAssetDetailsTask = new GlobalResources.GetAssetDetailsTask(context) {
            @Override
            protected void onPostExecute(GlobalResources.AssetDetails assetDetails) {
                super.onPostExecute(assetDetails);

                // The play retry of playVideoImpl ends when the details give no default URL either,
                // or it would look them up again without end.
                if (assetDetails == null || (action == Action.PLAY && !askBeforeStreaming
                        && !Util.isValid(assetDetails.downloadUrls.getDefaultDownloadUrl()))) {
                    return;
                }

                // The item is updated in place, so anyone holding this object sees the new URLs
                // and session id.
                video.downloadUrls = assetDetails.downloadUrls;
                video.setSessionId(assetDetails.sessionId);

                // Launch after we got the download URLs
                if (action == Action.PLAY) {

                    // true comes from the language lookup and shows the stream-or-download prompt;
                    // false comes from playVideoImpl's retry and plays directly, re-reading the
                    // status because null is passed.
                    if(askBeforeStreaming) {
                        askToStreamVideo(context, video, null);
                    } else {
                        VideoUtils.playVideo(context, video, null, null);
                    }
                } else if (action == Action.DOWNLOAD) {
                    // Passes false, so this retry starts the download without the metered-network
                    // prompt.
                    downloadVideo(context, video, false);
                } else if (action == Action.ADD_TO_PLAYLIST) {
                    VideoUtils.addToPlaylist(context, video, playlistCallback);
                }
            }
        };
        // Runs asynchronously; this method returns before any action happens.
        GlobalResources.execute(getAssetDetailsTask, video.id);
    }

    /**
     * Holds everything the language lookup needs, set on the calling thread and read both in the
     * background and in the UI callbacks.
     */
    private static class GetLanguagesRefIdsByTitleParams
    {
        public Context context;
        public Action actionAfter;
        public KoloMediaAndLanguage media;
        /**
         * Order is priority: the array drives both the filter and the sort of the fallback picker.
         */
        public int[] fallbackLanguageIds;
        public int selectedLanguageId;
        public VideoDetailsFragment.AddToPlaylistCallback playlistCallback;
    }

    /**
     * Fetches the title's versions in other languages, keeps the user's language or the fallbacks,
     * and either continues directly or shows a picker.
     */
    private static class GetLanguagesRefIdsByTitleTask extends AsyncTask<Void, Void, List<KoloMediaAndLanguage>>
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute; cancelling closes it itself.
         */
        ProgressDialog progressDialog;
        private GetLanguagesRefIdsByTitleParams params;

        public GetLanguagesRefIdsByTitleTask(GetLanguagesRefIdsByTitleParams params) {
            super();

            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable; cancelling calls cancel(true), after which AsyncTask
            // runs onCancelled instead of onPostExecute, so no result is acted on.
            progressDialog = ProgressDialog.show(params.context,
                    params.context.getString(R.string.please_wait),
                    params.context.getString(R.string.loading_video),
                    true,
                    true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Make doInBackground stop
                            cancel(true);
                        }
                    });
        }

        @Override
        protected List<KoloMediaAndLanguage> doInBackground(Void... nothing) {
            Context context = params.context;
            KoloMediaAndLanguage media = params.media;

            try {
                // Asks the server for the title's language versions, keyed by the current item's
                // id; the reply is read through its languages array.
                JSONObject jDoc = RestClient.CallFunction(context, RestClient.ApiType.JF, null, -1, true, "getLanguagesRefidsByTitle", "refId", media.id);

                JSONArray languages = (JSONArray) jDoc.get("languages");
                // Each array entry holds a language object whose fields fill both the language and
                // the new item's id.
                List<KoloMediaAndLanguage> returnedLanguages = new ArrayList<>(languages.size());
                for (Object obj : languages) {
                    JSONObject jObj = (JSONObject)obj;

                    JSONObject jLanguage = (JSONObject)jObj.get("language");
                    KoloLanguage language = new KoloLanguage();
                    // A missing key or a wrong type throws, and the catch below turns that into a
                    // null result.
                    language.languageId = jLanguage.getInt("languageId");
                    language.name = jLanguage.getString("name");
                    language.nameNative = jLanguage.getString("nameNative");
                    language.isoCode = jLanguage.getString("isoCode");
                    language.description = jLanguage.getString("description");

                    // Each entry becomes a new item built from the original, with its id set to
                    // that language's refid and its language name set.
                    KoloMedia itVideo = new KoloMedia(media);
                    itVideo.id = jLanguage.getString("refid");
                    itVideo.languageName = language.name;
                    returnedLanguages.add(new KoloMediaAndLanguage(itVideo, language));
                }

                return returnedLanguages;
            }
            catch(Exception e)
            {
                // Any failure, whether network or parsing, yields null; onPostExecute then only
                // closes the progress dialog and shows no message.
                Log.e("Kolo", "Error retrieving languages for video", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<KoloMediaAndLanguage> languageRefIds)
        {
            super.onPostExecute(languageRefIds);

            progressDialog.dismiss();

            if(languageRefIds != null)
            {
                // Filter the list according to fallbacks then user language
                ArrayList<KoloMediaAndLanguage> fallbacksAndUserLang = new ArrayList<>(languageRefIds.size());

                KoloMediaAndLanguage userLangTransl = null;
                // Fallback matches are kept until the user's own language appears, which replaces
                // everything gathered and ends the scan. Example: selected 5, fallbacks [7, 3] and
                // server order [3, 9, 5] give [3], then [5], and stop; server order [3, 9, 7]
                // gives [3, 7].
                for(KoloMediaAndLanguage lang : languageRefIds)
                {
                    if(params.selectedLanguageId == lang.language.languageId)
                    {
                        // User language.  Easy :)
                        userLangTransl = lang;

                        fallbacksAndUserLang.clear();
                        fallbacksAndUserLang.add(userLangTransl);
                        break;
                    }

                    // Fallback language?
                    for(int fallbackLang : params.fallbackLanguageIds)
                    {
                        // Stops at the first match, so a language is added once even if it is
                        // listed twice among the fallbacks.
                        if(fallbackLang == lang.language.languageId)
                        {
                            fallbacksAndUserLang.add(lang);
                            break;
                        }
                    }
                }

                // Use the fallbacks
                Collections.sort(fallbacksAndUserLang, new LanguageComparator(params.fallbackLanguageIds));
                // The user's own version goes to the asset-details fetch with askBeforeStreaming
                // true, so PLAY still shows the stream-or-download prompt once the URLs arrive.
                if(userLangTransl != null)
                {
                    // We found the user's language, so play it automatically!
                    VideoUtils.openVideoWithMissingUrl(params.context, params.actionAfter, userLangTransl, true, params.playlistCallback);
                }
                else
                {
                    // Only fallback versions remain here, already in fallbackLanguageIds order; an
                    // empty list shows an error dialog instead.
                    if(fallbacksAndUserLang.size() > 0) {
                        // Error message, with a fallback language picker
                        final ArrayAdapter<KoloMediaAndLanguage> adapter = new ArrayAdapter<>(params.context, R.layout.associatedlanguage_list_item, fallbacksAndUserLang);

                        //  Style the title a bit differently.
                        View titleView = LayoutInflater.from(params.context).inflate(R.layout.associatedlanguage_title, null);

                        new AlertDialog.Builder(params.context)
                                .setCustomTitle(titleView)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The chosen item's URLs are cleared before the fetch; a
                                        // null fetch result ends the request with nothing shown.
                                        final KoloMediaAndLanguage media = adapter.getItem(which);
                                        media.downloadUrls = null;
                                        GlobalResources.execute(new GlobalResources.GetAssetDetailsTask(params.context) {
                                            @Override
                                            protected void onPostExecute(GlobalResources.AssetDetails assetDetails) {
                                                if (assetDetails != null) {
                                                    // Only downloadUrls are taken from the details on
                                                    // this path; the item's session id stays as it was.
                                                    media.downloadUrls = assetDetails.downloadUrls;

                                                    if (params.actionAfter == Action.PLAY) {
                                                        // PLAY shows the prompt with no zoom view, and
                                                        // DOWNLOAD goes through the metered-network check.
                                                        VideoUtils.askToStreamVideo(params.context, media, null);
                                                    } else if (params.actionAfter == Action.DOWNLOAD) {
                                                        downloadVideo(params.context, media, true);
                                                    } else if (params.actionAfter == Action.ADD_TO_PLAYLIST) {
                                                        VideoUtils.addToPlaylist(params.context, media, params.playlistCallback);
                                                    }
                                                }
                                            }
                                        }, media.id);
                                    }
                                }).show();
                    } else {
                        // None of the returned versions is in the user's language or any fallback
                        // language.
                        new AlertDialog.Builder(params.context)
                                .setTitle(R.string.error_loading_video)
                                .setMessage(R.string.not_available_in_associated_language)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        }

        /**
         * Orders items by the position of their language id in the priority array.
         */
        class LanguageComparator implements Comparator<KoloMediaAndLanguage> {
            int[] languageIdsOrder;
            public LanguageComparator(int[] languageIdsOrder)
            {
                this.languageIdsOrder = languageIdsOrder;
            }

            @Override
            public int compare(KoloMediaAndLanguage lhs, KoloMediaAndLanguage rhs) {
                // Equal languages compare as 0 without a search.
                if(lhs.language.equals(rhs.language))
                    return 0;
                // A -1 index means the id is not in the array, so unlisted ids sort ahead of every
                // listed one. Example: order [7, 3] gives 7 index 0 and 3 index 1, and 0 - 1 = -1
                // puts 7 first.
                int lhsOrderIndex = -1;
                int rhsOrderIndex = -1;
                for(int i = 0; i < this.languageIdsOrder.length; ++i)
                {
                    if(lhs.language.languageId == this.languageIdsOrder[i])
                        lhsOrderIndex = i;
                    if(rhs.language.languageId == this.languageIdsOrder[i])
                        rhsOrderIndex = i;

                    // Stops once both positions are known.
                    if(lhsOrderIndex != -1 && rhsOrderIndex != -1)
                        break;
                }

                // Both values are array positions or -1, so the subtraction cannot overflow.
                return lhsOrderIndex - rhsOrderIndex;
            }
        }
    }
}
