/*
 * Performs HTTP and HTTPS requests over HttpURLConnection, with optional TLS public-key pinning
 * set up by the constructor. doRequest checks connectivity, builds the URL from a base Uri, a
 * relative path and query parameters, and returns an unconnected connection with timeouts and
 * conditional headers set. doPostRequest writes a JSON body and returns the status code, while
 * doGetRequest reads the body as a string and falls back to a caller-supplied cache when reading
 * fails. Failures surface as UnknownHostException when no network is active, or as
 * TransceiverException carrying a user-facing message.
 */
package com.gartatix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.owasp.pubkeypin.PubKeyManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transceiver {


    /**
     * Lets doGetRequest store each body it reads under the caller's cache key, and read that value
     * back when the server returns nothing readable.
     */
    public interface CacheManagerInterface {
        void saveStringToCache(final String key, final String value, final Context context);

        String readStringFromCache(final String key, final Context context);
    }

    public interface HandleReadAndWrite {
        void call(HttpURLConnection conn);
    }

    /**
     * 0 and 1 are not HTTP codes; doPostRequest returns RECOVERABLE_EXCEPTION when it obtained no
     * response code.
     */
    public static class HttpStatusCode {
        public static final int UNRECOVERABLE_EXCEPTION = 0;
        public static final int RECOVERABLE_EXCEPTION = 1;

        public static final int OK = 200;

        public static final int BAD_GATEWAY_TIMEOUT = 502;
        public static final int SERVICE_UNAVAILABLE = 503;
        public static final int GATEWAY_TIMEOUT = 504;
        public static final int INSUFFICIENT_STORAGE = 507;
        public static final int BANDWIDTH_LIMIT_EXCEEDED = 509;
        public static final int NETWORK_AUTHENTICATION_REQUIRED = 511;
        public static final int NETWORK_READ_TIMEOUT_ERROR = 598;
        public static final int NETWORK_CONNECTION_TIMEOUT_ERROR = 599;
    }

    static final Logger logger = LoggerFactory.getLogger(Transceiver.class);

    private SSLContext sslContext;
    /**
     * doRequest uses this flag to decide whether HTTPS connections get sslContext's socket
     * factory; each constructor sets it explicitly.
     */
    private boolean pinToPublicKey = true;
    private TrustManager[] pinningTrustManager;

    /**
     * With no pins, sslContext stays null and HTTPS connections keep their default socket factory.
     */
    public Transceiver() {
        pinToPublicKey = false;
    }

    /**
     * Builds a TLS context whose only trust manager is a PubKeyManager made from pins, so pinned
     * connections are checked by it and not by the default trust store. Algorithm or key errors
     * are logged and rethrown as TransceiverException.
     */
    public Transceiver(String pins) throws TransceiverException {
        pinToPublicKey = true;
        try {

            pinningTrustManager = new TrustManager[]{new PubKeyManager(pins)};

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, pinningTrustManager, null);

        } catch (NoSuchAlgorithmException e) {
            logger.error("HTTP NoSuchAlgorithmException: ", e);
            throw new TransceiverException("Sorry, could not reach the server. Invalid security algorithm.");
        } catch (KeyManagementException e) {
            logger.error("HTTP KeyManagementException: ", e);
            throw new TransceiverException("Sorry, could not reach the server.  Security key corrupt.");
        }
    }

    /**
     * Starts from RECOVERABLE_EXCEPTION, so a write or read that fails with an IOException returns
     * that value rather than an HTTP status. A TLS handshake failure is rethrown as
     * TransceiverException.
     */
    public int doPostRequest(final Uri uri, final String relativeUrl, final List<NameValuePair> params, final String content, final Context context) throws UnknownHostException, TransceiverException {
        HttpURLConnection conn = doRequest(uri, relativeUrl, params, context);

        int statusCode = HttpStatusCode.RECOVERABLE_EXCEPTION;
        if (conn != null) {
            try {
                // Headers and output mode must be set before getOutputStream connects; this works
                // because the connection from doRequest is still unconnected.
                conn.addRequestProperty("Content-type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                byte[] body = content.getBytes(Charset.forName("UTF-8"));
                // Content-Length comes from the UTF-8 byte count, not String.length: "é" is one
                // char but two bytes, so it is sent as 2.
                conn.setFixedLengthStreamingMode(body.length);
                try {
                    OutputStream out = conn.getOutputStream();
                    out.write(body);

                    // getResponseCode finishes the request. For status 400 and up, the body is in
                    // getErrorStream rather than getInputStream, so it is logged from there when
                    // that stream is non-null.
                    statusCode = conn.getResponseCode();

                    if (statusCode >= 400) {
                        try {
                            InputStream error = conn.getErrorStream();
                            if(error != null){
                                    String errorContent = IOUtils.toString(error);
                                    if (!errorContent.isEmpty()) {
                                        Log.w( LocalConstants.TAG, "doPostRequest Error Response: " + errorContent);
                                    }
                            }
                        } catch (IOException e) {
                            logger.debug("Transceiver:doPostRequest: Error converting HttpResponse Entity to String: " + e.toString());
                            e.printStackTrace();
                        }
                    }

                } catch (SSLHandshakeException e) {
                    logger.error("Transceiver:doPostRequest: Unable verify Identity of endpoint:: ", e);
                    throw new TransceiverException("Unable verify Identity of endpoint: " + e.toString());
                } catch (IOException e) {
                    logger.warn("Transceiver:doPostRequest: Error converting HttpResponse Entity to String: ", e);
                }

                logger.trace("HTTP Response - Status:  {}", statusCode);
            } finally {
                // Runs even when a TransceiverException leaves the block, so the connection is
                // always released.
                conn.disconnect();
            }
        }

        return statusCode;
    }

    /**
     * Returns the live body after caching it. If reading fails, including on an HTTP error status
     * (getInputStream throws then), it returns the cached value for cacheKey. Only when neither
     * exists does it throw TransceiverException. The cache is used only when both context and cmi
     * are non-null.
     */
    public String doGetRequest(final Uri uri, final String relativeUrl, final List<NameValuePair> params, final String cacheKey, final Context context, final CacheManagerInterface cmi) throws UnknownHostException, TransceiverException {

        String response = null;

        HttpURLConnection conn = doRequest(uri, relativeUrl, params, context);

        if (conn != null) {
            try {
                try {
                    response = Transceiver.toString(conn);
                } catch (IOException e) {
                    logger.trace("Transceiver:doGetRequest: Error converting HttpResponse Entity to String: ", e);
                }

                if (response != null) {
                    // Save the data in the cache
                    if (context != null && cmi != null) {
                        cmi.saveStringToCache(cacheKey, response, context);
                    }

                } else {
                    // Pull previous cached data if any
                    if (context != null && cmi != null) {
                        response = cmi.readStringFromCache(cacheKey, context);
                    }

                    if (response == null) {
                        // No cached data available
                        logger.debug("Transceiver:doGetRequest: Could not reach server.");
                        throw new TransceiverException("Sorry, could not reach the server.  Try again later");
                    }
                }
            } finally {
                conn.disconnect();
            }
        }

        return response;
    }

    /**
     * Conditional GET: etag and lastModified are sent as If-None-Match and If-Modified-Since, and
     * the unconnected connection is handed back, so the caller reads the response and disconnects.
     */
    public HttpURLConnection doGetRequest(final Uri uri, final Context context, final String etag, final String lastModified) throws UnknownHostException, TransceiverException {
        return doRequest(uri, context, etag, lastModified);
    }

    /**
     * Installs the platform HttpResponseCache by reflection, with a 10 MiB (10*1024*1024 bytes)
     * cache in the app cache's "http" directory. Any failure, including the class being absent, is
     * swallowed and requests stay uncached.
     */
    public static void enableHttpResponseCache(Context context) {
        try {
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            File httpCacheDir = new File(context.getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
        }
    }

    public HttpURLConnection doRequest(final Uri uri, final String relativeUrl, final List<NameValuePair> params, final Context context) throws UnknownHostException, TransceiverException {
        Uri.Builder builder = uri.buildUpon();
        // appendEncodedPath adds relativeUrl without re-encoding it, so it must already be
        // percent-encoded; appendQueryParameter encodes each name and value.
        builder.appendEncodedPath(relativeUrl);
        if (params != null) {
            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
        }

        return doRequest(builder.build(), context, null, null);
    }

    /**
     * The connectivity check runs first, so an offline device fails with UnknownHostException
     * before any URL is parsed or connection opened.
     */
    public HttpURLConnection doRequest(final Uri uri, final Context context, final String etag, final String lastModified) throws UnknownHostException, TransceiverException {
        // Check if the host can be reached
        if (!isHostReachable(context)) {
            throw new UnknownHostException();
        }

        try {
            URL url = new URL(uri.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Pinning is applied per connection: an HTTPS connection gets the pinned socket
            // factory only when pinToPublicKey is set.
            if (!url.getProtocol().equals("http")) {
                // We know this is an HTTPS connection, because it is not an http connection
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                if (pinToPublicKey) {
                    if (sslContext == null) {
                        throw new TransceiverException("Sorry, could not reach the server. The security system is uninitialized.");
                    }
                    httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }
            // 3 s to connect and 15 s between reads. Both apply in the caller's first write or
            // read, which connects.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(15000);

            // Request headers must be set before the connection connects, so it is returned
            // unconnected and doPostRequest can still set its own.
            if (etag != null) {
                conn.addRequestProperty("If-None-Match", etag);
            }
            if (lastModified != null) {
                conn.addRequestProperty("If-Modified-Since", lastModified);
            }

            logger.trace("HTTP Uri:  {}", uri.toString());
            return conn;
        } catch (UnknownHostException e) {
            logger.trace("HTTP UnknownHostException: ", e);
            throw e;
        } catch (ClientProtocolException e) {
            logger.error("HTTP ClientProtocolException: ", e);
            throw new TransceiverException("Sorry, could not reach the server.  Try again later");
        } catch (IOException e) {
            logger.warn("HTTP IOException: ", e);
            throw new TransceiverException("Sorry, error communicating with server.  Try again later");
        } catch (OutOfMemoryError e) {
            logger.warn("HTTP OutOfMemoryError: ", e);
            throw new TransceiverException("Sorry, could not reach the server.  Out of memory");
        }
    }

    /**
     * Only checks that the active network reports itself connected; no host is contacted, so a
     * connected network with no route to the server still passes.
     */
    public static boolean isHostReachable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        // See if is fully connected
        if (activeNetwork != null) {
            return activeNetwork.isConnected();
        }

        return false;
    }

    /**
     * Obtains character set of the entity.
     * <p/>
     * The character set is obtained from the <code>charset</code> parameter
     * of the Content-Type header.
     *
     * @param conn the connection to get the charset for
     * @return character set or <code>null</code> if not found
     * @throws org.apache.http.ParseException if header elements cannot be parsed
     * @throws IllegalArgumentException       if the connection is <code>null</code>
     */
    public static String getContentCharSet(HttpURLConnection conn)
            throws ParseException {

        // Parses Content-Type with HttpClient's header parser and takes the charset parameter of
        // the first element: "text/html; charset=ISO-8859-1" yields "ISO-8859-1", while
        // "application/json" yields null.
        if (conn == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (conn.getContentType() != null) {
            Header contentType = new BasicHeader("", conn.getContentType());
            HeaderElement values[] = contentType.getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Converts the content of a connection to a String
     *
     * @param defaultCharset the charset to use when the response does not declare one
     * @return String containing the content.
     */
    public static String toString(HttpURLConnection conn, String defaultCharset) throws IOException, ParseException {
        if (conn == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        // getInputStream connects if needed and throws IOException for error statuses, which
        // doGetRequest treats as no response.
        InputStream stream = conn.getInputStream();

        if (stream == null) {
            return "";
        }

        if (conn.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }

        // The length only sizes the initial buffer: -1 (unknown, as with chunked bodies) becomes
        // 4096, and CharArrayBuffer grows as chars are appended.
        int contentLength = conn.getContentLength();

        if (contentLength < 0) {
            contentLength = 4096;
        }

        String charset = Transceiver.getContentCharSet(conn);

        // Charset priority is the response's declared charset, then defaultCharset, then
        // HTTP.DEFAULT_CONTENT_CHARSET. An unsupported name makes InputStreamReader throw
        // UnsupportedEncodingException, an IOException.
        if (charset == null) {
            charset = defaultCharset;
        }

        if (charset == null) {
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
        }

        final Reader reader = new InputStreamReader(stream, charset);
        final CharArrayBuffer buffer = new CharArrayBuffer(contentLength);
        try {
            // Reads in 1024-char chunks until end of stream; closing the reader in finally also
            // closes the connection's input stream.
            final char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();

    }

    /**
     * Uses the response's declared charset, or HTTP.DEFAULT_CONTENT_CHARSET when there is none.
     */
    public static String toString(HttpURLConnection conn) throws IOException, ParseException {
        return toString(conn, null);
    }
}
