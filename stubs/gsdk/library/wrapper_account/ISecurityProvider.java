// Stand-in for the passport SDK's security hook; the in-memory passport asks it for nothing.
package gsdk.library.wrapper_account;

public interface ISecurityProvider {
}
