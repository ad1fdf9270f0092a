/*
 * Each constant holds a fixed name given to its constructor, plus a platform id and an auth value
 * that other code sets at runtime. Because enum constants are single shared instances, those two
 * values are process-wide.
 */
package gsdk.library.tt_sdk_account_impl;

/**
 * Used to mark the user's login method
 */
public enum LoginPlatform {
    Facebook("facebook"),
    Google("google"),
    Twitter("twitter"),
    Line("line"),
    Tiktok("tiktok"),
    Kakao("kakaotalk"),
    Vk("vk"),
    SuccessionCode("quote"),
    PASSWORD("password"),
    Email("email");

    private String platformName = null;
    private String platformId = null;

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getPlatformName() {
        return platformName;
    }

    /**
     * Starts at 0; the Google authorize path sets it to 1.
     */
    private int auth = 0;

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public int getAuth() {
        return auth;
    }

    LoginPlatform(String platformName) {
        this.platformName = platformName;
    }
}
