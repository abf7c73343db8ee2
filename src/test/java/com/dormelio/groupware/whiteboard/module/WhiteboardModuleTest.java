/*
 * Exercises the whiteboard module as a user would, with two members in one conference from a
 * WhiteboardSession. alice joins first with the modules each test chooses, Whiteboard by default;
 * bob follows with Whiteboard. Tests feed built mouse and key events to tool models and fire menu
 * items found as features under /whiteboard/menu. They drive dialogs by searching the shown Swing
 * windows and clicking their buttons, then poll until the other member's model matches. Model and
 * component work runs on the event thread through onEdt. Actions that open modal dialogs are
 * posted with invokeLater, so the test thread stays free to find and answer them. copy translates
 * object ids between members. A few tests use standalone contexts, files, print services or
 * threads instead of the session.
 */
package com.dormelio.groupware.whiteboard.module;

import static com.dormelio.groupware.whiteboard.module.WhiteboardSession.onEdt;
import static com.dormelio.groupware.whiteboard.module.WhiteboardSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.CreateRoomsAndDistributeCommand;
import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.FeatureDirectory;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.imps.WhiteboardModelAPI;
import com.dormelio.groupware.imps.notes.NotesAPI;
import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;
import com.dormelio.groupware.whiteboard.attributes.PresentersNote;
import com.dormelio.groupware.whiteboard.attributes.ToolColorList;
import com.dormelio.groupware.whiteboard.attributes.subattributes.ColorSubAttribute;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.tools.NoUIProgress;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardProtocol;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.DndTree;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolBottomAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolTopAction;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.imageLoading.ImageSelectionButton;
import com.dormelio.util.imageLoading.PaletteBuilderDialog;
import com.dormelio.util.imageLoading.PaletteOrganizeDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The whiteboard's jobs with the module loaded as the program loads it, by two members of one
 * conference on the server's stand-in: alice (the first in, the moderator) and bob.
 */
public class WhiteboardModuleTest
{
    /**
     * Set by join before each test; the breakout rooms test replaces all three by joining a second
     * session.
     */
    private WhiteboardSession session;
    private WhiteboardSession.Member alice;
    private WhiteboardSession.Member bob;

    /**
     * A fresh folder per test for palettes, pictures and exports, removed by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void join() throws Exception
    {
        join("lesson", "Whiteboard");
    }

    /** alice, the moderator with her modules, then bob join the session. */
    private void join(String name, String aliceModules) throws Exception
    {
        session = new WhiteboardSession(name);
        // alice must have her public screens before bob joins, so she is the first member in.
        alice = session.join("alice", aliceModules);
        waitFor("alice has the public screens", () -> publicScreen(alice) != null);
        bob = session.join("bob", "Whiteboard");
        waitFor("bob has the public screens", () -> publicScreen(bob) != null);
        // Access for alice is awaited last, so every test starts with alice able to draw.
        waitFor("alice (the moderator) may draw", () -> onScreen(alice).isAccessible());
    }

    @After
    public void close()
    {
        // Closes whichever session join opened last, including the second one of the breakout
        // rooms test.
        session.close();
    }

    // == helpers ============================================================

    /** The first screen of the public group, or null before the server sent it. */
    public static ScreenModel publicScreen(WhiteboardSession.Member m)
    {
        // The root may still be null, or have no children, before the server's data has arrived.
        WBNode root = m.context().getDataModel().getPublicScreens();
        // until its data arrives, the screen stands as a proxy
        Object first = root == null || root.getChildCount() == 0 ? null : root.getChildAt(0);
        return first instanceof ScreenModel ? (ScreenModel) first : null;
    }

    /** The screen the member's whiteboard shows. */
    public static ScreenModel onScreen(WhiteboardSession.Member m)
    {
        // May return null while the member shows no screen, a case images() allows for.
        return ((ControllerPane) m.context().getController()).getScreen();
    }

    /** The tools of a screen, in order. */
    public static List<AbstractToolModel> tools(ScreenModel screen)
    {
        List<AbstractToolModel> list = new ArrayList<AbstractToolModel>();
        // The copy is made while holding the data model's monitor and returned as a snapshot that
        // callers read after the lock is released; entries that are not tool models are skipped.
        synchronized (screen.getContext().getDataModel())
        {
            for (Object o : screen.getTools())
            {
                if (o instanceof AbstractToolModel)
                    list.add((AbstractToolModel) o);
            }
        }
        return list;
    }

    /** How many images the screen that a loaded whiteboard module shows holds (0 before it shows one). */
    public static int images(WhiteboardModule module)
    {
        // A null screen counts as no tools; only tools named "imagetool" are counted.
        ScreenModel screen = ((ControllerPane) module.getWhiteboardBean().getContext().getController()).getScreen();
        int n = 0;
        for (AbstractToolModel tool : screen == null ? new ArrayList<AbstractToolModel>() : tools(screen))
        {
            if ("imagetool".equals(tool.getName()))
                n++;
        }
        return n;
    }

    /**
     * The same object in another member's whiteboard. Ids are numbered by their maker: a member's
     * own objects carry the local id 0, which the other side knows by the maker's conference id.
     */
    static <T> T copy(WhiteboardSession.Member from, WhiteboardSession.Member to, WBNode node) throws Exception
    {
        // Worked through for a rectangle alice drew: its id decodes to her local id 0 and a
        // sequence, say 5. Her id processor maps 0 to her conference id, and bob's processor maps
        // that conference id to his local id for her, say 2. The object is then looked up in bob's
        // map under encodeUID(2, 5).
        long id = node.getObjectID().longValue();
        short conference = from.context().getIDProcessor().localToConference(ObjectUID.decodeClientId(id));
        short local = to.context().getIDProcessor().conferenceToLocal(conference, (short) -1);
        @SuppressWarnings("unchecked")
        T found = (T) to.context().getObjectManager().getObjectFromMap(
            Long.valueOf(ObjectUID.encodeUID(local, ObjectUID.decodeSequence(id))));
        return found;
    }

    private static MouseEvent mouse(Component source, int id, int x, int y)
    {
        // Button 1 held down, click count 1, not a popup trigger, stamped with the current time.
        return new MouseEvent(source, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
            false, MouseEvent.BUTTON1);
    }

    /**
     * Draws with a tool of the palette on the member's current screen as the mouse does: the
     * tool is made from its template, takes the press, the drags and the release, and is added
     * to the screen.
     */
    public static AbstractToolModel draw(final WhiteboardSession.Member m, final String toolName, final int x1,
        final int y1, final int x2, final int y2) throws Exception
    {
        return onEdt(new Callable<AbstractToolModel>()
        {
            public AbstractToolModel call()
            {
                // The whole gesture runs on the event thread: the tool is made from the palette
                // template with the screen as both parent arguments and no action event.
                WhiteboardContext c = m.context();
                ControllerPane pane = (ControllerPane) c.getController();
                ScreenModel screen = pane.getScreen();
                AbstractToolModel template = (AbstractToolModel) c.getTemplateRegistry().getTemplate(toolName);
                AbstractToolModel tool = template.toolFactory(screen, screen, (ActionEvent) null, false);
                Component canvas = pane.getCanvas();
                tool.creationMouseEvent(mouse(canvas, MouseEvent.MOUSE_PRESSED, x1, y1));
                // Four drags at quarter steps: from (100,80) to (300,200) they land at (150,110),
                // (200,140), (250,170) and (300,200), by integer arithmetic.
                for (int i = 1; i <= 4; i++)
                {
                    tool.creationMouseEvent(mouse(canvas, MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 4,
                        y1 + (y2 - y1) * i / 4));
                }
                tool.creationMouseEvent(mouse(canvas, MouseEvent.MOUSE_RELEASED, x2, y2));
                // finished as the tool slip finishes it (its originator is this member), then
                // placed on the screen
                tool.endCreating();
                // A tool that did not initialise is still returned but is never added to the
                // screen.
                if (tool.isInitialized())
                    screen.add(tool);
                return tool;
            }
        });
    }

