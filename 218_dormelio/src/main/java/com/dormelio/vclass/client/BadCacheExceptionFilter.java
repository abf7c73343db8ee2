package com.dormelio.vclass.client;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.browser.BrowserUtil;
import com.dormelio.util.log.ExTRASupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * This class is intended to filter a subset of problems that can arise from a
 * corrupted Java Web Start JNLP cache, which usually must be cured by
 * deleting the cache.
 * <p>
 * In order to handle these errors, the filter does the following things:
 * <ul>
 * <li>Provides a registry of security message contents to compare against the
 *     exception contents.
 * <li>Provides a method to validate exceptions against the filter to
 *     determine whether the problem is apparently caused by the JWS cache.
 * <li>Holds a URL to provide additional information about the JWS cache to
 *     the users to aide them in their resolution efforts.
 * <li>When processing such an exception, it reports the exception and
 *     displays an interface to the user that informs them of the situation
 *     and gives them the option to view additional information.
 * </ul>
 */
public class BadCacheExceptionFilter extends ExTRASupport.ExceptionFilter
{
	/**
	 * List of security exception types we check against, if the cache is bad,
	 * these things crop up a lot.
	 */
	private static final String[] SECURITY_MSGS = {
			"SHA1 digest error",
			"signer information does not match signer information of other " +
					"classes in the same package",
			"no manifiest section for signature file entry",
			"cannot verify signature block file",
			};

	/**
	 * List of package names we always check against when getting a
	 * ClassNotFoundException (and friends).
	 */
	private static final String[] CACHED_PACKAGES = {
			"com/dormelio/",
			"com/sun/jimi/",
			"com/goggle/inject/",
			"org/jdom/",
			"com/lowagie/",
			};

	private static final I18n i18n = I18n.create(BadCacheExceptionFilter.class);

	private VClass vclass = null;
	private String appName = null;
	private String infoURL = null;

