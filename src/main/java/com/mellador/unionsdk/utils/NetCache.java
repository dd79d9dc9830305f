/*
 * Performs a blocking HTTP GET through a shared singleton and returns the body as UTF-8 text, or
 * null on any failure. Because it blocks, callers must run it off the Android main thread.
 */
package com.mellador.unionsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a remote file over HTTP.
 */
public class NetCache {
    private static final NetCache instance = new NetCache();

    public static NetCache getInstance() {
        return instance;
    }

    /**
     * @return the body of a 200 answer, else null
     */
    public String fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 5 seconds, so a call can wait about 5 s to connect and another 5 s
            // on each stalled read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop once the body has been copied.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            is.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Bad URLs, timeouts and I/O errors are all logged and become null, and the finally
            // block still disconnects.
            LogUtil.error(NetCache.class.getName(), url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
