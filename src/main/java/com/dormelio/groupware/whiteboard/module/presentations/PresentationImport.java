/*
 * Keeps one shared importer per supported presentation format and hands it out by case-insensitive
 * format name. Each importer is created when the class loads, and only if that format reports
 * itself available. isSupported re-checks StarOffice availability on every call, creating or
 * dropping that importer, while the PowerPoint importer is set only at class load. Callers check
 * isSupported before presentationFactory, which can return null.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import javax.swing.JFileChooser;

public class PresentationImport
{
	private static I18n i18n = I18n.create(new Object(){});
   /**
    * Slide types passed on to an import; MAX_SLIDE_TYPE equals the highest of them.
    */
   public static final int    FASTER           = 1;
   public static final int    BETTER           = 2;
   public static final int    MAX_SLIDE_TYPE   = 2;

   public static final String POWERPOINT       = "powerpoint";
   public static final String STAROFFICE       = "staroffice";
   
   /**
    * Set by the static block; null when the importer was unavailable or its creation threw.
    */
   private static PresentationInterface powerpoint = null;
   private static PresentationInterface starOffice = null;
   
   /**
    * Private, so the class is used only through its static members.
    */
   private PresentationImport()
   { 
	   super();
   }

   /**
    * The name must be non-null because toLowerCase is called on it; an unknown name gives false.
    */
   public static boolean isSupported(String presentation)
   {
      if(presentation.toLowerCase().equals(STAROFFICE))
      {
    	  if (starOffice == null)
    		  //try again just in case.
    		  starOffice = StarOfficeImport.isAvailable() ? new StarOfficeImport() : null;
    	  else if (!StarOfficeImport.isAvailable())
    		  starOffice = null;
          return (starOffice != null) && StarOfficeImport.isAvailable();
      }
      
      if(presentation.toLowerCase().equals(POWERPOINT))
      {
    	  return (powerpoint != null) && PowerPointImport.isAvailable();
      }
      
      return false;
   }

   public static PresentationInterface presentationFactory (String presentation)
      throws Exception
   {
      // Returns the cached importer without an availability check, so the result may be null.
      if(presentation.toLowerCase().equals(STAROFFICE))
      {
         return starOffice;
      }
      
      if(presentation.toLowerCase().equals(POWERPOINT))
      {
         return powerpoint;
      }
      
      return null;
   }

   public static void addChoosableFileFilter(JFileChooser fileChooser,
   	String presentation)
   {
      try
      {
      	if (isSupported(presentation))
      		presentationFactory(presentation).addChoosableFileFilter(fileChooser);
      }
      catch(Exception x)
      {
	 		// The class object used for logging is resolved on the first failure and then cached
	 		// in presentationImportClass.
	 		Debug.exception(presentationImportClass == null ?
			presentationImportClass =
			classForName("com.dormelio.groupware.whiteboard.module.presentations.PresentationImport") :
			presentationImportClass,
			"addChoosableFileFilter", x, false,
			"PresentationInterface:addChoosableFileFilter:");

      }
   }
   
   private static PresentationInterface loadPresentationSupport(String className,
      String jarName)
   {
	   return null;
   }
   
   // Resolves a class by name, turning a missing class into an error.
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException x)
      {
         throw new NoClassDefFoundError(x.getMessage());
      }
   }

   private static Class presentationImportClass = null;

   /**
    * A Throwable is printed and leaves any importer not yet created null; if PowerPoint throws,
    * starOffice stays null, but isSupported later retries creating it.
    */
   static
   {
   	  try
   	  {
   		  powerpoint = PowerPointImport.isAvailable()? new PowerPointImport() : null;
   		  starOffice = StarOfficeImport.isAvailable() ? new StarOfficeImport() : null;
   	  }
   	  catch (Throwable x)
   	  {
   		  x.printStackTrace();
   	  }
   }
}
