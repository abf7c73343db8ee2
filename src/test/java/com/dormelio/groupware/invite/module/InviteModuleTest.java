/*
 * Sets the server.password property to pw and saves BrowserLauncher's private static browser field
 * before each test, and restores both afterwards. start builds a ModuleSession, joins plain
 * clients first, then one member with the Chair and Invite modules. open fires the invite menu
 * action on the Swing thread and polls the open windows for the InviteDialog it shows. Tests read
 * the dialog's private text panes by reflection, click its buttons by their text, and check the
 * clipboard, the recorded mailto address, an error message or whether the menu item is published.
 */
package com.dormelio.groupware.invite.module;

import static com.dormelio.groupware.chair.module.ChairModuleTest.answer;
import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.browser.external.BrowserLauncher;
import com.dormelio.browser.external.ExternalBrowser;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Invitations, with the module loaded as the program loads it and the session's link and
 * password given by the server's stand-in (whose "server.password" setting the test sets).
 */
public class InviteModuleTest
{
    private ModuleSession session;
    /** The members who joined before the one with the modules. */
    private final List<OnlineClient> first = new CopyOnWriteArrayList<OnlineClient>();
    private Field browser;
    private Object installed;
    /** What the e-mail program was asked to open. */
    private final List<String> opened = new CopyOnWriteArrayList<String>();

    @Before
    public void password() throws Exception
    {
        System.setProperty("server.password", "pw");
        browser = BrowserLauncher.class.getDeclaredField("browser");
        browser.setAccessible(true);
        // The field is static, hence get(null); the saved value lets close() put back whatever
        // launcher was there.
        installed = browser.get(null);
    }

    @After
    public void close() throws Exception
    {
        // Any InviteDialog still open is disposed on the Swing thread, so a failed test leaves no
        // window for the next one.
        for (Window w : Window.getWindows())
        {
            if (w instanceof InviteDialog)
                SwingUtilities.invokeAndWait(w::dispose);
        }
        session.close();
        // The property and the launcher field are process-wide, so both are reset for later tests.
        System.clearProperty("server.password");
        browser.set(null, installed);
    }

    private void start(String me, String... before) throws Exception
    {
        session = new ModuleSession("lesson");
        // Clients named in before join without modules and are kept in first; the member with
        // modules joins after them.
        for (String name : before)
            first.add(session.join(name));
        session.joinWithModules(me, "Chair,Invite");
    }

    private ActionFeature invite()
    {
        return session.injector.getInstance(FeatureBroker.class)
            .getFeatureAs(ActionFeature.class, "/invite/inviteParticipantMenuItem");
    }

    /** Tools > Invite Participants... */
    private InviteDialog open() throws Exception
    {
        // The feature may exist before it is published, so both are polled. The action runs with
        // invokeLater, which leaves the test thread free to look for the dialog.
        waitFor("offered", () -> invite() != null && invite().isPublished());
        SwingUtilities.invokeLater(() -> invite().fireActionFeatureListeners());
        final AtomicReference<InviteDialog> d = new AtomicReference<InviteDialog>();
        // Each pass scans every window and keeps the last showing InviteDialog; a hidden or
        // disposed one is skipped.
        waitFor("dialog", () ->
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof InviteDialog && w.isShowing())
                    d.set((InviteDialog) w);
            }
            return d.get() != null;
        });
        return d.get();
    }

    /**
     * Depth-first search by exact button text; it returns null when no button matches, so press()
     * would then throw on the Swing thread.
     */
    private static AbstractButton button(Container c, String text)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container)
            {
                AbstractButton b = button((Container) child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** The dialog's message or link field. */
    private static JTextPane pane(InviteDialog d, String name) throws Exception
    {
        // The name must be a field that InviteDialog declares, or getDeclaredField throws
        // NoSuchFieldException.
        Field f = InviteDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return (JTextPane) f.get(d);
    }

    private static void press(final InviteDialog d, final String button) throws Exception
    {
        SwingUtilities.invokeLater(() -> button(d, button).doClick());
    }

    private String link()
    {
        return (String) session.client.getClientList().getProperty("guestLink");
    }

    private void recordMail() throws Exception
    {
        // The replacement launcher reports itself available and only records each URL, so no real
        // program opens.
        browser.set(null, new ExternalBrowser()
        {
            public boolean isAvailable()
            {
                return true;
            }

            public void launch(String url)
            {
                opened.add(url);
            }
        });
    }

    @Test
    public void theInvitationHoldsTheLinkAndPasswordAndIsCopied() throws Exception
    {
        start("alice");
        final InviteDialog d = open();
        assertTrue(link(), link().startsWith("jinx://") && link().endsWith(":" + session.server.getPort() + "/lesson"));
        assertEquals(link() + "\nPassword: pw", pane(d, "linkField").getText());

        press(d, "Copy");
        waitFor("closed", () -> !d.isShowing());
        // Copy places the same text plus a trailing newline on the system clipboard and closes the
        // dialog.
        assertEquals(link() + "\nPassword: pw\n",
            Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void eMailWritesTheInvitationIntoAMailtoLink() throws Exception
    {
        start("alice");
        recordMail();
        final InviteDialog d = open();
        final JTextPane message = pane(d, "messageField");
        // The message mixes &, ?, =, spaces, an accented letter and a line break. In the expected
        // address these become %26, %3F, %3D, %20, the UTF-8 bytes %C3%A9 and %0D%0A. The message,
        // link and password line are separated by %0D%0A%0D%0A.
        SwingUtilities.invokeAndWait(() -> message.setText("Q&A? x=1 \u00e9\nbye"));
        press(d, "E-mail");
        waitFor("mailed", () -> opened.size() == 1);
        assertEquals("mailto:?subject=Invitation%20to%20a%20Session&body=Q%26A%3F%20x%3D1%20%C3%A9%0D%0Abye"
            + "%0D%0A%0D%0A" + link() + "%0D%0A%0D%0APassword:%20pw", opened.get(0));
        waitFor("closed", () -> !d.isShowing());
    }

    @Test
    public void withoutAnEMailProgramTheDialogSaysSoAndStays() throws Exception
    {
        start("alice");
        // With the launcher field set to null, E-mail must show an error that names the
        // IOException, answered with OK. The dialog must stay open until Cancel is pressed.
        browser.set(null, null);
        final InviteDialog d = open();
        press(d, "E-mail");
        answer("Your e-mail program could not be opened: java.io.IOException: Unable to locate browser", "OK");
        assertTrue(d.isShowing());
        press(d, "Cancel");
        waitFor("closed", () -> !d.isShowing());
    }

    @Test
    public void onlyAModeratorIsOfferedInvitations() throws Exception
    {
        // bob joins first and holds the chair, and alice joins with the modules. Even once her
        // module knows the link and the password, her invite item must stay unpublished.
        start("alice", "bob");
        final InviteModule module = session.module(InviteModule.class);
        waitFor("link known", () -> module.isGuestLinkAvailable() && module.isSessionPasswordAvailable());
        assertFalse(invite() != null && invite().isPublished());

        // bob, the moderator, gives alice the role from his program
        waitFor("bob knows alice", () -> first.get(0).getClientList().get(session.client.getAddress()) != null);
        // The chair list is taken from bob's client list, so the change comes from his program;
        // alice's item must then appear.
        ChairProtocol.getChair(first.get(0).getClientList()).add(session.client.getAddress());
        waitFor("offered once a moderator", () -> invite() != null && invite().isPublished());
    }
}
