package com.dormelio.compatibility.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageUIInterface;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import com.dormelio.java2d.J2DGraphics;
import java.awt.geom.Rectangle2D;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.imageLoading.ImageInputDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Draws an image tool, optionally with a border, and handles choosing and loading image files.
 */
public class ImageUI extends AbstractUI implements ImageUIInterface {
    /**
     * The default package-wide translation tool.
     */
    static I18n i18n = I18n.create(new Object() {
    });

    /**
     * The last image file the user loaded, initially the default directory.
     * This is remembered globally from one instantiation of an ImageUI
     * to the next.
     */
    private static File imageFile = Platform.getDefaultDir();

    public void draw(Graphics g, AbstractToolModel tool) {
        Rectangle2D uiData = (Rectangle2D) tool.getUIData();
        ImageToolModel imageTool = (ImageToolModel) tool;

        // The border rectangle is only created when the border is visible. Otherwise uiData stays
        // null and the invalid flag is not cleared.
        if ((uiData == null) && imageTool.visibleBorder()) {
            tool.setUIData(uiData = new Rectangle2D.Double());
        }

        // If the tool colour has zero alpha or there is no image, nothing is drawn, including the
        // border.
        if ((tool.getColor().getAlpha() == 0) || !imageTool.hasImage()) {
            return;
        }

        if (tool.isUIInvalid() && (uiData != null)) {
            Rectangle completerect = tool.getBounds();

            int rectx = (completerect.width < 0) ? completerect.x + completerect.width : completerect.x;
            int recty = (completerect.height < 0) ? completerect.y + completerect.height : completerect.y;
            int rectwidth = (completerect.width < 0) ? -completerect.width : completerect.width;
            int rectheight = (completerect.height < 0) ? -completerect.height : completerect.height;

            uiData.setFrame(rectx, recty, rectwidth, rectheight);
            tool.setUIInvalid(false);
        }

        J2DGraphics g2 = new J2DGraphics(g);
        Composite oldComposite = null;
        // Partial alpha (1 to 254) is applied as a composite over the image, so alpha 128 gives
        // about 0.50 opacity. The previous composite is restored afterwards so the border is not
        // faded.
        if (tool.getColor().getAlpha() < 255 && tool.getColor().getAlpha() > 0) {
            oldComposite = g2.getComposite();
            Composite cOriginal = AlphaComposite.getInstance(3, tool.getColor().getAlpha() / 255F);
            g2.setComposite(cOriginal);
        }
        if (imageTool.getImage() != null && imageTool.getImage().getImage() != null) {
            try {
                // The image is drawn at the raw tool bounds, not at the normalised rectangle.
                g2.drawImage(imageTool.getImage().getImage().getImage(),
                        tool.getBounds().x, tool.getBounds().y,
                        tool.getBounds().width, tool.getBounds().height, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (oldComposite != null)
            g2.setComposite(oldComposite);

        // This relies on visibleBorder() giving the same answer as at the top of draw, so that
        // uiData has been created.
        if (imageTool.visibleBorder()) {
            try {
                g2.setStroke((BasicStroke) tool.getStroke().getStroke());
                g2.setColor((Color) tool.getColor().getColor());
                g2.draw(uiData);
            } catch (Throwable problem) {
                // Ignore potential graphics rendering exceptions as it simply
                // indicates a problem displaying this part of the graphic.
            }
        }
    }

    /**
     * Uses an ImageInputDialog to interactively prompt the user for the
     * image file to attach to this image.
     *
     * @param title  the dialog title for the ImageInputDialog
     * @param screen The screen model object
     * @return the WBImage wrapper object for the image file
     */
    public WBImage postImageDialog(String title, ScreenModel screen) {
        WBImage picture = null;
        WhiteboardContext context = ((RegisteredTemplate) screen).getContext();
        Frame myFrame = context.getBean().getAppFrame();


        // The query used to determine if the palettes are done loading.

        Runnable query =
                new Runnable() {
                    // The dialog runs this query. It throws when isPaletteLoadComplete reports
                    // that the palettes are not loaded within the 2000 it is given.
                    public void run() {
                        if (!WhiteboardModule.isPaletteLoadComplete(2000)) {
                            throw new RuntimeException("Palette loading has not completed");
                        }
                    }
                };

        // The dialog that prompts the user for an image.

        ImageInputDialog chooser =
                new ImageInputDialog(myFrame, title, imageFile, WhiteboardModule.palettes, query, screen.getScreenSize().width, screen.getScreenSize().height, screen.getScreenSize().width / 3, screen.getScreenSize().height / 3);
        chooser.enableBlankButton(false);
        // Only a showModal result of 0 loads an image. Any other result returns null.
        if (chooser.showModal() == 0) {
            picture = loadImage(chooser.getSelectedFile(), context, chooser, null);
        }
        chooser = null;
        return picture;
    }

    /**
     * Loads an image from a file, or from the chooser's image data if no
     * file is given.
     *
     * @param selectedFile  the file to load the image from
     * @param context       the whiteboard context containing the palettes
     * @param chooser       the dialog supplying the image data, or null
     * @param hostComponent the component to parent any error dialogs from
     * @return the loaded image or null if it fails to load
     */
    public static WBImage loadImage(File selectedFile, WhiteboardContext context, ImageInputDialog chooser, Component hostComponent) {
        // This name appears in the error message when neither the file nor the chooser supplies
        // one.
        String imageFileName = "unknown";
        WBImage picture = null;

        // A selected file takes precedence. The chooser's bytes are used only when no file is
        // given.
        if (selectedFile != null) {
            imageFileName = selectedFile.getName();
            picture = new WBImage(context, selectedFile);
        }

        if ((picture == null) && (chooser != null)) {
            imageFileName = chooser.getImageFileName();
            picture = new WBImage(context, chooser.getImageBytes(), chooser.getImageFileName());

            if (picture != null) {
                picture.getSize();
            }
        }

        if (picture != null) {
            // Error dialogs are parented to hostComponent, otherwise to the chooser, otherwise to
            // the application frame.
            Object owner = hostComponent;

            if (owner == null) {
                if (chooser != null) {
                    owner = chooser;
                } else {
                    owner = context.getBean().getAppFrame();
                }
            }

            if (picture.imageExists()) {
                if (selectedFile != null) {
                    // The remembered file changes only after an image from a file has actually
                    // loaded, so the next dialog opens there.
                    imageFile = selectedFile;
                }

                // When the media cache is full, the loaded image is deleted and null is returned.
                // The message reports how far the cache size exceeds the image limit.
                if (context.getMediaCache().isCacheFull()) {
                    long overSize =
                            context.getMediaCache().getCacheSize() -
                                    context.getMediaCache().getMaxImageCache();

                    picture.delete();
                    picture = null;
                    JOptionPane.showMessageDialog((Component) owner,
                            i18n.getString(
                                    "ImageUI.tooBig",
                                    new Long(overSize)),
                            i18n.getString(
                                    "ImageUI.tooBigTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // When the image cannot be read, the user is told and null is returned.
                JOptionPane.showMessageDialog((Component) owner,
                        i18n.getString(
                                "ImageUI.cannotLoad",
                                imageFileName),
                        i18n.getString(
                                "ImageUI.cannotLoadTitle"),
                        JOptionPane.ERROR_MESSAGE);
                picture = null;
            }
        }

        return picture;
    }
}
