/*
 * Wraps a selection of whiteboard nodes as a clipboard or drag-and-drop payload. The constructor
 * fixes the offered flavors once: the internal node-list flavor first, then the image flavor
 * unless a screen is mixed with other nodes. getTransferData returns the encoded node list to a
 * whiteboard of the same session, and otherwise renders an image, either a full-size screen
 * thumbnail or all tools drawn over their combined bounds while the data model is locked.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.compatibility.module.ImageWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.flavors.InternalNodeListFlavor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.TreePath;

public class TransferableTreePath implements Transferable
{
	public static final DataFlavor NODELIST_FLAVOR =
		new InternalNodeListFlavor();	

	private ArrayList<DataFlavor>			flavors = new ArrayList<DataFlavor>();
	private boolean							hasScreenModel = false;
	private InternalNodeListFlavor			nodeListFlavor = null;
	private ArrayList<TreePath>				treePaths;
	private ArrayList<WBNode>				wbNodes;
	private WhiteboardContext				context;

	public TransferableTreePath(ArrayList<TreePath> tps, ArrayList<WBNode> wbns, WhiteboardContext context)
	{
		treePaths = tps;
		wbNodes = wbns;
		this.context = context;
		// Any ScreenModel in the list sets the flag, wherever it sits in the list.
		for (int i = 0; i < wbNodes.size(); i++)
		{
			if (wbNodes.get(i) instanceof ScreenModel)
			{
				hasScreenModel = true;
			}
		}
		try
		{
			nodeListFlavor = new InternalNodeListFlavor(wbNodes, this.context); 
			flavors.add(nodeListFlavor);
		}
		catch (ClassNotFoundException ex)
		{
			// Rethrown unchecked, so callers of the constructor get a RuntimeException rather than
			// a checked one.
			throw new RuntimeException("Cannot create an InternalNodeListFlavor", ex);
		}
		// [screen, tool] offers only the node list; [screen] or [tool, tool] also offers an image.
		if(!hasScreenModel || wbNodes.size() == 1)
		{
			flavors.add(DataFlavor.imageFlavor);
		}
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		// Sized exactly, so toArray fills this array rather than allocating another.
		DataFlavor[] flavs = new DataFlavor[flavors.size()];
		flavs = flavors.toArray(flavs);
		return flavs;
	}
	
	public boolean hasScreenModel()
	{
		return hasScreenModel;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		boolean result = false;
		for (int i = 0; i < flavors.size(); i++)
		{
			if (flavor.equals(flavors.get(i)))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		Rectangle bounds = null;
		
		// on transfer to a whiteboard of the same session the payload is the encoded node list
		if (flavor instanceof InternalNodeListFlavor)
		{
			// The session test uses the stored flavor and this context, not the requested flavor;
			// if it fails, control falls through and ends at null.
			for (int i = 0; i < flavors.size(); i++)
			{
				if (flavors.get(i) instanceof InternalNodeListFlavor)
				{
					InternalNodeListFlavor internalFlavor = null;
					internalFlavor = (InternalNodeListFlavor)flavors.get(i);
					
					if(InternalNodeListFlavor.isSameSession(internalFlavor, context))
					{
						return nodeListFlavor.getEncodedData();
					}
				}
			}	
			
		} 
		if (flavor.equals(DataFlavor.imageFlavor))
		{
			// externally, we make the image for whatever is dropped on the other application
			WBNode wbNode = wbNodes.get(0);
			if (wbNode instanceof ScreenModel)
			{
				ScreenModel screen = (ScreenModel)wbNode;
				Dimension size = screen.getScreenSize();
				
				return screen.getThumbnail(size.width, size.height, null, 3);						
			}
			else
			{
				BufferedImage image;
				synchronized(context.getDataModel())
				{
					Iterator<WBNode> tools = wbNodes.iterator();
					while (tools.hasNext())
					{
						// Every non-screen node here must be an AbstractToolModel, or the cast
						// throws.
						AbstractToolModel tool = (AbstractToolModel)tools.next();
						
						if (bounds == null)
						{
							bounds = tool.getVBounds();
						}
						else
						{
							// Grows bounds in place: (0,0,10,10) with (5,5,10,10) gives
							// (0,0,15,15).
							Rectangle.union(bounds, tool.getVBounds(), bounds);
						}
					}
					// A fresh iterator, since the bounds loop used up the first one.
					tools = wbNodes.iterator();					
					image = ImageWriterGraphics.processToolToImage(null, tools, (int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height, true, null);
				}
				return image;
			}
		}

		// Reached by unsupported flavors and by node-list requests from another session.
		return null;
	}
}
