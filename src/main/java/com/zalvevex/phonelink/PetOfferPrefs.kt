/*
 * Wraps one private preferences file in a PrefsStore and hands it to PetOfferSettings, so each
 * call returns a new settings object over the same stored data.
 */
package com.zalvevex.phonelink

import android.content.Context
import com.zalvevex.phonelink.core.PetOfferSettings

/** Persisted state for the offer notifications, such as the mute list, kept in a preferences
 *  file of its own. */
object PetOfferPrefs {
    const val FILE = "pet_offers"

    fun settings(context: Context): PetOfferSettings =
        PetOfferSettings(PrefsStore(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)))
}
