package com.dormelio.groupware.whiteboard.xml;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.dataModel.MediaItem;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.ProcessingInstruction;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/*
 * The top level document object for handling JDOM XML file I/O.
 * One of these is created for each file read or written.
 */
public class WhiteboardDataFile
{

    private Document jdoc;

    private WBSAXBuilder builder;

    private WhiteboardContext context;

    private WBJDOMFactory factory = null;

    private int depth;

    private int progressValue = 0;

    private boolean proxiesEncountered = false;

    private boolean continueOperation = true;

    private HashSet mediaSet = new HashSet();

    public WhiteboardDataFile(WhiteboardContext context)
    {
        super();

        this.jdoc = null;
        this.builder = null;
        this.context = context;
    }

    /**
     * Each instance reads once: a second call throws because the document from the first read is
     * still held.
     */
    public synchronized boolean readDataStream(BufferedInputStream stream) throws Exception, WhiteboardDataFileException
    {
        if (stream == null)
        {
            throw new WhiteboardDataFileException("No stream supplied.");
        }

        if (jdoc != null)
        {
            throw new WhiteboardDataFileException("Existing JDOM document.");
        }

        builder = new WBSAXBuilder(false);
        factory = new WBJDOMFactory();
        builder.setFactory(factory);
        // Do not resolve external entities from the data being read
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        jdoc = builder.build(stream);

        return true;
    }

    /**
     * The factory only exists after readDataStream, so calling this earlier has nothing to count.
     */
    public synchronized int getMaxInstances()
    {
        return factory.getInstanceCount();
    }

    public boolean writeData(File file, ScreenModel[] writeRoots, ProgressUpdate progress) throws Exception,
        WhiteboardDataFileException
    {
        if (file == null)
        {
            throw new WhiteboardDataFileException("No file selected.");
        }
        if (writeRoots == null)
        {
            throw new WhiteboardDataFileException("Null whiteboard tree.");
        }

        // Move the You Tree into the JDOM
        jdoc = new Document(treeToJDOM(writeRoots, progress));

        // Write the JDOM to a file now
        progress.setFilename(" - writing data to file -");
        XMLOutputter fmt = new XMLOutputter(Format.getPrettyFormat());
        FileOutputStream out = new FileOutputStream(file);
        fmt.output(jdoc, out);
        out.close();
        // The maximum is pulled down to the value actually reached, because the padded estimate
        // usually overshoots.
        progress.setMaximum(progress.getValue());
        return true;
    }

    public String writeToString(ScreenModel[] writeRoots, ProgressUpdate progress) throws Exception,
        WhiteboardDataFileException
    {
        if (writeRoots == null)
        {
            throw new WhiteboardDataFileException("Null whiteboard tree.");
        }

        // Move the You Tree into the JDOM
        jdoc = new Document(treeToJDOM(writeRoots, progress));

        // Write the JDOM to a string now
        progress.setFilename(" - writing data to file -");
        XMLOutputter fmt = new XMLOutputter(Format.getPrettyFormat());
        StringWriter out = new StringWriter();
        fmt.output(jdoc, out);
        String str = out.toString();
        out.close();
        progress.setMaximum(progress.getValue());
        return str;
    }

    public WBElement getRootElement()
    {
        return (jdoc == null ? null : (WBElement)jdoc.getRootElement());
    }

    /**
     * Processing instructions go into the document content after the root element. Before a read
     * or write there is no document, and false is returned.
     */
    public boolean addProcessingInstruction(String instruction, Map valueMap)
    {
        if (jdoc == null)
            return false;
        jdoc.addContent(new ProcessingInstruction(instruction, valueMap));
        return true;
    }

    /**
     * Returns null rather than an empty list when the node is not a WBElement.
     */
    public List getChildren(Object node, String elementName)
    {
        if (!(node instanceof WBElement))
            return null;

        WBElement eNode = (WBElement)node;
        return eNode.getChildren(elementName);
    }

    /**
     * Mirrors the parsed document as a Swing tree. Nothing is added when no document has been read
     * or written.
     */
    public void treeOutputter(DefaultMutableTreeNode root)
    {
        if (jdoc != null)
            processElement((WBElement)jdoc.getRootElement(), root);
    }

