/*
 * Turns each update of a login or visitor-bind Resource into UI, storage and monitoring effects.
 * For any status but LOADING it dismisses the loading dialog on a live LoginActivity. On a
 * successful response it stamps ttUserId onto the user data, publishes the response to
 * LoginViewModel's live data, turns the is_auto_login preference on, saves the account and logs a
 * success event. A response that reports failure, or an ERROR status, shows a toast, turns
 * is_auto_login off and logs a failure event whose bind way comes from getBindWayByUserType. A
 * LOADING update changes nothing.
 */
package gsdk.library.tt_sdk_account_impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProviders;

import com.bytedance.ttgame.framework.module.util.CustomToast;
import com.bytedance.ttgame.framework.module.util.SpUtil;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.main.internal.net.Resource;
import com.bytedance.ttgame.module.account.impl.R;
import com.bytedance.ttgame.module.database.api.UserInfoData;
import com.bytedance.ttgame.sdk.module.account.login.ui.LoginActivity;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;

public class LoginResultObserver {

    public static void observerAccountLogin(Resource<UserInfoResponse> resource, Activity activity, long ttUserId, int userType) {
        // Defaults isPasswordLogin to false, so a phone user is logged as a verification-code
        // login.
        observerAccountLogin(resource, activity, ttUserId, false, userType);
    }

