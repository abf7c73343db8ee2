package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.compatibility.CSoftReference;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.MediaData;
import com.dormelio.groupware.whiteboard.dataModel.MediaEvent;
import com.dormelio.groupware.whiteboard.dataModel.MediaID;
import com.dormelio.groupware.whiteboard.dataModel.MediaItem;
import com.dormelio.groupware.whiteboard.dataModel.MediaListener;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.xml.DeferredImageContent;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.MimeUtils;
import com.dormelio.util.image.gif.AnimationFrame;
import com.dormelio.util.image.gif.AnimationInstance;
import com.dormelio.util.image.gif.GifFile;
import com.dormelio.util.image.gif.ImageObject;
import com.sun.jimi.core.Jimi;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.Attribute;

/**
 * This is the object which represents bitmap images in the object tree.  The
 * image bytes are held in shared media data.  This allows
 * streamToObject/objectToStream and elementToObject/objectToElement etc. to be
 * implemented using the bytes rather than the ImageObject that wraps an image.
 * The ImageObject is only constructed when first needed.
 */
public class WBImage extends AbstractAttribute implements Cloneable, MediaListener
{
    /**
     * The cached image data for this image, shared through the media cache.
     */
    private MediaData mediaData = null;

    /**
     * What we call the image when we save it.
     */
    private String imageFilename = null;

    /**
     * The mime type of the image file.  If the image file type is not valid the
     * value is null.
     */
    private String imageFileMimeType = null;

    /**
     * The size of the image.  Kept separate from the image object so we
     * don't have to load the image data for every image just to get its
     * size.  Null means we don't know -- need to decompress the image data
     * to get it.
     */
    private Dimension imageSize = null;

    /**
     * The area that was occupied by this image when last painted.
     */
    private Rectangle oldRepaintArea = new Rectangle();


    /**
     * The instance data for any animation that may be currently in progress.
     */
    private AnimationInstance animationInstance = null;

    /**
     * A description of any error recorded during the attempt to load the image.
     */
    private String errorMessage = null;


    /**
     * Create an empty image.
     *
     * @param context
     *           Context to which the model belongs.
     */
    public WBImage(WhiteboardContext context)
    {
        super(context, "Image");

        // This puts every constructor in the same empty state. removeMedia does nothing at this
        // point.
        eraseImage();
    }


    /**
     * Create an image from a file.
     *
     * @param context Context to which the model belongs.
     * @param file image file to read.
     */
    public WBImage(WhiteboardContext context, File file)
    {
        this(context);

        loadImage(file);
    }


    /**
     * Create an image from a named file.
     *
     * @param context Context to which the model belongs.
     * @param filename image filename.
     */
    public WBImage(WhiteboardContext context, String filename)
    {
        this(context);

        loadImage(filename);
    }


    /**
     * Create an image from the given bytes.
     *
     * @param context Context to which the model belongs.
     * @param buf array of image bytes.
     * @param fileName image file name.
     */
    public WBImage(WhiteboardContext context, byte[] buf, String fileName)
    {
        this(context);

        loadImage(buf, fileName);
    }


    /**
     * Create an empty image.
     *
     * @param context Context to which the model belongs.
     * @param element
     * @param update
     */
    public WBImage(WhiteboardContext context, WBElement element, ProgressUpdate update)
    {
        // The element is ignored. Content is loaded later through elementToObject.
        this(context);

        // leaving in for robustness against old method.
    }


    /**
     * Create an empty image.
     *
     * @param context Context to which the model belongs.
     * @param istr
     */
    public WBImage(WhiteboardContext context, DataInputStream istr)
    {
        // The stream is ignored. Content is loaded later through streamToObject.
        this(context);

        // leaving in for robustness against old method.
        // Nothing to actually get from here any more.
    }