    protected void processElement(WBElement el, DefaultMutableTreeNode dmtn)
    {
        // A text child is added only when the normalized text is non-empty. Attributes are added
        // as "@name" nodes, each holding its value as a child.
        DefaultMutableTreeNode dmtnLocal = new DefaultMutableTreeNode(el.getName());
        String elText = el.getTextNormalize();
        if ((elText != null) && !elText.equals(""))
            dmtnLocal.add(new DefaultMutableTreeNode(elText));
        processAttributes(el, dmtnLocal);
        for (Iterator iter = el.getChildren().iterator(); iter.hasNext() && continueOperation;)
        {
            WBElement nextEl = (WBElement)iter.next();
            processElement(nextEl, dmtnLocal);
        }
        dmtn.add(dmtnLocal);
    }

    protected void processAttributes(WBElement el, DefaultMutableTreeNode dmtn)
    {
        for (Iterator atts = el.getAttributes().iterator(); atts.hasNext() && continueOperation;)
        {
            Attribute att = (Attribute)atts.next();
            DefaultMutableTreeNode node = new DefaultMutableTreeNode("@" + att.getName());
            node.add(new DefaultMutableTreeNode(att.getValue()));
            dmtn.add(node);
        }
    }

    /**
     * ScreenRoot entries write every non-proxy template screen, with nested screens included.
     * ScreenModel entries write only that screen beneath the Whiteboard element.
     */
    private WBElement treeToJDOM(WBNode[] treeRoots, ProgressUpdate progress) throws Exception
    {
        proxiesEncountered = false;

        int children = 0, i;

        for (i = 0; i < treeRoots.length; i++)
            children += countChildren(treeRoots[i]);

        // children is a lower bound on the amount of work to be done.
        progress.setMaximum((int)((float)children * 1.2));
        progressValue = 0;
        progress.setValue(progressValue);

        WBElement whiteboardModel = new WBElement("Whiteboard");

        for (i = 0; i < treeRoots.length && continueOperation; i++)
        {
            // Any and all screen trees can be stored
            if (treeRoots[i] instanceof ScreenRoot)
            {

                for (Iterator iter = treeRoots[i].iterateScreens(); iter.hasNext() && continueOperation;)
                {

                    Object obj = iter.next();
                    if (obj instanceof RegisteredTemplate)
                    {
                        if (obj instanceof WBNodeProxy)
                        {
                            proxiesEncountered = true;
                            continue;
                        }

                        RegisteredTemplate treeNode = (RegisteredTemplate)obj;

                        // No depth limit, so screens nested at any level under this template are
                        // written too.
                        depth = Integer.MAX_VALUE;
                        WBElement element = processChildren((WBNode)treeNode, (WBElement)null, 1, progress);
                        if (element != null)
                        {
                            whiteboardModel.addContent(element);
                        }
                    }
                }
            }
            else if (treeRoots[i] instanceof ScreenModel)
            {
                // With a depth of 1, nested screens arrive at descent 2 and are skipped.
                depth = 1;
                whiteboardModel = processChildren(treeRoots[i], whiteboardModel, 1, progress);
            }
        }// end of FOR that iterates over screenRoots in the YouTree

        // mediaSet is never cleared, so it also keeps media gathered by earlier writes on this
        // instance.
        context.getMediaCache().emitMediaCache(whiteboardModel, mediaSet, progress);

        if (proxiesEncountered)
        {
        }

        return whiteboardModel;
    }

    /**
     * Each node counts its tools plus one for itself, summed through containers. A node with 3
     * tools holding one child with 2 tools counts (3+1)+(2+1) = 7.
     */
    private int countChildren(WBNode root)
    {
        int children = root.getToolCount() + 1;

        if (root.isContainer())
        {
            for (Iterator iter = root.iterateContainer(); iter.hasNext();)
            {
                children += countChildren((WBNode)iter.next());
            }
        }
        return children;
    }

