package com.dormelio.groupware.whiteboard.acl;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenResolver;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;

/**
 * General access control entry.  The entry consists of a participant,
 * a group specifier and a role.
 *
 */
public class ACLEntry extends ObjectUID implements Comparable
{
	/** Participant - a client name or "*" for all clients. */
	String participant;

	/**
	 * Client, either resolved at creation time from participant or
	 * set directly, whichever is last.
	 */
	Short clientId = null;

	/** Group name. Can be "-DEFAULT-", which means the default group,
	 * "*" which means any group, or the full name of an arbitrary group.
	 */
	String group;

	/**
	 * Group Id, either resolved at creation time from group or
	 * set directly, whichever is last.
	 */
	Short groupId = null;

	/**
	 * Role, "*" for all roles, or any valid role from the role constants.
	 */
	String role;

	/**
	 * Role protocol constant for expressing this role.
	 */
	Short roleId = null;

	/** Entry describing this ACL entry, a convenience string that starts off
	 * with a null value, then is loaded with a simple entry string when
	 * getEntry is called.
	 */
	String entryString = null;

	/**
	 * Ordering of the entry in relation to its competitors for validation.
	 * Each bit represents whether the participant, group or role is specific;
	 * a higher value means a more specific entry.
	 */
	int order = 0;

	/** Participant name constants. */
	static final String[] PARTICIPANT_NAMES = {"*", "-self-"};

	/** All clients participant ID. */
	public final static Short ALL_CLIENTS =
									new Short((short) -2);

	/**
	 * This client participant ID. This will be matched against the
	 * local client at validation time.
	 */
	public final static Short SELF_CLIENT =
									ClientIdentification.CLIENT_LOCAL;

	/** Group string constants for user access control. */
	static final String[] GROUP_NAMES =
					{"*", "-DEFAULT-", "-CURRENT-", "-NOT CURRENT-"};

	/** Short value for all groups on screen, distinct from any group Id. */
	public static final short ALL_GROUPS_SHORT = -2;

	/**
	 * The group sentinels ALL_GROUPS (-2), CURRENT_GROUP (-3) and NOT_CURRENT_GROUP (-4) are
	 * negative, while the default group is 0. The boxed constants are compared with equals
	 * throughout this class.
	 */
	public static final Short ALL_GROUPS = new Short(ALL_GROUPS_SHORT);

	/** Index of all groups constant. */
	private static final short ALL_GROUPS_INDEX = 0;

	/**
	 * Default group value, also used when a client has no group.
	 */
	public static final short NULL_GROUP_SHORT = 0;

	/**
	 * Default group value, also used when a client has no group.
	 */
	public static final Short NULL_GROUP = new Short(NULL_GROUP_SHORT);

	/** Index of default group constant. */
	private static final short NULL_GROUP_INDEX = 1;

	/** Short value for the group currently on screen. */
	public final static short CURRENT_GROUP_SHORT = -3;

	public final static Short CURRENT_GROUP = new Short(CURRENT_GROUP_SHORT);

	/** Index of current group constant. */
	private static final short CURRENT_GROUP_INDEX = 2;

	/** Short value for any group not currently on screen. */
	public final static short NOT_CURRENT_GROUP_SHORT = -4;

	public final static Short NOT_CURRENT_GROUP =
			new Short(NOT_CURRENT_GROUP_SHORT);

	/** Index of not current group constant. */
	private static final short NOT_CURRENT_GROUP_INDEX = 3;

	/** Role names; index is the role constant plus one.  */
	static final String[] ROLE_NAMES = {	"*", "chair",
		"server",
		"recorder",
		/* Creator of the screen's group			*/
		"group creator",
		"chair of record",
		/* Not in conference						*/
		"off line",
		/* In conference							*/
		"on line",
		"accessible",
		"notAccessible"};

	/** Short value for all roles of a group. */
	public final static short ALL_ROLES_SHORT = -2;

	/**
	 * ALL_ROLES is -2, so it does not follow the "index is role plus one" rule of ROLE_NAMES. The
	 * "*" name at index 0 is matched explicitly in both setRole methods.
	 */
	public final static Short ALL_ROLES = new Short(ALL_ROLES_SHORT);

	/** Index of all roles role constant. */
	private static final short ALL_ROLES_INDEX = 0;

	/** Short value for the null role.  */
	public final static short NULL_ROLE_SHORT = -1;

