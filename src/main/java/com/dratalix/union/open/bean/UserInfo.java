/*
 * The logged-in user's two ids, both null until set. SdkContext keeps one instance, and
 * SocketManager copies both ids into each role message.
 */
package com.dratalix.union.open.bean;

public class UserInfo {
    private String userId;
    private String channelUserId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }
}
