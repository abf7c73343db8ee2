package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.participant.ParticipantProtocol;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer for the participant information list.
 */
public class ParticipantInfoTextRenderer implements TableCellRenderer
{
	private I18n i18n = new I18n(this);

	private TableCellRenderer parent; // Standard table cell renderer

	private String
		chairDesc = null,
		myDesc = null,
		audioSetupDesc = null,
		awayDesc = null,
		bridgeDesc = null,
		profileDesc = null;
	private Font
		chairFont,
		awayFont,
		chairAwayFont;
	private Color
		myColor = Color.blue,
		awayColor = Color.gray;
	private ImageIcon
		groupIcon = null,
		memberIcon = null,
		lastMemberIcon = null;
	private ProfileDataAPI profile = null;
	private Color
		normalFG,
		selectFG;
	private Color
		normalME,
		selectME;
	private Color
		normalAway,
		selectAway;

	/** Construct the cell renderer. */
	public ParticipantInfoTextRenderer()
	{
		parent = new DefaultTableCellRenderer();

		myDesc = i18n.getString("ParticipantInfoTextRenderer.me");
		audioSetupDesc = i18n.getString("ParticipantInfoTextRenderer.audioSetup");
		awayDesc = i18n.getString("ParticipantInfoTextRenderer.away");
		bridgeDesc = i18n.getString("ParticipantInfoTextRenderer.bridge");
		profileDesc = i18n.getString("ParticipantInfoTextRenderer.profile");

		groupIcon = i18n.getIcon("ParticipantInfoTextRenderer.group");
		memberIcon = i18n.getIcon("ParticipantInfoTextRenderer.member");
		lastMemberIcon = i18n.getIcon("ParticipantInfoTextRenderer.lastMember");

		// Compute appropriate fonts for chairs and absences
		Font f = UIManager.getFont("Table.font");
		// The bold, italic and bold-italic variants keep the table font's family and size.
		chairFont = new Font(f.getName(), Font.BOLD, f.getSize());
		awayFont = new Font(f.getName(), Font.ITALIC, f.getSize());
		chairAwayFont = new Font(f.getName(), Font.BOLD | Font.ITALIC, f.getSize());

		// The derived colors are computed only here and in updateColors. setMyColor and
		// setAwayColor do not refresh them, so updateColors must be called afterwards.
		updateColors();
	}


	/**
	 * Set the descriptive string appended to the name of the chair.  This
	 * should be a short text phrase, like "moderator," which will appear in
	 * parenthesis after the chair's name. A null
	 * will disable tagging names with this string.
	 */
	public void setModeratorDescription(String s)
	{
		// A null description leaves the chair tag out of annotated names.
		chairDesc = s;
	}


	/**
	 * Get the descriptive string appended to the name of the chair.
	 */
	public String getModeratorDescription()
	{
		return chairDesc;
	}


	/**
	 * Set the font used to paint names of moderators.
	 */
	public void setModeratorFont(Font f)
	{
		chairFont = f;
	}


	/**
	 * Get the font used to paint names of moderators.
	 */
	public Font getModeratorFont()
	{
		return chairFont;
	}


	/**
	 * Set the descriptive string appended to the client's own name.  This
	 * should be a short text phrase, like "me," which will appear in
	 * parenthesis after the client's name.  A null string will disable tagging
	 * of the client with this string.
	 */
	public void setMyDescription(String s)
	{
		myDesc = s;
	}


	/**
	 * Get the descriptive string appended to the client's own name.
	 */
	public String getMyDescription()
	{
		return myDesc;
	}


	/**
	 * Set the color used to paint the local client's name.
	 */
	public void setMyColor(Color clr)
	{
		myColor = clr;
	}


	/**
	 * Get the color used to paint the local client's name.
	 */
	public Color getMyColor()
	{
		return myColor;
	}


	/**
	 * Set the font used to paint names of absent participants.
	 */
	public void setAwayFont(Font f)
	{
		awayFont = f;
	}


	/**
	 * Get the font used to paint names of absent participants.
	 */
	public Font getAwayFont()
	{
		return awayFont;
	}


	/**
	 * Set the description suffix appended to names of absent participants.
	 */
	public void setAwayDescription(String description)
	{
		awayDesc = description;
	}


	/**
	 * Get the description suffix appended to names of absent participants.
	 */
	public String getAwayDescription()
	{
		return awayDesc;
	}


	/**
	 * Set the color used to identify absent clients.
	 */
	public void setAwayColor(Color color)
	{
		awayColor = color;
	}