	/**
	 * NULL_ROLE (-1) has no name of its own. setRole(Short) gives any negative role other than
	 * ALL_ROLES an empty name and no ROLE_SPECIFIC bit.
	 */
	public final static Short NULL_ROLE = new Short(NULL_ROLE_SHORT);

	/** Short value for the chair role.  */
	public final static short CHAIR_ROLE_SHORT = 0;

	/**
	 * Role values map to ROLE_NAMES at value plus one. For example, CHAIR_ROLE 0 is "chair" at
	 * index 1, and NOT_ACCESSIBLE 8 is "notAccessible" at index 9.
	 */
	public final static Short CHAIR_ROLE = new Short(CHAIR_ROLE_SHORT);

	/** Index of chair role constant. */
	private static final short CHAIR_ROLE_INDEX = 1;

	/** Short value for the server role. */
	public final static short SERVER_ROLE_SHORT = 1;

	public final static Short SERVER_ROLE = new Short(SERVER_ROLE_SHORT);

	/** Index of server role constant. */
	private static final short SERVER_ROLE_INDEX = 2;

	/** Short value for the recorder role. */
	public final static short RECORDER_ROLE_SHORT = 2;

	public final static Short RECORDER_ROLE = new Short(RECORDER_ROLE_SHORT);

	/** Index of recorder role constant. */
	private static final short RECORDER_ROLE_INDEX = 3;

	/** Short value for the group creator role. */
	public final static short GROUP_CREATOR_ROLE_SHORT = 3;

	public final static Short GROUP_CREATOR_ROLE =
						new Short(GROUP_CREATOR_ROLE_SHORT);

	/** Index of group creator role constant. */
	private static final short GROUP_ROLE_INDEX = 4;

	/** Short value for the chair of record role. */
	public final static short CHAIR_OF_RECORD_ROLE_SHORT = 4;

	public final static Short CHAIR_OF_RECORD_ROLE =
						new Short(CHAIR_OF_RECORD_ROLE_SHORT);

	/** Index of chair of record role constant. */
	private static final short CHAIR_OF_RECORD_ROLE_INDEX = 5;

	/** Short value for off line role. */
	public final static short OFFLINE_ROLE_SHORT = 5;

	public final static Short OFFLINE_ROLE = new Short(OFFLINE_ROLE_SHORT);

	/** Index of off line role constant. */
	private static final short OFFLINE_ROLE_INDEX = 6;

	/** Short value for on line role. */
	public final static short ONLINE_ROLE_SHORT = 6;

	public final static Short ONLINE_ROLE = new Short(ONLINE_ROLE_SHORT);

	/** Index of online role constant. */
	private static final short ONLINE_ROLE_INDEX = 7;

	/** Short value for accessible role. */
	public final static short ACCESSIBLE_ROLE_SHORT = 7;

	public final static Short ACCESSIBLE = new Short(ACCESSIBLE_ROLE_SHORT);

	/** Index of accessible role constant. */
	private static final short ACCESSIBLE_INDEX = 8;

	/** Short value for not accessible role. */
	public final static short NOT_ACCESSIBLE_ROLE_SHORT = 8;

	public final static Short NOT_ACCESSIBLE =
							new Short(NOT_ACCESSIBLE_ROLE_SHORT);

	/** Index of not accessible role constant. */
	private static final short NOT_ACCESSIBLE_INDEX = 9;

	/**
	 * Flag value for participant-specific ACLTerms
	 */
	private static final int PARTICIPANT_SPECIFIC = 4;

	/**
	 * Flag value for group-specific ACLTerms
	 */
	private static final int GROUP_SPECIFIC = 2;

	/**
	 * Flag value for role-specific ACLTerms
	 */
	private static final int ROLE_SPECIFIC = 1;

	/** Character to separate the elements of an ACL entry. */
	private static final char SEPARATOR = '.';

	/** Local record of WhiteboardContext. */
	private WhiteboardContext context = null;

	/*******************************************************************
	 * Constructor.
	 *
	 *******************************************************************/
	public ACLEntry(WhiteboardContext context)
	{
		super();
		this.context = context;
	}



