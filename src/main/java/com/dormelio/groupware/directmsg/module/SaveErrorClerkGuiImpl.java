package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.module.CommonGuiceAnnotations;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

/**
 * Implements the Save Error Clerk with Swing GUI.
 *
 */
public class SaveErrorClerkGuiImpl implements SaveErrorClerk
{
   /* module services */
   private Provider<Frame> frameProvider;
   private I18n i18n;

   /**
    * Creates the clerk. The application frame provider is used as the
    * parent for the dialogs shown by this implementation.
    *
    * @param frm  the application frame provider.
    * @param i18n the string resources.
    */
   @Inject
   public SaveErrorClerkGuiImpl(@CommonGuiceAnnotations.AppFrame Provider<Frame> frm, I18n i18n)
   {
      this.frameProvider = frm;
      this.i18n = i18n;
   }

   /**
    * Invoked per save error. Shows a save error dialog with retry/fail styled
    * buttons.
    *
    * @param dir          the user-specified directory.
    * @param e            the <code>Exception</code> that occurred.
    *
    * @return <code>true</code> if the user chose to retry;
    *         <code>false</code> otherwise.
    */
   public boolean showSaveErrorRetry(File dir, Exception e)
   {
      // The frame is fetched from the provider on every call, not kept from construction. Only a
      // return of 0 counts as retry; any other result from the dialog yields false.
      return ModalDialog.showConfirmDialog(
         (Component) frameProvider.get(),
         i18n.getString(
            StringsProperties.DIRECTMSGBEAN_SAVEERROR, new Object[]{dir.getName(), e.toString()}),
         i18n.getString(StringsProperties.DIRECTMSGBEAN_SAVEERRORTITLE),
         0, 0) == 0;
   }

   /**
    * Invoked if a save error occures when saving to a directory. In that
    * case there is no way to ask the user for a different directory.
    *
    * @param dir                 the directory.
    */
   public void showSaveToDirError(File dir)
   {
      // This uses the same title key as the retry dialog. It has no return value, so the caller
      // gets no choice back.
      ModalDialog.showMessageDialog(
         (Component) frameProvider.get(),
         i18n.getString(
            StringsProperties.DIRECTMSGBEAN_SAVETODIRERROR, new Object[]{dir.getName()}),
         i18n.getString(StringsProperties.DIRECTMSGBEAN_SAVEERRORTITLE),
         0);
   }
}
