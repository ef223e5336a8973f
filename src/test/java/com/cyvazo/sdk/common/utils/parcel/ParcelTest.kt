/*
 * Checks that Parcel reads back, in write order, every kind of value it writes, and how its byte
 * buffer grows. Writes chain by returning the Parcel, and reset() brings reading back to the first
 * written value. Nullable values, objects and lists are read with matching calls in the same order
 * they were written.
 */
package com.cyvazo.sdk.common.utils.parcel

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ParcelTest {
    private enum class Shape { CIRCLE, SQUARE }

    private data class Point(val x: Int, val label: String?)

    @Test
    fun whatIsWrittenReadsBackInTheSameOrder() {
        /**
         * Starting at 4 bytes forces the buffer to grow many times during the writes below.
         */
        val parcel = Parcel(4)
        parcel.writeInt(-123456).writeLong(Long.MIN_VALUE + 5).writeBoolean(true).writeFloat(-1.5f).writeChar('é')
        parcel.writeEnum(Shape.SQUARE)
        parcel.writeIntArray(intArrayOf(1, -2, Int.MAX_VALUE))
        parcel.writeNullableBoolean(null).writeNullableBoolean(false)
            .writeNullableInt(null).writeNullableInt(-7)
            .writeNullableFloat(null).writeNullableFloat(2.25f)
            .writeNullableLong(null).writeNullableLong(-1L)
        parcel.writeNullableEnum<Shape>(null)
        parcel.writeNullableEnum(Shape.CIRCLE)
        parcel.writeNullableString(null).writeNullableString("").writeNullableString("ß→x")
        /**
         * The reader must mirror the writer, x and then label, or the values read back do not line
         * up.
         */
        val write: Point.() -> Unit = { parcel.writeInt(x).writeNullableString(label) }
        val read = { Point(parcel.readInt(), parcel.readNullableString()) }
        /**
         * Null and non-null objects and lists are written one after the other, which shows that a
         * null does not shift what follows it.
         */
        parcel.writeNullableObject(null, write).writeNullableObject(Point(3, null), write)
        parcel.writeNullableList(null, write).writeNullableList(listOf(Point(1, "a"), Point(2, "b")), write)

        parcel.reset()
        assertEquals(-123456, parcel.readInt())
        assertEquals(Long.MIN_VALUE + 5, parcel.readLong())
        assertEquals(true, parcel.readBoolean())
        /**
         * -1.5 is exactly representable as a float, so a delta of 0 is used.
         */
        assertEquals(-1.5f, parcel.readFloat(), 0f)
        assertEquals('é', parcel.readChar())
        assertEquals(Shape.SQUARE, parcel.readEnum<Shape>())
        assertArrayEquals(intArrayOf(1, -2, Int.MAX_VALUE), parcel.readIntArray())
        assertEquals(listOf(null, false), listOf(parcel.readNullableBoolean(), parcel.readNullableBoolean()))
        assertEquals(listOf(null, -7), listOf(parcel.readNullableInt(), parcel.readNullableInt()))
        assertEquals(listOf(null, 2.25f), listOf(parcel.readNullableFloat(), parcel.readNullableFloat()))
        assertEquals(listOf(null, -1L), listOf(parcel.readNullableLong(), parcel.readNullableLong()))
        assertEquals(listOf(null, Shape.CIRCLE), listOf(parcel.readNullableEnum<Shape>(), parcel.readNullableEnum<Shape>()))
        /**
         * List(3) calls the reader for indices 0, 1 and 2 in order, which matches the write order.
         */
        assertEquals(listOf(null, "", "ß→x"), List(3) { parcel.readNullableString() })
        assertEquals(listOf(null, Point(3, null)), List(2) { parcel.readNullableObject(read) })
        assertEquals(listOf(null, listOf(Point(1, "a"), Point(2, "b"))), List(2) { parcel.readNullableList(read) })
    }

    @Test
    fun theBufferGrowsWhenAWriteDoesNotFitAndOnlyWrittenBytesAreReturned() {
        val parcel = Parcel(10)
        // The two ints fill 8 of the 10 bytes, so the size does not change.
        parcel.writeInt(0x01020304).writeInt(0)
        assertEquals(10, parcel.buffer.size)
        parcel.writeLong(0x0102030405060708)
        // The 8-byte long does not fit in the 2 bytes left, so the buffer grows to 23: the old 10,
        // 5 more, and the 8 the write needs.
        assertEquals(10 + 5 + 8, parcel.buffer.size)

        // toByteArray returns only the 16 written bytes, not all 23 of the buffer; the int
        // 0x01020304 appears lowest byte first.
        assertArrayEquals(
            byteArrayOf(4, 3, 2, 1, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8),
            parcel.toByteArray()
        )
    }
}
