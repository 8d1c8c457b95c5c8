/*
 * Shows the list of queued, downloading and finished media, kept in mDownloads, which is also
 * handed to the parent as its media list. Each time the fragment resumes, a CheckDownloadsTask
 * empties the list and lists the files in the download directory on a background thread. Back on
 * the UI thread, it looks up each filename through DBContent and passes the matches to
 * updateProgress. updateProgress adds, replaces or removes entries by status and re-sorts them.
 * The options menu and setSortMode choose the DownloadsComparator order, and the edit button shows
 * the per-row delete buttons. onCreateView must run before setSortMode or updateProgress, since
 * both use mLibraryAdapter.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.gartatix.common.download.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndDownloadInfo;

public class DownloadsFragment extends MediaFragment {

    private static final int SORT_MODE_BY_TITLE = 1;

    private static final int SORT_MODE_BY_LANGUAGE = 2;

    /**
     * Created in onCreateView and null until then, so setSortMode or updateProgress called before
     * the view exists would throw.
     */
    private LibraryAdapter mLibraryAdapter = null;

    /**
     * Read by DownloadsComparator on every comparison, so it has to be set before sorting, as
     * setSortMode does.
     */
    private int mSortMode;

    /**
     * The same list object is given to the parent through setMedia, and the adapter reads it
     * directly through getCount and getItem.
     */
    ArrayList<KoloMediaAndDownloadInfo> mDownloads;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.downloads, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.menu_sort_by_title) {
            setSortMode(SORT_MODE_BY_TITLE);
            item.setChecked(true);
            result = true;
        } else if (item.getItemId() == R.id.menu_sort_by_language) {
            setSortMode(SORT_MODE_BY_LANGUAGE);
            item.setChecked(true);
            result = true;
        } else {
            // Menu items other than the two sort entries are handled by the parent.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected int getSortMode() {
        return mSortMode;
    }

    protected void setSortMode(int mode) {
        mSortMode = mode;
        // Re-sorts at once under the new mode and refreshes the rows, so the new order shows
        // without reloading.
        Collections.sort(mDownloads, new DownloadsComparator());
        mLibraryAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.downloads, container, false);

        // An existing list is kept when the view is recreated while the fragment instance
        // survives; only the first creation starts an empty one.
        if (mDownloads == null) {
            setMedia(new ArrayList<KoloMediaAndDownloadInfo>());
        }

        mLibraryAdapter = new LibraryAdapter();
        ListView l = (ListView) v.findViewById(R.id.downloads_list);
        l.setAdapter(mLibraryAdapter);
        setItemsView(l);

        Button edit_button = (Button) v.findViewById(R.id.edit_button);
        edit_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Flipping isEditing and invalidating the list makes each row rebind through
                // getView, which sets its delete button's visibility.
                mLibraryAdapter.isEditing = !mLibraryAdapter.isEditing;
                setEditButtonText((Button) v, mLibraryAdapter.isEditing);
                getItemsView().invalidateViews();
            }
        });

        setEditButtonText(edit_button, mLibraryAdapter.isEditing);

        // Every view creation resets the order to title, replacing any mode chosen earlier from
        // the menu.
        setSortMode(SORT_MODE_BY_TITLE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered only while resumed, matching the unregister call in onPause.
        registerReceivers();
        // Rebuilds the list from the files on disk each time the fragment resumes.
        GlobalResources.execute(new CheckDownloadsTask());
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    /**
     * Points both the parent and this fragment at the same list object, so later changes made here
     * are visible to the parent.
     */
    protected void setMedia(ArrayList<KoloMediaAndDownloadInfo> downloads) {
        super.setMediaList(downloads);
        this.mDownloads = downloads;
    }

	/**
	 * Resolves a bare filename to a stored download record. Nothing happens if the fragment is
	 * detached, and records with no name or an unknown media type are ignored.
	 */
	public void updateProgress(String filename) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			KoloMediaAndDownloadInfo info = DBContent.getInstance().getDownloadByFilename(activity, filename);
			if (info != null && (info.name != null) && (info.mediaType != KoloMedia.TYPE_UNKNOWN))
				updateProgress(info);
		}
	}

    @Override
    public void updateProgress(KoloMediaAndDownloadInfo info) {
        super.updateProgress(info);

        int index_info = -1;

        // Entries whose id ends in "_3GP" are never listed here; only the parent's update applies
        // to them. A null id counts as not 3GP.
        Boolean is_3gp = info.id != null ? info.id.endsWith("_3GP") : false;

        if (!is_3gp) {
            KoloMediaAndDownloadInfo temp_mediaInfo;
            // Entries are matched by name and languageName, not by id. On a match the incoming
            // entry replaces the stored one.
            for (int i = 0; i < mDownloads.size(); i++) {
                temp_mediaInfo = mDownloads.get(i);
                // An incoming entry whose languageName is null matches nothing, so a valid status
                // appends it rather than replacing an existing one.
                if ((null != temp_mediaInfo.name) && (temp_mediaInfo.name.equals(info.name)) &&
                        (null != temp_mediaInfo.languageName) && (temp_mediaInfo.languageName.equals(info.languageName))) {
                    index_info = i;
                    break;
                }
            }

            // Only queued, downloading or fully downloaded items are added or replaced. Any other
            // status removes a listed item.
            if (info.downloadInfo.status == DownloadStatus.STATUS_QUEUED || info.downloadInfo.status == DownloadStatus.STATUS_DOWNLOADING || info.downloadInfo.status == DownloadStatus.STATUS_FULLY_DOWNLOADED) {
                if (index_info >= 0)
                    mDownloads.set(index_info, info);
                else
                    mDownloads.add(info);
                // Re-sorting after an add or replace puts the entry at its ordered place; removal
                // keeps the remaining order, so that branch needs no sort.
                Collections.sort(mDownloads, new DownloadsComparator());
            } else if (index_info >= 0) {
                mDownloads.remove(index_info);
            }
            mLibraryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over mDownloads whose rows come from MediaAdapter; this subclass adds the delete
     * handler and shows or hides the delete button from isEditing.
     */
    private class LibraryAdapter extends MediaAdapter {

		private DialogInterface.OnClickListener dismissDialogCallback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

        private LibraryAdapter() {
            super();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
			// Rows without a button_delete view get no delete handler.
			View deleteButton = v.findViewById(R.id.button_delete);
			if (deleteButton != null)
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() != null) {
							// The row position is captured when the row is bound and handed to the
							// OK callback; cancel only dismisses the dialog.
							AlertDialogStatic.showTwoButtonAlertDialogWithCallback(
									getActivity(),
									getString(R.string.delete),
									getString(R.string.delete_warning),
									getString(R.string.ok),
									getString(R.string.cancel),
									deleteDownloadCallBack(getActivity(), position),
									dismissDialogCallback);
						}
					}
				});

            setDeleteVisibility(v,isEditing);
            return v;
        }

		DialogInterface.OnClickListener deleteDownloadCallBack(final Activity activity, final int pos) {

			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The list can shrink between showing the dialog and pressing OK, for example
					// after a rescan, so the position is checked against the current count before
					// it is used.
					if (LibraryAdapter.this.getCount() > pos && LibraryAdapter.this.getItem(pos) != null && activity != null){
						String id = LibraryAdapter.this.getItem(pos).downloadInfo.refId;
						// Only the service is asked to delete; this list is not changed here.
						if (id != null)
							DownloadService.deleteDownloadByRefId(activity, id);
					}
					dialog.dismiss();
				}
			};
		}

        @Override
        public int getCount() {
            return mDownloads.size();
        }

        @Override
        public KoloMediaAndDownloadInfo getItem(int i) {
            return mDownloads.get(i);
        }
    }

    /**
     * Orders entries for the current mSortMode, case-insensitively.
     */
    private class DownloadsComparator implements Comparator<KoloMedia> {

        @Override
        public int compare(KoloMedia lhs, KoloMedia rhs) {
            String lhsName = lhs.name;
            String rhsName = rhs.name;
			int result = 0;

			String lhsLang = lhs.languageName;
			String rhsLang = rhs.languageName;

            // A null name on either side, or in language mode any null name or language, gives 0,
            // so those pairs count as equal. In language mode, language is compared first, then
            // name: ("english", "Zebra") sorts before ("French", "Apple") because "english"
            // precedes "French" when case is ignored.
            if (mSortMode == SORT_MODE_BY_TITLE) {
				if (lhsName != null && rhsName != null)
					result = lhsName.compareToIgnoreCase(rhsName);
			} else if (lhsName != null && rhsName != null && lhsLang != null && rhsLang != null) {
				if (lhsLang.equalsIgnoreCase(rhsLang))
					result = lhsName.compareToIgnoreCase(rhsName);
				else
					result = lhsLang.compareToIgnoreCase(rhsLang);
			}
            return result;
        }
    }

    /**
     * An AsyncTask for checking for files in the download directory
     * which need to be included in the downloads
     */
    protected class CheckDownloadsTask extends AsyncTask<Void, File, Void> {

        /**
         * Runs on the UI thread before the scan, clearing the list so every entry is rebuilt from
         * the files found.
         */
        @Override
        protected void onPreExecute() {
            setMedia(new ArrayList<KoloMediaAndDownloadInfo>());
            mLibraryAdapter.notifyDataSetInvalidated();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Called on the background thread; if the fragment is detached, the result is null and
            // nothing is published.
            FragmentActivity activity = getActivity();

            if (activity != null) {
                String path = GlobalResources.getDownloadPath(activity);

                if (path != null) {

                    File downloadPath = new File(path);

                    if (downloadPath.exists()) {

                        File[] files = downloadPath.listFiles();

                        if (files != null) {

                            int fileCount = files.length;

                            for (int i = 0; i < fileCount; i ++) {
                                // Each file is handed to the UI thread; all database lookups
                                // happen there in onProgressUpdate, not on this thread.
                                publishProgress(files[i]);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(File... values) {
            if (values != null && values.length > 0) {
                // Keeps only the text after the last '/'. For example, "/sdcard/kolo/abc.mp4"
                // becomes "abc.mp4", the form updateProgress(String) looks up.
                String filename = values[0].toString();
                if (filename != null && filename.contains("/"))
                    filename = filename.substring(filename.lastIndexOf("/") + 1);

                updateProgress(filename);
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            // After the scan, the service is asked for an update, with whatever getActivity
            // returns at this point.
            DownloadService.requestUpdate(getActivity());

            showProgressSpinner(false);
        }
    }
	@Override
	public String getTrackerScreenTitle(){

		// A fixed screen name, returned regardless of the list's contents.
		return "Downloads";
	}
}
