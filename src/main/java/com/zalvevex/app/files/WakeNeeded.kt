/*
 * An IOException carrying a message for the user that the named computer is asleep.
 */
package com.zalvevex.app.files

import java.io.IOException

class WakeNeeded(val computerName: String) : IOException(
    "Waiting to send: $computerName is asleep. It goes when $computerName is on, or " +
        "tap the notification to wake it now.",
)
