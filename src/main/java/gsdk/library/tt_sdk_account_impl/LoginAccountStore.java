package gsdk.library.tt_sdk_account_impl;

import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.database.api.UserInfoDao;
import com.bytedance.ttgame.module.database.api.UserInfoData;

import java.util.List;

/** The accounts that logged in on this device, the latest first, kept in the UserInfoDao table. */
public class LoginAccountStore {

    public UserInfoDao getDao() {
        return ModuleManager.INSTANCE.getService(IMainInternalService.class).getUserInfoDao();
    }

    /** Saves the account as the latest login, replacing its older entry. */
    public void saveLoginAccount(UserInfoData userInfoData) {
        UserInfoData account = userInfoData.copy();
        UserInfoData latest = getLastAccount();
        // login_time orders the history, so it has to grow even within one millisecond
        account.loginTime = Math.max(System.currentTimeMillis(), latest == null ? 0 : latest.loginTime + 1);
        getDao().saveUserInfo(account);
    }

    public List<UserInfoData> getLoginAccounts() {
        return getDao().getHistoryAccountByThread();
    }

    public UserInfoData getLastAccount() {
        List<UserInfoData> accounts = getLoginAccounts();
        return accounts == null || accounts.isEmpty() ? null : accounts.get(0);
    }

    public void deleteLoginAccount(long userId) {
        getDao().deleteUserInfo(userId);
    }
}
