package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeClassLoader;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.File;
import java.io.IOException;

/**
 * A class for storing and retrieving installation information for
 * StarOffice/OpenOffice.org.
 */
public class StarOfficeInformation
{

	// *************************************************************************
	// Class Data
	// *************************************************************************

	private static I18n i18n = I18n.create(new Object()
	{
	});
 
	/** The preference key name for the StarOffice executable/application */
	public final static String STAR_OFFICE_PATH_PREF = ".StarOfficeAppPath";

	/** The default value of the StarOffice application path preference */
	public final static String STAR_OFFICE_PATH_DEFAULT = "";

	/** The JAR files to look for when trying to determine the validity of the
	 * StarOffice installation. 
	 */
	public static String[] JARS =
	{
		"jurt.jar",
		"ridl.jar",
		"unoil.jar",
		"juh.jar",
	};

	/**
	 * The file extensions used to locate the OpenOffice.org application
	 * through the platform's file associations.
	 */
	public final static String[] STAR_OFFICE_EXTENSIONS =
	{
		"sxi",
		"sdd",
		"sdp",
		"odp",
		"sti",
		"otp",
	};
	
	/*
	 * mac/java stuff start
	 */

	/**
	 * The bundle identifier for OOo 1.x installations.
	 */
	public final static String MAC_OOo1x_BUNDLE_ID = "org.OpenOffice.Start";

	/**
	 * The bundle identifier for OOo 2.x installations.
	 */
	public final static String MAC_OOo2x_BUNDLE_ID = "org.openoffice.script";

	/**
	 * The paths used to find the soffice executable within an application
	 * bundle.
	 */
	private final static String[] MAC_OOo2x_BUNDLE_LAUNCH_PATH =
	{
		"Contents/MacOS/soffice",
		"Contents/MacOS/program/soffice",
	};

	/*
	 * mac/java stuff end
	 */

	/** The reason the current installation is invalid */
	private static String invalidReason = "";

	/** The singleton instance of this class */
	private static StarOfficeInformation instance = null;


	// *************************************************************************
	// Instance Data
	// *************************************************************************

	/** Indicates that this is a valid installation */
	private static boolean isValidInstallation;

	/** The path to the StarOffice/OpenOffice.org executable */
	private String starOfficeProgramPath;

	/** The path to the StarOffice/OpenOffice.org application */
	private String starOfficeApplicationPath;

	/** The path to the StarOffice/OpenOffice.org class files */
	private String[] starOfficeClassPath;

	/** The platform-specific OpenOffice.org executable */
	private String starOfficeExecutable = null;

	private boolean running = false;

	/** <code>true</code> if X11 is needed */
	private boolean needX11 = false;
	
	/** StarOffice Loader used for loading presentations. */
	private StarOfficeLoaderInterface loader = null;

	// *************************************************************************
	// constructor
	// *************************************************************************

	private StarOfficeInformation()
	{
		resetData();
	}

	// *************************************************************************
	// accessors
	// *************************************************************************

	/**
	 * Returns the singleton instance of this class.
	 * @return the singleton instance of this class
	 */
	public static StarOfficeInformation instance()
	{
		// Created lazily on the first call; later calls return the same object.
		if (instance==null)
			instance = new StarOfficeInformation();
		
		return instance;
	}

	/** Resets all of the data to defaults. */
	private void resetData()
	{
		starOfficeProgramPath = "";
		starOfficeApplicationPath = "";
		starOfficeClassPath = null;
		starOfficeExecutable = "";
		needX11 = false;
		running = false;
		invalidReason = "Installation Information Cleared";
		// invalidReason and isValidInstallation are static, so a reset affects every reader of the
		// installation state.
		isValidInstallation = false;

		// Clearing the data also stops any running loader, because it was built from the old
		// paths.
		disposeLoader();
	}

	/**
	 * Returns the value of the StarOffice program path
	 *
	 * @return the fully qualified StarOffice program path name (unix), or name
	 *         (windows)
	 */
	public String getStarOfficeProgramPath()
	{
		return starOfficeProgramPath;
	}
	
