// Stand-in for the passport SDK's check-code response (class name as its maker obfuscated it): the
// ticket that allows a password reset.
package gsdk.library.wrapper_account;

public class ec extends bm<Void> {
    public String ticket;
}
