package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageUIInterface;
import com.dormelio.gui.swing.CTabbedPane;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.imageLoading.ImageCapturePanel;
import com.dormelio.util.imageLoading.ImageData;
import com.dormelio.gui.imageLoading.ImageFileFilter;
import com.dormelio.gui.imageLoading.ImagePreview;
import com.dormelio.util.imageLoading.ImageSelectionButton;
import com.dormelio.util.imageLoading.ImageTable;
import com.dormelio.gui.imageLoading.ImageUtilities;
import com.dormelio.gui.imageLoading.PICTImporter;
import com.dormelio.util.imageLoading.PaletteEntry;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.io.FileSysUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.Deflater;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ImageUI
	extends AbstractUI
	implements ImageUIInterface
{
	static I18n i18n = I18n.create(new Object()
		{
		}
	);

	/**
	 * Shared by all instances. It is updated after each approved file selection, even when that
	 * file then fails to load.
	 */
	private static File lastDirectory = Platform.getDefaultDir();

	/**
	 * @see com.dormelio.groupware.whiteboard.tools.AbstractUI#draw(java.awt.Graphics, com.dormelio.groupware.whiteboard.tools.AbstractToolModel)
	 */
	public void draw(Graphics g, AbstractToolModel tool)
	{
		Rectangle2D rectangle = (Rectangle2D)tool.getUIData();
		ImageToolModel imageTool = (ImageToolModel)tool;

		WBImage wbImage = imageTool.getImage();

		// The border frame exists only when the border is visible. Otherwise rectangle stays null
		// and no frame is computed.
		if ((rectangle == null) && imageTool.visibleBorder())
			tool.setUIData(rectangle = new Rectangle2D.Double());

		// The tool color's alpha also governs the image. A fully transparent tool color, or a tool
		// without an image, draws nothing.
		if (tool.getColor().getAlpha() != 0 && imageTool.hasImage())
		{
			if (tool.isUIInvalid() && rectangle != null)
			{
				Rectangle rect = tool.getBounds();
				int x = (rect.width < 0) ? rect.x + rect.width : rect.x;
				int y = (rect.height < 0) ? rect.y + rect.height : rect.y;
				int w = (rect.width < 0) ? -rect.width : rect.width;
				int h = (rect.height < 0) ? -rect.height : rect.height;
				rectangle.setFrame(x, y, w, h);
				tool.setUIInvalid(false);
			}
			Graphics2D g2 = (Graphics2D) g;

			Composite oldComposite = null;

			// Only alpha strictly between 0 and 255 gets a composite, e.g. alpha 128 gives
			// 128/255f, about 0.5 opacity. The previous composite is kept so it can be restored.
			if (tool.getColor().getAlpha() < 255 && tool.getColor().getAlpha() > 0)
			{
				oldComposite = g2.getComposite();

				Composite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tool.getColor().getAlpha() / 255f);
				g2.setComposite(alphaComposite);
			}

			if (wbImage != null && wbImage.getImageObject() != null)
			{
				Image image = wbImage.getImage();

				if (image != null)
				{
					try
					{
						// The image uses the raw bounds, not the normalized frame, so a negative
						// width or height is passed through as given.
						g2.drawImage(image, tool.getBounds().x, tool.getBounds().y, tool.getBounds().width, tool.getBounds().height, null);
					}
					catch (Throwable ex)
					{
						Debug.exception(this, "draw", ex, true);
					}
				}
			}

			// The composite is restored before the border, so the border is not drawn through the
			// image's translucency.
			if (oldComposite != null)
			{
				g2.setComposite(oldComposite);
			}

			// When the border is visible, rectangle was created above, so it is non-null here.
			if (imageTool.visibleBorder())
			{
				try
				{
					g2.setStroke((BasicStroke)tool.getStroke().getStroke());
					g2.setColor((Color) tool.getColor().getColor());
					g2.draw(rectangle);
				}
				catch (Throwable ex)
				{
				}
			}

		}
	}

	/**
	 * Shows a file chooser for selecting an image file to add to the whiteboard.
	 */
	public WBImage postFileDialog(String title, String buttonName, ScreenModel screen)
	{
		CFileChooser ch = new CFileChooser();
		if(lastDirectory != null)
		{
			ch.setCurrentDirectory(lastDirectory);
		}
		ch.setDialogTitle(title);
		ch.setApproveButtonText(buttonName);
		// Removing the accept-all filter leaves only image files listed.
		ch.removeChoosableFileFilter(ch.getAcceptAllFileFilter());
		ch.setFileFilter(new  ImageFileFilter());

		// The preview is sized to a third of the screen in each direction.
		ImagePreview access = new ImagePreview(ch, screen.getScreenSize().width / 3, screen.getScreenSize().height / 3);
		ch.setAccessory(access);

		WBImage im = null;
		WhiteboardContext context = screen.getContext();
		Frame f = context.getBean().getAppFrame();
		// Only the approve result (0) loads a file.
		if (ch.showOpenDialog(f) == 0)
		{
			File file = ch.getSelectedFile();
			im = loadImage(context, file);
			lastDirectory = file.getParentFile();
		}
		// The preview is disposed whether or not a file was chosen.
		access.dispose();
		return im;
	}

	/**
	 * Shows the clip art dialog for selecting an image to add to the whiteboard.
	 *
	 * @param    title         Title of dialog
	 * @param    buttonName    Text of button (e.g. 'Upload')
	 * @param    screen        Current screen model (resources built off of this)
	 * @return   Image that was loaded, or null if canceled
	 */
	private static String lastClipArtTab = "";
	public WBImage postClipArtDialog(String title, String buttonName,
		ScreenModel screen)
	{
		WhiteboardContext context = screen.getContext();
		Frame f = context.getBean().getAppFrame();
		EasyDialog d = new EasyDialog(f, title);
		d.setResizable(true);
		d.setSize(600, 400);

		// Create and add the upload button
		final JButton okButton = d.makeButton(buttonName);
		// Upload stays disabled until an image button has been released at least once.
		okButton.setEnabled(false);
		d.addActionButton(okButton, true);
		d.addCancelButton(d.makeButton(0));

		// Create a listener that can be used by all the image buttons, so
		// the when one is pressed the upload button will activated.
		MouseListener l = new MouseAdapter()
			{
				public void mouseReleased(MouseEvent e)
				{
					if(e.getSource() instanceof ImageSelectionButton)
					{
						// A double-click uploads only once the button is already enabled. A single
						// click just enables it.
						if(e.getClickCount() > 1 && okButton.isEnabled())
						{
							okButton.doClick();
						}
						else
						{
							okButton.setEnabled(true);
						}
					}
				}
			};

		// Aqua tabs on Mac OS X 10.3+ with Java 1.4+ need transparent
		// scroll panes.
		boolean usingButtonAquaTabs = Platform.getLAF() == Platform.LAF_AQUA &&
			Platform.checkOSVersion(202, "10.3+") &&
			Platform.checkJavaVersion("1.4+");

		// Create the clip art dialog content
		CTabbedPane tp = new CTabbedPane();
		// One group spans every tab, so at most one image is selected in the whole dialog.
		ButtonGroup grp = new ButtonGroup();

		// Create a tab for each visible resource
		for(Iterator itr = WhiteboardModule.palettes.paletteEntryIterator(); itr.hasNext();)
		{
			PaletteEntry entry = (PaletteEntry)itr.next();
			// Hidden entries, and entries that yield no table, get no tab.
			if(!entry.isVisible())
				continue;

			ImageTable imageTable = ImageTable.tableFromResource(entry, l, grp);
			if(imageTable == null)
				continue;

			String resourceTitle = entry.getPackageTitle();
			JScrollPane sp = new JScrollPane(imageTable);
			sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			sp.addComponentListener(new ComponentAdapter()
				{
					public void componentResized(ComponentEvent e)
					{
						// The table is laid out again to the viewport size whenever the scroll
						// pane resizes.
						JViewport vp = ((JScrollPane)e.getSource()).getViewport();
						Component comp = vp.getComponent(0);
						if(comp instanceof ImageTable)
						{
							((ImageTable)comp).resizeHarbour(
								vp.getBounds().width, vp.getBounds().height);
						}
					}
				}
			);
			sp.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			JScrollBar sb = sp.getVerticalScrollBar();
			sb.setUnitIncrement(imageTable.getButtonHeight());
			// Block scrolling is rounded down to whole button rows, e.g. block 100 with 32-pixel
			// buttons gives 3 rows, or 96. A block smaller than one button is left unchanged.
			int block = sb.getBlockIncrement();
			block /= imageTable.getButtonHeight();
			if(block > 0)
			{
				sb.setBlockIncrement(block * imageTable.getButtonHeight());
			}
			if(usingButtonAquaTabs)
			{
				sp.setOpaque(false);
				sp.getViewport().setOpaque(false);
				imageTable.setOpaque(false);
			}

			tp.addTab(resourceTitle, sp);
		}

		d.setContent(tp);
		if(tp.getTabCount() > 0)
		{
			// The last used tab is reopened by title. An unknown title falls back to the first
			// tab.
			int index = tp.indexOfTab(lastClipArtTab);
			if(index < 0 || index >= tp.getTabCount())
				index = 0;
			tp.setSelectedIndex(index);
		}
		d.show();

		WBImage im = null;
		if(!d.wasCanceled())
		{
			if(tp.getTabCount() > 0)
			{
				// The tab is remembered only when the dialog was not canceled.
				lastClipArtTab = tp.getTitleAt(tp.getSelectedIndex());
			}

			// Find the item that was selected and flush all the buttons.
			ImageData selectedPaletteItem = null;
			// Every button is flushed, selected or not, so this loop runs to the end.
			for(Enumeration enm = grp.getElements();
				enm.hasMoreElements();)
			{
				Object obj = enm.nextElement();
				if(obj instanceof ImageSelectionButton)
				{
					ImageSelectionButton b = (ImageSelectionButton)obj;
					if(b.isSelected())
					{
						selectedPaletteItem = b.getData();
					}
					((ImageSelectionButton)obj).flush();
				}
			}

			if(selectedPaletteItem != null)
			{
				im = loadImage(null, context,
					selectedPaletteItem.getImageBytes(),
					selectedPaletteItem.getPathname(), null);
			}
		}
		return im;
	}

	/**
	 * Shows the screen capture dialog for adding a screen capture image to the
	 * whiteboard.
	 *
	 * @param    title         Title of dialog
	 * @param    buttonName    Text of button (e.g. 'Upload')
	 * @param    screen        Current screen model (resources built off of this)
	 * @return   Image that was captured, or null if canceled
	 */
	public WBImage postScreenCaptureDialog(String title, String buttonName,
		ScreenModel screen)
	{
		// Without capture support no dialog is shown and null is returned.
		if(!ImageCapturePanel.canInstantiate())
		{
			return null;
		}
		WhiteboardContext context = screen.getContext();
		Frame f = context.getBean().getAppFrame();

		EasyDialog d = new EasyDialog(f, title);
		ImageCapturePanel p = new ImageCapturePanel(d, 600, 400);
		p.setButtonsVisible(false);
		d.setContent(p);
		JButton b = new JButton(buttonName);
		b.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					p.snapImage();
				}
			}
		);
		d.addActionButton(b, true);
		d.addCancelButton(d.makeButton(0));
		d.show();

		WBImage im = null;
		// Either the dialog's cancel or the panel's own cancel discards the capture.
		if(!(d.wasCanceled() || p.isCancelled()))
		{
			im = loadImage(null, context, p.getImageBytes(),
				p.getCaptureName(), null);
		}
		return im;
	}

	/**
	 * Loads an image from the given file or byte array
	 * and name of image.
	 */
	public static WBImage loadImage(File selectedFile,
		WhiteboardContext context, byte[] imageBytes,
		String imageName, Component hostComponent)
	{
		WBImage image = null;
		if(selectedFile != null)
		{
			//Image is either a PICT or another image type of some
			//sort.  Turn the PICT into a PNG before loading into
			//whiteboard.
			if(PICTImporter.isPICT(selectedFile))
			{
				try
				{
					Image pict = PICTImporter.loadPICT(selectedFile);
					String pngName = FileSysUtils.replaceExtension(
						selectedFile.getName(), "png");
					byte[] pngBytes = null;
					{
						pngBytes = ImageUtilities.createPNGImage(
							pict, Deflater.BEST_COMPRESSION);
					}
					image = new WBImage(context, pngBytes, pngName);
				}
				catch(Throwable t)
				{
					Component component = hostComponent;
					// Falls back to the application frame when no host component is given.
					if(component == null)
						component = context.getBean().getAppFrame();
					ModalDialog.showMessageDialog(
						component,
						i18n.getString("ImageUI.cannotLoad", selectedFile.getName(), t.toString()),
						i18n.getString("ImageUI.cannotLoadTitle"), JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				//Some other image format
				image = new WBImage(context, selectedFile);
			}
		}
		else if(imageBytes != null && imageName != null)
		{
			image = new WBImage(context, imageBytes, imageName);
			if(image != null)
			{
				image.getSize();
			}
		}

		// Every path, including a null image, goes through validation.
		return validateImage(image, context, hostComponent);
	}

	/**
	 * Loads image from the given file and error out if it throws an
	 * exception.
	 */
	public WBImage loadImage(WhiteboardContext context,
		File selectedFile)
	{
		return loadImage(selectedFile, context, null, null, null);
	}

	/**
	 * Loads image from the given image
	 * and error out if it throws an exception.
	 */
	public WBImage loadImage(WhiteboardContext context, Image image)
	{
		byte[] imageBytes = ImageUtilities.createPNGImage(image,
			Deflater.BEST_COMPRESSION);
			
		// The image is always named unknown.png.
		WBImage wbImage = new WBImage(context, imageBytes, "unknown.png");
		
		return validateImage(wbImage, context, null);
	}
	
	/**
	 * Loads image from the given image input stream.
	 * and error out if it throws an exception.
	 */
	public WBImage loadImage(WhiteboardContext context, InputStream is)
	{
		return loadImage(context, ImageUtilities.getPictImage(is));
	}	
	
	private static WBImage validateImage(
			WBImage wbImage,
			WhiteboardContext context,
			Component hostComponent)
	{
		if(wbImage != null)
		{
			String imageFileName = wbImage.getImageFilename();
			// An image that does not exist is reported and null is returned.
			if(!wbImage.imageExists())
			{
				//Error
				ModalDialog.showMessageDialog(getComponent(context, hostComponent),
					i18n.getString("ImageUI.cannotLoad", imageFileName,
						wbImage.getErrorMessage()),
					i18n.getString("ImageUI.cannotLoadTitle"),
					JOptionPane.ERROR_MESSAGE);
				wbImage = null;
				return null;
			}

			//Now check to see if the new image has caused the cache to be
			//filled up
			if(context.getMediaCache().isCacheFull())
			{
				long overSize = context.getMediaCache().getCacheSize() -
						context.getMediaCache().getMaxImageCache();
				//Error
				wbImage.delete();
				wbImage = null;
				ModalDialog.showMessageDialog(getComponent(context, hostComponent),
					i18n.getString("ImageUI.tooBig", new Long(overSize)),
					i18n.getString("ImageUI.tooBigTitle"),
					JOptionPane.ERROR_MESSAGE);
			}
		}

		return wbImage;
	}

	private static Component getComponent(
			WhiteboardContext context,
			Component host)
	{
		// Dialogs fall back to the application frame when no host component is given.
		if(host == null)
		{
			return context.getBean().getAppFrame();
		}

		return host;
	}

}
