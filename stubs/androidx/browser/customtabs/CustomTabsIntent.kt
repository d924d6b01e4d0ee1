/*
 * Stand-in for androidx.browser's CustomTabsIntent, which no registry here serves: only the members
 * FilesSignInActivity calls. It opens the URL with a plain VIEW intent instead of a custom tab.
 */
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(val intent: Intent) {
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    class Builder {
        /** A plain VIEW intent has no tab toolbar, so the title setting has nothing to change. */
        fun setShowTitle(showTitle: Boolean): Builder = this

        fun build(): CustomTabsIntent = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }
}
