/*
 * Marker for fields that carries no values and stays readable through reflection at run time.
 */
package com.inmobi.media.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
internal annotation class NonNullable
