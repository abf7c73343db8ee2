package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Specialization for Unix platforms. This is an attempt to merge various UNIX versions into a
 * single class.
 * 
 */
class UnixPlatform extends GenericPlatform {

  /** The list of illegal filename characters */
  private static final String ILLEGAL_FILENAME_CHARACTERS = "/";

  /**
   * Create the specialized platform.
   */
  public UnixPlatform() {
    super();
    platform = 3;

    // Harvest platform details in the background regardless of the logging setting
    Thread initializer = new WorkerThread( "Platform Details Harvester" ) {
      @Override
      public void run() {
        List<File> infoFiles = new ArrayList<File>();
        List<String[]> commands = new ArrayList<String[]>();

        // First, retrieve release information
        File etc = new File( "/etc" );
        if ( etc.isDirectory() ) {
          String names[] = etc.list( new FilenameFilter() {
            @Override
            public boolean accept( File dir, String name ) {
              return name.endsWith( "release" );
            }
          } );
          // Returning here also skips the /proc files and the commands, so no details are set at
          // all.
          if ( names.length < 1 ) {
            return;
          }
          for ( int ix = 0; ix < names.length; ++ix ) {
            File f = new File( etc, names[ ix ] );
            // Empty or non-regular release files are left out.
            if ( f.isFile() && f.length() != 0 ) {
              infoFiles.add( f );
            }
          }
        }

        // Additional platform information (Solaris)
        if ( opSystem == 250 ) {
          commands.add( new String[] { "/usr/sbin/psrinfo", "-pv" } );
          commands.add( new String[] { "/usr/sbin/prtconf" } );
        }

        // Generic Linux information
        infoFiles.add( new File( "/proc/cpuinfo" ) );
        infoFiles.add( new File( "/proc/meminfo" ) );
        infoFiles.add( new File( "/proc/version" ) );

        // Now process the files
        StringBuffer result = new StringBuffer( 256 );
        for ( Iterator<File> itr = infoFiles.iterator(); itr.hasNext(); ) {
          File f = itr.next();
          StringBuffer fbuf = new StringBuffer( 1024 );
          FileReader fr = null;
          BufferedReader br = null;
          try {
            // Read in the entire file
            fr = new FileReader( f );
            br = new BufferedReader( fr );
            // Each file is capped at about 4096 characters. Reading also stops when the next line
            // would exceed the buffer's current capacity. For example, with 1000 of 1024
            // characters used, a 30-character line ends the read.
            while ( fbuf.length() < 4096 ) {
              String text = br.readLine();
              if ( text == null ) {
                // EOF
                break;
              }

              // Filter this text
              text = text.trim();
              if ( text.length() == 0 ) {
                continue;
              }

              if ( text.length() + fbuf.length() > fbuf.capacity() ) {
                // Too long
                break;
              }
              fbuf.append( text + "\n" );
            }
          } catch ( Throwable t ) {
            if ( PlatformDebug.GENERAL.show() ) {
              LogSupport.message( this, "run", "Exception processing " + f + ": " + Debug.getStackTrace( t ) );
            }
          } finally {
            try {
              // If opening failed, br and fr are still null, and the resulting exceptions are
              // caught and ignored.
              br.close();
            } catch ( Throwable t ) {
              // Ignored
            }
            try {
              fr.close();
            } catch ( Throwable t ) {
              // Ignored
            }
          }
          if ( fbuf.length() > 0 ) {
            if ( result.length() > 0 ) {
              result.append( "\n" );
            }
            result.append( "===== " + f.getName() + " =====\n" );
            result.append( fbuf.toString() );
          }
        }

        // Run the commands
        for ( Iterator<String[]> itr = commands.iterator(); itr.hasNext(); ) {
          String cmd[] = itr.next();
          StringBuffer output = new StringBuffer( 4096 );
          int status;
          try {
            // The limit is 20000 ms, and stdout and stderr go into the same buffer.
            status = ProcessUtils.exec( cmd, output, output, 20000, true );
          } catch ( Throwable t ) {
            // This marks a command that could not be run at all. It is still reported in the
            // header.
            status = -65536;
            if ( PlatformDebug.GENERAL.show() ) {
              LogSupport.message( this, "run", "Exception processing " + cmd[ 0 ] + ": " + Debug.getStackTrace( t ) );
            }
          }
          if ( result.length() > 0 ) {
            result.append( "\n" );
          }
          // Every command gets a section even when it failed or produced no output.
          result.append( "===== Command status=" + status + " =====\n" );
          for ( int ix = 0; ix < cmd.length; ++ix ) {
            if ( ix > 0 ) {
              result.append( " " );
            }
            result.append( cmd[ ix ] );
          }
          result.append( "\n" + output );
        }

        // Completely done
        if ( result.length() > 0 ) {
          details = result.toString();
          if ( PlatformDebug.GENERAL.show() ) {
            LogSupport.message( this, "run", details );
          }
        }
      }
    };
    initializer.setDaemon( true );
    initializer.start();
  }

