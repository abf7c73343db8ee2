/*
 * Keeps one palette's images keyed by suffixed file name, plus a separate name list that sets
 * their order. The list is seeded from the comma-separated paletteOrder property, so it can hold
 * names that never get an image. Images enter through addImage, which keeps a running byte total
 * against a 1048576-byte budget. The iterator walks the name list and yields only names that have
 * an image; buttons and clones see the entries that way. The title comes from the paletteTitle
 * property, else the last segment of the package name.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.LinkedList;
import com.sun.java.util.collections.Map;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class PaletteEntry implements Cloneable
{
	private static I18n i18n = new I18n(new Object(){});

	public static final String PALETTE_ORDER_KEY = "paletteOrder";
	public static final String PALETTE_TITLE_KEY = "paletteTitle";

	private String packageTitle = null;
	private String packageName = null;

	private Properties properties = null;

	private boolean editable = false;
	private boolean visible = true;

	//order doesn't really matter in this map
	private HashMap imageMap  = new HashMap();
	/**
	 * Display order by suffixed file name; reordered by the increment and decrement methods, and
	 * addImage appends names not yet listed.
	 */
	private LinkedList fileList = new LinkedList();

	private long memoryUsed = 0;
	private JComponent hostPane;

	public PaletteEntry(String packageName, Properties properties, JComponent hostPane)
	{
		this.packageName = packageName;
		this.properties = properties;
		// Without a dot lastIndexOf gives -1, so the cut starts at 0 and the whole name is kept;
		// "a.b.icons" gives "icons".
		int cutIndex = packageName.lastIndexOf('.') + 1;

		this.packageTitle = getTitle(properties, packageName.substring(cutIndex));

		if (properties != null)
		{
			String order = properties.getProperty(PALETTE_ORDER_KEY, "");
			StringTokenizer tokens = new StringTokenizer(order, ",");

			while (tokens.hasMoreTokens())
			{
				fileList.add(tokens.nextToken());
			}
		}
	}

	public static String getTitle(Properties properties, String defaultTitle)
	{
		return properties == null
				? defaultTitle
				: properties.getProperty(PALETTE_TITLE_KEY, defaultTitle);
	}

	public AddResult addImage(ImageData data, Component hostComponent)
	{
		boolean added = false;
		boolean stop = false;

		// The budget check runs only with a host component and image bytes; e.g. 900000 used plus
		// 200000 new is 1100000, over 1048576. Either dialog answer returns without adding the
		// image: Cancel asks the caller to stop, and OK lets it go on with the next one.
		if (data.getImageBytes() != null &&
			memoryUsed + data.getImageBytes().length > 1048576L &&
			hostComponent != null)
		{
			if (JOptionPane.showConfirmDialog(hostComponent,
											  i18n.getString("PaletteEntry.addImageExceeds",
															 data.getPathname(),
															 new Long(data.getImageBytes().length),
															 new Long(1048576L)),
											  i18n.getString("PaletteEntry.addImageExceedsTitle"),
											  JOptionPane.OK_CANCEL_OPTION) ==
				JOptionPane.CANCEL_OPTION)
			{
				return new AddResult(added, true);
			}
			else
			{
				return new AddResult(added, false);
			}
		}


		// A suffixed name already in the map is rejected further down with stop set, which also
		// ends the copy loop in clone.
		String name = data.getSuffixedFileName();

		String translatedName = name;//sets it in case of exception

		try
		{
			if (properties != null)
			{
				// The tool tip text is looked up by suffixed name first, then by plain name,
				// falling back to the plain name itself.
				translatedName = properties.getProperty(name, "");
			}
			if (translatedName.equals(""))
			{
				translatedName = properties.getProperty(data.getName(),
														data.getName());
			}
		}
		catch (Exception e)
		{
			Debug.error(i18n.getString("PaletteEntry.cannotTranslate",
									   name,
									   this.packageName));
		}


		//skip if we've already added it
		if (imageMap.containsKey(data.getSuffixedFileName()))
		{
			//already in map
			return new AddResult(added, true);
		}


		// this is the name that goes in the tool tip
		data.setToolTipString(translatedName);

		imageMap.put(data.getSuffixedFileName(), data);
		// A name seeded from paletteOrder keeps its place; only new names go to the end.
		if (!fileList.contains(data.getSuffixedFileName()))
		{
			fileList.add(data.getSuffixedFileName());
		}
		if (data.getImageBytes() != null)
		{
			memoryUsed += data.getImageBytes().length;
		}

		added = true;

		return new AddResult(added, stop);
	}

	public void incrementFilePosition(String filename)
	{
		int index = fileList.indexOf(filename);

		// Moves the name one step later: [a,b,c] with a gives [b,a,c]; the last name or an unknown
		// one is left alone.
		if (index >= 0 && index < fileList.size() - 1)
		{
			fileList.remove(filename);

			fileList.add(index + 1, filename);
		}
	}

	public void decrementFilePosition(String filename)
	{
		int index = fileList.indexOf(filename);

		// Moves the name one step earlier: [a,b,c] with c gives [a,c,b]; the first name or an
		// unknown one is left alone.
		if (index > 0 && index < fileList.size())
		{
			fileList.remove(filename);

			fileList.add(index - 1, filename);
		}
	}

	public String getPackageTitle()
	{
		return packageTitle;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public long getMemoryUsed()
	{
		return memoryUsed;
	}

	public Iterator imageDataIterator()
	{
		return new ImageIterator();
	}

	public boolean isEmpty()
	{
		return imageMap.isEmpty();
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("PaletteEntry: packageTitle: ").append(this.packageTitle);
		buf.append(", packageName: ").append(this.packageName).
				append(" visible=").append(this.visible).
				append(",editable=").append(editable);

		Iterator iter = imageMap.entrySet().iterator();

		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();

			buf.append("\n    key: ").append(entry.getKey());
			buf.append(", ").append(entry.getValue());

			if (iter.hasNext())
			{
				buf.append(", ");
			}
		}

		return buf.toString();
	}

	public Object clone() throws CloneNotSupportedException
	{
		//if for some reason these fields should change, we'll have to add code here
		PaletteEntry newPaletteEntry = (PaletteEntry) super.clone();

		// Fresh containers, so changes to the copy's properties, images or order do not reach the
		// original.
		newPaletteEntry.properties = properties == null ? null : new Properties();
		newPaletteEntry.imageMap = new HashMap();
		newPaletteEntry.fileList = new LinkedList();
		newPaletteEntry.memoryUsed = 0;

		// A null properties object stays null in the copy.
		Enumeration enumeration = properties == null ? null : properties.keys();

		while (enumeration != null && enumeration.hasMoreElements())
		{
			String key = (String) enumeration.nextElement();

			newPaletteEntry.properties.put(key, properties.getProperty(key));
		}


		// now add clones of all the imagedatas and take links from the private lists
		Iterator iter = imageDataIterator();

		boolean running = true;

		while (running && iter.hasNext())
		{
			ImageData imageData = (ImageData) iter.next();

			// With a null host the budget dialog never shows, and memoryUsed is rebuilt from the
			// cloned images.
			AddResult addResult = newPaletteEntry.addImage((ImageData) imageData.clone(), null);

			running = !addResult.isStop();
		}

		// addImage has listed the copies; the list is taken again in the original's order.
		newPaletteEntry.fileList.clear();
		// addImage listed only names that had an image, so the full list, including names without
		// images, is copied back in the original order.
		iter = fileList.iterator();

		while (iter.hasNext())
		{
			newPaletteEntry.fileList.add(iter.next());
		}


		newPaletteEntry.packageTitle = this.packageTitle;
		newPaletteEntry.packageName = this.packageName;

		return newPaletteEntry;
	}

	/**
	 * realKey holds the next name with an image, found ahead by hasNext; iteratorKey is the name
	 * last returned, which remove deletes.
	 */
	class ImageIterator implements Iterator
	{
		private Iterator realIterator = null;
		private String realKey = null;
		private String iteratorKey = null;

		//always points to a valid key in the image map

		public ImageIterator()
		{
			realIterator = fileList.iterator();
		}

		public Object next()
		{
			if (hasNext())
			{
				Object result = imageMap.get(realKey);

				iteratorKey = realKey;
				realKey = null;

				return result;
			}
			else
			{
				iteratorKey = (String) realIterator.next();

				return iteratorKey;
			}
		}

		public boolean hasNext()
		{
			// A pending realKey makes repeated calls return true without moving the list iterator
			// on.
			if (realKey != null)
			{
				return true;
			}

			while (realIterator.hasNext())
			{
				realKey = (String) realIterator.next();

				if (imageMap.containsKey(realKey))
				{
					return true;
				}
			}

			realKey = null;

			return false;
		}

		public void remove()
		{
			// Removes the name from both the list and the map. It must come right after next with
			// no hasNext in between, because hasNext moves the list iterator past the returned
			// name.
			realIterator.remove();
			imageMap.remove(iteratorKey);
			realKey = null;
		}
	}
}
