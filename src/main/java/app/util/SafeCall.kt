/*
 * Runs a block and silently swallows any Exception, so Errors still propagate.
 */
package app.util

object SafeCall {

    fun run(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
        }
    }

    fun <T> runOrDefault(block: () -> T, default: T): T =
        try {
            block()
        } catch (e: Exception) {
            default
        }
}
