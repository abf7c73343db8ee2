package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Generic class for executing commands related to the whiteboard.
 */
public abstract class AbstractWhiteboardCommand extends AbstractCommand
{
	/* ------------------ Constants ------------------ */

	/**
	 * The parent/child separator constant for screen 'pathnames'. Screens are addressed like
	 * mytopic:page1
	 */
	public static final String PARENT_CHILD_SEPARATOR = ":";

	/* ------------------ Constructor(s) ------------------ */

	/**
	 * Abstract generic class constructor.
	 * 
	 * <p>
	 * @param mod The Module associated to the WhiteboardBean.
	 */
	public AbstractWhiteboardCommand(Module mod)
	{
		super(mod);
	}


	/* ------------------ Accessor Methods ------------------ */

	/**
	 * Get the WhiteboardBean used by the associated Module.
	 * 
	 * <p>
	 * @return The WhiteboardBean used by the associated Module.
	 */
	public WhiteboardBean getWhiteboardBean()
	{
		// The cast assumes the module's bean is a WhiteboardBean. Any other bean raises
		// ClassCastException.
		return (WhiteboardBean) module.getBean();
	}

	/**
	 * Convenience function for access to the controller's current screen.
	 * 
	 * <p>
	 * @return The screen currently shown by the whiteboard controller.
	 */
	public ScreenModel getCurrentScreenModel()
	{
		return getWhiteboardBean().getContext().getController().getScreen();
	}


	/* ------------------ Conditionals ------------------ */

	/**
	 * Are the provided screen search parameters valid. Always true here.
	 * 
	 * <p>
	 * @param screenKey The screen name to find.
	 * @return True if valid search parameters.
	 */
	public boolean isValidFindWhiteboardParameters(String screenKey)
	{
		// The default accepts any key, including null and empty. Subclasses may narrow this.
		return true;
	}


	/**
	 * Generic find method for ScreenModel objects.
	 * 
	 * <p>
	 * @param screenKey screen name, one based index, or separated path of these
	 * @param rootSearch search from the root rather than the current screen's parent
	 * @param searchChildren also search descendants
	 * @return the found screen, the current screen for an empty key, or null
	 */
	public ScreenModel findScreenModel(String screenKey, boolean rootSearch, boolean searchChildren)
	{
		try
		{
			// A null or empty key returns the current screen without searching.
			if(screenKey == null || screenKey.length() == 0)
			{
				/*
				 * return current screen
				 */
				return getWhiteboardBean().getContext().getController().getScreen();
			}

			ScreenModel searchFromScreen = null;
			WhiteboardBean bean = getWhiteboardBean();
			ControllerPaneInterface controller = bean.getContext().getController();
			// Possibilities are tried in order. For "mytopic:page1", a screen named
			// "mytopic:page1" is tried first, then "page1" under "mytopic".
			ArrayList possibilities = getTokenPossibilities(screenKey);

			ScreenModel scr = null;
			for(int i = 0; i < possibilities.size(); i++)
			{
				/*
				 * break up the currentString using the parent/child separator, and then traverse
				 * the children.
				 */
				ArrayList toks = (ArrayList) possibilities.get(i);
				boolean recursive = searchChildren;
				/*
				 * Only search the base for immediate children if this is all the detail we want...
				 */
				if(toks.size() != 1)
				{
					// Recursive search applies only to a single-token key. Each part of a path
					// matches only the immediate children of the previous part.
					recursive = false;
				}

				/*
				 * Where are we searching from?
				 */
				if(rootSearch)
				{
					// The base is reset for every possibility, because the previous walk moved
					// searchFromScreen.
					searchFromScreen = controller.getScreen().getRoot();
				}
				else
				{
					searchFromScreen = controller.getScreen().getScreenParent();
				}

				String key = null;
				Iterator it = toks.iterator();
				// The walk ends early when a part is not found. scr is then null, so the next
				// possibility is tried.
				while(it.hasNext() && searchFromScreen != null)
				{
					try
					{
						key = (String) it.next();
					}
					catch(ClassCastException cce)
					{
						Debug
								.message("ClassCastException while searching for a whiteboard screen.");
						Debug.message("Some element of an array list was not a String, returning null.");
						return(null);
					}
					/*
					 * Find the screen with the name key
					 */
					scr = findScreenByName(searchFromScreen, key, recursive);
					// Names take priority over indexes, so a screen named "2" wins over the second
					// screen.
					if(scr == null)
					{
						int index = 0;
						/*
						 * Find the screen with the index key
						 */
						try
						{
							// Keys are one based, so "1" becomes index 0.
							index = Integer.parseInt(key) - 1;
							scr = findScreenByIndex(searchFromScreen, index, recursive);
						}
						catch(NumberFormatException nfe)
						{
							scr = null;
						}
					}
					searchFromScreen = scr;
				}
				/*
				 * If we found a good screen, then break, otherwise break up the string in a
				 * totally different way, looking for more possibilities.
				 */
				if(scr != null)
				{
					return scr;
				}
			}
			return null;
		}
		catch(NullPointerException npe)
		{
			// Any null pointer during the search, such as a screen without a parent, ends up as a
			// null result.
			Debug.message(
					this,
					"findScreenModel",
					"Caught null pointer exception, returning null from this method");
			return null;
		}
	}

