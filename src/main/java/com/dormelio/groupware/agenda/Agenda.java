package com.dormelio.groupware.agenda;

import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.util.LightweightTimer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.event.EventListenerList;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Agenda encapsulates the entire set of data in an agenda file.
 */
public class Agenda extends AgendaObject
{
	 // Document image format extension
	   
	 public static final String FILENAME_EXTENSION = ".elp";
	   
	 // Agenda definition document name
	   
	 public static final String DEFINITION_NAME = "Agenda.ead";
	   
	 // Files directory name
	   
	 public static final String FILES_DIRECTORY_NAME = "Files";
	   
	 // Info file name
	   
	 public static final String INFORMATION_NAME = "Info.txt";
	   
	 // Item label types
	   
	 public static final int LABEL_NONE = 0;
	 public static final int LABEL_LEADER = 1;
	 public static final int LABEL_BULLET = 2;
	 public static final int LABEL_NUMBER = 3;
	 public static final int LABEL_LEGAL = 4;
	 public static final int LABEL_LETTER_LOWERCASE = 5;
	 public static final int LABEL_LETTER_UPPERCASE = 6;
	 
	 // Modified property
	   
	 public static final String MODIFIED_PROPERTY = "modified";
	 public static final String ID_ATTR = "id";
	 public static final String FILE_NAME = "filename";
	 
	 // Definition document elements, attributes and defaults
	 
	 public static final String DOC_TYPE_SYSTEM = "http://www.agenda-vendor.example/plan.dtd";
	 public static final String ROOT_ELEMENT = "agenda";
	 public static final String ROOT_AUTO_TIME_TRACKING_ATTR = "autotimetracking";
	 public static final String ROOT_LABEL_TYPE_ATTR = "labeltype";
	 public static final String ROOT_SHOW_ICONS_ATTR = "showicons";
	 public static final String ROOT_VERSION_ATTR = "version";
	 public static final String ROOT_CURRENT_NODE_ATTR = "currentitem";
	 public static final boolean ROOT_AUTO_TIME_TRACKING_DEFAULT = false;
	 public static final int ROOT_LABEL_TYPE_DEFAULT = 0;
	 public static final boolean ROOT_SHOW_ICONS_DEFAULT = true;
	 public static final String FILE_ELEMENT = "file";
	 public static final String FILE_AUTO_LOAD_ATTR = "autoload";
	 public static final String FILE_COMMAND_ATTR = "command";
	 public static final String FILE_NAME_ATTR = "name";
	 public static final String FILE_PATH_ATTR = "path";
	 public static final String FILE_PARAMETER_ATTR = "parameter";
	 public static final String FILE_PARAMETERS_ATTR = "parameters";
	 public static final String NODE_COVERED_ATTR = "covered";
	 public static final boolean NODE_COVERED_DEFAULT = false;
	 public static final String NODE_DURATION_ATTR = "duration";
	 public static final int NODE_DURATION_DEFAULT = 0;
	 public static final boolean FILE_AUTO_LOAD_DEFAULT = true;
	 public static final String FILE_COMMAND_DEFAULT = "";
	 public static final String FILE_PATH_DEFAULT = "";
	 public static final String FILE_PARAMETERS_DEFAULT = "";
	 public static final String TOPIC_ELEMENT = "topic";
	 public static final String TOPIC_NAME_ATTR = "name";
	 public static final String TOPIC_NOTE_ATTR = "note";
	 public static final String TOPIC_NOTE_DEFAULT = "";
	 public static final String TEXT_ELEMENT = "text";
	 public static final String TEXT_TEXT_ATTR = "text";
	 public static final String ACTION_ELEMENT = "action";
	 public static final String ACTION_COMMAND_ATTR = "command";
	 public static final String ACTION_DESCRIPTION_ATTR = "description";
	 public static final String ACTION_NOTE_ATTR = "note";
	 public static final String ACTION_PARAMETER_ATTR = "parameter";
	 public static final String ACTION_PARAMETERS_ATTR = "parameters";
	 public static final String ACTION_COMMAND_DEFAULT = "";
	 public static final String ACTION_NOTE_DEFAULT = "";
	 public static final String ACTION_PARAMETERS_DEFAULT = "";
	  
	 private String name;
	   
	 private File file;
	   
	 // Document cache directory
	   
	 private File cache;
	   
	 // Document properties
	   
	 private String version = "1.0";
	 private boolean timeTrackingAutomatic = false;
	 private int labelType = LABEL_NONE;
	 private boolean showingIcons = true;
	 
	 // Contained objects
	   
	 private ArrayList files = new ArrayList();
	 private ArrayList nodes = new ArrayList();
	 private TreeMap itemMap = new TreeMap();
	 private int nextItemID = 1;
	 
	 // Loaded State
	   
	 private boolean loaded = false;
	 private boolean modified = false;
	 private EventListenerList listenerList = new EventListenerList();
	 
	 // Networking environment
	   
	 private short editor = -32767;
	 private ArrayList viewers = new ArrayList();
	 
	 // Metadata
	   
	 private AgendaNode currentNode = null;
	 private org.jdom.Document cachedDocument;
	 
	 // Node timer
	   
	 private NodeTimer timer;
	 
	 // Transfer state
	   
	 private ArrayList transfers = new ArrayList();
	 
	 protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	 
	 /** Instantiates a new Agenda. */
	 
	 public Agenda(String name)
	 {
	  this(name, null);
	 }

	 /**
	  * Instantiates a new Agenda.
	  *
	  * @param name   the name to assign the new agenda.
	  * @param file   the file associated with the agenda.
	  */
	 
	 public Agenda(String name, File file)
	 {
	  this.name = name;
	  this.file = file;
	 }
	 
	 /**
	  * Sets the name of this Agenda.
	  *
	  * @param name   the name to assign the agenda.
	  */
	 
	 public void setName(String name)
	 {
	  this.name = name;
	  // Renaming fires a property event but does not mark the agenda modified.
	  fireAgendaEvent(AgendaEvent.AGENDA_PROPERTY_CHANGED, null, FILE_NAME,
	                  -1, null);
	 }
	 
	 /** Returns the name of this Agenda. */
	 
	 public String getName()
	 {
	  return name;
	 }
	 
	 /**
	  * Sets the file associated with the agenda.
	  *
	  * @param file   the file to associate with the agenda.
	  */
	 
	 public void setFile(File file)
	 {
	  this.file = file;
	  setName(AgendaUtils.parseFileName(file)[0]);
	 }
	 
	 /**
	  * Returns the file associated with the agenda.
	  *
	  * @return the file associated with the agenda.
	  */
	 
	 public File getFile()
	 {
	  return file;
	 }
	 
	 /**
	  * Returns the agenda version.
	  *
	  * @return the agenda version.
	  */
	 
	 public String getVersion()
	 {
	  return version;
	 }
	 
	 /**
	  * Sets whether time tracking in the agenda is automatic or user controlled.
	  *
	  * @param timeTrackingAutomatic   automatic time tracking state.
	  */
	 
	 public void setTimeTrackingAutomatic(boolean timeTrackingAutomatic)
	 {
	  if(this.timeTrackingAutomatic != timeTrackingAutomatic) {
	   this.timeTrackingAutomatic = timeTrackingAutomatic;
	   fireAgendaEvent(AgendaEvent.AGENDA_PROPERTY_CHANGED, null,
	                   ROOT_AUTO_TIME_TRACKING_ATTR, -1, null);
	   setModified(true);
	  }
	 }
	 
	 /**
	  * Returns whether time tracking in the agenda is automatic or user
	  * controlled.
	  *
	  * @return the automatic time tracking state.
	  */
	 
	 public boolean isTimeTrackingAutomatic()
	 {
	  return timeTrackingAutomatic;
	 }
	 
	 /**
	  * Sets the item label type for numbering/bulleting items.
	  *
	  * @param labelType   the label type to assign to the agenda.
	  */
	 
	 public void setLabelType(int labelType)
	 {
	  // Values outside LABEL_NONE to LABEL_LETTER_UPPERCASE are ignored without error.
	  switch(labelType) {
	  case LABEL_NONE:
	  case LABEL_LEADER:
	  case LABEL_BULLET:
	  case LABEL_NUMBER:
	  case LABEL_LEGAL:
	  case LABEL_LETTER_LOWERCASE:
	  case LABEL_LETTER_UPPERCASE:
	   if(this.labelType != labelType) {
	    this.labelType = labelType;
	    fireAgendaEvent(AgendaEvent.AGENDA_PROPERTY_CHANGED, null,
	                    ROOT_LABEL_TYPE_ATTR, -1, null);
	    setModified(true);
	   }
	   break;
	  }
	 }
	 
	 /**
	  * Returns the item label type for numbering/bulleting items.
	  *
	  * @return the label type assigned to the agenda.
	  */
	 
	 public int getLabelType()
	 {
	  return labelType;
	 }
	 
	 /**
	  * Sets whether or not icons are shown for agenda items.
	  *
	  * @param showingIcons   icons-showing state.
	  */
	 
	 public void setShowingIcons(boolean showingIcons)
	 {
	  if(this.showingIcons != showingIcons) {
	   this.showingIcons = showingIcons;
	   fireAgendaEvent(AgendaEvent.AGENDA_PROPERTY_CHANGED, null,
	                   ROOT_SHOW_ICONS_ATTR, -1, null);
	   setModified(true);
	  }
	 }
	 
	 /**
	  * Returns whether or not icons are shown for agenda items.
	  *
	  * @return the icons-showing state.
	  */
	 
	 public boolean isShowingIcons()
	 {
	  return showingIcons;
	 }
	 
