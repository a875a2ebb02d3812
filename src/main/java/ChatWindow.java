/*
 * Implements a chat channel window as an AWT Frame. Typed lines go from the input field through
 * action() and processInput(), which drop repeats, run local toggle commands and prefix any names
 * selected in the first list panel, then hand the text to GroupChat.sendTo. Incoming lines arrive
 * through displayMessage(), which colors them, marks mentions of the own nickname and appends them
 * to the log ChatPanel. handleEvent() adds arrow-key input history, Tab cycling through recent
 * commands, name completion and function-key shortcuts. setActive() must run after construction,
 * because it fills the recent-command slots and derives the nickname prefix that later calls read.
 * On dispose() the window reports its changed geometry back to GroupChat, and as an ImageConsumer
 * it can turn an 8-byte image into a remembered id.
 */
import strings.StringTable;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class ChatWindow extends Frame
    implements ActionListener, ImageConsumer
{
    /**
     * Builds the window's components but does not show it; setActive() later attaches contentPanel
     * to the frame and fills per-user state. Every step sits in one try block, so any exception
     * leaves a partly built window and is only logged.
     */
    public ChatWindow(String name, GroupChat groupChat, int spacing,
                      int width, int height, int x,
                      int y, int colorCode, String image,
                      boolean withSidePanel)
    {
	try {
	    setLayout(new BorderLayout());
	    this.contentPanel = new Panel(new BorderLayout());
	    Object color;

	    this.chat = groupChat;
	    this.channelName = name;

	    // The optional side panel is created at a fixed preferred size of 468x60, and
	    // fitToSidePanel() later widens the frame to at least that width.
	    if (withSidePanel) {
		this.sidePanel = new ChatPanel(this.chat, 0, 0, true,
                                               true, false);
		this.sidePanel.setPreferredDimensions(468,60);
		this.sidePanel.linkActive = true;
		this.contentPanel.add(StringTable.I(24),this.sidePanel);
	    }

	    color = null;
	    this.log = new ChatPanel(this.chat, 2000, 10000,
                                     false, false, true);
	    this.log.setParentFrame(this);
	    this.log.view.configure(this.chat,false,false,14);

	    this.pendingImage = image;
            // When an image is given, the log picks a color from its name with no image loaded yet.
            // That color, or null, is passed to setPanelColor at the end, and setActive() reapplies
            // the color once the image is queued.
            if (image != null)
		color =
                    this.log.applyImageColor(image, null,
                                             colorCode);

	    this.input = new TextField();
	    this.input.setBackground(Color.white);
	    this.input.setForeground(Color.black);

	    // Looked up by name; a failure is only logged.
	    try {
                Class[] parameterTypes = new Class[1];
                parameterTypes[0] = Boolean.TYPE;
                Object[] arguments = new Object[1];
                arguments[0] = Boolean.FALSE;
		Method method =
                    this.input.getClass().getMethod(StringTable.I(4160),
                                                    parameterTypes);
		method.invoke(this.input, arguments);
	    }
	    catch (Exception e) {
		GroupChat.logLine(StringTable.I(4189) +
                                  e);
	    }
	    this.contentPanel.add(StringTable.I(30),this.input);
	    this.contentPanel.add(StringTable.I(50),this.log);

	    // bottomPanel holds the first list panel. inputRow is built here but added only by
	    // showChoice(), and the action panel is added only by showActionButtons().
	    this.bottomPanel = new Panel(new BorderLayout());
	    this.contentPanel.add(StringTable.I(36),this.bottomPanel);

	    this.panels[0] =
                new ScrollTextPanel(this, 2, Color.lightGray,
                                    false, false, false);
	    this.panels[0].setPreferredDimensions(200,80);

	    this.inputRow = new Panel(new BorderLayout());
	    this.selectButton = new Button(StringTable.I(4201));
	    this.selectButton.setFont(this.smallFont);
	    this.channelChoice = new NarrowChoice();

	    this.inputRow.add(this.channelChoice, StringTable.I(50),
                              0);
	    this.inputRow.add(StringTable.I(36),
                              this.selectButton);

	    this.bottomPanel.add(StringTable.I(50), this.panels[0]);
	    setFont(this.largeFont);

	    resize(width, height);
	    move(x, y);

	    // Packs width and height into one int as width + height*65536, so that dispose() can tell
	    // whether the size changed. For example, 640x480 gives 640 + 480*65536 = 31457920, and the
	    // location is packed the same way.
	    this.savedSize = (width + (height << 16));
	    this.savedLocation = (x + (y << 16));
	    // history always ends with an empty placeholder timed -1. recordHistory() overwrites that
	    // slot and appends a new one, and historyPos 1 points at it.
	    this.history.addElement(EMPTY);
	    this.historyTimes.addElement(new Long(-1L));
	    this.log.setLineSpacing(spacing);
	    this.lineSpacing = spacing;
	    setPanelColor((Color)color);
	}
	catch (Exception e) {
	    GroupChat.logLine(e.toString());
	}
    }

    /**
     * Stores the three color names both here and in the log panel. Only the first name is parsed
     * into the log's foreground color.
     */
    public final void configure(String red, String green,
                               String user)
    {
	this.redName = red;
	this.greenName = green;
	this.userName = user;
	this.log.redColorName = red;
	this.log.greenColorName = green;
	this.log.blueColorName = user;
	this.log.foregroundColor =
            ChatPanel.parseNamedColor(red);
    }

    /**
     * Walks back from pos to the nearest character that is neither a letter nor a digit and
     * returns its index, or -1 if the text from the start is all alphanumeric or pos is past the
     * end. For "hi bob" with pos 5, the walk stops on the space and returns 2.
     */
    public static final int findWordStart(String text, int pos)
    {
        if (pos >= text.length())
            return -1;
        for (; pos >= 0; --pos)
        {
            char c = text.charAt(pos);
            if (!Character.isLetter(c) && !Character.isDigit(c)) break;
        }
        return pos;
    }

    /**
     * Returns the word unchanged when it is empty or no name starts with it, case-insensitively.
     * One match returns that name in its own case plus a trailing space. Several matches return
     * the lowercase common prefix of all of them. With "al" and names Alice and Alan, the first
     * match gives "Alice ", then "alic" against "alan" is shortened to "al".
     */
    public static final String completeWord(String word,
                                            String[] names)
    {
        if (word.length() <= 0) return word;
        boolean first = true;
        String result = word;
        String lowerWord = word.toLowerCase();
        for (int i = 0; i < names.length; ++i)
            if ((names[i].toLowerCase()).startsWith(lowerWord))
            {
                String name = names[i];
                if (first)
                {
                    result = name + ' ';
                    first = false;
                }
                else
                {
                    String lowerResult = result.toLowerCase();
                    String lowerName = name.toLowerCase();
                    int j = lowerResult.length();
                    int k = lowerName.length();
                    // Both strings are cut to the shorter length, and then one character is
                    // dropped from each until they are equal. They share at least the search word,
                    // so the loop ends before reaching zero length.
                    if (j > k)
                    {
                        lowerResult = lowerResult.substring(0, k);
                        j = k;
                    }
                    else
                    {
                        lowerName = lowerName.substring(0, j);
                    }
                    // shorten both until they share a common prefix
                    while (!lowerName.equals(lowerResult))
                    {
                        --j;
                        lowerName = lowerName.substring(0, j);
                        lowerResult = lowerResult.substring(0, j);
                    }
                    result = lowerResult;
                }
            }
        return result;
    }

    /**
     * Returns the first occurrence of search at or after from that ChatPanel.isEscaped does not
     * flag, or -1 if there is none.
     */
    private static int indexOfUnescaped(String text,
                                        String search, int from)
    {
        int i = text.indexOf(search, from);
        while ((i >= 0) && (ChatPanel.isEscaped(text, i)))
            i = text.indexOf(search, i + 1);
        return i;
    }

    /**
     * Finds the tag span that covers pos. A span starts at an unescaped opener and ends at
     * whichever comes first: the next unescaped closer, the next opener, or the end of the text.
     * The end index is inclusive in the pos test. Returns {start, end}, or null once pos lies
     * before the next opener or no span covers it.
     */
    private static int[] findTagSpan(String text, int pos)
    {
        int i = indexOfUnescaped(text, StringTable.I(879), 0);
        while (i >= 0)
        {
            if (pos < i) return null;
            int j = indexOfUnescaped(text, StringTable.I(881),
                                     i + 1);
            int k =
                indexOfUnescaped(text, StringTable.I(879), i + 1);
            int l = text.length();
            if (j >= 0) l = j;
            if ((k >= 0) && (k < l)) l = k;
            if (i <= pos) if (l >= pos)
            {
                int[] span = new int[2];
                span[0] = i; span[1] = l;
                return span;
            }
            // Resumes the opener search after this span's end so that spans never overlap.
            i = indexOfUnescaped(text,
                                 StringTable.I(879), l + 1);
        }
        return null;
    }

    /**
     * Keeps only the characters outside every tag span, turns '#' into a space, drops '_' and then
     * unescapes the result. findTagSpan rescans from the start for each character, so the cost
     * grows with the square of the length.
     */
    public static final String stripMarkup(String text)
    {
        StringBuffer buffer =
            new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i)
            if (findTagSpan(text, i) == null)
            {
                char c = text.charAt(i);
                if (c == '#') c = ' ';
                if (c != '_') buffer.append(c);
            }
        return ChatPanel.unescapeText(buffer.toString());
    }

    /**
     * Scans backward from the character before pos. An unescaped '_' means the position sits
     * inside underline markup. Spaces and the listed punctuation are passed over, and an escaped
     * one also skips its escape character. An unescaped degree or section sign jumps to the start
     * of its tag span unless that span holds the marker searched for. Any other character, or
     * reaching the start of the text, gives false.
     */
    private boolean isPartOfMarkup(String text, int pos)
    {
        --pos;
        while (pos >= 0)
        {
            boolean escaped = ChatPanel.isEscaped(text, pos);
            switch (text.charAt(pos))
            {
            case '_':
                if (!escaped) return true;
                break;
            case ' ':
            case ',':
            case '.':
            case ':':
            {
                if (escaped) --pos;
                break;
            }
            case '\u00b0':
            case '\u00a7':
            {
                if (escaped) return false;

                int[] span = findTagSpan(text, pos);
                if (span == null) return false;
                int i = indexOfUnescaped(text, StringTable.I(1276),
                                         span[0]);
                if ((i >= 0) && (i < span[1])) return false;
                pos = span[0];
                break;
            }
            default:
            {
                return false;
            }
            }
            --pos;
        }
        return false;
    }

    /**
     * Rate-limits alerts to one per 5000 ms. Kind 0 (a name added to the list) reads the arrival
     * flags and any other kind (a private message) reads the message flags. The sound flag wins over the page flag, and lastAlertTime moves only
     * when one of them fires, so a suppressed call does not extend the quiet period.
     */
    public final void playAlert(int kind)
    {
	long now = System.currentTimeMillis();
	if (this.lastAlertTime < now - 5000L) {
	    boolean sound = kind == 0 ? this.arrivalSound : this.messageSound;
	    boolean page = kind == 0 ? this.arrivalPage : this.messagePage;
	    int labelIndex = kind == 0 ? 17 : 20;
            if (sound)
            {
		try {
		    this.lastAlertTime = now;
		    GroupChat.logLine(StringTable.I(4213));

		    this.chat.play(this.chat.getCodeBase(),
				   alertSound);
		}
		catch (Exception e)
                {
		    GroupChat.logLine(e.toString());
		}
	    }
            else
            {
		if (page)
                {
		    this.lastAlertTime = now;
		    GroupChat.logLine(StringTable.I(4219));
		    this.chat.showPage(this.channelName,
				       this.chat.getLabel(labelIndex));
		}
	    }
	}
    }

    /**
     * Shows a local notice through the same path as received lines, with notify set and the
     * default colors.
     */
    public final void submitText(String text)
    {
        displayMessage(text, false, true, false);
    }

    /**
     * Formats a received line and appends it to the log. unusedFlag is not read.
     */
    public final void displayMessage(String text,
                                     boolean red,
                                     boolean notify,
                                     boolean unusedFlag)
    {
        fitToSidePanel();

        // The action button and side panel are repainted on a doubling schedule. actionCount goes
        // 0,1,2… and the threshold goes 1,2,4,8…, so they repaint on calls 2, 3, 5, 9, 17 and so
        // on. Once actionCount reaches maxActions the short-circuit stops both the counting and the
        // repaints.
        if ((this.actionCount < this.maxActions) && (this.actionCount++ >= this.actionThreshold))
        {
            if (this.actionButton != null)
            {
                this.actionButton.setLabel(this.actionButton.getLabel());
                this.actionButton.repaint();
            }

            if (this.sidePanel != null) this.sidePanel.repaint();

            this.actionThreshold *= 2;
        }

        String nameColor = StringTable.I(1270);
        String textColor = StringTable.I(1270);
        try
        {
            // The red flag colors only the name part. The two text prefixes switch both the name
            // and the text to the user color, and a later match overrides an earlier one.
            if (red) nameColor = this.redName;
            if (text.startsWith(StringTable.I(1272)))
                nameColor = textColor = this.userName;
            if (text.startsWith(StringTable.I(1276)))
                nameColor = textColor = this.userName;
        }
        catch (Exception e)
        {
        }

        String extra = "";
        String target = "";
        int i = text.indexOf(StringTable.I(1076));
        // Splits off a leading target part, kept with its separator. A separator at index 0 is
        // only dropped. Without one, and for a non-red name, the text up to the first other
        // separator goes to the target. In the else branch an absent separator gives indexOf -1,
        // so the target is empty and the text is unchanged.
        if (!text.startsWith(StringTable.I(1276)))
            if ((i == 0))
            {
                text = text.substring(1);
            }
            else if ((i == -1) && (!nameColor.equals(this.redName)))
            {
                if (!text.startsWith(StringTable.I(1276)))
                    if (text.indexOf(StringTable.I(226)) != -1)
                    {
                        target = text.substring(0, text.indexOf(StringTable.I(226)) +
                                                                              1);
                        text = text.substring(text.indexOf(StringTable.I(226)) +
                                                            1);
                    }
            }
            else
            {
                target = text.substring(0,
                                                     text.indexOf(StringTable.I(1076)) + 1);
                text = text.substring(text.indexOf(StringTable.I(1076)) + 1);
            }
        int j;
        // highlight mentions of the own nickname
        if (this.prefix.length() > 1)
        {
            j = text.toLowerCase().indexOf(this.prefix);
            while (j != -1)
            {
                int[] span = findTagSpan(text, j);
                if ((j == 0) || (((!Character.isLetterOrDigit(text.charAt(j -
                                                                                 1))) || ((span != null) && (j - 4 == span[0]) && (text.charAt(j - 2) == '_'))) && (!isPartOfMarkup(text,
                                                                                                                                                                                                     span == null ? j :
                                                                                                                                                                                                     span[0])) &&
                    (!ChatPanel.isEscaped(text, j))))
                {
                    // Inside a tag the opening marker goes before the whole span and the closing
                    // marker after it. Otherwise the marker goes before the match, and the end is
                    // the full nickname if it follows, or else the end of the alphanumeric run.
                    if (span != null)
                    {
                        text = ChatPanel.insertAt(text,
                                                         StringTable.I(228),
                                                         span[0]);
                        j = span[1] + 2;
                    }
                    else
                    {
                        text = ChatPanel.insertAt(text,
                                                         StringTable.I(228), j);
                        ++j;
                        if ((j + this.lowerNick.length() <=
                             text.length()) && (((text.substring(j, j +
                                                                               this.lowerNick.length())).toLowerCase()).equals(this.lowerNick)))
                        {
                            j += this.lowerNick.length();
                        }
                        else
                        {
                            char c = text.charAt(j++);
                            while ((Character.isLetterOrDigit(c)) &&
                                   (j < text.length()))
                                c = text.charAt(j++);
                            if (!Character.isLetterOrDigit(c)) --j;
                        }
                    }
                    // The closing marker is not added when the end falls on the last index or past
                    // it. A following '_' gets a different closing marker.
                    if ((j > 0) && (j < text.length()))
                    {
                        text = ChatPanel.insertAt(text,
                                                         (text.charAt(j) == '_') ? StringTable.I(867) :
                                                         StringTable.I(228),
                                                         j);
                    }
                }
                // The next search starts after the current end, so the inserted markers and the
                // nickname itself are not matched again.
                j = j == -1 ? -1 : text.toLowerCase().indexOf(this.prefix,
                                                                      j + 1);
            }
        }

        // The final line is built as opener, name color, separator, target, opener, text color,
        // separator and then the message text. appendFormatted parses this layout.
        text = StringTable.I(879) + nameColor + StringTable.I(1278) + target +
            StringTable.I(879) + textColor + StringTable.I(1281) +
            text;
        this.log.appendFormatted(text, notify, true);
    }

    /**
     * Makes the input read-only and greys it out while showing text. lastSent is cleared so the
     * next identical line is not treated as a repeat. Returns true only when no closeables are
     * registered.
     */
    public final boolean lockInput(String text)
    {
	this.input.setEditable(false);
	this.input.setBackground(Color.lightGray);
	this.input.setText(text);
	this.lastSent = "";
	this.inputUnlocked = false;
	return this.closeables.size() == 0;
    }

    /**
     * The field is cleared only when it was locked, so text typed in an already-editable field
     * survives.
     */
    public final void unlockInput()
    {
        if (!this.input.isEditable()) this.input.setText("");
	this.input.setEditable(true);
	this.input.setBackground(Color.white);
	this.inputUnlocked = true;
	updateTitle();
    }

    /**
     * Removes the given text from the list panel at index, which must be 0 or 1. A panel that was
     * never created is skipped.
     */
    public final void setPanelText(String text, int index)
    {
        if (this.panels[index] != null)
            this.panels[index].removeItem(text);
    }

    public final void clearPanel(int index)
    {
        if (this.panels[index] != null)
            this.panels[index].reset();
    }

    /**
     * Finds the first item equal to item and sets its icon together with the value. Nothing
     * happens if the panel or image is null or no item matches.
     */
    public final void setItemImage(String item, Image image,
                                   Integer value, int index)
    {
        if ((this.panels[index] == null) || (image == null))
            return;
        for (int i = 0; i < this.panels[index].getItemCount(); ++i) {
            if (this.panels[index].getItem(i).equals(item)) {
                this.panels[index].setItemIcon(i, image,
                                                    value);
                return;
            }
        }
    }

    public final void removeItemImage(String item, Image image,
                                   int index)
    {
        if ((this.panels[index] == null) || (image == null))
            return;
        for (int i = 0; i < this.panels[index].getItemCount(); ++i) {
            if (this.panels[index].getItem(i).equals(item)) {
                this.panels[index].removeIcon(i, image);
                return;
            }
        }
    }

    /**
     * Finds the first matching item and calls setItemSelected with its index and the checked flag.
     */
    public final void setItemChecked(String item, boolean checked,
                                     int index)
    {
        if (this.panels[index] == null) return;
        for (int i = 0; i < this.panels[index].getItemCount(); ++i) {
            if (this.panels[index].getItem(i).equals(item)) {
                this.panels[index].setItemSelected(i, checked);
                return;
            }
        }
    }

    /**
     * Only widens the frame, never shrinks it, so the side panel's preferred width fits. The
     * layout pass and the repaints of every panel are needed because AWT does not redo the layout
     * after setSize alone.
     */
    public final void fitToSidePanel()
    {
	if (this.sidePanel != null) {
	    Dimension size = getSize();
	    Dimension preferred =
                this.sidePanel.getPreferredDimensions();

	    if (size.width < preferred.width) {
		size.width = preferred.width;
		setSize(size);
		doLayout();
		show();
		repaint();
		this.panels[0].repaint();
		this.sidePanel.view.repaint();
		this.log.view.repaint();
	    }
	}
    }

    /**
     * Enter in the input clears the field and resets the Tab cycle before anything else.
     * GroupChat.handleCommand gets the first chance at the line. If processInput rejects the line,
     * the event falls through to Frame.action.
     */
    public final boolean action(Event event, Object arg)
    {
	if (event.target == this.input) {
	    this.recentIndex = -1;
	    this.input.setText("");

	    if (!GroupChat.handleCommand(this.chat, this, this, this.log,
                                         arg.toString()))
	    {
                if (handleInput(arg.toString(),true)) return true;
	    }
            else
            {
                return true;
            }
	} else {
	    if (event.target == this.selectButton) {
		String selectedItem = this.channelChoice.getSelectedItem();
		int i = this.channelChoice.getSelectedIndex();

		// Entries starting with the excluded prefix are ignored. An index below chat.tabCount
		// sends a prefixed line into this channel, and a higher index switches to that channel.
		if (!selectedItem.startsWith(StringTable.I(1548))) {
		    if (i < this.chat.tabCount) {
			this.chat.sendTo(this.channelName,
                                         StringTable.I(1552) + selectedItem);
		    } else {
			this.chat.selectChannel(selectedItem);
		    }
		    this.input.requestFocus();
		}
		return true;
	    }
	    // Builds a synthetic ActionEvent from the action panel. Its command's first character
	    // becomes the kind in actionPerformed, and the button label becomes the argument.
	    if (event.target == this.actionButton) {
		if (this.panels[1] != null) {
		    actionPerformed(new ActionEvent(this.panels[1], 0,
                                                    StringTable.I(1557) +
                                                    this.actionButton.getLabel()));
		}

		return true;
	    }
	}
	return super.action(event, arg);
    }

    /**
     * True when the same text was recorded less than 5000 ms ago. The placeholder's -1 time fails
     * the sentAt > 0 test, so an empty line never counts.
     */
    private boolean isRecent(String text)
    {
	long now = System.currentTimeMillis();
	for (int i = 0; i < this.history.size(); ++i) {
	    if (!text.equals(this.history.elementAt(i))) continue;
	    long sentAt = ((Long)this.historyTimes.elementAt(i)).longValue();
	    if ((sentAt > 0L) && (now - sentAt < 5000L))
		return true;
	}
	return false;
    }

    public final boolean handleInput(String text, boolean remember)
    {
        return processInput(text, remember, false);
    }

    /**
     * Returns false when a line is rejected (too long, a repeat or empty) and true when it was
     * accepted, even when a local toggle consumed it.
     */
    public final boolean processInput(String text, boolean remember, boolean allowRepeat)
    {
	this.log.setAutoScroll(true);
	String trimmed = text.trim();
	boolean handled = false;
	// An over-long line is not sent. A notice is logged and the trimmed text goes back into the
	// field so it can be edited.
	if (trimmed.length() > 4096) {
	    this.log.appendText(this.chat.getLabel(69));
            this.input.setText(trimmed);
	    return false;
	}
	String normalized = ChatPanel.replaceText(trimmed.toLowerCase(),
                                                StringTable.I(1), StringTable.I(226));

        // The repeat check runs before the empty check and resets the history cursor. normalized
        // is lowercased and has one string replaced, so case-only variants also count as repeats.
        if (this.lastSent.equals(normalized) || isRecent(trimmed))
        {
            this.historyPos = 1;
            return false;
        }

	if (trimmed.length() == 0) {
	    return false;
	}
        // Single-character lines and allowRepeat calls clear lastSent, so they can be repeated at
        // once.
        if ((!allowRepeat) && (trimmed.length() > 1)) {
            this.lastSent = normalized;
        } else {
            this.lastSent = EMPTY;
        }
	// Only exact normalized matches flip the four alert toggles read by playAlert. The list and
	// room modes exclude each other and do not set handled, so those lines are still sent. A line
	// with the command prefix that matches nothing is also sent as typed.
	if (trimmed.startsWith(StringTable.I(697))) {
	    if (normalized.equals(StringTable.I(1078))) {
		this.arrivalSound = (!this.arrivalSound);
		submitText(this.arrivalSound ?
                           StringTable.I(1084) :
                           StringTable.I(1092));
		handled = true;
	    } else if (normalized.equals(StringTable.I(1101))) {
		this.arrivalPage = (!this.arrivalPage);
		submitText(this.arrivalPage ?
                           StringTable.I(1108) :
                           StringTable.I(1123));
		handled = true;
	    } else if (normalized.equals(StringTable.I(1139))) {
		this.messageSound = (!this.messageSound);
		submitText(this.messageSound ?
                           StringTable.I(1146) :
                           StringTable.I(1162));
		handled = true;
	    } else if (normalized.equals(StringTable.I(1179))) {
		this.messagePage = (!this.messagePage);
		submitText(this.messagePage ?
                           StringTable.I(1187) :
                           StringTable.I(1210));
		handled = true;
	    } else if (normalized.equals(StringTable.I(1234)) ||
                       normalized.equals(StringTable.I(1247)))
            {
		this.listMode = (!this.listMode);
		this.roomMode = false;
		submitText(this.listMode ?
                           this.chat.getLabel(50) :
                           this.chat.getLabel(51));
	    } else if (normalized.startsWith(StringTable.I(1251)) ||
                       normalized.startsWith(StringTable.I(1266)))
            {
		this.roomMode = (!this.roomMode);
		this.listMode = false;
		submitText(this.roomMode ?
                           this.chat.getLabel(52) :
                           this.chat.getLabel(51));
	    }
	} else {
	    // When names are selected in the unlocked first panel, the line is prefixed with them.
	    // Each name gets a separator, and substring drops the final character, so for two
	    // one-character names a and b the joined part becomes a, separator, b.
	    String[] names = this.panels[0].getNames();
	    if ((names.length != 0) &&
                (!this.panels[0].isSelectionLocked()))
            {
		String joined = EMPTY;
		for (int j = 0; j < names.length; ++j) {
		    joined = joined + names[j] + StringTable.I(168);
		}

		trimmed = StringTable.I(1072) + joined.substring(0, joined.length() - 1) +
                    StringTable.I(1076) + trimmed;
	    }
	}

	if (remember) {
	    recordHistory(trimmed);
        }
 	if ((trimmed != null) && (!handled)) {
	    this.chat.sendTo(this.channelName, trimmed);
	}
	return true;
    }

    /**
     * Caps history at 21 entries including the placeholder. When the size is already over 20 the
     * oldest entry is dropped, then the placeholder is overwritten with the line and a fresh
     * placeholder is appended. history and historyTimes must stay the same length because they are
     * indexed together.
     */
    public final void recordHistory(String text)
    {
	if (this.history.size() > 20) {
	    this.history.removeElementAt(0);
	    this.historyTimes.removeElementAt(0);
	}
	this.history.setElementAt(text, this.history.size() - 1);
	this.historyTimes.setElementAt(new Long(System.currentTimeMillis()),
                                       this.historyTimes.size() - 1);
	this.history.addElement(EMPTY);
	this.historyTimes.addElement(new Long(-1L));
	this.historyPos = 1;
    }

    /**
     * The first character of the action command is the kind and the rest is the argument. An empty
     * command would make charAt throw.
     */
    public final void actionPerformed(ActionEvent event)
    {
	this.input.requestFocus();
	long now = System.currentTimeMillis();
	// More than 15000 ms after the last command sent from a panel, lastSent is cleared so the same
	// command can be sent again.
	if ((this.lastCommandTime > 0L) && (now - this.lastCommandTime >
                                            15000L))
	{
	    this.lastCommandTime = -1L;
	    this.lastSent = EMPTY;
	}
	String command = event.getActionCommand();
	char kind = command.charAt(0);
	String argument = command.substring(1);
	if (event.getSource() == this.panels[1]) {
	    if (this.panels[1].lookup != null) {
		String base = (String)this.panels[1].lookup.get(kind + EMPTY);
		if (base != null) {
		    String message = base + argument;
		    if (!this.lastSent.equals(message)) {
			this.lastSent = message;
			this.chat.sendTo(this.channelName, message);
			this.lastCommandTime = now;
		    }
		}
	    }
	} else if (event.getSource() == this.panels[0]) {
	    // For these kinds, Shift inserts the argument into the
	    // input. Otherwise a prefixed line is sent once, skipped if it equals lastSent.
	    if (((kind == 'r') || (kind == 'R') || (kind == 'm') || (kind == 'M')))
            {
		int modifiers = event.getModifiers();

		if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
		    insertAtCaret(argument);
		}
		else
                {
		    String message = StringTable.I(530) + argument;
		    if (!this.lastSent.equals(message)) {
			this.chat.sendTo(this.channelName, message);
			this.lastSent = message;
			this.lastCommandTime = now;
		    }
		}
	    } else if (kind == 'L') {
		String message = StringTable.I(534) + argument;
		GroupChat.handleCommand(this.chat, this, this, this.log,
                                        message);
	    }
	} else if (event.getSource() == this.log) {
	    // Clicks in the log insert text only while chatEnabled is false.
	    if (!this.chatEnabled)
		insertAtCaret(argument);
	}
    }

    /**
     * A space is put in front when the field's last character, not the character at the caret, is
     * a letter or digit. The caret ends after the inserted text, including that space.
     */
    public final void insertAtCaret(String text) {
	int caret = this.input.getCaretPosition();
	String current = this.input.getText();
	int length = current.length();
	if ((length > 0) && (Character.isLetterOrDigit(current.charAt(length - 1))) && (!text.startsWith(StringTable.I(226))))
        {
	    text = ' ' + text;
	}
	String updated = current.substring(0, caret) + text +
            current.substring(caret);
	this.input.setText(updated);
	this.input.setCaretPosition(caret + text.length());
    }

    /**
     * Moves command to the front of the 11 slots. If it is already present, the entries above it
     * shift down one place. If not, i starts at 10, so the last slot is overwritten. For example,
     * pushing c onto a,b,c,… gives c,a,b,…. setActive() must have filled the slots first, or
     * elementAt throws.
     */
    public final void pushRecent(String command) {
	int i = 10;
	for (int j = 0; j < 11; ++j) {
	    if (!this.recentCommands.elementAt(j).equals(command))
		continue;
	    i = j;
	    break;
	}

	for (int j = i; j > 0; --j) {
	    this.recentCommands.setElementAt(this.recentCommands.elementAt(j - 1), j);
	}

	this.recentCommands.setElementAt(command, 0);
	this.recentIndex = -1;
    }

    /**
     * Slot 3 only sets selectedName. Slots 0 and 1 queue the value with a timestamp. Each call
     * drops at most the oldest entry once it is over 2000 ms old and not alone, so the queue
     * shrinks slowly. Other slots are ignored.
     */
    public final void queueValue(String value, int slot) {
	if (slot == 3) {
	    this.selectedName = value;
	}
        else if ((slot >= 0) && (slot < 2))
        {
	    long now = System.currentTimeMillis();
	    synchronized (this.pendingTimes[slot]) {
		this.pendingTimes[slot].addElement(new Long(now));
		this.pendingValues[slot].addElement(value);
	    }

	    if ((this.pendingTimes[slot].size() > 1) && (now - ((Long)this.pendingTimes[slot].elementAt(0)).longValue() > 2000L))
            {
		synchronized (this.pendingTimes[slot]) {
		    this.pendingTimes[slot].removeElementAt(0);
		    this.pendingValues[slot].removeElementAt(0);
		}
	    }
	}
    }

    /**
     * Walks from the newest entry back and returns the newest value older than minAge, or null.
     * The value stays queued, so later calls can return it again.
     */
    private String takeStaleValue(int slot, long minAge) {
	String result = null;
	if ((slot >= 0) && (slot < 2))
        {
	    synchronized (this.pendingTimes[slot])
            {
		int i = this.pendingValues[slot].size();
                if (i <= 0)
                {
                    return result;
                }
                long now = System.currentTimeMillis();
                do
                {
                    --i;
                    if (now - ((Long)this.pendingTimes[slot].elementAt(i)).longValue() > minAge)
                        result = this.pendingValues[slot].elementAt(i).toString();
                }
                while ((i > 0) && (result == null));
            }
        }
        return result;
    }
    /**
     * Handles the function keys Event.F1 to Event.F12 on Event.KEY_ACTION. With no modifier or
     * with Shift a command is chosen. viaInput false sends it straight to the channel, and
     * viaInput true routes it through handleInput without recording history. Returns true when
     * the key was consumed.
     */
    private boolean handleCommandKey(int id, int key, int modifiers) {
	String command = null;
	boolean viaInput = true;
	if (id == Event.KEY_ACTION) {
	    if (modifiers == 0)
                switch (key)
                {
                case Event.F1:
                    command = StringTable.I(1465); viaInput = false; break;
                case Event.F2:
                    command = StringTable.I(1475); viaInput = false; break;
                case Event.F3:
                    command = StringTable.I(1481);
                    break;
                case Event.F4:
                    command = StringTable.I(1462); viaInput = false; break;
                case Event.F5:
                    command = StringTable.I(1484); viaInput = false; break;
                case Event.F6:
                {
                    // The F6 and F7 keys use the newest slot-0 value older than 700 ms. When none
                    // exists the key is still consumed, but nothing is sent.
                    String value = takeStaleValue(0, 700L);
                    if (value == null) return true;
                    GroupChat.handleCommand(this.chat, this, this, this.log,
                                            StringTable.I(534) + value);
                    return true;
                }
                case Event.F7:
                {
                    String value = takeStaleValue(0, 700L);
                    if (value == null)
                        return true;
                    command = StringTable.I(530) + value;
                    viaInput = false;
                    break;
                }
                case Event.F8:
                {
                    // F8 takes a stale slot-1 value and also stores it as selectedName, which
                    // Shift+F8 reuses later.
                    String value = takeStaleValue(1, 700L);
                    if (value == null)
                        return true;
                    queueValue(value, 3);
                    command = StringTable.I(1489) + value;
                    break;
                }
                case Event.F9:
                    command = StringTable.I(1494);
                    break;
                case Event.F10:
                    command = StringTable.I(1500);
                    break;
                case Event.F11:
                    command = StringTable.I(1506);
                    break;
                case Event.F12:
                    command = StringTable.I(1520);
                    break;
                default:
                    return false;
                }
            else
                if (modifiers == Event.SHIFT_MASK) {
                    switch (key)
                    {
                    case Event.F3:
                        command = StringTable.I(1527);
                        break;
                    case Event.F4:
                        command = StringTable.I(1535);
                        viaInput = false;
                        break;
                    case Event.F8:
                        // Without a stored name, command stays null, so the check below returns
                        // false and the key is not consumed.
                        if (this.selectedName == null)
                            break;
                        command = StringTable.I(1542) + this.selectedName;
                        break;
                    default:
                        return false;
                    }
                }
	    if ((this.chat == null) || (command == null))
                return false;
	    if (!viaInput)
                this.chat.sendTo(this.channelName, command);
	    else
                handleInput(command, false);
	    return true;
	}
	return false;
    }

    /**
     * A WindowEvent.WINDOW_CLOSING is turned into an old-style Event.WINDOW_DESTROY, so that
     * handleEvent reaches dispose().
     */
    public final void processEvent(AWTEvent event) {
	if ((event.getSource() == this) && ((event instanceof WindowEvent)) && (event.getID() == WindowEvent.WINDOW_CLOSING))
        {
	    handleEvent(new Event(null, Event.WINDOW_DESTROY, null));
	}
        else {
	    super.processEvent(event);
	}
    }

    public final boolean handleEvent(Event event) {
	int size = this.history.size();
	if (event.id == Event.KEY_ACTION_RELEASE) {
	    // commandReady is set on key release (Event.KEY_ACTION_RELEASE) and cleared after a
	    // function key is handled. A held key therefore fires only once until it is released.
	    this.commandReady = true;
	}
	if ((this.commandReady) && (handleCommandKey(event.id, event.key, event.modifiers)))
        {
	    this.commandReady = false;
	    return true;
	}
	if ((event.id == Event.KEY_ACTION) && (event.target == this.input)) {
	    // Up walks back through history while older entries remain, and Down
	    // walks forward. Leaving the placeholder first saves the current input there. With entries
	    // x, y and the placeholder, the first Up shows y and the second shows x.
	    if ((event.key == Event.UP) && (size > this.historyPos))
            {
		if (this.historyPos == 1) {
		    this.history.setElementAt(this.input.getText(), size - 1);
		}
		++this.historyPos;
		this.input.setText((String)this.history.elementAt(size -
                                                                  this.historyPos));
		return true;
	    }
            if ((event.key == Event.DOWN) && (this.historyPos > 1))
            {
		--this.historyPos;
		this.input.setText((String)this.history.elementAt(size -
                                                                  this.historyPos));
		return true;
	    }
	}
	if (((event.id == Event.KEY_PRESS) && ((event.key == Event.TAB) || (event.key == Event.ESCAPE))) && (event.target == this.input)) {
	    int m;
	    // Plain Tab steps through the recent slots, and Ctrl+Tab steps in reverse. Index -1 means
	    // an empty prefix and is always accepted, so the loop skipping empty slots always ends.
	    if (((!event.shiftDown()) && (event.key == Event.TAB)))
            {
                // cycle through the recent commands, skipping empty slots
                while (true)
                {
                    if (event.controlDown())
                    {
                        --this.recentIndex;
                        if (this.recentIndex < -1)
                            this.recentIndex = 10;
                    }
                    else
                    {
                        ++this.recentIndex;
                        if (this.recentIndex > 10)
                            this.recentIndex = -1;
                    }
                    String recent = this.recentIndex >= 0 ?
                        (String)this.recentCommands.elementAt(this.recentIndex) : EMPTY;
                    if ((!recent.equals(EMPTY)) || (this.recentIndex < 0))
                    {
                        String current = (this.input.getText()).toLowerCase();
                        // When the input already starts with one of these prefixes and contains
                        // the separator, the text up to and including it is replaced. Otherwise
                        // the recent command is put in front of the whole input.
                        if ((current.startsWith(StringTable.I(1459))) ||
                            (current.startsWith(StringTable.I(1462))) ||
                            (current.startsWith(StringTable.I(1276))))
                        {
                            m = current.indexOf(StringTable.I(1076));
                            if (m != -1)
                                this.input.setText(recent + this.input.getText().substring(m + 1));
                            else
                                this.input.setText(recent);
                        }
                        else
                        {
                            this.input.setText(recent + this.input.getText());
                        }
                    }
                    else
                    {
                        continue;
                    }
                    this.input.setCaretPosition((this.input.getText()).length());
                    return true;
                }
            } else {
		// Shift+Tab or Escape completes a name before the caret using the first panel's items. The
		// first pass splits words at spaces and the second at findWordStart. Each pass moves the
		// boundary back while completion leaves the length unchanged. For "hi al" with item Alice,
		// the boundary is 2 and the text becomes "hi Alice ".
		int j = this.input.getCaretPosition();
		String current = this.input.getText();
		String before = current.substring(0, j);
		String after = current.substring(j);
		if (0 < before.length())
                {
                    String[] items = this.panels[0].getItems();
                    int l = -1;
                    String completed = EMPTY;
                    for (m = 0; m < 2; ++m)
                    {
                        l = before.length();
                        String previous = EMPTY;
                        do
                        {
                            if (m == 0)
                                l = before.lastIndexOf(' ', l - 1);
                            else
                                l = findWordStart(before, l - 1);
                            if (l < 0)
                                l = -1;
                            completed = completeWord(before.substring(l + 1), items);
                        }
                        while ((l > 0) && (completed.length() == before.length() - l - 1));
                        if (l >= 0)
                            break;
                    }
                    before = (l < 0 ? EMPTY : before.substring(0, l + 1)) + completed;
                }
                this.input.setText(before + after);
                this.input.setCaretPosition(before.length());
		return true;
	    }
        }
        // After a window move, de-iconify, expose or focus gain, focus goes back to the input,
        // except for the channel selector, the buttons, and the input's own focus event.
        if ((event.id == Event.WINDOW_MOVED) || (event.id == Event.WINDOW_DEICONIFY) || (event.id ==
                                                               Event.WINDOW_EXPOSE) || (event.id == Event.GOT_FOCUS))
        {
            if ((event.target != this.channelChoice) && (event.target !=
                                                                this.selectButton) && (event.target !=
                                                                                         this.actionButton) && ((event.id != Event.GOT_FOCUS) ||
                                                                                                                (event.target != this.input)))
            {
                this.input.requestFocus();
            }
        }
        else if (event.id == Event.LOST_FOCUS) {
            this.log.requestReparse();
        } else if (event.id == Event.KEY_RELEASE) {
            if ((event.target == this.channelChoice) &&
                (event.key == Event.TAB))
                this.input.requestFocus();
        }
        else if (event.id == Event.WINDOW_DESTROY) {
            dispose();
        }
	return super.handleEvent(event);
    }

    /**
     * Swaps the selector at index 0 of inputRow, where the constructor placed the first one, and
     * takes its colors from the panels.
     */
    public final void setChoice(Choice choice) {
	this.channelChoice = choice;
	choice.setBackground(this.panels[0].defaultColor);
	choice.setForeground(this.log.defaultTextColor);

	this.inputRow.remove(0);
	this.inputRow.add(choice, StringTable.I(50), 0);
	validate();
    }

    public final void showChoice() {
	this.bottomPanel.add(StringTable.I(30),
                               this.inputRow);
	validate();
    }

    /**
     * Any previous action panel is removed first. The first list is narrowed from 200 to 140 so
     * the new 180-wide panel fits, and it copies the first list's row height and colors. The
     * lookup table maps a kind character to the text prefix used in actionPerformed.
     */
    public final void showActionButtons(Hashtable lookup) {
	if (this.panels[1] != null) {
	    hideActionButtons();
	}

	this.actionPanel = new Panel(new BorderLayout());
	this.actionButton = new Button(StringTable.I(226));

	this.panels[1] =
            new ScrollTextPanel(this, 1, Color.lightGray, false,
                                false,false);
	this.panels[1].lookup = lookup;
	this.panels[0].setPreferredDimensions(140, 80);
	this.panels[1].setPreferredDimensions(180, 80);
	this.panels[1].rowHeight = this.panels[0].rowHeight;
	this.panels[1].defaultColor = this.panels[0].defaultColor;
	this.panels[1].highlightColor = this.panels[0].highlightColor;
	this.panels[1].scrollbar.setBackground(this.panels[0].defaultColor);

	this.actionPanel.add(StringTable.I(24), this.actionButton);

	this.actionPanel.add(StringTable.I(50), this.panels[1]);
	this.bottomPanel.add(StringTable.I(41), this.actionPanel);
	validate();
    }

    /**
     * Also runs from the constructor, where color may be null when no image was given.
     */
    public final void setPanelColor(Color color) {
	for (int i = 0; i < this.panels.length; ++i)
	    if (this.panels[i] != null) {
		this.panels[i].highlightColor = color;
		this.panels[i].dirty = true;
		this.panels[i].repaint();
	    }
    }

    /**
     * Restores the first list's width to 200, undoing showActionButtons. panels[1] stays set, so
     * the action button path in action() still checks it.
     */
    public final void hideActionButtons()
    {
	if (this.actionPanel != null) {
	    this.bottomPanel.remove(this.actionPanel);
	    this.actionPanel = null;
	    this.actionButton = null;
	    this.panels[0].setPreferredDimensions(200, 80);
	    validate();
	}
    }

    public final void setLocked(boolean locked) {
	this.isLocked = locked;
    }

    public final void addCloseable(Object closeable) {
	this.closeables.addElement(closeable);
    }

    /**
     * After closing the frame, releases every registered closeable through the chat in order and
     * logs how many there were.
     */
    public final void dispose()
    {
	this.chat.removeHandler(this);
	super.dispose();
	boolean released = false;
	GroupChat.logLine(StringTable.I(1399) +
                          this.closeables.size() +
                          StringTable.I(1409));

	while (this.closeables.size() > 0) {
	    Object closeable = this.closeables.elementAt(0);
	    this.closeables.removeElementAt(0);
	    this.chat.removeHandler(closeable);
	    released = true;
	}

	// When the input is unlocked, geometry is reported with -100 for unchanged values. After a
	// release, only the window centre is passed: x 100 with width 400 gives 300. If the input is
	// locked, all zeros are reported.
	if (this.inputUnlocked) {
	    int width = getSize().width;
	    int height = getSize().height;
	    int x = getLocation().x;
	    int y = getLocation().y;
	    int spacing = this.log.getLineSpacing();

	    // -100 marks values that did not change
	    if (this.savedLocation == x + (y << 16)) {
		x = y = -100;
	    }

	    if (released) {
		if ((x != -100) && (y != -100))
                {
		    x += width / 2;
		    y += height / 2;
		}
		this.chat.moveChannel(this.channelName, -100, -100, -100, x,
                                      y);
	    } else {
		if (this.savedSize == width + (height << 16)) {
		    width = height = -100;
		}
		if (spacing == this.lineSpacing) {
		    spacing = -100;
		}
		this.chat.moveChannel(this.channelName, spacing, width, height, x, y);
	    }

	}
	else {
	    this.chat.moveChannel(this.channelName, 0, 0, 0, 0, 0);
	}

	// The disposed flag is set only after moveChannel, so other windows refreshed here see this
	// window as closed.
	this.disposed = true;
	PrivateChatFrame.refreshAll();
    }

    /**
     * Returns the content panel only while embedded, and null when the window stands alone.
     */
    public final Panel getPanel() {
	if (this.panelVisible) {
            if (this.contentPanel == null)
                GroupChat.logLine(StringTable.I(5715));
            return this.contentPanel;
	}
	return null;
    }

    public static final void markChat(GroupChat groupChat, long id) {
        groupChat.stopped = true;
        rememberId(id);
    }

    /**
     * Adds id to the shared ChatPanel.instances once, and ignores duplicates.
     */
    public static final void rememberId(long id) {
	Long boxed = new Long(id);
	if (!ChatPanel.instances.contains(boxed))
	    ChatPanel.instances.addElement(boxed);
    }

    /**
     * Call this once after construction. A standalone window queues the image once and
     * adds its content panel, and shows it when showNow is set. Each call appends 11 empty
     * recent-command slots and sets the nickname state.
     */
    public final void setActive(boolean embedded, boolean showNow)
    {
	this.panelVisible = embedded;

	setBackground(Color.lightGray);
	this.log.setBackground(Color.lightGray);
	this.input.setBackground(Color.white);
	this.panels[0].setBackground(Color.lightGray);

	if ((!embedded) && (this.pendingImage != null)) {
	    Image image =
                this.chat.queueImage(this.pendingImage,
                                     this.log.view);
	    this.log.applyImageColor(this.pendingImage, image,
                                     -1);
	    this.pendingImage = null;
	}

	if (!embedded) {
	    add(StringTable.I(50), this.contentPanel);
	}
	if ((!embedded) && (showNow)) {
	    show();
	}
	for (int i = 0; i < 11; ++i) {
	    this.recentCommands.addElement(EMPTY);
	}
	// prefix is the part of myName before the first separator, lowercased and cut to 4 characters,
	// so Nickname gives nick. displayMessage searches for prefix and then checks for the full
	// lowerNick.
	this.lowerNick = this.chat.myName.toLowerCase();
	this.prefix =
            (this.chat.myName.indexOf(StringTable.I(226)) ==
             -1 ? this.chat.myName :
             this.chat.myName.substring(0,
                                        this.chat.myName.indexOf(StringTable.I(226)))).toLowerCase();
	if (this.prefix.length() > 4) {
	    this.prefix = this.prefix.substring(0, 4);
	}
	updateTitle();
    }

    public final void updateTitle() {
	setTitle(this.chat.getLabel(71) + this.chat.myName +
                 this.chat.getLabel(72) + this.channelName);
    }

    /**
     * Allocates one byte per pixel. setPixels indexes it with bufferWidth as the row stride, so
     * this must run before any pixels arrive.
     */
    public final void setDimensions(int width, int height)
    {
	this.pixelBuffer = new byte[width * height];
	this.bufferWidth = width;
    }

    public final void setProperties(Hashtable properties) {
    }

    public final void setColorModel(ColorModel model) {
    }

    public final void setHints(int hints) {
    }

    /**
     * Copies each source pixel to x+i+(y+j)*bufferWidth. With x 1, y 2 and width 4, the first
     * pixel lands at index 9. The int variant keeps only the low byte of each pixel.
     */
    public final void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int offset, int scansize)
    {
	for (int i = 0; i < w; ++i)
	    for (int j = 0; j < h; ++j)
		this.pixelBuffer[(x + i + (y + j) * this.bufferWidth)] = pixels[(j * scansize + i + offset)];
    }

    public final void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int offset, int scansize)
    {
	for (int i = 0; i < w; ++i)
	    for (int j = 0; j < h; ++j)
		this.pixelBuffer[(x + i + (y + j) * this.bufferWidth)] = (byte)pixels[(j * scansize + i + offset)];
    }

    /**
     * Detaches from imageSource, which must have been set and registered elsewhere, then hands the
     * buffer to storeId unless the producer reported an error or an abort.
     */
    public final void imageComplete(int status) {
	this.imageSource.removeConsumer(this);
	this.imageSource = null;
	if ((status != IMAGEERROR) && (status != IMAGEABORTED)) storeId(this.pixelBuffer);
    }

    // an 8-byte image holds a little-endian id
    private static void storeId(byte[] bytes) {
	if (bytes.length == 8) {
	    long l = 0L;
	    // Reads from byte 7 down to byte 0, shifting left each time, so byte 0 ends up lowest.
	    // Bytes 1,0,0,0,0,0,0,0 give id 1.
	    for (int i = 7; i >= 0; --i) {
		l <<= 8;
		l |= bytes[i] & 0xFF;
	    }
	    rememberId(l);
	}
    }

    public static String alertSound = StringTable.I(1391);
    public GroupChat chat;
    public String channelName;
    /**
     * The last line, command or normalized text sent. It is compared against new input to suppress
     * repeats and is cleared on lock or timeout.
     */
    private String lastSent = "";

    Vector history = new Vector();
    Vector historyTimes = new Vector();

    /**
     * Holds 11 recent-command slots, indexes 0–10. recentIndex -1 means none is selected.
     */
    private Vector recentCommands = new Vector(11);
    private int recentIndex = -1;
    int historyPos = 1;
    String EMPTY = "";

    public ScrollTextPanel[] panels = new ScrollTextPanel[2];
    public ChatPanel log;
    public ChatPanel sidePanel;
    public TextField input;
    public volatile Choice channelChoice;
    public Button selectButton;
    public Panel inputRow;
    public Button actionButton;
    private Panel actionPanel;
    private Panel contentPanel;
    private Panel bottomPanel;

    private Vector closeables = new Vector();
    public boolean disposed = false;
    private boolean panelVisible = false;
    public boolean chatEnabled = true;
    public boolean inputUnlocked = true;
    public boolean isLocked = false;
    private boolean commandReady = true;

    private long lastAlertTime = -1L;
    private long lastCommandTime = -1L;
    /**
     * One timestamp list and one value list per queue slot, kept in step by queueValue.
     */
    private Vector[] pendingTimes = { new Vector(),
                                      new Vector() };

    private Vector[] pendingValues = { new Vector(),
                                       new Vector() };

    private String selectedName = null;
    private boolean selectedFlag = false;
    boolean sizeFlag = false;

    /**
     * Packed x + y*65536, as written by the constructor and compared in dispose().
     */
    public int savedLocation = -1;
    private int savedSize = -1;
    private int lineSpacing = -1;

    /**
     * Counts displayMessage calls for the doubling repaint schedule, up to 65536.
     */
    private int actionCount = 0;
    private int actionThreshold = 1;
    private final int maxActions = 65536;

    /**
     * Holds the image name that setActive() queues. It is cleared after use so the image is
     * loaded once.
     */
    public String pendingImage;

    public Font smallFont =
        new Font(StringTable.I(524), Font.PLAIN, 12);

    public Font largeFont =
        new Font(StringTable.I(524), Font.PLAIN, 16);

    /**
     * The four alert flags flipped by typed commands. playAlert reads the arrival pair for kind 0
     * and the message pair for other kinds.
     */
    public boolean arrivalSound = false;
    public boolean arrivalPage = false;
    public boolean messageSound = false;
    public boolean messagePage = false;

    public boolean listMode = false;
    public boolean roomMode = false;
    /**
     * Both are set in setActive() and stay null before it. displayMessage depends on them being
     * set.
     */
    public String prefix;
    public String lowerNick;
    public ImageProducer imageSource;
    private byte[] pixelBuffer;
    private int bufferWidth = -1;
    public String redName =
        StringTable.I(1066);
    public String greenName =
        StringTable.I(1068);
    public String userName =
        StringTable.I(1070);
}
