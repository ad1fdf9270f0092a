// Stand-in for the Turing verify SDK's config and its builder.
package gsdk.library.wrapper_account;

import android.content.Context;

public class TuringConfig {
    public enum TuringRegionType { REGION_CHINA, REGION_SINGAPOER, REGION_USA_EAST }

    private String appId;
    private String appName;
    private String appVersion;
    private String language;
    private String channel;
    private String deviceId;
    private String installId;
    private TuringRegionType regionType;
    private int challengeCode;

    public TuringRegionType getRegionType() {
        return regionType;
    }

    public int getChallengeCode() {
        return challengeCode;
    }

    public void setChallengeCode(int challengeCode) {
        this.challengeCode = challengeCode;
    }

    public static class TuringConfigBuilder {
        private final TuringConfig config = new TuringConfig();

        public TuringConfigBuilder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public TuringConfigBuilder appName(String appName) {
            config.appName = appName;
            return this;
        }

        public TuringConfigBuilder appVersion(String appVersion) {
            config.appVersion = appVersion;
            return this;
        }

        public TuringConfigBuilder language(String language) {
            config.language = language;
            return this;
        }

        public TuringConfigBuilder channel(String channel) {
            config.channel = channel;
            return this;
        }

        public TuringConfigBuilder deviceId(String deviceId) {
            config.deviceId = deviceId;
            return this;
        }

        public TuringConfigBuilder installId(String installId) {
            config.installId = installId;
            return this;
        }

        public TuringConfigBuilder regionType(TuringRegionType regionType) {
            config.regionType = regionType;
            return this;
        }

        public TuringConfig build(Context context) {
            return config;
        }
    }
}
