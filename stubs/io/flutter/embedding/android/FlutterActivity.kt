// Stand-in for the Flutter Android embedding's FlutterActivity, the host that loads MainActivity:
// a plain Activity that creates its FlutterEngine in onCreate. No Dart code runs here.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
    }

    fun getContext(): Context = this
}
