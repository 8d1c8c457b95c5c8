/*
 * Lists download states, each tied to a fixed integer used when parcelling. It maps integers back
 * to states and gives each state a localized label from the string resources.
 */
package com.gartatix.common.download;

import android.content.Context;

import com.gartatix.common.R;

public enum DownloadStatus {
	OTHER(0),
	STATUS_FULLY_DOWNLOADED(1),
	STATUS_ERROR_DOWNLOADING(2),
	STATUS_DOWNLOADING(3),
	STATUS_QUEUED(4),
	STATUS_NOT_QUEUED(5),
	STATUS_NOT_DOWNLOADABLE(6);

	/**
	 * DownloadInfo writes these numbers to a Parcel, so changing one makes getEnum map a written
	 * value to a different state.
	 */
	final int value;

	DownloadStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Any value without a match, such as 0 or 7, returns OTHER.
	 */
	public static DownloadStatus getEnum(int value) {
		if (value == DownloadStatus.STATUS_FULLY_DOWNLOADED.getValue()) {
			return DownloadStatus.STATUS_FULLY_DOWNLOADED;
		} else if (value == DownloadStatus.STATUS_ERROR_DOWNLOADING.getValue()) {
			return DownloadStatus.STATUS_ERROR_DOWNLOADING;
		} else if (value == DownloadStatus.STATUS_DOWNLOADING.getValue()) {
			return DownloadStatus.STATUS_DOWNLOADING;
		} else if (value == DownloadStatus.STATUS_QUEUED.getValue()) {
			return DownloadStatus.STATUS_QUEUED;
		} else if (value == DownloadStatus.STATUS_NOT_QUEUED.getValue()) {
			return DownloadStatus.STATUS_NOT_QUEUED;
		} else if (value == STATUS_NOT_DOWNLOADABLE.getValue()){
			return STATUS_NOT_DOWNLOADABLE;
		}else {
			return DownloadStatus.OTHER;
		}
	}

	/**
	 * Because this throws, string concatenation, logging or any implicit toString of a status
	 * fails at runtime, so labels must come from toString(Context).
	 */
	@Deprecated
	@Override
	public String toString() {
		throw new IllegalArgumentException("Please use toString(Context) instead");
	}
	
	public String toString(Context context) {
		switch (this) {
			case OTHER:
				return context.getString(R.string.DownloadStatusOther);
			case STATUS_FULLY_DOWNLOADED:
				return context.getString(R.string.DownloadStatusDownloaded);
			case STATUS_ERROR_DOWNLOADING:
				return context.getString(R.string.DownloadStatusErrorDownloading);
			case STATUS_DOWNLOADING:
				return context.getString(R.string.DownloadStatusDownloading);
			case STATUS_QUEUED:
				return context.getString(R.string.DownloadStatusQueued);
			case STATUS_NOT_QUEUED:
				return context.getString(R.string.DownloadStatusNotQueued);
			case STATUS_NOT_DOWNLOADABLE:
				return context.getString(R.string.DownloadStatusNotDownloadable);
		}
		return name();
	}
}
