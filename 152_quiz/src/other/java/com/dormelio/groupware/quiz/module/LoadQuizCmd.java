package com.dormelio.groupware.quiz.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LoadQuizCommand;
import com.dormelio.groupware.Module;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads a quiz from a URL.
 */
public class LoadQuizCmd
   extends AbstractCommand
   implements LoadQuizCommand
{
   private String fileURL = null;
   
   /**
    * @param module the module this command belongs to
    */
   public LoadQuizCmd(Module module)
   {
      super(module);
   }

   /* (non-Javadoc)
    * @see com.dormelio.engine.command.LoadQuizCommand#setFile(java.lang.String)
    */
   public void setFile(String fileURL)
   {
      this.fileURL = fileURL;
   }

   /* (non-Javadoc)
    * @see com.dormelio.engine.command.AbstractCommand#doexecute()
    */
   protected void doexecute() throws CommandExecutionException
   {
      // Only an online chair may load a quiz, and this is checked before the file reference.
      validateIsOnlineAndIsChair();
      // Null and empty references are rejected alike.
      if (fileURL == null || fileURL.length() == 0)
         throw new CommandParameterException("The file reference must be set");
      try {
         URL u = new URL(fileURL);
         // The protocol is lowercased, so HTTP and http are both accepted.
         String proto = u.getProtocol().toLowerCase();

         // allow user to load quiz from agenda folder (session resources)
         if (proto.equals("agenda") || proto.equals("http") || proto.equals("ftp") || proto.equals("https")) {
            // no action
         }
         // other protocols, such as file, are rejected
         else
            throw new CommandParameterException("Disallowed URL: " + fileURL);
      }
      catch (MalformedURLException ex) {
         // A malformed reference is reported as a parameter error too, the same as a disallowed
         // protocol.
         throw new CommandParameterException("Invalid URL: " + fileURL);
      }

      QuizBean bean = (QuizBean)module.getBean();
      // The original string is passed on, not the parsed URL.
      bean.loadRemotely(fileURL);
   }
}
