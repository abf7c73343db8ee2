package com.dormelio.compatibility.whiteboard.module.presentations;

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
 * Loads classes from the jars in JARS under <program path>/classes, and classes of LOADER_PACKAGE
 * from the application's resources. One shared instance comes from StarOfficeClassLoaderFactory.
 */
public class StarOfficeClassLoader extends ClassLoader {
    
    /**
     * package whose classes this loader reads from the application resources
     */
    private static String LOADER_PACKAGE = null;
    
    /**
     * Jars are tried in this order; the first one holding the class wins.
     */
    private static String[] JARS = {
        "jurt.jar", 
        "ridl.jar", 
        "sandbox.jar",
        "unoil.jar",
        "juh.jar"};
        
        /**
         * this is the classloader from which StarOfficeClassloader is to load all
         * non. OO classes
         */
        private ClassLoader parent = null;
        
        /**
         * the singleton instance of this classloader
         */
        private static StarOfficeClassLoader loader = null;
        
        
        /**
         * here is where StarOffice can be found
         */
        private String starOfficeProgramPath = "";
        
        /**
         * Static, so classes defined here are shared by name across all instances.
         */
        private static HashMap classCache = new HashMap();
        
        
        /**
         * singleton: private constructor here
         */
        private StarOfficeClassLoader (ClassLoader parent) {
            if (parent == this)
                return;
            // A non-null argument is replaced by the loader of this class; with null, loadClass
            // falls back to the system classloader.
            if (parent == null)
                this.parent = null;
            else
                this.parent = getClass().getClassLoader();
            // The trailing "." means only names inside the loader subpackage match the prefix.
            LOADER_PACKAGE = getClass().getPackage().getName()+".loader.";
        }
        
        public static StarOfficeClassLoader StarOfficeClassLoaderFactory(ClassLoader parent) {
            // Only the first call creates the loader; the parent passed to later calls is ignored.
            if (loader == null)
                loader = new StarOfficeClassLoader (parent);
            return loader;
        }
        
        public String getStarOfficeProgramPath() {
            return starOfficeProgramPath;
        }
        
        public void setStarOfficeProgramPath(String starOfficeProgramPath) {
            // E.g. "/x/program/soffice" becomes "/x/program", while a directory path is kept as
            // given.
            File exe = new File(starOfficeProgramPath);
            if (exe.isFile()){
                /**
                 * if the path is passed right we take the parent of the executable
                 */
                this.starOfficeProgramPath = exe.getParent();
            }
            else
                /**
                 * otherwise the path itself is taken as the program directory
                 */
                this.starOfficeProgramPath = starOfficeProgramPath;
        }
        
        
        public byte[] readClassFile(String className, String classPath)
        throws IOException
        {
            byte classBytes[] = null;
            int fileLength = 0;
            File classFile = null;
            InputStream inStream = null;
            JarFile jar = null;
            // Loader-package classes come from resources, and classPath is ignored for them.
            boolean findResource = className.startsWith(LOADER_PACKAGE);
            String fileName = className.replace('.', '/') + ".class";
            
            if (findResource){
                // classes of the loader package come from the application's own resources
                Resource rsc = new Resource(fileName);
                return rsc.load();
            }
            try {
                // Any classPath not ending in ".jar" is treated as a directory of .class files.
                if (!classPath.endsWith(".jar")) {
                    classFile = new File(classPath + File.separator + fileName);
                    inStream = new FileInputStream(classFile);
                    fileLength = inStream.available();
                    classBytes = new byte[fileLength];
                }
                else {
                    jar = new JarFile(classPath);
                    JarEntry entry = jar.getJarEntry(fileName);
                    if (entry == null)
                        throw new IOException("class: "+fileName+
                        ", not found in jar: "+classPath);
                    inStream = jar.getInputStream(entry);
                    fileLength = (int)entry.getSize();
                    classBytes = new byte[fileLength];
                }
                
                /**
                 * now read the data
                 */
                int offset = 0;
                // Starts at 1 to enter the loop, which ends once the array is full (a read of
                // length 0 returns 0) or the stream ends (-1).
                int lastRead = 1;
                while (lastRead > 0) {
                    lastRead = inStream.read(classBytes, offset, fileLength - offset);
                    offset += lastRead;
                }
            }
            catch (FileNotFoundException e) {
                // A missing file becomes an IOException so findClass goes on to the next jar.
                throw new IOException ("File "+ (classFile != null ? classFile.toString() : classPath) +
                " doesn\'t exist");
            }
            finally{
                // Close errors are swallowed so they cannot replace the result or the original
                // exception.
                if(inStream != null) {
                    try {
                        inStream.close();
                    } catch (Exception e){};
                }
                if(jar != null) {
                    try {
                        jar.close();
                    } catch (Exception e){};
                }
            }
            return classBytes;
        }
        
        /**
         * Loads the class with the given name. Classes already loaded are
         * returned directly. "StarOfficeLoader" and classes of the loader
         * package are looked up with findClass(String); all other classes come
         * from the parent classloader, or the system classloader when there is
         * no parent, falling back to findClass(String) when that fails.
         *
         * <p> If the <tt>resolve</tt> flag is true, the resulting class is
         * resolved with {@link #resolveClass(Class)}.
         */
        public synchronized Class loadClass(String className, boolean resolve)
        throws ClassNotFoundException
        {
            Class newClass = findLoadedClass(className);
            if (newClass == null) {
                try {
                    // The bare name is moved into the loader package, and the throw sends it
                    // straight to findClass.
                    if (className.equals ("StarOfficeLoader"))
                    {
                        className = LOADER_PACKAGE + className;
                        throw new Throwable("load star office loader");
                    }
                    
                    // A prefix match: such classes never go to the parent, so this loader defines
                    // them.
                    if (className.indexOf(LOADER_PACKAGE) == 0){
                        // loader support classes are always loaded by this classloader
                        throw new Throwable("load star office loader support");
                    }
                    else if (parent != null)
                        newClass = parent.loadClass(className);
                    else
                        newClass = findSystemClass(className);
                }
                catch (Throwable t) {
                    // meant for this loader, or not loadable elsewhere: look it up here
                    newClass = findClass(className);
                }
            }
            if (resolve)
                resolveClass(newClass);
            return newClass;
        }
        
        public Class findClass(String className) throws ClassNotFoundException
        {
            // A cached class is returned as-is; defining the same name twice in one loader would
            // fail.
            if (classCache.containsKey (className))
                return (Class) classCache.get (className);
            else {
                byte classBytes[] = null;
                Class newClass = null;
                int no = 0;
                for (;no < JARS.length;no++) {
                    try {
                        // E.g. program path "/x/program" gives "/x/program/classes/jurt.jar".
                        classBytes = this.readClassFile(className,this.starOfficeProgramPath+
                        File.separator+"classes"+File.separator+
                        JARS[no]);
                        // Errors from defineClass are not IOExceptions, so they propagate instead
                        // of trying the next jar.
                        newClass = defineClass(className,classBytes,0,classBytes.length);
                        classCache.put (className, newClass);
                        return newClass;
                    } catch (IOException e){}	// try next jar //
                }
                // Reached only when every jar failed with an IOException.
                throw new ClassNotFoundException("Cannot find class: " + className);
            }
        }
    }
