package com.bytedance.ttgame.module.database.api;

import java.util.List;

/** The account history; obtained from IMainInternalService.getUserInfoDao(). */
public interface UserInfoDao {
    /** Inserts the account, or replaces the one with the same userId. */
    @Encryption
    void saveUserInfo(UserInfoData userInfoData);

    /** All saved accounts, the latest login first, read on the calling thread. */
    @Decryption
    List<UserInfoData> getHistoryAccountByThread();

    /** The saved account with this userId, or null. */
    @Decryption
    UserInfoData getUserInfo(long userId);

    void deleteUserInfo(long userId);
}
