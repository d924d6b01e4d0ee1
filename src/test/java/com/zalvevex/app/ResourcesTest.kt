/*
 * Reads one resource of each type (string, color, drawable, xml and style) through the application
 * context under HostRunner. It checks that each id in R resolves to the expected value, class or
 * entry name.
 */
package com.zalvevex.app

import android.graphics.drawable.BitmapDrawable
import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.zalvevex.host.HostRunner

/** The aapt-made table answers R.java's numbers for each resource type. */
@RunWith(HostRunner::class)
class ResourcesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun readsEachTypeThroughRJavaNumbers() {
        assertEquals("Zalvevex", ctx.getString(R.string.app_name))
        assertTrue(ctx.getString(R.string.share_a11y_disclosure).contains("Accessibility"))
        // The hex literal is too large for an Int, so Kotlin types it as a Long; toInt() keeps its
        // low 32 bits so it can be compared with the ARGB int that getColor returns.
        assertEquals(0xFF1E5AA8.toInt(), ctx.getColor(R.color.files_primary))
        assertTrue(ctx.getDrawable(R.drawable.ic_stat_link) is BitmapDrawable)
        assertEquals("shortcuts", ctx.resources.getResourceEntryName(R.xml.shortcuts))
        assertEquals("Theme.ZalvevexFiles", ctx.resources.getResourceEntryName(R.style.Theme_ZalvevexFiles))
    }
}
