/*
 * Collects installed package names once, at construction, into two lists and exposes each as a
 * comma-joined string. On Android 11 (R) and later the scan runs only if this app's manifest
 * requests QUERY_ALL_PACKAGES; otherwise both lists stay empty. The companion's collectPackages
 * writes straight into the instance lists through the scanner reference, routing each package with
 * isSystemApp.
 */
package app.packages

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import app.util.SafeCall

class InstalledPackageScanner(context: Context) {

    private val packageNames = mutableListOf<String>()
    private val systemPackageNames = mutableListOf<String>()

    init {
        // Before R, getInstalledPackages is not limited by package visibility, so no permission
        // check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            SafeCall.runOrDefault({ hasQueryAllPackagesPermission(context) }, false)
        ) {
            val pm = context.packageManager
            SafeCall.run { collectPackages(pm, this) }
        }
    }

    fun getPackageNames(): String = TextUtils.join(",", packageNames)

    fun getSystemPackageNames(): String = TextUtils.join(",", systemPackageNames)

    private fun isSystemApp(packageInfo: PackageInfo): Boolean {
        val applicationInfo = packageInfo.applicationInfo ?: return false
        // Either flag counts, so a preinstalled app the user has since updated still counts as
        // system.
        return (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ||
            (applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
    }

    companion object {
        private fun collectPackages(pm: PackageManager, scanner: InstalledPackageScanner): Pair<MutableList<String>, MutableList<String>> {
            // System apps are also recorded in the general package list before the split below
            pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)
                .filter { scanner.isSystemApp(it) }
                .forEach { scanner.packageNames.add(it.packageName) }

            // The fold starts from the instance lists, so non-system names are appended after the
            // system names added above.
            return pm.getInstalledPackages(PackageManager.GET_META_DATA)
                .fold(Pair(scanner.systemPackageNames, scanner.packageNames)) { (systemPackages, userPackages), packageInfo ->
                    if (scanner.isSystemApp(packageInfo)) {
                        systemPackages.add(packageInfo.packageName)
                    } else {
                        userPackages.add(packageInfo.packageName)
                    }
                    Pair(systemPackages, userPackages)
                }
        }

        private fun hasQueryAllPackagesPermission(context: Context): Boolean {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val permissions = packageInfo.requestedPermissions
            // requestedPermissions is null when the manifest requests no permissions, hence the
            // null check.
            return permissions != null && permissions.contains("android.permission.QUERY_ALL_PACKAGES")
        }
    }
}
