// Stand-in for the Kakao sign-in SDK's platform entry.
package gsdk.library.wrapper_account;

public class KakaoPlatform implements PlatformRegistry.Platform {
    @Override
    public Object createService() {
        return new KakaoAuthService();
    }
}
