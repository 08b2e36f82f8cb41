/*
 * Packs several unrelated roles into one object: a lazily loaded codec list, a notifier that
 * forwards UI events to a WallpaperService, a key press/release tracker, a bounded object pool, a
 * growable long list, an upload section parser and a length-prefixed integer reader. The
 * constructor chosen sets tag and fills data and count for one role. Callers must then use only
 * that role's methods, because each method casts data to the type it expects and throws
 * ClassCastException otherwise. Only the key tracking methods lock on the instance.
 */
package app.core

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Bundle
import app.codec.CodecList
import app.extractor.ExtractorInput2
import app.util.KeyCodeNames
import app.layout.StreamSource
import app.ui.ControlListener
import app.ui.DiagnosticArchive
import app.ui.DiagnosticLog2
import app.ui.FileTransferPage
import app.ui.MediaImportDialog
import app.ui.ReceiveUpdateTask
import app.ui.StampedText
import app.ui.StreamParser
import app.ui.TagKeys
import app.ui.TimedStopCondition
import app.ui.WallpaperUploadController
import home.quiet.tv.WallpaperService
import java.io.BufferedInputStream
import java.io.IOException
import java.util.Arrays
import java.util.LinkedHashMap

/** Shared holder whose meaning of [data] and [count] depends on [tag]. */
class WallpaperState : CodecList, StreamParser, ControlListener {

    /**
     * Role payload: a codec array, service, map, pool array, long array, scratch buffer or upload
     * target, depending on the constructor used.
     */
    @JvmField var data: Any? = null
    @JvmField var tag: Int = 0
    /**
     * Meaning depends on role: the MediaCodecList kind, the first argument to sendToClient, the
     * eviction tally, the pool occupancy, the list length or the bytes consumed by readVarint.
     */
    @JvmField var count: Int = 0

    constructor(count: Int, tag: Int, data: Any?) {
        this.tag = tag
        this.data = data
        this.count = count
    }

    /**
     * marker only selects this overload and is never stored; an unlisted tag falls back to tag 0
     * with a 32-slot long list.
     */
    constructor(tag: Int, marker: Byte) {
        this.tag = tag
        when (tag) {
            5 -> count = 0
            7 -> data = LinkedHashMap<String, StampedText>()
            10 -> data = ByteBuffer2(8)
            12 -> {}
            else -> {
                // same state as a growable long list of capacity 32
                this.tag = 0
                data = LongArray(32)
            }
        }
    }

    /**
     * Tag 11 makes a pool with size slots and rejects size of zero or less; any other tag makes a
     * long list with initial capacity size.
     */
    constructor(size: Int, tag: Int) {
        this.tag = tag
        data = when (tag) {
            11 -> {
                require(size > 0) {
                    "The max pool size must be > 0" }
                arrayOfNulls<Any>(size)
            }
            else -> LongArray(size)
        }
    }

    constructor(kind: Int, value: Array<StreamSource>) {
        tag = 2
        count = kind
        data = value
    }

