/*
 * Encodes primitives, strings, enums, lists and nullable values into a growable byte array and
 * decodes them from one shared cursor. Each read and write advances the same position, so data
 * must be read back with the matching methods in the order it was written, after reset or from a
 * Parcel built on the written bytes. Nullable values carry either a flag byte before the value or
 * -1 in place of a count or ordinal.
 */
package com.cyvazo.sdk.common.utils.parcel

internal class Parcel(internal var buffer: ByteArray) {

    constructor(size: Int) : this(ByteArray(size))

    private var position = 0

    /**
     * Ensures that size of buffer can contain *additional* bytes plus current position.
     *
     * If necessary, the internal buffer grows to its size plus half of its size plus [additional] bytes.
     */
    private fun ensureCapacity(additional: Int) {
        // Grows even when the write would exactly fill the array: size 8, position 4, additional 4
        // gives a new size of 8 + 4 + 4 = 16. Only bytes before position are copied.
        if (position + additional >= buffer.size) {
            val newBuffer = ByteArray(buffer.size + buffer.size / 2 + additional)
            System.arraycopy(buffer, 0, newBuffer, 0, position)
            buffer = newBuffer
        }
    }

    /**
     * Rewinds the current position in the buffer to the beginning, so it can be used again.
     */
    fun reset() {
        // Bytes are kept, so written data can be read back after this.
        position = 0
    }

    /**
     * Returns used part of the buffer, without reset.
     */
    fun toByteArray(): ByteArray {
        val result = ByteArray(position)
        System.arraycopy(buffer, 0, result, 0, position)
        return result
    }

    fun writeInt(i: Int): Parcel {
        ensureCapacity(4)
        // Little-endian: 0x01020304 is stored as 04 03 02 01.
        buffer[position++] = i.toByte()
        buffer[position++] = (i shr 8).toByte()
        buffer[position++] = (i shr 16).toByte()
        buffer[position++] = (i shr 24).toByte()
        return this
    }

    fun readInt(): Int {
        return buffer[position++].toInt() and 0xff or
            (buffer[position++].toInt() and 0xff shl 8) or
            (buffer[position++].toInt() and 0xff shl 16) or
            (buffer[position++].toInt() and 0xff shl 24)
    }

    fun writeLong(l: Long): Parcel {
        ensureCapacity(8)
        var tempL = l
        for (i in 0..7) {
            // Big-endian, the opposite order to writeInt: 1L is stored as seven zero bytes then
            // 01, which readLong expects.
            buffer[position + 7 - i] = (tempL and 0xFF).toByte()
            tempL = tempL shr 8
        }
        position += 8
        return this
    }

    fun readLong(): Long {
        var result = 0L
        for (i in 0..7) {
            result = result shl 8
            result += buffer[position++].toLong() and 0xFF
        }
        return result
    }

    fun writeBoolean(bool: Boolean): Parcel {
        ensureCapacity(1)
        buffer[position++] = if (bool) 0x1 else 0x0
        return this
    }

    fun readBoolean(): Boolean {
        return buffer[position++].toInt() != 0x0
    }

    fun writeFloat(f: Float): Parcel = writeInt(f.toBits())

    fun readFloat(): Float = Float.fromBits(readInt())

    /**
     * Each UTF-16 char takes four bytes.
     */
    fun writeChar(c: Char): Parcel = writeInt(c.code)

    fun readChar(): Char = readInt().toChar()

    inline fun <reified T : Enum<T>> writeEnum(value: T) {
        writeInt(value.ordinal)
    }

    /**
     * Stored by ordinal, so reordering or inserting constants changes what older bytes decode to.
     */
    inline fun <reified T : Enum<T>> readEnum(): T = enumValues<T>()[readInt()]

    fun writeIntArray(value: IntArray) {
        // Reserves the count and all elements at once so the per-element writes do not grow the
        // buffer repeatedly.
        ensureCapacity((value.size * 4) + 4)

        writeInt(value.size)

        for (int in value) {
            writeInt(int)
        }
    }

