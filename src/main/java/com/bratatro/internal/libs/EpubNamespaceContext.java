/*
 * Supplies a fixed table that binds six short prefixes to XML namespace URIs, so XPath expressions
 * elsewhere can use names such as opf:item or ncx:navPoint. Only the lookup from prefix to URI is
 * supported.
 */
package com.bratatro.internal.libs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public final class EpubNamespaceContext implements NamespaceContext {

    private final Map<String, String> mNamespaceMap = new HashMap<String, String>() {
        {
            put("ns", "urn:oasis:names:tc:opendocument:xmlns:container");
            put("xhtml", "http://www.w3.org/1999/xhtml");
            put("opf", "http://www.idpf.org/2007/opf");
            put("ncx", "http://www.daisy.org/z3986/2005/ncx/");
            put("epub", "http://www.idpf.org/2007/ops");
            put("enc", "http://www.w3.org/2001/04/xmlenc#");
        }
    };

    @Override
    public String getNamespaceURI(String prefix) {
        // Returns null for any prefix not in the table, including the empty default prefix.
        return mNamespaceMap.get(prefix);
    }

    @Override
    public String getPrefix(String namespaceURI) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        throw new UnsupportedOperationException();
    }
}
