/*
 * Checks the two ways WindowCallbackAccessor reaches a view's window callback, and how
 * collectCallbacks follows a chain of callbacks that each hold the next one in a field.
 * WindowAccessor works from a real activity's decor view, while CallbackFieldAccessor reads
 * mCallback on the instance that encloses an inner-class view. collectCallbacks starts at one
 * callback and adds each callback reached through findCallbackField, stopping when a callback
 * holds none or holds null.
 */
package com.cyvazo.sdk.commmon.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import com.cyvazo.sdk.common.utils.window.WindowCallbackWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WindowCallbackTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A callback that holds no other, equal only to itself. */
    private val inert = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(Window.Callback::class.java)
    ) { proxy, method, args -> if (method.name == "equals") proxy === args[0] else null } as Window.Callback

    /** Its superclass's delegate is a Window.Callback field too, searched only after `next`. */
    open class Forwarding(base: Window.Callback) : Window.Callback by base

    /**
     * next is declared in this class, so the field search finds it before the delegate field of
     * Forwarding.
     */
    class Holder(@JvmField var next: Window.Callback?, base: Window.Callback) : Forwarding(base)

    /** Stands where a window's root view is an inner class of the window, which has mCallback. */
    class FakeWindow(@JvmField var mCallback: Window.Callback?) {
        inner class Root(context: Context) : View(context)
    }

    class Plain {
        inner class Root(context: Context) : View(context)
    }

    @Test
    fun windowAccessorGetsAndSetsTheCallbackOfTheDecorViewsWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val accessor = WindowCallbackAccessor.WindowAccessor(activity.window.decorView)
        // An activity is its own window's callback, so the accessor hands back the activity
        // itself.
        assertSame(activity, accessor.getCallback())

        val wrapper = WindowCallbackWrapper(activity)
        accessor.setCallback(wrapper)
        assertSame(wrapper, activity.window.callback)
    }

    @Test
    fun callbackFieldAccessorGoesThroughTheEnclosingInstance() {
        val window = FakeWindow(inert)
        // Root is an inner class, so mCallback is read from and written to its enclosing
        // FakeWindow.
        val accessor = WindowCallbackAccessor.CallbackFieldAccessor(window.Root(context))
        assertSame(inert, accessor.getCallback())
        accessor.setCallback(null)
        assertNull(window.mCallback)

        val withoutField = WindowCallbackAccessor.CallbackFieldAccessor(Plain().Root(context))
        // When the enclosing Plain has no mCallback, the getter gives null and the setter does
        // nothing, without throwing.
        assertNull(withoutField.getCallback())
        withoutField.setCallback(inert)

        // A View that is not an inner class has no enclosing instance, so building the accessor
        // throws.
        assertThrows(Exception::class.java) { WindowCallbackAccessor.CallbackFieldAccessor(View(context)) }
    }

    @Test
    fun collectCallbacksWalksWrappersAndHeldCallbacksToTheActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wrapper = WindowCallbackWrapper(activity)
        val holder = Holder(wrapper, inert)
        assertEquals("next", holder.findCallbackField()!!.name)
        // The walk goes from the holder to its next field, then to the wrapper's callback, then to
        // the activity, which holds no further callback, and lists them in that order.
        assertEquals(listOf(holder, wrapper, activity), holder.collectCallbacks(ArrayList()))
    }

    @Test
    fun collectCallbacksStopsWhereNoOtherCallbackIsHeld() {
        // No callback field is found on the proxy, so a walk from a wrapper around it ends at the
        // proxy.
        assertNull(inert.findCallbackField())
        val wrapper = WindowCallbackWrapper(inert)
        assertEquals(listOf(wrapper, inert), wrapper.collectCallbacks(ArrayList()))

        val holder = Holder(null, inert)
        // A null next ends the walk at the holder; the search does not fall back to the inherited
        // delegate, although that delegate is a callback.
        assertEquals(listOf<Window.Callback>(holder), holder.collectCallbacks(ArrayList()))
    }
}
