@file:JvmName("StepCountHelper")
@file:JvmMultifileClass

package app.unhook.android.util

/**
 * Negative values are returned in place of a step count to signal failure.
 */
const val STEP_COUNT_ERROR = -1

const val STEP_COUNT_PERMISSION_REQUIRED = -2
