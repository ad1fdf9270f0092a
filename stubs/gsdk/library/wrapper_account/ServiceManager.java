// Stand-in for the sign-in SDKs' service lookup: finds the registered sign-in service of a type.
package gsdk.library.wrapper_account;

public final class ServiceManager {
    private ServiceManager() {
    }

    public static <T> T getService(Class<T> clazz) {
        return PlatformRegistry.getService(clazz);
    }
}
