// Stand-in for the passport SDK's email-login body (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public class jj {
    public PassportUserInfo userInfo;
}
