// Stand-in for the passport SDK's send code callback (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public abstract class lw {
    public abstract void onSuccess(bm<jm> response);

    public abstract void onError(bm<jm> response, int errorCode);
}
