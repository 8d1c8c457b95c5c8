/*
 * Shares the stories passed in the starting intent to Facebook and WhatsApp, one destination at a
 * time. ShareState turns the list into a queue of story and destination pairs. Each finished share
 * reports through a ShareCallback, which marks the story shared in GcmService on success and then
 * starts the next queued pair. The activity finishes once the queue is empty. Facebook shares
 * check for publish permission, asking the user to log in if needed, and post from a background
 * thread; WhatsApp shares send a share intent aimed at the WhatsApp package found through
 * PackageManager.
 */
package org.elretia.kololibrary.gcm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.elretia.kololibrary.BaseActivity;
import org.elretia.kololibrary.R;

public class ShareStoriesActivity extends BaseActivity {
    /**
     * Key for the ArrayList of ShareInfo parcelables this activity reads in onCreate;
     * ShareStoriesService fills it when it builds the notification intent.
     */
    public static final String EXTRA_SHARE_INFOS = "share_infos";

    public enum Destination {
        Facebook,
        WhatsApp
    }

    private List<ShareInfo> shareInfos;
    private ShareState shareState;

    /**
     * Created anew each time the Facebook SDK finishes initializing, and null until then;
     * onActivityResult passes login results to it only when it is set.
     */
    private CallbackManager facebookCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before ShareState is built, because ShareState's field initializer and
        // constructor both read shareInfos.
        shareInfos = getIntent().getParcelableArrayListExtra(EXTRA_SHARE_INFOS);
        shareState = new ShareState();

