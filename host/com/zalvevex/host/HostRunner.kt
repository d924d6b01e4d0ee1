// Robolectric as the app's host, for the start and the tests alike (one sandbox for all).
package com.zalvevex.host

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** Loads AuthenticationRequiredException as Android has it: Robolectric 4.18.1 fails to instrument it. */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentClass("android.app.AuthenticationRequiredException").build()
}
