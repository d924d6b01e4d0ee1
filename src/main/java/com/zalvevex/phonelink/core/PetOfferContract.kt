/*
 * Holds the fixed configuration for error offers: settings keys with their defaults, notification
 * and button text, and regex rules that sort captured text into error dialogs, build failures and
 * stack traces. It also holds platform markers for dialogs, lists of apps, hosts and window
 * titles, and sample texts with expected results. Every member is a compile-time constant or a
 * read-only list or map on one object, so there is no mutable state and no call order. Each
 * fixture names the kind and rule id it expects, so check any change to a pattern or to rule order
 * against FIXTURES.
 */
package com.zalvevex.phonelink.core

object PetOfferContract {
    /**
     * One integer version for the whole object; nothing here reads it.
     */
    const val VERSION = 1

    /**
     * Default paired with KEY_READ_OTHER_APPS, and false; its name puts DEFAULT last, unlike the
     * other defaults paired with keys, so search for both forms.
     */
    const val READ_OTHER_APPS_DEFAULT = false

    /**
     * Every key shares the petOffers. prefix, and each of the eight has a matching default here:
     * enabled, block list, muted, cooldown, read other apps, max text chars, tail chars and bubble
     * time.
     */
    const val KEY_ENABLED = "petOffers.enabled"
    const val KEY_BLOCK_LIST = "petOffers.blockList"
    const val KEY_MUTED = "petOffers.muted"
    const val KEY_COOLDOWN_MS = "petOffers.cooldownMs"
    const val KEY_READ_OTHER_APPS = "petOffers.readOtherApps"
    const val KEY_MAX_TEXT_CHARS = "petOffers.maxTextChars"
    const val KEY_TAIL_CHARS = "petOffers.tailChars"
    const val KEY_BUBBLE_MS = "petOffers.bubbleMs"

    const val DEFAULT_ENABLED = true
    /**
     * 5 × 60 × 1,000 = 300,000 ms, five minutes; the Long literals make the constant a Long, like
     * DEFAULT_BUBBLE_MS.
     */
    const val DEFAULT_COOLDOWN_MS = 5L * 60L * 1_000L
    /**
     * 4,000 characters, exactly half of DEFAULT_MAX_TEXT_CHARS (8,000).
     */
    const val DEFAULT_TAIL_CHARS = 4_000
    const val DEFAULT_BUBBLE_MS = 12_000L
    /**
     * 30 × 1,000 = 30,000 ms, a tenth of the default cooldown; no key above pairs with it, so
     * stored settings hold no value for it.
     */
    const val SAME_WINDOW_REREAD_MS = 30L * 1_000L
    const val DEFAULT_MAX_TEXT_CHARS = 8_000
    /**
     * 240 characters, with no key pairing it either, far below the 4,000 and 8,000 text limits.
     */
    const val LINE_MAX_CHARS = 240

    /**
     * Fixed at true with no settings key, whereas the read-other-apps choice has
     * KEY_READ_OTHER_APPS.
     */
    const val NEVER_READ_SECURE_FIELDS = true

    const val NOTIFICATION_TITLE = "Zalvevex"
    const val NOTIFICATION_BODY = "Your bot spotted an error. Fix it?"
    const val FIX_IT_LABEL = "Fix it"
    /**
     * The {App} inside this label is the same literal as APP_PLACEHOLDER, so changing the
     * placeholder means changing this string too.
     */
    const val MUTE_LABEL = "Mute {App}"
    const val APP_PLACEHOLDER = "{App}"
    /**
     * Put in place of {App} at the start of the ERROR_DIALOG copy, it reads This app is showing an
     * error. Fix it?
     */
    const val APP_FALLBACK = "This app"

    /**
     * A dotted path of three segments rather than a single key.
     */
    const val COMPUTER_TURN_OPTION_PATH = "metadata.tools.computer"

    /**
     * Seven surface names, all lowercase.
     */
    val SURFACES = listOf("desktop", "web", "phone", "pwa", "ios", "android", "gizzi")