	 /**
	  * Sets the meta id of the viewer editing the agenda.
	  *
	  * @param editor   the viewer meta id.
	  */
	 
	 public void setEditor(short editor)
	 {
	  if(this.editor != editor) {
	   this.editor = editor;
	   fireAgendaEvent(AgendaEvent.EDITOR_CHANGED, null, null, -1, null);
	  }
	 }
	 
	 /**
	  * Returns the meta id editing the agenda.
	  *
	  * @return the editor meta id.
	  */
	 
	 public short getEditor()
	 {
	  return editor;
	 }
	 
	 /**
	  * Adds a viewer to the agenda.
	  *
	  * @param viewer   the viewer meta id.
	  */
	 
	 public void addViewer(short viewer)
	 {
	  // The same viewer may be added more than once. Each removeViewer call removes one
	  // occurrence.
	  viewers.add(new Short(viewer));
	 }
	 
	 /**
	  * Removes a viewer from the agenda.
	  *
	  * @param viewer   the viewer meta id.
	  */
	 
	 public void removeViewer(short viewer)
	 {
	  viewers.remove(new Short(viewer));
	 }
	 
	 /**
	  * Returns the number of viewers of the agenda.
	  *
	  * @return the viewer count.
	  */
	 
	 public int getViewerCount()
	 {
	  return viewers.size();
	 }
	 
	 /**
	  * Returns whether a specified viewer is viewing the agenda.
	  *
	  * @param viewer   the viewer meta id.
	  *
	  * @return true if the viewer is viewing the agenda.
	  */
	 
	 public boolean isViewer(short viewer)
	 {
	  return viewers.contains(new Short(viewer));
	 }
	 
	 /**
	  * Sets the current node active in the agenda.
	  *
	  * @param currentNode   the current node of the agenda.
	  */
	 
	 public void setCurrentNode(AgendaNode currentNode)
	 {
	  // Only null or an item registered in this agenda is accepted. Changing the current node
	  // fires an event but does not mark the agenda modified.
	  if((currentNode == null || containsItem(currentNode)) &&
	     this.currentNode != currentNode) {
	   this.currentNode = currentNode;
	   fireAgendaEvent(AgendaEvent.AGENDA_PROPERTY_CHANGED, null,
	                   ROOT_CURRENT_NODE_ATTR, -1, null);
	  }
	 }
	 
	 /**
	  * Gets the current node active in the agenda.
	  *
	  * @return the current node of the agenda.
	  */
	 
	 public AgendaNode getCurrentNode()
	 {
	  return currentNode;
	 }
	 
	 /**
	  * Gets whether a node is the current node of the agenda.
	  *
	  * @param node   the node to check if it is current.
	  */
	 
	 public boolean isCurrentNode(AgendaNode node)
	 {
	  return node != null && node == currentNode;
	 }
	 
	 /**
	  * Gets the node which comes before the specified node in document order. The
	  * returned node will be the most deeply nested node to come before the
	  * specified node.
	  *
	  * @param node   the basis node.
	  * @param withCompoundActions   flag to consider compound actions and their 
	  *                              nested actions as nodes in document order.
	  *
	  * @return the node which comes before the specified node in document
	  *    order or null if the node has no preceding sibling nodes.
	  */
	 
	 public AgendaNode getNodeBefore(AgendaNode node, boolean withCompoundActions)
	 {
	  // Returns the deepest last descendant of the previous sibling, or the parent when the node
	  // is its parent's first child. For example, if the previous sibling is topic T whose last
	  // child is topic U with children x and y, the result is y.
	  AgendaNode n;
	  AgendaTopic t;
	  AgendaAction act;
	  
	  AgendaNode parent = node.getParent();
	  
	  if(parent == null) {
	   // The node must be in this agenda's top-level list. Otherwise index is -1 and getNode(-2)
	   // throws.
	   int index = getNodeIndex(node);
	   
	   if(index == 0) {
	    return null;
	   }
	   
	   n = getNode(index - 1);
	   
	   for(;;) {
	    if(n instanceof AgendaTopic) {
	     t = (AgendaTopic) n;
	     int count = t.getNodeCount();
	     if(count != 0) {
	      n = t.getNode(count - 1);
	      continue;
	     }
	    }else if(withCompoundActions && n instanceof AgendaAction) {
	     act = (AgendaAction) n;
	     int count = act.getActionCount();
	     if(count != 0) {
	      n = act.getAction(count - 1);
	      continue;
	     }
	    }
	    return n;
	   }
	  }else if(parent instanceof AgendaTopic) {
	   t = (AgendaTopic) parent;
	   int index = t.getNodeIndex(node);
	   
	   if(index == 0) {
	    return t;
	   }
	   
	   n = t.getNode(index - 1);
	   
	   for(;;) {
	    if(n instanceof AgendaTopic) {
	     t = (AgendaTopic) n;
	     int count = t.getNodeCount();
	     if(count != 0) {
	      n = t.getNode(count - 1);
	      continue;
	     }
	    } else if(withCompoundActions && n instanceof AgendaAction) {
	     act = (AgendaAction) n;
	     int count = act.getActionCount();
	     if(count != 0) {
	      n = act.getAction(count - 1);
	      continue;
	     }
	    }
	    return n;
	   }
	  } else if(withCompoundActions && parent instanceof AgendaAction &&
	            node instanceof AgendaAction) {
	   AgendaAction parentAction = (AgendaAction)parent;
	   
	   int index = parentAction.getActionIndex((AgendaAction)node);
	   
	   if(index == 0) {
	    return parentAction;
	   }
	   
	   act = parentAction.getAction(index - 1);
	   
	   for(;;) {
	    int count = act.getActionCount();
	    if(count == 0) {
	     return act;
	    }else {
	     act = act.getAction(count - 1);
	    }
	   }
	  } else {
	   return null;
	  }
	 }
	 
	 /** Gets the preceding node of the current node in document order. */
	 
	 public AgendaNode getPreviousNode(boolean withCompoundActions)
	 {
	  AgendaNode node = currentNode;
	  
	  if(node != null) {
	   return getNodeBefore(node, withCompoundActions);
	  }else {
	   return null;
	  }
	 }
	 
	 /**
	  * Gets the node which comes after the specified node in document order. The
	  * returned node will be the most deeply nested node to come after the
	  * specified node.
	  *   
	  * If <code>withCompoundActions</code> is true, compound actions and their 
	  * nested actions are considered nodes in document order.
	  *
	  * @param node      the basis node.
	  * @param withCompoundActions   consider compound actions and their nested
	  *                  actions as nodes in document order.
	  *
	  * @return the node which comes after the specified node in document order
	  *    or null if the node has no succeeding sibling nodes.
	  */
	 
	 public AgendaNode getNodeAfter(AgendaNode node, boolean withCompoundActions)
	 {
	  // A node with children is followed by its first child before any sibling.
	  if(node instanceof AgendaTopic && ((AgendaTopic)node).getNodeCount() != 0) {
	   return ((AgendaTopic)node).getNode(0);
	  }else if(withCompoundActions && node instanceof AgendaAction && 
	          ((AgendaAction)node).getActionCount() != 0) {
	   return ((AgendaAction)node).getAction(0);
	  }
	   
	  AgendaNode n;
	  AgendaTopic t;
	  AgendaAction act;
	  
	  n = node.getParent();
	  
	  if(n == null) {
	   int index = getNodeIndex(node);
	   if(index == getNodeCount() - 1) {
	    return null;
	   }
	   return getNode(index + 1);
	  }else if(n instanceof AgendaTopic) {
	   t = (AgendaTopic) n;
	   int index = t.getNodeIndex(node);
	   if(index != t.getNodeCount() - 1) {
	    return t.getNode(index + 1);
	   }
	  }else if(withCompoundActions && n instanceof AgendaAction &&
	           node instanceof AgendaAction) {
	   act = (AgendaAction)n;
	   int index = act.getActionIndex((AgendaAction)node);
	   if(index != act.getActionCount() - 1) {
	    return act.getAction(index + 1);
	   }
	  }
	  // Climbs ancestors until one has a later sibling. Past the last top-level node the walk ends
	  // with null.
	  while(true) {
	   AgendaNode child = n;
	   n = child.getParent();
	   
	   if(n == null) {
	    int index = getNodeIndex(child);
	    if(index == getNodeCount() - 1) {
	     return null;
	    }else {
	     return getNode(index + 1);
	    }
	   }else if(n instanceof AgendaTopic) {
	    t = (AgendaTopic) n;
	    int index = t.getNodeIndex(child);
	    if(index != t.getNodeCount() - 1) {
	     return t.getNode(index + 1);
	    }
	   }else if(withCompoundActions && n instanceof AgendaAction &&
	            child instanceof AgendaAction) {
	    act = (AgendaAction)n;
	    int index = act.getActionIndex((AgendaAction)child);
	    if(index != act.getActionCount() - 1) {
	     return act.getAction(index + 1);
	    }
	   }
	  }
	 }
	 
	 /**
	  * Gets the succeeding node of the current node in document order. If the
	  * agenda has no current node, the beginning agenda node is returned.
	  */
	 
	 public AgendaNode getNextNode(boolean withCompoundActions)
	 {
	  // With no current node, navigation starts at the first top-level node.
	  AgendaNode node = currentNode;
	  
	  if(node != null) {
	   return getNodeAfter(node, withCompoundActions);
	  }
	  else if(getNodeCount() == 0) {
	   return null;
	  }else {
	   return getNode(0);
	  }
	 }
	 /**
	  * Starts a timer for the duration of the specified node (duration must have
	  * been set at the node, or be passed as a parameter to this method call).
	  *
	  * @param node   the node to time.
	  */
	 
