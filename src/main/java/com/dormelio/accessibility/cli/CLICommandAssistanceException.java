package com.dormelio.accessibility.cli;

/**
 * Thrown to indicate that a command can proceed once additional details (that
 * presumably require some user help) are obtained.
 */
public class CLICommandAssistanceException
    extends CLICommandException
{
    /**
     * Stays null until setAssistanceMsg is called; neither constructor sets it.
     */
    private String assistanceMsg;

    /**
     * Create a CLICommandAssistanceException.
     */
    public CLICommandAssistanceException()
    {
        super();
    }

    /**
     * Create a CLICommandAssistanceException.
     */
    public CLICommandAssistanceException(String message)
    {
        super(message);
    }

    /** 
     * Sets a message that describes what type of help is required to complete
     * this command.
     * 
     * @param msg the assistance message
     */
    public void setAssistanceMsg(String msg)
    {
        // Set after construction, so the exception can be built first and given its help text
        // later.
        assistanceMsg = msg;
    }

    /** 
     * Returns a message that describes what type of help is required to
     * complete this command.
     * 
     * @return the assistance message
     */
    public String getAssistanceMsg()
    {
        return assistanceMsg;
    }
}
