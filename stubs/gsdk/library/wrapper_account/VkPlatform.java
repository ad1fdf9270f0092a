// Stand-in for the Vk sign-in SDK's platform entry.
package gsdk.library.wrapper_account;

public class VkPlatform implements PlatformRegistry.Platform {
    @Override
    public Object createService() {
        return new VkAuthService();
    }
}