	 public void startTimer(AgendaNode node)
	 {
	  startTimer(node, -1);
	 }
	 
	 /**
	  * Starts a timer for the duration of the specified node (duration must have
	  * been set at the node, or be passed as a parameter to this method call).
	  *
	  * @param node       the node to time.
	  * @param duration   the length of time in seconds.
	  */
	 
	 public synchronized void startTimer(AgendaNode node, int duration)
	 {
	  // Any running timer is stopped, and its stopped event fired, before the new node is checked.
	  // A rejected request still ends the previous timer.
	  if(timer != null) {
	   stopTimer(timer.getNode());
	  }
	   
	  if(!containsItem(node)) {
	   return;
	  }
	   
	  int dur = duration;
	  
	  // -1 means "use the node's own duration".
	  if(dur == -1) {
	   dur = node.getDuration();
	  }
	   
	  // A zero or negative duration starts no timer and fires no event.
	  if(dur <= 0) {
	   return;
	  }
	  timer = new NodeTimer(this, node);
	  // The product is computed in int before the cast. A duration above 2,147,483 seconds
	  // therefore wraps around. For example, 90 seconds becomes 90000 ms.
	  timer.scheduleIn((long) (dur * 1000));
	  fireAgendaEvent(AgendaEvent.TIMER_STARTED, node, null, -1, null);
	 }
	 
	 /**
	  * Stops a timer for the specified node.
	  *
	  * @param node   the timed node to stop.
	  *
	  * @return true if the timer stopped, false if not.
	  */
	 public boolean stopTimer(AgendaNode node)
	 {
	  if(cancelTimer(node)) {
	   fireAgendaEvent(AgendaEvent.TIMER_STOPPED, node, null, -1, null);
	   return true;
	  }else {
	   return false;
	  }
	 }
	 
	 /**
	  * Cancels a timer for a specified node.
	  *
	  * @param node   the timed node to cancel.
	  *
	  * @return true if the timer stopped, false if not.
	  */
	 
	 public synchronized boolean cancelTimer(AgendaNode node)
	 {
	  if(isRunningNode(node)) {
	   timer.cancel();
	   timer = null;
	   return true;
	  }else {
	   return false;
	  }
	 }
	 
	 /**
	  * Gets the time left for the timer running for a specified node.
	  *
	  * @param node    gets the time left for the running timer on a specified
	  *                node.
	  *
	  * @return the time left in seconds for the running node, or -1 if the
	  * specified node is not running a timer.
	  */

	 public int getTimeLeft(AgendaNode node)
	 {
	  // The field is copied once so that a concurrent cancel setting it to null cannot strike
	  // between the check and the call.
	  NodeTimer t = timer;
	  
	  if(t != null && t.getNode() == node) {
	   return t.getTimeLeft();
	  }else {
	   return -1;
	  }
	 }
	 
	 /** Gets the current runner of the agenda timer. */
	 
	 public AgendaNode getRunningNode()
	 {
	  NodeTimer t = timer;
	  
	  return t != null ? t.getNode() : null;
	 }
	 
	 /**
	  * Gets whether a node currently has a timer running.
	  *
	  * @param node   the node to check if it is running a timer.
	  */

	 public boolean isRunningNode(AgendaNode node)
	 {
	  NodeTimer t = timer;
	  
	  // A timer that exists but is no longer scheduled does not count as running, so cancelTimer
	  // leaves it alone.
	  return t != null && node == t.getNode() && t.isScheduled();
	 }
	 
	 /**
	  * Appends a file to the agenda.
	  *
	  * @param file   the file to append to the agenda.
	  */

	 public void addFile(AgendaFile file)
	 {
	  addFile(file, -1);
	 }
	 
	 /**
	  * Inserts a file in the agenda at a specified index.
	  *
	  * @param file    the file to insert into the agenda.
	  * @param index   the index at which to insert the file.
	  */
	 
	 public void addFile(AgendaFile file, int index)
	 {
	  addFile(file, index, true);
	 }
	 
	 private void addFile(AgendaFile file, int index, boolean fireEvents)
	 {
	  synchronized(itemMap) {
	   AgendaObject p = file.parent;
	   
	   // A file still attached to another agenda is detached from it first, so it belongs to one
	   // agenda at a time.
	   if(p != null && p != this && p instanceof Agenda) {
	    ((Agenda)p).removeFile(file);
	   }
	   file.parent = this;
	   // A negative index appends. The index given is passed unchanged in the itemAdded event.
	   if(index >= 0) {
	    files.add(index, file);
	   }else {
	    files.add(file);
	   }
	   addItemNotify(file, index, fireEvents);
	  }
	 }
	 
	 /**
	  * Remove a file from the agenda.
	  *
	  * @param file   the file to remove from the agenda.
	  */
	 
	 public void removeFile(AgendaFile file)
	 {
	  removeFile(file, true);
	 }
	 
	 private void removeFile(AgendaFile file, boolean fireEvents)
	 {
	  // Only a file actually present triggers unregistration and events. Removing an absent file
	  // does nothing.
	  if( files.remove(file) ) {
	   file.parent = null;
	   removeItemNotify(file, fireEvents);
	  }
	 }
	 
	 /**
	  * Retrieves an array of the files stored in a agenda.
	  *
	  * @return an array of the files stored in a agenda.
	  */
	 
	 public AgendaFile[] getFiles()
	 {
	  return (AgendaFile[]) files.toArray(new AgendaFile[0]);
	 }
	 
	 /**
	  * Retrieves the number of files attached to the Agenda.
	  *
	  * @return the number of files attached to the Agenda.
	  */
	 
	 public int getFileCount()
	 {
	  return files.size();
	 }
	 
	 /**
	  * Retrieves a file from the agenda at a specified index.
	  *
	  * @param index   the index at which to retrieve the file.
	  *
	  * @return the file from the agenda at a specified index.
	  */
	 
	 public AgendaFile getFile(int index)
	 {
	  return (AgendaFile) files.get(index);
	 }
	 
	 /**
	  * Retrieves the index of a file in the agenda.
	  *
	  * @param file   the file from which to retrieve the index.
	  *
	  * @return the index of the file in the agenda.
	  */
	 
	 public int getFileIndex(AgendaFile file)
	 {
	  return files.indexOf(file);
	 }
	 
	 /**
	  * Retrieves a file by name from the agenda.
	  *
	  * @param name   the name assigned to the desired file.
	  *
	  * @return the file by name from the agenda.
	  */
	 
	 public AgendaFile getFileByName(String name)
	 {
	  synchronized(files) {
	   Iterator itr = files.iterator();
	   AgendaFile f;
	   
	   while(itr.hasNext()) {
	    f = (AgendaFile) itr.next();
	    if(f.getName().equals(name)) {
	     return f;
	    }
	   }
	  }
	   
	  return null;
	 }
	 
	 /**
	  * Appends a node to the agenda.
	  *
	  * @param node   the node to append to the agenda.
	  */
	 
	 public void addNode(AgendaNode node)
	 {
	  addNode(node, -1);
	 }
	 
	 /**
	  * Inserts a node in the agenda at a specified position.
	  *
	  * @param node    the node to insert into the agenda.
	  * @param index   the index at which to insert the node.
	  */
	 
	 public void addNode(AgendaNode node, int index)
	 {
	  addNode(node, index, true);
	 }
	 
	 private void addNode(AgendaNode node, int index, boolean fireEvents)
	 {
	  synchronized(itemMap) {
	   // A node is detached from any previous parent before it is attached here.
	   if( node.parent != null ) {
	    node.removeFromParent();
	   }
	   node.parent = this;
	   if(index >= 0) {
	    nodes.add(index, node);
	   }else {
	    nodes.add(node);
	   }
	   addItemNotify(node, index, fireEvents);
	  }
	 }
	 
	 /**
	  * Removes a node from the agenda.
	  *
	  * @param node   the node to remove from the agenda.
	  */
	 
	 public void removeNode(AgendaNode node)
	 {
	  removeNode(node, true);
	 }
	 
	 private void removeNode(AgendaNode node, boolean fireEvents)
	 {
	  if( nodes.remove(node) ) {
	   node.parent = null;
	   removeItemNotify(node, fireEvents);
	  }
	 }
	 
	 /**
	  * Retrieves the number of nodes attached to this agenda.
	  *
	  * @return the number of nodes attached to this agenda.
	  */
	 
	 public int getNodeCount()
	 {
	  return nodes.size();
	 }
	 
	 /**
	  * Retrieves a node from the agenda at a specified index.
	  *
	  * @param index   the specified index from which to retrieve the node.
	  *
	  * @return the node from the agenda at a specified index.
	  */
	 
	 public AgendaNode getNode(int index)
	 {
	  return (AgendaNode) nodes.get(index);
	 }
	 
	 /**
	  * Retrieves the index of a node from the agenda.
	  *
	  * @param node   the node from which to retrieve the index.
	  *
	  * @return the index of the node in the agenda.
	  */
	 
	 public int getNodeIndex(AgendaNode node)
	 {
	  return nodes.indexOf(node);
	 }
	 
	 /**
	  * Retrieves an item from the agenda based on the ID of the item.
	  *
	  * @param id   the ID of the item to retrieve from the agenda.
	  *
	  * @return the item with the assigned ID.
	  */
	 
	 public AgendaItem getItemByID(int id)
	 {
	  // Unknown IDs return null.
	  return (AgendaItem) itemMap.get(new Integer(id));
	 }
	 
	 /**
	  * Checks whether an item is contained in the agenda.
	  *
	  * @param item    the item to check for its membership in the agenda.
	  *
	  * @return true if the item is contained in the agenda.
	  */
	 
