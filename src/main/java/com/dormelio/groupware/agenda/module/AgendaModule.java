package com.dormelio.groupware.agenda.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.agenda.protocols.agenda.Handler;
import com.dormelio.groupware.imps.DocumentHandlingAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;
import com.dormelio.util.URLProtocolMgr;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The agenda protocol handler is registered in the static block. It runs once per class load,
 * before any instance exists, so agenda URLs resolve even before the constructor runs.
 */
public class AgendaModule extends ModuleAdapter implements ModulePublisherInfo {
    /**
     * Boolean flag indicating whether users are allowed to edit the agenda while online.
     */
    static final boolean ALLOW_EDITING_ONLINE = false;

    private I18n i18n = I18n.create(this);

    /** The program's registry of module APIs, for the APIs its newer modules provide. */
    private Imps imps;

    static {
        // Register a stream handler so that we can handle the agenda:// URL type
        URLProtocolMgr.getInstance().addHandler("agenda", new Handler());
    }

    /**
     * Creates a new Agenda module.
     */
    public AgendaModule() {
        super("Agenda");

        // register the module with the version manager
        VersionManager.getInstance().registerComponent(this);

        // register the Module-level options
        registerModuleType(7);
        // The i18n field initializer runs after super("Agenda") returns, so i18n is ready here.
        registerTitleAndMnemonic(i18n.getString("AgendaModule.name"));
        registerIcon(i18n.getIcon("AgendaModule.icon"));

        // register with IMPS API support for document handling
        com.dormelio.imps.Imps.createContext(getModuleName());
        // The API class is looked up once and cached in the static field. A missing class surfaces
        // as an unchecked NoClassDefFoundError, not as a checked exception.
        com.dormelio.imps.Imps.provideAPI(documentHandlingAPIClass != null ? documentHandlingAPIClass :
                (documentHandlingAPIClass = classForName("com.dormelio.groupware.imps.DocumentHandlingAPI")),
                new DocumentHandler(), getModuleName());
    }

    @Inject
    public void initImps(Imps imps) {
        this.imps = imps;
    }

    Imps getImps() {
        return imps;
    }

    /**
     * @return the engine that runs the agenda's actions as commands
     */
    ConferencingEngine getConfEngine() {
        return ConferencingEngine.getInstance();
    }

    /**
     * @return the module's bean, once configured
     */
    public AgendaBean getBean() {
        return (AgendaBean) super.getBean();
    }

    public String getNameOfModule() {
        return getModuleName();
    }

    public String getDisplayNameOfModule() {
        return getTitle();
    }

    public Icon getModuleIcon() {
        return getIcon();
    }

    public void configure() {
    }

    /**
     * A new bean is built on every call. installHook and uninstallHook call getBean(), which casts
     * the bean to AgendaBean, so this overload must run before either hook.
     */
    public void configure(Client client, Frame appFrame) {
        AgendaBean bean = new AgendaBean(this, client, i18n);
        bean.setAppFrame(appFrame);
        setBean(bean);
    }

    protected void installHook() {
        // Notify the contained bean that it is being installed.
        getBean().installHook(app);
    }

    protected void uninstallHook() {
        // Notify the contained bean that it is being uninstalled.
        getBean().uninstallHook(app);
    }

    public Object getLayoutHint(int title) {
        if (title == 5)
            return Boolean.FALSE;
        if (title == 7)
            return Boolean.TRUE;
        return super.getLayoutHint(title);
    }

    /**
     * Returning true reports the close request as handled while the module is only hidden.
     */
    public boolean requestClose() {
        // Hide the module rather than closing it.
        setVisible(false);
        return true;
    }

    /**
     * Returns whether the agenda runs in standalone mode, as set by the
     * com.dormelio.groupware.agenda.standalone system property.
     *
     * @return whether we're operating in standalone mode or not
     */
    boolean isStandalone() {
        String standalone = System.getProperty("com.dormelio.groupware.agenda.standalone");
        // Only "true" in any letter case enables standalone mode. An absent property or any other
        // value means false.
        return standalone != null && standalone.equalsIgnoreCase("true");
    }

    /**
     * Load a class, turning a missing class into a NoClassDefFoundError.
     *
     * @param className The name of the class to load
     * @return the class for the name given
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The message of the ClassNotFoundException is carried over, but its stack trace is
            // not.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //
    // The DocumentHandler handles document (file) requests from IMPS API users.
    //
    private class DocumentHandler implements DocumentHandlingAPI {
        public String getProvider() {
            return getModuleName();
        }

        public byte getTier() {
            return IMPS_TIER_FULL;
        }

        public void newDocument() {
            getBean().doNewAgenda();
        }

        public boolean openDocument(File file) {
            try {
                //
                // Close the current agenda first; give up if that is refused.
                //
                AgendaBean bean = getBean();
                // If the user refuses to close the current agenda, the request fails and that
                // agenda stays open.
                if (!bean.doCloseAgenda()) {
                    return false;
                }
                //
                // Open the file.
                //
                bean.openAgenda(file);
                return true;
            } catch (IOException ex) {
                // By now the previous agenda has already been closed. A failed read therefore
                // leaves no agenda open, and the method returns false after the dialog.
                ModalDialog.showMessageDialog(getBean(), i18n.getString("AgendaBean.openAgendaFailedMessage"),
                        i18n.getString("AgendaBean.openAgendaFailedTitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }

        public boolean closeDocuments() {
            return getBean().doCloseAgenda();
        }

        public boolean isDocumentChanged() {
            return false;
        }

        public void setDocumentChanged(boolean changed) {
            // ignored
        }
    }

    //
    // Cached class of the document handling API, for registering with Imps.
    //
    static Class documentHandlingAPIClass;
}