    fun readIntArray(): IntArray {
        val size = readInt()

        val intArray = IntArray(size)

        for (i in 0 until size) {
            intArray[i] = readInt()
        }

        return intArray
    }

    fun writeNullableBoolean(boolean: Boolean?): Parcel {
        ensureCapacity(1)
        buffer[position++] = when (boolean) {
            // Null is stored as -1; readNullableBoolean maps any negative byte to null and any
            // positive byte to true.
            null -> -1
            false -> 0x0
            true -> 0x1
        }
        return this
    }

    fun readNullableBoolean(): Boolean? {
        val byte = buffer[position++]
        return when {
            byte < 0 -> null
            byte == 0x0.toByte() -> false
            else -> true
        }
    }

    fun writeNullableInt(integer: Int?): Parcel {
        // A flag byte precedes the value: 5 becomes 01 05 00 00 00, and null the single byte 00.
        if (integer != null) {
            writeNullableBoolean(true)
            writeInt(integer)
        } else {
            writeNullableBoolean(false)
        }
        return this
    }

    fun readNullableInt(): Int? {
        val hasValue = readNullableBoolean() ?: false
        return if (hasValue) readInt() else null
    }

    fun writeNullableFloat(float: Float?): Parcel = writeNullableInt(float?.toBits())

    fun readNullableFloat(): Float? = readNullableInt()?.let { Float.fromBits(it) }

    fun writeNullableLong(long: Long?): Parcel {
        if (long != null) {
            writeNullableBoolean(true)
            writeLong(long)
        } else {
            writeNullableBoolean(false)
        }
        return this
    }

    fun readNullableLong(): Long? {
        val hasValue = readNullableBoolean() ?: false
        return if (hasValue) readLong() else null
    }

    inline fun <reified T : Enum<T>> writeNullableEnum(enum: T?) {
        // No flag byte here: null costs four bytes holding -1.
        writeInt(enum?.ordinal ?: -1)
    }

    inline fun <reified T : Enum<T>> readNullableEnum(): T? {
        val ordinal = readInt()
        return if (ordinal == -1) null else enumValues<T>()[ordinal]
    }

    fun writeNullableString(string: String?): Parcel {
        if (string != null) {
            // Length counts chars: "hi" takes 4 + 2 × 4 = 12 bytes; an empty string keeps length 0
            // and reads back as empty, not null.
            writeInt(string.length)
            for (index in string.indices) {
                writeChar(string[index])
            }
        } else {
            writeInt(-1)
        }
        return this
    }

    fun readNullableString(): String? {
        val length = readInt()
        return if (length < 0) {
            null
        } else {
            val chars = CharArray(length)
            for (index in chars.indices) {
                chars[index] = readChar()
            }
            String(chars)
        }
    }

    /**
     * The mapper gets t as receiver and must write through this Parcel; readNullableObject's
     * mapper must read in the same order.
     */
    fun <T> writeNullableObject(t: T?, mapper: T.() -> Unit): Parcel {
        if (t != null) {
            writeNullableBoolean(true)
            mapper(t)
        } else {
            writeNullableBoolean(false)
        }
        return this
    }

    fun <T> readNullableObject(mapper: () -> T): T? {
        val hasValue = readNullableBoolean() ?: false
        return if (hasValue) mapper() else null
    }

    fun <T> writeNullableList(list: List<T>?, mapper: T.() -> Unit): Parcel {
        if (list != null) {
            // Only the size is written; readNullableList's mapper must consume exactly one element
            // per call.
            writeInt(list.size)
            list.forEach {
                it.mapper()
            }
        } else {
            writeInt(-1)
        }
        return this
    }

    fun <T> readNullableList(mapper: () -> T): List<T>? {
        val size = readInt()
        // Any negative size reads as null; size 0 gives an empty list.
        return if (size >= 0) {
            mutableListOf<T>().apply {
                for (index in 0 until size) {
                    add(mapper())
                }
            }
        } else {
            null
        }
    }
}