	 public boolean containsItem(AgendaItem item)
	 {
	  // This scans every registered item, so its cost grows with agenda size.
	  return itemMap.containsValue(item);
	 }
	 
	 void addItemNotify(AgendaItem item, int index)
	 {
	  addItemNotify(item, index, true);
	 }
	 
	 void addItemNotify(AgendaItem item, int index, boolean fireEvents)
	 {
	  synchronized(itemMap) {
	   int id = item.getID();
	   
	   // An item keeps its own ID unless it has none (-1) or the ID is already taken. For example,
	   // with nextItemID 5 and ID 3 already mapped, a second item carrying 3 is renumbered to 5
	   // and nextItemID becomes 6.
	   if(id == -1 || itemMap.containsKey(new Integer(id))) {
	    do {
	     id = nextItemID;
	     ++nextItemID;
	    } while(itemMap.containsKey(new Integer(id)));
	    item.setID(id);
	   }
	   
	   itemMap.put(new Integer(id), item);
	   
	   if(fireEvents) {
	    fireAgendaEvent(AgendaEvent.ITEM_ADDED, item, null, index, null);
	    setModified(true);
	   }
	   
	   // Children are registered after their parent, depth first. Each one gets an ID and, when
	   // events are on, its own itemAdded event with index -1.
	   if(item instanceof AgendaTopic) {
	    AgendaTopic n = (AgendaTopic) item;
	    for(int i = 0; i < n.getNodeCount(); ++i) {
	     AgendaNode node = n.getNode(i);
	     addItemNotify( node, -1, fireEvents );
	    }
	   }else if(item instanceof AgendaAction) {
		AgendaAction n = (AgendaAction) item;
	    for(int i = 0; i < n.getActionCount(); ++i) {
	     AgendaAction act = n.getAction(i);
	     addItemNotify( act, -1, fireEvents );
	    }
	   }
	  }
	 }
	 
	 void changeItemNotify(AgendaItem item, String property)
	 {
	  changeItemNotify(item, property, true);
	 }
	 
	 void changeItemNotify(AgendaItem item, String property, boolean fireEvents)
	 {
	  if( fireEvents ) {
	   fireAgendaEvent(AgendaEvent.ITEM_PROPERTY_CHANGED, item, property, -1,
	                   null);
	   setModified(true);
	  }
	 }
	 
	 void removeItemNotify(AgendaItem item)
	 {
	  removeItemNotify(item, true);
	 }
	 
	 void removeItemNotify(AgendaItem item, boolean fireEvents)
	 {
	  synchronized(itemMap) {
	   // Children are unregistered before the parent. Listeners therefore see descendants removed
	   // first and the parent last.
	   if(item instanceof AgendaTopic) {
	    AgendaTopic n = (AgendaTopic)item;
	    for(int i = 0; i < n.getNodeCount(); ++i) {
	     AgendaNode node = n.getNode(i);
	     removeItemNotify( node, fireEvents );
	    }
	   }else if(item instanceof AgendaAction) {
		AgendaAction n = (AgendaAction)item;
	    for(int i = 0; i < n.getActionCount(); ++i) {
	     AgendaAction act = n.getAction(i);
	     removeItemNotify( act, fireEvents );
	    }
	   }
	   itemMap.remove(new Integer(item.getID()));
	   if( fireEvents ) {
	    fireAgendaEvent(AgendaEvent.ITEM_REMOVED, item, null, -1, null);
	    setModified(true);
	   }
	  }
	 }
	 
	 /**
	  * Indicates whether the agenda has been saved to a pre-specified file.
	  *
	  * @return true if the agenda has not been saved to a pre-specified file.
	  */
	 
	 public boolean isNew()
	 {
	  // The agenda counts as new until its file exists on disk, even if a file has been assigned.
	  return file == null || !file.exists();
	 }
	 
	 /**
	  * Indicates whether the agenda has been modified since the last document
	  * save.
	  *
	  * @return true if the agenda has been modified since the last document
	  *    save.
	  */
	 
	 public boolean isModified()
	 {
	  return modified;
	 }
	 
	 void setModified(boolean modified)
	 {
	  boolean oldModified = this.modified;
	  
	  this.modified = modified;
	  
	  if(modified) {
	   // Any modification discards the cached XML so the next writeDefinition rebuilds it from
	   // current state. Clearing the flag keeps the cache.
	   cachedDocument = null;
	  }
		  
	  // PropertyChangeSupport fires only when the old and new values differ.
	  changeSupport.firePropertyChange(MODIFIED_PROPERTY, oldModified, modified);
	 }
	 
	 /**
	  * Indicates whether the agenda has been loaded from its file.
	  *
	  * @return true if the agenda has been loaded from a file.
	  */
	 
	 public boolean isLoaded()
	 {
	  return loaded;
	 }
	 
	 void setLoaded(boolean loaded)
	 {
	  this.loaded = loaded;
	 }
	 
	 void setCache(File cache)
	 {
	  this.cache = cache;
	 }
	 
	 /**
	  * Loads the agenda from its file.
	  *
	  * @throws IOException
	  *    if the agenda could not be loaded from the file for any reason.
	  */
	 
	 public void load()
	        throws IOException
	 {
	  // Loading is a no-op once loaded. Call unload first to reread.
	  if(loaded) {
	   return;
	  }
	  
	  try {
	   String name = AgendaUtils.filterFileName(this.name);
	   
	   cache = AgendaUtils.createTempDirectory("plan-" + name);
	   cache.deleteOnExit();
	   
	   // Without a file, the result is an empty loaded agenda with a cache directory ready for
	   // attachments.
	   if(file != null) {
	    readDefinitionFromFile();
	    readFiles();
	   }
	   
	   loaded = true;
	   setModified(false);
	  }catch(IOException ex) {
	   // On failure the partly filled cache directory is removed, so a later load starts from
	   // nothing. The original exception is rethrown.
	   if(cache != null) {
	    if(cache.exists()) {
	     AgendaUtils.deleteRecursively(cache);
	    }
	    cache = null;
	   }
	   throw ex;
	  }
	 }
	 
	 /**
	  * Loads the agenda definition from an input stream.
	  *
	  * @param in   stream from which to load the agenda.
	  *
	  * @throws IOException
	  *    if the agenda could not be loaded from the input stream for any
	  *    reason.
	  */
	 
	 public void load(InputStream in)
	        throws IOException
	 {
	  // This overload creates no cache and extracts no attached files. It only parses the
	  // definition and keeps the file paths as stored.
	  if(loaded) {
	   return;
	  }
	  
		 readDefinition(in, true);

	  loaded = true;
	  setModified(false);
	 }
	 
	 void readDefinitionFromFile()
	        throws IOException
	 {
	  ZipFile f = null;
	  BufferedInputStream in = null;
	  
	  try {
	   f = new ZipFile(file, ZipFile.OPEN_READ);
	   ZipEntry e = f.getEntry(DEFINITION_NAME);
	   if(e == null) {
	    throw new IOException("Agenda does not contain a definition");
	   }
	   in = new BufferedInputStream(f.getInputStream(e));
	   // A definition read from the archive has its file paths reduced to bare names.
	   // load(InputStream) keeps them as written.
	   readDefinition(in, false);
	  }finally {
	   if(in != null) {
	    try {
	     in.close();
	    }catch(IOException ex) { }
	   }
	   if(f != null) {
	    try {
	     f.close();
	    }catch(IOException ex) { }
	   }
	  }
	 }
	 
	 private void readDefinition(InputStream in, boolean preserveFilePaths)
	        throws IOException
	 {
	  try {
	   SAXBuilder b = new SAXBuilder();
	   // Never fetch external entities or DTDs named by the definition
	   b.setEntityResolver(new EntityResolver() {
	    public InputSource resolveEntity(String publicId, String systemId) {
	     return new InputSource(new StringReader(""));
	    }
	   });
	   org.jdom.Document doc = b.build( new FilterInputStream(in) {
	 	
	 	// Drops bytes outside printable ASCII from the definition
	 	public int read( byte[] b, int off, int len )
	 	       throws IOException
	 	{
	 		// Keeps only bytes 32 to 126 and packs them to the front of the buffer. For example, a
	 		// read of the five bytes a, TAB, b, LF, c returns 3, with "abc" at off. Tabs, line
	 		// breaks and every byte of a non-ASCII character are removed before the parser sees
	 		// them, so such text does not survive a load.
	 		int result = super.read(b, off, len);
	 		
	 		if( result != -1 ) {
	 			int i, o;
	 			
	 			o = off;
	 			for( i = off; i < off + result; i++ ) {
	 				if( b[i] >= 32 && b[i] < 127 ) {
	 					b[o++] = b[i];
	 				}
	 			}
	 			// The returned count must match the packed length. Otherwise the parser would also
	 			// consume the stale bytes left beyond it.
	 			if( o - off != result ) {
	 				result = o - off;
	 			}
	 		}
	 		
	 		return result;
	 	}

	 	// The parser closes its input at the end; the stream stays the caller's to close (a
	 	// channel's pooled stream may be closed only once).
	 	public void close()
	 	{
	 	}
	   } );
	   documentToDefinition(this, doc, preserveFilePaths);
	  }catch(JDOMException ex) {
	   throw new IOException("Invalid data in agenda definition");
	  }
	 }
	 
