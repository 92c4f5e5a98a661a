/*
 * Extension functions that send the user to a system settings screen to grant a special
 * permission, tagging the launch with the caller's request code and showing a long toast that
 * names this app.
 */
@file:JvmName("ActivityUtil")
@file:JvmMultifileClass

package app.unhook.android.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

@TargetApi(Build.VERSION_CODES.M)
fun Activity.requestShowToastPermission(requestCode: Int) {
    // The package URI makes the overlay settings screen open on this app.
    val packageUri = Uri.parse("package:$packageName")
    startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri), requestCode)
    toast("Please allow drawing over other apps for ${applicationInfo.loadLabel(packageManager)}", Toast.LENGTH_LONG)
}

fun Activity.requestUsageStatsPermission(requestCode: Int) {
    startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode)
    toast("Please allow Usage access for ${applicationInfo.loadLabel(packageManager)}", Toast.LENGTH_LONG)
}
