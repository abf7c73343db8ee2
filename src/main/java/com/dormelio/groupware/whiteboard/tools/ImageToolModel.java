/*
 * Places a bitmap image on a whiteboard screen. It can draw an optional border using the inherited
 * stroke and colour plus its own border transparency attribute. New instances come from
 * toolFactory, either from an action event that opens a file, clip-art or screen-capture dialog
 * through the ImageUI, or from external File, Image or InputStream data. In both paths a clone of
 * this template is made, the chosen image's bytes and file name are loaded into the clone's own
 * WBImage, and the chosen image is then deleted. Saved instances are rebuilt by the element and
 * stream constructors, which log failures rather than throw. The border flag travels only as an
 * XML "Border" attribute.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolImageAlpha;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;
import com.dormelio.util.ExternalDataBean;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;

import org.jdom.Attribute;

/**
 * The inherited color attribute serves as both the border colour and the fill alpha; render draws
 * nothing while its alpha is zero.
 */
public class ImageToolModel extends AbstractToolModel implements Cloneable
{
    /**
     * toolFactory compares the action command against these strings; any other command, including
     * this one, opens the file dialog.
     */
    public static final String ACTION_FILE = "fromFile";

    public static final String ACTION_CLIP_ART = "fromClipArt";

    public static final String ACTION_SCREEN_CAPTURE = "fromScreenCapture";

    static final String WBD_NAME = "ImageTool";

    static final String IMAGE_UI_CLASS = "com.dormelio.groupware.whiteboard.compatibility.module.ui.ImageUI";

    /**
     * Transparency for the border; it is registered as an attribute and given its own copy in each
     * clone.
     */
    protected ToolImageAlpha borderAlpha;

    /**
     * Each tool owns its own WBImage, since clone copies it; delete sets it to null, which is why
     * several methods check for null.
     */
    protected WBImage image = null;

    public ImageToolModel(WhiteboardContext context)
    {
        this(context, WBD_NAME);
    }

