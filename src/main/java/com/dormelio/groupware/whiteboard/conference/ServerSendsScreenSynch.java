package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.DataModelData;
import com.dormelio.groupware.whiteboard.dataModel.DataUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ObjectIDs;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Sent by the whiteboard server to a joining client to synchronize the
 * client's data model, media, groups and current screen with the server.
 */

public class ServerSendsScreenSynch extends AbstractCommContainer
{
  public static final boolean DEBUG = false;
  private static final boolean DEBUG_MEDIA = false;

  /**
   * Set only by noteClientServedScreens. objectToStream iterates it without a null check, so that
   * call must come first.
   */
  private DataModelData clientObjects;
  private Short clientAddress;
  private Short clientId;
  private HashMap clientMedia;

  /**
   * Constructor called from clients who load the templates.
   * 
   * @param context
   *          WhiteboardContext
   */
  public ServerSendsScreenSynch(WhiteboardContext context)
  {
    // Template-loading path. An empty media map stands in for client media that has not been
    // provided.
    this(context, new HashMap());
  }

  /**
   * Constructor called from server when creating new server command object for
   * it to transmit to a client.
   * 
   * @param context
   *          WhiteboardContext
   * @param clientMedia
   *          HashMap
   */
  public ServerSendsScreenSynch(WhiteboardContext context, HashMap clientMedia)
  {
    super(context, "_ServerSendsScreenSynch");
    this.clientMedia = clientMedia;
  }

  /**
   * Must be followed by an objectToStream call, and is referenced then. Screens
   * being viewed is passed in clientObjects
   * 
   * @param clientServedObjects
   *          DatamodelData
   * @param clientAddress
   *          short - client that is reviewing the data model
   * @param clientId
   *          Short
   */
  public void noteClientServedScreens(DataModelData clientServedObjects,
    short clientAddress, Short clientId)
  {
    // Keeps references to what the caller passes in. The address is boxed here and later resolved
    // back to a client id in objectToStream.
    clientObjects = clientServedObjects;
    this.clientAddress = new Short(clientAddress);
    this.clientId = clientId;
  }

