package com.dormelio.groupware.quiz.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LoadQuizCommand;
import com.dormelio.groupware.Module;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Encapsulates the behavior for a LoadQuiz Command. This command loads a quiz
 * from a file URI into the quiz module.
 */
public class LoadQuizCmd
    extends AbstractCommand
    implements LoadQuizCommand
{
    private String fileURI;

    public LoadQuizCmd(Module module)
    {
        super(module);
    }

    /** @see com.dormelio.engine.command.LoadQuizCommand#setFile(String) */
    public void setFile(String fileURI)
    {
        this.fileURI = fileURI;
    }

    protected void doexecute() throws CommandExecutionException
    {
        // Online and chair checks run before the file reference is examined, so their failures
        // take precedence.
        validateIsOnlineAndIsChair();

        // Null and empty references are both rejected as parameter errors.
        if (fileURI == null || fileURI.length() == 0)
        {
            throw new CommandParameterException("The file reference must be set");
        }

        // Get a URL from the uri.
        URL url = null;

        try
        {
            url = createUrl(fileURI);
        }
        catch (MalformedURLException mue)
        {
            // A malformed URI is reported as a parameter error, without the original exception
            // attached.
            throw new CommandParameterException("LoadQuizCmd :: Unable to "+
                "create a valid URL from the URI provided.");
        }

        // Hand the quiz file to the quiz bean to load.
        QuizBean bean = (QuizBean) module.getBean();
        // The bean is given the URL's string form, not the URL object.
        bean.loadRemotely(url.toExternalForm());
    }
}