    /**
     * Returns the container passed in, or this node's own element when none was given. Unsaveable
     * screens, and screens deeper than the depth limit, add nothing.
     */
    private WBElement processChildren(WBNode treeRoot, WBElement root, int descent, ProgressUpdate progress)
        throws Exception
    {
        WBElement thisElement;
        LinkedList oldIterators = new LinkedList();

        // If they asked for something that can't be saved, bail.
        if (treeRoot instanceof ScreenModel)
        {
            if (!((ScreenModel)treeRoot).canSave() || (descent > depth))
            {
                return root;
            }
        }

        // This adds the tool count plus one, the same amount countChildren gave the node, so the
        // bar tracks the estimate.
        progressValue += treeRoot.getToolCount();
        progress.setValue(++progressValue);

        if (treeRoot instanceof ScreenModel)
        {

            progress.setFilename(((ScreenModel)treeRoot).getScreenName());

            // Scan down the tree and find all of the MediaItem elements that
            // need to be created because this subtree is a template. Do this
            // once in code to locate all of the images used in the subtree (
            // which basically means visit every node ). Images are sent to the
            // Media Cache where they are assigned element id's. As objects
            // containing
            // images are written to disk, the element id for the image
            // effectively
            // "swizzles" the image pointer for persistent storage.
            oldIterators.add(((ScreenModel)treeRoot).iterateTools());

            // The iterator of a group runs at once, and the interrupted iterator waits at the back
            // of the queue. Nesting of any depth is visited without recursion.
            do
            {
                Iterator iter = (Iterator)oldIterators.removeFirst();

                while (iter.hasNext())
                {
                    WBNode node = (WBNode)iter.next();

                    if (node instanceof WBNodeProxy)
                    {
                        proxiesEncountered = true;
                        continue;
                    }

                    // If this is a container, then we need to descend into it
                    if (node instanceof GroupToolModel)
                    {
                        // Group nodes are only descended into and never tested as images
                        // themselves.
                        oldIterators.add(iter);
                        iter = ((GroupToolModel)node).iterateTools();
                        continue;
                    }

                    if (node instanceof ImageToolModel)
                    {
                        WBImage wbImage = ((ImageToolModel)node).getImage();
                        if (wbImage != null)
                        {
                          if (wbImage.getMediaData() != null)
                          {
                            MediaItem mediaItem = context.getMediaCache().getMediaItem(wbImage.getMediaData().getMediaID());
                            // The set keeps each media item once, however many images share it.
                            mediaSet.add(mediaItem);
                          }
                        }
                    }
                }
            }
            while (!(oldIterators.isEmpty()));
        }

        // All nodes have something to say about themselves. This might be an
        // element with a value, or it might be a named container for other
        // elements,
        // or it might contain sub-elements of its own, in the case of
        // containers of similar things.

        thisElement = treeRoot.objectToElement(root, progress);

        // If the caller already has been build a container for us, then use it.
        // Otherwise, WE are
        // the container for all of the objects to come.
        if (root == null)
        {
            root = thisElement;
        }
        else if (thisElement == null)
        {
            WBUtils.timedLog("WhiteboardDataFile", "processChildren, objectToElement returns null");
        }
        else
        {
            root.addContent(thisElement);
        }

        // Run down through any screens in this node ( if it can be a screen )
        // and
        // generate appropriate children.
        for (Iterator iter = treeRoot.iterateScreens(); iter.hasNext() && continueOperation;)
        {

            Object obj = iter.next();
            if ((obj instanceof RegisteredTemplate) && !(obj instanceof WBNodeProxy))
            {
                RegisteredTemplate treeNode = (RegisteredTemplate)obj;

                // The return value is not needed because nested screens add themselves to
                // thisElement.
                processChildren((WBNode)treeNode, thisElement, descent + 1, progress);
            }
        }

        return root;
    }

    /**
     * This reads the document of the jdom argument, not this instance. The root name is matched
     * ignoring case.
     */
    public synchronized WhiteboardModel processJDOM(WhiteboardDataFile jdom, WhiteboardContext context,
        ProgressUpdate progress) throws Exception
    {
        RegisteredTemplate obj;

        WBElement rootElement = jdom.getRootElement();

        // It's got to be a Whiteboard to be valid.
        String elementName = rootElement.getName();
        if (elementName.equalsIgnoreCase("Whiteboard"))
        {
            obj = context.getTemplateRegistry().templateFactory(elementName, rootElement, progress);

            if (!(obj instanceof WhiteboardModel))
            {
                throw new Exception("Top of JDOM is not a Whiteboard: " + WBUtils.objectName(obj));
            }

            return (WhiteboardModel)obj;
        }
        else
        {
            throw new Exception("File is not a WhiteboardDataFile.");
        }
    }

    /**
     * The flag is never set back, so any later traversal on this instance stops at once.
     */
    public void endOperation()
    {
        continueOperation = false;
    }
}
