package com.dormelio.groupware.online.module;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.client.CallStatusEvent;
import com.dormelio.jinx.client.CallStatusListener;
import com.dormelio.jinx.client.Caller;
import com.dormelio.util.Debug;
import com.dormelio.util.EDialog;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * This is a little dialog for showing the status of a connection to the
 * server.  It includes the equivalent of a page status bar.
 */
public class CallStatus
		extends EDialog
		implements ActionListener, ConnectionListener, CallStatusListener
{
	/** Localized strings and icons */
	I18n i18n = new I18n(this);

	/** Owner */
	Frame owner = null;

	/* * Global layout   */
	BorderLayout dialogLayout = new BorderLayout();

	/** Call panel */
	JPanel callPanel = new JPanel();

	/** For aligning the call panel */
	GridLayout callLayout = new GridLayout();

	/** Callers list */
	LinkedList callers = new LinkedList();

	/** Pointer to the client */
	Client client = null;

	/** The "connecting" label */
	JLabel connectLabel = new JLabel();

	/** The "secure" label */
	JLabel sslLabel = new JLabel();

	/** The "authenticating" label */
	JLabel authLabel = new JLabel();

	/** A nice little icon for we are active */
	ImageIcon activeIcon = i18n.getIcon("CallStatus.activeIcon");

	/** Icon for we are done, but ok */
	ImageIcon okIcon = i18n.getIcon("CallStatus.okIcon");

	/** Icon for we are done and blew up */
	ImageIcon failIcon = i18n.getIcon("CallStatus.failIcon");

	/** State of our connection */
	int state = 0;

	/** Number of action label rows */
	int actionCount = 2;

	/** The URL we are under */
	URLString url = null;

	/**
	 * This constructor creates a dialog without a title or owner.
	 *
	 */
	public CallStatus()
	{
		this(null, "");
	}

	/**
	 * Constructs a modal dialog with the given title and frame as parent.
	 *
	 * @param owner the parent's frame
	 * @param title the dialog's title
	 */
	public CallStatus(Frame owner, String title)
	{
		// Modal, so show() blocks its caller until the dialog is hidden; showStatus relies on
		// this.
		super(owner, title, true);
		this.owner = owner;

		// Initialization failures are logged, not rethrown, so a partly built dialog can still be
		// returned.
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "CallStatus", ex, true);
		}
	}

	/**
	 * Initialize the components of the dialog.
	 *
	 * @exception Exception if the initialization failed.
	 */
	private void jbInit()
			throws Exception
	{
		getContentPane().setLayout(dialogLayout);

		callPanel.setLayout(callLayout);
		connectLabel.setText(i18n.getString("CallStatus.connect"));
		sslLabel.setText(i18n.getString("CallStatus.secure"));
		authLabel.setText(i18n.getString("CallStatus.authenticate"));

		callLayout.setColumns(1);
		callLayout.setRows(2);
		callLayout.setVgap(2);

		// Action labels start at rows 0 and 1; callers are inserted above them and the secure
		// label between them.
		callPanel.add(connectLabel, 0);
		callPanel.add(authLabel, 1);
		// Added now so its row is reserved, but kept hidden until shown elsewhere.
		authLabel.setVisible(false);
		getContentPane().add(callPanel, BorderLayout.CENTER);
	}

