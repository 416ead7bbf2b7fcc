/*
 * Reflective handle on Throwable.addSuppressed, null where the runtime lacks it.
 */
package app.reflect

import java.lang.reflect.Method

object ThrowableReflection {
    @JvmField
    val addSuppressed: Method? =
        try {
            Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
        } catch (e: Exception) {
            null
        }
}
