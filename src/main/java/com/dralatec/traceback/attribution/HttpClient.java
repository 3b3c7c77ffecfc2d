/*
 * Sends HTTP requests with HttpURLConnection and wraps the response body, status code and status
 * message in an HttpResult. post serializes and signs a JSON body, gzip-compresses it above 256
 * chars, and writes it; fetch only reads. Both return null after logging if anything throws. Every
 * method name, header and log text comes from decodeString slices of one shared table.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpClient {
    private static char[] decodeTable = {};

    private static long decodeKey = 8327578532941545222L;

    /**
     * Exceptions are caught below and turned into a null result, so callers must expect null;
     * getBody handles that case.
     */
    public static HttpResult post(JSONObject params, String url) throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(decodeString(95, (char) 0, 4).intern());
            conn.setRequestProperty(decodeString(99, (char) 0, 12).intern(),
                    decodeString(111, (char) 19045, 31).intern());

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Both limits are 60000 ms, that is 60 seconds for connecting and for each read.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            // The body is built before connect because buildRequestBody may set a request
            // property, which HttpURLConnection only accepts before the connection is made.
            byte[] buffers = buildRequestBody(conn, params);

            DataOutputStream os = null;
            try {
                conn.connect();
                os = new DataOutputStream(conn.getOutputStream());

                // Write data
                os.write(buffers);
                os.flush();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        // error
                    }
                }
            }
            // response
            final String body = readResponse(conn);
            final int statusCode = conn.getResponseCode();
            final String statusMessage = conn.getResponseMessage();
            // Only error responses are disconnected here; other connections are left open after
            // the read.
            if (statusCode >= 400) {
                conn.disconnect();
            }
            return new HttpResult(body, statusCode, statusMessage);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(0, (char) 63743, 15).intern(),
                    decodeString(15, (char) 44111, 28).intern() + e.getLocalizedMessage(), e);
        }
        return null;
    }

    public static HttpResult fetch(String url) throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // No timeouts are set here, so the connection's defaults apply, unlike the 60 seconds
            // used by post.
            conn.setRequestMethod(decodeString(142, (char) 0, 3).intern());

            final String body = readResponse(conn);
            final int statusCode = conn.getResponseCode();
            final String statusMessage = conn.getResponseMessage();
            if (statusCode >= 400) {
                conn.disconnect();
            }
            return new HttpResult(body, statusCode, statusMessage);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(0, (char) 63743, 15).intern(),
                    decodeString(43, (char) 0, 27).intern() + e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Each char is decodeTable[offset + i] XOR i*decodeKey XOR salt, truncated to 16 bits, and
     * offset + length must stay within the table. The calls in this class read back-to-back slices
     * ending at index 178.
     */
    private static String decodeString(int offset, char salt, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (decodeTable[offset + i] ^ i * decodeKey ^ salt);
        }
        return new String(chars);
    }

    private static byte[] buildRequestBody(HttpURLConnection conn, JSONObject params)
            throws JSONException, UnsupportedEncodingException {
        // The timestamp is put into the caller's params, so it remains in that object after the
        // call.
        long timestamp = EventUtils.currentTimestamp();
        params.put(decodeString(167, (char) 0, 2).intern(), timestamp);
        final String raw = params.toString();
        final String sign = EventUtils.digest(raw);
        // Cuts the serialized JSON at its last '}' and appends decoded text, the signature and
        // more decoded text, so the signature covers the timestamped JSON but not itself.
        String jsonData = raw.substring(0, raw.lastIndexOf('}'))
                + decodeString(169, (char) 44330, 7).intern() + sign
                + decodeString(176, (char) 32670, 2).intern();

        byte[] buffers = jsonData.getBytes(decodeString(70, (char) 0, 5).intern());
        // The threshold counts chars, not encoded bytes: a 300-char body is compressed and gets a
        // header, while 256 chars or fewer go as-is.
        if (jsonData.length() > 256) {
            conn.setRequestProperty(decodeString(75, (char) 38465, 16).intern(),
                    decodeString(91, (char) 58867, 4).intern());
            buffers = gzip(buffers);
        }
        return buffers;
    }

    private static String readResponse(HttpURLConnection conn) {
        String res = null;
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = conn.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            // Lines are joined with '\r' between them and none after the last, so "a\nb\n" becomes
            // "a\rb".
            while ((line = br.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\r');
                }
                sb.append(line);
            }
            res = sb.toString();
        } catch (Exception e) {
            LogUtils.LogError(decodeString(0, (char) 63743, 15).intern(),
                    decodeString(145, (char) 0, 22).intern(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // error
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    // error
                }
            }
        }
        return res;
    }

    private static byte[] gzip(byte[] data) {
        byte[] buffer = null;
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gos = null;
        try {
            baos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(baos);
            gos.write(data);
            gos.flush();
            // Closing before toByteArray makes the stream write its remaining compressed data and
            // trailer into baos.
            gos.close();
            buffer = baos.toByteArray();
        } catch (Exception e) {
            // The failure is wrapped as unchecked; post's catch turns it into a logged null
            // result.
            throw new RuntimeException(e);
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception e) {
                    // error
                }
            }
        }
        return buffer;
    }

    public static String getBody(HttpResult result) {
        return result == null ? null : result.getBody();
    }

}
