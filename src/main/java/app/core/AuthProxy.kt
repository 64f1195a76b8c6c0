package app.core

/**
 * The sign-in proxy that AppComponent names; nothing calls it.
 */
interface AuthProxy
