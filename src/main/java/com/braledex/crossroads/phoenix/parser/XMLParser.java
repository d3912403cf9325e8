/*
 * Parses the bytes into a DOM document with a default DocumentBuilderFactory, which detects the
 * encoding from the bytes. Each call to getRootElement wraps the document element in a new
 * XMLElement for look-ups.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.XMLElement;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses a whole XML document held in memory.
 */
public class XMLParser {

    private final Document document;

    public XMLParser(byte[] data) throws Exception {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    public final XMLElement getRootElement() {
        return new XMLElement(document.getDocumentElement());
    }
}
