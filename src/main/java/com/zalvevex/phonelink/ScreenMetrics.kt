package com.zalvevex.phonelink

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import com.zalvevex.phonelink.core.DisplayInfo

/** Convenience metrics for the service layer (which runs on the default display). */
object ScreenMetrics {
    data class Size(val width: Int, val height: Int)

    /** The full display bounds - never the usable or scaled size. */
    fun real(context: Context): Size {
        val info = displayInfo(context)
        return Size(info.width, info.height)
    }

    /** The full display bounds, density and rotation in degrees, read from current metrics. */
    fun displayInfo(context: Context): DisplayInfo {
        val d = context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        d.getRealMetrics(dm)
        return DisplayInfo(
            dm.widthPixels,
            dm.heightPixels,
            dm.densityDpi,
            d.rotation * 90
        )
    }
}
