/*
 * Holds one role report's fields, read by SocketManager to build its JSON message and passed to
 * ApiRequests.reportRole. dataType is the only int; every other field is a string that stays null
 * until set.
 */
package com.dratalix.union.open.bean;

public class RoleInfo {
    /**
     * JobsTest expects types 1 and 2 to go over HTTP as opType "1", type 3 as "2" and type 4 as
     * "3". It also expects type 5 not to be sent over the socket.
     */
    private int dataType;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String combat;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getCombat() {
        return combat;
    }

    public void setCombat(String combat) {
        this.combat = combat;
    }
}
