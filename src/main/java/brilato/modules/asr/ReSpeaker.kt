package brilato.modules.asr

import brilato.util.CommonUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.usb4java.Context
import org.usb4java.DeviceHandle
import org.usb4java.LibUsb

/**
 * Reads tuning parameters of a ReSpeaker USB microphone array over USB. Without the device (or
 * without USB access) init logs it once and every parameter's polled value stays null.
 */
class ReSpeaker {

    private val logger = CommonUtils.getLogger(ReSpeaker::class.java)

    private var context: Context? = null

    @Volatile
    private var handle: DeviceHandle? = null

    /** Direction of arrival of the sound, in degrees (0-359) */
    val DOAANGLE = Parameter(21, 0)

    /**
     * A parameter read by a vendor control transfer: the request value says which field of the
     * parameter block (offset) and that it is read as an integer; the reply starts with the value
     * as a little-endian 32-bit integer.
     */
    inner class Parameter(private val id: Int, private val offset: Int) {

        /** The latest value read while polling, or null when none has been read */
        @Volatile
        var polledValue: Int? = null
            private set

        @Volatile
        private var pollingThread: Thread? = null

        fun read(): Int? {
            val device = handle ?: return null
            val buffer = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN)
            val request = (LibUsb.ENDPOINT_IN.toInt() or LibUsb.REQUEST_TYPE_VENDOR.toInt() or LibUsb.RECIPIENT_DEVICE.toInt()).toByte()
            val read = LibUsb.controlTransfer(device, request, 0, (0x80 or offset or 0x40).toShort(), id.toShort(), buffer, TIMEOUT_MS)
            if (read < 4) {
                logger.warn("Could not read ReSpeaker parameter $id: ${LibUsb.errorName(read)}")
                return null
            }
            return buffer.getInt(0)
        }

        /**
         * Reads the value every POLL_INTERVAL_MS on a thread of its own until stopPolling. Does
         * nothing while polling already runs or when there is no device.
         */
        @Synchronized
        fun startPolling() {
            if (pollingThread != null || handle == null) return
            pollingThread = Thread({
                while (pollingThread === Thread.currentThread()) {
                    read()?.let { polledValue = it }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }, "ReSpeakerPolling").apply { isDaemon = true; start() }
        }

        /**
         * Stops polling and waits for a read in progress; the last polled value stays.
         */
        @Synchronized
        fun stopPolling() {
            val thread = pollingThread ?: return
            pollingThread = null
            thread.interrupt()
            thread.join()
        }
    }

    /**
     * Opens the first ReSpeaker found.
     */
    fun init() {
        try {
            val ctx = Context()
            val result = LibUsb.init(ctx)
            if (result != LibUsb.SUCCESS) {
                logger.warn("No USB access, direction of arrival unavailable: ${LibUsb.errorName(result)}")
                return
            }
            context = ctx
            handle = LibUsb.openDeviceWithVidPid(ctx, VENDOR_ID, PRODUCT_ID)
            if (handle == null) logger.warn("No ReSpeaker microphone array found, direction of arrival unavailable")
        } catch (e: LinkageError) {
            // The native part of usb4java could not be loaded on this platform.
            logger.warn("No USB access, direction of arrival unavailable", e)
        }
    }

    fun close() {
        DOAANGLE.stopPolling()
        handle?.let { LibUsb.close(it) }
        handle = null
        context?.let { LibUsb.exit(it) }
        context = null
    }

    companion object {
        const val VENDOR_ID: Short = 0x2886
        const val PRODUCT_ID: Short = 0x0018
        private const val TIMEOUT_MS = 1000L
        private const val POLL_INTERVAL_MS = 100L
    }
}
