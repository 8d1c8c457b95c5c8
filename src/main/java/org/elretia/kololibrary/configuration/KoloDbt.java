/*
 * Holds the identifiers of one chapter from the DBT service (a language code, a DAM id, a book id
 * and name, and a chapter number) and carries them across Android Parcels. KoloMedia keeps one of
 * these for DBT media and serializes it alongside its own fields.
 */
package org.elretia.kololibrary.configuration;

import android.os.Parcel;
import android.os.Parcelable;

public class KoloDbt implements Parcelable
{
    public String languageDbt;
    public String damId;
    public String bookId;
    public String bookName;
    public int chapterNumber;

    public KoloDbt(String languageDbt, String damId, String bookId, String bookName, int chapterNumber)
    {
        this.languageDbt = languageDbt;
        this.damId = damId;
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterNumber = chapterNumber;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order in one
     * method without the other would shift every later value.
     */
    public KoloDbt(Parcel parcel)
    {
        languageDbt = parcel.readString();
        damId = parcel.readString();
        bookId = parcel.readString();
        bookName = parcel.readString();
        chapterNumber = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(languageDbt);
        dest.writeString(damId);
        dest.writeString(bookId);
        dest.writeString(bookName);
        dest.writeInt(chapterNumber);
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<KoloDbt> CREATOR = new Creator<KoloDbt>()
    {
        public KoloDbt createFromParcel(Parcel in)
        {
            return new KoloDbt(in);
        }

        public KoloDbt[] newArray(int size)
        {
            return new KoloDbt[size];
        }
    };
}
