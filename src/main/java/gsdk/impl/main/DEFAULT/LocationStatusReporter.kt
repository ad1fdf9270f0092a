/*
 * Reports a location failure twice through MonitorReporter, under an all-status name and an
 * error-only name, both marked as errors.
 */
package gsdk.impl.main.DEFAULT

const val LOCATION_STATUS_ALL = "gsdk_location_status_all"
const val LOCATION_STATUS_ERROR = "gsdk_location_status_error"

fun reportLocationStatus(code: Int, msg: String?) {
    MonitorReporter.reportStatus(LOCATION_STATUS_ALL, MonitorReporter.STATUS_ERROR, code, msg)
    MonitorReporter.reportStatus(LOCATION_STATUS_ERROR, MonitorReporter.STATUS_ERROR, code, msg)
}
