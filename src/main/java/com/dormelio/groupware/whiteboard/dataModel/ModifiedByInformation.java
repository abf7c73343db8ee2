package com.dormelio.groupware.whiteboard.dataModel;

/**
 * An object that remembers which participant changed it last.
 */
public interface ModifiedByInformation
{
    Short getModfiedById();

    void setModifiedById(Short modifiedById);
}
