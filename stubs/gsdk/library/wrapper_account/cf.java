// Stand-in for the passport SDK's check-code callback (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public abstract class cf {
    public abstract void onSuccess(ec response);

    public abstract void onError(ec response, int errorCode);
}
