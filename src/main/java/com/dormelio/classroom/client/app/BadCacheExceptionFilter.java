/*
 * Recognizes exceptions that point to a damaged local copy of the application's jars and shows the
 * user a dialog about them. Class loading or class format failures qualify when their message
 * names one of the listed package prefixes, and security exceptions qualify when their message has
 * a known signature-verification text. checkException decides whether a throwable qualifies, and
 * processException reports it through the superclass and queues the dialog on the Swing runner.
 * The dialog lets the user open an information page, shut the application down or ignore the
 * problem, and a debug flag can inject a test exception to exercise this path.
 */
package com.dormelio.classroom.client.app;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.BrowserUtil;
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

/*
 * Detects errors typical of a stale Java Web Start cache: class loading and jar
 * signature failures in the application's own packages. Such exceptions are
 * reported, and the user is shown a dialog offering more information, quitting
 * the application or ignoring the problem.
 */
public class BadCacheExceptionFilter extends ExTRASupport.ExceptionFilter
{
  /**
   * Substrings matched against SecurityException messages; a match anywhere in the message is
   * enough.
   */
  private static final String[] SECURITY_MSGS = new String[] {
    "SHA1 digest error",
    "signer information does not match signer information of other classes in the same package",
    "no manifiest section for signature file entry",
    "cannot verify signature block file",
  };

  /**
   * Package prefixes in path form. checkCachedPackage also tries the dotted form, so
   * "com/dormelio/" matches "com.dormelio." as well.
   */
  private static final String[] CACHED_PACKAGES = new String[] {
    "com/dormelio/",
    "com/sun/jimi/",
    "com/google/inject/",
    "org/jdom/",
    "com/lowagie/",
  };

  private static final I18n i18n = I18n.create(BadCacheExceptionFilter.class);

  /**
   * Shutdown target for the quit button. appName and infoURL are read each time a dialog is built,
   * so a later setInfoURL affects every dialog built after it.
   */
  private Application application = null;
  private String appName = null;
  private String infoURL = null;


  private static class TestException extends RuntimeException
  {
  }

