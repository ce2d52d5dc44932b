/*
 * Builds the parameters for each SDK endpoint in TreeMaps and passes them to
 * HttpClient.requestWithFallback, with the host list taken from HostManager. reportRole chooses
 * between HTTP and the socket. It uses the socket when RequestSigner allows it and a socket URL is
 * known, and otherwise maps the role's data type to an HTTP opType.
 */
package com.dratalix.union.net;

import android.text.TextUtils;

import com.dratalix.union.b.SdkContext;
import com.dratalix.union.d.RequestSigner;
import com.dratalix.union.g.Logger;
import com.dratalix.union.net.g.OrderRequest;
import com.dratalix.union.net.g.TokenRequest;
import com.dratalix.union.open.bean.RoleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiRequests {
    /**
     * Returns at most one host. The list is empty when HostManager has no API URL yet, and
     * requestWithFallback then reports error -4 after its network check.
     */
    private static List<String> getBaseUrl() {
        String baseUrl= HostManager.getInstance().getApiUrl();
        List<String> hosts = new ArrayList<>();
        if (TextUtils.isEmpty(baseUrl)) {
            return hosts;
        }
        // Strip the trailing "/api/" since request paths already start with it
        if (baseUrl.endsWith("api/")) {
            // Cutting five characters removes "api/" plus the character before it, e.g.
            // "host/api/" becomes "host", because each request path brings its own "/api/".
            baseUrl = baseUrl.substring(0, baseUrl.length() - 5);
        }
        hosts.add(0, baseUrl);
        return hosts;
    }

    public static void initSdk(HttpClient.Callback callback) {
        Map<String, String> params = new TreeMap<>();
        // The map is empty but not null, so requestWithRetry still adds the common params and a
        // sign to it.
        HttpClient.requestWithFallback("/api/user/sdkInit.do?", getBaseUrl(), params, callback);
    }

    public static void requestToken(TokenRequest options, HttpClient.Callback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("token", options.getToken());
        if(!TextUtils.isEmpty(options.getExtension())) {
            params.put("extension", options.getExtension());
        }
        HttpClient.requestWithFallback("/api/user/getToken.do?", getBaseUrl(), params, callback);
    }

    public static void submitOrder(OrderRequest options, HttpClient.Callback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("userId", options.getUserId());
        params.put("cpOrderId", options.getCpOrderId());
        params.put("roleId", options.getRoleId());
        params.put("roleName", options.getRoleName());
        params.put("roleLevel", options.getRoleLevel());
        params.put("zoneId", options.getZoneId());
        params.put("zoneName", options.getZoneName());
        params.put("money", options.getMoney());
        params.put("productId", options.getProductId());
        params.put("productName", options.getProductName());
        params.put("productDesc", options.getProductDesc());
        // Null or empty fields are not rejected here; buildSignString and encodeParams skip them,
        // so they appear in neither the sign nor the body.
        params.put("extension", options.getExtension());
        HttpClient.requestWithFallback("/api/order/placeOrder.do?", getBaseUrl(), params, callback);
    }

    public static void reportRole(RoleInfo options, HttpClient.Callback callback) {
        // Data type 5 is not sent over either channel, and the callback is not called.
        if(options.getDataType()==5) return;

        Map<String, String> params = new TreeMap<>();
        // Runs before the channel is chosen, so it applies to both the HTTP and the socket path.
        RequestSigner.updateRoleInfo(options);

        // Uses HTTP when the socket is off or no socket URL was received.
        if (!RequestSigner.isSocketEnabled() || TextUtils.isEmpty(HostManager.getInstance().getWsUrl())){
            //http
            Logger.warn("roleDataSync old :");

            // Types 1 and 2 share opType 1, type 3 maps to 2 and type 4 to 3. Any other type
            // returns without sending anything or calling the callback.
            if (options.getDataType() == 1 || options.getDataType() == 2) {
                params.put("opType", "1");
            } else if (options.getDataType() == 3) {
                params.put("opType", "2");
            } else if (options.getDataType() == 4) {
                params.put("opType", "3");
            } else {
                return;
            }
            // Relies on SdkContext already holding the user's info when a role is reported over
            // HTTP.
            params.put("userId", SdkContext.getInstance().getUserInfo().getUserId());
            params.put("channelUserId", SdkContext.getInstance().getUserInfo().getChannelUserId());
            params.put("roleId", options.getRoleId());
            params.put("roleName", options.getRoleName());
            params.put("roleLevel", options.getRoleLevel());
            // The server id and name go under the same zone keys that submitOrder uses.
            params.put("zoneId", options.getServerId());
            params.put("zoneName", options.getServerName());
            if (!TextUtils.isEmpty(options.getCombat())) {
                params.put("combat", options.getCombat());
            }
            HttpClient.requestWithFallback("/api/user/roleReport.do?", getBaseUrl(), params, callback);
        }else{
            // On the socket path this method never invokes the callback; the role is saved and
            // handed to SocketManager.
            RequestSigner.saveRoleInfo(options);
            //socket
            Logger.info("roleDataSync socket :");
            SocketManager.getInstance().sendRoleInfo(options);
        }
    }
}
