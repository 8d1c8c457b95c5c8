/*
 * Holds the type, group content count and length of one title and can travel between components as
 * a Parcelable. The constructor copies these from a JFTitle and maps its type string to a
 * VideoType. writeToParcel and the Parcel constructor write and read the same three values in the
 * same order.
 */
package org.elretia.kololibrary.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartatix.common.Util;

import org.elretia.kololibrary.dratevan.JFTitle;

public class KoloDratevan implements Parcelable {

    public int groupContentCount;
    public VideoType videoType;
    public long videoLength;

    KoloDratevan(JFTitle jfTitle)
    {
        // Type strings must match exactly and are case-sensitive: "featureFilm" gives FEATUREFILM,
        // but "FeatureFilm" gives OTHER.
        this.videoType = VideoType.getEnumWithTypeString(jfTitle.type);
        // -1 is passed as the fallback for counts and lengths; the helper lives in the shared Util
        // class.
        this.groupContentCount = Util.toInteger(jfTitle.groupContentCount, -1);
        this.videoLength = Util.toLong(jfTitle.length, -1L);
    }

    public enum VideoType
    {
        OTHER(0),
        FEATUREFILM(1),
        SHORTFILM(2),
        SEGMENT(3),
        EPISODE(4),
        SERIES(5),
        COLLECTION(6),
        CLIP_HEADER(7);

        /**
         * This number is kept alongside each constant, but parceling stores ordinal(), not value.
         */
        int value;

        VideoType(int value)
        {
            this.value = value;
        }

        VideoType()
        {
            this.value = 0;
        }

        int getValue()
        {
            return value;
        }

        public static VideoType getEnumWithTypeString(String type)
        {
            if(matchesTypeString(type, "featureFilm")){
                return FEATUREFILM;
            }else if(matchesTypeString(type, "shortFilm")){
                return SHORTFILM;
            }else if(matchesTypeString(type, "SEGMENT")){
                return SEGMENT;
            }else if(matchesTypeString(type, "EPISODE")){
                return EPISODE;
            }else if(matchesTypeString(type, "series")){
                return SERIES;
            }else if(matchesTypeString(type, "collection")){
                return COLLECTION;
            }else if(matchesTypeString(type, "TYPE_CLIP_HEADER")){
                return CLIP_HEADER;
            }else{
                return OTHER;
            }
        }

        private static boolean matchesTypeString(String typeValue, String stringToCompare){
            return typeValue.equals(stringToCompare);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null type is written as -1. The Parcel constructor reads the fields back in this exact
        // order, so the two methods must change together. Reordering the enum constants would also
        // change what each stored ordinal means.
        out.writeInt(this.videoType == null ? -1 : this.videoType.ordinal());
        out.writeInt(this.groupContentCount);
        out.writeLong(this.videoLength);
    }

    public static final Parcelable.Creator<KoloDratevan> CREATOR
            = new Parcelable.Creator<KoloDratevan>() {
        public KoloDratevan createFromParcel(Parcel in) {
            return new KoloDratevan(in);
        }

        public KoloDratevan[] newArray(int size) {
            return new KoloDratevan[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    protected KoloDratevan(Parcel in)
    {
        final int tmpVideoType = in.readInt();
        // -1 maps back to a null type; any other value indexes values(), so it must be an ordinal
        // written by writeToParcel.
        this.videoType = tmpVideoType == -1 ? null : VideoType.values()[tmpVideoType];
        this.groupContentCount = in.readInt();
        this.videoLength = in.readLong();
    }
}
