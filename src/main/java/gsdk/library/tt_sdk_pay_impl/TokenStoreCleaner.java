package gsdk.library.tt_sdk_pay_impl;

import java.util.HashMap;

/**
 * Empty extra info: handed to ExtraInfoHolder on release, it drops the tokens and user kept there.
 */
public class TokenStoreCleaner extends HashMap<String, String> {
}
