/*
 * An annotation with no members, kept at runtime so reflection can detect it on classes and
 * fields.
 */
package app.meta

@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD )
@Retention(AnnotationRetention.RUNTIME)
annotation class TypeFieldMarker
