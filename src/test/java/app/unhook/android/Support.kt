package app.unhook.android

import android.app.AppOpsManager
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Process

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zzp
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Runs the main looper until [done] holds; the app's coroutines go on meanwhile in real time.
 */
fun waitUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** Lets the tracker's 250 ms loop run a few times. */
fun letTicksPass() = repeat(8) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(100)
}

fun install(packageName: String, label: String) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
}

/** Usage access is off on a new device (MODE_DEFAULT); Robolectric's default is on. */
fun setUsageAccess(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT)

private val sensorManager get() = app.getSystemService(SensorManager::class.java)!!

fun addStepDetector() = shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))

fun walk(steps: Int) {
    val step = SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)!!)
            .setValues(floatArrayOf(1f)).build()
    repeat(steps) { shadowOf(sensorManager).sendSensorEventToListeners(step) }
}

/**
 * Signs an account in with the step-count permission, storing it as Google's sign-in activity
 * does before it returns; gives the account, which that activity's result carries.
 */
fun signIn(): GoogleSignInAccount {
    val account = GoogleSignInAccount.zaa("""{"id":"1","email":"walker@example.com","obfuscatedIdentifier":"walker",
        "expirationTime":${Long.MAX_VALUE / 1000},"grantedScopes":["https://www.googleapis.com/auth/fitness.activity.read"]}""")!!
    val fitness = FitnessOptions.builder().addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ).build()
    zzp.zzd(app).zzc(GoogleSignInOptions.Builder().addExtension(fitness).build(), account)
    return account
}

fun signOut() = zzp.zzd(app).clear()
