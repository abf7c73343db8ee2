package com.dormelio.groupware.whiteboard.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter used to filter out possible StarOffice executables.
 */
public class StarOfficeFilter extends FileFilter
{
	// *************************************************************************
	// Class data
	// *************************************************************************
	
	private final static I18n i18n = I18n.create(new Object()
	{
	});

	// *************************************************************************
	// Instance data
	// *************************************************************************

	/**
	 * Used in Mac OS X, since there are many possible executables, but since
	 * the executable is soffice, we only look for .app files, and let the
	 * user dive in.
	 */
	private boolean macAppFilter;


	/**
	 * The platform is checked once, so one filter keeps either the Mac rules or the other rules
	 * for its whole life.
	 */
	public StarOfficeFilter()
	{
		// Is this a .app or a regular exe file? (202 is the Mac OS code)
		macAppFilter = (Platform.getOS() == Platform.OS_MAC_OS_X);
	}

	// *************************************************************************
	// Public Instance Methods
	// *************************************************************************

	public boolean accept(File f)
	{
		// Lowercasify
		String name = f.getName().toLowerCase();

		// Directory or minimal executable properties in a certain name?
		if (macAppFilter)
		{
			// On the Mac, entries that are not .app bundles are shown only if they are
			// directories, so the user can browse folders. A .app bundle is accepted only if one
			// of the four soffice paths below exists.
			if (!macAppFilter || !name.endsWith(".app"))
				return f.isDirectory();
			else
			{
				File prog = new File(f, "Contents/MacOS/program/soffice");
				if (prog.isFile())
					return true;
				else
				{
					prog = new File(f, "Contents/MacOS/program/soffice.bin");
					if (prog.isFile())
						return true;
					else
					{
						prog = new File(f, "Contents/MacOS/soffice");
						if (prog.isFile())
							return true;
						else
						{
							prog =
								new File(f, "Contents/MacOS/soffice.bin");
							return prog.isFile();
						}
					}
				}
			}
		}
		else
		{
			// Any existing entry whose lower-cased name starts with "soffice" is accepted, such as
			// soffice.exe or soffice.bin, except soffice.ini. Directories always pass so the
			// chooser can be navigated.
			return f.isDirectory() || (f.exists() &&
				name.startsWith("soffice") &&
				!name.equalsIgnoreCase("soffice.ini"));
		}
	}

	/**
	 * Documented in <code>javax.swing.filechooser.FileFilter</code>.
	 */
	public String getDescription()
	{
		return i18n.getString("StarOfficeFilter.description");
	}
}
