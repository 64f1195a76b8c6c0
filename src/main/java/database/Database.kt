package database

/**
 * The app's local database, as AppComponent names it; nothing reads from it.
 */
class Database