	/*******************************************************************
	 * Constructor.
	 *
	 * @param access the entry.
	 * @throws RuntimeException if the entry is invalid.
	 *******************************************************************/
	public ACLEntry(WhiteboardContext context, String access)
	{
		this(context);

		// Parse the entry by finding the positions of the separator characters.
		// A valid entry has the form:
		//	<participant>.<groupName>.<role>
		//
		// The participant can be an asterisk, in which case it applies to
		// all clients. The group can be an asterisk for all groups; the
		// names in GROUP_NAMES are special groups, other groups are looked
		// up by name. The role can be an asterisk for all roles, or one of
		// the names in ROLE_NAMES.
		//
		int endPart = access.indexOf(SEPARATOR);
		// With a single separator (endPart equals endGroup), or nothing between the two, the group
		// is set to null. setGroup(String) then leaves groupId null and the GROUP_SPECIFIC bit
		// clear.
		int endGroup = access.lastIndexOf(SEPARATOR);

		// Do a minimal validation on the ACL entry.
		if (endPart < 0 || endGroup < 0)
			throw new RuntimeException("Invalid ACL term: " + access);

		// Extract the participant.
		setParticipant(access.substring(0, endPart));

		// Extract the group name, if it is present.
		if (endPart >= (endGroup - 1))
			setGroup(null);
		else
			setGroup(access.substring(endPart + 1, endGroup));

		// Extract the role.
		setRole(access.substring(endGroup + 1));
	}



	/*******************************************************************
	 * Constructor.
	 *
	 * @param client the client that this entry applies to.
	 * @param group the group of the client.
	 * @param groupName String identifer of the group of the client
	 * @param role the role which the client must possess.
	 *******************************************************************/
	public ACLEntry(WhiteboardContext context,
													Short client,
													Short group,
													String groupName,
													Short role)
	{
		this(context);
		// Each setter clears and then sets only its own bit in order, so these calls do not
		// disturb each other's bits. Each also rewrites the matching name from its id.
		setClient(client);
		setGroup(group, groupName);
		setRole(role);
	}



	/*******************************************************************
	 * Set the valuation participant for this entry.
	 *
	 * @param participant ID, a name transmitted by a client
	 *******************************************************************/
	public void setParticipant(String participant)
	{
		this.participant = participant;

		// Translate participant string to a valid client ID.
		Short clientResult = null;
		if (participant != null)
		{
			// Only "*" is treated as a constant here. Any other text, "-self-" included, is looked
			// up as a client name. A name with no matching client yields a null clientId while the
			// given name is kept.
			if (participant.equals(PARTICIPANT_NAMES[0]))
				clientResult = ALL_CLIENTS;
			else if (context != null && context.getClientList() != null)
			{
				ClientInfo clientInfo =
								context.getClientList().get(participant);
				if (clientInfo != null)
				{
					clientResult = context.getIDProcessor().getClientId(
															new Short(clientInfo.getAddress()));
				}
			}
		}
		setClient(clientResult);
	}		/* setParticipant */

	/**
	* Set the clientId for this entry. Changes component client ID, as well as
	* description, and control flags.
	 *
	* @param client Client ID
	*/
	public void setClient(Short client)
	{
		clientId = client;

		// Clearing the bit first means a null id, ALL_CLIENTS, the recorder id or a missing client
		// list leaves the entry not participant-specific.
		order &= ~PARTICIPANT_SPECIFIC;

		if (client != null)
		{
			if (client.equals(ALL_CLIENTS))
				participant = PARTICIPANT_NAMES[0];
			else if (client.equals(ClientIdentification.RECORDER_ID))
				participant = ClientIdentification.RECORDER_NAME;
			else if (context != null && context.getClientList() != null)
			{
				ClientInfo clientOfAddress = null;
				Short clientAddress = context.getIDProcessor().getClientAddress(client);

				// Get the client specified by the ID. If the ID is the local client
				// and has no address, use the local address.
				try
				{
					// A local client id with no mapped address falls back to this client's own
					// address. Exceptions from the lookup are swallowed and leave clientOfAddress
					// null.
					if (clientAddress == null &&
									client.equals(ClientIdentification.CLIENT_LOCAL))
					{
						clientAddress = new Short(context.getClientList().getMyAddress());
						clientOfAddress =
										context.getClientList().get(clientAddress.shortValue());
					}
					else
						clientOfAddress =
										context.getClientList().get(clientAddress.shortValue());
				}
				catch (Exception ex)
				{
				}

				// Extract the client name.
				if (clientOfAddress == null)
					participant = (clientAddress != null && clientAddress.shortValue() == 1) ?
									ClientIdentification.RECORDER_NAME : "- unknown -";
				else
					participant = clientOfAddress.getName();
				// The bit is set even when the name could not be resolved and "- unknown -" is
				// used.
				order |= PARTICIPANT_SPECIFIC;
			}
		}

		// Reset entry string so it will be recalculated.
		entryString = null;
	}



