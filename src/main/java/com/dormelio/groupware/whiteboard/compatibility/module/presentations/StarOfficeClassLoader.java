package com.dormelio.groupware.whiteboard.compatibility.module.presentations;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.util.Debug;
import com.dormelio.util.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This is a single shared loader for classes read from the StarOffice jars found under the
 * configured classpath. Classes under its own ".loader." subpackage are read as resources.
 */
public class StarOfficeClassLoader
    extends ClassLoader
{
    /**
     * The package part of the name of the loader classes to load from
     * the library jar.
     */
    private static String LOADER_PACKAGE = null;

    /**
     * The parent class loader
     */
    private ClassLoader parent = null;

   /**
    * The static instance of this class
    */
   private static StarOfficeClassLoader loader = null;

    /**
     * The loader classpath
     */
    private String[] classPath = null;

    /**
     * Table of loader loaded classes.  This is a member of the static
     * instance of the loader so that classes stay loaded during the
     * lifetime of the JVM instance.  Any attempts by threads to reload
     * a class should result in the loaded class being passed back rather
     * than a new copy of the class being defined by the loader.
     */
    private static HashMap classCache = new HashMap();

   /**
    * Private constructor
    *
    * @param parent The parent class loader
    */
   private StarOfficeClassLoader(ClassLoader parent)
   {
      if (parent == this)
         return;

      // The argument only decides whether a parent is used. When it is non-null, this loader's own
      // defining loader becomes the parent instead of the argument.
      if (parent == null)
         this.parent = null;
      else
         this.parent = this.getClass().getClassLoader();
         
      // This is static but only set here, so it stays null until the first instance exists. For
      // this package it becomes
      // "com.dormelio.groupware.whiteboard.compatibility.module.presentations.loader.".
      LOADER_PACKAGE = getClass().getPackage().getName() + ".loader.";
   }

    /**
     * Static factory
     *
     * @param parent The parent class loader
     *
     */
    public static StarOfficeClassLoader StarOfficeClassLoaderFactory(ClassLoader parent)
    {
        // Only the first call's parent is used. Later calls return the same instance and ignore
        // their argument.
        if (loader == null)
        {
            loader = new StarOfficeClassLoader(parent);
        }

        return (loader);
    }

 	/**
     * This method returns the class loader's classpath
     *
     * @return The classpath
     */
	public String[] getClassPath()
	{
		return (classPath);
	}

    /**
     * This method sets the class loader's classpath array.
     *
     * @param path
     */
	public void setClassPath(String[] path)
	{
		// Each entry is a directory. findClass appends every StarOfficeInformation.JARS name to
		// each entry.
		classPath = path;
	}

   /**
    * This method loads the specified class file into a byte array.
    *
    * @param className The name of the class to load
    * @param classPath The directory or file to load the file from
    * @return The bytes read from the file
    */
   public byte[] readClassFile(String className, String classPath)
   throws IOException
   {
      byte[] inputBytes = null;
      int bytesRead = 0;
      File classFile = null;
      InputStream fileStream = null;
      JarFile jar = null;

      // Classes in the loader package are read through Resource, and the classPath argument is
      // ignored.
      boolean findResource = className.startsWith(LOADER_PACKAGE);

		// For example, "a.b.C" becomes "a/b/C.class".
		String fileName = (new StringBuffer()).append(className.replace( '.', '/')).append(".class").toString();

		if( findResource == true )
		{
			Resource rsc = new Resource(fileName);

			return( rsc.load() );
		}

      try
      {
         // Any path not ending in ".jar" is treated as a directory holding the class file.
         if ( !classPath.endsWith(".jar") )
         {
				// Assume class path.
            classFile = new File(classPath+File.separator+fileName);
            fileStream = new FileInputStream(classFile);
            bytesRead = fileStream.available();
            inputBytes = new byte[bytesRead];
         }
         else
         {
				// Read a class for a jar file
				jar = new JarFile(classPath);
				JarEntry entry = jar.getJarEntry(fileName);

				if (entry != null)
				{
					// Process class entry.
					fileStream = jar.getInputStream(entry);
					bytesRead = (int)entry.getSize();
		         inputBytes = new byte[bytesRead];
				}
				else
				{
					// Not found.
					throw new IOException("class: "+fileName+", not found in jar: "+classPath);
				}
         }

         int byteOffset = 0;
         int read = 1;
         // The loop stops when read returns 0 or less. For a 100-byte class, the first read
         // returns 100, the next asks for 0 bytes and returns 0, and the loop ends.
         while(read > 0)
         {
            read = fileStream.read(inputBytes,byteOffset,bytesRead-byteOffset);
            byteOffset += read;
         }
      }
      catch(FileNotFoundException e)
      {
         // This rethrows as a plain IOException so findClass moves on to the next path.
         throw new IOException(e.getMessage());
      }
      finally
      {
			// The stream is closed on every path, including after an exception.
			if (fileStream != null)
			{
				try
				{
					fileStream.close();
				}catch (Exception ex) {/* Ignore */}
			}
			if (jar != null)
			{
				try
				{
					jar.close();
				}catch (Exception ex) {/* Ignore */}
			}
      }

      return inputBytes;
   }
    /**
     * This method finds the class with the specified name.  The general contract
     * of <code>loadClass</code> is that it tries to find a loaded class called
     * name.  If it has not been loaded, it then defers to the parent loader.
     * If the parent loader can't return the class, <code>loadClass</code> loads
     * the class.  If <code>resolve</code> is true, then the class is linked
     * through a call to <code>resolveClass</code>.
     *
     * @param name    The name of the class to load
     * @param resolve Whether the class should be resolved
     *
     * @throws ClassNotFoundException If the class cannot be found
     */
    public synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        // Check to see if the class has already been loaded.
        Class newClass = findLoadedClass(name);

        if (newClass == null)
        {
            // Try to load with the parent loader. If the parent loader
            // cannot find the class, this loader's findClass() will be called.
            // If the parent loader is null then this class must be the
            // root loader so then try to load it using findSystemClass.
            try
            {
		    	// Load this loader from the system classpath first
	    		if (name.equals("StarOfficeLoader"))
		    	{
					// A bare "StarOfficeLoader" is qualified with LOADER_PACKAGE. Both it and any
					// other loader-package class are forced into findClass by throwing, so the
					// parent never defines them.
					name = LOADER_PACKAGE + name;
					throw new Throwable("load star office loader");
		    	}

		    	// Check for StarOffice classes.
				if( name.indexOf( LOADER_PACKAGE ) == 0 )
				throw new Throwable("load star office loader support");


                // Everything else goes to the parent or the system loader first. Any failure there
                // falls back to findClass.
                if (parent != null)
                {
                    newClass = parent.loadClass(name);
                }
                else
                {
                    newClass = findSystemClass(name);
                }
            }
            catch (Throwable e)
            {
                // Try to find the class with this loader.
                newClass = findClass(name);
            }
        }

        if (resolve)
        {
            resolveClass(newClass);
        }

        return (newClass);
    }

   /**
    * This method finds the class with the specified name using this loader.
    *
    * @param name The name of the class to load
    * @return The loaded and defined class
    * @exception ClassNotFoundException If the class cannot be found
    */
   public Class findClass(String name)
      throws ClassNotFoundException
   {
      Class loadedClass = null;

    	// Check cache for new class.
    	if (classCache.containsKey(name))
		{
			// defineClass cannot define the same name twice in one loader, so repeat requests
			// reuse the cached Class.
			loadedClass = (Class)classCache.get(name);
			return (loadedClass);
		}

     // With no classpath set, no jar is searched and ClassNotFoundException follows.
     if (classPath != null)
      {
         byte[] bytes = null;

         // Jar names form the outer loop. For example, with JARS {a.jar, b.jar} and paths {p1,
         // p2}, the order is p1/a.jar, p2/a.jar, p1/b.jar, p2/b.jar.
         for (int i = 0; i < StarOfficeInformation.JARS.length; i++)
         {
            for (int j = 0; j < classPath.length; j++)
            {
               try
               {
                    bytes = readClassFile(name, classPath[j] + File.separator + StarOfficeInformation.JARS[i]);
                    // For loader-package names, readClassFile ignores the path, so the first
                    // attempt decides. Errors from defineClass are not IOExceptions and leave the
                    // loop.
                    loadedClass = defineClass(name, bytes, 0, bytes.length);
                    classCache.put( name, loadedClass );

                    return (loadedClass);
               }
               catch(IOException e)
               {
                  // Keep trying...
               }
            }
         }
      }

      if (WhiteboardDebug.STAROFFICE.show())
      {
         Debug.message( this, "findClass", "Could not find " + name + " in " + StarOfficeInformation.concatenatePaths(classPath));
      }

      throw new ClassNotFoundException("Cannot find class: " + name);
   }
}
