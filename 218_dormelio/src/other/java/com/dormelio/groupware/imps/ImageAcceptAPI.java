package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Component;
import java.awt.Image;

public interface ImageAcceptAPI extends ImpsAPI
{
    /**
     * This function should add the image contained in the Image object to the UI as a
     * new slide in whatever manner is desired. It should immediately set the success
     * flag of the acceptData object to note whether the operation succeeded, failed,
     * or was aborted. The source can set and read the acceptData to determine whether
     * the operation succeeded or failed; the operation failed if your method throws
     * an exception.
     * <P>
     * Note that you might need to defer this operation with EventQueue.invokeLater().
     */
    public ImageAcceptData setImage(Image image, String description, ImageAcceptData acceptData);

    /**
     * Snapshot of the source Component rendered to the corresponding Image as
     * described by {@link #setImage(Image, String, ImageAcceptData)}.
     */
    public ImageAcceptData setImage(Component c, String description, ImageAcceptData acceptData);

    /**
     * Registered listeners receive onAccessChange() calls; remove a listener with the matching
     * method to stop them.
     */
    public void addAccessibleListener(ImageAcceptAccessibleListener il);
    public void removeAccessibleListener(ImageAcceptAccessibleListener il);

    /**
     * The meaning of accessRequest is defined by the implementing module; this interface assigns
     * no values to it.
     */
    public boolean isAccessible(int accessRequest);
}
