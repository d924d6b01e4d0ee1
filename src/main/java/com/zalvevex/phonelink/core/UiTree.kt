/*
 * Formats a flat, depth-first list of accessibility nodes as one-line text or JSON, and picks
 * nodes out of that list. elementType reduces class names and flags to a small set of types, and
 * typeMatches, Filter and find all build on it. select walks the list once, keeping a depth-based
 * ancestor stack so that each kept node brings its parent chain, then caps the output. find
 * resolves an identifier in tiers, stopping at the first tier with hits, and ordered then sorts
 * those hits so in-view and clickable nodes come first.
 */
package com.zalvevex.phonelink.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared semantic representation of the accessibility tree: one-line and JSON
 * descriptions, element typing, filtering and identifier lookup over a flat
 * depth-first node list.
 */
object UiTree {

    // MARK: - describe

    /** One-line natural-language description of a node; windows are described as `Window(type)`. */
    fun describe(n: UiNode): String {
        val parts = ArrayList<String>()
        // Windows start with Window(type) in place of the short class name; every other node
        // starts with its short class.
        parts.add(if (n.windowType != null) "Window(${n.windowType})" else n.shortClass)

        if (n.label.isNotEmpty()) parts.add("label: '${q(n.label)}'")
        n.value?.let { parts.add("value: '${q(it)}'") }
        n.resourceId?.takeIf { it.isNotEmpty() }?.let { parts.add("id: '${q(it)}'") }
        val b = n.bounds
        // Bounds are printed as origin then size; for example left 10, top 20, width 100, height
        // 40 prints {{10, 20}, {100, 40}}.
        parts.add("{{${b.left}, ${b.top}}, {${b.width}, ${b.height}}}")
        // The hint is added only for editable nodes whose text is null or empty, so a field that
        // already has text does not also show its placeholder.
        if (n.editable && n.hint != null && n.text.isNullOrEmpty()) {
            parts.add("hint: '${q(n.hint)}'")
        }
        if (n.windowType != null && n.packageName != null) parts.add("package: '${n.packageName}'")

        val traits = ArrayList<String>()
        if (n.clickable) traits.add("clickable")
        if (n.longClickable) traits.add("long-clickable")
        if (n.editable) traits.add("editable")
        if (n.focused) traits.add("focused")
        if (n.scrollable) traits.add("scrollable")
        // Checkable nodes always get exactly one of checked or unchecked; non-checkable nodes get
        // neither word.
        if (n.checkable) traits.add(if (n.checked) "checked" else "unchecked")
        if (n.selected) traits.add("selected")
        if (!n.enabled) traits.add("disabled")
        if (n.password) traits.add("password")
        if (!n.visibleToUser) traits.add("offscreen")
        // All trait words share one comma-separated part, joined by spaces, and the part is left
        // out entirely when there are none.
        if (traits.isNotEmpty()) parts.add(traits.joinToString(" "))
        return parts.joinToString(", ")
    }

    /**
     * Escapes newlines and single quotes so that each description stays on one line and the quotes
     * around values stay balanced.
     */
    private fun q(s: String) = s.replace("\n", "\\n").replace("'", "\\'")

    // MARK: - structured node

    fun nodeJson(n: UiNode, ref: String? = null): JSONObject = JSONObject().apply {
        put("depth", n.depth)
        put("class", n.className)
        put("type", elementType(n))
        put("label", n.label)
        // Nullable fields are written as JSON null so their keys are always present, while
        // checked, hint, window_type and ref appear only when they apply.
        put("text", n.text ?: JSONObject.NULL)
        put("content_desc", n.contentDesc ?: JSONObject.NULL)
        put("resource_id", n.resourceId ?: JSONObject.NULL)
        put("package", n.packageName ?: JSONObject.NULL)
        put("bounds", JSONObject().put("x", n.bounds.left).put("y", n.bounds.top)
            .put("width", n.bounds.width).put("height", n.bounds.height))
        put("clickable", n.clickable)
        put("editable", n.editable)
        put("focused", n.focused)
        put("scrollable", n.scrollable)
        put("enabled", n.enabled)
        put("visible", n.visibleToUser)
        if (n.checkable) put("checked", n.checked)
        if (n.hint != null) put("hint", n.hint)
        if (n.windowType != null) put("window_type", n.windowType)
        if (ref != null) put("ref", ref)
    }

    // MARK: - element typing

