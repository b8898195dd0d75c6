/*
 * Marker for classes that carries no values and is kept at runtime, so reflection can read it.
 */
package com.inmobi.media.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
internal annotation class KeepFieldsAndConstructors
