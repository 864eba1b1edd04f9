// Stand-in for the Flutter engine's embedding API: only what this plugin calls.
package io.flutter.plugin.common

/**
 * A stream to the Dart side on [name]. The Dart side sends `MethodCall("listen")` to start it and
 * `MethodCall("cancel")` to stop it; each event is sent on [name] through the messenger.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event)
                    })
                    "cancel" -> it.onCancel(call.arguments)
                }
                reply(null)
            }
        })
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this stub only has success.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