  /**
   * @see com.dormelio.platform.Platform#cleanFilename(String,boolean)
   */
  @Override
  public String cleanFilename( String filename, boolean visible ) {
    String nme;
    // The English locale keeps lowercasing independent of the default locale, so "My File" becomes
    // "my_file".
    nme = filename.toLowerCase( Locale.ENGLISH ).replaceAll( " ", "_" );
    // The leading-dot test uses the original name, so "My File" made invisible becomes ".my_file".
    if ( !visible && !filename.startsWith( "." ) ) {
      nme = "." + nme;
    }
    return nme;
  }

  /**
   * @see com.dormelio.platform.Platform#filterFilename(String)
   */
  @Override
  public String filterFilename( String filename ) {
    StringBuffer b = new StringBuffer();
    for ( int i = 0; i < filename.length(); i++ ) {
      char ch = filename.charAt( i );
      // Only '/' is dropped, so "a/b" becomes "ab".
      if ( ILLEGAL_FILENAME_CHARACTERS.indexOf( ch ) == -1 ) {
        b.append( ch );
      }
    }
    return b.toString();
  }

  /**
   * Retrieve the value of the specified environment variable.
   * 
   * @param variableName
   *          the variable to use
   * @return the environment variable or null to indicate that it could not be found
   */
  private String getEnvironmentVariable( String variableName ) {
    Process proc;
    
    try {
      if ( Platform.checkJavaVersion( "1.5+" ) ) {
        // System.getenv returns null for an unset variable but an empty string for an empty one.
        // The shell branch returns null for both.
        return System.getenv( variableName );
      }

      proc = Runtime.getRuntime().exec( new String[] { "/bin/sh", "-c", "echo $" + variableName } );
      StringBuffer b = new StringBuffer();
      int result = ProcessUtils.getProcessOutput( proc, b, null, -1 );
      if ( result != 0 ) {
        return null;
      }

      String var = b.toString().trim();
      if ( var.length() == 0 ) {
        return null;
      }
      return var;
    } catch ( Throwable t ) {
      LogSupport.message( this, "getEnvironmentVariable", Debug.getStackTrace( t ) );
      return null;
    }
  }

  /**
   * @see com.dormelio.platform.Platform#findAppByReference(String)
   */
  @Override
  public File findAppByReference( String appRef ) {
    // First, just try it based on existing absolute path
    File app = new File( appRef );
    if ( app.exists() && app.isFile() ) {
      return app;
    }

    // Next, if this looks like a relative path, then the executable
    // is not just a command and it cannot be loaded via absolute path
    if ( appRef.indexOf( File.separator ) != -1 ) {
      return null;
    }

    // Need to search the PATH environment variable for this name
    String paths = getEnvironmentVariable( "PATH" );
    if ( paths != null ) {
      // StringTokenizer skips empty PATH entries, so "::" adds no directory.
      StringTokenizer st = new StringTokenizer( paths, File.pathSeparator );
      while ( st.hasMoreTokens() ) {
        File dir = new File( st.nextToken() );
        if ( dir.exists() && dir.isDirectory() ) {
          app = new File( dir, appRef );
          if ( app.exists() && app.isFile() ) {
            return app;
          }
        }
      }
    }

    // Unable to find any suitable executable
    return null;
  }

  /**
   * @see com.dormelio.platform.Platform#launchApp(File)
   */
  @Override
  public boolean launchApp( File app ) {
    return launchApp( app, null );
  }

  /**
   * @see com.dormelio.platform.Platform#launchApp(File,File)
   */
  @Override
  public boolean launchApp( File app, File document ) {
    Runtime runtime;
    String cmd[];

    runtime = Runtime.getRuntime();
    if ( document != null ) {
      cmd = new String[] { app.getAbsolutePath(), document.getAbsolutePath() };
    } else {
      cmd = new String[] { app.getAbsolutePath() };
    }
    try {
      Process p = runtime.exec( cmd );

      // Make sure to dump output
      ProcessUtils.ignoreProcessOutput( p );

      // Success means the process was still running right after launch. A program that exits at
      // once counts as failure.
      return ProcessUtils.isProcessRunning( p );
    } catch ( IOException ex ) {
      // Ignored
    }

    return false;
  }

  /**
   * @see com.dormelio.platform.Platform#openFile(File)
   */
  @Override
  public boolean openFile( File file ) {
    Runtime runtime;
    String cmd[];

    /*
     * We can check specific environment variables to know if we are running under a specific
     * desktop.
     */
    if ( getEnvironmentVariable( "GNOME_DESKTOP_SESSION_ID" ) != null ) {
      // $GNOME_DESKTOP_SESSION_ID is set to an opaque value, so only its presence is checked
      cmd = new String[] { "gnome-open", file.getAbsolutePath() };
    } else if ( "true".equalsIgnoreCase( System.getenv( "KDE_FULL_SESSION" ) ) ) {
      // $KDE_FULL_SESSION must be set to true when the KDE environment is loaded
      cmd = new String[] { "kfmclient", "exec", file.getAbsolutePath() };
    } else {
      // With neither desktop detected, nothing is launched.
      return false;
    }

    // Now try to launch the command
    runtime = Runtime.getRuntime();
    try {
      Process p = runtime.exec( cmd );

      // Make sure to dump output
      ProcessUtils.ignoreProcessOutput( p );

      return ProcessUtils.isProcessRunning( p );
    } catch ( IOException ex ) {
      // Ignored
    }

    return false;
  }
}
