package com.dormelio.groupware.quiz.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Panel that shows one quiz in offline, student or instructor view. It listens to quiz changes and
 * to the result selector, and it keeps the toolbar, status line and timers in step with the quiz
 * state.
 */
public class QuizViewer extends JPanel implements QuizListener, ItemListener
{
   /** Cached class used to load the string resources */
   static Class quizViewerClass;

   /** Internationalized strings for the quiz module */
   private static I18n i18n = I18n.create(quizViewerClass != null ?
      quizViewerClass :
      (quizViewerClass = classForName("com.dormelio.groupware.quiz.module.QuizViewer")));


   /** View as offline (complete quiz on glass) */
   public static final byte VIEW_OFFLINE = 1;

   /** View as a student (complete quiz online) */
   public static final byte VIEW_STUDENT = 2;

   /** View as the instructor (monitor quiz) */
   public static final byte VIEW_INSTRUCTOR = 3;

   /** Interval in ms at which local responses are checkpointed */
   public static final long CHECKPOINT_INTERVAL = 10000;


   /** Time toolbar icon */
   private ImageIcon timeIcon = i18n.getIcon("QuizViewer.timeIcon");

   /** Done toolbar icon */
   private ImageIcon doneIcon = i18n.getIcon("QuizViewer.doneIcon");

   /** Start quiz toolbar icon */
   private ImageIcon startIcon = i18n.getIcon("QuizViewer.startIcon");

   /** Stop quiz toolbar icon */
   private ImageIcon stopIcon = i18n.getIcon("QuizViewer.stopIcon");

   /** Hand-in toolbar icon */
   private ImageIcon handInIcon = i18n.getIcon("QuizViewer.handInIcon");

   /** Review student submission icon */
   private ImageIcon reviewIcon = i18n.getIcon("QuizViewer.reviewIcon");


   /** Layout manager for tool pane */
   private GridBagLayout toolLayout = new GridBagLayout();

   /** Pane for the buttons */
   private JPanel toolPanel = new JPanel();

   /** Layout manager for the viewer pane */
   private BorderLayout viewLayout = new BorderLayout();

   /** Hand-in button */
   private CToolBarButton handInBtn = new CToolBarButton();

   /** Toolbar for the buttons */
   private JToolBar toolbar = new JToolBar();

   /** Title label */
   private JLabel title = new JLabel();

   /** End quiz for this view button */
   private CToolBarButton doneBtn = new CToolBarButton();

   /** Time limit button */
   private CToolBarButton timeBtn = new CToolBarButton();

   /** Start quiz button */
   private CToolBarButton startBtn = new CToolBarButton();

   /** Stop quiz button */
   private CToolBarButton stopBtn = new CToolBarButton();

   /** Review student result button */
   private CToolBarButton reviewBtn = new CToolBarButton();

   /** Status pane */
   private JPanel statusPanel = new JPanel();

   /** Student results */
   private JProgressBar statusCount = new JProgressBar();

   /** Time remaining/time limit */
   private JProgressBar statusTime = new JProgressBar();

   /** Status layout manager */
   private GridBagLayout statusLayout = new GridBagLayout();

   /** Status line text */
   private JLabel statusText = new JLabel();

   /** Result browser selector */
   private JComboBox<String> resultSelector = new JComboBox<>();

   /** Result browser selector model */
   private DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();

   /** Results viewer */
   private QuizPanel quizPane = new QuizPanel(2);

   /** Label used for students in the review tooltip */
   private String studentLabel = "students";


   /** The quiz manager for this module */
   private QuizManager mgr = null;

   /** The session's participants */
   private ClientList clients = null;

   /** The quiz in view */
   private Quiz quiz = null;

   /** Current view */
   private byte view = VIEW_OFFLINE;

   /** Quiz state */
   private short state = 0;

   /** Name of the participant whose responses are shown */
   private String myName = null;

   /** The time limit for the quiz */
   private int timeLimit = -1;

   /** Time when the timer will reach 0 */
   private long endTime = -1L;

   /** Checkpoint callback timer */
   private LightweightTimer checkpoint = null;

   /** Update timer for countdown */
   private LightweightTimer countdown = null;


