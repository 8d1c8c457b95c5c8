/*
 * Runs queued media downloads as a background service that keeps a persisted task list, starts at
 * most one download at a time unless paused, and reports progress to the app through local
 * broadcasts. Callers use the static helpers, each of which sends an intent to the service;
 * onStartCommand posts its handling to a main-thread Handler, which dispatches to queue, cancel,
 * delete, pause, resume or update handlers. updateQueue is the central step: it removes finished
 * tasks, starts pending ones up to the cap, shows or hides the ongoing notification, and
 * reschedules itself every second while anything runs. The task list is stored as JSON under
 * "download_tasks" and the pause flag under "download_pause", both in the same preferences file.
 * The handlers, updateQueue and the progress callback share one lock on the service instance.
 */
package org.elretia.kololibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.gartatix.common.download.DownloadClient;
import com.gartatix.common.download.DownloadInfo;
import com.gartatix.common.download.DownloadStatus;
import com.gartatix.common.download.DownloadStatusProgressCallback;
import com.gartatix.common.exception.DownloadCanceledException;
import com.gartatix.common.exception.OutOfSpaceException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.elretia.kololibrary.configuration.KoloMedia;

public class DownloadService extends Service {
	/**
	 * Pause before each retry attempt in doInBackground; it is not slept before the first attempt.
	 */
	private static final int ERROR_DELAY_MS = 100;
	/**
	 * With 3, downloadFile is called at most three times per run, and only the first retry
	 * (retryCount 1) sends a retry broadcast.
	 */
	private static final int MAXIMUM_NUMBER_OF_RETRIES = 3;
	private static final int MAX_DOWNLOADS = 1;
	/**
	 * Running-task cap read by updateQueue; setPausedStatus sets it to 0 when paused and to
	 * MAX_DOWNLOADS otherwise, and getPausedStatus derives the pause flag from it.
	 */
	private int maximumDownloads = MAX_DOWNLOADS;
	private Handler handler = new Handler();
	private SharedPreferences mSettings = null;
	/**
	 * Loaded once in onCreate; saved on each queue, on each removal in updateQueue, and in
	 * onDestroy.
	 */
	private DownloadTasks mDownloadTasks = null;
	/**
	 * One-shot timer for the one-second recheck; each updateQueue run cancels it and may create a
	 * new one.
	 */
	private Timer mQueueTimer = null;

