/*
 * Takes an image, or a Swing component painted into one, checks the request data, then inserts it
 * into the whiteboard's data model on the AWT event thread while holding the data model's lock.
 * setImage does the checks; accept picks the target by insertion mode and hands off to newScreen
 * or addImage; place works out the bounds. Failures come back in the returned data, as success
 * false plus an exception, instead of being thrown. Accessibility changes reported by the context
 * are passed on to every registered listener.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.whiteboard.AccessibleChangeListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes images that other modules offer to the whiteboard (a video snapshot, a poll's results, an
 * application sharing markup) and puts them on it: as a new screen before, after, at the end of
 * or under the current screen, replacing a screen, a background or an image, added to a
 * background, or on top of the current screen. The image is placed at the data's orientation and
 * sized by its size mode.
 */
public class ImageAcceptIMPS implements ImageAcceptAPI, AccessibleChangeListener
{
    private static I18n i18n = I18n.create(ImageAcceptIMPS.class);

    private WhiteboardContext context;
    /**
     * A copy-on-write list lets onAccessibleChange iterate while listeners add or remove
     * themselves during the callback, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ImageAcceptAccessibleListener> listeners =
        new CopyOnWriteArrayList<ImageAcceptAccessibleListener>();

    public ImageAcceptIMPS(WhiteboardContext context)
    {
        this.context = context;
        // Registering here is what makes the context call onAccessibleChange for the life of this
        // object.
        context.addAccessibleChangeListener(this);
    }

    public String getProvider()
    {
        return i18n.getString(StringsProperties.IMAGEACCEPTIMPS_NAME);
    }

    public byte getTier()
    {
        return IMPS_TIER_FULL;
    }

    public void addAccessibleListener(ImageAcceptAccessibleListener listener)
    {
        // addIfAbsent means a listener registered twice is still notified only once per change.
        listeners.addIfAbsent(listener);
    }

    public void removeAccessibleListener(ImageAcceptAccessibleListener listener)
    {
        listeners.remove(listener);
    }

    public void onAccessibleChange(boolean accessible)
    {
        // The new accessible value is not passed on; a listener that needs it can call
        // isAccessible.
        for (ImageAcceptAccessibleListener l : listeners)
            l.onAccessChange();
    }

    /**
     * @param accessRequest the height of the image to be offered (unused): only whether the
     *            whiteboard's current screen takes images matters
     */
    public boolean isAccessible(int accessRequest)
    {
        // Needs a controller and a current screen as well as the context's own flag, so the
        // insertion code can reach the controller.
        return context.getController() != null && context.getController().getScreen() != null
            && context.isAccessible();
    }

    public ImageAcceptData setImage(Component component, String label, ImageAcceptData data)
    {
        // BufferedImage rejects a zero width or height, so a component not yet laid out (0 x 0)
        // yields a 1 x 1 image instead of an exception.
        BufferedImage image = new BufferedImage(Math.max(1, component.getWidth()),
            Math.max(1, component.getHeight()), BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());
        return setImage(image, label, data);
    }

    public ImageAcceptData setImage(final Image image, final String label, ImageAcceptData acceptData)
    {
        // A null argument is replaced, so the caller always gets a non-null result back.
        final ImageAcceptData data = acceptData == null ? new ImageAcceptData() : acceptData;
        // Reset so that reused data does not carry success or an exception left over from an
        // earlier call.
        data.setSuccess(false);
        data.setException(null);
        if (image == null)
            return fail(data, StringsProperties.IMAGEACCEPTIMPS_NOIMAGE);
        if (!isAccessible(image.getHeight(null)))
            return fail(data, StringsProperties.IMAGEACCEPTIMPS_NOTACCESSIBLE);
        // Valid insertion modes run from 0 through INSERT_FOREGROUND_IMAGE inclusive; anything
        // outside fails before any change is made.
        if (data.getInsertionMode() < 0
            || data.getInsertionMode() > ImageAcceptData.INSERT_FOREGROUND_IMAGE)
            return fail(data, StringsProperties.IMAGEACCEPTIMPS_INVALIDINSERTIONMODE);
        // The value 8 is rejected as well as anything outside 0 to MAX_ORIENTATION_MODE.
        if (data.getOrientationMode() < 0 || data.getOrientationMode() == 8
            || data.getOrientationMode() > ImageAcceptData.MAX_ORIENTATION_MODE)
            return fail(data, StringsProperties.IMAGEACCEPTIMPS_INVALIDORIENTATIONMODE);
        if (data.getSizeMode() < 0 || data.getSizeMode() > ImageAcceptData.MAX_SIZE_MODE)
            return fail(data, StringsProperties.IMAGEACCEPTIMPS_INVALIDSIZEMODE);

        Runnable task = new Runnable()
        {
            public void run()
            {
                try
                {
                    // Holding the data model's lock keeps other threads that lock it from seeing
                    // the insertion half done.
                    synchronized (context.getDataModel())
                    {
                        // A null label is passed on as an empty string.
                        accept(image, label == null ? "" : label, data);
                    }
                }
                catch (Exception ex)
                {
                    // The exception is recorded; the success flag keeps whatever value it had when
                    // the exception was thrown.
                    data.setException(ex);
                }
            }
        };
        // EventQueue.invokeAndWait throws an Error when called on the dispatch thread, so the task
        // runs directly there.
        if (EventQueue.isDispatchThread())
            task.run();
        else
            try
            {
                // Blocks the caller until the task has run, so the data returned below already
                // holds the result.
                EventQueue.invokeAndWait(task);
            }
            catch (Exception ex)
            {
                // Covers an interrupted wait or a failure reported by invokeAndWait; the data is
                // returned either way.
                data.setException(ex);
            }
        return data;
    }

