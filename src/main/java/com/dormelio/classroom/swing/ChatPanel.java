package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.chat.ChatMessagePanel;
import com.dormelio.classroom.swing.chat.EmoticonSupport;
import com.dormelio.classroom.swing.chat.FontSizable;
import com.dormelio.classroom.swing.chat.FontSizableStack;
import com.dormelio.classroom.swing.chat.SaveChatSupport;
import com.dormelio.classroom.swing.components.MenuButtonFocusDisplayer;
import com.dormelio.classroom.swing.components.SMenuButton;
import com.dormelio.classroom.swing.components.SSideBarPanel;
import com.dormelio.classroom.swing.components.SSideBarTab;
import com.dormelio.classroom.swing.components.SSideBarTabBar;
import com.dormelio.classroom.swing.components.WatermarkTextPane;
import com.dormelio.classroom.swing.location.ChatLocationHandler;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ActionParameterDescriptor;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.location.ParameterSource;
import com.dormelio.framework.location.SelectionParameterSource;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.groupware.imps.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.platform.Platform;
import com.dormelio.util.ArraySet;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * The Class ChatPanel.
 */
public class ChatPanel extends SSideBarPanel implements 
   	            TopFocusReceiver, ParticipantSelectionListener
{
   /** The Constant ROOM_TAB_ID. */
   private static final String ROOM_TAB_ID = "room";

   /** The Constant MODERATORS_TAB_ID. */
   private static final String MODERATORS_TAB_ID = "moderators";

   /** The Constant FONT_SIZE_STEP. */
   private static final int FONT_SIZE_STEP = 2;

   /** The initialized. */
   private boolean initialized = false;

   /** The supervised. */
   private boolean supervised;

   /** The count of moderators. */
   private int countOfModerators = 0;

   /** The supervised label. */
   private JLabel supervisedLabel;

   /** The tab bar. */
   private SSideBarTabBar tabBar;

   /** The chats. */
   private Map<String,ChatInfo> chats = new HashMap<String,ChatInfo>();

   /** The message layout. */
   private CardLayout messageLayout;

   /** The message stack. */
   private FontSizableStack messageStack;

   /** The input stack. */
   private FontSizableStack inputStack;

   /** The input layout. */
   private CardLayout inputLayout;

   /** The my display name. */
   private String myDisplayName;

   /** The send outgoing message listener. */
   private SendOutgoingMessageListener sendOutgoingMessageListener; 

   /** The emoticon support provider. */
   private Provider<EmoticonSupport> emoticonSupportProvider;

   /** The input field document listener. */
   private DocumentListener inputFieldDocumentListener;

   /** The i18n. */
   private I18n i18n;

   /** The feature broker. */
   private FeatureBroker featureBroker;

   /** The dock feature. */
   private ActionFeature dockFeature;

   /** The forbidden participants filter. */
   private Set<String> forbiddenParticipantsFilter;

   /** Whether main room chat is enabled. */
   private boolean mainRoomChatEnabled = false;

   /** The participant parameter source. */
   private ParameterSource<CRParticipant> participantParameterSource;

   /** The save chat support provider. */
   private Provider<SaveChatSupport> saveChatSupportProvider;

   /** The session. */
   private CRSession session;

   /** The initiate chat feature. */
   private ActionFeature initiateChatFeature;

   /** The initiate chat parameterized feature. */
   private ActionFeature initiateChatParameterizedFeature;

   /** The show supervised messages. */
   private BooleanFeature showSupervisedMessages;

   /** The show room private setting. */
   private BooleanFeature showRoomPrivateMessages;

   /** The show event messages. */
   private BooleanFeature showEventMessages;

   /** The show room private preferences key. */
   private final String CHAT_SHOW_ROOM_PRIVATE_PREFERENCE =  
                           "chatShowRoomPrivatePreference";

   /** The show event preferences key. */
   private final String CHAT_SHOW_EVENT_PREFERENCE = 
                           "chatShowEventPreference";

   /** The preferences. */
   private Preferences preferences;

   /** The participant selector. */
   private ParticipantSelectorAPI participantSelector = null;

   /** The telephony api. */
   private TelephonyAPI telephonyAPI = null;

   /** The imps. */
   private Imps imps = null;

   /**
    * Instantiates a new chat panel.
    */
   public ChatPanel()
   {
      addPropertyChangeListener("docked", new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            // The new value is unboxed, so the "docked" property must always be fired with a
            // non-null Boolean.
            boolean docked = (Boolean)e.getNewValue();
            if (docked)
               dockFeature.setName(i18n.getString(
                     StringsProperties.SIDEBARPANEL_DETACH_PANEL));
            else
               dockFeature.setName(i18n.getString(
                     StringsProperties.SIDEBARPANEL_ATTACH_PANEL));
         }
      });
      supervisedLabel = new JLabel();
      addTitleBarItem(supervisedLabel);  
      tabBar = new SSideBarTabBar();
      tabBar.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            String id = (String)tabBar.getSelectedTab();
            updateInputVisibility();
            inputLayout.show(inputStack, id);
            // messageLayout can be null if this is called before it has
            // been created.
            if (messageLayout != null)
               messageLayout.show(messageStack, id);

            // Tabs are added only through addChatToTabBar, which requires the ID to be in chats.
            // So ci is present for any selected tab.
            ChatInfo ci = chats.get(id);
            // If a message came in for a background tab, it gets set to the
            // "new message" icon. When we open the tab in the UI, we
            // re-set it to whatever the original icon would be (e.g. the
            // "one person" icon).
            tabBar.setTabIcon(id, ci.icon);
            ci.inputPanel.requestFocusInInputField();
         }
      });

      tabBar.addContainerListener(new ContainerListener()
      {
         public void componentAdded(ContainerEvent e) {} // do nothing
         public void componentRemoved(ContainerEvent e)
         {
            SSideBarTab removedTab = (SSideBarTab)e.getChild();
            String removedID = (String)removedTab.getID();
            // Closing a tab only removes it from the bar. The ChatInfo, its message history and
            // its input panel stay in chats, so reopening the same conversation shows the old
            // history.
            hideChat(removedID);
         }
      });
      setTabBar(tabBar);
      
      JPanel c = (JPanel)getContentPane();
      c.setLayout(new BorderLayout());
      messageLayout = new CardLayout();

      messageStack = new FontSizableStack(messageLayout)
      {
         protected void paintComponent(Graphics g)
         {
            // Fill the area inside the border with the background colour.
            g.setColor(getBackground());
            // The fill is inset by one pixel on each side, so the border drawn around the stack is
            // not painted over. This is done by hand because the stack is set non-opaque.
            g.fillRect(1, 1, getWidth()-2, getHeight()-2);
         }        
      };

      messageStack.setBackground(
         UIManager.getColor("SideBar.contentBackground"));
      messageStack.setBorder(
         UIManager.getBorder("SideBar.contentBorder"));
      messageStack.setOpaque(false);
      c.add(messageStack, BorderLayout.CENTER);
      inputLayout = new CardLayout();
      
      inputStack = new FontSizableStack(inputLayout)
      {        
         protected void paintComponent(Graphics g)
         {
            g.setColor(getBackground());
            g.fillRect(1, 1, getWidth()-2, getHeight()-2);
         }
         
         public Dimension getPreferredSize()
         {
            Dimension ps = super.getPreferredSize();
            // The input stack may use at most half the panel height. With a 400-pixel panel and a
            // preferred height of 250, the result is 200. Before layout the height is 0, so the
            // cap is 0.
            int h = ChatPanel.this.getHeight();
            // Allow 1/2 the chat panel to be used for the input panel
            if (ps.height > h/2)
               ps = new Dimension(ps.width, h/2);
            return ps;
         }
      };
      
      inputStack.setBackground(Color.WHITE);
      inputStack.setBorder(
         UIManager.getBorder("SideBar.contentBorder"));
      inputStack.setOpaque(false);
      c.add(inputStack, BorderLayout.SOUTH);

      // Finish set up by applying any necessary styling changes for the
      // current platform.
      applyPlatformStyling();
   }
   
   /**
    * Inits the LocationHandler
    * @param locationHandler
    */
   @Inject
   public void initLocationHandler(ChatLocationHandler locationHandler)
   {
      locationHandler.setChatPanel(this);
   }

   /**
    * Inits the i18n.
    *
    * @param provider the new i18n
    */
   @Inject
   public void initI18n(I18nProvider provider)
   {
      i18n = provider.get(this);
      setTitle(i18n.getString(StringsProperties.CHATPANEL_NAME));
   }

   /**
    * Sets up particpant source.
    *
    * @param paramSrc the new selection parameter source
    */
   @Inject
   public void initSelectionParameterSource(SelectionParameterSource paramSrc)
   {
      participantParameterSource = 
            paramSrc.getParticipantParameterSource();
   }

   /**
    * Inits the session.
    *
    * @param session the session
    */
   @Inject
   protected void initSession(CRSession session)
   {
      this.session = session;      
      
      // Add permissions listener to know when to hide/show chat input.
      session.addPermissionChangeListener("ChairPermission", 
            new CRPermissionChangeListener()
            {
               public void onPermissionValueChange(CRPermissionChangeEvent e)
               {
                  CRPermission perm = (CRPermission)e.getSource();
                  if (perm.getScope() == CRPermissionScope.PARTICIPANT)
                  {
                     if ("ChairPermission".equals(e.getPermission().getName()))
                     {
                        // The count starts at 0 and changes only on these transitions. It is
                        // counted once per participant whose chair permission changes.
                        if (e.getValueChange() == CRPermissionChangeEventType.TRUE_TO_FALSE)
                           decrementCountOfModerators();
                        else if (e.getValueChange() == CRPermissionChangeEventType.FALSE_TO_TRUE)
                           incrementCountOfModerators();
                        // Since this is called on each person that gets a
                        // change to their chair permissions, let's kick the
                        // call to update the input visibility over to the
                        // UI thread. That way, by the time this call
                        // occurs, all participants affected by this event
                        // should be finished getting updated.
                        SwingRunnerSupport.invokeLater(new Runnable()
                        {
                           // This is deferred to the Swing thread, so the visibility check runs
                           // after all per-participant events of one change have been counted.
                           public void run() { updateInputVisibility(); }
                        });
                     }
                     // Both the supervised and the room-private features depend on my own chair
                     // status. They are refreshed only when the changed permission is mine.
                     CRParticipant p = session.getParticipantById(perm.getID());
                     if (p.isMe())
                        SwingRunnerSupport.invokeLater(new Runnable()
                        {
                           public void run()
                           { 
                              updateShowSupervisedMessagesVisible();
                              updateShowRoomPrivateMessagesVisible();
                           }
                        });
                  }
               }
               
               public void onPermissionDefaultChange(
                  CRPermissionChangeEvent e) { } // do nothing 
            });
   }

   /**
    * Inits the imps.
    *
    * @param newBest the new imps
    */
   @Inject protected void initImps(Imps newBest) { imps = newBest; }

   /**
    * Inits the preferences.
    *
    * @param prefs the new preferences
    */
   @Inject
   protected void initPreferences(Preferences prefs)
   {
      preferences = prefs;
   }
   
   /**
    * Creates the features.
    */
   private void createFeatures()
   {
      // This runs once from addNotify, after injection. It needs featureBroker, i18n, session,
      // preferences and participantParameterSource to be set already.
      initiateChatFeature = 
         featureBroker.createActionFeature(this, "/ui/chat/initiateChat",
               i18n.getString(StringsProperties.INITIATE_PRIVATE_CHAT), null);
      initiateChatFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         public void actionPerformed(ActionFeatureEvent e)
         {
            CRParticipant me = session.getMe();
            Collection<CRParticipant> c = 
               participantParameterSource.getParameters(); 
            // No private chat when we are part of the selection.
            if (c.contains(me))
               return;
            
            CRParticipant[] participants = c.toArray(new CRParticipant[c.size()]);
            String[] recipients = new String[participants.length];
            for (int i = 0; i < participants.length; i++)
               recipients[i] = participants[i].getDisplayName();
            initiateChat(recipients);
         }
      });
      featureBroker.addFeature(initiateChatFeature);

      List<ActionParameterDescriptor> paramDescs = 
            new ArrayList<ActionParameterDescriptor>(); 
      // The participants parameter takes at least one participant and has no practical upper
      // bound.
      paramDescs.add(new ActionParameterDescriptor("participants", 
            ActionParameterDescriptor.Type.PARTICIPANT, 1, Integer.MAX_VALUE));
      initiateChatParameterizedFeature = 
            featureBroker.createActionFeature(this, 
            "/ui/chat/initiateChatParameterized", paramDescs, null, null);
      initiateChatParameterizedFeature.addActionFeatureListener(
            new ActionFeatureListener()
            {
               public void actionPerformed(ActionFeatureEvent e)
               {
            	   boolean success = false;
            	   Collection<CRParticipant> participants = e.
                  getParameterAsCollectionOf(CRParticipant.class, "participants");
                  if (participants != null)
                  {
                     List<String> recipients = new ArrayList<String>();
                     for (CRParticipant p : participants)
                        recipients.add(p.getDisplayName());
                     initiateChat(recipients.toArray(new String[0]));
                     success = true;
                  }
                  // If the participants parameter is missing, the action is reported as incomplete
                  // and no chat opens.
                  e.setComplete(success);
               }            	   
            });
      featureBroker.addFeature(initiateChatParameterizedFeature);
      featureBroker.setFeaturePublished(initiateChatParameterizedFeature, true);
      
      dockFeature = featureBroker.createActionFeature(this, "/ui/chat/dock", 
            i18n.getString(StringsProperties.SIDEBARPANEL_DETACH_PANEL), null);
      dockFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         public void actionPerformed(ActionFeatureEvent e)
         {
            setDocked(!isDocked());
         }
      });
      featureBroker.addFeature(dockFeature);
      featureBroker.setFeaturePublished(dockFeature, true);

      final ActionFeature increaseFontSizeFeature = 
         featureBroker.createActionFeature(this, "/ui/chat/increaseFontSize",
            i18n.getString(StringsProperties.CHATPANEL_INCREASE_FONT), null);

      final ActionFeature decreaseFontSizeFeature =
         featureBroker.createActionFeature(this, "/ui/chat/decreaseFontSize",
            i18n.getString(StringsProperties.CHATPANEL_DECREASE_FONT), null);

      increaseFontSizeFeature.addActionFeatureListener(
         new ActionFeatureListener()
         {
            public void actionPerformed(ActionFeatureEvent event)
            {
               messageStack.increaseFontSize();
               inputStack.increaseFontSize();
               // One step can reach either limit, so both features are recomputed after every
               // change. Each is enabled only when both stacks can still move in that direction.
               increaseFontSizeFeature.setEnabled(
                  messageStack.canIncreaseFontSize() && 
                  inputStack.canIncreaseFontSize());
               decreaseFontSizeFeature.setEnabled(
                  messageStack.canDecreaseFontSize() &&
                  inputStack.canDecreaseFontSize());
            }
         });
      featureBroker.addFeature(increaseFontSizeFeature);
      featureBroker.setFeaturePublished(increaseFontSizeFeature, true);
      
      decreaseFontSizeFeature.addActionFeatureListener(
         new ActionFeatureListener()
         {
            public void actionPerformed(ActionFeatureEvent event)
            {
               messageStack.decreaseFontSize();
               inputStack.decreaseFontSize();
               decreaseFontSizeFeature.setEnabled(
                  messageStack.canDecreaseFontSize() &&
                  inputStack.canDecreaseFontSize());
               increaseFontSizeFeature.setEnabled(
                  messageStack.canIncreaseFontSize() &&
                  inputStack.canIncreaseFontSize());
            }
         });
      featureBroker.addFeature(decreaseFontSizeFeature);
      featureBroker.setFeaturePublished(decreaseFontSizeFeature, true);
      
      ActionFeature saveChatFeature = 
         featureBroker.createActionFeature(this, "/ui/chat/saveChat",
            i18n.getString(StringsProperties.SAVE_CHAT), null);
      saveChatFeature.setInteractive(true);
      saveChatFeature.addActionFeatureListener(
         new ActionFeatureListener()
         {
            public void actionPerformed(ActionFeatureEvent event)
            {
               ChatMessagePanel currentPanel = null;

               // Get the currently visible chat message panel
               for (Component c : messageStack.getComponents())
               {
                  if (c instanceof ChatMessagePanel && c.isVisible())
                  {
                     currentPanel = (ChatMessagePanel)c;
                     break;
                  }
               }
               currentPanel.saveToDisk();
            }            
         });
      
      featureBroker.addFeature(saveChatFeature);
      featureBroker.setFeaturePublished(saveChatFeature, true);
      
      showSupervisedMessages = 
            featureBroker.createBooleanFeature(this, "/ui/chat/showSupervisedMessages",  
               true, true, i18n.getString(StringsProperties.SHOW_SUPERVISED_MESSAGES), null);
      showSupervisedMessages.addValueChangeListener(
            new MetaDataListener()
            {
               public void metaDataChanged(MetaDataEvent event)
               {
                  boolean showing = (Boolean)event.getNewValue();
                  for (ChatInfo ci : chats.values())
                     ci.getMessagePanel().setShowingSupervisedMessages(showing);
               }
            });

      showRoomPrivateMessages = 
            featureBroker.createBooleanFeature(this, "/ui/chat/showRoomPrivateMessages", 
               true, preferences.getBooleanSetting(CHAT_SHOW_ROOM_PRIVATE_PREFERENCE, 
            		   false), i18n.getString(StringsProperties.SHOW_ROOM_PRIVATE_MESSAGES), null);
      showRoomPrivateMessages.addValueChangeListener(
            new MetaDataListener()
            {
               public void metaDataChanged(MetaDataEvent event)
               {
                  boolean showing = (Boolean)event.getNewValue();
                  
                  // The choice is stored in preferences and becomes the initial value the next
                  // time the features are created.
                  preferences.setSetting(CHAT_SHOW_ROOM_PRIVATE_PREFERENCE, showing);
                  
                  for (ChatInfo ci : chats.values())
                     ci.getMessagePanel().setShowingRoomPrivateMessages(showing);
               }
            });

      showEventMessages = featureBroker.createBooleanFeature(this, 
            "/ui/chat/showEventMessages",  
            true, 
            preferences.getBooleanSetting(CHAT_SHOW_EVENT_PREFERENCE, 
            		                        false),
            i18n.getString(StringsProperties.SHOW_EVENT_MESSAGES), 
            null);
      showEventMessages.addValueChangeListener(new MetaDataListener()
            {
               public void metaDataChanged(MetaDataEvent event)
               {
                  boolean showing = (Boolean)event.getNewValue();
                  preferences.setSetting(CHAT_SHOW_EVENT_PREFERENCE, showing);
                  for (ChatInfo ci : chats.values())
                     ci.getMessagePanel().setShowingEventMessages(showing);
               }
            });
      featureBroker.addFeature(showEventMessages);
      // With no stored preference, event messages default to shown. This differs from the false
      // default passed to createBooleanFeature above.
      Boolean initialEventMsgSetting = true;
      if(preferences.hasSetting(CHAT_SHOW_EVENT_PREFERENCE))
      {
          // The stored string is parsed with Boolean.valueOf, so anything other than "true"
          // (ignoring case) counts as false.
          initialEventMsgSetting = Boolean.valueOf(preferences.
            getSetting(CHAT_SHOW_EVENT_PREFERENCE));
          // At this point chats holds only the room and moderators tabs, which addNotify creates
          // before calling createFeatures.
          for (ChatInfo ci : chats.values())
        	  ci.getMessagePanel().setShowingEventMessages(initialEventMsgSetting);
      }
      showEventMessages.setValue(initialEventMsgSetting);
      featureBroker.setFeaturePublished(showEventMessages, true);         
      
   }
   
   /**
    * Inits the feature broker.
    *
    * @param featureBroker the new feature broker
    */
   @Inject
   public void initFeatureBroker(FeatureBroker featureBroker)
   {
      this.featureBroker = featureBroker;
   }

   /* (non-Javadoc)
    * @see javax.swing.JComponent#addNotify()
    */
   public void addNotify()
   {
      super.addNotify();
      
      // Swing calls addNotify each time the panel becomes displayable again, for example after
      // being re-parented. The flag keeps tabs, listeners and features from being created twice.
      if (!initialized)
      {
         // The room tab is shown at once. The moderators chat is created here but reaches the bar
         // only through showModeratorsTab.
         addChatInfo(ROOM_TAB_ID, UIManager.getIcon("Chat.groupChatIcon"), 
               i18n.getString(StringsProperties.CHAT_ROOM_TAB), null, false);
         // Show the room tab in the UI
         addChatToTabBar(ROOM_TAB_ID);
         addChatInfo(MODERATORS_TAB_ID, UIManager.getIcon("Chat.groupChatIcon"),
               i18n.getString(StringsProperties.CHAT_MODERATORS_TAB), null, 
               false);

         participantSelector = 
            imps.findBest(ParticipantSelectorAPI.class);
         participantSelector.addSelectionListener(this);
         telephonyAPI = 
            imps.findBest(TelephonyAPI.class);
                 
         // This must come after the tabs exist, so the stored event-message preference is applied
         // to them. It must also come before the next line, which uses initiateChatFeature.
         createFeatures();
         
         // Initiate chat stays unpublished until participantSelectionChanged finds a selection
         // that allows it.
         featureBroker.setFeaturePublished(initiateChatFeature, false);
         
       // Listen for chat permission events so we can update the UI
        // accordingly.
        CRPermissionChangeListener pl = new CRPermissionChangeListener()
        {
           public void onPermissionValueChange(CRPermissionChangeEvent e)
           {
              CRPermission perm = (CRPermission)e.getSource();
              if ("ChatPermission".equals(perm.getName()) 
                 && perm.getScope() == 
                    CRPermissionScope.PARTICIPANT)
              {
                 CRParticipant p = session.getParticipantById(perm.getID());
                 if (p.isMe())
                 {
                    // The value is captured as final for the Runnable, which runs later on the
                    // Swing thread.
                    final boolean permissionValue = perm.getValue();
                    // Enable/disable the "Initiate Chat" feature
                    initiateChatFeature.setEnabled(permissionValue);
                    
                    // Push updates to UI thread
                    SwingRunnerSupport.invokeLater(new Runnable()
                    {
                       public void run()
                       {
                          // Append message
                          appendEventMessage(permissionValue ? 
                             i18n.getString(StringsProperties.CHAT_PERMISSION_ENABLED) :
                             i18n.getString(StringsProperties.CHAT_PERMISSION_DISABLED), 
                             new Date(), "");
      
                          // Tweak inputfield disabled/enabled
                          String inputFieldChatPermMsg = permissionValue ? "" : 
                             i18n.getString(StringsProperties.
                                             CHAT_INPUT_PERMISSION_DISABLED);
                          for (ChatInfo ci : chats.values())
                          {
                              // A non-opaque field does not paint its white background, which
                              // marks the field visually while chat permission is off.
                              ci.getInputPanel().getInputField().setOpaque(permissionValue);
                              ci.getInputPanel().getInputField().repaint();
                              // Only the room tab shows the permission watermark.
                              if(ci.getId() == "room")
                                  ci.getInputPanel().getInputField().setWatermarkText(inputFieldChatPermMsg);
                          }
                       }
                    });
                 }
              }
           }
      
           public void onPermissionDefaultChange(
              CRPermissionChangeEvent e) { } // do nothing
        };
      
        session.addPermissionChangeListener("ChatPermission", pl);

        initialized = true;
      }
   }

   /**
    * Inits the emoticon support.
    *
    * @param emoticonSupportProvider the emoticon support provider
    */
   @Inject
   public void initEmoticonSupport(Provider<EmoticonSupport> 
                                             emoticonSupportProvider)
   {
      this.emoticonSupportProvider = emoticonSupportProvider;
   }

   /**
    * Inits the save chat support.
    *
    * @param saveChatSupportProvider the save chat support provider
    */
   @Inject
   public void initSaveChatSupport(Provider<SaveChatSupport>
                                             saveChatSupportProvider)
   {
	  this.saveChatSupportProvider = saveChatSupportProvider;
   }
   
   /**
    * Apply platform styling.
    */
   private void applyPlatformStyling()
   {
      // Enlarge the chat fonts by one step, except on OS 202.
      if (Platform.getOS() != Platform.OS_MAC_OS_X)
      {
         // This runs in the constructor, before any chat panel is added to either stack.
         messageStack.increaseFontSize();
         inputStack.increaseFontSize();
      }
   }

