/*
 * Walks a chain of nested Window.Callback objects from the outermost inward, appending each to the
 * caller's list, which is also returned. Wrappers are unwrapped through their callback property,
 * other types through the first declared Window.Callback field in their class hierarchy.
 */
package com.cyvazo.sdk.commmon.utils

import android.app.Activity
import android.app.AlertDialog
import android.view.Window
import com.cyvazo.sdk.common.utils.extensions.get
import com.cyvazo.sdk.common.utils.extensions.plusAssign
import com.cyvazo.sdk.common.utils.window.WindowCallbackWrapper
import java.lang.reflect.Field

fun Window.Callback.findCallbackField(): Field? {
    var clazz: Class<*>? = javaClass
    // Stops before Any; only fields declared exactly as Window.Callback match, and the first found
    // wins.
    while (clazz != null && clazz != Any::class.java) {
        clazz.declaredFields.forEach { field ->
            if (field.type == Window.Callback::class.java) {
                return field
            }
        }
        clazz = clazz.superclass
    }

    return null
}

fun Window.Callback.collectCallbacks(result: ArrayList<Window.Callback>): List<Window.Callback> {
    var callback: Window.Callback? = this

    while (callback != null) {
        result += callback

        // An Activity or AlertDialog ends the chain after being added.
        if (callback is Activity || callback is AlertDialog) {
            break
        }

        callback = if (callback is WindowCallbackWrapper) {
            callback.callback
        } else {
            val field = callback.findCallbackField()
            if (field == null) {
                break
            } else {
                callback.get(field) as Window.Callback?
            }
        }
    }

    return result
}
