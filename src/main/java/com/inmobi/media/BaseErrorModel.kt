/*
 * Empty base class of the SDK's error models.
 */
package com.inmobi.media

open class BaseErrorModel
