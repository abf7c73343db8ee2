/*
 * Plugs a quiz tool into the groupware application: it builds new/open/save menu items, a
 * show/hide check box and toolbar toggle, registers them with the host, and exposes the quiz bean
 * through a document-handling API. The bean, the client list and the connection send events that
 * set the isChair, isConnected, forceShow and canSave flags. Each such event ends in
 * updateVisibility, which enables the controls, adds or removes the menu items, and shows or hides
 * the module. These listeners are attached only by configure(Client, Frame); the no-argument
 * configure creates a bean and nothing else.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.imps.DocumentHandlingAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

public class QuizModule extends ModuleAdapter
    implements PropertyChangeListener, ConnectionListener, ActionListener
{
    /**
     * Static fields are initialised in textual order, so quizModuleClass is still null here;
     * resolveClass runs and its result is cached for later use.
     */
    private static I18n i18n = new I18n(QuizModule.quizModuleClass != null?  QuizModule.quizModuleClass :
            (quizModuleClass = resolveClass("com.dormelio.groupware.quiz.module.QuizModule")));

    private ImageIcon quizIcon = i18n.getIcon("QuizModule.quizIcon");
    private ImageIcon toolIcon = i18n.getIcon("QuizModule.showTool");

    private JMenuItem newMenu;
    private JMenuItem saveMenu;
    private JMenuItem openMenu;
    private JCheckBoxMenuItem showMenu;
    private JToggleButton showTool;

    /** the client instance */
    private Client client = null;

    /** the client list */
    private ClientList clients = null;

    /** is connected */
    private boolean isConnected = false;

    /** whether I am the chair */
    private boolean isChair = false;

    /** whether the quiz frame is forced on */
    private boolean forceShow = false;

    /** whether the quiz can be saved */
    private boolean canSave = false;

    static Class quizModuleClass;
    static Class documentHandlingAPIClass;

    static Class loadQuizCmdClass;
    static Class startQuizCmdClass;
    static Class stopQuizCmdClass;

    /**
     * The slots passed to registerInterfaceItem (1/4, 1/5, 1/6 and 1/1) must match the ones
     * updateVisibility removes and re-adds, or items could be duplicated or left behind.
     */
    public QuizModule()
    {
        super("Quiz");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(7);
        registerTitle(i18n.getString("QuizModule.title"));
        newMenu = new CMenuItem(i18n.getString("QuizModule.quizMenu"));
        openMenu = new CMenuItem(i18n.getString("QuizModule.quizMenu"));
        saveMenu = new CMenuItem(i18n.getString("QuizModule.quizMenu"));
        showMenu = new CCheckBoxMenuItem(i18n.getString("QuizModule.showMenu"));
        showTool = new JToggleButton(toolIcon);
        showTool.setPreferredSize(new Dimension(28, 28));
        showMenu.setToolTipText(i18n.getString("QuizModule.showTip"));
        showTool.setToolTipText(i18n.getString("QuizModule.showTip"));
        newMenu.setToolTipText(i18n.getString("QuizModule.newTip"));
        openMenu.setToolTipText(i18n.getString("QuizModule.openTip"));
        saveMenu.setToolTipText(i18n.getString("QuizModule.saveTip"));
        newMenu.addActionListener(this);
        openMenu.addActionListener(this);
        saveMenu.addActionListener(this);

        // The menu reports through an action listener but the toggle through an item listener, so
        // a programmatic setSelected on showTool also reaches changeState.
        showMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                changeState(showMenu.isSelected());
            }
        });

        showTool.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean state = e.getStateChange() == ItemEvent.SELECTED;
                changeState(state);
            }
        });

        registerIcon(quizIcon);
        registerInterfaceItem(1, 4, newMenu);
        registerInterfaceItem(1, 5, openMenu);
        registerInterfaceItem(1, 6, saveMenu);
        registerInterfaceItem(1, 1, showMenu);
        Imps.createContext(getModuleName());

        // The document API is backed by the inner DocumentHandler, which forwards to whatever bean
        // getBean returns when it is called.
        Imps.provideAPI(
                documentHandlingAPIClass != null? documentHandlingAPIClass :
                    (documentHandlingAPIClass = resolveClass("com.dormelio.groupware.imps.DocumentHandlingAPI")),
                new DocumentHandler(), getModuleName());
    }

    /**
     * Each command class is resolved once and cached in its static field; each call returns a new
     * array holding the three classes.
     */
    public Class[] getCommandClasses()
    {
        return new Class[] {
                loadQuizCmdClass != null? loadQuizCmdClass :
                    (loadQuizCmdClass = resolveClass(
                            "com.dormelio.groupware.quiz.module.LoadQuizCmd")),
                startQuizCmdClass != null? startQuizCmdClass :
                    (startQuizCmdClass = resolveClass(
                            "com.dormelio.groupware.quiz.module.StartQuizCmd")),
                stopQuizCmdClass != null? stopQuizCmdClass :
                    (stopQuizCmdClass = resolveClass(
                            "com.dormelio.groupware.quiz.module.StopQuizCmd"))
                };
    }

    /**
     * These listeners are what later trigger propertyChange and connectionStatusChanged, so this
     * method must run before chair, lock, quiz-count or connection changes can affect the
     * controls.
     */
    public void configure(Client client, Frame top)
        throws ModuleException
    {
        QuizBean bean = new QuizBean();
        this.client = client;
        this.clients = client.getClientList();
        bean.setClient(client);
        bean.setAppFrame(top);
        setBean(bean);
        bean.addPropertyChangeListener("locked", this);
        bean.addPropertyChangeListener("quizCount", this);
        clients.addPropertyChangeListener("chair", this);
        client.addConnectionListener(this);
    }

    public void configure()
        throws ModuleException
    {
        QuizBean bean = new QuizBean();
        setBean(bean);
    }

    /**
     * Applies the flags as they stand when the module is installed, since events may have arrived
     * before app was available.
     */
    public void installHook()
    {
        updateVisibility();
    }

    public Object getLayoutHint(int which)
    {
        // Only hint 5 is answered here, with FALSE; every other hint falls through to the
        // adapter's default.
        if (which == 5)
        {
            return Boolean.FALSE;
        }

        return super.getLayoutHint(which);
    }

    /**
     * A request to hide is reversed when bean.close() returns false, so the module stays shown;
     * for example, if state is false and close refuses, state becomes true before the tooltip and
     * visibility are applied.
     */
    private void changeState(boolean state)
    {
        QuizBean theBean = (QuizBean) getBean();

        if (!state && !theBean.close())
        {
            state = !state;
        }

        String tip;

        if (state)
        {
            tip = i18n.getString("QuizModule.hideTip");
        }

        else
        {
            tip = i18n.getString("QuizModule.showTip");
        }

        showMenu.setToolTipText(i18n.getString("QuizModule.showTip"));
        showTool.setToolTipText(tip);
        visibilityItemStateChanged(state);
    }

    public void actionPerformed(ActionEvent e)
    {
        QuizBean theBean = (QuizBean) getBean();

        // For a new quiz the module is made visible before create runs; an opened quiz is shown
        // only if load reports success.
        if (e.getSource() == newMenu)
        {
            visibilityItemStateChanged(true);
            theBean.create();
        }

        else if (e.getSource() == saveMenu)
        {
            theBean.save();
        }

        else if (e.getSource() == openMenu)
        {
            if (theBean.load())
            {
                visibilityItemStateChanged(true);
            }
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        String nm = e.getPropertyName();

        // When this client loses the chair while connected, the toggle is cleared later on the
        // Swing thread; that fires its item listener and so goes through changeState(false), which
        // the bean may still refuse.
        if (nm.equals("chair"))
        {
            Chair chair = ChairProtocol.getChair(clients);
            isChair = chair.isMe();

            if (!isChair && isConnected && showTool.isSelected())
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        showTool.setSelected(false);
                    }
                });
            }
        }

        else if (nm.equals("locked"))
        {
            QuizBean theBean = (QuizBean) getBean();
            // While the bean reports testing, forceShow keeps the module visible and disables
            // every control.
            forceShow = theBean.isTesting();
        }

        else if (nm.equals("quizCount"))
        {
            // The new count decides saving: a count of 0 gives canSave false, and 3 gives true.
            canSave = ((Integer) e.getNewValue()).intValue() > 0;
        }

        updateVisibility();
    }

    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Only action code 2 counts as connected; every other action clears the flag.
        isConnected = e.getAction() == 2;
        updateVisibility();
    }

    private void updateVisibility()
    {
        // Enabled states are set even before the module is installed; saving also needs at least
        // one quiz.
        newMenu.setEnabled(!forceShow);
        openMenu.setEnabled(!forceShow);
        saveMenu.setEnabled(!forceShow && canSave);
        showMenu.setEnabled(!forceShow);
        showTool.setEnabled(!forceShow);

        if (app == null)
        {
            return;
        }

        // A connected client that is not the chair loses all four menu items; a disconnected
        // client or the chair gets them back.
        if (isConnected && !isChair)
        {
            app.removeInterfaceItem(this, 1, 1,
                showMenu);
            app.removeInterfaceItem(this, 1, 4,
                newMenu);
            app.removeInterfaceItem(this, 1, 5,
                openMenu);
            app.removeInterfaceItem(this, 1, 6,
                saveMenu);
        }

        else
        {
            app.addInterfaceItem(this, 1, 1, showMenu);
            app.addInterfaceItem(this, 1, 4, newMenu);
            app.addInterfaceItem(this, 1, 5, openMenu);
            app.addInterfaceItem(this, 1, 6, saveMenu);
        }

        // Visibility follows forceShow or the menu check box; the toggle's own state is not read
        // here.
        app.setModuleVisible(this, forceShow || showMenu.isSelected());
    }

    public boolean requestClose()
    {
        // The check box is disabled exactly while forceShow is set, so a testing quiz cannot be
        // closed this way.
        if (!showMenu.isEnabled())
        {
            return false;
        }

        if (isVisible())
        {
            setVisible(false);
            showMenu.setSelected(false);
            return true;
        }

        return false;
    }

    /**
     * Just like Class.forName but convert any ClassNotFoundExceptions into
     * NoClassDefFoundErrors to avoid explicit exception handling.
     *
     * @param className the name of the class
     * @return the class
     */

    static Class resolveClass(String className)
    {
        try
        {
            return Class.forName(className);
        }

        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Routes the host's document requests to the current quiz bean; getTier reports a fixed tier
     * of 32.
     */
    private class DocumentHandler implements DocumentHandlingAPI
    {
        public String getProvider()
        {
            return getModuleName();
        }

        public byte getTier()
        {
            return 32;
        }

        public boolean closeDocuments()
        {
            return ((QuizBean)getBean()).close();
        }

        public boolean openDocument(File file)
        {
            return ((QuizBean)getBean()).load(file);
        }

        public void newDocument()
        {
            ((QuizBean)getBean()).create();
        }

        public boolean isDocumentChanged()
        {
            return false;
        }

        public void setDocumentChanged(boolean docChanged)
        {
        }
    }
}
