// Stand-in for the AppLog analytics SDK's URL configuration: the hosts it reports to.
package gsdk.library.wrapper_applog;

public class AppLogUrlConfig {
    public final String[] appLogUris;
    public final String[] realtimeUris;
    public final String[] deviceRegisterUris;
    public final String appAlertCheckUri;
    public final String logSettingsUri;
    public final String[] monitorUris;
    public final String abSettingsUri;
    public final String profileUri;

    public AppLogUrlConfig(String[] appLogUris, String[] realtimeUris, String[] deviceRegisterUris,
                           String appAlertCheckUri, String logSettingsUri, String[] monitorUris,
                           String abSettingsUri, String profileUri) {
        this.appLogUris = appLogUris;
        this.realtimeUris = realtimeUris;
        this.deviceRegisterUris = deviceRegisterUris;
        this.appAlertCheckUri = appAlertCheckUri;
        this.logSettingsUri = logSettingsUri;
        this.monitorUris = monitorUris;
        this.abSettingsUri = abSettingsUri;
        this.profileUri = profileUri;
    }
}