    constructor(first: Boolean, second: Boolean, third: Boolean) {
        tag = 1
        // count becomes 1 if any flag is set, so (false, true, false) gives 1 and all false gives
        // 0.
        count = if (!first && !second && !third) 0 else 1
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun isSupported(feature: String, mimeType: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean {
        return capabilities.isFeatureSupported(feature)
    }

    override fun isRequired(
        feature: String,
        capabilities: MediaCodecInfo.CodecCapabilities
    ): Boolean {
        return capabilities.isFeatureRequired(feature)
    }

    /**
     * On first use count is passed as the MediaCodecList kind, and the result is cached in data
     * for later calls.
     */
    override fun getCodecCount(): Int {
        if (data == null) {
            data = MediaCodecList(
                count
            ).codecInfos
        }
        return (data as Array<MediaCodecInfo>).size
    }

    /**
     * Loads the same cache; index is not checked here, so an out-of-range value throws from the
     * array access.
     */
    override fun getCodecInfo(index: Int): MediaCodecInfo {
        if (data == null) {
            data = MediaCodecList(
                count
            ).codecInfos
        }
        return (data as Array<MediaCodecInfo>)[index]
    }

    override fun onShow() {
        (data as WallpaperService).sendToClient(count, 19, 0, null)
    }

    override fun onHide() {
    }

    /**
     * The boolean is sent as 1 or 0 in the third argument, with message code 18.
     */
    override fun onVisibilityChanged(visibility: Boolean) {
        (data as WallpaperService).sendToClient(
            count,
            18,
            if (visibility) 1 else 0,
            null
        )
    }

    /**
     * Sends the dimensions in a Bundle rather than the int argument, with message code 13.
     */
    override fun onProgress(pixelRatio: Float, width: Int, height: Int) {
        val bundle = Bundle()
        bundle.putInt("width", width)
        bundle.putInt("height", height)
        bundle.putFloat("pixelRatio", pixelRatio)
        (data as WallpaperService).sendToClient(count, 13, 0, bundle)
    }

    override fun setVisibility(visibility: Int) {
        // The raw visibility is mapped through KeyCodeNames.ordinal before it is sent with code
        // 14.
        val translated = KeyCodeNames.ordinal(visibility)
        (data as WallpaperService).sendToClient(
            count,
            14, translated, null)
    }

    override fun hide() {
        (data as WallpaperService).sendToClient(
            count,
            12,
            0,
            null
        )
    }

    fun clearHistory() {
        // Clears the map and the eviction tally under one lock, so describeState never sees one
        // reset without the other.
        synchronized(this) {
            (data as LinkedHashMap<*, *>).clear()
            count = 0
        }
    }

    /** Classifies one key transition against the down events still being tracked. */
    fun classifySequence(
        deviceId: String,
        keyCode: Int,
        scanCode: Int,
        action: Int,
        repeatCount: Int,
        eventTimeMs: Long,
        focusLabel: String): String {
        synchronized(this) {
            // Including device and scan code keeps the same key code on two devices as separate
            // entries.
            val key = "$deviceId:$keyCode:$scanCode"
            val down = (data as LinkedHashMap<String, StampedText>).get(key)
            // Action 0 is a press and 1 a release; any other action returns sequence=other and
            // leaves the map alone. On release the entry is removed and the hold is derived from
            // it: down at 1000 and up at 1250 gives observedHoldMs=250, while a missing entry or
            // an earlier up time gives unknown.
            return if (action == 0) {
                val sequence =
                    if (repeatCount > 0) {
                        if (down == null) "repeat_without_observed_down" else "repeat"
                    } else {
                        if (down == null) "down" else "down_before_observed_up"
                    }
                // Only a first press records an entry, so repeats keep the original timestamp and
                // the hold is measured from the first press.
                if (repeatCount == 0) {
                    // Eviction happens only when a new key would grow the map past 64. Re-putting
                    // an existing key replaces its value but keeps its insertion position.
                    if (down == null && (data as LinkedHashMap<*, *>).size >= MAX_ENTRIES) {
                        // evict the oldest tracked down event
                        val iterator = (data as LinkedHashMap<String, StampedText>).keys.iterator()
                        iterator.next()
                        iterator.remove()
                        // Counts evicted entries, which describeState reports as trackingEvicted.
                        count += 1
                    }
                    (data as LinkedHashMap<String, StampedText>)[key] = StampedText(
                        focusLabel,
                        eventTimeMs)
                }
                "sequence=$sequence"
            } else if (action == 1) {
                (data as LinkedHashMap<String, StampedText>).remove(key)
                "sequence=" + (if (down == null) "up_without_observed_down" else "up") +
                        " observedHoldMs=" + (if (down != null && eventTimeMs >= down.time) eventTimeMs - down.time else "unknown") +
                        " downFocus=${down?.text ?: "unknown"} upFocus=$focusLabel"
            } else "sequence=other"
        }
    }

    fun onFileReceived(archive: DiagnosticArchive) {
        DiagnosticLog2.logInfo("file_transfer.received", "bytes=${archive.bytes}")
        val page = data as FileTransferPage
        // The update task is posted to the page's main handler, so it runs on that handler's
        // thread and not the caller's.
        page.mainHandler.post(ReceiveUpdateTask(this, count, 0))
    }

    fun release(obj: Any) {
        val items = (data as Array<Any?>)
        // Identity check over the occupied slots only; releasing the same object twice throws.
        for (i in 0 until count) {
            if (items[i] === obj) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        // When the pool is full, the object is dropped without error.
        if (count < items.size) {
            items[count] = obj
            count += 1
        }
    }

    /** Takes the most recently released instance from the pool, or null when it is empty. */
    fun acquire(): Any? {
        val items = (data as Array<Any?>)
        if (count > 0) {
            // LIFO: the slot is decremented and then nulled, so the pool no longer holds a
            // reference to the returned item.
            count--
            val item = items[count] as Any
            items[count] = null
            return item
        } else return null
    }

    fun valueAt(index: Int): Long {
        // Bounds come from count, not capacity: with capacity 32 and three values, index 3 throws.
        if (index < 0 || index >= count) {
            throw IndexOutOfBoundsException(TagKeys.labeled(index, "Invalid index ", ", size is ").append(count).toString())
        }
        return (data as LongArray)[index]
    }

    @Throws(IOException::class)
    override fun parseSection(
        stream: BufferedInputStream,
        length: Long,
        name: String,
        params: String?,
        session: TimedStopCondition
    ): String? {
        // Tag 4 goes to MediaImportDialog; any other tag goes to WallpaperUploadController at
        // offset 0. Both pass false, which readPayload sets to true.
        when (tag) {
            4 -> {
                return MediaImportDialog.receiveUpload((data as MediaImportDialog), stream, length,
                    name, false, session, count)
            }
            else-> return (data as WallpaperUploadController).performUpload(
                count,0L,stream, length,name, false,session)
        }
    }

    fun push(value: Long) {
        // Doubles when full, for example 32 slots become 64 on the 33rd push.
        if (count == (data as LongArray).size) {
            data = Arrays.copyOf(data as LongArray, count * 2)
        }
        (data as LongArray)[count++] = value
    }

    fun pushAll(values: LongArray) {
        val newSize = count + values.size
        if (newSize > (data as LongArray).size) {
            // Grows to the larger of double capacity and the needed size: capacity 32 with count
            // 30 plus 40 values gives max(64, 70) = 70.
            data = Arrays.copyOf(data as LongArray, Math.max((data as LongArray).size * 2, newSize))
        }
        System.arraycopy(values, 0, data as LongArray, count, values.size)
        count = newSize
    }

    @Throws(IOException::class)
    override fun readPayload(
        stream: BufferedInputStream,
        length: Long,
        name: String,
        session: TimedStopCondition,
        offset: Long
    ): String {
        // Same routing as parseSection, but with the flag set to true and the caller's offset for
        // the controller.
        when (tag) {
            4 -> {
                return MediaImportDialog.receiveUpload((data as MediaImportDialog),
                    stream, length, name, true, session, count)
            }
            else-> return (data as WallpaperUploadController).performUpload(count,offset,stream, length,name,
                true, session)
        }
    }

    fun describeState(): String {
        synchronized(this) {
            // Reports the map size and the eviction tally. The evidence text states that an
            // unmatched press is not proof of a stuck key.
            return "unmatchedDownInWindow=${(data as LinkedHashMap<*, *>).size} trackingEvicted=$count evidence=window_boundary_or_missing_callback_not_proof_of_stuck_key"
        }
    }

    /**
     * Reads a length-prefixed unsigned integer: the leading one bit of the first byte
     * gives the number of bytes that follow. Returns Long.MIN_VALUE for a zero first byte.
     */
    fun readVarint(input: ExtractorInput2): Long {
        val scratch = (data as ByteBuffer2)
        // The first byte both says how many bytes follow and carries the top value bits.
        input.readFully(scratch.bytes, 0, 1, false)
        val result = scratch.bytes[0].toInt() and 0xFF
        if (result == 0) {
            return Long.MIN_VALUE
        }
        // Each zero bit scanned from the top adds one trailing byte: 0x40 stops at marker 64, so
        // one byte follows.
        var marker = 128
        var bytesToRead = 0
        while (result and marker == 0) {
            marker = marker shr 1
            bytesToRead += 1
        }
        // Clears the marker bit so only the value bits remain: 0x40 leaves 0, and 0x81 leaves 1
        // with no trailing bytes.
        var value = (result and marker.inv()).toLong()
        input.readFully(scratch.bytes, 1, bytesToRead, false)
        for (tailIndex in 0 until bytesToRead) {
            // Trailing bytes are big-endian: value 0 followed by byte 0x05 gives 5.
            value = (scratch.bytes[tailIndex + 1].toInt() and 0xFF).toLong() + (value shl 8)
        }
        // Adds the first byte plus the trailing bytes, so 0x40 0x05 adds 2.
        count += bytesToRead + 1
        return value
    }

    companion object {
        /**
         * Maximum number of unmatched presses tracked at once before the oldest is evicted.
         */
        private const val MAX_ENTRIES = 64
    }
}
