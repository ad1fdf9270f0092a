/*
 * A plain mutable holder for the user's ids, type, token, nickname, login way and guest flag, each
 * filled through its setter.
 */
package com.bytedance.ttgame.sdk.module.account.api;

/** The signed-in user as the game sees it. */
public class TTUserInfo {
    private long userId;
    private long ttUserId;
    private int userType;
    private String token;
    private String nickname;
    private String loginWay;
    private boolean isGuest;

    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public long getTtUserId() { return ttUserId; }
    public void setTtUserId(long ttUserId) { this.ttUserId = ttUserId; }
    public int getUserType() { return userType; }
    public void setUserType(int userType) { this.userType = userType; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getLoginWay() { return loginWay; }
    public void setLoginWay(String loginWay) { this.loginWay = loginWay; }
    public boolean isGuest() { return isGuest; }
    public void setGuest(boolean guest) { isGuest = guest; }

    /**
     * Prints only userId, userType and loginWay, so the token, nickname, ttUserId and guest flag
     * never appear in this text.
     */
    @Override
    public String toString() {
        return "TTUserInfo{userId=" + userId + ", userType=" + userType + ", loginWay='" + loginWay + "'}";
    }
}
