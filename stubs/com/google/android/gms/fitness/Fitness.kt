// Stand-in for Google Fit (com.google.android.gms.fitness), which no registry here serves. It holds
// only the members that the app calls, and records steps itself from the device's step detector.
package com.google.android.gms.fitness

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Value
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.CopyOnWriteArrayList

object Fitness {
    @JvmStatic
    fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient()

    @JvmStatic
    fun getRecordingClient(context: Context, account: GoogleSignInAccount) = RecordingClient(context.applicationContext)
}

class FitnessOptions private constructor(private val scopes: List<Scope>) : GoogleSignInOptionsExtension {
    override fun getExtensionType() = GoogleSignInOptionsExtension.FITNESS

    override fun getImpliedScopes() = scopes

    override fun toBundle() = Bundle()

    class Builder internal constructor() {
        private val scopes = LinkedHashSet<Scope>()

        fun addDataType(dataType: DataType, access: Int) = apply {
            scopes += Scope(dataType.scope + if (access == ACCESS_READ) ".read" else ".write")
        }

        fun build() = FitnessOptions(scopes.toList())
    }

    companion object {
        const val ACCESS_READ = 0

        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * The steps recorded while subscribed, each at the time its step-detector event arrived.
 */
internal object StepRecording : SensorEventListener {
    val stepTimes = CopyOnWriteArrayList<Long>()

    override fun onSensorChanged(event: SensorEvent) {
        stepTimes += System.currentTimeMillis()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}

class RecordingClient internal constructor(private val context: Context) {
    private val sensorManager get() = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * This stub ignores the data type and counts step-detector events only while this process
     * holds the listener, unlike Google Fit, where Google Play services records the subscribed
     * data.
     */
    fun subscribe(dataType: DataType): Task<Void> {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
                ?: return Tasks.forException(IllegalStateException("This device has no step detector"))
        sensorManager.registerListener(StepRecording, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        return Tasks.forResult<Void>(null)
    }

    fun unsubscribe(dataType: DataType): Task<Void> {
        sensorManager.unregisterListener(StepRecording)
        return Tasks.forResult<Void>(null)
    }
}

class HistoryClient internal constructor() {
    /**
     * Counts the recorded steps in the request's time range, both ends included, into one bucket
     * per bucketByTime span.
     */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        // This stub reads only the step times that StepRecording holds in memory, so steps from
        // before the process started never appear, unlike Google Fit's stored history.
        val buckets = ArrayList<Bucket>()
        var start = request.startTimeMillis
        while (start <= request.endTimeMillis) {
            val end = minOf(start + request.bucketMillis, request.endTimeMillis + 1)
            val steps = StepRecording.stepTimes.count { it in start until end }
            buckets += Bucket(listOf(DataSet(listOf(DataPoint(request.aggregateType, listOf(Value(steps)))))))
            start = end
        }
        return Tasks.forResult(DataReadResponse(buckets))
    }
}
