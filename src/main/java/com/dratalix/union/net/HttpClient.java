/*
 * Sends form-encoded POST requests with HttpURLConnection and returns or reports the text reply.
 * postRaw and postSigned run on the calling thread and rethrow IO errors unchecked.
 * requestWithFallback copies the host list and starts requestWithRetry, which checks connectivity,
 * signs the params and posts on a new thread for each attempt. A failed attempt moves to the next
 * host and then retries the last one. The result goes to the Callback and, when reportError is
 * set, failures also go to ErrorReporter. buildSignString and encodeParams both leave out empty
 * values.
 */
package com.dratalix.union.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dratalix.union.b.SdkContext;
import com.dratalix.union.d.RequestSigner;
import com.dratalix.union.d.SdkConfig;
import com.dratalix.union.e.ErrorMessages;
import com.dratalix.union.g.ErrorReporter;
import com.dratalix.union.g.Logger;
import com.dratalix.union.g.SignUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    /**
     * The status code is only logged. For an error status of 400 or above, getInputStream throws,
     * and that IOException is rethrown.
     */
    public static String postRaw(String apiUrl, String raw, boolean log) {
        Logger.info("url: " + apiUrl + " body:" + raw);
        HttpURLConnection httpURLConnection = null;
        InputStreamReader in = null;
        try {
            URL url = new URL(apiUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(6000);
            httpURLConnection.setConnectTimeout(6000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Charset", "utf-8");

            // 发送请求参数
            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the body should already be
            // ASCII, as the output of encodeParams is.
            dos.writeBytes(raw);
            dos.flush();
            dos.close();
            int code = httpURLConnection.getResponseCode();
            Logger.info("http state code : " + code);
            in = new InputStreamReader(httpURLConnection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(in);
            StringBuffer resultBuffer = new StringBuffer();
            String tempDataStr;
            // readLine drops line breaks, so a reply that spans several lines is joined into one
            // line.
            while ((tempDataStr = bufferedReader.readLine()) != null) {
                resultBuffer.append(tempDataStr);
            }
            String result = resultBuffer.toString();
            Logger.info("result: " + result);
            return result;
        } catch (IOException e) {
            // Callers receive the original IOException unwrapped and must catch Exception to
            // handle it.
            throw sneakyThrow(e);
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
        }
    }

    public static String postSigned(String apiUrl, Map<String, String> params) {
        String raw = "";
        if (params != null) {
            // The sign covers the sorted non-empty params followed by the app key. It is then put
            // into the caller's map, which is changed in place.
            String sign = SignUtil.sign(buildSignString(params) + SdkConfig.getValue("SQ_INNER_CHANNEL_APP_KEY"));

            params.put("sign", sign);
            raw = encodeParams(params, "UTF-8");
        }
        // A null map posts an empty body with no sign.
        return postRaw(apiUrl, raw, true);
    }

    /**
     * Joins the non-empty entries in key order as key=value pairs separated by '&', skips "sign",
     * and does no URL-encoding. For example, {b=2, a=1, c=} gives "a=1&b=2".
     */
    public static String buildSignString(Map<String, String> params) {
        Map<String, String> sorted = params;
        // Any map that is not a TreeMap is copied into one so that keys come out sorted; a TreeMap
        // with its own comparator keeps that order.
        if (!(sorted instanceof TreeMap)) {
            sorted = new TreeMap<>(params);
        }
        String signString = "";
        for (String key : sorted.keySet()) {
            String value = sorted.get(key);
            if (TextUtils.isEmpty(value) || key.equals("sign")) {
                continue;
            }
            signString += "&" + key + "=" + value;
        }
        // Every pair is added with a leading '&', so only the first one needs cutting; a map with
        // no usable entries gives an empty result.
        if (signString.startsWith("&")) {
            signString = signString.substring(1);
        }
        return signString;
    }

    /**
     * Unlike buildSignString, this keeps "sign" and the map's own iteration order, and it
     * URL-encodes keys and values, so {a=x y} gives "a=x+y".
     */
    public static String encodeParams(Map<String, String> params, String charsetName) {
        StringBuilder raw = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            // Each pair is logged unencoded, even pairs that are skipped just below.
            Logger.info(key + "=" + value);
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            try {
                key = URLEncoder.encode(key, charsetName);
                value = URLEncoder.encode(value, charsetName);
            } catch (UnsupportedEncodingException e) {
                // Thrown only when the JVM does not support the charset name.
                throw sneakyThrow(e);
            }
            if (raw.length() > 0) {
                raw.append("&");
            }
            raw.append(key).append("=").append(value);
        }
        return raw.toString();
    }


    /**
     * Needs a Context in SdkContext. Only an active network in the CONNECTED state counts, so a
     * network still connecting, or no network at all, gives false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) SdkContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    public interface Callback {
        void onSuccess(String result);

        void onError(ErrorResult result);
    }

    public static void requestWithFallback(final String path, final List<String> hosts, final Map<String, String> params, final Callback callback) {
        // The host list is copied because retries remove hosts from it, and the caller's list
        // stays untouched; common params and error reporting are both turned on.
        requestWithRetry(path, new ArrayList<>(hosts), params, true, true, callback, 0);
    }


    private static void requestWithRetry(final String path, final List<String> hosts, final Map<String, String> params,
                                         final boolean useCommonParams, final boolean reportError, final Callback callback, final int attempt) {
        // When offline, the request fails at once with -1 on the calling thread, and no host is
        // tried.
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onError(new ErrorResult(-1, ErrorMessages.getMessage(-1)));
            }
            if (reportError) {
                ErrorReporter.reportNetworkError(ErrorMessages.getMessage(-1));
            }
            return;
        }
        // An empty host list, such as when no API URL is known yet, gives -4, and that error is
        // not reported.
        if (hosts == null || hosts.size() <= 0) {
            if (callback != null) {
                callback.onError(new ErrorResult(-4, ErrorMessages.getMessage(-4)));
            }
            return;
        }
        new Thread() {
            // Only resultCode 1 counts as success and passes the raw reply on. Anything else
            // becomes an ErrorResult carrying the HTTP status, which is null if none was read.
            // Exceptions from the callback are caught so that the error report after it still
            // runs.
            private void notifyResult(int resultCode, String sourceResult, Integer conCode, String msg) {
                boolean isSuccess = (resultCode == 1);
                try {
                    if (callback != null) {
                        if (isSuccess) {
                            callback.onSuccess(sourceResult);
                        } else {
                            callback.onError(new ErrorResult(conCode, resultCode, msg));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("callback回调中发生异常: " + e.getMessage());
                }
            }

            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                InputStreamReader in = null;
                Exception exception = null;
                String tip = "网络错误!";
                String errMsg = null;
                Integer conCode = null;
                String sourceResult = "";
                // Stays -3 unless a reply's "code" is parsed, so network and parse failures reach
                // the callback as -3.
                int resultCode = -3;
                String requestPath = "";
                if (!TextUtils.isEmpty(path)) {
                    requestPath = path;
                }
                String url = hosts.get(0) + requestPath;
                // This copy is taken before the common params and sign are added, so a retry
                // starts from the caller's params and signs them again.
                Map<String, String> cpParams = null;
                if (params != null) {
                    cpParams = new TreeMap<>(params);
                }
                try {
                    String body = "";
                    if (params != null) {
                        if (useCommonParams) {
                            RequestSigner.addCommonParams(params);
                        } else {
                            RequestSigner.addBasicParams(params);
                        }
                        // The sign covers everything added so far. The extra params added next for
                        // getToken and roleReport are sent but are not part of the sign.
                        String sign = SignUtil.sign(buildSignString(params) + RequestSigner.getSignKey());
                        params.put("sign", sign);

                        if (requestPath.contains("/getToken.do") || requestPath.contains("/roleReport.do")) {
                            RequestSigner.addExtraParams(true, params);
                        }
                        body = encodeParams(params, "UTF-8");
                    }
                    URL urlCp = new URL(url);
                    httpURLConnection = (HttpURLConnection) urlCp.openConnection();
                    httpURLConnection.setReadTimeout(6000);
                    httpURLConnection.setConnectTimeout(6000);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpURLConnection.setRequestProperty("Charset", "utf-8");

                    // 发送请求参数
                    DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
                    dos.writeBytes(body);
                    dos.flush();
                    dos.close();
                    // getResponseCode sends the request. For any status other than 200 the body is
                    // not read.
                    conCode = httpURLConnection.getResponseCode();
                    Logger.debug("url: " + url + body);
                    if (conCode == 200) {
                        in = new InputStreamReader(httpURLConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        StringBuffer result = new StringBuffer();
                        String temp;
                        while ((temp = reader.readLine()) != null) {
                            result.append(temp);
                        }
                        sourceResult = result.toString();
                        Logger.debug("urlresult: " + sourceResult);
                        JSONObject jsonObject = new JSONObject(sourceResult);
                        // A missing "code" throws JSONException, which is handled the same way as
                        // a reply that cannot be parsed.
                        resultCode = jsonObject.getInt("code");
                        if (resultCode != 1) {
                            errMsg = jsonObject.optString("msg");
                        }
                    } else {
                        errMsg = "网络错误!";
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
                }

                // A retry happens only on transport trouble: a status other than 200, or any
                // exception except JSONException. A 200 reply whose code is not 1, or that is
                // malformed, is delivered at once.
                boolean fail = conCode != null && conCode != 200;
                if (exception != null) {
                    fail = !(exception instanceof JSONException);
                    if (exception instanceof JSONException) {
                        tip = "JSON解析错误";
                    } else if (exception instanceof SocketTimeoutException) {
                        fail = true;
                        tip = "网络连接超时!";
                    } else {
                        exception.printStackTrace();
                    }
                } else {
                    // With no exception, the tip is the server's msg, the fixed network text when
                    // the status was not 200, or null on success.
                    tip = errMsg;
                }

                // Switch to the next host first, then retry the last host up to two more times
                if (fail) {
                    // Example with hosts [A, B]: A fails, so A is dropped and B is tried at
                    // attempt 0. If B keeps failing it is tried again at attempts 1 and 2, making
                    // four requests in all before the error is delivered.
                    if (hosts.size() > 1) {
                        hosts.remove(0);
                        String nextUrl = hosts.get(0) + requestPath;
                        Logger.warn("请求Api失败,切换到备用域名: " + nextUrl);
                        // Each retry gets its own new thread, and the attempt count resets after a
                        // host switch.
                        requestWithRetry(path, hosts, cpParams, useCommonParams, reportError, callback, 0);
                        return;
                    } else {
                        if (attempt < 2) {
                            int tryCount = attempt + 1;
                            Logger.warn("请求Api失败,第" + tryCount + "次重试: " + url);
                            requestWithRetry(path, hosts, cpParams, useCommonParams, reportError, callback, tryCount);
                            return;
                        }
                    }
                }

                notifyResult(resultCode, sourceResult, conCode, tip);

                // Reporting happens after the callback, for network failures and for server codes
                // other than 1 alike.
                if (resultCode != 1 && reportError) {
                    ErrorReporter.reportError(tip);
                }
            }
        }.start();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)" so the compiler sees the method end.
        throw (T) thrown;
    }

}
