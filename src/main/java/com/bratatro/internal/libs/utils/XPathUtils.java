/*
 * Evaluates XPath expressions against DOM nodes or documents, resolving prefixes through the EPUB
 * prefix table. The results come back as a single Element, a node list, a string, or a list of
 * Elements. Every helper compiles a fresh expression through getExpression, and they all share one
 * static factory and one namespace context. optElementNode turns any failure into null.
 */
package com.bratatro.internal.libs.utils;

import android.support.annotation.NonNull;

import com.bratatro.internal.libs.EpubNamespaceContext;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XPathUtils {

    public static XPathFactory xPathfactory = XPathFactory.newInstance();

    public static EpubNamespaceContext mNamespaceContext = new EpubNamespaceContext();

    public static XPathExpression getExpression(String expression) throws XPathExpressionException {
        XPath xpath = xPathfactory.newXPath();
        // Without this context, prefixed names such as opf:manifest in an expression would have no
        // namespace to resolve to.
        xpath.setNamespaceContext(mNamespaceContext);
        return xpath.compile(expression);
    }

    public static Element getElementNode(Object item, String expression) throws XPathExpressionException {
        XPathExpression xPathExpression = getExpression(expression);
        // When nothing matches, evaluate returns null, so the caller gets null and no exception. A
        // match that is not an element, such as an attribute, fails the cast.
        return (Element) xPathExpression.evaluate(item, XPathConstants.NODE);
    }

    public static Element optElementNode(Object item, String expression) {
        Element element = null;
        try {
            // Every exception is swallowed, including a ClassCastException from a non-element
            // match, so null means either no match or an error.
            element = getElementNode(item, expression);
        } catch (Exception ignore) {

        }
        return element;
    }

    public static NodeList getElementNodeSet(Object item, String expression) throws XPathExpressionException {
        XPathExpression xPathExpression = getExpression(expression);
        return (NodeList) xPathExpression.evaluate(item, XPathConstants.NODESET);
    }

    public static String getElementText(Object item, String expression) throws XPathExpressionException {
        XPathExpression xPathExpression = getExpression(expression);
        // An expression that matches nothing yields an empty string, not null.
        return (String) xPathExpression.evaluate(item, XPathConstants.STRING);
    }

    @NonNull
    public static ArrayList<Element> getElementArrayList(Object item, String expression) throws XPathExpressionException {
        ArrayList<Element> elementList = new ArrayList<>();
        NodeList nodeList = getElementNodeSet(item, expression);
        if (nodeList != null) {
            Element element;
            for (int i = 0; i < nodeList.getLength(); i++) {
                // Each selected node must be an Element; a text or attribute node throws
                // ClassCastException here.
                element = (Element) nodeList.item(i);
                elementList.add(element);
            }
        }
        return elementList;
    }
}