    /**
     * Puts the image where the data's insertion mode says.
     */
    private void accept(Image image, String label, ImageAcceptData data) throws Exception
    {
        ScreenModel current = context.getController().getScreen();
        switch (data.getInsertionMode())
        {
            case ImageAcceptData.INSERT_BEFORE_CURRENT_SCREEN:
            case ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN:
            case ImageAcceptData.INSERT_AT_END_OF_SCREENS:
            case ImageAcceptData.INSERT_AS_SUBTOPIC:
                // PASTE_MODES is indexed by the insertion mode, so these four constants must be 0
                // to 3 in the same order as that array.
                newScreen(current, image, label, data, PASTE_MODES[data.getInsertionMode()]);
                break;
            case ImageAcceptData.INSERT_REPLACE_SPECIFIED_SCREEN:
            {
                WBNode old = find(data.getScreenId());
                if (!(old instanceof ScreenModel))
                {
                    fail(data, StringsProperties.IMAGEACCEPTIMPS_INVALIDSCREEN);
                    return;
                }
                // The replacement is pasted after the old screen first, and the old one is deleted
                // only when that succeeded, so a failed creation leaves the old screen in place.
                if (newScreen((ScreenModel) old, image, label, data, ActionUtilities.AFTER))
                    ActionUtilities.deleteScreen((ScreenModel) old, context);
                break;
            }
            case ImageAcceptData.INSERT_REPLACE_SPECIFIED_BACKGROUND:
            case ImageAcceptData.INSERT_ADD_TO_SPECIFIED_BACKGROUND:
            {
                WBNode background = find(data.getBackgroundId());
                if (!(background instanceof BackgroundTool))
                {
                    fail(data, StringsProperties.IMAGEACCEPTIMPS_INVALIDBACKGROUND);
                    return;
                }
                if (data.getInsertionMode() == ImageAcceptData.INSERT_REPLACE_SPECIFIED_BACKGROUND)
                    for (int i = background.getChildCount() - 1; i >= 0; i--)
                        ActionUtilities.deleteTool((ImageToolModel) background.getChildAt(i), context);
                // findScreenParent may return null, in which case addImage sizes against
                // WhiteboardContext.DEFAULT_SIZE and sets no screen id.
                addImage(background, background.findScreenParent(), image, label, data);
                break;
            }
            case ImageAcceptData.INSERT_REPLACE_IMAGE:
            {
                WBNode old = find(data.getImageId());
                if (!(old instanceof ImageToolModel))
                {
                    fail(data, StringsProperties.IMAGEACCEPTIMPS_INVALIDIMAGE);
                    return;
                }
                // The parent is read before the old tool is deleted so the new image goes into the
                // same container.
                WBNode parent = old.getParent();
                ActionUtilities.deleteTool((ImageToolModel) old, context);
                addImage(parent, parent.findScreenParent(), image, label, data);
                break;
            }
            default:
                // Reached by INSERT_FOREGROUND_IMAGE and by any other in-range mode not listed
                // above; the image goes onto the current screen.
                if (current == null)
                {
                    fail(data, StringsProperties.IMAGEACCEPTIMPS_NOSCREEN);
                    return;
                }
                addImage(current, current, image, label, data);
                break;
        }
    }

    /** The screen paste mode of each of the first four insertion modes. */
    private static final int[] PASTE_MODES = {
        ActionUtilities.BEFORE, ActionUtilities.AFTER, ActionUtilities.AT_END, ActionUtilities.SUBTOPIC };

    /**
     * Puts a new screen with the image as its background beside or under a screen, and shows it.
     *
     * @return whether the screen was made
     */
    private boolean newScreen(ScreenModel receiver, Image image, String label, ImageAcceptData data,
        int mode)
    {
        if (receiver == null)
        {
            fail(data, StringsProperties.IMAGEACCEPTIMPS_NOSCREEN);
            return false;
        }
        ScreenModel screen = FileUtils.createScreen(context, new Image[] { image },
            new String[] { label }, label);
        // Only the first screen in the returned list is used; a null or empty list counts as
        // failure.
        LinkedList pasted = ActionUtilities.pasteScreens(new ScreenModel[] { receiver }, context,
            mode, new ScreenModel[] { screen });
        Iterator iter = pasted == null ? null : pasted.iterator();
        if (iter == null || !iter.hasNext())
        {
            fail(data, StringsProperties.IMAGEACCEPTIMPS_CANNOTCREATESCREEN);
            return false;
        }
        ScreenModel made = (ScreenModel) iter.next();
        data.setScreenId(made.getObjectID());
        // Switches the user interface to the new screen before success is reported.
        context.getController().gotoUIScreen(made.getObjectID(), false);
        data.setSuccess(true);
        return true;
    }

