// Stand-in for the Flutter engine's embedding API: only what this plugin calls.
package io.flutter.plugin.common

/**
 * A method name and its arguments, as the Dart side sends them.
 */
class MethodCall(val method: String, val arguments: Any?)
