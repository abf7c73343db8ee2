/*
 * Builds the agenda module's menu actions, toggles, the label-type choice, the agenda panel and a
 * file loader on a feature broker, and keeps their enabled, published and selected states in step
 * with the agenda bean. User actions go from feature listeners straight to methods on the bean.
 * State changes come back as bean and client-list property changes, library, agenda and client
 * events, and hierarchy events, and each is routed to one or more of updateItemsEnabled,
 * updateItemsVisible and updateItemsSelected. initListener must run before createFeatures because
 * createFeatures reads the bean's client list. createFeatures must run before any event arrives,
 * because the update methods dereference the feature fields.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryListener;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JSeparator;

@Singleton
public class MenuBar implements PropertyChangeListener,
    AgendaLibraryListener, AgendaListener, ClientListener,
    HierarchyListener {

  /**
   * These values match the literal "elpx" and "elp" strings that createFeatures gives the load
   * feature as its file types.
   */
  public static final String FILENAME_EXTENSION = "elpx";
  public static final String FILENAME_EXTENSION_V1 = "elp";
  public static final String DEFINITION_EXTENSION = "ead";

  private AgendaModule module;
  /**
   * Assigned in initListener from the module, and null until then.
   */
  private AgendaBean bean;
  private AgendaLibrary library;
  private I18n i18n;


  private CMenuItem newAgendaItem;
  private CMenuItem openAgendaItem;
  private CMenuItem saveAgendaItem;
  private CMenuItem saveAsAgendaItem;
  private CMenuItem printAgendaItem;
  private CMenuItem goToPreviousItem;
  private CMenuItem goToNextItem;
  private JSeparator optionSeparator;
  private CCheckBoxMenuItem autoTimeTrackingItem;
  private CCheckBoxMenuItem showIconsItem;
  private CMenu labelsMenu;
  private CCheckBoxMenuItem labelNoneItem;
  private CCheckBoxMenuItem labelLeaderItem;
  private CCheckBoxMenuItem labelBulletItem;
  private CCheckBoxMenuItem labelNumberItem;
  private CCheckBoxMenuItem labelLegalItem;
  private CCheckBoxMenuItem labelLowercaseItem;
  private CCheckBoxMenuItem labelUppercaseItem;
  private JSeparator viewabilitySeparator;
  private CCheckBoxMenuItem showToModeratorsItem;
  private CCheckBoxMenuItem showToEveryoneItem;
  private JSeparator editingSeparator;
  private CMenuItem addFileItem;
  private CMenuItem addTopicItem;
  private CMenuItem addActionItem;
  private CMenuItem addTextItem;
  private CMenuItem removeItemItem;
  private CMenuItem saveEmbeddedFileItem;
  private JSeparator movingSeparator;
  private CMenuItem moveUpItem;
  private CMenuItem moveDownItem;
  private CMenuItem moveLeftItem;
  private CMenuItem moveRightItem;
  private JSeparator protectedSeparator;
  private CCheckBoxMenuItem protectedItem;
  private CCheckBoxMenuItem showAgendaItem;
  private CCheckBoxMenuItem showActionsItem;

  /**
   * Each feature field is created in createFeatures and is null before it runs.
   */
  private ActionFeature newAgendaFeature;
  private ActionFeature openAgendaFeature;
  private ActionFeature saveAgendaFeature;
  private ActionFeature saveAsAgendaFeature;
  private ActionFeature saveEmbeddedFileFeature;
  private ActionFeature printAgendaFeature;
  private ActionFeature goToPreviousFeature;
  private ActionFeature goToNextFeature;

  private BooleanFeature autoTimeTrackingFeature;
  private BooleanFeature showIconsFeature;

  private BooleanFeature showToModeratorsFeature;
  private BooleanFeature showToEveryoneFeature;

  /**
   * Holds an Integer from 0 to 6. createFeatures sets the text for each value, from none through
   * uppercase letter.
   */
  private EnumeratedFeature<Integer> labelsFeature;
  private FeatureBroker broker;

  /**
   * Its value controls whether agendaPanelFeature is published, through the listener added in
   * createFeatures.
   */
  private BooleanFeature showAgendeFeature;

  /**
   * updateItemsEnabled reads this feature's enabled state as the "visible" condition for most
   * features.
   */
  private ComponentFeature agendaPanelFeature;

  private LoadFeature agendaLoadFile;

  @Inject
  public MenuBar(final AgendaModule module, final AgendaLibrary library, I18n i18n, FeatureBroker broker) {
    this.broker = broker;
    this.module = module;
    this.library = library;
    this.i18n = i18n;
    // Registering here lets library events reach agendaActivated and the other handlers before
    // createFeatures has run. Those handlers use the bean and the features, so both must exist by
    // the time such events can occur.
    library.addAgendaLibraryListener(this);
    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
  }

  /**
   * Subscribes by property name, so propertyChange gets only these names from the bean and client
   * list. "Label.Moderators" is added in createFeatures, and the targeted agendas add their own
   * properties.
   */
  public void initListener() {
    bean = this.module.getBean();
    bean.addPropertyChangeListener("targetedAgendas", this);
    bean.addPropertyChangeListener("targetedItems", this);
    bean.addPropertyChangeListener("moderator", this);
    bean.addPropertyChangeListener("view", this);
    bean.addPropertyChangeListener("actionPaletteVisible", this);
    bean.getClientList().addPropertyChangeListener("agenda.viewability", this);
    bean.getClientList().addPropertyChangeListener("agenda.protected", this);
    bean.getClientList().addClientListener(this);
    bean.addHierarchyListener(this);
  }

  /**
   * Each feature is registered under an "/agenda/..." path with localized text, and its listener
   * forwards the action to the bean. The method ends by syncing the enabled, published and
   * selected states.
   */
  public void createFeatures() {
    // Feature for menu item: agendaNew.
    newAgendaFeature = broker.createActionFeature(this, "/agenda/newAgenda",
        i18n.getString(StringsProperties.AGENDAMENUBAR_FILENEWAGENDAITEM), null);
    newAgendaFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        bean.doNewAgenda();
      }
    });
    // Feature for menu item: agendaOpen.
    openAgendaFeature = broker.createActionFeature(this, "/agenda/openAgenda",
        i18n.getString(StringsProperties.AGENDAMENUBAR_FILEOPENAGENDAITEM), null);
    // Starts disabled. updateItemsVisible, called at the end of this method, enables it only for a
    // chair.
    openAgendaFeature.setEnabled(false);
    openAgendaFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        bean.doOpenAgenda();
      }
    });
    // Feature for menu item: agendaSave.
    saveAgendaFeature = broker.createActionFeature(this, "/agenda/saveAgenda",
        i18n.getString(StringsProperties.AGENDAMENUBAR_FILESAVEAGENDAITEM), null);
    saveAgendaFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        bean.doSaveAgenda(false);
      }
    });
    // Feature for menu item: agendaPrint.
    printAgendaFeature = broker.createActionFeature(this, "/agenda/printAgenda",
        i18n.getString(StringsProperties.AGENDAMENUBAR_FILEPRINTAGENDAITEM), null);
    printAgendaFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        bean.doPrintAgenda();
      }
    });
    // Feature for menu item: agendaGoToPrevious
    goToPreviousFeature = broker.createActionFeature(this, "/agenda/goToPrevious",
        i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSGOTOPREVIOUS), null);
    goToPreviousFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        bean.doPreviousNode();
      }
    });
    // Feature for menu item: goToNext
    goToNextFeature = broker.createActionFeature(this, "/agenda/goToNext",
        i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSGOTONEXT), null);
    goToNextFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        bean.doNextNode();
      }
    });
    // Feature for menu item: autoTimeTracking
    autoTimeTrackingFeature = broker.createBooleanFeature(this, "/agenda/autoTimeTracking", true, false,
        i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSTRACKTIMEAUTOMATICALLY), null);
    autoTimeTrackingFeature.addValueChangeListener(new MetaDataListener() {
      public void metaDataChanged(MetaDataEvent ev) {
        boolean newValue = Boolean.parseBoolean(ev.getNewValue().toString());
        bean.doTimeTracking(newValue);
      }
    });
    // The true and false texts are the same string, so the label does not change when the toggle
    // flips.
    autoTimeTrackingFeature.setTrueText(i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSTRACKTIMEAUTOMATICALLY));
    autoTimeTrackingFeature.setFalseText(i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSTRACKTIMEAUTOMATICALLY));

    // Feature for menu item: showIcons
    showIconsFeature = broker.createBooleanFeature(this, "/agenda/showIcons", true, true,
        i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSSHOWICONS), null);
    showIconsFeature.addValueChangeListener(new MetaDataListener() {
      public void metaDataChanged(MetaDataEvent ev) {
        boolean newValue = Boolean.parseBoolean(ev.getNewValue().toString());
        bean.doShowIcons(newValue);
      }
    });
    showIconsFeature.setTrueText(i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSSHOWICONS));
    showIconsFeature.setFalseText(i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSSHOWICONS));

    // Feature for menu item: showToModerators
    ClientList clients = bean.getClientList();
    clients.addPropertyChangeListener("Label.Moderators", this);
    showToModeratorsFeature = broker.createBooleanFeature(this, "/agenda/showToModerators", true, true,
        i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSSHOWTOMODERATORS,
            new Object[] { LabelProps.get(clients, "Label.Moderators") }),
        null);
    showToModeratorsFeature.addValueChangeListener(new MetaDataListener() {
      public void metaDataChanged(MetaDataEvent ev) {
        boolean newValue = Boolean.parseBoolean(ev.getNewValue().toString());
        // The value is negated. Checked (shown to moderators only) calls doViewability(false),
        // which matches updateItemsSelected setting true when the agenda is not viewable by
        // everyone.
        bean.doViewability(!newValue);
      }
    });
    showToModeratorsFeature.setTrueText(i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSSHOWTOMODERATORS,
        new Object[] { LabelProps.get(clients, "Label.Moderators") }));
    showToModeratorsFeature.setFalseText(i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSSHOWTOMODERATORS,
        new Object[] { LabelProps.get(clients, "Label.Moderators") }));

    // Feature for menu item: labels
    Integer[] labels = { Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3),
        Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6) };
    labelsFeature = broker.createEnumeratedFeature(this, "/agenda/labels", Integer.class, true,
        Integer.valueOf(0), labels, i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSLABELS),
        i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSLABELS));
    labelsFeature.setValueText(Integer.valueOf(0),
        i18n.getString(StringsProperties.AGENDAMENUBAR_LABELTYPENONE));
    labelsFeature.setValueText(Integer.valueOf(1),
        i18n.getString(StringsProperties.AGENDAMENUBAR_LABELTYPELEADER));
    labelsFeature.setValueText(Integer.valueOf(2),
        i18n.getString(StringsProperties.AGENDAMENUBAR_LABELTYPEBULLET));
    labelsFeature.setValueText(Integer.valueOf(3),
        i18n.getString(StringsProperties.AGENDAMENUBAR_LABELTYPENUMBER));
    labelsFeature.setValueText(Integer.valueOf(4),
        i18n.getString(StringsProperties.AGENDAMENUBAR_LABELTYPELEGAL));
    labelsFeature.setValueText(Integer.valueOf(5),
        i18n.getString(StringsProperties.AGENDAMENUBAR_LABELTYPELOWERCASELETTER));
    labelsFeature.setValueText(Integer.valueOf(6),
        i18n.getString(StringsProperties.AGENDAMENUBAR_LABELTYPEUPPERCASELETTER));
    labelsFeature.addValueChangeListener(new MetaDataListener() {
      public void metaDataChanged(MetaDataEvent ev) {
        // The cast relies on the feature's values all being the Integers listed above.
        bean.doSetLabelType((Integer) ev.getNewValue());
      }
    });

    saveEmbeddedFileFeature = broker.createActionFeature(this, "/agenda/saveEmbeddedFile",
        i18n.getString(StringsProperties.AGENDAMENUBAR_TOOLSSAVEEMBEDDEDFILE), null);
    saveEmbeddedFileFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        bean.doSaveFiles();
      }
    });

    // Feature for menu item: showAgenda
    showAgendeFeature = broker.createBooleanFeature(this, "/agenda/showAgenda", true, false,
        i18n.getString(StringsProperties.AGENDAMENUBAR_WINDOWAGENDAITEM), null);
    showAgendeFeature.addValueChangeListener(new MetaDataListener() {
      public void metaDataChanged(MetaDataEvent ev) {
        boolean newValue = Boolean.parseBoolean(ev.getNewValue().toString());
        // agendaPanelFeature is assigned only further down this method, so this listener expects
        // value changes to happen after createFeatures has finished.
        broker.setFeaturePublished(agendaPanelFeature, newValue);
      }
    });
    showAgendeFeature.setTrueText(i18n.getString(StringsProperties.AGENDAMENUBAR_WINDOWAGENDAITEM));
    showAgendeFeature.setFalseText(i18n.getString(StringsProperties.AGENDAMENUBAR_WINDOWAGENDAITEM));

    // Feature for component: agendaPanel
    agendaPanelFeature = broker.createComponentFeature(this, "/agenda/agendaPanel",
        new ComponentProvider() {
          public Component get(ComponentFeature feature) {
            // The provider hands back the bean itself, so the published agenda panel is the bean
            // component.
            return bean;
          }
        }, i18n.getString(StringsProperties.AGENDAMODULE_NAME),
        i18n.getString(StringsProperties.AGENDAMODULE_NAME));

    ArrayList fileTypes = new ArrayList();
    fileTypes.add("elpx");
    fileTypes.add("elp");
    this.agendaLoadFile = this.broker.createLoadFeature(this, "/agenda/loadFile", "Load Session Plan", null);
    this.agendaLoadFile.setFileTypes(fileTypes);
    this.agendaLoadFile.setDefaultIcon(i18n.getImage(StringsProperties.AGENDAMODULE_LOADFEATUREICON));

    this.agendaLoadFile.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent event) {
        try {
          // When the "files" parameter is absent nothing happens. Otherwise the agenda toggle is
          // switched on first so the opened agendas are visible. The files are opened in order,
          // and because the loop sits inside the try, the first IOException skips the files after
          // it and shows one error dialog.
          ArrayList<File> files = (ArrayList<File>) event.getParameter("files");
          if (files != null) {
            MenuBar.this.showAgendeFeature.setValue(true);
            for (File file : files)
              MenuBar.this.bean.openAgenda(file, false);
          }
        }
        catch (IOException e) {
          ModalDialog.showMessageDialog(MenuBar.this.bean,
              MenuBar.this.i18n.getString(StringsProperties.AGENDABEAN_OPENAGENDAFAILEDMESSAGE),
              MenuBar.this.i18n.getString(StringsProperties.AGENDABEAN_OPENAGENDAFAILEDTITLE), 0);
        }
      }
    });
    // Runs the three syncs once so the features start in step with the bean, as if every watched
    // property had just changed.
    updateItemsEnabled();
    updateItemsVisible();
    updateItemsSelected();
  }

  /**
   * Update the enabled states of all menu items.
   */
  private void updateItemsEnabled() {
    // Example: offline, with one modified targeted agenda, view 2 and the panel enabled. Viewing,
    // editor and saveable are all true, so save, print, time tracking, icons and labels are
    // enabled. Previous and next also need the agenda to be active in the library.
    Agenda[] ags = bean.getTargetedAgendas();
    AgendaItem[] its = bean.getTargetedItems();
    boolean visible = this.agendaPanelFeature.isEnabled();
    boolean viewing = bean.getView() != 1 && ags != null && ags.length == 1;
    boolean online = bean.isOnline();
    boolean editor = true;
    if (online) {
      // Without exactly one targeted agenda the address is set to -32767, and that value always
      // makes editor false, as does an agenda whose getEditor returns it. When offline, editor
      // stays true.
      short editorAddress = (ags != null && ags.length == 1) ? ags[0].getEditor() : -32767;
      editor = (editorAddress != -32767) && bean.isMe(editorAddress);
    }
    boolean saveable = true;
    // Online, saving is always allowed. Offline, it needs exactly one targeted agenda with unsaved
    // changes.
    if (!online) {
      saveable = ags != null && ags.length == 1 && ags[0].isModified();
    }
    boolean active = ags != null && ags.length == 1 && library.isActiveAgenda(ags[0]);
    saveAgendaFeature.setEnabled(visible && viewing && saveable);
    printAgendaFeature.setEnabled(visible && viewing);
    boolean en = visible && viewing && editor;
    autoTimeTrackingFeature.setEnabled(en);
    showIconsFeature.setEnabled(en);
    labelsFeature.setEnabled(en);
    this.goToPreviousFeature.setEnabled(visible && viewing && editor && active);

    this.goToNextFeature.setEnabled(visible && viewing && editor && active);

    // Only the first targeted item is checked. This flag ignores the panel and view states that
    // gate the other features.
    boolean filesSelected = (its == null || its.length == 0) ? false : (its[0] instanceof AgendaFile);
    this.saveEmbeddedFileFeature.setEnabled(filesSelected);

  }

  /**
   * Update the visible states of all menu items.
   */
  private void updateItemsVisible() {
    // Controls which features the broker publishes. Example: a protected agenda whose editor is
    // someone else leaves save and print unpublished even for a chair. Unprotected, they appear
    // for a standalone module, a chair, or an agenda viewable by everyone.
    boolean plan = module.isStandalone();
    boolean chair = bean.isChair();
    boolean viewable = bean.isViewableByEveryone();
    boolean protect = bean.isProtected();

    Agenda[] ags = bean.getTargetedAgendas();
    short editorAddress = (ags != null && ags.length == 1) ? ags[0].getEditor() : -32767;
    boolean editor = (editorAddress != -32767) && bean.isMe(editorAddress);

    this.broker.setFeaturePublished(this.agendaLoadFile, chair);

    this.broker.setFeaturePublished(this.saveAgendaFeature,
        ((protect && editor) || (!protect && (plan || chair || viewable))));

    // Open is always published, but only a chair can use it.
    this.openAgendaFeature.setEnabled(chair);
    this.broker.setFeaturePublished(this.openAgendaFeature, true);

    this.broker.setFeaturePublished(this.printAgendaFeature,
        ((protect && editor) || (!protect && (plan || chair || viewable))));

    this.broker.setFeaturePublished(this.goToPreviousFeature, chair);

    this.broker.setFeaturePublished(this.goToNextFeature, chair);

    this.broker.setFeaturePublished(this.autoTimeTrackingFeature, chair);

    this.broker.setFeaturePublished(this.showIconsFeature, chair);

    this.broker.setFeaturePublished(this.labelsFeature, chair);

    this.broker.setFeaturePublished(this.showToModeratorsFeature, chair);

    this.broker.setFeaturePublished(this.saveEmbeddedFileFeature, plan || chair);

    // The agenda toggle is never published in standalone mode.
    this.broker.setFeaturePublished(this.showAgendeFeature, !plan && (chair || viewable));

    // When the user is no longer a chair and the agenda is not viewable by everyone, the panel is
    // taken down and the toggle is unchecked so both agree.
    if ((!chair) && (this.agendaPanelFeature.isEnabled()) && (!viewable)) {
      this.broker.setFeaturePublished(this.agendaPanelFeature, false);
      this.showAgendeFeature.setValue(false);
    }
  }

  /**
   * Update the selection states of all menu items.
   */
  private void updateItemsSelected() {
    // The moderator toggle is the inverse of "viewable by everyone".
    if (bean.isViewableByEveryone())
      showToModeratorsFeature.setValue(false);
    else {
      this.showToModeratorsFeature.setValue(true); // viewable to moderators
    }
    boolean auto = false;
    int labelType = 0;
    boolean showing = false;
    int view = bean.getView();
    // Per-agenda values are read only in views 2 and 3 with exactly one targeted agenda. Otherwise
    // the toggles fall back to false and the label type to 0.
    if (view == 2 || view == 3) {
      Agenda[] ags = bean.getTargetedAgendas();
      if (ags != null && ags.length == 1) {
        auto = ags[0].isTimeTrackingAutomatic();
        labelType = ags[0].getLabelType();
        showing = ags[0].isShowingIcons();
      }
    }
    autoTimeTrackingFeature.setValue(auto);
    showIconsFeature.setValue(showing);
    labelsFeature.setValue(Integer.valueOf(labelType));
  }

  /**
   * Sends each watched property to the update methods whose inputs it affects. "modified" comes
   * from targeted agendas, which are registered below without a property name.
   */
  public void propertyChange(PropertyChangeEvent e) {
    String prop = e.getPropertyName();

    if (prop.equals("targetedAgendas")) {
      Agenda[] ags;
      ags = (Agenda[]) e.getOldValue();
      // Detaches from the previously targeted agendas before attaching to the new ones, so agendas
      // that are no longer targeted stop driving the menu. A null array on either side is skipped.
      if (ags != null) {
        for (int i = 0; i < ags.length; i++) {
          ags[i].removeAgendaListener(this);
          ags[i].removePropertyChangeListener(this);
        }
      }

      ags = (Agenda[]) e.getNewValue();
      if (ags != null) {
        for (int i = 0; i < ags.length; i++) {
          ags[i].addAgendaListener(this);
          ags[i].addPropertyChangeListener(this);
        }
      }
      updateItemsEnabled();
    }
    else if (prop.equals("targetedItems")) {
      updateItemsEnabled();
    }
    else if (prop.equals("moderator")) {
      updateItemsVisible();
    }
    else if (prop.equals("view")) {
      updateItemsEnabled();
      updateItemsSelected();
    }
    else if (prop.equals("actionPaletteVisible")) {
      // Only the selection states are refreshed for this property.
      updateItemsSelected();
    }
    else if (prop.equals("agenda.viewability")) {
      updateItemsVisible();
    }
    else if (prop.equals("agenda.protected")) {
      updateItemsVisible();
      updateItemsSelected();
    }
    else if (prop.equals("modified")) {
      updateItemsEnabled();
    }
    else if (prop.equals("Label.Moderators")) {
    }
  }

  /**
   * Activation changes library.isActiveAgenda, which gates previous and next.
   */
  public void agendaActivated(AgendaLibraryEvent e) {
    updateItemsEnabled();
  }

  public void agendaDeactivated(AgendaLibraryEvent e) {
    updateItemsEnabled();
  }

  /**
   * Checking the toggle publishes the agenda panel through its value listener, so a newly added
   * agenda becomes visible.
   */
  public void agendaAdded(AgendaLibraryEvent e) {
    this.showAgendeFeature.setValue(true);
  }

  /**
   * Removal and autoload do not trigger a refresh here.
   */
  public void agendaRemoved(AgendaLibraryEvent e) {
  }

  public void agendaAutoloaded(AgendaLibraryEvent e) {
  }

  /**
   * The editor address feeds the editor flag in updateItemsEnabled.
   */
  public void editorChanged(AgendaEvent e) {
    updateItemsEnabled();
  }

  /**
   * Re-reads time tracking, label type and icon settings, which updateItemsSelected takes from the
   * single targeted agenda.
   */
  public void agendaPropertyChanged(AgendaEvent e) {
    updateItemsSelected();
  }

  /**
   * Item-level events do not refresh the menu. Item selection arrives through the bean's
   * "targetedItems" property instead.
   */
  public void itemPropertyChanged(AgendaEvent e) {
  }

  public void itemAdded(AgendaEvent e) {
  }

  public void itemRemoved(AgendaEvent e) {
  }

  public void timerStarted(AgendaEvent e) {
  }

  public void timerStopped(AgendaEvent e) {
  }

  public void transferAdded(AgendaEvent e) {
  }

  public void transferRemoved(AgendaEvent e) {
  }

  /**
   * Only the local client's own arrival or departure refreshes publication. Other clients' events
   * are ignored.
   */
  public void onAddClient(ClientEvent e) {
    if (e.isMe()) {
      updateItemsVisible();
    }
  }

  public void onRemoveClient(ClientEvent e) {
    if (e.isMe()) {
      updateItemsVisible();
    }
  }

  /**
   * Tests the SHOWING_CHANGED bit, so the refresh runs only when the bean is shown or hidden, not
   * on other hierarchy changes.
   */
  public void hierarchyChanged(HierarchyEvent e) {
    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L)
    {
      updateItemsSelected();
      updateItemsEnabled();
    }
  }
}
