// Stand-in for the Line sign-in SDK's service.
package gsdk.library.wrapper_account;

public class LineAuthService extends PlatformAuthorizer {
    public LineAuthService() {
        super("line");
    }
}
