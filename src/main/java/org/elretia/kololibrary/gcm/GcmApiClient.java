/*
 * Talks to one measurements server as one user, keeping only a normalized base URL and the session
 * guid, both fixed at creation. Each call builds its URL with url(), then goes through get or post
 * to send, which opens its own connection, sends the bearer header and any body, and reads the
 * status and text. Read methods parse a JSON array from the answer and turn each element into a
 * model object with its fromJson. Write methods serialize a model to JSON, or build a multipart
 * body for an image, and report the outcome as a PostResult. Calls share no state beyond the two
 * fields.
 */
package org.elretia.kololibrary.gcm;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;

import com.galvedor.android.measurements.model.Assignment;
import com.galvedor.android.measurements.model.Measurement;
import com.galvedor.android.measurements.model.MeasurementType;
import com.galvedor.android.measurements.model.MeasurementValue;
import com.galvedor.android.measurements.model.Ministry;
import com.galvedor.android.measurements.model.Story;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.ccci.gto.android.common.api.ApiException;
import org.ccci.gto.android.common.api.InvalidSessionApiException;
import org.joda.time.YearMonth;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the measurements server for one TheKey session. Every request carries the guid as a
 * bearer token; a 401 answer throws InvalidSessionApiException. GET calls throw ApiException on
 * any other failure, POST calls answer a PostResult: 5xx and I/O errors are recoverable, other
 * answers that are not 2xx are not.
 */
public final class GcmApiClient {
    /**
     * POST failures are logged here instead of thrown, since callers get a PostResult.
     */
    private static final Logger logger = LoggerFactory.getLogger(GcmApiClient.class);
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /**
     * The same boundary is written in the Content-Type header and around the multipart part, so
     * both uses must match.
     */
    private static final String BOUNDARY = "kolo-gcm-image-boundary";

    /**
     * Examples of how post classifies outcomes: 200 or 201 gives SUCCESS, 503 or an I/O failure
     * gives RECOVERABLE_ERROR, and 400 or 404 gives UNRECOVERABLE_ERROR.
     */
    public enum PostResult {
        SUCCESS, RECOVERABLE_ERROR, UNRECOVERABLE_ERROR
    }

    private final String baseUrl;
    private final String guid;

    private GcmApiClient(final String baseUrl, final String guid) {
        // A slash is appended when missing, so a base ending in "v5" becomes "v5/" and
        // url("ministries") ends in "v5/ministries".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.guid = guid;
    }

    /**
     * The context is not needed to reach the server; each session gets its own client.
     */
    public static GcmApiClient getInstance(final Context context, final String baseUrl, final String guid) {
        // No instance is cached; every call answers a new client.
        return new GcmApiClient(baseUrl, guid);
    }

    /* Reads */

