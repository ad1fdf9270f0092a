// Stand-in for the Vk sign-in SDK's service.
package gsdk.library.wrapper_account;

public class VkAuthService extends PlatformAuthorizer {
    public VkAuthService() {
        super("vk");
    }
}
