package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * Platform extensions for Microsoft Windows platforms.
 *
 */
public final class WindowsPlatform extends GenericPlatform {

    /** Conversion factor */
    private static final int NANOS_PER_MILLI = 1000000;

    /** Windows Application MIME Lookup API classname */
    private static final String LOOKUP_API =
            "com.dormelio.platform.windows.WinAppLookup";

    /** Default system API classname */
    private static final String SYSTEM_API =
            "java.lang.System";

    /** Windows local time API classname */
    private static final String WINTIME_API =
            "com.dormelio.platform.windows.WinTime";

    /** Windows platform classname */
    private static final String PLATFORM_API =
            "com.dormelio.platform.windows.WinPlatform";

    /** Windows CPU information API classname */
    private static final String CPUINFO_API =
            "com.dormelio.platform.windows.WinCPUInfo";

    /** Windows Screen Reader Information API classname */
    private static final String SCREEN_READER_INFO_API =
            "com.dormelio.platform.windows.WinScreenReaderInfo";

    /** Executable file extension */
    private static final String EXECUTABLE_EXTENSION = ".exe";

    /** Filename reserved characters */
    private static final String ILLEGAL_FILENAME_CHARACTERS = "/\\:*?\"<>|";

    /** Windows OS version indicator */
	private int winOS = 0;

	/** MIME lookup helper object */
	private static AppLookupAPI lookup = null;
	/** CPU information helper object */
	private static CPUInfoAPI cpuInfo = null;
    /** Arguments for high-resolution local time method */
    private static Object[] milliTimeArgs = new Object[0];
    /** High-resolution local time method class */
    private static Class milliTimeCls = null;
    /** High-resolution local time method */
    private static Method milliTimeMth = null;
    /** Offset for high-resolution local time method */
    private static long milliTimeOff = 0;
    /** Signature for high-resolution local time method */
    private static Class[] milliTimeSig = new Class[0];
    /** Arguments for high-resolution system time method */
    private static Object[] nanoTimeArgs = new Object[0];
    /** High-resolution system time method class */
    private static Class nanoTimeCls = null;
    /** High-resolution system time method */
    private static Method nanoTimeMth = null;
    /** Offset for high-resolution system time method */
    private static long nanoTimeOff = 0;
    /** Signature for high-resolution system time method */
    private static Class[] nanoTimeSig = new Class[0];
    /** Screen reader info helper object */
	private static ScreenReaderInfoAPI screenReaderInfo = null;

	static {
		// Load native library version information
		try {
			// Every native helper is looked up reflectively. Any failure only leaves its field
			// null, and callers fall back to generic behaviour.
			Class platformCls = Class.forName(PLATFORM_API);
			Class[] getVersionSig = new Class[0];
			Method getVersionMth = platformCls.getMethod("getVersion",
					getVersionSig);
			Object[] getVersionArgs = new Object[0];
			String version = (String)getVersionMth.invoke(null, getVersionArgs);
			LogSupport.message("Loaded native library " +
							PLATFORM_API.substring(PLATFORM_API.lastIndexOf('.') + 1) +
							", version " + version);
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show()) {
				LogSupport
						.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
			}
		}

