/*
 * Keeps one process-wide pair of API and socket URLs, fetched from the config URLs. setListener
 * stores the listener and starts the fetch on a background thread. The first URL is requested, and
 * its JSON reply copies "unionApiWsUrl" and "unionApiUrl" into the fields before the listener gets
 * the API URL. On failure the head URL is removed from the list and the next one is tried on a new
 * thread; after the last one fails, it only logs. Both getters return null until a fetch has
 * stored a value, and the fields are written from the worker thread.
 */
package com.dratalix.union.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

import com.dratalix.union.d.SdkConfig;
import com.dratalix.union.g.Logger;

public class HostManager {
    private String apiUrl;
    private String wsUrl;
    private static HostManager instance;
    /**
     * Creates the single instance lazily under a lock on the class.
     */
    public static HostManager getInstance() {
        synchronized (HostManager.class) {
            if (instance == null) {
                instance = new HostManager();
            }
        }
        return instance;
    }

    /**
     * Setting a listener is what starts a fetch, so each call starts a new one.
     */
    public void setListener(UrlListener listener) {
        this.listener = listener;
        requestHost(SdkConfig.getConfigUrls());
    }

    private void requestHost(final List<String> urls) {
        // With no config URLs nothing is fetched and the listener is never called.
        if (urls == null || urls.size() <= 0) {
            Logger.info("网络请求失败");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                InputStreamReader in = null;
                Exception exception = null;
                try {
                    final URL url = new URL(urls.get(0));
                    Logger.info("SERVER_URL："+url);
                    // Only HTTPS URLs get the TLS setup and the hostname verifier; any other
                    // protocol uses a plain connection.
                    if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                        // setDefaultSSLSocketFactory changes the default for every later
                        // HttpsURLConnection in the process, not just this one.
                        initSslContext();
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        httpURLConnection = https;
                        https.setHostnameVerifier(hostnameVerifier);
                    } else {
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                    }

                    int conCode = httpURLConnection.getResponseCode();
                    // A status other than 200 counts as a failure, just like an exception, and
                    // moves on to the next URL.
                    if (conCode == 200) {
                        in = new InputStreamReader(httpURLConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        StringBuffer resultBuffer = new StringBuffer();
                        String tempDataStr;
                        while ((tempDataStr = reader.readLine()) != null) {
                            resultBuffer.append(tempDataStr);
                        }
                        String dataStr = resultBuffer.toString();
                        try {
                            JSONObject jsonObject = new JSONObject(dataStr);
                            // Both keys are optional. A reply without "unionApiUrl" still counts
                            // as success, so no further URL is tried and the listener is not
                            // called.
                            if (jsonObject.has("unionApiWsUrl")) {
                                setWsUrl(jsonObject.getString("unionApiWsUrl"));
                                Logger.info(" unionApiWsUrl:" + getWsUrl());
                            }
                            if (jsonObject.has("unionApiUrl")) {
                                setApiUrl(jsonObject.getString("unionApiUrl"));
                                Logger.info("SERVER_API："+getApiUrl());
                                // "unionApiWsUrl" is stored first, so getWsUrl is set inside
                                // onApiUrl when the reply had one.
                                if (listener != null) {
                                    listener.onApiUrl(jsonObject.getString("unionApiUrl"));
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON also counts as a failure and falls
                            // through to the next URL.
                            exception = e;
                            e.printStackTrace();
                        }
                    }else {
                        exception= new ConnectException();
                    }

                } catch (Exception e) {
                    exception = e;
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // On failure, drop the current host and try the next one
                    if (exception != null) {
                        if (urls.size() > 1) {
                            // This removes the URL from the caller's own list, and the retry
                            // starts its thread from this thread's finally block. With three URLs
                            // where the first two fail, the third URL is fetched on the third
                            // thread.
                            urls.remove(0);
                            requestHost(urls);
                        } else {
                            // When the last URL fails, the fetch ends with this log line and the
                            // listener is never told.
                            Logger.info("网络请求错误");
                        }
                    }
                }
            }
        }.start();



    }


    private UrlListener listener;

    public interface UrlListener {
        void onApiUrl(String apiUrl);
    }
    /**
     * Defers to the platform's default hostname check.
     */
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    /**
     * Failures are only printed, and the previous default socket factory stays in place.
     */
    private void initSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers select the platform's default certificate validation
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setWsUrl(String unionWsUrl) {
        this.wsUrl = unionWsUrl;
    }
    public String getWsUrl() {
        return wsUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

}
