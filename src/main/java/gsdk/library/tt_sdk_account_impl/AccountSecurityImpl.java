package gsdk.library.tt_sdk_account_impl;

import gsdk.library.wrapper_account.ISecurityProvider;

/**
 * The security hook handed to the passport SDK; the SDK asks it for nothing.
 */
public class AccountSecurityImpl implements ISecurityProvider {
}
