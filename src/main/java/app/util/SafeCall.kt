package app.util

object SafeCall {

    fun run(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
        }
    }

    fun runOrDefault(block: () -> Any?, default: Any?): Any? =
        try {
            block()
        } catch (e: Exception) {
            default
        }
}
