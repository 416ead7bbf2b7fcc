/*
 * A future that its producer completes by hand, with a value or with an exception.
 */
package app.concurrent

import java.util.concurrent.CompletableFuture

class ResultFuture : CompletableFuture<Any?>()
