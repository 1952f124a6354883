/*
 * Looks up the app's version and installer once, at construction, and keeps the app id given at
 * start. A failed lookup leaves the value null instead of throwing.
 */
package games.my.mrgs.internal

import android.content.Context
import games.my.mrgs.MRGSApplication

/** The app's facts, read from the PackageManager; each is null when unknown. */
class MRGSApplicationImpl(context: Context, override val appId: String) : MRGSApplication {
    private val packageInfo = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()

    val installerAppPackage: String? = runCatching {
        // getInstallSourceInfo exists only from API 30; on older devices the call fails and
        // runCatching turns the failure into null.
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    }.getOrNull()

    val applicationVersion: String? = packageInfo?.versionName

    val applicationBuild: Long? = packageInfo?.longVersionCode
}
