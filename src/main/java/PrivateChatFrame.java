/*
 * Shows a separate chat window for private messages with a set of nicknames, and keeps every open
 * instance in a static list that the static helpers scan to route nick changes, highlighted
 * messages and style refreshes. Each window holds parallel keys and names vectors built from a
 * separated nick list. isKnown tests names against the keys, and refreshTitle rebuilds the title
 * and the soleMatch flag after every change. Typed lines go through action to the group chat
 * command handler and the owning ChatWindow, and accepted lines enter a 32-slot history ring that
 * the up and down keys walk. Closing the window, or finding a disposed owner in syncStyle, removes
 * it from the list.
 */
import strings.StringTable;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A type of window that is used for private messages sent to
 * multiple users.
 */
public class PrivateChatFrame extends Frame
{
	/**
	 * Shared by all instances: the constructor adds each window and dispose removes it. The static
	 * lookups scan it from the newest entry backwards.
	 */
	static Vector windows = new Vector(3);
	private ChatPanel chatPanel;
	private TextField inputField;

	private ChatWindow chatWindow;
	private GroupChat chat;

	private String ownNick, windowName;
	/**
	 * Parallel vectors: index i of keys holds the toKey form of the name at index i of names, so
	 * both must always be changed together.
	 */
	private Vector keys, names;
	/**
	 * Recomputed by refreshTitle whenever the name set changes; highlightAll only consults windows
	 * where it is true.
	 */
	private boolean soleMatch;
	/**
	 * Ring buffer of sent lines, indexed with & 31. historyIndex is the slot for the line being
	 * typed, and historyOffset counts steps back from it while browsing.
	 */
	private String[] history = new String[32];
	private int historyIndex, historyOffset;
	/**
	 * Last line appended by the non-sole branch of highlight, kept so that an immediate repeat of
	 * the same line is dropped.
	 */
	private String lastLine = null;

	/**
	 * Returns the list of open windows.
	 */
	public static final Vector getWindowList() { return windows; }
	public static final PrivateChatFrame findWindow(String key)
	{
		Vector list = windows;
		for(int i = list.size() - 1; i >= 0; --i)
		{
			PrivateChatFrame window = (PrivateChatFrame) list.elementAt(i);
			// Compares the whole joined window name case-insensitively, so a key matches only when
			// it spells the same names in the same order. A null key throws NullPointerException.
			if(window.windowName.toLowerCase().equals(key.toLowerCase())) return window;
		}
		return null;
	}
	public static final void notifyNickChange(String oldKey, String newKey)
	{
		Vector list = windows;
		for(int i = list.size() - 1; i >= 0; --i)
			((PrivateChatFrame) list.elementAt(i)).notifyNick(oldKey, newKey);
	}
	public static final boolean highlightAll(String sender, String destination, String message)
	{
		Vector list = windows;
		boolean found = false;
		for(int i = list.size() - 1; i >= 0; --i)
		{
			PrivateChatFrame window = (PrivateChatFrame) list.elementAt(i);
			// Uses |= instead of returning early, so every sole-match window gets the chance to
			// post the message. The result is true if any of them did.
			if(window.isSoleMatch()) { found |= window.highlight(sender, destination, message); }
		}
		return found;
	}

	/**
	 * Constructor for a named window.
	 */
	public PrivateChatFrame(GroupChat parent, ChatWindow sender, String userKey, String name)
	{
		chatWindow = sender;
		chat = parent;
		// Registered before the UI is built, so the static helpers can reach the window from this
		// point on.
		windows.addElement(this);

		setLayout(new BorderLayout());
		setFont(sender.largeFont);
		historyIndex = historyOffset = 0;
		history[0] = "";
		ownNick = userKey;
		windowName = name;
		keys = new Vector(2);
		names = new Vector(2);
		// Parses the given name as a nick list. refreshTitle then replaces windowName with the
		// names joined again and sets the frame title.
		addKeywords(windowName);

		inputField = new TextField();
		inputField.setBackground(Color.white);
		inputField.setForeground(Color.black);
		chatPanel = new ChatPanel(parent, 1000, 5000, false, false, true);
		chatPanel.view.configure(parent, false, false, 14);
		chatPanel.setParentFrame(this);
		chatPanel.setPreferredDimensions(480, 280);

		add(StringTable.I(50), chatPanel);
		add(StringTable.I(30), inputField);
		// Copies colours and fonts from the owner's log. If the owner is already disposed, the new
		// window is disposed here.
		syncStyle();
		move(150, 80);
		pack();
	}

	/**
	 * Adds the specified keywords to the window list.  This method is used
	 * to specify the users associated with the window.
	 */
	public final void addKeywords(String nickList) { processTokens(nickList, true); }

	/**
	 * Removes the specified keywords from the window list.  This method is
	 * used to remove specified users associated with the window.
	 */
	public final void removeKeywords(String nickList) { processTokens(nickList, false); }

