/*
 * Clears the share request notification, then closes if a session is already on, sends unpaired
 * users to ScreenShareActivity, or asks the system for capture consent. The answer arrives in
 * onActivityResult, which starts ProjectionService on Allow and otherwise reports a denial to
 * AppLink.
 */
package com.zalvevex.phonelink

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/** Launcher activity for one-shot media-projection consent. After Allow, hands the grant to
 *  [ProjectionService.start] and closes. */
class ProjectionConsentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLink.init(this)
        ShareNotifications.cancelRequest(this)
        // Already sharing: nothing to launch.
        if (AppLink.session.isOn) { finish(); return }
        // Not paired: send the user to the screen-share screen instead.
        if (!AppLink.isPaired) {
            startActivity(Intent(this, ScreenShareActivity::class.java))
            finish()
            return
        }
        // On recreation the consent request is already pending, so launching it again would show
        // the dialog twice.
        if (savedInstanceState == null) {
            AppLink.consentRequested()
            val manager = getSystemService(MediaProjectionManager::class.java)
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE)
            } catch (_: Exception) {
                // If the capture intent cannot be launched, this is reported as a denial.
                AppLink.consentDenied()
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        // Both RESULT_OK and a non-null intent are needed. Anything else, such as backing out,
        // counts as a denial.
        if (resultCode == RESULT_OK && data != null) {
            ProjectionService.start(this, resultCode, data)
        } else {
            AppLink.consentDenied()
        }
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 7101
    }
}
