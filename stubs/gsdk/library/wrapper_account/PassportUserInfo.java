// Stand-in for the passport SDK's user info, as a successful login returns it.
package gsdk.library.wrapper_account;

public class PassportUserInfo {
    public final long userId;
    public final String sessionKey;
    public final String email;

    public PassportUserInfo(long userId, String sessionKey, String email) {
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.email = email;
    }
}
