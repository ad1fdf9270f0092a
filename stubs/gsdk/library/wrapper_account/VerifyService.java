// Stand-in for the Turing verify service interface; the passport SDK takes it as IBdTuringProvider.
package gsdk.library.wrapper_account;

public interface VerifyService extends IBdTuringProvider {
    interface VerifyResultCallback {
        void onSuccess();

        void onFail();
    }
}
