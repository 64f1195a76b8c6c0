/*
 * Keeps the server's classes out of Robolectric's sandbox loader and copies the shared server's
 * URL into four garvira system properties, so the test and the app reach one server.
 */
package com.garvira.android.testing

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import stubs.server.BackendServer

/**
 * Runs a test under Robolectric against the backend stand-in: one server for the whole run, started
 * before the first application is created, with the app's host settings pointing at it. The
 * server's classes are shared with the sandbox, so a test reaches the same server the app talks to.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    /**
     * Robolectric's sandbox would otherwise load its own copy of stubs.server classes, and the app
     * would see a different BackendServer.shared than the test does.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.server")
            .build()

    init {
        val server = BackendServer.shared
        System.setProperty("garvira.apiUrl", server.url)
        System.setProperty("garvira.websiteUrl", server.url)
        // Trimming the slash first avoids a double slash: a URL base/ gives base/images.
        System.setProperty("garvira.imagesUrl", server.url.trimEnd('/') + "/images")
        System.setProperty("garvira.twitterApiUrl", server.url + "twitter/")
    }
}
