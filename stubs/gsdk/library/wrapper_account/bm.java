// Stand-in for the passport SDK's API response (class name as its maker obfuscated it): status,
// passport error code and message, and the body in mobileObj.
package gsdk.library.wrapper_account;

public class bm<T> {
    public boolean success;
    public int error;
    public String errorMsg;
    public int mDetailErrorCode;
    public String mDetailErrorMsg;
    public String logId;
    public T mobileObj;
}
