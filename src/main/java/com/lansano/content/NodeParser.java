package com.lansano.content;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the start tag the pull parser stands on, with its attributes and whole subtree, into a
 * DOM Element. The parser is left on the element's end tag.
 */
public class NodeParser {
    /**
     * Every element is created by this one document. Appending one to another Document needs
     * importNode first.
     */
    private final Document document;

    public NodeParser() {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Element readElement(XmlPullParser xpp) throws Exception {
        // The parser must stand on a START_TAG, because getName and the attributes are read from
        // the current event.
        Element element = document.createElement(xpp.getName());
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            element.setAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
        int event = xpp.next();
        // Stopping at END_DOCUMENT ends the loop on truncated input; the parser is then left at
        // the end of the document, not on an end tag.
        while (event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Recursion reads nested elements, so the call depth follows the nesting depth of
                // the XML.
                element.appendChild(readElement(xpp));
            } else if (event == XmlPullParser.TEXT) {
                Node text = document.createTextNode(xpp.getText());
                element.appendChild(text);
            }
            event = xpp.next();
        }
        return element;
    }
}