    fun elementType(n: UiNode): String {
        val c = n.className
        // The first matching branch wins, so an editable node is a textfield whatever its class,
        // and a window is a window even if it is editable.
        return when {
            n.windowType != null -> "window"
            n.editable -> "textfield"
            // A class ending in EditText is a textfield even when the editable flag is false.
            c.endsWith("EditText") || c.endsWith("AutoCompleteTextView") -> "textfield"
            c.endsWith("Switch") || c.endsWith("SwitchCompat") ||
                c.endsWith("ToggleButton") || (n.checkable && c.endsWith("CheckBox")) -> "switch"
            c.endsWith("ImageButton") -> "button"
            c.endsWith("Button") -> "button"
            c.endsWith("ImageView") -> if (n.clickable) "button" else "image"
            // A clickable TextView counts as a button; for example a clickable
            // android.widget.TextView gives "button", and a non-clickable one gives "label".
            c.endsWith("TextView") -> if (n.clickable) "button" else "label"
            c.contains("RecyclerView") || c.endsWith("ListView") ||
                c.endsWith("ScrollView") || c.endsWith("GridView") -> "list"
            // Clickable nodes of any unrecognised class become cell, and the rest become other.
            n.clickable -> "cell"
            else -> "other"
        }
    }

    /**
     * Whether [n] matches the requested [wanted] type, via declared aliases first,
     * then the exact element type or the short class name.
     */
    fun typeMatches(n: UiNode, wanted: String?): Boolean {
        // A null, empty or "any" type accepts every node.
        if (wanted.isNullOrEmpty() || wanted == "any") return true
        val t = elementType(n)
        // Aliases are matched in lowercase, and some are wider than the type: "button" also
        // accepts any clickable non-textfield node, and "text" accepts buttons. Unknown words fall
        // back to the element type or the short class name, so "FrameLayout" matches via
        // shortClass.
        return when (wanted.lowercase()) {
            "button" -> t == "button" || (n.clickable && t != "textfield")
            "statictext", "text", "label" -> t == "label" || t == "button"
            "switch", "toggle" -> t == "switch" || n.checkable
            "checkbox" -> t == "switch" || n.checkable
            "textfield" -> t == "textfield"
            "input" -> t == "textfield"
            "searchfield" -> t == "textfield"
            "textview" -> t == "textfield"
            "image", "icon" -> t == "image" || n.className.endsWith("ImageView") || n.className.endsWith("ImageButton")
            "cell" -> n.clickable
            else -> t == wanted.lowercase() || n.shortClass.equals(wanted, ignoreCase = true)
        }
    }

    // MARK: - pruning + filtering

    data class Filter(val label: String? = null, val type: String? = null, val text: String? = null) {
        /**
         * Empty strings count as unset, so a filter is active only when at least one field has
         * content.
         */
        val active get() = !label.isNullOrEmpty() || !type.isNullOrEmpty() || !text.isNullOrEmpty()

        fun matches(n: UiNode): Boolean {
            if (!label.isNullOrEmpty()) {
                val l = label.lowercase()
                val nl = n.label.lowercase()
                val v = n.value?.lowercase()
                // The label criterion is a case-insensitive substring of either the node's label
                // or its value.
                if (!nl.contains(l) && !(v?.contains(l) ?: false)) return false
            }
            if (!type.isNullOrEmpty() && !typeMatches(n, type)) return false
            if (!text.isNullOrEmpty()) {
                val t = text.lowercase()
                // The fields are joined with a NUL separator so that a needle cannot match across
                // the boundary of two adjacent fields.
                val blob = listOfNotNull(n.label, n.value, n.text, n.contentDesc, n.resourceId)
                    .joinToString("\u0000").lowercase()
                if (!blob.contains(t)) return false
            }
            return true
        }

        companion object {
            fun from(o: JSONObject?): Filter {
                // A missing JSON object gives an inactive filter that matches everything.
                if (o == null) return Filter()
                return Filter(
                    label = o.optStringOrNull("label"),
                    type = o.optStringOrNull("type"),
                    text = o.optStringOrNull("text")
                )
            }
        }
    }

    /**
     * truncated is true only when maxElements stopped the output before every included node was
     * added.
     */
    class Selection(val nodes: List<UiNode>, val truncated: Boolean)

