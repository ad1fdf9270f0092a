// Stand-in for the passport SDK's email register callback (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public abstract class lv {
    public abstract void onSuccess(bm<jl> response);

    public abstract void onError(bm<jl> response, int errorCode);
}
