/*
 * Underwriting ad parameters; their generated data-class toString appears in analytics log
 * messages.
 */
package com.calravel.pra.metrics.google

data class UnderwritingOpParams(val extra: String?, val layout: String, val position: String)
