package com.zalvevex

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** What the job tests read off a screen, and a wait that lets the main looper and background work run. */
object Screens {
    fun views(a: Activity): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    fun texts(a: Activity): List<String> = views(a).mapNotNull { (it as? TextView)?.text?.toString() }

    fun await(what: String, tries: Int = 300, done: () -> Boolean) {
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }
}