    /**
     * Apply filter + visibleOnly + maxDepth, emitting matches with their ancestors
     * when filtering, capped at [maxElements].
     */
    fun select(
        all: List<UiNode>,
        screen: Bounds,
        filter: Filter = Filter(),
        maxDepth: Int = Int.MAX_VALUE,
        visibleOnly: Boolean = false,
        maxElements: Int = 2000
    ): Selection {
        val include = BooleanArray(all.size)
        val stack = ArrayList<Int>() // indices of the current ancestor chain
        /**
         * Ancestors are pulled in only when filtering or visibleOnly is used. With maxDepth alone,
         * every ancestor of a kept node is shallower and already passes.
         */
        val haveFilter = filter.active || visibleOnly

        for (i in all.indices) {
            val n = all[i]
            // Pops entries at the same or greater depth, which leaves only true ancestors in
            // depth-first order. For depths 0,1,2,1, the second depth-1 node pops 2 and 1 from the
            // stack, leaving [0].
            while (stack.isNotEmpty() && all[stack.last()].depth >= n.depth) stack.removeAt(stack.size - 1)

            // Ancestors of a passing node are always shallower, so marking them at the include
            // step never breaks the maxDepth limit.
            var ok = n.depth <= maxDepth
            if (ok && visibleOnly) {
                // Windows are always kept; others must be visible-to-user and
                // intersect the screen.
                ok = (n.windowType != null) || (n.visibleToUser && n.bounds.intersects(screen))
            }
            if (ok && filter.active) ok = filter.matches(n)

            if (ok) {
                include[i] = true
                // Ancestors are kept even if they failed the filter or the visibility test
                // themselves.
                if (haveFilter) stack.forEach { include[it] = true } // keep ancestry on the match's path
            }
            // Every node is pushed, whether kept or not, so that its descendants still see it as
            // an ancestor.
            stack.add(i)
        }

        val out = ArrayList<UiNode>()
        for (i in all.indices) {
            if (!include[i]) continue
            // The cap is checked before adding a node. With maxElements 2, two included nodes are
            // returned untruncated, while three are returned as the first two with truncated set.
            if (out.size >= maxElements) return Selection(out, true)
            out.add(all[i])
        }
        return Selection(out, false)
    }

    // MARK: - plain-text render

    fun render(nodes: List<UiNode>): String =
        nodes.joinToString("\n") { "  ".repeat(it.depth) + describe(it) }

    fun structured(nodes: List<UiNode>): JSONArray =
        JSONArray().also { arr -> nodes.forEach { arr.put(nodeJson(it)) } }

    // MARK: - find_element

    class Match(val node: UiNode, val how: String)

    /**
     * Resolve [elementId] against the non-window nodes matching [type]:
     *  1. exact label/text/content-desc; 2. exact resource id or short id;
     *  3. ([contains]) case-insensitive substring over all label-bearing fields.
     * All candidates are returned, in-view ones first, then clickable ones.
     */
    fun find(all: List<UiNode>, elementId: String, contains: Boolean,
             type: String?, screen: Bounds): List<Match> {
        // Windows are excluded from lookup.
        val cands = all.filter { it.windowType == null && typeMatches(it, type) }

        /**
         * The tiers return early, so an exact, case-sensitive label, text or content-desc hit
         * hides any resource-id hits.
         */
        val strict = cands.filter { it.label == elementId || it.text == elementId || it.contentDesc == elementId }
        if (strict.isNotEmpty()) return ordered(screen, strict, "label")

        val byId = cands.filter { it.resourceId == elementId || (it.shortId != null && it.shortId == elementId) }
        if (byId.isNotEmpty()) return ordered(screen, byId, "id")

        if (contains) {
            // The fuzzy tier compares in lowercase over label, text, content-desc and resource id;
            // unlike Filter, it does not include value.
            val needle = elementId.lowercase()
            val fuzzy = cands.filter { n ->
                listOfNotNull(n.label, n.text, n.contentDesc, n.resourceId)
                    .any { it.lowercase().contains(needle) }
            }
            if (fuzzy.isNotEmpty()) return ordered(screen, fuzzy, "contains")
        }
        /**
         * Returns an empty list when no tier matches; the substring tier runs only when contains
         * is true.
         */
        return emptyList()
    }

    /** Visible to the user, non-empty and intersecting the screen. */
    private fun inView(screen: Bounds, n: UiNode): Boolean =
        n.visibleToUser && !n.bounds.isEmpty && n.bounds.intersects(screen)

    /** In-view candidates first; ties → the clickable one. */
    private fun ordered(screen: Bounds, cands: List<UiNode>, how: String): List<Match> {
        // A descending sort on Booleans puts true first, and sortedWith is stable, so equal nodes
        // keep their depth-first order.
        return cands.sortedWith(
            compareByDescending<UiNode> { inView(screen, it) }
                .thenByDescending { it.clickable }
        ).map { Match(it, how) }
    }

    // MARK: - classifiers

    fun visibility(n: UiNode, screen: Bounds): String = when {
        // Any failed visibility, empty bounds or no overlap gives offscreen first; bounds fully
        // inside the screen give in_view; anything else gives partial.
        !n.visibleToUser || n.bounds.isEmpty || !n.bounds.intersects(screen) -> "offscreen"
        screen.contains(n.bounds) -> "in_view"
        else -> "partial"
    }

    /**
     * Picks the visible scrollable node with the largest area. The area is multiplied as a Long so
     * it cannot overflow Int, maxByOrNull keeps the first node on ties, and the result is null
     * when there is no such node.
     */
    fun mainScrollable(all: List<UiNode>, screen: Bounds): UiNode? =
        all.filter { it.scrollable && it.visibleToUser && it.bounds.intersects(screen) }
            .maxByOrNull { it.bounds.width.toLong() * it.bounds.height }
}
