package org.dratevan.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.CharArrayBuffer;
import org.dratevan.commons_io_extract.IOUtils;
import org.dratevan.eventtracker.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds HttpURLConnections for GET and POST calls. HTTPS connections use an SSLContext whose
 * trust comes from a keystore bundled as a raw resource.
 */
public class Transceiver {
    static final Logger logger = LoggerFactory.getLogger(Transceiver.class);

    TrustManager[] pinningTrustManager;
    SSLContext    sslContext;

    private KeyStore keyStore = null;

    /**
     * Loads the BKS keystore once and reuses it afterwards. Any load failure returns null instead
     * of throwing.
     */
    private synchronized KeyStore loadKeyStore(Context context) {
        if (keyStore != null)
            return keyStore;
        else {
            try {
                keyStore = KeyStore.getInstance("BKS");
                InputStream in = context.getResources().openRawResource(R.raw.pinned_keys_keystore);
                try {
                    // Initialize the keystore with the provided trusted certificates
                    // Also provide the password of the keystore
                    char[] pinkeysPassword = "secret".toCharArray();
                    keyStore.load(in, pinkeysPassword);
                }
                finally {
                    // Close the keystore stream
                    in.close();
                }
                return keyStore;
            }
            catch (Exception ex) {
                // Client will just have to report the error.
                return null;
            }
        }
    }

