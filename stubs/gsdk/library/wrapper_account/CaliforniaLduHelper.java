// Stand-in for the Facebook SDK's limited-data-use switch for California.
package gsdk.library.wrapper_account;

public final class CaliforniaLduHelper {
    private CaliforniaLduHelper() {
    }

    public static void setEnableLDUForCalifornia() {
    }
}
