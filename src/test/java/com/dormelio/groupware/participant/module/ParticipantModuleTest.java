/*
 * Drives the participant list module through a running conference. Each test builds a
 * ModuleSession, joins plain clients as other members and loads the Participant module for one
 * member, then acts on the module's bean, features and dialogs. It checks what the list shows,
 * what the other clients see, and what is saved or printed. Swing state is read and changed on the
 * event dispatch thread through onEdt or SwingUtilities, while asynchronous effects are polled
 * with waitFor, which retries for about ten seconds (200 tries, 50 ms apart). The session field is
 * shared by the helpers and closed after every test.
 */
package com.dormelio.groupware.participant.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.SetStatusCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.module.FeatureModularApp;
import com.dormelio.groupware.imps.ParticipantMotionAPI.ParticipantMotionEvent;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.groupware.imps.ParticipantMotionAPI.ParticipantMotionListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.gui.print.DocumentPrintable;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The participant list's jobs, with the module loaded as the program loads it and the other
 * members joined as plain clients of the server's stand-in.
 */
public class ParticipantModuleTest
{
    /**
     * Assigned by start or directly by a test; feature, close and the injector lookups all read
     * it, so each test must set it before using them.
     */
    private ModuleSession session;

    @After
    public void close()
    {
        // Hangs up the module member, unloads its modules, hangs up the plain clients and stops
        // the server, so the next test begins with a new conference and temporary home directory.
        session.close();
    }

    /**
     * Plain members join first, in the order given, so they are already in the conference when the
     * module member joins; the module's bean is returned cast to ParticipantInfoBean.
     */
    private ParticipantInfoBean start(String me, String... before) throws Exception
    {
        session = new ModuleSession("lesson");
        for (String name : before)
            session.join(name);
        // "Participant" is the module list, which the class path locator resolves under the
        // groupware package and its module subpackage.
        session.joinWithModules(me, "Participant");
        return (ParticipantInfoBean) session.module(ParticipantModule.class).getBean();
    }

