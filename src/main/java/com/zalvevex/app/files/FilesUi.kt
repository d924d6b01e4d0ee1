/*
 * Builds the Files screens from plain Views in code: each helper takes the Activity for density
 * scaling and resource colors and returns a configured view. Sizes are given in dp and converted
 * by dp. column makes the padded vertical root, title, body, button and row fill it, and gap and
 * matchWidth set LinearLayout params, so those two only work inside a LinearLayout parent.
 * setContent installs the root and, from API 30, adds system bar and display cutout insets to its
 * padding.
 */
package com.zalvevex.app.files

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvevex.app.R

/**
 * Plain-View building blocks for the Files screens.
 */
object FilesUi {

    /**
     * Scales by screen density and truncates, e.g. 48 dp at density 2.75 gives 132 px and 13 dp
     * gives 35.75, truncated to 35.
     */
    fun dp(a: Activity, v: Int): Int =
        (v * a.resources.displayMetrics.density).toInt()

    fun color(a: Activity, id: Int): Int = a.getColor(id)

    /**
     * Padding defaults to 24 dp on every side; callers can widen one axis, as the sign-in screen
     * does with 48 dp vertical.
     */
    fun column(a: Activity, padH: Int = 24, padV: Int = 24): LinearLayout =
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, padH), dp(a, padV), dp(a, padH), dp(a, padV))
            setBackgroundColor(color(a, R.color.files_bg))
        }

    fun title(a: Activity, text: String): TextView = TextView(a).apply {
        this.text = text
        textSize = 20f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(color(a, R.color.files_text))
        setPadding(0, 0, 0, dp(a, 8))
    }

    fun body(a: Activity, text: String): TextView = TextView(a).apply {
        this.text = text
        textSize = 15f
        setLineSpacing(0f, 1.2f)
        setTextColor(color(a, R.color.files_text_secondary))
        setPadding(0, 0, 0, dp(a, 16))
    }

    /**
     * A TextView styled as a button: primary uses the primary fill with on-primary text, otherwise
     * a neutral fill with normal text.
     */
    fun button(a: Activity, text: String, primary: Boolean, onClick: () -> Unit): TextView =
        TextView(a).apply {
            this.text = text
            textSize = 15f
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            minHeight = dp(a, 48)
            setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 12))
            setTextColor(
                color(a, if (primary) R.color.files_on_primary else R.color.files_text),
            )
            background = GradientDrawable().apply {
                // A 24 dp radius on a 48 dp minimum height fully rounds the ends of a single-line
                // button.
                cornerRadius = dp(a, 24).toFloat()
                setColor(color(a, if (primary) R.color.files_primary else R.color.files_fill))
            }
            // Clickable and focusable so it responds to touch and can take keyboard focus.
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /**
     * A null subtitle omits the second line; a null onClick leaves the row without click handling
     * or the ripple background.
     */
    fun row(a: Activity, title: String, subtitle: String?, onClick: (() -> Unit)?): View =
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = dp(a, 56)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 16), dp(a, 10), dp(a, 16), dp(a, 10))
            addView(TextView(a).apply {
                text = title
                textSize = 16f
                setTextColor(color(a, R.color.files_text))
            })
            if (subtitle != null) {
                addView(TextView(a).apply {
                    text = subtitle
                    textSize = 13f
                    setTextColor(color(a, R.color.files_text_secondary))
                })
            }
            if (onClick != null) {
                isClickable = true
                isFocusable = true
                // Reads the theme's selectableItemBackground for touch feedback; the TypedArray is
                // recycled right after the drawable is taken.
                val typed = a.obtainStyledAttributes(
                    intArrayOf(android.R.attr.selectableItemBackground),
                )
                background = typed.getDrawable(0)
                typed.recycle()
                setOnClickListener { onClick() }
            }
        }

    /**
     * Sets [root] as the content view; on Android 11 and later its padding
     * grows by the system bar and display cutout insets.
     */
    fun setContent(a: Activity, root: View) {
        // The original padding is captured once, so each inset dispatch adds to the base instead
        // of piling onto earlier insets.
        val left = root.paddingLeft
        val top = root.paddingTop
        val right = root.paddingRight
        val bottom = root.paddingBottom
        // Below API 30 no listener is set and the padding stays as given.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                v.setPadding(
                    left + bars.left,
                    top + bars.top,
                    right + bars.right,
                    bottom + bars.bottom,
                )
                // Returns the insets unconsumed so child views still receive them.
                insets
            }
        }
        a.setContentView(root)
    }

    fun gap(a: Activity, h: Int): View = View(a).apply {
        // A 1 px wide spacer whose only role is its height in dp.
        layoutParams = LinearLayout.LayoutParams(1, dp(a, h))
    }

    fun matchWidth(v: View): View {
        // Replaces any existing layout params with full width and wrapped height.
        v.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        return v
    }
}
