/*
 * Plugs the quiz tool into the client's module lifecycle. attach builds the quiz bean and
 * subscribes this module to the bean and to the client list. It also registers quiz commands and
 * offers disconnect, document and quiz-library services through imps. setupUI then builds the
 * menu, load and panel features and publishes them according to whether the local user holds the
 * chair. Chair changes, the bean's locked and quizCount events and the show-menu toggle all lead
 * to updateVisibility, which adds or removes the panel feature. The quizBean field is the shared
 * state; it exists only between attach and detach, so attach and then setupUI must run before any
 * event or visibility update arrives.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.DocumentHandlingAPI;
import com.dormelio.groupware.imps.QuizModelAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This is the Quiz module.
 */
public class QuizModule
    extends AbstractClientModule
    implements ModulePublisherInfo, PropertyChangeListener, ConnectionListener
{
    /**
     * Returned as the module name, and as the provider name by the disconnect query, the document
     * handler and the model API.
     */
    private static final String MODULE_NAME = "Quiz";

    /**
     * I18N for this class.
     */
    private static I18n i18n = I18n.create(QuizModule.class);

    private ImageIcon quizIcon = i18n.getIcon("QuizModule.quizIcon");
    private ImageIcon toolIcon = i18n.getIcon("QuizModule.showTool");

    /**
     * Set in attach and cleared in detach; the chair is fetched from it, so it must be non-null
     * whenever a chair event arrives or setupUI runs.
     */
    private ClientList clients = null;
    private boolean isConnected = false;
    private boolean isChair = false;
    /**
     * Only read, in updateVisibility; nothing in this class assigns it, so visibility there
     * follows the show-menu feature alone.
     */
    private boolean forceShow = false;
    /**
     * Becomes true when the bean reports a quizCount above zero; see propertyChange.
     */
    private boolean canSave = false;

    /**
     * attach takes the module's bean from this provider, and the load feature asks it again for
     * each dropped file.
     */
    private Provider<QuizBean> beanProvider;

    private Imps imps;
    private FeatureBroker broker;

    /**
     * Null before attach and after detach; mayDisconnect checks for that, while the document
     * handler, the features and detach assume a bean exists.
     */
    private QuizBean quizBean = null;

    private ConferencingEngine confEngine;
    private Provider<LoadQuizCmd> loadQuizCmdProvider;
    private Provider<StartQuizCmd> startQuizCmdProvider;
    private Provider<StopQuizCmd> stopQuizCmdProvider;
    private ClientProvider clientProvider;
    private ChairProtocol chairProtocol;

    private ActionFeature newQuizFeature;
    private ActionFeature openQuizFeature;
    private ActionFeature saveQuizFeature;
    private BooleanFeature showMenuFeature;
    private ComponentFeature quizPanelFeature;

    private LoadFeature loadQuiz;

    private SwingRunner swingRunner;


    @Inject
    public QuizModule(ComponentRegistrar registrar, ConferencingEngine confEngine)
    {
        registrar.registerComponent(this);
        this.confEngine = confEngine;
    }


    public String getNameOfModule()
    {
        return MODULE_NAME;
    }


    public String getDisplayNameOfModule()
    {
        return i18n.getString(StringsProperties.QUIZMODULE_TITLE);
    }


    @Inject
    public void initFeatureBroker(FeatureBroker broker)
    {
        this.broker = broker;
    }


    @Inject
    public void initQuizBeanProvider(Provider<QuizBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }


    @Inject
    protected void initImps(Imps imps)
    {
        this.imps = imps;
    }


    @Inject
    public void initClientProvider(ClientProvider clientProvider)
    {
        this.clientProvider = clientProvider;
    }


    @Inject
    public void initChairProtocol(ChairProtocol chairProtocol)
    {
        this.chairProtocol = chairProtocol;
    }


    @Inject
    public void initHandCmdProviders(Provider<LoadQuizCmd> loadQuizCmdProvider,
                                     Provider<StartQuizCmd> startQuizCmdProvider,
                                     Provider<StopQuizCmd> stopQuizCmdProvider)
    {
        this.loadQuizCmdProvider = loadQuizCmdProvider;
        this.startQuizCmdProvider = startQuizCmdProvider;
        this.stopQuizCmdProvider = stopQuizCmdProvider;
    }


    @Inject
    public void initSwingRunner(SwingRunner swingRunner)
    {
        this.swingRunner = swingRunner;
    }


    /**
     * Looks the icon up again under the same key used for quizIcon rather than returning that
     * field.
     */
    public Icon getModuleIcon()
    {
        return i18n.getIcon("QuizModule.quizIcon");
    }


    /**
     * Called from attach once quizBean is set; the anonymous query reads quizBean and isChair each
     * time it is asked, so it reflects the role and the bean at disconnect time.
     */
    private void setDisconnectQueryAPI()
    {
        /**
         * This provides a query for Disconnect() so if a quiz is being
         * administered it asks if that's okay before disconnecting.
         */
        DisconnectQueryAPI discQuery = new DisconnectQueryAPI()
        {
            public String getProvider()
            {
                return MODULE_NAME;
            }


            public byte getTier()
            {
                return IMPS_TIER_FULL;
            }


            // Returns 0 or -1. Dialog results are compared with 0 and 1, JOptionPane's yes and no
            // values.
            public byte mayDisconnect()
            {
                // With no bean there is nothing to ask about, so the answer is 0.
                if (quizBean == null) {
                    return 0;
                }

                if (isChair) {
                    if (quizBean.isTesting()) {
                        int result = ModalDialog.showConfirmDialog(quizBean, i18n
                        .getString(StringsProperties.QUIZMODULE_EXITQUIZBEINGADMINISTERED),
                        i18n.getString(StringsProperties.QUIZMODULE_CONFIRMEXIT), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                        // Yes returns 0 and No returns -1 at once; any other result leaves the
                        // switch and falls through to the unsaved-work check below.
                        switch (result) {
                            case 0:
                                return 0;
                            case 1:
                                return -1;
                        }

                    }

                    QuizLib lib = quizBean.getQuizLib();
                    List quizes = lib.getQuizzes();
                    int result;
                    boolean hasChanged = false;

                    // Unsaved work is either the quiz being edited or any library quiz whose
                    // needsSaving is true; the loop stops at the first such quiz, so in a library
                    // of ten whose second quiz is unsaved, only two are checked.
                    if (quizBean.isEditingModifiedQuiz()) {
                        hasChanged = true;
                    }

                    for (Iterator i = quizes.iterator(); i.hasNext();) {
                        Quiz quiz = (Quiz) i.next();

                        if (quiz.needsSaving()) {
                            hasChanged = true;
                            break;
                        }
                    }

                    if (hasChanged) {
                        result = ModalDialog.showConfirmDialog(quizBean, i18n
                        .getString(StringsProperties.QUIZMODULE_EXITQUIZLIBRARYNOTSAVED),
                        i18n.getString(StringsProperties.QUIZMODULE_CONFIRMEXIT), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                        // Here any result other than 1 counts as yes, so a dismissed dialog
                        // returns 0.
                        switch (result) {
                            case 0:
                                return 0;
                            case 1:
                                return -1;
                            default:
                                return 0;
                        }
                    }
                }
                else {
                    // Non-chair path: only a viewer whose state is 2 triggers the prompt; with no
                    // viewer, or any other state, the method ends with 0.
                    QuizViewer viewer = quizBean.getQuizViewer();

                    if ((viewer != null) && (viewer.getState() == 2)) {
                        int result = ModalDialog.showConfirmDialog(quizBean, i18n
                        .getString(StringsProperties.QUIZMODULE_QUIZNOTHANDEDINONEXIT),
                        i18n.getString(StringsProperties.QUIZMODULE_CONFIRMEXIT), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                        switch (result) {
                            case 0:
                                return 0;
                            case 1:
                                return -1;
                        }
                    }
                }

                return 0;
            }
        };

        imps.provideAPI(DisconnectQueryAPI.class, discQuery);
    }


    /**
     * Needs createFeatures to have run, since updateVisibility reads showMenuFeature and
     * quizPanelFeature.
     */
    public void installHook()
    {
        updateVisibility();
    }


    /**
     * Runs from the show-menu value listener after each change. When the menu is being turned off,
     * the bean is asked to close first; the panel is then added or removed according to the
     * feature's current value.
     */
    private void changeState()
    {
        boolean state = showMenuFeature.getValue().booleanValue();

        QuizDebug.info(this, "changeState("+state+")");

        if (!state) {
            if (!quizBean.close(true)) {
                state = !state;

            }
        }

        if(state) {
            String tip = i18n.getString(StringsProperties.QUIZMODULE_HIDETIP);
        }
        else {
            String tip = i18n.getString(StringsProperties.QUIZMODULE_SHOWTIP);
        }
        updateVisibility();
    }


    /**
     * A property of the client list or the quiz bean has changed. If the
     * Chair has changed, the features are published according to whether
     * we are the Chair.
     *
     * @param e The PropertyChangeEvent that describes the event.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String nm = e.getPropertyName();

        // The chair is read again from the client list on every "chair" event. Apart from
        // setupUI, this is the only place the isChair field changes after construction.
        if (nm.equals("chair")) {
            // Relies on clients having been set in attach.
            Chair chair = chairProtocol.fetchChair(clients);

            isChair = chair.isMe();
            publishFeatures(isChair);
        } else if (nm.equals("locked")) {
            // Mirrors the bean's testing state into the show-menu toggle, which can fire its value
            // listener and so changeState.
            showMenuFeature.setValue(new Boolean(quizBean.isTesting()));
        } else if (nm.equals("quizCount")) {
            // The new value must be an Integer; for example 0 gives canSave false and 3 gives
            // true.
            canSave = ((Integer) e.getNewValue()).intValue() > 0;
        }

        // Runs for every property event this object receives, whatever its name.
        updateVisibility();
    }


    /**
     * Called by the session when the connection status changes.
     *
     * @param e the ConnectionEvent that describes the state change.
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Only an action code of 2 sets isConnected true; any other code sets it false.
        isConnected = (e.getAction() == 2);
        updateVisibility();
    }


    /**
     * With the toggle off the panel is removed, and with it on the panel is added; the broker is
     * asked every time, whether or not the panel is already present.
     */
    private void updateVisibility()
    {
        if (!forceShow && !showMenuFeature.getValue().booleanValue()) {
            broker.removeFeature(quizPanelFeature);
        } else {
            broker.addFeature(quizPanelFeature);
        }
    }


    /**
     * Acts only when the toggle is enabled. Setting it false fires the value listener and
     * changeState, which may ask the bean to close; otherwise nothing changes and false is
     * returned.
     */
    public boolean requestClose()
    {
        if (showMenuFeature.isEnabled()) {
            showMenuFeature.setValue(false);
            updateVisibility();
            return true;
        }

        return false;
    }

    /**
     * This class handles document (descriptor) management for the module.
     */
    private class DocumentHandler
        implements DocumentHandlingAPI
    {
        public String getProvider()
        {
            return MODULE_NAME;
        }


        public byte getTier()
        {
            return IMPS_TIER_FULL;
        }


        /**
         * The bean's close(false) runs first, and a refusal ends with false and no dialog. The
         * prompt appears only when the library is modified and holds at least one quiz, so an
         * empty modified library closes without asking.
         */
        public boolean closeDocuments()
        {
            if (!quizBean.close(false)) {
                return false;
            }

            QuizLib lib = quizBean.getQuizLib();

            if (lib.isModified() && (lib.size() != 0)) {
                int result = ModalDialog.showConfirmDialog(quizBean, i18n
                .getString(StringsProperties.QUIZMODULE_MODIFIEDEXIT),
                i18n.getString(StringsProperties.QUIZMODULE_CONFIRMEXIT), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                // A result of 1 closes without saving and 2 cancels; every other value, yes
                // included, saves and returns whether the save succeeded.
                switch (result) {
                    default:
                        return quizBean.save();
                    case 1:
                        return true;
                    case 2:
                        return false;
                }
            }

            return true;
        }


        /**
         * Both document calls go straight to the bean; openDocument returns the bean's load
         * result.
         */
        public boolean openDocument(File file)
        {
            return quizBean.load(file);
        }


        public void newDocument()
        {
            quizBean.create();
        }
    }

    /**
     * Implements the API used to read quiz libraries.
     */
    private class ModelAPI
        implements QuizModelAPI
    {
        public String getProvider()
        {
            return MODULE_NAME;
        }


        public byte getTier()
        {
            return IMPS_TIER_FULL;
        }


        public com.dormelio.groupware.imps.quiz.Quiz[] readQuizLibrary(File file)
            throws IOException
        {
            // Converts the file to a URL and reuses the URL reader, so both overloads parse and
            // fail the same way.
            return readQuizLibrary(file.toURL());
        }


        /**
         * Parses the stream as XML and returns one wrapped quiz per quiz child of a root named
         * quizzes. Other children are ignored, and a root with no quiz children yields an empty
         * array.
         */
        public com.dormelio.groupware.imps.quiz.Quiz[] readQuizLibrary(URL url)
            throws IOException
        {
            BufferedInputStream in = null;

            try {
                in = new BufferedInputStream(url.openStream());

                ArrayList list = new ArrayList();
                SAXBuilder builder = new SAXBuilder();

                // External entities resolve to nothing, so parsing never reaches outside content
                builder.setEntityResolver(new EntityResolver()
                {
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });

                Document doc = builder.build(in);

                try {
                    Element root = doc.getRootElement();

                    if (!root.getName().equals("quizzes")) {
                        throw new IOException("Not a quiz library: " + root.getName());
                    }

                    for (Iterator itr = root.getChildren("quiz").iterator();
                        itr.hasNext();) {
                        Element e = (Element) itr.next();
                        Quiz q = new Quiz();

                        // Each quiz reads its element with the library URL as source name and must
                        // pass validate. Stats are computed only for quizzes that have a given
                        // date.
                        q.readXML(url.toString(), e);
                        q.validate();

                        if (q.getDateGiven() != null) {
                            q.computeStats();
                        }

                        list.add(new QuizImpl(q));
                    }
                } catch (QuizException ex) {
                    // A QuizException from reading or validating becomes an IOException naming the
                    // URL.
                    throw new IOException("Bad quiz file: " + url.toString());
                }

                return (com.dormelio.groupware.imps.quiz.Quiz[]) list.toArray(new
                    com.dormelio.groupware.imps.quiz.Quiz[0]);
            } catch (Exception ex) {
                // This outer catch also takes the IOExceptions thrown above, so every failure
                // leaves as a new IOException that holds only the original message.
                throw new IOException(ex.getMessage());
            } finally {
                // The stream is closed on every path, and a failure to close is ignored so it
                // cannot replace the result or the first exception.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        /**
         * Adapts the internal Quiz to the imps quiz interface; its name is the quiz's text.
         */
        private class QuizImpl
            implements com.dormelio.groupware.imps.quiz.Quiz
        {
            private Quiz quiz;

            public QuizImpl(Quiz quiz)
            {
                this.quiz = quiz;
            }


            public String getName()
            {
                return quiz.getText();
            }
        }
    }

    public QuizBean getQuizBean()
    {
        return quizBean;
    }


    /**
     * Called from setupUI. It must run before publishFeatures or updateVisibility, which use the
     * fields set here.
     */
    public void createFeatures()
    {
        newQuizFeature = broker.createActionFeature(this, "/quiz/menu/new",
                i18n.getString(StringsProperties.QUIZMODULE_QUIZMENU), i18n.getString(StringsProperties.QUIZMODULE_QUIZMENU));
        newQuizFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                // After a quiz is created, the toggle is switched on through the swing runner's
                // event thread, so its listener and changeState run there; a toggle that is
                // already on is left as it is.
                quizBean.create();

                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        if (!showMenuFeature.getValue().booleanValue()) {
                            showMenuFeature.setValue(true);
                        }
                    }
                };

                swingRunner.invokeOnEventThread(r);
            }
        });

        openQuizFeature = broker.createActionFeature(this, "/quiz/menu/open",
                i18n.getString(StringsProperties.QUIZMODULE_QUIZMENU), i18n.getString(StringsProperties.QUIZMODULE_QUIZMENU));
        openQuizFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                // Only a load that reports success opens the panel.
                if (quizBean.load()) {
                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                            if (!showMenuFeature.getValue().booleanValue()) {
                                showMenuFeature.setValue(true);
                            }
                        }
                    };

                    swingRunner.invokeOnEventThread(r);
                }
            }
        });

        saveQuizFeature = broker.createActionFeature(this, "/quiz/menu/save",
                i18n.getString(StringsProperties.QUIZMODULE_QUIZMENU), i18n.getString(StringsProperties.QUIZMODULE_QUIZMENU));
        saveQuizFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                quizBean.save();
            }
        });

        showMenuFeature = broker.createBooleanFeature(this, "/quiz/menu/show", true, false,
                i18n.getString(StringsProperties.QUIZMODULE_SHOWMENU), null);

        showMenuFeature.setTrueText(i18n.getString(StringsProperties.QUIZMODULE_SHOWMENU));
        showMenuFeature.setFalseText(i18n.getString(StringsProperties.QUIZMODULE_SHOWMENU));
        // Set to false before the value listener is added, so this initial value does not run
        // changeState and ask the bean to close.
        showMenuFeature.setValue(false);
        showMenuFeature.addValueChangeListener(new MetaDataListener()
        {
            public void metaDataChanged(MetaDataEvent event)
            {
                changeState();
            }
        });

        ArrayList fileTypes = new ArrayList();

        fileTypes.add("vcq");
        loadQuiz = broker.createLoadFeature(this, "/quiz/loadQuiz", "Load Quiz", null);
        loadQuiz.setFileTypes(fileTypes);
        loadQuiz.setDefaultIcon(i18n.getImage(StringsProperties.QUIZMODULE_LOADFEATUREICON));
        loadQuiz.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                // The files parameter is cast to a list of File without a check, and with no list
                // nothing happens. Otherwise the toggle is switched on before loading, and each
                // file goes to a bean from the provider rather than to the quizBean field.
                ArrayList<File> files = (ArrayList) event.getParameter("files");

                if (files != null) {
                    showMenuFeature.setValue(true);
                    for (File file : files) {
                        beanProvider.get().load(file);
                    }
                }
            }
        });
        // The provider returns the quizBean field on each request, so it yields whatever bean is
        // current, and null after detach.
        quizPanelFeature = broker.createComponentFeature(this, "/quiz/quizPanel", new ComponentProvider()
        {
            public Component get(ComponentFeature feature)
            {
                return quizBean;
            }
        }, i18n.getString(StringsProperties.QUIZMODULE_TITLE), i18n.getString(StringsProperties.QUIZMODULE_TITLE));
    }


    /**
     * With publish false the open item stays published but disabled, and the other four features
     * are unpublished; with true all five are published and open is enabled.
     */
    private void publishFeatures(boolean publish)
    {
        broker.setFeaturePublished(newQuizFeature, publish);
        openQuizFeature.setEnabled(publish);
        broker.setFeaturePublished(openQuizFeature, true);
        broker.setFeaturePublished(saveQuizFeature, publish);
        broker.setFeaturePublished(showMenuFeature, publish);
        broker.setFeaturePublished(loadQuiz, publish);
    }


    public void start()
    {
    }


    /**
     * The bean is created and configured before this module subscribes to its locked and quizCount
     * events and to the client list's chair events. Then the disconnect query, the three commands
     * and the two imps APIs are offered.
     */
    public void attach()
    {
        clients = clientProvider.get().getClientList();
        quizBean = beanProvider.get();
        quizBean.configure();
        quizBean.addPropertyChangeListener("locked", this);
        quizBean.addPropertyChangeListener("quizCount", this);
        clients.addPropertyChangeListener("chair", this);
        clientProvider.get().addConnectionListener(this);

        setDisconnectQueryAPI();

        confEngine.registerCommand(loadQuizCmdProvider);
        confEngine.registerCommand(startQuizCmdProvider);
        confEngine.registerCommand(stopQuizCmdProvider);

        imps.provideAPI(DocumentHandlingAPI.class, new DocumentHandler());
        imps.provideAPI(QuizModelAPI.class, new ModelAPI());
    }


    public void setupUI()
    {
        // A failure in initUI is logged and swallowed, so the features are still created and
        // published.
        try {
            quizBean.initUI();
        } catch (Exception e) {
            LogSupport.exception(this, "QuizBean", e, true);
        }

        createFeatures();

        // This sets the isChair field from the current chair.
        isChair = chairProtocol.fetchChair(clients).isMe();

        publishFeatures(isChair);
    }


    public void cleanupUI()
    {
    }


    /**
     * clients is checked for null but quizBean is not, so detach needs attach to have run. The
     * listeners are removed before the bean is disposed and the field cleared.
     */
    public void detach()
    {
        if (clients != null) {
            clients.removePropertyChangeListener("chair", this);
            clients = null;
        }

        quizBean.removePropertyChangeListener("locked", this);
        quizBean.removePropertyChangeListener("quizCount", this);

        quizBean.dispose();
        quizBean = null;
    }


    public void stop()
    {
    }
}