	 private void readFiles()
	        throws IOException
	 {
	  ZipFile zf = null;
	  BufferedInputStream in = null;
	  
	  try {
	   zf = new ZipFile(file, ZipFile.OPEN_READ);
	   File filesCache = new File(cache, FILES_DIRECTORY_NAME);
	   if( !filesCache.exists()) {
	    filesCache.mkdir();
	    // deleteOnExit removes entries in reverse order of registration. The extracted files,
	    // registered later, are therefore deleted before this directory, and this directory before
	    // the cache.
	    filesCache.deleteOnExit();
	   }
		   
	   Iterator itr = files.iterator();
	   
	   while(itr.hasNext()) {
	    AgendaFile af = (AgendaFile) itr.next();
	    
	    File f = new File(filesCache, af.getPath());
	    // An attached file whose stored path would resolve outside the extraction directory is
	    // dropped from the agenda rather than written.
	    if(!isWithinDirectory(filesCache, f)) {
	     itr.remove();
	     continue;
	    }
	    
	    // Zip entry names always use '/', whatever the platform separator is.
	    ZipEntry e = zf.getEntry(FILES_DIRECTORY_NAME + "/" + af.getPath());
	    if(e == null) {
	     itr.remove();
	     continue;
	    }
	    in = new BufferedInputStream(zf.getInputStream(e));
	    readFile(in, f);
		    f.deleteOnExit();
	    // From here on, the path names the extracted copy in the cache. writeAgendaFile reads the
	    // bytes from this path and stores them under the last name component alone.
	    af.setPath(f.getAbsolutePath());
	    // The stream is cleared after closing so the finally block does not close it a second
	    // time.
	    in.close();
		    in = null;
	   }
	  }finally {
	   if(in != null) {
	    try {
	     in.close();
	    }catch(IOException ex) { }
	   }
	   if(zf != null) {
	    try {
	     zf.close();
	    }catch(IOException ex) { }
	   }
	  }
	 }
	 
	 private static boolean isWithinDirectory(File directory, File file)
	        throws IOException
	 {
	  // Canonical paths resolve ".." segments and symbolic links first. A path such as "../x"
	  // therefore ends up outside the directory and is rejected.
	  String base = directory.getCanonicalPath();
	  String path = file.getCanonicalPath();
	  
	  // A separator is appended so a sibling that only shares a prefix is rejected. For example,
	  // with base /tmp/c/Files, the path /tmp/c/Files2/x does not start with /tmp/c/Files/.
	  return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	 }
	 
	 static void readFile(InputStream inputStream, File file)
	        throws IOException
	 {
	  BufferedOutputStream out = null;
	  
	  try {
	   out = new BufferedOutputStream(new FileOutputStream(file));
	   
	   byte[] buf = new byte[1024];
	   int bytesRead;
	   while((bytesRead = inputStream.read(buf)) != -1) {
	    out.write(buf, 0, bytesRead);
	   }
	   out.close();
	  }finally {
	   if(out != null) {
	    try {
	     out.close();
	    }catch(IOException ex) { }
	   }
	  }
	 }
	 
	 private static void documentToDefinition(Agenda agenda,
	                                     org.jdom.Document document,
	                                         boolean preserveFilePaths)
	        throws IOException
	 {
	  // The agenda lock is held for the whole load, so other synchronized methods cannot see a
	  // half-built agenda.
	  synchronized(agenda) {
	   org.jdom.Element root = document.getRootElement();
	   
	   if(!root.getName().equals(ROOT_ELEMENT)) {
	    throw new IOException("Invalid root element in agenda definition: " +
	                          root.getName());
	   }
	   
	   String value;
	   
	   value = root.getAttributeValue(ROOT_AUTO_TIME_TRACKING_ATTR,
	                                  String.valueOf(
	                                      ROOT_AUTO_TIME_TRACKING_DEFAULT));
	   // Only the exact text "true" counts as true. Any other value, including "TRUE", reads as
	   // false.
	   agenda.setTimeTrackingAutomatic(value.equals("true"));
	   
	   int type = ROOT_LABEL_TYPE_DEFAULT;
	   // A missing or unrecognised label type leaves LABEL_NONE.
	   value = root.getAttributeValue(ROOT_LABEL_TYPE_ATTR, "none");
	   if(value.equals("uppercaseletter")) {
	    type = Agenda.LABEL_LETTER_UPPERCASE;
	   }else if(value.equals("lowercaseletter")){
	    type = Agenda.LABEL_LETTER_LOWERCASE;
	   }else if(value.equals("legal")){
	    type = Agenda.LABEL_LEGAL;
	   }else if(value.equals("number")){
	    type = Agenda.LABEL_NUMBER;
	   }else if(value.equals("bullet")) {
	    type = LABEL_BULLET;
	   }else if(value.equals("leader")) {
	    type = LABEL_LEADER;
	   }else if(value.equals("none")){
	    type = LABEL_NONE;
	   }
	   agenda.setLabelType(type);
	   
	   value = root.getAttributeValue(ROOT_SHOW_ICONS_ATTR,
	                                  String.valueOf(ROOT_SHOW_ICONS_DEFAULT));
	   agenda.setShowingIcons(value.equals("true"));
	   
	   // The current version is kept when the attribute is absent.
	   agenda.version = root.getAttributeValue(ROOT_VERSION_ATTR, agenda.version);
	   
	   // A missing or non-numeric current item attribute leaves -1, meaning no current node.
	   int currentNodeID = -1;
	   try {
	    value = root.getAttributeValue(ROOT_CURRENT_NODE_ATTR,
	                                   String.valueOf(-1));
	    currentNodeID = Integer.parseInt(value);
	   }catch(NumberFormatException ex) {}
	   
	   Iterator itr = root.getChildren().iterator();
	   org.jdom.Element e;
	   String name;
	   
	   while(itr.hasNext()) {
	    e = (org.jdom.Element) itr.next();
	    name = e.getName();
	    if(name.equals(FILE_ELEMENT)) {
	     // Items read from a definition are added without events and without marking the agenda
	     // modified.
	     agenda.addFile(elementToFile(e, preserveFilePaths), -1, false);
	    }else if(name.equals(TOPIC_ELEMENT)) {
	     // Unknown top-level elements are skipped here. Inside a topic or action they raise an
	     // IOException.
	     agenda.addNode(elementToTopic(e), -1, false);
	    }else if(name.equals(Agenda.TEXT_ELEMENT)) {
	     agenda.addNode(elementToText(e), -1, false);
	    }else if(name.equals(ACTION_ELEMENT)) {
	     agenda.addNode(elementToAction(e), -1, false);
	    }
	   }
	   
	   // This is resolved only after every child has been added, because the ID lookup needs the
	   // item map to be fully populated.
	   if(currentNodeID != -1) {
	    AgendaItem it = agenda.getItemByID(currentNodeID);
	    // An ID that belongs to a file rather than a node is ignored, and the current node stays
	    // unset.
	    if(it instanceof AgendaNode) {
	     agenda.currentNode = (AgendaNode)it;
	    }
	   }
	   
	   // The TreeMap is ordered by Integer key, so lastKey is the largest ID in use. For example,
	   // loaded IDs 2, 7 and 4 give nextItemID 8, so later additions never need renumbering.
	   if(agenda.itemMap.size() != 0) {
	    Integer largestID = (Integer)agenda.itemMap.lastKey();
	     
	    agenda.nextItemID = largestID.intValue() + 1;
	   }
	  }
	 }
	 
	 private static AgendaFile elementToFile(org.jdom.Element element,
	                                          boolean preservePath)
	         throws IOException
	 {
	  AgendaFile file = new AgendaFile();
	  String value;
	  
	  try {
	   value = element.getAttributeValue(Agenda.ID_ATTR, String.valueOf(-1));
	   if(value != null && value.length() != 0) {
	    file.setID(Integer.parseInt(value));
	   }
	  }catch(NumberFormatException ex) {}
	  
	  value = element.getAttributeValue(FILE_AUTO_LOAD_ATTR,
	                                    String.valueOf(FILE_AUTO_LOAD_DEFAULT));
	  file.setAutoload(value.equals("true"));
	  
	  value = element.getAttributeValue(FILE_COMMAND_ATTR);
	  if(value != null && value.length() != 0) {
	   file.setCommandName(value);
	  }
	  
	  value = element.getAttributeValue(FILE_PATH_ATTR);
	  if(value != null && value.length() != 0) {
	   // When paths are not preserved, only the file name is kept. This is what lets readFiles
	   // find the entry under the Files directory.
	   if(!preservePath) {
	    value = AgendaUtils.getNameFromPath(value);
	   }
	   file.setPath(value);
	  }
	  
	  value = element.getAttributeValue(FILE_NAME_ATTR);
	  if(value != null && value.length() != 0) {
	   file.setName(value);
	  }
	  
	  String params = element.getAttributeValue(FILE_PARAMETERS_ATTR);
	  if(params != null) {
	   // The format is "name:value" pairs joined by ';'. The split is on the first colon, so
	   // "k:a:b" gives name k and value "a:b". Tokens without a colon, and empty tokens, are
	   // skipped.
	   StringTokenizer st = new StringTokenizer(params, ";");
	   int pos;
	   String name;
	   while(st.hasMoreTokens()) {
	    String param = st.nextToken();
	    pos = param.indexOf(":");
	    if(pos != -1) {
	     name = param.substring(0, pos);
	     value = param.substring(pos + 1);
	     file.setCommandParameter(name, value);
	    }
	   }
	  }
	   
	  return file;
	 }
	 