    public static void observerAccountLogin(Resource<UserInfoResponse> resource, Activity activity, long ttUserId, boolean isPasswordLogin, int userType) {
        // The duration sent to the success monitors is reloadTime minus this value, and both are
        // read during this call.
        long startRequestTime = System.currentTimeMillis();
        if (resource.status != Resource.Status.LOADING) {
            // The activity must be a LoginActivity, because it is cast for both the dialog and the
            // view model. A null or finishing activity is skipped.
            if (activity != null && !activity.isFinishing()) {
                ((LoginActivity) activity).dismissLoadingDialog();
            }
        }
        switch (resource.status) {
            case SUCCESS:
                long reloadTime = System.currentTimeMillis();

                UserInfoResponse userInfoResponse = resource.data;

                // A SUCCESS with no body returns here: the dialog has been dismissed above, but
                // the preference is unchanged and nothing is logged.
                if (userInfoResponse == null) {
                    return;
                }

                if (userInfoResponse.isSuccess()) {
                    UserInfoData userInfoData = userInfoResponse.data;
                    if (userInfoData != null) {
                        // The caller's ttUserId overwrites the field before the data is published
                        // and stored.
                        userInfoData.ttUserId = ttUserId;
                    }
                    if (activity != null && !activity.isFinishing()) {
                        ViewModelProviders.of((LoginActivity) activity).get(LoginViewModel.class)
                                .getLoginLiveData().setValue(userInfoResponse);
                    }

                    // Within this method, is_auto_login becomes true only on a successful response
                    // and false on each failure path.
                    SpUtil.setSharedPreferences("is_auto_login", true, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
                    if(userInfoResponse.data != null) {
                        new LoginAccountStore().saveLoginAccount(userInfoResponse.data);
                    }

                    //Login successful, log
                    if (userInfoData != null && userInfoData.userType == UserTypeMapper.PHONE) {
                        // On success the monitor is chosen by the response's own userType: phone
                        // users are split by password or code, and all others go to the auth
                        // monitor with their bind way.
                        if (isPasswordLogin) {
                            LogoutMonitor.phonePasswordLoginSuccessMonitor(userInfoData.userId, (reloadTime - startRequestTime));
                        } else {
                            LogoutMonitor.phoneCodeLoginSuccessMonitor(userInfoData.userId, (reloadTime - startRequestTime));
                        }
                    } else if (userInfoData != null) {
                        LogoutMonitor.authLoginSuccessMonitor(userInfoData.userId, getBindWayByUserType(userInfoData.userType, isPasswordLogin), (reloadTime - startRequestTime));
                    }

                } else {
                    String errorMsg = userInfoResponse.message;
                    // An empty server message shows no toast, but the preference is still cleared
                    // and the failure is still logged.
                    if (!TextUtils.isEmpty(errorMsg)) {
                        LoginUiHelper.showToast(ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext(), errorMsg);
                    }
                    SpUtil.setSharedPreferences("is_auto_login", false, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());

                    //Login failed log
                    reportLoginFailure(userInfoResponse.code + "", userInfoResponse.message, userType, isPasswordLogin);
                }
                break;
            case ERROR:
                Context context = ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext();
                String toastMsg = context.getResources().getString(R.string.gsdk_account_network_error);
                LoginUiHelper.showToast(context, toastMsg);
                // Network errors always show the localized network-error toast and are logged with
                // code -3000 and the resource's message.
                reportLoginFailure("-3000", resource.message, userType, isPasswordLogin);

                SpUtil.setSharedPreferences("is_auto_login", false, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());

                break;

            case LOADING:

                break;
        }
    }

    /**
     * Mirrors observerAccountLogin, but logs visitor-bind events, takes the bind way from the
     * userType argument instead of the response, and shows server failure messages with
     * CustomToast.
     */
    public static void observerBindVisitor(Resource<UserInfoResponse> resource, Activity activity, long ttUserId, int userType, boolean isPasswordLogin) {
        long startRequestTime = System.currentTimeMillis();
        if (resource.status != Resource.Status.LOADING) {
            if (activity != null && !activity.isFinishing()) {
                ((LoginActivity) activity).dismissLoadingDialog();
            }
        }
        switch (resource.status) {
            case SUCCESS:
                long reloadTime = System.currentTimeMillis();
                UserInfoResponse userInfoResponse = resource.data;
                if (userInfoResponse == null) return;
                if (userInfoResponse.isSuccess()) {
                    UserInfoData userInfoData = userInfoResponse.data;
                    if (userInfoData != null) {
                        userInfoData.ttUserId = ttUserId;
                    }
                    if (activity != null && !activity.isFinishing()) {
                        ViewModelProviders.of((LoginActivity) activity).get(LoginViewModel.class)
                                .getLoginLiveData().setValue(userInfoResponse);
                    }

                    SpUtil.setSharedPreferences("is_auto_login", true, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
                    if(userInfoResponse.data != null) {
                        new LoginAccountStore().saveLoginAccount(userInfoResponse.data);
                    }
                    if (userInfoData != null) {
                        LogoutMonitor.authVisitorBindSuccessMonitor(userInfoData.userId, getBindWayByUserType(userType, isPasswordLogin), (reloadTime - startRequestTime));
                    }

                } else {
                    String errorMsg = userInfoResponse.message;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        CustomToast.showToast(ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext(), errorMsg);
                    }
                    SpUtil.setSharedPreferences("is_auto_login", false, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());

                    // The integer response code is passed both as the error code and as the detail
                    // value.
                    LogoutMonitor.authVisitorBindFailMonitor(userInfoResponse.code, userInfoResponse.code, userInfoResponse.message, getBindWayByUserType(userType, isPasswordLogin));
                }
                break;
            case ERROR:
                Context context = ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext();
                String toastMsg = context.getResources().getString(R.string.gsdk_account_network_error);
                LoginUiHelper.showToast(context, toastMsg);
                LogoutMonitor.authVisitorBindFailMonitor(-3000, -3000, resource.message, getBindWayByUserType(userType, isPasswordLogin));

                SpUtil.setSharedPreferences("is_auto_login", false, ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext());
                break;

            case LOADING:

                break;
        }
    }


    /**
     * PHONE with isPasswordLogin true gives "password", and PHONE with false gives "verify_code".
     * Any other type gives the name of the platform UserTypeMapper returns, for example
     * "kakaotalk" when it returns Kakao, or an empty string when it returns null.
     */
    public static String getBindWayByUserType(int userType, boolean isPasswordLogin) {
        String bindWay = "";
        if (userType == UserTypeMapper.PHONE) {
            if (isPasswordLogin) {
                bindWay = LoginPlatform.PASSWORD.getPlatformName();
            } else {
                bindWay = "verify_code";
            }

        } else {
            LoginPlatform currentChoosePlatform = UserTypeMapper.getPlatformByUserType(userType);
            if (currentChoosePlatform != null) {
                bindWay = currentChoosePlatform.getPlatformName();
            }
        }
        return bindWay;
    }

    /**
     * The login failed to report log.
     *
     * @param code            The type of error code.
     * @param message         Error message.
     * @param userType        The logged in account type.
     * @param isPasswordLogin Whether the login used a password.
     */
    private static void reportLoginFailure(String code, String message, int userType, boolean isPasswordLogin) {
        // code is parsed with Integer.valueOf, so it must be a decimal integer string; both
        // callers build it from an int code or the literal "-3000". The last branch passes false
        // for isPasswordLogin, which matters only for phone users, and those never reach that
        // branch.
        if (userType == UserTypeMapper.PHONE && isPasswordLogin) {
            LogoutMonitor.phonePasswordLoginFailMonitor(Integer.valueOf(code), code, message, "bsdk_bind_visitor_cancel_fail");
        } else if (userType == UserTypeMapper.PHONE) {
            LogoutMonitor.phoneCodeLoginFailMonitor(Integer.valueOf(code), code, message, "bsdk_bind_visitor_cancel_fail");
        } else {
            LogoutMonitor.authLoginFailMonitor(Integer.valueOf(code), code, message, getBindWayByUserType(userType, false), "bsdk_bind_visitor_cancel_fail");
        }
    }

}