    public List<Assignment> getAssignments() throws ApiException {
        // getArray has already thrown for a non-2xx status or a body that is not an array; an
        // empty array gives an empty list.
        final JSONArray json = getArray(url("assignments"));
        final List<Assignment> assignments = new ArrayList<>(json.length());
        try {
            for (int i = 0; i < json.length(); i++) {
                assignments.add(Assignment.fromJson(json.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new ApiException("Bad assignments", e);
        }
        return assignments;
    }

    public JSONObject getPreferencesJson() throws ApiException {
        try {
            // The answer must be a JSON object; any other body becomes an ApiException.
            return new JSONObject(get(url("user_preferences")));
        } catch (JSONException e) {
            throw new ApiException("Bad user preferences", e);
        }
    }

    public List<Ministry> getMinistries() throws ApiException {
        final JSONArray json = getArray(url("ministries"));
        final List<Ministry> ministries = new ArrayList<>(json.length());
        try {
            for (int i = 0; i < json.length(); i++) {
                ministries.add(Ministry.fromJson(json.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new ApiException("Bad ministries", e);
        }
        return ministries;
    }

    public List<MeasurementType> getMeasurementTypes(final String ministryId) throws ApiException {
        final JSONArray json = getArray(url("measurement_types").appendQueryParameter("ministry_id", ministryId));
        final List<MeasurementType> types = new ArrayList<>(json.length());
        try {
            for (int i = 0; i < json.length(); i++) {
                types.add(MeasurementType.fromJson(json.getJSONObject(i), ministryId));
            }
        } catch (JSONException e) {
            throw new ApiException("Bad measurement types", e);
        }
        return types;
    }

    /**
     * Each measurement holds this user's stored value for the period, 0 when there is none.
     */
    public List<Measurement> getMeasurements(final String ministryId, final Ministry.Mcc mcc,
                                             final YearMonth period) throws ApiException {
        // Enum names are lowercased with Locale.US so the query value does not change under
        // locales such as Turkish; Joda's YearMonth prints in yyyy-MM form.
        final JSONArray json = getArray(url("measurements")
                .appendQueryParameter("ministry_id", ministryId)
                .appendQueryParameter("mcc", mcc.name().toLowerCase(Locale.US))
                .appendQueryParameter("period", period.toString()));
        final List<Measurement> measurements = new ArrayList<>(json.length());
        try {
            for (int i = 0; i < json.length(); i++) {
                // The session guid and the query values go into each model, so every measurement
                // is tied to this user, ministry, mcc and period.
                measurements.add(Measurement.fromJson(json.getJSONObject(i), guid, ministryId, mcc, period));
            }
        } catch (JSONException e) {
            throw new ApiException("Bad measurements", e);
        }
        return measurements;
    }

    /* Writes */

    /**
     * Answers null when the server refuses the role.
     */
    public Assignment createAssignment(final String ministryId, final Assignment.Role role,
                                       final String personGuid) throws ApiException {
        try {
            final JSONObject json = new JSONObject();
            json.put("ministry_id", ministryId);
            json.put("team_role", role.name().toLowerCase(Locale.US));
            json.put("key_guid", personGuid);
            final Pair<String, PostResult> response = post(url("assignments"), JSON_TYPE, json.toString());
            // The body is parsed only on SUCCESS; a 5xx or I/O failure also gives null, the same
            // as a refusal.
            return response.second == PostResult.SUCCESS ? Assignment.fromJson(new JSONObject(response.first)) : null;
        } catch (JSONException e) {
            throw new ApiException("Bad assignment", e);
        }
    }

    public PostResult createMeasurementType(final MeasurementType type, final String ministryId) throws ApiException {
        try {
            final JSONObject json = type.toJson();
            json.put("ministry_id", ministryId);
            // Only the PostResult is kept; any response body is dropped.
            return post(url("measurement_types"), JSON_TYPE, json.toString()).second;
        } catch (JSONException e) {
            // A local JSON failure is logged and reported as UNRECOVERABLE_ERROR rather than
            // thrown, as no request was sent.
            logger.error("createMeasurementType", e);
            return PostResult.UNRECOVERABLE_ERROR;
        }
    }

    /**
     * Sets each value on the server, replacing the one stored for its period.
     */
    public PostResult updateMeasurements(final MeasurementValue[] values) throws ApiException, JSONException {
        // All values go in one request as one array; an empty values array sends "[]".
        final JSONArray json = new JSONArray();
        for (final MeasurementValue value : values) {
            json.put(value.toJson());
        }
        return post(url("measurements"), JSON_TYPE, json.toString()).second;
    }

    /**
     * Answers the story as stored, with the id the server gave it, or null when it was refused.
     */
    public Pair<Story, PostResult> createStory(final Story story) throws ApiException, JSONException {
        final Pair<String, PostResult> response = post(url("stories"), JSON_TYPE, story.toJson().toString());
        // The returned story is parsed from the server's answer, not copied from the argument.
        final Story created = response.second == PostResult.SUCCESS ? Story.fromJson(new JSONObject(response.first)) : null;
        return Pair.create(created, response.second);
    }

    /**
     * Uploads the jpeg as the multipart part "image" of the story.
     */
    public Pair<File, PostResult> storeImage(final long storyId, final File image) throws ApiException {
        // The whole multipart body, header text plus file bytes plus closing boundary, is built in
        // memory because send needs its exact length first.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"image\"; filename=\"" + image.getName() + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(FileUtils.readFileToByteArray(image));
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("Unable to read story image {}", image, e);
            // An unreadable file sends nothing; the file is returned with each result so the
            // caller can tell which upload it was.
            return Pair.create(image, PostResult.UNRECOVERABLE_ERROR);
        }
        // The image goes to stories/{storyId}/image below the base.
        final Uri.Builder url = url("stories").appendPath(String.valueOf(storyId)).appendPath("image");
        return Pair.create(image, post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray()).second);
    }

    /* HTTP */

    private Uri.Builder url(final String path) {
        // A Uri.Builder lets callers append path segments and query parameters, which it encodes.
        return Uri.parse(baseUrl + path).buildUpon();
    }

    private String get(final Uri.Builder url) throws ApiException {
        final Pair<Integer, String> response;
        try {
            response = send("GET", url, null, null);
        } catch (IOException e) {
            throw new ApiException("GET " + url + " failed", e);
        }
        // Integer division keeps only 200–299: 204 passes, 304 and 404 throw.
        if (response.first / 100 != 2) {
            throw new ApiException("GET " + url + " answered " + response.first);
        }
        return response.second;
    }

    private JSONArray getArray(final Uri.Builder url) throws ApiException {
        try {
            // An empty body "" is not an array either and also becomes an ApiException.
            return new JSONArray(get(url));
        } catch (JSONException e) {
            throw new ApiException("GET " + url + " answered no array", e);
        }
    }

    private Pair<String, PostResult> post(final Uri.Builder url, final String type, final String body) throws ApiException {
        // Encoding to UTF-8 bytes first lets send set the length in bytes, not characters.
        return post(url, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private Pair<String, PostResult> post(final Uri.Builder url, final String type, final byte[] body) throws ApiException {
        try {
            final Pair<Integer, String> response = send("POST", url, type, body);
            final int code = response.first;
            // A 401 never arrives here because send throws it.
            if (code / 100 == 2) {
                return Pair.create(response.second, PostResult.SUCCESS);
            }
            logger.error("POST {} answered {}: {}", url, code, response.second);
            // Only 5xx counts as recoverable, on the idea that a retry may succeed; a 4xx means
            // the request itself was refused.
            return Pair.create(response.second, code >= 500 ? PostResult.RECOVERABLE_ERROR : PostResult.UNRECOVERABLE_ERROR);
        } catch (IOException e) {
            logger.error("POST {} failed", url, e);
            // The body is null on I/O failure; callers read it only on SUCCESS.
            return Pair.create(null, PostResult.RECOVERABLE_ERROR);
        }
    }

    /**
     * Answers the status and the body text; a 401 throws InvalidSessionApiException.
     */
    private Pair<Integer, String> send(final String method, final Uri.Builder url, final String type,
                                       final byte[] body) throws IOException, InvalidSessionApiException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + guid);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                // Fixed-length streaming sends a Content-Length header and writes the body without
                // buffering it again.
                connection.setFixedLengthStreamingMode(body.length);
                // try-with-resources closes the output stream, finishing the body before the
                // response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            final int code = connection.getResponseCode();
            // The 401 check comes before any body is read, and the exception passes out of get and
            // post, which catch only IOException.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new InvalidSessionApiException();
            }
            // Error statuses from 400 up are read from the error stream, which may be null, so
            // that case gives "".
            final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return Pair.create(code, in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
        } finally {
            // Runs after the body text has been read into a String, so nothing returned depends on
            // the open connection.
            connection.disconnect();
        }
    }
}
