/*
 * Shows a grid of countries loaded in the background, plus a bar of language shortcut buttons and
 * a panel of recently used languages. Picking a country pushes a LanguageSelectionFragment, and
 * picking a language pushes a SpokeSelectionFragment, both through the hosting NavHost activity.
 * onCreateView builds an empty countries list that the adapter shares. onActivityCreated reads the
 * recent languages and starts FillCountryListTask. That task fetches, filters and sorts countries
 * off the UI thread, then refills the shared list in place and notifies the adapter. Scrolling
 * down hides the shortcut bar and the recent panel; scrolling back up shows the bar again.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloCountry;
import org.elretia.kololibrary.configuration.KoloLanguage;

public class CountrySelectionFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    //Constants
    private static final String LOG_TAG = "CountrySelectionActivity";

    //Resources
    private GridView countryList;
    /**
     * The same list instance backs countryAdapter, so it is cleared and refilled rather than
     * replaced; a new list would leave the adapter showing stale data.
     */
    private ArrayList<KoloCountry> countries;
    /**
     * Reports OFFSET spacer rows ahead of the countries, so grid positions and list indexes differ
     * by OFFSET.
     */
    private CountriesAdapter countryAdapter;

    // The first visible item in the list which identifies where the user was last
    // in the list. Used to show/hide the language selection bar.
    private int						m_last_first_visible_item;

    // Recent languages
    private List<KoloLanguage>		m_recent_languages = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the adapter, the list and the view already exist when the
        // load starts.
        super.onActivityCreated(savedInstanceState);

        // Get recent languages
        Activity parent = getActivity();
        if (parent != null) {
            // Read once here; showRecentLanguages later shows this snapshot and does not query
            // again.
            m_recent_languages = DBContent.getInstance().getRecentLanguages(parent);

            // Hide recently viewed button if there are no items in the list
            Button recent_languages_button = (Button) parent.findViewById(R.id.language_button_4);
            if (recent_languages_button != null) {
                // With a null or empty result the button is GONE, so the recent panel cannot be
                // opened with nothing in it.
                recent_languages_button.setVisibility((m_recent_languages == null || m_recent_languages.isEmpty()) ? View.GONE : View.VISIBLE);
            }
        }

        // Each call starts a new FillCountryListTask.
        getCountryData();
    }

    /********************************************************************************/
    /* View creation ****************************************************************/
    /********************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.country_selection, container, false);

        //Initialize
        countries = new ArrayList<KoloCountry>();
        // The adapter gets the same list object that FillCountryListTask later refills.
        countryAdapter = new CountriesAdapter(getActivity(), countries);
        countryList = (GridView) view.findViewById(R.id.country_list);
        countryList.setOnItemClickListener(this);
        countryList.setOnScrollListener(this);
        // This fragment is both the item click and the scroll listener; onItemClick tells this
        // grid apart from the recent list by view id.
        countryList.setAdapter(countryAdapter);

        //User action buttons
        ImageButton refresh_button = (ImageButton)view.findViewById(R.id.countries_empty_button_refresh);
        // Disabled on every tap. Every finished load enables it again (see onPostExecute), so a
        // failed load can be retried.
        refresh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load runs asynchronously, so the button is disabled right after the task is
                // queued, and onPostExecute turns it back on.
                getCountryData();
                v.setEnabled(false);
            }
        });

        //Language shortcuts
        Button arabic_button = (Button)view.findViewById(R.id.language_button_1);
        // All four shortcut buttons share onClick, which dispatches on the button id.
        arabic_button.setOnClickListener(this);

        Button english_button = (Button)view.findViewById(R.id.language_button_2);
        english_button.setOnClickListener(this);

        //Translate "system language" button
        Button systemLanguageButton = (Button)view.findViewById(R.id.language_button_3);
        systemLanguageButton.setOnClickListener(this);
        //Set language name on the middle button depending on system language
        if (showSystemLanguageShortcut()) {
            // Shows the device language's own name, for example "français" on a French device;
            // onClick opens the language whose ISO 639-2 code matches this locale.
            systemLanguageButton.setText(Locale.getDefault().getDisplayLanguage());
        } else {
            ApplicationResources appRes = ApplicationResources.getInstance();
            // On an English device the slot shows Chinese or Korean instead; onClick makes the
            // same isKoloChina check to choose "zho" or "kor", so the two must stay in step.
            if (appRes.isKoloChina()) {
                systemLanguageButton.setText(R.string.chinese_button);
            } else {
                systemLanguageButton.setText(R.string.korean_button);
            }
        }

        //Set the last button to show the recent languages
        Button recently_viewed_button = (Button)view.findViewById(R.id.language_button_4);
        recently_viewed_button.setOnClickListener(this);

        // Initialize warning label to warn the user that the list of countries
        // they're seeing is just a subset of the full list
        KoloConfiguration config = KoloConfiguration.getKoloConfiguration();
        TextView warning_label = (TextView)view.findViewById(R.id.using_country_config_warning);
        // The warning appears only when a configuration exists and lists at least one enabled
        // country; TitleNative is inserted into the format string.
        if (config != null && config.EnabledCountries.length > 0) {
            String message = String.format(getString(R.string.using_country_config_warning), config.TitleNative);
            warning_label.setText(message);
            warning_label.setVisibility(View.VISIBLE);
        } else {
            warning_label.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Called from scroll callbacks, so it checks for a missing view or bar and does nothing in
     * that case.
     */
    private void showLanguageAccessBar() {
        View view = getView();
        if (view != null) {
            RelativeLayout language_shortcut_buttons = (RelativeLayout)view.findViewById(R.id.language_access_bar);
            if (language_shortcut_buttons != null) {
                language_shortcut_buttons.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used when the user scrolls down, and it also closes the recent-languages panel.
     */
    private void hideLanguageAccessBar() {
        View view = getView();
        if (view != null) {
            RelativeLayout language_shortcut_buttons = (RelativeLayout)view.findViewById(R.id.language_access_bar);
            if (language_shortcut_buttons != null) {
                language_shortcut_buttons.setVisibility(View.GONE);
            }
        }

        // Hide the recent languages layout as well here because hideLanguageAccessBar() is
        // called whenever the list is scrolled down
        hideRecentLanguages();
    }

    private void getCountryData() {
        // GlobalResources.execute runs the task; its callbacks then touch the view, so the
        // fragment must be attached when this is called.
        GlobalResources.execute(new FillCountryListTask());
    }

    /**
     * Does nothing unless the activity implements NavHost; the tracking event is sent before the
     * push.
     */
    private void loadCountry(String id, String name) {
        FragmentActivity parent = getActivity();
        if (parent instanceof NavHost) {
            // A null list counts as having other countries. Only an exact size of 1 gives false,
            // and the negation of that flag is passed as pushFragment's last argument.
            boolean has_other_countries = countries == null || countries.size() > 1;
            TrackingUtils.trackEvent(this, new HitBuilders.EventBuilder(TrackingUtils.CATEGORY_SELECTION, "country_selected").setLabel(String.format("Select country - %s", name)).set("country_code", id).set("country_name", name));
            Bundle bundle = new Bundle();
            bundle.putString("country_code", id);
            bundle.putString("country_name", name);
            bundle.putBoolean("HAS_OTHER_COUNTRIES", has_other_countries);
            BaseFragment language_sel_fragment = new LanguageSelectionFragment();
            language_sel_fragment.setArguments(bundle);
            ((NavHost) parent).pushFragment(this, language_sel_fragment, !has_other_countries);
        }
    }

    private void loadLanguage(KoloLanguage language) {
        if (language != null) {
            // The tracking label uses the language as passed in, before any database lookup below.
            TrackingUtils.trackEvent(this, new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "language_selected").setLanguage(null, language).setLabel(String.format("Select language - %s", language.name)));

            // The language might come from the quick shortcuts, in that case, we need to populate the
            // language name and iso code.
            KoloLanguage lang = language;
            // Shortcut buttons build a KoloLanguage from an id alone. If the name or ISO code is
            // missing and the id is non-zero, the full record is read from DBContent before it is
            // passed on.
            if ((lang.name == null || lang.isoCode == null) && lang.languageId != 0) {
                lang = DBContent.getInstance().getDratevanLanguageById(getActivity(), lang.languageId);
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_language", lang);
            // The bundle becomes the new fragment's arguments, and it is pushed with false as the
            // last argument.
            Fragment fragment = Fragment.instantiate(getActivity(), SpokeSelectionFragment.class.getName(), bundle);
            ((NavHost)getActivity()).pushFragment(this, (BaseFragment) fragment, false);
        }
    }

    /**
     * Opens the panel and, if it has recent languages, attaches a fresh adapter each time it is
     * shown.
     */
    private void showRecentLanguages() {
        View view = getView();
        if (view != null) {
            RelativeLayout recent_languages_layout = (RelativeLayout)view.findViewById(R.id.recent_languages_layout);
            if (recent_languages_layout != null) {
                recent_languages_layout.setVisibility(View.VISIBLE);

                ListView recentLanguages = (ListView) view.findViewById(R.id.recent_languages);
                if (recentLanguages != null && m_recent_languages != null && ! m_recent_languages.isEmpty()) {
                    // ArrayAdapter fills each row's TextView from the item's toString(), so
                    // list_item_recent_language must contain a TextView to show each language.
                    recentLanguages.setAdapter(new ArrayAdapter<>(getActivity(),
                            R.layout.list_item_recent_language, m_recent_languages));
                    // Clicks on this list reach onItemClick, which handles it through the
                    // R.id.recent_languages branch.
                    recentLanguages.setOnItemClickListener(this);
                }
            }
        }
    }

    private void hideRecentLanguages() {
        View view = getView();
        if (view != null) {
            RelativeLayout recent_languages_layout = (RelativeLayout)view.findViewById(R.id.recent_languages_layout);
            if (recent_languages_layout != null) {
                recent_languages_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Onclick uses this to make the fourth button toggle the panel; a missing view or panel counts
     * as hidden.
     */
    private boolean isRecentLanguagesVisible() {
        View view = getView();
        if (view != null) {
            RelativeLayout recent_languages_layout = (RelativeLayout)view.findViewById(R.id.recent_languages_layout);
            if (recent_languages_layout != null && recent_languages_layout.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /********************************************************************************/
    /* List item click **************************************************************/
    /********************************************************************************/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One handler serves the country grid and the recent-languages list, told apart by the id
        // of the AdapterView that was clicked.
        int view_id = parent.getId();
        if (view_id == R.id.country_list) {
            // Positions below OFFSET are spacer rows and are ignored. Position 2 maps to country
            // index 0. The upper bound is getCount(), which already includes OFFSET.
            if (countryAdapter != null && position >= CountriesAdapter.OFFSET && position < countryAdapter.getCount()) {
                KoloCountry country = countryAdapter.getItem(position - CountriesAdapter.OFFSET);
                if (country != null) {
                    loadCountry(country.countryId, country.name);
                }
            }
        } else if (view_id == R.id.recent_languages) {
            // Recent languages without an ISO code are not opened.
            Object item = ((ArrayAdapter<?>) parent.getAdapter()).getItem(position);
            if (item instanceof KoloLanguage) {
                KoloLanguage lang = (KoloLanguage)item;
                if (lang.isoCode != null) {
                    loadLanguage(lang);
                }
            }
        }
    }

    /********************************************************************************/
    /* Network ****************************************************************/
    /********************************************************************************/
    @Override
    protected void onNetworkReconnected() {
        // The adapter always reports the spacer items, so an empty list has OFFSET items
        if (countryAdapter.getCount() == CountriesAdapter.OFFSET) {
            // Reloads only when the grid holds no countries, so a list already loaded is kept on
            // reconnect.
            getCountryData();
        }
    }

    /********************************************************************************/
    /* Handling user actions ********************************************************/
    /********************************************************************************/
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The language_ids array is parsed into a map from three-letter codes to id strings each
        // time a button is clicked. Integer.valueOf on the looked-up string gives the language id.
        Map<String,String> lmap = Utils.getKeyValuePairsFromStringArray(getResources().getStringArray(R.array.language_ids));
        if (id == R.id.language_button_1) {
            loadLanguage(new KoloLanguage(Integer.valueOf(lmap.get("ara"))));
        } else if (id == R.id.language_button_2) {
            loadLanguage(new KoloLanguage(Integer.valueOf(lmap.get("eng"))));
        } else if (id == R.id.language_button_3) {
            Locale defaultlocale = Locale.getDefault();
            if (showSystemLanguageShortcut()) {
                KoloLanguage lang = null;
                // getISO3Language gives the three-letter code, for example "fra" for French. If
                // the map has no entry, or the id is 0, the click does nothing.
                String langcode = lmap.get(defaultlocale.getISO3Language());
                if (langcode != null && langcode.length() > 0) {
                    lang = new KoloLanguage(Integer.valueOf(lmap.get(defaultlocale.getISO3Language())));
                }
                if (lang != null && lang.languageId != 0) {
                    loadLanguage(lang);
                }
            } else {
                // System language is English: the third button shows Chinese or Korean
                // depending on the build
                ApplicationResources appRes = ApplicationResources.getInstance();
                // Uses the same isKoloChina choice as the button label set in onCreateView.
                String iso3Code = appRes.isKoloChina() ? "zho" : "kor";
                loadLanguage(new KoloLanguage(Integer.valueOf(lmap.get(iso3Code))));
            }
        } else if (id == R.id.language_button_4) {
            // The fourth button opens the recent panel if it is hidden and closes it if it is
            // visible.
            if (isRecentLanguagesVisible()) {
                hideRecentLanguages();
            } else {
                showRecentLanguages();
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Compares the first visible item with its value at the last callback. Going from 0 to 3
        // hides the bar and the recent panel, going from 3 to 1 shows the bar, and no change
        // leaves both as they are.
        if (firstVisibleItem > m_last_first_visible_item) {
            hideLanguageAccessBar();
        } else if (firstVisibleItem < m_last_first_visible_item) {
            showLanguageAccessBar();
        }

        // Keep track of the first visible item
        m_last_first_visible_item = firstVisibleItem;
    }

    /**
     * Required by AbsListView.OnScrollListener; only onScroll drives the bar.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /********************************************************************************/
    /* Async tasks ******************************************************************/
    /********************************************************************************/
    private class FillCountryListTask extends AsyncTask<Void, Void, ArrayList<KoloCountry>> {
        private final Context m_context;

        public FillCountryListTask() {
            super();
            // Called on the UI thread when the task is built, and needs the fragment to be
            // attached because getActivity() must not be null.
            m_context = getActivity().getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It shows the spinner and hides the
            // empty-state panel while loading.
            showProgressSpinner(true);
            getView().findViewById(R.id.countries_empty).setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<KoloCountry> doInBackground(Void... params) {
            ArrayList<KoloCountry> countries = null;

            // A detached fragment makes no request and returns null, which onPostExecute treats as
            // empty.
            if (CountrySelectionFragment.this.isAdded()) {
                try {
                    // Any exception from the call or the parsing is caught below and leaves
                    // countries null, which is reported as an empty result.
                    org.json.simple.JSONObject response = RestClient.CallFunction(CountrySelectionFragment.this.getActivity(), RestClient.ApiType.JF, null, -1, true, "getCountriesHavingMedia");
                    countries = KoloCountry.Utils.getCountryListFromJSON(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (countries != null && countries.size() > 0) {
                KoloConfiguration config = KoloConfiguration.getKoloConfiguration();
                // Filtering runs when a configuration exists and either the build is KoloChina or
                // the configuration lists enabled countries.
                if (config != null && (ApplicationResources.getInstance().isKoloChina() ||
                        config.EnabledCountries.length > 0)) {
                    // Check each country in the response against the country list
                    // in the config
                    for (int i = 0; i < countries.size(); i++) {
                        // With no enabled countries (reachable only on KoloChina), every country
                        // starts as found and only the Macau rule below can remove it. With
                        // enabled countries [US, CA] and a response of [US, MX, CA], only MX is
                        // removed.
                        boolean found = config.EnabledCountries.length == 0;
                        for (int j = 0; j < config.EnabledCountries.length; j++) {
                            if (countries.get(i).countryId.equals(config.EnabledCountries[j].countryId)) {
                                found = true;
                                break;
                            }
                        }
                        // Hide Macau for KoloChina
                        if (ApplicationResources.getInstance().isKoloChina()) {
                            if ("MO".equals(countries.get(i).countryId)) {
                                found = false;
                            }
                        }
                        if (!found) {
                            // Remove this country from the list if it wasn't
                            // found in the country list
                            countries.remove(i--);
                        }
                    }
                }

                // Only a non-empty result is sorted; null or empty is returned unchanged.
                Collections.sort(countries, new KoloCountry.Utils.CountriesComparator());
            }

            return countries;
        }

        @Override
        protected void onPostExecute(ArrayList<KoloCountry> result) {
            // Runs on the UI thread after doInBackground, and the spinner is hidden whether or not
            // the fragment is still attached.
            showProgressSpinner(false);

            // When the fragment has been detached, the view is left alone.
            if (CountrySelectionFragment.this.isAdded()) {
                // Turns the refresh button back on after each finished load, including failed
                // ones, so the user can retry.
                getView().findViewById(R.id.countries_empty_button_refresh).setEnabled(true);
                // There were no countries in response, show error message
                if (result == null || result.size() <= 0) {
                    // A null or empty result leaves the previously shown countries in place and
                    // shows the empty-state panel.
                    getView().findViewById(R.id.countries_empty).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.countries_empty).setVisibility(View.GONE);

                    // Refills the shared list the adapter wraps rather than assigning result, then
                    // notifies the adapter so the grid redraws.
                    countries.clear();
                    for (KoloCountry country : result) {
                        countries.add(country);
                    }
                    if (countryAdapter != null) {
                        countryAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Check to see if there's one country in the list of countries. If so, go to language selection mode
            if (countries != null && countries.size() == 1) {
                KoloCountry country = countries.get(0);
                loadCountry(country.countryId, country.name);
            }
        }
    }

    /********************************************************************************/
    /* Helpers **********************************************************************/
    /********************************************************************************/
    @Override
    public String getTrackerScreenTitle() {
        // Screen name passed to analytics tracking.
        return "Country selection";
    }

    // Returns true if the "system language shortcut" should be shown as an option on
    // the country selection screen, i.e. when the system language isn't English.
    private boolean showSystemLanguageShortcut() {
        // Only the language part is compared, so "en_GB" and "en_US" both hide the shortcut, while
        // "de_DE" shows it.
        String currentLang = Locale.getDefault().getLanguage();
        // If system language is English, don't show "system language shortcut" button
        if (!currentLang.equals(Locale.ENGLISH.getLanguage())) {
            return true;
        }
        return false;
    }

    /********************************************************************************/
    /* Adapter **********************************************************************/
    /********************************************************************************/
    private class CountriesAdapter extends ArrayAdapter<KoloCountry> {
        // Two invisible spacer items are displayed at the start of the country selection list
        public static final int OFFSET = 2;

        /**
         * Wraps the list it is given without copying it, so changes to the fragment's countries
         * field show up after notifyDataSetChanged.
         */
        public CountriesAdapter(Activity context, List<KoloCountry> objects) {
            super(context, R.layout.countries_list_item, objects);
        }

        @Override
        public int getCount() {
            // Always OFFSET more than the number of countries, so an empty list reports 2.
            // onNetworkReconnected relies on that.
            return super.getCount() + OFFSET;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no attached activity, no row is built and null is returned.
            Activity context = getActivity();
            View rowView = null;

            if (context != null) {
                LayoutInflater inflater = context.getLayoutInflater();
                if (convertView == null) {
                    // When convertView is given, it is reused instead of being inflated again.
                    // Fields are overwritten below only for spacer rows and complete countries.
                    rowView = inflater.inflate(R.layout.countries_list_item, null);
                } else {
                    rowView = convertView;
                }

                if (rowView != null) {
                    TextView txtTitle = (TextView) rowView.findViewById(R.id.country_name);
                    ImageView iview = (ImageView) rowView.findViewById(R.id.flag);

                    // A layout missing either view is returned without being filled.
                    if (txtTitle == null || iview == null) {
                        return rowView;
                    }

                    // Spacer rows get a spacer flag and a hidden, empty title, so a recycled
                    // country row becomes blank again.
                    if (position < OFFSET) {
                        //On the first two rows, return invisible flag
                        iview.setImageResource(R.drawable.flag_spacer);
                        txtTitle.setText("");
                        txtTitle.setVisibility(View.GONE);
                    } else {
                        //Other rows, display country name, flag
                        KoloCountry country = getItem(position - OFFSET);

                        // A country with a null id or name leaves the row as it was, which for a
                        // recycled view means the previous country's content.
                        if (country != null && country.countryId != null && country.name != null) {
                            txtTitle.setText(country.name);
                            txtTitle.setVisibility(View.VISIBLE);

                            // Lowercasing with Locale.ENGLISH keeps the resource name independent
                            // of the device locale, for example "FR" gives "flag_fr" even on a
                            // Turkish device.
                            String drawable_name = "flag_" + country.countryId.toLowerCase(Locale.ENGLISH);
                            int resId = GlobalResources.getResourceId(context, drawable_name, "drawable");

                            // getResourceId gives 0 or less when no such drawable exists, and the
                            // empty flag is shown instead.
                            if (resId <= 0) {
                                iview.setImageResource(R.drawable.empty_flag);
                            } else {
                                iview.setImageResource(resId);
                            }
                        }
                    }
                }
            }

            return rowView;
        }
    }
}
