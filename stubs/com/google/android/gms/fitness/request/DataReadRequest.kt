// Stand-in for Google Fit's history requests (com.google.android.gms.fitness.request), which no
// registry here serves: only the members that the app calls.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataType

import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(val aggregateType: DataType,
                                          val bucketMillis: Long,
                                          val startTimeMillis: Long,
                                          val endTimeMillis: Long) {
    class Builder {
        private lateinit var aggregateType: DataType
        private var bucketMillis = 0L
        private var startTimeMillis = 0L
        private var endTimeMillis = 0L

        /**
         * Only step counts are recorded, so the input type needs no conversion into the output.
         */
        fun aggregate(inputType: DataType, outputType: DataType) = apply { aggregateType = outputType }

        fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucketMillis = unit.toMillis(duration.toLong()) }

        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            startTimeMillis = unit.toMillis(start)
            endTimeMillis = unit.toMillis(end)
        }

        fun build() = DataReadRequest(aggregateType, bucketMillis, startTimeMillis, endTimeMillis)
    }
}

class DataReadResponse internal constructor(val buckets: List<Bucket>)
