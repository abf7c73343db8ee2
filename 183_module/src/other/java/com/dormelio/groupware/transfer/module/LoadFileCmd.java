package com.dormelio.groupware.transfer.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LoadFileCommand;
import com.dormelio.groupware.Module;

import java.net.URL;
import java.util.HashMap;

/**
 * TransferModule command to load a URL.
 *
 */
public class LoadFileCmd extends AbstractCommand implements LoadFileCommand {
    /**
     * The url to be loaded
     */
    private String uri = null;

    /**
     * Should we prompt the users in the conference to view the file? (default=true)
     */
    private boolean prompt = true;

    /**
     * implementation constructor
     */
    public LoadFileCmd(Module mod) {
        super(mod);
    }

    /**
     * Set the url to be loaded into the transfer module. This should be a fully qualified URI such as
     * <code>file://this_file.png</code>.
     *
     * @param fileURI cannot be null or a zero length string, must be convertable to a valid URL.
     */
    public void setFile(String fileURI) {
        uri = fileURI;
    }

    /**
     * Prompt the participants in the meeting to view the loaded file. Default will be "true"
     *
     * @param prompt true - prompt the participants to view the file, false - only load the file and do not prompt
     */
    public void setPromptParticipants(boolean prompt) {
        this.prompt = prompt;
    }

    protected void doexecute() throws CommandExecutionException {
        // The online and chair check runs before the uri is examined, so that check decides the
        // outcome first whenever it throws.
        validateIsOnlineAndIsChair();

        //if we do not get a valid uri then how will we know what to send out to the clients?

        URL url = null;
        // A null or zero-length uri is rejected here, so createUrl only ever receives a non-empty
        // string.
        if ((uri == null) ||
                (uri != null && uri.length() < 1)
                ) {
            throw new CommandParameterException("uri parameter must be set to a String of length greater than 0");
        }

        try {
            // Any exception from createUrl becomes a parameter error that quotes the string; the
            // original cause is not attached.
            url = createUrl(uri);
        } catch (Exception e) {
            throw new CommandParameterException("unable to create a valid URL from the following String: " + uri);
        }

        //setup the options
        HashMap options = new HashMap();
        // The "query" option carries the text "true" or "false", not a Boolean.
        options.put("query", (prompt) ? "true" : "false");

        //add the URL to the transfer module
        TransferBean bean = (TransferBean) module.getBean();
        bean.addUrl(url, options);
    }
}
