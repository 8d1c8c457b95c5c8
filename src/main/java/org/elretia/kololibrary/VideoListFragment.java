package org.elretia.kololibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gartatix.common.dratevan.Translator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.elretia.kololibrary.dratevan.JFTitle;
import org.elretia.kololibrary.dratevan.SubTranslatorJFTitle;
import org.elretia.kololibrary.configuration.KoloDratevan;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndLanguage;

/**
 * A list fragment containing all the videos of a particular language.
 */
public class VideoListFragment extends BaseFragment {

    /**
     * The language ID that was actually used to retrieve the data.
     * It differs from the ID of the selected language when the hardcoded spoke is used
     * and the selected language has fallback languages.
     */
    private int retrievedLanguageId;
    /**
     * The language that was selected to browse.
     * This is not necessarily the language that was used to display data since fallback languages
     * can interfere.
     */
    private KoloLanguage selectedLanguage;

    /**
     * JSON field names and box-art keys used in Dratevan requests and responses.
     */
    public class Keys
    {
        public static final String REF_ID = "refId";

        public static final String NAME  = "name";

        public static final String GROUP_COUNT = "groupContentCount";

        public static final String SHORT_DESCR = "shortDescription";

        public static final String VIDEO_TYPE = "type";

        public static final String BOX_ART_KEY_HIGH = "Mobile cinematic high";

        public static final String BOX_ART_KEY_LOW = "Mobile cinematic low";

        public static final String BOX_ART_URLS = "boxArtUrls";
    }
    /**
     * Values for LoadJesusFilmsTasksParams.listType. They are compared with equals, so any other
     * string loads nothing.
     */
    private class ListType{
        /**The video series of a language (represented by a {@link KoloLanguage}).*/
        public static final String LANGUAGE = "language";
        /**The content associated with a reference ID.*/
        public static final String REF_ID = "ref_id";
    }

    private VideoListAdapter videoListAdapter;
    private List<KoloMedia> media = new ArrayList<>();

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Requires arguments holding "selected_language"; every later step dereferences
        // selectedLanguage.
        selectedLanguage = args.getParcelable("selected_language");
        KoloMedia video = args.getParcelable("kolo_media");

        boolean hardcodedSpoke = args.getBoolean("hardcoded_spoke");
        LoadJesusFilmsTasksParams params = new LoadJesusFilmsTasksParams();
        if (!hardcodedSpoke){
            params.dynamicSpoke = args.getParcelable("dynamic_spoke");
        }

        // Start from the selected language's ID and override it only in the fallback case, so
        // every later use sees the final value.
        this.retrievedLanguageId = selectedLanguage.languageId;
        if(hardcodedSpoke && selectedLanguage.hasFallbackLanguages(getActivity())) {
            // Force English (529) as the retrieval language when the hardcoded spoke is used
            // and the selected language has fallback languages.
            retrievedLanguageId = 529;
        }

        // Get the title for the action bar.
        params.languageName = selectedLanguage.name;
        // The request carries the selected language's ID, not retrievedLanguageId. Only the
        // offline-free getTitles call without a spoke uses retrievedLanguageId.
        params.languageId = selectedLanguage.languageId;

        // When no series has been selected, fetch the videos by languageID.
        // Otherwise, fetch the videos by the selected series' refID.
        if (video != null) {
            params.refId = video.id;
            params.listType = ListType.REF_ID;
        }
        else {
            params.listType = ListType.LANGUAGE;
        }
        params.serviceType = KoloMedia.SERVICE_DRATEVAN;

