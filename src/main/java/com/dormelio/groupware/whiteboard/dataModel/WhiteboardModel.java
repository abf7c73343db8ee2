package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Iterator;

/**
 * The root node of the Whiteboard tree.
 */
public class WhiteboardModel extends ScreenModel implements Cloneable
{
	/**
	 * Creates a default WhiteboardModel, visible to everyone.
	 * 
	 * <p>
	 * @param context
	 */
	public WhiteboardModel(WhiteboardContext context)
	{
		super(context, "Whiteboard Root");
		setName("Whiteboard");
		// Everyone is accepted on the visible ACL, so every participant can see the root.
		visibleACL.addAcceptEntry(ACLTerm.ALL_ENTRY);
	}

	/**
	 * Create up a whiteboard model from elements.
	 * 
	 * <p>
	 * @param context
	 * @param element
	 * @param progress
	 */
	public WhiteboardModel(WhiteboardContext context, WBElement element, ProgressUpdate progress)
	{
		// Chaining first sets the name and ACL before any element is processed.
		this(context);

		try
		{
			/*
			 * Populate the mediaCache, then drop its element so it is not processed as a node.
			 */
			WBElement mediaElement = (WBElement) element.getChild("_MediaCache");
			if (mediaElement != null)
			{
				context.getMediaCache().elementToMediaCache(mediaElement, progress);
				// This changes the caller's element. It must run before elementToObject, or the
				// cache would be looked up as a template and loaded as a node.
				element.removeChild("_MediaCache");
			}

			elementToObject(element, progress);
		}
		catch(Exception exception)
		{
			// Errors are logged and swallowed, so the caller gets a partly populated model.
			Debug.exception(this, "WhiteboardModel", exception, true);
		}
		finally
		{
			// This runs even after a failure, dropping media that no loaded node refers to.
			context.getMediaCache().pruneUnreferenced();
		}
	}

	/**
	 * Create up a whiteboard model from a stream.
	 * 
	 * <p>
	 * @param context
	 * @param istr
	 */
	public WhiteboardModel(WhiteboardContext context, DataInputStream istr)
	{
		this(context);
		try
		{
			// streamToObject always throws, so this constructor only yields the default model plus
			// a logged exception.
			streamToObject(istr);
		}
		catch(Exception exception)
		{
			Debug.exception(this, "WhiteboardModel", exception, true);
		}
	}

	/**
	 * Not supported for the root model; always throws.
	 * 
	 * <p>
	 * @param istr the stream of WhiteboardXML
	 * @throws java.lang.Exception always
	 */
	public RegisteredTemplate streamToObject(DataInputStream istr) throws Exception
	{
		throw new Exception("WhiteboardModel should not be streamed out.");
	}

	/**
	 * Populates a model from JDOM.
	 * 
	 * <p>
	 * @param element
	 * @param progress
	 * @throws java.lang.Exception
	 * @return this model
	 */
	public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception
	{
		super.elementToObject(element, progress);
		Iterator iter = element.getChildren().iterator();
		while(iter.hasNext())
		{
			WBElement nextEl = (WBElement) iter.next();
			try
			{
				// Each top-level child is loaded on its own, so one bad subtree does not stop its
				// siblings.
				processElement(nextEl, this, progress);
			}
			catch(Exception exception)
			{
				/*
				 * A full media cache is not logged.
				 */
				if(!(exception instanceof MediaFullException))
				{
					Debug.exception(this, "elementToObject", exception, true);
				}
			}
		}
		return this;
	}

	/**
	 * Not supported for the root model; always throws.
	 * 
	 * <p>
	 * @param istr the stream of WhiteboardXML
	 */
	public String streamToString(DataInputStream istr)
	{
		throw new RuntimeException("WhiteboardModel should not be streamed in.");
	}

	/**
	 * Not supported for the root model; always throws.
	 * 
	 * <p>
	 * @param ostr
	 * @throws java.lang.Exception always
	 */
	public void objectToStream(DataOutputStream ostr) throws Exception
	{
		throw new Exception("WhiteboardModel should not be streamed in.");
	}

	/**
	 * Not supported for the root model; always throws.
	 * 
	 * <p>
	 * @param parent
	 * @throws java.lang.Exception always
	 */
	public WBElement objectToElement(WBElement parent) throws Exception
	{
		throw new Exception("WhiteboardModel should not be sent to JDOM.");
	}

	private WBNode processElement(WBElement element, WBNode node, ProgressUpdate progress)
			throws Exception
	{

		if(progress != null)
		{
			progress.setValue(element.getInstanceCount());
		}

		// The tag name is lowercased before lookup, so tag case does not affect which template is
		// chosen.
		RegisteredTemplate newNode = context.getTemplateRegistry().templateFactory(
				element.getName().toLowerCase(), element, progress);

		if(newNode instanceof WhiteboardModel)
		{
			throw new Exception("Whiteboard element cannot be recursive.");
		}
		if(newNode != null && !(newNode instanceof WBNode))
		{
			throw new RuntimeException(
					"WhiteboardModel.processElement: new Element is not a WBNode: " + newNode);
		}
		// If the factory returns null, nothing is attached here. Its children are still built, but
		// with a null parent they are not added anywhere.
		if(node != null && newNode != null)
		{
			node.add((WBNode) newNode);
		}
		/*
		 * Children of this node are added using recursion, below the node just created.
		 */
		WBElement[] elements = new WBElement[element.getChildren().size()];
		elements = (WBElement[]) element.getChildren().toArray(elements);
		for(int i = 0; i < elements.length; i++)
		{
			// Recursion depth follows the element nesting depth.
			processElement(elements[i], (WBNode) newNode, progress);
		}
		return (WBNode) newNode;
	}
}
