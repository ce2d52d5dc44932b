/*
 * Runs each ApiRequests job under Robolectric against the local back end that StandInBackend
 * starts on the config host's port. The back end is started once for the class. Before every test,
 * lookUpHosts sets the SdkContext context, registers a HostManager listener and waits for it to
 * report the API URL, storing it in static fields that the tests read. Reply turns the
 * asynchronous ApiCallback into a blocking await. The backend's socketMessages list is shared by
 * all tests, so the socket test counts from the size it finds at its start.
 */
package com.dratalix.union.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratalix.union.b.SdkContext;
import com.dratalix.union.d.RequestSigner;
import com.dratalix.union.d.SdkConfig;
import com.dratalix.union.g.SignUtil;
import com.dratalix.union.net.g.OrderRequest;
import com.dratalix.union.net.g.TokenRequest;
import com.dratalix.union.open.bean.RoleInfo;
import com.dratalix.union.stub.StandInBackend;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One test a job, against the stand-in back end; the tests' settings list a dead config host first. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static StandInBackend backend;
    private static String apiUrl;
    /**
     * Read inside the listener when the API URL arrives, so the test can check that the socket URL
     * was already set by then.
     */
    private static String wsUrlInListener;

    public static class Data implements ApiCallback.DataParser {
        JSONObject json;

        @Override
        public void parse(JSONObject data) {
            json = data;
        }
    }

    /** Waits for exactly one reply. */
    static class Reply extends ApiCallback<Data> {
        /**
         * Either handler counts this down, so await returns after the first reply, whether data or
         * error.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        JSONObject data;
        ErrorResult error;

        Reply() {
            super(Data.class);
        }

        @Override
        protected void handleData(Data parsed) {
            data = parsed.json;
            done.countDown();
        }

        @Override
        protected void handleError(ErrorResult result) {
            error = result;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            // Fails the test instead of hanging when no callback arrives within 30 seconds.
            assertTrue("no reply", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = StandInBackend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.stop();
    }

    @Before
    public void lookUpHosts() throws Exception {
        SdkContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        final CountDownLatch found = new CountDownLatch(1);
        // Each test's lookup overwrites apiUrl and wsUrlInListener.
        HostManager.getInstance().setListener(url -> {
            apiUrl = url;
            wsUrlInListener = HostManager.getInstance().getWsUrl();
            found.countDown();
        });
        assertTrue("no host found", found.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void hostLookupFallsThroughDeadFirstHost() {
        // Expects the dead first host to be skipped. The URLs are the ones the back end serves at
        // its config path: the API on the config port and the socket on the next port.
        assertEquals("http://localhost:18080/api/", apiUrl);
        assertEquals("http://localhost:18080/api/", HostManager.getInstance().getApiUrl());
        assertEquals("ws://localhost:18081/", wsUrlInListener);
    }

    @Test
    public void initSdk() throws Exception {
        Reply reply = new Reply();
        ApiRequests.initSdk(reply);
        // sdkInit.do echoes appId, so equality with SQ_APP_ID shows the configured value reached
        // the server.
        assertEquals(SdkConfig.getValue("SQ_APP_ID"), reply.await().data.getString("appId"));
    }

    @Test
    public void requestTokenWithUnsignedExtras() throws Exception {
        // addExtraParams adds this role's roleId and zoneId. The back end drops them before
        // checking the sign, yet the test expects r-9 echoed, so they must be added after signing.
        RequestSigner.updateRoleInfo(role(2, "r-9"));
        TokenRequest token = new TokenRequest();
        token.setToken("tk-1");
        token.setExtension("ext");
        Reply reply = new Reply();
        ApiRequests.requestToken(token, reply);
        JSONObject user = reply.await().data;
        assertEquals("tk-1", user.getString("channelUserId"));
        assertEquals("ext", user.getString("extension"));
        assertEquals("r-9", user.getString("roleId"));
        // The back end gives out userId per token, so the test only checks that it is non-empty.
        assertTrue(user.getString("userId").length() > 0);
    }

    @Test
    public void submitOrderLeavesEmptyValuesOut() throws Exception {
        OrderRequest order = new OrderRequest();
        order.setUserId("10001");
        order.setCpOrderId("cp-1");
        order.setMoney("600");
        order.setProductId("gems");
        // The back end echoes every field it receives, so the absence of productDesc and roleName
        // in the reply shows that empty and unset values were not sent.
        order.setProductDesc("");
        Reply reply = new Reply();
        ApiRequests.submitOrder(order, reply);
        JSONObject placed = reply.await().data;
        assertEquals("unpaid", placed.getString("status"));
        assertEquals("600", placed.getString("money"));
        assertTrue(placed.getString("orderId").startsWith("SO"));
        assertTrue(!placed.has("productDesc") && !placed.has("roleName"));
    }

    @Test
    public void reportRoleOverSocketAndNotType5() throws Exception {
        // The list is shared across tests, so counts are taken relative to its size here.
        int before = backend.socketMessages.size();
        ApiRequests.reportRole(role(2, "r-2"), null);
        // Waiting for the first message makes sure the connection is open, so the next reports go
        // on it directly instead of being dropped while it connects.
        awaitSocketMessages(before + 1);
        ApiRequests.reportRole(role(5, "r-5"), null);
        ApiRequests.reportRole(role(3, "r-3"), null);
        // Only one more message is expected: type 5 is not sent and type 3 is.
        awaitSocketMessages(before + 2);
        // The pause lets a late extra message arrive before the exact-size check, so an unwanted
        // send also fails the test.
        Thread.sleep(300);
        assertEquals(before + 2, backend.socketMessages.size());
        assertEquals("r-2", backend.socketMessages.get(before).getString("roleId"));
        assertEquals(3, backend.socketMessages.get(before + 1).getInt("dataType"));
    }

    @Test
    public void reportRoleOverHttpMapsOpType() throws Exception {
        HostManager.getInstance().setWsUrl(null);
        // opTypes[type - 1] is the expected opType for each dataType: 1 gives "1", 2 gives "1", 3
        // gives "2" and 4 gives "3".
        String[] opTypes = {"1", "1", "2", "3"};
        for (int type = 1; type <= 4; type++) {
            Reply reply = new Reply();
            ApiRequests.reportRole(role(type, "r-" + type), reply);
            JSONObject taken = reply.await().data;
            assertEquals(opTypes[type - 1], taken.getString("opType"));
            assertEquals("r-" + type, taken.getString("roleId"));
        }
    }

    @Test
    public void postSignedWithInnerKey() throws Exception {
        Map<String, String> params = new TreeMap<>();
        params.put("token", "tk-2");
        // postSigned takes the full URL and returns the raw body. It is expected to write "sign"
        // into params, which is why a mutable TreeMap is passed.
        String body = HttpClient.postSigned(apiUrl + "user/getToken.do", params);
        // The expected sign is the MD5 of "token=tk-2" followed by SQ_INNER_CHANNEL_APP_KEY rather
        // than SQ_APP_KEY. The signed text holds only the token, so no appId or time is signed.
        assertEquals(SignUtil.sign("token=tk-2" + SdkConfig.getValue("SQ_INNER_CHANNEL_APP_KEY")), params.get("sign"));
        assertEquals("tk-2", new JSONObject(body).getJSONObject("data").getString("channelUserId"));
    }

    @Test
    public void signAndEncodeRules() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", "");
        params.put("sign", "old");
        // Expected: keys sorted (a comes before b though it was inserted after), empty value c
        // dropped, sign excluded, and pairs joined by & with nothing appended.
        assertEquals("a=1&b=2", HttpClient.buildSignString(params));
        Map<String, String> form = new TreeMap<>();
        form.put("a b", "x&y");
        form.put("c", "");
        // Expected form encoding: the space becomes +, & becomes %26, and the empty c is left out.
        assertEquals("a+b=x%26y", HttpClient.encodeParams(form, "UTF-8"));
    }

    private static RoleInfo role(int type, String id) {
        RoleInfo role = new RoleInfo();
        role.setDataType(type);
        role.setRoleId(id);
        role.setRoleName("Aria");
        role.setRoleLevel("3");
        role.setServerId("s1");
        role.setServerName("Server 1");
        return role;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), then asserts the exact count, so too
     * many messages also fail.
     */
    private static void awaitSocketMessages(int count) throws InterruptedException {
        for (int i = 0; i < 100 && backend.socketMessages.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, backend.socketMessages.size());
    }
}
