// Stand-in for the sign-in SDKs' error.
package gsdk.library.wrapper_account;

public class AuthError {
    public boolean isCancel;
    public String platformErrorCode;
    public String platformErrorMsg;
}