	/*******************************************************************
	 * Set the valuation group ID for this entry.
	 *
	 * @param group String identifer of the group
	 *******************************************************************/
	public void setGroup(String group)
	{
		this.group = group;

		// Translate group string to a valid group ID.
		Short groupResult = null;
		if (group != null)
		{
			// Only "*" is matched as a constant. Every other name, including the other GROUP_NAMES
			// entries, is looked up as a client group.
			if (group.equals(GROUP_NAMES[0]))
				groupResult = ALL_GROUPS;
			else if (context != null && context.getClientList() != null)
			{
				try
				{
					ClientGroup groupInfo =
								context.getClientList().getClientGroup(group);
					if (groupInfo != null)
						groupResult = new Short(groupInfo.getGroupID());
				}
				catch (Exception ex)
				{
					Debug.exception(this, "setGroup", ex, true);
				}
			}
		}
		// When no group id is found, the name is kept, but groupId and the GROUP_SPECIFIC bit keep
		// their previous values.
		if(groupResult != null)
			setGroup(groupResult, group);
	}		/* setGroup */

	/*******************************************************************
	 * Set the group for this entry. Changes component group, as well as
	 * description and flags.
	 *
	 * @param groups Short identifying the group
	 *******************************************************************/
	public void setGroup(Short groups, String groupName)
	{
		groupId = groups;

		order &= ~GROUP_SPECIFIC;

		// ALL_GROUPS is the only id that leaves the entry not group-specific. CURRENT, NOT_CURRENT
		// and the default group 0 all count as specific.
		if (groupId != null)
		{
			// Special case for all groups constant.
			if (groupId.equals(ALL_GROUPS))
				group = GROUP_NAMES[0];
			else
			{
				group = translateToName(groupId, groupName);
				order |= GROUP_SPECIFIC;
			}

		}
		else
		{
			// A null id is logged with a stack dump but still stored, leaving the entry not
			// group-specific and the group name unchanged.
			Debug.error(this, "setGroup", "Supplied groupId is null");
			Thread.dumpStack();
		}

		// Reset entry string so it will be recalculated.
		entryString = null;
	}		/* setGroup */

	/**
	 * Translate Short to a groupName
	 */
	private String translateToName(Short group, String name)
	{
		String result = "";

		// The sentinel ids get their GROUP_NAMES text. Any other id takes the supplied name, so a
		// null name gives a null group.
		if (group != null)
			switch (group.shortValue())
			{
				case NOT_CURRENT_GROUP_SHORT:
					result = GROUP_NAMES[NOT_CURRENT_GROUP_INDEX];
					break;
				case CURRENT_GROUP_SHORT:
					result = GROUP_NAMES[CURRENT_GROUP_INDEX];
					break;
					// This should never occur because this case is intercepted earlier
				case ALL_GROUPS_SHORT:
					result = GROUP_NAMES[ALL_GROUPS_INDEX];
					break;
				case NULL_GROUP_SHORT:
					result = GROUP_NAMES[NULL_GROUP_INDEX];
					break;
				default:
					result = name;
			}
		return result;
	}



	/*******************************************************************
	 * Set the role used for this entry.
	 *
	 * @param role the role that the client must hold for the terminal
	 * to be effective.
	 *******************************************************************/
	public void setRole(String role)
	{
		this.role = role;

		Short roleResult = null;
		// Translate role string to a valid role ID.
		if (role != null)
		{
			// The loop maps index i to role i - 1; for example, "recorder" at index 3 gives role
			// 2. "*" is caught first because index 0 would otherwise give -1 rather than
			// ALL_ROLES.
			if (role.equals(ROLE_NAMES[0]))
				roleResult = ALL_ROLES;
			else
				for (short i = 0; i < ROLE_NAMES.length; i++)
				{
					if (role.equals(ROLE_NAMES[i]))
					{
						roleResult = new Short((short) (i - 1));
						setRole(roleResult);
						return;
					}
				}
		}
		setRole(roleResult);
	}		/* setRole */

