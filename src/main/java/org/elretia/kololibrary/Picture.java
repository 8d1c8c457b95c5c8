package org.elretia.kololibrary;

/**
 * This class represents a picture. It contains the url of the picture image
 * and the ref_id of the picture.
 * Moreover, it provides methods for equality checks, sorting, string representation,
 * validation, and to get the filename of the picture image.
 */
@SuppressWarnings("unused")
public class Picture implements Comparable<Picture> {

    public String url, ref_id;

    public Picture(){
        url = null;
        ref_id = null;
    }

    public Picture(String url, String ref_id) {
        this.url = url;
        this.ref_id = ref_id;
    }

    public Picture(Picture picture) {
        this.url = picture.url;
        this.ref_id = picture.ref_id;
    }

    public String getFilename() {
        String filename = this.url;
        if (filename != null && filename.contains("/"))
            filename = filename.substring(filename.lastIndexOf("/") + 1);
        return filename;
    }

    @Override
    public String toString() {
        String string = "";
        if (this.ref_id != null) string += this.ref_id;
        if (this.url != null) string += ": " + this.url;
        return string;
    }

    /**
     * Both pictures must pass verify. A picture with a null url or ref_id is never equal to
     * anything, not even to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Picture) {
            Picture other = (Picture) o;
            return this.verify() && other.verify() && other.url.equals(this.url) && other.ref_id.equals(this.ref_id);
        }
        return false;
    }

    /**
     * Orders by ref_id only. An argument that fails verify compares as equal.
     */
    @Override
    public int compareTo(Picture picture) {
        if (picture.verify()) return ref_id.compareTo(picture.ref_id);
        else return 0;
    }

    public boolean verify(){
        return url != null && ref_id != null;
    }
}
