package org.elretia.kololibrary.dratevan;

import org.elretia.kololibrary.DownloadUrls;

import java.util.List;

/**
 * One title (film, series, clip, document...) as the Dratevan API gives it. Translator fills each
 * public field from the JSON member of the same name ("name" for titleName); SubTranslatorJFTitle
 * fills the others.
 */
public class JFTitle {
    public String refId;
    public String titleName;
    /** "document", "audio", "html", or a film type such as "featureFilm" */
    public String type;
    /** milliseconds for a video, pages for a document */
    public String length;
    public String groupContentCount;
    public String languageName;
    public String thumbnailUrl;
    public String authorizationType;
    public String authorizationKey;
    public List<String> playerCodes;
    /** never null; its low URL is "" when the title has none */
    public DownloadUrls downloadUrls;
}
