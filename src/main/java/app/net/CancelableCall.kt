/*
 * A call in flight that can be cancelled once; isCanceled tells whether it was.
 */
package app.net

class CancelableCall {
    @Volatile
    var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }
}