	/**
	 * Prepare the debugging trigger used to test the handling of this feature.
	 */
	static
	{
		// The debug flag serves as a manual trigger. Turning it on reports a TestException, which
		// checkException always accepts, so the dialog can be tested without a broken cache.
		final DebugFlag cacheFlag =
				DebugFlag.get("ExTRA.JWSCacheTest");

		class DebugChangeListener implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				if (!cacheFlag.isEnabled()) return;

				final Throwable t = new TestException();

				// The report runs on its own thread, not on the one that changed the flag.
				Thread reporter = new Thread("JWSCacheException Test Thread")
				{
					public void run()
					{
						LogSupport.exception(this, "propertyChange", t, false);

						// Clearing the flag re-enters propertyChange, which returns at the
						// isEnabled check. It also lets the flag be turned on again for another
						// test.
						cacheFlag.setEnabled(false);
					}
				};

				reporter.start();
			}
		}

		cacheFlag.addPropertyChangeListener(
				"debugEnabled", new DebugChangeListener());
	}

	/**
	 * If app is null, the dialog has no parent window. If name is null, a localized default name
	 * is used.
	 */
	public BadCacheExceptionFilter(VClass app, String name)
	{
		this.vclass = app;
		appName = name;
	}

	/**
	 * Set the URL where the client should get information about the
	 * bad cache situation.
	 *
	 * @param url the new info URL
	 */
	public void setInfoURL(String url)
	{
		infoURL = url;
	}

	/**
	 * Return the currently configured info URL (null, if none has been set).
	 *
	 * @return the current info URL
	 */
	public String getInfoURL()
	{
		return infoURL;
	}

	/**
	 * This method tests for the type of exception encountered and checks the
	 * error message to determine if this is a bad cache caused exception. The
	 * exception types we check for are:
	 * <ul>
	 * <li>NoClassDefFoundError
	 * <li>ClassNotFoundException (and derivatives)
	 * <li>ClassFormatError
	 * <li>SecurityException
	 * </ul>
	 * For each of these, we look to see if the error message looks like a
	 * bad cache problem.
	 *
	 * @param t   the exception encountered by the program
	 * @return    whether the exception is potentially from a bad JWS cache.
	 */
	public boolean checkException(Throwable t)
	{
		// msg may be null. The class-loading and security branches then report false.
		String msg = t.getMessage();

		// The three class-loading errors are judged only by whether the message names one of the
		// CACHED_PACKAGES. Subclasses match too, since instanceof is used.
		if (t instanceof NoClassDefFoundError)
		{
			if (checkCachedPackage(msg)) return true;
		}
		else if (t instanceof ClassNotFoundException)
		{
			if (checkCachedPackage(msg)) return true;
		}
		else if (t instanceof ClassFormatError)
		{
			if (checkCachedPackage(msg)) return true;
		}
		else if (t instanceof SecurityException)
		{
			if (msg == null) return false;

			// Plain case-sensitive substring match anywhere in the message.
			for(String secMsg : SECURITY_MSGS)
			{
				if (msg.indexOf(secMsg) >= 0)
				{
					return true;
				}
			}
		}
		else if (t instanceof TestException)
		{
			return true;
		}

		return false;
	}

	/**
	 * This method checks the input message against the list of known cached
	 * packages.
	 *
	 * @param s the error message to check, presumably provdied from an
	 *          NoClassDefFoundError or ClassNotFoundException exception.
	 * @return  true, if the input string matches one of the known packages.
	 */
	private boolean checkCachedPackage(String s)
	{
		if (s == null) return false;

		for(String pkg : CACHED_PACKAGES)
		{
			if (s.indexOf(pkg) >= 0) return true;

			// Also checks the dotted form, e.g. "org/jdom/" and "org.jdom.". Reassigning pkg
			// changes only the loop variable, not the array.
			pkg = pkg.replace('/', '.');

			if (s.indexOf(pkg) >= 0) return true;
		}
		return false;
	}

	/**
	 * Override parent behavior to implement special handling for reporting this
	 * exception. It uses the super class method to report the exception and
	 * then publishes a message dialog that lets the user know the program is
	 * failing due to corrupt cache.
	 *
	 * @param where the location of the exception
	 * @param t     the exception that occurred
	 * @param msg   the message passed along with the exception
	 */
	public void processException(final String where, Throwable t, String msg)
	{
		// Logs first. The dialog is only queued, so this method returns without waiting for the
		// user.
		super.reportException(where, t, msg);

		Runnable r = new Runnable()
		{
			public void run()
			{
				Window win = null;
				if (vclass != null)
				{
					win = vclass.getMainWindow();
				}

				// infoURL is read when the runnable runs, so a URL set after the report but before
				// display is used.
				ReportDialog dlg = new ReportDialog(win, infoURL);
				dlg.pack();
				dlg.show();
			}
		};

		SwingRunnerSupport.invokeLater(r);
	}

	/**
	 * Dialog that tells the user about a suspected bad cache and offers to
	 * quit, ignore the problem or show more information.
	 */
	private class ReportDialog extends EasyDialog
	{
		private JButton quitBtn = makeButton(
				i18n.getString(StringsProperties.BADCACHE_QUITBTN));
		private JButton ignoreBtn = makeButton(
				i18n.getString(StringsProperties.BADCACHE_IGNOREBTN));
		private JButton infoBtn = new JButton();
		private JPanel content = new JPanel(new BorderLayout(16, 16));
		private JLabel icon = new JLabel();
		private MultilineLabel contentText = new MultilineLabel();

		ReportDialog(Component parent, String url)
		{
			super(parent, i18n.getString(StringsProperties.BADCACHE_DIALOGTITLE));

			final String infoURL;
			// A null or empty URL falls back to the localized default.
			if ((url == null) || (url.length() <= 0))
			{
				infoURL = i18n.getString(StringsProperties.BADCACHE_MOREINFOURL);
			}
			else
			{
				infoURL = url;
			}

			String name = appName;
			if (name == null)
			{
				name = i18n.getString(StringsProperties.BADCACHE_DFTAPPNAME);
			}

			String msgText = i18n.getString(
					StringsProperties.BADCACHE_CONTENTMSG, name);

			contentText.setText(msgText);
			icon.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
			icon.setVerticalAlignment(SwingConstants.TOP);

			content.add(contentText, BorderLayout.CENTER);
			content.add(icon, BorderLayout.WEST);

			ActionListener infoHandler = new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Any Throwable from the browser launch is logged, not thrown out of the
					// button handler.
					try
					{
						BrowserUtil.gotoURL(infoURL);
					}
					catch (Throwable t)
					{
						LogSupport.message(this, "actionPerformed",
								"Failed to open URL "+infoURL+": "+
								Debug.getStackTrace(t));
					}
				}
			};

			infoBtn.addActionListener(infoHandler);
			infoBtn.setText(
					i18n.getString(StringsProperties.BADCACHE_MOREINFOBTN));
			infoBtn.setToolTipText(
					i18n.getString(StringsProperties.BADCACHE_MOREINFOTIP));

			ActionListener quitHandler = new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					try
					{
						// Any failure to quit is logged, not thrown out of the button handler.
						vclass.doQuit();
					}
					catch (Throwable t)
					{
						LogSupport.message(this, "actionPerformed",
								"Failed to quit: "+
								Debug.getStackTrace(t));
					}
				}
			};

			quitBtn.addActionListener(quitHandler);
			quitBtn.setToolTipText(
					i18n.getString(StringsProperties.BADCACHE_QUITTIP, name));
			ignoreBtn.setToolTipText(
					i18n.getString(StringsProperties.BADCACHE_IGNORETIP, name));

			setContent(content);
			addActionButton(ignoreBtn, true);
			addAlternateActionButton(quitBtn);
			addPassiveComponent(infoBtn);
		}
	}


	/**
	 * A locally defined exception class used to pass a test exception into
	 * the error reporting mechanism.
	 */
	private static class TestException extends RuntimeException
	{
	}
}
