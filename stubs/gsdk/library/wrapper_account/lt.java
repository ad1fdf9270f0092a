// Stand-in for the passport SDK's email login callback (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public abstract class lt {
    public abstract void onSuccess(bm<jj> response);

    public abstract void onError(bm<jj> response, int errorCode);
}
