/*
 * Checks InstalledPackageScanner against fixture packages registered in Robolectric's shadow
 * PackageManager. Each test's scan() installs one FLAG_SYSTEM, one FLAG_UPDATED_SYSTEM_APP and one
 * unflagged package, then builds the scanner, whose outputs are compared as comma-joined strings.
 */
package app.packages

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstalledPackageScannerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(context.packageManager)

    /**
     * Sets the name on both PackageInfo and ApplicationInfo so the two agree.
     */
    private fun install(name: String, flags: Int) = pm.installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().also { it.packageName = name; it.flags = flags }
    })

    private fun scan(): InstalledPackageScanner {
        install("s.sys", ApplicationInfo.FLAG_SYSTEM)
        install("s.upd", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        install("u.user", 0)
        return InstalledPackageScanner(context)
    }

    @Test
    fun listsAllPackages() {
        assertEquals("s.sys,s.upd,app.packages,u.user", scan().getPackageNames())
    }

    @Test
    fun listsSystemPackages() {
        // Updated system apps count as system; unflagged u.user is excluded.
        assertEquals("s.sys,s.upd", scan().getSystemPackageNames())
    }

    @Test
    fun scansNothingWithoutQueryAllPackagesRequest() {
        install(context.packageName, 0)
        // A result of "," means both name strings came back empty.
        assertEquals(",", scan().let { it.getPackageNames() + "," + it.getSystemPackageNames() })
        pm.removePackage(context.packageName)
        // Removing the app's own package entry must still yield empty results.
        assertEquals(",", scan().let { it.getPackageNames() + "," + it.getSystemPackageNames() })
    }
}
