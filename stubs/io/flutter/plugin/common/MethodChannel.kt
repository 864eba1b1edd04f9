// Stand-in for the Flutter engine's embedding API: only what this plugin calls.
package io.flutter.plugin.common

/**
 * Hands each [MethodCall] that the Dart side sends on [name] to the handler. The reply is
 * `listOf(value)` on success, `listOf(code, message, details)` on error and null when the method
 * is not implemented.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            // An exception thrown by the handler propagates to the caller here, whereas Flutter
            // catches it and replies with an "error" code.
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply(listOf(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(listOf(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply(null)
                })
            }
        })
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