    /**
     * String interpolation turns the ERROR_DIALOG entry into {App} is showing an error. Fix it?
     * when the map is built, while the other three entries hold no placeholder; looking up a kind
     * not listed here returns null.
     */
    val COPY_BY_KIND = mapOf(
        PetOfferKind.ERROR_DIALOG to "$APP_PLACEHOLDER is showing an error. Fix it?",
        PetOfferKind.STACK_TRACE to "That command hit an error. Fix it?",
        PetOfferKind.BUILD_FAILED to "That build failed. Fix it?",
        PetOfferKind.RUN_FAILED to "That run failed. Fix it?",
    )

    val RULES = listOf(
        PetOfferRule("mac.quit_unexpectedly", PetOfferKind.ERROR_DIALOG, PetOfferRuleScope.ANY, """\bquit unexpectedly\b""", true, false),
        PetOfferRule("android.keeps_stopping", PetOfferKind.ERROR_DIALOG, PetOfferRuleScope.ANY, """\b(keeps stopping|has stopped|isn['\u2019]t responding)\b""", true, false),
        PetOfferRule("win.app_error", PetOfferKind.ERROR_DIALOG, PetOfferRuleScope.ANY, """(The application was unable to start correctly|is not a valid Win32 application|The program can['\u2019]t start because|\bhas stopped working\b)""", true, false),
        PetOfferRule("win.dotnet_unhandled", PetOfferKind.ERROR_DIALOG, PetOfferRuleScope.ANY, """\bUnhandled exception has occurred\b""", true, false),

        PetOfferRule("tsc.error", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\berror TS\d{4}:""", false, false),
        PetOfferRule("tsc.found_errors", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\bFound [1-9]\d* errors?\b""", false, false),
        PetOfferRule("npm.err", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """^npm (ERR!|error) """, false, true),
        PetOfferRule("pnpm.err", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\bERR_PNPM_[A-Z_]+\b""", false, false),
        PetOfferRule("yarn.command_failed", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """^error Command failed with exit code [1-9]\d*""", false, true),
        PetOfferRule("cargo.error_code", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """^error\[E\d{4}\]: """, false, true),
        PetOfferRule("cargo.could_not_compile", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\berror: could not compile `""", false, false),
        PetOfferRule("xcodebuild.failed", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\*\* (BUILD|TEST|ARCHIVE) FAILED \*\*""", false, false),
        PetOfferRule("compiler.file_error", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\.(swift|java|kt|c|cc|cpp|m|mm|h):\d+(:\d+)?: (fatal )?error: """, false, false),
        PetOfferRule("kotlin.e_line", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """^e: (file://)?\S+\.kts?:""", false, true),
        PetOfferRule("gradle.failure", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """FAILURE: Build failed with an exception""", false, false),
        PetOfferRule("gradle.build_failed", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """^BUILD FAILED\b""", false, true),
        PetOfferRule("make.error", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\bmake(\[\d+\])?: \*\*\* .* Error \d+""", false, false),
        PetOfferRule("go.test_fail", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """^(FAIL\t\S+|--- FAIL: \S+)""", false, true),
        PetOfferRule("generic.build_failed", PetOfferKind.BUILD_FAILED, PetOfferRuleScope.ANY, """\b(build|compilation) failed\b""", true, false),

        PetOfferRule("python.traceback", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """^Traceback \(most recent call last\):""", false, true),
        PetOfferRule("js.error_with_frames", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """^(Uncaught )?([A-Z][A-Za-z0-9_]*)?(Error|Exception)(: .*)?\n\s+at \S""", false, true),
        PetOfferRule("java.exception_in_thread", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """^Exception in thread "[^"]+" [A-Za-z0-9_.$]+""", false, true),
        PetOfferRule("java.caused_by", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """^Caused by: [A-Za-z0-9_.$]+(Exception|Error)\b""", false, true),
        PetOfferRule("swift.fatal_error", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """\b(Fatal error: |Swift runtime failure: |EXC_BAD_ACCESS\b|EXC_BREAKPOINT\b)""", false, false),
        PetOfferRule("rust.panic", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """\bthread '[^']+' panicked at """, false, false),
        PetOfferRule("go.panic", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """^(panic: |goroutine \d+ \[running\]:)""", false, true),
        PetOfferRule("shell.command_not_found", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """\bcommand not found\b""", false, false),
        PetOfferRule("cli.error_line", PetOfferKind.STACK_TRACE, PetOfferRuleScope.ANY, """^(error|fatal|Error|ERROR|FATAL): \S""", false, true),