	/**
	 * Get the color used to identify absent clients.
	 */
	public Color getAwayColor()
	{
		return awayColor;
	}


	/**
	 * Update colors for the renderer when the system colors change or the away
	 * color is changed.
	 */
	public void updateColors()
	{
		Color normalBG = UIManager.getColor("Table.background");
		Color selectBG = UIManager.getColor("Table.selectionBackground");

		normalFG = UIManager.getColor("Table.foreground");
		selectFG = UIManager.getColor("Table.selectionForeground");

		normalME = deriveColor(myColor, normalBG);
		selectME = deriveColor(myColor, selectBG);

		normalAway = deriveColor(awayColor, normalBG);
		selectAway = deriveColor(awayColor, selectBG);
	}


	/**
	 * Derive a color for meeting minimum contrast constraints.
	 */
	private Color deriveColor(Color fg, Color bg)
	{
		// Brightness runs from 0 to 255000, so the 125000 threshold below is just under half the
		// range.
		int fgB = brightness(fg);
		int bgB = brightness(bg);

		int r = fg.getRed();
		int g = fg.getGreen();
		int b = fg.getBlue();

		int deltaB = Math.abs(fgB - bgB);
		int deltaC = colorContrast(fg, bg);

		// If the brightness difference and color contrast together fall short
		// of the thresholds, first try inverting the foreground color before
		// stepping its brightness.
		if( (deltaB > 150000 && deltaC < 250) ||
			(deltaB > 125000 && deltaC < 350) ||
			(deltaB <= 125000 && deltaC < 500) )
		{
			// At most one inversion is applied. For example, black on white has deltaB 255000 and
			// deltaC 765, so it is left as is.
			r = 255 - r;
			g = 255 - g;
			b = 255 - b;
			fgB = brightness(r, g, b);
			deltaB = Math.abs(fgB - bgB);
		}

		// Steps all channels by 10 away from the background's brightness until the gap reaches
		// 125000. Against a dark background the loop ends at white at the latest; against a light
		// one, at black. For example, gray 128,128,128 has brightness 128000, so the step is -10.
		while(deltaB < 125000)
		{
			int d;
			if(bgB < 127500)
			{
				d = 10;
			}
			else
			{
				d = -10;
			}

			r = Math.min(255, Math.max(0, r + d));
			g = Math.min(255, Math.max(0, g + d));
			b = Math.min(255, Math.max(0, b + d));

			fgB = brightness(r, g, b);

			deltaB = Math.abs(fgB - bgB);
		}

		return new Color(r, g, b);
	}


	/**
	 * Set the interface used to locate profile information about a client.
	 */
	public void setProfileDataAPI(com.dormelio.groupware.imps.ProfileDataAPI api)
	{
		profile = api;
	}


	/**
	 * Get the interface used to locate profile information about a client.
	 */
	public com.dormelio.groupware.imps.ProfileDataAPI getProfileDataAPI()
	{
		return profile;
	}


	/**
	 * Compute brightness of a color.
	 */
	private int brightness(Color c)
	{
		return brightness(c.getRed(), c.getGreen(), c.getBlue());
	}


	/**
	 * Compute brightness of a color.
	 */
	private int brightness(int r, int g, int b)
	{
		// The weights sum to 1000, so the result ranges from 0 to 255000. For example, pure red
		// gives 76245 and white gives 255000.
		return 299 * r + 587 * g + 114 * b;
	}


	/**
	 * Compute approximate color contrast.
	 */
	private int colorContrast(Color fg, Color bg)
	{
		int[] fgComps = { fg.getRed(), fg.getGreen(), fg.getBlue() };
		int[] bgComps = { bg.getRed(), bg.getGreen(), bg.getBlue() };
		int diff = 0;

		for(int i = 0; i < 3; i++)
		{
			// Sum of per-channel absolute differences, from 0 to 765. For example, black against
			// white gives 765.
			diff += (Math.max(fgComps[i], bgComps[i]) - Math.min(fgComps[i], bgComps[i]));
		}

		return diff;
	}


