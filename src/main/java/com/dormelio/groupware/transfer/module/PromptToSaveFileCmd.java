package com.dormelio.groupware.transfer.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PromptToSaveFileCommand;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Command object for prompting clients to save a file from the transfer list.
 */
public class PromptToSaveFileCmd
    extends AbstractCommand implements PromptToSaveFileCommand
{
    private String fileName;
    private I18n i18n = I18n.create(this);

    private Provider<TransferBean> beanProvider;

    @Inject
    public void initTransferBeanProvider(Provider<TransferBean> bp)
    {
        beanProvider = bp;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Checks session state before parameters, so an offline or non-chair caller is rejected
     * whatever file name was set.
     */
    public void doexecute() throws CommandExecutionException
    {
        // Make sure we are online and are the chair
        validateIsOnlineAndIsChair();

        // Make sure the file is set 
        if (fileName == null)
            throw new CommandParameterException("File not specified",
                i18n.getString(StringsProperties.PROMPTTOSAVEFILECMD_BADPARAMFILENOTSET));

        // Locate the file by name in our bean 
        TransferBean bean = beanProvider.get();

        // The lookup is by file name; when no item has this name the command fails and names the
        // file in both messages.
        FileTransferItem item = bean.getFile(fileName);

        if (item == null)
            throw new CommandParameterException("File not found: " + fileName,
                i18n.getString(StringsProperties.PROMPTTOSAVEFILECMD_BADPARAMFILENOTFOUND, new Object[]{fileName}));

        // Execute operation
        bean.prompt(item.getUID());
    }
}
