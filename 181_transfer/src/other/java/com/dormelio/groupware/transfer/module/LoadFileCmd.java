/*
 * A command that passes a file URL to the module's TransferBean after checking that the caller is
 * online and chairing, that a URL was set, that it parses, and that it uses one of four allowed
 * protocols. setFile and setPromptParticipants must be called before execution; the prompt flag
 * defaults to true and is handed on to addURL unchanged.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LoadFileCommand;
import com.dormelio.groupware.Module;

import java.net.MalformedURLException;
import java.net.URL;

public class LoadFileCmd extends AbstractCommand implements LoadFileCommand
    {
    private String fileURL      = null;
    private boolean prompt      = true;
    
    public LoadFileCmd(Module mod)
        {
        super(mod);
        }

    public void setFile(String fileURL)
        {
        this.fileURL = fileURL;
        }
    
    public void setPromptParticipants(boolean prompt)
        {
        this.prompt = prompt;
        }

    protected void doexecute() throws CommandExecutionException
        {
        validateIsOnlineAndIsChair();
    
        // An empty string is rejected the same way as null.
        if (fileURL == null || fileURL.length() < 1)
            throw new CommandParameterException("File parameter must be set");
    
        try
            {
            URL u = new URL(fileURL);
            String proto = u.getProtocol().toLowerCase();
        
            if ( !(proto.equals("agenda") || proto.equals("http")
                   || proto.equals("ftp") || proto.equals("https")) )
                throw new CommandParameterException("Disallowed URL: " +
                    fileURL);
            
            TransferBean bean = (TransferBean)module.getBean();
            bean.addURL(u, prompt);
            }
        catch (MalformedURLException ex)
            {
            // A parse failure is reported as a parameter error that includes the rejected text.
            throw new CommandParameterException("Invalid URL: " + fileURL);
            }
        }
    }
