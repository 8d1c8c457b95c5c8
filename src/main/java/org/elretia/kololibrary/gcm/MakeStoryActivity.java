package org.elretia.kololibrary.gcm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;

import com.galvedor.android.measurements.model.Ministry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.elretia.kololibrary.BaseActivity;
import org.elretia.kololibrary.R;

/**
 * Drives a fixed sequence of story screens, merging each screen's entered values into storyData.
 * On the last step it builds one StoryInfo, shows the finish screen, and queues the result with
 * GcmService.
 */
public final class MakeStoryActivity extends BaseActivity implements MakeStoryBaseFragment.Callbacks {

    public static final String STORY_DESCRIPTION = "story_description";
    public static final String STORY_IMAGE_FILE_PATH = "story_image_path";
    public static final String STORY_SHARE_TO_FACEBOOK = "story_share_to_facebook";
    public static final String STORY_SHARE_TO_WHATSAPP = "story_share_to_whatsapp";
    public static final String STORY_MEASUREMENT_GROUP_ID = "story_measurement_group_id";

    public static final int REQUEST_FINISH_STORY = 500;

    private StoryInfo storyInfo;
    private List<TrackedPlayback> mPlaybacks;

    private ArrayList<Thread> enqueueingList;

    /**
     * The order of this list is the order of the screens. nextScreen moves forward by index into
     * it.
     */
    private static List<Class<? extends MakeStoryBaseFragment>> fragmentScreenClasses;
    private Map<String,String> storyData = new HashMap<>();

