/*
 * Lets the user pick a book and then a chapter of the audio volume named by the "dam_id" extra,
 * and returns the pick to the caller as the activity result. Books load straight from DBContent in
 * onCreate. Each switch to the chapter tab starts a PopulateChapterListTask, which downloads
 * chapter info when none is stored and a network is present, then adds rows one by one through
 * publishProgress into the adapter's list. mBookId is shared state: a book click sets it, and both
 * the task and chapter clicks read it. A chapter click maps the row position to a chapter number
 * and finishes with RESULT_OK.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BrowseAudioBibleBooksAndChaptersActivity extends Deprecated.TabActivity implements AdapterView.OnItemClickListener
{
    /**
     * Set once from the launching intent and used for every database lookup and chapter download.
     */
    private String mDamId = null;
    /**
     * Starts as the intent's "book_id" and is replaced on each book click before the chapter tab
     * is opened.
     */
    private String mBookId = null;

    /**
     * These tags identify the tabs in the TabHost, and onItemClick compares the current tag with
     * them to tell which list was clicked.
     */
    private final String BOOK_TAB    = "BookSelectionTab";
    private final String CHAPTER_TAB = "ChapterSelectionTab";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse);

        // Both lists share this activity as their click listener, so onItemClick tells them apart
        // by the current tab, not by the list passed in.
        ListView book_list = (ListView)findViewById(R.id.book_list);
        book_list.setOnItemClickListener(this);

        ListView chapter_list = (ListView)findViewById(R.id.chapter_list);
        chapter_list.setOnItemClickListener(this);

        Intent intent = getIntent();
        mDamId = intent.getStringExtra("dam_id");
        mBookId = intent.getStringExtra("book_id");

        createTabs();

        // Without a dam_id the book list gets no adapter and stays empty.
        if (mDamId != null) {
            populateBookList(mDamId);
        }
    }

    private void createTabs()
    {
        TabHost tab_host = getTabHost();
        // Tabs can only be added after setup has run.
        tab_host.setup(getLocalActivityManager());

        TabHost.TabSpec book_spec = tab_host.newTabSpec(BOOK_TAB);
        book_spec.setIndicator(getString(R.string.book));
        // Each tab shows a list that already exists in the browse layout instead of creating a new
        // view.
        book_spec.setContent(R.id.book_list);
        tab_host.addTab(book_spec);

        TabHost.TabSpec chapter_spec = tab_host.newTabSpec(CHAPTER_TAB);
        chapter_spec.setIndicator(getString(R.string.chapter));
        chapter_spec.setContent(R.id.chapter_list);
        tab_host.addTab(chapter_spec);

        // Every switch to the chapter tab starts a fresh task for the mBookId of that moment; with
        // no book chosen, the task only clears the chapter list.
        tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                if (tabId == CHAPTER_TAB) {
                    PopulateChapterListTask get_chapters_task = new PopulateChapterListTask();
                    get_chapters_task.execute(mDamId, mBookId);
                }
            }
        });
    }

    private void populateBookList(String dam_id)
    {
        if (dam_id != null) {
            ListView book_list = (ListView)findViewById(R.id.book_list);
            if (book_list != null) {
                // Runs on the UI thread; the rows are expected to carry Keys.NAME for display and
                // Keys.ID for getId.
                ArrayList<Map<String, Object>> book_data = DBContent.getInstance().getBooksAdapterList(this, dam_id);
                book_list.setAdapter(new BrowseListAdapter(this, book_data));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        TabHost tabHost = getTabHost();

        String current_tab = tabHost.getCurrentTabTag();

        // The current tab decides whether the click picks a book or a chapter.
        if (current_tab.equals(BOOK_TAB)) {
            String book_id = null;

            Adapter adapter_obj = adapter.getAdapter();
            // Only a BrowseListAdapter can supply a book id; with any other adapter the tab stays
            // as it is.
            if (adapter_obj instanceof BrowseListAdapter) {
                BrowseListAdapter book_adapter = (BrowseListAdapter)adapter_obj;
                book_id = book_adapter.getId(position);
                mBookId = book_id;

                // Changing tabs fires the tab listener, which loads the chapters for the mBookId
                // just set.
                tabHost.setCurrentTabByTag(CHAPTER_TAB);
            }

        } else if (current_tab.equals(CHAPTER_TAB)) {
            // -1 means no chapter was found, and no result is sent for it.
            int chapter_number = -1;

            // With stored chapters, the number comes from the Chapter at the clicked index among
            // the map's values; an index past the end leaves -1.
            if (DBContent.getInstance().areChaptersDownloaded(this, mDamId, mBookId)) {
                Map<Integer, Chapter> chapters_map = DBContent.getInstance().getChaptersMap(this, mDamId, mBookId);
                ArrayList<Chapter> chapters = new ArrayList<Chapter>(chapters_map.values());
                if (position < chapters.size()) {
                    Chapter chapter_obj = chapters.get(position);
                    chapter_number = chapter_obj.chapter_id;
                }

            } else {
                // Without stored chapters the rows are numbered placeholders, so position 0 gives
                // chapter 1.
                chapter_number = position + 1;
            }

            if (chapter_number >= 0) {
                // A missing book or book name means no result is set and the activity stays open.
                Book book = DBContent.getInstance().getBook(this, mDamId, mBookId);
                if (book != null && book.name != null) {
                    Bundle extras = new Bundle();
                    extras.putString("dam_id", mDamId);
                    extras.putString("book_id", mBookId);
                    extras.putString("book_name", book.name);
                    extras.putInt("chapter_number", chapter_number);
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    // The caller receives dam_id, book_id, book_name and chapter_number.
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        }
    }

    /**
     * Binds each row's Keys.NAME value to R.id.text and greys out rows that can't be used offline.
     */
    class BrowseListAdapter extends SimpleAdapter
    {
        public BrowseListAdapter(Context context, List<? extends Map<String, ?>> data)
        {
            super(context, data, R.layout.simple_list_item,
                    new String[] { Keys.NAME },
                    new int[] { R.id.text });
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;   // {false = Items appear 'disabled' on an offline device}
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Online, every row is enabled. Offline, a row is enabled only if its DOWNLOADED value
            // is true; if the key is missing, the value is null, or the value isn't a Boolean, the
            // caught exception leaves the row disabled.
            boolean is_enabled = !GlobalResources.offlineMode();
            if (!is_enabled) {
                Map<String, Object> data_map = getItemMap(position);
                if (data_map != null && data_map.containsKey(Keys.DOWNLOADED)) {
                    try {
                        is_enabled = (Boolean)data_map.get(Keys.DOWNLOADED);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return is_enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);

            TextView text_view = (TextView)view.findViewById(R.id.text);
            if (text_view != null) {
                // The text's enabled state follows isEnabled, so disabled rows look different as
                // well as ignoring clicks.
                text_view.setEnabled(isEnabled(position));
            }

            return view;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> getItemMap(int position)
        {
            Map<String, Object> list_map = null;

            // An item that isn't a Map gives null, and callers treat null as having no data.
            Object obj = getItem(position);
            if (obj instanceof Map) {
                list_map = (Map<String, Object>)obj;
            }

            return list_map;
        }

        public String getId(int position)
        {
            String id = null;

            Map<String, Object> data_map = getItemMap(position);
            if (data_map != null && data_map.containsKey(Keys.ID)) {
                try {
                    // A non-String id fails the cast, which is caught and leaves the id null.
                    id = (String)data_map.get(Keys.ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return id;
        }
    }

    /**
     * Takes dam_id and book_id as its parameters. Each progress update carries a chapter name, a
     * downloaded flag, the current index and the total.
     */
    public class PopulateChapterListTask extends AsyncTask<String, Object, Void>
    {
        /**
         * Created in onPreExecute as the adapter's backing list, and filled only in
         * onProgressUpdate on the UI thread.
         */
        ArrayList<Map<String, Object>> m_chapter_data;

        @Override
        protected Void doInBackground(String... params)
        {
            if (params.length > 1) {
                String dam_id = params[0];
                String book_id = params[1];
                // Needs both ids and a dam_id longer than nine characters; otherwise the list
                // stays empty.
                if (book_id != null && dam_id != null && dam_id.length() > 9) {

                    boolean connected = false;
                    // Chapters already in the database count as connected, so their names load
                    // without a network.
                    if (!DBContent.getInstance().areChaptersDownloaded(BrowseAudioBibleBooksAndChaptersActivity.this, dam_id, book_id)) {
                        connected = GlobalResources.checkForNetworkConnectivity(BrowseAudioBibleBooksAndChaptersActivity.this);
                        if (connected) {
                            // If the download fails, connected stays true and getChapterNames
                            // still runs on whatever is stored.
                            downloadChapterInfo(dam_id, book_id);
                        }
                    } else {
                        connected = true;
                    }

                    if (connected) {
                        UpdateProgressRunnable progress_runnable = new UpdateProgressRunnable();
                        // getChapterNames is given the runnable, whose run publishes one row each
                        // time a chapter name has been set on it.
                        DBContent.getInstance().getChapterNames(BrowseAudioBibleBooksAndChaptersActivity.this, dam_id, book_id, progress_runnable);
                    } else {
                        // Offline with no stored chapters, placeholder rows are built from
                        // chapterCount and flagged downloaded so they stay enabled offline. For
                        // example, chapterCount 3 gives "Name 1", "Name 2" and "Name 3".
                        Book book_obj = DBContent.getInstance().getBook(BrowseAudioBibleBooksAndChaptersActivity.this, dam_id, book_id);
                        if (book_obj != null) {
                            for (int count = 0; count < book_obj.chapterCount; count ++) {
                                publishProgress(book_obj.name + " " + String.valueOf(count + 1), true, count, book_obj.chapterCount);
                            }
                        }
                    }
                }
            }

            return null;
        }

        private void downloadChapterInfo(String dam_id, String book_id)
        {
            JSONObject chapters_data = null;
            try {
                // A failed call is printed and leaves chapters_data null, so nothing is saved.
                chapters_data = RestClient.CallFunction(BrowseAudioBibleBooksAndChaptersActivity.this, RestClient.ApiType.DBT, null, -1, true, "library/chapter",
                        new String[]{"dam_id", dam_id, "book_id", book_id});
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (chapters_data != null) {
                // Only the "array" member is saved; a response without it stores nothing.
                if (chapters_data.containsKey("array")) {
                    JSONArray chapters_array = (JSONArray)chapters_data.get("array");
                    DBContent.getInstance().saveChapters(BrowseAudioBibleBooksAndChaptersActivity.this, dam_id, book_id, chapters_array);
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background work, showing the loading panel and
            // resetting the progress bar to 0 of 0.
            LinearLayout loading_layout = (LinearLayout)findViewById(R.id.chapters_list_loading);
            if (loading_layout != null) {
                loading_layout.setVisibility(View.VISIBLE);
            }

            ProgressBar loading_progress = (ProgressBar)findViewById(R.id.chapters_loading_progress);
            if (loading_progress != null) {
                loading_progress.setMax(0);
                loading_progress.setProgress(0);
            }

            ListView chapter_list = (ListView)findViewById(R.id.chapter_list);
            if (chapter_list != null) {
                // A new list on each run clears the rows of the book shown before.
                m_chapter_data = new ArrayList<Map<String, Object>>();
                chapter_list.setAdapter(new BrowseListAdapter(BrowseAudioBibleBooksAndChaptersActivity.this, m_chapter_data));
            }
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            ListView chapter_list = (ListView)findViewById(R.id.chapter_list);
            // Expects exactly the order name, downloaded flag, index, total; shorter updates are
            // ignored.
            if (chapter_list != null && values.length > 3) {

                if (values[0] instanceof String && values[1] instanceof Boolean) {
                    Map<String, Object> chapter_map = new HashMap<String, Object>();

                    chapter_map.put(Keys.NAME, (String)values[0]);
                    chapter_map.put(Keys.DOWNLOADED, (Boolean)values[1]);

                    m_chapter_data.add(chapter_map);
                }

                // For example, index 2 with total 5 sets progress 2 and max 5.
                if (values[2] instanceof Integer && values[3] instanceof Integer) {
                    ProgressBar loading_progress = (ProgressBar)findViewById(R.id.chapters_loading_progress);
                    if (loading_progress != null) {
                        loading_progress.setProgress((Integer)values[2]);
                        loading_progress.setMax(((Integer)values[3]).intValue());
                    }
                }

                // The row was added straight to the backing list, so the adapter must be told
                // before the list shows it.
                BrowseListAdapter chapter_adapter = (BrowseListAdapter)chapter_list.getAdapter();
                chapter_adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Only the loading panel is hidden; the rows added during the run stay.
            LinearLayout loading_layout = (LinearLayout)findViewById(R.id.chapters_list_loading);
            if (loading_layout != null) {
                loading_layout.setVisibility(View.GONE);
            }
        }

        /**
         * Passes chapters reported through DBContent's callback on to publishProgress; a callback
         * with no chapter name adds no row.
         */
        public class UpdateProgressRunnable extends DBContent.UpdateChapterRunnable
        {
            @Override
            public void run()
            {
                if (m_chapter_name != null) {
                    publishProgress(m_chapter_name, m_audio_downloaded, m_progress, m_max);
                }
            }
        }
    }

    /**
     * Map keys shared by the row data from DBContent, the adapter's binding and the progress rows.
     */
    public static class Keys
    {
        public static final String NAME       = "name";
        public static final String ID         = "id";
        public static final String DOWNLOADED = "downloaded";
    }
}
