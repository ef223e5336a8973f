// Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler under the channel's name,
// where the Dart side's part (in a test, the test) delivers its calls.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
}
