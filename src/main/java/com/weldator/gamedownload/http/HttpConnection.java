package com.weldator.gamedownload.http;

import com.weldator.game.net.AppUtil;
import com.weldator.gamedownload.service.DownloadService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * One HTTP request of the download manager. The connection stays open until disconnect(), so the
 * caller can read the body and the response headers.
 */
public final class HttpConnection {
    private static final int TIMEOUT = 30 * 1000;

    private HttpURLConnection connection;
    private int responseCode = -1;

    /**
     * Sends the request and returns the response body, or null on any failure or on a status
     * other than 200 and 206.
     */
    public InputStream request(String url, String method, HttpHeader[] headers) {
        disconnect();
        try {
            URL u = new URL(url);
            Proxy proxy = AppUtil.getProxy();
            connection = (HttpURLConnection) (proxy != null ? u.openConnection(proxy) : u.openConnection());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (HttpHeader h : headers) {
                    if (h != null) {
                        connection.setRequestProperty(h.name, h.value);
                    }
                }
            }
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                return connection.getInputStream();
            }
            DownloadService.log();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Status of the last request, -1 when it got no answer. */
    public int getResponseCode() {
        return responseCode;
    }

    /** A header of the last response, null when absent or after disconnect(). */
    public String getHeaderField(String name) {
        HttpURLConnection c = connection;
        return c != null ? c.getHeaderField(name) : null;
    }

    public void disconnect() {
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final class HttpHeader {
        final String name;
        final String value;

        public HttpHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
