/*
 * Tests XmlUtils: compacting an XML string, rejecting malformed input, and reading a node's text
 * from an XML resource by path.
 */
package com.branoro.isc.iediplatform.openapi;

import com.branoro.isc.iediplatform.openapi.utils.XmlUtils;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class XmlUtilsTest {

    @Test
    void xmlCompactFormatDropsIndentationAndLineBreaks() {
        // Indentation and line breaks go away, the empty <c></c> becomes <c/>, and a UTF-8
        // declaration is added.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a><b>1</b><c/></a>",
                XmlUtils.xmlCompactFormat("<a>\n    <b>1</b>\n    <c></c>\n</a>"));
    }

    @Test
    void xmlCompactFormatRefusesMalformedXml() {
        // The tag <b> is never closed.
        assertThrows(RuntimeException.class, () -> XmlUtils.xmlCompactFormat("<a><b></a>"));
    }

    @Test
    void getClassStringReadsTheNodeFromSortXml() throws DocumentException {
        // The resource is looked up by relative path, and the node is selected by an absolute
        // path.
        assertEquals("id,name", XmlUtils.getClassString("sort/sort.xml", "/sort/order/fields"));
    }
}
