package gsdk.library.tt_sdk_account_impl;

import java.util.ArrayList;
import java.util.List;

public class AccountConstants {
    /** The account settings, copied from TTAccountConfig by TTAccountService.init. */
    public static class Settings {
        public static String sGoogleAppId;
        public static String sGoogleWebAppId;
        public static String sLineChannelId;
        public static String facebookPlatFormId;
        public static String linePlatFormId;
        public static String googlePlatFormId;
        public static String twitterPlatFormId;
        public static String sTwitterKey;
        public static String sTwitterSecret;
        /** Platform names in login panel order. */
        public static List<String> sort = new ArrayList<>();
        public static String kakaoTalkPlatFormId;
        public static String vkPlatFormId;
        public static boolean facebook_friend_permission;
        public static String tiktokPlatFormId;
        public static String tiktokKey;
        public static boolean loginPanelCanBeClosed;
        /** Set while the bind panel is open, so several binds report to one callback. */
        public static boolean multiBindStatus;
    }
}
