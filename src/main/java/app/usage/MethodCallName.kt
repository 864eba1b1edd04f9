/*
 * Names of the commands accepted on the method channel, where each constant's wireName is the
 * exact method string the Flutter side sends.
 */
package app.usage

/**
 * Method channel command names.
 */
enum class MethodCallName(private val wireName: String) {
    OPEN_APP("openApp"),
    OPEN_GOOGLE_PLAY("openGooglePlay"),
    CHECK_QUERY_ALL_PACKAGE_PERM("checkQueryAllPackagePerm"),
    GET_INSTALLED_PACKAGES("getInstalledPackages"),
    CHECK_INSTALLATION_BY_PACKAGENAME("checkInstallationByPackageName"),
    CHECK_USAGE_PERMISSION("checkUsagePermission"),
    HANDLE_USAGE_PERMISSION("handleUsagePermission"),
    GET_PLAY_TIME("getPlayTime"),
    CHECK_POWER_SAVE_MODE("checkPowerSaveMode");

    /**
     * fromWireName lists each wire string in its own branch rather than reading wireName, so a new
     * constant also needs a new branch here. An unknown string throws IllegalArgumentException,
     * which PackageCheckerPlugin answers with notImplemented.
     */
    companion object {
        /**
         * Convert wire command name.
         *
         * @param value Wire value.
         * @return Matching enum.
         */
        fun fromWireName(value: String): MethodCallName = when (value) {
            "openApp" -> OPEN_APP
            "checkInstallationByPackageName" -> CHECK_INSTALLATION_BY_PACKAGENAME
            "checkQueryAllPackagePerm" -> CHECK_QUERY_ALL_PACKAGE_PERM
            "handleUsagePermission" -> HANDLE_USAGE_PERMISSION
            "getPlayTime" -> GET_PLAY_TIME
            "checkPowerSaveMode" -> CHECK_POWER_SAVE_MODE
            "getInstalledPackages" -> GET_INSTALLED_PACKAGES
            "checkUsagePermission" -> CHECK_USAGE_PERMISSION
            "openGooglePlay" -> OPEN_GOOGLE_PLAY
            else -> throw IllegalArgumentException()
        }
    }
}