// *****************
//	Our utility methods
// *****************
	/**
	 * Add the given caller to our list
	 *
	 * @param caller
	 */
	private void addCaller(Caller caller)
	{
		// Each caller gets a row above the action labels: index size-1 puts it after earlier
		// callers. Height is rows*26-2, e.g. 3 callers + 2 action rows = 5 rows → 128 px.
		CallerStatus cStat = new CallerStatus(caller);

		callers.add(cStat);
		callLayout.setRows(callers.size() + actionCount);
		callPanel.add(cStat, callers.size() - 1);
		callPanel.setPreferredSize(
				new Dimension(400, (callLayout.getRows() * 26) - 2));
	}

	/**
	 * Set the client we are connected to
	 *
	 * @param theClient we are connected to
	 */
	public void setClient(Client theClient)
	{
		if (client != null)
		{
			// Remove from old client
			client.removeConnectionListener(this);
		}

		client = theClient;

		if (client != null)
		{
			client.addConnectionListener(this);
		}
	}

	/**
	 * Capture the URL we are going to (or from)
	 *
	 * @param url we are talking to
	 */
	public void setURL(URLString url)
	{
		// A second URL is rejected, and the URL must not be null, since its protocol is read
		// below.
		if (this.url != null)
		{
			throw new IllegalStateException("Only one url per connection.");
		}

		this.url = url;

		if (url.getProtocol().equals("jinxssl"))
		{
			// Raising actionCount here makes later addCaller calls size the grid with the secure
			// row included, so call this before adding callers.
			actionCount = 3;

			int nRows = callers.size() + actionCount;

			callLayout.setRows(nRows);
			// Index nRows-2 is just after the connect label and before the authenticate label,
			// e.g. no callers → index 1.
			callPanel.add(sslLabel, nRows - 2);
			sslLabel.setVisible(false);
		}
	}

	/**
	 * Overide of show method to prepare all callers and establish a synchronized
	 * start time
	 */
	public void show()
	{
		// All callers share one start time so their elapsed displays agree.
		final long start = System.currentTimeMillis();
		final Timer timer = new Timer(250, this);

		Iterator i = callers.iterator();

		while (i.hasNext())
		{
			CallerStatus cStat = (CallerStatus) i.next();

			cStat.setStart(start);
		}

		timer.start();
		// Blocks until the dialog is hidden; the 250 ms timer ticks the callers only during that
		// time.
		super.show();
		timer.stop();
	}

	/**
	 * Tell all our members it is time to tick
	 *
	 * @param e that implements ActionListener
	 */
	public void actionPerformed(ActionEvent e)
	{
		Iterator i = callers.iterator();

		while (i.hasNext())
		{
			CallerStatus cStat = (CallerStatus) i.next();

			cStat.tick();
		}
	}

	/**
	 * If the connection status changes, then close ourselves
	 *
	 * @param event the connection status that has changed.
	 */
	public void connectionStatusChanged(ConnectionEvent event)
	{
		/*
		 * Any change in connection status will cause us to close
		 */
		doClose();
	}

	/**
	 * Kill this dialog
	 */
	public void doClose()
	{
		// Listener goes first so later connection events cannot trigger another close; a repeated
		// call skips this block.
		if (client != null)
		{
			client.removeConnectionListener(this);
			client = null;
		}

		// Hiding and disposing are queued to the Swing thread because this may be called from
		// client event threads.
		Debug.swingInvokeLater(
				new Runnable()
				{
					public void run()
					{
						setVisible(false);
						dispose();
					}
				});
	}

	/**
	 * Add a close if the user kills us
	 *
	 * @param e Window event for closing down
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		// Closing from the window frame also detaches from the client.
		super.processWindowEvent(e);

		switch (e.getID())
		{
			case WindowEvent.WINDOW_CLOSING:
			{
				doClose();
				break;
			}
		}
	}

	/**
	 * Set up the dialog that is showing the status of the given array of
	 * callers, and show it in a separate thread.
	 *
	 * @param parent who shows the status?
	 * @param title the title of the dialog
	 * @param url we are connecting to
	 * @param callers we are going under
	 * @param client we are associating with
	 *
	 * @return CallStatus dialog that we created to show this status
	 */
	public static CallStatus showStatus(
			Frame parent, String title, URLString url, Caller[] callers,
			Client client)
	{
		CallStatus status = new CallStatus(parent, title);

		// URL is set before callers are added so the row count includes any secure row.
		status.setURL(url);
		status.setClient(client);

		for (int i = 0; i < callers.length; i++)
		{
			status.addCaller(callers[i]);
		}

		status.pack();
		status.setLocationRelativeTo(parent);

		// show() blocks on the modal dialog, so it runs on its own thread and this method returns
		// at once.
		Thread t =
				new Thread("Call Status Thread")
		{
			public void run()
			{
				status.show();
			}
		};

		t.start();

		return status;
	}

	/**
	 * A call status has changed.
	 *
	 * @param event for some status that has changed.
	 */
	public void callStatusChanged(final CallStatusEvent event)
	{
		// Caller rows are updated on the Swing thread; matching is by identity, not equals().
		Debug.swingInvokeLater(
				new Runnable()
				{
					public void run()
					{
						Caller from = event.getCaller();
						Iterator i = callers.iterator();

						while (i.hasNext())
						{
							CallerStatus cStat = (CallerStatus) i.next();

							if (cStat.getCaller() == from)
							{
								cStat.setCallerState(event.getState());
							}
						}
					}
				});

	}
}
