// Stand-in for the Kakao sign-in SDK's service.
package gsdk.library.wrapper_account;

public class KakaoAuthService extends PlatformAuthorizer {
    public KakaoAuthService() {
        super("kakao");
    }

    public void onDestroy() {
    }
}
