/*
 * Record for one book, built from a JSON object or copied from another book. Books are sorted with
 * edition "O" ahead of "N" and then by number, which is read from book_order. The edition is a
 * single character taken from dam_id. Equality compares five fields and leaves out
 * audio_downloaded.
 */
package org.elretia.kololibrary;

import org.json.simple.JSONObject;

public class Book implements Comparable<Book> {
    public String name;
    public String book_id;
    public String dam_id;

    public int number;
    public int chapterCount;
    public  boolean audio_downloaded =false;

    public Book() {
    }

    public Book(JSONObject bookObject) {
        super();

        // A null object leaves every field at its default. If reading a key fails, the fields read
        // before it keep their values and the rest keep their defaults.
        if (bookObject != null)
            try {
                name = bookObject.getString("book_name");
                book_id = bookObject.getString("book_id");
                dam_id = bookObject.getString("dam_id");
                number = bookObject.getInt("book_order");
                chapterCount = bookObject.getInt("number_of_chapters");
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Copy constructor.
     * @param other
     */
    public Book(Book other) {
        name            = other.name;
        book_id         = other.book_id;
        dam_id          = other.dam_id;
        number          = other.number;
        chapterCount    = other.chapterCount;
        audio_downloaded = other.audio_downloaded;

    }

    public String getEdition() {
        String edition = "";
        char editionC;
        // Edition is the character at index 6 of dam_id. It is an empty string when dam_id is null
        // or has seven or fewer characters.
        if (dam_id != null && dam_id.length() > 6) {
            editionC = dam_id.charAt(6);
            edition = String.valueOf(editionC);
        }

        return edition;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object theOther) {
        boolean ret = false;
        if (theOther instanceof Book) {
            Book other = (Book) theOther;
            // The other book's name, book_id and dam_id have equals called on them, so they must
            // not be null.
            ret = other.name.equals(name)
                    && other.book_id.equals(book_id)
                    && other.dam_id.equals(dam_id)
                    && other.number == (number)
                    && other.chapterCount == (chapterCount);
        }
        return ret;
    }

    @Override
    public int compareTo(Book other) {
        int ret = 0;
        String thisEdition = getEdition();
        String otherEdition = other.getEdition();

        // Old Testament books come before New Testament books
        if (thisEdition.equals("O") && otherEdition.equals("N")) {
            ret = -1;
        }
        else if (thisEdition.equals("N") && otherEdition.equals("O")) {
            ret = 1;
        }
        else if (number < other.number) {
            ret = -1;
        }
        else if (number > other.number) {
            ret = 1;
        }
        else {
            ret = 0;
        }

        return ret;
    }

}
