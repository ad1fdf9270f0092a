/*
 * Holds a speed-test file name and address helpers in a companion named AddressUtils; the two
 * contains checks return false for null or empty input.
 */
package gsdk.impl.main.DEFAULT

class SpeedTestConfig {

    companion object AddressUtils {

        const val SPEED_TEST_FILE_NAME = "download_speed_test_file"

        fun containsDot(address: String?): Boolean {
            if (null == address || address.isEmpty())
                return false
            return address.contains(".")
        }

        fun containsColon(address: String?): Boolean {
            if (null == address || address.isEmpty())
                return false
            return address.contains(":")
        }

        fun formatIpv4(integer: Int?): String {
            return if (integer != null)
                "${integer.and(0xff)}.${integer.shr(8).and(0xff)}.${integer.shr(16).and(0xff)}.${integer.shr(24).and(0xff)}"
            else
                ""
        }
    }

}