	/**
	 * Processes tokens either by adding them or removing them,
	 * depending on the boolean value that is sent.  A value of
	 * "true" indicates addition, a value of "false" indicates removal.
	 */
	public final void processTokens(String nickList, boolean add)
	{
		// Each token is trimmed, and addName skips empty results, so repeated or padded separators
		// add nothing.
		StringTokenizer tokens = new StringTokenizer(nickList, StringTable.I(168));
		while(tokens.hasMoreTokens())
			if(add) addName(tokens.nextToken().trim());
				else removeName(tokens.nextToken().trim());
	}

	/**
	 * Adds a name to the window list.  This method is called from processTokens.
	 */
	public final void addName(String nickName)
	{
		// Duplicates are rejected through isKnown, so a name already matched by an existing key is
		// not stored twice. Each accepted name refreshes the title.
		if(nickName.length() > 0 && !isKnown(nickName))
		{
			keys.addElement(toKey(nickName));
			names.addElement(nickName);
			refreshTitle();
		}
	}

	/**
	 * Removes a name from the window list.  The last remaining name
	 * is never removed.
	 */
	public final void removeName(String nickName)
	{
		// When only one entry remains nothing is removed, so a window with one name keeps it.
		// Names with no matching key are ignored.
		if(keys.size() > 1)
		{
			int index = keys.indexOf(toKey(nickName));
			if(index >= 0)
			{
				keys.removeElementAt(index);
				names.removeElementAt(index);
				refreshTitle();
			}
		}
	}

	/**
	 * Lowercases the nick and wraps it between two table strings. isKnown searches for each stored
	 * key inside this wrapped form, so both sides must be built the same way.
	 */
	private String toKey(String nickName) { return StringTable.I(870) + nickName.toLowerCase() + StringTable.I(168); }
	private void refreshTitle()
	{
		// True only when there is exactly one key and that key matches this user's own nick.
		soleMatch = keys.size() == 1 && isKnown(ownNick);
		String nameList = "";
		for(int i = 0; i < names.size(); ++i)
			nameList = nameList + (i > 0 ? StringTable.I(870) : "") + names.elementAt(i);
		windowName = nameList;
		setTitle(chat.getLabel(19) + nameList);
	}
	public static final void refreshAll()
	{
		Vector list = getWindowList();
		for(int i = list.size() - 1; i >= 0; --i)
			((PrivateChatFrame) list.elementAt(i)).syncStyle();
	}

	public final void syncStyle()
	{
		// A disposed owner disposes this window too, which also takes it out of the windows list.
		if(chatWindow.disposed) dispose();
		else
		{
			chatPanel.defaultTextColor = chatWindow.log.defaultTextColor;
			chatPanel.defaultBackground = chatWindow.log.defaultBackground;
			chatPanel.defaultFontSize = chatWindow.log.defaultFontSize;
			chatPanel.regularFont = chatWindow.log.regularFont;
			chatPanel.scrollbar.setBackground(chatWindow.log.defaultBackground);
			chatPanel.scrollbar.repaint();
			chatPanel.repaint();
		}
	}

	/**
	 * Returns true if this window contains the sole match.
	 */
	public final boolean isSoleMatch() { return soleMatch; }

	/**
	 * This method accepts new nicknames and posts them to the log window.
	 */
	public final void notifyNick(String oldKey, String newNickName)
	{
		// Only windows whose keys match the old nick post the change line.
		if(isKnown(oldKey)) { chatPanel.appendText(StringTable.I(879) + chatWindow.userName + StringTable.I(879) + newNickName); }
	}

	/**
	 * Posts the specified message to the window log space if this
	 * is the one designated for the message, returns true if the message
	 * was posted.
	 */
	public final boolean highlight(String sender, String raw, String message)
	{
		boolean success = false;
		// The destination is lowercased once for both branches; isKnown lowercases it again
		// through toKey.
		String text = raw.toLowerCase();
		if(soleMatch)
		{
			// In a sole-match window, a message is posted only if its text contains the
			// destination, ignoring case.
			if(message.toLowerCase().indexOf(text) != -1)
			{
				chatPanel.appendText(StringTable.I(228) + sender + StringTable.I(867) + message);
				success = true;
			}
		}
		else if(isKnown(sender) || (sender.toLowerCase().equals(ownNick.toLowerCase()) && isKnown(text)))
		{
			// This branch is reached when the sender is one of this window's names, or when this
			// user sent the message to a destination this window knows.
			String appendage = "";
			if(raw.indexOf(',', 1) < raw.length() - 1)
			{
				StringBuffer temp = new StringBuffer(raw.length() * 2);
				temp.append(chat.getLabel(21));
				StringTokenizer tokenizer = new StringTokenizer(raw, StringTable.I(168));
				boolean prefix = true;
				boolean all = true;
				while(tokenizer.hasMoreTokens())
				{
					// No separator is written before the first non-empty token.
					if(!prefix) temp.append(StringTable.I(870));
					String token = tokenizer.nextToken().trim();
					if(token.length() > 0)
					{
						temp.append(GroupChat.formatTag(token, false, StringTable.I(873), StringTable.I(222)));
						prefix = false;
						// The recipient list is kept only when some recipient is neither in this
						// window nor this user. Messages addressed exactly to the window's members
						// therefore show no list.
						if(!isKnown(token) && !token.toLowerCase().equals(ownNick.toLowerCase())) all = false;
					}
				}
				if(!all)
				{
					temp.append(')');
					appendage = temp.toString();
				}
			}
			String line = StringTable.I(228) + GroupChat.formatTag(sender, false, StringTable.I(873), StringTable.I(222)) + appendage + StringTable.I(875) + message;
			// A line equal to the previous one is not appended again, but success is still
			// reported, so callers treat the message as delivered.
			if(!line.equals(lastLine))
			{
				chatPanel.appendText(line);
				lastLine = line;
			}
			success = true;
		}
		return success;
	}