        // Runs after the view exists (onCreateView comes before onActivityCreated), so
        // onPostExecute normally finds videoListAdapter set.
        GlobalResources.execute(new LoadJesusFilmsTask(), params);
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.jesus_film_selection, container, false);

		// Get a reference to the ListView.
        ListView videoList = (ListView)rootView.findViewById(R.id.jesus_film_list);
        videoListAdapter = new VideoListAdapter(getActivity(), media);
        videoList.setAdapter(videoListAdapter);

		return rootView;
	}

    /**Opens {@link VideoDetailsFragment} for the selected {@code video}.*/
    private void openVideoDetails(KoloMedia video) {
        FragmentActivity activity = getActivity();
        // Does nothing once the fragment is detached or hosted by an activity that cannot push
        // fragments.
        if (activity == null || !(activity instanceof BaseActivity)) {
            return;
        }

        Bundle args = new Bundle();
        // Copy own arguments to the next fragment.
        args.putAll(getArguments());
        // Store the currently displayed video in the fragment arguments.
        args.putParcelable("kolo_media", video);
        // The ID of the language whose videos should be displayed, which can be either the
        // selected language or a fallback of it if that is used.
        args.putInt("language_id", retrievedLanguageId);
        // The language that was selected by the user. This is not necessarily the language that was
        // used to retrieve the data.
        args.putParcelable("selected_language", selectedLanguage);

        // Instantiate the fragment and show it.
        Fragment fragment = Fragment.instantiate(getActivity(), VideoDetailsFragment.class.getName(), args);
        ((BaseActivity)activity).pushFragment((BaseFragment) fragment);
    }

    /**
     * Rows are recycled, so getView must reset every listener, text and clickable flag on each
     * call rather than rely on the inflated defaults.
     */
    private class VideoListAdapter extends ArrayAdapter<KoloMedia> {
        private static final int TYPE_VIDEO = 0;
        private static final int TYPE_DOCUMENT = 1;
        private static final int TYPE_AUDIO = 2;
        private static final int TYPE_HTML = 3;

        public VideoListAdapter(Context context, List<KoloMedia> videos) {
            super(context, R.layout.video_list_item, videos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view type chooses both the layout inflated and which holder cast is used below.
            int type = getItemViewType(position);
            final ViewHolder holder = createViewAndHolder(type, convertView, parent);

            final KoloMedia media = getItem(position);
            switch (type) {
                case TYPE_VIDEO:
                case TYPE_AUDIO:
                case TYPE_HTML:
                    VideoHolder videoHolder = (VideoHolder)holder;
                    videoHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openVideoDetails(media);
                        }
                    });

                    videoHolder.titleView.setText(media.name);
                    // Display the media language if it is available, fallback to the selected language otherwise.
                    if(media.languageName != null) {
                        videoHolder.languageView.setText(media.languageName);
                    } else {
                        videoHolder.languageView.setText(selectedLanguage.name);
                    }

                    if (media.dratevan.videoLength > 0) {
                        // Milliseconds rounded to seconds, then rounded to minutes.
                        long minutes = Math.round( Math.round( media.dratevan.videoLength / 1000.0 ) / 60.0 );
                        videoHolder.lengthView.setText(
                                getResources().getString(R.string.x_min, minutes));
                    }
                    else {
                        // Clears a length left over from a recycled row.
                        videoHolder.lengthView.setText(null);
                    }

                    Glide.with(getActivity())
                            .load(media.thumbnailUrl)
                            .placeholder(R.drawable.bg_image_placeholder)
                            .into(videoHolder.imageView);

                    // Check if video type is set to series which means
                    // that it has no video to be played, so clicking on play shouldn't do anything
                    if (media.dratevan.videoType.equals(KoloDratevan.VideoType.SERIES)) {
                        videoHolder.playView.setBackgroundResource(R.drawable.icon_clips);
                        videoHolder.playView.setOnClickListener(null);
                        videoHolder.playView.setClickable(false);
                    }
                    else {
                        videoHolder.playView.setBackgroundResource(R.drawable.btn_play);
                        videoHolder.playView.setClickable(true);
                        videoHolder.playView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Plays in the language the list was actually fetched in, which
                                // may be a fallback of selectedLanguage.
                                KoloLanguage retrievedLanguage = new KoloLanguage(retrievedLanguageId);
                                KoloMediaAndLanguage videoAndLanguage = new KoloMediaAndLanguage(media, retrievedLanguage);
                                VideoUtils.openVideoOrShowAdditionalLanguages(
                                        getActivity(), VideoUtils.Action.PLAY, selectedLanguage,
                                        videoAndLanguage, holder.root);
                            }
                        });
                    }
                    break;
                case TYPE_DOCUMENT:
                    DocumentHolder documentHolder = (DocumentHolder)holder;

                    documentHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openVideoDetails(media);
                        }
                    });

                    documentHolder.titleView.setText(media.name);

                    Glide.with(getActivity())
                            .load(media.thumbnailUrl)
                            .placeholder(R.drawable.bg_image_placeholder)
                            .into(documentHolder.imageView);

                    // For documents videoLength is shown as a page count, not as a duration.
                    if (media.dratevan.videoLength > 0) {
                        documentHolder.lengthView.setText(
                                getResources().getString(R.string.x_pages, media.dratevan.videoLength));
                    }
                    else {
                        documentHolder.lengthView.setText(null);
                    }

                    documentHolder.playView.setBackgroundResource(R.drawable.btn_play);
                    documentHolder.playView.setClickable(true);
                    documentHolder.playView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KoloLanguage retrievedLanguage = new KoloLanguage(retrievedLanguageId);
                            KoloMediaAndLanguage videoAndLanguage = new KoloMediaAndLanguage(media, retrievedLanguage);
                            VideoUtils.openVideoOrShowAdditionalLanguages(
                                    getActivity(), VideoUtils.Action.PLAY, selectedLanguage,
                                    videoAndLanguage, holder.root);
                        }
                    });
                    break;
            }

            return holder.root;
        }

        private ViewHolder createViewAndHolder(int type, View convertView, ViewGroup parent) {
            // Reuses the tagged holder. This relies on the ListView passing back only views of the
            // same view type, so the cast in getView matches.
            if (convertView != null && convertView.getTag() != null) {
                return (ViewHolder)convertView.getTag();
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View root;
            ViewHolder holder;
            switch (type) {
                case TYPE_VIDEO:
                case TYPE_AUDIO:
                case TYPE_HTML:
                    root = inflater.inflate(R.layout.video_list_item, parent, false);
                    holder = new VideoHolder(root);
                    break;
                case TYPE_DOCUMENT:
                    root = inflater.inflate(R.layout.document_list_item, parent, false);
                    holder = new DocumentHolder(root);
                    break;
                // Reached for the -1 that getItemViewType returns for an unmapped mediaType.
                default:
                    throw new IllegalStateException("Invalid view type");
            }

            root.setTag(holder);
            return holder;
        }
        
        @Override
        public int getViewTypeCount() {
            // Must stay above the largest TYPE_ constant (3), since ListView indexes recycled
            // views by view type. Raise it when adding a type.
            return 4;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Only mediaType 1 to 4 map to a view type; any other value gives -1, and inflating a
            // row for it throws.
            int mediaType = getItem(position).mediaType;
            // Maps the media type of the item to the view type of the list.
            switch (mediaType) {
                case KoloMedia.TYPE_AUDIO:
                    return TYPE_AUDIO;
                case KoloMedia.TYPE_VIDEO:
                    return TYPE_VIDEO;
                case KoloMedia.TYPE_DOCUMENT:
                    return TYPE_DOCUMENT;
                case KoloMedia.TYPE_HTML:
                    return TYPE_HTML;
                default:
                    return -1;
            }
        }

        /**A general view holder.*/
        private abstract class ViewHolder {
            /**The root view that was inflated.*/
            View root;

            ViewHolder(View root) {
                this.root = root;
            }
        }

        /**A view holder for videos and audios.*/
        private class VideoHolder extends ViewHolder {
            TextView titleView;
            TextView languageView;
            TextView lengthView;
            ImageView imageView;
            ImageButton playView;
            
            VideoHolder(View rootView) {
                super(rootView);
                titleView = (TextView)rootView.findViewById(R.id.film_title);
                languageView = (TextView)rootView.findViewById(R.id.film_language);
                lengthView = (TextView)rootView.findViewById(R.id.film_length);
                imageView = (ImageView)rootView.findViewById(R.id.video_still);
                playView = (ImageButton)rootView.findViewById(R.id.play_button);
            }
        }

        /**A view holder for documents.*/
        private class DocumentHolder extends ViewHolder {
            TextView titleView;
            TextView languageView;
            public TextView lengthView;
            public ImageView imageView;
            public ImageButton playView;

            DocumentHolder(View rootView) {
                super(rootView);
                titleView = (TextView)rootView.findViewById(R.id.film_title);
                languageView = (TextView)rootView.findViewById(R.id.film_language);
                lengthView = (TextView)rootView.findViewById(R.id.film_length);
                imageView = (ImageView)rootView.findViewById(R.id.video_still);
                playView = (ImageButton)rootView.findViewById(R.id.play_button);
            }
        }
    }

    /**Loads the list of videos or the child videos of a video series.*/
    private class LoadJesusFilmsTask extends AsyncTask<LoadJesusFilmsTasksParams, Void, Pair<JSONArray, List<KoloMedia>>> {

        @SuppressWarnings("unchecked")
        @Override
        protected Pair<JSONArray, List<KoloMedia>> doInBackground(LoadJesusFilmsTasksParams... params2)
        {
            List<KoloMedia> media = new ArrayList<KoloMedia>();
            JSONArray associatedContent = null;

            // Exactly one params object is expected. Otherwise the list stays empty, but it still
            // goes through the authorization filter below.
            if (params2 != null && params2.length == 1) {
                LoadJesusFilmsTasksParams params = params2[0];

                try {
                    JSONObject results = null;
                    // These stay empty for an unknown listType. In that case results stays null
                    // and nothing is parsed.
                    String rootKey = "";
                    String itemKey= "";
                    String methodName ="";

                    if (params.listType.equals(ListType.LANGUAGE)) {
                        methodName = "getTitles";
                        rootKey = "titles";
                        itemKey = "title";

                        if (params.serviceType == KoloMedia.SERVICE_DRATEVAN)
                        {
                            if (params.dynamicSpoke == null) {
                                // Check if the offline mode has been selected and retrieve the
                                // information from the offline storage
                                if(GlobalResources.offlineMode()){
                                    // Offline data is looked up by language name rather than ID.
                                    results = DBContent.getInstance().getDownloadsJSONArray(getActivity(), String.valueOf(KoloMedia.TYPE_VIDEO), params.languageName);
                                } else {
                                    // Otherwise, continue with the server call
                                    results = RestClient.CallFunction(getActivity(), true, "getTitles",
                                            "languageId", String.valueOf(retrievedLanguageId), "requestPlayer", "Android");
                                }
                            }
                            else {
                                results = RestClient.CallFunction(getActivity(),
                                        RestClient.ApiType.DYNAMIC, params.dynamicSpoke, params.languageId,
                                        true, "getTitles");
                            }
                        }
                        else {
                            Log.w(LOG_TAG, "Unknown serviceType.");
                            // Leaves results null, so no items are parsed and associatedContent
                            // stays null.
                            results = null;
                        }

						if (results != null) {
							associatedContent = (JSONArray)results.get(rootKey);
						}
                    }
                    else if (params.listType.equals(ListType.REF_ID)) {
                        methodName = "getAssociatedContent";
                        rootKey = "associatedContent";
                        itemKey = "content";

                        if (params.serviceType == KoloMedia.SERVICE_DRATEVAN)
                        {
                            if (params.dynamicSpoke == null) {
                                results = RestClient.CallFunction(getActivity(), true, "getAssociatedContent", Keys.REF_ID,
                                        params.refId);
                            }
                            else {
                                results = RestClient.CallFunction(getActivity(),
                                        RestClient.ApiType.DYNAMIC, params.dynamicSpoke,
                                        params.languageId, true,
                                        "getAssociatedContent", "refId", params.refId);
                            }
                        }
                        else {
                            Log.w(LOG_TAG, "Unknown serviceType.");
                        }

                        if (results != null) {
                            // The value under rootKey may not be an array when a series has no
                            // children. That case becomes an empty array instead of aborting the
                            // load.
                            try {
                                associatedContent = (JSONArray)results.get(rootKey);
                            }
                            catch(ClassCastException e) {
                                // No associated content is available,
                                // so give the method an empty JSONArray as result.
                                associatedContent = new JSONArray();
                            }
                        }
                    }

                    if (results != null) {
                        SubTranslatorJFTitle translator =
                                new SubTranslatorJFTitle(getActivity(), params.languageName, params.languageId);

                        // Parses the whole response again by rootKey and itemKey. The list shown
                        // comes from this parse, not from associatedContent.
                        List<JFTitle> films = Translator.parseDratevanJson(
                                translator, methodName, results.toJSONString(), rootKey, itemKey);
                        for (JFTitle film : films) {
                            KoloMedia video = new KoloMedia(film);
                            // Tags each item with the service it was loaded from.
                            video.service = params.serviceType;

                            media.add(video);
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // Read once per load and shared by every predicate call below.
            final Set<?> keys = DBContent.getInstance().getAuthorizationKeys(getActivity());
            // Keep public media and media whose authorization key is known.
            CollectionUtils.filter(media, new Predicate<KoloMedia>() {
                @Override
                public boolean evaluate(KoloMedia object) {
                    boolean passed = false;
                    switch (object.authorizationType) {
                        // Any authorizationType other than 1 or 2 is dropped.
                        case 1:
                            passed = true;
                            break;
                        case 2:
                            // Only items whose key appears in the stored authorization keys are
                            // kept.
                            passed = keys.contains(object.authorizationKey);
                            break;
                    }
                    return passed;
                }
            });

            return new Pair<JSONArray, List<KoloMedia>>(associatedContent, media);
        }

        @Override
        protected void onPreExecute() {
            showProgressSpinner(true);
        }

        @Override
        protected void onPostExecute(Pair<JSONArray, List<KoloMedia>> result) {
            // Always hides the spinner, even when the result is discarded below.
            showProgressSpinner(false);

            // Results arriving after the fragment is detached, or before the adapter exists, are
            // dropped.
            if (isAdded() && videoListAdapter != null) {
                // The adapter wraps this same list instance, so its contents are replaced in place
                // rather than the field being reassigned.
                media.clear();
                media.addAll(result.second);
                videoListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**The parameters for {@link LoadJesusFilmsTask}.*/
    public static class LoadJesusFilmsTasksParams {
        /**A string defining the type of list to load. It is of the {@link ListType} enumeration.*/
        public String listType;
        public String languageName;
        public Spoke dynamicSpoke;
        /**An ID for filtering the list when necessary.*/
        public String refId;
        /**The type of the service.*/
        public int serviceType;
        /**The language ID to present in the response.*/
        public int languageId;
    }

    @Override
    protected void onNetworkReconnected() {

    }

    @Override
    public String getTrackerScreenTitle() {
        return "Video list";
    }
}