   /**
    * Creates a quiz viewer instance. The quiz manager and quiz instance are not
    * set at construction time. The setter methods must be used to do so after
    * construction.
    */
   public QuizViewer()
   {
      // The timer is scheduled whenever the state becomes 2 in any view, so each tick checks again
      // that this is a student view in state 2 with a quiz and manager set before checkpointing.
      checkpoint = new LightweightTimer(new Runnable() {
         public void run()
         {
            if ((quiz != null) && (mgr != null))
            {
               if ((view == VIEW_STUDENT) && (state == 2))
               {
                  mgr.checkpoint(quiz);
               }
            }
         }
      });

      // Refreshes the countdown in the status line; setTimeLimit schedules it every 1000 ms, and
      // it is cancelled when the limit is not positive or the quiz leaves state 2.
      countdown = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
         public void run()
         {
            setStatusLine();
         }
      });

      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         // A failure to build the UI is logged rather than thrown, and the panel may be left
         // partly built.
         Debug.exception(this, "QuizViewer", e, true);
      }
   }


   /**
    * Initialize the quiz viewer.
    *
    * @throws Exception if initilization fails
    */
   private void jbInit() throws Exception
   {
      // The summary entry is always at index 0; rebuildResultBrowser and itemStateChanged rely on
      // this.
      model.addElement(i18n.getString("QuizViewer.summary"));
      resultSelector.addItemListener(this);
      resultSelector.setModel(model);
      resultSelector.setToolTipText(i18n.getString("QuizViewer.selectorTip"));

      setLayout(viewLayout);

      doneBtn.setIcon(doneIcon);
      doneBtn.setToolTipText(i18n.getString("QuizViewer.doneTip"));
      doneBtn.setText("");
      doneBtn.addActionListener(new QuizViewer_doneBtn_actionAdapter(this));
      startBtn.setIcon(startIcon);
      startBtn.setToolTipText(i18n.getString("QuizViewer.startTip"));
      startBtn.setText("");
      startBtn.addActionListener(new QuizViewer_startBtn_actionAdapter(this));
      stopBtn.setEnabled(false);
      stopBtn.setIcon(stopIcon);
      stopBtn.setToolTipText(i18n.getString("QuizViewer.stopTip"));
      stopBtn.addActionListener(new QuizViewer_stopBtn_actionAdapter(this));
      reviewBtn.setEnabled(false);
      reviewBtn.setIcon(reviewIcon);
      // This runs at construction time, so the tooltip uses the default label until
      // setStudentLabel is called.
      reviewBtn.setToolTipText(i18n.getString("QuizViewer.reviewTip", studentLabel));
      reviewBtn.addActionListener(new QuizViewer_reviewBtn_actionAdapter(this));

      toolbar.setFloatable(false);

      statusPanel.setLayout(statusLayout);
      statusPanel.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
         BorderFactory.createEmptyBorder(2, 8, 2, 16)));

      statusTime.setPreferredSize(new Dimension(100, 16));
      statusTime.setToolTipText(i18n.getString("QuizViewer.statusTimeTip"));

      statusCount.setPreferredSize(new Dimension(100, 16));
      statusCount.setToolTipText(i18n.getString("QuizViewer.statusCountTip"));

      timeBtn.setIcon(timeIcon);
      timeBtn.setToolTipText(i18n.getString("QuizViewer.timeTip"));
      timeBtn.setText("");
      timeBtn.addActionListener(new QuizViewer_timeBtn_actionAdapter(this));

      handInBtn.setIcon(handInIcon);
      handInBtn.setToolTipText(i18n.getString("QuizViewer.handInTip"));
      handInBtn.setText("");
      handInBtn.addActionListener(new QuizViewer_handInBtn_actionAdapter(this));

      title.setText(i18n.getString("QuizViewer.title"));

      add(toolPanel, BorderLayout.NORTH);
      add(quizPane, BorderLayout.CENTER);

      // The done button matches the starting offline view; setView rebuilds the toolbar for other
      // views.
      toolbar.add(doneBtn);

      toolPanel.setLayout(toolLayout);
      toolPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = 6;
      gbc.gridy = 0;
      gbc.gridx = 0;
      toolPanel.add(title, gbc);

      gbc.gridx = 1;
      toolPanel.add(toolbar, gbc);

      gbc.gridx = 2;
      // The selector takes nearly all spare width, with 100 against the glue's 1.
      gbc.weightx = 100.0;
      toolPanel.add(resultSelector, gbc);

      gbc.gridx = 3;
      gbc.weightx = 1.0;
      toolPanel.add(Box.createHorizontalGlue(), gbc);
      add(statusPanel, BorderLayout.SOUTH);
      // Only the status text stretches; the count and time bars keep their preferred size.
      statusPanel.add(statusText,
         new GridBagConstraint(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      statusPanel.add(statusCount,
         new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH, new Insets(0, 6, 0, 0), 0, 0));
      statusPanel.add(statusTime,
         new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                               GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
   }


   /**
    * Sets the quiz manager for the viewer.
    *
    * @param manager the quiz manager
    */
   public void setManager(QuizManager manager)
   {
      mgr = manager;
   }


   /**
    * Sets the list of the session's participants.
    *
    * @param clients the client list
    */
   public void setClients(ClientList clients)
   {
      this.clients = clients;
   }


   /**
    * Sets the student label to show in the review button tooltip.
    *
    * @param lbl template student label
    */
   public void setStudentLabel(String lbl)
   {
      reviewBtn.setToolTipText(i18n.getString("QuizViewer.reviewTip", lbl));
      studentLabel = lbl;
   }


   /**
    * Sets the quiz to display in the viewer.
    *
    * @param q the quiz
    */
   public void setQuiz(Quiz q)
   {
      // The listener moves from the old quiz to the new one, so events from a released quiz no
      // longer update this viewer.
      if (quiz != null)
      {
         quiz.removeQuizListener(this);
      }

      quiz = q;

      if (quiz != null)
      {
         quiz.addQuizListener(this);
         quiz.setMyName(myName);
      }

      title.setText((quiz != null) ? quiz.getText() : i18n.getString("QuizViewer.title"));

      // In views other than student, the list of submissions is rebuilt for the new quiz and the
      // summary is selected.
      if (view != VIEW_STUDENT)
      {
         rebuildResultBrowser();
         resultSelector.setSelectedIndex(0);
         quizPane.setMode(2);
      }

      quizPane.setQuiz(q);

      // Changing the quiz clears any time limit, so setTimeLimit must be called after setQuiz to
      // show a running timer.
      timeLimit = -1;
      setStatusLine();
   }


   /**
    * Returns the quiz being displayed.
    *
    * @return the quiz or null if none
    */
   public Quiz getQuiz()
   {
      return quiz;
   }


   /**
    * Sets a time limit and remaining time. This is used to synchronize the time
    * for a quiz that is already in progress.
    *
    * @param limit the time limit in ms or -1 for none
    * @param left time remaining in ms
    */
   public void setTimeLimit(long limit, long left)
   {
      // The limit is held in ms as an int; the largest limit the dialog allows, 600 minutes, is
      // 36,000,000 ms, which fits.
      timeLimit = (int)limit;
      // The end time is derived from this machine's clock plus the remaining time, so the
      // countdown stays correct even if another machine's clock differs.
      endTime = System.currentTimeMillis() + left;

      if (timeLimit > 0)
      {
         countdown.scheduleEvery(1000L);
      }
      else
      {
         countdown.cancel();
      }

      setStatusLine();
   }


   /**
    * Sets the viewer mode to show a quiz.
    *
    * @param newView sets the viewer mode (student, instructor, offline)
    */
   public void setView(byte newView)
   {
      // Setting the same view again does nothing, so the toolbar is not rebuilt.
      if (newView == view)
      {
         return;
      }

      view = newView;

      boolean student = (view == VIEW_STUDENT);
      boolean teacher = (view == VIEW_INSTRUCTOR);

      // The toolbar is rebuilt from scratch, and the order of the adds below is the order of the
      // buttons.
      toolbar.removeAll();

      if (student)
      {
         toolbar.add(handInBtn);
      }

      if (!student)
      {
         toolbar.add(doneBtn);
      }

      if (teacher)
      {
         toolbar.add(timeBtn);
         toolbar.add(startBtn);
         toolbar.add(stopBtn);
         toolbar.add(reviewBtn);
      }

      // The result selector is hidden in student view, and the completion count is shown only in
      // instructor view.
      resultSelector.setVisible(!student);
      statusCount.setVisible(view == VIEW_INSTRUCTOR);

      if (quiz != null)
      {
         // The quiz is given this viewer's participant name again whenever the view changes.
         quiz.setMyName(myName);
      }

      if (view != VIEW_STUDENT)
      {
         resultSelector.setSelectedIndex(0);
         quizPane.setMode(2);
      }
      else
      {
         // State is unchanged here, so the timers are left alone, but the button enabling and the
         // student pane mode are applied again for the new view.
         setState(state);
      }
   }


   /**
    * Returns the viewer mode.
    *
    * @return the viewer mode (student, instructor, offline)
    */
   public byte getView()
   {
      return view;
   }


   /**
    * Sets the quiz state.
    *
    * @param newState the new quiz state
    */
   public void setState(short newState)
   {
      if (state != newState)
      {
         // Entering state 2 starts the checkpoints; leaving state 2 stops both the checkpoints and
         // the countdown. The countdown is never started here; only setTimeLimit starts it.
         if (newState == 2)
         {
            checkpoint.scheduleEvery(CHECKPOINT_INTERVAL);
         }
         else if (state == 2)
         {
            checkpoint.cancel();
            countdown.cancel();
         }
      }

      short oldState = state;

      state = newState;

      handInBtn.setEnabled(state == 2);
      // Done is disabled in states 1, 2 and 3 and enabled in every other state.
      doneBtn.setEnabled((state != 1) && (state != 2) && (state != 3));
      timeBtn.setEnabled(state == 0);
      startBtn.setEnabled(state == 0);
      stopBtn.setEnabled(state == 2);
      reviewBtn.setEnabled(state == 4);

      // In student view the state decides the pane mode; any state other than 2 to 5 leaves the
      // mode as it was.
      if (view == VIEW_STUDENT)
      {
         switch (state)
         {
            case 2:
               quizPane.setMode(3);

               break;

            case 3:
            case 4:
               quizPane.setMode(4);

               break;

            case 5:
               quizPane.setMode(5);

               break;
         }
      }

      setStatusLine();
   }


   /**
    * Returns the quiz state.
    *
    * @return the quiz state
    */
   public short getState()
   {
      return state;
   }


   /**
    * Sets the name of the participant whose responses are shown.
    *
    * @param nm the participant name
    */
   public void setMyName(String nm)
   {
      myName = nm;

      if (quiz != null)
      {
         quiz.setMyName(nm);
      }
   }


   /**
    * Handles quiz changes
    *
    * @param e change event
    */
   public void onQuizChange(QuizEvent e)
   {
      // Action 1 rebuilds the submission list, in instructor view only; action 2 refreshes only
      // the status line.
      if (e.getAction() == 1)
      {
         if (view == VIEW_INSTRUCTOR)
         {
            rebuildResultBrowser();
         }
      }
      else if (e.getAction() == 2)
      {
         setStatusLine();
      }
   }


   /**
    * Sets the status line display based on viewer state.
    */
   private void setStatusLine()
   {
      // Marks are shown only when the pane is in mode 5 and a quiz is set.
      if (((quizPane.getMode() == 5) && (quiz != null)))
      {
         // Have marks.

         short right = quiz.getCorrectCount();
         short wrong = quiz.getIncorrectCount();
         short unmarked = quiz.getUnmarkedCount();
         short total = quiz.getQuestionCount();

         // For example, 3 unmarked with none right or wrong gives the "none marked" line; 2 right,
         // 1 wrong and 2 unmarked out of 5 gives "2 of 5, 2 unmarked"; with nothing unmarked, 4
         // right and 1 wrong gives "4 of 5".
         if ((unmarked > 0) && (right + wrong == 0))
         {
            // None marked yet.

            statusText.setText(i18n.getString("QuizViewer.marksNone", new Short(unmarked)));
         }
         else if (unmarked > 0)
         {
            // Some marked.

            statusText
               .setText(i18n.getString("QuizViewer.marksSome", new Short(right), new Integer(total),
                  new Short(unmarked)));
         }
         else
         {
            // All marked.

            statusText.setText(i18n.getString("QuizViewer.marksAll", new Short(right),
               new Integer(right + wrong)));
         }
      }
      else
      {
         // No marks.

         statusText.setText("");
      }

      // Update the completion progress bar...

      if (view == VIEW_INSTRUCTOR)
      {
         // With no quiz, m stays 0, so the bar below is shown empty with no text; the m == 0 case
         // also avoids a bar maximum of 0.
         int v = 1;
         int m = 0;

         if (quiz != null)
         {
            v = quiz.getCompleteCount();
            m = quiz.getParticipantCount();
         }

         if (m == 0)
         {
            statusCount.setMaximum(1);
            statusCount.setValue(0);
            statusCount.setStringPainted(false);
         }
         else
         {
            statusCount.setMaximum(m);
            statusCount.setValue(v);
            statusCount.setString(v + "/" + m);
            statusCount.setStringPainted(true);
         }
      }

      // Update the time progress bar...

      if (timeLimit > 0)
      {
         long left;

         // While the quiz runs, the time left is taken from the end time; otherwise the full limit
         // is shown.
         if (state == 2)
         {
            left = endTime - System.currentTimeMillis();
         }
         else
         {
            left = timeLimit;
         }

         // For example, 125,000 ms left gives min 2 and sec 5, shown as "2:05".
         int min = (int)(left / (1000 * 60));
         int sec = (int)((left - (min * 60 * 1000)) / 1000);
         String lbl;

         // Once the time has run out, the label shows "0:00" and the bar is clamped to empty
         // rather than given a negative value.
         if (left < 0)
         {
            left = 0;
            lbl = "0:00";
         }
         else if (sec < 10)
         {
            lbl = min + ":0" + sec;
         }
         else
         {
            lbl = min + ":" + sec;
         }

         statusTime.setVisible(true);
         // The bar maximum and value are both in ms.
         statusTime.setMaximum(timeLimit);
         statusTime.setValue((int)left);
         statusTime.setString(lbl);
         statusTime.setStringPainted(true);
      }
      else
      {
         // Remove the progress meter.

         statusTime.setVisible(false);
         // The values are reset so the hidden bar keeps no stale time.
         statusTime.setMaximum(1);
         statusTime.setValue(0);
         statusTime.setStringPainted(false);
      }
   }


   /**
    * Updates the current set of submittals in the result browser. After the list
    * of selectable students is updated, any previously-selected student name is
    * re-selected if possible. Otherwise, the viewer is reset back to its
    * summary view.
    */
   private void rebuildResultBrowser()
   {
      // The index is -1 when nothing is selected; the name read at that index is then null and no
      // student is matched.
      int selX = resultSelector.getSelectedIndex();
      String selName = resultSelector.getItemAt(selX);
      ArrayList<String> users = new ArrayList<String>();
      int newX = 0;

      if (quiz != null)
      {
         Iterator i = quiz.participantIterator();

         while (i.hasNext())
         {
            String nm = (String)i.next();
            Responses r = quiz.getResponsesFor(nm);

            // Only completed submittals are listed.

            if ((r != null) && r.isComplete())
            {
               users.add(nm);
            }
         }
      }

      // Names are sorted so the list order stays the same from one rebuild to the next.
      Collections.sort(users, new StringComparator());

      if (selName != null)
      {
         for (int i = 0; i < users.size(); i++)
         {
            String entryName = users.get(i);

            if ((entryName != null) && (selName.equals(entryName)))
            {
               // Indexes are offset by one because index 0 is always the summary entry; for
               // example, the third sorted name maps to selector index 3.
               newX = i + 1;
            }
         }
      }

      // The selector's enabled flag is saved and restored, so a rebuild never changes whether the
      // user can use it.
      boolean was = resultSelector.isEnabled();

      // The item listener is detached while entries are removed and re-added, so those changes and
      // the silent reselection below never reach itemStateChanged and never switch the pane mode
      // or participant name.
      resultSelector.setEnabled(false);
      resultSelector.removeItemListener(this);

      // Everything except index 0, the summary entry, is cleared before the new names are added.
      while (resultSelector.getItemCount() > 1)
      {
         resultSelector.removeItemAt(1);
      }

      Iterator i = users.iterator();

      while (i.hasNext())
      {
         String nm = (String)i.next();

         resultSelector.addItem(nm);
      }

      if ((newX > 0) && (selX > 0))
      {
         resultSelector.setSelectedIndex(newX);
      }

      // The listener is attached again before the fallback to the summary entry, so that reset is
      // handled as a selection change, unlike the reselection of the same student above.
      resultSelector.addItemListener(this);

      if ((newX == 0) && (selX != 0))
      {
         resultSelector.setSelectedIndex(0);
      }

      resultSelector.setEnabled(was);
   }


   /**
    * Processes results selector state changes.
    *
    * @param e item state change event
    */
   public void itemStateChanged(ItemEvent e)
   {
      // The selector is hidden in student view, and its events are ignored there.
      if (view == VIEW_STUDENT)
      {
         return;
      }

      if (e.getStateChange() == ItemEvent.SELECTED)
      {
         int idx = resultSelector.getSelectedIndex();

         if (idx == 0)
         {
            if (quizPane.getMode() != 2)
            {
               quizPane.setMode(2);
            }
         }
         else
         {
            if (quizPane.getMode() != 5)
            {
               quizPane.setMode(5);
            }

            // Choosing a student sets the shown participant on both this viewer and the quiz,
            // after the pane has been switched to mode 5.
            setMyName(resultSelector.getItemAt(idx));
         }
      }

      // The status line is refreshed for every selector event, deselection included.
      setStatusLine();
   }


   /**
    * Handles the quiz done button. Releases the quiz from view.
    *
    * @param e action event
    */
   void doneBtn_actionPerformed(ActionEvent e)
   {
      mgr.release(quiz);
   }


   /**
    * Handles the quiz time button. Prompts the user to select a time limit for
    * the quiz.
    *
    * @param e action event
    */
   void timeBtn_actionPerformed(ActionEvent e)
   {
      QuizTimeDialog dialog = new QuizTimeDialog(this, this,
         i18n.getString("QuizViewer.timePrompt"), i18n.getString("QuizViewer.timeTitle"));

      dialog.setVisible(true);

      String txt = dialog.getTimeString();

      // The text is null when the dialog was cancelled, and then the limit stays unchanged.
      if (txt != null)
      {
         // For example, 45 minutes gives 2,700,000 ms. Entering 0 gives a limit of 0, which the
         // status line treats as no limit.
         timeLimit = dialog.getMinutes() * 60 * 1000;
         setStatusLine();
      }
   }


   /**
    * Handles the quiz start button. Starts the quiz with the current time limit.
    *
    * @param e action event
    */
   void startBtn_actionPerformed(ActionEvent e)
   {
      mgr.start(quiz, timeLimit);
   }


   /**
    * Handles the quiz stop button. Stops the quiz and disables the button.
    *
    * @param e action event
    */
   void stopBtn_actionPerformed(ActionEvent e)
   {
      mgr.stop(quiz);
      // Stop is disabled at once so it cannot be clicked again before the new state arrives.
      stopBtn.setEnabled(false);
   }


   /**
    * Handles the quiz hand-in button. Hands in this student's quiz.
    *
    * @param e action event
    */
   void handInBtn_actionPerformed(ActionEvent e)
   {
      mgr.handIn(quiz, false);
   }


   /**
    * Handles the review button. Asks the manager to release the quiz for review.
    *
    * @param e action event
    */
   void reviewBtn_actionPerformed(ActionEvent e)
   {
      mgr.review(quiz);
   }


   /**
    * Returns the class loaded from the given name.
    *
    * @param className the class name to load
    */
   static Class classForName(String className)
   {
      // Turns the checked lookup failure into an error, so this can run inside a static field
      // initializer.
      try
      {
         return (Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         throw new java.lang.NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * The <code>QuizTimeDialog</code> is a prompt for a quiz
    * time limit value.
    */
   static class QuizTimeDialog extends EasyDialog
   {
      /** Cancel button */
      private JButton cancelButton;

      /** OK button */
      private JButton okButton;

      /** Prompt text */
      private MultilineLabel textPane;

      /** Entry field */
      private JTextField timeField;

      /** Time string */
      String timeString;

      /** Minutes value */
      int minutes;

      /** Viewer that opened the dialog */
      private final QuizViewer viewer;

      /**
       * Creates a new <code>QuizTimeDialog</code> instance.
       *
       * @param text prompt text
       * @param title dialog title
       */
      public QuizTimeDialog(QuizViewer viewer, Component owner, String text, String title)
      {
         super(owner, title);

         this.viewer = viewer;
         cancelButton = new JButton();
         okButton = new JButton();
         textPane = new MultilineLabel();
         timeField = new JTextField();
         // Until a valid value is entered, the text is null and the minutes are -1.
         timeString = null;
         minutes = -1;
         textPane.setText(text);
         cancelButton.setText(i18n.getString("QuizViewer.cancelButton"));
         okButton.setText(i18n.getString("QuizViewer.okButton"));
         cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               // Cancel clears both values, so the caller sees null and keeps its current limit.
               timeString = null;
               minutes = -1;
               setVisible(false);
            }
         });
         okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               timeEnterAction();
            }
         });
         timeField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               timeEnterAction();
            }
         });

         JPanel c = new JPanel(new GridBagLayout());

         c.setLayout(new GridBagLayout());
         c.add(textPane,
            new GridBagConstraint(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                  GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
         c.add(timeField,
            new GridBagConstraint(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                  GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
         setContent(c);
         addCancelButton(cancelButton);
         addActionButton(okButton, true);
      }

      /**
       * The number of minutes entered or -1.
       */
      public int getMinutes()
      {
         return (minutes);
      }

      /**
       * Returns the text entered for the time limit or null if aborted.
       *
       * @return the time limit
       */
      public String getTimeString()
      {
         return (timeString);
      }

      /**
       * Method invoked to handle entry of a new value. The value is checked
       * against the allowed values (>= 0 and <= 600).
       */
      final void timeEnterAction()
      {
         // The field and OK button are disabled during validation, so a repeated Enter or OK
         // cannot start a second check while the error message is showing.
         timeField.setEnabled(false);
         okButton.setEnabled(false);
         validateTime();
         okButton.setEnabled(true);
      }

      /**
       * Validates the time entered from the prompt. If the time is not valid, an
       * error dialog is shown and the user gets a chance to try again. If valid,
       * the dialog is hidden.
       */
      private void validateTime()
      {
         // Check that the string value for this entry is a valid number.

         timeString = timeField.getText();

         try
         {
            minutes = Integer.parseInt(timeString);

            // Only 0 to 600 inclusive is accepted; values outside that range take the same path as
            // text that cannot be parsed.
            if ((minutes < 0) || (minutes > 600))
            {
               throw new NumberFormatException(timeString);
            }
         }
         catch (NumberFormatException ex)
         {
            ModalDialog.showMessageDialog(this,
               i18n.getString("QuizViewer.invalidTimeMsg", timeString),
               i18n.getString("QuizViewer.invalidTimeTitle"), 0);
            // Both values are cleared, so closing the dialog after a failed entry reports no time.
            timeString = null;
            minutes = -1;

            // The field is re-enabled only after a failed entry; after a valid one the dialog
            // hides. Each click of the time button creates a new dialog.
            timeField.setEnabled(true);
            timeField.grabFocus();

            return;
         }

         setVisible(false);
      }
   }
}


/**
 * Forwards the hand-in button's action to the viewer; the other adapters below do the same for
 * their buttons.
 */
class QuizViewer_handInBtn_actionAdapter implements ActionListener
{
   private QuizViewer adaptee;

   QuizViewer_handInBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }


   public void actionPerformed(ActionEvent e)
   {
      adaptee.handInBtn_actionPerformed(e);
   }
}


