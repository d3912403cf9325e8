package com.braledex.crossroads.phoenix.common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a parsed XML document. Names are matched case-sensitively.
 */
public class XMLElement {

    private final Element element;

    public XMLElement(Element element) {
        this.element = element;
    }

    /**
     * The first direct child element of that name, or null when there is none.
     */
    public final XMLElement getChild(String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                return new XMLElement((Element) n);
            }
        }
        return null;
    }

    /**
     * The element's text with surrounding blanks removed; an empty element gives "".
     */
    public final String getValue() {
        return element.getTextContent().trim();
    }

    /**
     * The attribute's value, or null when the element does not have it.
     */
    public final String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * True only for "true" in any letter case; a missing attribute gives false.
     */
    public final boolean getAttributeBoolean(String name) {
        return Boolean.parseBoolean(getAttribute(name));
    }
}
