// Stand-in server, not the real services: answers the app's media (JF, JF v2, spokes), audio Bible (DBT), measurements and file requests on 127.0.0.1 from stubs/server/data.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every answer is computed from the JSON files in the data folder (system property
 * kolo.server.data, default stubs/server/data): jf.json (countries, languages, titles),
 * spokes.json, dbt.json (audio Bible volumes), gcm.json (measurements) and files.json (sizes of
 * the generated media files). What the measurements API is sent is kept in memory until stop().
 */
public class StandInServer {
    private static HttpServer server;
    private static final Map<String, JsonObject> data = new HashMap<>();
    private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The measurements requests received, each as "METHOD path"; GET /gcm/requests lists them. */
    public static final List<String> gcmRequests = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1 (port 0 = a free port) with fresh data; returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            File dir = new File(System.getProperty("kolo.server.data", "stubs/server/data"));
            for (String name : new String[]{"jf", "spokes", "dbt", "gcm", "files"}) {
                String text = new String(Files.readAllBytes(new File(dir, name + ".json").toPath()), StandardCharsets.UTF_8);
                data.put(name, JsonParser.parseString(text).getAsJsonObject());
            }
            // Uploaded story images are dropped only here, on a fresh start. stop() keeps them,
            // and changes made to the loaded gcm data last until the next start rereads the files.
            uploads.clear();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + " (-Dkolo.server=http://127.0.0.1:" + port + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            // Every link in an answer is built from this base, which comes from the request's Host
            // header or else the bound port. So media, image and spoke URLs point back at this
            // server, never at the real services' hosts.
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/";
            JsonElement answer = null;
            if (path.startsWith("/files/authorizations/")) {
                // an authorization file ({"name", "key"}) for each authorizationKey of the titles
                for (JsonElement e : data.get("jf").getAsJsonArray("titles")) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.has("authorizationKey") && path.equals("/files/authorizations/" + t.get("authorizationKey").getAsString() + ".koloauth")) {
                        answer = wrap("name", t.get("name"));
                        answer.getAsJsonObject().add("key", t.get("authorizationKey"));
                    }
                }
            } else if (path.startsWith("/files/playlists/") && path.endsWith(".koloplaylist")) {
                answer = playlist(toInt(path.substring(17, path.length() - 13)), base);
            } else if (path.startsWith("/files/configurations/")) {
                // a configuration file (.kolo) that the app imports, from files.json
                answer = data.get("files").getAsJsonObject("configurations").get(path.substring(22));
            } else if (path.startsWith("/files/") || path.startsWith("/audio/") || path.startsWith("/images/")) {
                file(ex, path);
                return;
            } else if (path.startsWith("/gcm/")) {
                gcm(ex, path.substring(5), q, base);
                return;
            } else if (path.startsWith("/jf/")) {
                answer = jf(path.substring(4), q, base, data.get("jf").getAsJsonArray("titles"));
            } else if (path.equals("/jf2/media-languages")) {
                answer = mediaLanguages(q, base);
            } else if (path.startsWith("/dbt/")) {
                answer = dbt(path.substring(5), q);
            } else if (path.equals("/spokes.json")) {
                answer = spokes(base);
            } else if (path.startsWith("/spoke/")) {
                String[] parts = path.substring(7).split("/", 2);
                JsonObject spoke = find(data.get("spokes").getAsJsonArray("spokes"), "id", parts[0]);
                if (spoke != null && parts.length == 2) {
                    answer = jf(parts[1], q, base, spoke.getAsJsonArray("titles"));
                }
            }
            reply(ex, answer == null ? 404 : 200, answer);
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            reply(ex, 500, error);
        } finally {
            ex.close();
        }
    }

    // ---- media API (JF), also the DYNAMIC spokes' getTitles and getAssociatedContent ----

    private static JsonElement jf(String fn, Map<String, String> q, String base, JsonArray titles) {
        JsonObject root = new JsonObject();
        JsonArray list = new JsonArray();
        String refId = q.get("refId");
        JsonObject title = refId == null ? null : title(titles, refId);
        int lang = refId == null ? toInt(q.get("languageId")) : toInt(refId.split("-", 2)[0]);
        switch (fn) {
            case "getCountriesHavingMedia":
                for (JsonElement e : data.get("jf").getAsJsonArray("countries")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    JsonArray languages = c.getAsJsonArray("languages");
                    int havingMedia = 0;
                    for (JsonElement l : languages) {
                        havingMedia += titlesIn(titles, l.getAsInt(), false).size() > 0 ? 1 : 0;
                    }
                    c.remove("languages");
                    c.addProperty("languageCount", languages.size());
                    c.addProperty("languageCountHavingMedia", havingMedia);
                    if (havingMedia > 0) {
                        list.add(wrap("country", c));
                    }
                }
                root.add("countries", list);
                return root;
            case "getLanguagesByCountry":
                JsonObject country = find(data.get("jf").getAsJsonArray("countries"), "countryCode", q.get("countryCode"));
                for (JsonElement l : country == null ? new JsonArray() : country.getAsJsonArray("languages")) {
                    list.add(wrap("language", language(l.getAsInt())));
                }
                root.add("languages", list);
                return root;
            case "getLanguagesRefidsByTitle":
                for (JsonElement l : title == null ? new JsonArray() : title.getAsJsonArray("languages")) {
                    JsonObject language = language(l.getAsInt());
                    language.remove("speakers");
                    language.addProperty("refid", l.getAsInt() + "-" + title.get("id").getAsString());
                    list.add(wrap("language", language));
                }
                root.add("languages", list);
                return root;
            case "getTitles":
                for (JsonObject t : titlesIn(titles, lang, true)) {
                    list.add(wrap("title", titleJson(t, lang, base)));
                }
                root.add("titles", list);
                return root;
            case "getAssociatedContent":
                for (JsonElement child : title == null || !title.has("children") ? new JsonArray() : title.getAsJsonArray("children")) {
                    JsonObject t = title(titles, lang + "-" + child.getAsString());
                    if (t != null) {
                        list.add(wrap("content", titleJson(t, lang, base)));
                    }
                }
                root.add("associatedContent", list);
                return root;
            case "getAssetDetails":
                if (title == null) {
                    return null;
                }
                JsonObject t = titleJson(title, lang, base);
                JsonObject details = new JsonObject();
                details.add("name", t.get("name"));
                details.add("refId", t.get("refId"));
                details.add("languageName", t.get("languageName"));
                details.add("downloadUrls", downloadUrls(t.get("refId").getAsString(), base));
                details.addProperty("mobileCinematicHighUrl", base + "files/images/" + title.get("id").getAsString() + "_high.jpg");
                details.add("elementCount", t.get("groupContentCount"));
                return wrap("assetDetails", details);
            default:
                return null;
        }
    }

    /** The title that refId ("<languageId>-<title id>") names, if it exists in that language. */
    private static JsonObject title(JsonArray titles, String refId) {
        String[] parts = refId.split("-", 2);
        JsonObject t = parts.length < 2 ? null : find(titles, "id", parts[1]);
        return t != null && has(t.getAsJsonArray("languages"), parts[0]) ? t : null;
    }

    private static java.util.List<JsonObject> titlesIn(JsonArray titles, int lang, boolean topLevelOnly) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        JsonArray children = new JsonArray();
        for (JsonElement e : titles) {
            if (e.getAsJsonObject().has("children")) {
                children.addAll(e.getAsJsonObject().getAsJsonArray("children"));
            }
        }
        for (JsonElement e : titles) {
            JsonObject t = e.getAsJsonObject();
            if (has(t.getAsJsonArray("languages"), String.valueOf(lang)) && !(topLevelOnly && has(children, t.get("id").getAsString()))) {
                list.add(t);
            }
        }
        return list;
    }

    private static JsonObject titleJson(JsonObject t, int lang, String base) {
        String id = t.get("id").getAsString();
        String refId = lang + "-" + id;
        JsonObject o = new JsonObject();
        o.addProperty("refId", refId);
        o.add("name", t.get("name"));
        o.add("type", t.get("type"));
        o.add("length", t.get("length"));
        o.addProperty("groupContentCount", t.has("children") ? t.getAsJsonArray("children").size() : 0);
        o.add("languageName", language(lang).get("name"));
        JsonArray boxArt = new JsonArray();
        for (String size : new String[]{"high", "low"}) {
            JsonObject url = new JsonObject();
            url.addProperty("type", "Mobile cinematic " + size);
            url.addProperty("uri", base + "files/images/" + id + "_" + size + ".jpg");
            boxArt.add(wrap("url", url));
        }
        o.add("boxArtUrls", boxArt);
        if (!t.has("children")) {
            JsonObject downloadUrls = downloadUrls(refId, base);
            JsonObject rendition = new JsonObject();
            rendition.add("uri", downloadUrls.get("low"));
            JsonArray playerCode = new JsonArray();
            playerCode.add(wrap("rendition", rendition));
            o.add("playerCode", playerCode);
            o.add("downloadUrls", downloadUrls);
        }
        o.addProperty("authorizationType", t.has("authorizationType") ? t.get("authorizationType").getAsString() : "None");
        if (t.has("authorizationKey")) {
            o.add("authorizationKey", t.get("authorizationKey"));
        }
        return o;
    }

    /** A shared playlist file, /files/playlists/<languageId>.koloplaylist, as the app writes one: the language's open films. */
    private static JsonObject playlist(int lang, String base) {
        JsonArray media = new JsonArray();
        for (JsonObject t : titlesIn(data.get("jf").getAsJsonArray("titles"), lang, true)) {
            if (!t.has("children") && !t.has("authorizationKey")) {
                String refId = lang + "-" + t.get("id").getAsString();
                JsonObject m = new JsonObject();
                m.add("name", t.get("name"));
                m.addProperty("id", refId);
                m.addProperty("media_type", "video");
                m.addProperty("service", "dratevan");
                m.add("language", language(lang).get("name"));
                m.add("download_urls", downloadUrls(refId, base));
                media.add(m);
            }
        }
        if (media.size() == 0) {
            return null;
        }
        JsonObject playlist = new JsonObject();
        playlist.addProperty("name", language(lang).get("name").getAsString() + " films");
        playlist.add("media", media);
        return playlist;
    }

    private static JsonObject downloadUrls(String refId, String base) {
        JsonObject urls = new JsonObject();
        // The apiSessionId is derived from the refId, so it is the same on every call. file()
        // reads only the path, so any session id, or none, still gets the file.
        urls.addProperty("low", base + "files/video/" + refId + ".mp4?apiSessionId=s-" + refId);
        urls.addProperty("3gp", base + "files/video/" + refId + ".3gp?apiSessionId=s-" + refId);
        return urls;
    }

    private static JsonObject language(int id) {
        JsonObject l = find(data.get("jf").getAsJsonArray("languages"), "languageId", String.valueOf(id)).deepCopy();
        l.remove("audioPreview");
        l.remove("dbtCode");
        return l;
    }

    // ---- media API v2: media-languages with audio previews ----

    private static JsonElement mediaLanguages(Map<String, String> q, String base) {
        JsonArray list = new JsonArray();
        // Only limit is honoured and there is no paging, so a call always gets the first languages
        // in jf.json order. A non-numeric limit becomes -1 through toInt and gives an empty list.
        int limit = q.containsKey("limit") ? toInt(q.get("limit")) : Integer.MAX_VALUE;
        for (JsonElement e : data.get("jf").getAsJsonArray("languages")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject m = new JsonObject();
            m.add("languageId", l.get("languageId"));
            m.add("iso3", l.get("isoCode"));
            m.add("name", l.get("name"));
            if (l.get("audioPreview").getAsBoolean() && "audioPreview".equals(q.get("expand"))) {
                JsonObject preview = new JsonObject();
                preview.addProperty("url", base + "files/audio/preview_" + l.get("languageId").getAsString() + ".mp3");
                m.add("audioPreview", preview);
            }
            if (list.size() < limit) {
                list.add(m);
            }
        }
        return wrap("_embedded", wrap("mediaLanguages", list));
    }

    // ---- spokes list ----

    private static JsonElement spokes(String base) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.get("spokes").getAsJsonArray("spokes")) {
            JsonObject s = e.getAsJsonObject();
            String id = s.get("id").getAsString();
            JsonObject o = new JsonObject();
            o.add("name", s.get("name"));
            o.addProperty("url", base + "spoke/" + id + "/");
            JsonObject thumbnails = new JsonObject();
            for (String density : new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"}) {
                thumbnails.addProperty(density, base + "files/images/spoke_" + id + "_" + density + ".png");
            }
            o.add("thumbnails", thumbnails);
            JsonArray languages = new JsonArray();
            for (JsonElement t : s.getAsJsonArray("titles")) {
                for (JsonElement l : t.getAsJsonObject().getAsJsonArray("languages")) {
                    if (!languages.contains(l)) {
                        languages.add(l);
                    }
                }
            }
            o.add("languages", languages);
            list.add(o);
        }
        return wrap("spokes", list);
    }

    // ---- audio Bible API (DBT): top-level arrays; a missing, "null" or "-1" parameter does not filter ----

    private static JsonElement dbt(String fn, Map<String, String> q) {
        // No key parameter is read, so unlike the DBT service these calls need no API key. Only
        // the six parameters named here filter the volumes.
        String dam = param(q, "dam_id"), lang = param(q, "language_code"), version = param(q, "version_code");
        String media = param(q, "media"), bookId = param(q, "book_id"), chapterId = param(q, "chapter_id");
        JsonArray out = new JsonArray();
        for (JsonElement e : data.get("dbt").getAsJsonArray("volumes")) {
            JsonObject v = e.getAsJsonObject();
            String id = v.get("dam_id").getAsString();
            if (fn.equals("library/volume")) {
                if ((lang == null || id.substring(0, 3).equalsIgnoreCase(lang)) && (version == null || id.substring(3, 6).equalsIgnoreCase(version))
                        && (media == null || media.equalsIgnoreCase("audio"))) {
                    JsonObject o = v.deepCopy();
                    o.remove("books");
                    o.remove("mark");
                    o.addProperty("language_code", id.substring(0, 3));
                    o.addProperty("version_code", id.substring(3, 6));
                    o.addProperty("media", "audio");
                    out.add(o);
                }
                continue;
            }
            if (dam != null && !id.equalsIgnoreCase(dam)) {
                continue;
            }
            String echo = dam != null ? dam : id;
            if (fn.equals("library/metadata")) {
                JsonObject o = new JsonObject();
                o.addProperty("dam_id", echo);
                o.add("mark", v.get("mark"));
                out.add(o);
                continue;
            }
            for (JsonElement b : v.getAsJsonArray("books")) {
                JsonObject book = b.getAsJsonObject();
                String bid = book.get("book_id").getAsString();
                if (bookId != null && !bid.equalsIgnoreCase(bookId)) {
                    continue;
                }
                if (fn.equals("library/book")) {
                    JsonObject o = book.deepCopy();
                    o.addProperty("dam_id", echo);
                    out.add(o);
                    continue;
                }
                for (int c = 1; c <= book.get("number_of_chapters").getAsInt(); c++) {
                    if (chapterId != null && toInt(chapterId) != c) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("dam_id", echo);
                    o.addProperty("book_id", bid);
                    o.addProperty("chapter_id", String.valueOf(c));
                    if (fn.equals("library/chapter")) {
                        o.addProperty("chapter_name", book.get("book_name").getAsString() + " " + c);
                    } else if (fn.equals("audio/path")) {
                        o.addProperty("path", id + "/" + book.get("book_order").getAsString() + "_" + bid + "_" + c + "_" + id + ".mp3");
                    } else {
                        return null;
                    }
                    out.add(o);
                }
            }
        }
        return out;
    }

    // ---- measurements API ----

    private static void gcm(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The bearer token is taken as the user's guid as it stands. It is never checked with a
        // sign-in service, only against revoked_guids in gcm.json. A missing or non-Bearer header
        // gives an empty guid and a 401.
        String guid = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        JsonObject g = data.get("gcm");
        if (path.equals("requests")) {
            // the requests received so far, for a reader in another class loader
            JsonArray log = new JsonArray();
            gcmRequests.forEach(log::add);
            reply(ex, 200, log);
            return;
        }
        // This is logged before the token check, so refused calls are listed too.
        gcmRequests.add(ex.getRequestMethod() + " " + path);
        if (guid.isEmpty() || has(g.getAsJsonArray("revoked_guids"), guid)) {
            reply(ex, 401, null);
            return;
        }
        byte[] in = ex.getRequestBody().readAllBytes();
        boolean post = ex.getRequestMethod().equals("POST");
        JsonElement body = post && !path.endsWith("/image") ? JsonParser.parseString(new String(in, StandardCharsets.UTF_8)) : null;
        JsonArray list = new JsonArray();
        synchronized (g) {
            if (path.equals("assignments")) {
                JsonObject ministry = post ? find(g.getAsJsonArray("ministries"), "ministry_id", str(body, "ministry_id")) : null;
                if (post && ministry == null) {
                    reply(ex, 404, null);
                    return;
                }
                for (JsonElement e : g.getAsJsonArray("assignments")) {
                    JsonObject a = e.getAsJsonObject();
                    if (a.get("guid").getAsString().equals(guid) && (!post || a.get("ministry_id").equals(ministry.get("ministry_id")))) {
                        list.add(assignment(a));
                    }
                }
                if (post && list.size() == 0) {
                    if (!has(ministry.getAsJsonArray("roles"), str(body, "team_role"))) {
                        reply(ex, 403, null);
                        return;
                    }
                    JsonObject a = new JsonObject();
                    // Ids come from the array's size, so with two assignments stored the new one
                    // gets "a-3". Nothing else makes them unique.
                    a.addProperty("id", "a-" + (g.getAsJsonArray("assignments").size() + 1));
                    a.addProperty("guid", guid);
                    a.add("ministry_id", ministry.get("ministry_id"));
                    a.add("team_role", body.getAsJsonObject().get("team_role"));
                    g.getAsJsonArray("assignments").add(a);
                    list.add(assignment(a));
                }
                // A POST that finds an existing assignment for this user and ministry answers 201
                // with that assignment instead of adding another.
                reply(ex, post ? 201 : 200, post ? list.get(0) : list);
            } else if (path.equals("user_preferences")) {
                JsonObject preferences = new JsonObject();
                if (g.getAsJsonObject("preferences").has(guid)) {
                    preferences.add("preferred_ministry", g.getAsJsonObject("preferences").get(guid));
                }
                reply(ex, 200, preferences);
            } else if (path.equals("ministries")) {
                for (JsonElement e : g.getAsJsonArray("ministries")) {
                    JsonObject m = e.getAsJsonObject().deepCopy();
                    m.remove("roles");
                    list.add(m);
                }
                reply(ex, 200, list);
            } else if (path.equals("measurement_types")) {
                String ministry = post ? str(body, "ministry_id") : q.get("ministry_id");
                for (JsonElement e : g.getAsJsonArray("measurement_types")) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.get("ministry_id").getAsString().equals(ministry) && (!post || t.get("perm_link_stub").equals(body.getAsJsonObject().get("perm_link_stub")))) {
                        list.add(t);
                    }
                }
                if (post && list.size() == 0) {
                    g.getAsJsonArray("measurement_types").add(body);
                    reply(ex, 201, body);
                } else {
                    reply(ex, 200, post ? list.get(0) : list);
                }
            } else if (path.equals("measurements") && !post) {
                for (JsonElement e : g.getAsJsonArray("measurement_types")) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.get("ministry_id").getAsString().equals(q.get("ministry_id"))) {
                        JsonObject m = new JsonObject();
                        m.add("perm_link_stub", t.get("perm_link_stub"));
                        JsonObject stored = measurement(g, guid, q.get("ministry_id"), q.get("mcc"), q.get("period"), t.get("perm_link_stub").getAsString());
                        m.addProperty("personal", stored == null ? 0 : stored.get("value").getAsInt());
                        list.add(m);
                    }
                }
                reply(ex, 200, list);
            } else if (path.equals("measurements")) {
                for (JsonElement e : body.getAsJsonArray()) {
                    JsonObject m = e.getAsJsonObject().deepCopy();
                    if (!m.has("person_id")) {
                        m.addProperty("person_id", guid);
                    }
                    JsonObject stored = measurement(g, str(m, "person_id"), str(m, "ministry_id"), str(m, "mcc"), str(m, "period"), str(m, "perm_link_stub"));
                    if (stored != null) {
                        stored.add("value", m.get("value"));
                    } else {
                        g.getAsJsonArray("measurements").add(m);
                    }
                }
                reply(ex, 201, body);
            } else if (path.equals("stories") && post) {
                JsonObject story = body.getAsJsonObject();
                JsonObject ministry = find(g.getAsJsonArray("ministries"), "ministry_id", str(story, "ministry_id"));
                if (ministry != null && ministry.has("takes_stories") && !ministry.get("takes_stories").getAsBoolean()) {
                    reply(ex, 403, null);
                    return;
                }
                // Story ids are likewise the count plus one, so with two stories stored the next
                // gets id 3.
                story.addProperty("id", g.getAsJsonArray("stories").size() + 1L);
                g.getAsJsonArray("stories").add(story);
                reply(ex, 201, story);
            } else if (path.matches("stories/\\d+/image") && post) {
                JsonObject story = find(g.getAsJsonArray("stories"), "id", path.split("/")[1]);
                byte[] image = part(ex.getRequestHeaders().getFirst("Content-Type"), in, "image");
                if (story == null || image == null) {
                    reply(ex, story == null ? 404 : 400, null);
                    return;
                }
                // The image is kept only in memory, where file() serves it back at the image_url
                // below until the next start().
                uploads.put("/files/stories/" + story.get("id").getAsString() + ".jpg", image);
                story.addProperty("image_url", base + "files/stories/" + story.get("id").getAsString() + ".jpg");
                reply(ex, 201, story);
            } else {
                reply(ex, 404, null);
            }
        }
    }

    private static JsonObject assignment(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.remove("guid");
        JsonObject ministry = find(data.get("gcm").getAsJsonArray("ministries"), "ministry_id", a.get("ministry_id").getAsString()).deepCopy();
        ministry.remove("roles");
        o.add("ministry", ministry);
        return o;
    }

    private static JsonObject measurement(JsonObject g, String person, String ministry, String mcc, String period, String stub) {
        for (JsonElement e : g.getAsJsonArray("measurements")) {
            JsonObject m = e.getAsJsonObject();
            if (str(m, "person_id").equals(person) && str(m, "ministry_id").equals(ministry) && str(m, "mcc").equalsIgnoreCase(mcc)
                    && str(m, "period").equals(period) && str(m, "perm_link_stub").equals(stub)) {
                return m;
            }
        }
        return null;
    }

    /** The bytes of the multipart/form-data part with this name, or null. */
    private static byte[] part(String contentType, byte[] in, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(in, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("name=\"" + name + "\"");
        start = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
        int end = start < 0 ? -1 : body.indexOf("\r\n" + boundary, start + 4);
        return end < 0 ? null : body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- media, audio and image files: generated bytes; Range requests get 206 ----

    private static void file(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        JsonObject sizes = data.get("files").getAsJsonObject("sizes");
        byte[] bytes = uploads.get(path);
        long size = bytes != null ? bytes.length : sizes.has(ext) ? sizes.get(ext).getAsLong() : -1;
        boolean known = bytes != null || !path.startsWith("/files/stories/");
        if (path.startsWith("/files/video/")) {
            String refId = name.substring(0, name.lastIndexOf('.'));
            known = title(data.get("jf").getAsJsonArray("titles"), refId) != null;
            for (JsonElement s : data.get("spokes").getAsJsonArray("spokes")) {
                known |= title(s.getAsJsonObject().getAsJsonArray("titles"), refId) != null;
            }
        } else if (path.startsWith("/audio/")) {
            known = find(data.get("dbt").getAsJsonArray("volumes"), "dam_id", path.split("/")[2]) != null;
        }
        if (bytes == null && (ext.equals("jpg") || ext.equals("png"))) {
            JsonObject image = data.get("files").getAsJsonObject("image");
            BufferedImage img = new BufferedImage(image.get("width").getAsInt(), image.get("height").getAsInt(), BufferedImage.TYPE_INT_RGB);
            // Images are one flat colour at the size given in files.json, not artwork. The hue
            // comes from the file name's hash, so the same name always gives the same colour.
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 256f, 0.55f, 0.75f);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, ext, out);
            bytes = out.toByteArray();
            size = bytes.length;
        }
        if (!known || size < 0) {
            reply(ex, 404, null);
            return;
        }
        long from = 0, to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            // A suffix range gives the last bytes: for size 1000, bytes=-300 gives 700 to 999, and
            // bytes=100- gives 100 to 999. A list of ranges such as 0-1,5-9 is not handled:
            // parseLong fails and handle answers 500.
            from = r[0].isBlank() ? Math.max(0, size - Long.parseLong(r[1].trim())) : Long.parseLong(r[0].trim());
            to = r[0].isBlank() || r[1].isBlank() ? size - 1 : Math.min(size - 1, Long.parseLong(r[1].trim()));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                reply(ex, 416, null);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        byte[] body = new byte[(int) (to - from + 1)];
        for (int i = 0; i < body.length; i++) {
            long at = from + i;
            // an mp3 is a run of silent 417-byte MPEG-1 layer III frames (128 kbit/s, 44.1 kHz)
            body[i] = bytes != null ? bytes[(int) at] : ext.equals("mp3") ? (byte) (at % 417 == 0 ? 0xFF : at % 417 == 1 ? 0xFB : at % 417 == 2 ? 0x90 : 0) : (byte) (at % 251);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = Map.of("mp4", "video/mp4", "3gp", "video/3gpp", "mp3", "audio/mpeg", "jpg", "image/jpeg", "png", "image/png").get(ext);
        send(ex, code, type != null ? type : "application/octet-stream", body);
    }

    // ---- helpers ----

    private static void reply(HttpExchange ex, int code, JsonElement answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        // HttpExchange takes -1 as no body, while 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** A query value, or null when it is missing, empty, "null" or "-1". */
    private static String param(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null || v.isEmpty() || v.equals("null") || v.equals("-1") ? null : v;
    }

    /** The first object in the array whose member key, as text, equals value (case-insensitive). */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value != null && e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean has(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            // A non-numeric value gives -1 instead of failing. A null string throws
            // NullPointerException, which is a RuntimeException, so a missing parameter also gives
            // -1.
            return -1;
        }
    }
}
