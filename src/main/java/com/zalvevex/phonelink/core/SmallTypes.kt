package com.zalvevex.phonelink.core

/** Whether the user let this phone's screen be captured. */
enum class Consent(val wire: String) { NEEDED("needed"), GRANTED("granted"), DENIED("denied") }

/** Encoded video size in pixels. */
data class VideoSize(val width: Int, val height: Int)

/** The display as captured: size, density and rotation in degrees. */
data class DisplayInfo(val width: Int, val height: Int, val densityDpi: Int, val rotation: Int)

/** What the encoder must do after an ingest control. */
enum class EncoderAction { NONE, KEYFRAME, PAUSE, RESUME }

/** Maps points in the video to points on the display. */
data class InputGeometry(val videoWidth: Int, val videoHeight: Int, val displayWidth: Int, val displayHeight: Int)

/** Why the Bluetooth remote can or cannot run. */
enum class HidAvailability(val wire: String) {
    READY("ready"), OFF("off"), BLUETOOTH_OFF("bluetooth_off"), NO_PERMISSION("no_permission"), UNSUPPORTED("unsupported")
}

/** Something that can be called off. */
fun interface Cancellable { fun cancel() }
