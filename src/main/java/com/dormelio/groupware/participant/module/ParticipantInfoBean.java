package com.dormelio.groupware.participant.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.audio.AudioAlertFactory;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.imps.ParticipantMotionAPI;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoManager;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.participant.ParticipantDebug;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

/**
 * This is the bean for the ParticipantInfo.jar.
 */
@Singleton
public class ParticipantInfoBean extends ApplicationBean implements TableModelListener, ListSelectionListener,
   ParticipantInfoManager, ConnectionListener
{
   // constants 
   /** Drop on no row */
   static final int            DROP_ROW_NONE              = -1;
   /** Drop on all rows */
   static final int            DROP_ROW_ALL               = -2;

   /** column order hint base multiples */
   static final int            WORKING_COLUMN_MULTIPLIER  = 1024;

   static final String         PARTICIPANT_JOINED_ALERT   = "ParticipantInfo.participantJoined";
   static final String         PARTICIPANT_LEFT_ALERT    = "ParticipantInfo.participantLeft";

   // variables 
   private ParticipantModule piMod;
   private I18n              i18n;
   private SwingRunner       swingRunner;
   private       LabelProps             labelProps;
   private ParticipantPublisher msgPublisher;

   /** Container layout */
   BorderLayout                beanLayout                 = new BorderLayout(6, 6);

   /** Panel title */
   JLabel                      participantsDescription;

   /** Participants table comprised of avatar/name cell and ratio controls */
   ParticipantTable            tUsers;
   /** participant table model */
   ParticipantTableModel       tModel;
   /** manages the sorting popup used by the bean */
   private SortPopupClerk      sortPopupClerk;
   /** manages the motion listeners */
   private ParticipantMotionListenersClerk motionListeners;

   /** The scroller for the participants table */
   JScrollPane                 participantScroller;

   /** Specifically handles the user avatar and name */
   NameInfoColumn              nameCol                    = new NameInfoColumn();

   /** List of selection listeners - synchronize on excusive lock ... */
   ArrayList                   selectionListeners         = new ArrayList();

   /** status pane container */
   private StatusPanel         pStatus;

   /**
    * Columns are in motion. We are in the middle of either adding a new
    * column or rearranging existing ones. Do not initiate any column
    * motion events.
    */
   private boolean             columnsInMotion            = false;

   /** the reset menu item's title */
   private String              resetColumnsMenuText;
   /** reset action */
   private ActionListener      resetColumnsAction;

   /** the widget on the right side of the participant header that represents a sort command */
   private JComponent sortButton;

   private AudioAlertFactory audioAlertFactory;

   /** User Joined Audio Alert; can be <code>null</code>. */
   private AudioAlert        newParticipantAlert;

   /** User Left Audio Alert; can be <code>null</code>. */
   private AudioAlert        leftParticipantAlert;

   /** Log's messages, exceptions, warnings, errors, etc. */
   private Logger            log;

   private ChairProtocol     chairProtocol;

   
   // Constructor

   /**
    * A new instance.
    * 
    * @param mod module providing relationships, data and services
    * @param i18n translation provider
    * @param logger log's this class
    */
   @Inject
   public ParticipantInfoBean(ParticipantModule mod, I18n i18n, Logger logger)
   {
      // piMod, i18n and the logger are set before jbInit, which reads i18n and expects them to be
      // in place.
      this.log = logger;
      piMod = mod;
      this.i18n=i18n;

      try
      {
         // jbInit creates sortButton before any method injection runs, and initParticipantScroller
         // needs it for the corner widget.
         jbInit();
      }

      catch(Exception ex)
      {
         // The checked exception is wrapped so that a failed UI build makes construction fail
         // instead of returning a half-built bean.
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }


   @Inject
   public void initLabelProps(LabelProps labelProps)
   {
      this.labelProps=labelProps;
   }

   @Inject
   public void intiStatusPanel(StatusPanel panel)
   {
      pStatus=panel;
      add(pStatus, BorderLayout.SOUTH);
   }

   @Inject
   public void initSortPopupClerk(SortPopupClerk spc)
   {
      sortPopupClerk=spc;
   }

   @Inject
   public void initParticipantMotionListeners(ParticipantMotionListenersClerk motionListeners)
   {
      this.motionListeners=motionListeners;
      // piMod was already set in the constructor, which always runs before method injection.
      motionListeners.setModuleName(piMod.getModuleName());
   }

   @Inject
   public void initAudiAlertFactory(AudioAlertFactory aaf)
   {
      this.audioAlertFactory=aaf;
   }

   @Inject
   public void initSwingRunner(SwingRunner sr)
   {
      this.swingRunner=sr;
   }

   @Inject
   public void initChairProtocol(ChairProtocol chairProtocol)
   {
      this.chairProtocol=chairProtocol;
   }

   @Inject
   public void initParticipantPublisher(ParticipantPublisher pub)
   {
      this.msgPublisher=pub;
   }

   @Inject
   public void initParticipantScroller(JScrollPane sp)
   {
      this.participantScroller=sp;

      participantScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      participantScroller.setAutoscrolls(true);
      participantScroller.setCorner(JScrollPane.UPPER_RIGHT_CORNER, sortButton);

      // Look-and-feel specific formatting
      if (Platform.getLAF() == Platform.LAF_AQUA)
      {
         participantScroller.setBackground( null);
         participantScroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                                                          participantScroller.getBorder()));
      }

      add(participantScroller, BorderLayout.CENTER);
      // The scroller and the table arrive through separate injection methods, and either may run
      // first. Both call this so the table is attached by whichever arrives second.
      addTableToScrollPane();
   }

   private void addTableToScrollPane()
   {
      // Until both the scroller and the table are injected there is nothing to attach, and the
      // call does nothing.
      if(participantScroller!=null && tUsers!=null)
      {
         participantScroller.setViewportView(tUsers);
      }
   }

   @Inject
   public void initUsersTable(ParticipantTable table)
   {
      this.tUsers=table;
      tUsers.getSelectionModel().addListSelectionListener(this);

      // Add header listener.
      tUsers.getTableHeader().addMouseListener(
         new MouseAdapter()
         {
            @Override
            public void mouseClicked(MouseEvent e)
            {
               // Only a plain single left click with no modifier keys counts as a header click.
               // Double clicks and modified clicks are ignored here.
               if ((e.getButton() == MouseEvent.BUTTON1) && 
                   (e.getClickCount() == 1) &&
                   (e.getModifiersEx() == 0))
               {
                  updateColumnAt(e.getPoint());
               }
            }
         });

      // Add column model listener
      tUsers.getColumnModel().addColumnModelListener(new ColumnMotionListener());

      tModel=tUsers.getParticipantTableModel();
      tModel.setColumnSelectionModel(tUsers.getColumnModel().getSelectionModel());
      tModel.addTableModelListener(this);
      // The name column is added first, before any column from other modules.
      tModel.addColumn(nameCol);

      addTableToScrollPane();
   }

   /**
    * Are columns in motion?
    * 
    * @return true - if columns are being added, deleted, or rearranged.
    */
   boolean isColumnsInMotion()
   {
      return columnsInMotion;
   }

   /**
    * Tracks column rearranging.
    */
   class ColumnMotionListener implements TableColumnModelListener
   {
      public void columnMoved(TableColumnModelEvent ev)
      {
         // Adding, removing or resetting columns moves them programmatically. Those moves must not
         // be taken as user rearrangement and written back as new order hints.
         if(isColumnsInMotion()) return;  // ignore while fiddling with them
         // An event whose from and to indices are equal changes no order, so the hints are left
         // alone.
         if(ev.getToIndex()==ev.getFromIndex()) return;  // not moved
         updateColumnOrderHint(ev.getToIndex());
      }
      public void columnAdded( TableColumnModelEvent ev ) { }
      public void columnRemoved( TableColumnModelEvent ev ) { }
      public void columnMarginChanged( ChangeEvent ev ) { }
      public void columnSelectionChanged( ListSelectionEvent ev ) { }
   }

   @Inject
   public void initParticipantDesc(JLabel label)
   {
      this.participantsDescription =label;
      participantsDescription.setVisible(false);
      add(participantsDescription, BorderLayout.NORTH);
   }

   @Override
   public void setClient(Client connection)
   {
      changeClient(connection);

      // The connection listener is registered before the try block, so it stays in place even if
      // the later setup fails.
      connection.addConnectionListener(this);

      try
      {
         // set the client list on the table and it listens from there.
         tModel.setClientList(clients);
         setupAudioAlerts();
         // Any exception in this block is only logged, and the registrations after the failing
         // step are skipped.
         clients.addPropertyChangeListener("chair", createChairListener());
         clients.addPropertyChangeListener("Label.Moderator", createModeratorTitleListener());
         clients.addPropertyChangeListener("Label.Moderators", createModeratorPluralListener());
         // Both spellings of the participant label feed the alert texts, so one listener serves
         // both properties.
         PropertyChangeListener partPCL=createParticipantLabelListener();
         clients.addPropertyChangeListener("Label.participant", partPCL);
         clients.addPropertyChangeListener("Label.Participant", partPCL);
         // Sets the moderator title once for the current labels. Later changes arrive through the
         // listener registered above.
         requestUpdateModeratorTitle();
      }

      catch(Exception ex)
      {
         log.exception(this, "ParticipantInfoBean", ex, true);
      }
   }

   private PropertyChangeListener createModeratorPluralListener()
   {
      return new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent evt)
            {
                  // The clerk is given the current client list before each update so it reads the
                  // latest labels.
                  sortPopupClerk.setClients(clients);
                  sortPopupClerk.requestUpdateModeratorPlural();
            }
         };
   }

   private PropertyChangeListener createModeratorTitleListener()
   {
      return new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent event)
            {
               requestUpdateModeratorTitle();
            }
         };
   }

   /**
    * Update the moderator title.
    * Schedule the update to run later - after the currently pending
    * repaints have cleared, if any.
    */
   public void requestUpdateModeratorTitle()
   {
      // The table update runs on the Swing thread, because property change events can arrive on
      // other threads.
      swingRunner.invokeLater(new Runnable()
         {
            public void run()
            {
               tUsers.updateModeratorTitle(LabelProps.get(getClientList(), "Label.Moderator"));
            }
         });
   }

   /**
    * Update the participant titles.
    */
   public void requestUpdateParticipantLabels()
   {
      // Unlike the moderator title, this runs on the caller's thread. Alerts that were never
      // created because no factory was injected are skipped.
      String partTitle=labelProps.fetch(getClientList(), "Label.Participant");
      String partString=labelProps.fetch(getClientList(), "Label.participant");

      if(newParticipantAlert!=null)
      {
         String name=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_NEWPARTICIPANTALERTNAME, new Object[] {partTitle});
         String desc=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_NEWPARTICIPANTALERTDESC, new Object[] {partString});
         newParticipantAlert.setName(name);
         newParticipantAlert.setDescription(desc);
      }

      if(leftParticipantAlert!=null)
      {
         String name=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERTNAME, new Object[] {partTitle});
         String desc=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERTDESC, new Object[] {partString});
         leftParticipantAlert.setName(name);
         leftParticipantAlert.setDescription(desc);
      }
   }

   private PropertyChangeListener createChairListener()
   {
      return new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent e)
            {
               Chair was=new Chair(clients.getConnection(), e.getOldValue());
               Chair now=new Chair(clients.getConnection(), e.getNewValue());
               // Headers are refreshed only when this client gains or loses the chair, not on
               // every change of who holds it.
               if(was.isMe()!=now.isMe()) requestUpdateAllHeaders(now.isMe());
            }
         };
   }

   private PropertyChangeListener createParticipantLabelListener()
   {
      return new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent e)
            {
               requestUpdateParticipantLabels();
            }
         };
   }

   private void setupAudioAlerts()
   {
      // Without an injected factory both alerts stay null, and every later use checks for that.
      if(audioAlertFactory!=null)
      {
         String partTitle=labelProps.fetch(getClientList(), "Label.Participant");
         String partString=labelProps.fetch(getClientList(), "Label.participant");

         String name=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_NEWPARTICIPANTALERTNAME, new Object[] {partTitle});
         String desc=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_NEWPARTICIPANTALERTDESC, new Object[] {partString});
         newParticipantAlert=audioAlertFactory.get(
            PARTICIPANT_JOINED_ALERT,
            name,
            desc,
            this,
            i18n,
            StringsProperties.PARTICIPANTINFOBEAN_NEWPARTICIPANTALERT,
            null);
         // The join alert is created disabled by default. loadPreferences can later enable it from
         // saved settings.
         newParticipantAlert.setDefaultEnabled(false);

         name=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERTNAME, new Object[] {partTitle});
         desc=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERTDESC, new Object[] {partString});

         leftParticipantAlert=audioAlertFactory.get(
            PARTICIPANT_LEFT_ALERT,
            name,
            desc,
            this,
            i18n,
            StringsProperties.PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERT,
            null);
         // The leave alert is created disabled by default, like the join alert.
         leftParticipantAlert.setDefaultEnabled(false);
      }
   }

   /**
    * Update all column headers to reflect chair change.
    * 
    * @param moderatorIsMe - true if this user has chair.
    */
   public void requestUpdateAllHeaders(final boolean moderatorIsMe)
   {
      Runnable r=new Runnable()
         {
            public void run()
            {
               updateAllHeaders(moderatorIsMe);
            }
         };
      swingRunner.invokeLater(r);
   }

   private void jbInit()
    throws Exception
   {
      sortButton=new SortButtonPanel(i18n.getIcon("ParticipantInfoBean.showSortIcon"));
      sortButton.setToolTipText(i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_SORTTOOLTIP));
      sortButton.setForeground(UIManager.getColor("TableHeader.foreground")); 
      sortButton.setBackground(UIManager.getColor("TableHeader.background"));
      sortButton.setFont(UIManager.getFont("TableHeader.font"));
      // the header cell border is skipped for one look-and-feel/OS combination
      if (Platform.getLAF() != Platform.LAF_WINDOWS || Platform.getOS() != 405) {
    	  sortButton.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      }
      sortButton.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mousePressed(MouseEvent event)
            {
               // The popup opens on mouse press, not on click.
               showSortPopup();
            }
         });

      setLayout(beanLayout);
      setMinimumSize(new Dimension(225, 100));
      setPreferredSize(new Dimension(225, 200));

      resetColumnsMenuText=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_RESETCOLUMNSITEM);

      resetColumnsAction=new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               restoreDefaultColumnOrder();
            }
         };
   }

   public void loadPreferences(String prefix, Preferences preferences)
   {
      if(newParticipantAlert!=null) newParticipantAlert.loadPreferences(preferences);

      if(leftParticipantAlert!=null) leftParticipantAlert.loadPreferences(preferences);

      // When no hints are stored, the model keeps its current hints.
      String order=preferences.getSetting(prefix+".columnOrderHints");
      if(order!=null)
      {
         tModel.loadColumnOrderHints(order);
         if(ParticipantDebug.COLUMN_HINTS.show())
         {
            log.message(this, "loadPreferences", "Loading column hints from prefs: "+order);
         }
      }
   }

   public void savePreferences(String prefix, Preferences preferences)
   {
      if(newParticipantAlert!=null) newParticipantAlert.savePreferences(preferences);

      if(leftParticipantAlert!=null) leftParticipantAlert.savePreferences(preferences);

      // The hints are always written, even if still at their defaults, so the stored value matches
      // the current order.
      String order=tModel.formatColumnOrderHints();
      preferences.setSetting(prefix+".columnOrderHints", order);
      if(ParticipantDebug.COLUMN_HINTS.show())
      {
         log.message(this, "savePreferences", "Stored column hints to prefs: "+order);
      }
   }

   /**
    * Called whenever a new user joins the connection.
    * 
    * @param event The description of the user, from the jinx.Client
    */
   public void onAddClient(ClientEvent event)
   {
      short addr=event.getAddress();
      short myAddr=getClientList().getMyAddress();

      // A non-positive own address means this client is not fully joined yet, so no join is
      // announced.
      if(myAddr<=0) return;

      // Only clients whose address is greater than this client's own address are announced, with
      // sound and message.
      if(addr>myAddr)
      {
         String name=clients.get(addr).getDisplayName();
         String participantString=labelProps.fetch(getClientList(), "Label.participant");
         String sessionString=labelProps.fetch(getClientList(), "Label.session");
         String msg=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_USERJOINEDMESSAGE, new Object[] {name, participantString, sessionString});
         if(newParticipantAlert!=null) newParticipantAlert.playCustomSound();
         piMod.postUserJoined(msg);
         msgPublisher.sendUserJoinedMessage(msg, event.isMe());
      }
   }

   /**
    * Called whenever a user leaves the connection.
    * 
    * @param event The description of the user, from the jinx.Client
    */
   public void onRemoveClient(ClientEvent event)
   {
      short addr=event.getAddress();
      // Departures from address 0 or 1 and this client's own departure are not announced.
      if(addr==0) return;
      if(addr==1) return;
      if(event.isMe()) return;

      // The event's name is the fallback for when the lookup below fails. The display name is
      // preferred when the client can still be found.
      String displayName=event.getName();
      // The lookup is done while holding the clients lock. A lookup that throws, for example
      // because the client is already gone, keeps the event's name.
      synchronized(clients)
      {
         try
         {
            displayName=clients.get(addr).getDisplayName();
         }
         catch(Exception ex)
         {
         }
      }

      String sessionString=labelProps.fetch(getClientList(), "Label.session");
      String participantString=labelProps.fetch(getClientList(), "Label.participant");
      String msg=i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_USERLEFTMESSAGE, new Object[] {displayName, participantString, sessionString});
      // event.isMe() is always false here, because this client's own departure already returned
      // above.
      msgPublisher.sendUserLeftMessage(msg, event.isMe());
      if(leftParticipantAlert!=null) leftParticipantAlert.playCustomSound();
   }

   private boolean chairIsMe()
   {
      // The chair is fetched fresh on each call rather than cached.
      return chairProtocol.fetchChair(clients).isMe();
   }

   public void start()
   {
      // The profile provider is looked up each time the bean starts and released on stop.
      tUsers.setProfileDataAPI((ProfileDataAPI)Imps.findBest(ProfileDataAPI.class));
   }

   public void stop()
   {
      tUsers.setProfileDataAPI(null);
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   //  Column Management
   //  
   ////////////////////////////////////////////////////////////////////////////


   public int getColumnCount()
   {
      return tModel.getColumnCount();
   }


   public void addColumn(ParticipantInfoColumn col)
   {
      if(!swingRunner.isEventDispatchThread())
      {
         log.error("Adding column from outside of event thread");
      }

      try
      {
         // The flag makes ColumnMotionListener ignore the moves this insertion causes. The finally
         // block clears it even when the model throws, so later user drags are still recorded. A
         // call from off the event thread is only logged, not refused.
         columnsInMotion=true;
         tModel.addColumn(col);
      }

      finally
      {
         columnsInMotion=false;
      }

      if(ParticipantDebug.COLUMN_HINTS.show())
      {
         log.message(this, "addColumn", "Added "+col.getKey()+" "+col.getColOrderHint());
         dumpColumns("addColumn");
      }
   }

   /** [ParticipantInfoManager]
    * Add a column; the table sizes it by the column's own width.
    */
   public void addColumn(ParticipantInfoColumn col, int width)
   {
      addColumn(col);
   }

   public ParticipantInfoColumn getColumn(int where)
   {
      return tModel.getColumn(where);
   }

   public void removeColumn(ParticipantInfoColumn col)
   {
      if(!swingRunner.isEventDispatchThread())
      {
         log.error("Removing column from outside of event thread");
      }

      try
      {
         // Same guard as in addColumn: moves caused by the removal must not rewrite the order
         // hints.
         columnsInMotion=true;
         tModel.removeColumn(col);
      }

      finally
      {
         columnsInMotion=false;
      }

      if(ParticipantDebug.COLUMN_HINTS.show())
      {
         log.message(this, "removeColumn", "Removed "+col.getKey()+" "+col.getColOrderHint());
         dumpColumns("removeColumn");
      }
   }

   public void removeColumn(int where)
   {
      if(!swingRunner.isEventDispatchThread())
      {
         log.error("Removing column from outside of event thread");
      }

      try
      {
         // Same guard as in addColumn, for removal by index.
         columnsInMotion=true;
         tModel.removeColumn(where);
      }

      finally
      {
         columnsInMotion=false;
      }

      if(ParticipantDebug.COLUMN_HINTS.show())
      {
         log.message(this, "removeColumn", "Removed #"+where);
         dumpColumns("removeColumn");
      }
   }

   /**
    * Column order debugging
    * @param forMethod method heading for debug messages
    */
   private void dumpColumns(String forMethod)
   {
      TableColumnModel cm=tUsers.getColumnModel();
      for(int i=0;i<cm.getColumnCount();i++)
      {
         int idx=cm.getColumn(i).getModelIndex();
         ParticipantInfoColumn c=tModel.getColumn(idx);
         log.message(this, forMethod, ""+i+" "+tModel.getColumnOrderHint(c)+" "+c.getKey());
      }
   }

   /**
    * Considering a range [lo..hi], return the value for the i-th
    * of n + 1 members.
    * <p>e.g., <tt>[0..100]</tt> can be partitioned into four ranges:
    * <ul>
    * <li><tt>[0..25]</tt>,</li>
    * <li><tt>[26..50]</tt>,</li>
    * <li><tt>[51..75]</tt>, and </li>
    * <li><tt>[76..100]</tt>.</li> 
    * </ul> 
    * 3 divisions because <tt>n</tt> = 3.
    * The partitioning numbers are the [lo..hi] values 
    * for the 0-th, 1-st, 2-nd, and 3-rd ranges.
    * @param lo lowest position, exclusive
    * @param hi highest position, exclusive
    * @param i subsection index, from 0
    * @param n number of subsections
    * @return value for the subsection
    */
   int adjustColOrderHint(int lo, int hi, int i, int n)
   {
      int result;
      if((lo>Integer.MIN_VALUE) && (hi<Integer.MAX_VALUE))
      {
         // Both bounds are known, so the gap is split into n+1 equal parts and the (i+1)-th cut is
         // returned. Adding n/2 before the integer division rounds the part size to nearest.
         // Example: lo=0, hi=100, n=3 gives a part of (100+1)/4=25, so i=0,1,2 yield 25, 50, 75;
         // with lo=10, hi=20, n=1 the result is 15.
         result=lo+((i+1)*((hi-lo+(n/2))/(n+1)));
      }
      else if(lo>Integer.MIN_VALUE)
      {
         // Only the lower bound is known, so hints step upward from lo in units of
         // 10*WORKING_COLUMN_MULTIPLIER (10240). Example: lo=5, i=0 gives 10245.
         result=lo+((i+1)*10*WORKING_COLUMN_MULTIPLIER);
      }
      else if(hi<Integer.MAX_VALUE)
      {
         // Only the upper bound is known, so hints step downward from hi so that member i still
         // sits below the n-i members after it. Example: hi=0, n=1, i=0 gives -10240.
         result=hi-((n-i)*10*WORKING_COLUMN_MULTIPLIER);
      }
      else
      {
         // With neither neighbour bounded there is only one column, and any hint orders it the
         // same way.
         result=0;
      }
      return result;
   }

   /**
    * A column has been moved; figure out how to update its column order hint.
    * A hint is a weighted value that dictates column order before "natural"
    * order. The hint value is usually 0, and is recorded into properties.
    * When column rearrangement occurs, it's hint value is recomputed.
    */
   void updateColumnOrderHint(int cx)
   {
      TableColumnModel cm=tUsers.getColumnModel();
      int mx=cm.getColumn(cx).getModelIndex();
      ParticipantInfoColumn c=tModel.getColumn(mx);
      int hint=tModel.getColumnOrderHint(c);
      int hi=Integer.MAX_VALUE, lo=Integer.MIN_VALUE;

      // The first visible column has no left neighbour, so lo stays Integer.MIN_VALUE, which
      // adjustColOrderHint reads as unbounded.
      if(cx>0)
      {
         int idx=cm.getColumn(cx-1).getModelIndex();
         ParticipantInfoColumn c0=tModel.getColumn(idx);
         lo=tModel.getColumnOrderHint(c0);
      }

      // The last visible column has no right neighbour, so hi stays Integer.MAX_VALUE, meaning
      // unbounded.
      if(cx<(cm.getColumnCount()-1))
      {
         int idx=cm.getColumn(cx+1).getModelIndex();
         ParticipantInfoColumn c1=tModel.getColumn(idx);
         hi=tModel.getColumnOrderHint(c1);
      }

      // A hint strictly between its neighbours' hints already sorts to the new position and is
      // kept. Only an out-of-range hint is rewritten.
      if((hint<=lo)||(hint>=hi))
      {
         // must adjust hint value

         if((lo+1)<hi)
         {
            // divide between lo and hi
            int h2=adjustColOrderHint(lo, hi, 0, 1);
            if(ParticipantDebug.COLUMN_HINTS.show())
            {
               log.message(this, "updateColumnOrderHint", hint+" @ "+cx+" ("+lo+".."+hi+") => "+h2);
            }
            tModel.setColumnOrderHint(c, h2);
         }

         else
         {
            // need to reset the hint values for all adjacent columns
            resequenceHints(cx);
         }
      }
   }

   /**
    * Perform partition resequencing across all columns that are congested
    * adjacent to col index cx. The method looks to the left and right
    * of cx until it finds columns that are "unmoved" from their default
    * values. Those columns give the upper/lower bounds of the partitioning
    * to place between, including including the sequenced columns, excluding
    * the boundaries.
    */
   void resequenceHints(int cx)
   {
      TableColumnModel cm=tUsers.getColumnModel();

      int first=cx, last=cx, lo=Integer.MIN_VALUE, hi=Integer.MAX_VALUE;

      for(int i=cx-1;i>=0;i--)
      {
         int idx=cm.getColumn(i).getModelIndex();
         ParticipantInfoColumn c1=tModel.getColumn(idx);

         // The scan stops at the first column still carrying its default hint. That hint becomes
         // the exclusive bound, and every non-default column passed on the way is part of the run
         // to respace.
         if(tModel.isDefaultColumnOrderHint(c1))
         {
            lo=tModel.getColumnOrderHint(c1);
            break;
         }
         first=i;
      }

      for(int i=cx+1;i<cm.getColumnCount();i++)
      {
         int idx=cm.getColumn(i).getModelIndex();
         ParticipantInfoColumn c1=tModel.getColumn(idx);

         if(tModel.isDefaultColumnOrderHint(c1))
         {
            hi=tModel.getColumnOrderHint(c1);
            break;
         }
         last=i;
      }

      if(ParticipantDebug.COLUMN_HINTS.show())
      {
         log.message(this, "resequenceHints", "Resequencing "+first+".."+last+" for "+
            cx+" range: "+lo+".."+hi);
      }

      // THINK: stagger lo and hi for even distribution, then scootch

      for(int i=first;i<=last;i++)
      {
         int idx=cm.getColumn(i).getModelIndex();
         ParticipantInfoColumn c=tModel.getColumn(idx);
         // lo moves forward each pass and n counts the columns still to place, so the remaining
         // gap is shared evenly among them. Example: lo=0, hi=100 over three columns gives 25,
         // then 25+(75+1)/3=50, then 50+(50+0)/2=75.
         lo=adjustColOrderHint(lo, hi, 0, last-i+1);
         tModel.setColumnOrderHint(c, lo);
      }

      if(ParticipantDebug.COLUMN_HINTS.show())
      {
         dumpColumns("resequenceHints");
      }
   }

   /**
    * re-Sequence user table columns to constructor-order
    */
   void restoreDefaultColumnOrder()
   {
      try
      {
         // Clearing the hints reorders columns. The flag keeps that reordering from being written
         // straight back as new hints.
         columnsInMotion=true;
         tModel.clearColumnOrderHints();
      }

      finally
      {
         columnsInMotion=false;
      }

      if(ParticipantDebug.COLUMN_HINTS.show())
      {
         log.message(this, "actionPerformed", "Reset column hints to defaults.");
         dumpColumns("actionPerformed");
      }
   }

   /**
    * Shows the sort popup menu, that allows the users to restore the sorting
    * or restore the default column order.
    */
   public void showSortPopup()
   {
      JPopupMenu sortPopup=sortPopupClerk.createSortPopup();
      sortPopup.addSeparator();
      // The reset item always comes last, after a separator that follows the clerk's sort items.
      JMenuItem resetItem=sortPopup.add(resetColumnsMenuText);
      resetItem.addActionListener(resetColumnsAction);
	  // The popup is shown just below the sort button.
	  sortPopup.show(sortButton, participantScroller.getX(), participantScroller.getY() + sortButton.getHeight());
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   //  Status Area Management
   //  
   ////////////////////////////////////////////////////////////////////////////


   /** [ParticipantInfoManager]
    * Set a Component to be shown in the status zone under the participants
    * list. Components are stacked, with at most one Component shown at a
    * time. The n-th Component added is the n-th top-most Component. The last
    * Component added is shown. Calling this method with a
    * <CODE>null</CODE> component clears the Component shown.
    * 
    * @c a Component to show in the status area or <CODE>null</CODE>
    */
   public void addStatusPane(Component c, int idx)
   {
      pStatus.addStatusPane(c);
      revalidate();
      repaint();
   }

   /** [ParticipantInfoManager]
    * Set a Component to be shown in the status zone under the participants
    * list. Currently, only one Component at a time is shown.
    * 
    * @c a Component to show in the status area or <CODE>null</CODE>
    */
   public void addStatusPane(Component c)
   {
      addStatusPane(c, -1);
   }

   /**
    * remove a status panel.
    */
   public void removeStatusPane(Component c)
   {
      pStatus.removeStatusPane(c);
      revalidate();
      repaint();
   }

   /**
    * get the number of status panes.
    */
   public int getStatusPaneCount()
   {
      return pStatus.getStatusPaneCount();
   }

   /**
    * get a status panel by index.
    */
   public Component getStatusPane(int idx)
   {
      return pStatus.getComponent(idx);
   }

   /**
    * Get the description of the users, normally this is just the group 
    * description. This is used to set the title or label of the component.
    * 
    * @return the text description of the users or <code>null</code> if the user
    *    desires no description.
    */
   public String getParticipantDescription()
   {
      return participantsDescription.getText();
   }

   /**
    * Sets the description of the users, normally this is just the group
    * description. This is used to set the title or label of the component.
    * If <code>null</code> is passed in then the description label should
    * be hidden.
    * 
    * @param desc a String containing the description or <code>null</code>.
    */
   public void setParticipantDescription(String desc)
   {
      participantsDescription.setText(desc);
      // The label is hidden for null and for the empty string alike.
      participantsDescription.setVisible(desc!=null&&desc.length()!=0);
   }

   /** [ParticipantInfoManager]
    * Add a selection listener for this component.
    */
   public void addParticipantSelectionListener(ParticipantSelectionListener lst)
   {
      boolean notify=false;
      Debug.lockEnter(this, "addPartitipantSelectionListener", null, this);
      synchronized(this)
      {
         // A listener that is already registered is ignored, so it is never added or notified
         // twice.
         if(!selectionListeners.contains(lst))
         {
            // Copy-on-write: the list is cloned and the field is swapped instead of being changed
            // in place. fireSelectionChanged can then iterate its snapshot without holding the
            // lock.
            ArrayList newList=(ArrayList)selectionListeners.clone();
            newList.add(lst);
            selectionListeners=newList;
            notify=true;
         }
      }
      Debug.lockLeave(this, "addPartitipantSelectionListener", null, this);

      // The new listener is notified after the lock is released, and only when it was really
      // added.
      if(notify)
      {
         // let the listener know that it has been added.
         lst.participantSelectionChanged(new ParticipantSelectionEvent(this,
            1, this));
      }
   }

   /** [ParticipantInfoManager]
    * Remove a selection listener for this component.
    */
   public void removeParticipantSelectionListener(
      ParticipantSelectionListener lst)
   {
      Debug.lockEnter(this, "removePartitipantSelectionListener", null, this);
      synchronized(this)
      {
         if(selectionListeners.contains(lst))
         {
            // Copy-on-write, as in addParticipantSelectionListener. A listener that is not
            // registered gets no callback.
            ArrayList newList=(ArrayList)selectionListeners.clone();
            newList.remove(lst);
            selectionListeners=newList;

            lst.participantSelectionChanged(new ParticipantSelectionEvent(
               this, 2,
               this));
         }
      }
      Debug.lockLeave(this, "removePartitipantSelectionListener", null, this);
   }

   /**
    * Dispatch the selection changed event to listeners.
    */
   private void fireSelectionChanged()
   {
      // avoid lock contention

      ParticipantSelectionEvent e=new ParticipantSelectionEvent(this,
         3, this);

      // The iterator works on whichever list instance was current when it started. Add and remove
      // replace the list rather than change it, so this loop needs no lock.
      Iterator i=selectionListeners.iterator();
      while(i.hasNext())
      {
         ParticipantSelectionListener lst=(ParticipantSelectionListener)i.next();
         try
         {
            lst.participantSelectionChanged(e);
         }
         catch (Throwable ex)
         {
            // A failing listener is logged and skipped, so the listeners after it still receive
            // the event.
            LogSupport.exception(this, "fireSelectionChanged", ex, true);
         }
      }
   }

   /**
    * Implement the <code>ListSelectionListener</code> interface to dispatch
    * selection events.
    */
   public void valueChanged(ListSelectionEvent e)
   {
      fireSelectionChanged();
   }

   /** [ParticipantInfoManager]
    * Get a list of all the particpant in this bean.  Each particpant's
    * name is represented by formatted strings, for example, 
    * "Pat Example (Moderator)".
    * 
    * @return an array of formatted particpant names
    */
   public String[] getParticpantsAsText()
   {
      // The chair is fetched once, so every row is labelled against the same chair.
      Chair chair = chairProtocol.fetchChair(client);
      String modDesc = LabelProps.get(getClientList(), "Label.Moderator");
      String partDesc = LabelProps.get(getClientList(), "Label.Participant");

      ArrayList text = new ArrayList();
      for(int row = 0; row < tModel.getRowCount(); row++)
      {
         Object obj = tModel.getClientOrGroup(row);
         // Only participant rows are listed. Group rows and empty rows are skipped.
         if (obj != null && obj instanceof ClientInfo)
         {
            ClientInfo ci = (ClientInfo)obj;
            // A participant is labelled with the moderator title when the chair contains their
            // address, otherwise with the participant title.
            String role = chair.contains(ci.getAddress()) ? modDesc : partDesc;
            String name = i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_USERTEXTFORMAT, 
               new Object [] {ci.getDisplayName(), role });
            text.add(name);
         }
      }
      
      return (String[])text.toArray(new String[text.size()]);
   }

   /** [ParticipantInfoManager]
    * Get the number of selected particpants.
    * 
    * @return the number of selected particpants
    */
   public int getSelectedParticipantCount()
   {
      return tUsers.getSelected(ClientInfo.class).size();
   }

   /** [ParticipantInfoManager]
    * True if no particpant, group, or anything else is currently selected
    */
   public boolean isSelectionEmpty()
   {
      // The selection counts as empty only when neither participants nor groups are selected.
      return (getSelectedParticipantCount()<=0)&&(getSelectedGroupCount()<=0);
   }

   /** [ParticipantInfoManager]
    * Get a list of all selected particpants.
    * 
    * @return an <code>ClientInfo[]</code> of the selected particpants.
    */
   public ClientInfo[] getSelectedParticipants()
   {
      List list=tUsers.getSelected(ClientInfo.class);
      return (ClientInfo[])list.toArray(new ClientInfo[list.size()]);
   }

   /** [ParticipantInfoManager]
    * get the number of selected groups.
    * 
    * @return the number of selected groups
    */
   public int getSelectedGroupCount()
   {
      return tUsers.getSelected(ClientGroup.class).size();
   }

   /** [ParticipantInfoManager]
    * Get a list of all selected client groups.
    * 
    * @return an <code>ClientGroup[]</code> of the selected client groups.
    */
   public ClientGroup[] getSelectedGroups()
   {
      List list=tUsers.getSelected(ClientGroup.class);
      return (ClientGroup[])list.toArray(new ClientGroup[list.size()]);
   }

   /**
    * Called when ever the connection's status changes.
    */
   public void connectionStatusChanged(ConnectionEvent e)
   {
      switch(e.getAction())
      {
         case 2:
            // The UI work is queued on the Swing thread. Action values other than these two are
            // ignored.
            swingRunner.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     connect();
                  }
               });
            break;

         case 3:
            swingRunner.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     disconect();
                  }
               });
            break;
      }
   }

   /**
    * Handle a disconect event.
    */
   public void disconect()
   {
      tUsers.disconect();
      // piMod is checked for null before the UI is refreshed.
      if(piMod!=null) piMod.updateUI();
   }

   /**
    * Handle a connect event.
    */
   public void connect()
   {
      tUsers.connect();
      if(piMod!=null) piMod.updateUI();
   }

   /**
    * Refresh the table colors after a look-and-feel change.
    */
   public void updateLookAndFeel()
   {
      tUsers.updateColors();
   }

   /**
    * Update the column that is at the point.
    * 
    * @param pt the point to get a header for.
    */
   public void updateColumnAt(Point pt)
   {
      ParticipantInfoColumn column=tUsers.getInfoColumnAtPoint(pt);
      // Clicks outside any info column are ignored.
      if(column==null) return;
      // The column is told whether this client holds the chair, because header clicks may act
      // differently for the chair.
      column.handleHeaderClick(chairIsMe());
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   //  ContextMenuListenerPublisher Management
   //  

   public void addContextMenuListener(ContextMenuListener l) throws TooManyListenersException
   {
      tUsers.addContextMenuListener( l );
   }

   public void removeContextMenuListener(ContextMenuListener l)
   {
      tUsers.removeContextMenuListener( l );
   }
   
   ////////////////////////////////////////////////////////////////////////////
   //
   //  [TableModelListener] event handlers
   //  

   /**
    * The clients table fired an event - update.
    * 
    * @param e the event
    */
   public void tableChanged(TableModelEvent e)
   {
      // Any model change can alter rows and the selection, so the size is recomputed and selection
      // listeners are notified as well.
      tUsers.updatedPreferredSize();
      tUsers.repaint();
      fireSelectionChanged();
   }

   /** 
    * Update all headers.
    * 
    * @param isChair true if this user is the chair.
    */
   public void updateAllHeaders(boolean isChair)
   {
      tUsers.updateAllHeaders(isChair);
   }

   /**
    * Get the <code>ParticipantSelector</code> data flavor.
    */
   public static final String PARTICIPANT_SELECTOR_TYPE =
      "application/x-java-jvm-local-objectref; class=" +
      ParticipantSelector.class.getName();

   public ParticipantMotionAPI getParticipantMotionAPI()
   {
      // The motion clerk injected earlier is returned, so this is null if that injection has not
      // yet run.
      return this.motionListeners;
   }
}