        // Indeterminate and not cancelable (the last argument is false), so the dialog stays up
        // until the queue empties and the activity finishes.
        final ProgressDialog progress = ProgressDialog.show(this, "Sharing", getString(R.string.please_wait), true, false);
        if (!shareState.sharedToAllDestinations()) {
            // The callback passes itself back in for each later entry, so the shares run strictly
            // in sequence: the next share starts only after the previous one reports.
            shareState.shareToNextDestination(new ShareCallback() {
                @Override
                public void onFinished(ShareInfo shareInfo, Destination destination, boolean wasSuccess) {
                    if (wasSuccess) {
                        int databaseId = shareInfo.getDatabaseId();
                        // Only stories with an id other than -1 are marked; a failed share is
                        // never marked.
                        if (databaseId != -1) {
                            switch (destination) {
                                case Facebook:
                                    getGcmService().markSharedFacebook(databaseId);
                                    break;
                                case WhatsApp:
                                    getGcmService().markSharedWhatsApp(databaseId);
                                    break;
                            }
                        }
                    }

                    // This check runs after every entry, whether it succeeded or failed, so one
                    // failure does not stop the remaining shares.
                    if (!shareState.sharedToAllDestinations()) {
                        shareState.shareToNextDestination(this);
                    } else {
                        progress.dismiss();
                        finish();
                    }
                }
            });
        } else {
            progress.dismiss();
            finish();
        }
    }

    /**
     * Sends the pair to its destination's method; each of those must call the callback exactly
     * once for the chain to go on.
     */
    private void share(ShareInfo shareInfo, Destination destination, ShareCallback callback) {
        switch (destination) {
            case Facebook:
                shareToFacebook(shareInfo, callback);
                break;
            case WhatsApp:
                shareToWhatsApp(shareInfo, callback);
                break;
        }
    }

    private void shareToFacebook(final ShareInfo shareInfo, final ShareCallback callback) {
        // The work waits for the SDK's init callback. Login, posting and the CallbackManager all
        // depend on the SDK being ready.
        FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                facebookCallbackManager = CallbackManager.Factory.create();

                // On a miss, the else branch asks the user to log in and then calls
                // shareToFacebook again, which comes back to this check.
                if (hasFacebookPublishPermission()) {
                    ListenableFutureTask<GraphResponse> shareTask = ListenableFutureTask.create(new Callable<GraphResponse>() {

                        // Runs on the single-thread executor below, so the blocking executeAndWait
                        // calls stay off the UI thread.
                        public GraphResponse call() throws Exception {
                            String mediaId = null;
                            File imageFile = shareInfo.getImageFile();
                            if (imageFile != null) {
                                try {
                                    Bundle photoParams = new Bundle();
                                // The photo is uploaded without its own feed story; it shows up
                                // only as the attachment of the feed post below.
                                photoParams.putBoolean("no_story", true);
                                    GraphRequest photoRequest = GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(), null, imageFile, shareInfo.getDescription(), photoParams, null);
                                    GraphResponse photoResponse = photoRequest.executeAndWait();
                                    // The uploaded photo's id becomes the post's
                                    // object_attachment. A JSONException here is not caught, so it
                                    // leaves call() and reaches onFailure.
                                    mediaId = photoResponse.getJSONObject().getString("id");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            Bundle params = new Bundle();
                            params.putString("message", shareInfo.getDescription());
                            if (mediaId != null) {
                                params.putString("object_attachment", mediaId);
                            }
                            // Posts the description, plus the photo if one was uploaded, to the
                            // user's own feed.
                            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST);
                            return request.executeAndWait();
                        }
                    });

                    // onSuccess and onFailure each report once, so the sharing chain in onCreate
                    // always moves on.
                    Futures.addCallback(shareTask, new FutureCallback<GraphResponse>() {
                        public void onSuccess(GraphResponse response) {
                            callback.onFinished(shareInfo, Destination.Facebook, true);
                        }

                        public void onFailure(Throwable t) {
                            t.printStackTrace();
                            callback.onFinished(shareInfo, Destination.Facebook, false);
                        }
                    });

                    // A new single-thread executor is made for every share; its thread ends after it.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.submit(shareTask);
                    executorService.shutdown();
                } else {
                    // The dialog is posted to the UI thread because it must be shown there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            (new AlertDialog.Builder(ShareStoriesActivity.this, R.style.Theme_Kolo_AlertDialog_Facebook))
                                    .setTitle("Share to Facebook")
                                    .setIcon(R.drawable.logo_facebook)
                                    .setMessage("To share your story, please log in to Facebook.")
                                    .setPositiveButton("Log in",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    LoginManager loginManager = LoginManager.getInstance();
                                                    // The login activity returns through
                                                    // onActivityResult, which gives the result to
                                                    // facebookCallbackManager and so to the callback
                                                    // registered next.
                                                    loginManager.logInWithPublishPermissions(ShareStoriesActivity.this, Collections.singletonList("publish_actions"));
                                                    loginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>(){
                                                        public void onSuccess(LoginResult loginResult) {
                                                            // Tries the whole share again; after a successful
                                                            // login the permission check should now pass and the
                                                            // post goes ahead.
                                                            shareToFacebook(shareInfo, callback);
                                                        }

                                                        public void onCancel() {
                                                            callback.onFinished(shareInfo, Destination.Facebook, false);
                                                        }

                                                        public void onError(FacebookException exception) {
                                                            Toast.makeText(ShareStoriesActivity.this, "Facebook error: " + exception, Toast.LENGTH_LONG).show();
                                                            callback.onFinished(shareInfo, Destination.Facebook, false);
                                                        }
                                                    });
                                                }
                                            })
                                    .setNegativeButton("Don't share",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Cancelling the dialog fires the cancel listener
                                                    // below, so "Don't share" and a back press both
                                                    // report one failed share.
                                                    dialog.cancel();
                                                }
                                            })
                                    .setCancelable(true)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            callback.onFinished(shareInfo, Destination.Facebook, false);
                                        }
                                    })
                                    .show();
                        }
                    });

                }
            }
        });
    }

    private void shareToWhatsApp(final ShareInfo shareInfo, final ShareCallback callback) {
        // Returns true once the WhatsApp share activity is launched. This says nothing about
        // whether the user actually sent the message.
        ListenableFutureTask<Boolean> future = ListenableFutureTask.create(new Callable<Boolean>() {
            public Boolean call() {
                File imageFile = shareInfo.getImageFile();
                Uri imageUri = null;
                if (imageFile != null) {
                    // The authority string must match the FileProvider entry in the manifest, or
                    // getUriForFile throws and onFailure reports false.
                    imageUri = FileProvider.getUriForFile(ShareStoriesActivity.this, "org.elretia.koloworld.share_file_provider", imageFile);
                }

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
                        .from(ShareStoriesActivity.this)
                        .setType("image/jpeg")
                        .setText(shareInfo.getDescription());

                ActivityInfo whatsapp = getWhatsAppActivityInfo(ShareStoriesActivity.this);
                if (whatsapp != null) {
                    if (imageUri != null) {
                        // The content URI belongs to this app's provider, so WhatsApp needs an
                        // explicit read grant to open the image.
                        grantUriPermission(whatsapp.packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        builder.setStream(imageUri);
                    } else {
                        // if the images can't be found, still let the user share just text.
                        builder.setType("text/plain");
                    }
                    Intent intent = builder.getIntent();
                    // Setting the package sends the intent straight to WhatsApp instead of showing
                    // an app chooser.
                    intent.setPackage(whatsapp.packageName);

                    startActivity(intent);

                    return true;
                } else return false;
            }
        });

        Futures.addCallback(future, new FutureCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                callback.onFinished(shareInfo, Destination.WhatsApp, result);
            }
            public void onFailure(Throwable e) {
                e.printStackTrace();
                callback.onFinished(shareInfo, Destination.WhatsApp, false);
            }
        });

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(future);
    }

    /**
     * Tries two lookups. First it looks for ACTION_SEND activities limited to the com.whatsapp
     * package. Then it looks for any image/jpeg ACTION_SEND handler whose package or class name
     * contains "whatsapp". It returns null if both lookups fail.
     */
    public static ActivityInfo getWhatsAppActivityInfo(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.whatsapp");
        ActivityInfo ai = searchForActivity(context, shareIntent);
        if (ai != null) return ai;

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        ai = searchForActivity(context, shareIntent);
        if (ai != null) return ai;

        return null;
    }

    /**
     * Returns the first match in PackageManager order, using a case-insensitive substring check on
     * the package name or class name.
     */
    private static ActivityInfo searchForActivity(Context context, Intent shareIntent) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> activities = manager.queryIntentActivities(shareIntent, 0);
        if (!activities.isEmpty()) {
            for (ResolveInfo activity : activities) {
                if (activity.activityInfo.packageName.toLowerCase().contains("whatsapp")
                        || activity.activityInfo.name.toLowerCase().contains("whatsapp")) {
                    return activity.activityInfo;
                }
            }
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both a current access token and a granted publish_actions permission are required.
     */
    private boolean hasFacebookPublishPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains("publish_actions");
    }

    @Override
    public void onConfigurationInvalidated() {

    }

    @Override
    public String getTrackerScreenTitle() {
        return "Share stories";
    }

    @Override
    protected void onNetworkReconnected() {

    }

    /**
     * Holds one queue entry per story and chosen destination, in list order, with Facebook before
     * WhatsApp for each story. Capacity is destinations times stories, e.g. 2 × 3 stories = 6, the
     * most that can ever be added, and at least 1, which a queue needs.
     */
    private class ShareState {
        /**
         * Reassigned on each pass of the constructor loop, so they only decide what gets added for
         * the story being processed at that moment.
         */
        private boolean shouldShareToFacebook;
        private boolean shouldShareToWhatsApp;

        private Queue<Pair<ShareInfo, Destination>> shareQueue = new ArrayBlockingQueue<Pair<ShareInfo, Destination>>(Math.max(1, Destination.values().length * shareInfos.size()));
        public ShareState() {
            for (ShareInfo shareInfo: shareInfos) {
                shouldShareToFacebook = shareInfo.getShareToFacebook();
                shouldShareToWhatsApp = shareInfo.getShareToWhatsApp();
                if (shouldShareToFacebook)
                    shareQueue.add(new Pair<ShareInfo, Destination>(shareInfo, Destination.Facebook));
                if (shouldShareToWhatsApp)
                    shareQueue.add(new Pair<>(shareInfo, Destination.WhatsApp));
            }
        }

        /**
         * Callers must first check sharedToAllDestinations; on an empty queue, poll returns null
         * and reading next.first would throw.
         */
        public void shareToNextDestination(ShareCallback callback) {
            Pair<ShareInfo, Destination> next = shareQueue.poll();
            share(next.first, next.second, callback);
        }

        public boolean sharedToAllDestinations() {
            return shareQueue.isEmpty();
        }
    }

    /**
     * Called once per queued pair, with wasSuccess false for failures, cancellations and missing
     * apps.
     */
    private interface ShareCallback {
        void onFinished(ShareInfo shareInfo, Destination destination, boolean wasSuccess);
    }
}
