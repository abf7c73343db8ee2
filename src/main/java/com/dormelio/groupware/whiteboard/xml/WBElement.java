package com.dormelio.groupware.whiteboard.xml;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * <p>Title: WBElement.java</p>
 * <p>Description: This class extends org.jdom.Element adding an instance
 * counter that can be read and set by the code building or reading the
 * DOM tree.</p>
 */
public class WBElement
    extends Element
{
    private int instanceCount = 0;


    /**
     * Parameterless constructor
     */
    protected WBElement()
    {
    }


    /**
     * Three parameter constructor
     *
     * @param name the element's name.
     * @param namespace the element's namespace (can be no namespace).
     * @param instance the instance count.
     */
    public WBElement(String name, Namespace namespace, int instance)
    {
        super();
        setName(name);
        setNamespace(namespace);
        instanceCount = instance;
    }


    /**
     * One parameter constructor, the namespace is set to no namespace and the
     * instance count is zero.
     *
     * @param name the name of the element.
     */
    public WBElement(String name)
    {
        this(name, null, 0);
    }


    /**
     * Two parameter constructor.
     *
     * @param name the name of the element.
     * @param uri the namespace for the element. The namespace prefix is empty.
     */
    public WBElement(String name, String uri)
    {
        this(name, Namespace.getNamespace("", uri), 0);
    }


    /**
     * Three parameter constructor.
     *
     * @param name the element's name.
     * @param prefix the prefix for the namespace.
     * @param uri the URI for the namespace.
     */
    public WBElement(String name, String prefix, String uri)
    {
        this(name, Namespace.getNamespace(prefix, uri), 0);
    }


    /**
     * This gets the instance count of the object.
     *
     * @return the instance count.
     */
    public int getInstanceCount()
    {
        return instanceCount;
    }


    /**
     * This sets the instance count of the object.
     *
     * @param instance the instance number.
     */
    public void setInstanceCount(int instance)
    {
        instanceCount = instance;
    }
}
