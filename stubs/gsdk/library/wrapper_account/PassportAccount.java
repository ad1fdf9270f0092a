// Stand-in for the passport SDK's saved login: the current passport user, kept in SharedPreferences.
package gsdk.library.wrapper_account;

import android.content.Context;
import android.content.SharedPreferences;

public class PassportAccount {
    private final SharedPreferences prefs;
    private boolean login;
    private long userId;
    private String sessionKey;

    PassportAccount(Context context) {
        prefs = context.getSharedPreferences("passport_account", Context.MODE_PRIVATE);
        login = prefs.getBoolean("is_login", false);
        userId = prefs.getLong("user_id", 0);
        sessionKey = prefs.getString("session_key", null);
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public long getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setUser(PassportUserInfo user) {
        userId = user.userId;
        sessionKey = user.sessionKey;
        login = true;
    }

    public void saveData() {
        prefs.edit().putBoolean("is_login", login).putLong("user_id", userId)
                .putString("session_key", sessionKey).apply();
    }
}