    /**
     * Adds the image, placed and sized on its screen, to a screen or a background.
     */
    private void addImage(WBNode container, ScreenModel screen, Image image, String label,
        ImageAcceptData data)
    {
        ImageToolModel tool = FileUtils.createImageTool(context, image, label);
        // Without a screen, fitting and orientation use the default size instead.
        Dimension area = screen == null ? WhiteboardContext.DEFAULT_SIZE : screen.getScreenSize();
        Rectangle bounds = place(image.getWidth(null), image.getHeight(null), area, data);
        // The tool's rectangle starts at the origin; its position is given separately to addTools.
        tool.setRect(0, 0, bounds.width, bounds.height);
        ActionUtilities.addTools(container, context, new DPoint(bounds.x, bounds.y),
            new WBNode[] { tool });
        data.setImageId(tool.getObjectID());
        if (screen != null)
            data.setScreenId(screen.getObjectID());
        data.setSuccess(true);
    }

    /**
     * The bounds of an image on a screen: its size by the size mode (its own, the data's, its own
     * shrunk to fit the screen, or its own shrunk to fit the data's size, keeping its proportions)
     * and its place by the orientation (centred, at a corner or at the middle of a side).
     */
    static Rectangle place(int width, int height, Dimension area, ImageAcceptData data)
    {
        double w = width;
        double h = height;
        switch (data.getSizeMode())
        {
            case ImageAcceptData.SIZE_TO_SPECIFIED:
                // The data's width and height are used as given, so the image's proportions are
                // not kept.
                w = data.getWidth();
                h = data.getHeight();
                break;
            case ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT:
            case ImageAcceptData.SIZE_AS_HIGH_AS_SPECIFIED:
            {
                double maxW = data.getSizeMode() == ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT
                    ? area.width : data.getWidth();
                double maxH = data.getSizeMode() == ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT
                    ? area.height : data.getHeight();
                // Capped at 1.0 so images only shrink, never grow; e.g. 1600 x 900 into 800 x 600
                // gives scales 0.5 and 0.667, min 0.5, so 800 x 450.
                double scale = Math.min(1.0, Math.min(maxW / w, maxH / h));
                w *= scale;
                h *= scale;
                break;
            }
            default:
                break;
        }
        int x;
        int y;
        switch (data.getOrientationMode())
        {
            case ImageAcceptData.ORIENTATION_UPPER_LEFT:
                x = 0; y = 0; break;
            case ImageAcceptData.ORIENTATION_UPPER_CENTER:
                // The cast applies before the division; e.g. area width 800 and w 500 gives (800 -
                // 500) / 2 = 150.
                x = (int) (area.width - w) / 2; y = 0; break;
            case ImageAcceptData.ORIENTATION_UPPER_RIGHT:
                // An image wider than the area gives a negative x here, which the return statement
                // raises to 0.
                x = (int) (area.width - w); y = 0; break;
            case ImageAcceptData.ORIENTATION_CENTER_RIGHT:
                x = (int) (area.width - w); y = (int) (area.height - h) / 2; break;
            case ImageAcceptData.ORIENTATION_LOWER_RIGHT:
                x = (int) (area.width - w); y = (int) (area.height - h); break;
            case ImageAcceptData.ORIENTATION_LOWER_CENTER:
                x = (int) (area.width - w) / 2; y = (int) (area.height - h); break;
            case ImageAcceptData.ORIENTATION_LOWER_LEFT:
                x = 0; y = (int) (area.height - h); break;
            case ImageAcceptData.ORIENTATION_CENTER_LEFT:
                x = 0; y = (int) (area.height - h) / 2; break;
            default:
                x = (int) (area.width - w) / 2; y = (int) (area.height - h) / 2; break;
        }
        // Clamping to 0 pins an image larger than the area to its top or left edge instead of off
        // screen; sizes are rounded, e.g. 450.4 becomes 450.
        return new Rectangle(Math.max(0, x), Math.max(0, y), (int) Math.round(w), (int) Math.round(h));
    }

    private WBNode find(Long uid)
    {
        try
        {
            // A null id returns null without a lookup, and any lookup exception is treated as not
            // found, which the callers report as an invalid screen, background or image.
            Object object = uid == null ? null : context.getObjectManager().getObjectFromMap(uid);
            return object instanceof WBNode ? (WBNode) object : null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private ImageAcceptData fail(ImageAcceptData data, StringsProperties reason)
    {
        data.setSuccess(false);
        // The exception only carries the translated reason; it is stored in the data and never
        // thrown.
        data.setException(new IllegalArgumentException(i18n.getString(reason)));
        return data;
    }
}
