package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Marker interface for classes that may act as a container for WBNodes.
 * 
 *
 */
public interface WBNodeContainer
{

}
