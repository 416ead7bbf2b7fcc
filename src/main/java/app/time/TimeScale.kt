/*
 * Units of time, each tied to its java.util.concurrent.TimeUnit.
 */
package app.time

import java.util.concurrent.TimeUnit

enum class TimeScale(val timeUnit: TimeUnit) {
    NANOSECONDS(TimeUnit.NANOSECONDS),
    MICROSECONDS(TimeUnit.MICROSECONDS),
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS),
    MINUTES(TimeUnit.MINUTES),
    HOURS(TimeUnit.HOURS),
    DAYS(TimeUnit.DAYS),
}
