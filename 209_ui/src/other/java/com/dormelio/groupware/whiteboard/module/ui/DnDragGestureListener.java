/*
 * Lets the user drag selected whiteboard tree nodes and draws translucent previews of them while
 * the drag runs. When a gesture starts, the eligible selected rows are filtered and each is
 * rendered to a half-transparent image that stores its offset from the drag origin. The matching
 * nodes are wrapped in a TransferableTreePath for the drag. Drag-source events then record the
 * current pointer location, which getLocation exposes, and ask the attached DnDropTargetListener
 * to repaint its cue zone. paintDraggedImages draws the images at a given point and records the
 * painted area in ghostRectangle, so later repaints can erase exactly that area when the drag
 * leaves, changes action or ends.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class DnDragGestureListener implements DragGestureListener, DragSourceListener
{
	// inner class holding the image of a dragged item and its offset from the mouse position
	class ImageElement extends BufferedImage
	{
		//The translated location that is meant to be rendered
		private Point offset = new Point();
		
		public ImageElement(int width,int height,int imageType)
		{
			super(width,height,imageType);
		}

		public Point getOffset(){return offset;}
		public void setOffset(int x, int y){offset = new Point(x,y);}
		public void setOffset(Point p){offset = p;}
	}
	
	private WhiteboardContext context;

	// drawing information
	private ArrayList<ImageElement> dragImages = new ArrayList<ImageElement>();
	/**
	 * Union of the areas last drawn by paintDraggedImages, kept so repaintDraggedImage and
	 * dragDropEnd can repaint exactly the region the previews covered.
	 */
	private Rectangle ghostRectangle = new Rectangle();
	private int iconHeight = 0;
	private Point lastMousePoint = new Point();

	private DnDropTargetListener dropTargetListener = null;

	/**
	 * Pointer location as returned by getLocation; it is null before the first dragOver and after
	 * the drag exits, changes action or ends, and a null location makes paintDraggedImages draw
	 * nothing.
	 */
	private Point dropListenerLocation = null;
	
	public void setDropTargetListener(DnDropTargetListener listener)
	{
		dropTargetListener = listener;
	}

	// nodes to drag
	private boolean dragSource = true;

	private TreePath[] selectedPaths = null;
	private boolean sourceNodeInBackground = false;
	private ScreenModel sourceNodeParentScreen = null;
	/**
	 * Nodes accepted by dragGestureRecognized, in the same order as dragImages, and handed to the
	 * transferable.
	 */
	private ArrayList<WBNode> sourceNodes = new ArrayList<WBNode>();

	private TreePath[] sourceTreePaths;
	private Point startDragPoint = new Point();
	private DndTree tree;

	public DnDragGestureListener(WhiteboardContext context, DndTree tree) {
		this.context = context;
		this.tree = tree;
	}

	public void dragGestureRecognized(DragGestureEvent evt)
	{
		ArrayList<TreePath> pathArrayList = new ArrayList<TreePath>();

		JTree tree = (JTree)evt.getComponent();
		if (tree != (DndTree)evt.getComponent())
			return;
		startDragPoint = evt.getDragOrigin();

		// Each gesture starts from empty lists so previews and nodes from an earlier drag are not
		// carried over.
		dragImages.clear();
		sourceNodes.clear();
		dropListenerLocation = null;

		// get the paths
		selectedPaths = tree.getSelectionPaths();
		if (selectedPaths == null)
			return;
		selectedPaths = ActionUtilities.pruneRootChildren(selectedPaths);

		// make images of each of the paths
		for (int i=0; i<selectedPaths.length; i++)
		{
			TreePath path = selectedPaths[i];

			// Can't move the background item.
			WBNode sourceNode = ActionUtilities.getWBNode(path);
			
			// Skips a path whose last component is not the node's display peer, so only rows that
			// show the node itself are dragged.
			if (sourceNode!=null && path.getLastPathComponent()!=sourceNode.getDisplayPeer())
				continue;

			// Only nodes that are not a screen root, not a screen that refuses deletion, and not
			// background are draggable.
			if (sourceNode!=null && !(sourceNode instanceof ScreenRoot) &&
					(!(sourceNode instanceof ScreenModel) || ((ScreenModel)sourceNode).canDelete()) &&
					!sourceNode.isBackground())
			{
				sourceNodeParentScreen = sourceNode.getScreenParent();

				// Can't move background graphics except if the background is "selected".
				if ((sourceNode instanceof AbstractToolModel) &&
						((AbstractToolModel)sourceNode).isInBackground() &&
						(!sourceNodeParentScreen.canEditBackground()))
					continue;

				// Bounds for sizing dragged images.
				Rectangle raPath = tree.getPathBounds(path);
				
				// getPathBounds gives null for a row that is not shown, such as one under a
				// collapsed parent; that row gets no image and is not dragged.
				if (raPath!=null)
				{
					// The official JTree API way to get a JLabel for a tree node.
					boolean isLeaf = tree.getModel().isLeaf(path.getLastPathComponent());
					JLabel lbl = (JLabel)tree.getCellRenderer().getTreeCellRendererComponent(
							tree, path.getLastPathComponent(), false, tree.isExpanded(path), isLeaf, tree.getRowForPath(path), false);

					// This actually sets the bounds.
					lbl.setSize((int)raPath.getWidth(), (int)raPath.getHeight());

					Icon icon = lbl.getIcon();
					// X position where the label text begins; with a 16-pixel icon and a 4-pixel
					// gap the gradient starts at 20, so it is not drawn over the icon.
					int nStartOfText = (icon==null)? 0 : icon.getIconWidth()+lbl.getIconTextGap();

					// make sure the highest possible icon height get use for any item
					if (ScreenModel.getStaticIcon() != null)
						iconHeight = ScreenModel.getStaticIcon().getIconHeight();
					else
						iconHeight = lbl.getHeight();

					// create an image of the selected item with text and icon with true transparency
					ImageElement dragImage = new ImageElement((int)raPath.getWidth(), (int)raPath.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
					// Offset from the drag origin to the row's corner: a row at (20,40) dragged
					// from (35,48) gets (-15,-8), so at target (100,200) it is painted at
					// (85,192).
					dragImage.setOffset(raPath.x-startDragPoint.x, raPath.y-startDragPoint.y);

					Graphics2D g2 = dragImage.createGraphics();
					//paint it with the JTree way
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
					// SRC with 0.5 alpha writes the label into the image at half opacity.
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
					lbl.paint(g2);

					// DST_OVER puts the shadow-to-transparent gradient behind the label pixels
					// already drawn, shading the text area only.
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OVER, 0.5f));
					g2.setPaint(new GradientPaint( nStartOfText, 0f, SystemColor.controlShadow,
							tree.getWidth(), 0, new Color(255,255,255,0)));
					g2.fillRect(nStartOfText, 0, tree.getWidth(), dragImage.getHeight());

					g2.dispose();	// release the graphics context

					dragImages.add(dragImage);
					sourceNodes.add(sourceNode);
					pathArrayList.add(path);
				}
			}
		}
		// When every selected path was filtered out, no drag is started.
		if (pathArrayList.size()==0)
			return;

		// wrap in a transferable
		TransferableTreePath transferable = new TransferableTreePath(pathArrayList,sourceNodes, context);

		// With a null cursor and null image the default drag cursor is used; the previews are
		// painted separately through paintDraggedImages, and this object receives the drag-source
		// events.
		evt.startDrag(null,
				null,
				new Point(5,5),
				transferable,
				this
		);
		dragSource = true;
	}

	public void dragEnter(DragSourceDragEvent e)
	{
	}

	public void dragOver(DragSourceDragEvent e)
	{
		// Reacts only when the pointer has moved, so repeated events at one spot cause no repaint.
		if (!e.getLocation().equals(lastMousePoint))
		{
			if (dropTargetListener!=null){
				dropTargetListener.repaintCueZone();
			}

			lastMousePoint = e.getLocation();

			dropListenerLocation = e.getLocation();

		}
	}

	/**
	 * Repaints the last ghost area in the given tree, which erases the previews, and has the drop
	 * target listener refresh its cue zone.
	 */
	public void repaintDraggedImage(JTree tree)
	{
		tree.repaint(ghostRectangle);
		if (dropTargetListener!=null)
			dropTargetListener.repaintCueZone();
	}

	public void dropActionChanged(DragSourceDragEvent e)
	{
		// Clearing the location stops previews from being painted until the next dragOver sets it
		// again.
		dropListenerLocation = null;
		repaintDraggedImage(tree);
	}

	public void dragExit(DragSourceEvent e)
	{
		dropListenerLocation = null;
		repaintDraggedImage(tree);
	}

	public void dragDropEnd(DragSourceDropEvent e)
	{
		JTree tree = (JTree) e.getDragSourceContext().getComponent();
		if (tree instanceof DndTree)
		{
			Graphics2D g2 = (Graphics2D)tree.getGraphics();
			tree.repaint(ghostRectangle.getBounds());
		}
		dragSource = false;
		dropListenerLocation = null;
		if (dropTargetListener!=null)
			dropTargetListener.endDropCleanup();
	}

	public Point getLocation()
	{
		return dropListenerLocation;
	}
	
	/**
	 * Draws every preview at ptDragTarget plus its offset and grows ghostRectangle to cover them
	 * all; rows drawn at (85,192) sized 120x18 and at (85,210) sized 90x18 give a ghost area of
	 * (85,192,120,36).
	 */
	public void paintDraggedImages(Graphics g,Point ptDragTarget)
	{
		Rectangle2D paintRect = null;
	
		//don't draw images if no location is specified
		if (ptDragTarget==null)
			return;
	
		int x,y;
		for (int i=0; i<dragImages.size(); i++)
		{
			ImageElement dragImage = (ImageElement)dragImages.get(i);
			x = ptDragTarget.x + dragImage.getOffset().x;
			y = ptDragTarget.y + dragImage.getOffset().y;
	
			// The first image resets ghostRectangle, so the area from the previous paint is
			// dropped.
			if (paintRect == null)
			{
				paintRect = new Rectangle(x, y, dragImage.getWidth(), dragImage.getHeight());
				ghostRectangle.setRect(paintRect);
			}
			else
			{
				paintRect.setRect(x, y, dragImage.getWidth(), dragImage.getHeight());
				Rectangle.union(ghostRectangle,paintRect,ghostRectangle);
			}
	
			g.drawImage(dragImage,x,y,null);
		}
	}
}