	  private static AgendaTopic elementToTopic(org.jdom.Element element)
	                                throws IOException
	 {
	  AgendaTopic topic = new AgendaTopic();
	  String value;
	  
	  try {
	    value = element.getAttributeValue(Agenda.ID_ATTR,
	                                        String.valueOf(-1));
	    if(value != null && value.length() != 0) {
	      topic.setID(Integer.parseInt(value));
	    }
	  }catch(NumberFormatException ex) { }
	  
	  value = element.getAttributeValue(NODE_COVERED_ATTR,
	                                    String.valueOf(NODE_COVERED_DEFAULT));
	  topic.setCovered(value.equals("true"));
	   
	  value = element.getAttributeValue(TOPIC_NAME_ATTR, "");
	  topic.setName(value);
	   
	  value = element.getAttributeValue(TOPIC_NOTE_ATTR);
	  if(value != null && value.length() != 0) {
	    topic.setNote(value);
	  }
	   
	  try {
	    value = element.getAttributeValue(NODE_DURATION_ATTR,
	                                        String.valueOf(NODE_DURATION_DEFAULT));
	    topic.setDuration(Integer.parseInt(value));
	  }catch(NumberFormatException ex) { }
	   
	  Iterator itr = element.getChildren().iterator();
	  org.jdom.Element child;
	  String name;
	   
	  while(itr.hasNext()) {
	    child = (org.jdom.Element) itr.next();
	    name = child.getName();
	    if(name.equals( TOPIC_ELEMENT)) {
	      topic.addNode( elementToTopic(child) );
	    }else if(name.equals(Agenda.TEXT_ELEMENT)) {
	      topic.addNode(elementToText(child));
	    }else if(name.equals(ACTION_ELEMENT)) {
	      topic.addNode(elementToAction(child));
	    }else {
	     	// Only topic, text and action elements may appear inside a topic. Anything else aborts
	     	// the load.
	     	throw new IOException( "Invalid child of topic element in agenda definition: " + name );
	    }
	  }
	  return topic;
	 }

	  private static AgendaText elementToText(org.jdom.Element element)
	     	             throws IOException
	  {
	   AgendaText text = new AgendaText();
	  	 String value;
	  	  
	  	 try {
	  	  value = element.getAttributeValue(Agenda.ID_ATTR,
	  	                                     String.valueOf(-1));
	  	  if(value != null && value.length() != 0) {
	  	   text.setID(Integer.parseInt(value));
	  	  }
	  	 }catch(NumberFormatException ex) { }
	  	  
	  	 value = element.getAttributeValue(NODE_COVERED_ATTR,
	  	                                     String.valueOf(NODE_COVERED_DEFAULT));
	  	  text.setCovered(value.equals("true"));
	  	   
	 	     try {
	  	  value = element.getAttributeValue(NODE_DURATION_ATTR,
	  	                                     String.valueOf(NODE_DURATION_DEFAULT));
	   	 text.setDuration(Integer.parseInt(value));
	  	 }catch(NumberFormatException ex) { 
	  	 
	  	 }
	 	  
	   	  // The text element's content becomes the text. Line breaks were already removed by the
	   	  // input filter.
	   	  text.setText(element.getText());

	   	return text;
	  }
		  
	  private static AgendaAction elementToAction(org.jdom.Element element)
	               throws IOException
	  {
	 	  AgendaAction action = new AgendaAction();
	 	   String value;
	 	   
	 	  try {
	 	   value = element.getAttributeValue(Agenda.ID_ATTR, String.valueOf(-1));
	 	   if(value != null && value.length() != 0) {
	 	    action.setID(Integer.parseInt(value));
	 	   }
	 	  }catch(NumberFormatException ex) { }
	 	   
	 	  value = element.getAttributeValue(ACTION_COMMAND_ATTR);
	 	  if(value != null && value.length() != 0) {
	 	   action.setCommandName(value);
	 	  }
	 	   
	 	  value = element.getAttributeValue(NODE_COVERED_ATTR,
	 	                                    String.valueOf(NODE_COVERED_DEFAULT));
	 	  action.setCovered(value.equals("true"));
	 	   
	 	  value = element.getAttributeValue(ACTION_DESCRIPTION_ATTR);
	 	  action.setDescription(value);
	 	   
	 	  value = element.getAttributeValue(ACTION_NOTE_ATTR, "");
	 	  action.setNote(value);
	 	   
	 	  try {
	 	   value = element.getAttributeValue(NODE_DURATION_ATTR,
	 	                                     String.valueOf(NODE_DURATION_DEFAULT));
	 	   action.setDuration(Integer.parseInt(value));
	 	  }catch(NumberFormatException ex) { }
	 	   
	 	  String params = element.getAttributeValue(ACTION_PARAMETERS_ATTR);
	 	  if(params != null) {
	 	   StringTokenizer st = new StringTokenizer(params, ";");
	 	   int pos;
	 	   String name;
	 	   while(st.hasMoreTokens()) {
	 	    String param = st.nextToken();
	 	    pos = param.indexOf(":");
	 	    if(pos != -1) {
	 	     name = param.substring(0, pos);
	 	     value = param.substring(pos + 1);
	 	     action.setCommandParameter(name, value);
	 	    }
	 	   }
	 	  }
	 	   
	 	  Iterator itr = element.getChildren().iterator();
	 	  org.jdom.Element child;
	 	  String name;
	 	   
	 	  while(itr.hasNext()) {
	 	   child = (org.jdom.Element) itr.next();
	 	   name = child.getName();
	 	   if(name.equals(ACTION_ELEMENT)) {
	 	    action.addAction(elementToAction(child));
	 	   }else {
	 	    throw new IOException("Invalid child of action element in agenda definition: " + name);
	 	   }
	 	  }
	 	  return action;
	  }
		  
	 /**
	  * Unloads the Agenda instance.
	  */
	 
	 public synchronized void unload()
	 {
	  // cancelTimer is used rather than stopTimer, so unloading fires no timerStopped event.
	  AgendaNode node = getRunningNode();
	   
	  if(node != null) {
	   cancelTimer(node);
	  }
	   
	  if(cache != null) {
	   if(cache.exists()) {
	    AgendaUtils.deleteRecursively(cache);
	   }
	   cache = null;
	  }
	    
	  itemMap.clear();
	  
	  files.clear();
	  nodes.clear();
	  
	  nextItemID = 1;
	  
	  loaded = false;
	  setModified(false);
	 }
	 
	 /**
	  * Indicates whether or not the agenda exists in its associated file.
	  *
	  * @return true if the agenda exists in the associated file.
	  */
	 
	 public boolean isFiled()
	 {
	  return file != null && file.exists();
	 }
	 
	 /**
	  * Saves the agenda to its file.
	  *
	  * @throws IOException if the agenda could not be saved for any reason.
	  */
	 
	 public synchronized void save()
	        throws IOException
	 {
	  writeAgendaFile(file);
	  setModified(false);
	 }

	 private synchronized void writeAgendaFile(File file)
	        throws IOException
	 {
	  File f = null;
	  ZipOutputStream out = null;
	  
	  try {
	    // The archive is written to a separate save file first. A failure while writing leaves the
	    // existing agenda file untouched.
	    f = AgendaUtils.createSaveFile(file);
	    
	    out = new ZipOutputStream(new BufferedOutputStream(
	                                      new FileOutputStream(f)));
	    
	    ZipEntry en = new ZipEntry(DEFINITION_NAME);
	    out.putNextEntry(en);
	    writeDefinition(out, false);
	    out.closeEntry();
	    
	    AgendaFile af;
	    Iterator itr = files.iterator();
	    while(itr.hasNext()) {
	     af = (AgendaFile) itr.next();
		     
	     // Only the last name component of the path is stored. ZipOutputStream refuses a duplicate
	     // entry name, so two attached files ending in the same name make the save fail.
	     en = new ZipEntry(FILES_DIRECTORY_NAME + "/" +
	                           new File(af.getPath()).getName());
	     out.putNextEntry(en);
	     writeFile(out, af);
	     out.closeEntry();
	    }
	    
	    out.finish();
	    out.close();
	  }finally {
	   if(out != null) {
	    try {
	     out.close();
	    }catch(IOException ex) { }
	   }
	  }
	   
	  // The original must be removed before the rename, because renameTo may not replace an
	  // existing file. If deletion fails, the new archive remains under its temporary name.
	  if(file.exists()) {
	   if(!file.delete()) {
	    throw new IOException("Could not delete original file for replacement");
	   }
	  }
	   
	  // By this point the original has already been deleted, so a failed rename leaves only the
	  // temporary file.
	  if(!f.renameTo(file)) {
	   throw new IOException("Could not rename temporary file to original file");
	  }
	  f.delete();
	 }
	 
	 public void writeDefinition( OutputStream outputStream,
	                                  boolean preserveFilePaths )
	        throws IOException
	 {
	  synchronized(this) {
	   // The document is built once and reused until setModified(true) clears it.
	   // preserveFilePaths therefore only takes effect when the cache is empty.
	   if(cachedDocument == null) {
	    cachedDocument = definitionToDocument(this, preserveFilePaths);
	   }
	  }
	   
	  XMLOutputter xout = new XMLOutputter();
	  xout.setFormat( Format.getPrettyFormat() );
	  xout.output(cachedDocument, outputStream);
	 }
	 
	 
	 synchronized void writeDefinitionAsText(BufferedWriter writer,
	                                         boolean expandCompoundActions)
	        throws IOException
	 {
	  // Writes one line per node, indented with one tab per nesting level. For example, a topic
	  // "A" with child text "b" gives "A" and then a tab followed by "b".
	  for(int i = 0; i < getNodeCount(); ++i) {
	   writeNodeAsText(writer, getNode(i), 0, expandCompoundActions);
	  }
	 }
	 