	/**
	 * Get the name with any appropriate annotations.
	 */
	String getAnnotatedName(String name, ClientInfo clientInfo)
	{
		String qualifiers = null;
		ClientList clients = clientInfo.getClientList();
		Chair chair = ChairProtocol.getChair(clients);
		boolean isChair = false;
		boolean isAway = false;
		boolean isSettingUpAudio = false;
		boolean me = false;
		boolean isBridge = false;

		// The chair returned by getChair is used without a null check.
		isChair = chair.contains(clientInfo.getAddress());
		isAway = clientInfo.getProperty(ParticipantProtocol.AWAY_PROPERTY, false);
		isSettingUpAudio = clientInfo.getProperty(ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY, false);
		me = clientInfo.isMe();

		// With no telephony service found, the bridge tag is never added.
		TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(com.dormelio.groupware.imps.TelephonyAPI.class);

		if(telephony != null)
		{
			isBridge = telephony.isBridge(clientInfo.getAddress());
		}

		// Append some informational text
		if(isAway && awayDesc != null)
		{
			qualifiers = awayDesc;
		}
		else if(isSettingUpAudio)
		{
			qualifiers = audioSetupDesc;
		}

		if(isChair && chairDesc != null)
		{
			if(qualifiers != null)
			{
				qualifiers = qualifiers + ", " + chairDesc;
			}
			else
			{
				qualifiers = chairDesc;
			}
		}

		if(me && myDesc != null)
		{
			if(qualifiers != null)
			{
				qualifiers = qualifiers + ", " + myDesc;
			}
			else
			{
				qualifiers = myDesc;
			}
		}

		if(isBridge && bridgeDesc != null)
		{
			if(qualifiers != null)
			{
				qualifiers = qualifiers + ", " + bridgeDesc;
			}
			else
			{
				qualifiers = bridgeDesc;
			}
		}

		// Append the string
		if(qualifiers != null)
		{
			// For example, with descriptions away, moderator and me, the result is "name (away,
			// moderator, me)".
			name = name + " (" + qualifiers + ")";
		}

		return name;
	}


	/**
	 * Return an appropriately configured text component to render the client
	 * indicated by row.
	 */
	public Component getTableCellRendererComponent(
		JTable tbl,
			Object value,
			boolean sel,
			boolean focus,
			int row,
			int col)
	{
		ParticipantTableModel model = (ParticipantTableModel)tbl.getModel();
		Object obj = model.getClientOrGroup(row);
		// Rows that are neither a client nor a group keep this nonzero value and a null icon.
		short groupID = -32767;
		boolean isChair = false;
		boolean isAway = false;
		boolean isSettingUpAudio = false;
		boolean me = false;
		boolean isBridge = false;
		String name = (String)value;
		ImageIcon icon = null;

		if(obj instanceof ClientInfo)
		{
			ClientInfo ci = (ClientInfo)obj;

			Chair chair = ChairProtocol.getChair(ci.getClientList());

			isChair = chair.contains(ci.getAddress());
			isAway = ci.getProperty(ParticipantProtocol.AWAY_PROPERTY, false);
			isSettingUpAudio = ci.getProperty(ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY, false);
			me = ci.isMe();
			groupID = ci.getGroupID();

			// Only the last column carries the annotations.
			if(col == (tbl.getColumnCount() - 1))
			{
				name = getAnnotatedName(name, ci);
			}

			// The last-member icon is used when getClient finds no client on the next row.
			if(model.getClient(row + 1) == null)
			{
				icon = lastMemberIcon;
			}
			else
			{
				icon = memberIcon;
			}
		}
		else if(obj instanceof ClientGroup)
		{
			ClientGroup cg = (ClientGroup)obj;
			groupID = cg.getGroupID();

			icon = groupIcon;
		}

		// The parent renderer hands back one shared JLabel, so the icon is set on every call
		// below. The parent does not reset it.
		JLabel c = (JLabel)parent.getTableCellRendererComponent(tbl, name, sel, focus, row, col);

		// The away or audio-setup color takes precedence over the local client's color.
		if(isAway || isSettingUpAudio)
		{
			if(sel)
			{
				c.setForeground(selectAway);
			}
			else
			{
				c.setForeground(normalAway);
			}
		}
		else if(me)
		{
			if(sel)
			{
				c.setForeground(selectME);
			}
			else
			{
				c.setForeground(normalME);
			}
		}
		else if(sel)
		{
			c.setForeground(selectFG);
		}
		else
		{
			c.setForeground(normalFG);
		}

		// Rows that are neither chair nor away keep the font the parent renderer set.
		if(isChair)
		{
			if(isAway || isSettingUpAudio)
			{
				c.setFont(chairAwayFont);
			}
			else
			{
				c.setFont(chairFont);
			}
		}
		else if(isAway || isSettingUpAudio)
		{
			c.setFont(awayFont);
		}

		// Rows with group ID 0 are drawn without an icon.
		if(groupID != 0)
		{
			c.setIcon(icon);
		}
		else
		{
			c.setIcon(null);
		}

		return c;
	}

}