    /**
     * Creates a Transceiver whose TLS connections trust the certificates of the pinned keystore
     */
    public Transceiver(Context context) throws TransceiverException {
        try {
            KeyStore keyStore = loadKeyStore(context);
            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore, which is what a failed load returns, makes the factory fall back to
            // the platform default trust store.
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered. A null SecureRandom
            // selects the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }
        catch (NoSuchAlgorithmException e) {
            // Each setup failure is logged and turned into a TransceiverException whose message is
            // meant for the user.
            logger.error("HTTP NoSuchAlgorithmException: ", e);
            throw new TransceiverException("Sorry, could not reach the server. Invalid security algorithm.");
        }
        catch (KeyManagementException e) {
            logger.error("HTTP KeyManagementException: ", e);
            throw new TransceiverException("Sorry, could not reach the server. Security key corrupt.");
        }
        catch (KeyStoreException e) {
            logger.error("DescriptionNeeded", e);
            throw new TransceiverException("Sorry, could not reach the server. Unable to initialize.");
        }
    }

    /**
     * Create to implement what HttpClient does for us to set up our recurring connections.
     *
     * @param uri    of the request that is being handled.
     * @param task   encoded path appended to the uri.
     * @param params query parameters appended to the uri.
     * @return an HttpURLConnection
     * @throws TransceiverException
     * @throws UnknownHostException
     */
    public HttpURLConnection doRequest(Uri uri, String task, List<NameValuePair> params, Context context)
            throws UnknownHostException, TransceiverException {
        // Fails before any URL is built when no network is active.
        if (!isHostReachable(context))
            throw new UnknownHostException();
        HttpURLConnection urlConnection;
        Uri.Builder uriBuilder = uri.buildUpon();
        // task is appended as an already-encoded path, while query names and values are encoded by
        // appendQueryParameter.
        uriBuilder.appendEncodedPath(task);
        try {
            if (params != null) {
                for (NameValuePair pair : params) {
                    uriBuilder.appendQueryParameter(pair.getName(), pair.getValue());
                }
            }
            Uri builtUri = uriBuilder.build();
            URL url = new URL(builtUri.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Every scheme other than "http" is treated as HTTPS and gets the pinned socket
            // factory.
            if (!url.getProtocol().equals("http")) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) urlConnection;
                if (sslContext == null) {
                    throw new TransceiverException("Sorry, could not reach the server. The security system is uninitialized.");
                }
                httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // The connection has 3 s to connect and 15 s per read. These apply once the connection
            // is used, not here.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(15000);
            logger.trace("HTTP Uri:  {}", builtUri.toString());
        }
        catch (UnknownHostException e) {
            logger.trace("HTTP UnknownHostException: ", e);
            throw e;
        }
        catch (ClientProtocolException e) {
            logger.error("HTTP ClientProtocolException: ", e);
            throw new TransceiverException("Sorry, could not reach the server.  Try again later");
        }
        catch (IOException e) {
            logger.debug("HTTP IOException: ", e);
            throw new TransceiverException("Sorry, could not reach the server.  Try again later");
        }
        catch (OutOfMemoryError e) {
            // Out of memory while building the request is reported as an ordinary
            // TransceiverException.
            logger.info("HTTP OutOfMemoryError: ", e);
            throw new TransceiverException("Sorry, could not reach the server.  Out of memory");
        }
        return urlConnection;
    }

    public static void enableHttpResponseCache(Context context) {
        try {
            // 10 * 1024 * 1024 = 10,485,760 bytes, kept in the "http" folder of the app cache dir.
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            File httpCacheDir = new File(context.getCacheDir(), "http");
            // The class is looked up by reflection so this also runs on platforms without it. Any
            // failure simply leaves caching off.
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        }
        catch (Exception httpResponseCacheNotAvailable) {
        }
    }

    /**
     * Does an Http Post operation on the connection created by the doRequest method.
     *
     * @param uri      passed to the doRequest method.
     * @param task     passed to the doRequest method.
     * @param params   passed to the doRequest method.
     * @param postData JSON body to be sent with the request.
     * @param context  Application context used to get information about the application state.
     * @return The HTTP status code of the response, or 1 if no response code was received.
     * @throws UnknownHostException passed from the doRequest method.
     * @throws TransceiverException
     */
    public int doPostRequest(Uri uri, String task, List<NameValuePair> params, String postData, Context context)
            throws UnknownHostException, TransceiverException {
        HttpURLConnection urlConnection = doRequest(uri, task, params, context);
        // Stays 1 (HttpStatusCode.RECOVERABLE_EXCEPTION) when no status code is read, for example
        // when the write throws an IOException.
        int result = HttpStatusCode.RECOVERABLE_EXCEPTION;
        if (urlConnection != null) {
            try {
                // Setting the extra header information to be sent in the connection
                urlConnection.addRequestProperty("Content-type", "application/json; charset=utf-8");

                // Setting doOutput to true indicates that it expects to write some input data
                urlConnection.setDoOutput(true);

                // The body is streamed with a fixed length given in bytes
                byte[] postBytes = postData.getBytes();
                // The length counts bytes, not chars. On Android getBytes() encodes as UTF-8,
                // which matches the declared charset. Writing a different byte count makes the
                // request fail.
                urlConnection.setFixedLengthStreamingMode(postBytes.length);
                try {
                    // Gives an OutputStream to write bytes that will be attached to the
                    // request as input
                    urlConnection.getOutputStream().write(postBytes);

                    // Accessing the response code will now trigger the HTTP connection to happen
                    result = urlConnection.getResponseCode();
                    // For status 400 and above the body is on the error stream. It is only logged,
                    // and the status code is still returned.
                    if (result >= 400) {
                        try {
                            InputStream errorStream = urlConnection.getErrorStream();
                            if (errorStream != null) {
                                String responseString = IOUtils.toString(errorStream);
                                if (!responseString.isEmpty())
                                    logger.debug("Transceiver:doPostRequest Error Response: " + responseString);
                            }
                        }
                        catch (IOException e) {
                            logger.debug("Transceiver:doPostRequest: Error converting HttpResponse Entity to String: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
                catch (SSLHandshakeException e) {
                    // An untrusted server certificate is the only I/O failure rethrown. This catch
                    // must precede the IOException catch, since IOException is its superclass.
                    logger.error("Transceiver:doPostRequest: Unable verify Identity of endpoint:: ", e);
                    throw new TransceiverException("Unable verify Identity of endpoint: " + e.toString());
                }
                catch (IOException e) {
                    // Other I/O errors are swallowed, and result keeps its last value.
                    logger.debug("Transceiver:doPostRequest: Error converting HttpResponse Entity to String: ", e);
                }
                logger.trace("HTTP Response - Status:  {}", result);
            }
            finally {
                // Disconnect runs on every path, including the rethrown handshake failure.
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Does an Http Get operation with the URI and the Http Client in order to get the String response from the server.
     *
     * @param uri      passed to the doRequest method.
     * @param task     passed to the doRequest method.
     * @param params   passed to the doRequest method.
     * @param cacheKey Used as the key identifier for the file when reading the response from the cache.
     * @param context  Application context used to get information about the application state.
     * @param cacheManager  Cache manager to implement save to and load from the cache.
     * @return The String response retrieved from the server. If an error occurs while reading the response from
     * the server, this value can be null. In which case, a null check needs to be done to get the result
     * from the cached file.
     * @throws UnknownHostException passed from the doRequest method..
     * @throws TransceiverException
     */
    public String doGetRequest(Uri uri, String task, List<NameValuePair> params, String cacheKey,
                               Context context, CacheManagerInterface cacheManager)
            throws UnknownHostException, TransceiverException {
        // A network response wins and refreshes the cache. When the read fails, the cached copy
        // for cacheKey is returned. An exception is thrown only when both are missing.
        HttpURLConnection urlConnection = doRequest(uri, task, params, context);
        String response = null;
        if (urlConnection != null) {
            try {
                InputStream in;
                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    // A status of 400 or above makes getInputStream throw IOException, so error
                    // responses fall through to the cache.
                    response = toString(urlConnection);
                }
                catch (IOException e) {
                    logger.trace("Transceiver:doGetRequest: Error converting HttpResponse Entity to String: ", e);
                }

                if (response != null) {
                    // With a null context the cache is neither written nor read, so a failed read
                    // then throws.
                    if (context != null)
                        cacheManager.saveStringToCache(cacheKey, response, context);
                    return response;
                }
                else { // didn't get a response from the server
                    // get the response from the cache:
                    if (context != null)
                        response = cacheManager.readStringFromCache(cacheKey, context);
                    if (response == null) {  // also missing from the cache
                        logger.debug("Transceiver:doGetRequest: Could not reach server.");
                        throw new TransceiverException("Sorry, could not reach the server.  Try again later");
                    }
                    else
                        return response;
                }
            }
            finally {
                urlConnection.disconnect();
            }
        }
        else
            return response;
    }

    /**
     * Checks whether there is an active network connection.
     */
    public static boolean isHostReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Only checks that some network is connected, not that any host answers. No active network
        // counts as unreachable.
        if (netInfo != null)
            return netInfo.isConnected();
        else
            return false;
    }

    public interface HandleReadAndWrite {

        void call(final HttpURLConnection urlConnection);
    }

    public static class HttpStatusCode {

        // PASS THROUGH:
        public static final int OK                  = 200;
        /**
         * Pseudo codes 1 and 0 lie below every real HTTP status, so they cannot clash with a
         * server reply.
         */
        public static final int RECOVERABLE_EXCEPTION = 1;
        public static final int UNRECOVERABLE_EXCEPTION = 0;
        // 500s:
        public static final int BAD_GATEWAY_TIMEOUT = 502;
        public static final int SERVICE_UNAVAILABLE         = 503;
        public static final int GATEWAY_TIMEOUT             = 504;
        public static final int INSUFFICIENT_STORAGE        = 507;
        public static final int BANDWIDTH_LIMIT_EXCEEDED    = 509;
        public static final int NETWORK_AUTHENTICATION_REQUIRED = 511;

        // ///////////  Experimental and non standard below here.

        // accessing URI "Client Timeout"
        public static final int NETWORK_CONNECTION_TIMEOUT_ERROR = 599;
        // reading / writing "Timed out"
        public static final int NETWORK_READ_TIMEOUT_ERROR       = 598;
    }

    public interface CacheManagerInterface {

        /**
         * Saves a String stream to the file
         *
         * @param fileName Name of the file to be saved to. This name should be uniquely
         *                 generated from the Uri and whatever arguments should be passed
         *                 to the URL from the calling class.
         * @param data     String data to be saved to the file
         * @param context  to be used to access the application context for writing to
         *                 app's internal cache memory.
         */
        void saveStringToCache(final String fileName, final String data, final Context context);

        /**
         * Reads the file from the saved location and returns the data in file as String
         *
         * @param fileName name of the file to be read.
         * @param context  to be used to access the application context for reading from
         *                 app's internal cache memory.
         * @return data retrieved from the file as String null if the file with the fileName
         * was not found
         */
        String readStringFromCache(final String fileName, Context context);
    }

    /**
     * Buffers the whole body in memory. The charset comes from Content-Type, then defaultCharset,
     * then ISO-8859-1.
     */
    public static String toString(HttpURLConnection urlConnection, String defaultCharset) throws IOException, ParseException {
        if (urlConnection == null)
            throw new IOException("HTTP entity may not be null");

        InputStream instream = urlConnection.getInputStream();
        if (instream == null) {
            return "";
        }

        if (urlConnection.getContentLength() > Integer.MAX_VALUE) {
            throw new IOException("HTTP entity too large to be buffered in memory");
        }
        int contentLength = urlConnection.getContentLength();
        // An unknown length (-1, for example a chunked body) falls back to an initial capacity of
        // 4096 chars. The buffer grows as needed.
        if (contentLength < 0) {
            contentLength = 4096;
        }
        String charset = getContentCharSet(urlConnection);
        if (charset == null) {
            charset = defaultCharset;
        }
        if (charset == null) {
            // ISO-8859-1 is the HTTP/1.1 default charset for text without a charset parameter.
            charset = "ISO-8859-1";
        }
        Reader reader = new InputStreamReader(instream, charset);
        CharArrayBuffer buffer = new CharArrayBuffer(contentLength);
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        }
        finally {
            // Closing the reader also closes the connection's input stream.
            reader.close();
        }
        return buffer.toString();
    }

    public static String toString(HttpURLConnection urlConnection) throws IOException, ParseException {
        return toString(urlConnection, null);
    }

    /**
     * Obtain character set of the entity, if known.
     *
     * @return the character set, or {@code null} if not found
     * @throws org.apache.http.ParseException if header elements cannot be parsed
     */
    public static String getContentCharSet(final HttpURLConnection urlConnection) throws IOException, ParseException {
        if (urlConnection == null)
            throw new IOException("HTTP entity may not be null");
        String charset = null;
        if (urlConnection.getContentType() != null) {
            // For "application/json; charset=utf-8", the first element carries the charset
            // parameter "utf-8". Any later elements are ignored.
            HeaderElement values[] = (new BasicHeader("", urlConnection.getContentType())).getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }
}
