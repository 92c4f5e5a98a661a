// Stand-in for Google Fit's data types (com.google.android.gms.fitness.data), which no registry
// here serves: only the members that the app calls.
package com.google.android.gms.fitness.data

private const val ACTIVITY_SCOPE = "https://www.googleapis.com/auth/fitness.activity"

class DataType private constructor(val name: String, internal val scope: String, val fields: List<Field>) {
    companion object {
        @JvmField
        val TYPE_STEP_COUNT_DELTA = DataType("step_count.delta", ACTIVITY_SCOPE, listOf(Field("steps")))

        @JvmField
        val AGGREGATE_STEP_COUNT_DELTA = DataType("aggregate.step_count.delta", ACTIVITY_SCOPE, listOf(Field("steps")))
    }
}

class Field internal constructor(val name: String)

class Value internal constructor(private val value: Int) {
    fun asInt() = value
}

/**
 * Holds one value for each field of its data type, in the same order.
 */
class DataPoint internal constructor(val dataType: DataType, private val values: List<Value>) {
    fun getValue(field: Field) = values[dataType.fields.indexOf(field)]
}

class DataSet internal constructor(val dataPoints: List<DataPoint>)

class Bucket internal constructor(val dataSets: List<DataSet>)
