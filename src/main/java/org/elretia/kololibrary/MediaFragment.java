/*
 * Abstract base fragment that shows a list of media items and keeps their download indicators up
 * to date. Subclasses hand over the list and its ListView through setMediaList and setItemsView,
 * and supply an adapter built on MediaAdapter. Its getView inflates a row layout for each media
 * type, caches view lookups in a tag holder, reads download status from DBContent, and loads
 * thumbnails from the image cache or on a background thread. That thread posts UPDATE_LIST to
 * mHandler, which redraws the visible rows. registerReceivers subscribes to local
 * download-progress broadcasts, and each update goes to updateProgress, which refreshes the
 * matching row. Row clicks push a details fragment or an audio fragment, passing on the languages
 * read in onCreate.
 */
package org.elretia.kololibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartatix.common.download.DownloadInfo;
import com.gartatix.common.download.DownloadStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.AbstractList;

import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndDownloadInfo;
import org.elretia.kololibrary.configuration.KoloMediaAndLanguage;

public abstract class MediaFragment extends BaseFragment {

    /**
     * Created in registerReceivers and cleared in unregisterReceivers. The flag keeps the receiver
     * from being registered twice or unregistered when it was never registered.
     */
    protected MediaFragmentDownloadUpdateReceiver mUpdateReceiver = null;
    protected boolean mIsUpdateReceiverRegistered = false;

    // copies of the arguments passed to this fragment
    private KoloLanguage selectedLanguage, retrievedLanguage;

