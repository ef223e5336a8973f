package com.cyvazo.sdk.common.utils.extensions

import java.lang.reflect.Field

/**
 * The field of that name declared by the receiver's class or one of its superclasses, made
 * accessible; NoSuchFieldException when none declares it.
 */
private fun Any.findField(name: String): Field {
    var clazz: Class<*>? = javaClass
    while (clazz != null) {
        try {
            return clazz.getDeclaredField(name).apply { isAccessible = true }
        } catch (ex: NoSuchFieldException) {
            clazz = clazz.superclass
        }
    }
    throw NoSuchFieldException(name)
}

@Suppress("UNCHECKED_CAST")
internal operator fun <T> Any.get(name: String): T? = findField(name).get(this) as T?

internal operator fun Any.set(name: String, value: Any?) {
    findField(name).set(this, value)
}

internal fun Any.get(field: Field): Any? {
    field.isAccessible = true
    return field.get(this)
}

internal operator fun <T> MutableCollection<in T>.plusAssign(element: T) {
    add(element)
}
