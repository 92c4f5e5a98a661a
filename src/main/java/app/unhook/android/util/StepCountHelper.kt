/*
 * Reads the user's step count from the Google Fit history through the last signed-in Google
 * account, and asks the user to sign in or grant read access to aggregated step counts. One
 * FitnessOptions value is shared by the permission checks and requests, so both use the same
 * scope. getStepCountSince returns negative sentinels instead of throwing.
 */
@file:JvmName("StepCountHelper")
@file:JvmMultifileClass

package app.unhook.android.util

import android.app.Activity
import android.content.Context
import android.support.annotation.WorkerThread
import android.support.v4.app.Fragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.DefaultDispatcher
import kotlinx.coroutines.experimental.withContext

import timber.log.Timber

/**
 * Sentinels are negative so they cannot be confused with a real count.
 */
const val STEP_COUNT_ERROR = -1

const val STEP_COUNT_PERMISSION_REQUIRED = -2

private val FITNESS_OPTIONS by lazy {
    FitnessOptions.builder()
            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .build()
}

/**
 * @return the step count aggregated since [startTime], or -1 in case of errors and -2 if there is no
 * last signed-in Google account or if the account misses the required fitness permissions
 */
@WorkerThread
fun getStepCountSince(context: Context, startTime: Long): Int {
    // A null account skips the block and falls through to STEP_COUNT_PERMISSION_REQUIRED, as does
    // an account without the fitness permission.
    GoogleSignIn.getLastSignedInAccount(context)?.let { googleAccount ->
        if (hasStepCountPermission(googleAccount)) {
            try {
                // Tasks.await blocks the calling thread until the read finishes, which is why this
                // must run off the main thread.
                val response = Tasks.await(
                        Fitness.getHistoryClient(context, googleAccount).readData(createReadRequest(startTime))
                )
                // Every field of every data point in every daily bucket is added as an Int, so two
                // days of 3000 and 4500 steps return 7500.
                return response.buckets.sumBy { bucket ->
                    bucket.dataSets.sumBy { dataSet ->
                        dataSet.dataPoints.sumBy { dataPoint ->
                            dataPoint.dataType.fields.sumBy { dataField ->
                                dataPoint.getValue(dataField).asInt()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "error fetching step count")
            }
            // Reached only after an exception, since a successful read returns above.
            return STEP_COUNT_ERROR
        }
    }
    return STEP_COUNT_PERMISSION_REQUIRED
}

/**
 * One bucket per day from startTime up to the current time, in milliseconds.
 */
fun createReadRequest(startTime: Long): DataReadRequest = DataReadRequest.Builder()
        .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
        .bucketByTime(1, TimeUnit.DAYS)
        .setTimeRange(startTime, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        .build()

@WorkerThread
fun requestStepCountPermission(activity: Activity, requestCode: Int) {
    // The account may be null here and is passed on as is.
    requestStepCountPermission(activity, requestCode, GoogleSignIn.getLastSignedInAccount(activity))
}

fun requestStepCountPermission(activity: Activity, requestCode: Int, googleAccount: GoogleSignInAccount?) {
    GoogleSignIn.requestPermissions(activity, requestCode, googleAccount, FITNESS_OPTIONS)
}

@WorkerThread
fun requestStepCountPermission(fragment: Fragment, requestCode: Int) {

    // Without a signed-in account, a sign-in intent that also requests the fitness extension is
    // launched under the same request code, so the result returns to the fragment's
    // onActivityResult either way.
    GoogleSignIn.getLastSignedInAccount(fragment.context)?.let { googleAccount ->
        requestStepCountPermission(fragment, requestCode, googleAccount)
    } ?: run {
        val context = fragment.context!!
        val signInOptions = GoogleSignInOptions.Builder()
                .requestId()
                .requestEmail()
                .addExtension(FITNESS_OPTIONS)
                .build()
        val client = GoogleSignIn.getClient(context, signInOptions)
        fragment.startActivityForResult(client.signInIntent, requestCode)
    }

}

fun requestStepCountPermission(fragment: Fragment, requestCode: Int, googleAccount: GoogleSignInAccount) {
    GoogleSignIn.requestPermissions(fragment, requestCode, googleAccount, FITNESS_OPTIONS)
}

fun hasStepCountPermission(context: Context) = hasStepCountPermission(GoogleSignIn.getLastSignedInAccount(context))

fun hasStepCountPermission(googleAccount: GoogleSignInAccount?) = GoogleSignIn.hasPermissions(googleAccount, FITNESS_OPTIONS)

@WorkerThread
suspend fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = withContext(DefaultDispatcher) {
    GoogleSignIn.getLastSignedInAccount(context)
}
