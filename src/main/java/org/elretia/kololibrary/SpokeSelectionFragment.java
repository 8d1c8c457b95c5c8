/*
 * Shows, for one chosen language, the media sources (spokes) the user can open: an audio Bible
 * entry, a Jesus film entry and spokes read from a remote list that is cached on disk.
 * onActivityCreated starts FillMediaTypesTask, which builds the entries off the main thread and
 * hands them to a SpokesAdapter in onPostExecute. onPause and onDestroy cancel that task, and
 * onResume restarts a cancelled one. Rows whose thumbnail is not cached yet download it on a
 * separate thread and post UPDATE_LIST to mHandler, which redraws the list. Tapping an enabled row
 * pushes a video list or audio Bible fragment through the NavHost activity, unless pickMode is
 * set.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;

public class SpokeSelectionFragment extends BaseFragment
{
	/**
	 * When true, row clicks are ignored, so the list only displays which spokes exist. It is set
	 * from the "pickMode" argument in onCreate.
	 */
	boolean pickMode = false;

	private KoloLanguage selectedLanguage;

	/**
	 * The most recent load started by updateList. onPause and onDestroy cancel it, and onResume
	 * checks isCancelled on it to decide whether a new load is needed.
	 */
	FillMediaTypesTask fillMediaTypesTask = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate has read selectedLanguage from the arguments, which updateList
        // needs.
        updateList();
    }

	/**
	 * Records the language as recent and starts a fresh FillMediaTypesTask for it. It dereferences
	 * selectedLanguage, so the fragment must be created with a "selected_language" argument.
	 * Without an attached activity it does nothing.
	 */
	private void updateList() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DBContent.getInstance().addRecentLanguage(activity, selectedLanguage);

            FillMediaTypesTask_DoInBackgroundParameters fillMediaTypesAsyncTaskParams = new FillMediaTypesTask_DoInBackgroundParameters();
            // The task needs three things: the DBT code for the audio Bible lookup, the language
            // name for offline video downloads, and the language id that each dynamic Spoke is
            // built with.
            fillMediaTypesAsyncTaskParams.dbtCode = GlobalResources.convertISOCodeToDBTCode(activity, selectedLanguage.isoCode);
            fillMediaTypesAsyncTaskParams.languageName = selectedLanguage.name;
            fillMediaTypesAsyncTaskParams.languageId = selectedLanguage.languageId;

            fillMediaTypesTask = new FillMediaTypesTask();
            // The new task replaces the field, so later cancel and restart calls act on this load
            // only.
            GlobalResources.execute(fillMediaTypesTask, new FillMediaTypesTask_DoInBackgroundParameters[]{fillMediaTypesAsyncTaskParams});
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with true also interrupts the worker thread. doInBackground checks
        // isCancelled between steps and returns an empty list once cancelled.
        cancelFillMediaTypesTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled load is restarted by onResume, so returning to this screen reloads the list.
        cancelFillMediaTypesTask();
    }

    private void cancelFillMediaTypesTask() {
        if (fillMediaTypesTask != null) {
            fillMediaTypesTask.cancel(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // args is dereferenced without a null check, so this relies on the fragment having been
        // created with arguments.
        Bundle args = getArguments();
        FragmentActivity myActivity = getActivity();

        // Try to show the country flag, if a country code was passed in
        String countryCode = args.getString("country_code");
        if ((myActivity != null) && (countryCode != null)) {
            // The flag drawable is looked up by name, built from the lowercased code. For example,
            // "PE" looks for "flag_pe". A result of 0 or less means no such resource, and the icon
            // is left unchanged.
            int flagId = GlobalResources.getResourceId(myActivity, "flag_" + countryCode.toLowerCase(), "drawable");
            if (flagId > 0) {
                setActionBarIcon(flagId);
            }
        }

        // With countryName "Peru" and languageName "Quechua" the title is "Peru: Quechua". Without
        // a country name it is just "Quechua".
        String languageName = selectedLanguage.name;
        String countryName = args.getString("country_name");
        if (languageName != null) {
            if (countryName != null) {
                setLegacyFragmentTitle(countryName + ": " + languageName);
            } else
                setLegacyFragmentTitle(languageName);
        }

        // A load that onPause cancelled starts again.
        if (fillMediaTypesTask != null && fillMediaTypesTask.isCancelled()) {
            updateList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            // Both values stay at their defaults when no arguments are given: pickMode false and
            // selectedLanguage null.
            pickMode = getArguments().getBoolean("pickMode", false);
            selectedLanguage = getArguments().getParcelable("selected_language");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.media_selection, container, false);
        return v;
    }

    private void loadDynamicSpoke(final Spoke spoke) {
        // The event records the spoke name and its hard-coded ID before the video list opens.
        TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "spoke_selected")
                .setLanguage("selected_language",selectedLanguage)
                .setLabel(String.format("Select spoke - %s", spoke.getName()))
                .set("name", spoke.getName())
                .set("id", String.valueOf(spoke.getHardCodedID())));

        loadVideoListFragment(spoke);
    }

    private void loadJesusFilms() {
        TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "jesus_films_selected")
                .setLanguage("selected_language",selectedLanguage)
                .setLabel("Select Jesus Film Media"));

        loadVideoListFragment(null);
    }

    private void loadVideoListFragment(Spoke spoke) {
        FragmentActivity activity = getActivity();
        // The instanceof check guards the NavHost cast below. If there is no language or the
        // activity is not a NavHost, nothing is pushed.
        if (activity != null && selectedLanguage != null && activity instanceof NavHost) {
            Bundle args = new Bundle();
            KoloLanguage language = selectedLanguage;

            // A null spoke means the hard-coded Jesus film list. A dynamic spoke is passed along
            // with a copy of selectedLanguage whose fallback languages are turned off, so the
            // Jesus film list opened later still has them.
            if (spoke == null) {
                args.putBoolean("hardcoded_spoke", true);
            } else {
                args.putBoolean("hardcoded_spoke", false);
                args.putParcelable("dynamic_spoke", spoke);
                // Writing to a Parcel and reading it back produces a separate KoloLanguage, so the
                // setHasFallbackLanguages(false) call below does not change selectedLanguage.
                Parcel parcel = Parcel.obtain();
                selectedLanguage.writeToParcel(parcel, 0);
                // Rewinds the parcel so createFromParcel reads from the first byte that
                // writeToParcel wrote.
                parcel.setDataPosition(0);
                language = KoloLanguage.CREATOR.createFromParcel(parcel);
                // Returns the parcel to the pool once the copy is built. The copy does not read
                // from it after this point.
                parcel.recycle();
                language.setHasFallbackLanguages(false);
            }

            args.putParcelable("selected_language", language);
            VideoListFragment videoListFragment = (VideoListFragment) Fragment.instantiate(getActivity(), VideoListFragment.class.getName(), args);
            ((NavHost)activity).pushFragment(this, videoListFragment, false);
        }
    }

    private void loadAudioBible()
    {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // The tracking event below is sent even when no DBT code exists for the language. In
            // that case no fragment is opened.
            final String dbtCode = GlobalResources.convertISOCodeToDBTCode(activity, selectedLanguage.isoCode);

            TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "audio_bible_selected")
                    .setLanguage("selected_language", selectedLanguage)
                    .setLabel("Select audio bible"));

            if (dbtCode != null) {
                Bundle arguments = new Bundle();
                arguments.putParcelable("language", selectedLanguage);
                arguments.putString("language_dbt", dbtCode);

                AudioBibleFragment fragment = new AudioBibleFragment();

                fragment.setArguments(arguments);

                ((NavHost) activity).pushFragment(this, fragment, false);
            }
        }
    }

    /**
     * Binds the spoke list produced by FillMediaTypesTask to list rows. Each row shows a
     * translated name and an icon, and is either enabled with an arrow or dimmed without one.
     */
    private final class SpokesAdapter extends BaseAdapter {
        private Activity mContext;
        private List<Spoke> mSpokes;
        public SpokesAdapter(Activity context, List<Spoke> spokes) {
            mContext = context;
            mSpokes = spokes;
        }
        @Override
        public int getCount() {
            return mSpokes.size();
        }

        @Override
        public Object getItem(int position) {
            return mSpokes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which matches hasStableIds returning false.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // A null v means there is no recycled row to reuse, so a new row is inflated.
            // Everything set below is set on every call, because a recycled row still holds the
            // previous spoke's text, image, alpha and listener.
            if (v == null)
            {
                v = mContext.getLayoutInflater().inflate(R.layout.media_type_list_item, parent, false);
                v.setFocusable(false);
            }

            final Spoke spoke = mSpokes.get(position);

            //Apply translations to spoke name
            final String spokeNameTranslated = TextTranslator.getInstance().translate(spoke.getName());

            ((TextView)v.findViewById(R.id.media_type_name)).setText(spokeNameTranslated);

            // -1 means the spoke has no built-in drawable, and its icon must come from a thumbnail
            // URL chosen for the screen density.
            if(spoke.getIconDrawable() != -1){
                ((ImageView)v.findViewById(R.id.media_type_icon)).setImageDrawable(mContext.getResources().getDrawable(spoke.getIconDrawable()));
            }
            else{

                //Get the Screen Density
                DisplayMetrics metrics = new DisplayMetrics();
                mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // The chain picks the smallest bucket whose limit is at least densityDpi. For
                // example, 240 maps to "hdpi", 280 to "xhdpi", and anything above the
                // extra-extra-high limit to "xxxhdpi".
                String density = "ldpi";

                //Find the best image option for the screen
                if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
                    density = "ldpi";
                }
                else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM){
                    density = "mdpi";
                }
                else if(metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH){
                    density = "hdpi";
                }
                else if(metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH){
                    density = "xhdpi";
                }
                else if(metrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH){
                    density = "xxhdpi";
                }
                else {
                    density = "xxxhdpi";
                }

                final String thumbnailUrl = spoke.getThumbnailURL(density);
                // bmp stays null while nothing is cached. setImageBitmap(null) then clears any
                // image a recycled row was still showing, until the download finishes and the list
                // is redrawn.
                Bitmap bmp = null;

                if(thumbnailUrl != null) {
                    // Both cache checks load the image with the same getCachedImage call. A
                    // failure is only printed, and the row then shows no icon.
                    if (GlobalResources.isImageCached(thumbnailUrl, mContext)) {
                        try {
                            bmp = GlobalResources.getCachedImage(thumbnailUrl, mContext);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (GlobalResources.isImageCached(thumbnailUrl, true, mContext)) {
                        try {
                            bmp = GlobalResources.getCachedImage(thumbnailUrl, mContext);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Download the thumbnail in the background and refresh the list once cached
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    GlobalResources.cacheImage(thumbnailUrl, mContext);
                                    // Once the image is cached, UPDATE_LIST makes mHandler call
                                    // notifyDataSetChanged. getView then runs again and finds the
                                    // thumbnail in the cache.
                                    Message msg = Message.obtain();
                                    msg.what = UPDATE_LIST;
                                    mHandler.sendMessage(msg);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }

                ((ImageView)v.findViewById(R.id.media_type_icon)).setImageBitmap(bmp);
            }

            TextView mediaTypeName = ((TextView) v.findViewById(R.id.media_type_name));
            if(mediaTypeName != null)
                mediaTypeName.setEnabled(spoke.isEnabled());

            ImageView mediaTypeIcon = (ImageView) v.findViewById(R.id.media_type_icon);
            ImageView arrowRight = (ImageView) v.findViewById(R.id.arrow_right);
            // Disabled spokes are drawn at half opacity (127 of 255), and their arrow is hidden
            // but still takes up space.
            if(spoke.isEnabled())
            {
                mediaTypeIcon.setAlpha(255);
                arrowRight.setVisibility(View.VISIBLE);
            }
            else
            {
                mediaTypeIcon.setAlpha(127);
                arrowRight.setVisibility(View.INVISIBLE);
            }

            if(spoke.isEnabled()){
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(!pickMode)
                        {
                            // FillMediaTypesTask builds the audio Bible entry with ID 2 and the
                            // film entry with ID 3. ID 0 opens the dynamic spoke's video list, and
                            // any other ID does nothing.
                            switch(spoke.getHardCodedID()){
                                case 0:
                                    loadDynamicSpoke(spoke);
                                    break;
                                case 2:
                                    loadAudioBible();
                                    break;
                                case 3:
                                    loadJesusFilms();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            } else {
                // A recycled row drops the listener of the spoke it showed before.
                v.setOnClickListener(null);
            }

            return v;
        }
    }

    /**
     * Builds the spoke list in order: the audio Bible entry, the Jesus film entry, then the
     * dynamic spokes from the cached or remote list. The checks for the first two entries run only
     * if the configuration has an EnabledSpokesUrl.
     */
    private class FillMediaTypesTask extends AsyncTask<FillMediaTypesTask_DoInBackgroundParameters, Void, ArrayList<Spoke>>
	{
        @Override
        protected ArrayList<Spoke> doInBackground(FillMediaTypesTask_DoInBackgroundParameters... args)
        {
            KoloConfiguration config = KoloConfiguration.getKoloConfiguration();
            ArrayList<Spoke> spokes = new ArrayList<Spoke>();

            // Each return of an empty list after isCancelled stops the remaining network and file
            // work. AsyncTask then calls onCancelled instead of onPostExecute, so the shown list
            // stays unchanged.
            if (isCancelled()) {
                return new ArrayList<Spoke>();
            }

            Activity act = getActivity();
            if (act != null) {
                if (args != null && args.length > 0) {
                    FillMediaTypesTask_DoInBackgroundParameters params = args[0];

                    // Runs before the offlineMode checks below, which choose between local
                    // downloads and network calls.
                    GlobalResources.checkForNetworkConnectivity(act);
                    if (isCancelled()) {
                        return new ArrayList<Spoke>();
                    }

                    // Without a configuration the two built-in entries are skipped, but the
                    // dynamic spoke list is still loaded.
                    if (config == null || config.EnabledSpokesUrl == null) {
                        Log.e(LOG_TAG, "Config or EnabledSporkesURL is Null");
                    }
                    else {
                        /**
                         * Do bible audio check
                         */
                        try {
                            // An empty EnabledSpokesUrl enables every source. Otherwise the audio
                            // Bible entry appears only when the string contains the audio Bible
                            // service URL.
                            if (config.EnabledSpokesUrl.isEmpty() || config.EnabledSpokesUrl.contains("http://dbt.io/")) {
                                boolean hasAudioBible;

                                if (GlobalResources.offlineMode()) {
                                    List<KoloMedia> audioDownloads = DBContent.getInstance().getAudioDownloads(act, params.dbtCode);

                                    hasAudioBible = (audioDownloads != null) && (audioDownloads.size() > 0);
                                } else {
                                    // The volume query uses the uppercased DBT code. A null
                                    // dbtCode throws here, and the catch below drops the audio
                                    // entry while the film check still runs.
                                    JSONObject json = RestClient.CallFunction(act,
                                            RestClient.ApiType.DBT, null, -1, true, "library/volume", new String[]{"language_code",
                                            params.dbtCode.toUpperCase(), "media", "audio"}
                                    );

                                    // The entry is enabled only if the "array" in the response has
                                    // at least one volume. Offline, it is enabled only if at least
                                    // one audio download exists for the DBT code.
                                    JSONArray jaAudioBibles = (JSONArray) json.get("array");
                                    hasAudioBible = (jaAudioBibles != null) && (jaAudioBibles.size() > 0);
                                }

                                if (isCancelled()) {
                                    return new ArrayList<Spoke>();
                                }

                                spokes.add(new Spoke(getString(R.string.bible_is_audio),
                                        R.drawable.icon_sound_black, hasAudioBible, 2, "http://dbt.io/"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (isCancelled()) {
                            return new ArrayList<Spoke>();
                        }

                        /**
                         * Do jesus film check
                         */
                        if (config.EnabledSpokesUrl.isEmpty() || config.EnabledSpokesUrl.contains("https://api.dratevan.org/")) {
                            // Offline, films count as available only if videos for the language
                            // name have been downloaded. Online they are always offered.
                            boolean hasFilms;
                            if (GlobalResources.offlineMode()) {
                                List<KoloMedia> videoDownloads = DBContent.getInstance().getVideoDownloads(act, params.languageName);

                                hasFilms = (videoDownloads != null) && (videoDownloads.size() > 0);
                            } else {
                                hasFilms = true;
                            }

                            if (isCancelled()) {
                                return new ArrayList<Spoke>();
                            }

                            spokes.add(new Spoke(getString(R.string.jesus_film_video),
                                    R.drawable.jesus_cinematic, hasFilms, 3, "https://api.dratevan.org/"));
                        }
                    }

                    // grab stored spokes list
                    boolean grabFromRemote = true;
                    ArrayList<Spoke> spokeList = null;
                    // The list is cached as SpokesList.json in the app cache directory. It holds
                    // the fetched JSON plus the expires_at field added when it was saved.
                    File spokesFile = new File(act.getCacheDir() + File.separator + "SpokesList.json");
                    FileReader reader = null;
                    StringBuffer spokesData = new StringBuffer("");
                    try {
                        reader = new FileReader(spokesFile);

                        char[] buf = new char[1024];

                        int numRead = 0;
                        // Reads the file in 1024-character chunks until read returns -1. A missing
                        // file throws IOException, which leaves spokeList null and forces a remote
                        // fetch.
                        while((numRead = reader.read(buf, 0, 1024)) != -1) {
                            spokesData.append(buf, 0, numRead);
                        }

                        JSONObject jsonObj = RestClient.getJsonObject(new JSONObject(), spokesData.toString());

                        long expirationTime;
                        if (jsonObj.containsKey("expires_at")) {
                            // expires_at holds an absolute time in milliseconds. json-simple
                            // parses JSON integers as Long, hence the cast.
                            expirationTime = (Long) jsonObj.get("expires_at");
                        } else {
                            // force refresh
                            expirationTime = System.currentTimeMillis() - 1000;
                            // Setting the expiry one second in the past makes the check below
                            // treat the file as stale.
                            Log.w(LOG_TAG, "grabSpokes: Local spokes list is missing the expires_at field.");
                        }

                        if (System.currentTimeMillis() >= expirationTime) {
                            Log.i(LOG_TAG, "grabSpokes: Local spokes list is stale.");
                            // Grab remote spokes list
                        } else {
                            grabFromRemote = false;
                        }

                        // The local list is kept as a fallback even when stale
                        JSONArray ja = (JSONArray) jsonObj.get("spokes");
                        // The local spokes are parsed even when stale. If the remote fetch then
                        // fails before it assigns spokeList, this list is still what gets shown.
                        spokeList = new ArrayList<Spoke>();
                        for (int i = 0; i < ja.size(); i++) {
                             spokeList.add(new Spoke((JSONObject) ja.get(i), params.languageId));
                        }
                        Log.i(LOG_TAG, "grabSpokes: Grabbed local spokes list.");
                    } catch (IOException e) {
                        spokeList = null;
                        Log.i(LOG_TAG, "grabSpokes: Local spokes list does not exist.");
                    } catch (ParseException e) {
                        spokeList = null;
                        Log.i(LOG_TAG, "grabSpokes: Local spokes list has erroneous format.");
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {}
                        }
                    }

                    // The remote list is fetched when the local one is stale or could not be read.
                    if (isCancelled()) {
                        return new ArrayList<Spoke>();
                    } else if (grabFromRemote || spokeList == null) {
                        JSONObject rootJsonObj = null;
                        FileWriter writer = null;
                        try {
                            rootJsonObj = RestClient.getJsonObject(new JSONObject(), RestClient.getRawData(act, null, RestClient.serverUrl("https://cdn.example/spokes/v1/spokes.json", "spokes.json"), false));
                            // 1 hour expiration
                            rootJsonObj.put("expires_at", System.currentTimeMillis() + (60 * 60 * 1000));
                            // The new expiry is one hour ahead (60 × 60 × 1000 = 3,600,000 ms). A
                            // list saved at time T is reused without a fetch until T + 3,600,000.
                            JSONArray ja = (JSONArray) rootJsonObj.get("spokes");

                            if (ja == null) {
                                Log.e(LOG_TAG, "grabSpokes Unable to parse remote spokes list " + rootJsonObj.toJSONString());
                            }

                            // Replacing spokeList here drops the stale fallback. If "spokes" is
                            // missing, the loop below throws NullPointerException, and the handler
                            // further down clears spokeList.
                            spokeList = new ArrayList<Spoke>();
                            for (int i = 0; i < ja.size(); i++) {
                                spokeList.add(new Spoke((JSONObject) ja.get(i), params.languageId));
                            }

                            // The file is written only after every spoke has parsed, so a list
                            // that failed to parse never replaces the cached one.
                            writer = new FileWriter(spokesFile);
                            writer.write(rootJsonObj.toJSONString());
                            Log.i(LOG_TAG, "grabSpokes: Grabbed remote spokes list.");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "grabSpokes: Unable to grab and save new spokes list.");
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "grabSpokes: New spokes list is in an erroneous format.");
                        } catch (NullPointerException e) {
                            // Unlike the IOException and ParseException handlers, this one clears
                            // spokeList, so no dynamic spokes are added.
                            Log.i(LOG_TAG, "grabSpokes: Remote spokes list is likely unavailable.");
                            spokeList = null;
                        } finally {
                            if (writer != null) {
                                try {
                                    writer.flush();
                                    writer.close();
                                } catch (IOException e) {}
                            }
                        }
                    }

                    if (isCancelled()) {
                        return new ArrayList<Spoke>();
                    } else if (spokeList != null) {
                        /**
                         * Remove the disabled spokes
                         */
                        if (config != null && config.EnabledSpokesUrl != null && !config.EnabledSpokesUrl.isEmpty()) {
                            // A spoke is kept only if its URL appears as a substring of
                            // EnabledSpokesUrl. Removal goes through a separate list so spokeList
                            // is not changed while the loop is iterating over it.
                            ArrayList<Spoke> toBeRemoved = new ArrayList<Spoke>();
                            for (Spoke s : spokeList) {
                                if (!config.EnabledSpokesUrl.contains(s.getURL())) {
                                    toBeRemoved.add(s);
                                }
                            }
                            spokeList.removeAll(toBeRemoved);
                        }
                        // Dynamic spokes are appended after the built-in entries, in the same
                        // order as the list file.
                        for (Spoke s : spokeList) {
                            spokes.add(s);
                        }
                    }
                }
            }

            return spokes;
        }

        /**
         * Lowercases the name and cuts it at the first comma after position 0, then checks for
         * that language's first law page in the assets. For example, "Spanish, Mexico" checks
         * FourLaws/spanish/law_1.html. A null name gives false.
         */
        private boolean textExists(String name) {
            boolean exists = false;
            if (name != null) {
                name = name.toLowerCase();
                int index = name.indexOf(",");
                if (index > 0) {
                    name = name.substring(0, index);
                }
                String assetName = "FourLaws/" + name + "/law_1.html";
                exists = GlobalResources.assetFileExists(getActivity(), assetName);
            }
            return exists;
        }

        @Override
        protected void onPreExecute()
        {
        	// Runs on the main thread before doInBackground. onPostExecute hides the spinner
        	// again.
        	showProgressSpinner(true);
        }

        @Override
        protected void onPostExecute(ArrayList<Spoke> spokes)
        {
        	showProgressSpinner(false);

			// The list view is looked up through the activity. If the fragment has been detached
			// or the view is gone, the result is dropped.
			Activity act = getActivity();
			if (act != null) {
				ListView lv = (ListView) act.findViewById(R.id.media_types_list);
				if (lv != null) {
					// A new adapter replaces the old one each time the load finishes. mHandler
					// later reaches it through lv.getAdapter().
					lv.setAdapter(new SpokesAdapter(act, spokes));
				}
			}
		}
    }

    private static class DataType
  	{
		public static final String MEDIA_TYPE = "media_type";
		public static final String NAME = "name";
		public static final String ICON = "icon";
		public static final String ENABLED = "enabled";
  	}

    /**
     * Filled in by updateList and read by doInBackground from the first array element only.
     */
    public static class FillMediaTypesTask_DoInBackgroundParameters
    {
    	String dbtCode;
        int languageId;
        String languageName;
    }	

    private enum MediaType
    {
    	FOUR_LAWS,
    	DBT,
    	JFM
    }

    /**
     * The only message code mHandler handles. The thumbnail download thread in getView sends it.
     */
    private static final int UPDATE_LIST = 1;

    
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment.
     * Messages from the download threads therefore reach the list views on that thread.
     */
    Handler mHandler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
    	{
    		switch (msg.what)
    		{
	    		case UPDATE_LIST:
	    		{
	    			// A message can arrive after the fragment is detached. getActivity is then
	    			// null and the message is ignored.
	    			Activity context = getActivity();
	    			if (context != null)
	    			{
		    			ListView lv = (ListView) context.findViewById(R.id.media_types_list);
		    			if (lv != null) {
							SpokesAdapter adapter = (SpokesAdapter) lv.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
	    			}
	        	}
        		break;
    		}
    	}
    };

	@Override
	protected void onNetworkReconnected()
	{
		// Reloading after reconnection lets the network checks and the remote spoke fetch run
		// again.
		updateList();
	}

	@Override
	public String getTrackerScreenTitle()
	{
		return "Spoke selection";
	}
}
