package com.dormelio.groupware.multimedia.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LoadMultimediaCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This command loads a multimedia URL into the multimedia module.
 */
public class LoadMultimediaCmd extends AbstractCommand implements LoadMultimediaCommand
{
    /** URL of the media to load. */
    private String fileURL = null;
    private final Provider<MultimediaBean> beanProvider;



    /**
     * Construct a new object.
     *
     * @param mod multimedia module for this command
     */
    @Inject
    public LoadMultimediaCmd(Provider<MultimediaBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }



    /**
     * Set the URL of the media to load.
     *
     * @param fileURL URL of the media to load
     */
    public void setFile(String fileURL)
    {
        this.fileURL = fileURL;
    }



    /**
     * Execute the command.
     *
     * @throws CommandExecutionException if an error occurs running command
     */
    protected void doexecute() throws CommandExecutionException
    {
        // check that client is online and chair
        validateIsOnlineAndIsChair();

        // A null or empty URL is rejected here. Any other value must parse as a URL and use one of
        // the allowed protocols.
        if (fileURL != null && fileURL.length() >= 1) {
            try {
                // An agenda URL gets past this line only if a handler for that protocol is
                // registered, because the URL constructor rejects unknown protocols.
                URL u = new URL(fileURL);
                String proto = u.getProtocol().toLowerCase();

                // Only agenda, http and https protocols are accepted.
                if (proto.equals("agenda") || proto.equals("http") || proto.equals("https")) {
                    MultimediaBean bean = beanProvider.get();

                    // The string is added exactly as given, not as the parsed URL.
                    bean.addURL(fileURL);
                } else {
                    throw new CommandParameterException("Disallowed URL: " + fileURL);
                }
            } catch (MalformedURLException ex) {
                throw new CommandParameterException("Invalid URL: " + fileURL);
            }
        } else
            throw new CommandParameterException("File parameter must be set");
    }
}
