/*
 * Holds the account settings a game passes to init, set up like a builder: each setter stores one
 * value and returns the same object, so calls can be chained. Fields left unset stay null or
 * false, and sort starts as an empty list.
 */
package com.bytedance.ttgame.sdk.module.account.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's account settings. A platform shows on the login panel and can be used only when its
 * platform id is set. sort lists platform names ("visitor", "google", "facebook", ...) in the order
 * the login panel shows them; entries it leaves out follow in the default order.
 */
public class TTAccountConfig {
    private String googleAppId;
    private String googleWebAppId;
    private String lineChannelId;
    private String facebookPlatFormId;
    private String linePlatFormId;
    private String googlePlatFormId;
    private String twitterPlatFormId;
    private String twitterKey;
    private String twitterSecret;
    /**
     * Starts empty, so when no sort is given, every platform follows the default order.
     */
    private List<String> sort = new ArrayList<>();
    private String kakaoPlatFormId;
    private String vkPlatFormId;
    private boolean facebook_friend_permission;
    private String tiktokPlatFormId;
    private String tiktokKey;
    private boolean loginPanelCanBeClosed;

    public String getGoogleAppId() { return googleAppId; }
    public TTAccountConfig setGoogleAppId(String v) { googleAppId = v; return this; }
    public String getGoogleWebAppId() { return googleWebAppId; }
    public TTAccountConfig setGoogleWebAppId(String v) { googleWebAppId = v; return this; }
    public String getLineChannelId() { return lineChannelId; }
    public TTAccountConfig setLineChannelId(String v) { lineChannelId = v; return this; }
    public String getFacebookPlatFormId() { return facebookPlatFormId; }
    public TTAccountConfig setFacebookPlatFormId(String v) { facebookPlatFormId = v; return this; }
    public String getLinePlatFormId() { return linePlatFormId; }
    public TTAccountConfig setLinePlatFormId(String v) { linePlatFormId = v; return this; }
    public String getGooglePlatFormId() { return googlePlatFormId; }
    public TTAccountConfig setGooglePlatFormId(String v) { googlePlatFormId = v; return this; }
    public String getTwitterPlatFormId() { return twitterPlatFormId; }
    public TTAccountConfig setTwitterPlatFormId(String v) { twitterPlatFormId = v; return this; }
    public String getTwitterKey() { return twitterKey; }
    public TTAccountConfig setTwitterKey(String v) { twitterKey = v; return this; }
    public String getTwitterSecret() { return twitterSecret; }
    public TTAccountConfig setTwitterSecret(String v) { twitterSecret = v; return this; }
    /**
     * Returns the stored list itself, so changing it changes the config; setSort likewise keeps
     * the caller's list, and passing null there makes getSort return null.
     */
    public List<String> getSort() { return sort; }
    public TTAccountConfig setSort(List<String> v) { sort = v; return this; }
    public String getKakaoPlatFormId() { return kakaoPlatFormId; }
    public TTAccountConfig setKakaoPlatFormId(String v) { kakaoPlatFormId = v; return this; }
    public String getVkPlatFormId() { return vkPlatFormId; }
    public TTAccountConfig setVkPlatFormId(String v) { vkPlatFormId = v; return this; }
    public boolean isFacebook_friend_permission() { return facebook_friend_permission; }
    public TTAccountConfig setFacebook_friend_permission(boolean v) { facebook_friend_permission = v; return this; }
    public String getTiktokPlatFormId() { return tiktokPlatFormId; }
    public TTAccountConfig setTiktokPlatFormId(String v) { tiktokPlatFormId = v; return this; }
    public String getTiktokKey() { return tiktokKey; }
    public TTAccountConfig setTiktokKey(String v) { tiktokKey = v; return this; }
    public boolean isLoginPanelCanBeClosed() { return loginPanelCanBeClosed; }
    public TTAccountConfig setLoginPanelCanBeClosed(boolean v) { loginPanelCanBeClosed = v; return this; }
}
