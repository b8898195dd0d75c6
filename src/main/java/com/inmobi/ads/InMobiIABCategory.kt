package com.inmobi.ads

/**
 * An IAB content taxonomy category: a short [code] and a human-readable [name].
 */
public class InMobiIABCategory(public val code: String, public val name: String)