    public ImageToolModel(WhiteboardContext context, String name)
    {
        super(context, name);
        toolNeedsInking = true;
        image = new WBImage(context);

        // The stroke becomes the image border, set below to width 1.0 with square caps, bevel
        // joins and no dash pattern.
        stroke.setPanelKey("imageProperties");
        stroke.setDisplayName(I18N.getString("tool.imageBorder"));
        stroke.setStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0,
            (float[]) null, 0.0f);
        color.setName("BorderColor");
        color.setDisplayName(I18N.getString("tool.borderColor"));
        color.setPanelKey(null);
        borderAlpha = new ToolImageAlpha(context);
        borderAlpha.setDisplayName(I18N.getString("tool.borderTransparency"));
        borderAlpha.setPanelKey("imageProperties");
        // The border stays hidden until setFrameVisible(true) is called, for example by
        // elementToObject reading Border="true".
        hasFrame = false;
        registerIfClass("ImageToolModel");
    }

    public ImageToolModel(WhiteboardContext context, WBElement element,
        ProgressUpdate update)
    {
        this(context);

        try
        {
            // On failure the exception is logged and the tool keeps the defaults set by
            // this(context).
            elementToObject(element, update);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "elementToObject constructor", ex, true);
        }
    }

    public ImageToolModel(WhiteboardContext context, WBInputStream istr)
    {
        this(context);

        try
        {
            streamToObject(istr);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "streamToObject constructor", ex, true);
        }
    }

    /**
     * Builds a tool directly from raw image bytes: the template is applied before the image is
     * loaded, then the bounds are set to area and evaluated.
     */
    public ImageToolModel(WhiteboardContext context, byte[] imageData,
        String fileName, Rectangle area)
    {
        this(context);
        setTemplate(context);
        image.loadImage(imageData, fileName);
        setBounds(area);
        evaluateBounds();
    }

    public AbstractToolModel toolFactory(ScreenModel screen,
        WBNode container, ActionEvent e, boolean reciprocal)
    {
        WBImage image;
        ImageUIInterface ui = (ImageUIInterface) getUI();

        // A null event means "copy this template"; a clone failure is printed and yields null
        // instead of throwing.
        if (e == null)
        {
            try
            {
                return (ImageToolModel) clone();
            }
            catch (Exception ex)
            {
                System.out.println("Unable to create a new ImageToolModel: " +
                    ex);

                return null;
            }
        }

        String action = e.getActionCommand();

        if (action.equals(ACTION_SCREEN_CAPTURE))
        {
            image = ui.postScreenCaptureDialog(I18N.getString(
                        "ImageToolModel.screenCaptureDialogTitle"),
                    I18N.getString("ImageToolModel.screenCaptureDialogButton"),
                    screen);
        }
        else if (action.equals(ACTION_CLIP_ART))
        {
            image = ui.postClipArtDialog(I18N.getString(
                        "ImageToolModel.clipArtDialogTitle"),
                    I18N.getString("ImageToolModel.clipArtDialogButton"),
                    screen);
        }
        else
        {
            image = ui.postFileDialog(I18N.getString(
                        "ImageToolModel.fileDialogTitle"),
                    I18N.getString("ImageToolModel.fileDialogButton"), screen);
        }

        // A cancelled dialog or a result without image data produces null, so the caller gets no
        // tool.
        if ((image != null) && image.imageExists())
        {
            ImageToolModel newTool = null;

            try
            {
                // The clone records the action command so the new tool remembers which source
                // created it; it is marked initialized because its image is already chosen.
                newTool = (ImageToolModel) clone(e.getActionCommand());
                newTool.initialized = true;
            }
            catch (CloneNotSupportedException ex)
            {
                Debug.exception(this, "toolFactory", ex, true);
                // This fallback keeps the default action name, because it is not built by
                // clone(actionName).
                newTool = new ImageToolModel(context);
            }

            // setImage loads the chosen image's bytes into newTool's own WBImage before that
            // chosen image is deleted on the next line.
            newTool.setImage(image);

            image.delete();

            return (newTool);
        }
        else
        {
            return (null);
        }
    }

    public AbstractToolModel toolFactory(ExternalDataBean toolData,
        ScreenModel screen, WBNode container, boolean reciprocal)
    {
        ImageToolModel newTool = null;
        WBImage image = null;

        // Only File, Image and InputStream data are handled; any other type leaves image null, so
        // the method returns null.
        if (toolData.getData() instanceof File)
        {
            File imageFile = null;

            try
            {
                imageFile = (File) toolData.getData();
            }
            catch (Exception ex)
            {
                Debug.exception(this, "Incorrect data", ex, true);

                return null;
            }

            image = ((ImageUIInterface) getUI()).loadImage(context, imageFile);
        }
        else if (toolData.getData() instanceof Image)
        {
            Image imageObject = null;

            try
            {
                imageObject = (Image) toolData.getData();
            }
            catch (Exception ex)
            {
                Debug.exception(this, "Incorrect data", ex, true);

                return null;
            }

            image = ((ImageUIInterface) getUI()).loadImage(context,
                    imageObject);
        }
        else if (toolData.getData() instanceof InputStream)
        {
            InputStream is = null;

            try
            {
                is = (InputStream) toolData.getData();
            }
            catch (Exception ex)
            {
                Debug.exception(this, "Incorrect data", ex, true);

                return null;
            }

            image = ((ImageUIInterface) getUI()).loadImage(context, is);
        }

        if ((image != null) && image.imageExists())
        {
            try
            {
                newTool = (ImageToolModel) clone();
                newTool.initialized = true;
            }
            catch (CloneNotSupportedException ex)
            {
                Debug.exception(this, "toolFactory", ex, true);
                newTool = new ImageToolModel(context);
            }

            // The content type from the external data is carried onto the new tool together with
            // the image.
            newTool.setContentType(toolData.getContentType());
            newTool.setImage(image);

            image.delete();

            return (newTool);
        }
        else
        {
            return (null);
        }
    }

    /**
     * Copies the ancestor; if cloning fails, it falls back to the null-event factory, which clones
     * this template instead.
     */
    public AbstractToolModel toolFactory(ScreenModel screen,
        WBNode container, boolean reciprocal, AbstractToolModel ancestor)
    {
        try
        {
            return (ImageToolModel) ancestor.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            return (toolFactory(screen, container, (ActionEvent) null, reciprocal));
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        return (clone(getActionName()));
    }

    /**
     * image and borderAlpha are cloned so that the copy and the original never share them;
     * registerIfClass is run again for the copy.
     */
    public Object clone(String actionName) throws CloneNotSupportedException
    {
        ImageToolModel imageToolModel = (ImageToolModel) super.clone();
        imageToolModel.image = (WBImage) image.clone();

        imageToolModel.borderAlpha = (ToolImageAlpha) borderAlpha.clone();
        imageToolModel.registerIfClass("ImageToolModel");
        imageToolModel.setActionName(actionName);

        return (imageToolModel);
    }

    protected void registerAttributes()
    {
        super.registerAttributes();

        addAttribute(borderAlpha);
        addAttribute(image);
        // After the base attributes, the two image-specific attributes are added, and the action
        // name defaults to clip art.
        setActionName(ACTION_CLIP_ART);
    }

    public void setInConference(boolean inConference)
    {
        // A media screen reference is registered only when the conference state actually changes
        // and media data exists; this runs before super.setInConference so isConferenceNode still
        // reports the old state.
        if (isConferenceNode() != inConference)
        {
            if (image.getMediaData() != null)
            {
                context.getMediaCache().registerMediaScreenReference(getObjectID(),
                    inConference, findScreenParent(),
                    image.getMediaData().getMediaID());
            }
        }

        super.setInConference(inConference);
    }

    public boolean createOnlyToScreen() {
        return false;
    }

    /**
     * True only while the image holds data, whatever the initialized flag says.
     */
    public boolean isInitialized()
    {
        return ((image != null) && image.hasImage());
    }

    public int creationMouseEvent(MouseEvent e)
    {
        int response = 0;
        // Repainting both before and after the move refreshes both the old area and the new one.
        context.getController().repaint(this);

        switch (e.getID())
        {
        case MouseEvent.MOUSE_RELEASED:

            // Release ends placement with 2 when shift is held and 1 otherwise; MOUSE_MOVED makes
            // the image follow the pointer.
            response = e.isShiftDown() ? 2 : 1;

            break;

        case MouseEvent.MOUSE_MOVED:
            setLocation(e.getX(), e.getY());

            break;

        default:
            break;
        }

        context.getController().repaint(this);

        return (response);
    }

    public int creationKeyEvent(KeyEvent event)
    {
        // Escape returns 3 after a visible-change notice; other key releases go to the
        // controller's navigation handling, and the method returns 0.
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            notifyVisibleChange();

            return (3);
        }

        if ((event.getID() == KeyEvent.KEY_RELEASED) &&
                (context.getController() != null))
        {
            context.getController().processNavKey(event);
        }

        return (0);
    }

    public AbstractUI getUI()
    {
        if (toolUI == null)
        {
            toolUI = toolUIFactory("com.dormelio.groupware.whiteboard.compatibility.module.ui.ImageUI");
        }

        return (toolUI);
    }

    /**
     * Fields are cleared before super.delete; getDisplayName, addMediaRequest, render and hasImage
     * check for the resulting null.
     */
    public  void delete()
    {
        borderAlpha = null;
        image = null;
        super.delete();
    }

    public String getDisplayName()
    {
        // Long file names are cut to 29 characters and end in an ellipsis.
        if ((image != null) && (image.getImageFilename() != null))
        {
            String fileName = image.getImageFilename();

            boolean needEllipsis = fileName.length() > 29;
            // allocLength is only the buffer's starting capacity. For a 40-character name, 29
            // characters plus "..." gives 32; a 29-character name stays as it is.
            int allocLength = Math.min(29, fileName.length());

            if (needEllipsis)
            {
                allocLength += 3;
            }

            StringBuffer displayName = new StringBuffer(allocLength);
            displayName.append(fileName.substring(0,
                    Math.min(29, fileName.length())));

            // This test matches needEllipsis, because at most 29 characters were appended.
            if (fileName.length() > displayName.length())
            {
                displayName.append("...");
            }

            setDisplayName(displayName.toString());
        }
        else
        {
            setDisplayName("");
        }

        return (super.getDisplayName());
    }

    public void addMediaRequest(Short clientId)
    {
        if (image != null)
        {
            image.addMediaRequest(clientId);
        }
    }

    public String streamToString(WBInputStream istr)
    {
        StringBuffer msg = new StringBuffer();
        msg.append(super.streamToString(istr));

        // The border flag shown is this object's current hasFrame, not a value read from istr.
        return (msg.toString() + ", Border=" + hasFrame);
    }

    /**
     * No image-specific fields are added to the base stream format, so the border flag does not
     * travel this way.
     */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
    }

    public RegisteredTemplate streamToObject(WBInputStream istr)
        throws Exception
    {
        super.streamToObject(istr);

        return (this);
    }

    public RegisteredTemplate elementToObject(WBElement element,
        ProgressUpdate progress) throws Exception
    {
        super.elementToObject(element, progress);

        String borderString = element.getAttributeValue("Border");

        // The match is case-insensitive; a missing attribute or any other value leaves the frame
        // setting unchanged.
        if ((borderString != null) && borderString.equalsIgnoreCase("true"))
        {
            setFrameVisible(true);
        }
        return (this);
    }

    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
        throws Exception
    {
        WBElement element = new WBElement(getName());
        super.objectToElement(element, progress);

        // Border is written only when true, which agrees with elementToObject, where a missing
        // attribute means no border.
        if (hasFrame)
        {
            element.setAttribute(new Attribute("Border", "true"));
        }
        return (element);
    }

    public void render(Graphics g)
    {
        if (color.getAlpha() > 0)
        {
            ((ImageUIInterface) getUI()).draw(g, this);

            if (image != null)
            {
                // The image is told it was rendered only after the UI has drawn it.
                image.imageRendered();
            }
        }
    }

    public int getFillAlpha()
    {
        return (color.getAlpha());
    }

    public void setFillAlpha(int alpha)
    {
        color.setAlpha(alpha);
        notifyVisibleChange();
    }

    public void setImage(WBImage image)
    {
        // The visible change is sent before the new image is loaded and the sizing change after
        // it; the tool is resized to the image's own size.
        notifyVisibleChange();
        this.image.loadImage(image.getImageBytes(), image.getImageFilename());
        setSize(new DDimension(image.getSize()));
        notifySizingChange();
    }

    public void setSize()
    {
        notifyVisibleChange();
        // Resizes the tool to the natural size of the image it currently holds.
        setSize(new DDimension(image.getSize()));
        notifySizingChange();
    }

    public boolean isFrameVisible()
    {
        return (hasFrame);
    }

    public void setFrameVisible(final boolean b)
    {
        // hasFrame is changed inside a Runnable passed to Debug.swingInvokeLater, not directly,
        // with a visible-change notice before the flag flips and a sizing notice after it.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                notifyVisibleChange();
                hasFrame = b;
                notifySizingChange();
            }
        });
    }

    public WBImage getImage()
    {
        return (image);
    }

    public boolean hasImage()
    {
        // Returns false after delete has set image to null.
        return ((image != null) ? image.hasImage() : false);
    }
}
