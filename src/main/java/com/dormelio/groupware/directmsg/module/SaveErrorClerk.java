/*
 * Reports save failures to the user, either for a target directory or for a file together with its
 * exception.
 */
package com.dormelio.groupware.directmsg.module;

import com.google.inject.ImplementedBy;

import java.io.File;

@ImplementedBy(SaveErrorClerkGuiImpl.class)
public interface SaveErrorClerk
{
    public void showSaveToDirError(File dirToSaveTo);

    public boolean showSaveErrorRetry(File fileToSaveTo, Exception ex);
}
