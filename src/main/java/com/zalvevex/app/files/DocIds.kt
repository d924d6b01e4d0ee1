package com.zalvevex.app.files

import android.net.Uri
import java.io.FileNotFoundException

// Stable SAF document ids. They are a deterministic encoding of the drive identity,
// so no persisted mapping is needed:
//   "signin"                  -> pinned "Sign in" placeholder
//   "c/<cid>"                 -> a computer
//   "i/<cid>/<rootId>/<item>" -> a live drive item
//   "p/<recordId>"            -> an upload placeholder row
// The <cid>/<rootId>/<item> components are arbitrary drive-item strings (they can
// contain "/"), so each is percent-encoded before joining — encoding alone makes
// "/" unambiguous as the separator.
object DocIds {
    const val SIGNIN = "signin"

    fun computer(cid: String) = "c/" + Uri.encode(cid)

    fun item(cid: String, rid: String, iid: String) =
        "i/" + Uri.encode(cid) + "/" + Uri.encode(rid) + "/" + Uri.encode(iid)

    fun pending(recordId: String) = "p/" + Uri.encode(recordId)

    sealed class Parsed {
        object SignIn : Parsed()
        data class Computer(val computerId: String) : Parsed()
        data class Item(val computerId: String, val rootId: String, val itemId: String) : Parsed()
        data class Pending(val recordId: String) : Parsed()
    }

    fun parse(id: String): Parsed {
        // Checked first, because "signin" has no "/" and would otherwise fall through to the
        // error.
        if (id == SIGNIN) return Parsed.SignIn
        // Encoded components never contain a raw "/", so the part count alone tells the kinds
        // apart. An item id "a/b" arrives here as "a%2Fb".
        val p = id.split('/')
        if (p.size == 2 && p[0] == "c") return Parsed.Computer(Uri.decode(p[1]))
        if (p.size == 4 && p[0] == "i")
            return Parsed.Item(Uri.decode(p[1]), Uri.decode(p[2]), Uri.decode(p[3]))
        if (p.size == 2 && p[0] == "p") return Parsed.Pending(Uri.decode(p[1]))
        // Any other shape, including a wrong part count, is reported as a missing document.
        throw FileNotFoundException("Unknown document $id")
    }
}
