/*
 * Parses an XML string into a namespace-aware DOM document, so elements can be looked up by
 * namespace URI; malformed input throws.
 */
package com.calravel.commons.xml.dom

import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

object Dom {
    @JvmStatic
    fun parseDoc(xml: String): Document = DocumentBuilderFactory.newInstance()
        .apply { isNamespaceAware = true }
        .newDocumentBuilder()
        .parse(InputSource(StringReader(xml)))
}