	 private static void writeNodeAsText(BufferedWriter writer, AgendaNode node,
	                                     int depth, boolean expandCompoundActions)
	        throws IOException
	 {
	  for( int i = 0; i < depth; ++i ) writer.write("\t");
	   
	  if(node instanceof AgendaTopic) {
	   writer.write(((AgendaTopic)node).getName());
	  }else if(node instanceof AgendaAction) {
	   writer.write(((AgendaAction)node).getDescription());
	  } else if(node instanceof AgendaText) {
		  writer.write(((AgendaText)node).getText());
	  }
	  writer.newLine();
	   
	  if(node instanceof AgendaTopic) {
	   AgendaTopic top = (AgendaTopic) node;
	    
	   for( int i = 0; i < top.getNodeCount(); ++i ) {
	    writeNodeAsText(writer, top.getNode(i),
	                    depth + 1, expandCompoundActions);
	   }
	  }else if(node instanceof AgendaAction && expandCompoundActions) {
       AgendaAction act = (AgendaAction)node;
	   for( int i = 0; i < act.getActionCount(); ++i) {
		writeNodeAsText(writer, act.getAction(i),
		                depth + 1, expandCompoundActions);
	   }
	  }
	 }
	  
	 static void writeFile(OutputStream outputStream, AgendaFile file)
	        throws IOException
	 {
	  File f = new File(file.getPath());
	   
	  if(!f.exists()) {
	   throw new FileNotFoundException("File not found: " + f.getPath());
	  }
	   
	  BufferedInputStream in = null;
	   
	  try {
	   in = new BufferedInputStream(new FileInputStream(f));
	    
	   byte[] buf = new byte[1024];
	   int bytesRead;
	    
	   while((bytesRead = in.read(buf)) != -1) {
	    outputStream.write(buf, 0, bytesRead);
	   }
	  }finally {
	   if(in != null) {
	    try {
	     in.close();
	    }catch(IOException ex) { }
	   }
	  }
	 }
	 
	 private static org.jdom.Document definitionToDocument(Agenda agenda,
	                                         boolean preserveFilePaths)
	 {
	  org.jdom.Document doc;
	  
	  synchronized(agenda) {
	   org.jdom.Element root = new org.jdom.Element(ROOT_ELEMENT);
	   root.setAttribute(ROOT_VERSION_ATTR, agenda.getVersion());
	   
	   boolean auto = agenda.isTimeTrackingAutomatic();
	   // Defaults are omitted when writing. The loader restores the same defaults for absent
	   // attributes, so round trips are unchanged.
	   if(auto) {
	    root.setAttribute(ROOT_AUTO_TIME_TRACKING_ATTR,
	                      auto ? "true" : "false");
	   }
	   
	   int type = agenda.getLabelType();
	   // LABEL_NONE is never written. An absent attribute reads back as none.
	   if(type != Agenda.LABEL_NONE) {
	    switch(type) {
	    case Agenda.LABEL_NONE:
	     root.setAttribute(ROOT_LABEL_TYPE_ATTR, "none");
	     break;
	    case Agenda.LABEL_LEADER:
		 root.setAttribute(ROOT_LABEL_TYPE_ATTR, "leader");
	    break;
	    case Agenda.LABEL_BULLET:
	     root.setAttribute(ROOT_LABEL_TYPE_ATTR, "bullet");
	     break;
	    case Agenda.LABEL_NUMBER:
	     root.setAttribute(ROOT_LABEL_TYPE_ATTR, "number");
	     break;
	    case Agenda.LABEL_LEGAL:
	     root.setAttribute(ROOT_LABEL_TYPE_ATTR, "legal");
	     break;
	    case Agenda.LABEL_LETTER_LOWERCASE:
	     root.setAttribute(ROOT_LABEL_TYPE_ATTR, "lowercaseletter");
	     break;
	    case Agenda.LABEL_LETTER_UPPERCASE:
	     root.setAttribute(ROOT_LABEL_TYPE_ATTR, "uppercaseletter");
	     break;
	    }
	   }
	   
	   boolean show = agenda.isShowingIcons();
	   if(!show) {
	    root.setAttribute(ROOT_SHOW_ICONS_ATTR,
	                      show ? "true" : "false");
	   }
	   
	   AgendaNode cur = agenda.getCurrentNode();
	   
	   if(cur != null) {
	    root.setAttribute(ROOT_CURRENT_NODE_ATTR,
	                      String.valueOf(cur.getID()));
	   }
	   
	   // IDs are written only when the agenda has a current node. Without one, a reloaded agenda
	   // numbers its items afresh in document order.
	   boolean includeID = cur != null;
	   
	   doc = new org.jdom.Document(root);
	   org.jdom.Element e;
	   
	   for(int i = 0; i < agenda.getFileCount(); ++i) {
	    AgendaFile file = agenda.getFile(i);
	    e = fileToElement(file, includeID, preserveFilePaths);
	    root.addContent(e);
	   }
	   
	   for(int i = 0; i < agenda.getNodeCount(); ++i) {
	    AgendaNode node = agenda.getNode(i);
	    e = null;
	    if(node instanceof AgendaTopic) {
	     e = topicToElement((AgendaTopic) node, includeID);
	    } else if ( node instanceof AgendaText ) {
	     e = textToElement((AgendaText) node, includeID);
	    } else if (node instanceof AgendaAction) {
		 e = actionToElement((AgendaAction) node, includeID);
	    }
	    if(e != null) {
	     root.addContent(e);
	    }
	   }
	  }
	  
	  return doc;
	 }
	 
	 private static org.jdom.Element fileToElement(AgendaFile file,
	                                         boolean includeID,
	                                         boolean preservePath)
	 {
	  org.jdom.Element e = new org.jdom.Element(FILE_ELEMENT);
	  if(includeID) {
	   int id = file.getID();
	   if(id != -1) {
	    e.setAttribute(Agenda.ID_ATTR, String.valueOf(id));
	   }
	  }
	  
	  boolean auto = file.isAutoload();
	  if( !auto ) {
	   e.setAttribute(FILE_AUTO_LOAD_ATTR,
	                  auto ? "true" : "false");
	  }
	   
	  String cmd = file.getCommandName();
	  if(cmd != null && !cmd.equals("")) {
	   e.setAttribute(FILE_COMMAND_ATTR, cmd);
	  }
	   
	  String path = file.getPath();
	   
	  if(path != null && !preservePath) {
	   path = AgendaUtils.getNameFromPath(path);
	  }
	   
	  if(path != null && !path.equals("")) {
	   e.setAttribute(FILE_PATH_ATTR, path);
	  }
	   
	  // The name is written unconditionally, unlike the optional attributes.
	  e.setAttribute(FILE_NAME_ATTR, file.getName());
	   
	  // This builds the same format the loader parses, for example "a:1;b:2". A ';' in a value, or
	  // a ':' in a name, does not read back the same.
	  String params = "";
	  String[] paramNames = file.getCommandParameterNames();
	  for(int i = 0; i < paramNames.length; ++i) {
	   if(params.length() != 0) {
	    params += ";";
	   }
	   params += paramNames[i] + ":" +
	               file.getCommandParameter(paramNames[i]);
	  }
	   
	  if(!params.equals("")) {
	   e.setAttribute(FILE_PARAMETERS_ATTR, params);
	  }
	  return e;
	 }
	  
	  private static org.jdom.Element topicToElement(AgendaTopic topic, boolean includeID) 
	  {
	  	org.jdom.Element e = new org.jdom.Element( TOPIC_ELEMENT );
	  
	  	if( includeID ) {
	  		int id = topic.getID();
	  		if( id != -1 ) {
	  			e.setAttribute(Agenda.ID_ATTR, String.valueOf(id));
	  		}
	  	}
	   
	  	boolean cov = topic.isCovered();
	  	if( cov ) {
	  		e.setAttribute(NODE_COVERED_ATTR,
	  		               cov ? "true" : "false");
	  	}
	   
	  	int dur = topic.getDuration();
	  	// Zero is the loader's default, so it is left out.
	  	if( dur != 0 ) {
	  		e.setAttribute(NODE_DURATION_ATTR, String.valueOf(dur));
	  	}
	   
	  	e.setAttribute( TOPIC_NAME_ATTR, topic.getName() );
	   
	  	String note = topic.getNote();
	  	if( note != null && !note.equals("") ) {
	  		e.setAttribute(TOPIC_NOTE_ATTR, note);
	  	}
	   
	  	for( int i = 0; i < topic.getNodeCount(); ++i ) {
	  		org.jdom.Element child = null;
	  		AgendaNode node = topic.getNode( i );
	  		if( node instanceof AgendaTopic ) {
	  			child = topicToElement( (AgendaTopic) node, includeID );
	  		} else if( node instanceof AgendaText ) {
	  			child = textToElement((AgendaText) node, includeID);
	  		} else if (node instanceof AgendaAction) {
	  			child = actionToElement( (AgendaAction) node, includeID);
	  		}
	  		if(child != null ) {
	  			e.addContent( child );
	  		}
	  	}
	  	return e;
	  }

	  private static org.jdom.Element textToElement( AgendaText text,
	                                                 boolean includeID )
	  {
		  org.jdom.Element e = new org.jdom.Element( TEXT_ELEMENT );

		  if( includeID ) {
			  int id = text.getID();
			  if( id  != -1 ) {
				  e.setAttribute(Agenda.ID_ATTR, String.valueOf(id));
			  }
		  }
		   
		  boolean cov = text.isCovered();
		  if( cov ) {
			  e.setAttribute(NODE_COVERED_ATTR,
			                 cov ? "true" : "false");
		  }
		   
		  int dur = text.getDuration();
		  if( dur != 0 ) {
			  e.setAttribute(NODE_DURATION_ATTR, String.valueOf(dur));
		  }
		  
		  e.addContent(text.getText());
		  
		  return e;
	  }
	  
