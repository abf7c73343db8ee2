package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.LoadWhiteboardCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.whiteboard.LoadRemoteMessageObject;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.jinx.ChannelDataEvent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * @see com.dormelio.engine.command.LoadWhiteboardCommand
 * @see com.dormelio.groupware.whiteboard.module.AbstractWhiteboardCommand
 */
public class LoadWhiteboardCmd extends AbstractWhiteboardCommand implements
        LoadWhiteboardCommand
{
    protected String screenKey = null;

    protected boolean rootSearch = false;

    protected boolean searchChildren = false;

    private String action = null;

    private String uri = null;

    private HashMap actionMap = null;

    /**
     * Assigns a property specifying properties used in searching for a
     * screen model
     * 
     * @see com.dormelio.engine.command.LoadWhiteboardCommand
     * @param rootSearch
     */
    public void setSearchFromScreenGroup(boolean rootSearch)
    {
        this.rootSearch = rootSearch;
    }

    /**
     * Assigns a property specifying which screen key to use in searching for a
     * screen to work with a group of screen models.
     * 
     * @see com.dormelio.engine.command.LoadWhiteboardCommand
     * @param screenKey
     */
    public void setScreen(String screenKey)
    {
        this.screenKey = screenKey;

        // A key that is empty or only whitespace is stored as null, so the screen search treats it
        // as not given.
        if (this.screenKey.trim().length() < 1)
            this.screenKey = null;
    }

    /**
     * Assigns a property specifying properties used in searching for a
     * screenModel
     * 
     * @see com.dormelio.engine.command.LoadWhiteboardCommand
     * @param searchChildren
     */
    public void setSearchSubTopics(boolean searchChildren)
    {
        this.searchChildren = searchChildren;
    }

    /**
     * Assigns a property specifying which action the server should take when
     * loading the specified item. Valid actions are available through the
     * <code>getAvailableActions</code> command.
     * 
     * @see com.dormelio.engine.command.LoadWhiteboardCommand
     * @param action
     */
    public void setAction(String action)
    {
        this.action = action;
    }

    /**
     * Assigns a property specifying the URI of the file to be loaded.
     * 
     * @see com.dormelio.engine.command.LoadWhiteboardCommand
     * @param fileURI
     */
    public void setFile(String fileURI)
    {
        uri = fileURI;
    }

    public LoadWhiteboardCmd(Module mod)
    {
        super(mod);
        // Action names map to the codes sent in the load message. Keys must stay lowercase,
        // because doexecute lowercases the action before looking it up.
        actionMap = new HashMap();

        actionMap.put("before", new Integer(4));
        actionMap.put("after", new Integer(1));
        actionMap.put("replace", new Integer(16));
        actionMap.put("subtopic", new Integer(8));
    }

    public String[] getAvailableActions()
    {
        // Built from a HashMap key set, so the order of the returned names is not defined.
        return (String[]) actionMap.keySet().toArray(new String[0]);
    }

    public void doexecute() throws CommandExecutionException
    {

        // conference correctness checks
        validateIsOnline();
        WhiteboardBean bean = getWhiteboardBean();
        WhiteboardContext context = bean.getContext();
        // Chair rights are needed unless follow-instructor is off and the current screen is
        // private. Only then may a non-chair load into it.
        if (context.getController().isFollowInstructorSelected()
                || !getCurrentScreenModel().isPrivate()) validateIsChair();

        // begin executing the command
        if (!isValidActionParameter())
            throw new CommandParameterException("invalid action parameter");
        // Must run after the action check. isValidFindWhiteboardParameters calls
        // action.toLowerCase(), which a null action would fail, and the check above rejects null
        // because equalsIgnoreCase(null) is false.
        if (!isValidFindWhiteboardParameters(screenKey))
            throw new CommandParameterException(
                    "invalid parameters to find a whiteboard screen");

        URL url = null;

        // Only null and the empty string are rejected here; a blank string goes on to createUrl.
        if (uri == null || uri.length() < 1)
            throw new CommandParameterException(
                    "uri parameter must be set to a String of length greater than 0");
        else
        {
            try
            {
                url = createUrl(uri);
            }
            catch (MalformedURLException e)
            {
                throw new CommandParameterException(
                        "unable to create a valid URL from the following String: "
                                + uri);
            }
        }
        // The check above ignored case but the map lookup below does not, so this makes the action
        // match the lowercase keys.
        action = action.toLowerCase();

        // search for and grab target screen model

        ScreenModel scr = null;
        scr = findScreenModel(screenKey, rootSearch, searchChildren);

        if (scr == null)
            throw new CommandParameterException(
                    "unable to find the desired screen.");

        LoadRemoteMessageObject loadRemoteMsg = new LoadRemoteMessageObject();
        if (scr != null)
        {
            // The object ID packs a client id and a sequence number. The client id is numbered
            // locally, so it is translated to the conference numbering before sending. The
            // sequence is sent unchanged.
            Long oid = scr.getObjectID();

            ClientIdentification cid = context.getIDProcessor();
            short clientid = ObjectUID.decodeClientId(oid);
            int sequence = ObjectUID.decodeSequence(oid);

            short conferenceClientId = cid.localToConference(clientid);
            loadRemoteMsg.setClientId(conferenceClientId);
            loadRemoteMsg.setSequenceNumber(sequence);
        }
        loadRemoteMsg.setAction((Integer) actionMap.get(action));
        loadRemoteMsg.setUrl(url.toExternalForm());

        ChannelDataEvent cde = ChannelDataEvent.getInstance(bean,
                (short) 0, (byte) 0xa1);

        try
        {
            ObjectOutputStream objOutputStream = new ObjectOutputStream(cde
                    .write());
            objOutputStream.writeObject(loadRemoteMsg);
            // Closing flushes the serialized message into the event's buffer. It must happen
            // before fireChannelData sends the event.
            objOutputStream.close();
        }
        catch (IOException e)
        {
            throw new CommandExecutionException(
                    "caught an IOException while writing to ChannelDataEvent: "
                            + e.toString());
        }
        bean.fireChannelData(cde);

        // This is a substring test, so ".wbp" anywhere in the URI, not only as the extension, sets
        // the flag. This command only ever sets it to true.
        if (uri.indexOf(".wbp") > -1)
            context.getClientList().setProperty(
                    "whitebordProprietaryContent", Boolean.TRUE);
    }

    private boolean isValidActionParameter()
    {
        String[] actions = getAvailableActions();

        for (int i = 0; i < actions.length; i++)
        {
            if (actions[i].equalsIgnoreCase(action)) return true;
        }
        return false;
    }

    /**
     * A replace action needs no further search parameters; other actions
     * defer to the inherited check of the <code>screenKey</code> parameter.
     */
    public boolean isValidFindWhiteboardParameters(String screenKey)
    {
        // Relies on action being non-null; doexecute checks the action before calling this.
        Object actionAsObject = actionMap.get(action.toLowerCase());
        if (actionAsObject == null || !(actionAsObject instanceof Integer))
            return false;

        int desiredAction = ((Integer) actionAsObject).intValue();
        if (desiredAction == 16) return true;

        return super.isValidFindWhiteboardParameters(screenKey);
    }

}
