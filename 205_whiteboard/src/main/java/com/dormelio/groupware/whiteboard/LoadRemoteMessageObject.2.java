package com.dormelio.groupware.whiteboard;

import java.io.Serializable;

/**
 *  A general purpose object for conveying whiteboard media load information
 *  between participants.
 *
 *
 */
public class LoadRemoteMessageObject
    implements Serializable
    {
    /**
     * The no-argument constructor leaves -1 in every numeric field and a null URL. The meaning of
     * an action value is left to sender and receiver.
     */
    private int action = -1;
    /**
     * Held as a short, so a client ID must fit in -32768 to 32767.
     */
    private short clientId = (short)-1;
    private int sequenceNumber = -1;
    private String url = null;


    /**
     *  Constructs an instance of this class.
     */
    public LoadRemoteMessageObject()
        {
        // Public no-argument constructor. Fields are filled in afterwards through the setters.
        super();
        }


    /**
     *  Constructs an instance of this class and initializes its fields.
     *
     *  @param url  The URL to load.
     *  @param clientId  The client ID that the load is being performed for.
     *  @param sequenceNumber  The current media replay sequence number for
     *      whom the load is intended.
     *  @param action  An arbitrary value indicating the action to perform on
     *      receipt of this object.
     */
    public LoadRemoteMessageObject(String url, short clientId,
                                   int sequenceNumber, int action)
        {
        // Nothing is validated: any values, including a null URL, are stored as given.
        setUrl(url);
        setClientId(clientId);
        setSequenceNumber(sequenceNumber);
        setAction(action);
        }


    /**
     *  Returns the action field value.
     *
     *  @return The action field.
     */
    public int getAction()
        {
        return action;
        }


    /**
     *  Returns the client ID field value.
     *
     *  @return The client ID field value.
     */
    public short getClientId()
        {
        return clientId;
        }


    /**
     *  Returns the sequence number field value.
     *
     *  @return The sequence number field value.
     */
    public int getSequenceNumber()
        {
        return sequenceNumber;
        }


    /**
     *  Returns the URL field value.
     *
     *  @return The URL field value.
     */
    public String getUrl()
        {
        return url;
        }


    /**
     *  Sets the value of the action field.
     *
     *  @param val  The value to set the field to.
     */
    public void setAction(int val)
        {
        action = val;
        }


    /**
     *  Sets the value of the client ID field.
     *
     *  @param val  The value to set the field to.
     */
    public void setClientId(short val)
        {
        clientId = val;
        }


    /**
     *  Sets the value of the sequence number field.
     *
     *  @param val  The value to set the field to.
     */
    public void setSequenceNumber(int val)
        {
        sequenceNumber = val;
        }


    /**
     *  Sets the value of the URL field.
     *
     *  @param val  The value to set the field to.
     */
    public void setUrl(String val)
        {
        url = val;
        }
    }