    static {
        fragmentScreenClasses = new ArrayList<>();
        fragmentScreenClasses.add(MakeStoryInfoFragment.class);
        fragmentScreenClasses.add(MakeStoryMeasurementGroupsFragment.class);
        fragmentScreenClasses.add(MakeStoryMeasurementsFragment.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This will cause the app to sync its previous cached data
        GcmService.requestForcedSync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.make_story);

        // The launching intent must carry this list. Its size is read a few lines below, so a
        // missing extra fails here.
        mPlaybacks = getIntent().getParcelableArrayListExtra("TRACKED_PLAYBACKS");
        enqueueingList = new ArrayList<>();

        // Show the number of items in the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.make_story_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set result as cancelled
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        int numInBatch = mPlaybacks.size();
        String numItems = getResources().getQuantityString(R.plurals.x_items, numInBatch, numInBatch);
        toolbar.setSubtitle(numItems);

        // Start work
        if(savedInstanceState == null) {
            // If we are not restoring previous state; build the first fragment

            nextScreen();

        } else {
            // Else, we are restoring a previous state

            // Check if current fragment exists and notify it
            MakeStoryBaseFragment currentFragment = (MakeStoryBaseFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.make_story_fragment_holder);
            // The callbacks field is not kept in the fragment's saved state, so a restored
            // fragment must be given this activity again.
            if(currentFragment != null) {
                currentFragment.setCallbacks(this);
            }
        }

        // A popped back-stack entry brings back an earlier fragment whose callbacks may be unset.
        // Rebind on every change.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                // Check if current fragment exists and notify it
                MakeStoryBaseFragment currentFragment = (MakeStoryBaseFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.make_story_fragment_holder);
                if(currentFragment != null) {
                    currentFragment.setCallbacks(MakeStoryActivity.this);
                }
            }
        });
    }

    /*
        Changes the fragment on screen for next fragment
     */
    private void nextScreen() {
        nextScreen(0);
    }

    /**
     * Changes the fragments on screen for fragmentOffset next fragments
     * @param fragmentOffset Number of fragments to advance ( 0 for single step )
     */
    private void nextScreen(int fragmentOffset) {

        // With 3 screens, from index 0: offset 0 opens index 1 and offset 1 opens index 2. From
        // index 1, offset 1 fails the check and submits. A class not in the list gives index -1,
        // so the next screen is index offset.
        MakeStoryBaseFragment currentFragment = (MakeStoryBaseFragment)getSupportFragmentManager()
                .findFragmentById(R.id.make_story_fragment_holder);
        if(currentFragment != null) {

            // Update data from fragment
            updateDataFromFragment(currentFragment);

            // Replace for a new fragment
            int currentIndex = fragmentScreenClasses.indexOf(currentFragment.getClass());

            // Check if there is a fragment left to show
            if(currentIndex < fragmentScreenClasses.size() - 1 - fragmentOffset) {

                // Build next fragment
                MakeStoryBaseFragment fragment = makeFragment(fragmentScreenClasses.get(
                        currentIndex + fragmentOffset + 1));
                fragment.setCallbacks(this);

                // Replace the current fragment with the new one
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_left, R.anim.slide_in_from_left,
                                R.anim.slide_out_right)
                        .addToBackStack(null)
                        .replace(R.id.make_story_fragment_holder, fragment)
                        .commit();

            } else {
                // Finish and submit
                submit();
            }

        } else {
            // Make first fragment
            MakeStoryBaseFragment fragment = makeFragment(fragmentScreenClasses.get(0));
            fragment.setCallbacks(this);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.make_story_fragment_holder, fragment)
                    .commit();
        }
    }


    /**
     * Updates the internal data dictionary with the data from the passed fragment
     * @param fragment Fragment to obtain data from
     */
    private void updateDataFromFragment(MakeStoryBaseFragment fragment) {
        Map<String,String> fragmentData = fragment.getEnteredStoryData();
        if(fragmentData != null) {
            storyData.putAll(fragmentData);
        }

        // Removal runs after the merge, so a key both returned and listed for clearing ends up
        // absent.
        Set<String> clearSet = fragment.storyDataToClear();

        if(clearSet != null) {
            for (String key : clearSet) {
                storyData.remove(key);
            }
        }
    }

    /*
        Builds a new MakeStoryBaseFragment instance
     */
    private MakeStoryBaseFragment makeFragment(Class<? extends MakeStoryBaseFragment> fClass) {
        Bundle fragmentArguments = new Bundle();
        // Every screen receives all values entered so far, so earlier answers can prefill or steer
        // later screens.
        for(Map.Entry<String,String> e : storyData.entrySet()) {
            fragmentArguments.putString(e.getKey(), e.getValue());
        }

        return (MakeStoryBaseFragment)MakeStoryBaseFragment.instantiate(this, fClass.getName(), fragmentArguments);
    }

    // Builds the storyInfo field if it is null. Include all pending fields in the story data
    private void buildStoryInfo() {
        // Built only once. The later call from onActivityResult reuses this result, including the
        // copied image file.
        if (storyInfo == null) {

            // This is a view of storyData, so each remove below also drops that entry from
            // storyData itself.
            Set<String> remainingKeys = storyData.keySet();

            KoloStory story = new KoloStory();

            // parse story description field
            String storyDescription = storyData.get(STORY_DESCRIPTION);

            if (storyDescription != null) {

                story.setContent(storyDescription);

                // If description length is too large, set its beginning as the summary
                String summary;
                // A 120-character description gives the first 50 characters plus an ellipsis, 51
                // in all. Shorter text is used whole.
                if (50 < storyDescription.length()) {
                    summary = storyDescription.substring(0, 50) + "\u2026";
                } else {
                    summary = storyDescription;
                }

                story.setTitle(summary);
            }

            remainingKeys.remove(STORY_DESCRIPTION);

            // Parse story file path
            String storyFilePath = storyData.get(STORY_IMAGE_FILE_PATH);

            if (storyFilePath != null && (! storyFilePath.isEmpty())) {

                File tempDir = new File(getFilesDir() + File.separator + "story_images");

                // prepare for the file copy
                try {
                    tempDir.mkdirs();

                    String name = FilenameUtils.getName(storyFilePath);
                    File tempFile;
                    // A PNG is written as a PNG and any other image as a JPEG.
                    String extension = FilenameUtils.getExtension(name).equalsIgnoreCase("png") ? "png" : "jpg";
                    // The name is a hyphen-free UUID plus the extension written, so copies never
                    // collide with the source name or each other.
                    tempFile = File.createTempFile(
                            UUID.randomUUID().toString().replaceAll("-", ""),
                            "." + extension,
                            tempDir);

                    // downscale the image so its largest dimension is about 1024 pixels
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the dimensions and allocates no pixels.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(storyFilePath, options);

                    double dimensionMax = (double)Math.max(options.outWidth, options.outHeight);

                    // desired maximal image dimension
                    double desiredDimMax = 1024d;

                    // calculate maximal scale factor
                    double scaleFactor = Math.min(desiredDimMax / dimensionMax, 1d);

                    BitmapFactory.Options optionsSaving = new BitmapFactory.Options();
                    // For 4000x3000: scaleFactor = 1024/4000 = 0.256, and 1/0.256 rounds to 4, so
                    // the decode is about 1000x750. Images at or under 1024 get scaleFactor 1 and
                    // sample size 1.
                    optionsSaving.inSampleSize = (int) Math.round(1d / scaleFactor);

                    // Decode the image using the sample size
                    Bitmap pendingImageBitmap = BitmapFactory.decodeFile(storyFilePath,
                            optionsSaving);

                    // Also catches a null bitmap when the file cannot be decoded. In that case no
                    // pending image is set, and the stream is closed and the temp file removed.
                    try (FileOutputStream out = new FileOutputStream(tempFile)) {

                        if (extension.equalsIgnoreCase("jpg") ||
                                extension.equalsIgnoreCase("jpeg")) {
                            pendingImageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                        } else if (extension.equalsIgnoreCase("png")) {
                            pendingImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }

                        out.flush();
                        out.close();
                        pendingImageBitmap.recycle();

                        // image is ready for transfer into the service
                        story.setPendingImage(tempFile);

                    } catch (Exception e) {
                        e.printStackTrace();
                        tempFile.delete();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Parse story location field
            List<Location> geolocations = new ArrayList<>();
            // Playbacks without a location are skipped. If none has one, the centroid is null and
            // (0,0) is used.
            for (TrackedPlayback playback : mPlaybacks) {
                Location playbackLocation = playback.getLocation();
                if (playbackLocation != null) {
                    geolocations.add(playbackLocation);
                }
            }

            Location storyLocation = getCentroid(geolocations);

            if (storyLocation != null) {
                // populate the story fields with the geolocation data

                story.setLatitude(storyLocation.getLatitude());
                story.setLongitude(storyLocation.getLongitude());

            } else {
                // default case, take as if the event is at location (0,0)
                story.setLatitude(0.0);
                story.setLongitude(0.0);
            }

            remainingKeys.remove(STORY_IMAGE_FILE_PATH);

            // Parse measurements values if present

            List<Pair<String, Integer>> measurements = new ArrayList<>();

            // If measurement group exists, parse measurements
            if(storyData.get(STORY_MEASUREMENT_GROUP_ID) != null) {
                // Removed before the loop so the group id is never mistaken for a measurement.
                remainingKeys.remove(STORY_MEASUREMENT_GROUP_ID);
                for(String key : remainingKeys) {
                    // A key like "measurement_42" yields id "42". Its value must be an integer
                    // string, or parseInt throws.
                    if(key.startsWith("measurement_")) {
                        String mId = key.substring("measurement_".length());
                        int value = Integer.parseInt(storyData.get(key));

                        measurements.add(new Pair<>(mId, value));
                    }
                }
            }

            storyInfo = new StoryInfo(story, mPlaybacks.toArray(
                    new TrackedPlayback[mPlaybacks.size()]), measurements, Ministry.Mcc.GCM);
        }
    }

    // Processes the story ( enqueue it for processing and uploading )
    private void submit() {

        // Runs off the main thread because buildStoryInfo decodes and rewrites the image file.
        new Thread() {
            public final void run() {

                // A missing flag means false. Only the text "true", in any case, means true.
                String facebookFlag = storyData.get(STORY_SHARE_TO_FACEBOOK);
                boolean shareToFacebook = facebookFlag != null && Boolean.parseBoolean(facebookFlag);

                String whatsAppFlag = storyData.get(STORY_SHARE_TO_WHATSAPP);
                boolean shareToWhatsApp = whatsAppFlag != null && Boolean.parseBoolean(whatsAppFlag);

                buildStoryInfo();

                ShareInfo shareInfo = new ShareInfo(storyInfo, shareToFacebook, shareToWhatsApp);

                Intent finishIntent = new Intent(MakeStoryActivity.this, MakeStoryFinishActivity.class)
                        .putExtra(MakeStoryFinishActivity.EXTRA_SHARE_INFO, shareInfo);

                startActivityForResult(finishIntent, REQUEST_FINISH_STORY);
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If coming back from the finish screen
        if(requestCode == REQUEST_FINISH_STORY) {

            // Process story
            Thread job = new Thread() {
                @Override
                public void run() {
                    // enqueue the story
                    GcmService service = getGcmService();

                    buildStoryInfo();

                    File pendingImage = storyInfo.getStoryPendingImage();
                    boolean hasPendingImage = pendingImage != null && pendingImage.exists();

                    // A story with neither text nor an existing image is marked as already
                    // uploaded, so only its sharing and state are queued.
                    boolean isStoryReadyForUpload =
                            (!storyInfo.getStoryContent().isEmpty()) || hasPendingImage;

                    boolean shareToFacebook = false;
                    boolean shareToWhatsApp = false;

                    switch(resultCode) {
                        case MakeStoryFinishActivity.RESULT_QUEUE :
                            ShareInfo shareInfo = data.getParcelableExtra(MakeStoryFinishActivity.EXTRA_SHARE_INFO);

                            shareToFacebook = shareInfo.getShareToFacebook();
                            shareToWhatsApp = shareInfo.getShareToWhatsApp();
                            break;

                        case MakeStoryFinishActivity.RESULT_DONT_QUEUE : // fall through
                        default:
                            break;
                    }

                    StoryInfoState storyInfoState = new StoryInfoState(storyInfo);
                    storyInfoState.setNeedsToShareToFacebook(shareToFacebook);
                    storyInfoState.setNeedsToShareToWhatsApp(shareToWhatsApp);
                    // No pending image means nothing to upload, so the image step counts as done.
                    storyInfoState.setIsImageUploaded(! hasPendingImage);
                    storyInfoState.setIsStoryUploaded(! isStoryReadyForUpload);

                    service.addStoryInfoToQueue(storyInfoState);

                    // Set result as OK
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            };

            // run() executes on the calling thread. Queued jobs get their own thread when started
            // later.
            if(isGcmServiceBound()) {
                job.run();
            } else {
                enqueueingList.add(job);
            }

        }

    }

    public void onStart() {
        super.onStart();

    }

    public void onStop() {
        super.onStop();

    }

    /*
        Obtains the centroid of the list of locations passed as parameter
        @return Centroid of the given list of locations. Null if list is undefined or empty
     */
    private Location getCentroid(List<Location> geolocations) {
        Location storyLocation = null;
        // Returns the middle of the bounding box, not the mean. For latitudes 10, 20 and 40 this
        // gives 25, where the mean would be 23.3.
        if(geolocations != null && geolocations.size() > 0) {
            // get geographical center
            double latMin = Double.MAX_VALUE;
            double longMin = Double.MAX_VALUE;
            // MIN_VALUE is the smallest positive double, so the lowest start value is the negated
            // MAX_VALUE.
            double latMax = -Double.MAX_VALUE;
            double longMax = -Double.MAX_VALUE;

            for (Location g : geolocations) {
                double lat = g.getLatitude();
                double longitude = g.getLongitude();
                latMax = Math.max(latMax, lat);
                latMin = Math.min(latMin, lat);
                longMax = Math.max(longMax, longitude);
                longMin = Math.min(longMin, longitude);
            }

            storyLocation = new Location("");
            storyLocation.setLatitude((latMax + latMin) / 2.0);
            storyLocation.setLongitude((longMax + longMin) / 2.0);
        }
        return storyLocation;
    }

    @Override
    public void onNextClicked(int offset) {
        nextScreen(offset);
    }

    /********************************************************************************/
    /**************************** INTERFACE CALLBACK ********************************/
    /********************************************************************************/

    @Override
    protected void onNetworkReconnected() {
        // Nothing to do for this Activity
    }

    @Override
    public void onConfigurationInvalidated() {
        // Nothing to do for this Activity
    }

    @Override
    public void onGcmServiceBound() {
        super.onGcmServiceBound();

        // If service has cached ministries, then we can start the pending jobs
        if(getGcmService().getCachedMinistries().size() > 0) {
            while(enqueueingList.size() > 0) {
                enqueueingList.remove(0).start();
            }
        }
    }

    /********************************************************************************/
    /************************** END INTERFACE CALLBACK ******************************/
    /********************************************************************************/

    @Override
    public String getTrackerScreenTitle() {
        return "Make story";
    }
}
