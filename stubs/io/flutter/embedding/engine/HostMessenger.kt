// Stand-in for the Flutter engine's embedding API: the host's messenger, acting as the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

/**
 * Hands the Dart side's messages to the handler set for each channel, and the plugin's messages
 * to the Dart side's listener on that channel.
 */
class HostMessenger : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val listeners = HashMap<String, (Any?) -> Unit>()

    override fun send(channel: String, message: Any?) {
        listeners[channel]?.invoke(message)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Calls [method] on a channel as the Dart side and returns the reply (see MethodChannel for its
     * form), or null when no handler is set.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        // Only a reply made before onMessage returns is captured, unlike the Dart side of Flutter,
        // where invokeMethod returns a Future that completes whenever the platform replies.
        handlers[channel]?.onMessage(MethodCall(method, arguments)) { answer = it }
        return answer
    }

    /**
     * Listens on an event channel; [listener] gets each event until [cancel].
     */
    fun listen(channel: String, listener: (Any?) -> Unit) {
        listeners[channel] = listener
        invokeMethod(channel, "listen")
    }

    fun cancel(channel: String) {
        invokeMethod(channel, "cancel")
        listeners.remove(channel)
    }
}
