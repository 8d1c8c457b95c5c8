/*
 * Downloads a URL to a file on disk, resuming a partial file and reporting progress through a
 * DownloadStatusProgressCallback. downloadFile first compares the file's length with the size kept
 * by the DownloadDatabaseInterface, so work that is already finished is skipped. Content,
 * resource, file and asset URIs are copied in one pass, and other URLs are fetched in 1 MB chunks
 * with MediaHttpDownloader. On every chunk a progress listener checks the cancel flag, records the
 * estimated total size and checks free disk space. cancelDownload sets volatile flags that the
 * running download reads.
 */
package com.gartatix.common.download;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.IOUtils;
import com.gartatix.common.CommonConstants;
import com.gartatix.common.Util;
import com.gartatix.common.exception.DownloadCanceledException;
import com.gartatix.common.exception.OutOfSpaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadClient {

	/***
	 * 1MB = 1024*1024. This can be tuned, but changing it has a relation to when onProgress
	 * is called. It will be called after this threshold is hit.
	 */
	private static final int CHUNK_SIZE_IN_BYTES 	= 1024*1024;

	static final Logger 	logger					= LoggerFactory.getLogger(DownloadClient.class);
	/**
	 * Set by cancelDownload; once the cancel is seen, the partial file is deleted only if this is
	 * true. It is reset at the start of each downloadFile call, as is mCancelDownload, so a cancel
	 * issued before a call starts has no effect on that call.
	 */
	private volatile boolean	mDeleteFile;

	/**
	 * Keeps the expected total size of each download, keyed by its full output path. A stored size
	 * equal to the file's length means the download is finished. A stored size above zero with a
	 * non-empty file means a partial download that can be resumed.
	 */
	public interface DownloadDatabaseInterface {
		public void setDownloadSizeByFilename(Context context, String filename, long size);
		public long getDownloadSize(Context context, String filename);
	}

	/**
	 * Created fresh for each HTTP download and read again in the finally block to check whether
	 * the media completed.
	 */
	private MediaHttpDownloader mMediaHttpDownloader		= null;
	private volatile boolean	mCancelDownload				= false;

	/**
	 * Minimum change, in whole percent, before the progress callback runs again.
	 */
	private static final int UPDATE_PERCENT_STEP = 1;

	/**
	 * Joins outputPath and filename into one absolute path and downloads without a progress
	 * callback.
	 */
	public boolean downloadFile( String downloadURL, String filename, File outputPath,
								 Context context, DownloadDatabaseInterface downloadDatabaseInterface)
			throws OutOfSpaceException, DownloadCanceledException {
		return downloadFile(downloadURL,
				new File(outputPath, filename).getAbsolutePath(),
				context, downloadDatabaseInterface, null);
	}

	/**
	 * Downloads a file from the network and saves it to disk.
	 *
	 * @param downloadURL website to download
	 * @param downloadPath output location
	 * @return Returns true if the file has been completely downloaded. Otherwise returns false.
	 * @throws OutOfSpaceException This is thrown if the download size is greater than the free space available on disk.
	 * @throws DownloadCanceledException This is generated when a user cancels the download.
	 */
	public boolean downloadFile( String downloadURL, String downloadPath,
								 Context context, DownloadDatabaseInterface downloadDatabaseInterface,
								 DownloadStatusProgressCallback downloadProgressCallback)
			throws OutOfSpaceException, DownloadCanceledException {

		final File downloadFile = new File(downloadPath);

		boolean returnValue		= true;
		mDeleteFile				= false;
		mCancelDownload			= false;

		long currentDownloadSize = 0;
		try {
			if (downloadURL == null || downloadURL.equals("")) {
				logger.warn("downloadFile: url is null");
			}

			if (downloadPath == null || downloadPath.equals("")) {
				logger.warn("downloadFile: downloadPath is null");
			}
			logger.warn("downloadFile: download started:  {}", downloadPath);

			/* check the output path, if the folder doesnt exist create it */
			Util.CheckDir(downloadFile.getParentFile());

			// The length is 0 when the file does not exist, so a fresh download starts with
			// currentDownloadSize 0.
			currentDownloadSize = downloadFile.length();

			// Stays -1 without a database, and no file length can equal it, so the completion
			// shortcut below is then never taken.
			int dbDownloadSize = -1;
			if (downloadDatabaseInterface != null) {
				dbDownloadSize = (int) downloadDatabaseInterface.getDownloadSize(context, downloadPath);
			}

			/* the stored size matches the file on disk, so the download is already complete */
			if (dbDownloadSize == currentDownloadSize) {
				if (downloadProgressCallback != null) {
					downloadProgressCallback.force_update = true;
					if (mCancelDownload) {
						downloadProgressCallback.setProgress(100, DownloadStatus.STATUS_NOT_QUEUED);
					} else {
						downloadProgressCallback.setProgress(100, DownloadStatus.STATUS_FULLY_DOWNLOADED);
					}
					downloadProgressCallback.run();
				}
				return returnValue;
			}

			Uri uri = Uri.parse(downloadURL);
			InputStream in;
			// Local sources are copied whole in one pass, with no resume, no free-space check and
			// no progress callbacks, and the file is overwritten.
			if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)
					|| uri.getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE)
					|| uri.getScheme().equals(ContentResolver.SCHEME_FILE)
					|| uri.getScheme().equals(CommonConstants.SCHEME_ASSET)) {
				if (uri.getScheme().equals(CommonConstants.SCHEME_ASSET)) {
					// The asset name joins host and path, so an asset URI with host fonts and path
					// /a.ttf opens fonts/a.ttf.
					String filename = uri.getHost() + uri.getPath();
					in = context.getAssets().open(filename);
				} else {
					ContentResolver contentResolver = context.getContentResolver();
					in = contentResolver.openInputStream(uri);
				}
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(downloadFile);
					IOUtils.copy(in, outputStream);
				} finally {
					in.close();
					if (outputStream != null)
						outputStream.close();
				}
				// Recording the copied length lets the next call match it against the file and
				// return early.
				if (downloadDatabaseInterface != null) {
					downloadDatabaseInterface.setDownloadSizeByFilename(context, downloadPath,
							downloadFile.length());
				}
				return true;
			}

			try {
				/**
				 * Callback HttpRequestInitializer that doesn't do anything
				 */
				HttpRequestInitializer initializer = new HttpRequestInitializer() {

					@Override
					public void initialize(HttpRequest request) throws IOException {
					}
				};

				HttpTransport transport = AndroidHttp.newCompatibleTransport();

				mMediaHttpDownloader = new MediaHttpDownloader(transport, initializer);

				/* Number of bytes to download per request; progress callbacks follow these chunks. */
				mMediaHttpDownloader.setChunkSize(CHUNK_SIZE_IN_BYTES);

				// The downloader calls this as each chunk arrives, and an exception thrown here
				// aborts download() and reaches the catch clauses of downloadFile.
				mMediaHttpDownloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
					private int mLastPercent = 0;
					private boolean firstProgressCallback = true;

					@Override
					public void progressChanged(MediaHttpDownloader downloader) throws DownloadCanceledException, OutOfSpaceException {
						// Cancellation therefore takes effect at the next chunk, up to
						// CHUNK_SIZE_IN_BYTES after cancelDownload.
						if (mCancelDownload) {
							throw new DownloadCanceledException();
						}
						// The total size comes from the bytes so far divided by the progress
						// fraction: 2097152 bytes at progress 0.25 gives 8388608. The database
						// holds this estimate until the finally block stores the confirmed count.
						long estimatedTotalSize = Math.round(downloader.getNumBytesDownloaded() / downloader.getProgress());
						if (downloadDatabaseInterface != null) {
							downloadDatabaseInterface.setDownloadSizeByFilename(context, downloadPath, estimatedTotalSize);
							if (firstProgressCallback && downloader.getProgress() > 0) {
								downloadDatabaseInterface.setDownloadSizeByFilename(context, downloadPath, estimatedTotalSize);
							}
						}
						// Bytes still to be downloaded
						long remainingSize = estimatedTotalSize - downloader.getNumBytesDownloaded();
						// With 8388608 in total and 2097152 done, 6291456 bytes must still fit. A
						// negative free-space value is treated as no space.
						long availableSize = Util.getFreeDiskSpace(context);
						/* Ensure enough space is available for the download. */
						if (availableSize < 0 || remainingSize > availableSize) {
							logger.warn("downloadFile: Insufficient Space while trying to download '{}'. Length of file: {} but available space: {}", downloadURL, estimatedTotalSize, availableSize);
							throw new OutOfSpaceException("downloadFile: Insufficient Space while trying to download \"" + downloadURL + "\". Length of file: " + estimatedTotalSize + "but available space: " + availableSize);
						}

						if (downloadProgressCallback != null) {
							boolean downloadNotStarted = downloader.getDownloadState() == MediaHttpDownloader.DownloadState.NOT_STARTED;
							// A progress of 0.374 rounds to 37 percent.
							int newPercent = (int) Math.round(downloader.getProgress() * 100);

							/* Update the UI when forced or when the percent is at least UPDATE_PERCENT_STEP past mLastPercent */
							if (downloadProgressCallback.force_update || (newPercent - mLastPercent) >= UPDATE_PERCENT_STEP) {
								if (!mCancelDownload && !downloadNotStarted) {
									downloadProgressCallback.setProgress(newPercent, DownloadStatus.STATUS_DOWNLOADING);
								} else {
									// When canceled or not yet started, the callback is told the
									// item is not queued, and the file is deleted if
									// cancelDownload asked for it.
									downloadProgressCallback.setProgress(100, DownloadStatus.STATUS_NOT_QUEUED);
									if (mDeleteFile)
										deleteDownload(downloadFile);
								}

								// Updates stay forced until the downloader has started, so the
								// first real progress is shown whatever the step size.
								downloadProgressCallback.force_update = downloadNotStarted;

								downloadProgressCallback.run();
							}
						}
						firstProgressCallback = false;
					}

				});

				// Announces the file at 0 percent before the first request.
				if (downloadProgressCallback != null) {
					downloadProgressCallback.setFilename(downloadFile.getName());
					downloadProgressCallback.setProgress(0, DownloadStatus.STATUS_DOWNLOADING);
					downloadProgressCallback.force_update = false;
					downloadProgressCallback.run();
				}

				// if the database has a stored download size greater than 0 and the file exists, start the download from the current file size
				boolean appendToFile = false;
				// Resuming needs both a non-empty file and a stored size above zero. For a
				// 3145728-byte partial file, the downloader starts at that byte offset and the
				// stream appends instead of truncating.
				if (currentDownloadSize > 0 && dbDownloadSize > 0) {
					mMediaHttpDownloader.setBytesDownloaded(currentDownloadSize);
					appendToFile = true;
				}
				FileOutputStream fileOutputStream = new FileOutputStream(downloadFile, appendToFile);
				try {
					mMediaHttpDownloader.download(new GenericUrl(downloadURL), fileOutputStream);
					logger.warn("downloadFile: download complete:  {}", downloadPath);
				} catch (HttpResponseException e) {
					// 416 means the server cannot serve the requested range, which starts at the
					// partial file's length. Deleting the file makes the next call start from byte
					// 0 without appending.
					if(e.getStatusCode() == 416) {
						deleteDownload(downloadFile);
						logger.warn("downloadFile: Http Request Range Not Satisfiable:", e);
					} else {
						logger.warn("downloadFile: SocketTimeoutException Occurred:", e);
					}
					returnValue = false;
				} finally {
					fileOutputStream.close();
				}
			} catch (Throwable t) {
				// Any failure marks the result false before rethrowing, so the finally block
				// reports it as a failure.
				returnValue = false;
				throw t;
			} finally {
				try {
					// Stores the confirmed byte count only after a complete download, replacing
					// the estimate, so the next call's length check finds the file finished.
					if (mMediaHttpDownloader != null && mMediaHttpDownloader.getDownloadState()
							== MediaHttpDownloader.DownloadState.MEDIA_COMPLETE) {
						// save the final confirmed download size in the database
						long confirmedDownloadSize = mMediaHttpDownloader.getNumBytesDownloaded();
						if (downloadDatabaseInterface != null) {
							downloadDatabaseInterface.setDownloadSizeByFilename(context, downloadPath, confirmedDownloadSize);
						}
					}
					// Final status: a cancel maps to not queued, a failure leaves
					// STATUS_DOWNLOADING at 100 percent, and success maps to fully downloaded.
					if (downloadProgressCallback != null) {
						if (mCancelDownload) {
							downloadProgressCallback.setProgress(100, DownloadStatus.STATUS_NOT_QUEUED);
							if (mDeleteFile)
								deleteDownload(downloadFile);
						} else if (!returnValue) {
							downloadProgressCallback.setProgress(100, DownloadStatus.STATUS_DOWNLOADING);
						} else {
							downloadProgressCallback.setProgress(100, DownloadStatus.STATUS_FULLY_DOWNLOADED);
						}
						downloadProgressCallback.run();
					}
				} catch (NullPointerException npe) {
					logger.warn("downloadFile: NullPointerException Occurred:", npe);
					// A return inside finally ends the method with returnValue and discards any
					// exception the try block was propagating.
					return returnValue;
				}
			}

		} catch (SocketTimeoutException e) {
			// Network errors are logged and become a false result rather than an exception.
			logger.warn("downloadFile: SocketTimeoutException Occurred:", e);
			returnValue = false;
		} catch (SocketException e) {
			logger.warn("downloadFile: SocketException Occurred:", e);
			returnValue = false;
		} catch (DownloadCanceledException e) {
			// Cancellation reaches the caller as an exception rather than a false result. Any file
			// deletion has already happened in the progress listener or the finally block.
			throw e;
		} catch (OutOfSpaceException e) {
			/* delete the partially downloaded file */
			deleteDownload(downloadFile);
			throw e;
		} catch (IOException e) {
			/* a canceled download can surface as an IOException */
			if (mCancelDownload) {
				throw new DownloadCanceledException();
			} else {
				logger.warn("downloadFile: IOException Occurred:", e);
				returnValue = false;
			}
		} catch (NullPointerException npe) {
			logger.warn("downloadFile: NullPointerException Occurred:", npe);
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Cancel the currently downloading file
	 */
	public void cancelDownload(boolean deleteFile) {
		// Only sets flags. The running downloadFile acts on them at its next progress callback or
		// in its finally block, and a later downloadFile call clears them.
		mCancelDownload	= true;
		mDeleteFile		= deleteFile;
	}

	/**
	 * forceDelete signals failure with an IOException, including when the file is missing, and
	 * that becomes false. Each caller in this class ignores the result.
	 */
	private boolean deleteDownload(File downloadFile){
		try {
			FileUtils.forceDelete(downloadFile);
			return true;
		} catch (IOException ioE) {
			return false;
		}
	}

}
