package com.dratalix.union.d;

import com.dratalix.union.open.bean.RoleInfo;

import java.util.Map;

/**
 * The params every request carries, and the keys that sign them.
 */
public class RequestSigner {
    private static volatile RoleInfo roleInfo;
    private static volatile RoleInfo savedRoleInfo;

    public static void addBasicParams(Map<String, String> params) {
        params.put("appId", SdkConfig.getValue("SQ_APP_ID"));
        params.put("channelId", SdkConfig.getValue("SQ_CHANNEL_ID"));
    }

    public static void addCommonParams(Map<String, String> params) {
        addBasicParams(params);
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
    }

    /**
     * Puts the latest reported role's roleId and zoneId, when a role was reported. The caller adds
     * them after signing.
     */
    public static void addExtraParams(boolean withRole, Map<String, String> params) {
        RoleInfo role = roleInfo;
        if (withRole && role != null) {
            params.put("roleId", role.getRoleId());
            params.put("zoneId", role.getServerId());
        }
    }

    public static String getSignKey() {
        return SdkConfig.getValue("SQ_APP_KEY");
    }

    public static boolean isSocketEnabled() {
        return "1".equals(SdkConfig.getValue("SQ_SOCKET_ENABLE"));
    }

    public static void updateRoleInfo(RoleInfo role) {
        roleInfo = role;
    }

    /**
     * Keeps the role that SocketManager sends once its connection opens.
     */
    public static void saveRoleInfo(RoleInfo role) {
        savedRoleInfo = role;
    }

    public static RoleInfo getSavedRoleInfo() {
        return savedRoleInfo;
    }
}
