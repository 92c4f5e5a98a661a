/*
 * Context extensions that wrap system services, read the app's permission, screen and lock state,
 * look up app labels and show toasts. Each service property calls getSystemService on every read
 * rather than caching the result.
 */
@file:JvmName("ContextUtil")
@file:JvmMultifileClass

package app.unhook.android.util

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Toast

/**
 * The message always goes through format, so a literal '%' must be written as '%%' even with no
 * args.
 */
fun Context.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT, vararg args: Any?) {
    Toast.makeText(this, message.toString().format(*args), duration).show()
}

/**
 * Only MODE_ALLOWED counts, so a default or ignored mode reads as false.
 */
val Context.hasUsageStatsPermission: Boolean
    get() = (getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED

val Context.usageStatsManager: UsageStatsManager
    get() = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

/**
 * Below Android M the check is skipped and overlay drawing is treated as allowed.
 */
val Context.canDrawOverlays: Boolean
    get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

/**
 * getApplicationInfo throws NameNotFoundException when no installed package has that name.
 */
fun Context.appName(packageName: String): CharSequence? {
    val info = packageManager.getApplicationInfo(packageName, 0)
    return packageManager.getApplicationLabel(info)
}

val Context.powerManager: PowerManager
    get() = getSystemService(Context.POWER_SERVICE) as PowerManager

/**
 * Uses PowerManager.isInteractive, so a screen that is on but locked still reads as true.
 */
val Context.isScreenOn: Boolean
    get() = powerManager.isInteractive

val Context.keyguardManager: KeyguardManager
    get() = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

/**
 * Reads keyguard restricted input mode, which is true while the keyguard is showing.
 */
val Context.isDeviceLocked: Boolean
    get() = keyguardManager.inKeyguardRestrictedInputMode()
