/*
 * Runs Translator.parseDratevanJson with a SubTranslatorJFTitle made for the test application, the
 * language name "English" and id 529, and checks the JFTitle fields that come back. Each test
 * passes a JSON string, the array to walk and the member to read from each element.
 */
package com.gartatix.common.dratevan;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.elretia.kololibrary.dratevan.JFTitle;
import org.elretia.kololibrary.dratevan.SubTranslatorJFTitle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The API JSON translator, as the video lists use it to fill their titles. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    /**
     * A new sub-translator is built on each call, so no parsed state carries over from one test to
     * the next.
     */
    private static List<JFTitle> titles(String resource, String json, String arrayName, String resourceName) throws Exception {
        return Translator.parseDratevanJson(new SubTranslatorJFTitle(RuntimeEnvironment.getApplication(), "English", 529),
                resource, json, arrayName, resourceName);
    }

    @Test
    public void fillsTitlesFromTheirJsonMembers() throws Exception {
        // The second element has no "title" member, and the expected count of 1 shows that such
        // elements are skipped.
        List<JFTitle> list = titles("getTitles", "{\"titles\":[{\"title\":{\"refId\":\"529-jesus\",\"name\":\"JESUS\","
                + "\"length\":7000,\"downloadUrls\":{\"3gp\":\"http://h/j.3gp\"},"
                + "\"boxArtUrls\":[{\"url\":{\"type\":\"Mobile cinematic high\",\"uri\":\"http://h/j.jpg\"}}]}},"
                + "{\"other\":{}}]}", "titles", "title");

        assertEquals(1, list.size());
        JFTitle title = list.get(0);
        assertEquals("529-jesus", title.refId);
        assertEquals("JESUS", title.titleName);
        // The JSON number 7000 comes back as the string "7000".
        assertEquals("7000", title.length);
        assertEquals("", title.type);
        // The only download URL is keyed "3gp", and the empty default shows that it is not taken
        // as the default.
        assertEquals("", title.downloadUrls.getDefaultDownloadUrl());
        assertEquals("http://h/j.jpg", title.thumbnailUrl);
        // languageName comes from the sub-translator's constructor and not from the JSON.
        assertEquals("English", title.languageName);
    }

    @Test
    public void readsTheLowerCaseRefidOfOtherLanguages() throws Exception {
        List<JFTitle> list = titles("getLanguagesRefidsByTitle",
                "{\"languages\":[{\"language\":{\"refid\":\"496-jesus\",\"refId\":\"x\"}}]}", "languages", "language");

        // Both spellings are present, and for this resource the lowercase refid is the one read.
        assertEquals("496-jesus", list.get(0).refId);
    }
}
