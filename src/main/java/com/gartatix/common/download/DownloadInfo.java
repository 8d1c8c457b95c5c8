/*
 * Holds a download's reference id, file size and status, and carries them across a Parcel, with
 * the status written as its integer value.
 */
package com.gartatix.common.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stores info about a download.
 *
 */
public class DownloadInfo implements Parcelable {

	public String			refId  			= null;
	public long				filesize 		= 0;
	public DownloadStatus	status			= DownloadStatus.OTHER;

	/** For Parcelable interface */
	public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
		public DownloadInfo createFromParcel(Parcel in) {
			return new DownloadInfo(in);
		}

		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};


	public DownloadInfo() {}

	/**
	 * Reads the fields in the same order writeToParcel writes them. An unknown status value
	 * becomes OTHER.
	 */
	public DownloadInfo(Parcel in) {
		refId		= in.readString();
		filesize	= in.readLong();
		status		= DownloadStatus.getEnum(in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(refId);
		dest.writeLong(filesize);
		dest.writeInt(status.getValue());
	}

}
