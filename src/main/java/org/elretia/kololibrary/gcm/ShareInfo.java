/*
 * Carries one story's share request between Android components as a Parcelable: its database id,
 * description, optional image file and the two share flags. It can be built from raw values, from
 * a StoryInfo, or from a StoryInfoState that also supplies the database id. writeToParcel and the
 * Parcel constructor must keep the same field order. databaseId stays -1 until a StoryInfoState or
 * setDatabaseId provides one.
 */
package org.elretia.kololibrary.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ShareInfo implements Parcelable {
    private int databaseId = -1;
    private String description;
    private File imageFile;
    private boolean shareToFacebook;
    private boolean shareToWhatsApp;

    /**
     * The framework finds this factory by the field name CREATOR when it unparcels.
     */
    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel parcel) {
            return new ShareInfo(parcel);
        }

        @Override
        public ShareInfo[] newArray(int i) {
            return new ShareInfo[i];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote: an int, the description, the image path,
     * then the two flag bytes.
     */
    protected ShareInfo(Parcel parcel) {
        databaseId = parcel.readInt();
        description = parcel.readString();
        String filePath = parcel.readString();
        // A null path, written for a missing image, leaves imageFile null.
        if (filePath != null) {
            imageFile = new File(filePath);
        }
        // Flags travel as single bytes, and any nonzero byte reads as true.
        shareToFacebook = (parcel.readByte() != 0);
        shareToWhatsApp = (parcel.readByte() != 0);
    }

    public ShareInfo(String description, File imageFile, boolean shareToFacebook,
            boolean shareToWhatsApp) {
        this.description = description;
        this.imageFile = imageFile;
        this.shareToFacebook = shareToFacebook;
        this.shareToWhatsApp = shareToWhatsApp;
    }

    public ShareInfo(StoryInfoState storyInfoState) {
        this(storyInfoState.getStoryInfo(), storyInfoState.needsToShareToFacebook(), storyInfoState.needsToShareToWhatsApp());
        // Set after the chained call, because this(...) must come first and leaves the id at -1.
        databaseId = storyInfoState.getDatabaseId();
    }

    public ShareInfo(StoryInfo storyInfo, boolean shareToFacebook, boolean shareToWhatsApp) {
        // The description comes from getStoryContent and the image from getStoryPendingImage.
        this(storyInfo.getStoryContent(), storyInfo.getStoryPendingImage(), shareToFacebook, shareToWhatsApp);
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(databaseId);
        parcel.writeString(description);
        // A null is still written when there is no image, so the reader always finds a string at
        // this position.
        if (imageFile != null) {
            parcel.writeString(imageFile.getAbsolutePath());
        } else {
            parcel.writeString(null);
        }
        parcel.writeByte((byte) (shareToFacebook ? 1 : 0));
        parcel.writeByte((byte) (shareToWhatsApp ? 1 : 0));
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getDescription() {
        return description;
    }

    public File getImageFile() {
        return imageFile;
    }

    public boolean getShareToFacebook() {
        return shareToFacebook;
    }

    public boolean getShareToWhatsApp() {
        return shareToWhatsApp;
    }
}
