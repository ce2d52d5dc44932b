/*
 * Runs the library end to end as a caller would, under Robolectric. It waits for HostManager's
 * listener to report the API host, then makes the init, token and order calls in turn through
 * ApiRequests, turning each callback into a blocking result with a CompletableFuture. The token
 * reply's userId and channelUserId become the SdkContext user before the order and the role
 * reports, since both read them from there. The role is reported once with a socket URL set and
 * once after clearing it, and a last request goes straight through HttpClient.postSigned.
 */
package com.dratalix.union.example;

import com.dratalix.union.b.SdkContext;
import com.dratalix.union.net.ApiCallback;
import com.dratalix.union.net.ApiRequests;
import com.dratalix.union.net.ErrorResult;
import com.dratalix.union.net.HostManager;
import com.dratalix.union.net.HttpClient;
import com.dratalix.union.net.g.OrderRequest;
import com.dratalix.union.net.g.TokenRequest;
import com.dratalix.union.open.bean.RoleInfo;
import com.dratalix.union.open.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A caller's use of the library, under Robolectric, against the stand-in back end:
 * mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class UnionExample {
    /** The caller's parser: keeps the reply's data as it came. */
    public static class Data implements ApiCallback.DataParser {
        /**
         * Set by parse and read by call's handleData, which completes the future with it.
         */
        JSONObject json;

        @Override
        public void parse(JSONObject data) {
            json = data;
        }
    }

    /**
     * Blocks up to 30 seconds for one callback. An error prints its code and message and completes
     * the future with null. If no callback comes at all, get throws TimeoutException.
     */
    private static JSONObject call(String job, Consumer<HttpClient.Callback> request) throws Exception {
        final CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        request.accept(new ApiCallback<Data>(Data.class) {
            @Override
            protected void handleData(Data data) {
                reply.complete(data.json);
            }

            @Override
            protected void handleError(ErrorResult result) {
                reply.complete(null);
                System.out.println(job + ": error " + result.getCode() + " " + result.getMessage());
            }
        });
        JSONObject data = reply.get(30, TimeUnit.SECONDS);
        System.out.println(job + ": " + data);
        return data;
    }

    @Test
    public void run() throws Exception {
        SdkContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        final CompletableFuture<String> api = new CompletableFuture<>();
        // run waits at the next line until the host lookup hands over the API URL, before any
        // request is made; the socket URL is read at that point too.
        HostManager.getInstance().setListener(api::complete);
        System.out.println("api host: " + api.get(30, TimeUnit.SECONDS) + ", socket: " + HostManager.getInstance().getWsUrl());

        call("init", ApiRequests::initSdk);
        TokenRequest token = new TokenRequest();
        token.setToken("player-7f2c");
        JSONObject user = call("token", callback -> ApiRequests.requestToken(token, callback));
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(user.getString("userId"));
        userInfo.setChannelUserId(user.getString("channelUserId"));
        // This is set before the order and the role reports, because SocketManager's message takes
        // userId and channelUserId from SdkContext when it is sent.
        SdkContext.getInstance().setUserInfo(userInfo);

        OrderRequest order = new OrderRequest();
        order.setUserId(userInfo.getUserId());
        // The time-based suffix keeps cpOrderId different on each run.
        order.setCpOrderId("cp-" + System.currentTimeMillis());
        order.setMoney("600");
        order.setProductId("gems_60");
        order.setProductName("60 gems");
        call("order", callback -> ApiRequests.submitOrder(order, callback));

        RoleInfo role = new RoleInfo();
        role.setDataType(2);
        role.setRoleId("r-1");
        role.setRoleName("Aria");
        role.setRoleLevel("12");
        role.setServerId("s1");
        role.setServerName("Server 1");
        // There is no callback here, so the report is seen only in the back end's output. The
        // sleep gives the socket time to connect and send before the socket URL is cleared.
        ApiRequests.reportRole(role, null);
        Thread.sleep(2000);
        System.out.println("role report (socket on): sent over the WebSocket, see the stand-in's output");
        // With the socket URL cleared, the next reportRole goes over HTTP, and this time a
        // callback gets the reply.
        HostManager.getInstance().setWsUrl(null);
        call("role report (no socket URL, over HTTP)", callback -> ApiRequests.reportRole(role, callback));

        // The TreeMap keeps params sorted by key. postSigned writes a sign entry into this map, as
        // JobsTest checks, so the map must be mutable.
        Map<String, String> params = new TreeMap<>();
        params.put("token", "player-7f2c");
        System.out.println("postSigned: " + HttpClient.postSigned(api.get() + "user/getToken.do", params));
    }
}
