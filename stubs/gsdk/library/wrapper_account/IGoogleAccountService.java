// Stand-in for the Google sign-in SDK's account service.
package gsdk.library.wrapper_account;

public interface IGoogleAccountService {
    void googleSignOut();
}
