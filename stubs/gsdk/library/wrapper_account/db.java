// Stand-in for the passport SDK's ticket-reset callback (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public abstract class db {
    public abstract void onSuccess(fc response);

    public abstract void onError(fc response, int errorCode);
}
