package com.dormelio.groupware.transfer.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LoadFileCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Command implementation that loads a URL into the file transfer module.
 */
public class LoadFileCmd extends AbstractCommand implements LoadFileCommand
{
	private String fileURL = null;
	/**
	 * Participants are prompted unless setPromptParticipants(false) was called.
	 */
	private boolean prompt = true;
	private I18n i18n = I18n.create(this);
	private Provider<TransferBean> beanProvider;

	/**
	 * The bean is fetched from the provider on each execution, not at injection time.
	 */
	@Inject
	public void initChatBeanProvider(Provider<TransferBean> bp)
	{
		beanProvider = bp;
	}

	/**
	 * Sets the file to be loaded.
	 *
	 * @param fileURL that file's URL.
	 */
	@Override
	public void setFile(String fileURL)
	{
		this.fileURL = fileURL;
	}

	/**
	 * Sets whether to prompt the participants.
	 * 
	 * @param prompt The prompt to set.
	 * @see #prompt
	 */
	@Override
	public void setPromptParticipants(boolean prompt)
	{
		this.prompt = prompt;
	}

	/**
	 * Performs the actual work of this command.
	 * 
	 * @throws CommandExecutionException if there is a problem getting anything done
	 */
	@Override
	protected void doexecute() throws CommandExecutionException
	{
		// Runs before the parameter checks, so a failure here is reported even when the file is
		// also missing or malformed.
		validateIsOnlineAndIsChair();

		// Null and the empty string are both treated as "not set".
		if (fileURL == null || fileURL.length() < 1)
		{
			throw new CommandParameterException("File parameter must be set", i18n
					.getString(StringsProperties.LOADFILECMD_BADPARAMFILENOTSET));
		}

		// Validate the URL

		try
		{
			URL u = new URL(fileURL);
			// Lowercased so the scheme check does not depend on how the caller wrote it.
			String proto = u.getProtocol().toLowerCase();

			// Only these four schemes reach the bean; any other parsable URL, for example a file
			// URL, is rejected as disallowed.
			if (proto.equals("agenda") || proto.equals("http") || proto.equals("ftp")
					|| proto.equals("https"))
			{
				beanProvider.get().addURL(u, prompt);
			}
			else
			{
				throw new CommandParameterException("Disallowed URL: " + fileURL, i18n.getString(
						StringsProperties.LOADFILECMD_BADPARAMURLNOTSUPPORTED, new Object[]
						{ fileURL }));
			}
		}
		catch (MalformedURLException ex)
		{
			throw new CommandParameterException("Invalid URL: " + fileURL, i18n.getString(
					StringsProperties.LOADFILECMD_BADPARAMINVALIDURL, new Object[] { fileURL }));
		}
	}
}
