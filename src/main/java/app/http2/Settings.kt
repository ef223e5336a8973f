package app.http2

/**
 * Settings describe characteristics of the sending peer, which are used by the receiving peer.
 */
internal class Settings {

    /**
     * Bit i of flags marks whether values[i] holds an assigned value; a zero in values is only
     * meaningful when that bit is set.
     */
    private val values = IntArray(SETTINGS_COUNT)
    private var flags = 0

    /**
     * Returns the number of settings that are set in `[0..SETTINGS_COUNT)`.
     */
    fun size(): Int = Integer.bitCount(flags)

    fun clear() {
        flags = 0
        values.fill(0)
    }

    /** Returns true if a value has been assigned for the setting `id`.  */
    fun isSet(id: Int): Boolean {
        // For example, id 4 gives bit 16, which getMaxConcurrentStreams tests directly.
        val bit = 1 shl id
        return flags and bit != 0
    }

    /** Returns the value for the setting `id`, or 0 if unset.  */
    fun valueAt(id: Int): Int = values[id]

    /** Returns the stored value or -1 if unset.  */
    fun getHeaderTableSize(): Int = if (flags and 2 != 0) values[1] else -1

    /** Returns the stored value or [defaultValue] if unset.  */
    fun getMaxConcurrentStreams(defaultValue: Int): Int =
        if (flags and 16 != 0) values[4] else defaultValue

    /** Returns the stored value or [defaultValue] if unset.  */
    fun getMaxFrameSize(defaultValue: Int): Int =
        if (flags and 32 != 0) values[5] else defaultValue

    /**
     * Returns the stored initial window size or 65535 if unset.
     */
    fun getInitialWindowSize(): Int = if (flags and 128 != 0) values[7] else 0xFFFF

    /** Stores `value` for the setting `id`, unless `id` is out of range.  */
    operator fun set(id: Int, value: Int): Settings {
        // Rejecting ids outside the array also keeps `1 shl id` within the bits that flags uses.
        if (id < 0 || id >= values.size) {
            return this // Discard unknown settings.
        }
        flags = flags or (1 shl id)
        values[id] = value
        return this
    }

    /** Overwrites settings with values from `other`.  */
    fun merge(other: Settings) {
        // Only settings assigned in other overwrite; unset ones leave this instance's values
        // untouched.
        for (i in 0 until SETTINGS_COUNT) {
            if (!other.isSet(i)) continue
            set(i, other.valueAt(i))
        }
    }

    companion object {
        /** Total number of settings.  */
        const val SETTINGS_COUNT = 10
    }
}
