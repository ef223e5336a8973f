/*
 * Checks how Settings stores values by id, what its getters return before and after a value is
 * set, and how it merges another Settings, as well as the message of StreamResetException.
 */
package app.http2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class Http2Test {

    @Test
    fun settingsStoreAndMarkOnlyIdsInRange() {
        val settings = Settings()
        // A value of 0 still marks id 3 as set. Ids -1 and SETTINGS_COUNT fall outside the range
        // and are dropped, which leaves a size of 2.
        settings[3] = 0
        settings[9] = 7
        settings[-1] = 1
        settings[Settings.SETTINGS_COUNT] = 1

        assertEquals(2, settings.size())
        assertTrue(settings.isSet(3))
        assertFalse(settings.isSet(2))
        assertEquals(7, settings.valueAt(9))

        // clear() removes both the marks and the values, so valueAt reads 0 again.
        settings.clear()
        assertEquals(0, settings.size())
        assertFalse(settings.isSet(9))
        assertEquals(0, settings.valueAt(9))
    }

    @Test
    fun gettersGiveTheirDefaultUntilSet() {
        val settings = Settings()
        // While unset, the header table size reads -1, the two getters that take an argument
        // return that argument, and the initial window size reads 65535.
        assertEquals(-1, settings.getHeaderTableSize())
        assertEquals(100, settings.getMaxConcurrentStreams(100))
        assertEquals(16384, settings.getMaxFrameSize(16384))
        assertEquals(65535, settings.getInitialWindowSize())

        // Ids 1, 4, 5 and 7 back those four getters, in the same order.
        settings[1] = 4096
        settings[4] = 10
        settings[5] = 32768
        settings[7] = 1000
        assertEquals(4096, settings.getHeaderTableSize())
        assertEquals(10, settings.getMaxConcurrentStreams(100))
        assertEquals(32768, settings.getMaxFrameSize(16384))
        assertEquals(1000, settings.getInitialWindowSize())
    }

    @Test
    fun mergeCopiesOnlyTheSettingsSetInTheOther() {
        // set() returns the Settings, so calls can be chained.
        val settings = Settings().set(1, 4096).set(4, 10)
        // Id 4 is overwritten with 20 and id 7 is added even though its value is 0. Id 1, which is
        // unset in the other Settings, keeps 4096.
        settings.merge(Settings().set(4, 20).set(7, 0))

        assertEquals(3, settings.size())
        assertEquals(4096, settings.valueAt(1))
        assertEquals(20, settings.valueAt(4))
        assertEquals(0, settings.getInitialWindowSize())
    }

    @Test
    fun streamResetExceptionCarriesItsCode() {
        val exception = StreamResetException(ErrorCode.CANCEL)
        assertSame(ErrorCode.CANCEL, exception.errorCode)
        assertEquals("stream was reset: CANCEL", exception.message)
    }
}