	/**
	 * Returns true if the user name is recognized by the current window.
	 */
	private boolean isKnown(String userName)
	{
		// Both sides use the toKey form: the candidate is wrapped, and it counts as known if any
		// stored key occurs anywhere inside it.
		userName = toKey(userName);
		for(int i = 0; i < keys.size(); ++i)
			if(userName.indexOf((String) keys.elementAt(i)) >= 0)
				return true;
		return false;
	}

	/**
	 * Removes the window from the list of registered windows and
	 * then disposes of it.
	 */
	public final void dispose()
	{
		// Unregistered before the frame is released, so the static scans no longer reach it after
		// this call.
		windows.removeElement(this);
		chat.removeHandler(this);
		super.dispose();
	}

	/**
	 * This method handles input from within this frame and determines
	 * how to send it to the correct destination.
	 */
	public final boolean action(Event event, Object arg)
	{
		if(event.target == inputField)
		{
			String typed = inputField.getText();
			String text = typed.trim();
			if(text.length() > 0)
			{
				// A line that is a single character after trimming is passed on as a quiet event.
				boolean quietEvent = text.length() == 1;
				// Lines that do not start with the string StringTable.I(697) are wrapped with this
				// window's name between two table strings before processing.
				if(!text.startsWith(StringTable.I(697))) text = StringTable.I(1072) + windowName + StringTable.I(1076) + text;

				// Process the message and reset the input field.
				inputField.setText("");
				// The non-short-circuit | makes both handleCommand and processInput run on every
				// line. The line enters history if either returns true.
				if(GroupChat.handleCommand(chat, chatWindow, this, chatPanel, text) | chatWindow.processInput(text, false, quietEvent))
				{
					// The untrimmed text is stored. After the index wraps (31 becomes 0), the next
					// slot is cleared to hold the line being typed, and browsing restarts at
					// offset 0.
					history[historyIndex++] = typed;
					historyIndex &= 31;
					history[historyIndex] = "";
					historyOffset = 0;
					return true;
				}
			}
		}
		return super.action(event, arg);
	}

	/**
	 * Turns the window closing event into a WINDOW_DESTROY event
	 * for handleEvent.
	 */
	public final void processEvent(AWTEvent event)
	{
		// Only a WindowEvent from this frame with the WINDOW_DESTROY id is rerouted, so closing
		// goes through handleEvent and ends in dispose. All other events take the default path.
		if(event.getSource() == this && event instanceof WindowEvent && event.getID() == Event.WINDOW_DESTROY)
			handleEvent(new Event(null, Event.WINDOW_DESTROY, null));
		else super.processEvent(event);
	}

	/**
	 * Handles the event mechanism for the frame.  Keeps the input field
	 * focused, disposes the window when it is destroyed and steps through
	 * the input history with the up and down keys.
	 */
	public final boolean handleEvent(Event event)
	{
		// Moving, restoring, exposing or focusing the frame puts keyboard focus back in the input
		// field.
		if(event.id == Event.WINDOW_MOVED || event.id == Event.WINDOW_DEICONIFY || event.id == Event.WINDOW_EXPOSE || event.id == Event.GOT_FOCUS) { inputField.requestFocus(); }
		else if(event.id == Event.LOST_FOCUS) { chatPanel.requestReparse(); }
		else if(event.id == Event.WINDOW_DESTROY) { dispose(); }
		else if(event.id == Event.KEY_ACTION && event.target == inputField)
		{
			// The offset stops at 31, so browsing never wraps onto the current slot. Leaving
			// offset 0 first saves the text being typed in the current slot, so DOWN can bring it
			// back.
			if(event.key == Event.UP && historyOffset < 31)
			{
				if(historyOffset == 0) history[historyIndex] = inputField.getText();
				++historyOffset;
			}
			else if(event.key == Event.DOWN && historyOffset > 0) --historyOffset;
			else return super.handleEvent(event);

			// Example: historyIndex 2 with offset 3 reads slot (2 - 3) & 31 = 31. A null slot
			// means no line was stored there, so the step is undone and the field stays unchanged.
			String text = history[(historyIndex - historyOffset) & 31];
			if(text == null) --historyOffset; else { inputField.setText(text); }
		}
		else return super.handleEvent(event);
		return true;
	}
}