	/**
	 * Does this list of <code>File</code> objects representing directories
	 * specify a valid StarOffice/OpenOffice.org conversion tool installation?
	 *
	 * @param dirs	directories where the jars were found
	 * @return		<code>true</code> if these directories have
	 * 				all the necessary jar files
	 */
	private static boolean containsJARs(File[] dirs)
	{
		// A null list fails without updating invalidReason.
		if (dirs==null)
			return false;
		
		// Every directory must exist. A missing directory fails here without updating
		// invalidReason.
		for (int i = 0; i<dirs.length; i++)
			if (!dirs[i].isDirectory())
				return false;

		// Each JAR may be in any of the directories. For example, jurt.jar in the first and
		// unoil.jar in the second still passes. Only the first missing JAR is named in the reason.
		for (int j = 0; j<JARS.length; j++)
		{
			boolean found = false;
			
			for (int i = 0; i<dirs.length; i++)
			{
				File f = new File(dirs[i], JARS[j]);
				if (f.isFile())
				{
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				invalidReason =
					i18n.getString("StarOfficeInformation.missingJar", JARS[j]);
				return false;
			}
		}

		return true;
	}

	/**
	 * Looks for the StarOffice service classes (java) within a Mac OS X
	 * application bundle.
	 *
	 * @param bundle		the bundle file object
	 * @return	the directory containing the JARs
	 */
	private static File[] findMacClasses(File bundle)
	{
		File contents = new File(bundle, "Contents");

		// Layouts are tried in order and the first one holding every JAR wins. Each failed attempt
		// overwrites invalidReason, and the final message replaces it.
		File[] tmp = new File[]
		{
			new File(contents, "basis-link/ure-link/share/java"),
			
			new File(contents, "basis-link/program/classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		tmp = new File[]
		{
			new File(contents, "program/classes"),
		};
		
		if (containsJARs(tmp))
			return tmp;
		
		tmp = new File[]
		{
			new File(contents, "MacOS/program/classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		tmp = new File[]
		{
			new File(contents, "MacOS/classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		File resJava = new File(contents, "Resources/Java");
		
		tmp = new File[]
		{
			new File(resJava, "program/classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		tmp = new File[]
		{
			new File(resJava, "classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		tmp = new File[]
		{
			resJava,
		};

		if (containsJARs(tmp))
			return tmp;

		// Finally, look beside the bundle
		File parent = new File(bundle.getParent());

		tmp = new File[]
		{
			new File(parent, "program/classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		// This replaces the missing-JAR reason left by the last attempt with a single message for
		// the bundle.
		invalidReason =
			i18n.getString("StarOfficeInformation.noMacClasses",
			bundle.getPath());

		return null;
	}

	/**
	 * Looks for the StarOffice service classes (java). This is used to ensure
	 * the full bridge has been constructed in a StarOffice/OpenOffice.org
	 * installation, including Java support. This method backs up through
	 * a known directory structure, so this only applies to "standard" 
	 * installations.
	 *
	 * @param exe		the executable file object
	 * @return	the directory containing the JARs
	 */
	private static File[] findWindowsClasses(File exe)
	{
		/*
		 * On Windows, first see if the given OO.o package has a classes
		 * directory, then look for an OpenOffice.org directory
		 */
		File[] tmp = new File[]
		{
			new File(exe.getParentFile(), "classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		// look for OpenOffice.org three levels above the executable
		File dir = exe.getParentFile();
		if (dir!=null)
		{
			dir = dir.getParentFile();
			if (dir!=null)
			{
				dir = dir.getParentFile();
				if (dir!=null)
				{
					// For C:\A\B\program\soffice.exe this resolves to C:\A\OpenOffice.org. The
					// backslash child paths only make sense on Windows.
					File oodir = new File(dir, "OpenOffice.org");

					tmp = new File[]
					{
						new File(oodir, "URE\\java"),
						
						new File(oodir, "Basis 3.0\\program\\classes"),
					};

					if (containsJARs(tmp))
						return tmp;
				}
			}
		}

		invalidReason =
			i18n.getString("StarOfficeInformation.noClasses", exe.getPath());

		return null;
	}

	/**
	 * Looks for the StarOffice service classes for Open Office on Unix.
	 *
	 * @param exe		the executable file object
	 * @return	the directory containing the JARs
	 */
	private static File[] findUnixClasses(File exe)
	{
		File[] tmp = new File[]
		{
			new File(exe.getParentFile(), "classes"),
		};

		if (containsJARs(tmp))
			return tmp;

		// look for openoffice.org three levels above the executable
		File dir = exe.getParentFile();
		if (dir!=null)
		{
			dir = dir.getParentFile();
			if (dir!=null)
			{
				dir = dir.getParentFile();
				if (dir!=null)
				{
					// For /opt/x/program/soffice this resolves to /opt/openoffice.org.
					File oodir = new File(dir, "openoffice.org");

					tmp = new File[]
					{
						new File(oodir, "ure/share/java"),

						new File(oodir, "basis3.0/program/classes"),
					};

					if (containsJARs(tmp))
						return tmp;
				}
			}
		}

		invalidReason =
			i18n.getString("StarOfficeInformation.noClasses", exe.getPath());

		return null;
	}

	/**
	 * A convenience method which pieces together the class path for the
	 * current platform.
	 *
	 * @param app		the application file object
	 * @return	the directory containing the JARs
	 */
	private static File[] findClassPath(File app)
	{
		// Any other platform code leaves this null, which every caller treats as invalid.
		File[] dirs = null;

		// platform codes: 1 Windows, 2 Mac, 3 Unix
		switch (Platform.getPlatform())
		{
			case Platform.PLATFORM_WINDOWS:
			{
				dirs = findWindowsClasses(app);
				break;
			}
			case Platform.PLATFORM_MACINTOSH:
			{
				dirs = findMacClasses(app);
				break;
			}
			case Platform.PLATFORM_UNIX:
			{
				dirs = findUnixClasses(app);
				break;
			}
		} // end switch

		return dirs;
	}

	/**
	 * Gets the location of the StarOffice/OpenOffice.org installation exe
	 * file/directory.
	 *
	 * @return the fully qualified app (or exe) file name
	 */
	public String getStarApplicationPath()
	{
		return starOfficeApplicationPath;
	}

	/**
	 * Sets the StarOffice/OpenOffice.org installation exe file/directory to
	 * be used.
	 *
	 * @param starOfficeApplicationPath		the fully qualified application
	 * 										(exe) file name
	 */
	public void setStarOfficeApplicationPath(String starOfficeApplicationPath)
	{
		// A null on either side counts as a change. Only an equal path keeps the current loader.
		boolean differentPath = true;
		
		if (this.starOfficeApplicationPath!=null &&
			starOfficeApplicationPath!=null)
		{
			differentPath =
				!this.starOfficeApplicationPath.equals(starOfficeApplicationPath);
		}
			
		// force a dispose of the loader, since the path changed
		if (differentPath)
			disposeLoader();
		
		// save the path, even if it's invalid
		this.starOfficeApplicationPath = starOfficeApplicationPath;

		// The raw string was stored above, but initializePaths replaces it with the canonical path
		// on success, and resetData clears it to "" when the file is missing.
		File file = new File(starOfficeApplicationPath);

		if (file.exists())
		{
			try
			{
				// get the canonical version after saving the real thing
				// so we know the string the user passed in
				File canonical = file.getCanonicalFile();
				
				if (canonical!=null)
					file = canonical;
			}
			catch (Throwable t)
			{
				if (WhiteboardDebug.STAROFFICE.show())
				{
					Debug.message(this, "setStarOfficeApplicationPath",
						"Exception getting canonical form of " + file + ": " +
						Debug.getStackTrace(t));
				}
				
				file = file.getAbsoluteFile();
			}

			try
			{
				// Exceptions here are only logged, so fields keep whatever was set before the
				// failure.
				initializePaths(file);
			}
			catch (Exception ex)
			{
				if (WhiteboardDebug.STAROFFICE.show())
				{
					Debug.message(this, "setStarOfficeApplicationPath",
						"Exception initializing paths of " + file + ": " +
						Debug.getStackTrace(ex));
				}
				
			}
		}
		else
		{
			resetData();
		}
	}

	/**
	 * Get the invalid install reason for the warning dialog.
	 *
	 * @return the reason the current install is invalid
	 */
	public static String getInvalidReason()
	{
		return invalidReason;
	}

	/**
	 * The full class path containing the base service proxy class files from
	 * StarOffice/OpenOffice.org local installation.
	 *
	 * @return	the class path
	 */
	public String[] getStarOfficeClassPath()
	{
		return starOfficeClassPath;
	}

	/**
	 * Determines if the given class path and application path make up a
	 * valid installation.
	 *
	 * @param starOfficeClassPath	used in testing this instance
	 * @param starOfficeApplicationPath
	 *                              used in testing this instance
	 * @return	<code>true</code> if this installation is valid
	 */
	public boolean isValid(String[] starOfficeClassPath,
		String starOfficeApplicationPath)
	{
		// reset this, for later testing
		invalidReason =
			"Valid Installation";

		if (starOfficeApplicationPath==null ||
			starOfficeApplicationPath.length()==0)
		{
			invalidReason =
				i18n.getString("StarOfficeInformation.emptyAppPath",
					"Empty Path");

			return false;
		}

		try
		{
			// Inside the try, any exception becomes the invalid reason text instead of
			// propagating.
			if (starOfficeClassPath==null || starOfficeClassPath.length==0)
			{
				invalidReason =
					i18n.getString("StarOfficeInformation.noClasses",
						"Empty Path");

				return false;
			}

			// isValidApp runs its own class search from the application path, independent of the
			// class path given here; both must pass.
			if (!isValidApp(starOfficeApplicationPath))
				return false;

			File[] dirs = new File[starOfficeClassPath.length];

			for (int i = 0; i<dirs.length; i++)
				dirs[i] = new File(starOfficeClassPath[i]);

			return containsJARs(dirs);
		}
		catch (Throwable t)
		{
			invalidReason = t.toString();

			if (WhiteboardDebug.STAROFFICE.show())
				Debug.message(this, "isValid", Debug.getStackTrace(t));

			return false;
		}
	}

	/**
	* Determines if this is a valid installation of StarOffice/OpenOffice.org by
	* using the current prefs values for the installation.
	*
	* @return	<code>true</code> if this installation is valid
	*/
	public boolean isValid()
	{
		// This returns the flag cached by the last initializePaths or validateApp call; the disk
		// is not checked again.
		return isValidInstallation;
	}

	/**
	* Determines if this is a valid installation of StarOffice/OpenOffice.org by
	* validating the current settings.
	*
	* @return	<code>true</code> if this installation is valid
	*/
	public boolean validateApp()
	{
		// Only the application path is checked here; the stored class path is not used.
		isValidInstallation = isValidApp(starOfficeApplicationPath);
		
		return isValidInstallation;
	}

	/**
	 * Checks whether the given application exists and has the class stubs
	 * needed to launch it.
	 *
	 * @param applicationPath
	 * @return	<code>true</code> if this application exists and has class
	 * 			stubs to support being launched
	 */
	public static boolean isValidApp(String applicationPath)
	{
		if (applicationPath==null || applicationPath.length()==0)
		{
			invalidReason =
				i18n.getString("StarOfficeInformation.noApp");

			return false;
		}
		
		boolean available = true;

		File app = new File(applicationPath);

		// 202 is the Mac OS code
		if (Platform.getOS()==Platform.OS_MAC_OS_X)
		{
			if (!app.exists())
			{
				invalidReason = i18n.getString(
					"StarOfficeInformation.badMacOOoApp",
					applicationPath);

				return false;
			}
			
			String programPath = findProgramPath(applicationPath);
			
			/*
			 * in case we're not dealing with a bundle path, let's try
			 * the program path 
			 */
			if (applicationPath!=programPath && programPath!=null)
			{
				File app2 = new File(programPath);
				
				if (!app2.exists())
				{
					invalidReason = i18n.getString(
						"StarOfficeInformation.badMacOOoApp",
						programPath);

					return false;
				}
			}
		}
		else
		{
			// Elsewhere the application must be a regular file. Even when it is not, findClassPath
			// still runs and may set invalidReason.
			available = app.isFile();
		}

		File[] folders = findClassPath(app);
		if (folders==null || folders.length==0)
			return false;

		if (available)
		{
			for (int i = 0; i<folders.length; i++)
			{
				if (!folders[i].isDirectory())
				{
					available = false;
					break;
				}
			}
		}

		// get the assured existence of the jar files
		if (available)
		{
			if (!containsJARs(folders))
			{
				available = false;

				if (WhiteboardDebug.STAROFFICE.show())
				{
					Debug.message(StarOfficeInformation.class,
					"isValidApp",
					"Could not find necessary JARs in " +
						concatenatePaths(folders));

				}
			}
		}

		return available;
	}

	/**
	 * Updates the program, application and class paths from the given
	 * executable or application bundle, and revalidates the installation.
	 *
	 * @param	exec	the application or executable which will be used to
	 * 					launch the presentation through StarOffice/
	 *					OpenOffice.org
	 * @return	The updated program path
	 */
	private String initializePaths(File exec)
	{
		File[] jarDirs = null;
		String[] paths = null;

		if (exec==null || !exec.exists())
		{
			resetData();
		}
		else
		{
			switch (Platform.getOS())
			{
				case Platform.OS_MAC_OS_X:
				{
					try
					{
						InfoDotPlist infoPlist =
							new InfoDotPlist(exec.getPath(), false);

						// executables not named soffice need X11
						needX11 = !infoPlist.getExecutable().startsWith("soffice");


					}
					catch (IOException ex)
					{
						// No readable Info.plist
						InfoDotPlist infoPlist = null;
					}

					// For an application under the temp directory, this waits until the platform's
					// file association reports a different application. It polls every 250 ms for at
					// most 10 s, and an interrupt stops the wait. Any failure becomes a
					// RuntimeException carrying only the message, which setStarOfficeApplicationPath
					// catches and logs.
					if (exec.getPath().startsWith(Platform.getTempDir().getPath()))
					{
						try
						{
							int exists = 0;

							File newExec = getAppByExtensions();

							/* 
							 * wait until the platform reports a different
							 * application, for at most 40 polls
							 */ 
							while (exec.getPath().equals(newExec.getPath()) && exists++ < 40)
							{
								try
								{
									Thread.currentThread().sleep(250);
								}
								catch (InterruptedException ex1)
								{
									break;
								}

								newExec = getAppByExtensions();
							}
						}
						catch (Exception ex)
						{
							throw new RuntimeException(ex.getMessage());
						}

						// The association is looked up again, and a null result is handled just
						// below by resetting.
						exec = getAppByExtensions();
					}

					if (exec==null)
					{
						resetData();
						break;
					}
					
					// The second launch path is used without checking that it exists.
					File efile = new File(exec, MAC_OOo2x_BUNDLE_LAUNCH_PATH[0]);

					if (!efile.isFile())
						efile = new File(exec, MAC_OOo2x_BUNDLE_LAUNCH_PATH[1]);

					starOfficeProgramPath = efile.getPath();
					// The application path becomes the resolved bundle path, replacing the string
					// the caller passed.
					starOfficeApplicationPath = exec.getPath();

					jarDirs = findClassPath(exec);
					if (jarDirs==null || jarDirs.length==0)
					{
						// The program and application paths stay set with no class path, so the
						// validation below fails with the no-classes reason. starOfficeExecutable
						// is updated only when a class path is found.
						starOfficeClassPath = null;
					}
					else
					{
						paths = new String[jarDirs.length];

						for (int i = 0;
							i<jarDirs.length;
							i++)
						{
							paths[i] = jarDirs[i].getAbsolutePath();
						}

						starOfficeClassPath = paths;
						starOfficeExecutable = starOfficeProgramPath;
					} // end if-else

					break;
				}
				default:
				{
					if (exec.isFile())
					{
						starOfficeProgramPath = exec.getPath();
						starOfficeApplicationPath = starOfficeProgramPath;

						jarDirs = findClassPath(exec);
						if (jarDirs==null || jarDirs.length==0)
						{
							starOfficeClassPath = null;
						}
						else
						{
							paths = new String[jarDirs.length];

							for (int i = 0;
								i<jarDirs.length;
								i++)
							{
								paths[i] = jarDirs[i].getAbsolutePath();
							}

							starOfficeClassPath = paths;
							starOfficeExecutable = starOfficeProgramPath;
						} // end if-else
					}
					else
					{
						resetData();
					} // end if-else

					break;
				}
			} // end switch
		} // end if-else

		// revalidate the installation with the new paths
		isValidInstallation = isValid(starOfficeClassPath, starOfficeApplicationPath);

		if (WhiteboardDebug.STAROFFICE.show())
		{
			Debug.message(this, "initializePaths",
				"prog path: " + starOfficeProgramPath +
				"\n    app path: " + starOfficeApplicationPath +
				"\n    class path: " + starOfficeClassPath +
				((isValidInstallation) ? " Valid" :
					" *** NOT VALID *** " + invalidReason));
		}

		return starOfficeProgramPath;
	}

	/**
	 * Gets the executable part of the application. On Mac OS X, this is the
	 * soffice executable inside the bundle; on other platforms, it is the
	 * application itself.
	 *
	 * @param	appPath	the application path
	 * @return 	the executable path, or an empty string if no valid
	 *			installation was found
	 */
	private static String findProgramPath(String appPath)
	{
		// Returns "" rather than null when nothing usable is found.
		File app = new File(appPath);

		String starOfficeProgramPath = "";

		if (app!=null && app.exists())
		{
			switch (Platform.getOS())
			{
				case Platform.OS_MAC_OS_X:
				{
					InfoDotPlist infoPlist;

					try
					{
						infoPlist = new InfoDotPlist(app.getPath(), false);
					}
					catch (IOException ex)
					{
						infoPlist = null;
					}

					// Without a readable Info.plist the path is treated as not being an
					// installation.
					if (infoPlist!=null)
					{
						if (app!=null)
						{
							// Four candidates are tried in order. If none exists, the last one is
							// still returned as long as a class path is found.
							File efile =
								new File(app, MAC_OOo2x_BUNDLE_LAUNCH_PATH[0]);

							if (!efile.isFile())
								efile =
									new File(app, MAC_OOo2x_BUNDLE_LAUNCH_PATH[1]);

							// try other paths on OS X
							if (!efile.isFile())
							{
								efile = new File(app, "Contents/MacOS/soffice.bin");
								if (!efile.isFile())
									efile = new File(app, "Contents/MacOS/program/soffice.bin");
							}

							// findClassPath may overwrite invalidReason as a side effect.
							if (findClassPath(app)!=null)
								starOfficeProgramPath = efile.getPath();
							else
								starOfficeProgramPath = "";
						}
					}
					
					break;
				}
				default:
				{
					if (app.isFile())
					{
						File[] jarDirs = findClassPath(app);
						if (jarDirs==null || jarDirs.length==0)
						{
							starOfficeProgramPath = "";
						}
						else
						{
							starOfficeProgramPath = app.getPath();
						} // end if-else
					}
					else
					{
						starOfficeProgramPath = "";
					} // end if-else

					break;
				}
			} // end switch
		} // end if

		return starOfficeProgramPath;
	}
	
	/**
	 * Obtains the possible application path from Platform.
	 *
	 * @return the first existing application associated with one of the
	 *         StarOffice extensions, or <code>null</code>
	 */
	public static File getAppByExtensions()
	{
		File execFile = null;

		// Extension order sets the priority: the first association that exists wins.
		for (int i = 0; i<STAR_OFFICE_EXTENSIONS.length; i++)
		{
			execFile = Platform.findAppByExtension(STAR_OFFICE_EXTENSIONS[i]);

			if (execFile!=null && execFile.exists())
			{
				if (WhiteboardDebug.STAROFFICE.show())
				{
					Debug.message(StarOfficeInformation.class,
					"getAppByExtensions",
					STAR_OFFICE_EXTENSIONS[i] + " => " + execFile);
				}

				return execFile;
			}
		}

		return null;
	}

	/**
	 * Does this launch command line need to have X11 support?
	 *
	 * @return <code>true</code> if X11 support is necessary to launch the
	 *         executable.
	 */
	public boolean needsX11()
	{
		return needX11;
	}
	
	/**
	* Gets the executable to use to launch StarOffice/OpenOffice.org. This is
	* the program path once a class path has been found.
	*
	* @return the executable for this StarOffice/OpenOffice.org instance.
	*/
	public String getStarOfficeExecutable()
	{
		return starOfficeExecutable;
	}
	
	/**
	 * Disposes the loader, because stuff has changed, or because it has
	 * finished.
	 */
	public void disposeLoader()
	{
		if (loader!=null)
			loader.stopStarOffice();

		loader = null;
	}
	
	/**
	 * Obtains the loader from this installation information.
	 *
	 * @return the current loader, or <code>null</code> if none has been
	 * 		   created.
	 * @see #createLoader(I18n, String, String)
	 */
	public StarOfficeLoaderInterface getLoader()
	{
		return loader;
	}

	/**
	 * Convenience method to create a <code>StarOfficeClassLoader</code>, 
	 * and obtain an instance of <code>StarOfficeLoader</code>.
	 *
	 * @param i18n the resources passed to the loader
	 * @param host a host, such as <code>localhost</code>
	 * @param port a port
	 *
	 * @return a loader implementation that is ready for use, or
	 * 		   <code>null</code> if it cannot be created.
	 */
	public StarOfficeLoaderInterface createLoader(I18n i18n, String host, String port)
	{
		StarOfficeClassLoader classLoader = null;
		
		// The previous loader is stopped before being replaced, even if creating the new one
		// fails.
		if (loader!=null)
			loader.stopStarOffice();
		
		if (classLoader==null)
		{
			classLoader =
				StarOfficeClassLoader.StarOfficeClassLoaderFactory(
				getClass().getClassLoader());

			// The class path comes from the last initialization and is null if none was found.
			classLoader.setClassPath(getStarOfficeClassPath());
		}

		try
		{
			// The class is looked up by its simple name through the StarOffice class loader, so it
			// must be on that class path.
			Class loaderClass = classLoader.loadClass("StarOfficeLoader", true);
			loader = (StarOfficeLoaderInterface)loaderClass.newInstance();
			loader.initialize(host, port, getStarOfficeProgramPath(), i18n);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the loader field is cleared, leaving no loader since the old one was
			// already stopped.
			loader = null;
			return null;
		}

		return loader;
	}
	
	/**
	 * Returns the indication of whether there is some kind of external process
	 * running right now.
	 *
	 * @return true if there is an external process running; false if not
	 */	
	public boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * Sets and indicates that there is some kind of external process running
	 * right now.
	 *
	 * @param running indicates the manner of running the external process
	 */
	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public static String concatenatePaths(File[] files)
	{
		String[] paths = new String[files.length];
		
		for (int i = 0; i<files.length; i++)
			paths[i] = files[i].getAbsolutePath();
		
		return concatenatePaths(paths);
	}
	
	public static String concatenatePaths(String[] paths)
	{
		StringBuffer b = new StringBuffer();
		
		for (int i = 0; i<paths.length; i++)
		{
			// A separator goes only between entries: {"/a", "/b"} gives "/a:/b" on Unix and uses
			// ";" on Windows. An empty array gives "". An empty first entry suppresses the next
			// separator, so {"", "/b"} gives "/b".
			if (b.length()!=0)
				b.append(File.pathSeparator);

			b.append(paths[i]);
		}
		
		return b.toString();
	}
	
}
// end StarOfficeInformation
