package com.inmobi.ads

/**
 * A successful classification: the classified content, the matched IAB category code & name,
 * and related [keywords].
 */
public class InMobiContentClassificationResult(
    public val content: InMobiContent,
    public val iabCategory: InMobiIABCategory,
    public val keywords: List<String>,
)
