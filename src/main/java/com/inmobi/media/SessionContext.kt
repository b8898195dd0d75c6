/*
 * Classification context shared by every classifier in the process: which category each classified
 * item got, how often each category matched, and whether any classification has succeeded.
 */
package com.inmobi.media

internal enum class ContextState { INITIAL, ACTIVE }

internal object SessionContext {
    val lock = Any()
    var contentHistory: MutableMap<String, String> = LinkedHashMap()
    var categoryHistory: MutableMap<String, Int> = LinkedHashMap()
    var state = ContextState.INITIAL
}
