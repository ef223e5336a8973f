/*
 * Two ways to read and replace the Window.Callback behind a root view, both found by field name
 * through the get/set extensions. CallbackFieldAccessor goes through the view's "this$0" object
 * and its "mCallback" field, giving null or doing nothing when that field is missing.
 * WindowAccessor uses "mWindow" and the Window's own callback property.
 */
package com.cyvazo.sdk.commmon.utils

import android.view.View
import android.view.Window
import com.cyvazo.sdk.common.utils.extensions.get
import com.cyvazo.sdk.common.utils.extensions.set

internal interface WindowCallbackAccessor {

    fun getCallback(): Window.Callback?
    fun setCallback(callback: Window.Callback?)

    class CallbackFieldAccessor(rootView: View) : WindowCallbackAccessor {

        // Looked up once; the !! makes construction throw if the object is missing.
        private val target = rootView.get<Any>("this\$0")!!

        override fun getCallback(): Window.Callback? = try {
            target["mCallback"]
        } catch (ex: NoSuchFieldException) {
            null
        }

        override fun setCallback(callback: Window.Callback?) {
            try {
                target["mCallback"] = callback
            } catch (ex: NoSuchFieldException) {
            }
        }
    }

    class WindowAccessor(rootView: View) : WindowCallbackAccessor {

        private val window: Window = rootView.get("mWindow")!!

        override fun getCallback(): Window.Callback? = window.callback
        override fun setCallback(callback: Window.Callback?) {
            window.callback = callback
        }
    }
}
