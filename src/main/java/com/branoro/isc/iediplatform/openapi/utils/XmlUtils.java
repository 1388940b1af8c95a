/*
 * Provides two XML helpers. One reads a single XPath value from a classpath XML file whose parsed
 * Document is cached by path. The other rewrites an XML string in compact form, which the request
 * signer uses to normalise bodies before hashing.
 */
package com.branoro.isc.iediplatform.openapi.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XmlUtils {
    /**
     * Parsed documents stay cached for the life of the class, so a changed resource is not reread.
     * The HashMap and the shared SAXReader have no locking.
     */
    private static final Map<String, Document> documents = new HashMap<>();
    private static final SAXReader reader = new SAXReader(); //常量

    /**
     * Returns the text of the first node matching xpath; no match gives a null node and a
     * NullPointerException.
     */
    public static String getClassString(String path, String xpath) throws DocumentException {

        Document document = getDocument(path);

        Node node = document.selectSingleNode(xpath);
        return node.getText();
    }

    private static Node getNode(Document document, String xpath) {

        return document.selectSingleNode(xpath);
    }

    /**
     * The first call for a path parses the classpath resource and caches it; later calls return
     * the same Document object.
     */
    private static Document getDocument(String path) throws DocumentException {
        Document document = documents.get(path);
        if (document == null) {
            InputStream inputStream = XmlUtils.class.getClassLoader().getResourceAsStream(path);
            document = reader.read(inputStream);
            documents.put(path, document);
        }
        return document;
    }

    /**
     * Parses with external general and parameter entities turned off, then writes the document
     * back with compact formatting. Any parse or write failure is wrapped in a RuntimeException.
     */
    public static String xmlCompactFormat(String xml) {
        try {
            // 禁止解析外部实体
            SAXReader saxReader = new SAXReader();
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = saxReader.read(new StringReader(xml));
            // Compact format drops newlines and trims text, so layout whitespace in the input does
            // not reach the output.
            OutputFormat format = OutputFormat.createCompactFormat(); // 使用紧凑格式
            format.setIndent(false); // 不缩进
            StringWriter stringWriter = new StringWriter();
            XMLWriter writer = new XMLWriter(stringWriter, format);
            writer.write(document);
            return stringWriter.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