    /**
     * Unhook from media cache, if necessary.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            // This releases the cache registration when the image is collected without delete
            // having been called.
            if (mediaData != null)
                removeMedia();
        }
        finally
        {
            super.finalize();
        }
    }


    /**
     * Return a clone of this image.
     *
     * @return Object
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Only the fields below are carried over. Anything else starts as the plain constructor
        // leaves it.
        WBImage newImage = new WBImage(context);

        newImage.imageSize = imageSize;
        newImage.imageFilename = imageFilename;
        newImage.imageFileMimeType = imageFileMimeType;
        newImage.animationInstance = null;

        // The clone registers with the cache as another user of the same bytes and does not copy
        // them. Its animation is created on its first getImageObject call.
        if (mediaData != null)
            newImage.hookMediaData(mediaData);

        return newImage;
    }


    /**
     * Removes this image's media from the conference data exporter
     * (if applicable).
     */
    public void removeFromConference()
    {


        // Only images under a conference node have media with the data exporter.
        if (mediaData != null && getParent().isConferenceNode())
            context.getDataExporter().removeMedia(mediaData);
    }


    /**
     * Removes any image data and related listeners.
     */
    public void delete()
    {

        removeMedia();

        imageFileMimeType = null;
        imageSize = null;
        super.delete();
    }


