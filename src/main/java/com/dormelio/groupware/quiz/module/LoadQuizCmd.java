package com.dormelio.groupware.quiz.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LoadQuizCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class implements the load quiz for the current meeting
 */
public class LoadQuizCmd extends AbstractCommand implements LoadQuizCommand {
    /** The URL for the file to load */
    private String fileURL = null;
    private I18n i18n = I18n.create(this);
    private QuizModule module;

    /**
     * Constructs an LoadQuizCmd
     *
     * @param module the quiz module that is passed to the command
     */
    @Inject
    public LoadQuizCmd(QuizModule module) {
        this.module = module;
    }

    /**
     * Set the file to load. This must be an agenda:, http:, https: or ftp: URL.
     *
     * @param file The file URL string
     */
    public void setFile(String file) {
        fileURL = file;
    }

    /**
     * Execute the command. This method checks to see if current user is chair
     * and then tries to make sure that the URL is for a legal protocol and if
     * so uses the quiz bean to pull the file down.
     *
     * @throws CommandExecutionException If an error occurs while executing the
     * command.
     */
    protected void doexecute() throws CommandExecutionException {
        /*
         * Make sure we're online and are chair
         */
        validateIsOnlineAndIsChair();

        /*
         * Make sure file was specified
         */
        if ((fileURL == null) || (fileURL.length() == 0)) {
            // Null and empty are rejected here, before parsing, so they get their own "not set"
            // message rather than the invalid-URL one.
            throw new CommandParameterException("The file reference must be set",
                    i18n.getString(StringsProperties.LOADQUIZCMD_BADPARAMFILENOTSET));
        }

        /*
         * Check that the URL is well formed and uses an allowed protocol.
         */
        try {
            URL u = new URL(fileURL);
            // Lowercasing makes the protocol check case-insensitive, so "HTTP:" passes like
            // "http:".
            String proto = u.getProtocol().toLowerCase();
            // Only these four protocols pass; file:, jar: and any other protocol are rejected. A
            // protocol with no registered handler fails earlier, at the URL constructor.
            if (!proto.equals("agenda") && !proto.equals("http") && !proto.equals("ftp") && !proto.equals("https")) {
                // The catch below handles only MalformedURLException, so this exception leaves the
                // method as thrown.
                throw new CommandParameterException("Disallowed URL: " + fileURL,
                        i18n.getString(StringsProperties.LOADQUIZCMD_BADPARAMURLNOTSUPPORTED, new Object[]{fileURL}));
            }
        } catch (MalformedURLException ex) {
            throw new CommandParameterException("Invalid URL: " + fileURL,
                    i18n.getString(StringsProperties.LOADQUIZCMD_BADPARAMINVALIDURL, new Object[]{fileURL}));
        }

        /*
         * Everything should be okay, proceed with the load.
         */
        QuizBean bean = module.getQuizBean();
        // Reached only after all checks pass. The original string is passed on, not the parsed
        // URL.
        bean.loadRemotely(fileURL);
    }
}
