package gsdk.library.tt_sdk_account_impl;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;

/** Carries a successful login from LoginResultObserver to the login screen. */
public class LoginViewModel extends ViewModel {
    private final MutableLiveData<UserInfoResponse> loginLiveData = new MutableLiveData<>();

    public MutableLiveData<UserInfoResponse> getLoginLiveData() {
        return loginLiveData;
    }
}