		// Locate Windows registry helper, if present.
		try {
			Class cls = Class.forName(LOOKUP_API);
			lookup = (AppLookupAPI)cls.newInstance();
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show()) {
				LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
			}
			lookup = null;
		}

		// Locate Windows CPU info helper, if present.
		try {
			Class cls = Class.forName(CPUINFO_API);
			cpuInfo = (CPUInfoAPI)cls.newInstance();
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show()) {
				LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
			}
			cpuInfo = null;
		}

		// Locate Windows screen reader info helper, if present.
		try {
			Class cls = Class.forName(SCREEN_READER_INFO_API);
			screenReaderInfo = (ScreenReaderInfoAPI)cls.newInstance();
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show()) {
				LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
			}
			screenReaderInfo = null;
		}

        // Locate Windows high-resolution local time method, if present.
        try {
            milliTimeCls = Class.forName(WINTIME_API);
            milliTimeMth = milliTimeCls.getMethod("milliTime", milliTimeSig);
            // Offset aligns the native clock to the wall clock at class load, so later readings
            // add it back to give wall-clock milliseconds.
            milliTimeOff =
                    System.currentTimeMillis() -
                            ((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue();
        } catch (Throwable t) {
            if (PlatformDebug.GENERAL.show()) {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }
            // currentTimeMillis tests the class field, not the method, so clearing it disables
            // this source.
            milliTimeCls = null;
        }

		// Locate default high-resolution system time method, if present.
        try {
            nanoTimeCls = Class.forName(SYSTEM_API);
            nanoTimeMth = nanoTimeCls.getMethod("nanoTime", nanoTimeSig);
            // Offset is in nanoseconds. If the wall clock reads 1000 ms and nanoTime 400,000,000,
            // the offset is 600,000,000. A later nanoTime of 900,000,000 then yields 1500 ms.
            nanoTimeOff =
                    (NANOS_PER_MILLI * System.currentTimeMillis()) -
                            ((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).longValue();
        } catch (Throwable t) {
            if (PlatformDebug.GENERAL.show()) {
                LogSupport.message(WindowsPlatform.class, "<clinit>", Debug.getStackTrace(t));
            }
            nanoTimeCls = null;
        }
        if ((milliTimeCls == null) && (nanoTimeCls == null)) {
            LogSupport
                .message(WindowsPlatform.class, "<clinit>",
                         "currentTimeMillis() degraded by no milliTime() or nanoTime()");
        }
	}

	/**
	* Constructs an implementation of the {@link Platform} functions for the
	* given platform.
	*/
	public WindowsPlatform() {
		String name = System.getProperty("os.name");

		// The prefix test runs first, so any name with that prefix gets 403 even if it also
		// contains a later key. If no key matches, winOS stays 0.
		if (name.startsWith(i18n.getString(StringsProperties.WINPLATFORM_WINNTPREFIX))) {
			winOS = 403;
        } else if (name.indexOf(i18n.getString(StringsProperties.WINPLATFORM_WIN95KEY)) != -1) {
            winOS = 400;
        } else if (name.indexOf(i18n.getString(StringsProperties.WINPLATFORM_WIN98KEY)) != -1) {
            winOS = 401;
        } else if (name.indexOf(i18n.getString(StringsProperties.WINPLATFORM_WINMEKEY)) != -1) {
            winOS = 402;
        } else if (name.indexOf(i18n.getString(StringsProperties.WINPLATFORM_WIN2KKEY)) != -1) {
            winOS = 404;
        } else if (name.indexOf(i18n.getString(StringsProperties.WINPLATFORM_WINXPKEY)) != -1) {
            winOS = 405;
        } else if (name.indexOf(i18n.getString(StringsProperties.WINPLATFORM_WIN2003KEY)) != -1) {
            winOS = 405;
        } else if (name.indexOf(i18n.getString(StringsProperties.WINPLATFORM_WINVISTAKEY)) != -1) {
            winOS = 406;
        } else if (name.startsWith(i18n.getString(StringsProperties.WINPLATFORM_WIN7KEY))) {
            winOS = 407;
        }

		// A 403 result is refined by the inherited version value: 5 maps to 404 and 6 to 405.
		if (winOS == 403 &&
			version == 5) {
			winOS = 404;
		}

		if (winOS == 403 &&
			version == 6) {
			winOS = 405;
		}

        // systeminfo runs on a worker thread so construction does not wait for it. details is set
        // only once output arrives, and stays unchanged if the command fails or prints nothing.
        Thread t = new WorkerThread("System Info Gatherer") {
            @Override
			public void run() {
                String[] cmd = new String[] {"systeminfo"};

                try {
                    StringBuffer result = new StringBuffer(256);
                    // The error buffer is allocated only when debug output is shown, since it is
                    // otherwise never read.
                    StringBuffer error = (PlatformDebug.GENERAL.show() ? new StringBuffer() : null);
                    int status = ProcessUtils.exec(cmd, result, error, -1, false);
                    if (PlatformDebug.GENERAL.show() && (status != 0)) {
                        LogSupport.message(this, "run",
                                "Error invoking " + cmd[0] + ": " + status +
                                        ((error != null) ? ' ' + error.toString()
                                                : ""));
                    }
                    if (result.length() > 0) {
                        details = filterOutput(result.toString());
                        if (PlatformDebug.GENERAL.show()) {
                            LogSupport.message(this, "run", details);
                        }
                    }
                } catch (Throwable t) {
                    if (PlatformDebug.GENERAL.show()) {
                        LogSupport
                                .message(this, "run",
                                        "Exception invoking " + cmd[0] + ": " +
                                                Debug.getStackTrace(t));
                    }
                }
            }

            private String filterOutput(String in) {
                // Splits on the platform line separator, defaulting to "\r\n".
                String[] lines =
                        in.split(System.getProperty("line.separator", "\r\n"));
				if (lines == null || lines.length == 0) {
					return "";
				}

                // Set after an "IP address" line or a Hotfix line; the bracketed list entries that
                // follow are dropped until a line without "[" appears.
                boolean suppress = false;
                StringBuilder out = new StringBuilder(in.length());
                for (int ix = 0; ix < lines.length; ix ++) {
                    String trimmed = lines[ix].trim();

					if (trimmed.length() < 1) {
						continue;
					}

                    if (suppress && trimmed.startsWith("[")) {
                        continue;
                    }

                    suppress = false;

                    // Lines naming the host, owner, product ID, directories, boot device, page
                    // file, domain, logon server and network settings are dropped.
                    if (trimmed.startsWith("Host Name:") ||
                            trimmed.startsWith("Registered Owner:") ||
                            trimmed.startsWith("Registered Organization:") ||
                            trimmed.startsWith("Product ID:") ||
                            trimmed.startsWith("Windows Directory:") ||
                            trimmed.startsWith("System Directory:") ||
                            trimmed.startsWith("Boot Device:") ||
                            trimmed.startsWith("Page File Location") ||
                            trimmed.startsWith("Domain:") ||
                            trimmed.startsWith("Logon Server:") ||
                            trimmed.startsWith("Connection Name:") ||
                            trimmed.startsWith("DHCP Enabled:") ||
                            trimmed.startsWith("DHCP Server:")) {
                        continue;
                    }

                    // The "IP address" heading is dropped along with its entries, while a Hotfix
                    // heading is kept and only its entries are dropped.
                    if (trimmed.startsWith("IP address")) {
                            suppress = true;
                    } else {
                        // Output is rejoined with "\n" whatever the input separator was, and blank
                        // lines are omitted.
                        out.append(trimmed + "\n");
                        if (trimmed.startsWith("Hotfix")) {
                            suppress = true;
                        }
					}
				}

                return out.toString();
			}
		};

        t.start();
	}

	/**
	* Returns the Microsoft Windows platform indicator.
	*/
    @Override
	public int getPlatform() {
		return(1);
	}

	/**
	* Returns the version-only indicator for a Microsoft Windows operating
	* system.
	*/
    @Override
	public int getOS() {
		return(winOS);
	}

	/**
	* Returns the number of CPUs in the host computer.
	*/
    @Override
	public int getCPUCount() {
		// If the CPU information helper is present, then delegate to it.
        if (cpuInfo != null) {
            return (cpuInfo.getCPUCount());
        } else {
            return (super.getCPUCount());
        }
	}

	/**
	* Returns the frequency of the indicated host processor.
	*
	* @param index Processor index; starts at zero
	*/
    @Override
    public long getCPUFrequency(int index) {
		// If the CPU information helper is present, then delegate to it.
        if (cpuInfo != null) {
            return (cpuInfo.getCPUFrequency(index));
        } else {
            return (super.getCPUFrequency(index));
        }
    }

    /**
     * Returns null when the variable cannot be read. Before 1.5 the value is obtained by echoing
     * it through the shell, and a non-zero exit status also gives null.
     */
    private String getEnvironmentVariable(String variableName) {
        try {
            // Available only in J2SE 1.5+
            if (Platform.checkJavaVersion("1.5+")) {
                return System.getenv(variableName);
            } else {
                String cmdProc;
                // OS codes 400 to 402 use command.com and all others use cmd.exe; launchApp and
                // openFile choose the same way.
                switch (getOS()) {
                    case 400:
                    case 401:
                    case 402:
                        cmdProc = "command.com";
                        break;
                    default:
                        cmdProc = "cmd.exe";
                        break;
                }
                Process proc = Runtime.getRuntime()
                        .exec(new String[] {cmdProc, "/c", "echo",
                                "%" + variableName + "%"});
                StringBuffer b = new StringBuffer();
                int result = ProcessUtils.getProcessOutput(proc, b, null, -1);
                if (result != 0) {
                    return (null);
                }
				return (b.toString().trim());
            }
        } catch (Throwable t) {
            LogSupport.message(this, "getEnvironmentVariable", Debug.getStackTrace(t));
        }
        return null;
    }

	/**
	* Returns the directory in which preferences and other user
	* configuration files may be stored.
	*
	* @return  the directory in which preferences may be stored
	*/
	@Override
    public File getPreferencesDir() {
		File dir;
        String path = getEnvironmentVariable("APPDATA");
        String userhome;

		// APPDATA is used only if it names an existing directory. Otherwise "Application Data"
		// under user.home is tried, then user.home itself; the result is null only when user.home
		// is unset.
		if (path != null &&
			path.length() > 0) {
			dir = new File(path);
			if (dir.exists() &&
				dir.isDirectory()) {
				return (dir);
			}
		}

		// Fall back to the user's "Application Data" directory, then the
		// user's home directory.
		userhome = System.getProperty("user.home");
		if (userhome != null) {
			dir = new File(userhome, "Application Data");
			if (dir.exists()) {
				return (dir);
			}
		}

		if (userhome != null) {
			return (new File(userhome));
		}

		return (null);
    }

    /**
     * @return <code>null</code>
     */
    public File nativeLibDir() {
        return (null);
    }

	/**
	* Returns the directory relative to which log file paths will be
	* created by default.
	*
	* @return  the directory relative to which log file paths will be
	*			 created by default
	*/
	@Override
    public File getLogRelPathRoot() {
		// Absolute form of the current working directory.
		return (new File(new File("").getAbsolutePath()));
	}

	/**
	* Filters a filename to make it more likely pass all filesystem checks.
	* Removes or adapts offending characters to legal variants. Always
	* non-<code>null</code> as long as the input <code>filename</code>
	* is non-<code>null</code>.
	*
	* @param		filename	filename to filter
	* @return	filtered copy
	*/
	@Override
    public String filterFilename(String filename) {
		// Reserved characters are removed rather than replaced, so "a:b?.txt" becomes "ab.txt".
		// filename must be non-null.
		StringBuffer b = new StringBuffer();

		for (int i = 0; i < filename.length(); i ++) {
			char ch = filename.charAt(i);

			if (ILLEGAL_FILENAME_CHARACTERS.indexOf(ch) == -1) {
				b.append(ch);
			}
		}

		return (b.toString());
	}

    @Override
    public File findAppByMIME(String mimeType) {
        return (findAppByExtension(getExtensionFromMimeInternal(mimeType)));
    }

	@Override
    public File findAppByExtension(String extension) {
		// If the MIME lookup helper is present, then delegate to it.
        if (lookup != null) {
            // Without the lookup helper, lookups by extension or MIME type always return null.
            return (lookup.findAppByExtension(extension));
        } else {
            return (null);
        }
    }

	@Override
    public File findAppByReference(String appRef) {
		File app;

		// Check for fully specified path
		app = new File(appRef);
		if (app.exists() &&
			app.isFile()) {
			return (app);
		}

		// Check for executable extension.
		if (!appRef.endsWith(EXECUTABLE_EXTENSION)) {
			// endsWith is case-sensitive, so "APP.EXE" is also tried as "APP.EXE.exe".
			app = new File(appRef + EXECUTABLE_EXTENSION);
			if (app.exists() &&
				app.isFile()) {
				return (app);
			}
		}

		// Check in specific lookup locations.
		if (appRef.indexOf(File.separator) == -1) {
			// Search the program files directory, two levels deep.
            String path = getEnvironmentVariable("PROGRAMFILES");
			// Only bare names with no separator reach the Program Files and PATH searches.
			if (path != null) {
				File programFilesDir = new File(path);
				String appName = appRef;
				if (!appRef.endsWith(EXECUTABLE_EXTENSION)) {
					appName += EXECUTABLE_EXTENSION;
				}
				// Depth 2 checks Program Files, its subdirectories and theirs; the first hit in
				// listing order wins.
				app = findFile(programFilesDir, appName, 2);
				if (app != null) {
					return app;
				}
			}

			// Search the directories of the PATH.
            String paths = getEnvironmentVariable("PATH");
			if (paths != null) {
				StringTokenizer st =
						new StringTokenizer(paths, File.pathSeparator);
				// PATH entries are searched in order, each trying the bare name before the name
				// with ".exe".
				while (st.hasMoreTokens()) {
					File dir = new File(st.nextToken());
					if (dir.exists() &&
						dir.isDirectory()) {
						app = new File(dir, appRef);
						if (app.exists() &&
							app.isFile()) {
							return (app);
						}
						if (!appRef.endsWith(EXECUTABLE_EXTENSION)) {
							app = new File(dir, appRef + EXECUTABLE_EXTENSION);
							if (app.exists() &&
								app.isFile()) {
								return (app);
							}
						}
					}
				}
			}
		}

		return (null);
	}

	/**
	 * Returns the first regular file named name in directory or in subdirectories up to
	 * recursionDepth levels below it. A negative depth never reaches zero, so the whole tree is
	 * searched.
	 */
	private File findFile(File directory, String name, int recursionDepth) {
		if (directory.isDirectory()) {
			File f = new File(directory, name);
			if (f.exists() &&
				f.isFile()) {
				return f;
			}
			if (recursionDepth != 0) {
				File[] fs = directory.listFiles();
				// Unreadable directories yield no listing.
				if (fs != null) {
					for (int i = 0; i < fs.length; i++) {
						if (fs[i].isDirectory()) {
							f = findFile(fs[i], name, recursionDepth - 1);
							if (f != null) {
								return f;
							}
						}
					}
				}
			}
		}

		return null;
	}

	@Override
    public boolean launchApp(File app) {
		return (launchApp(app, null));
    }

	@Override
    public boolean launchApp(File app, File document) {
        String cmdProc;
        switch (getOS()) {
            case 400:
            case 401:
            case 402:
                cmdProc = "command.com";
                break;
            default:
                cmdProc = "cmd.exe";
                break;
        }
        // Three elements without a document, four with one; each path is passed as a separate
        // argument.
        String[] cmd = new String[3];
		if (document != null) {
			cmd = new String[4];
		}

        cmd[0] = cmdProc;
        cmd[1] = "/c";
		cmd[2] = app.getAbsolutePath();
		if (document != null) {
			cmd[3] = document.getAbsolutePath();
		}

		try {
			Process p = Runtime.getRuntime().exec(cmd);
			ProcessUtils.ignoreProcessOutput(p);
			// Success is whatever isProcessRunning reports right after launch; an IOException
			// yields false.
			return (ProcessUtils.isProcessRunning(p));
		} catch (IOException ex) {
			// Launch failure is reported through the return value.
		}

		return (false);
	}

	@Override
    public boolean openFile(File file) {
        String cmdProc;
        switch (getOS()) {
            case 400:
            case 401:
            case 402:
                cmdProc = "command.com";
                break;
            default:
                cmdProc = "cmd.exe";
                break;
        }
        String[] cmd = new String[5];

        cmd[0] = cmdProc;
        cmd[1] = "/c";
		cmd[2] = "start";
		// start takes its first quoted argument as a window title, so an empty title is given to
		// keep the file path from being consumed.
		cmd[3] = "\"\"";
		cmd[4] = "\"" + file.getAbsolutePath() + "\"";

		try {
			Process p = Runtime.getRuntime().exec(cmd);
			ProcessUtils.ignoreProcessOutput(p);
			return (ProcessUtils.isProcessRunning(p));
		} catch (IOException ex) {
			// Launch failure is reported through the return value.
		}

		return (false);
	}

    /**
     * {@inheritDoc}
     * <p/>
     * Uses WIndows/JVM APIs by preference.
     *
     * @see com.dormelio.platform.windows.WinTime#milliTime
     * @see java.lang.System#nanoTime
     */
    @Override
    public long currentTimeMillis() {
        // If high-resolution local time method is present, then attempt to use it
        // or disable it if the method fails.
        if (milliTimeCls != null) {
            try {
                return (((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue()
                        + milliTimeOff);
            } catch (Throwable t) {
                LogSupport
                    .message(this, "currentTimeMillis", "milliTime failed: " + t);
                // Disabled for the rest of the process, and later calls fall through to the next
                // clock source.
                milliTimeCls = null;
            }
        }

        // If default high-resolution system time method is present, then attempt
        // to use it or disable it if the method fails.
        if (nanoTimeCls != null) {
            try {
                // Converts nanoseconds back to milliseconds using the offset captured at class
                // load.
                return (((long)(((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).longValue()
                        + nanoTimeOff ) / NANOS_PER_MILLI));
            } catch (Throwable t) {
                LogSupport
                    .message(this, "currentTimeMillis", "nanoTime failed: " + t);
                nanoTimeCls = null;
            }
        }

        // Use the old-school way.
        return (System.currentTimeMillis());
    }

    @Override
    public int usingScreenReader() {
		int result;

		// The debug flag forces 1. Without the helper the result is -1, which is logged as
		// UNKNOWN; 1 and 0 are logged as TRUE and FALSE.
		if (PlatformDebug.PRETEND_USING_SCREEN_READER.isEnabled()) {
				result = 1;
		} else if (screenReaderInfo != null) {
			result = screenReaderInfo.usingScreenReader();
		} else {
			result = -1;
		}

		if (PlatformDebug.GENERAL.show()) {
			String resultStr;

			if (result == 1) {
				resultStr = "TRUE";
			} else if (result == 0) {
				resultStr = "FALSE";
			} else if (result == -1) {
				resultStr = "UNKNOWN";
			} else {
				resultStr = "#" + result;
			}
			LogSupport.message(this, "usingScreenReader", "Returned " + resultStr);
		}

		return (result);
	}

    // ---- Utility API Interfaces -------------------------------------------------

    /**
     * Defines the interface for a helper object that retrieves optional CPU
     * information for the host computer.
     */
    public interface CPUInfoAPI {
        /**
         * Returns the number of CPUs in the host computer.
         */
        public int getCPUCount();

        /**
         * Returns the frequency of the indicated host processor.
         *
         * @param index
         *            Processor index; starts at zero
         */
        public long getCPUFrequency(int index);
    }

    /**
     * Defines the interface for a helper object that retrieves screen reader
     * information for the host computer.
     */
    public interface ScreenReaderInfoAPI {
		/**
		 * Returns an explicit indicator as to whether a screen reader appears to be
		 * in use.
		 *
		 * @return TRUE if a screen reader appears to be in use; FALSE if no screen
		 *         reader appears to be in use; or UNKNOWN if there is no way to
		 *         know
		 */
		public int usingScreenReader();
    }
}