	private ArrayList getTokenPossibilities(String key)
	{
		StringTokenizer toks = new StringTokenizer(key, PARENT_CHILD_SEPARATOR);

		// A key made only of separators, such as ":", gives no tokens and no possibilities, so the
		// search returns null.
		if(toks == null || toks.countTokens() == 0)
		{
			return(new ArrayList(0));
		}
		else
		{
			ArrayList container = new ArrayList();
			/*
			 * First possibility: the whole key is a single screen name.
			 */
			ArrayList allDelimitersInName = new ArrayList(1);
			allDelimitersInName.add(key);
			container.add(allDelimitersInName);

			int tokenCount = toks.countTokens();
			// StringTokenizer skips empty tokens, so "a::b" splits to "a","b" and leading or
			// trailing separators are ignored.
			if(tokenCount == 1)
			{
				return container;
			}

			/*
			 * Second possibility: separate the key into path components at the parent/child
			 * separator.
			 */
			ArrayList allDelimitersAsDelimiters = new ArrayList(tokenCount);
			while(toks.hasMoreElements())
			{
				allDelimitersAsDelimiters.add(toks.nextToken());
			}

			container.add(allDelimitersAsDelimiters);
			return(container);
		}
	}

	private static ScreenModel findScreenByName(ScreenModel parent, String screenName,
			boolean searchChildren)
	{
		for(int i = 0; i < parent.getScreenCount(); i++)
		{
			ScreenModel scr = (ScreenModel) parent.getScreenAt(i);
			// The match is case-insensitive. The search is pre-order, so a match inside an earlier
			// child's subtree wins over a later sibling.
			if(scr.getScreenName().equalsIgnoreCase(screenName))
			{
				return scr;
			}

			if(searchChildren)
			{
				scr = findScreenByName(scr, screenName, searchChildren);
				if(scr != null)
				{
					return scr;
				}
			}
		}
		return null;
	}

	private static ScreenModel findScreenByIndex(ScreenModel parent, int screenIndex,
			boolean searchChildren)
	{
		if(searchChildren)
		{
			// With children searched, the index counts every descendant in pre-order, not just
			// direct children.
			return(findScreenByFlatIndex(parent, new FindData(screenIndex)).screen);
		}

		if(screenIndex < parent.getScreenCount())
		{
			return (ScreenModel) parent.getScreenAt(screenIndex);
		}
		return null;
	}

	/**
	 * Recursively walk the child screens in depth-first order, counting down the wanted index.
	 * 
	 * <p>
	 * @param parent
	 * @param data
	 * @return data, with screen set when the index was reached
	 */
	private static FindData findScreenByFlatIndex(ScreenModel parent, FindData data)
	{
		for(int i = 0; i < parent.getScreenCount(); i++)
		{
			ScreenModel scr = (ScreenModel) parent.getScreenAt(i);
			// Example: children A (with A1, A2) and B. Index 0 gives A, 1 gives A1, 2 gives A2,
			// and 3 gives B.
			if(data.index <= 0)
			{
				data.screen = scr;
				return data;
			}

			data.index--;

			if(scr.getScreenCount() != 0)
			{
				// The same FindData is shared through the recursion, so the count left after a
				// subtree carries on to later siblings.
				data = findScreenByFlatIndex(scr, data);
				if(data.screen != null)
				{
					return(data);
				}
			}

		}
		return(data);
	}


	/*
	 * Used only for the findScreenByFlatIndex method.
	 */
	private static class FindData
	{
		/**
		 * Holds the count still to skip. screen stays null until the count is reached.
		 */
		public int index;

		public ScreenModel screen;

		/**
		 * Create a new FindData object.
		 * 
		 * <p>
		 * @param index the index we're looking for.
		 */
		public FindData(int index)
		{
			this.index = index;
		}
	}
}
