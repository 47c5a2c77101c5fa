/*
 * Every torch mode goes through setTorch, which stores the process-wide flag at once and posts the
 * real switch and a StateChanged event to the main looper. Strobe and Morse run on one background
 * thread at a time that alternates setTorch with Thread.sleep, and stopPattern interrupts and
 * joins it. newInstance runs handleCameraSetup first: without a camera object the posted switch
 * changes nothing but still posts StateChanged. The on/off flag lives in the companion, so all
 * instances share it and it outlives them.
 */
package com.talreria.flashlight

import android.content.Context
import android.hardware.Camera
import android.os.Build
import android.os.Handler

/**
 * Drives the torch for the dashboard: steady light, stroboscope and Morse code. From API 23 it
 * goes through MarshmallowCamera, below through the legacy Camera. Strobe and Morse run on a
 * background thread; every change is posted on the bus as Events.StateChanged.
 */
class MyCameraImpl private constructor(val context: Context) {
    private val bus = BusProvider.instance
    private val mainHandler = Handler(context.mainLooper)
    private var marshmallowCamera: MarshmallowCamera? = null
    private var camera: Camera? = null
    private var patternThread: Thread? = null
    private var isStroboscopeRunning = false
    /**
     * Volatile because the strobe thread reads it on every cycle. A change applies from the next
     * flash call, so going from 250 to 30 lets the current 500 ms cycle finish before 60 ms cycles
     * start.
     */
    @Volatile
    private var stroboFrequency = 250L

    companion object {
        /**
         * Dot length in milliseconds; a dash is three dots. "... --- ..." takes 4.5 s.
         */
        private const val MORSE_UNIT = 150L

        /**
         * Whether the torch is on, for the whole process.
         */
        @Volatile
        private var isFlashlightOn = false

        fun newInstance(context: Context) = MyCameraImpl(context).apply { handleCameraSetup() }

        fun setFlashlightOn(on: Boolean) {
            isFlashlightOn = on
        }
    }

    fun handleCameraSetup() {
        // Only one of marshmallowCamera and camera is ever created, chosen by API level; the other
        // stays null, and setTorch skips it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (marshmallowCamera == null) marshmallowCamera = MarshmallowCamera(context)
        } else if (camera == null) {
            try {
                camera = Camera.open()
            } catch (e: Exception) {
                // camera stays null here, so later switches do nothing except post StateChanged.
                mainHandler.post { bus.post(Events.CameraUnavailable()) }
            }
        }
    }

    fun enableFlashlight() = setTorch(true)

    private fun disableFlashlight() = setTorch(false)

    /**
     * Records the state at once and switches the torch on the main thread, after the caller's
     * work: the dashboard's TorchCallback then sees the images that this tap set.
     */
    private fun setTorch(enable: Boolean) {
        // Written on the calling thread before the post runs, so stopFlash sees the on state even
        // while the switch is still queued.
        isFlashlightOn = enable
        mainHandler.post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                marshmallowCamera?.toggleMarshmallowFlashlight(bus, enable)
            } else {
                camera?.apply {
                    try {
                        // Camera.Parameters takes effect only when written back through the
                        // parameters setter, hence the read, change and write.
                        val params = parameters
                        params.flashMode = if (enable) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                        parameters = params
                        if (enable) startPreview() else stopPreview()
                    } catch (e: Exception) {
                        bus.post(Events.CameraUnavailable())
                    }
                }
            }
            // Posted whether or not the switch succeeded, and even when no camera object exists.
            bus.post(Events.StateChanged(enable))
        }
    }

    fun stopFlash() {
        // The pattern thread is joined before the disable, so no switch it queued can come after
        // the off below.
        stopPattern()
        isStroboscopeRunning = false
        if (isFlashlightOn) disableFlashlight()
    }

    fun setStroboFrequency(frequency: Long) {
        stroboFrequency = frequency
    }

    fun getStroboFrequency(): Long = stroboFrequency

    fun setStroboscopeRunning(running: Boolean) {
        isStroboscopeRunning = running
    }

    fun toggleStroboscope() {
        if (isStroboscopeRunning) {
            stopFlash()
        } else {
            isStroboscopeRunning = true
            startPattern {
                // Runs until an interrupt arrives inside a sleep. Each cycle lasts twice the
                // frequency, so 250 gives two flashes a second.
                while (true) {
                    flash(stroboFrequency, stroboFrequency)
                }
            }
        }
    }

    fun morseToFlash(code: String) {
        startPattern {
            // Characters other than dot, dash and space are skipped. For example, "-." is 450 on,
            // 150 off, 150 on and 150 off, which is 900 ms.
            for (symbol in code) {
                when (symbol) {
                    '.' -> flash(MORSE_UNIT, MORSE_UNIT)
                    '-' -> flash(3 * MORSE_UNIT, MORSE_UNIT)
                    ' ' -> Thread.sleep(3 * MORSE_UNIT)
                }
            }
        }
    }

    private fun flash(onMillis: Long, offMillis: Long) {
        enableFlashlight()
        // An interrupt during this sleep skips the disable below and leaves the flag on; stopFlash
        // still switches off, because it checks the flag.
        Thread.sleep(onMillis)
        disableFlashlight()
        Thread.sleep(offMillis)
    }

    /**
     * Runs a flash pattern on its own thread; stopFlash interrupts it.
     */
    private fun startPattern(pattern: () -> Unit) {
        stopPattern()
        patternThread = Thread {
            try {
                // InterruptedException thrown from a sleep is the normal way a pattern ends.
                pattern()
            } catch (e: InterruptedException) {
                // stopped
            }
        }.apply { start() }
    }

    /**
     * Waits for the thread to end, so no switch it asks for comes after this returns.
     */
    private fun stopPattern() {
        patternThread?.run {
            interrupt()
            join()
        }
        patternThread = null
    }

    fun releaseCamera() {
        stopFlash()
        // Only the legacy camera is released; since the field is nulled, handleCameraSetup can
        // open it again.
        camera?.release()
        camera = null
    }
}