	/*******************************************************************
	 * Set the role for this entry directly. Changes component role, as
	 * well as description and flags.
	 *
	 * @param role specific role identifier
	 *******************************************************************/
	public void setRole(Short role)
	{
		roleId = role;

		order &= ~ROLE_SPECIFIC;

		// Special case for all roles constant.
		if (role.equals(ALL_ROLES))
			this.role = ROLE_NAMES[0];
		else if (role.shortValue() < 0 ||
										role.shortValue() >= ROLE_NAMES.length)
			this.role = "";
		else
		{
			this.role = ROLE_NAMES[role.shortValue() + 1];
			order |= ROLE_SPECIFIC;
		}

		// Reset entry string so it will be recalculated.
		entryString = null;
	}		/* setRole */


	/***********************************************************************
	* Compare one ACLEntry object to another by their specificity order.
	*
	* @param o object to compare
	***********************************************************************/
	public int compareTo(Object o) throws ClassCastException
											{
		if (o == null || !(o instanceof ACLEntry))
											throw new ClassCastException("Cannot compare ACLEntry to: " + o);
		// Participant specificity (4) outweighs group (2) and role (1) together (3), so a
		// client-specific entry sorts above any "*" participant entry. Entries with equal bits
		// compare as 0 even when their strings differ, so this ordering does not agree with
		// equals.
		return getOrder() - ((ACLEntry) o).getOrder();
											}



	/*******************************************************************
	 * Test for equality.
	 *
	 * @param o another object
	 * @return <b>true</b> if entries are the same.
	 *******************************************************************/
	public boolean equals(Object o)
	{
		if (o instanceof ACLEntry)
		{
			// Equality and hashCode use the entry string, so two entries whose names match are
			// equal even if their ids differ.
			return (getEntry().equals(((ACLEntry) o).getEntry()));
		}
		return false;
	}		/* equals() */



	/*******************************************************************
	 * Make hash code that works on the entry string.
	 *
	 * @return generated hash code
	 *******************************************************************/
	public int hashCode()
	{
		return getEntry().hashCode();
	}		/* hashCode() */



	/** Used for the compare method...@see compareTo(Object).
	 */
	public int getOrder() { return order; }



	/** Used for the compare method...@see compareTo(Object).
	 */
	public boolean isParticipantSpecific()
	{
		return (order & PARTICIPANT_SPECIFIC) != 0;
	}

	public boolean isGroupSpecific() { return (order & GROUP_SPECIFIC) != 0; }

	public boolean isRoleSpecific() { return (order & ROLE_SPECIFIC) != 0; }

	/*********************************************************
	 * Check a specified participant, (i.e. a 16 bit
	 * client ID) against this effective
	 * ACL term.
	 *
	 * @param client A 16-bit client ID
	 * @return <b>true</b> if the client passes this term.
	 *********************************************************/
	boolean validateParticipant(Short client, ACLTerm aclTerm,
													WhiteboardContext context)
											{
		// Special case for all clients constant.
		if (clientId.equals(ALL_CLIENTS))
											return true;

		// If no valid client ID, deny.
		if (client == null)
											return false;

		// Special case for self ID. Compare against local client ID
		if (clientId.equals(SELF_CLIENT) &&
								context.getIDProcessor().isLocalClient(client))
											return true;

		// Compare against single entry client ID.
		return client.equals(clientId);
											}		/* validateParticipant */



	/*********************************************************
	 * Check a specified group, (i.e. a 16 bit client ID) against this effective
	 * ACL term.
	 *
	 * @param client A 16-bit client ID
	 * @return <b>true</b> if the client passes this term.
	 *********************************************************/
	boolean validateGroup(Short client, ACLTerm aclTerm,
																				WhiteboardContext context)
	{
		// An entry with no group named applies to any group; a named group that did not resolve
		// matches none.
		if (groupId == null)
			return group == null;

		// Special case for all groups constant.
		if (groupId.equals(ALL_GROUPS))
			return true;

		// If no valid client ID, deny.
		if (client == null || context.getIDProcessor() == null)
			return false;

		// Verify the client belongs to the group specified in the ACL entry.
		Short clientGroup = context.getIDProcessor().getGroupId(client);
		// A client with no group counts as group 0, so it matches an entry whose groupId is
		// NULL_GROUP.
		if (clientGroup == null)
			clientGroup = NULL_GROUP;
		// The current and not-current checks need the term's parent to be a ScreenResolver with a
		// screen root. Without one both deny, so NOT_CURRENT is not simply the negation of
		// CURRENT.
		if(groupId.equals(CURRENT_GROUP))
		{
			if(! (aclTerm.getParent() instanceof ScreenResolver))
				return false;
			ScreenResolver resolver = (ScreenResolver) aclTerm.getParent();
			ScreenModel screen = resolver.getScreen();
			if(screen == null || screen.getRoot() == null)
				return false;
			short screenGroup = screen.getRoot().getGroupID();
			return (clientGroup.shortValue() == screenGroup);
		}
		else if(groupId.equals(NOT_CURRENT_GROUP))
		{
			if(! (aclTerm.getParent() instanceof ScreenResolver))
				return false;
			ScreenResolver resolver = (ScreenResolver) aclTerm.getParent();
			ScreenModel screen = resolver.getScreen();
			if(screen == null || screen.getRoot() == null)
				return false;
			short screenGroup = screen.getRoot().getGroupID();
			return (clientGroup.shortValue() != screenGroup);
		}
		try
		{
			return groupId.equals(clientGroup);
		}
		catch(Exception ex)
		{
			Debug.exception(this, "validateGroup", ex, true);
		}
		return false;
	}		/* validateGroup */



