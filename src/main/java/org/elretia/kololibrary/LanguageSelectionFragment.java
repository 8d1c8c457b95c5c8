/*
 * Shows the languages available for the country given by the country_code argument, and lets the
 * user pick one or play a short audio preview of it. UpdateLanguagesListTask fetches the country's
 * languages and their preview URLs off the UI thread, filters them by the app configuration and
 * fills languagesArrayList. LanguagesAdapter shows that list, with optional "top" and "all" header
 * rows. Picking a row calls loadLanguage, which pushes a SpokeSelectionFragment through the
 * hosting NavHost, and a single result is opened at once without showing the list. Previews share
 * one MediaPlayer in mPlayer: PlaySampleAudioTask builds it, mPrepList starts it, and
 * destroyMediaPlayer releases it on stop, completion, pause or replacement, while two language-id
 * fields tell the adapter which row is loading or playing.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloCountry;
import org.elretia.kololibrary.configuration.KoloLanguage;

public class LanguageSelectionFragment extends BaseFragment {

    /**
     * The single preview player shared by all rows, null when nothing is loaded or playing. Only
     * initMediaPlayer assigns a new one, and it does so after destroyMediaPlayer has released the
     * previous one.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Set in onDestroy. A prepare that completes afterwards sees it in mPrepList and releases the
     * player instead of starting playback.
     */
    private boolean mIsDestroyed = false;
    /**
     * Language ids of the clip that is playing and the clip being fetched, with 0 meaning none, so
     * a language whose id is 0 never shows as playing or loading. getView reads both to pick each
     * row's sound icon state.
     */
    private int m_language_clip_playing = 0;
    private int m_language_clip_retrieving = 0;
    /**
     * Read from the HAS_OTHER_COUNTRIES argument, true when absent. When false, loadLanguage does
     * not forward the country name and code to the next screen.
     */
    private boolean hasOtherCountries;

    /**
     * Backing list of every adapter made here, since ArrayAdapter keeps the list it is given. With
     * headers it holds the top languages first and then the full result, so a language can appear
     * twice.
     */
    private ArrayList<KoloLanguage> languagesArrayList;
    private ListView languagesList;
    /**
     * 0 means no header rows. It is set only in UpdateLanguagesListTask.onPostExecute, and
     * whenever it is nonzero it is 5, because the top list is cut to five entries there.
     */
    private int topLanguagesCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity act = getActivity();
        Bundle arguments = getArguments();
        String country_code = arguments.getString("country_code");

        hasOtherCountries = arguments.getBoolean("HAS_OTHER_COUNTRIES", true);

        if (act != null && country_code != null) {
            // The drawable name is built from the lowercased code, so "KE" becomes flag_ke. A
            // result of 0 or less is taken as no such drawable, and the icon is then left
            // unchanged.
            int icon_res = GlobalResources.getResourceId(act,
                    "flag_" + country_code.toLowerCase(Locale.ENGLISH), "drawable");
            if (icon_res > 0)
                setActionBarIcon(icon_res);

            // Sets another adapter over the same shared list on the list view found through the
            // activity, so it shows the same rows as the one set in onCreateView.
            ListView languagesList = (ListView) act.findViewById(R.id.language_list);
            if (languagesList != null) {
                LanguagesAdapter languagesAdapter = new LanguagesAdapter(act, languagesArrayList);
                languagesList.setAdapter(languagesAdapter);
            }

        }

        // Starts the load with AsyncTask.execute. onNetworkReconnected starts the same task again
        // through GlobalResources.execute.
        UpdateLanguagesListTask updateLanguagesListTask = new UpdateLanguagesListTask();
        updateLanguagesListTask.execute(country_code);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on every resume, not only on creation. With no country_name
        // argument the title is left as it is.
        String country_name = getArguments().getString("country_name");
        if(country_name != null){
            setLegacyFragmentTitle(country_name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_selection, container, false);

        // Finds the configured country whose id matches the country_code argument. The loop has no
        // break, so if two entries share an id the last one is used.
        KoloConfiguration config = KoloConfiguration.getKoloConfiguration();

        KoloCountry country = null;
        if (config != null && config.EnabledCountries != null) {

            for (int i = 0; i < config.EnabledCountries.length; i++) {
                if (config.EnabledCountries[i].countryId.equals(getArguments().getString("country_code"))) {
                    country = config.EnabledCountries[i];
                }
            }
        }

        TextView usingConfigText = (TextView) view.findViewById(R.id.using_language_config_warning);

        // The warning shows only when that country limits its languages in the configuration,
        // which is the same condition doInBackground uses to filter the list. config.TitleNative
        // fills the string's format placeholder.
        if (country != null && country.enabledLanguages != null && country.enabledLanguages.length > 0) {
            usingConfigText.setText(String.format(getString(R.string.using_language_config_warning),
                    config.TitleNative));
            usingConfigText.setVisibility(View.VISIBLE);
        } else
            usingConfigText.setVisibility(View.GONE);

        // The field keeps this list view so onPostExecute can refresh its adapter once data
        // arrives. At this point the adapter sits over the still-empty shared list.
        languagesList = (ListView) view.findViewById(R.id.language_list);
        LanguagesAdapter languagesAdapter = new LanguagesAdapter(getActivity(), languagesArrayList);
        languagesList.setAdapter(languagesAdapter);

        return view;
    }

    /**
     * If the fragment is gone, the player is released. Otherwise the fetched id moves to the
     * playing slot and the list is redrawn, so the row swaps its spinner for the stop icon, and
     * then playback starts.
     */
    private OnPreparedListener mPrepList = new OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            if (mIsDestroyed)
                destroyMediaPlayer();
            else if (mPlayer != null) {
                // starting a clip successful
                m_language_clip_playing = m_language_clip_retrieving;
                m_language_clip_retrieving = 0;

                Activity act = getActivity();
                if (act != null) {
                    ListView lv = (ListView) act.findViewById(R.id.language_list);
                    if (lv != null) {
                        LanguagesAdapter adapter = (LanguagesAdapter)lv.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                mPlayer.start();
            }
        }
    };

    /**
     * Returning true marks the error as handled, so the completion listener is not called for it.
     * The player then stays in mPlayer until it is replaced or the fragment pauses.
     */
    private OnErrorListener mErrorList = new OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return true;
        }
    };

    /**
     * Releasing on completion also clears both ids and redraws the list, so the row goes back to
     * the play icon.
     */
    private OnCompletionListener mCompletionListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            destroyMediaPlayer();
        }
    };

    /**
     * Sound icon state chosen per row in getView. DISABLED is used when the language has no
     * preview URL; otherwise the row is PLAYING, LOADING or STOPPED, decided by comparing its id
     * with the two clip fields.
     */
    private enum IconSoundState {
        DISABLED, PLAYING, STOPPED, LOADING
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, because the adapters are built over this list and
        // must see later changes to it.
        languagesArrayList = new ArrayList<>();
        mIsDestroyed = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping on pause keeps no preview playing while the screen is hidden. A preview still
        // being fetched is also cleared from the row state.
        destroyMediaPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIsDestroyed = true;
    }

    /**
     * Opens the spoke selection screen for the chosen language. The tracking event is sent first.
     * The push happens only if the language has a name, a nonzero id and an ISO code and the
     * activity is a NavHost; otherwise nothing more is done. skipBackStack is passed straight to
     * pushFragment.
     */
    private void loadLanguage(KoloLanguage language, boolean skipBackStack) {
        Bundle arguments = getArguments();
        String country_name = arguments.getString("country_name");
        String country_code = arguments.getString("country_code");

        TrackingUtils.trackEvent(LanguageSelectionFragment.this,
                new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION,
                        "language_selected")
                        .setLanguage(null, language)
                        .setLabel(String.format("Select language - %s", language.name)));

        if (language != null && language.name != null && language.languageId != 0 && language.isoCode != null) {
            if (getActivity() instanceof NavHost) {
                Bundle fragmentArguments = new Bundle();
                if (hasOtherCountries) {
                    fragmentArguments.putString("country_name", country_name);
                    fragmentArguments.putString("country_code", country_code);
                }
                // The language travels as a Parcelable, while the country details are added only
                // when other countries exist.
                fragmentArguments.putParcelable("selected_language", language);

                SpokeSelectionFragment fragment = (SpokeSelectionFragment) SpokeSelectionFragment
                        .instantiate(getActivity(),
                                SpokeSelectionFragment.class.getName(), fragmentArguments);
                ((NavHost)getActivity()).pushFragment(this, fragment, skipBackStack);
            }
        }
    }

    /**
     * Releases the previous player first, so only the newest player is live. The listeners are
     * wired before any data source is set, so preparation and completion are both seen.
     */
    private void initMediaPlayer() {
        destroyMediaPlayer();

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayer.setOnPreparedListener(mPrepList);
        mPlayer.setOnErrorListener(mErrorList);
        mPlayer.setOnCompletionListener(mCompletionListener);
    }

    /**
     * Also runs with mPlayer null. The ids are still reset to 0 and the list redrawn, which is how
     * a row left in LOADING goes back to the play icon.
     */
    private void destroyMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        m_language_clip_playing = 0;
        m_language_clip_retrieving = 0;

        Activity act = getActivity();
        if (act != null) {
            ListView lv = (ListView) act.findViewById(R.id.language_list);
            if (lv != null) {
                LanguagesAdapter adapter = (LanguagesAdapter)lv.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fixed screen name reported to tracking.
     */
    public String getTrackerScreenTitle() {
        return "Language selection";
    }

    /**
     * Inserts two header rows when topLanguagesCount is nonzero, so adapter positions and list
     * indices differ. Take 8 languages: the list holds 13 entries (top 5 plus all 8) and getCount
     * is 15. Position 0 is the top header, positions 1 to 5 are the top languages, position 6 is
     * the all header, and positions 7 to 14 map to list indices 5 to 12.
     */
    private class LanguagesAdapter extends ArrayAdapter<KoloLanguage> {
        private static final int VIEWTYPE_HEADER = 0;
        private static final int VIEWTYPE_LANGUAGE = 1;

        /**
         * Both are -1 until headers are first computed. They keep their last values when
         * topLanguagesCount goes back to 0, but every reader checks that count first.
         */
        private int topHeaderPosition = -1;
        private int allHeaderPosition = -1;

        public LanguagesAdapter(Activity act, List<KoloLanguage> objects) {
            super(act, 0, objects);
            calculateHeaderPositions();
        }

        /**
         * Header positions are recomputed before the list view asks for counts, so a new
         * topLanguagesCount takes effect in the same redraw.
         */
        @Override
        public void notifyDataSetChanged() {
            calculateHeaderPositions();
            super.notifyDataSetChanged();
        }

        private void calculateHeaderPositions() {
            if (topLanguagesCount > 0) {
                topHeaderPosition = 0;
                allHeaderPosition = topLanguagesCount + 1;
            }
        }

        /**
         * Builds either a header row or a language row. A recycled view is reused only for its own
         * view type, and every listener and background is set again on each bind rather than kept
         * from the row's earlier use.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            final Activity act = getActivity();
            if (act != null) {
                if (view == null) {
                    LayoutInflater inflater = act.getLayoutInflater();
                    int resToInflate = (getItemViewType(position) == VIEWTYPE_HEADER) ?
                            R.layout.header_list_item : R.layout.languages_list_item;
                    view = inflater.inflate(resToInflate, parent, false);
                }

                if (view != null) {
                    if (getItemViewType(position) == VIEWTYPE_HEADER) {
                        // Any header position other than the top one is the all header.
                        String headerText = (position == topHeaderPosition) ?
                                act.getString(R.string.top_languages) :
                                act.getString(R.string.all_languages);
                        TextView tv = (TextView)view.findViewById(R.id.header);
                        tv.setText(headerText);
                    } else {
                        final KoloLanguage language = languagesArrayList.get(getDataPosition(position));

                        String languageText = language.name;
                        if (language.nameNative != null && !language.nameNative.equals(language.name))
                            languageText += " - " + language.nameNative;

                        TextView tvName = (TextView) view.findViewById(R.id.language_name);
                        if (tvName != null)
                            tvName.setText(languageText);

                        RelativeLayout language_name_layout = (RelativeLayout) view.findViewById(R.id.name_layout);

                        if (language_name_layout != null) {
                            if (position == 0)
                                language_name_layout.setBackgroundResource(R.drawable.cell_background_top);
                            else if (position == languagesArrayList.size() - 1)
                                language_name_layout.setBackgroundResource(R.drawable.cell_background_bottom);
                            else
                                language_name_layout.setBackgroundResource(R.drawable.cell_background_mid);

                            // The click looks the language up again through getDataPosition, using
                            // the position this row was bound for.
                            language_name_layout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    loadLanguage(languagesArrayList.get(getDataPosition(position)), false);
                                }
                            });
                        }

                        ImageView iv_sound_icon = (ImageView) view.findViewById(R.id.icon_sound);
                        RelativeLayout layout_sound_icon = (RelativeLayout) view.findViewById(R.id.icon_sound_layout);
                        ProgressBar pb_sound_icon = (ProgressBar) view.findViewById(R.id.audio_clip_loading_progress);

                        // The icon cell's background depends on where the row sits in its group.
                        // With headers, the row right after each header gets the top shape, and
                        // the row before the all header or the last row gets the bottom shape. In
                        // the 8-language example, rows 1 and 7 are tops and rows 5 and 14 are
                        // bottoms.
                        if (layout_sound_icon != null && iv_sound_icon != null && pb_sound_icon != null) {
                            if (topLanguagesCount == 0) {
                                // no headers
                                if (position == 0)
                                    layout_sound_icon.setBackgroundResource(R.drawable.cell_left_background_top);
                                else if (position == getCount() - 1)
                                    layout_sound_icon.setBackgroundResource(R.drawable.cell_left_background_bottom);
                                else
                                    layout_sound_icon.setBackgroundResource(R.drawable.cell_left_background_mid);
                            } else if (position == topHeaderPosition + 1 || position == allHeaderPosition + 1) {
                                layout_sound_icon.setBackgroundResource(R.drawable.cell_left_background_top);
                            } else if (position == allHeaderPosition - 1 || position == getCount() - 1) {
                                layout_sound_icon.setBackgroundResource(R.drawable.cell_left_background_bottom);
                            } else {
                                layout_sound_icon.setBackgroundResource(R.drawable.cell_left_background_mid);
                            }

                            IconSoundState sound_state = IconSoundState.DISABLED;
                            int languageIdentifier = language.languageId;

                            if (language.audioPreviewUrl != null) {
                                if (m_language_clip_playing != 0 && m_language_clip_playing == languageIdentifier)
                                    sound_state = IconSoundState.PLAYING;
                                else if (m_language_clip_retrieving != 0 && m_language_clip_retrieving == languageIdentifier)
                                    sound_state = IconSoundState.LOADING;
                                else
                                    sound_state = IconSoundState.STOPPED;
                            }

                            switch (sound_state) {
                                // While loading, the cell is disabled and its listener removed, so
                                // a second tap cannot start another fetch for this row.
                                case LOADING:
                                    iv_sound_icon.setImageResource(R.drawable.icon_language_audio);
                                    pb_sound_icon.setVisibility(View.VISIBLE);

                                    iv_sound_icon.setEnabled(false);
                                    layout_sound_icon.setEnabled(false);
                                    layout_sound_icon.setClickable(false);
                                    layout_sound_icon.setOnClickListener(null);
                                    break;

                                // Tapping while playing releases the player, which clears the ids
                                // and redraws the list.
                                case PLAYING:
                                    iv_sound_icon.setImageResource(R.drawable.icon_stop);
                                    pb_sound_icon.setVisibility(View.GONE);

                                    iv_sound_icon.setEnabled(true);
                                    layout_sound_icon.setClickable(true);
                                    layout_sound_icon.setEnabled(true);
                                    layout_sound_icon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            destroyMediaPlayer();
                                        }
                                    });
                                    break;

                                // Tapping starts a new PlaySampleAudioTask. Its onPreExecute
                                // releases any current player first, so starting another row's
                                // preview stops the one already playing.
                                case STOPPED:
                                    iv_sound_icon.setImageResource(R.drawable.icon_language_audio);
                                    pb_sound_icon.setVisibility(View.GONE);

                                    iv_sound_icon.setEnabled(true);
                                    layout_sound_icon.setClickable(true);
                                    layout_sound_icon.setEnabled(true);
                                    layout_sound_icon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            GlobalResources.execute(new PlaySampleAudioTask(), language);
                                        }
                                    });
                                    break;

                                case DISABLED:
                                    iv_sound_icon.setImageResource(R.drawable.icon_language_audio);
                                    pb_sound_icon.setVisibility(View.GONE);

                                    iv_sound_icon.setEnabled(false);
                                    layout_sound_icon.setClickable(false);
                                    layout_sound_icon.setEnabled(false);
                                    layout_sound_icon.setOnClickListener(null);
                                    break;
                            }
                        }
                    }
                }
            } else {
                // Without an activity there is no inflater, so null is returned.
                view = null;
            }

            return view;
        }

        /**
         * Adds two rows for the headers when the top group exists.
         */
        @Override
        public int getCount() {
            if (topLanguagesCount == 0)
                return super.getCount();
            else
                return super.getCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (topLanguagesCount == 0)
                return VIEWTYPE_LANGUAGE;
            else {
                if (position == topHeaderPosition || position == allHeaderPosition)
                    return VIEWTYPE_HEADER;
                else
                    return VIEWTYPE_LANGUAGE;
            }
        }

        /**
         * Maps an adapter position to an index in languagesArrayList by subtracting the headers
         * before it: 2 after the all header, 1 after the top header. Only positions at or before
         * the top header throw. Header positions must not be passed, which getView ensures by
         * checking the view type first.
         */
        private int getDataPosition(int pos) {
            if (topLanguagesCount == 0) {
                return pos;
            } else {
                if (pos > allHeaderPosition) {
                    return pos - 2;
                } else {
                    if (pos > topHeaderPosition) {
                        return pos - 1;
                    } else {
                        throw new IllegalStateException("getDataPosition(" + pos +
                                ") called, couldn't get position");
                    }
                }
            }
        }

        /**
         * Two types match the two layouts inflated in getView, so the list view never recycles a
         * header view into a language row.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Loads the country's languages in the background and publishes them on the UI thread.
     * onPreExecute shows the spinner, and onPostExecute either refreshes the list or opens the
     * single language.
     */
    private class UpdateLanguagesListTask extends AsyncTask<String, Void, ArrayList<KoloLanguage>> {

        protected ArrayList<KoloLanguage> doInBackground(String... params) {
            ArrayList<KoloLanguage> languages = new ArrayList<>();

            final Activity act = getActivity();
            if (act != null) {
                // Triggers onProgressUpdate, which redraws the list on the UI thread before the
                // network calls start.
                publishProgress();

                String countryCode;
                if (params != null && params.length > 0) {
                    countryCode = params[0];
                } else {
                    return languages;
                }

                try {
                    // Any exception from this call or from the parsing below is caught at the end
                    // of the try. The languages already added are then returned, possibly none.
                    JSONObject response = RestClient.CallFunction(act, RestClient.ApiType.JF,
                            null, -1, true, "getLanguagesByCountry",
                            "countryCode", countryCode);

                    // The second call supplies audio preview data, matched to the first response
                    // by languageId. The limit of 2000 is the page size requested. Without it the
                    // languages are still listed, with no previews.
                    JSONArray media_languages = null;
                    try {
                        JSONObject response_v2 = RestClient.CallFunction(act, RestClient.ApiType.JF_V2,
                                null, -1, true, "media-languages",
                                "expand", "audioPreview", "limit", "2000");
                        media_languages =
                                (JSONArray)((JSONObject)response_v2.get("_embedded")).get("mediaLanguages");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (response != null && response.containsKey("languages")) {

                        KoloConfiguration config = KoloConfiguration.getKoloConfiguration();
                        boolean useCountryConfig = false;
                        // Filtering applies only when the configuration has enabled countries and
                        // one of them matches countryCode with a nonempty enabledLanguages list.
                        if (config != null && config.EnabledCountries.length > 0) {
                            useCountryConfig = true;
                        }

                        KoloCountry country = null;
                        if (useCountryConfig) {
                            for (int i = 0; i < config.EnabledCountries.length; i++) {
                                if (config.EnabledCountries[i].countryId.equals(countryCode)) {
                                    country = config.EnabledCountries[i];
                                    break;
                                }
                            }
                        }

                        JSONArray ja = (JSONArray) response.get("languages");

                        for (Object aJa : ja) {
                            if (aJa instanceof JSONObject) {
                                JSONObject object = (JSONObject) aJa;

                                if (object.containsKey("language")) {
                                    JSONObject jLanguage = (JSONObject) object.get("language");

                                    // A linear search of the preview list for the same id. The
                                    // first match copies its audioPreview into this language's
                                    // JSON so languageFromJson can read its url. Languages with no
                                    // match get no preview and show a disabled sound icon.
                                    int languageId = jLanguage.getInt("languageId");
                                    int media_langs_count = media_languages != null ? media_languages.size() : 0;
                                    for (int k = 0; k < media_langs_count; k++) {
                                        JSONObject media_language = (JSONObject)media_languages.get(k);
                                        if (languageId == media_language.getInt("languageId")) {
                                            JSONObject audioPreview = (JSONObject)media_language.get("audioPreview");
                                            if (audioPreview != null)
                                                jLanguage.put("audioPreview", audioPreview);
                                            break;
                                        }
                                    }

                                    boolean useThisLanguage = true;

                                    // if the configuration is not empty then add to
                                    // languages only if it's part of the configuration
                                    if (useCountryConfig && country != null &&
                                            country.enabledLanguages != null &&
                                            country.enabledLanguages.length > 0) {
                                        useThisLanguage = false;
                                        for (int i = 0; i < country.enabledLanguages.length; i++) {
                                            if (country.enabledLanguages[i].languageId == languageId) {
                                                useThisLanguage = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (useThisLanguage)
                                        languages.add(languageFromJson(jLanguage));
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return languages;
        }

        /**
         * Copies the fields KoloLanguage needs. audioPreviewUrl stays null unless an audioPreview
         * object was merged in above, and a null URL disables that row's sound icon.
         */
        private KoloLanguage languageFromJson(JSONObject jLanguage) {
            KoloLanguage language = new KoloLanguage();
            language.languageId = jLanguage.getInt("languageId");
            language.name = jLanguage.getString("name");
            language.nameNative = jLanguage.getString("nameNative");
            language.isoCode = jLanguage.getString("isoCode");
            language.description = jLanguage.getString("description");
            language.speakers = jLanguage.getInt("speakers");

            language.audioPreviewUrl = null;
            JSONObject audioPreview = (JSONObject)jLanguage.get("audioPreview");
            if (audioPreview != null) {
                language.audioPreviewUrl = audioPreview.getString("url");
            }

            return language;
        }

        /**
         * Runs once, from the publishProgress call at the start of doInBackground, and redraws the
         * list on the UI thread.
         */
        protected void onProgressUpdate(Void... progress) {
            Activity act = getActivity();
            if (act != null) {
                ListView lv = (ListView) act.findViewById(R.id.language_list);
                if (lv != null) {
                    LanguagesAdapter adapter = (LanguagesAdapter)lv.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onPreExecute() {
            showProgressSpinner(true);
        }

        protected void onPostExecute(ArrayList<KoloLanguage> result) {
            // skip the list update if the fragment is no longer attached to an activity
            if (LanguageSelectionFragment.this.isAdded()) {
                // A single language is opened at once with skipBackStack true, and the list is not
                // filled. With more than 5 results, the first 5 by SpeakersComparator go ahead of
                // the full list and the headers appear. With 5 or fewer, including none, the list
                // is shown flat. The spinner is hidden in every case.
                if (result.size() == 1) {
                    loadLanguage(result.get(0), true);
                } else {
                    if (languagesList != null) {
                        // Cleared first so a reload, such as after onNetworkReconnected, replaces
                        // the rows rather than adding to them.
                        languagesArrayList.clear();

                        if (result.size() > 5) {
                            List<KoloLanguage> topLanguages = new ArrayList<>();
                            topLanguages.addAll(result);
                            // Sorting a copy leaves result in its server order for the all group.
                            // Removing index 5 repeatedly trims the copy to five; for example, 8
                            // entries lose three.
                            Collections.sort(topLanguages, new KoloLanguage.SpeakersComparator());
                            while (topLanguages.size() > 5) topLanguages.remove(5);

                            topLanguagesCount = topLanguages.size();
                            languagesArrayList.addAll(topLanguages);
                        } else {
                            topLanguagesCount = 0;
                        }

                        languagesArrayList.addAll(result);
                        LanguagesAdapter adapter = (LanguagesAdapter) languagesList.getAdapter();
                        // notifyDataSetChanged recalculates the header positions from the new
                        // topLanguagesCount before redrawing.
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            showProgressSpinner(false);
        }
    }

    /**
     * Fetches and prepares one language's preview. onPreExecute builds a fresh player on the UI
     * thread, doInBackground marks the language as loading and runs the blocking prepare, and
     * playback then starts from mPrepList.
     */
    private class PlaySampleAudioTask extends AsyncTask<KoloLanguage, Void, Void> {
        // The player that onPreExecute made for this task. The UI thread may release or replace
        // mPlayer meanwhile, and then this player's calls fail rather than touch another clip.
        private MediaPlayer player;

        protected Void doInBackground(KoloLanguage... params) {
            if (getActivity() != null && params != null && params.length > 0) {
                int languageIdentifier = params[0].languageId;
                if (params[0].audioPreviewUrl != null) {
                    try {
                        // Set before publishProgress so the redraw shows the spinner on this row.
                        // mPrepList later moves the id to m_language_clip_playing.
                        m_language_clip_retrieving = languageIdentifier;
                        publishProgress();
                        player.reset();
                        player.setDataSource(params[0].audioPreviewUrl);
                        player.prepare();
                        // Starting of playback is done in mPrepList.onPrepared()
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException | NullPointerException e) {
                        // ignore
                    }
                }
            }

            return null;
        }

        protected void onPreExecute() {
            initMediaPlayer();
            player = mPlayer;
        }

        protected void onProgressUpdate(Void... progress) {
            Activity act = getActivity();
            if (act != null) {
                ListView lv = (ListView) act.findViewById(R.id.language_list);
                if (lv != null) {
                    LanguagesAdapter adapter = (LanguagesAdapter)lv.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Redraws the list once the task ends, whether prepare succeeded or threw.
         */
        protected void onPostExecute(Void v) {
            Activity act = getActivity();
            if (act != null) {
                ListView lv = (ListView) act.findViewById(R.id.language_list);
                if (lv != null) {
                    LanguagesAdapter adapter = (LanguagesAdapter)lv.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reloads the list for the same country when connectivity returns. onPostExecute clears the
     * old rows first.
     */
    @Override
    protected void onNetworkReconnected() {
        UpdateLanguagesListTask updateLanguagesListTask = new UpdateLanguagesListTask();
        GlobalResources.execute(updateLanguagesListTask, getArguments().getString("country_code"));
    }
}