        PetOfferRule("dialog.generic", PetOfferKind.ERROR_DIALOG, PetOfferRuleScope.DIALOG, """\b(error|failed|failure|couldn['\u2019]t|could not|cannot be opened|can['\u2019]t be opened|unexpectedly|crashed|not responding)\b""", true, false),
    )

    /**
     * macOS accessibility role and subrole values; AXDialog appears in both lists.
     */
    val DIALOG_MAC_ROLES = listOf("AXSheet", "AXDialog")
    val DIALOG_MAC_SUBROLES = listOf("AXDialog", "AXSystemDialog", "AXFloatingWindow")
    val DIALOG_WINDOWS_CONTROL_TYPES = listOf("Window")
    /**
     * Listed in both capitalisations.
     */
    val DIALOG_WINDOWS_LOCALIZED_CONTROL_TYPES = listOf("Dialog", "dialog")
    val DIALOG_WINDOWS_CLASS_NAMES = listOf("#32770")
    /**
     * Fully qualified class names: framework and AndroidX alert dialogs, the base Dialog class,
     * and two system-server error dialogs.
     */
    val DIALOG_ANDROID_CLASS_NAMES = listOf(
        "android.app.AlertDialog",
        "androidx.appcompat.app.AlertDialog",
        "android.app.Dialog",
        "com.android.server.am.AppErrorDialog",
        "com.android.server.am.AppNotRespondingDialog",
    )

    /**
     * Eight display names, some with spaces; the eleven ids below include more than one for some
     * apps.
     */
    val PASSWORD_MANAGER_NAMES = listOf(
        "1Password", "Bitwarden", "Keychain Access", "Passwords", "LastPass",
        "Dashlane", "KeePassXC", "Proton Pass",
    )

    /**
     * Reverse-domain bundle ids and Android package names mixed in one list.
     */
    val PASSWORD_MANAGER_APP_IDS = listOf(
        "com.1password.1password",
        "com.agilebits.onepassword7",
        "com.agilebits.onepassword",
        "com.bitwarden.desktop",
        "com.x8bit.bitwarden",
        "com.apple.keychainaccess",
        "com.apple.Passwords",
        "com.lastpass.lpandroid",
        "com.dashlane",
        "org.keepassxc.keepassxc",
        "proton.android.pass",
    )

    /**
     * Lowercase keywords, several of them phrases with spaces; the host-label list writes
     * creditunion as one word, since DNS labels cannot hold spaces.
     */
    val BANKING_NAME_KEYWORDS = listOf(
        "bank", "banking", "credit union", "chase", "wells fargo",
        "bank of america", "capital one", "citibank", "paypal", "venmo",
        "cash app", "zelle", "schwab", "fidelity", "vanguard", "robinhood",
        "coinbase", "american express", "navy federal",
    )

    /**
     * Registered domains without a leading dot, mostly under .com.
     */
    val BANKING_HOST_SUFFIXES = listOf(
        "chase.com", "wellsfargo.com", "bankofamerica.com", "capitalone.com",
        "citi.com", "paypal.com", "venmo.com", "cash.app", "schwab.com",
        "fidelity.com", "vanguard.com", "robinhood.com", "coinbase.com",
        "americanexpress.com", "usbank.com", "navyfederal.org",
    )

    val BANKING_HOST_LABEL_KEYWORDS = listOf("bank", "banking", "creditunion")

    /**
     * Mixed-case title fragments, unlike the lowercase banking keywords.
     */
    val PRIVATE_WINDOW_TITLE_SUBSTRINGS = listOf(
        "Private Browsing", "Incognito", "InPrivate", "Private Window",
    )

    /**
     * A single macOS bundle id, while the Android list below names two packages.
     */
    val MESSAGES_MAC_APP_IDS = listOf("com.apple.MobileSMS")

    val MESSAGES_ANDROID_PACKAGES = listOf(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
    )

    /**
     * Both are empty lists, the defaults paired with KEY_BLOCK_LIST and KEY_MUTED.
     */
    val DEFAULT_BLOCK_LIST = emptyList<String>()
    val DEFAULT_MUTED = emptyList<String>()

    /**
     * Each fixture holds a label, a sample text, a flag set for dialog samples, the expected kind
     * and the expected rule id, both null for neg: samples. Where a text fits several rules, the
     * expected id is the rule listed earlier. tsc error also has Found 1 error. cargo mismatched
     * types has error: could not compile. xcodebuild failed has a .swift:14:9: error: line, and
     * gradle exception has FAILURE: Build failed. neg: error word outside dialog holds failed and
     * Could not, both dialog.generic words, but its flag is false.
     */
    val FIXTURES = listOf(
        PetOfferFixture("npm legacy ERR", "> app@1.0.0 build\n> tsc\n\nnpm ERR! code ELIFECYCLE\nnpm ERR! errno 2\nnpm ERR! app@1.0.0 build: `tsc`", false, PetOfferKind.BUILD_FAILED, "npm.err"),
        PetOfferFixture("npm 10 error", "npm error code 1\nnpm error path /Users/me/app\nnpm error command failed\nnpm error command sh -c vite build", false, PetOfferKind.BUILD_FAILED, "npm.err"),
        PetOfferFixture("tsc error", "src/app.ts(12,5): error TS2322: Type 'string' is not assignable to type 'number'.\n\nFound 1 error in src/app.ts:12", false, PetOfferKind.BUILD_FAILED, "tsc.error"),
        PetOfferFixture("pnpm recursive fail", "src/main.tsx:4:1 build error\n ERR_PNPM_RECURSIVE_RUN_FIRST_FAIL  @zalvevex/web@0.1.0 build: `vite build`\nExit status 1", false, PetOfferKind.BUILD_FAILED, "pnpm.err"),
        PetOfferFixture("cargo mismatched types", "   Compiling demo v0.1.0 (/Users/me/demo)\nerror[E0308]: mismatched types\n --> src/main.rs:4:18\n  |\n4 |     let x: u32 = \"a\";\n\nerror: could not compile `demo` (bin \"demo\") due to 1 previous error", false, PetOfferKind.BUILD_FAILED, "cargo.error_code"),
        PetOfferFixture("xcodebuild failed", "CompileSwift normal arm64 /Users/me/App/ContentView.swift\n/Users/me/App/ContentView.swift:14:9: error: cannot find 'foo' in scope\n\n** BUILD FAILED **", false, PetOfferKind.BUILD_FAILED, "xcodebuild.failed"),
        PetOfferFixture("gradle exception", "> Task :app:compileDebugKotlin FAILED\ne: file:///Users/me/app/src/Main.kt:3:5 Unresolved reference: foo\n\nFAILURE: Build failed with an exception.\n\n* What went wrong:\nExecution failed for task ':app:compileDebugKotlin'.", false, PetOfferKind.BUILD_FAILED, "kotlin.e_line"),
        PetOfferFixture("gradle short", "BUILD FAILED in 12s\n3 actionable tasks: 3 executed", false, PetOfferKind.BUILD_FAILED, "gradle.build_failed"),
        PetOfferFixture("go test fail", "--- FAIL: TestAdd (0.00s)\n    add_test.go:9: got 3, want 4\nFAIL\nexit status 1\nFAIL\texample.com/add\t0.002s", false, PetOfferKind.BUILD_FAILED, "go.test_fail"),
        PetOfferFixture("python traceback", "$ python main.py\nTraceback (most recent call last):\n  File \"main.py\", line 3, in <module>\n    foo()\nNameError: name 'foo' is not defined", false, PetOfferKind.STACK_TRACE, "python.traceback"),
        PetOfferFixture("js TypeError", "TypeError: Cannot read properties of undefined (reading 'map')\n    at render (/app/src/list.js:10:15)\n    at main (/app/src/index.js:3:1)", false, PetOfferKind.STACK_TRACE, "js.error_with_frames"),
        PetOfferFixture("node uncaught Error", "/app/index.js:5\n  throw new Error('boom');\n  ^\n\nError: boom\n    at Object.<anonymous> (/app/index.js:5:9)\n    at Module._compile (node:internal/modules/cjs/loader:1256:14)", false, PetOfferKind.STACK_TRACE, "js.error_with_frames"),
        PetOfferFixture("java NPE", "Exception in thread \"main\" java.lang.NullPointerException: Cannot invoke \"String.length()\" because \"s\" is null\n\tat com.example.App.main(App.java:7)", false, PetOfferKind.STACK_TRACE, "java.exception_in_thread"),
        PetOfferFixture("swift fatal error", "Demo/main.swift:4: Fatal error: Index out of range\n2026-11-11 10:00:00.000 Demo[123:456] Fatal error: Index out of range", false, PetOfferKind.STACK_TRACE, "swift.fatal_error"),
        PetOfferFixture("rust panic", "thread 'main' panicked at src/main.rs:2:5:\nattempt to subtract with overflow\nnote: run with `RUST_BACKTRACE=1` environment variable to display a backtrace", false, PetOfferKind.STACK_TRACE, "rust.panic"),
        PetOfferFixture("zsh command not found", "me@mac app % pnpmm install\nzsh: command not found: pnpmm", false, PetOfferKind.STACK_TRACE, "shell.command_not_found"),
        PetOfferFixture("git fatal", "fatal: not a git repository (or any of the parent directories): .git", false, PetOfferKind.STACK_TRACE, "cli.error_line"),
        PetOfferFixture("macOS quit unexpectedly", "Xcode quit unexpectedly.\nClick Reopen to open the application again. Click Report to see more detailed information and send a report to Apple.", true, PetOfferKind.ERROR_DIALOG, "mac.quit_unexpectedly"),
        PetOfferFixture("Windows unable to start", "Application Error\nThe application was unable to start correctly (0xc000007b). Click OK to close the application.", true, PetOfferKind.ERROR_DIALOG, "win.app_error"),
        PetOfferFixture("Windows .NET unhandled", "Unhandled exception has occurred in your application. If you click Continue, the application will ignore this error and attempt to continue.", true, PetOfferKind.ERROR_DIALOG, "win.dotnet_unhandled"),
        PetOfferFixture("Android keeps stopping", "Zalvevex keeps stopping\nApp info\nClose app", true, PetOfferKind.ERROR_DIALOG, "android.keeps_stopping"),
        PetOfferFixture("Android not responding", "Chrome isn't responding\nClose app\nWait", true, PetOfferKind.ERROR_DIALOG, "android.keeps_stopping"),
        PetOfferFixture("mac dialog could not be opened", "The document \"Report.pages\" could not be opened.\nOK", true, PetOfferKind.ERROR_DIALOG, "dialog.generic"),
        PetOfferFixture("neg: 0 errors", "Compiled successfully. 0 errors, 0 warnings.", false, null, null),
        PetOfferFixture("neg: tsc watch clean", "[10:02:11 AM] Found 0 errors. Watching for file changes.", false, null, null),
        PetOfferFixture("neg: error handling docs", "Read the error handling docs before you add retries. Errors are logged, not thrown.", false, null, null),
        PetOfferFixture("neg: xcodebuild succeeded", "Ld /Users/me/App.app/App normal\n** BUILD SUCCEEDED **", false, null, null),
        PetOfferFixture("neg: gradle successful", "BUILD SUCCESSFUL in 4s\n27 actionable tasks: 27 up-to-date", false, null, null),
        PetOfferFixture("neg: cargo test ok", "test result: ok. 42 passed; 0 failed; 0 ignored; 0 measured; 0 filtered out", false, null, null),
        PetOfferFixture("neg: log mentions error code", "[info] retrying after transient error_code=429 (attempt 2)\n[info] request ok", false, null, null),
        PetOfferFixture("neg: no errors found", "INFO: no errors found in 12 files", false, null, null),
        PetOfferFixture("neg: save dialog", "Do you want to save the changes you made to Untitled?\nYour changes will be lost if you don't save them.", true, null, null),
        PetOfferFixture("neg: error word outside dialog", "The import failed to find a match, so nothing changed. Could not is not an error here.", false, null, null),
    )
}
