// Stand-in for the passport SDK's send-code body (class name as its maker obfuscated it).
package gsdk.library.wrapper_account;

public class jm {
}
