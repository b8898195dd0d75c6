/*
 * Holds an optional error code, message, command and params, all private, nullable and null by
 * default, on top of BaseErrorModel.
 */
package com.inmobi.media.ads.common.models

import com.inmobi.media.BaseErrorModel
import com.inmobi.media.annotations.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
class HtmlVideoCommandError(
    private val errorCode: Short? = null,
    private val errorMsg:   String? = null,
    private var command:    String? = null,
    private var params:     String? = null
) : BaseErrorModel()
