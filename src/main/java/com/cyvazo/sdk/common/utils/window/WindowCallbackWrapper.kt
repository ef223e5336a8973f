package com.cyvazo.sdk.common.utils.window

import android.view.Window

/**
 * A Window.Callback that forwards every call to the one it wraps.
 */
open class WindowCallbackWrapper(val callback: Window.Callback) : Window.Callback by callback
