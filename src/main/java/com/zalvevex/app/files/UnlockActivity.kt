/*
 * Confirms the user is at the device through a system biometric or screen-lock prompt, then marks
 * the computer unlocked and refreshes its listings. onCreate picks the prompt by API level. On
 * success, both the BiometricPrompt callback and onActivityResult lead to unlocked(); every other
 * outcome just finishes. unlocked() runs the drive calls off the main thread and reports RESULT_OK
 * only when all of them complete without throwing.
 */
package com.zalvevex.app.files

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.widget.Toast

/**
 * Asks the user to prove they're at the device, then marks the computer
 * unlocked and refreshes its listings.
 */
class UnlockActivity : Activity() {

    private val drive by lazy { FilesDrive.get(this) }
    private var cid = ""
    private var rid = ""
    /**
     * One signal lives as long as the activity; onDestroy cancels it so a prompt that is still
     * showing goes away with the screen.
     */
    private val signal = CancellationSignal()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a computer id there is nothing to unlock, so the activity closes before any
        // prompt, and return leaves onCreate.
        cid = intent.getStringExtra(EXTRA_COMPUTER) ?: run { finish(); return }
        rid = intent.getStringExtra(EXTRA_ROOT).orEmpty()
        val name = intent.getStringExtra(EXTRA_NAME) ?: "This folder"
        val title = "Unlock $name"
        val host = drive.computerName(cid)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val prompt = BiometricPrompt.Builder(this)
                .setTitle(title)
                .setSubtitle(host)
                .setDescription("$name is protected. Unlock to open it on this phone.")
            // On R and later, a strong biometric or the screen lock is accepted. Q allows the
            // device credential through the older flag. On P the prompt needs a negative button,
            // and its Cancel closes the activity.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                    prompt.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ->
                    @Suppress("DEPRECATION") prompt.setDeviceCredentialAllowed(true)
                else ->
                    prompt.setNegativeButton("Cancel", mainExecutor) { _, _ -> finish() }
            }
            prompt.build().authenticate(signal, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) =
                    unlocked()

                override fun onAuthenticationError(code: Int, text: CharSequence?) {
                    // Cancellation, whether the user backed out or onDestroy cancelled the signal,
                    // closes quietly; any other error is shown first.
                    if (code != BiometricPrompt.BIOMETRIC_ERROR_CANCELED &&
                        code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                    ) {
                        Toast.makeText(this@UnlockActivity, text ?: "Couldn't unlock", Toast.LENGTH_LONG).show()
                    }
                    finish()
                }
            })
        } else {
            // Before P, the keyguard confirm screen is used instead; it is null when no secure
            // screen lock is set.
            @Suppress("DEPRECATION")
            val confirm = getSystemService(KeyguardManager::class.java)
                .createConfirmDeviceCredentialIntent(title, host)
            if (confirm == null) {
                Toast.makeText(this, "Set a screen lock on this phone to open protected folders.",
                    Toast.LENGTH_LONG).show()
                finish()
            } else {
                // A screen recreated (rotated) while the confirm screen shows gets its result and
                // does not ask again.
                @Suppress("DEPRECATION") if (savedInstanceState == null) startActivityForResult(confirm, REQ_CONFIRM)
            }
        }
    }

    @Deprecated("fallback for API < 28")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed credential for this request unlocks; a cancel or any other request code
        // just closes.
        if (requestCode == REQ_CONFIRM && resultCode == RESULT_OK) unlocked() else finish()
    }

    private fun unlocked() {
        // Drive calls run on drive.io, off the main thread, and any exception they throw becomes
        // notified = false.
        drive.io.execute {
            val notified = try {
                drive.markUnlocked(cid)
                drive.notifyChildren(DocIds.computer(cid))
                // The root item is refreshed only when drive.root finds it; otherwise only the
                // computer's listing is notified.
                drive.root(cid, rid)?.let { drive.notifyChildren(DocIds.item(cid, rid, it.rootItemId)) }
                true
            } catch (e: Exception) {
                false
            }
            // The result is set back on the UI thread, and RESULT_OK only after markUnlocked and
            // the notifications returned normally.
            runOnUiThread {
                if (notified) {
                    setResult(RESULT_OK)
                } else {
                    Toast.makeText(this, "Couldn't unlock. Check your connection and try again.",
                        Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }
    }

    override fun onDestroy() {
        signal.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_COMPUTER = "computer_id"
        const val EXTRA_ROOT = "root_id"
        const val EXTRA_NAME = "root_name"
        private const val REQ_CONFIRM = 7
    }
}