	@Override
	public void onCreate() {
		super.onCreate();

		mSettings = getSharedPreferences("kolo_africa_preferences", Context.MODE_PRIVATE);
		// Restores the pause flag first, so maximumDownloads already holds the right cap when the
		// first updateQueue runs.
		retrievePausedStatus();

		if (mDownloadTasks == null) {
			// The temporary list only supplies the preferences for reading; retrieve returns a new
			// list, empty when nothing was saved. Restored tasks are new, unstarted tasks, so the
			// next updateQueue starts them again.
			mDownloadTasks = (new DownloadTasks(this)).retrieve(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownloadTasks != null) {
			// Serialized tasks keep only url, name and refId, so their status and progress are not
			// carried over.
			mDownloadTasks.save();
		}
	}

	@SuppressWarnings("deprecation")
	private void showDownloadNotification() {
		final String tickerText = getString(R.string.downloading_content);
		Notification notification;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder builder  = new Notification.Builder(this, "Download")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setWhen(System.currentTimeMillis())
					.setTicker(tickerText)
					.setContentText(tickerText);

			notification = builder.build();
		}
		else {
			notification = new Notification(
					android.R.drawable.stat_sys_download, tickerText,
					System.currentTimeMillis());
		}

		Intent notificationIntent = new Intent(this, KoloMainActivity.class);
		// Tapping the notification opens the main activity, clearing activities above it in its
		// task.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notification.contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		// The custom layout replaces the standard content view built from the ticker text.
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification);
		// An ongoing notification cannot be swiped away; it stays until
		// destroyDownloadNotification cancels the same id.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(282, notification);
	}

	private void destroyDownloadNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(282);
	}

	private Intent createProgressUpdateIntentByRefId(String ref_id,
			int pProgressInPercent, DownloadStatus status) {
		// Loads the stored download info and overwrites its status and refId with the values being
		// reported.
		final DownloadInfo downloadInfo = DBContent.getInstance()
				.getDownloadInfoByRefId(this, ref_id);
		downloadInfo.status = status;
		downloadInfo.refId = ref_id;

		KoloMedia media = DBContent.getInstance().getDownloadByRefId(this,
				ref_id);
		// Writing the status back here means every progress broadcast also records that status in
		// the database.
		DBContent.getInstance().setDownloadStatusByRefId(this, ref_id,
				downloadInfo.status);

		final Intent intent = new Intent();
		intent.setAction("org.elretia.kololibrary.DOWNLOAD_UPDATE_PROGRESS");
		intent.putExtra("progress", pProgressInPercent);
		intent.putExtra("download_info", downloadInfo);
		// The pause flag rides on every progress broadcast, so receivers learn it without a
		// separate pause update.
		intent.putExtra("download_pause", getPausedStatus());

		// The media extra is added only for a record with a name, so receivers must cope with its
		// absence.
		if (media != null && media.name != null) {
			intent.putExtra("kolo_media", media);
		}

		return intent;
	}

	private void sendProgressUpdateByRefId(String ref_id,
										   int pProgressInPercent, DownloadStatus status) {
		// A null refId sends nothing here, whereas the one-argument overload treats null as a
		// request for all tasks.
		if (ref_id != null) {
			final Intent intent = createProgressUpdateIntentByRefId(ref_id,
					pProgressInPercent, status);
			sendLocalBroadcast(intent);
		}
	}

	private void sendLocalBroadcast(final Intent intent) {
		LocalBroadcastManager.getInstance(DownloadService.this)
				.sendBroadcast(intent);
	}

	private void sendRetryNotificationByRefId(String ref_id, String name,
			int retryCount) {
		// A retry is reported as still downloading, at 0 percent, plus the retry count extra.
		final Intent intent = createProgressUpdateIntentByRefId(ref_id, 0,
				DownloadStatus.STATUS_DOWNLOADING);

		intent.putExtra("download_retries", retryCount);

		sendLocalBroadcast(intent);
	}

	private Intent prepareFailedNotificationByRefId(String ref_id, String name) {
		// Returns the intent unsent, so the caller can add extras such as insufficient_space
		// before broadcasting it.
		return createProgressUpdateIntentByRefId(ref_id, 100,
				DownloadStatus.STATUS_ERROR_DOWNLOADING);
	}

	synchronized private void queueDownload(String refId, String url, String name) {
		// A null url drops the request silently. No check is made for an existing task with the
		// same refId, so queuing it twice adds two tasks.
		if (url != null && mDownloadTasks != null) {
			// Add a download task to the queue and start it if possible.
			mDownloadTasks.add(new DownloadTask(refId, url, name));
			// Saved before updateQueue runs, so the stored list already holds the new task.
			mDownloadTasks.save();
			updateQueue();
		}
	}

	public static void deleteDownloadByRefId(Context context, String pRefId) {
		if (context != null) {
			final Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("ref_id", pRefId);
			// onStartCommand handles this extra by cancelling any task for the refId first and
			// then deleting the file.
			intent.putExtra("DELETE_DOWNLOAD", true);
			context.startService(intent);
		}
	}

	public boolean deleteDownloadIntentHandlerByRefId(String pRefId) {
		boolean result = false;
		if (pRefId != null) {
			// The file path joins the download directory and the stored filename with no separator
			// between them.
			String downloadPath = GlobalResources.getDownloadPath(this);
			final DBContent.KoloMediaAndDownloadInfoAndFilename info = DBContent
					.getInstance().getDownloadByRefId(getApplicationContext(),
							pRefId);
			if (downloadPath != null && info != null && info.filename != null) {
				final File videoFile = new File(downloadPath + info.filename);

				// Status is reset and broadcast only when the file was actually deleted; a missing
				// file or any null lookup leaves result false.
				if (videoFile.delete()) {
					DBContent.getInstance().setDownloadStatusByRefId(this,
							pRefId, DownloadStatus.STATUS_NOT_QUEUED);
					sendProgressUpdateByRefId(pRefId, 0,
							DownloadStatus.STATUS_NOT_QUEUED);
					result = true;
				}
			}
		}
		return result;
	}

	synchronized private void cancelDownloadIntentHandlerByRefId(String ref_id) {
		if (ref_id != null && mDownloadTasks != null) {
			// Every task with a matching refId is handled, not just the first. Marking it
			// NOT_QUEUED makes finished() true, so the updateQueue call below removes it.
			for (int i = 0; i < mDownloadTasks.size(); i++) {
				DownloadTask task = mDownloadTasks.get(i);
				String task_ref_id = task.getRefId();
				if (task_ref_id != null && task_ref_id.equals(ref_id)) {
					task.setDownloadStatus(DownloadStatus.STATUS_NOT_QUEUED);
					// Passing true asks DownloadClient to stop its notifications as well as the
					// transfer.
					task.cancelDownload(true);
				}
			}
			// Status is reset and broadcast even when no task matched, so this also clears a refId
			// that is not in the queue.
			DBContent.getInstance().setDownloadStatusByRefId(this, ref_id,
					DownloadStatus.STATUS_NOT_QUEUED);
			sendProgressUpdateByRefId(ref_id, 0,
					DownloadStatus.STATUS_NOT_QUEUED);
			// Removes the cancelled tasks and may start the next pending one, because a slot is
			// now free.
			updateQueue();
		}

		// Once the queue is empty, the pause flag is cleared, so a later download does not start
		// out paused.
		if (mDownloadTasks.size() == 0) {
			setPausedStatus(false);
			destroyDownloadNotification();
		}

		sendPauseUpdate();
	}

	public static void cancelDownloadByRefId(Context context, String pRefId) {
		if (context != null) {
			final Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("ref_id", pRefId);
			intent.putExtra("cancel_download", true);
			context.startService(intent);
		}
	}

	private void setPausedStatus(boolean isPaused) {
		// Example: a pause sets the cap to 0, so in updateQueue 0 minus any running count clamps
		// to 0 and nothing new starts. A resume sets it to 1.
		if (isPaused) {
			maximumDownloads = 0;
		} else {
			maximumDownloads = MAX_DOWNLOADS;
		}

		final SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("download_pause", isPaused);
		// commit writes synchronously, so the flag is stored before the broadcasts that follow.
		editor.commit();
	}

	private boolean getPausedStatus() {
		return (maximumDownloads == 0);
	}

	private void retrievePausedStatus() {
		// The default of false means a first launch is not paused.
		setPausedStatus(mSettings.getBoolean("download_pause", false));
	}

	synchronized private void pauseDownloadingInternal() {
		setPausedStatus(true);
		// Only the first RUNNING task is handled, because of the break below. Tasks that are not
		// running stay PENDING and are held back by the zero cap.
		for (DownloadTask task : mDownloadTasks) {
			String url = task.getUrl();
			if (task.getStatus() != AsyncTask.Status.RUNNING) {
				continue;
			}

			// NOT_QUEUED makes finished() true, so updateQueue drops the old task from the list.
			task.setDownloadStatus(DownloadStatus.STATUS_NOT_QUEUED);
			// Silences both ProgressCallback and the final report in doInBackground, which both
			// check mNotifyProgress.
			task.setNotifyProgress(false);
			// Because the task is RUNNING, cancelDownload keeps the partial file.
			task.cancelDownload(false);

			// Re-add the paused download as queued at the head of the list
			// so it is picked up again on resume.
			DownloadTask newTask = new DownloadTask(task);
			// A copy is needed because an AsyncTask instance runs only once. QUEUED is not a
			// finished status, and the copy sits at index 0, so on resume updateQueue polls it
			// first.
			newTask.setDownloadStatus(DownloadStatus.STATUS_QUEUED);
			// Changing the list inside the for-each works only because the loop breaks right
			// after, before the iterator is used again.
			mDownloadTasks.add(0, newTask);
			// The copy is PENDING, so forceUpdate sends 0 percent with QUEUED for it.
			sendProgressUpdateByRefId(newTask.getRefId());
			break;
		}

		// The cap is now 0, so this removes the cancelled original without starting anything. The
		// recheck timer keeps going while the old thread still counts as RUNNING.
		updateQueue();
		sendPauseUpdate();
	}

	/**
	 * Restores the cap to MAX_DOWNLOADS, so updateQueue starts the first pending task, which is
	 * the paused copy if there is one.
	 */
	private void resumeDownloadingInternal() {
		setPausedStatus(false);
		updateQueue();
		sendPauseUpdate();
	}

	/**
	 * Synchronized because this is entered from the main thread, timer threads and the threads
	 * started in onPostExecute; the main thread's queue, cancel, pause and progress handlers hold
	 * the same lock while they read or change the list.
	 */
	synchronized private void updateQueue() {
		// This run replaces the pending recheck, so only one timer and one chain of rechecks exist.
		if (mQueueTimer != null) {
			// Cancelling the timer stops the pending recheck; a recheck thread already started
			// just waits for this lock.
			mQueueTimer.cancel();
		}
		// With no tasks, no timer is scheduled, so the recheck chain ends here.
		if (mDownloadTasks == null || mDownloadTasks.isEmpty()) {
			destroyDownloadNotification();
			return;
		}

		// Run through queue, clear up finished tasks and start the first
		// pending.
		int downloadCount = 0;
		// Descending order keeps lower indices valid during removal. Example: in [A,B,C,D] with 1
		// and 3 finished, removing 3 then 1 leaves [A,C]; ascending order would remove B, then
		// find 3 out of range and keep D.
		TreeSet<Integer> toDelete = new TreeSet<Integer>(
				Collections.reverseOrder());
		Queue<Integer> toExecute = new LinkedList<Integer>();

		// finished() is checked first, so a task with a terminal status is removed whatever its
		// AsyncTask state. A task that is AsyncTask-FINISHED without a terminal status falls into
		// no group and stays in the list.
		for (int i = 0; i < mDownloadTasks.size(); i++) {
			DownloadTask task = mDownloadTasks.get(i);
			AsyncTask.Status status = task.getStatus();

			if (task.finished()) {
				toDelete.add(i);
			} else if (status == AsyncTask.Status.PENDING) {
				toExecute.add(i);
			} else if (status == AsyncTask.Status.RUNNING) {
				++downloadCount;
			}
		}
		// Example: with cap 1 and one running, 0 slots are free; when paused with one still
		// running, 0 - 1 = -1 is clamped to 0.
		int maximumDownloadsAtOnce = maximumDownloads - downloadCount;
		if (maximumDownloadsAtOnce < 0) {
			maximumDownloadsAtOnce = 0;
		}

		Integer element;
		while (maximumDownloadsAtOnce > 0
				&& (element = toExecute.poll()) != null) {
			// Indices are still valid here because removals happen only after this loop.
			GlobalResources.execute(mDownloadTasks.get(element));
			maximumDownloadsAtOnce--;
			downloadCount++;
		}

		// Send out information that we have newly pending items.
		for (Integer index : toExecute) {
			DownloadTask newTask = mDownloadTasks.get(index);
			if (newTask.getUrl() != null) {
				sendProgressUpdateByRefId(newTask.getRefId());
				sendProgressUpdateByRefId(newTask.getRefId(), 0,
						DownloadStatus.STATUS_QUEUED);
			}
		}

		// Clean up tasks that have finished.
		for (Integer i : toDelete) {
			// The guard skips an index already past the end. The list is saved after each removal.
			if (i < mDownloadTasks.size()) {
				mDownloadTasks.remove((int) i);
				mDownloadTasks.save();
			}
		}

		// If we have downloads, run again in a second to confirm we are really
		// finished, otherwise we can destroy the progress bar.
		if (downloadCount > 0) {
			showDownloadNotification();
			mQueueTimer = new Timer();
			// The timer fires once, after 1000 ms, on its own thread; each recheck schedules the
			// next, forming the loop that runs while any download runs.
			mQueueTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Launch in a thread otherwise this runs on the UI thread,
					// which causes problems.
					new Thread(new Runnable() {
						@Override
						public void run() {
							updateQueue();
						}
					}).start();
				}
			}, 1000);
		} else {
			// With nothing running, for example when paused or when only pending tasks remain, the
			// notification is removed.
			destroyDownloadNotification();
		}
	}

	/**
	 * A null refId forces an update from every task that has not finished; a given refId stops at
	 * the first matching task. Only a specific refId falls back to the database when no live task
	 * matches.
	 */
	synchronized private void sendProgressUpdateByRefId(String ref_id) {
		boolean sentUpdate = false;
		if (mDownloadTasks != null) {
			for (DownloadTask task : mDownloadTasks) {
				if (task.getStatus() != AsyncTask.Status.FINISHED) {
					String task_ref_id = task.getRefId();
					if (ref_id == null
							|| (task_ref_id != null && task_ref_id
									.equals(ref_id))) {
						task.forceUpdate();
						sentUpdate = true;

						// Break out of the loop if we have a valid ref_id
						// because we can have only one.
						if (ref_id != null) {
							break;
						}
					}
				}
			}
		}

		// If one wasn't found and we have an actual request for an update,
		// lookup from the database an independent update.
		if (ref_id != null && !sentUpdate) {
			// The fallback reports 100 for a fully downloaded item and -1 for any other status,
			// for example an error.
			final DownloadInfo downloadInfo = DBContent.getInstance()
					.getDownloadInfoByRefId(this, ref_id);
			DownloadStatus status = downloadInfo.status;
			if (ref_id != null && status != null) {
				sendProgressUpdateByRefId(ref_id,
						(status == DownloadStatus.STATUS_FULLY_DOWNLOADED ? 100
								: -1), status);
			} else {
				Log.w("KoloLibrary", "Couldn't get download status for "
						+ ref_id);
			}
		}
	}

	private void sendPauseUpdate() {
		// Carries only the pause flag, derived from the current cap.
		final Intent intent = new Intent();
		intent.setAction("org.elretia.kololibrary.DOWNLOAD_PAUSED_STATUS");
		intent.putExtra("download_pause", getPausedStatus());
		sendLocalBroadcast(intent);
	}

	/**
	 * An ArrayList that loads and saves itself as one JSON string. It takes no lock of its own;
	 * callers in the service hold the service lock.
	 */
	class DownloadTasks extends ArrayList<DownloadTask> {
		SharedPreferences settings = null;
		/**
		 * Replaced in construct by a Gson instance that has DownloadTaskAdapter registered.
		 */
		Gson gson = new Gson();

		public DownloadTasks(Context context) {
			super();
			construct(context);
		}

		public DownloadTasks(Context context,
				Collection<? extends DownloadTask> collection) {
			super(collection);
			construct(context);
		}

		/**
		 * Because of the adapter, only url, name and refId round-trip; status, client and callback
		 * are never stored.
		 */
		private void construct(Context context) {
			final GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeAdapter(DownloadTask.class,
					new DownloadTaskAdapter());
			gson = gsonb.create();

			this.settings = context.getSharedPreferences(
					"kolo_africa_preferences", Context.MODE_PRIVATE);
		}

		/**
		 * The receiving list is left unchanged and a new list is returned, which is why onCreate
		 * assigns the result.
		 */
		public DownloadTasks retrieve(Context context) {
			String tasks = settings.getString("download_tasks", "");
			DownloadTasks tasksObj = null;
			if (tasks.length() > 0) {
				Type type = new TypeToken<DownloadTasks>() {
				}.getType();
				ArrayList<DownloadTask> taskList = gson
						.fromJson(tasks, type);
				// Copying through this constructor gives the new list its preferences and the
				// adapter-equipped Gson.
				tasksObj = new DownloadTasks(context, taskList);
			}
			if (tasksObj == null) {
				tasksObj = new DownloadTasks(context);
			}
			return tasksObj;
		}

		public void save() {
			Type type = new TypeToken<DownloadTasks>() {
			}.getType();
			// The whole list is rewritten on each save.
			String tasks = gson.toJson(this, type);

			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("download_tasks", tasks);
			editor.commit();
		}
	}

	// Custom Json Adapter Class
	private class DownloadTaskAdapter implements
			JsonDeserializer<DownloadTask>, JsonSerializer<DownloadTask> {

		/**
		 * The title is stored under the key "name", matching the key deserialize reads.
		 */
		@Override
		public JsonElement serialize(DownloadTask task,
				java.lang.reflect.Type typeOfSrc,
				JsonSerializationContext context) {
			final JsonObject obj = new JsonObject();
			obj.addProperty("url", task.mUrl);
			obj.addProperty("name", task.mTitle);
			obj.addProperty("refId", task.mRefId);
			return obj;
		}

		/**
		 * Any missing key becomes null. The rebuilt task is unstarted, has notify on, and has no
		 * status.
		 */
		@Override
		public DownloadTask deserialize(JsonElement element,
				java.lang.reflect.Type typeOfT,
				JsonDeserializationContext context)
				throws JsonParseException {
			final JsonObject obj = element.getAsJsonObject();
			final String url = obj.has("url") ? obj.get("url").getAsString()
					: null;
			final String name = obj.has("name") ? obj.get("name").getAsString()
					: null;
			final String refId = obj.has("refId") ? obj.get("refId")
					.getAsString() : null;
			return new DownloadTask(refId, url, name);
		}
	}

	/**
	 * One download run. mStatus is the app-level download status and is separate from
	 * AsyncTask.Status; updateQueue reads both.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

		private String mUrl, mTitle, mRefId;
		/**
		 * A new client is created for each attempt; cancelDownload goes through the current one.
		 */
		private DownloadClient mDownloadClient;
		/**
		 * Null until doInBackground sets it, so a queued task's finished() is false.
		 */
		private DownloadStatus mStatus;
		/**
		 * Exists only while doInBackground runs; forceUpdate sets its flag only when it is
		 * non-null.
		 */
		private ProgressCallback mCallback;
		/**
		 * Gate for both callback reports and the final report; pause turns it off.
		 */
		private boolean mNotifyProgress;

		private class ProgressCallback extends DownloadStatusProgressCallback {
			/**
			 * The refId that the callback reports under; a null refId sends nothing.
			 */
			String refId;

			ProgressCallback(String refId) {
				super();
				this.refId = refId;
			}

			@Override
			public void run() {
				// A task cancelled by a pause stays silent, like its own final report. The pause holds
				// the service too, so a report already under way lands before its copy's queued status.
				synchronized (DownloadService.this) {
					// Progress and status come from the callback's own getProgressInPercent and
					// getStatus.
					if (this.refId != null && mNotifyProgress) {
						sendProgressUpdateByRefId(this.refId,
								getProgressInPercent(), getStatus());
					}
				}
			}
		}

		public DownloadTask(String refId, String url, String title) {
			mRefId = refId;
			mUrl = url;
			mTitle = title;
			// New tasks report progress by default, and their status starts out null.
			setNotifyProgress(true);
		}

		public DownloadTask(DownloadTask copy) {
			this.mRefId = copy.mRefId;
			this.mUrl = copy.mUrl;
			this.mTitle = copy.mTitle;
			// Copies only the identity fields, so the copy is a fresh AsyncTask and notify is on
			// again even though the original was silenced.
			setNotifyProgress(true);
		}

		public void setDownloadStatus(DownloadStatus status) {
			mStatus = status;
		}

		public DownloadStatus getDownloadStatus() {
			return mStatus;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				boolean mediaFileDownloaded = false;
				boolean insufficientSpaceError = false;
				int retryCount = 0;
				int progress = -1;

				final String downloadPath = GlobalResources
						.getDownloadPath(DownloadService.this);
				// Such a task ends in error, so that finished() lets updateQueue drop it.
				if (downloadPath == null || (!((mRefId != null) & (mUrl != null)))) {
					mStatus = DownloadStatus.STATUS_ERROR_DOWNLOADING;
					return true;
				}

				// A callback is created per run and cleared in the finally block.
				mCallback = new ProgressCallback(mRefId);
				mStatus = DownloadStatus.STATUS_DOWNLOADING;
				try {
					// Example: the first attempt returns false and the second true. Before the
					// second attempt one retry broadcast is sent with count 1; the loop ends with
					// retryCount 2 and progress 100. Three false results end in an error.
					while (!mediaFileDownloaded
							&& retryCount < MAXIMUM_NUMBER_OF_RETRIES) {
						if (retryCount > 0) {
							Log.e("Kolo",
									"Error retrieving media from URL \"" + mUrl
											+ "\". Retrying.");
							if (retryCount == 1) {
								sendRetryNotificationByRefId(mRefId, mTitle,
										retryCount);
							}
							// Interrupting this sleep, as cancel(true) can, lands in the empty
							// InterruptedException handler and goes on to the finally block.
							Thread.sleep(ERROR_DELAY_MS);
						}

						mDownloadClient = new DownloadClient();
						// The target filename is derived from the url, the same name
						// cancelDownload deletes.
						mediaFileDownloaded = mDownloadClient.downloadFile(mUrl,
								(downloadPath + Utils.getFilenameFromURL(mUrl)),
								DownloadService.this,
								DBContent.getInstance(),
								mCallback);
						// Set after any attempt returns, so it stays -1 if the first attempt
						// throws, for example when out of space.
						progress = 100;
						retryCount++;
					}
				}
				catch (InterruptedException e) {
				}
				catch (OutOfSpaceException e) {
					// Stop all retry attempts - the user no longer has
					// space
					// to download to.
					Log.e("Kolo",
							"Error out of space downloading image from URL '"
									+ mUrl + "'.");
					mediaFileDownloaded = false;
					insufficientSpaceError = true;
					mStatus = DownloadStatus.STATUS_ERROR_DOWNLOADING;
				}
				catch (DownloadCanceledException e) {
					// Stop all retry attempts - this download was
					// intentionally canceled.
					mediaFileDownloaded = false;
					// NOT_QUEUED sends the finally block into the cancelled branch, which
					// broadcasts no failure.
					mStatus = DownloadStatus.STATUS_NOT_QUEUED;
				}
				finally {
					// Report the final status of the download.
					if (mStatus != DownloadStatus.STATUS_QUEUED) {
						// A QUEUED status skips reporting entirely; NOT_QUEUED, from a cancel or a
						// pause, only logs.
						if (mStatus == DownloadStatus.STATUS_NOT_QUEUED) {
							Log.v("Kolo", "Canceled download URL '" + mUrl + "'.");
						} else if (!mediaFileDownloaded) {
							// Any other status without success becomes an error. The failure
							// broadcast is sent even when mNotifyProgress is off, and it also
							// writes the error status to the database.
							mStatus = DownloadStatus.STATUS_ERROR_DOWNLOADING;

							if (insufficientSpaceError) {
								Intent intent = prepareFailedNotificationByRefId(
										mRefId, mTitle);
								// Lets receivers tell an out-of-space failure apart from other
								// failures.
								intent.putExtra("insufficient_space", true);
								sendLocalBroadcast(intent);
								Log.e("Kolo",
										"Error out of space downloading from URL '"
												+ mUrl + "'.");
							} else {
								Intent intent = prepareFailedNotificationByRefId(
										mRefId, mTitle);
								sendLocalBroadcast(intent);
								Log.e("Kolo",
										"Unable to download from URL '" + mUrl
												+ "'.");
							}

						} else {
							Log.v("Kolo", "Successfully downloaded from URL \""
									+ mUrl + "\".");
							mStatus = DownloadStatus.STATUS_FULLY_DOWNLOADED;
						}

						// A silenced, paused task sends no final report. The progress value is 100
						// after any completed attempt and -1 otherwise.
						if (mNotifyProgress) {
							sendProgressUpdateByRefId(mRefId, progress,
									mStatus);
						}
					}
					// Cleared so forceUpdate no longer sets a flag on a finished run.
					mCallback = null;
				}
			} catch (Exception e) {
				// Any other exception, including one raised while reporting in finally, is only
				// logged, and mStatus stays as it was.
				Log.e("Kolo", "Top Level Exception: DownloadTask: " + e.getMessage());
				e.printStackTrace();
			}

			return true;
		}

		public void setNotifyProgress(boolean notifyProgress) {
			this.mNotifyProgress = notifyProgress;
		}

		public boolean finished() {
			// Only these three statuses count as finished; null, QUEUED and DOWNLOADING do not, so
			// such tasks stay in the list.
			return (mStatus == DownloadStatus.STATUS_NOT_QUEUED
					|| mStatus == DownloadStatus.STATUS_ERROR_DOWNLOADING || mStatus == DownloadStatus.STATUS_FULLY_DOWNLOADED);
		}

		public String getUrl() {
			return mUrl;
		}

		public String getRefId() {
			return mRefId;
		}

		public void cancelDownload(boolean stopNotifications) {
			// The client is null before the first attempt, so a task that has not started skips
			// this call.
			if (mDownloadClient != null) {
				mDownloadClient.cancelDownload(stopNotifications);
			}

			// A task that is not running cannot be writing the file, so its file (named after the
			// URL) is removed. The IOException from a missing file is ignored.
			if (getStatus() != AsyncTask.Status.RUNNING) {
				try {
					FileUtils.forceDelete(new File(GlobalResources
							.getDownloadPath(DownloadService.this), Utils.getFilenameFromURL(mUrl)));
				} catch (IOException exception) {
				}
			}
			// Marks the AsyncTask cancelled and interrupts its thread if it is running.
			cancel(true);
		}

		public void forceUpdate() {
			// For a running task, this only sets the callback's force_update flag. An
			// AsyncTask-FINISHED task reports fully downloaded whatever mStatus holds, and a
			// pending task reports 0 percent QUEUED.
			if (mUrl != null) {
				if (mCallback != null) {
					mCallback.force_update = true;
				}

				if (getStatus() == AsyncTask.Status.FINISHED) {
					sendProgressUpdateByRefId(mRefId, 100,
							DownloadStatus.STATUS_FULLY_DOWNLOADED);
				} else if (getStatus() == AsyncTask.Status.PENDING) {
					sendProgressUpdateByRefId(mRefId, 0,
							DownloadStatus.STATUS_QUEUED);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Launch in a thread otherwise this runs on the UI thread, which
			// causes problems.
			new Thread(new Runnable() {
				@Override
				public void run() {
					updateQueue();
				}
			}).start();
		}
	}

	public static void startAudioDownload(Context context, String pUrl,
			String refId, String pName, String languageName) {
		// pUrl, refId and pName must be non-null; languageName may be null. The database row is
		// written before the service is asked to queue the task.
		if (context != null && pUrl != null && refId != null
				&& pName != null) {

			final DBContent db = DBContent.getInstance();
			db.saveDownload(context, pName, languageName, refId, null,
					pUrl, KoloMedia.TYPE_AUDIO);

			final Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("download_url", pUrl);
			intent.putExtra("name", pName);
			intent.putExtra("ref_id", refId);
			intent.putExtra("queue_download", true);
			context.startService(intent);

			// Book and chapter info is fetched alongside the audio download, keyed by the same
			// refId.
			GlobalResources.execute(new DownloadBookInfoTask(context), new String[] { refId });
		}
	}

	public static void startVideoDownload(Context context, KoloMedia media,
			String pUrl) {
		// Requires media to be downloadable and named; the task's refId is media.id. Unlike audio,
		// no book info is fetched.
		if (context != null && pUrl != null && media != null
				&& media.isDownloadable() && media.name != null) {
			final DBContent db = DBContent.getInstance();
			db.saveDownload(context, media.name, media.languageName, media.id,
					media.thumbnailUrl, pUrl, media.getSessionId(),
					0, media.mediaType);

			final Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("download_url", pUrl);
			intent.putExtra("name", media.name);
			intent.putExtra("ref_id", media.id);
			intent.putExtra("queue_download", true);
			context.startService(intent);
		}
	}

	public static void start3gpDownload(Context context, KoloMedia media) {
		// media must be non-null, since it is used before any check. When the url is null,
		// startAudioDownload does nothing and the second save is skipped too.
		final String url = ThreeGPUtils.getUrl(media);
		final String pName = "3GP - " + media.name;
		startAudioDownload(context, url, ThreeGPUtils.getRefId(media), pName, media.languageName);
		// The 3GP copy is a video: its row takes the media's type, not the audio type.
		if (url != null)
			DBContent.getInstance().saveDownload(context, pName, media.languageName, ThreeGPUtils.getRefId(media), null, url, media.mediaType);
	}

	/*
		Request a progress update and a pause status update for all downloads.
	 */
	public static void requestFullUpdate(Context context) {
		requestUpdateByRefId(context, null, true);
	}

	/*
		Request a progress update for all downloads.
	 */
	public static void requestUpdate(Context context) {
		requestUpdateByRefId(context, null, false);
	}

	/**
	 * Asks for a progress update on one item, without a pause update.
	 */
	public static void requestUpdateByRefId(Context context, String refId) {
		requestUpdateByRefId(context, refId, false);
	}

	/**
	 * A null refId asks for every task. The pause extra is added only when includePauseUpdate is
	 * true.
	 */
	public static void requestUpdateByRefId(Context context, String refId, boolean includePauseUpdate) {
		if (context != null) {
			final Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("request_progress_update", true);
			intent.putExtra("ref_id", refId);
			if (includePauseUpdate) {
				intent.putExtra("request_pause_update", true);
			}
			context.startService(intent);
		}
	}

	/**
	 * onStartCommand runs updateQueue for this extra, which starts any tasks restored from
	 * preferences.
	 */
	public static void initializeDownloadsService(Context context) {
		if (context != null) {
			final Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("initialize_downloads", true);
			context.startService(intent);
		}
	}

	public static void pauseDownloading(Context context) {
		if (context != null) {
			final Intent intent = new Intent(context, DownloadService.class);
			// The same key that onStartCommand checks to run pauseDownloadingInternal.
			intent.putExtra("download_pause", true);
			context.startService(intent);
		}
	}

	public static void resumeDownloading(Context context) {
		if (context != null) {
			final Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("download_resume", true);
			context.startService(intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		super.onStartCommand(intent, flags, startId);
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (intent == null) {
					return;
				}

				final Bundle extras = intent.getExtras();

				// Initialize the downloading procedures.
				if (extras != null) {
					final String url = extras
							.containsKey("download_url") ? extras
							.getString("download_url") : null;
					final String title = extras.containsKey("name") ? extras
							.getString("name") : null;
					final String refId = extras.containsKey("ref_id") ? extras
							.getString("ref_id") : null;
					final String fileName = extras.containsKey("filename") ? extras
							.getString("filename") : null;

					// Initialization and a progress update exclude each other, and initialization
					// wins. The remaining flags are checked in a fixed order, so an intent
					// carrying both resume and pause ends up paused.
					if (extras.containsKey("initialize_downloads")) {
						updateQueue();
					} else if (extras.containsKey("request_progress_update")) {
						// Send out the current progress of the requested downloads.
						sendProgressUpdateByRefId(refId);
					}

					if (extras.containsKey("request_pause_update")) {
						// Handle requests to update the pause status of all downloads.
						sendPauseUpdate();
					}

					if (extras.containsKey("queue_download")) {
						// Handle requests to queue downloads
						queueDownload(refId, url, title);
					}

					if (extras.containsKey("cancel_download")) {
						cancelDownloadIntentHandlerByRefId(refId);
					}

					if (extras.containsKey("DELETE_DOWNLOAD")) {
						// Cancel any running download before deleting the file.
						cancelDownloadIntentHandlerByRefId(refId);
						// The cancel just before this removes the task from the queue and, for a
						// task not running, deletes the url-named file.
						deleteDownloadIntentHandlerByRefId(refId);
					}

					if (extras.containsKey("download_resume")) {
						resumeDownloadingInternal();
					}

					if (extras.containsKey("download_pause")) {
						pauseDownloadingInternal();
					}
				}
			}
		});

		// If we get killed, after returning from here, restart.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	/**
	 * Fetches book and chapter data for a refId in the background and stores it through DBContent.
	 */
	public static class DownloadBookInfoTask extends
			AsyncTask<String, Void, Void> {
		private Context mContext = null;

		public DownloadBookInfoTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(String... params) {
			if (params != null && params.length > 0) {
				final String media_id = params[0];
				downloadBooks(mContext, media_id);
			}
			return null;
		}

		/**
		 * Example: a refId "X_Y_Z" gives dam_id X and book_id Y, and Z is ignored. A refId made
		 * only of underscores splits into an empty array and fetches nothing.
		 */
		protected static void downloadBooks(Context context, String refId) {
			if (context != null && refId != null) {
				final String[] splitValues = refId.split("_");
				if (splitValues != null && splitValues.length > 0) {
					final String damId = splitValues[0];
					String bookId = null;
					if (splitValues.length > 1) {
						bookId = splitValues[1];
					}
					try {
						// The book list is saved only when the response has an "array" that is a
						// JSON array; any other type just skips that save.
						final JSONObject json = RestClient.CallFunction(context,
								RestClient.ApiType.DBT, null, -1,
								true, "library/book", new String[] {
										"dam_id", damId });
						if (json.containsKey("array")) {
							try {
								final JSONArray array = (JSONArray) json
										.get("array");
								DBContent.getInstance().saveBooks(context,
										array);
							} catch (ClassCastException ccex) {
								ccex.printStackTrace();
							}
						}

						// Chapters are fetched only when the refId held a book part.
						if (bookId != null) {
							final JSONObject chapter_json = RestClient.CallFunction(context,
									RestClient.ApiType.DBT, null,
									-1, true,
									"library/chapter",
									new String[] { "dam_id",
											damId, "book_id", bookId });
							if (chapter_json.containsKey("array")) {
								try {
									final JSONArray chapter_array = (JSONArray) chapter_json
											.get("array");
									DBContent.getInstance().saveChapters(
											context, damId, bookId,
											chapter_array);
								} catch (ClassCastException ccex) {
									ccex.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						// An exception in either call ends both fetches and is only printed, so a
						// failed book call also skips the chapters.
						e.printStackTrace();
					}
				}
			}
		}
	}
}
