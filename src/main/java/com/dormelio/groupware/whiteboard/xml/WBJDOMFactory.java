package com.dormelio.groupware.whiteboard.xml;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXHandler;

/**
 * Builds the elements of a whiteboard data file as {@link WBElement}s numbered in the order they
 * are read, so that reading the document can report its progress by element.
 */
public class WBJDOMFactory extends DefaultJDOMFactory
{
    private int instanceCount = 0;
    private SAXHandler saxHandler = null;

    /**
     * @return the number of elements built
     */
    public int getInstanceCount()
    {
        return instanceCount;
    }

    /**
     * @param saxHandler the handler of the builder that uses this factory
     */
    public void setSAXHandler(SAXHandler saxHandler)
    {
        this.saxHandler = saxHandler;
    }

    public SAXHandler getSAXHandler()
    {
        return saxHandler;
    }

    public Element element(String name, Namespace namespace)
    {
        return new WBElement(name, namespace, ++instanceCount);
    }

    public Element element(String name)
    {
        return element(name, Namespace.NO_NAMESPACE);
    }

    public Element element(String name, String uri)
    {
        return element(name, Namespace.getNamespace("", uri));
    }

    public Element element(String name, String prefix, String uri)
    {
        return element(name, Namespace.getNamespace(prefix, uri));
    }
}
