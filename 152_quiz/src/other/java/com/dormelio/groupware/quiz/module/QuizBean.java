/*
 * Swing panel bean that runs a quiz library, a quiz designer and a quiz viewer through one
 * CardLayout. Each user action either encodes a QuizMessage and fires it as channel data when a
 * channel is up, or changes the local QuizLib directly when it is not. Incoming channel data,
 * connection changes and chair changes are each handed to the Swing event thread. There they
 * update the shared editing, viewing, testing and locked state and switch cards. setClient must
 * run before the network paths work, because it registers the connection and chair listeners.
 * Library size and the testing and locked flags are published as property changes.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.groupware.quiz.QuizLibEvent;
import com.dormelio.groupware.quiz.QuizLibListener;
import com.dormelio.groupware.quiz.QuizMessage;
import com.dormelio.groupware.quiz.QuizProtocol;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.CardLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Each of the three panels gets this bean as its QuizManager, so their actions call back into it.
 * It also listens to its own QuizLib, which lets it report the quiz count.
 */
public class QuizBean extends ApplicationBean
    implements QuizManager,
	       ConnectionListener,
	       ChannelDataListener,
	       PropertyChangeListener,
	       QuizLibListener
{
    private static I18n i18n = new I18n(QuizBean.class);

    /**
     * Shared by the load and save choosers, and the only filter they offer. Its suffix is added to
     * chosen names that lack it.
     */
    private static QuizFileFilter fileFilter = new QuizFileFilter();

    /**
     * Card names used with quizLayout. Each must match a name given to add in jbInit, because
     * CardLayout.show does nothing for an unknown name.
     */
    private static final String LIBRARY_CARD = "library";
    private static final String DESIGN_CARD = "design";
    private static final String VIEW_CARD = "view";

    /**
     * Property names fired by setTesting, setLocked and libraryChanged. Listeners outside the bean
     * subscribe by these strings.
     */
    public static final String TESTING_PROP = "testing";
    public static final String LOCKED_PROP = "locked";
    public static final String QUIZ_COUNT_PROP = "quizCount";

    private QuizProtocol protocol = new QuizProtocol();
    /**
     * Never reassigned, and handed to libraryPanel during field initialization, so the panel and
     * this bean work on the same library instance.
     */
    private QuizLib lib = new QuizLib(-1L);

    /**
     * Quiz open in the designer, or null. create, load and close check it to decide whether the
     * designer must be finished first.
     */
    private Quiz editing = null;
    /**
     * Quiz shown in the viewer, or null. It is replaced on hand-out and on a library add with a
     * matching ID. It is cleared by onClose, release, connection changes and, outside a test, by
     * losing the chair.
     */
    private Quiz viewing = null;
    /**
     * Set true only by onHandOut and cleared by onClose and by every connection change. While it
     * is true, create and load are refused and close returns false.
     */
    private boolean testing = false;
    /**
     * Set by onStart, by onHandOut when this client holds the chair, and by gaining the chair
     * during a test.
     */
    private boolean locked = false;
    /**
     * Last library size reported. libraryChanged compares against it, so an event fires only on a
     * real change.
     */
    private int quizCount = 0;
    private short testState = 0;

    /**
     * Directory the next chooser opens in. It starts at the user's home directory and then follows
     * each chosen file's parent.
     */
    private File last = null;

    //----------------------------------
    // Quiz layout management
    //----------------------------------
    CardLayout quizLayout = new CardLayout();
    /**
     * Field initializers run in declaration order before the constructor body. lib therefore
     * already exists when the library panel is built, and jbInit can wire all three panels.
     */
    QuizLibrary libraryPanel = new QuizLibrary(lib);
    QuizDesigner designPanel = new QuizDesigner();
    QuizViewer viewPanel = new QuizViewer();

    //----------------------------------
    // QuizBean()
    //----------------------------------
    public QuizBean()
    {
	//------------------------------
	// Add ourselves as a library listener
	//------------------------------
	lib.addQuizLibListener(this);

	//------------------------------
	// Initialize our components
	//------------------------------
	try {
	    // Any failure while building the layout is passed to Debug.exception rather than thrown,
	    // so the constructor itself completes.
	    jbInit();
	} catch(Exception e) {
	    Debug.exception(this, "QuizBean", e, true);
	}
    }

    public QuizViewer getQuizViewer()
    {
	return viewPanel;
    }
    //----------------------------------
    // jbInit()
    //----------------------------------
    private void jbInit() throws Exception
    {
	//------------------------------
	// Configure panels
	//------------------------------
	viewPanel.setManager(this);
	// Managers are set before the panels are added to the layout, so every panel can call back
	// into this bean from its first use.
	designPanel.setManager(this);
	libraryPanel.setManager(this);

	//------------------------------
	// Set up a card layout with the library, design
	// and view panels.
	//------------------------------
	setLayout(quizLayout);
	// These card names are the ones later passed to quizLayout.show throughout the class.
	add(libraryPanel, LIBRARY_CARD);
	add(designPanel,  DESIGN_CARD);
	add(viewPanel,    VIEW_CARD);
	// The library card is shown first. Connection and chair events later move the display to the
	// view card.
	quizLayout.show(this, LIBRARY_CARD);
    }

    /**
     * Get the Quiz Library
     */
    public QuizLib getQuizLib()
    {
	return lib;
    }

    /**
     * Get the currently open quiz
     */
    public Quiz getViewedQuiz()
    {
	return viewing;
    }

    //----------------------------------
    // setClient()
    //----------------------------------
    public void setClient(Client theClient)
    {
	//------------------------------
	// First set the client as normal
	//------------------------------
	setClient(theClient, protocol, null, this, null);

	//------------------------------
	// Add connection & channel listeners
	//------------------------------
	client.addConnectionListener(this);

	//------------------------------
	// Watch for changes in clients (for chair)
	//------------------------------
	clients.addPropertyChangeListener("chair", this);
    }

    public boolean isTesting()
    {
	return testing;
    }

    //----------------------------------
    // isLocked()
    //----------------------------------
    public boolean isLocked()
    {
	return locked;
    }

    //----------------------------------
    // create()
    //----------------------------------
    /**
     * Create a new quiz.
     */
    public void create()
    {
	//------------------------------
	// Make sure we don't create while testing
	//------------------------------
	if(testing) {
	    // Creating is refused with a dialog while a test runs. onHandOut sets testing, and onClose
	    // or a connection change clears it.
	    ModalDialog.showMessageDialog(getAppFrame(),
		i18n.getString("QuizBean.newDuringTest"),
		i18n.getString("QuizBean.unavailable"),
		JOptionPane.ERROR_MESSAGE);
	    return;
	}

	//------------------------------
	// See if we're already in edit mode. If so post this
	// quiz to make sure the user wants to abandon it.
	//------------------------------
	if((editing != null) && !designPanel.finish()) {
	    // If a quiz is already being edited, the new one replaces it only when
	    // designPanel.finish() returns true. Otherwise the current edit stays as it is.
	    return;
	}

	//------------------------------
	// OK, create a new empty quiz
	//------------------------------
	editing = new Quiz();
	// The designer hands the finished quiz back to update, which treats an ID of 0L as a new quiz
	// to add and any other ID as a modify.
	designPanel.setQuiz(editing);
	quizLayout.show(this, DESIGN_CARD);
    }

    //----------------------------------
    // close()
    //----------------------------------
    /**
     * Close edit and view modes and return to normal.
     */
    public boolean close()
    {
	//------------------------------
	// Finish editing first; can't close while we're testing
	//------------------------------
	if(editing != null) {
	    // An open edit takes priority. The outcome of finish decides both whether editing is
	    // cleared and what is returned, and the viewer is left untouched.
	    boolean result = designPanel.finish();
	    if(result) {
		editing = null;
	    }
	    return result;
	} else if(testing) {
	    // With no edit open, a running test blocks closing.
	    return false;
	}

	//------------------------------
	// Close the detailed view panel and return to library.
	// If we're not in detailed view we don't do anything and
	// return success.
	//------------------------------
	if(viewing != null) {
	    // testing is false here because the branch above returned. release therefore sends
	    // nothing: it only clears viewing and shows the library card.
	    release(viewing);
	    return true;
	}

	return true;
    }

    //----------------------------------
    // delete()
    //----------------------------------
    /**
     * Delete a given quiz.
     */
    public void delete(Quiz q)
    {
	//------------------------------
	// If we have a network connection then
	// send a deletion request
	//------------------------------
	if((client != null) && getChannel().isUp()) {
	    // With a live channel, the local library is not touched. It changes only if a command 5
	    // message later arrives and onChannelData routes it to onLibDel.
	    QuizMessage msg = new QuizMessage();
	    msg.setID(q.getID());
	    sendMessage((byte) 5, msg);
	} else {
	    try {
		// Offline, the quiz is removed from the library at once. A QuizException goes to
		// Debug.exception, and the user gets no dialog.
		lib.remove(q.getID(),
		    (short) -32767);
	    } catch(QuizException ex) {
		Debug.exception(this, "delete", ex, true);
	    }
	}
    }

    //----------------------------------
    // load()
    //----------------------------------
    /**
     * Load a saved library from disk.
     */
    public boolean load()
    {
	//------------------------------
	// Make sure we don't load while testing
	//------------------------------
	if(testing) {
	    // Loading is refused during a test, for the same reason as create.
	    ModalDialog.showMessageDialog(getAppFrame(),
		i18n.getString("QuizBean.loadDuringTest"),
		i18n.getString("QuizBean.unavailable"),
		JOptionPane.ERROR_MESSAGE);
	    return false;
	}

	//------------------------------
	// See if we're already in edit mode. If so post this
	// quiz to make sure the user wants to abandon it.
	//------------------------------
	if((editing != null) && !designPanel.finish()) {
	    // Same rule as create: an open edit is abandoned only if finish returns true.
	    return false;
	}

	// On first use the chooser starts in the user's home directory.
	if(last == null) {
	    last = new File(System.getProperty("user.home"));
	}

	JFileChooser chooser = new CFileChooser(last);
	// Removing the accept-all filter leaves fileFilter as the only filter in the chooser.
	chooser.removeChoosableFileFilter(
	    chooser.getAcceptAllFileFilter());
	// The suffix has no leading dot here, unlike in save, which prepends one.
	String suffix = fileFilter.getSuffix();
	chooser.setFileFilter(fileFilter);
	if(chooser.showOpenDialog(getAppFrame())
	    != JFileChooser.APPROVE_OPTION)
	{
	    return false;
	}

	File file = chooser.getSelectedFile();
	if(file == null) {
	    return false;
	}

	//------------------------------
	// Make sure the filename has a good extension. If not
	// supply one.
	//------------------------------
	if(!file.isDirectory() && !suffix.equalsIgnoreCase(
	    Utils.getExtension(file)))
	{
	    // The comparison with Utils.getExtension ignores case. A name with no extension, or a
	    // different one, gets a dot plus the suffix added, while an extension that differs only in
	    // case is kept. Directories pass through unchanged.
	    file = new File(file.toString() + "." + suffix);
	}

	//------------------------------
	// Load the quiz
	//------------------------------
	return load(file);
    }

    /**
     * Loads without prompting; load() also calls it after its chooser. The file must have a parent
     * path, because new File(file.getParent()) throws NullPointerException when getParent returns
     * null. The library card is shown before the panel loads.
     */
    public boolean load(File file)
    {

	last = new File(file.getParent());

	//------------------------------
	// Make sure the library panel is showing
	//------------------------------
	quizLayout.show(this, LIBRARY_CARD);

	//------------------------------
	// Load the quiz
	//------------------------------
	return libraryPanel.load(file);
    }

    //----------------------------------
    // loadRemotely()
    //----------------------------------
    /**
     * Load the given library into the main server.
     */
    public void loadRemotely(String fileURL)
    {
	// Only the URL is put on the message. Nothing in the local library changes here, and any
	// quizzes that result reach it only as later channel data.
	QuizMessage msg = new QuizMessage();
	msg.setFileURL(fileURL);
	sendMessage((byte) 6, msg);
    }

    //----------------------------------
    // save()
    //----------------------------------
    /**
     * Save the current library to disk.
     */
    public void save()
    {
	//------------------------------
	// Make sure there's something to save
	//------------------------------
	ArrayList quizzes = lib.getQuizzes();
	// A null or empty library ends the save with an error dialog before any chooser opens.
	if((quizzes == null) || quizzes.isEmpty()) {
	    ModalDialog.showMessageDialog(getAppFrame(),
		i18n.getString("QuizBean.noQuizzesToSave"),
		i18n.getString("QuizSaveDialog.title"),
		JOptionPane.ERROR_MESSAGE);
	    return;
	}

	//------------------------------
	// Choose the quizzes to save
	//------------------------------
	ArrayList selected = null;
	// The dialog returns the quizzes to write, or null when cancelled, which ends the save.
	selected = QuizSaveDialog.showDialog(getAppFrame(),
	    i18n.getString("QuizSaveDialog.title"),
	    quizzes);
	if(selected == null) {
	    return;
	}

	//------------------------------
	// Get the save location from the user
	//------------------------------
	if(last == null) {
	    last = new File(System.getProperty("user.home"));
	}

	JFileChooser chooser = new CFileChooser(last);
	chooser.removeChoosableFileFilter(
	    chooser.getAcceptAllFileFilter());

	// Unlike load, the suffix carries its leading dot and the check is a case-sensitive endsWith.
	// A name ending in the suffix with different case therefore gets the suffix added a second
	// time.
	String suffix = "." + fileFilter.getSuffix();
	chooser.setFileFilter(fileFilter);
	if(chooser.showSaveDialog(getAppFrame())
	    != JFileChooser.APPROVE_OPTION)
	{
	    return;
	}

	//------------------------------
	// Make sure a good file was chosen
	//------------------------------
	File file = chooser.getSelectedFile();
	if(file == null) {
	    return;
	}
	// Appends the suffix when the name lacks it. Directories are left as chosen, the same as in
	// load.
	if(!file.isDirectory() && !file.getName().endsWith(suffix)) {
	    file = new File(file.toString() + suffix);
	}
	// last is updated before the overwrite check, so a refused overwrite restarts the whole save
	// in the same directory. The same parent-path rule as load(File) applies.
	last = new File(file.getParent());

	//------------------------------
	// Warn the user on overwrites
	//------------------------------
	if(file.exists()) {
	    int response = JOptionPane.showConfirmDialog(getAppFrame(),
		i18n.getString("QuizSave.overwriteWarning", file.getName()),
		i18n.getString("QuizSave.overwriteDialogtitle"),
		JOptionPane.YES_NO_OPTION);

	    // user cancelled, go back to dialog box
	    if (response != JOptionPane.YES_OPTION)
	    {
		// Answering No starts the whole save over from the quiz selection dialog, one recursive
		// call per refusal. Closing the confirm dialog is treated the same as No.
		save();
		return;
	    }
	}

	//------------------------------
	// Build and save a new library
	//------------------------------
	libraryPanel.save(selected, file);
    }

    //----------------------------------
    // edit()
    //----------------------------------
    /**
     * Edit an existing quiz.
     */
    public void edit(Quiz q)
    {
	//------------------------------
	// Do we need to get permission?
	//------------------------------
	if(!q.hasDateGiven() &&
	    (client != null) &&
	    getChannel().isUp())
	{
	    // An undated quiz with a live channel needs the server's approval first. The request goes
	    // out here, and the designer opens only when an ack for request 2 reaches ack().
	    QuizMessage msg = new QuizMessage();
	    msg.setID(q.getID());
	    sendMessage((byte) 2, msg);
	} else {
	    // Offline, or for a dated quiz, the designer edits the clone(false) result, not q itself.
	    // Only an undated quiz has its own ID copied onto that clone.
	    editing = (Quiz)q.clone(false);
	    if(!q.hasDateGiven()) {
		editing.setID(q.getID());
	    }
	    designPanel.setQuiz(editing);
	    quizLayout.show(this, DESIGN_CARD);
	}
    }

    //----------------------------------
    // view()
    //----------------------------------
    /**
     * View a quiz's details.
     */
    public void view(Quiz q)
    {
	// Viewing never contacts the server. Viewer state 0 is also the state onClose sets for the
	// chair.
	viewing = q;
	viewPanel.setQuiz(q);
	viewPanel.setState((short) 0);
	quizLayout.show(this, VIEW_CARD);
    }

    /**
     * Acts only when q is the quiz being edited or viewed. Any other quiz, or null, just resets
     * the card to match whatever viewing holds.
     */
    public void release(Quiz q)
    {
	//------------------------------
	// If we were editing or viewing this quiz then
	// tell the server it's OK to release it.
	//------------------------------
	if(q != null) {
	    if(q == editing) {
		// Leaving the editor is reported to the server only for positive IDs and only while the
		// channel is up. editing is cleared in every case.
		if((client != null) &&
		    getChannel().isUp() &&
		    q.getID() > 0)
		{
		    QuizMessage msg = new QuizMessage();
		    msg.setID(q.getID());
		    sendMessage((byte) 3, msg);
		}
		editing = null;
	    } else if(q == viewing) {
		// Leaving the viewed quiz notifies the server only during a test. Outside a test it just
		// clears viewing.
		if(testing &&
		    (client != null) &&
		    getChannel().isUp())
		{
		    QuizMessage msg = new QuizMessage();
		    msg.setID(q.getID());
		    sendMessage((byte) 39, msg);
		}
		viewing = null;
	    }
	}

	//------------------------------
	// Reset the display
	//------------------------------
	if(viewing != null) {
	    // The viewer stays up if a viewed quiz remains, for example after releasing the edited
	    // quiz while another is still being viewed.
	    quizLayout.show(this, VIEW_CARD);	
	} else {
	    quizLayout.show(this, LIBRARY_CARD);
	}
    }

    //----------------------------------
    // update()
    //----------------------------------
    /**
     * Update a quiz.
     */
    public void update(Quiz q)
    {
	// With a live channel nothing changes locally. The library changes only when matching channel
	// data reaches onLibAdd for command 1 or onLibMod for command 4.
	if((client != null) && getChannel().isUp()) {
	    //------------------------------
	    // If we have the server up then send a message.
	    //------------------------------
	    QuizMessage msg = new QuizMessage();
	    byte cmd;
	    // An ID of 0L selects the add command. Both branches put the whole quiz on the message and
	    // differ only in the command.
	    if(q.getID() == 0L) {
		msg.setQuiz(q);
		cmd = 1;
	    } else {
		msg.setQuiz(q);
		cmd = 4;
	    }
	    sendMessage(cmd, msg);
	} else {
	    //------------------------------
	    // Otherwise make the modifications locally.
	    //------------------------------
	    try {
		// Offline, a quiz with ID 0L is added as new. Any other ID updates an existing entry.
		if(q.getID() == 0L) {
		    lib.add(q);
		} else {
		    // A positive ID is first moved to a fresh one from lib.getNextID, and q takes that new
		    // ID too. For example, ID 7 becomes whatever getNextID returns. Negative IDs are used
		    // as they are.
		    if(q.getID() > 0) {
			long id = lib.getNextID();
			lib.changeID(q.getID(), id);
			q.setID(id);
		    }
		    // acquire is called before update with the same fixed value. onLibMod uses the same
		    // acquire-then-update order with 0.
		    lib.acquire(q.getID(), (short) -32767);
		    lib.update(q.getID(),
			(short) -32767, q);
		}
	    } catch(QuizException ex) {
		Debug.exception(this, "update", ex, true);
		// On failure editing stays set, so the designer card remains showing.
		return;
	    }
	}

	//------------------------------
	// Stop edit mode and redisplay this quiz
	//------------------------------
	editing = null;
	// editing is cleared directly rather than through release, so no release message is sent. The
	// card then follows viewing.
	if(viewing != null) {
	    quizLayout.show(this, VIEW_CARD);	
	} else {
	    quizLayout.show(this, LIBRARY_CARD);
	}
    }

    //----------------------------------
    // start()
    //----------------------------------
    /**
     * Start a quiz.
     */
    public void start(Quiz q, long timeLimit)
    {
	// Requires a connected client; without one the call does nothing. A positive time limit is
	// attached to the message, and zero or a negative value means no limit. The 271 mask is passed
	// to msg.encode in place of the default.
	if((client != null) && client.isConnected()) {
	    QuizMessage msg = new QuizMessage();
	    msg.setQuiz(q);
	    if(timeLimit > 0) {
		msg.setTimeLimit(timeLimit);
	    }
	    sendMessage((byte) 33,
		msg, (short) 271);
	}
    }
    
    //----------------------------------
    // stop()
    //----------------------------------
    /**
     * Stop a quiz.
     */
    public void stop(Quiz q)
    {
	// Same connection rule as start. The viewer changes only when data for command 35 later
	// reaches onStop.
	if((client != null) && client.isConnected()) {
	    QuizMessage msg = new QuizMessage();
	    msg.setQuiz(q);
	    sendMessage((byte) 35, msg, (short) 1);
	}
    }

    //----------------------------------
    // handIn()
    //----------------------------------
    /**
     * Hand in the response to the quiz.
     */
    public void handIn(Quiz q, boolean force)
    {
	//------------------------------
	// Confirm this with the user
	//------------------------------
	if(!force) {
	    // The confirmation counts only this user's responses, and answered stays 0 when none are
	    // recorded. For example, 3 of 10 answered gives the partial message with 3 and 10, while
	    // 10 of 10 gives the complete one.
	    Responses resp = q.getResponsesFor(q.getMyName());
	    short answered = 0;
	    if(resp != null) {
		answered = resp.getResponseCount();
	    }
	    String msg;
	    if(answered < q.getQuestionCount()) {
	    	msg = i18n.getString("QuizBean.partialHandInConfirm",
	    	    new Integer(answered), new Integer(q.getQuestionCount()));
	    } else {
		msg =i18n.getString("QuizBean.completeHandInConfirm");
	    }
	    // Any answer but Yes, including closing the dialog, aborts the hand-in.
	    if(ModalDialog.showConfirmDialog(this, msg,
		i18n.getString("QuizBean.handInTitle"),
		JOptionPane.YES_NO_OPTION,
		JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
	    {
		return;
	    }
	}

	//------------------------------
	// Send on the handin
	//------------------------------
	if((client != null) && client.isConnected()) {
	    // Even a forced hand-in sends nothing when disconnected. If the user answered nothing, an
	    // empty Responses is created, so a completed record is still sent.
	    QuizMessage msg = new QuizMessage();
	    Responses resp = q.getResponsesFor(q.getMyName());
	    if(resp == null) {
		resp = new Responses(q.getMyName());
	    }
	    resp.setComplete(true);
	    msg.setResponse(resp);
	    msg.setID(q.getID());
	    sendMessage((byte) 36, msg);
	    // Viewer state 3 is set right after sending, without waiting for any reply.
	    viewPanel.setState((short) 3);
	}
    }

    //----------------------------------
    // checkpoint()
    //----------------------------------
    /**
     * Send the current results to the server.
     */
    public void checkpoint(Quiz q)
    {
	// Unlike handIn, checkpoint sends nothing when there are no responses and leaves the record's
	// complete flag alone, though it uses the same command 36.
	if((client != null) && client.isConnected()) {
	    QuizMessage msg = new QuizMessage();
	    Responses resp = q.getResponsesFor(q.getMyName());
	    if(resp == null) {
		return;
	    }
	    msg.setResponse(resp);
	    msg.setID(q.getID());
	    sendMessage((byte) 36, msg);
	}
    }

    //----------------------------------
    // review()
    //----------------------------------
    /**
     * Review the results of a quiz.
     */
    public void review(Quiz q)
    {
	// Same connection rule as start and stop, with mask 1.
	if((client != null) && client.isConnected()) {
	    QuizMessage msg = new QuizMessage();
	    msg.setQuiz(q);
	    sendMessage((byte) 38,
		msg, (short) 1);
	}
    }

    //----------------------------------------------------------------------
    // Interface Methods
    //----------------------------------------------------------------------

    //----------------------------------
    // PropertyChangeListener
    //----------------------------------
    public void propertyChange(PropertyChangeEvent e)
    {
	// Only chair changes matter. now and was are computed on the notifying thread, so the runnable
	// works from a fixed snapshot of both.
	if(e.getPropertyName().equals("chair")) {
	    boolean now = new Chair(client, e.getNewValue()).isMe();
	    boolean was = new Chair(client, e.getOldValue()).isMe();

	    // Gaining the chair selects view 3 and, during a test, locks and shows the test. Losing
	    // the chair clears the library and editing, keeps viewing only while a test runs, and
	    // switches to view 2.
	    class ChairChangeUI implements Runnable {
		boolean was;
		boolean now;
		public ChairChangeUI(boolean was, boolean now)
		{
		    this.was = was;
		    this.now = now;
		}
		public void run()
		{
		    if(!was && now) {
			viewPanel.setMyName(clients.getMyName());
			viewPanel.setView((byte) 3);
			if(testing) {
			    if(!locked) {
				setLocked(true);
			    }
			    quizLayout.show(QuizBean.this, VIEW_CARD);
			} else {
			    quizLayout.show(QuizBean.this, LIBRARY_CARD);
			}
		    } else if(was && !now) {
			lib.clear();
			editing = null;
			if(!testing) {
			    viewing = null;
			}
			viewPanel.setView((byte) 2);
			quizLayout.show(QuizBean.this, VIEW_CARD);
		    }
		    // Playback overrides with view 1 every time this runs, including when the chair change
		    // did not involve this client.
		    if(client.isPlayback()) {
			viewPanel.setView((byte) 1);
		    }
		}
	    }
	    Debug.swingInvokeLater(new ChairChangeUI(was, now));
	}
    }

    //----------------------------------
    // ConnectionListener
    //----------------------------------
    public void connectionStatusChanged(ConnectionEvent e)
    {
	// Only action 2 counts as connected. Every other action takes the disconnected path.
	final boolean connected = e.getAction() == 2;

	class ConnectionStateUI implements Runnable {
	    boolean up;
	    public ConnectionStateUI(boolean isUp)
	    {
		up = isUp;
	    }
	    /**
	     * Each connection change clears editing, viewing, testing, locked and the library before
	     * choosing a card, so nothing from the previous session is kept.
	     */
	    public void run()
	    {
		editing = null;
		designPanel.setQuiz(null);
		viewing = null;
		viewPanel.setQuiz(null);
		setTesting(false);
		setLocked(false);
		lib.clear();
		// When connected, the viewer gets this client's name and view 1 in playback or view 2
		// otherwise. When disconnected, the name is cleared and the library card returns.
		if(up) {
		    viewPanel.setMyName(clients.getMyName());
		    if(client.isPlayback()) {
			viewPanel.setView((byte) 1);
		    } else {
			viewPanel.setView((byte) 2);
		    }
		    quizLayout.show(QuizBean.this, VIEW_CARD);
		} else {
		    viewPanel.setMyName(null);
		    viewPanel.setView((byte) 1);
		    quizLayout.show(QuizBean.this, LIBRARY_CARD);
		}
	    }
	}
	Debug.swingInvokeLater(new ConnectionStateUI(connected));
    }

    //----------------------------------
    // ChannelDataListener
    //----------------------------------
    public void onChannelData(ChannelDataEvent e)
    {
	class ChannelDataUI implements Runnable {
	    ChannelDataEvent e;
	    public ChannelDataUI(ChannelDataEvent e)
	    {
		// The event is cloned on the delivering thread, so the runnable keeps its own copy until
		// it runs on the Swing thread.
		this.e = (ChannelDataEvent)e.clone();
	    }
	    public void run()
	    {
		// Commands not listed fall through and are ignored. All of 96 through 103 go to nack.
		switch(e.getCommand()) {
		    case 1:
			onLibAdd(e);
			break;
		    case 4:
			onLibMod(e);
			break;
		    case 5:
			onLibDel(e);
			break;
		    case 33:
			onHandOut(e);
			break;
		    case 34:
			onStart(e);
			break;
		    case 35:
			onStop(e);
			break;
		    case 36:
			onResponse(e);
			break;
		    case 37:
			onHandIn(e);
			break;
		    case 38:
			onReview(e);
			break;
		    case 39:
			onClose(e);
			break;
		    case 80:
			ack(e);
			break;
		    // Refusals from the server
		    case 96:
		    case 97:
		    case 98:
		    case 99:
		    case 100:
		    case 101:
		    case 102:
		    case 103:
			nack(e);
			break;
		}
		// The cloned event is disposed after every command, handled or not.
		e.dispose();
	    }
	}
	Debug.swingInvokeLater(new ChannelDataUI(e));
    }

    //----------------------------------
    // onLibAdd()
    //----------------------------------
    private void onLibAdd(ChannelDataEvent e)
    {
	// The quiz is stored under the message's ID. Quizzes with a date given get their statistics
	// computed.
	QuizMessage msg = new QuizMessage(e);
	Quiz quiz = msg.getQuiz();
	lib.add(quiz, msg.getID());
	if(quiz.getDateGiven() != null) {
	    quiz.computeStats();
	}
	// If the viewed quiz has this ID, viewing is replaced by the new object and the viewer is
	// refreshed in a further invokeLater.
	if((viewing != null) &&
	    (msg.getID() == viewing.getID()))
	{
	    viewing = quiz;
	    Debug.swingInvokeLater(new Runnable() {
		public void run() {
		    viewPanel.setQuiz(viewing);
		}
	    });
	}
    }

    //----------------------------------
    // onLibDel()
    //----------------------------------
    private void onLibDel(ChannelDataEvent e)
    {
	QuizMessage msg = new QuizMessage(e);
	try {
	    // A failed removal is only logged.
	    lib.remove(msg.getID(), (short) 0);
	} catch(Exception ex) {
	    Debug.exception(this, "onLibDel", ex, true);
	}
    }

    //----------------------------------
    // onLibMod()
    //----------------------------------
    private void onLibMod(ChannelDataEvent e)
    {
	QuizMessage msg = new QuizMessage(e);
	try {
	    // acquire must come before update, in the same order as update's local path.
	    lib.acquire(msg.getID(), (short) 0);
	    lib.update(msg.getID(), (short) 0, msg.getQuiz());
	} catch(QuizException ex) {
	    Debug.exception(this, "onLibMod", ex, true);
	}
    }

    //----------------------------------
    // onHandOut()
    //----------------------------------
    private void onHandOut(ChannelDataEvent e)
    {
	QuizMessage msg = new QuizMessage(e);
	Responses resp = msg.getResponse();
	// The chair is looked up before viewing changes, and is used below to decide locking.
	Chair chair = ChairProtocol.getChair(clients);

	viewing = msg.getQuiz();
	// Only this user's own response is attached to the handed-out quiz. Other owners' responses in
	// the message are ignored.
	if((resp != null) &&
	    resp.getResponseOwner().equals(clients.getMyName()))
	{
	    viewing.setResponsesFor(resp.getResponseOwner(), resp);
	}
	viewPanel.setMyName(clients.getMyName());
	try {
	    //------------------------------
	    // In the chair's view, keep the library copy current
	    //------------------------------
	    if(viewPanel.getView() == 3) {
		// View 3 is the one propertyChange sets on gaining the chair, so only that client writes
		// the handed-out quiz back into its library.
		lib.acquire(viewing.getID(),
		    (short) 0);
		lib.update(viewing.getID(),
		    (short) 0, viewing);
	    }
	} catch(QuizException ex) {
	    Debug.exception(this, "onStart", ex, true);
	}
	// An open design keeps its card. The viewer still loads the quiz and the test starts behind
	// it.
	if(editing == null) {
	    quizLayout.show(QuizBean.this, VIEW_CARD);
	}
	viewPanel.setQuiz(viewing);
	viewPanel.setState((short) 1);
	setTesting(true);
	if(chair.isMe()) {
	    setLocked(true);
	}
	// Each hand-out that gets this far is acknowledged with command 80, carrying request 33 and
	// the quiz ID.
	QuizMessage reply = new QuizMessage();
	reply.setID(viewing.getID());
	reply.setRequest((byte) 33);
	sendMessage((byte) 80, reply);
    }

    //----------------------------------
    // onStart()
    //----------------------------------
    private void onStart(ChannelDataEvent e)
    {
	QuizMessage msg = new QuizMessage(e);
	// Viewer state 2 is set even when no quiz is viewed.
	viewPanel.setState((short) 2);
	if(msg.hasTimeLimit()) {
	    viewPanel.setTimeLimit(msg.getTimeLimit(),
		msg.getTimeLeft());
	}
	// Locks every client that receives the start, not only the chair.
	setLocked(true);
    }

    private void onResponse(ChannelDataEvent e)
    {
	QuizMessage msg = new QuizMessage(e);
	Responses resp = msg.getResponse();

	//------------------------------
	// Just check on who sent it, no matter what, non-server
	// responses are no-nos.
	//------------------------------
	if(e.getSourceAddress() != 0) {
	    short src = e.getSourceAddress();
	    ClientInfo ci = clients.get(src);
	    Debug.error("Response message received from other than the server (" +
		((ci == null) ? Short.toString(src) : ci.getDisplayName()) + ")");
	    return;
	}

	//------------------------------
	// If this response is for the viewed quiz then
	// add and display this set of responses.
	//------------------------------
	if((viewing != null) &&
	    (viewing.getID() == msg.getID()))
	{
	    // The viewed quiz gets the response first. The library lookup below skips the same object,
	    // so its statistics are not computed twice.
	    viewing.setResponsesFor(resp.getResponseOwner(), resp);
	    viewing.computeStats();
	}

	//------------------------------
	// Otherwise put it in the non-viewed quiz.
	//------------------------------
	try {
	    // For example, when a viewed copy came from onHandOut and is a different object from the
	    // library entry, both get the response.
	    Quiz quiz = lib.get(msg.getID());
	    if(quiz != viewing) {
		quiz.setResponsesFor(resp.getResponseOwner(),
		    resp);
		quiz.computeStats();
	    }
	} catch(QuizException ex) {
	    // A missing library entry is only logged. A viewed quiz that is absent from the library
	    // has already been updated above.
	    Debug.error("Response message received for quiz " +
		msg.getID() + ", not found in the library.");
	}
    }

    //----------------------------------
    // onHandIn()
    //----------------------------------
    private void onHandIn(ChannelDataEvent e)
    {
	// Hands in the quiz shown in the viewer without asking the user. Then it clears the timer with
	// -1L for both values, the same reset onStop uses.
	handIn(viewPanel.getQuiz(), true);
	viewPanel.setTimeLimit(-1L, -1L);
    }

    //----------------------------------
    // onStop()
    //----------------------------------
    private void onStop(ChannelDataEvent e)
    {
	//------------------------------
	// If we're not showing a quiz then there's
	// nothing to do.
	//------------------------------
	if(viewing == null) {
	    return;
	}

	//------------------------------
	// Otherwise stop the timer.
	//------------------------------
	viewPanel.setState((short) 4);
	// Both values -1L, matching onHandIn's reset.
	viewPanel.setTimeLimit(-1L, -1L);
    }

    //----------------------------------
    // onReview()
    //----------------------------------
    private void onReview(ChannelDataEvent e)
    {
	//------------------------------
	// If we're not showing a quiz then there's
	// nothing to do.
	//------------------------------
	if(viewing == null) {
	    return;
	}

	//------------------------------
	// Otherwise merge in the statistics received from the server
	//------------------------------
	QuizMessage msg = new QuizMessage(e);
	Quiz quiz = msg.getQuiz();
	// viewing keeps its identity; only the merged statistics and correct responses come from the
	// message's quiz.
	viewing.mergeStats(quiz);
	viewing.mergeCorrectResponses(quiz);

	//------------------------------
	// Now view the results
	//------------------------------
	viewPanel.setState((short) 5);
    }

    //----------------------------------
    // onClose()
    //----------------------------------
    private void onClose(ChannelDataEvent e)
    {
	//------------------------------
	// If we are the chair then reset the state
	//------------------------------
	Chair chair = ChairProtocol.getChair(client);
	// With viewing already null, release only switches the layout to the library card. Other
	// clients just clear viewing and keep the current card.
	if(chair.isMe()) {
	    viewPanel.setState((short) 0);
	    viewing = null;
	    release(viewing);
	} else {
	    viewing = null;
	}
	// Clearing both flags on every client re-enables create and load.
	setTesting(false);
	setLocked(false);
    }

    //----------------------------------
    // ack()
    //----------------------------------
    private void ack(ChannelDataEvent e)
    {
	QuizMessage msg = new QuizMessage(e);
	byte req = msg.getRequest();
	long id = msg.getID();
	// Only request 2, the edit permission that edit() asks for, is handled; other acks are
	// ignored. The designer gets a clone of the library entry with its ID restored, as in edit's
	// offline path for undated quizzes.
	switch(req) {
	    case 2:
		try {
		    editing = (Quiz)lib.get(id).clone(false);
		    editing.setID(id);
		    designPanel.setQuiz(editing);
		    quizLayout.show(this, DESIGN_CARD);
		} catch(Exception ex) {
		    Debug.exception(this, "ack", ex, true);
		}
		break;
	}
    }

    //----------------------------------
    // nack()
    //----------------------------------
    private void nack(ChannelDataEvent e)
    {
	// The refusal carries a QuizException, which is given the client list before its text is shown
	// in the error dialog.
	QuizMessage msg = new QuizMessage(e);
	QuizException ex = msg.getException();
	ex.setClientList(clients);
	ModalDialog.showMessageDialog(getAppFrame(),
	    ex.toString(),
	    i18n.getString("QuizBean.opFailed"),
	    JOptionPane.ERROR_MESSAGE);

        // Reset the view state
        viewPanel.setState(viewPanel.getState());
    }

    //----------------------------------
    // sendMessage()
    //----------------------------------
    private void sendMessage(byte cmd, QuizMessage msg)
    {
	// Messages with no mask of their own use 4095. start, stop and review pass their own.
	sendMessage(cmd, msg, (short) 4095);
    }

    private void sendMessage(byte cmd, QuizMessage msg, short mask)
    {
	// Each event is built with address 0 and the command. It is fired only if encode returns true,
	// so a failed encode drops the message without notice.
	ChannelDataEvent e =
	    ChannelDataEvent.getInstance(this, (short) 0, cmd);
	if(msg.encode(e, mask)) {
	    fireChannelData(e);
	}
    }

    //----------------------------------
    // libraryChanged()
    //----------------------------------
    public void libraryChanged(QuizLibEvent e)
    {
	//------------------------------
	// Broadcast the size of the quiz library to property change
	// listeners.
	//------------------------------
	int old = quizCount;
	// Fires only when the size really changes. A modify that leaves 5 quizzes at 5 fires nothing,
	// while an add from 5 to 6 fires old 5 and new 6.
	quizCount = lib.size();
	if(old != quizCount) {
	    firePropertyChange(QUIZ_COUNT_PROP, old, quizCount);
	}
    }

    /**
     * Callers do not all check the current value first. propertyChange does, while onStart,
     * onHandOut and onClose call this regardless.
     */
    private void setLocked(boolean newState)
    {
	boolean oldState = locked;
	locked = newState;
	firePropertyChange(LOCKED_PROP, oldState, newState);
    }

    /**
     * Set true only from onHandOut, and cleared by onClose and by every connection change.
     */
    private void setTesting(boolean newState)
    {
	boolean oldState = testing;
	testing = newState;
	firePropertyChange(TESTING_PROP, oldState, newState);
    }
}
