/*
 * Class loader that first checks the classes it has already loaded, then hands the request to the
 * loader that loaded this class, or to the system loader if there is none. readClassFile
 * separately reads raw class bytes from a directory path.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TemplateClassLoader extends ClassLoader {
   public byte[] readClassFile(String className, String classPath) {
      byte[] inputBytes = null;
      int bytesRead = 0;
      File classFile = null;
      FileInputStream fileStream = null;
      String fileName = className.replace('.', File.separatorChar);
      // The path is built by plain concatenation: class a.b.C with classPath /x/ gives
      // /x/a/b/C.class on a system using '/', so classPath must end in a separator.
      String pathName = classPath + fileName + ".class";
      try {
         classFile = new File(pathName);
         fileStream = new FileInputStream(classFile);
         bytesRead = (int)classFile.length();
         inputBytes = new byte[bytesRead];
         try {
            bytesRead = fileStream.read(inputBytes);
         } catch (IOException e) {
            Debug.error("Exception trying to read the class file");
         }
      } catch (FileNotFoundException e) {
         // classFile is assigned before the stream opens, so it is set here, and the method then
         // returns null.
         Debug.error("File " + classFile.toString() + " doesn't exist");
      } finally {
         if (fileStream != null) {
            try {
               fileStream.close();
            } catch (Exception e) {
               // ignore close failures
            }
         }
      }
      return inputBytes;
   }
   
   ClassLoader parent = null;
   
   public TemplateClassLoader() {
      this.parent = this.getClass().getClassLoader();
   }
   
   public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
      Class newClass = this.findLoadedClass(name);
      if (newClass == null) {
         if (this.parent != null) {
            newClass = this.parent.loadClass(name);
         } else {
            newClass = this.findSystemClass(name);
         }
      }
      // resolve links whichever class the lookups above found.
      if (resolve) {
         this.resolveClass(newClass);
      }
      return newClass;
   }
}
