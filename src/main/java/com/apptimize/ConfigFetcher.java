/*
 * Performs HTTP requests for config, keys, events, token checks and raw connections. Every public
 * entry point wraps its arguments in a FetchRequest subclass and hands it to one synchronized
 * execute method, which uses the request's url, header, body and parse and reports to a
 * ResponseCallback. A non-null body turns the request into a gzipped upload. The entry points and
 * execute all lock this instance, so requests on one fetcher run one at a time, and callbacks run
 * on the calling thread before the entry point returns.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher {
    static final String TAG = ConfigFetcher.class.getSimpleName();

    final ConfigStore store;
    final Random random;
    private final ApptimizeConfig storage;
    private final ConnectivityChecker connectivity;
    private final String appVersion;
    final String apiKey;

    public ConfigFetcher(
            final ConfigStore store,
            final Random random,
            final String appVersion,
            final String apiKey,
            final ApptimizeConfig storage,
            final ConnectivityChecker connectivity
    ) {
        this.store = store;
        this.random = random;
        this.appVersion = appVersion;
        this.apiKey = apiKey;
        this.storage = storage;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream and decodes it with the charset named at strings[9]. Malformed JSON
     * is logged and yields null. Any other error, including an IOException while reading, is
     * rethrown unchecked.
     */
    JSONObject parseJson(final InputStream in) {
        try {
            final byte[] bytes = CryptoUtils.readAll(in);
            final String raw = new String(bytes, strings[9]);
            return new JSONObject(raw);
        } catch (final JSONException e) {
            Log2.debug(TAG, strings[10], e);
            return null;
        } catch (final Throwable e) {
            throw ConfigFetcher.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Sets four fixed request properties. One is built from appVersion and
     * CommonUtils.getDefaultString(), and another carries apiKey. strings[1] is added only when
     * authString is non-null, so a null header sends the request without it.
     */
    private void setHeaders(final HttpURLConnection conn, final String authString) {
        final String agent = strings[4] + appVersion + strings[8] + CommonUtils.getDefaultString();
        conn.setRequestProperty(strings[0], agent);
        conn.setRequestProperty(strings[2], apiKey);
        conn.setRequestProperty(strings[7], strings[3]);
        conn.setRequestProperty(strings[5], strings[6]);

        if (authString != null) {
            conn.setRequestProperty(strings[1], authString);
        }
    }

    /**
     * Static and not synchronized: execute reads it once at its start, so a change during a
     * request affects only later requests.
     */
    public static boolean debugMode;

    /**
     * Reports outcomes as follows: onSkip when connectivity is disabled, onNotModified for 304,
     * onSuccess for 200, otherwise onFailure. For example, a 500 logs the status and calls
     * onFailure. The connection given to onSuccess is disconnected in the finally block right
     * after the callback, so the callback must finish with it before returning.
     */
    private synchronized <T> void execute(final FetchRequest<T> req, final ResponseCallback<T> callback) {
        final boolean debug = debugMode;

        if (connectivity.isDisabled()) {
            callback.onSkip();
            return;
        }

        Log2.verbose(TAG, strings[11] + req.name + strings[17] + req.url);

        HttpURLConnection conn = null;

        try {
            final URL url = new URL(req.url);
            conn = openConnection(url);

            setHeaders(conn, req.header);
            // strings[18] is the default method; the body branch below replaces it with
            // strings[21].
            conn.setRequestMethod(strings[18]);

            if (req.body != null) {
                // setDoOutput must be called before getOutputStream, and the body must be fully
                // written before getResponseCode asks for the answer.
                conn.setDoOutput(true);
                conn.setRequestMethod(strings[21]);
                conn.setRequestProperty(strings[14], strings[23]);

                final DataOutputStream http = new DataOutputStream(conn.getOutputStream());
                final byte[] gzippedBody = CryptoUtils.gzip(req.body);
                // record an empty request body
                if (gzippedBody.length == 0) {
                    storage.getEnvironment().recordEvent(EventType.EMPTY);
                }
                http.write(gzippedBody);
                http.flush();
                http.close();
            }

            // Sends the request if it was not already sent and blocks until the status arrives; an
            // IOException here goes to the handler below.
            final int status = conn.getResponseCode();

            // with debugMode set, a handled response also falls through to the failure report
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log2.debugAltTag(TAG, strings[19] + req.name);
                callback.onNotModified();
                if (!debug) {
                    return;
                }
            }
            if (status == HttpURLConnection.HTTP_OK) {
                // The body is parsed before onSuccess runs, while the connection is still open.
                final BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
                callback.onSuccess(req.parse(stream), conn);
                if (!debug) {
                    return;
                }
            }
            Log2.warningAltTag(TAG, strings[20] + req.name + strings[12] + status);
            callback.onFailure();
        } catch (final MalformedURLException e) {
            Log2.warning(TAG, strings[13] + req.name + strings[15], e);
            callback.onFailure();
        } catch (final IOException e) {
            Log2.warning(TAG, strings[22] + req.name + strings[16], e);
            callback.onFailure();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Casts without checking, so a non-HTTP scheme such as file throws ClassCastException. An
     * IOException rethrown here is still caught by execute's IOException handler, because catch
     * matches the runtime type.
     */
    public HttpURLConnection openConnection(final URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw ConfigFetcher.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Returns whatever ConnectionCaptureCallback placed in ref during execute. Because execute is
     * synchronous, the value is settled when it is read, and ref stays null if nothing was stored.
     */
    public synchronized HttpURLConnection requestSync(String auth, String url) {
        final AtomicReference<HttpURLConnection> ref = new AtomicReference<HttpURLConnection>();
        execute(new ConnectionFetch(this, auth, url), new ConnectionCaptureCallback(this, ref));
        return ref.get();
    }

    /**
     * The three fetch methods differ only in the FetchRequest subclass passed to execute. The
     * nested lock on this instance is reentrant, so calling execute does not block.
     */
    public synchronized void fetchKeys(String url, ResponseCallback<Set<String>> callback) {
        execute(new KeysFetch(this, url), callback);
    }

    public synchronized void fetchConfig(String authorization, String url, ResponseCallback<JSONObject> callback) {
        execute(new ConfigFetch(this, authorization, url), callback);
    }

    public synchronized void fetchEvents(String authorization, String url, ResponseCallback<JSONObject> callback) {
        execute(new EventsFetch(this, authorization, url), callback);
    }

    // Sends the token as authorization and the device's stored id as body to the store's service address;
    // the callback has its answer when this returns.
    public synchronized void verifyToken(String token, String storedId, ResponseCallback<JSONObject> callback) {
        final ConfigFetch req = new ConfigFetch(this, token, store.serviceUrl);
        // A non-null body sends execute down the upload branch, so storedId is gzipped before it
        // is sent.
        req.body = storedId;
        execute(req, callback);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(final Throwable thrown) throws E {
        // The unchecked cast is erased, so the original exception is thrown unchanged. Callers
        // write throw rethrow(e) only so the compiler sees a throw.
        throw (E) thrown;
    }

    // XORs each character with a repeating five-value mask.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 71;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Decoded once at class initialization. The methods above refer to entries by index, so the
     * order must stay fixed.
     */
    private static final String[] strings = {
        /* 0 */ decode(""),
        /* 1 */ decode(""),
        /* 2 */ decode(""),
        /* 3 */ decode(""),
        /* 4 */ decode(""),
        /* 5 */ decode(""),
        /* 6 */ decode(""),
        /* 7 */ decode(""),
        /* 8 */ decode(""),
        /* 9 */ decode(""),
        /* 10 */ decode(""),
        /* 11 */ decode(""),
        /* 12 */ decode(""),
        /* 13 */ decode(""),
        /* 14 */ decode(""),
        /* 15 */ decode(""),
        /* 16 */ decode(""),
        /* 17 */ decode(""),
        /* 18 */ decode(""),
        /* 19 */ decode(""),
        /* 20 */ decode(""),
        /* 21 */ decode(""),
        /* 22 */ decode(""),
        /* 23 */ decode("")
    };
}