class QuizViewer_reviewBtn_actionAdapter implements ActionListener
{
   private QuizViewer adaptee;

   QuizViewer_reviewBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }


   public void actionPerformed(ActionEvent e)
   {
      adaptee.reviewBtn_actionPerformed(e);
   }
}


class QuizViewer_timeBtn_actionAdapter implements ActionListener
{
   private QuizViewer adaptee;

   QuizViewer_timeBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }


   public void actionPerformed(ActionEvent e)
   {
      adaptee.timeBtn_actionPerformed(e);
   }
}


class QuizViewer_startBtn_actionAdapter implements ActionListener
{
   private QuizViewer adaptee;

   QuizViewer_startBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }


   public void actionPerformed(ActionEvent e)
   {
      adaptee.startBtn_actionPerformed(e);
   }
}


class QuizViewer_stopBtn_actionAdapter implements ActionListener
{
   private QuizViewer adaptee;

   QuizViewer_stopBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }


   public void actionPerformed(ActionEvent e)
   {
      adaptee.stopBtn_actionPerformed(e);
   }
}


class QuizViewer_doneBtn_actionAdapter implements ActionListener
{
   private QuizViewer adaptee;

   QuizViewer_doneBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }


   public void actionPerformed(ActionEvent e)
   {
      adaptee.doneBtn_actionPerformed(e);
   }
}