	/*********************************************************
	 * Check a specified client's role against this effective
	 * ACL term.
	 *
	 * @param client 16 bit client ID to validate.
	 * @return <b>true</b> if the client passes this term.
	 *********************************************************/
	boolean validateRole(Short client, ACLTerm aclTerm,
													WhiteboardContext context)
	{
		// Special case for all roles constant.
		if (roleId.equals(ALL_ROLES))
			return true;
		// If no valid client ID, deny.
		if (client == null)
			return false;

		ClientIdentification.Role currentRole = context.getIDProcessor().getRole(client);
		// A client with no role can only pass the group-creator check. Every other role, including
		// online, offline and accessibility, is denied.
		if(currentRole == null &&
									!roleId.equals(GROUP_CREATOR_ROLE))
			return false;
		switch(roleId)
		{
			// A higher role satisfies a lower one: chair of record also accepts the server, and
			// chair accepts chair of record and server.
			case CHAIR_OF_RECORD_ROLE_SHORT:

				return (currentRole.isChairOfRecord() ||
												currentRole.isServer());
			case CHAIR_ROLE_SHORT:
				return (currentRole.isChair() ||
												currentRole.isChairOfRecord() ||
												currentRole.isServer());
			case SERVER_ROLE_SHORT:
				return (currentRole.isServer());
			case RECORDER_ROLE_SHORT:
				return (currentRole.isRecorder());
			// The creator is the client id encoded in the screen's object id. If the parent is not
			// a ScreenResolver, the case breaks out and the check fails.
			case GROUP_CREATOR_ROLE_SHORT:
				// The client must have created the screen.
				if(aclTerm.getParent() instanceof ScreenResolver)
				{
					WBNode node = ((ScreenResolver) aclTerm.getParent()).getScreen();
					if(client == null ||
						(node == null) ||
						(node.getObjectID() == null))
						return false;
					boolean result = (client.shortValue() ==
												ObjectUID.decodeClientId(node.getObjectID()));
					return result;
				}
				break;
			// These four cases depend on the local context state rather than on the client, though
			// the client still needs a non-null role.
			case OFFLINE_ROLE_SHORT:
				return !context.isOnline();
			case ONLINE_ROLE_SHORT:
				return context.isOnline();
			case ACCESSIBLE_ROLE_SHORT:
				return context.isAccessible();
			case NOT_ACCESSIBLE_ROLE_SHORT:
				return !context.isAccessible();
		}
		return false;
	}		/* validateRole */


	/**
	 * Check whether a specified client (i.e. a 16 bit client ID) is the
	 * creator of the group of the parent screen.
	 *
	 * @param client A 16-bit client ID
	 * @param aclTerm the associated term being validated
	 * @return <b>true</b> if the client created the group of
	 * the parent screen.
	 */
	boolean isMyGroup(Short client, ACLTerm aclTerm)
	{

		if(client == null)
			return false;
		// Only a ScreenModel parent is checked, and the client must equal the creator of that
		// screen's group.
		if(aclTerm.getParent() instanceof ScreenModel)
		{
			ScreenModel screen = (ScreenModel) aclTerm.getParent();
			return client.equals(screen.getScreenGroup().getCreator());
		}
		return false;
	}


