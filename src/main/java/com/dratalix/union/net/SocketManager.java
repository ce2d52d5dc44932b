/*
 * Keeps one WebSocket client per process and sends role reports over it as JSON built from the
 * role plus the SdkContext user's ids. sendRoleInfo is synchronized and chooses by the client's
 * state: it sends on an open connection, returns while a connection is neither open nor closed,
 * and otherwise creates and connects a new client. A new connection sends RequestSigner's saved
 * role, not the role passed in, so the role must be saved there before the first call.
 */
package com.dratalix.union.net;

import com.dratalix.union.b.SdkContext;
import com.dratalix.union.d.RequestSigner;
import com.dratalix.union.g.Logger;
import com.dratalix.union.open.bean.RoleInfo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Sends role reports over the WebSocket at HostManager's socket URL, with one shared instance per
 * process.
 */
public class SocketManager {
    private static SocketManager instance;
    private WebSocketClient client;

    public static SocketManager getInstance() {
        synchronized (SocketManager.class) {
            if (instance == null) {
                instance = new SocketManager();
            }
        }
        return instance;
    }

    /**
     * Sends at once on an open connection. Otherwise connects, and the role that
     * RequestSigner.saveRoleInfo kept is sent once the connection opens.
     */
    public synchronized void sendRoleInfo(RoleInfo role) {
        if (client != null && client.isOpen()) {
            client.send(toMessage(role));
            return;
        }
        // Neither open nor closed means the client is still connecting or is closing. The role
        // passed in is then neither sent nor queued; only what onOpen reads from the saved role
        // goes out.
        if (client != null && !client.isClosed()) {
            return;
        }
        // This needs HostManager's socket URL to be set, because URI.create throws
        // NullPointerException on null.
        client = new WebSocketClient(URI.create(HostManager.getInstance().getWsUrl())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Logger.info("socket open: " + getURI());
                // The saved role is read at open time, so a role saved after connect was called
                // but before the handshake finished is the one that gets sent.
                send(toMessage(RequestSigner.getSavedRoleInfo()));
            }

            @Override
            public void onMessage(String message) {
                Logger.info("socket message: " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Logger.info("socket closed: " + code + " " + reason);
            }

            @Override
            public void onError(Exception e) {
                Logger.warn("socket error: " + e);
            }
        };
        // connect returns at once and the handshake runs on the client's own thread, which is why
        // the first send waits for onOpen.
        client.connect();
    }

    private static String toMessage(RoleInfo role) {
        try {
            JSONObject message = new JSONObject();
            // The ids are read from SdkContext at send time. Before setUserInfo they are null, and
            // JSONObject.put with a null value leaves the key out; the same goes for an unset
            // combat.
            message.put("userId", SdkContext.getInstance().getUserInfo().getUserId());
            message.put("channelUserId", SdkContext.getInstance().getUserInfo().getChannelUserId());
            message.put("dataType", role.getDataType());
            message.put("roleId", role.getRoleId());
            message.put("roleName", role.getRoleName());
            message.put("roleLevel", role.getRoleLevel());
            message.put("serverId", role.getServerId());
            message.put("serverName", role.getServerName());
            message.put("combat", role.getCombat());
            return message.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
