// Stand-in for the Turing verify SDK's dialog callback, the same type as TuringVerifyCallback.
package gsdk.library.wrapper_account;

public interface VerifyDialogCallback extends TuringVerifyCallback {
}