  /**
   * Whenever the debug flag changes to enabled, a separate thread logs a TestException and then
   * turns the flag off again, so each enabling produces one test report. The change back to
   * disabled also reaches the listener, which then does nothing.
   */
  static
  {
    // Test handling the exception filter delayed scheduling
    final DebugFlag cacheFlag = DebugFlag.get("ExTRA.JWSCacheTest");
    class DebugChangeListener implements PropertyChangeListener
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        if (!cacheFlag.isEnabled())
          return;

        final Throwable t = new TestException();
        Thread reporter = new Thread("JWSCacheException Test Thread")
        {
          public void run()
          {
            LogSupport.exception(this, "propertyChange", t, false);
            cacheFlag.setEnabled(false);
          }
        };
        reporter.start();
      }
    }
    cacheFlag.addPropertyChangeListener("debugEnabled",
      new DebugChangeListener());
  }

  public BadCacheExceptionFilter(Application application, String appName)
  {
    this.application = application;
    this.appName = appName;
  }

  public void setInfoURL(String url)
  {
    this.infoURL = url;
  }

  public String getInfoURL()
  {
    return infoURL;
  }

  @Override
  public boolean checkException(Throwable t)
  {
    String msg = t.getMessage();

    // The three class loading errors are all judged by checkCachedPackage on their message, so a
    // class name outside the listed prefixes does not qualify. A SecurityException with a null
    // message never qualifies.
    if (t instanceof NoClassDefFoundError) {
      if (checkCachedPackage(msg))
        return true;
    } else if (t instanceof ClassNotFoundException) {
      if (checkCachedPackage(msg))
        return true;
    } else if (t instanceof ClassFormatError) {
      if (checkCachedPackage(msg))
        return true;
    } else if (t instanceof SecurityException) {
      for (String secMsg : SECURITY_MSGS)
        if (msg != null && msg.indexOf(secMsg) >= 0)
          return true;
    } else if (t instanceof TestException) {
      return true;
    }
    return false;
  }

  /**
   * Checks each prefix in path form and then in dotted form. For the message "com.dormelio.x.Y",
   * "com/dormelio/" is not found but "com.dormelio." is, so the result is true. A null message
   * yields false.
   */
  private boolean checkCachedPackage(String s)
  {
    if (s == null)
      return false;
    for (String pkg : CACHED_PACKAGES) {
      if (s.indexOf(pkg) >= 0)
        return true;
      pkg = pkg.replace('/', '.');
      if (s.indexOf(pkg) >= 0)
        return true;
    }
    return false;
  }

  @Override
  public void processException(String where, Throwable t, String msg)
  {
    // The exception is reported on the calling thread first and the dialog is only queued, so this
    // method returns without waiting for the user.
    super.reportException(where, t, msg);

    Runnable r = new Runnable()
    {
      public void run()
      {
        Window win = null;
        ReportDialog dlg = new ReportDialog(win, BadCacheExceptionFilter.this.infoURL);
        dlg.pack();
        dlg.show();
      }
    };
    SwingRunnerSupport.invokeLater(r);
  }

  private class ReportDialog extends EasyDialog
  {
    private JButton quitBtn = makeButton(i18n
      .getString(StringsProperties.BADCACHE_QUITBTN));
    private JButton ignoreBtn = makeButton(i18n
      .getString(StringsProperties.BADCACHE_IGNOREBTN));
    private JButton infoBtn = new JButton();

    private JPanel content = new JPanel(new BorderLayout(16, 16));
    private JLabel icon = new JLabel();

    private MultilineLabel contentText = new MultilineLabel();

    /**
     * A null or empty url falls back to the localized default information address. A null
     * application name falls back to the localized default name, which is also used in the message
     * and in both tooltips.
     */
    ReportDialog(Component parent, String url)
    {
      super(parent, i18n.getString(StringsProperties.BADCACHE_DIALOGTITLE));
      final String infoURL;

      if (url != null && url.length() > 0) {
        infoURL = url;
      } else {
        infoURL = i18n.getString(StringsProperties.BADCACHE_MOREINFOURL);
      }

      String name = appName;
      if (name == null) {
        name = i18n.getString(StringsProperties.BADCACHE_DFTAPPNAME);
      }
      String msgText = i18n.getString(StringsProperties.BADCACHE_CONTENTMSG, name);
      contentText.setText(msgText);

      icon.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
      icon.setVerticalAlignment(SwingConstants.TOP);

      content.add(contentText, BorderLayout.CENTER);
      content.add(icon, BorderLayout.WEST);

      ActionListener infoHandler = new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          try {
            BrowserUtil.gotoURL(infoURL);
          } catch (Throwable t) {
            LogSupport.message(this, "actionPerformed", "Failed to open URL " + infoURL + ": " + Debug.getStackTrace(t));
          }
        }
      };
      infoBtn.addActionListener(infoHandler);
      infoBtn.setText(i18n.getString(StringsProperties.BADCACHE_MOREINFOBTN));
      infoBtn.setToolTipText(i18n.getString(StringsProperties.BADCACHE_MOREINFOTIP));

      ActionListener quitHandler = new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          try {
            // Any failure during shutdown is caught and logged, so it does not escape the button
            // handler.
            application.doShutdown();
          } catch (Throwable t) {
            LogSupport.message(this, "actionPerformed", "Failed to open URL " + infoURL + ": " + Debug.getStackTrace(t));
          }
        }
      };
      quitBtn.addActionListener(quitHandler);
      quitBtn.setToolTipText(i18n.getString(StringsProperties.BADCACHE_QUITTIP, name));

      ignoreBtn.setToolTipText(i18n.getString(StringsProperties.BADCACHE_IGNORETIP, name));

      setContent(content);
      addActionButton(ignoreBtn, true);
      addAlternateActionButton(quitBtn);
      addPassiveComponent(infoBtn);
    }
  }
}
