package com.inmobi.ads

/**
 * The content to classify: an ordered list of text snippets. Each string is one content item.
 */
public class InMobiContent(public val content: List<String>)
