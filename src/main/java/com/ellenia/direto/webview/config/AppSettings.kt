package com.ellenia.direto.webview.config

/**
 * Tests point URL at their BackendStub before each run.
 */
object AppSettings {

    /**
     * The backend's base address: the backend stand-in (stubs/backend) on this machine.
     */
    var URL = "http://localhost:8080"
}
