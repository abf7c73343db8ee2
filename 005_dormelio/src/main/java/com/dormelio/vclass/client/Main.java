/*
 * Starts the client on its own thread inside a thread group whose handler reports uncaught errors,
 * other than ThreadDeath, through Debug. run installs a Swing repaint manager, creates the
 * branding strings, registers the product with the version manager and hands the saved arguments
 * to VClass.launch. restartForApplet instead builds a full java command line for a new JVM. That
 * command line holds a class path from RM jars beside the running jar plus the current class path,
 * a library path from RN jars there, a heap size, selected system properties and this class as
 * main. It runs that command, copies the child's output to this process's streams, waits and exits
 * with the child's status.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.ThreadCheckingRepaintManager;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.RepaintManager;

public class Main extends Thread {

    /**
     * Property name passed as true on the child JVM's command line by restartForApplet.
     */
    private static final String APPLET_RESTART = "com.dormelio.elive.restartForApplet";

    /**
     * Group that every Main thread is created in, so its uncaughtException override sees errors
     * thrown out of this thread and, by default, out of threads it creates.
     */
    protected static ThreadGroup ExTRAgroup;

    private String[] arglist;

    static {
        // Set in the static block so it is in place before run opens any window; restartForApplet
        // passes the same value to the child JVM with -D.
        System.getProperties().put( "apple.awt.window.position.forceSafeProgrammaticPositioning", "false" );

        ExTRAgroup = new ThreadGroup( "ExTRAgroup" ) {

            @Override
            public void uncaughtException( Thread t, Throwable e ) {
                // ThreadDeath is what Thread.stop throws to end a thread, so it is not reported as
                // an error.
                if ( !( e instanceof ThreadDeath ) ) {
                    // The class object is looked up on first use and cached in mainClass;
                    // classForName turns a missing class into NoClassDefFoundError.
                    Debug.exception( Main.mainClass == null ? ( Main.mainClass = classForName( "com.dormelio.vclass.client.Main" ) ) : Main.mainClass, "uncaughtException", e, true );
                }
            }
            
        };
    }

    public Main( String[] args ) {
        // Using ExTRAgroup here is what routes this thread's uncaught exceptions to the handler
        // above.
        super( ExTRAgroup, "Main" );
        arglist = args;
    }

    @Override
    public void run() {
        // Installed first so the repaint manager is in effect before VClass.launch builds any UI.
        RepaintManager.setCurrentManager( new ThreadCheckingRepaintManager() );

        VersionManager verMgr = VersionManager.getInstance();
        I18n branding = new I18n( this );
        verMgr.registerProduct( this );

        VClass.launch( arglist, branding );
    }

    @SuppressWarnings( "unchecked" )
    private void restartForApplet() {
        // Falls back to a fixed path when java.home is unset; jnlpx.jvm, when present, overrides
        // the java executable outright.
        final String home = System.getProperty( "java.home", "/Library/Java/Home" );
        final String jcmd = System.getProperty( "jnlpx.jvm", home + "/bin/java" );
        // Entries ending in "." match as prefixes, the rest must equal the lowercased property
        // name; so "http.proxyHost" matches "http." and "proxyHost" matches "proxyhost".
        final String[] fwdProperties = new String[]{
                "socksproxyhost",
                "socksproxyport",
                "https.",
                "http.",
                "proxyhost",
                "proxyport",
                "proxyset",
                "firewallhost",
                "firewallport",
                "firewallset",
                "proxyoverride",
                "gopherproxyset",
                "trustproxy",
                "jnlpx.heapsize",
                "com.dormelio."
        };
        // Each entry is appended to the boot class path only if the file exists.
        final String[] bootPathAdds = new String[]{
                home + "/lib/jaws.jar",
                home + "/lib/netscape.jar",
                home + "/lib/ext/apple_provider.jar",
                "/Library/Internet Plug-Ins/JavaPluginCocoa.bundle/Contents/Resources/AppletsInCocoa.jar"
        };
        final Vector javaArgs = new Vector( 256 );

        final String main = getClass().getName();
        // Without the jar and its directory there is nowhere to find RM and RN jars, so the method
        // returns without restarting.
        File jar = getMainJar( getClass() );
        if ( jar == null ) {
            return;
        }
        File jwsdir = getCacheDir( jar );
        if ( jwsdir == null ) {
            return;
        }

        // Stays null when none of the boot entries exist, which leaves out the -Xbootclasspath/a
        // option.
        String bootcp = null;
        for ( int ix = 0; ix < bootPathAdds.length; ix++ ) {
            File f = new File( bootPathAdds[ix] );
            if ( !f.exists() ) {
                if ( VClassFlags.DEBUG.show() ) {
                    Debug.message( this, "restartForApplet", "Skipping classpath entry: " + f );
                }
                continue;
            }

            String path = null;
            try {
                // Canonical path when it can be resolved, otherwise the absolute path.
                path = f.getCanonicalPath();
            } catch ( Throwable t ) {
                path = f.getAbsolutePath();
            }

            if ( bootcp != null ) {
                bootcp = bootcp + File.pathSeparatorChar + path;
            } else {
                bootcp = path;
            }
        }

        // Order is RM jars, then the current class path, else the jar itself, with
        // /System/Library/Java always last; for one RM jar /d/RMa.jar and class path x.jar this
        // gives /d/RMa.jar:x.jar:/System/Library/Java on a system whose separator is ':'.
        String cp = buildClassPath( jwsdir );
        String curcp = System.getProperty( "java.class.path" );
        if ( curcp != null ) {
            if ( cp != null ) {
                cp += File.pathSeparatorChar + curcp;
            } else {
                cp = curcp;
            }
        }
        if ( cp == null ) {
            cp = jar.getAbsolutePath();
        }
        cp += File.pathSeparatorChar + "/System/Library/Java";

        String libpath = buildLibraryPath( jwsdir );
        if ( libpath == null ) {
            // With no RN jars the library path is "." and the jar directory, joined by a literal
            // ':' rather than File.pathSeparatorChar.
            libpath = "." + ":" + jwsdir.getAbsolutePath();
        }

        String maxmem = getMaxMem();

        // Order matters: JVM options must come before the main class name added at the end, and
        // everything after that name reaches the child as program arguments.
        javaArgs.addElement( jcmd );
        javaArgs.addElement( "-Xmx" + maxmem );
        if ( bootcp != null ) {
            javaArgs.addElement( "-Xbootclasspath/a:" + bootcp );
        }
        javaArgs.addElement( "-classpath" );
        javaArgs.addElement( cp );
        javaArgs.addElement( "-Djava.library.path=" + libpath );
        javaArgs.addElement( "-D" + APPLET_RESTART + "=true" );
        javaArgs.addElement( "-Dapple.awt.window.position.forceSafeProgrammaticPositioning=false" );

        Enumeration enumeration = System.getProperties().propertyNames();
        while ( enumeration.hasMoreElements() ) {
            // Names are lowercased only for matching; the -D argument keeps the original spelling.
            String pname = enumeration.nextElement().toString();
            String lowername = pname.toLowerCase();

            boolean found = false;
            for ( int ix = 0; ix < fwdProperties.length; ix++ ) {
                if ( fwdProperties[ix].endsWith( "." ) ) {
                    if ( lowername.startsWith( fwdProperties[ix] ) ) {
                        found = true;
                        break;
                    }
                } else if ( lowername.equals( fwdProperties[ix] ) ) {
                    found = true;
                    break;
                }
            }

            if ( found ) {
                // getProperty with a "" default gives -Dname= if the value is missing.
                javaArgs.addElement( new StringBuffer().append("-D").append(pname).append("=").append(System.getProperty( pname, "" )).toString() );
            }
        }

        // The child runs this same class with the original arguments appended.
        javaArgs.addElement( main );
        for ( int ix = 0; arglist != null && ix < arglist.length; ix++ ) {
            javaArgs.addElement( arglist[ix] );
        }

        String[] execArgs = new String[javaArgs.size()];
        javaArgs.copyInto( execArgs );
        // The first argument is logged flush left and the rest indented by two spaces.
        for ( int ix = 0; ix < execArgs.length; ix++ ) {
            Debug.message( ( ix > 0 ? "  " : "" ) + execArgs[ix] );
        }

        Process proc = null;
        try {
            // If the process cannot be started the error is logged and the method returns without
            // exiting this JVM.
            proc = Runtime.getRuntime().exec( execArgs );
        } catch ( Throwable t ) {
            Debug.exception( this, "restartForApplet", t, true );
            return;
        }

        // The two handlers copy the child's stdout and stderr onto this process's own streams.
        ProcessUtils.trackProcessOutput( proc, new StdoutHandler(), new StderrHandler() );

        // If waitFor throws, status stays at Integer.MAX_VALUE and that value becomes the exit
        // code.
        int status = Integer.MAX_VALUE;
        try {
            status = proc.waitFor();
            Debug.message( this, "restartForApplet", "Exit status: " + status );
        } catch ( Throwable t ) {
            Debug.exception( this, "restartForApplet", t, true );
        }

        // Ends this JVM with the child's exit status.
        System.exit( status );
    }

    /**
     * Returns the jar's parent directory, or null when there is no parent, it is not a directory,
     * or any error occurs.
     */
    private File getCacheDir( File jar ) {
        File result = null;

        try {
            String path = jar.getParent();
            if ( path == null ) {
                return null;
            }

            result = new File( path );
            if ( !result.isDirectory() ) {
                return null;
            }

            try {
                path = result.getCanonicalPath();
            } catch ( Throwable t ) {
                path = result.getAbsolutePath();
            }
        } catch ( Throwable t ) {
            Debug.exception( this, "getCacheDir", t, true );
            result = null;
        }

        return result;
    }

    /**
     * Finds the jar this class was loaded from through its resource URL. For example, the file
     * part "file:/x/y.jar!/com/dormelio/vclass/client/Main.class" yields /x/y.jar. Non-jar and
     * non-file URLs give null.
     */
    private File getMainJar( Class mainClass ) {
        File result = null;

        try {
            URL classURL = mainClass.getResource( '/'
                                                  + mainClass.getName().replace( '.', '/' )
                                                  + ".class" );
            if ( !"jar".equalsIgnoreCase( classURL.getProtocol() ) ) {
                return null;
            }
            String path = classURL.getFile();
            if ( path == null ) {
                return null;
            }

            // The fragment after '#' is cut first, then any query after the last '?'.
            int hash = path.indexOf( '#' );
            if ( hash >= 0 ) {
                path = path.substring( 0, hash );
            }
            int ref = path.lastIndexOf( '?' );
            if ( ref >= 0 ) {
                path = path.substring( 0, ref );
            }
            if ( !path.startsWith( "file:" ) ) {
                return null;
            }
            // Drops the five characters of "file:" to leave a plain path.
            path = path.substring( 5 );

            int pos = path.indexOf( '!' );
            if ( pos < 0 || pos >= path.length() ) {
                return null;
            }

            path = path.substring( 0, pos );
            // Percent escapes are decoded so a name such as "My%20Apps" becomes "My Apps".
            path = decodeURLPath( path, "US-ASCII" );
            result = new File( path );
        } catch ( Throwable t ) {
            Debug.exception( this, "getCacheDir", t, true );
            result = null;
        }

        return result;
    }

    /**
     * Calls URLDecoder.decode(String, String) by reflection; on any failure it prints the stack
     * trace and returns the path unchanged.
     */
    @SuppressWarnings( "unchecked" )
    private String decodeURLPath( String path, String encoding ) {
        String result = null;

        try {
            Class decoder = Class.forName( "java.net.URLDecoder" );
            Class[] argTypes = new Class[]{ String.class, String.class };
            Method decode = decoder.getMethod( "decode", argTypes );
            Object[] args = new Object[]{ path, encoding };
            result = (String) decode.invoke( null, args );
        } catch ( Throwable t ) {
            t.printStackTrace();
            result = path;
        }

        return result;
    }

    /**
     * Joins the canonical paths of accepted RM jars with File.pathSeparatorChar; returns null if
     * the directory cannot be listed or holds none. File.list gives no fixed order.
     */
    private String buildClassPath( File dir ) {
        String[] names = dir.list( new RMJarFilter( dir ) );
        if ( names == null || names.length < 1 ) {
            return null;
        }

        StringBuffer result = new StringBuffer( 1024 );
        for ( int ix = 0; ix < names.length; ix++ ) {
            String path = null;
            File f = new File( dir, names[ix] );

            try {
                path = f.getCanonicalPath();
            } catch ( Throwable t ) {
                path = f.getAbsolutePath();
            }

            if ( result.length() > 0 ) {
                result.append( File.pathSeparatorChar );
            }
            result.append( path );
        }

        return result.toString();
    }

    /**
     * Same joining as buildClassPath, but for every RN*.jar in the directory; null when there are
     * none.
     */
    private String buildLibraryPath( File dir ) {
        String[] names = dir.list( new RNJarFilter() );
        if ( names == null || names.length < 1 ) {
            return null;
        }

        StringBuffer result = new StringBuffer( 1024 );
        for ( int ix = 0; ix < names.length; ix++ ) {
            String path = null;
            File f = new File( dir, names[ix] );

            try {
                path = f.getCanonicalPath();
            } catch ( Throwable t ) {
                path = f.getAbsolutePath();
            }

            if ( result.length() > 0 ) {
                result.append( File.pathSeparatorChar );
            }
            result.append( path );
        }

        return result.toString();
    }

    /**
     * Prefers the text after the first comma in jnlpx.heapsize, so "64m,256m" gives "256m"; with
     * no comma or a "null" value it falls back to the runtime's maximum memory.
     */
    private String getMaxMem() {
        String heap = System.getProperty( "jnlpx.heapsize" );
        if ( heap != null ) {
            int pos = heap.indexOf( ',' );
            if ( pos >= 0 && pos <= heap.length() - 1 ) {
                heap = heap.substring( pos + 1 );
                if ( !heap.toLowerCase().equals( "null" ) ) {
                    return heap;
                }
            }
        }

        Runtime rt = Runtime.getRuntime();

        Method maxmem = null;
        try {
            Class[] noArgs = new Class[]{};
            maxmem = rt.getClass().getMethod( "maxMemory", noArgs );
            long maxbytes = ( (Number) maxmem.invoke( rt, noArgs ) ).longValue();
            if ( maxbytes > 0x1000000 ) {
                // round bytes to megabytes
                int megs = (int) ( ( maxbytes + 0x200 ) / 0x400 + 0x200 ) / 0x400;
                if ( megs > 128 ) {
                    return ( megs - 96 ) + "M";
                } else {
                    return megs + "M";
                }
            } else if ( maxbytes > 0 ) {
                // At or below 16 MiB the byte count is returned without a suffix, which -Xmx reads
                // as bytes.
                return "" + maxbytes;
            }
        } catch ( Throwable t ) {
            maxmem = null;
        }

        // Used when maxMemory cannot be called or reports a non-positive value.
        return "64M";
    }

    /**
     * Filled lazily by the thread group's exception handler.
     */
    static Class mainClass;

    /**
     * Wraps the checked ClassNotFoundException in an unchecked error so the lookup can be used
     * inside an expression.
     */
    static Class classForName( String className ) {
        try {
            return Class.forName( className );
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
