// Stand-in for the passport SDK's ticket-reset response (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public class fc extends bm<Void> {
}
