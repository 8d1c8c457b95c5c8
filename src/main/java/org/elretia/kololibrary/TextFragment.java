/*
 * Shows a sequence of HTML pages stored in the app assets, one page at a time, in a WebView with
 * previous and next buttons. onActivityCreated reads the "language" argument, restores the saved
 * page number and renders that page. loadText builds each page's asset path from the language and
 * page number, and enables each button only if the neighbouring page file exists. onClick moves
 * the page counter and reloads, and onSaveInstanceState keeps the counter across recreation under
 * "current_page".
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

public class TextFragment extends Fragment implements View.OnClickListener {

    /**
     * 1-based page index; the value 1 is also the fallback when the saved bundle has no
     * "current_page".
     */
    private int m_current_page = 1;
    private String m_language = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.the_four_spiritual_laws);

        // The fragment must be created with an arguments bundle, since getArguments() is
        // dereferenced directly; the language is lowercased before it becomes a path segment.
        m_language = getArguments().getString("language");
        if (m_language != null)
            m_language = m_language.toLowerCase();

        if (savedInstanceState != null)
            m_current_page = savedInstanceState.getInt("current_page", 1);
        // Loading happens here, after onCreateView, because loadText finds the WebView and buttons
        // through the activity, so the fragment's view must already be in place.
        loadText(m_current_page);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_page", m_current_page);
    }

    @Override
    public View onCreateView(LayoutInflater in, ViewGroup container, Bundle savedInstanceState) {
        View view = in.inflate(R.layout.text, container, false);

        ImageButton btn = view.findViewById(R.id.text_btn_prev);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.text_btn_next);
        btn.setOnClickListener(this);

        return view;
    }

    private String getPagePath(int n) {
        // For example, language "EN" becomes "en" and page 3 gives "FourLaws/en/law_3.html"; with
        // no language every page maps to the empty path.
        return m_language != null ? "FourLaws/" + m_language + "/law_" + n + ".html" : "";
    }

    private void loadText(int n) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        WebView view = activity.findViewById(R.id.body_text);
        if (view != null) {
            // An empty document is loaded first so the previous page is cleared before the new
            // text is read and shown.
            view.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
            String data = GlobalResources.loadTextAsset(activity, getPagePath(n), true);
            view.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        }

        ImageButton btn = activity.findViewById(R.id.text_btn_prev);
        if (btn != null)
            btn.setEnabled(GlobalResources.assetFileExists(activity, getPagePath(n-1)));

        btn = activity.findViewById(R.id.text_btn_next);
        if (btn != null)
            btn.setEnabled(GlobalResources.assetFileExists(activity, getPagePath(n+1)));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.text_btn_prev) {
            // No range check here; it relies on the disabled button state set by loadText.
            --m_current_page;
            loadText(m_current_page);
        } else if (id == R.id.text_btn_next) {
            ++m_current_page;
            loadText(m_current_page);
        }
    }
}