  /**
   * Write the data for this command to the given stream.
   * 
   * @param ostr
   *          WBOutputStream to write to
   * @exception Exception
   *              if an I/O exception occurred
   */
  public void objectToStream(WBOutputStream ostr) throws Exception
  {
    // keep external codecs from changing objects while synchronizing
    context.getDataExporter().blockCodecs();
    try
    {

    super.objectToStream(ostr);
    // The id written is looked up from the address. It must resolve, because shortValue() is
    // called on it next.
    Short clientId = context.getIDProcessor().getClientId(clientAddress);

    // Wire order is: conference UID, client id, full data model, viewed screens, defined media,
    // groups, target screen UID. streamToObject reads these in exactly this order.
    ostr.writeLong(context.getConferenceUID());
    ostr.writeShort(clientId.shortValue());

    // write the objects from the server
    DataModelData serverObjects = new DataModelData(context, true, true, null,
      clientId.shortValue());
    serverObjects.emitDataModel(ostr, true, true, true);

    // for later
    DataModelData serverSends = new DataModelData(context, true, true,
      clientObjects, clientId.shortValue());
    Collection serverScreens = serverSends.getScreenCollection();
    Collection serverTools = serverSends.getToolCollection();
    Collection proxySet = serverSends.getProxyCollection();

    // TODO - if the client has restarted and is rejoining, the server still
    // thinks the images were sent
    // previously for this client.
    context.getDataExporter().addParticipant(clientId, serverScreens,
      serverTools, proxySet);
    // Fetched after addParticipant so it refers to the entry just created. It is used below to
    // skip media already sent.
    ParticipantData data = context.getDataExporter()
      .getParticipantData(clientId);

    context.getDataExporter().emitViewedScreens(ostr, null, clientId);

    // now write any media data
    context.getDataExporter().initializeMedia(clientMedia, clientId);
    context.getMediaCache().emitDefinedMedia(ostr);

    // and groups - must write before we move old client to a new screen
    context.getGroupManager().groupsToStream(ostr);

    // get the screen that the client needs to be moved to. If the instructor
    // group is following instructor, then
    // get the screen the instructor is on.
    GroupManager.GroupInfo groupInfo = context.getGroupManager().getGroupInfo(
      GroupManager.MAIN_GROUP_ID);
    // Defaults to the public screens. This changes only if the main group follows the instructor
    // and its screen UID maps to a ScreenModel that has a parent.
    Long targetScreen = context.getDataModel().getPublicScreens()
      .getObjectID();

    if (groupInfo != null && groupInfo.isFollowInstructor())
    {
      ScreenModel newTargetScreen;
      Object screenNode = context.getObjectManager().getObjectFromMap(
        groupInfo.getScreenUID());
      if (screenNode instanceof ScreenModel)
      {
        // this should be a recursive function call so that the target screen
        // can contain embedded screens
        newTargetScreen = (ScreenModel) screenNode;
        if (newTargetScreen != null && newTargetScreen.getParent() != null)
          targetScreen = groupInfo.getScreenUID();
      }
      else
        Debug.message(this, "objectToStream",
          "groupInfo.getScreenUID() did not return a screen: " + screenNode);
    }

    // write the screen to jump to
    ObjectUID.objectUIDToStream(targetScreen, ostr);

    // SYNCH media items now: request images the client has not been sent yet

    Iterator iter = clientObjects.toolEntryIterator();
    // Runs after the stream is complete. It queues media requests for this client's images that
    // have image data and whose media is not yet marked as sent.
    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry) iter.next();
      ObjectIDs uid = (ObjectIDs) entry.getKey();
      if (uid != null)
      {
        WBNode wbObject = (WBNode) context.getObjectManager().getObjectFromMap(
          new Long(uid.getUID()));
        if (wbObject instanceof ImageToolModel)
        {
          ImageToolModel imageTool = (ImageToolModel) wbObject;
          WBImage image = imageTool.getImage();
          if (image != null && image.hasImage()
            && !data.isMediaSent(image.getMediaData().getMediaID()))
          {
            imageTool.addMediaRequest(clientId);
          }
        }
      }
    }

    }
    finally
    {
      // unblocks codecs for external use
      context.getDataExporter().unblockCodecs();
    }
  }

  /**
   * Read data that this command contains from the given WBInputStream to take
   * the appropriate action.
   * 
   * @param istr
   *          WBInputStream to read from
   * @return RegisteredTemplate - always null
   * @exception Exception
   *              if an I/O exception occurred
   */
  public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
  {
    boolean clientRejoins = true;

    try
    {
      // keep external codecs from changing objects while synchronizing
      context.getDataExporter().blockCodecs();

      super.streamToObject(istr);

      long serverConferenceId = WBUtils.readLong(istr,
        "ServerSendsScreenSynch reads serverConferenceId");

      // get the client id.
      Short clientId = new Short(WBUtils.readShort(istr,
        "ServerSendsScreenSych reads clientId"));
      // now that I have a clientId, I can identify myself
      context.getIDProcessor().addClient(
        new Short(context.getClientList().getMyAddress()), clientId,
        context.getClientList().getMyDisplayName());

      // now read the data model
      istr.setOriginatorId(ClientIdentification.SERVER_ID);
      // The originator is set to the server first, so objects read here and the participant added
      // below are attributed to the server.
      DataModelData serverObjects = new DataModelData(context, istr);

      // did the client leave before coming back? We can tell from the
      // conferenceUID.
      if (context.getConferenceUID() != serverConferenceId)
      {
        // With a different conference UID there is nothing to reconcile. Clearing leaves the
        // delete list empty and the whole model is rebuilt.
        serverObjects.clear(); // this causes no deletes below, and
        // entire model will be rebuilt.
        clientRejoins = true;
        // just let the objects get filtered out as unique objects that came in
      }
      // Always adopted. A later synch from the same conference then takes the reconcile path.
      context.setConferenceUID(serverConferenceId);

      // get all the objects on the server that were recent deleted on the
      // server,
      // and therefore, that the client should not use.
      List deleteList = serverObjects.getDeleteList(true, false);

      // Order of tasks is to remove everything that was on the delete list.
      // Throw away those objects.
      Iterator iter = deleteList.iterator();
      // Each node is detached from its parent before delete() is called. A node on the delete list
      // is therefore expected to have a parent.
      while (iter.hasNext())
      {
        WBNode node = (WBNode) iter.next();
        WBNode nodeParent = node.getParent();
        nodeParent.remove(node);
        node.delete(); // TODO - make sure
        // that this code exists in other places where an object is deleted
      }

      // create a collections of all the screens and tools that is viewed by the
      // server
      DataModelData clientObjects = new DataModelData(context, true, true,
        serverObjects, clientId.shortValue());
      Collection clientServedScreens = clientObjects.getScreenCollection();
      Collection clientServedTools = clientObjects.getToolCollection();
      Collection clientProxySet = clientObjects.getProxyCollection();

      // TODO - if the client has restarted and is rejoining, the server still
      // thinks the images were sent
      // previously for this client.
      context.getDataExporter().addParticipant(istr.getOriginatorId(),
        clientServedScreens, clientServedTools, clientProxySet);
      // This must come straight after the model, matching emitViewedScreens on the sending side.
      context.getDataExporter().receiveViewedScreens(istr);

      // now get the media data and initialize the exporter
      HashMap serverMedia = context.getMediaCache().readDefinedMedia(istr);
      // Media definitions are registered under the server's participant entry. The data object
      // fetched next is what isMediaSent is checked against.
      context.getDataExporter().initializeMedia(serverMedia,
        ClientIdentification.SERVER_ID);
      ParticipantData data = context.getDataExporter().getParticipantData(
        ClientIdentification.SERVER_ID);

      // now get the groups and set controller appropriately
      context.getGroupManager().streamToGroups(istr);

      // now get the object uid of the screen we are supposed to jump to.
      Long targetUID = ObjectUID.objectUIDFromStream(istr);

      // TODO - request all the media for things out there.
      iter = serverObjects.toolEntryIterator();
      // Images whose media is present locally but not marked as sent for the server get a request
      // addressed to the server.
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry) iter.next();
        ObjectIDs uid = (ObjectIDs) entry.getKey();
        if (uid != null)
        {
          WBNode wbObject = (WBNode) context.getObjectManager()
            .getObjectFromMap(new Long(uid.getUID()));
          if (wbObject instanceof ImageToolModel)
          {
            ImageToolModel imageTool = (ImageToolModel) wbObject;
            WBImage image = imageTool.getImage();
            if (image != null && image.getMediaData() != null
              && image.getMediaData().getMedia() != null
              && !data.isMediaSent(image.getMediaData().getMediaID()))
            {
              imageTool.addMediaRequest(ClientIdentification.SERVER_ID);
            }
          }
        }
      }

      // start processing the same way as if we had received the
      // MediaRequestCodec
      if (data != null)
      {
        // Processes the queued requests immediately instead of waiting for a media request to
        // arrive.
        data.getDataCodec().doWork();
      }

      // A controller exists only on clients. The client moves into the null group before
      // navigating.
      if (context.getController() != null)
      {
        // swap into group 0
        context.getController().changeGroup(context.getIDProcessor().getMyId(),
          ACLEntry.NULL_GROUP, ACLEntry.NULL_GROUP);
        context.getGroupManager().getGroupInfo();
      }

      // at this point, we navigate to a screen that we have just completed
      context.gotoScreen(targetUID, false);

      // if I'm not the server, go to the indicated screen
      if (context.getController() != null)
      {
        // The viewer is removed first. If the target is already the current screen, the
        // viewed-screen entry is added back explicitly.
        context.getDataExporter().getViewedScreens().removeViewer(clientId);
        ControllerPaneInterface controller = context.getController();
        if (targetUID != null)
        {
          Long currentScreen = controller.getScreen().getObjectID();
          controller.gotoUIScreen(targetUID, false);
          if (currentScreen != null && currentScreen.equals(targetUID))
            context.getDataExporter().addViewedScreen(targetUID);
        }
      }

      // now ack the ServerSendsScreenSynch so that the server can release the
      // client
      context.getDataProcessor().sendDirective((byte) 4);

    }

    catch (IOException ioe)
    {
      Debug.exception(this, "streamToObject", ioe, true);
    }
    finally
    {
      // let external codecs modify objects
      context.getDataExporter().unblockCodecs();
    }

    return null;
  }

  /**
   * Get a String representation of the ServerSendsScreenSynch data in the
   * stream
   * 
   * @param istr
   *          WBInputStream to read from
   * @return String representation of the ServerSendsScreenSynch
   */
  public String streamToString(WBInputStream istr)
  {
    StringBuffer buf = new StringBuffer(super.streamToString(istr));

    try
    {
      // Reads only the leading fields and the trailing groups and target. Failures are logged and
      // appended so the dump always returns text.
      long serverConferenceId = WBUtils.readLong(istr,
        "serverSendsScreenSynch tests previous serverConferenceId");
      buf.append(", serverConferenceId=" + serverConferenceId);
      LinkedList serverServedScreensUID = DataUtilities
        .readObjectUIDs(istr);
      buf.append("\n serverScreensUID "
        + DataUtilities.objectIDsToString(context, serverServedScreensUID));
      LinkedList serverServedToolsUID = DataUtilities.readObjectUIDs(istr);
      buf.append("\n serverToolsUID "
        + DataUtilities.objectIDsToString(context, serverServedToolsUID));
      context.getDataExporter().receiveViewedScreensString(istr, buf);

      buf.append(context.getGroupManager().streamToGroupString(istr));

      Long targetUID = ObjectUID.objectUIDFromStream(istr);
      buf.append("  sent to screen: " + WBUtils.uniqueIDAsHex(targetUID));

    }
    catch (Exception e)
    {
      Debug.exception(this, "streamToString", e, true);
      buf.append("\n  Exception: " + e.getMessage());
    }

    return buf.toString();
  }

}
