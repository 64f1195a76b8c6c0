/*
 * Enumerates the Debug, Release and Staging build types.
 */
package app.core

enum class BuildType {
    Debug,
    Release,
    Staging
}