	  private static org.jdom.Element actionToElement( AgendaAction action, 
	                                                   boolean includeID)
	 {
	  	org.jdom.Element e = new org.jdom.Element( ACTION_ELEMENT );
	  
	  	if( includeID ) {
	  		int id = action.getID();
	  		if( id != -1 ) {
	  			e.setAttribute( Agenda.ID_ATTR, String.valueOf( id ) );
	  		}
	  	}

	  	String cmd = action.getCommandName();
	  	if( cmd != null && !cmd.equals("")) {
	  		e.setAttribute(ACTION_COMMAND_ATTR, cmd);
	  	}
	   
	  	boolean cov = action.isCovered();
	  	if( cov ) {
	  		e.setAttribute(NODE_COVERED_ATTR,
	  		               cov ? "true" : "false");
	  	}
	   
	  	e.setAttribute(ACTION_DESCRIPTION_ATTR,
	  	               action.getDescription());
	   
	  	int dur = action.getDuration();
	  	if( dur != 0 ) {
	  		e.setAttribute(NODE_DURATION_ATTR, String.valueOf(dur));
	  	}
	   
	  	String note = action.getNote();
	  	if( note != null && !note.equals("") ) {
	  		e.setAttribute(ACTION_NOTE_ATTR, note);
	  	}
	   
	  	String params = "";
	  	String[] paramNames = action.getCommandParameterNames();
	  	for( int i = 0; i < paramNames.length; ++i ) {
	  		if( params.length() != 0 ) {
	  			params += ";";
	  		}
	  		params += paramNames[i] + ":" +
	  			     action.getCommandParameter( paramNames[i] );
	  	}
	   
	  	if( !params.equals("")) {
	  		e.setAttribute(ACTION_PARAMETERS_ATTR, params);
	  	}
	   
	  	for(int i = 0; i < action.getActionCount(); ++i) {
	  		AgendaAction act = action.getAction(i);
	  		org.jdom.Element child = actionToElement(act, includeID);
	  		e.addContent(child);
	  	}
	  	return e;
	  }
	  
	 /**
	  * Adds a transfer to the agenda to handle the acquisition of resources 
	  * (files).
	  * 
	  * @param transfer   the transfer to add to the agenda.
	  */
	 
	 public void addTransfer(Transfer transfer)
	 {
	  transfers.add(transfer);
	  fireAgendaEvent(AgendaEvent.TRANSFER_ADDED, null, null, -1, transfer);
	 }
	 
	 /**
	  * Removes a transfer from the agenda when it is no longer needed for 
	  * acquisition of resources.
	  * 
	  * @param transfer   the transfer to remove from the agenda.
	  */
	 
	 public void removeTransfer(Transfer transfer)
	 {
	  if( transfers.remove(transfer) ) {
	   fireAgendaEvent(AgendaEvent.TRANSFER_REMOVED, null, null, -1, transfer);
	  }
	 }
	 
	 /**
	  * Returns an array of the file transfers for the agenda.
	  * 
	  * @return the file transfers for the agenda.
	  */
	 
	 public Transfer[] getTransfers()
	 {
	  return (Transfer[]) transfers.toArray(new Transfer[0]);
	 }
	 
	 /**
	  * Returns an array of the file transfers for the agenda matching a 
	  * specified direction or type.
	  * 
	  * @param type   the type of transfers to retrieve from the agenda.
	  * 
	  * @return the file transfers for the agenda matching the specified 
	  *    direction or type.
	  */
	 
	 public Transfer[] getTransfers(int type)
	 {
	  synchronized(transfers) {
	   ArrayList list = new ArrayList();
	   Transfer tfr;
	   Iterator itr = transfers.iterator();
	   
	   while(itr.hasNext()) {
	    tfr = (Transfer) itr.next();
	    if(tfr.getType() == type) {
	     list.add(tfr);
	    }
	   }
	   
	   return (Transfer[]) list.toArray(new Transfer[0]);
	  }
	 }
	 
	 /**
	  * Returns whether there are any transfers in progress of the specified type 
	  * or direction.
	  * 
	  * @param type    the transfer type or direction to check.
	  * @return true if there is a transfer in progress of the specified type or 
	  *         direction.
	  */
	 
	 public boolean isTransferring(int type)
	 {
	  Transfer[] tfrs = getTransfers(type);
	  
	  return tfrs != null && tfrs.length != 0;
	 }
	 
	 /**
	  * Adds an Agenda handler to this Agenda which listens for changes within
	  * the Agenda.
	  *
	  * @param l   the listener to add.
	  */
	 
	 public void addAgendaListener(AgendaListener l)
	 {
	  listenerList.add(AgendaListener.class, l);
	 }
	 
	 /**
	  * Removes an Agenda handler from this Agenda which was listening for
	  * changes within the Agenda.
	  *
	  * @param l   the listener to remove.
	  */
	 
	 public void removeAgendaListener(AgendaListener l)
	 {
	  listenerList.remove(AgendaListener.class, l);
	 }
	 
	 /**
	  * Notifies agenda listeners that an agenda event occurred.
	  *
	  * @param eventID    the event ID.
	  * @param item       the item affected.
	  * @param property   the property of the agenda affected.
	  * @param index      the index of the event.
	  * @param transfer   the transfer that caused the event in the agenda.
	  */
	 
	 protected void fireAgendaEvent(int eventID, AgendaItem item, String property,
	                              int index, Transfer transfer)
	 {
	   AgendaEvent e = new AgendaEvent(this, eventID, item, property, index, transfer);
	  
	   Object[] ls = listenerList.getListenerList();
	  
	   // EventListenerList stores class/listener pairs in one array, walked from the end.
	   // Listeners therefore hear events in reverse order of registration.
	   for (int i = ls.length - 2; i >= 0; i -= 2)
	     {
	       if (ls[i] == AgendaListener.class)
	         {
	           AgendaListener l = (AgendaListener) ls[i+1];
	    
	           // Event IDs: 1 editor, 2 agenda property, 3 item added, 4 item removed, 5 item
	           // property, 6 timer started, 7 timer stopped, 8 transfer added, 9 transfer removed.
	           // Other IDs reach no listener.
	           switch(eventID) {
	           case AgendaEvent.AGENDA_PROPERTY_CHANGED:
	       	   l.agendaPropertyChanged(e);
	        	 break;
	           case AgendaEvent.EDITOR_CHANGED:
	            l.editorChanged(e);
	            break;
	           case AgendaEvent.TIMER_STARTED:
	         	l.timerStarted(e);
	         	break;
	           case AgendaEvent.TIMER_STOPPED:
	         	l.timerStopped(e);
	         	break;
	           case AgendaEvent.ITEM_ADDED:
	            l.itemAdded(e);
	            break;
	           case AgendaEvent.ITEM_REMOVED:
	            l.itemRemoved(e);
	            break;
	           case AgendaEvent.ITEM_PROPERTY_CHANGED:
	            l.itemPropertyChanged(e);
	            break;
	           case AgendaEvent.TRANSFER_ADDED:
	            l.transferAdded(e);
	            break;
	           case AgendaEvent.TRANSFER_REMOVED:
	            l.transferRemoved(e);
	            break;
	         	 }
	         }
	     }
	 }
	 
	 /**
	  * Adds a property change listener to the agenda that listens for a change
	  * in the agenda modified property.
	  * 
	  * @param l   the listener to add.
	  */
	 
	 public void addPropertyChangeListener(PropertyChangeListener l)
	 {
	  changeSupport.addPropertyChangeListener(l);
	 }
	 
	 /**
	  * Removes a property change listener from the agenda.
	  * 
	  * @param l   the listener to remove.
	  */
	 
	 public void removePropertyChangeListener(PropertyChangeListener l)
	 {
	  changeSupport.removePropertyChangeListener(l);
	 }
	 
	 protected String paramString()
	 {
	  StringBuffer b = new StringBuffer();
	  b.append(super.paramString());
	  b.append(",name=");
	  b.append(name);
	  b.append(",editor=");
	  b.append(editor);
	  return b.toString();
	 }
	 
	 private static class NodeTimer extends LightweightTimer
	 {
      private AgendaNode node;
      private long endTime;
      private long timeLeft;
      private final Agenda agenda;

      public NodeTimer(Agenda agenda, AgendaNode node) 
      {
        // NodeTimer is static, so the stopping callback is created as an inner instance bound to
        // the given agenda.
        super( agenda.new TimerStopper(node) );
        this.agenda = agenda;
         
        // -1 marks a timer that has not been cancelled. getTimeLeft then computes the remainder
        // from endTime.
        this.timeLeft = -1L;
        this.node = node;
      }

      public AgendaNode getNode()
      {
    	  return node;
      }
      
      public int getTimeLeft()
      {
    	  double t = timeLeft;
         
         if( t == -1L ) {
        	 t = Math.max(endTime - System.currentTimeMillis(), 0L);
         }
         // The result is rounded to whole seconds. For example, 90400 ms gives 90, 1500 ms gives
         // 2, and a passed end time gives 0.
         return (int)Math.round(t / 1000.0d);
      }

      public void scheduleIn(long delta)
      {
        endTime = System.currentTimeMillis() + delta;
        // The first expiry runs TimerStopper. While this timer is still the scheduled one, that
        // cancels it through stopTimer and fires the stopped event.
        super.scheduleEvery(delta);
      }

      public boolean cancel()
      {
        // The remaining time is recorded before cancelling, so getTimeLeft reports a frozen value
        // after a stop instead of counting on.
        this.timeLeft = Math.max(this.endTime - System.currentTimeMillis(), 0L);
        return super.cancel();
      }
	 }
	 
	private class TimerStopper implements Runnable 
	{ 
	     private AgendaNode node;
	     
	     public TimerStopper( AgendaNode node ) {
             this.node = node;
	     }

	     public void run() {
	          stopTimer( node );
	     }
	}
}
