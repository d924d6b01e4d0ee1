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
        private var showTitle = false

        fun setShowTitle(showTitle: Boolean): Builder = apply { this.showTitle = showTitle }

        fun build(): CustomTabsIntent = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }
}