    // == jobs ===============================================================

    @Test
    public void aRectangleDrawnByOneIsSeenByTheOther() throws Exception
    {
        // The press at (100,80) and release at (300,200) give bounds of width 200 and height 120,
        // as asserted below.
        AbstractToolModel rect = draw(alice, "rectangletool", 100, 80, 300, 200);
        final ScreenModel bobsScreen = copy(alice, bob, onScreen(alice));

        // Exactly one item is expected, so a duplicate arriving from the server would keep the
        // wait from passing.
        waitFor("bob sees the rectangle", () -> tools(bobsScreen).size() == 1);
        AbstractToolModel seen = tools(bobsScreen).get(0);
        assertEquals("rectangletool", seen.getName());
        // one object, numbered by its maker: the same sequence, alice's id in bob's copy
        assertEquals(com.dormelio.groupware.whiteboard.dataModel.ObjectUID.decodeSequence(rect.getObjectID()),
            com.dormelio.groupware.whiteboard.dataModel.ObjectUID.decodeSequence(seen.getObjectID()));
        assertEquals(new Rectangle(100, 80, 200, 120), seen.getBounds());
    }

    @Test
    public void eachShapeAndThePenReachTheOtherInTheOrderDrawn() throws Exception
    {
        // Seven items drawn 60 pixels apart, from y 40 down to y 400, each in its own event-thread
        // call.
        String[] names = { "pentool", "linetool", "rectangletool", "filledrectangletool", "ellipsetool",
            "filledellipsetool", "highlighttool" };
        int y = 40;
        for (String name : names)
        {
            draw(alice, name, 50, y, 250, y + 40);
            y += 60;
        }
        final ScreenModel bobsScreen = copy(alice, bob, onScreen(alice));

        waitFor("bob sees every item", () -> tools(bobsScreen).size() == names.length);
        // The index-by-index match checks that bob's screen keeps the order in which alice drew.
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], tools(bobsScreen).get(i).getName());
    }

    @Test
    public void aParticipantDrawsOnlyOnceTheModeratorGivesAccess() throws Exception
    {
        assertFalse("bob has no access at first", onScreen(bob).isAccessible());

        // the moderator's item in the participant list sets bob's whiteboard permission
        onEdt(() -> {
            // bob's entry is found in alice's client list by the address bob's own client list
            // gives him, and the property is set on the event thread.
            ClientInfo bobInfo = alice.context().getClientList().get(bob.client.getClientList().getMyAddress());
            bobInfo.setProperty(WhiteboardProtocol.AccessProperty, true);
            return null;
        });
        waitFor("bob may draw", () -> onScreen(bob).isAccessible());

        draw(bob, "ellipsetool", 10, 10, 60, 60);
        // Translated the other way: bob's own objects carry local id 0, which alice knows by bob's
        // conference id.
        final ScreenModel alicesScreen = copy(bob, alice, onScreen(bob));
        waitFor("alice sees bob's ellipse", () -> tools(alicesScreen).size() == 1);
        assertEquals("ellipsetool", tools(alicesScreen).get(0).getName());
    }

    @Test
    public void textTypedOnTheBoardIsSeenByTheOther() throws Exception
    {
        final AbstractToolModel text = onEdt(() -> {
            WhiteboardContext c = alice.context();
            ControllerPane pane = (ControllerPane) c.getController();
            ScreenModel screen = pane.getScreen();
            com.dormelio.groupware.whiteboard.tools.TextToolModel tool =
                (com.dormelio.groupware.whiteboard.tools.TextToolModel) ((AbstractToolModel) c.getTemplateRegistry()
                    .getTemplate("texttool")).toolFactory(screen, screen, (ActionEvent) null, false);
            Component canvas = pane.getCanvas();
            // A press and release at one point opens the text item before any key is typed.
            tool.creationMouseEvent(mouse(canvas, MouseEvent.MOUSE_PRESSED, 60, 60));
            tool.creationMouseEvent(mouse(canvas, MouseEvent.MOUSE_RELEASED, 60, 60));
            // The trailing newline is typed too; bob's copy is still expected to read exactly "Hi
            // Bob".
            for (char ch : "Hi Bob\n".toCharArray())
                tool.creationKeyEvent(new java.awt.event.KeyEvent(canvas, java.awt.event.KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, ch));
            tool.endCreating();
            if (tool.isInitialized())
                screen.add(tool);
            return tool;
        });
        assertTrue("the typed text makes an item", text.isInitialized());
        final ScreenModel bobsScreen = copy(alice, bob, onScreen(alice));
        waitFor("bob sees the text", () -> tools(bobsScreen).size() == 1);
        assertEquals("Hi Bob", ((com.dormelio.groupware.whiteboard.tools.TextToolModel) tools(bobsScreen).get(0)).getText());
        // Editing is started and checked on the event thread.
        assertTrue("the text opened for editing is edited", onEdt(() -> {
            ((com.dormelio.groupware.whiteboard.tools.TextToolModel) text).startEditing();
            return text.isEditing();
        }));
    }

    @Test
    public void thePointerIsShownToTheOther() throws Exception
    {
        // Start and end are the same point, so every drag also lands at (150,150).
        draw(alice, "pointertool", 150, 150, 150, 150);
        final ScreenModel bobsScreen = copy(alice, bob, onScreen(alice));
        waitFor("bob sees the pointer", () -> tools(bobsScreen).size() == 1
            && "pointertool".equals(tools(bobsScreen).get(0).getName()));
    }

    @Test
    public void aClickWithoutDragMakesNoPenStrokeButADot() throws Exception
    {
        // a pen click is kept as a dot (a zero-length stroke); a released line of no length too
        AbstractToolModel dot = draw(alice, "pentool", 120, 120, 120, 120);
        assertTrue(dot.isInitialized());
        final ScreenModel bobsScreen = copy(alice, bob, onScreen(alice));
        waitFor("bob sees the dot", () -> tools(bobsScreen).size() == 1);
        // Even a zero-length stroke gives bob's copy bounds.
        assertNotNull(tools(bobsScreen).get(0).getBounds());
    }

    @Test
    public void screensAndGroupsAddedRenamedAndGoneToAreSeenByTheOther() throws Exception
    {
        final ScreenModel first = onScreen(alice);
        // The new screen is made on the event thread; bob's public group is then expected to hold
        // three screens.
        final ScreenModel added = onEdt(() -> ActionUtilities.newScreen(alice.context(), 2, ActionUtilities.AFTER, false));
        waitFor("bob has three screens", () -> bob.context().getDataModel().getPublicScreens().getChildCount() == 3);

        onEdt(() -> {
            added.setScreenName("Warm-up");
            ActionUtilities.createScreenGroup("Unit 2", alice.context());
            return null;
        });
        // sameOrNull yields null until bob has the screen, which keeps the wait polling instead of
        // failing.
        waitFor("bob sees the new name", () -> "Warm-up".equals(sameOrNull(bob, added) == null ? null
            : sameOrNull(bob, added).getScreenName()));
        waitFor("bob sees the new group", () -> groupNames(bob).contains("Unit 2"));
        assertTrue(groupNames(bob).contains(groupNames(alice).get(groupNames(alice).indexOf("Unit 2"))));

        // go to the added screen, then back with the engine's commands, as the accessibility
        // command line does
        onEdt(() -> {
            alice.context().getController().gotoUIScreen(added.getObjectID(), false);
            return null;
        });
        waitFor("alice shows the added screen", () -> onScreen(alice) == added);
        // The command works on alice's module and goes back by one screen from the one she shows.
        GoToPreviousWhiteboardScreenCmd back = new GoToPreviousWhiteboardScreenCmd(alice.module());
        back.execute();
        waitFor("alice is back on the first screen", () -> onScreen(alice) == first);
    }

    @Test
    public void goingBeforeTheFirstScreenIsRefused() throws Exception
    {
        onEdt(() -> {
            alice.context().getController().gotoUIScreen(publicScreen(alice).getObjectID(), false);
            return null;
        });
        waitFor("alice on the first screen", () -> onScreen(alice) == publicScreen(alice));
        try
        {
            // Going back from the first screen throws a CommandException, and the shown screen
            // must stay the same.
            new GoToPreviousWhiteboardScreenCmd(alice.module()).execute();
            fail("there is no screen before the first");
        }
        catch (CommandException expected)
        {
        }
        assertSame(publicScreen(alice), onScreen(alice));
    }

    @Test
    public void participantsFollowTheModeratorsScreen() throws Exception
    {
        // bob's copy must exist before alice goes to it, or following would have nothing to show.
        final ScreenModel second = onEdt(() -> ActionUtilities.newScreen(alice.context(), 1, ActionUtilities.AFTER, false));
        waitFor("bob has the second screen", () -> sameOrNull(bob, second) != null);

        // the moderator's Following check box above the board
        onEdt(() -> {
            // Matched by text prefix and clicked only when not yet selected, so it ends selected
            // whatever its start state.
            javax.swing.JCheckBox following = findCheckBox((java.awt.Container) alice.context().getController(), "Following");
            assertNotNull(following);
            if (!following.isSelected())
                following.doClick();
            alice.context().getController().gotoUIScreen(second.getObjectID(), false);
            return null;
        });
        // bob's shown screen is compared with his own copy of the second screen, not with alice's
        // object.
        waitFor("bob follows alice to the second screen", () -> onScreen(bob) == sameOrNull(bob, second));
    }

    @Test
    public void theModeratorProtectsTheBoardAndAParticipantCannot() throws Exception
    {
        // Protecting is attempted only once alice's context reports her as the moderator.
        waitFor("alice's board knows she is the moderator", () -> alice.context().isChair());
        new ProtectWhiteboardCmd(alice.module()).execute();
        // The protection is a client-list property, expected true in both members' lists.
        waitFor("bob's whiteboard is protected", () -> Boolean.TRUE.equals(
            bob.context().getClientList().getProperty(WhiteboardProtocol.ProprietaryContentProperty)) && Boolean.TRUE.equals(
            alice.context().getClientList().getProperty(WhiteboardProtocol.ProprietaryContentProperty)));
        waitFor("bob's board shows it", () -> ((ControllerPane) bob.context().getController()).isProprietary());

        try
        {
            // A participant's unprotect command is refused with a CommandException, and the board
            // stays protected.
            new UnprotectWhiteboardCmd(bob.module()).execute();
            fail("only the moderator may unprotect");
        }
        catch (CommandException expected)
        {
        }
        assertTrue(((ControllerPane) bob.context().getController()).isProprietary());

        new UnprotectWhiteboardCmd(alice.module()).execute();
        waitFor("bob's whiteboard is open again", () -> !((ControllerPane) bob.context().getController()).isProprietary());
    }

    @Test
    public void selectedItemsAreAlignedGroupedAndDeletedForEveryone() throws Exception
    {
        final AbstractToolModel a = draw(alice, "rectangletool", 40, 40, 100, 90);
        final AbstractToolModel b = draw(alice, "ellipsetool", 200, 150, 260, 190);
        final ScreenModel screen = onScreen(alice);
        final ScreenModel bobsScreen = copy(alice, bob, screen);
        waitFor("bob sees both", () -> tools(bobsScreen).size() == 2);

        onEdt(() -> {
            // Both items are selected before the left-align action runs with a new popup menu and
            // a null event.
            screen.selectTool(a);
            screen.selectTool(b);
            new com.dormelio.groupware.whiteboard.module.ui.menu.AlignLeftAction(alice.context(),
                new javax.swing.JPopupMenu(), screen).actionPerformed(null);
            return null;
        });
        // The rectangle starts at x 40 and the ellipse at x 200; only their equality afterwards is
        // checked.
        waitFor("bob sees the left edges aligned", () -> tools(bobsScreen).size() == 2
            && tools(bobsScreen).get(0).getBounds().x == tools(bobsScreen).get(1).getBounds().x);

        onEdt(() -> {
            // Grouping the two selected items leaves bob with one item named grouptool.
            ActionUtilities.groupSelectedTools(screen, alice.context());
            return null;
        });
        waitFor("bob sees one group", () -> tools(bobsScreen).size() == 1
            && "grouptool".equals(tools(bobsScreen).get(0).getName()));

        onEdt(() -> {
            // Everything is selected first so that the delete removes the whole screen's contents.
            screen.selectAllTools(false);
            ActionUtilities.deleteSelectedTools(screen, alice.context());
            return null;
        });
        waitFor("bob's screen is empty", () -> tools(bobsScreen).isEmpty());
    }

    @Test
    public void selectedItemsGoToTheBottomAndTheTopPastTheOthers() throws Exception
    {
        // Drawn in order a, b, c, so the tool list, bottom first, starts as [a, b, c].
        final AbstractToolModel a = draw(alice, "rectangletool", 40, 40, 100, 90);
        final AbstractToolModel b = draw(alice, "ellipsetool", 200, 150, 260, 190);
        final AbstractToolModel c = draw(alice, "rectangletool", 300, 40, 360, 90);
        final ScreenModel screen = onScreen(alice);

        // the lowest (then the highest) item is selected with another one, which must still move
        onEdt(() -> {
            screen.selectTool(a);
            screen.selectTool(c);
            // a and c move to the bottom keeping their order: [a, b, c] becomes [a, c, b].
            new MoveToolBottomAction(alice.context(), new javax.swing.JPopupMenu(), screen).actionPerformed(null);
            return null;
        });
        // the server's receipts for the drawings may still come and put them back for a while
        waitFor("a and c at the bottom", () -> tools(screen).equals(Arrays.asList(a, c, b)));

        onEdt(() -> {
            // With a and b now selected, moving to the top turns [a, c, b] into [c, a, b].
            screen.deSelectTool(c);
            screen.selectTool(b);
            new MoveToolTopAction(alice.context(), new javax.swing.JPopupMenu(), screen).actionPerformed(null);
            return null;
        });
        waitFor("a and b at the top", () -> tools(screen).equals(Arrays.asList(c, a, b)));
    }

    @Test
    public void anImageGivenToTheWhiteboardIsSeenByTheOther() throws Exception
    {
        final BufferedImage picture = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 80, 60);
        g.dispose();
        final ScreenModel screen = onScreen(alice);

        // Inserted on the event thread as a foreground image, centred, at the default size; a
        // failure puts its exception into the message.
        ImageAcceptData result = onEdt(() -> new ImageAcceptIMPS(alice.context()).setImage(picture, "orange",
            new ImageAcceptData(ImageAcceptData.INSERT_FOREGROUND_IMAGE, ImageAcceptData.ORIENTATION_CENTER,
                ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT)));
        assertTrue("accepted: " + result.getException(), result.success());

        final ScreenModel bobsScreen = copy(alice, bob, screen);
        waitFor("bob sees the image", () -> tools(bobsScreen).size() == 1
            && "imagetool".equals(tools(bobsScreen).get(0).getName()));
    }

    @Test
    public void anImageOfNoSizeIsRefused() throws Exception
    {
        final BufferedImage none = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // A null image yields a failed result that carries an exception and adds nothing to the
        // screen.
        ImageAcceptData result = onEdt(() -> new ImageAcceptIMPS(alice.context()).setImage((java.awt.Image) null,
            "nothing", new ImageAcceptData()));
        assertFalse(result.success());
        assertNotNull(result.getException());
        assertTrue(tools(onScreen(alice)).isEmpty());
    }

    @Test
    public void theScreensAreExportedAsWhiteboardFilePdfAndImageAndReadBack() throws Exception
    {
        draw(alice, "rectangletool", 40, 40, 200, 120);
        final ScreenModel screen = onScreen(alice);
        onEdt(() -> { screen.setScreenName("Shapes"); return null; });
        File dir = Files.createTempDirectory("wbexport").toFile();

        File wbd = new File(dir, "lesson.wbd");
        // The whiteboard file is read back through the best WhiteboardModelAPI, and the tree's
        // names must include the renamed screen.
        save(new WBDSaveProcessor(alice.context()), wbd, screen);
        assertTrue(wbd.length() > 0);
        WhiteboardScreenNode root = ((WhiteboardModelAPI) com.dormelio.imps.Imps.findBest(WhiteboardModelAPI.class))
            .readWhiteboard(wbd);
        assertNotNull("the file reads back", root);
        assertTrue(names(root).contains("Shapes"));

        File pdf = new File(dir, "lesson.pdf");
        save(new PDFSaveProcessor(alice.context()), pdf, screen);
        // Only the first five bytes are checked, against the PDF header.
        byte[] head = Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 5);
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));

        File png = new File(dir, "lesson.png");
        save(new ImageSaveProcessor(alice.context()), png, screen);
        // If the image export wrote under another name, the first .png in the fresh directory is
        // read instead.
        File written = png.exists() ? png : dir.listFiles((d, n) -> n.endsWith(".png"))[0];
        BufferedImage image = ImageIO.read(written);
        assertNotNull(image);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
    }

    @Test
    public void aFileThatIsNoWhiteboardIsNotRead() throws Exception
    {
        File bad = File.createTempFile("notes", ".wbd");
        Files.write(bad.toPath(), "no whiteboard here".getBytes(StandardCharsets.US_ASCII));
        WhiteboardModelAPI api = (WhiteboardModelAPI) com.dormelio.imps.Imps.findBest(WhiteboardModelAPI.class);
        try
        {
            // Either answer counts as not read: a null result or an IOException.
            assertEquals(null, api.readWhiteboard(bad));
        }
        catch (java.io.IOException expected)
        {
        }
    }

    @Test
    public void theScreensArePrintedToAFile() throws Exception
    {
        draw(alice, "filledrectangletool", 40, 40, 200, 120);
        final ScreenModel screen = onScreen(alice);
        File out = File.createTempFile("whiteboard", ".ps");

        // the print action's book of the chosen screens, printed by a print service that writes
        // PostScript to a file
        PrintWhiteboardWriter writer = onEdt(() -> {
            // the path of the shown screen, as the whiteboard's print item is given it
            DisplayNode peer = new DisplayNode();
            peer.setUserObject(screen);
            // The path holds one DisplayNode carrying the shown screen, with unlimited depth; the
            // writer must count one screen.
            return new PrintWhiteboardWriter(new TreePath[] { new TreePath(peer) }, Integer.MAX_VALUE);
        });
        assertEquals(1, writer.getScreenCount());
        // Stream print services that take a Pageable and write PostScript; the test needs at least
        // one.
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");
        assertTrue(factories.length > 0);
        // The stream is closed when the block ends, so the file is complete before it is read
        // below.
        try (FileOutputStream file = new FileOutputStream(out))
        {
            StreamPrintService service = factories[0].getPrintService(file);
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(service);
            PageFormat format = job.defaultPage();
            format.setOrientation(PageFormat.LANDSCAPE);
            Book book = new Book();
            // The landscape format is used for as many pages as the writer has screens.
            book.append(writer, format, writer.getScreenCount());
            job.setPageable(book);
            job.print();
        }
        String ps = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(ps.startsWith("%!PS"));
        // Either one page is declared or a page is shown.
        assertTrue(ps.contains("%%Pages: 1") || ps.contains("showpage"));
    }

    @Test
    public void screensAreCopiedIntoTheBreakoutRoomsForTheirMembers() throws Exception
    {
        // the moderator with the breakout rooms loaded, as the program loads them
        session.close();
        join("rooms", "Whiteboard,Chair,Breakout");
        // The command comes from alice's own engine, since she loaded the breakout rooms.
        CreateRoomsAndDistributeCommand rooms = (CreateRoomsAndDistributeCommand) alice.injector
            .getInstance(ConferencingEngine.class).newCommand(CreateRoomsAndDistributeCommand.class);
        rooms.setBaseRoomName("Room");
        // The base name "Room" and count 2 give the groups "Room 1" and "Room 2" that the wait
        // expects.
        rooms.setRoomCount(2);
        rooms.execute();
        // the server's board keeps a screen group for each room
        waitFor("alice has the rooms' screens", () -> group(alice, "Room 1") != null && group(alice, "Room 2") != null);
        // A group id other than 0 shows that bob has been moved into a room.
        waitFor("bob is in a room", () -> bob.client.getClientList().getMyClient().getGroup().getGroupID() != 0);
        final String room = bob.client.getClientList().getMyClient().getGroup().getName();
        waitFor("bob has his room's screens", () -> group(bob, room) != null);
        final ScreenModel screen = publicScreen(alice);
        draw(alice, "linetool", 10, 10, 90, 90);
        // The count is taken from alice's copy of bob's room; bob's copy is expected to reach one
        // more after the duplication.
        final int before = group(alice, room).getChildCount();

        onEdt(() -> {
            ActionUtilities.duplicateScreensToGroups(alice.context(), new ScreenModel[] { screen },
                new ScreenRoot[] { group(alice, "Room 1"), group(alice, "Room 2") });
            return null;
        });
        waitFor("bob sees the copy in his room", () -> group(bob, room).getChildCount() == before + 1);
    }

    @Test
    public void slidesNeedAnOfficeProgramAndSaySoWithoutOne() throws Exception
    {
        // slide import goes through the office bridge; with no office program on this machine
        // the import says that it is not installed
        org.junit.Assume.assumeFalse("an office program is installed here",
            com.dormelio.groupware.whiteboard.module.StarOfficeInformation.instance().isValid());
        File slides = File.createTempFile("lesson", ".odp");
        // A four-byte file with the .odp suffix.
        Files.write(slides.toPath(), new byte[] { 'P', 'K', 3, 4 });
        com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport importer =
            onEdt(() -> new com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport());
        // With no office program the import returns null, its fail reason mentions the office
        // program and the screen stays empty.
        assertEquals(null, importer.importFromFile(slides, alice.context(), 640, 480));
        assertTrue(importer.getFailReason().contains("office program"));
        assertTrue(tools(onScreen(alice)).isEmpty());
    }

    @Test
    public void theModeratorsProtectItemStopsAParticipantSavingAndPrintingUntilUnprotected() throws Exception
    {
        waitFor("alice's board knows she is the moderator", () -> alice.context().isChair());
        // Menu items are looked up as features by menu type and name; alice's item must become
        // enabled, while bob's is disabled.
        final BooleanFeature protect = (BooleanFeature) item(alice, "configuration", "Protect Whiteboard Content");
        waitFor("the moderator may protect", () -> protect.isEnabled());
        assertFalse("a participant may not", item(bob, "configuration", "Protect Whiteboard Content").isEnabled());

        // Requested on the event thread, as the menu item does.
        onEdt(() -> { protect.requestValue(true); return null; });
        waitFor("bob can no longer save nor print", () -> !item(bob, "save", "Whiteboard...").isEnabled()
            && !item(bob, "print", "Print...").isEnabled() && Boolean.TRUE.equals(
            alice.context().getClientList().getProperty(WhiteboardProtocol.ProprietaryContentProperty)));

        // Requesting false enables bob's save and print items again.
        onEdt(() -> { protect.requestValue(false); return null; });
        waitFor("bob saves and prints again", () -> item(bob, "save", "Whiteboard...").isEnabled()
            && item(bob, "print", "Print...").isEnabled());
    }

    @Test
    public void savingAProtectedBoardAnywayOnlySaysThatItIsProtected() throws Exception
    {
        waitFor("alice's board knows she is the moderator", () -> alice.context().isChair());
        new ProtectWhiteboardCmd(alice.module()).execute();
        waitFor("bob's board is protected", () -> ((ControllerPane) bob.context().getController()).isProprietary());

        // the program's File > Save of the module, which the protection has not greyed
        SwingUtilities.invokeLater(() -> bob.bean().save());
        // message() closes the notice; afterwards no file chooser may be open.
        String said = message();
        assertTrue(said, said.toLowerCase().contains("protected"));
        assertEquals("no file is asked for", null, find(JFileChooser.class));
    }

    @Test
    public void theModeratorMakesAClipArtPaletteOfHisImagesAndInsertsOneThatTheOtherSees() throws Exception
    {
        File star = picture("star", Color.YELLOW);
        File moon = picture("moon", Color.BLUE);
        ActionFeature organize = organizeItem();

        // Organize Clip Art... > New...: a titled palette of the two images, saved as a file
        SwingUtilities.invokeLater(() -> organize.fireActionFeatureListeners());
        PaletteOrganizeDialog organizer = shown(PaletteOrganizeDialog.class);
        press(organizer, "New...");
        PaletteBuilderDialog builder = shown(PaletteBuilderDialog.class);
        // The builder's first text field takes the palette's title.
        onEdt(() -> { find(builder, JTextField.class).setText("Sky"); return null; });
        press(builder, "Add Images...");
        choose(star, moon);
        press(builder, "Save As...");
        // Saved under "sky"; the file written is sky.jar.
        choose(new File(folder.getRoot(), "sky"));
        waitFor("the palette is listed", () -> rows(organizer).contains("Sky"));
        assertTrue(new File(folder.getRoot(), "sky.jar").isFile());
        press(organizer, "Close");

        // the image tool's Image from clip art: the palette's tab, its star inserted
        AtomicReference<AbstractToolModel> made = new AtomicReference<AbstractToolModel>();
        final ScreenModel screen = onScreen(alice);
        // Posted later, because the clip art chooser blocks until Insert is pressed; the reference
        // is set once the tool is made.
        SwingUtilities.invokeLater(() -> made.set(fromClipArt(alice, screen)));
        JTabbedPane tabs = shown(JTabbedPane.class);
        // The user's palette is the first tab.
        assertEquals("Sky", onEdt(() -> tabs.getTitleAt(0)));
        ImageSelectionButton starButton = onEdt(() -> clipArt(tabs, "star"));
        onEdt(() -> {
            starButton.doClick();
            starButton.dispatchEvent(mouse(starButton, MouseEvent.MOUSE_RELEASED, 5, 5));
            return null;
        });
        press(SwingUtilities.getWindowAncestor(tabs), "Insert");
        waitFor("the image tool is made", () -> made.get() != null);
        // The made tool is placed with one click at (300,200) and added to alice's screen.
        place(made.get(), screen, 300, 200);

        final ScreenModel bobsScreen = copy(alice, bob, screen);
        waitFor("bob sees the clip art", () -> tools(bobsScreen).size() == 1
            && "imagetool".equals(tools(bobsScreen).get(0).getName()));

        // the program stops the module and starts it again: the palette is loaded again
        onEdt(() -> { alice.module().stop(); alice.module().start(); return null; });
        waitFor("the palettes are loaded again", () -> WhiteboardModule.isPaletteLoadComplete());
        assertTrue("the user's palette is among them",
            WhiteboardModule.palettes.getFileArrayList().toString().contains("sky.jar"));
    }

    @Test
    public void aFileThatIsNoImageIsRefusedByThePaletteBuilderAndTheOthersAreAdded() throws Exception
    {
        File fake = folder.newFile("fake.png");
        Files.write(fake.toPath(), "no picture".getBytes(StandardCharsets.US_ASCII));
        ActionFeature organize = organizeItem();
        SwingUtilities.invokeLater(() -> organize.fireActionFeatureListeners());
        PaletteOrganizeDialog organizer = shown(PaletteOrganizeDialog.class);
        press(organizer, "New...");
        PaletteBuilderDialog builder = shown(PaletteBuilderDialog.class);
        press(builder, "Add Images...");
        // The fake file comes first, so its refusal is shown while the star is still added.
        choose(fake, picture("star", Color.YELLOW));

        // The message is matched exactly.
        assertEquals("fake.png is not an image.", message());
        waitFor("the star is added", () -> find(builder, javax.swing.JList.class).getModel().getSize() == 1);
    }

    @Test
    public void aFileWithoutAPaletteIsNotAddedAndTheOrganizerSaysSo() throws Exception
    {
        // A valid zip whose only entry is a text file, so it holds no palette.
        File notes = folder.newFile("notes.jar");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(notes)))
        {
            zip.putNextEntry(new java.util.zip.ZipEntry("notes/readme.txt"));
            zip.write("no clip art".getBytes(StandardCharsets.US_ASCII));
        }
        ActionFeature organize = organizeItem();
        SwingUtilities.invokeLater(() -> organize.fireActionFeatureListeners());
        PaletteOrganizeDialog organizer = shown(PaletteOrganizeDialog.class);
        List<String> before = rows(organizer);
        press(organizer, "Add...");
        choose(notes);

        assertTrue(message().startsWith("No palette was added"));
        // Neither the static list of added palettes nor the organizer's rows may change.
        assertFalse(WhiteboardModule.addedPalettes.contains(notes.getCanonicalPath()));
        assertEquals(before, rows(organizer));
        press(organizer, "Close");
    }

    @Test
    public void clipArtWithoutAPaletteInsertsNothing() throws Exception
    {
        // Called only for its waits, until both members have loaded their palettes; the feature is
        // not used.
        organizeItem();
        AtomicReference<java.util.Optional<AbstractToolModel>> made = new AtomicReference<java.util.Optional<AbstractToolModel>>();
        final ScreenModel screen = onScreen(alice);
        // Optional.ofNullable lets a null result still set the reference, so a non-null reference
        // means the call returned and the Optional tells whether a tool was made.
        SwingUtilities.invokeLater(() -> made.set(java.util.Optional.ofNullable(fromClipArt(alice, screen))));
        JTabbedPane tabs = shown(JTabbedPane.class);
        java.awt.Window dialog = SwingUtilities.getWindowAncestor(tabs);
        // With no palette there are no tabs, and Insert is disabled.
        assertEquals(0, (int) onEdt(() -> tabs.getTabCount()));
        assertFalse("nothing to insert", onEdt(() -> button(dialog, "Insert").isEnabled()));

        press(dialog, "Cancel");
        waitFor("the dialog is closed", () -> made.get() != null);
        assertFalse("no tool is made", made.get().isPresent());
        assertTrue(tools(screen).isEmpty());
    }

    @Test
    public void thePropertiesOfTheSelectedItemOpenFromTheOptionsMenu() throws Exception
    {
        final AbstractToolModel rect = draw(alice, "rectangletool", 40, 40, 160, 120);
        onEdt(() -> { onScreen(alice).selectTool(rect); return null; });
        // The item is enabled because the rectangle is selected.
        AbstractFeature properties = item(alice, "action", "Properties...");
        assertTrue(properties.isEnabled());

        // Posted later, because the properties dialog is modal.
        SwingUtilities.invokeLater(() -> ((ActionFeature) properties).fireActionFeatureListeners());
        com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesDialog dialog =
            shown(com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesDialog.class);
        press(dialog, "Cancel");
        waitFor("it closes", () -> !dialog.isShowing());
    }

    @Test
    public void aPresentersNoteHoldingABarIsReadBackAsOneNote() throws Exception
    {
        PresentersNote note = new PresentersNote(alice.context());
        note.setSlideName("Intro");
        // A note holding a bar must come back as one note, not split at the bar, so the list reads
        // back as two notes.
        note.setPresenterNotes(Arrays.asList("either|or", "next"));
        WBElement screen = new WBElement("screen");
        note.objectToElement(screen, null);

        PresentersNote read = new PresentersNote(alice.context());
        read.elementToObject((WBElement) screen.getChildren().get(0), null);
        assertEquals(Arrays.asList("either|or", "next"), read.getPresentersNotes());
    }

    @Test
    public void aPresentersNoteLineThatRepeatsTheFirstReachesTheNotesOnALineOfItsOwn() throws Exception
    {
        final AtomicReference<String> delivered = new AtomicReference<String>();
        // A notes provider registered in alice's registry records the subject of every note it is
        // given.
        alice.context().getImps().provideAPI(NotesAPI.class, new NotesAPI() {
            public boolean addNote(String userName, String subject, String content, long stamp, boolean prefix)
            {
                delivered.set(subject);
                return true;
            }

            public List<String> getNotes(long start, long end)
            {
                return new ArrayList<String>();
            }

            public byte getTier()
            {
                return IMPS_TIER_FULL;
            }

            public String getProvider()
            {
                return "notes";
            }
        });
        PresentersNote note = new PresentersNote(alice.context());
        note.setPresenterNotes(Arrays.asList("Agenda", "Quiz", "Agenda"));
        WBElement screen = new WBElement("screen");
        note.objectToElement(screen, null);

        // Reading the element back hands the notes to the provider. "Agenda", "Quiz", "Agenda"
        // arrive as one subject, joined by newlines, with the repeated first line on its own line.
        new PresentersNote(alice.context()).elementToObject((WBElement) screen.getChildren().get(0), null);
        waitFor("the notes are delivered", () -> delivered.get() != null);
        assertEquals("Agenda\nQuiz\nAgenda", delivered.get());
    }

    @Test
    public void aTranslucentColourKeepsItsAlphaInItsRgbaWhenReceivedMergedOrChosen() throws Exception
    {
        // contexts of their own, so that nothing is sent into the session
        WhiteboardContext sender = new WhiteboardContext(true, false);
        WhiteboardContext receiver = new WhiteboardContext(true, false);
        ColorSubAttribute sent = new ColorSubAttribute(sender);
        // Alpha 0x80 is set before the 24-bit colour 0x336699; the expected RGBA 0x80336699 has
        // the alpha in the top byte.
        sent.setAlpha(0x80);
        sent.setRgba(0x336699);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written to a byte stream and read back by a second context.
        sent.objectToStream(new WBOutputStream(bytes, sender));
        ColorSubAttribute received = new ColorSubAttribute(receiver);
        received.streamToObject(WBInputStream.inputStreamFactory(new ByteArrayInputStream(bytes.toByteArray()), receiver, null));
        assertEquals(0x80, received.getAlpha());
        assertEquals("received", 0x80336699L, received.getRgba());

        ColorSubAttribute merged = new ColorSubAttribute(receiver);
        // Merging takes over the alpha as well.
        merged.merge(sent);
        assertEquals("merged", 0x80336699L, merged.getRgba());

        ToolColorList list = new ToolColorList(sender);
        Color chosen = new Color(0x33, 0x66, 0x99, 0x80);
        // A Color chosen with alpha 0x80 must give the same RGBA.
        list.setAttribute(chosen);
        assertEquals("chosen", 0x80336699L, ((ColorSubAttribute) list.getAttribute(chosen)).getRgba());
    }

    @Test
    public void aDragHeldBelowTheScreenTreeAndThenAboveItScrollsItDownAndBackUp() throws Exception
    {
        onEdt(() -> {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("screens");
            for (int i = 0; i < 100; i++)
                root.add(new DefaultMutableTreeNode("screen " + i));
            DndTree tree = new DndTree(new DefaultTreeModel(root));
            JScrollPane pane = new JScrollPane(tree);
            // 100 rows in a 100-pixel-high pane, so the tree can scroll.
            pane.setSize(200, 100);
            pane.doLayout();
            pane.getViewport().doLayout();
            // Twenty autoscroll calls two pixels above the bottom edge of the visible part scroll
            // the tree down.
            for (int i = 0; i < 20; i++)
                tree.autoscroll(new Point(10, tree.getVisibleRect().y + tree.getVisibleRect().height - 2));
            int down = pane.getViewport().getViewPosition().y;
            assertTrue("scrolled down", down > 0);
            // Twenty calls two pixels below the top edge scroll it back up.
            for (int i = 0; i < 20; i++)
                tree.autoscroll(new Point(10, tree.getVisibleRect().y + 2));
            assertTrue("scrolled back up", pane.getViewport().getViewPosition().y < down);
            for (int i = 0; i < 20; i++)
                tree.autoscroll(new Point(10, tree.getVisibleRect().y + tree.getVisibleRect().height - 2));
            // The same twenty calls near the bottom must return the view to the same position as
            // the first drag.
            assertEquals("the same drag down again", down, pane.getViewport().getViewPosition().y);
            return null;
        });
    }

    // == more helpers ==========================================================

    /**
     * The member's whiteboard menu item of that name, as the program shows it: the feature it
     * became under /whiteboard/menu/&lt;type&gt;.
     */
    static AbstractFeature item(WhiteboardSession.Member m, String type, String name)
    {
        // Searches the feature directory for the menu type and returns the first AbstractFeature
        // with the given name; it fails with an AssertionError when none matches.
        FeatureDirectory dir = m.injector.getInstance(FeatureBroker.class)
            .getFeatureAs(FeatureDirectory.class, "/whiteboard/menu/" + type);
        for (java.util.Iterator<Feature> i = dir.featureIterator(); i.hasNext();)
        {
            Feature f = i.next();
            if (f instanceof AbstractFeature && name.equals(((AbstractFeature) f).getName()))
                return (AbstractFeature) f;
        }
        throw new AssertionError("no item " + name + " in " + type);
    }

    /** Alice's Organize Clip Art... once both boards have loaded the palettes. */
    private ActionFeature organizeItem() throws Exception
    {
        // bob's item is awaited first, then alice's, so both members have their palettes.
        waitFor("bob's palettes are loaded", () -> item(bob, "configuration", "Organize Clip Art...").isEnabled());
        final ActionFeature organize = (ActionFeature) item(alice, "configuration", "Organize Clip Art...");
        waitFor("alice's palettes are loaded", () -> organize.isEnabled());
        return organize;
    }

    /** A picture of the member's own, in a file. */
    private File picture(String name, Color color) throws Exception
    {
        // A 40 by 40 circle in the given colour, written as name.png into the temporary folder.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(0, 0, 40, 40);
        g.dispose();
        File file = new File(folder.getRoot(), name + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The image tool's Image from clip art, as its tool button makes the tool. */
    static AbstractToolModel fromClipArt(WhiteboardSession.Member m, ScreenModel screen)
    {
        // The clip art action opens the chooser and blocks until it closes, so callers post this
        // call later.
        AbstractToolModel template = (AbstractToolModel) m.context().getTemplateRegistry().getTemplate("imagetool");
        return template.toolFactory(screen, screen, new ActionEvent(screen, ActionEvent.ACTION_PERFORMED,
            com.dormelio.groupware.whiteboard.tools.ImageToolModel.ACTION_CLIP_ART), false);
    }

    /** Places a made tool on the screen with a click, as the mouse does. */
    static void place(final AbstractToolModel tool, final ScreenModel screen, final int x, final int y) throws Exception
    {
        onEdt(() -> {
            // The press and release go to the canvas of the screen's own context; the tool is
            // added only if it initialises.
            Component canvas = ((ControllerPane) screen.getContext().getController()).getCanvas();
            tool.creationMouseEvent(mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y));
            tool.creationMouseEvent(mouse(canvas, MouseEvent.MOUSE_RELEASED, x, y));
            tool.endCreating();
            if (tool.isInitialized())
                screen.add(tool);
            return null;
        });
    }

    static ImageSelectionButton clipArt(Component c, String name)
    {
        // Depth-first search returning the first button whose image data carries the name, or
        // null.
        if (c instanceof ImageSelectionButton && name.equals(((ImageSelectionButton) c).getData().getName()))
            return (ImageSelectionButton) c;
        for (Component child : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0])
        {
            ImageSelectionButton found = clipArt(child, name);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The rows of the organizer's tree of palettes. */
    static List<String> rows(PaletteOrganizeDialog organizer)
    {
        List<String> rows = new ArrayList<String>();
        try
        {
            // The tree is read on the event thread and waited for; any failure is rethrown as an
            // IllegalStateException.
            SwingUtilities.invokeAndWait(() -> {
                javax.swing.JTree tree = find(organizer, javax.swing.JTree.class);
                for (int i = 0; i < tree.getRowCount(); i++)
                    rows.add(String.valueOf(tree.getPathForRow(i).getLastPathComponent()));
            });
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
        return rows;
    }

    /** The first component of the type in a window now shown, or null. */
    static <T> T find(Class<T> type) throws Exception
    {
        // Searches only windows that are showing, in the order AWT lists them.
        return onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
            {
                T found = w.isShowing() ? find(w, type) : null;
                if (found != null)
                    return found;
            }
            return null;
        });
    }

    /**
     * Depth-first, testing the component itself before its children.
     */
    static <T> T find(Component c, Class<T> type)
    {
        if (type.isInstance(c))
            return type.cast(c);
        for (Component child : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0])
        {
            T found = find(child, type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Waits for a window showing a component of the type. */
    static <T> T shown(Class<T> type) throws Exception
    {
        // 300 tries 50 milliseconds apart, about 15 seconds, before giving up.
        for (int i = 0; i < 300; i++)
        {
            T found = find(type);
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " is shown");
    }

    static javax.swing.AbstractButton button(Component c, String text)
    {
        // The button's text must match exactly.
        if (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText()))
            return (javax.swing.AbstractButton) c;
        for (Component child : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0])
        {
            javax.swing.AbstractButton found = button(child, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Presses a button of the window later, as a dialog that it opens holds the event thread. */
    static void press(Component window, String text) throws Exception
    {
        // The button is found on the event thread and its click is posted, so this returns before
        // any dialog the click opens.
        javax.swing.AbstractButton b = onEdt(() -> button(window, text));
        assertNotNull(text, b);
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /** Chooses the files in the file dialog that is shown. */
    static void choose(File... files) throws Exception
    {
        JFileChooser chooser = shown(JFileChooser.class);
        onEdt(() -> {
            // Only the first file is chosen when the chooser takes a single file.
            if (chooser.isMultiSelectionEnabled())
                chooser.setSelectedFiles(files);
            else
                chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
            return null;
        });
        waitFor("the file dialog is closed", () -> !chooser.isShowing());
    }

    /** The text of the message that is shown, which is then closed with OK. */
    static String message() throws Exception
    {
        JOptionPane pane = shown(JOptionPane.class);
        // The message text is read from a text component, or else from String.valueOf of the
        // message object.
        String text = onEdt(() -> pane.getMessage() instanceof javax.swing.text.JTextComponent
            ? ((javax.swing.text.JTextComponent) pane.getMessage()).getText() : String.valueOf(pane.getMessage()));
        press(pane, "OK");
        waitFor("the message is closed", () -> !pane.isShowing());
        return text;
    }

    ScreenModel sameOrNull(WhiteboardSession.Member m, ScreenModel screen)
    {
        try
        {
            // Always translates from alice; any failure, such as bob not yet having the screen,
            // gives null.
            return copy(alice, m, screen);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    static javax.swing.JCheckBox findCheckBox(java.awt.Container c, String text)
    {
        for (java.awt.Component child : c.getComponents())
        {
            // The check box text is matched by prefix.
            if (child instanceof javax.swing.JCheckBox && ((javax.swing.JCheckBox) child).getText().startsWith(text))
                return (javax.swing.JCheckBox) child;
            if (child instanceof java.awt.Container)
            {
                javax.swing.JCheckBox found = findCheckBox((java.awt.Container) child, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static List<String> groupNames(WhiteboardSession.Member m)
    {
        List<String> names = new ArrayList<String>();
        WBNode root = m.context().getDataModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
            names.add(((ScreenModel) root.getChildAt(i)).getScreenName());
        return names;
    }

    static ScreenRoot group(WhiteboardSession.Member m, String name)
    {
        // The first top-level group with the name, or null.
        WBNode root = m.context().getDataModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
        {
            if (name.equals(((ScreenModel) root.getChildAt(i)).getScreenName()))
                return (ScreenRoot) root.getChildAt(i);
        }
        return null;
    }

    static List<String> names(WhiteboardScreenNode node)
    {
        // Collects names in pre-order, the node before its children.
        List<String> list = new ArrayList<String>();
        list.add(node.getName());
        for (int i = 0; i < node.getChildCount(); i++)
            list.addAll(names(node.getChild(i)));
        return list;
    }

    /** Saves a screen as the export actions do, with a progress that shows nothing. */
    static void save(final SaveProcessor processor, final File file, final ScreenModel screen) throws Exception
    {
        onEdt(() -> {
            // Run on the event thread: one screen at unlimited depth, with a progress that shows
            // nothing; any save error fails the test.
            processor.setFileToSave(file);
            processor.setScreensToProcess(new ScreenModel[] { screen });
            processor.setDepth(Integer.MAX_VALUE);
            processor.saveProcessor(new NoUIProgress());
            assertFalse("saved without error", processor.getFileSaveError());
            return null;
        });
    }

    @Test
    public void screensChosenOutOfOrderAreExportedToPdfInTheOrderOfTheTree() throws Exception
    {
        final ScreenRoot group = alice.context().getDataModel().getPublicScreens();
        final TreePath[] paths = onEdt(() -> {
            // A second screen is added, the first two are named Alpha and Beta, and the display
            // model is rebuilt.
            ActionUtilities.newScreen(alice.context(), 1, ActionUtilities.AFTER, false);
            ((ScreenModel) group.getChildAt(0)).setScreenName("Alpha");
            ((ScreenModel) group.getChildAt(1)).setScreenName("Beta");
            // the screen tree's model, as the screen explorer makes it; Beta is chosen first
            alice.context().getDataModel().setDisplayModel(com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities
                .createScreenTreeModel(alice.context().getDataModel().getRoot(), alice.context()));
            // The paths list Beta before Alpha.
            return new TreePath[] { new TreePath(((ScreenModel) group.getChildAt(1)).getDisplayPeer().getPath()),
                new TreePath(((ScreenModel) group.getChildAt(0)).getDisplayPeer().getPath()) };
        });
        AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
        // Posted later, because the export opens a file chooser; done turns true when the action
        // returns.
        SwingUtilities.invokeLater(() -> {
            new com.dormelio.groupware.whiteboard.module.ui.menu.NavExportPDFAction(alice.context(),
                new javax.swing.JPopupMenu(), paths, 1).actionPerformed(null);
            done.set(true);
        });
        // Chosen as "screens", written as screens.pdf.
        choose(new File(folder.getRoot(), "screens"));
        waitFor("the export ends", () -> done.get());
        com.lowagie.text.pdf.PdfReader pdf = new com.lowagie.text.pdf.PdfReader(
            new File(folder.getRoot(), "screens.pdf").getPath());
        String text = "";
        // The contents of all pages are joined, then Alpha must come before Beta.
        for (int i = 1; i <= pdf.getNumberOfPages(); i++)
            text += new String(pdf.getPageContent(i), StandardCharsets.ISO_8859_1);
        assertTrue("Alpha before Beta", text.contains("Beta") && text.indexOf("Alpha") < text.indexOf("Beta"));
    }

    @Test
    public void theSelectedToolsAreExportedToAWhiteboardFileAPdfAndAnImage() throws Exception
    {
        final AbstractToolModel rect = draw(alice, "rectangletool", 40, 40, 100, 90);
        draw(alice, "ellipsetool", 200, 150, 260, 190);
        final ScreenModel screen = onScreen(alice);
        AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
        SwingUtilities.invokeLater(() -> {
            // Only the rectangle is selected before the export action runs.
            screen.selectTool(rect);
            new com.dormelio.groupware.whiteboard.module.ui.menu.ToolExportWBDAction(alice.context(),
                new javax.swing.JPopupMenu(), screen).actionPerformed(null);
            done.set(true);
        });
        choose(new File(folder.getRoot(), "selection"));
        waitFor("the export ends", () -> done.get());
        String xml = new String(Files.readAllBytes(new File(folder.getRoot(), "selection.wbd").toPath()),
            StandardCharsets.UTF_8);
        // The whiteboard file must name the rectangle's tool and not the ellipse's.
        assertTrue("the rectangle alone", xml.contains("rectangletool") && !xml.contains("ellipsetool"));
        for (final String kind : new String[] {"PDF", "Image"})
        {
            // The flag is reset before each export, so each wait sees its own export end.
            done.set(false);
            SwingUtilities.invokeLater(() -> {
                screen.selectTool(rect);
                ("PDF".equals(kind) ? new com.dormelio.groupware.whiteboard.module.ui.menu.ToolExportPDFAction(
                    alice.context(), new javax.swing.JPopupMenu(), screen)
                    : new com.dormelio.groupware.whiteboard.module.ui.menu.ToolExportImageAction(alice.context(),
                    new javax.swing.JPopupMenu(), screen)).actionPerformed(null);
                done.set(true);
            });
            choose(new File(folder.getRoot(), "selection"));
            waitFor("the " + kind + " export ends", () -> done.get());
        }
        // each file dialog starts from the file saved last, so the names build on each other
        assertTrue("the PDF is written", new File(folder.getRoot(), "selection.wbd.pdf").length() > 0);
        assertTrue("the image is written", new File(folder.getRoot(), "selection.pdf.png").length() > 0);
    }

    @Test
    public void anImageFromAFileIsMadeAsAFileImageAndNotAsClipArt() throws Exception
    {
        File star = picture("star", Color.YELLOW);
        final ScreenModel screen = onScreen(alice);
        final AbstractToolModel template = (AbstractToolModel) alice.context().getTemplateRegistry().getTemplate("imagetool");
        AtomicReference<AbstractToolModel> made = new AtomicReference<AbstractToolModel>();
        // Posted later, because the file action opens a chooser.
        SwingUtilities.invokeLater(() -> made.set(template.toolFactory(screen, screen, new ActionEvent(screen,
            ActionEvent.ACTION_PERFORMED, com.dormelio.groupware.whiteboard.tools.ImageToolModel.ACTION_FILE), false)));
        choose(star);
        waitFor("the image tool is made", () -> made.get() != null);
        // The tool made from a file keeps the file action's name.
        assertEquals(com.dormelio.groupware.whiteboard.tools.ImageToolModel.ACTION_FILE, made.get().getActionName());
    }

    @Test
    public void theSameImageAddedTwiceToAPaletteIsRefused() throws Exception
    {
        File star = picture("star", Color.YELLOW);
        byte[] bytes = Files.readAllBytes(star.toPath());
        com.dormelio.util.imageLoading.PropertyTableModel table = new com.dormelio.util.imageLoading.PropertyTableModel();
        table.addEntry(new com.dormelio.util.imageLoading.ImageData(bytes, star.getPath(), star.getPath(), null, null), null);
        try
        {
            // The same bytes and path offered again are refused with a RuntimeException, leaving
            // one row.
            table.addEntry(new com.dormelio.util.imageLoading.ImageData(bytes, star.getPath(), star.getPath(), null, null), null);
            fail("the star is added twice");
        }
        catch (RuntimeException expected)
        {
        }
        assertEquals(1, table.getRowCount());
    }

    @Test
    public void theScreenMenuCopiesToTheRoomsTheScreensChosenLast() throws Exception
    {
        onEdt(() -> {
            ActionUtilities.createScreenGroup("Room 1", alice.context());
            // a breakout room's screens carry its group, as the group listener sets it
            group(alice, "Room 1").setGroupID((short) 1);
            com.dormelio.groupware.whiteboard.module.ui.menu.ScreenEditMenu menu =
                new com.dormelio.groupware.whiteboard.module.ui.menu.ScreenEditMenu(alice.context(),
                new javax.swing.JPopupMenu(), null);
            // the screen is chosen after the menu was made, as a popup that is shown again does
            DisplayNode chosen = new DisplayNode();
            chosen.setUserObject(publicScreen(alice));
            // The paths are set after the menu was made; the copy item must then be enabled.
            menu.setPaths(new TreePath[] { new TreePath(chosen) });
            assertTrue(button(menu.getPopupMenu(), "Copy Screens to Breakout Rooms...").isEnabled());
            return null;
        });
    }

    @Test
    public void aToolSelectedByTwoThreadsAtOnceIsSelectedOnce() throws Exception
    {
        final AbstractToolModel rect = draw(alice, "rectangletool", 40, 40, 100, 90);
        final com.dormelio.groupware.whiteboard.dataModel.SelectionManager selection =
            new com.dormelio.groupware.whiteboard.dataModel.SelectionManager(alice.context(), onScreen(alice));
        Thread[] threads = new Thread[2];
        // both wait for the model, as a receipt and the mouse may select at the same time
        synchronized (alice.context().getDataModel())
        {
            // The test holds the data model's monitor while both threads start selecting the same
            // tool.
            for (int i = 0; i < threads.length; i++)
            {
                threads[i] = new Thread(() -> selection.selectTool(rect));
                threads[i].start();
            }
            // A thread is BLOCKED only while waiting for a monitor, so both are queued on the
            // model before the lock is released.
            for (Thread thread : threads)
                while (thread.getState() != Thread.State.BLOCKED)
                    Thread.sleep(10);
        }
        // Each thread is given up to five seconds to finish; the rectangle must end up selected
        // once.
        for (Thread thread : threads)
            thread.join(5000);
        assertEquals(1, selection.getSelectedToolCount());
    }

    @Test
    public void slidesWhoseOfficeLoaderEndsAtOnceSayWhyInsteadOfHanging() throws Exception
    {
        // with no office program the loader fails as soon as it starts, before the modal
        // progress dialog is up; the dialog must still close and the import say why
        File slides = File.createTempFile("lesson", ".odp");
        // A four-byte file with the .odp suffix.
        Files.write(slides.toPath(), new byte[] { 'P', 'K', 3, 4 });
        com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport importer =
            onEdt(() -> new com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport());
        // The result of this import is ignored; only the later conversion is checked.
        importer.importFromFile(slides, alice.context(), 640, 480);
        AtomicReference<Exception> said = new AtomicReference<Exception>();
        // Asked for on the event thread; the exception thrown must mention that the conversion
        // failed.
        SwingUtilities.invokeLater(() -> {
            try { importer.getScreenImages(1, 1); } catch (Exception ex) { said.set(ex); }
        });
        waitFor("the import ends", () -> said.get() != null);
        assertTrue(said.get().getMessage(), said.get().getMessage().contains("failed to convert"));
    }
}
