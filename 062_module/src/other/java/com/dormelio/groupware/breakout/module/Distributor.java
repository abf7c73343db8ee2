/*
 * A dialog in which the chair splits the participants of client group 0 into breakout rooms. The
 * chair can hand the work to BreakoutBean.redist, ask for a fixed number of rooms, or ask for a
 * room size. actionPerformed checks the choice, and for the last two modes it calls distNPeople or
 * distNGroups; distNPeople turns a room size into a room count and passes it to distNGroups.
 * distNGroups shuffles the eligible members and deals them into named rooms, topping up rooms that
 * already exist, then hands the plan to execute, which asks the BreakoutBean to create or join
 * each room. show reloads the labels each time the dialog opens, and closing only hides the dialog
 * so the same instance can be shown again.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class Distributor extends EasyDialog implements ItemListener, ActionListener {

    private static I18n i18n = new I18n(Distributor.class);

    /**
     * Padding source for pad; its six spaces limit a padded room number to six characters.
     */
    private static String WHITESPACE = "      ";

    /**
     * Receives the final redistribute, create and join requests.
     */
    private BreakoutBean breakout;
    /**
     * Source of group 0, of the chair, and of existing rooms looked up by name.
     */
    private ClientList clients;

    JPanel centerPanel = new JPanel();
    BorderLayout centerLayout = new BorderLayout();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    JPanel distPanel = new JPanel();
    JRadioButton last = new JRadioButton();
    JRadioButton nGroups = new JRadioButton();
    JRadioButton nPeople = new JRadioButton();
    GridLayout distLayout = new GridLayout();
    FlowLayout distItemLayout = new FlowLayout();
    JPanel lastPanel = new JPanel();
    JPanel nGroupsPanel = new JPanel();
    JPanel nPeoplePanel = new JPanel();
    JTextField nGroupsCount = new JTextField();
    JLabel nGroupsAfterLabel = new JLabel();
    JTextField nPeopleCount = new JTextField();
    JLabel nPeopleAfterLabel = new JLabel();
    JPanel optionPanel = new JPanel();
    TitledBorder optionBorder;
    TitledBorder distBorder;
    JCheckBox inclModerators = new JCheckBox();
    GridBagLayout optionLayout = new GridBagLayout();
    JLabel roomNameLabel = new JLabel();
    JTextField roomName = new JTextField();
    /**
     * Makes the three mode radio buttons mutually exclusive.
     */
    ButtonGroup grp = new ButtonGroup();

    /**
     * Builds the UI through jbInit. A failure there is only printed, so the dialog may be left
     * partly built.
     */
    public Distributor(Frame owner, String title, BreakoutBean brk, ClientList cl) {
        super(owner, title);
        breakout = brk;
        clients = cl;

        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the Frame constructor, for a dialog owner.
     */
    public Distributor(Dialog owner, String title, BreakoutBean brk, ClientList cl) {
        super(owner, title);
        breakout = brk;
        clients = cl;

        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        optionBorder = BorderFactory.createTitledBorder(i18n.getString("Distributor.optionTitle"));
        // These titles are placeholders; show replaces them with the client list's own wording.
        distBorder = BorderFactory.createTitledBorder(i18n.getString("Distributor.distTitle", "Participants"));
        centerLayout.setVgap(6);
        centerPanel.setLayout(centerLayout);
        cancelButton.setText(i18n.getString("Distributor.cancel"));
        okButton.setText(i18n.getString("Distributor.ok"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // Zero rows with one column stacks the mode rows vertically, however many are added.
        distLayout.setColumns(1);
        distLayout.setRows(0);
        distLayout.setVgap(6);
        distPanel.setLayout(distLayout);
        last.setText(i18n.getString("Distributor.last", "breakout room"));

        nGroups.setText("");
        nPeople.setText("");
        last.addItemListener(this);
        nGroups.addItemListener(this);
        nPeople.addItemListener(this);
        // Selecting after the item listeners are attached runs itemStateChanged, so the room name
        // field and label start disabled.
        last.setSelected(true);
        nGroups.setText(i18n.getString("Distributor.nGroupsBefore"));
        nGroupsCount.setPreferredSize(new Dimension(30, 20));
        nGroupsCount.setRequestFocusEnabled(true);
        // Both counts default to 4; actionPerformed requires each to parse to at least 2.
        nGroupsCount.setText("4");
        nGroupsAfterLabel.setText(i18n.getString("Distributor.nGroupsAfter"));
        nPeople.setText(i18n.getString("Distributor.nPeopleBefore"));
        nPeopleCount.setPreferredSize(new Dimension(30, 20));
        nPeopleCount.setText("4");
        nPeopleAfterLabel.setText(i18n.getString("Distributor.nPeopleAfter"));
        optionPanel.setLayout(optionLayout);
        inclModerators.setText(i18n.getString("Distributor.includeModerators", "moderators"));
        roomNameLabel.setText(i18n.getString("Distributor.roomNameLabel"));
        roomName.setPreferredSize(new Dimension(128, 20));
        roomName.setText(i18n.getString("Distributor.defaultRoomName"));
        centerPanel.add(distPanel, BorderLayout.NORTH);
        distPanel.setBorder(BorderFactory.createCompoundBorder(distBorder,
                BorderFactory.createEmptyBorder(4, 6, 10, 6)));
        optionPanel.setBorder(BorderFactory.createCompoundBorder(optionBorder,
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        distPanel.add(lastPanel, null);
        distPanel.add(nGroupsPanel, null);
        distPanel.add(nPeoplePanel, null);

        distItemLayout.setAlignment(FlowLayout.LEFT);
        distItemLayout.setVgap(0);
        distItemLayout.setHgap(4);
        lastPanel.setLayout(distItemLayout);
        nGroupsPanel.setLayout(distItemLayout);
        nPeoplePanel.setLayout(distItemLayout);

        lastPanel.add(last, null);

        nGroupsPanel.add(nGroups, null);
        nGroupsPanel.add(nGroupsCount, null);
        nGroupsPanel.add(nGroupsAfterLabel, null);
        // Matches the trailing label to the radio button's text colour.
        nGroupsAfterLabel.setForeground(nGroups.getForeground());
        // Enter in the count field acts like OK. The synthetic event's source is the dialog, not
        // cancelButton, so actionPerformed runs the selected distribution.
        nGroupsCount.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (e.getSource() == nGroupsCount) {
                        actionPerformed(new ActionEvent(Distributor.this,
                                ActionEvent.ACTION_PERFORMED, "OK"));
                        return;
                    }
                }
            }
        });
        // Makes the text after the count field clickable: pressing it selects the n-groups mode
        // and hovering shows a hand cursor. The colour branch is skipped because this listener is
        // attached to a JLabel.
        nGroupsAfterLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                nGroups.setSelected(true);
            }

            public void mouseEntered(MouseEvent e) {
                Component c = e.getComponent();
                if (c.isEnabled()) {
                    if (!(c instanceof JLabel)) {
                        c.setForeground(Color.BLUE);
                    }
                    c.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }
            }

            public void mouseExited(MouseEvent e) {
                Component c = e.getComponent();
                if (c.isEnabled()) {
                    if (!(c instanceof JLabel)) {
                        c.setForeground(Color.BLACK);
                    }
                    c.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        nPeoplePanel.add(nPeople, null);
        nPeoplePanel.add(nPeopleCount, null);
        nPeoplePanel.add(nPeopleAfterLabel, null);
        nPeopleAfterLabel.setForeground(nPeople.getForeground());
        // Same Enter-as-OK behaviour as nGroupsCount.
        nPeopleCount.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (e.getSource() == nPeopleCount) {
                        actionPerformed(new ActionEvent(Distributor.this,
                                ActionEvent.ACTION_PERFORMED, "OK"));
                        return;
                    }
                }
            }
        });
        // Same clickable-label behaviour as nGroupsAfterLabel, but it selects the n-people mode.
        nPeopleAfterLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                nPeople.setSelected(true);
            }

            public void mouseEntered(MouseEvent e) {
                Component c = e.getComponent();
                if (c.isEnabled()) {
                    if (!(c instanceof JLabel)) {
                        c.setForeground(Color.BLUE);
                    }
                    c.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }
            }

            public void mouseExited(MouseEvent e) {
                Component c = e.getComponent();
                if (c.isEnabled()) {
                    if (!(c instanceof JLabel)) {
                        c.setForeground(Color.BLACK);
                    }
                    c.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        centerPanel.add(optionPanel, BorderLayout.CENTER);
        optionPanel.setBorder(BorderFactory.createCompoundBorder(optionBorder,
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        // Row 0 holds the moderators checkbox across both columns. Row 1 puts the room name label
        // on the left and the name field filling the rest.
        optionPanel.add(inclModerators, new GridBagConstraint(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraint.WEST, GridBagConstraint.NONE, new Insets(0, 0, 0, 0), 0, 0));
        optionPanel.add(roomNameLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraint.WEST, GridBagConstraint.NONE, new Insets(6, 0, 0, 0), 0, 0));
        optionPanel.add(roomName, new GridBagConstraint(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));

        grp.add(last);
        grp.add(nGroups);
        grp.add(nPeople);
        // Hiding instead of disposing lets the same instance be shown again, with show refreshing
        // its labels.
        setDefaultCloseOperation(EasyDialog.HIDE_ON_CLOSE);
        setContent(centerPanel);
        addActionButton(okButton, true);
        addCancelButton(cancelButton);
    }

    /**
     * Rebuilds the participant, room and moderator wording from LabelProps on every show, so the
     * texts follow the current client list rather than the defaults set in jbInit.
     */
    public void show() {
        String parts = LabelProps.get(clients, "Label.Participants");
        String room = LabelProps.get(clients, "Label.group");
        String mods = LabelProps.get(clients, "Label.moderators");
        distBorder.setTitle(i18n.getString("Distributor.distTitle", parts));
        last.setText(i18n.getString("Distributor.last", room));
        inclModerators.setText(i18n.getString("Distributor.includeModerators", mods));
        super.show();
    }

    /**
     * The room name is used only by the n-groups and n-people modes, so it is disabled while the
     * redistribute option is selected.
     */
    public void itemStateChanged(ItemEvent e) {
        boolean opts = !last.isSelected();
        roomName.setEnabled(opts);
        roomNameLabel.setEnabled(opts);
    }

    /**
     * Handles OK, Cancel and Enter from the count fields. The checks run in order: cancel,
     * redistribute mode, chair ownership, blank name, then count. Each failed check returns with
     * the dialog still open, and the dialog hides only when a distribution returns true.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            hide();
            return;
        }
        // Redistribute mode needs no room name or count, and it runs before the chair check below.
        if (last.isSelected()) {
            breakout.redist(inclModerators.isSelected());
            hide();
            return;
        }
        int count = -1;
        clients.getClientGroup((short) 0);
        Chair chair = ChairProtocol.getChair(clients);
        String nm = roomName.getText().trim();
        // Only the client holding the chair may create rooms; anyone else gets no message and the
        // dialog stays open.
        if(!chair.isMe()){
            return;
        }
        if (nm.equals("")) {
            ModalDialog.showMessageDialogAsync(-1, this,
                    i18n.getString("Distributor.blankNameMsg"),
                    i18n.getString("Distributor.blankNameTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (nGroups.isSelected()) {
            try {
                // A non-numeric entry becomes -1, so it fails the same minimum-of-2 check as 0 or
                // 1.
                count = Integer.parseInt(nGroupsCount.getText().trim());
            } catch (NumberFormatException nfx) {
                count = -1;
            }
            if (count < 2) {
                ModalDialog.showMessageDialogAsync(-1, this,
                        i18n.getString("Distributor.badGroupCountMsg"),
                        i18n.getString("Distributor.badGroupCountTitle"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (distNGroups(count, nm, inclModerators.isSelected())) {
                hide();
            }
        } else if (nPeople.isSelected()) {
            try {
                count = Integer.parseInt(nPeopleCount.getText().trim());
            } catch (NumberFormatException nfx) {
                count = -1;
            }
            if (count < 2) {
                ModalDialog.showMessageDialogAsync(-1, this,
                        i18n.getString("Distributor.badGroupSizeMsg"),
                        i18n.getString("Distributor.badGroupSizeTitle"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (distNPeople(count, nm, inclModerators.isSelected())) {
                hide();
            }
        }
    }

    /**
     * Plans a distribution into n rooms named nm plus a padded index; for example, n=12 and nm
     * "Room" give "Room  1" through "Room 12". Rooms that already exist keep their members. Their
     * count, which leaves out chair members unless mod is set, seeds the dealing, so those rooms
     * receive fewer newcomers. Returns the result of execute.
     */
    private boolean distNGroups(int n, String nm, boolean mod) {
        HashMap map = new HashMap();
        ClientGroup main = clients.getClientGroup((short) 0);
        Chair chair = ChairProtocol.getChair(clients);
        DistInfo[] list = new DistInfo[n];
        int idx = 0;
        int count = getCount(main, mod ? null : chair);
        // Digit count of n, the width that every room index is padded to.
        int len = String.valueOf(n).length();
        Random rnd = new Random();
        if (main == null) {
            return true;
        }
        for (int i = 0; i < n; i++) {
            String grpName = new StringBuffer().append(nm).append(" ").append(pad(i + 1, len)).toString();
            ClientGroup grp = clients.getClientGroup(grpName);
            // A null grp means no room of that name exists yet; its DistInfo then starts at zero
            // and execute will create the room.
            list[i] = new DistInfo(grp, mod ? null : chair);
            count += list[i].count;
            map.put(grpName, list[i]);
        }
        // Shuffle the clients by keying them on random numbers
        TreeMap reorder = new TreeMap();
        for (Iterator i = main.visibleIterator(); i.hasNext();) {
            ClientInfo ci = (ClientInfo) i.next();

            // Chair members stay where they are unless moderators are included.
            if (!mod && chair.contains(ci.getAddress())) {
                continue;
            }
            Integer key = new Integer(rnd.nextInt());
            reorder.put(key, ci);
        }
        // Deal clients round-robin, skipping groups already filled beyond the current row
        int row = 0;
        for (Iterator i = reorder.values().iterator(); i.hasNext();) {
            ClientInfo ci = (ClientInfo) i.next();

            // A room whose count already exceeds the current row is skipped until the other rooms
            // catch up. Example: three rooms with counts 2,0,0 and clients A to D. A goes to room
            // 2 and B to room 3, and row becomes 1. Room 1 is skipped again, so C goes to room 2
            // and D to room 3, ending at 2,2,2. Each wrap raises row, so the loop always finds a
            // room.
            while (list[idx].count > row) {
                if (++idx == n) {
                    idx = 0;
                    row++;
                }
            }

            list[idx].who.add(ci);
            list[idx].count++;
            if (++idx == n) {
                idx = 0;
                row++;
            }
        }
        return execute(map);
    }

    // Left-pads the number with spaces to the given width
    private String pad(int num, int len) {
        String disp = Integer.toString(num);
        // Requires len of at most six and num of at most len digits, or the substring range is
        // invalid. For example, num 7 with len 2 gives " 7".
        return new StringBuffer().append(WHITESPACE.substring(0, len - disp.length())).append(disp).toString();
    }

    /**
     * Turns a room size n into a room count, then delegates to distNGroups. It walks rooms "nm 1",
     * "nm 2" and so on, with unpadded numbers, and subtracts each room's free places from the
     * eligible members of group 0 until none remain. Example: 10 members, n=4, and an existing
     * room 1 with 3 members give 10-1=9, then 5, 1, -3, so 4 rooms.
     */
    private boolean distNPeople(int n, String nm, boolean mod) {
        ClientGroup main = clients.getClientGroup((short) 0);
        Chair chair = ChairProtocol.getChair(clients);
        int nRooms = 0;
        int count = getCount(main, mod ? null : chair);
        while (count > 0) {
            nRooms++;
            String grpName = new StringBuffer().append(nm).append(" ").append(nRooms).toString();
            ClientGroup grp = clients.getClientGroup(grpName);
            if (grp == null) {
                count -= n;
            } else {
                int sz = getCount(grp, mod ? null : chair);
                // A full or overfull existing room takes no newcomers, so count is unchanged and
                // the loop moves to the next name.
                if (sz < n) {
                    count -= (n - sz);
                }
            }
        }
        // With no eligible members the loop never runs, and returning true just closes the dialog.
        if (nRooms > 0) {
            return distNGroups(nRooms, nm, mod);
        } else {
            return true;
        }
    }

    /**
     * A null chair counts every visible member; otherwise members whose address is in the chair
     * are left out. Callers pass null when moderators are included.
     */
    private int getCount(ClientGroup grp, Chair chair) {
        if (chair == null) {
            return grp.getVisibleSize();
        }
        int count = 0;

        for (Iterator i = grp.visibleIterator(); i.hasNext();) {
            ClientInfo ci = (ClientInfo) i.next();

            if (!chair.contains(ci.getAddress())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Applies the plan: a new room is created with its assigned clients, and an existing room gets
     * them through join. Rooms that received nobody are still passed on with an empty array.
     * HashMap iteration means rooms are handled in no fixed order, and the method always returns
     * true.
     */
    private boolean execute(HashMap map) {
        // The empty typed array makes toArray return ClientInfo[] rather than Object[].
        ClientInfo[] template = new ClientInfo[0];

        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            String nm = (String) i.next();
            DistInfo info = (DistInfo) map.get(nm);

            ClientInfo[] who = (ClientInfo[]) info.who.toArray(template);

            if (info.grp == null) {
                breakout.create(nm, who, false);
                continue;
            }
            breakout.join(info.grp, who);
        }
        return true;
    }

    /**
     * Per-room plan: the existing group, or null for a new room; its eligible size, which grows as
     * clients are dealt in; and the clients to add. As an inner class it can call getCount.
     */
    class DistInfo {

        public int count = 0;
        public ClientGroup grp = null;
        public ArrayList who = new ArrayList();

        public DistInfo(ClientGroup grp, Chair chair) {
            if (grp != null) {
                this.grp = grp;
                count = getCount(grp, chair);
            }
        }
    }
}