    /**
     * Runs the callable on the event dispatch thread and waits; the AtomicReference carries the
     * result back to the calling thread. A checked exception from the callable is wrapped in a
     * RuntimeException, which invokeAndWait reports as an InvocationTargetException; it must not
     * be called from the dispatch thread itself, where invokeAndWait throws an Error.
     */
    private static <T> T onEdt(final Callable<T> c) throws Exception
    {
        final AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    result.set(c.call());
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        });
        // Null if the callable returned null.
        return result.get();
    }

    /** The rows of the list as they are shown. */
    private static List<String> shown(final ParticipantInfoBean bean) throws Exception
    {
        // Reads what the renderer would paint in column 0 of each row, which can differ from
        // getParticpantsAsText: alice is "alice (Participant)" there but "alice (me)" here.
        return onEdt(new Callable<List<String>>()
        {
            public List<String> call()
            {
                List<String> rows = new ArrayList<String>();
                for (int row = 0; row < bean.tUsers.getRowCount(); row++)
                {
                    Component c = bean.tUsers.prepareRenderer(bean.tUsers.getCellRenderer(row, 0), row, 0);
                    // The cast requires the column 0 renderer component to be a JLabel.
                    rows.add(((JLabel) c).getText());
                }
                return rows;
            }
        });
    }

    /**
     * Looks a feature up by its menu path in the member's FeatureBroker; tests poll it against
     * null until the module has registered that feature.
     */
    private <T extends com.dormelio.framework.feature.Feature> T feature(Class<T> type, String path)
    {
        return session.injector.getInstance(FeatureBroker.class).getFeatureAs(type, path);
    }

    @Test
    public void listShowsEachMemberWithRoleAndStatus() throws Exception
    {
        final ParticipantInfoBean bean = start("alice", "bob");
        // bob joined first and is expected as Moderator; the text form gives alice her role
        // instead of the "me" marker used on screen.
        waitFor("both listed, each with a role", () -> Arrays.asList("bob (Moderator)", "alice (Participant)")
            .equals(Arrays.asList(bean.getParticpantsAsText())));

        // The table fills asynchronously, so the rendered rows are polled before the final check
        // reads them once.
        waitFor("bob shown", () -> shownQuietly(bean).contains("bob (Moderator)"));
        assertTrue(shown(bean).contains("alice (me)"));
    }

    /**
     * Swallows any failure of shown and returns an empty list, so a waitFor condition simply stays
     * false and is retried rather than aborting the poll.
     */
    private static List<String> shownQuietly(ParticipantInfoBean bean)
    {
        try
        {
            return shown(bean);
        }
        catch (Exception ex)
        {
            return new ArrayList<String>();
        }
    }

    @Test
    public void awayIsShownToEveryoneAndBackAgain() throws Exception
    {
        // Built by hand instead of through start because bob's OnlineClient is needed both to
        // watch alice's property and to set his own.
        session = new ModuleSession("lesson");
        final OnlineClient bob = session.join("bob");
        session.joinWithModules("alice", "Participant");
        final ParticipantInfoBean bean = (ParticipantInfoBean) session.module(ParticipantModule.class).getBean();
        waitFor("both listed", () -> bean.getParticpantsAsText().length == 2);

        // alice steps away from the Tools menu, as the main window places it
        waitFor("away offered", () -> feature(BooleanFeature.class, "/participant/menu/sessionAction/1") != null);
        final BooleanFeature away = feature(BooleanFeature.class, "/participant/menu/sessionAction/1");
        // The value is requested on the dispatch thread, as a menu click would request it.
        SwingUtilities.invokeAndWait(() -> away.requestValue(Boolean.TRUE));
        // With the default false, the wait goes on while bob's client has no value yet for alice's
        // property.
        waitFor("bob sees alice away", () -> bob.getClientList().get("alice")
            .getProperty("participant.steppedAway", false));
        waitFor("alice shown away", () -> shownQuietly(bean).contains("alice (away, me)"));

        // bob steps away in his program; alice's list shows it
        bob.getClientList().getMyClient().setProperty("participant.steppedAway", true);
        // bob's change travels through the server to alice's client, and his row then shows both
        // the away marker and his role.
        waitFor("bob shown away", () -> shownQuietly(bean).contains("bob (away, Moderator)"));
        // the main window's people list reads it from the session's away annotation, and the
        // framework's modules (the audio setup wizard) find the module's away API
        final CRSession crs = session.injector.getInstance(CRSession.class);
        // An away member's annotation is expected to hold 1.
        waitFor("bob's away annotation", () -> Integer.valueOf(1).equals(
            crs.getAnnotationValue(bob.getAddress(), "AwayAnnotation")));
        // At least one of the SteppedAwayAPI implementations found through Imps must report away.
        assertTrue(session.injector.getInstance(Imps.class).findAll(SteppedAwayAPI.class).stream()
            .anyMatch(SteppedAwayAPI::isSteppedAway));

        SwingUtilities.invokeAndWait(() -> away.requestValue(Boolean.FALSE));
        // The default is true here, the inverse of the earlier wait, so a missing property does
        // not count as being back.
        waitFor("alice back", () -> !bob.getClientList().get("alice")
            .getProperty("participant.steppedAway", true));
    }

    @Test
    public void theHideArgumentReachesTheModuleAndHidesTheList() throws Exception
    {
        session = new ModuleSession("lesson");
        // "-hideParticipants" becomes the key hideParticipants with an empty value list in
        // ApplicationProperties, through the argument loop in joinWithModules.
        session.joinWithModules("alice", "Participant", "-hideParticipants");
        final ParticipantModule module = session.module(ParticipantModule.class);
        // The module is polled until it has a bean before its visibility and the argument's read
        // state are checked.
        waitFor("the module installed", () -> module.getBean() != null);
        assertFalse("list hidden", module.isVisible());
        // A key absent from getUnreadKeys shows that the module looked the argument up.
        assertFalse("argument read", session.injector.getInstance(com.dormelio.util.ApplicationProperties.class)
            .getUnreadKeys().contains("hideParticipants"));
    }

    @Test
    public void statusCommandSetsAwayAndNeedsASession() throws Exception
    {
        session = new ModuleSession("lesson");
        final OnlineClient bob = session.join("bob");
        session.joinWithModules("alice", "Participant");
        waitFor("alice listed", () -> bob.getClientList().get("alice") != null);
        // the module sets the property only once the server has given alice's client its default
        waitFor("alice's away property", () -> session.client.getClientList().getMyClient() != null
            && session.client.getClientList().getMyClient().getProperty("participant.steppedAway") != null);

        // The command comes from the engine singleton, not the session's injector, and acts for
        // the member online there, which bob then sees as alice.
        SetStatusCommand cmd = (SetStatusCommand) ConferencingEngine.getInstance().newCommand(SetStatusCommand.class);
        cmd.setAvailable(false);
        cmd.execute();
        waitFor("bob sees alice away", () -> bob.getClientList().get("alice")
            .getProperty("participant.steppedAway", false));

        // After hangup a fresh command must throw CommandNotOnlineException; fail raises an
        // AssertionError, which the catch below does not swallow.
        session.client.hangup();
        cmd = (SetStatusCommand) ConferencingEngine.getInstance().newCommand(SetStatusCommand.class);
        try
        {
            cmd.execute();
            fail("status set without a session");
        }
        catch (CommandNotOnlineException expected)
        {
        }
    }

    @Test
    public void sortKeepsMeOnTopWhenAsked() throws Exception
    {
        // With bob as Moderator and the names already alphabetical, the first order puts zoe, the
        // member herself, last.
        final ParticipantInfoBean bean = start("zoe", "bob", "carl");
        waitFor("three listed", () -> bean.getParticpantsAsText().length == 3);
        assertEquals(Arrays.asList("bob (Moderator)", "carl", "zoe (me)"), shown(bean));

        // the sort button's menu
        final SortPopupClerk clerk = (SortPopupClerk) field(bean, ParticipantInfoBean.class, "sortPopupClerk");
        final JPopupMenu sort = onEdt(() -> clerk.createSortPopup());
        // doClick toggles the check item and fires its action as a user click does.
        SwingUtilities.invokeAndWait(() -> item(sort, "Keep me on top").doClick());
        waitFor("zoe first", () -> shownQuietly(bean).get(0).equals("zoe (me)"));

        // without moderators on top bob goes to his place by name, below zoe
        SwingUtilities.invokeAndWait(() -> item(sort, "Keep Moderators on top").doClick());
        // The second click turns moderators-on-top off, leaving zoe pinned and bob and carl by
        // name; the list is asserted at once without polling, so the re-sort has to be finished
        // when the click returns.
        assertEquals(Arrays.asList("zoe (me)", "bob (Moderator)", "carl"), shown(bean));
    }

    /**
     * Searches only the popup's direct children, so an item inside a submenu is not found; a miss
     * fails with the menu's components listed.
     */
    private static JCheckBoxMenuItem item(JPopupMenu menu, String text)
    {
        for (Component c : menu.getComponents())
        {
            if (c instanceof JCheckBoxMenuItem && text.equals(((JCheckBoxMenuItem) c).getText()))
                return (JCheckBoxMenuItem) c;
        }
        throw new AssertionError(text + " not in " + Arrays.toString(menu.getComponents()));
    }

    @Test
    public void droppingParticipantsOnARowAsksAndTellsTheMotionListeners() throws Exception
    {
        final ParticipantInfoBean bean = start("alice", "bob");
        waitFor("both listed", () -> bean.getParticpantsAsText().length == 2);

        // asked collects each isMoveAllowed query, moved each completed drop.
        final List<ParticipantMotionEvent> asked = new ArrayList<ParticipantMotionEvent>();
        final List<ParticipantMotionEvent> moved = new ArrayList<ParticipantMotionEvent>();
        // A one-element array, so the anonymous listener can read a flag the test flips later.
        final boolean[] allow = { false };
        bean.getParticipantMotionAPI().addParticipantMotionListener(new ParticipantMotionListener()
        {
            public boolean isMoveAllowed(ParticipantMotionEvent pme)
            {
                asked.add(pme);
                return allow[0];
            }

            public void participantsMoved(ParticipantMotionEvent pme)
            {
                moved.add(pme);
            }
        });
        // the first motion listener makes the list a drop target
        waitFor("drop target", () -> bean.tUsers.getDropTarget() != null);

        // alice's own client list supplies the ClientInfo for bob that the dragged selection
        // carries.
        final ClientInfo bob = session.client.getClientList().get("bob");
        // A fixed selection of one participant and no groups.
        ParticipantSelector dragged = new ParticipantSelector()
        {
            public int getSelectedParticipantCount()
            {
                return 1;
            }

            public ClientInfo[] getSelectedParticipants()
            {
                return new ClientInfo[] { bob };
            }

            public int getSelectedGroupCount()
            {
                return 0;
            }

            public com.dormelio.jinx.ClientGroup[] getSelectedGroups()
            {
                return new com.dormelio.jinx.ClientGroup[0];
            }
        };
        // The drop helper is a private field declared on ParticipantTable, read directly so the
        // test can call it without a real drag gesture.
        final DropHelper drop = (DropHelper) field(bean.tUsers, ParticipantTable.class, "dropHelper");
        final ParticipantTransfer transfer = new ParticipantTransfer(dragged);
        // The flavor is built from the bean's own selector type constant.
        final DataFlavor flavor = new DataFlavor(ParticipantInfoBean.PARTICIPANT_SELECTOR_TYPE);
        // The drop point is the top-left corner of row 0's cell, including its spacing.
        final Rectangle row = onEdt(() -> bean.tUsers.getCellRect(0, 0, true));

        // the listeners refuse: the drop is not valid
        assertFalse(onEdt(() -> drop.isDataValid(transfer, flavor, 1, row.getLocation())));
        allow[0] = true;
        assertTrue(onEdt(() -> drop.isDataValid(transfer, flavor, 1, row.getLocation())));

        // Dropping on row 0 must tell the listeners once, passing the dragged selector itself and
        // a destination whose group ID is 0.
        assertTrue(onEdt(() -> drop.objectDropped(transfer, flavor, row.getLocation(), null)));
        assertEquals(1, moved.size());
        assertSame(dragged, moved.get(0).getSelected());
        assertEquals(0, moved.get(0).getDestination().getGroupID());
    }

    /**
     * getDeclaredField looks only at the named class, not its superclasses, which is why the
     * declaring class is passed apart from the object.
     */
    private static Object field(Object o, Class<?> type, String name) throws Exception
    {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void saveWritesTheSessionAndTheListAndAddsTheExtension() throws Exception
    {
        final ParticipantInfoBean bean = start("alice", "bob");
        waitFor("both listed", () -> bean.getParticpantsAsText().length == 2);
        // Named without an extension, so the save path reaches its extension prompt.
        final File saved = new File(session.home, "people");

        // File > Save > Participant List..., then the user names the file without its extension
        final ActionFeature save = feature(ActionFeature.class, "/participant/menu/save/1");
        assertTrue(save.isEnabled());
        // invokeLater rather than invokeAndWait: the file chooser is modal and would block until
        // closed, so the test thread has to stay free to find and answer it.
        SwingUtilities.invokeLater(() -> save.fireActionFeatureListeners());
        final JFileChooser chooser = waitForChooser("Save Participant List");
        SwingUtilities.invokeLater(() ->
        {
            // Selecting the file and approving closes the chooser as its Save button would.
            chooser.setSelectedFile(saved);
            chooser.approveSelection();
        });
        // the dialog asks whether to save it as people.txt
        waitFor("asked", () -> yes() != null);
        // yes() is looked up again on the dispatch thread, since the poll does not keep the button
        // it found.
        SwingUtilities.invokeAndWait(() -> yes().doClick());

        final File txt = new File(session.home, "people.txt");
        // Polls for a non-empty file; the expected content is the conference name, a blank line,
        // then one line per member in the text form.
        waitFor("written", () -> txt.length() > 0);
        assertEquals(Arrays.asList("lesson", "", "bob (Moderator)", "alice (Participant)"),
            Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void printHandsTheSessionAndTheListToThePrinter() throws Exception
    {
        final ParticipantInfoBean bean = start("alice", "bob");
        waitFor("both listed", () -> bean.getParticpantsAsText().length == 2);
        // Setting the private printJob field lets the print action hand its document to the
        // recording job instead of a printer.
        RecordingJob job = new RecordingJob();
        java.lang.reflect.Field f = FeatureModularApp.class.getDeclaredField("printJob");
        f.setAccessible(true);
        f.set(session.injector.getInstance(FeatureModularApp.class), job);

        // File > Print > Participant List...
        final ActionFeature print = feature(ActionFeature.class, "/participant/menu/print/1");
        // invokeAndWait is enough here because RecordingJob shows no dialog: printDialog returns
        // true at once.
        SwingUtilities.invokeAndWait(() -> print.fireActionFeatureListeners());
        waitFor("printed", () -> job.printed);

        assertEquals(1, job.pageable.getNumberOfPages());
        // getEditorPane is private on DocumentPrintable and is invoked on the pageable the job
        // received, so that pageable has to be a DocumentPrintable.
        java.lang.reflect.Method pane = DocumentPrintable.class.getDeclaredMethod("getEditorPane");
        pane.setAccessible(true);
        String text = ((javax.swing.JEditorPane) pane.invoke(job.pageable)).getText();
        // trim drops the trailing newline before splitting, so the lines compare with the same
        // list the saved file is checked against.
        assertEquals(Arrays.asList("lesson", "", "bob (Moderator)", "alice (Participant)"),
            Arrays.asList(text.trim().split("\\n")));
    }

    /** A printer that paints the pages it is given. */
    static class RecordingJob extends PrinterJob
    {
        /**
         * Volatile because the printing thread writes these fields while the test thread polls
         * them.
         */
        volatile Pageable pageable;
        volatile boolean printed;

        public void setPageable(Pageable document)
        {
            pageable = document;
        }

        public boolean printDialog()
        {
            return true;
        }

        /**
         * Paints every page onto a 600 by 800 RGB image so the printables really run; printed is
         * set only after the last page, so waitFor cannot see it early.
         */
        public void print() throws PrinterException
        {
            for (int i = 0; i < pageable.getNumberOfPages(); i++)
            {
                BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
                pageable.getPrintable(i).print(page.getGraphics(), pageable.getPageFormat(i), i);
            }
            printed = true;
        }

        /**
         * This and the following overrides fill in PrinterJob's abstract methods with no-ops or
         * fixed values; page formats pass through unchanged.
         */
        public void setPrintable(Printable painter)
        {
        }

        public void setPrintable(Printable painter, PageFormat format)
        {
        }

        public PageFormat pageDialog(PageFormat page)
        {
            return page;
        }

        public PageFormat defaultPage(PageFormat page)
        {
            return page;
        }

        public PageFormat validatePage(PageFormat page)
        {
            return page;
        }

        public void setCopies(int copies)
        {
        }

        public int getCopies()
        {
            return 1;
        }

        public String getUserName()
        {
            return "alice";
        }

        public void setJobName(String jobName)
        {
        }

        public String getJobName()
        {
            return "";
        }

        public void cancel()
        {
        }

        public boolean isCancelled()
        {
            return false;
        }
    }

    /**
     * Polls every window for a showing dialog with that title and takes the first JFileChooser
     * nested in it; a later matching dialog overwrites an earlier find.
     */
    private static JFileChooser waitForChooser(final String title) throws Exception
    {
        final AtomicReference<JFileChooser> found = new AtomicReference<JFileChooser>();
        waitFor(title, () ->
        {
            for (Window w : Window.getWindows())
            {
                if (w.isShowing() && w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle()))
                    found.set(find(w, JFileChooser.class, null));
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Returns null until a showing dialog titled "Cannot save" exists, then its button labelled
     * "Yes", or null if it has none.
     */
    private static javax.swing.AbstractButton yes()
    {
        for (Window w : Window.getWindows())
        {
            if (w.isShowing() && w instanceof java.awt.Dialog && "Cannot save".equals(((java.awt.Dialog) w).getTitle()))
                return find(w, javax.swing.AbstractButton.class, "Yes");
        }
        return null;
    }

    /**
     * Depth-first search of the component tree that returns the first match; a non-null text is
     * compared as a button label, so text is given only with button types.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child) && (text == null || text.equals(((javax.swing.AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container)
            {
                T t = find((Container) child, type, text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Pages scaled to fit after they are built are counted as they print. */
    @Test
    public void pagesScaledToFitAreCountedAsTheyPrint() throws Exception
    {
        // Only the session's injector is needed here, for the pageable factory.
        start("alice");
        javax.swing.text.DefaultStyledDocument doc = new javax.swing.text.DefaultStyledDocument();
        // A 50-character first line followed by 60 numbered lines, 61 lines in all.
        StringBuilder text = new StringBuilder("x".repeat(50) + "\n");
        for (int i = 0; i < 60; i++)
            text.append("line ").append(i).append("\n");
        doc.insertString(0, text.toString(), null);
        PageFormat format = new PageFormat();
        java.awt.print.Paper paper = new java.awt.print.Paper();
        paper.setSize(300, 300);
        // The imageable area covers the whole 300 by 300 sheet, with no margins.
        paper.setImageableArea(0, 0, 300, 300);
        format.setPaper(paper);
        com.dormelio.gui.print.DocumentPageable pages =
            session.injector.getInstance(DocumentPageableFactory.class).create(doc, "text/rtf", format);

        // Scaling is turned on only after create has built the pageable.
        pages.setScaleToFit(true);

        // Prints index 0, 1, 2 and on until print stops answering PAGE_EXISTS; if index 3 is the
        // first to fail, printed ends at 3, the count getNumberOfPages must then report.
        int printed = 0;
        while (pages.print(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).getGraphics(), format,
            printed) == Printable.PAGE_EXISTS)
            printed++;
        assertEquals(printed, pages.getNumberOfPages());
    }
}