    /**
     * updateProgress walks this list without a null check, so setMediaList must run before any
     * progress broadcast arrives. It also treats index i as the row's adapter position, so the
     * order must match the adapter's.
     */
    private AbstractList<? extends KoloMedia> mediaList = null;
    /**
     * The same ListView is read by mHandler, rowOnClick and updateProgress through getItemsView.
     */
    private ListView itemsView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The languages are read once. With no arguments both stay null and are passed on as null
        // to pushed fragments and play actions.
        Bundle args = getArguments();
        if (args != null) {
            selectedLanguage = args.getParcelable("selected_language");
            retrievedLanguage = args.getParcelable("language");
        }
    }

    @Override
    public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds nothing to BaseFragment's view. The ListView must still be given through
        // setItemsView, or the handler, row clicks and progress updates cannot reach any rows.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void setMediaList(AbstractList<? extends KoloMedia> l) {
        mediaList = l;
    }

    protected ListView getItemsView() {
        return itemsView;
    }

    protected void setItemsView(ListView lv) {
        itemsView = lv;
    }

    protected void setEditButtonText(Button editButton, boolean isEditing) {
        if(isEditing) {
            editButton.setText(getString(R.string.done));
        } else {
            editButton.setText(getString(R.string.edit));
        }
    }

    @Override
    protected void onNetworkReconnected() {
    }

    /**
     * Sent by the thumbnail threads after an image is cached, so the visible rows redraw and pick
     * up the new bitmap.
     */
    protected final static int UPDATE_LIST = 241;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * background threads can send messages that are handled there.
	 */
	Handler mHandler = new Handler() { 
		public void handleMessage (Message msg) { 
			// Other message codes are ignored, and nothing is done once the fragment is detached.
			// invalidateViews makes every visible row call getView again, which now finds the
			// thumbnail in the cache.
			if (msg.what == UPDATE_LIST) {
				Activity act = getActivity();
				if (act != null) {					
					ListView lv = getItemsView();
					if (lv != null) {						
						lv.invalidateViews();
					} else {
                        Log.w("Kolo", "Unable to find playlist_list while switching views in MediaFragment");
                    }
				}
			}			
		} 
	}; 
	
    /**
     * The listener keeps a fixed adapter position and looks up the item only when clicked. It
     * reads whatever the adapter then holds at that position, and it does nothing unless the host
     * activity is a BaseActivity.
     */
    public final View.OnClickListener rowOnClick(final int position) {
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if(activity instanceof BaseActivity) {
                    KoloMedia item = (KoloMedia) getItemsView().getAdapter().getItem(position);
                    if(item == null) return;

                    if(item.mediaType == KoloMedia.TYPE_UNKNOWN) {
                        // Nothing to do.

                    } else if(item.mediaType == KoloMedia.TYPE_VIDEO || item.mediaType == KoloMedia.TYPE_DOCUMENT || item.mediaType == KoloMedia.TYPE_HTML) {
                        // Video, document and HTML items all open VideoDetailsFragment with the
                        // item and both languages. is_in_playlist is always true on this path.
                        Class<? extends BaseFragment> clz = VideoDetailsFragment.class;
                        Bundle args = new Bundle();
                        args.putParcelable("kolo_media", item);
                        args.putParcelable("language", retrievedLanguage);
                        args.putParcelable("selected_language", selectedLanguage);
                        args.putBoolean("is_in_playlist", true);
                        BaseFragment fragment = (BaseFragment)Fragment.instantiate(getActivity(), clz.getName(), args);
                        ((BaseActivity)activity).pushFragment(fragment);

                    } else if(item.mediaType == KoloMedia.TYPE_AUDIO) {
                        Bundle args = new Bundle();

                        // An id with no underscore becomes "", and splitting that gives one part,
                        // so the click does nothing. For example, "ABC_GEN_3" gives dam "ABC",
                        // book "GEN" and chapter 3, and any parts after the third are ignored.
                        // parseInt throws NumberFormatException if the third part is not an
                        // integer.
                        String refId = (item.id != null && item.id.contains("_")) ? item.id : "";
                        String[] sections = refId.split("_");
                        if(sections != null && sections.length > 2) {
                            String damId = sections[0];
                            String bookId = sections[1];
                            Integer chapterNumber = Integer.parseInt(sections[2]);

                            args.putString("dam_id", damId);
                            args.putString("book_id", bookId);
                            args.putInt("chapter_number", chapterNumber);

                            BaseFragment fragment = new AudioBibleFragment();
                            fragment.setArguments(args);

                            ((BaseActivity)activity).pushFragment(fragment);
                        }
                    } else {
                        Log.e("MediaFragment","Unknown Type handling row click: " + item.mediaType);
                    }
                }
            }
        };
    }

    /**
     * Each progress broadcast that carries both a media item and download info becomes one call to
     * updateProgress. The retry, memory-error and pause parameters are not used here.
     */
    protected class MediaFragmentDownloadUpdateReceiver extends DownloadUpdateReceiver {
        /**
         * Receives broadcasts that indicate that a download has updated its progress.
         */
        @Override
        public void onReceiveUpdateProgress(Context context, Intent intent, KoloMedia kolo_media,
                                            DownloadInfo downloadInfo, int downloadProgress,
                                            int downloadRetries, boolean showInsufficientMemoryError,
                                            boolean pauseDownloading) {

            if (kolo_media == null || downloadInfo == null) {
                return;
            }

            // updateProgress matches rows against the id of this pair.
            KoloMediaAndDownloadInfo mediaAndDownload =
                    new KoloMediaAndDownloadInfo(kolo_media, downloadInfo);

            MediaFragment.this.updateProgress(mediaAndDownload);
        }
    }


    /**
     * Each item is checked in turn. An item whose own id matches gets both indicators refreshed,
     * and an item whose ThreeGPUtils ref id matches gets only its share indicator set from the
     * broadcast status.
     */
    public void updateProgress(KoloMediaAndDownloadInfo koloMediaAndDownloadInfo) {
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).id.equals(koloMediaAndDownloadInfo.id)) {
                // ListView only has child views for the visible rows, so the adapter index is
                // turned into a child index. For example, with the first visible position at 10,
                // item 12 maps to child 2, and a negative result means the row is above the
                // screen.
                int positionToDisplayAt = (i - getItemsView().getFirstVisiblePosition());
                if (positionToDisplayAt >= 0 && positionToDisplayAt <=
                        getItemsView().getLastVisiblePosition()) {
                    // getChildAt returns null for an index with no child, and the null check
                    // covers that case.
                    View v = getItemsView().getChildAt(positionToDisplayAt);
                    if (v != null) {
                        // In this branch the share indicator gets OTHER, while the main indicator
                        // gets the status from the broadcast.
                        DownloadStatus documentDownloadStatus = DownloadStatus.OTHER;
                        updateDownloadIndicators(koloMediaAndDownloadInfo.downloadInfo.status,
                                documentDownloadStatus, v);
                    }
                }
            } else if (ThreeGPUtils.getRefId(mediaList.get(i)).equals(koloMediaAndDownloadInfo.id)) {
                // Row i's own indicator; an off-screen row has no child view.
                View v = getItemsView().getChildAt(i - getItemsView().getFirstVisiblePosition());
                if (v != null) {
                    ThreeGPUtils.updateDownloadIndicator(koloMediaAndDownloadInfo.downloadInfo.status,
                            (ImageView) v.findViewById(R.id.download_share_indicator));
                }
            }
        }
    }


    /**
     * The main indicator is set by the local status mapping, and the share indicator is set
     * through ThreeGPUtils with the second status.
     */
    public void updateDownloadIndicators(DownloadStatus downloadStatus,
                                         DownloadStatus documentDownloadStatus,
                                         View v) {
        ImageView imgDownloadIndicator = (ImageView) v.findViewById(R.id.download_indicator);
        ImageView imgDownloadShareIndicator =
                (ImageView) v.findViewById(R.id.download_share_indicator);
        updateDownloadIndicator(downloadStatus, imgDownloadIndicator);
        ThreeGPUtils.updateDownloadIndicator(documentDownloadStatus, imgDownloadShareIndicator);
    }

    /**
     * NOT_QUEUED and OTHER hide the icon. Downloading or queued shows the queued icon, fully
     * downloaded shows success, and an error shows failed. Any other status, including null, is
     * logged and leaves the icon as it was. A null view makes this a no-op.
     */
    private void updateDownloadIndicator(DownloadStatus downloadStatus, ImageView imgDownloadIndicator) {
        if (imgDownloadIndicator == null) {
            return;
        }

        if (downloadStatus != DownloadStatus.STATUS_NOT_QUEUED &&
                downloadStatus != DownloadStatus.OTHER) {

            if (downloadStatus == DownloadStatus.STATUS_DOWNLOADING ||
                    downloadStatus == DownloadStatus.STATUS_QUEUED) {
                imgDownloadIndicator.setVisibility(View.VISIBLE);
                imgDownloadIndicator.setImageResource
                        (R.drawable.download_indicator_queued);

            } else if (downloadStatus == DownloadStatus.STATUS_FULLY_DOWNLOADED) {
                imgDownloadIndicator.setImageResource
                        (R.drawable.download_indicator_success);
                imgDownloadIndicator.setVisibility(View.VISIBLE);

            } else if (downloadStatus == DownloadStatus.STATUS_ERROR_DOWNLOADING) {
                imgDownloadIndicator.setImageResource
                        (R.drawable.download_indicator_failed);
                imgDownloadIndicator.setVisibility(View.VISIBLE);

            } else {
                Log.e("Kolo", "Unknown Status " + downloadStatus);
            }
        } else {
            imgDownloadIndicator.setVisibility(View.GONE);
        }
    }


    protected void registerReceivers() {
        // Without an activity nothing is registered and the flag stays false, so a later call can
        // still register.
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        if (!mIsUpdateReceiverRegistered) {
            mUpdateReceiver = new MediaFragmentDownloadUpdateReceiver();

            // Only in-process broadcasts with exactly this action reach the receiver, because it
            // is registered through LocalBroadcastManager.
            IntentFilter iFilter = new IntentFilter("org.elretia.kololibrary.DOWNLOAD_UPDATE_PROGRESS");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(act);
            localBroadcastManager.registerReceiver (mUpdateReceiver, iFilter);
            mIsUpdateReceiverRegistered = true;
        }
    }


    protected void unregisterReceivers() {
        // If the fragment is already detached, nothing is unregistered and the flag stays set.
        // Call this while the activity is still attached.
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        if (mIsUpdateReceiverRegistered) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(act);
            localBroadcastManager.unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
            mIsUpdateReceiverRegistered = false;
        }
    }

    /**
     * Subclasses supply getItem and getCount. getView then builds and binds a row for each audio,
     * video, HTML or document item.
     */
    protected abstract class MediaAdapter extends BaseAdapter {

        public boolean isEditing;

        public abstract KoloMedia getItem(int position);

        public abstract int getCount();

        @Override
        public long getItemId(int position) {
            // Because the id is the position, an item's id changes when items before it are added,
            // removed or moved.
            return position;
        }

        /**
         * Only video items are changed. The row must already carry a VideoHolder tag from
         * makeHolder, because the cast and the field access rely on it.
         */
        public void setDownloadIndicator(View v, int position, int downloadIndicatorImageID) {
            if(getItem(position).mediaType == KoloMedia.TYPE_VIDEO) {
                VideoHolder holder = (VideoHolder) v.getTag();
                holder.imgDownloadIndicator.setImageResource(downloadIndicatorImageID);
            }
        }

		private void viewProgressBarOrDeleteButton(View v, int position) {
			// Rows without a delete holder return here, before the database is queried. Otherwise
			// the holder is visible only when DBContent reports the item fully downloaded.
			final View buttonDeleteHolder = v.findViewById(R.id.button_delete_holder);
            if (buttonDeleteHolder == null) {
                return;
            }
			
				DownloadStatus statuscode = DBContent.getInstance().getDownloadStatusByRefId(getActivity(), getItem(position).id);
				if (statuscode == DownloadStatus.STATUS_FULLY_DOWNLOADED) {
					buttonDeleteHolder.setVisibility(View.VISIBLE);
				}
				else buttonDeleteHolder.setVisibility(View.GONE);
		}
		
		private void DisplayNameAndLanguage(View v, int position) {				
			// The views are looked up by id rather than through the holder. Both TextViews must
			// exist in the row layout, since neither is null-checked.
			final TextView textName = (TextView)v.findViewById(R.id.download_name);
			textName.setText (getItem(position).name);
			final TextView textLanguage = (TextView)v.findViewById(R.id.download_language);
			textLanguage.setText (getItem(position).languageName);
		}

        /**
         * Sets whether or not the given view is visible
         */
        protected void setVisibility(View v, boolean isVisible) {
            // GONE rather than INVISIBLE, so a hidden view also gives up its space in the row.
            v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        /**
         * Sets whether or not deleted is visible on the selected item
         */
        protected void setDeleteVisibility(View v, boolean isVisible) {
            setVisibility(v.findViewById(R.id.button_delete_holder), isVisible);
        }

        /**
         * Sets whether or not drag handle is visible on the selected item
         */
        protected void setDragHandleVisibility(View v, boolean isVisible) {
            setVisibility(v.findViewById(R.id.drag_handle_holder), isVisible);
        }

        void setPlayButton(final View rowView, final int position) {
            // Rows without a play button are skipped. Each bind replaces the listener, so a
            // recycled row plays the item at its new position, paired with retrievedLanguage while
            // selectedLanguage is passed separately.
            final ImageButton playButton = (ImageButton)rowView.findViewById(R.id.play_button);
            if (playButton != null) {
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KoloMediaAndLanguage mediaAndLanguage = getItemWithLanguage(position);
                        VideoUtils.openVideoOrShowAdditionalLanguages(getActivity(),
                                VideoUtils.Action.PLAY, selectedLanguage, mediaAndLanguage, rowView);
                    }
                });
            }
        }

        /**
         * A holder is built only when the tag is missing or belongs to another type, so a recycled
         * row of the same type reuses its lookups. Video and HTML share VideoHolder, and unknown
         * types leave the tag unchanged.
         */
        private void makeHolder(View v, int mediaType) {
            switch (mediaType) {
                case KoloMedia.TYPE_AUDIO:
                    if (v.getTag() == null || !(v.getTag() instanceof AudioHolder)) {
                        AudioHolder audioHolder = new AudioHolder();
                        audioHolder.textName = (TextView) v.findViewById(R.id.download_name);
                        audioHolder.textLanguage = (TextView) v.findViewById(R.id.download_language);
                        audioHolder.imgMediaType = (ImageView) v.findViewById(R.id.media_type_icon);
                        v.setTag(audioHolder);
                    }
                    break;
                case KoloMedia.TYPE_VIDEO:
                case KoloMedia.TYPE_HTML:
                    if (v.getTag() == null || !(v.getTag() instanceof VideoHolder)) {
                        VideoHolder videoHolder = new VideoHolder();
                        videoHolder.textTitle = (TextView) v.findViewById(R.id.film_title);
                        videoHolder.textLanguage = (TextView) v.findViewById(R.id.film_language);
                        videoHolder.imgVideoStill = (ImageView) v.findViewById(R.id.video_still);
                        videoHolder.imgDownloadIndicator = (ImageView) v.findViewById(R.id.download_indicator);
                        videoHolder.imgDownloadShareIndicator = (ImageView) v.findViewById(R.id.download_share_indicator);
                        v.setTag(videoHolder);
                    }
                    break;
                case KoloMedia.TYPE_DOCUMENT:
                    if (v.getTag() == null || !(v.getTag() instanceof DocumentHolder)) {
                        DocumentHolder documentHolder = new DocumentHolder();
                        documentHolder.textTitle = (TextView) v.findViewById(R.id.film_title);
                        documentHolder.textLanguage = (TextView) v.findViewById(R.id.film_language);
                        documentHolder.imgVideoStill = (ImageView) v.findViewById(R.id.video_still);

                        documentHolder.imgDownloadIndicator =
                                (ImageView) v.findViewById(R.id.download_indicator);
                        documentHolder.imgDownloadShareIndicator =
                                (ImageView) v.findViewById(R.id.download_share_indicator);
                        v.setTag(documentHolder);
                    }
                    break;
                default:
                    Log.e("MediaFragment","Unhandled case in makeHolder: " + mediaType);
            }
        }

        private KoloMediaAndLanguage getItemWithLanguage(int position) {
            final KoloMedia item = getItem(position);
            // The item is paired with retrievedLanguage, not selectedLanguage.
            return new KoloMediaAndLanguage(item, retrievedLanguage);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            LayoutInflater vi = getActivity()
                    .getLayoutInflater();

            // A new row is inflated only when the recycled view is null or holds another type's
            // holder. For example, a recycled row tagged with a VideoHolder shown for an audio
            // item is replaced by audio_list_item. If inflation fails, the exception is printed
            // and v stays as it was.
            if ((v == null || !(v.getTag() instanceof AudioHolder)) && getItem(position).mediaType == KoloMedia.TYPE_AUDIO) {
                try {
                    v = vi.inflate(R.layout.audio_list_item, parent, false);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else if ((v == null || !(v.getTag() instanceof VideoHolder))
                        && (getItem(position).mediaType == KoloMedia.TYPE_VIDEO || getItem(position).mediaType == KoloMedia.TYPE_HTML)) {
                try {
                    v = vi.inflate(R.layout.video_list_item, parent, false);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else if ((v == null || !(v.getTag() instanceof DocumentHolder))
                        && getItem(position).mediaType == KoloMedia.TYPE_DOCUMENT) {
                try {
                    v = vi.inflate(R.layout.document_list_item, parent, false);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // makeHolder must run before any of the getTag casts below, because a freshly inflated
            // row has no tag yet.
            KoloMedia media = getItem(position);
            makeHolder(v, media.mediaType);

            if(media.mediaType == KoloMedia.TYPE_AUDIO) {
                AudioHolder holder = (AudioHolder) v.getTag();
                holder.textName.setText(media.name);
                holder.textLanguage.setText(media.languageName);
                // The audio row's delete holder shows only when the item is fully downloaded.
                viewProgressBarOrDeleteButton(v, position);
                DisplayNameAndLanguage(v, position);

            } else if(media.mediaType == KoloMedia.TYPE_VIDEO || media.mediaType == KoloMedia.TYPE_HTML) {
                VideoHolder videoHolder = (VideoHolder) v.getTag();

                final String thumbnail_url = media.thumbnailUrl;

                videoHolder.textTitle.setText(getItem(position).name);
                setPlayButton(v, position);

                // info.status is read without a null check, so DBContent must return info for
                // every video or HTML id. The document status from ThreeGPUtils drives the share
                // indicator.
                DownloadInfo info = DBContent.getInstance().getDownloadInfoByRefId(getActivity(),
                        media.id);
                DownloadStatus documentDownloadStatus =
                        ThreeGPUtils.getDownloadStatus(getActivity(), getItem(position));
                updateDownloadIndicators(info.status, documentDownloadStatus, v);
                try {
                    // If the thumbnail is cached, it is shown, and a null bitmap leaves the
                    // previous image, which may come from a recycled row. If not, the placeholder
                    // is shown now and a new thread is started for every bind that finds it
                    // uncached.
                    if (GlobalResources.isImageCached(thumbnail_url, true, getActivity())) {
                        Bitmap img = GlobalResources.getCachedImage(thumbnail_url, true, getActivity());
                        if (img != null) {
                            videoHolder.imgVideoStill.setImageBitmap(img);
                        }
                    } else {
                        videoHolder.imgVideoStill.setImageResource(R.drawable.bg_image_placeholder);
                        // Cache the thumbnail and refresh the list once it's loaded
                        Thread thumbnailCacher = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // A detached fragment skips caching. Any caching exception is
                                    // printed and no UPDATE_LIST is sent, so the placeholder
                                    // remains.
                                    Activity act = getActivity();
                                    if(act == null) return;
                                    GlobalResources.cacheImage(thumbnail_url, true, act);
                                    Message msg = Message.obtain();
                                    msg.what = UPDATE_LIST;
                                    mHandler.sendMessage(msg);
                                } catch (MalformedURLException me) {
                                    me.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thumbnailCacher.start();
                    }

                    // The language text is set inside the same try, so an exception from the cache
                    // lookup also leaves it unset.
                    videoHolder.textLanguage.setText(getItem(position).languageName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if(media.mediaType == KoloMedia.TYPE_DOCUMENT) {
                // Document rows follow the video path but use DocumentHolder. Their download info
                // is looked up the same way, and info.status is likewise read unchecked.
                DocumentHolder documentHolder = (DocumentHolder) v.getTag();

                final String thumbnail_url = media.thumbnailUrl;

                documentHolder.textTitle.setText(getItem(position).name);
                setPlayButton(v, position);

                DownloadInfo info = DBContent.getInstance().getDownloadInfoByRefId(getActivity(),
                        media.id);
                DownloadStatus documentDownloadStatus =
                        ThreeGPUtils.getDownloadStatus(getActivity(), getItem(position));
                updateDownloadIndicators(info.status, documentDownloadStatus, v);
                try {
                    if (GlobalResources.isImageCached(thumbnail_url, true, getActivity())) {
                        Bitmap img = GlobalResources.getCachedImage(thumbnail_url, true, getActivity());
                        if (img != null) {
                            documentHolder.imgVideoStill.setImageBitmap(img);
                        }
                    } else {
                        documentHolder.imgVideoStill.setImageResource(R.drawable.bg_image_placeholder);
                        // Cache the thumbnail and refresh the list once it's loaded
                        Thread thumbnailCacher = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Activity act = getActivity();
                                    if(act == null) return;
                                    GlobalResources.cacheImage(thumbnail_url, true, act);
                                    Message msg = Message.obtain();
                                    msg.what = UPDATE_LIST;
                                    mHandler.sendMessage(msg);
                                } catch (MalformedURLException me) {
                                    me.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thumbnailCacher.start();
                    }

                    documentHolder.textLanguage.setText(getItem(position).languageName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                Log.e("MediaFragment","Unhandled MediaType in getView: " + media.mediaType);
            }

            if (v != null) {
                // Every non-null row gets a listener for its current position, which replaces the
                // one from any earlier bind.
                v.setOnClickListener(rowOnClick(position));
            } else {
                Log.e("MediaFragment", "row is null");
            }

            return v;
        }
    }


    // for list items
    class VideoHolder {
        /**
         * Filled by makeHolder for both video and HTML rows.
         */
        TextView textTitle;
        TextView textLanguage;
        ImageView imgDownloadIndicator;
        ImageView imgDownloadShareIndicator;
        ImageView imgVideoStill;
    }

    // for list items
    class DocumentHolder {
        TextView textTitle;
        TextView textLanguage;
        ImageView imgDownloadIndicator;
        ImageView imgDownloadShareIndicator;
        ImageView imgVideoStill;
    }


    // for list items
    class AudioHolder {
        TextView textName;
        TextView textLanguage;
        ImageView imgMediaType;
    }


    @Override
    public String getTrackerScreenTitle() {
        // Every subclass returns this same title unless it overrides the method.
        return "Media selection";
    }
}
