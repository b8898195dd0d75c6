/*
 * Lifecycle of one classifier: IDLE takes a call, BUSY owns the call in flight, DESTROYED is final.
 */
package com.inmobi.media

internal enum class ClassifierState { IDLE, BUSY, DESTROYED }
