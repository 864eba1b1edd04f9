// Stand-in for the Flutter engine's embedding API: only what this plugin calls.
package io.flutter.plugin.common

/**
 * Carries messages between the plugin and the Dart side by channel name. Messages are plain
 * objects; there is no codec.
 */
interface BinaryMessenger {
    /**
     * Sends [message] to the Dart side of [channel].
     */
    fun send(channel: String, message: Any?)

    /**
     * Sets the handler for messages the Dart side sends on [channel]; null removes it.
     */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    /**
     * Unlike Flutter's ByteBuffer and BinaryReply, onMessage here gets a plain object and a
     * function.
     */
    fun interface BinaryMessageHandler {
        /**
         * Handles [message] and answers it once through [reply].
         */
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }
}
