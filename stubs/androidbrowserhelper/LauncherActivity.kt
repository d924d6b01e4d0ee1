/*
 * Stand-in for android-browser-helper's LauncherActivity (the Trusted Web Activity launcher), which no
 * registry here serves: it opens the URL it is given in the browser and closes.
 */
package com.google.androidbrowserhelper.trusted

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.data?.let { startActivity(Intent(Intent.ACTION_VIEW, it)) }
        finish()
    }
}