/**
 * Sets the supervised.
 *
 * @param supervised the new supervised
 */
public void setSupervised(boolean supervised)
   {
      this.supervised = supervised;
      
      if(supervised)
      {
        // The label gets " - " plus the localized word, and it is cleared to null when the session
        // is no longer supervised.
        StringBuilder b = new StringBuilder();
        b.append(" - ");
        b.append(i18n.getString(StringsProperties.CHATPANEL_SUPERVISED));
        supervisedLabel.setText(b.toString());
      }
      else
        supervisedLabel.setText(null);
      
      updateShowSupervisedMessagesVisible();
   }

   /**
    * Update show supervised messages visible.
    */
   private void updateShowSupervisedMessagesVisible()
   {
      CRParticipant me = session.getMe();
      boolean amChair = (me == null) ? false : me.isChair();
      featureBroker.setFeaturePublished(showSupervisedMessages, 
                                                supervised && amChair);
   }

   /**
    * Update emoticon state.
    *
    * @param emoticonState the emoticon state
    */
   public void updateEmoticonState(boolean emoticonState)
   {
      for(ChatInfo ci : chats.values())
      {
         ci.getMessagePanel().setShowEmoticons(emoticonState);
         ci.getInputPanel().emoticonButton.setVisible(emoticonState);
      }
   }
   
   /**
    * Increments the count of moderators *.
    */
   private void incrementCountOfModerators()
   {
      ++countOfModerators;
   }
   
   /**
    * Decrements the count of moderators *.
    */
   private void decrementCountOfModerators()
   {
      --countOfModerators;
   }

   /**
    * Update show room private messages visible.
    */
   private void updateShowRoomPrivateMessagesVisible()
   {
	   CRParticipant me = session.getMe();
      boolean amChair = (me == null) ? false : me.isChair();
      featureBroker.setFeaturePublished(showRoomPrivateMessages, 
                                                amChair);
      for (ChatInfo ci : chats.values())
      {
         ci.getMessagePanel().setShowingRoomPrivateMessages(
                                  amChair && showRoomPrivateMessages.getValue());
      }
   }
   
   /**
    * Sets the my display name.
    *
    * @param myDisplayName the new my display name
    */
   public void setMyDisplayName(String myDisplayName)
   {
      this.myDisplayName = myDisplayName;
   }

   /**
    * Gets the my display name.
    *
    * @return the my display name
    */
   public String getMyDisplayName()
   {
      return myDisplayName;
   }

   /**
    * Badge if tab in background.
    *
    * @param tabId the tab id
    */
   private void badgeIfTabInBackground(String tabId)
   {
      String selectedId = (String)tabBar.getSelectedTab();
      // A badge is set only when some tab is selected and it is a different tab. With no
      // selection, nothing is badged. The tab change listener restores the icon.
      if (selectedId != null && !selectedId.equals(tabId))
         tabBar.setTabIcon(tabId, 
               UIManager.getIcon("SideBar.newMessageIcon"));      
   }

   /**
    * Append normal message.
    *
    * @param id the chat (i.e. tab) ID
    * @param sender the display name of the participant who sent the message
    * @param timestamp the timestamp of the message
    * @param msg the message
    */
   private void appendNormalMessage(String id, String sender, Date timestamp, 
                                    String msg) 
   {
      // The message is styled as my own only when the sender equals my current display name.
      ChatMessagePanel.MessageType msgType = sender.equals(getMyDisplayName()) ?
            ChatMessagePanel.MessageType.NORMAL_FROM_ME : 
            ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME; 
      // The ID must already be in chats. Room and moderator tabs exist from the first addNotify
      // on.
      ChatMessagePanel messagePanel = chats.get(id).getMessagePanel();
      messagePanel.appendMessage(sender, timestamp, msg, msgType);
      badgeIfTabInBackground(id);
   }
   
   /**
    * Append participant message.
    *
    * @param recipients the participants who are receiving the message
    * @param sender the display name of the participant who sent the message
    * @param timestamp the timestamp of the message
    * @param msg the message
    */
   public void appendParticipantMessage(List<String> recipients, 
                                        String sender, Date timestamp, 
                                        String msg) 
   {
      appendParticipantMessage(recipients, sender, timestamp, msg, false);
   }
  
   /**
    * Append participant message.
    *
    * @param recipients the participants who are receiving the message
    * @param sender the display name of the participant who sent the message
    * @param timestamp the timestamp of the message
    * @param msg the message
    * @param bringFocusToInput if true, the chat tab is selected and the focus 
    *        is given to the input field.
    */
   public void appendParticipantMessage(List<String> recipients, 
                                        String sender, Date timestamp, 
                                        String msg, boolean bringFocusToInput) 
   {
      // Incoming recipients plus the sender form the interlocutor set, so this finds the tab
      // opened by initiateChat for the same people.
      String id = getOrCreateChatForConversation(
                     recipients.toArray(new String[0]), sender);
      // This re-adds the tab if the user had closed it. The history in the ChatInfo was kept.
      addChatToTabBar(id);

      // Append the message to the chat
      appendNormalMessage(id, sender, timestamp, msg);
      // Without the flag, a message in a background tab only badges it, and the selected tab stays
      // as it is.
      if (bringFocusToInput)
      {
         // Select the chat tab and give focus to its input field.
         tabBar.setSelectedTab(id);
         bringFocusToInput();
      }
   }

   /**
    * Append moderator message.
    *
    * @param sender the sender
    * @param timestamp the timestamp
    * @param msg the msg
    */
   public void appendModeratorMessage(String sender, Date timestamp, 
                                      String msg)
   {
      appendNormalMessage(MODERATORS_TAB_ID, sender, timestamp, msg); 
   }
   
   /**
    * Append room message.
    *
    * @param sender the sender
    * @param timestamp the timestamp
    * @param msg the msg
    */
   public void appendRoomMessage(String sender, Date timestamp, String msg)
   {
      appendNormalMessage(ROOM_TAB_ID, sender, timestamp, msg); 
   }
   
   /**
    * Append supervised message.
    *
    * @param recipients the recipients
    * @param sender the sender
    * @param timestamp the timestamp
    * @param msg the msg
    */
   public void appendSupervisedMessage(List<String> recipients, 
                                       String sender, Date timestamp, 
                                       String msg)
   {
      // Construct the sender+recipients string as in, "Sender to Recipient"
      StringBuilder recipientsBuilder = new StringBuilder();
      // The recipients are joined with ", " and no trailing separator, so ["Bob", "Cy"] becomes
      // "Bob, Cy".
      for (int i = 0; i < recipients.size(); i++)
      {
         recipientsBuilder.append(recipients.get(i));
         if (i < recipients.size()-1)
         {
            recipientsBuilder.append(", ");
         }
      }
      // Realize the I18N string with the composite "sender and recipients" 
      // string, e.g. "Sender to Recipient"
      String senderAndRecipients = i18n.getString(
            StringsProperties.CHAT_SUPERVISED_SENDER_AND_RECIPIENTS, 
            new Object[] { sender, recipientsBuilder.toString() });

      // Append the message
      ChatMessagePanel messagePanel = chats.get(ROOM_TAB_ID).getMessagePanel();
      messagePanel.appendMessage(sender, senderAndRecipients, timestamp, msg, 
                                 ChatMessagePanel.MessageType.SUPERVISED);
      badgeIfTabInBackground(ROOM_TAB_ID);
   }
   
   /**
    * Append private room message.
    *
    * @param recipients the recipients
    * @param sender the sender
    * @param timestamp the timestamp
    * @param msg the msg
    */
   public void appendRoomPrivateMessage(List<String> recipients, 
                                        String sender, Date timestamp, 
                                        String msg)
   {
      CRParticipant me = session.getMe();
      // Only chairs and the sender see room private messages.
      if(!me.isChair() && !(me.getName().equals(sender)))
         return;
    	 
      // Exit if user has turned off chair room private messages.
      if (!showRoomPrivateMessages.getValue())
         return;
      
      StringBuilder privateMessageParticipantsNotMe = new StringBuilder();
      StringBuilder recipientsBuilder = new StringBuilder();      
      for (int i = 0; i < recipients.size(); i++)
      {
          recipientsBuilder.append(recipients.get(i));
         // Build a comma separated list of the participants other than me.
         if(!me.getName().equals(recipients.get(i)))
        	 privateMessageParticipantsNotMe.append(recipients.get(i) + ",");
          if (i < recipients.size()-1)
          {        	  
             recipientsBuilder.append(", ");            
          }
      }
      // Now add the sender to the list. It might be me. 
      privateMessageParticipantsNotMe.append(sender);
      // Realize the I18N string with the composite "sender and recipients" 
      // string, e.g. "Sender to Recipient"
      String senderAndRecipients = i18n.getString(
            StringsProperties.CHAT_ROOM_PRIVATE_SENDER_AND_RECIPIENTS,      	  
            new Object[] { sender, recipientsBuilder.toString() });

      // Append the message
      ChatMessagePanel messagePanel = chats.get(ROOM_TAB_ID).getMessagePanel();
      // The list of names other than me is passed in the sender slot. The display text travels
      // separately in senderAndRecipients.
      messagePanel.appendMessage(privateMessageParticipantsNotMe.toString(), 
    		senderAndRecipients, timestamp, msg, ChatMessagePanel.MessageType.ROOM_PRIVATE);
      badgeIfTabInBackground(ROOM_TAB_ID);
   }

   /**
    * Append joined event message.
    *
    * @param participantName the particpant name
    * @param pLocName the name of the room location
    * @param timestamp the timestamp
    */
   public void appendJoinedEventMessage(String participantName, 
                                        String pLocName,
                                        Date timestamp)
   {
      String roomName = pLocName;

      // If we're in the main room, the pLocName attribute is empty.  In 
      // that case, substitute "main room" for the room name.
      if (roomName == null || roomName.length() == 0)
         roomName = i18n.getString(
               StringsProperties.CHAT_EVENT_MAIN_ROOM_NAME);
      
      String message;
      // An event about myself uses the first-person template, which takes only the room name.
      if (participantName.equals(myDisplayName))
         message = i18n.getString(
               StringsProperties.CHAT_OUR_JOINED_EVENT_MSG,
               new Object[] { roomName });
      else
         message = i18n.getString(
               StringsProperties.CHAT_OTHERS_JOINED_EVENT_MSG,
               new Object[] { participantName, roomName });
      
      appendEventMessage(message, timestamp, participantName);
   }

   /**
    * Append left event message.
    *
    * @param participantName the particpant name
    * @param pLocName the name of the room location
    * @param timestamp the timestamp
    */
   public void appendLeftEventMessage(String participantName, 
                                      String pLocName, Date timestamp)
   {
      String roomName = pLocName;

      // If we're in the main room, the pLocName attribute is empty.  In 
      // that case, substitute "main room" for the room name.
      if (roomName == null || roomName.length() == 0)
         roomName = i18n.getString(
               StringsProperties.CHAT_EVENT_MAIN_ROOM_NAME);
      
      String message;
      if (participantName.equals(myDisplayName))
         message = i18n.getString(
               StringsProperties.CHAT_OUR_LEFT_EVENT_MSG,
               new Object[] { roomName });
      else
         message = i18n.getString(
               StringsProperties.CHAT_OTHERS_LEFT_EVENT_MSG,
               new Object[] { participantName, roomName });

      appendEventMessage(message, timestamp, participantName);
      
   }

   /**
    * Appends the event message.
    *
    * @param message the message
    * @param timestamp the timestamp
    * @param participantName the participant name
    */
   public void appendEventMessage(String message, Date timestamp, 
                                  String participantName)
   {      
      // Append the message to all relevant tabs
      for (ChatInfo ci : chats.values())
      {
         boolean shouldAppend = false;
         // Events are always shown in the room tab, never in the
         // moderators tab, and in private chats that include the
         // participant.
         if (ci.getId() == ROOM_TAB_ID)
            shouldAppend = true;
         else if (ci.getId() == MODERATORS_TAB_ID)
            continue;
         else
            shouldAppend = ci.getParticipantNames().contains(participantName);
         
         if (shouldAppend)
            ci.getMessagePanel().appendMessage(null, timestamp, message, 
                                               ChatMessagePanel.MessageType.EVENT);
      }
   } 

   /**
    * Sets the outgoing message listener.
    *
    * @param soml the new outgoing message listener
    */
   public void setOutgoingMessageListener(SendOutgoingMessageListener soml)
   {
      // Only one listener can be set. A second call is logged and ignored, and the first listener
      // stays.
      if (sendOutgoingMessageListener != null)
      {
         LogSupport.error(this, "setOutgoingMessageListener", 
                          "a different listener was previously set");
         return;
      }
      sendOutgoingMessageListener = soml;
   }
   
   /**
    * Removes the outgoing message listener.
    *
    * @param soml the listener to remove
    */
   public void removeOutgoingMessageListener(SendOutgoingMessageListener soml)
   {
      // Removal needs the exact instance that was set, compared by identity. Any other instance is
      // logged and the current listener is kept.
      if (sendOutgoingMessageListener != soml)
      {
         LogSupport.error(this, "removeOutgoingMessageListener",
                          "Passed listener was never set");
         return;
      }
      sendOutgoingMessageListener = null;
   }

   /**
    * Gets the input field document listener.
    *
    * @return the input field document listener
    */
   public DocumentListener getInputFieldDocumentListener()
   {
      return inputFieldDocumentListener;
   }
   
   /**
    * Sets the input field document listener.
    *
    * @param inputFieldDocumentListener the new input field document listener
    */
   public void setInputFieldDocumentListener(
         DocumentListener inputFieldDocumentListener)
   {
      this.inputFieldDocumentListener = inputFieldDocumentListener;
   }

   /* (non-Javadoc)
    * @see com.dormelio.classroom.swing.components.SSideBarPanel#setContentVisible(boolean)
    */
   protected void setContentVisible(boolean contentVisible)
   {
      // Only the message stack follows content visibility. The input stack is controlled by
      // updateInputVisibility.
      messageStack.setVisible(contentVisible);
   }

   /**
    * Initiate chat.
    *
    * @param recipients the recipients
    */
   private void initiateChat(String[] recipients)
   {
      // Using my display name as the sender gives the same ID that incoming messages for this
      // group produce.
      String id = getOrCreateChatForConversation(recipients, myDisplayName);
      addChatToTabBar(id);
      tabBar.setSelectedTab(id);
      bringFocusToInput();
   }
   
   /**
    * Give focus to the input field of the currently visible chat tab.
    */
   private void bringFocusToInput()
   {
	      for (Component c : inputStack.getComponents())
	      {
	         // Only the selected card of the CardLayout is visible, so this reaches the current
	         // tab's input.
	         if (c.isVisible() && c instanceof InputPanel)
	         {
	            InputPanel p = (InputPanel)c;
	            p.requestFocusInInputField();
	            break;
	         }
	      }      
   }
   
	  /**
	   * Filter allows chat.
	   *
	   * @param participants the participants
	   * @return true, if successful
	   */
	  private boolean filterAllowsChat(Set<String> participants)
	   {
	     // A null or empty filter never blocks chat. Otherwise chat is allowed only when no
	     // participant of the conversation is in the filter.
	     if (forbiddenParticipantsFilter != null && 
		        !forbiddenParticipantsFilter.isEmpty())
	    {
	        // Since participants is shared, we want to ensure we do not
			// modify it as we filter. Hence we copy it.
	        Set<String> intersection = new ArraySet(participants);
	          intersection.retainAll(forbiddenParticipantsFilter);
	          // We are ok to chat if the intersection is empty, otherwise,
	          // false
	          return intersection.isEmpty();
	      }
	     else
	        // If there is no relevant filter in place, don't interfere with
	        // the chat.
	        return true;
	   }

   /**
    * Update input visibility.
    */
   private void updateInputVisibility()
   {
      // A tab ID with no ChatInfo yet returns early and leaves the input untouched. The next tab
      // change or permission event runs this again.
      ChatInfo chatInfo = chats.get(tabBar.getSelectedTab());
      // chatInfo may be null if we're in the middle of creating a conversation, 
      // in which case we should just wait for things to come around again.
      if (chatInfo == null)
         return;

      boolean inputIsVisible = false;
      boolean allowedToChat = false;
      CRParticipant me = session.getMe();
      // When session.getMe() is null, the permission lookup uses the fixed address given here.
      short myAddr = (me == null) ? (short)-32767 : me.getID();            
      // The chat module registers the chat permission; without it (none loaded, or -unload)
      // there is no permission to chat, and the session refuses to look it up.
      boolean havePermission =
         session.getPermissionNames(CRPermissionScope.PARTICIPANT).contains("ChatPermission")
            && session.getPermissionValue("ChatPermission",myAddr);
      
      // In the room tab, chat needs main room chat enabled and either
      // our chat permission or a moderator present.
	  if (chatInfo.getId().equals(ROOM_TAB_ID))
	  {
		  // A room tab needs main room chat switched on. It also needs either my own chat
		  // permission or at least one moderator, as counted by the chair-permission listener.
		  allowedToChat = mainRoomChatEnabled && 
	   			       (havePermission || countOfModerators > 0);
	   }
		// In the Moderators group, we always allow chat
	   else if (chatInfo.getId().equals(MODERATORS_TAB_ID))
	      allowedToChat = true;
		// In anything else, it's the filter that matters.
	   else
	      allowedToChat = filterAllowsChat(chatInfo.getParticipantNames());

       
	   // Check whether the input stack is currently shown
      JPanel container = (JPanel)getContentPane();
      // "Shown" here means the input stack is currently a child of the content pane. Hiding
      // removes the stack from the container rather than making it invisible.
      for(Component child : container.getComponents())
      {
         if(child.equals(inputStack))
         {
            inputIsVisible = true;
            break;
         }
      }
              
      boolean iAMChair = (session.getMe() == null) ? false : 
                            session.getMe().isChair();
      // Chairs keep the input even when not allowed to chat.
      if(inputIsVisible != allowedToChat)
      {
         // A chair keeps the input shown and editable even when the rules above deny chat.
         if(!allowedToChat && !iAMChair)
         {
            // Hide input.
            container.remove(inputStack);
            // This clears the field and makes it unfocusable and read-only, so text typed earlier
            // is lost.
            chatInfo.getInputPanel().setEditable(false);
         }
         else
         {
            // Show input.    	   
            if (inputStack.getParent() != container)
               container.add(inputStack, BorderLayout.SOUTH);
            // The input card must follow the selected tab, because the stack may have been out of
            // the container while the tab changed.
            inputLayout.show(inputStack, chatInfo.getId());
            chatInfo.getInputPanel().setEditable(true);
         }
         // The container is validated after adding or removing the stack, so BorderLayout lays out
         // the new set of children.
         container.validate();
      }
      else if (inputIsVisible == allowedToChat && allowedToChat)
      {
         // The stack may already be in the container but showing another tab's card, so the card
         // is switched again here.
         if (inputStack.getParent() != container)
             container.add(inputStack, BorderLayout.SOUTH);
          inputLayout.show(inputStack, chatInfo.getId());
          chatInfo.getInputPanel().setEditable(true);
          container.validate();
      }
      else
      {
         // The input is hidden and chat is not allowed, so this only keeps the panel read-only.
         chatInfo.getInputPanel().setEditable(false);
         container.validate();
      }
            
   }
   
   /**
    * Adds the chat info.
    *
    * @param id the id
    * @param icon the icon
    * @param title the title
    * @param participants the participants
    * @param closeable the closeable
    */
   private void addChatInfo(String id, Icon icon, String title, 
                            Set<String> participants, boolean closeable)
   {
      // A second call with an existing ID does nothing. The existing panels and participant set
      // stay as they are.
      if (!chats.containsKey(id))
      {
         ChatMessagePanel mp = new ChatMessagePanel(emoticonSupportProvider,
        		                                    saveChatSupportProvider, 
        		                                    id, session);
         // Set up the mouse listener that opens private chats from names
         mp.getChatHistory().addMouseListener(
                new ChatMouseListener((HTMLDocument)mp.getChatHistory().
                                                   getDocument()));
        // Message panels step by FONT_SIZE_STEP points per increase or decrease.
        mp.setFontSizeStep(FONT_SIZE_STEP);        	 
        messageStack.add(mp, id);

         // The document listener is read from the field at creation time. A listener set later
         // reaches only chats created after that.
         InputPanel ip = new InputPanel(id, emoticonSupportProvider, 
               inputFieldDocumentListener);
         // Disable the editor if "filter" is invoked.
         if(id != MODERATORS_TAB_ID && id != ROOM_TAB_ID)
         {
            // A private chat starts read-only when any of its participants is in the forbidden
            // filter. The room and moderators inputs are left to updateInputVisibility.
            ip.setEditable(filterAllowsChat(participants));
         }
         inputStack.add(ip, id);

         // When the showEmoticons feature is not registered, the panels keep their own default
         // emoticon state.
         if (featureBroker.hasFeature("/chat/showEmoticons"))
         {
            boolean showEmoticons = ((BooleanFeature)
                  featureBroker.getFeature("/chat/showEmoticons")).getValue();

            mp.setShowEmoticons(showEmoticons);
            ip.emoticonButton.setVisible(showEmoticons);
         }
         
         // participants is null for the room and moderators chats. Code reading
         // getParticipantNames must handle those two chats first.
         ChatInfo ci = new ChatInfo(mp, ip, participants, id, icon, title);
         chats.put(id, ci);
      }
   }
   
   /**
   * Listens for clicks on participant names in the chat history. A name
   * span with class "tooltip" carries the participant names in its value
   * attribute; clicking it opens a private chat with them.
   */
  protected class ChatMouseListener implements MouseListener
  {
      /** The html doc. */
      private HTMLDocument htmlDoc;

      /**
       * Instantiates a new chat mouse listener.
       *
       * @param htmlDoc the html doc
       */
      public ChatMouseListener(HTMLDocument htmlDoc) 
      {
          this.htmlDoc = htmlDoc;
      }

      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
       */
      public void mouseClicked(MouseEvent event)
      {
    	  // only act on mouse clicks if chairperson 
          if (!session.getMe().isChair())
              return;
          
          // The click point is mapped to a document offset, and the character element at that
          // offset carries the span attributes written into the history.
          JEditorPane source = (JEditorPane) event.getSource();
          Point pt = new Point(event.getX(), event.getY());
          int pos = source.viewToModel(pt);
          Element characterElement =  htmlDoc.getCharacterElement(pos);
          AttributeSet attributes = characterElement.getAttributes();
          // Get the element with a content name attribute
          if (attributes.getAttribute(StyleConstants.NameAttribute) == 
        		     HTML.Tag.CONTENT) 
          {
              // get the span attribute. If it has class = tooltip then 
        	  // it is a name we can initiate a private chat from.
              Object spanAttribute = attributes.getAttribute(HTML.Tag.SPAN);
              if (spanAttribute != null) 
              {
                  SimpleAttributeSet sas = (SimpleAttributeSet) spanAttribute;
                  Object classAttribute = sas.getAttribute(HTML.Attribute.CLASS);
                  Object valueAtribute = sas.getAttribute(HTML.Attribute.VALUE);
                  // The value attribute holds the comma separated
                  // participant names.
                  if (classAttribute != null &&
                      classAttribute.equals("tooltip") &&
                      valueAtribute != null) 
                  {
                	  // Split the list and leave me out of it.
                      String[] allRecipients = ((String)valueAtribute).split(",");
                      Vector<String> recipients = new Vector<String>();
                      for(String recipient : allRecipients)
                        if (!session.getMe().getName().equals(recipient))
                     	  recipients.add(recipient);
                      // show or create a tab for these recipients.
                      initiateChat(recipients.toArray(new String[recipients.size()]));
                   }
              }
          }
      }

      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
       */
      public void mouseEntered(MouseEvent e) 
      {
        // we must implement for listener, but do nothing.
      }

      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
       */
      public void mouseExited(MouseEvent e) 
      {
        // we must implement for listener, but do nothing.
      }

      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
       */
      public void mousePressed(MouseEvent e)
      {
        // we must implement for listener, but do nothing.
      }

      /* (non-Javadoc)
       * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
       */
      public void mouseReleased(MouseEvent e)
      {
        // we must implement for listener, but do nothing.
      }
  }
   
   /**
    * Adds the chat by id to the tab bar, if it has not already been added.
    *
    * @param id the id
    */
   private void addChatToTabBar(String id)
   {
      // The chat must already exist, and a tab already on the bar is not added twice.
      if (chats.containsKey(id) && tabBar.getTabComponent(id) == null)
      {
         ChatInfo ci = chats.get(id);      
         tabBar.addTab(id, ci.getIcon(), ci.getTitle(), i18n.getString(
            StringsProperties.CHAT_TAB_TOOLTIP, new Object[] {ci.getTitle()}));
         // Only private chats get a close button. The room and moderators tabs cannot be closed by
         // the user.
         tabBar.setTabCloseable(id, id != MODERATORS_TAB_ID &&
                                    id != ROOM_TAB_ID);
      }
   }

   /**
    * Hide chat.
    *
    * @param id the id of the chat to remove
    */
   private void hideChat(String id)
   {
      // hide the tab for the chat, but don't actually remove this thing
      tabBar.removeTab(id);
   }
   
   /**
    * Sets whether we should enable the chat for main room.
    *
    * @param enabled true if we should enable the chat
    */
   public void setMainRoomChatEnabled(boolean enabled)
   {
      mainRoomChatEnabled = enabled;

      updateInputVisibility();
   }

   /**
    * Sets the participants that users are forbidden to chat with.
    *
    * @param participantNames the set of participants that users are forbidden 
    *                    to chat to.
    */
   public void setForbiddenParticipantsFilter(Set<String> participantNames)
   {
      forbiddenParticipantsFilter = participantNames;

      updateInputVisibility();
   }
	   
   /**
    * Show moderators tab.
    */
   public void showModeratorsTab()
   {
      // The moderators chat always exists after the first addNotify, so this only puts it on the
      // bar.
      addChatToTabBar(MODERATORS_TAB_ID);
   }
   
   /**
    * Hide moderators tab.
    */
   public void hideModeratorsTab()
   {
      hideChat(MODERATORS_TAB_ID);
   }
   
   /**
    * Reset the chat panel
    */
   public void reset()
   {
      // This clears message history only. Tabs, participant sets and input panels stay.
      for(ChatInfo ci : chats.values())
         ci.messagePanel.clear();
   }

   /**
    * Creates the interlocutor set.
    *
    * @param recipients the recipients
    * @param sender the sender addition to recipient set
    * @return the sets the
    */
   private static Set<String> createInterlocutorSet(String[] recipients, 
                                                    String sender)
   {
     // Use a sorted set so the conversation ID is the same regardless of
     // the order in which the names were given.
     TreeSet<String> ps = new TreeSet<String>();
     // Duplicate names collapse, and the TreeSet orders them. A null sender is skipped, so only
     // the recipients form the set.
     Collections.addAll(ps, recipients);
     if (sender != null)
     {
        ps.add(sender);
     }
     return ps;
   }
      
   /**
    * Gets the or create chat for conversation.
    *
    * @param recipients the display names of the recipients
    * @param sender the display name of the message sender
    * @return the id of the chat
    */
   private String getOrCreateChatForConversation(String[] recipients, String sender)
   {
      Set<String> rs = createInterlocutorSet(recipients, sender);
      String id = createConversationID(rs);
      // If we have not yet created this chat, do so now
      if (!chats.containsKey(id))
      {
         // Build the title from the other participants' names.
         StringBuilder b = new StringBuilder();
         // The ID above was computed before this removal, so it still includes my own name. Both
         // the title and the set stored in ChatInfo leave me out. With {Al, Bob, Cy} and me as
         // "Al", the title is "Bob, Cy" and the stored set is {Bob, Cy}.
         rs.remove(myDisplayName);
         for (String dn : rs)
         {
            if (b.length() != 0)
               b.append(", ");
            b.append(dn);
         }
         String title = b.toString();
         
         Icon ic;
         // The icon is chosen by how many other participants remain once my name is removed. Two
         // or more get the group icon; one gets the private icon.
         if (rs.size() > 1)
            ic = UIManager.getIcon("Chat.groupChatIcon");
         else
            ic = UIManager.getIcon("Chat.privateChatIcon");
         
         addChatInfo(id, ic, title, rs, true);
      }
      return id;
   }
   
   /**
    * Creates the conversation id.
    *
    * @param interlocutors the sorted unique display names of the
    *        conversation interlocutors
    * @return the string
    */
   private static String createConversationID(Set<String> interlocutors)
   {
      // Each name is followed by '|', including the last one. {Al, Bob} gives "Al|Bob|", and an
      // empty set gives "". Because the set is sorted, the same names always produce the same
      // string.
      StringBuilder b = new StringBuilder();
      for (String dn : interlocutors)
         // Each name is followed by a '|' delimiter.
         b.append(dn + '|');
      return b.toString();
   }

   /**
    * The Class InputPanel.
    */
   private class InputPanel extends JComponent implements Accessible,
         FontSizable
   {
      /** The Constant SEND_MESSAGE_ACTION_NAME. */
      private static final String SEND_MESSAGE_ACTION_NAME = 
            "send-message-action";

      /** The id. */
      private String id;
      
      /** The input field. */
      private WatermarkTextPane inputField;
      
      /** The emoticon button. */
      private SMenuButton emoticonButton;
      
      /** The emoticon support provider. */
      private Provider<EmoticonSupport> emoticonSupportProvider;

      /** The font size delta. */
      private int fontSizeDelta = 0;

      /** The pt step. */
      private int ptStep = 2;
      
      private String watermarkText;
      
      /**
       * Instantiates a new input panel.
       *
       * @param id the id
       * @param emoticonSupportProvider the emoticon support provider
       * @param inputFieldDocumentListener the input field document listener
       */
      public InputPanel(String id,
                        Provider<EmoticonSupport> emoticonSupportProvider,
                        DocumentListener inputFieldDocumentListener)
      {
         // This is the input area for one chat tab: a wrapping text field that sends on Enter,
         // plus an emoticon menu button.
         this.id = id;
         this.emoticonSupportProvider = emoticonSupportProvider;

         setLayout(new GridBagLayout());

         GridBagConstraints gbc = new GridBagConstraints();
         gbc.weighty = 1.0;
         gbc.anchor = GridBagConstraints.CENTER;
         gbc.weightx = 1.0;
         gbc.fill = GridBagConstraints.BOTH;

         inputField = new WatermarkTextPane()
         {
            // Tracking the viewport width makes long text wrap instead of growing sideways. The
            // scroll pane below has no scrollbars.
            public boolean getScrollableTracksViewportWidth()
            {
               return true;
            }          
         };
         inputField.setToolTipText(i18n.getString(
        		 StringsProperties.CHAT_INPUT_TOOLTIP));
         inputField.setMargin(new Insets(2,4,2,4));
         inputField.setBackground(Color.WHITE);

         if (inputFieldDocumentListener != null)
            inputField.getDocument().addDocumentListener(
               inputFieldDocumentListener);

         // A null key set makes the field inherit traversal keys from its ancestors, so Tab moves
         // focus out instead of being typed into the text.
         inputField.setFocusTraversalKeys(
            KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
         inputField.setFocusTraversalKeys(
            KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

         InputMap im = inputField.getInputMap(JComponent.WHEN_FOCUSED);

         // never let input field treat CTRL-SHIFT-O as data for the input
         // field.
         im.put(KeyStroke.getKeyStroke("control shift O"), "none");
         // Enter sends the message instead of inserting a newline.
         im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            SEND_MESSAGE_ACTION_NAME);

         ActionMap am = inputField.getActionMap();
         am.put(SEND_MESSAGE_ACTION_NAME, new AbstractAction(
               SEND_MESSAGE_ACTION_NAME)
         {
            public void actionPerformed(ActionEvent e)
            {
               // The text is read and the field cleared before dispatch, so the field is empty
               // even while the listener runs.
               String msg = inputField.getText();
               inputField.setText("");
               SendOutgoingMessageListener outgoingListener = 
                                                sendOutgoingMessageListener;
               // The input's tab ID decides the destination: the moderators, the whole room, or
               // the stored participants of a private chat.
               if (id.equals(MODERATORS_TAB_ID))
                  outgoingListener.sendMessageToModerators(msg);
               else if (id.equals(ROOM_TAB_ID))
                  outgoingListener.sendMessageToRoom(msg);
               else 
               {
                  Set<String> recipients = 
                     chats.get(id).getParticipantNames();
                  // This is the chat's stored set, not a copy. My display name was already removed
                  // when the chat was created.
                  recipients.remove(getMyDisplayName());
                  outgoingListener.sendMessageToRecipients(recipients.toArray(new String[0]), msg);
               }
            }
         });

         // With both scrollbars off, the field's height comes from its wrapped text, capped by the
         // input stack at half the panel height.
         JScrollPane sp = new JScrollPane(inputField, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         sp.setBorder(BorderFactory.createEmptyBorder());
         sp.setViewportBorder(BorderFactory.createEmptyBorder());
         add(sp, gbc);
         inputField.addComponentListener(new ComponentAdapter()
         {
            public void componentResized(ComponentEvent e)
            {
               // Each resize re-runs layout, so the stack grows or shrinks as wrapped lines are
               // added or removed.
               revalidate();
            }
         });
         inputField.getAccessibleContext().setAccessibleName(
               (i18n.getString(StringsProperties.INPUTPANEL_TEXT_AX_NAME,
                     new Object[] { id })));

         gbc.anchor = GridBagConstraints.SOUTH;
         gbc.weightx = 0.0;
         gbc.fill = GridBagConstraints.NONE;

         emoticonButton = new SMenuButton(UIManager
               .getIcon("Chat.emoticonIcon"));
         emoticonButton.setSelectedIcon(UIManager
               .getIcon("Chat.emoticonRolloverIcon"));
         emoticonButton.setPressedIcon(UIManager
               .getIcon("Chat.emoticonRolloverIcon"));
         emoticonButton.setRolloverIcon(UIManager
               .getIcon("Chat.emoticonRolloverIcon"));
         emoticonButton.setRolloverSelectedIcon(UIManager
               .getIcon("Chat.emoticonRolloverIcon"));
         emoticonButton.addFocusListener(new MenuButtonFocusDisplayer());
         emoticonButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
         emoticonButton.setContentAreaFilled(false);
         emoticonButton.setFocusPainted(false);
         emoticonButton.setArrowPainted(false);
         emoticonButton.setToolTipText(i18n.getString(
            StringsProperties.CHAT_EMOTICON_BUTTON_TOOLTIP));
         populateEmoticonPopup(emoticonButton.getMenu());
         add(emoticonButton, gbc);

         emoticonButton.getAccessibleContext().setAccessibleName(
               (i18n.getString(StringsProperties.INPUTPANEL_EMOT_AX_NAME,
                     new Object[] { id })));
         
         // When the mouse enters the input field and the field does not
         // have focus, clear the global focus owner.
         inputField.addMouseListener(
              new MouseAdapter()
              {
                 public void mouseEntered(MouseEvent e) {
                    if (!inputField.hasFocus()) {
                	   KeyboardFocusManager mgr = 
	                 	 KeyboardFocusManager.getCurrentKeyboardFocusManager();
                	   mgr.clearGlobalFocusOwner();
                    }
                 }
              }
         );
      }

      /**
       * Populate emoticon popup.
       *
       * @param popup the popup
       */
      private void populateEmoticonPopup(JPopupMenu popup)
      {
         final JLabel symbolLabel = new JLabel(" ");

         MouseListener ml = new MouseAdapter()
         {
            public void mouseEntered(MouseEvent e)
            {
               EmoticonItem it = (EmoticonItem)e.getComponent();
               symbolLabel.setText(it.getSymbol());
            }

            public void mouseExited(MouseEvent e)
            {
               // A single space keeps the label's height while no emoticon is hovered.
               symbolLabel.setText(" ");
            }
         };

         ActionListener al = new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               EmoticonItem it = (EmoticonItem)e.getSource();
               // The inserted text replaces any selection and goes in at the caret. Focus then
               // goes back to the field, so typing continues there.
               inputField.replaceSelection(it.getSymbol());
               inputField.requestFocus();
            }
         };

         // Used map to maintain order of symbols in the icon map.
         Map<String,Icon> icons = new LinkedHashMap<String,Icon>();
         // Descriptions of the icons, keyed by symbol
         Map<String,String> iconDesc = new LinkedHashMap<String,String>();

         EmoticonSupport es = emoticonSupportProvider.get();

         // The popup lists emoticons in the order of the name set. Each is keyed by its first
         // shortcut, and a later emoticon with the same shortcut replaces the earlier one.
         for (String emoticonName : es.getEmoticonNameSet())
         {
            String shortcut = es
                  .getFirstShortcutForEmoticonName(emoticonName);

            String toolTip = null;
            try 
            {
               // The localized tooltip is preferred. A name with no resource falls back to the
               // description from EmoticonSupport.
               toolTip = i18n.getStringLegacy(emoticonName);
            } 
            catch (MissingResourceException mre)
            {
               toolTip = es.getDescriptionFromName(emoticonName);
            }
            icons.put(shortcut, es.getIconForShortcut(shortcut, EmoticonSupport.ShortcutType.RAW_TEXT));
            iconDesc.put(shortcut, toolTip);
         }

         popup.setLayout(new GridBagLayout());

         GridBagConstraints gbc = new GridBagConstraints();
         gbc.fill = GridBagConstraints.BOTH;
         gbc.gridy = 0;

         final int COLUMN_COUNT = 8;

         for (String symbol : icons.keySet())
         {
            Icon ic = icons.get(symbol);
            EmoticonItem it = new EmoticonItem(ic, symbol);
            it.addMouseListener(ml);
            it.addActionListener(al);
            it.setToolTipText(iconDesc.get(symbol));
            it.getAccessibleContext().setAccessibleName(
                  iconDesc.get(symbol));
                              
            popup.add(it, gbc);

            // A new row starts after every eighth item. With 10 emoticons, items 1 to 8 fill row 0
            // and items 9 and 10 go to row 1.
            if (popup.getComponentCount() % COLUMN_COUNT == 0)
               gbc.gridy++;
         }

         if (popup.getComponentCount() % COLUMN_COUNT == 0)
            gbc.gridy++;

         // The symbol preview label spans all eight columns, under the icons.
         gbc.gridwidth = COLUMN_COUNT;

         symbolLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
         popup.add(symbolLabel, gbc);
      }

      /**
       * Request focus in input field.
       */
      public void requestFocusInInputField()
      {
         inputField.requestFocus();
      }
      
      /**
       * Sets the editable.
       *
       * @param editable the new editable
       */
      public void setEditable(boolean editable)
      {
    	  // A read-only field is cleared and made unfocusable, so half-typed text never stays in a
    	  // chat the user cannot send to.
    	  if(!editable)
    		  inputField.setText("");
         inputField.setFocusable(editable);
         inputField.setEditable(editable);
      }
     
      /**
       * The Class AccessibleInputPanel.
       */
      private class AccessibleInputPanel extends AccessibleJComponent
      {
         private AccessibleInputPanel()
         {
            super();
         }

         public AccessibleRole getAccessibleRole()
         {
            return AccessibleRole.PANEL;
         }
      }

      /* (non-Javadoc)
       * @see javax.swing.JComponent#getAccessibleContext()
       */
      public AccessibleContext getAccessibleContext()
      {
         // The context is created on first request and reused, so the role is always PANEL.
         if (accessibleContext == null)
         {
            accessibleContext = new AccessibleInputPanel();
         }
         return accessibleContext;
      }

      /**
       * Applies the font size delta to the input field.
       */
      private void applyFontSizeDelta()
      {
         // Ensure we properly apply the delta to the font size determined
         // by the UI manager, not what the current font size happens to
         // be.
         Font f = UIManager.getFont("EditorPane.font");
         inputField.setFont(f.deriveFont(f.getSize2D()+fontSizeDelta));
      }

      /**
       * Increase font size.
       */
      public void increaseFontSize()
      {
         // Each step moves the delta by ptStep. With the default of 2, two increases give +4 and
         // one decrease from there gives +2.
         fontSizeDelta += ptStep;
         applyFontSizeDelta();
      }

      /* (non-Javadoc)
       * @see com.dormelio.classroom.swing.chat.FontSizable#decreaseFontSize()
       */
      public void decreaseFontSize()
      {
         fontSizeDelta -= ptStep;
         applyFontSizeDelta();
      }

      /* (non-Javadoc)
       * @see com.dormelio.classroom.swing.chat.FontSizable#resetFontSize()
       */
      public void resetFontSize()
      {
         // The delta goes back to 0, and the base font is used as is.
         fontSizeDelta = 0;
         inputField.setFont(UIManager.getFont("EditorPane.font"));
      }

      /* (non-Javadoc)
       * @see com.dormelio.classroom.swing.chat.FontSizable#setFontSizeStep(int)
       */
      public void setFontSizeStep(int pts)
      {
         ptStep = pts;
      }

		/**
		 * Gets the input field.
		 *
		 * @return the input field
		 */
		public WatermarkTextPane getInputField()
	      {
	         return inputField;
	      }

   }

   /**
    * The Class ChatInfo.
    */
   private static class ChatInfo
   {
      /** The message panel. */
      private ChatMessagePanel messagePanel;
      
      /** The input panel. */
      private InputPanel inputPanel;
      
      /** The participant names. */
      private Set<String> participantNames;
      
      /** The id. */
      private String id;
      
      /** The icon. */
      private Icon icon;
      
      /** The title. */
      private String title;
      
      /**
       * Instantiates a new chat info.
       *
       * @param messagePanel the message panel
       * @param inputPanel the input panel
       * @param participantNames the participant names
       * @param id the id
       * @param icon the icon
       * @param title the title
       */
      public ChatInfo(ChatMessagePanel messagePanel, InputPanel inputPanel,
                      Set<String> participantNames, String id, Icon icon, 
                      String title)
      {
         // One ChatInfo exists per chat ID, keyed in chats. It holds the history panel, input
         // panel, participant set, icon and title, and it is kept for the panel's lifetime, even
         // while its tab is closed.
         this.messagePanel = messagePanel;
         this.inputPanel = inputPanel;
         this.participantNames = participantNames;
         this.id = id;
         this.icon = icon;
         this.title = title;
      }

      /**
       * Gets the message panel.
       *
       * @return the message panel
       */
      public ChatMessagePanel getMessagePanel()
      {
         return messagePanel;
      }

      /**
       * Sets the message panel.
       *
       * @param messagePanel the new message panel
       */
      public void setMessagePanel(ChatMessagePanel messagePanel)
      {
         this.messagePanel = messagePanel;
      }

      /**
       * Gets the input panel.
       *
       * @return the input panel
       */
      public InputPanel getInputPanel()
      {
         return inputPanel;
      }

      /**
       * Sets the input panel.
       *
       * @param inputPanel the new input panel
       */
      public void setInputPanel(InputPanel inputPanel)
      {
         this.inputPanel = inputPanel;
      }

      /**
       * Gets the participant names.
       *
       * @return the participant names
       */
      public Set<String> getParticipantNames()
      {
         return participantNames;
      }

      /**
       * Sets the participant names.
       *
       * @param participantNames the new participant names
       */
      public void setParticipantNames(Set<String> participantNames)
      {
         this.participantNames = participantNames;
      }

      /**
       * Gets the id.
       *
       * @return the id
       */
      public String getId()
      {
         return id;
      }

      /**
       * Sets the id.
       *
       * @param id the new id
       */
      public void setId(String id)
      {
         this.id = id;
      }

      /**
       * Gets the icon.
       *
       * @return the icon
       */
      public Icon getIcon()
      {
         return icon;
      }

      /**
       * Sets the icon.
       *
       * @param icon the new icon
       */
      public void setIcon(Icon icon)
      {
         this.icon = icon;
      }

      /**
       * Gets the title.
       *
       * @return the title
       */
      public String getTitle()
      {
         return title;
      }

      /**
       * Sets the title.
       *
       * @param title the new title
       */
      public void setTitle(String title)
      {
         this.title = title;
      }
   }

   /**
    * The Class EmoticonItem.
    */
   private static class EmoticonItem extends JMenuItem
   {
      /** The Constant SIZE. */
      private static final int SIZE = 24;

      /** The left border. */
      private static Integer leftBorder = -1;

      /** The symbol. */
      private String symbol;

      /**
       * Instantiates a new emoticon item.
       *
       * @param icon the icon
       * @param symbol the symbol
       */
      public EmoticonItem(Icon icon, String symbol)
      {
         super(icon);
         setMargin(new Insets(0, 0, 0, 0));
         // Items are fixed at 24 by 24 pixels, so the popup forms an even grid.
         setPreferredSize(new Dimension(SIZE, SIZE));
         this.symbol = symbol;
      }

      /**
       * Gets the symbol.
       *
       * @return the symbol
       */
      public String getSymbol()
      {
         return symbol;
      }

      /* (non-Javadoc)
       * @see javax.swing.JComponent#addNotify()
       */
      public void addNotify()
      {
         super.addNotify();

         // The menu item's icon offset is measured once and shared by all items. A throwaway item
         // with a 16x16 icon records the x at which it is painted.
         synchronized (leftBorder)
         {
            // Left border needs to be set to the left position where an icon
            // would be painted (otherwise if it is less than this the icon
            // will not be visible)
            if (leftBorder == -1)
            {
               JMenuItem mi = new JMenuItem(new Icon()
               {
                  public int getIconWidth()
                  {
                     return 16;
                  }

                  public int getIconHeight()
                  {
                     return 16;
                  }

                  public void paintIcon(Component c, Graphics g, int x, int y)
                  {
                     leftBorder = x;
                  }
               });

               mi.setBorder(BorderFactory.createEmptyBorder());
               mi.setMargin(new Insets(0, 0, 0, 0));

               mi.setSize(SIZE, SIZE);
               mi.addNotify();
               mi.paint(getGraphics());
            }
         }

         int iconSize = getIcon().getIconWidth();
         // A negative left inset pulls the icon back to the item's left edge, and half the unused
         // width then centres it. If leftBorder is 20 and the icon is 16 wide, the inset is -20 +
         // (24 - 16) / 2 = -16.
         setBorder(BorderFactory.createEmptyBorder(0, -leftBorder
               + (SIZE - iconSize) / 2, 0, 0));
      }
   }

   // ---------------------- TopFocusReceiver Implementation ---------------

   /**
    * Requests focus on the "current" component (or first request focus child).
    * If the derived focus receiver has no focusable components, or has no
    * active child components, it should return false. Otherwise it should
    * return true.
    * 
    * @return true if a request is made, otherwise false.
    */
   public boolean requestTopFocus()
   {
      // The first visible InputPanel is the current card. The method returns false when the stack
      // has no visible input.
      for (Component c : inputStack.getComponents())
      {
         if (c.isVisible() && c instanceof InputPanel)
         {
            InputPanel p = (InputPanel)c;
            p.requestFocusInInputField();
            return true;
         }
      }
      return false;
   }

   // --------------------- ParticipantSelectionListener Implementation -----

   /**
    * Called when the selection changes. It only pays attention to private
    * chat initiation in this class.
    */
   public void participantSelectionChanged()
   {
      CRParticipant me = session.getMe();
      Collection<CRParticipant>  c = participantParameterSource.getParameters();
      // Any selection that includes me unpublishes initiate chat, matching the early return in its
      // action.
      if (c.contains(me))
         featureBroker.setFeaturePublished(initiateChatFeature, false);
      else
      {
         // No private chat if a telephony bridge is selected.
         boolean hasABridge = false;
         
         if (telephonyAPI != null)
         {
            // The loop stops at the first bridge found. Without a telephony API, no participant
            // counts as a bridge.
            for (Iterator it = c.iterator(); !hasABridge && it.hasNext();) 
            {
               CRParticipant participant = (CRParticipant)it.next();
               hasABridge = telephonyAPI.isBridge(participant.getID());
            }
         }
         
         // Initiate chat is offered only when the selection excludes me and contains no bridge.
         featureBroker.setFeaturePublished(initiateChatFeature, !hasABridge);
      }
   }

   /**
    * The listener interface for sending outgoing chat messages. It is
    * registered with {@link ChatPanel#setOutgoingMessageListener}.
    */
	public interface SendOutgoingMessageListener 
	{
	   /**
	    * For private chats, the recipients never include my own display name.
	    */
	   void sendMessageToRecipients(String[] recipients, String message);
	   void sendMessageToRoom(String message);
	   void sendMessageToModerators(String message);	   
	}
}
