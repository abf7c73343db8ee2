package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.groupware.quiz.QuizLibEvent;
import com.dormelio.groupware.quiz.QuizLibListener;
import com.dormelio.groupware.quiz.QuizMessage;
import com.dormelio.groupware.quiz.QuizProtocol;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.CardLayout;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@Singleton
public class QuizBean extends JPanel
		implements QuizManager, ConnectionListener, ClientListener, ChannelListener, ChannelDataListener,
		PropertyChangeListener, QuizLibListener {

	private static QuizFileFilter fileFilter = new QuizFileFilter();

	private static final String LIBRARY_CARD = "library";
	private static final String DESIGN_CARD = "design";
	private static final String VIEW_CARD = "view";

	public static final String TESTING_PROP = "testing";
	public static final String LOCKED_PROP = "locked";
	public static final String QUIZ_COUNT_PROP = "quizCount";

	private QuizLib lib;
	private Quiz editing;
	private Quiz viewing;
	private boolean testing;
	private boolean locked;
	private int quizCount;

	private File last;

	private QuizPublisher msgPublisher;

	CardLayout quizLayout;
	QuizLibrary libraryPanel;
	QuizDesigner designPanel;
	QuizViewer viewPanel;
	private I18n i18n;
	private ClientList clients;
	private QuizModule quizModule;
	private ChairProtocol chairProtocol;
	protected JinxTerminal terminal;

	private ClientProvider clientProvider;
	private DialogParentProvider parentProv;

	/**
	 * Creates a new quiz bean.
	 */
	@Inject
	public QuizBean(final QuizModule quizModule, final JinxTerminal terminal, final I18n i18n) {
		lib = new QuizLib(-1L);
		editing = null;
		viewing = null;
		testing = false;
		locked = false;
		quizCount = 0;
		last = null;
		quizLayout = new CardLayout();
		libraryPanel = new QuizLibrary(lib);
		designPanel = new QuizDesigner();
		viewPanel = new QuizViewer();
		this.quizModule = quizModule;
		this.terminal = terminal;

		// Register our protocol extensions
		terminal.setProtocol(new QuizProtocol());
		terminal.addProtocolPropertyListeners(this);

		// Create our module channel
		terminal.createChannels(this, this);
		this.i18n = i18n;

		// Fetch the client list
		clients = terminal.getClientList();
		clients.addClientListener(this);
		// Only the chair property is forwarded to propertyChange, which still checks the name.
		clients.addPropertyChangeListener("chair", this);

		// Give the viewer a client list reference
		viewPanel.setClients(clients);
	}

	// One time configuration steps
	void configure() {
		// Runs outside the constructor because Guice injects clientProvider by method injection
		// only after the constructor returns; configure must therefore be called after injection,
		// while clientProvider.get() is non-null.
		clientProvider.get().addConnectionListener(this);
		lib.addQuizLibListener(this);
	}

	void initUI() throws Exception {
		viewPanel.setManager(this);
		designPanel.setManager(this);
		libraryPanel.setManager(this);

		// Add them in (the card layout will manage showing them)
		setLayout(quizLayout);
		add(libraryPanel, LIBRARY_CARD);
		add(designPanel, DESIGN_CARD);
		add(viewPanel, VIEW_CARD);

		// Start on the library card
		quizLayout.show(this, LIBRARY_CARD);
	}

	public void dispose() {
		terminal.removeProtocolPropertyListeners(this);
		clients.removePropertyChangeListener("chair", this);
		clients.removeClientListener(this);
		if (clientProvider.get() != null) {
			clientProvider.get().removeConnectionListener(this);
		}
		lib.removeQuizLibListener(this);
		clients = null;
	}

	/**
	 * Initializes quiz publisher
	 *
	 * @param pub
	 *        the {@link QuizPublisher} instance
	 */
	@Inject
	public void initQuizPublisher(final QuizPublisher pub) {
		msgPublisher = pub;
	}

	@Inject
	public void initChairProtocol(ChairProtocol chairProtocol) {
		this.chairProtocol = chairProtocol;
	}

	@Inject
	protected void initClientProvider(final ClientProvider clientProvider) {
		this.clientProvider = clientProvider;
		QuizDebug.info("initClientProvider: " + clientProvider);
	}

	@Inject
	protected void initParentProvider(DialogParentProvider parentProv) {
		this.parentProv = parentProv;
	}

	// QuizManager implementation
	public QuizViewer getQuizViewer() {
		return viewPanel;
	}

	public QuizLib getQuizLib() {
		return lib;
	}

	public Quiz getViewedQuiz() {
		return viewing;
	}

	public boolean isTesting() {
		return testing;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Refused during a test. An open draft must be finished, with confirmation, before it is
	 * replaced.
	 */
	public void create() {
		// Ignore if we're in a test at the moment
		if (testing) {
			ModalDialog.showMessageDialog(getAppFrame(),
					i18n.getString(StringsProperties.QUIZBEAN_NEWDURINGTEST),
					i18n.getString(StringsProperties.QUIZBEAN_UNAVAILABLE), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// See if having a quiz open for editing is acceptable
		if ((editing != null) && !designPanel.finish(true)) {
			return;
		}

		// Create the new (blank) quiz, show the designer for editing
		editing = new Quiz();
		designPanel.setQuiz(editing);
		quizLayout.show(this, DESIGN_CARD);
	}

	public boolean isEditingModifiedQuiz() {
		return ((editing != null) && designPanel.isModified());
	}

	/**
	 * Returns false if the designer refuses to finish or a test is in progress. The draft is
	 * checked first, so it can be closed even during a test.
	 */
	public boolean close(boolean confirm) {
		if (editing != null) {
			boolean result = designPanel.finish(confirm);
			if (result) {
				editing = null;
			}
			return result;
		}

		// We can't close a viewed quiz if we're stuck in it modally
		if (testing) {
			return false;
		}

		// We can't close our test, we have to "release" it (see method below)
		if (viewing != null) {
			release(viewing);
			return true;
		}

		// We're not viewing or editing a quiz, so this is simple
		return true;
	}

	/**
	 * When connected, the server performs the deletion. The library changes only when command 5
	 * comes back and onChannelData routes it to onLibDel. Offline, the quiz is removed at once.
	 */
	public void delete(Quiz q) {
		// Send the deletion request to the server
		if ((clientProvider.get() != null) && getChannel().isUp()) {
			QuizMessage msg = new QuizMessage();
			msg.setID(q.getID());
			sendMessage((byte) 5, msg);
		} else {
			try {
				// Local changes pass this owner value to remove, acquire and update, while
				// server-driven handlers pass 0.
				lib.remove(q.getID(), (short) -32767);
			} catch (QuizException ex) {
				LogSupport.exception(this, "delete", ex, true);
			}
		}
	}

	public boolean load() {
		// Ignore if we're in a test at the moment
		if (testing) {
			ModalDialog.showMessageDialog(getAppFrame(),
					i18n.getString(StringsProperties.QUIZBEAN_LOADDURINGTEST),
					i18n.getString(StringsProperties.QUIZBEAN_UNAVAILABLE), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// See if having a quiz open for editing is acceptable
		if ((editing != null) && !designPanel.finish(true)) {
			return false;
		}

		// Select a file to load from
		if (last == null) {
			last = new File(System.getProperty("user.home"));
		}

		JFileChooser chooser = new CFileChooser(last);

		// Remove the "All files" filter
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());

		String suffix = fileFilter.getSuffix();
		chooser.setFileFilter(fileFilter);

		if (chooser.showOpenDialog(getAppFrame()) != JFileChooser.APPROVE_OPTION) {
			return false;
		}

		// Something picked?
		File file = chooser.getSelectedFile();

		if (file == null) {
			return false;
		}

		// If not selecting a directory...
		if (!file.isDirectory()) {
			// ... and there is not an extension for the file, add the extension.
			if (!suffix.equalsIgnoreCase(FileSysUtils.getExtension(file))) {
				file = new File(file.toString() + "." + suffix);
			}
		}

		// Load the file selected
		return load(file);
	}

	public boolean load(File file) {
		last = new File(file.getParent());

		quizLayout.show(this, LIBRARY_CARD);

		return libraryPanel.load(file);
	}

	public void loadRemotely(String fileURL) {
		QuizMessage msg = new QuizMessage();
		msg.setFileURL(fileURL);
		sendMessage((byte) 6, msg);
	}

	/**
	 * Returns true after the nothing-to-save message, and false only when a dialog is cancelled.
	 */
	public boolean save() {
		// Something to save?
		ArrayList<Quiz> quizzes = lib.getQuizzes();
		ArrayList<Quiz> selected = null;

		if ((quizzes == null) || quizzes.isEmpty()) {
			ModalDialog.showMessageDialog(getAppFrame(),
					i18n.getString(StringsProperties.QUIZBEAN_NOQUIZZESTOSAVE),
					i18n.getString(StringsProperties.QUIZSAVEDIALOG_TITLE), JOptionPane.ERROR_MESSAGE);
			return true;
		} else {
			// Select which quizzes to save
			selected = QuizSaveDialog.showDialog(getAppFrame(),
					i18n.getString(StringsProperties.QUIZSAVEDIALOG_TITLE), quizzes);

			if (selected == null) {
				return false;
			}
		}

		// Select a file to save to
		if (last == null) {
			last = new File(System.getProperty("user.home"));
		}

		JFileChooser chooser = new CFileChooser(last);

		// Remove the "All files" filter
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());

		// Here the suffix includes the dot and the test is case-sensitive, unlike in load.
		String suffix = "." + fileFilter.getSuffix();
		chooser.setFileFilter(fileFilter);

		if (chooser.showSaveDialog(getAppFrame()) != JFileChooser.APPROVE_OPTION) {
			return false;
		}

		// Something picked?
		File file = chooser.getSelectedFile();

		if (file == null) {
			return false;
		}

		// If not selecting a directory...
		if (!file.isDirectory()) {
			// ... and there is not an extension for the file, add extension for save.
			if (!file.getName().endsWith(suffix)) {
				file = new File(file.toString() + suffix);
			}
		}

		last = new File(file.getParent());

		// Check if we're overwriting a file
		if (file.exists()) {
			int response = JOptionPane.showConfirmDialog(getAppFrame(),
					i18n.getString(StringsProperties.QUIZSAVE_OVERWRITEWARNING, new Object[] { file.getName() }),
					i18n.getString(StringsProperties.QUIZSAVE_OVERWRITEDIALOGTITLE), JOptionPane.YES_NO_OPTION);

			// Answering No or closing the dialog restarts save from the quiz selection; only Yes
			// writes over the file.
			if (response != JOptionPane.YES_OPTION) {
				return save();
			}
		}

		// Write back the file selected
		libraryPanel.save(selected, file);

		return true;
	}

	/**
	 * An undated quiz is edited under server control when connected. The request is sent, and the
	 * designer opens only when an ack for request 2 arrives. A dated quiz, or any quiz while
	 * offline, is cloned and opened locally.
	 */
	public void edit(Quiz q) {
		if (!q.hasDateGiven() && (clientProvider.get() != null) && getChannel().isUp()) {
			QuizMessage msg = new QuizMessage();
			msg.setID(q.getID());
			sendMessage((byte) 2, msg);
		} else {
			// Create an editable copy (we don't want to edit the
			// original)
			editing = (Quiz) q.clone(false);

			// Set the ID if not a test clone
			if (!q.hasDateGiven()) {
				editing.setID(q.getID());
			}

			// Update the designer display and switch to the
			// design card to edit it
			designPanel.setQuiz(editing);
			quizLayout.show(this, DESIGN_CARD);
		}
	}

	public void view(Quiz q) {
		viewing = q;

		// Update the viewer and switch to it
		viewPanel.setQuiz(q);
		viewPanel.setState((short) 0);
		quizLayout.show(this, VIEW_CARD);
	}

	/**
	 * Only the quiz being edited or viewed changes state; any other quiz just switches cards. A
	 * viewed quiz is reported to the server only during a test, using command 39, which
	 * onChannelData routes to onClose.
	 */
	public void release(Quiz q) {
		// Decide which quiz is being shelved
		if (q != null) {
			if (q == editing) {
				// The server is told only about a positive ID, so a quiz with ID 0, never stored,
				// is dropped silently.
				if ((clientProvider.get() != null) && getChannel().isUp() && (q.getID() > 0L)) {
					QuizMessage msg = new QuizMessage();
					msg.setID(q.getID());
					sendMessage((byte) 3, msg);
				}

				editing = null;
			} else if (q == viewing) {
				if (testing && (clientProvider.get() != null) && getChannel().isUp()) {
					QuizMessage msg = new QuizMessage();
					msg.setID(q.getID());
					sendMessage((byte) 39, msg);
				}

				viewing = null;
			}
		}

		// Show the viewer (if there's still something there) and get out of
		// the way of the designer immediately (if nothing to show, show library)
		if (viewing != null) {
			quizLayout.show(this, VIEW_CARD);
		} else {
			quizLayout.show(this, LIBRARY_CARD);
		}
	}

	/**
	 * The quiz ID selects the action. ID 0 is a new quiz and is added; any other ID is an update.
	 * Connected, the server applies it; offline, the library is changed here.
	 */
	public void update(Quiz q) {
		// When connected to the server, the server determines updating
		if ((clientProvider.get() != null) && getChannel().isUp()) {
			QuizMessage msg = new QuizMessage();
			byte cmd;

			// New quiz or modified one?
			if (q.getID() == 0L) {
				msg.setQuiz(q);
				cmd = 1;
			} else {
				msg.setQuiz(q);
				cmd = 4;
			}

			// Send it to them in a ChannelDataEvent
			sendMessage(cmd, msg);
		} else {
			try {
				// New quiz
				if (q.getID() == 0L) {
					lib.add(q);
				} else {
					// If an edited test, need a new ID
					if (q.getID() > 0L) {
						long id = lib.getNextID();
						lib.changeID(q.getID(), id);
						q.setID(id);
					}

					lib.acquire(q.getID(), (short) -32767);
					lib.update(q.getID(), (short) -32767, q);
				}
			} catch (QuizException ex) {
				LogSupport.exception(this, "update", ex, true);
				// Leaves editing set, so the designer keeps the quiz open and it can be edited
				// again.
				return; // do not change cards so same quiz stays editable
			}
		}

		// We're done editing this one; show the viewer if a quiz is being
		// viewed, otherwise the library
		editing = null;

		if (viewing != null) {
			quizLayout.show(this, VIEW_CARD);
		} else {
			quizLayout.show(this, LIBRARY_CARD);
		}
	}

	// Chair controlled actions
	public void start(Quiz q, long timeLimit) {
		if ((clientProvider.get() != null) && clientProvider.get().isConnected()) {
			QuizMessage msg = new QuizMessage();
			msg.setQuiz(q);
			if (timeLimit > 0L) {
				msg.setTimeLimit(timeLimit);
			}
			sendMessage((byte) 33, msg, (short) 271);
		}
	}

	public void stop(Quiz q) {
		if ((clientProvider.get() != null) && clientProvider.get().isConnected()) {
			QuizMessage msg = new QuizMessage();
			msg.setQuiz(q);
			sendMessage((byte) 35, msg, (short) 1);
		}
	}

	/**
	 * With force, the confirmation and the handed-in notice are skipped. Offline, the confirmation
	 * and notice still appear, but nothing is sent and the viewer state is unchanged.
	 */
	public void handIn(Quiz q, boolean force) {
		// If we're forcing the hand in, don't confirm, just do it
		if (!force) {
			// Determine if quiz taken partially or in whole
			Responses resp = q.getResponsesFor(q.getMyName());
			short answered = 0;

			if (resp != null) {
				answered = resp.getResponseCount();
			}

			// Confirm handing it in
			String msg;

			// For example, 3 answered out of 5 questions asks about a partial hand-in. When there
			// are no responses, 0 is compared.
			if (answered < q.getQuestionCount()) {
				msg = i18n.getString(StringsProperties.QUIZBEAN_PARTIALHANDINCONFIRM,
						new Object[] { new Integer(answered), new Integer(q.getQuestionCount()) });
			} else {
				msg = i18n.getString(StringsProperties.QUIZBEAN_COMPLETEHANDINCONFIRM);
			}

			if (ModalDialog.showConfirmDialog(this, msg,
					i18n.getString(StringsProperties.QUIZBEAN_HANDINTITLE), JOptionPane.YES_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			String handInMsg = i18n.getString(StringsProperties.QUIZBEAN_QUIZ_HANDED_IN_MSG);
			msgPublisher.sendQuizHandedInMessage(handInMsg, true);
		}

		// Send the completed responses
		if ((clientProvider.get() != null) && clientProvider.get().isConnected()) {
			QuizMessage msg = new QuizMessage();
			Responses resp = q.getResponsesFor(q.getMyName());

			// If no responses, we need to create it
			if (resp == null) {
				resp = new Responses(q.getMyName());
			}

			// Mark it as complete and send it off
			resp.setComplete(true);
			msg.setResponse(resp);
			msg.setID(q.getID());
			sendMessage((byte) 36, msg);

			// Update local interface to completed state
			viewPanel.setState((short) 3);
		}
	}

	/**
	 * Unlike handIn, this sends the responses without marking them complete. It does nothing
	 * before any response exists.
	 */
	public void checkpoint(Quiz q) {
		// Send back results + indication of incompletion
		if ((clientProvider.get() != null) && clientProvider.get().isConnected()) {
			QuizMessage msg = new QuizMessage();
			Responses resp = q.getResponsesFor(q.getMyName());

			// If no responses, then we're done
			if (resp == null) {
				return;
			}

			// Set the responses attached to the message
			msg.setResponse(resp);
			msg.setID(q.getID());

			sendMessage((byte) 36, msg);
		}
	}

	public void review(Quiz q) {
		if ((clientProvider.get() != null) && clientProvider.get().isConnected()) {
			QuizMessage msg = new QuizMessage();
			msg.setQuiz(q);
			sendMessage((byte) 38, msg, (short) 1);
		}
	}

	/**
	 * Both chair checks run on the calling thread, and the card changes run later on the Swing
	 * thread. Gaining the chair keeps a running test in view. Losing it clears the library and the
	 * draft, but keeps the viewed quiz while a test runs.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals("chair")) {
			final boolean now = new Chair(clientProvider.get(), e.getNewValue()).isMe();
			final boolean was = new Chair(clientProvider.get(), e.getOldValue()).isMe();
			class ChairChangeUI implements Runnable {
				boolean was, now;

				public ChairChangeUI(boolean was, boolean now) {
					this.was = was;
					this.now = now;
				}

				public void run() {
					if (!was && now) {
						viewPanel.setMyName(clients.getMyName());
						viewPanel.setView((byte) 3);
						if (testing) {
							// A test is already running, so make sure the
							// quiz is locked
							if (!locked) {
								setLocked(true);
							}
							quizLayout.show(QuizBean.this, VIEW_CARD);
						} else {
							quizLayout.show(QuizBean.this, LIBRARY_CARD);
						}
					} else if (was && !now) {
						lib.clear();
						editing = null;

						// If no test is running, drop the viewed quiz
						if (!testing) {
							viewing = null;
						}

						viewPanel.setView((byte) 2);
						quizLayout.show(QuizBean.this, VIEW_CARD);
					}
					// Playback forces view 1 after either branch, and also when the chair did not
					// change for this client.
					if (clientProvider.get().isPlayback()) {
						viewPanel.setView((byte) 1);
					}
				}
			}

			SwingRunnerSupport.invokeLater(new ChairChangeUI(was, now));
		}
	}

	/**
	 * Action 2 counts as connected and every other action as disconnected. Either way, all
	 * editing, viewing, testing and lock state and the library are reset.
	 */
	public void connectionStatusChanged(final ConnectionEvent e) {
		final boolean connected = (e.getAction() == 2);
		class ConnectionStateUI implements Runnable {
			boolean up;

			public ConnectionStateUI(boolean isUp) {
				up = isUp;
			}

			public void run() {
				// Clear library
				editing = null;
				designPanel.setQuiz(null);
				viewing = null;
				viewPanel.setQuiz(null);
				setTesting(false);
				setLocked(false);

				lib.clear();

				// Show the viewer
				if (up) {
					viewPanel.setMyName(clients.getMyName());
					if (clientProvider.get().isPlayback()) {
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

		SwingRunnerSupport.invokeLater(new ConnectionStateUI(connected));
	}

	/**
	 * The event is cloned so the deferred handler works on its own copy; that copy is disposed
	 * after dispatch, including when the command matches no case and is ignored.
	 */
	public void onChannelData(ChannelDataEvent e) {
		class ChannelDataUI implements Runnable {
			ChannelDataEvent e;

			public ChannelDataUI(ChannelDataEvent e) {
				this.e = (ChannelDataEvent) (e.clone());
			}

			public void run() {
				switch (this.e.getCommand()) {
				case 1:
					onLibAdd(this.e);
					break;
				case 5:
					onLibDel(this.e);
					break;
				case 4:
					onLibMod(this.e);
					break;
				case 33:
					onHandOut(this.e);
					break;
				case 36:
					onResponse(this.e);
					break;
				case 37:
					onHandIn(this.e);
					break;
				case 34:
					onStart(this.e);
					break;
				case 35:
					onStop(this.e);
					break;
				case 38:
					onReview(this.e);
					break;
				case 39:
					onClose(this.e);
					break;
				case 80:
					ack(this.e);
					break;
				case 96:
					nack(this.e);
					break;
				case 97:
					nack(this.e);
					break;
				case 98:
					nack(this.e);
					break;
				case 99:
					nack(this.e);
					break;
				case 100:
					nack(this.e);
					break;
				case 101:
					nack(this.e);
					break;
				case 102:
					nack(this.e);
					break;
				case 103:
					nack(this.e);
					break;
				}

				this.e.dispose();
			}
		}

		SwingRunnerSupport.invokeLater(new ChannelDataUI(e));
	}

	// Message handlers
	private void onLibAdd(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);
		Quiz quiz = msg.getQuiz();

		// If we receive a quiz with an existing date in it, then it counts as
		// a test quiz; compute the statistics so we have display values
		lib.add(quiz, msg.getID());
		if (quiz.getDateGiven() != null) {
			quiz.computeStats();
		}
		if ((viewing != null) && (msg.getID() == viewing.getID())) {
			viewing = quiz;

			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run() {
					viewPanel.setQuiz(viewing);
				}
			});
		}
	}

	private void onLibDel(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);

		try {
			lib.remove(msg.getID(), (short) 0);
		} catch (Exception ex) {
			LogSupport.exception(this, "onLibDel", ex, true);
		}
	}

	private void onLibMod(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);

		try {
			lib.acquire(msg.getID(), (short) 0);
			lib.update(msg.getID(), (short) 0, msg.getQuiz());
		} catch (QuizException ex) {
			LogSupport.exception(this, "onLibMod", ex, true);
		}
	}

	/**
	 * Only responses owned by this client are installed into the handed-out quiz. The hand-out is
	 * always acknowledged with request 33, and only the chair locks the quiz.
	 */
	private void onHandOut(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);
		Responses resp = msg.getResponse();
		Chair chair = chairProtocol.fetchChair(clients);

		viewing = msg.getQuiz();

		// If this contains any of our responses, install them
		if ((resp != null) && resp.getResponseOwner().equals(clients.getMyName())) {
			viewing.setResponsesFor(resp.getResponseOwner(), resp);
		}

		viewPanel.setMyName(clients.getMyName());

		// Acquire the write lock and update the library to reflect response
		// changes
		try {
			// The library copy is refreshed only in view 3, the view set when this client becomes
			// chair.
			if (viewPanel.getView() == 3) {
				lib.acquire(viewing.getID(), (short) 0);
				lib.update(viewing.getID(), (short) 0, viewing);
			}
		} catch (QuizException ex) {
			LogSupport.exception(this, "onStart", ex, true);
		}

		// Switch to the viewer unless a quiz is being edited
		if (editing == null) {
			quizLayout.show(this, VIEW_CARD);
		}

		viewPanel.setQuiz(viewing);
		viewPanel.setState((short) 1);

		// Set the testing flag, so we don't discard the quiz
		setTesting(true);

		// If we're the chair, lock the quiz
		if (chair.isMe()) {
			setLocked(true);
		}

		// Acknowledge the hand-out
		QuizMessage reply = new QuizMessage();
		reply.setID(viewing.getID());
		reply.setRequest((byte) 33);
		sendMessage((byte) 80, reply);
	}

	private void onStart(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);
		String startMsg = i18n.getString(StringsProperties.QUIZBEAN_QUIZ_STARTED_MSG, new Object[] { msg.getDesc() });
		msgPublisher.sendQuizStartedMessage(startMsg, chairProtocol.fetchChair(clients).isMe());
		viewPanel.setState((short) 2);

		// Set time limit into the viewer panel, if it has one
		if (msg.hasTimeLimit()) {
			viewPanel.setTimeLimit(msg.getTimeLimit(), msg.getTimeLeft());
		}

		// Lock the panel since we are in progress
		setLocked(true);
	}

	/**
	 * Responses are accepted only from source address 0, the same address sendMessage sends to.
	 * Any other sender is logged and dropped.
	 */
	private void onResponse(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);
		Responses resp = msg.getResponse();
		short src = e.getSourceAddress();
		ClientInfo ci = clients.get(src);

		// Ensure that this is coming from the server and not a client trying to
		// spoof
		if (e.getSourceAddress() != 0) {
			LogSupport.error("Response message received from other than the server (" + ((ci == null) ? Short.toString(src) : ci.getDisplayName()) + ")");
			return;
		}

		// If the viewing quiz is our quiz, install the collected responses
		if ((viewing != null) && (viewing.getID() == msg.getID())) {
			viewing.setResponsesFor(resp.getResponseOwner(), resp);
			viewing.computeStats();
		}

		// Get the quiz from the library, if we can and install this
		// collection of responses; update the library as well, even if
		// it's not in view
		try {
			// If the library quiz is the same object as the viewed one, its responses and stats
			// were installed just above, so they are not applied twice.
			Quiz quiz = lib.get(msg.getID());

			// Don't do this if the quiz is the viewing one
			if (quiz != viewing) {
				quiz.setResponsesFor(resp.getResponseOwner(), resp);
				quiz.computeStats();
			}

			// Check if it was handed in and report it
			if (resp.isComplete()) {
				String handInMsg = i18n.getString(StringsProperties.QUIZBEAN_QUIZ_COMPLETED_MSG,
						new Object[] { resp.getResponseOwner(), quiz.getText() });
				msgPublisher.sendQuizHandedInMessage(handInMsg, true);
			}
		} catch (QuizException ex) {
			LogSupport.error("Response message received for quiz " + msg.getID() + ", not found in the library.");
		}
	}

	/**
	 * Forced hand-in without confirmation; -1 clears the viewer's time limit.
	 */
	private void onHandIn(ChannelDataEvent e) {
		// Hand in the viewed quiz without asking for confirmation
		handIn(viewPanel.getQuiz(), true);
		viewPanel.setTimeLimit(-1L, -1L);
	}

	private void onStop(ChannelDataEvent e) {
		if (viewing == null) {
			return;
		}
		msgPublisher.sendQuizStoppedMessage(
				i18n.getString(StringsProperties.QUIZBEAN_QUIZ_STOPPED_MSG),
				chairProtocol.fetchChair(clients).isMe());

		// Update to the stopped state
		viewPanel.setState((short) 4);
		viewPanel.setTimeLimit(-1L, -1L);
	}

	// Statistics response -- merge it into our displayed state
	private void onReview(ChannelDataEvent e) {
		if (viewing == null) {
			return;
		}

		QuizMessage msg = new QuizMessage(e);
		Quiz quiz = msg.getQuiz();

		viewing.mergeStats(quiz);
		viewing.mergeCorrectResponses(quiz);
		viewPanel.setState((short) 5);
	}

	// Chair message to close the quiz -- drop the viewed quiz and clear
	// the testing and locked flags
	private void onClose(ChannelDataEvent e) {
		Chair chair = chairProtocol.fetchChair(clients);

		if (chair.isMe()) {
			viewPanel.setState((short) 0);

			// Remove response data
			viewing = null;

			// Go back to the library
			release(viewing);
		} else {
			viewing = null;
		}

		// Remove flags
		setTesting(false);
		setLocked(false);
	}

	// ACK the completion of an operation
	private void ack(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);
		byte req = msg.getRequest();
		long id = msg.getID();

		// If the operation was to switch to edit mode, then we
		// open a copy of the library quiz in the designer
		if (req == 2) {
			try {
				// Make a clone (WITHOUT the ID) for us
				editing = (Quiz) (lib.get(id)).clone(false);

				// Update our ID so it's the right one
				editing.setID(id);

				// Update the designer display and switch to the
				// design card to edit it
				designPanel.setQuiz(editing);
				quizLayout.show(this, DESIGN_CARD);
			} catch (Exception ex) {
				LogSupport.exception(this, "ack", ex, true);
			}
		}
	}

	// NACK an operation that failed
	private void nack(ChannelDataEvent e) {
		QuizMessage msg = new QuizMessage(e);
		QuizException ex = msg.getException();
		ex.setClientList(clients);

		// Present the error
		ModalDialog.showMessageDialog(getAppFrame(), ex.toString(),
				i18n.getString(StringsProperties.QUIZBEAN_OPFAILED), JOptionPane.ERROR_MESSAGE);

		// Refresh the viewer in its current state
		viewPanel.setState(viewPanel.getState());
	}

	// Send a message via the channel to the server
	private void sendMessage(byte cmd, QuizMessage msg) {
		sendMessage(cmd, msg, (short) 4095);
	}

	// Send a message with a given encoding mask
	private void sendMessage(byte cmd, QuizMessage msg, short mask) {
		// Every message goes to address 0, so when connected the server decides the outcome. If
		// encode returns false, nothing is sent and the caller is not told.
		ChannelDataEvent dataEvent = ChannelDataEvent.getInstance(this, (short) 0, cmd);

		if (msg.encode(dataEvent, mask)) {
			terminal.fireChannelData(dataEvent);
		}
	}

	// This is where the "quizCount" property is updated
	public void libraryChanged(QuizLibEvent e) {
		int old = quizCount;

		quizCount = lib.size();
		if (old != quizCount) {
			firePropertyChange(QUIZ_COUNT_PROP, old, quizCount);
		}
	}

	private void setLocked(boolean newState) {
		boolean oldState = locked;

		locked = newState;
		// Fires on every call, but java.awt.Component drops a boolean change whose old and new
		// values are equal. The designer's done button stays disabled for as long as the quiz is
		// locked.
		firePropertyChange(LOCKED_PROP, oldState, newState);
		designPanel.doneBtn.setEnabled(!locked);
	}

	private void setTesting(boolean newState) {
		boolean oldState = testing;

		testing = newState;
		firePropertyChange(TESTING_PROP, oldState, newState);
	}

	/**
	 * @return the channel from the terminal
	 */
	public Channel getChannel() {
		// Returns null when there is no terminal.
		return (terminal != null) ? terminal.getChannel() : null;
	}

	public Frame getAppFrame() {
		return (parentProv.getDialogParent());
	}

	public void channelStateChanged(ChannelEvent event) {

	}

	public void onAddClient(ClientEvent e) {

	}

	public void onRemoveClient(ClientEvent e) {

	}
}