    /**
     * Load the image file.
     *
     * @param file Java File object for image file to load
     * @return <code>true</code> if the image was loaded successfully,
     *         otherwise <code>false</code>.
     */
    public boolean loadImage(File file)
    {
        byte[] imageFileBuffer = null;

        removeMedia();
        // The mime type must be set before decoding, because getImageObject(byte[], String) reads
        // imageFileMimeType.
        setMimeType(file.getName(), Platform.getMimeType(file));
        BufferedInputStream in = null;
        ImageObject imageObject;
        errorMessage = null;

        try
        {
            in = new BufferedInputStream(new FileInputStream(file));
            // The whole file length is taken from available().
            int length = in.available();
            imageFileBuffer = new byte[length];
            in.read(imageFileBuffer);

            if (!MimeUtils.isValidFile(file))
            {
                imageFileBuffer = null;

                return false;
            }

            imageObject = getImageObject(imageFileBuffer, file.getPath());

            // Don't bother to save invalid image data.
            if (imageObject == null)
            {
                imageFileMimeType = null;

                return false;
            }

            // If the actual mime type differs from the one the filename
            // suggests, append the proper extension so that the image is
            // saved with it.
            if (!imageFileMimeType.equals(MimeUtils.getMimeType(imageFilename)))
            {
                imageFilename = imageFilename + "."
                        + MimeUtils.getEquivalentExtension(file);
            }

        }
        catch (FileNotFoundException fe)
        {
            errorMessage = fe.getMessage();
            imageFileMimeType = null;

            return false;
        }
        catch (ImageTooBigException itb)
        {
            imageObject = null;
            imageFileMimeType = null;
            errorMessage = itb.getMessage();
            return false;
        }
        catch (IOException ie)
        {
            errorMessage = ie.getMessage();
            Debug.exception(this, "loadImage", ie, true);
            imageFileMimeType = null;

            return false;
        }
        catch (RuntimeException r)
        {
            r.printStackTrace();
            imageObject = null;
            imageFileMimeType = null;
            errorMessage = r.getMessage();
            return false;
        }
        catch (Throwable t)
        {
            imageFileMimeType = null;
            errorMessage = t.getMessage();
            Debug.error(this, "loadImage", t.getMessage());
            return false;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    // Ignore
                }
                in = null;
            }
        }
        // Media is registered only after a successful decode, so failed loads leave this image
        // without media.
        makeMediaData(imageFileBuffer);
        mediaData.setMediaInstance(imageObject);
        // The decoded object now lives only in mediaData's soft reference and may be collected and
        // rebuilt later.
        imageObject = null;
        return true;
    }


    /**
     * Get any error description recorded during the image load. This will be
     * <code>null</code> if the image loaded properly.
     *
     * @return String description of error.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }


    /**
     * Load the image file.
     *
     * @param filename filename of image to load.
     * @return <code>true</code> if the image was loaded successfully,
     *         otherwise <code>false</code>.
     */
    public boolean loadImage(String filename)
    {
        File fin = new File(filename);
        return loadImage(fin);
    }


    /**
     * Create a new image with the specified bytes and filename.
     *
     * @param buf array of image bytes.
     * @param name image file name.
     * @return <code>true</code> if the image was loaded successfully,
     *         otherwise <code>false</code>.
     */
    public boolean loadImage(byte[] buf, String name)
    {
        removeMedia();
        setImageFilename(name);

        // The media has already been removed and the name set, so a null buffer leaves a named
        // image with no data.
        if (buf == null || name == null)
            return false;

        // Does not check for doctored image types.
        try
        {
            // Only the extension is checked here. Decoding waits until getImageObject.
            if (!MimeUtils.isValidExtension(name))
            {
                return false;
            }
        }
        catch (Throwable t)
        {
            Debug.error(this, "loadImage", t.getMessage());
            return false;
        }

        makeMediaData(buf);
        return true;
    }


    /**
     * Determine if this image has any data.
     *
     * @return <code>true</code> if there is image data present.
     */
    public boolean hasImage()
    {
        // The length comes from the MediaID, not from the bytes. An image read from a stream holds
        // only an id until the bytes arrive, so this can be true while getImageBytes is still
        // null.
        return mediaData != null ? (mediaData.getMediaID().getLength() > 0) : false;
    }


    /**
     * Determine if the image exists. Note that a file extension that cannot
     * be interpreted will cause the image to be <code>null</code>.
     *
     * @return <code>true</code> if the image is available.
     */
    public boolean imageExists()
    {
        return (imageFileMimeType != null);
    }


    /**
     * Get the image object for this image.
     * <p/>
     * The image object holds the in-memory representations of the image.
     * <p/>
     * The image object is held by the media data through a soft reference
     * and is rebuilt from the image bytes when it has been collected.
     *
     * @return the image object for this image.
     */
    public ImageObject getImageObject()
    {

        if (mediaData == null)
        {
            return null;
        }

        ImageObject imageObject = null;

        CSoftReference imageRef = null;
        // Several images can share one MediaData. Locking on it stops them from decoding the same
        // bytes at the same time.
        synchronized (mediaData)
        {
            imageRef = mediaData.getMediaInstance();
            // Rebuild only when there is no instance or the soft reference has been cleared, and
            // only when the media has a nonzero length.
            if ((imageRef == null || imageRef.get() == null) && hasImage())
            {
                if (getImageBytes() != null)
                {
                    try
                    {
                        imageObject = getImageObject(getImageBytes(), getImageFilename());
                        mediaData.setMediaInstance(imageObject);
                    }
                    catch (RuntimeException re)
                    {
                        // A failed decode is returned as null and nothing is cached, so the next
                        // call tries again.
                        imageObject = null;
                        return imageObject;
                    }
                }
            }
            else
            {
                if (imageRef != null)
                {
                    imageObject = (ImageObject) imageRef.get();
                }
                else
                    imageObject = null;
            }
        }

        // The animation is created once, only for multi-frame images whose parent is an
        // ImageToolModel that is not deleted.
        if (animationInstance == null && imageObject != null && canAnimate()
            && imageObject.getFrameCount() > 1)
        {
            animationInstance = new Animation(this, imageObject);
        }
        context.getMediaCache().noteMediaReference(mediaData);
        return imageObject;
    }


    /**
     * Get the image filename for this image.
     *
     * @return image filename
     */
    public String getImageFilename()
    {
        return imageFilename;
    }


    /**
     * Set the image filename for this image.
     *
     * @param name image file name.
     */
    public void setImageFilename(String name)
    {
        setMimeType(name, MimeUtils.getMimeType(name));
    }


    /**
     * Get the byte representation for this image.
     *
     * @return byte array of image data, or <code>null</code> if there is no
     *         media data.
     */
    public byte[] getImageBytes()
    {
        return mediaData != null ? mediaData.getMedia() : null;
    }


    /**
     * Store a byte stream into this image and set the filename.
     *
     * @param buf   array of image bytes.
     * @param name  filename for the image.
     */
    public void setImageBytes(byte[] buf, String name)
    {
        // Unlike loadImage, this neither checks the extension nor decodes the bytes.
        removeMedia();
        makeMediaData(buf);
        notifyVisibleChange();
        setImageFilename(name);
    }


    /**
     * Erase this image. Clears any bytes, filenames, and size associated with
     * this image.
     */
    public void eraseImage()
    {
        removeMedia();

        imageFilename = null;
        imageFileMimeType = null;
        imageSize = null;
    }


    /**
     * Returns the size of this image.  This only requires creating the
     * ImageObject for this image if there is a controller.  If the image
     * size has already been determined, that value is returned without
     * taking any action.
     *
     * @return size of the image object.
     */
    public Dimension getSize()
    {

        // The size is computed once and cached. Without a controller it is set to 0 × 0 with no
        // decoding.
        if (imageSize == null)
        {
            if (context.getController() != null)
            {
                ImageObject imageObject = null;
                try
                {
                    imageObject = getImageObject();
                }
                catch (RuntimeException re)
                {
                    // Ignored; treated as an image that could not be loaded.
                }
                // Limit the size of images as processing can stall the app.
                if (imageObject != null
                    && imageObject.getHeight()
                    * imageObject.getWidth() <= 2000 * 2000)
                {
                    imageSize = new Dimension(imageObject.getWidth(),
                                              imageObject.getHeight());
                }
                else
                {
                    // eraseImage resets imageSize to null, so the 0 × 0 size must be assigned
                    // after it. The cached 0 × 0 then stops later calls from decoding the image
                    // again.
                    eraseImage();
                    imageSize = new Dimension(0, 0);
                    imageFileMimeType = null;
                }

            }
            else
                imageSize = new Dimension(0, 0);
        }
        return imageSize;
    }


    /**
     * Determine the size of the image, then drop the image object again
     * unless other references to the media exist.
     */
    private void realizeUncachedSize()
    {
        // Just a reference to have the size computed. We will nuke the reference after.
        getSize();

        // A count of 1 or less means only this image uses the media. The decoded instance is then
        // dropped to save memory, while shared media keeps it.
        if (mediaData != null && context.getMediaCache().getRefCount(mediaData.getMediaID()) <= 1)
        {
            mediaData.setMediaInstance(null);
        }
    }


    /**
     * Load the image from the stream.
     *
     * @param istr Stream to load the object from.
     * @return an empty image if the stream holds no image, otherwise null.
     * @throws Exception The stream is closed or an IO error occurred.
     * @see #objectToStream(WBOutputStream)
     */
    @Override
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);

        // The read order must match objectToStream: flag, name, width, height, media id.
        boolean hasImage = WBUtils.readBoolean(istr, "WBImage hasimage");
        if (!hasImage)
        {
            // The returned empty image is what the caller gets when the stream holds no image.
            // Null is returned otherwise.
            return new WBImage(context);
        }

        setImageFilename(WBUtils.readUTF(istr, "WBImage name"));
        int width = WBUtils.readShort(istr, "WBImage width");
        int height = WBUtils.readShort(istr, "WBImage height");
        // A zero dimension means the size is unknown, and getSize will decode later to find it.
        if (width == 0 || height == 0)
            imageSize = null;
        else
            imageSize = new Dimension(width, height);

        // Only the id is on the stream. The bytes may arrive later through onMedia.
        hookMediaData(new MediaData(context, MediaID
            .streamToObject(istr)));

        // If the cache already holds media for this id, that MediaData is used so the image can be
        // shown at once.
        if (context.getMediaCache().contains(mediaData.getMediaID()))
        {
            mediaData = context.getMediaCache().getMediaItem(mediaData.getMediaID()).getMediaData();
            useMedia();

        }


        context.getDataExporter().incrementMediaReceived(mediaData, istr.getOriginatorId());

        return null;
    }


    /**
     * Describe the streamed image as text.
     *
     */
    public String streamToString(WBInputStream istr) // Monitor only; ignore throws
    {
        String value = null;
        boolean hasImage =  false;
        try
        {
            // This reads the same sequence as streamToObject, so it consumes the image's fields
            // from the stream.
            hasImage = istr.readBoolean();
            if (!hasImage)
            {
                return getName() + ": no image";
            }

            String name = istr.readUTF();
            int width = WBUtils.readShort(istr, "WBImage width");
            int height = WBUtils.readShort(istr, "WBImage height");
            MediaID mediaID = MediaID.streamToObject(istr);

            value = getName() + ": name=" + name
                    + ", width=" + width
                    + ", height=" + height
                    + mediaID;
        }
        catch (Exception e)
        {
            value = getName() + " Exception: " + e.getMessage();
        }
        return value;
    }


    /**
     * Save the image to the stream.
     *
     * @param ostr Stream to serialize this image out to.
     * @throws Exception The stream is closed or an IO error occurred
     * @see #streamToObject(WBInputStream)
     */
    @Override
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        boolean b = hasImage();
        ostr.writeBoolean(b);
        // Only the media id is written, not the bytes. The field order must match streamToObject.
        if (b && getSize() != null)
        {
            ostr.writeUTF(imageFilename);
            // Sizes go out as shorts, and the reader treats 0 as unknown.
            ostr.writeShort(getSize().width);
            ostr.writeShort(getSize().height);

            mediaData.getMediaID().objectToStream(ostr);
        }
    }


    /**
     * Construct an object from its XML representation.
     *
     * @param element The parsed XML element that has the image object/node as its
     *          contents.
     * @param progress Progress reporting.
     * @return An empty image if there was a problem parsing the name and
     *         size, otherwise null.
     */
    @Override
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
    {
        long imageCRC = 0l;
        Attribute crcAttribute = null;
        String imageName = null;
        imageSize = null;

        int imageLength = 0;
        try
        {
            imageName = element.getAttributeValue("name");
            // A missing name or size attribute throws here, and an empty image is returned.
            imageLength = element.getAttribute("size").getIntValue();


            crcAttribute = element.getAttribute("CRC");
            if (crcAttribute != null)
            {
                imageCRC = crcAttribute.getLongValue();
            }
        }
        catch (Exception ex)
        {
            Debug.exception(this, "elementToObject", ex, false, "parsing name and size");
            return new WBImage(context);
        }

        try
        {
            int width = element.getAttribute("w").getIntValue();
            int height = element.getAttribute("h").getIntValue();
            imageSize = new Dimension(width, height);
        }
        catch (Exception ex)
        {
            //Older Objects Will not have these attributes set.
        }


        byte[] bytes;
        // With a CRC, the bytes are looked up in the media cache by length and CRC. If the cache
        // has none, an empty array is used. Without a CRC the bytes are in the element text.
        if (crcAttribute != null)
        {

            MediaItem mediaItem = context.getMediaCache().getMediaItem(new MediaID(imageLength, imageCRC));

            if (mediaItem != null && mediaItem.getMediaData() != null)
                bytes = mediaItem.getMediaData().getMedia();
            else
                bytes = new byte[0];

        }
        else
        {
            bytes = Utils.bytesFromHex(element.getText());
            // This is no longer needed.
            element.getParent().removeContent(element);
        }

        loadImage(bytes, imageName);
        // w and h were absent, so decode now to learn the size and drop the decoded object unless
        // it is shared.
        if (imageSize == null)
        {
            realizeUncachedSize();
        }

        return null;
    }


    /**
     * Create an element for this image and append it to the given
     * <code>parent</code>. The image data is either referenced by CRC or
     * written as deferred content.
     *
     * @param parent The element to append to.
     * @param progress Progress reporting.
     * @return always null.
     */
    @Override
    public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
    {
        WBElement imElement = new WBElement(getName());


        if (getImageBytes() != null)
        {

            imElement.setAttribute(new Attribute("name", getImageFilename()));
            imElement.setAttribute(new Attribute("size", Integer.toString(getImageBytes().length)));
            imElement.setAttribute(new Attribute("w", Integer.toString(getSize().width)));
            imElement.setAttribute(new Attribute("h", Integer.toString(getSize().height)));
            // Saveable media is referenced only by CRC, which elementToObject resolves through the
            // media cache. Otherwise the bytes are written into the element.
            if(context.getMediaCache().isMediaSaveable(mediaData.getMediaID())){
               imElement.setAttribute(new Attribute("CRC", Long.toString(mediaData.getMediaID().getCRC())));
            }
            else
            {
               imElement.addContent(new DeferredImageContent(getImageBytes()));
            }
            
        }
        else
        {
            // Placeholder attributes let elementToObject parse a name and size for an empty image
            // without failing.
            imElement.setAttribute(new Attribute("name", "dummy.png"));
            imElement.setAttribute(new Attribute("size", "0"));
            imElement.setAttribute(new Attribute("w", "0"));
            imElement.setAttribute(new Attribute("h", "0"));

        }
        parent.addContent(imElement);
        return null;
    }


    /**
     * Merges the specified new attribute into this one.
     *
     * @param newAttribute new attribute object to merge to this one.
     */
    @Override
    public void merge(AbstractAttribute newAttribute)
    {
        if (newAttribute instanceof WBImage)
        {
            // Try to avoid notification events for every little detail
            setAttributeNotificationSuppression();

            WBImage newImage = (WBImage) newAttribute;

            // Only the bytes and name are taken. A new image with no bytes leaves this one
            // unchanged.
            if (newImage.hasImage())
            {
                // Load the bytes for the image, then set the name
                if (newImage.getImageBytes() != null)
                {
                    loadImage(newImage.getImageBytes(), newImage.imageFilename);
                }
            }

            clearAttributeNotificationSuppression(true);
        }
    }


    /**
     * Set the MIME type for the image.
     *
     * @param name filename of the image.
     * @param mimeType MIME type of the image.
     */
    private void setMimeType(String name, final String mimeType)
    {
        // A null type is logged with a stack trace but still stored, so imageExists then reports
        // false.
        if (mimeType == null)
        {
            Debug.error(this, "setMimeType", "Set mime type null");
            Thread.dumpStack();
        }

        setAttributeChanged();

        imageFilename = name;
        imageFileMimeType = mimeType;
    }


    /**
     * Returns the string representation for this object. Intended for debugging
     * purposes only.
     *
     * @return string for this object.
     */
    public String toString()
    {
        long c = -1;
        int l = -1;
        if (mediaData != null)
        {
            c = mediaData.getMediaID().getCRC();
            l = mediaData.getMediaID().getLength();

        }
        return super.toString() + "[nm=" + imageFilename + ",buf.len=" + l + ",crc=" + c + "]";
    }


    /**
     * Get the image object for the specified bytes.
     *
     * @param imageFileBuffer Bitmap data to be turned into an image object.
     * @return An ImageObject for the bitmap, or null if invalid bitmap data.
     *         May throw {@link RuntimeException} if an image is too
     *         large to be loaded.
     */
    private ImageObject getImageObject(byte[] imageFileBuffer, final String name)
    {
        if (imageFileMimeType == null)
        {
            Debug.error(this, "getImageIcon", "Null mime type");
            Thread.dumpStack();
        }

        return getImageObject(imageFileBuffer, imageFileMimeType, name);
    }


    /**
     * Get an image object given image data and a file type.
     *
     * @param imageFileBuffer Bitmap data to be turned into an image object.
     * @param mimeType The file type of the image data to be loaded into the
     *                 buffer.
     * @return An ImageObject for the bitmap, or null if invalid bitmap data.
     *         May throw {@link RuntimeException} if an image is too
     *         large to be loaded.
     */
    private ImageObject getImageObject(byte[] imageFileBuffer, final String mimeType, final String name)
    {
        ImageObject imageObject = null;
        if (mimeType.equals("image/gif"))
        {

            GifFile gifFile = new GifFile(imageFileBuffer, name);
            try
            {
                // For GIFs the room needed by the entire animation counts, not just the first frame.
                // Check with MediaCache and only create the frames if we are under the limit.
                if (context.getMediaCache().
                        instanceTooBig(gifFile.getImageCount() * gifFile.getHeight() * gifFile.getWidth()))
                {
                    // The oversized bytes are dropped before the unchecked ImageTooBigException is
                    // thrown. loadImage and getImageObject() handle that exception.
                    if (mediaData != null)
                        mediaData.setMedia(null);
                    gifFile.dispose();
                    gifFile = null;
                    throw new ImageTooBigException(i18n.getString("WBImage.cacheLimit", name));
                }
                else
                {
                    imageObject = new ImageObject(gifFile, name);
                }
            }
            catch (InterruptedException ie)
            {
                // An interrupted GIF load is treated the same as invalid data.
                imageObject = null;
            }
        }
        else
        {
            try
            {

                Image jimiImage = Jimi.getImage(new ByteArrayInputStream(imageFileBuffer), mimeType);

                // The Jimi API allows the image decoding to be lazy (async).
                if (Utils.waitForImage(jimiImage))
                {
                    imageObject = new ImageObject(jimiImage, name);
                }
            }
            // This can occur if the image is too large.
            catch (RuntimeException ex)
            {
                // Cannot load this image so report it to the caller
                delete();
                throw new ImageTooBigException(ex.getMessage());
            }

            catch (Exception ex)
            {
                // Other decoding failures also clear the media, and the method returns null.
                delete();
            }
        }

        return imageObject;
    }


    // MediaListener Implementation ============================================
    /**
     * Remove the model as a listener from the cache. This is called when the
     * cache reports that the media was removed.
     *
     * @param mediaData the source object to be removed.
     */
    private void mediaRemoved(MediaData mediaData)
    {

        // Media is matched by identity, so events about other media are ignored.
        if (this.mediaData != null && this.mediaData == mediaData)
        {
            context.getMediaCache().removeMediaListener(this);
            this.mediaData = null;
        }
    }


    /**
     * Remove this media from the cache and remove ourselves from the media
     * listener list.
     */
    private void removeMedia()
    {

        if (mediaData != null)
        {
            // The screen id comes from the current parent. It is null when this image has no
            // parent or screen.
            Long screenUID = getMediaScreen() != null ? getMediaScreen().getObjectID() : null;
            context.getMediaCache().removeMediaListener(this, mediaData);
            mediaData.remove(screenUID);
            // Clearing the field makes repeated calls from delete, eraseImage, hookMediaData and
            // finalize do nothing.
            mediaData = null;
        }
    }


    /**
     * Add this media to the data exporter for sending to a particular client.
     *
     * @param clientId the ID of the client requesting the image.
     */
    public void addMediaRequest(final Short clientId)
    {
        // Nothing to do if we don't have the data.
        if (mediaData == null || mediaData.getMedia() == null)
        {
            // Requests are ignored until the bytes are present.
            return;
        }

        context.getDataExporter().addMedia(clientId, getParent().getOriginator(), getParent().findScreenParent(), mediaData);
    }



    /**
     * Create media data for the given bytes and hook it to this image.
     *
     * @param imageFileBuffer array of image bytes.
     */
    private void makeMediaData(byte[] imageFileBuffer)
    {
        // This increments our refcount in the mediaCache local to this Image
        hookMediaData(context.getMediaCache().newMediaData(imageFileBuffer));

    }


    /**
     * Share the MediaData with any other images that might have the same bits.
     *
     * @param mediaData the mediaData that we might replace.
     */
    private void hookMediaData(final MediaData mediaData)
    {
        // Any previous media is released first, so its listener registration does not outlive the
        // field that pointed to it.
        Long screenUID = null;
        // Remove and delete any existing mediaData.
        removeMedia();
        // Setup our new mediaData
        this.mediaData = mediaData;

        // The screen id stays null until this image is attached under a screen.
        if(getParent()!=null && getParent().getScreenParent()!=null)
            screenUID = getParent().getScreenParent().getObjectID();
        // Register with the media cache.
        context.getMediaCache().add(this.mediaData, screenUID);
        // Listen to this media in case others create theirs before ours comes across the wire.
        context.getMediaCache().addMediaListener(this, this.mediaData);
    }


    /**
     * Notify potential listeners that our data is available.
     */
    private void useMedia()
    {
        // Nothing is repainted until the bytes are actually present.
        if (this.getImageBytes() != null)
        {

            // Marking the tool's UI invalid makes it redraw with the new image.
            if (getParent() instanceof AbstractToolModel)
            {
                ((AbstractToolModel) getParent()).setUIInvalid(true);
            }

            notifyVisibleChange();

        }


    }

    /**
     * Listen for the media events fired from the cache and notify any listeners that the data is available.
     *
     * @param mediaEvent the media event with a media data reference.
     * @return <code>true</code> if this listener should be removed.
     */
    public boolean onMedia(final MediaEvent mediaEvent)
    {

        boolean removeListener = false;
        // Event type 1: media created.
        if (mediaEvent.getEventType() == 1)
        {
            // This must be taken before mediaData is replaced below. It records whether this image
            // lacked bytes before the event, and only then is the media passed to the data
            // exporter.
            boolean addToConference = mediaData == null || mediaData.getMedia() == null;

            // Replace our local reference with the available one. This may spark garbage collection.
            mediaData = mediaEvent.getMediaItem().getMediaData();

            try
            {
                // This may have been created as a reference only, so add these dimemsions.
                if (context.getController() != null && (imageSize == null || (imageSize.width == 0 || imageSize.height == 0)))
                {
                    realizeUncachedSize();
                    // Just in case the image was loaded via a reference without the dimensions.
                    if (imageSize.width != 0 && imageSize.height != 0)
                    {
                        // This assumes the parent is an ImageToolModel. A cast failure lands in
                        // the catch below and is only logged.
                        Rectangle bounds = ((ImageToolModel) getParent()).getBounds();
                        bounds.width = imageSize.width;
                        bounds.height = imageSize.height;
                        ((ImageToolModel) getParent()).setBounds(bounds);
                    }
                }


                // We got the image from somewhere else's mediaCache or we just created it ourselves so
                // Note that we received it.
                if (addToConference && mediaData != null && mediaData.getMedia() != null && getParent() != null)
                {
                    context.getDataExporter().addMedia(ScreenModel.BROADCAST_ADDRESS, mediaEvent.getOriginator(), getParent().findScreenParent(), mediaData);
                    context.getDataExporter().mediaReceived(mediaData, mediaEvent.getOriginator());
                }

                useMedia();
                // Creation events keep the listener registered. Only a removal event returns true.
                removeListener = false;
            }
            catch (Exception ex)
            {
                Debug.exception(this, "onMedia", ex, true);
            }
        }
        // Event type 2: media removed.
        else if (mediaEvent.getEventType() == 2)
        {
            mediaRemoved(mediaEvent.getMediaItem().getMediaData());
            removeListener = true;
        }

        return removeListener;

    }


    /**
     * Return the screen the media referenced by this image belongs to.
     *
     * @return the screen parent, or null if there is no parent.
     */
    public ScreenModel getMediaScreen()
    {

        return getParent() == null ? null : getParent().getScreenParent();
    }


    /**
     * Get the data representation for this image.
     *
     * @return MediaData
     */
    public MediaData getMediaData()
    {
        return mediaData;
    }
    // ==================================================================================


    // GifImage Rendering Methods =======================================================

    /**
     * Determine whether the image associated with this attribute may be
     * animated.
     *
     * @return <code>true</code> if the image can be animated at the moment.
     * @see AnimationInstance
     * @see com.dormelio.util.gifProcessing.AnimationFrame
     */
    private boolean canAnimate()
    {

        // The parent must be an ImageToolModel or null here.
        ImageToolModel imageTool = (ImageToolModel) getParent();

        return hasImage() && imageTool != null && !imageTool.isDeleted();
    }


    /**
     * Image has been rendered. Could be we should draw the next frame.
     */
    public void imageRendered()
    {

        if (animationInstance != null && canAnimate())
        {
            animationInstance.imageRendered(getImageObject());
        }
    }


    /**
     * Get the current frame of the image. For an animated image this is the
     * current frame of the animation sequence.
     *
     * @return AWT Image suitable for displaying or rendering.
     */
    public Image getImage()
    {

        if (animationInstance != null)
        {
            return animationInstance.getAnimationFrame(getImageObject()).getImage();
        }
        else
        {
            // A still image always shows its first frame.
            return getImageObject().getAnimationFrame().getImage();
        }
    }
    // ===================================================================================


    /**
     * Subclass of <code>AnimationInstance</code> that handles access to the
     * owning image tool and asks the controller to repaint it.
     */
    static class Animation extends AnimationInstance
    {
        private final WBImage owner;


        Animation(WBImage owner, ImageObject imageObject)
        {
            super(imageObject);
            this.owner = owner;
        }


        @Override
        protected boolean canAnimate()
        {
            return owner.canAnimate();
        }


        @Override
        protected void animate(int xOffset, int yOffset, int width, int height)
        {
            ImageToolModel imageTool = (ImageToolModel) owner.getParent();

            if (imageTool == null || !imageTool.isDeleted())
            {
                owner.context.getController().repaint(imageTool);
            }
        }


        @Override
        protected AnimationFrame getFrame()
        {
            // The frame comes from the owner's current animation and image object, which may have
            // been rebuilt since this instance was created.
            return owner.animationInstance.getAnimationFrame(owner.getImageObject());
        }

    }
}
