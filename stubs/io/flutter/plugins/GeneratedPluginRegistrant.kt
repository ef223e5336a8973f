// Stand-in for the registrant that the Flutter tool generates from the Dart side's plugins; the
// Dart side is not in this repo, so it registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
    }
}
