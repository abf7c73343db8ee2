package com.dormelio.groupware.whiteboard.interfaces;

/**
 * An object known to every participant by one unique id, with a revision that counts its
 * changes.
 */
public interface UniqueObjectID
{
    Long getObjectID();

    void setObjectID(Long uid);

    short getRevision();
}
