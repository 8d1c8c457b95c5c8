/*
 * Holds one chapter, identified by dam_id, book_id and chapter_id, with a display name and an
 * audio-downloaded flag. toJSONString writes the identifiers and name as JSON strings, and the
 * JSONObject constructor reads them back. Equality compares only the three identifiers.
 */
package org.elretia.kololibrary;

import org.json.simple.JSONObject;

public class Chapter
{
    public String  dam_id = null;
    public Integer chapter_id = null;
    public String  book_id = null;
    public String  chapter_name = "";
    public boolean audio_downloaded = false;

    public Chapter() { }

    /**
     * chapter_id is stored as a string and parsed here, so a non-numeric value throws
     * NumberFormatException; audio_downloaded is not read and stays false.
     */
    public Chapter(JSONObject json)
    {
        chapter_id = Integer.parseInt(json.getString("chapter_id"));
        dam_id = json.getString("dam_id");
        book_id = json.getString("book_id");
        chapter_name = json.getString("chapter_name");
    }

    /**
     * A null book leaves all the identifiers null, so validate returns false.
     */
    public Chapter(Book book, Integer chapter_number)
    {
        if (book != null) {
            dam_id  = book.dam_id;
            book_id = book.book_id;
            chapter_id = chapter_number;
        }
    }

    public Chapter(Chapter copy)
    {
        dam_id = copy.dam_id;
        chapter_id = copy.chapter_id;
        book_id = copy.book_id;
        chapter_name = copy.chapter_name;
        audio_downloaded = copy.audio_downloaded;
    }

    public String toJSONString()
    {
        JSONObject json = new JSONObject();

        json.put("dam_id", dam_id);
        // A null chapter_id is written as the text "null", which the JSON constructor then fails
        // to parse.
        json.put("chapter_id", String.valueOf(chapter_id));
        json.put("book_id", book_id);
        json.put("chapter_name", chapter_name);

        return json.toJSONString();
    }

    public boolean validate()
    {
        // The name is not checked; only the three identifiers must be set.
        return !(dam_id == null || book_id == null || chapter_id == null);
    }

    @Override
    public String toString()
    {
        return dam_id + " " + book_id + " " + chapter_id;
    }

    @Override
    public boolean equals(Object other)
    {
        boolean equals = false;

        if (other != null && other instanceof Chapter) {
            Chapter chapter = (Chapter)other;
            // Each identifier is compared null-safely; chapters that differ only in name or audio
            // flag are equal.
            if ((dam_id == null ? chapter.dam_id == null : dam_id.equals(chapter.dam_id)) &&
                    (chapter_id == null ? chapter.chapter_id == null : chapter_id.equals(chapter.chapter_id)) &&
                    (book_id == null ? chapter.book_id == null : book_id.equals(chapter.book_id))) {
                equals = true;
            }
        }

        return equals;
    }
}