	/*********************************************************
	 * Check a specified client against the participant, group and
	 * role of this ACL entry.
	 *
	 * @param userID 16 bit client ID to validate.
	 * @return <b>true</b> if the client passes this term.
	 *********************************************************/
	public boolean validate(Short userID, ACLTerm aclTerm,
												WhiteboardContext context)
	{
		// All three parts must pass. Evaluation stops at the first failure, so group and role
		// lookups are skipped for a non-matching participant.
		return validateParticipant(userID, aclTerm, context) &&
			validateGroup(userID, aclTerm, context) &&
			validateRole(userID, aclTerm, context);
	}

	/**
	 * Get entry for this entry.
	 **/
	public String getEntry()
	{
		if (entryString == null)
			setEntryString();
		return entryString;
	}		/* getEntry */



	/**
	 * Get group name constants for interface.
	 */
	public String[] getGroupConstants() { return GROUP_NAMES; }



	/**
	 * Get role constants for interface.
	 */
	public String[] getRoleConstants() { return ROLE_NAMES; }



	/**
	 * Return separator character.
	 */
	public static char getSeparator() { return SEPARATOR; }



	/**
	 * Develop entry string for this entry.
	 **/
	private void setEntryString()
	{
		// Capacity is the two separators plus the three part lengths, and a null part adds
		// nothing. Participant "*", group null and role "chair" build "*..chair", which the string
		// constructor parses back with a null group.
		int len = 1 * 2;	// length of separators
		len += ((participant == null) ? 0 : participant.length());
		len += ((group == null) ? 0 : group.length());
		len += ((role == null) ? 0 : role.length());

		StringBuffer entry = new StringBuffer(len);
		if (participant != null)
			entry.append(participant);
		entry.append(SEPARATOR);
		if (group != null)
			entry.append(group);
		entry.append(SEPARATOR);
		if (role != null)
			entry.append(role);
		entryString = entry.toString();
	}		/* setEntryString */

	public void objectToStream(WBOutputStream ostr)
									throws Exception
	{
		// Field order must match streamToObject and streamToString: client id, group id, group
		// name, role id. The ids are written as they are, and the reader converts only the client
		// id.
		ostr.writeShort(clientId.shortValue());
		ostr.writeShort(groupId.shortValue());
		ostr.writeUTF(group);
		ostr.writeShort(roleId.shortValue());
	}
	public static ACLEntry streamToObject(WBInputStream istr)
									throws Exception
	{
		// The client id is mapped from conference to local numbering using the sender's address.
		// Group and role ids are used as received, and the constructor re-derives the names from
		// these ids.
		Short clientId = new Short(istr.getContext().getIDProcessor().conferenceToLocal(WBUtils.readShort(istr, "ACLEntry reads clientId"), istr.getAddress().shortValue()));

		Short groupId = new Short(WBUtils.readShort(istr, "ACLEntry reads groupId"));
		// A local name associated with this groupID
		String groupName = WBUtils.readUTF(istr, "ACLEntry reads group name");
		Short roleId = new Short(WBUtils.readShort(istr, "ACLEntry reads roleId"));
		return new ACLEntry(istr.getContext(),
																		clientId, groupId, groupName, roleId);
	}
	public static String streamToString(WBInputStream istr)
	{
		try
		{
			// This reads the same four fields as streamToObject, so it consumes the entry from the
			// stream. A read failure is returned as text rather than thrown.
			Short clientId = new Short(istr.getContext().getIDProcessor().conferenceToLocal(WBUtils.readShort(istr, "ACLEntry reads clientId"), istr.getAddress().shortValue()));

			Short groupId = new Short(WBUtils.readShort(istr, "ACLEntry reads groupId"));
			// A local name associated with this groupID
			String groupName = WBUtils.readUTF(istr, "ACLEntry reads group name");
			Short roleId = new Short(WBUtils.readShort(istr, "ACLEntry reads roleId"));
			return "ACLEntry reads clientId, groupId, groupName, roleId: " + clientId + ", " +
						groupId + ", '" + groupName + "', " + Integer.toHexString(roleId.intValue());
		}
		catch(Exception e)
		{
			return "ACLEntry.streamToString: " + e.getMessage();
		}
	}


	/**
	 * Return entry string for this entry.
	 **/
	public String toString()
	{
		// This adds a newline after the entry; getEntry gives the bare form.
		return getEntry() + "\n";
	}		/* toString */
}		/* Class ACLEntry */
