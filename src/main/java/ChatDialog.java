/*
 * Builds and runs small AWT windows from a compact text description, sends the user's input back
 * to a GroupChat as a command, and lets later commands change the widgets. The constructor reads
 * the title and window options, then buildContainer walks the rest of the description with a
 * single shared cursor (position) through the read* helpers. Each widget it creates goes into two
 * parallel vectors (the component and its tag string) and into a table keyed by type letter plus a
 * per-type count. User actions, along with mouse presses on labels, go to action, which reads the
 * tag of the source widget to decide whether to open a link, move focus, publish, or close.
 * publish collects widget values through textAt, and applyCommand, updateByTitle and handleChoice
 * find widgets by key and change them through setValue.
 */
import static strings.StringTable.lookup;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A top-level window built from a description string; it handles its own mouse, key and
 * choice-selection events and sends them through the tag of each widget.
 */
public class ChatDialog extends Frame implements MouseListener, KeyListener, ItemListener {

    /**
     * Every dialog still open, added at the end of the constructor and removed in dispose;
     * disposeByTitle and updateByTitle find windows here by exact title.
     */
    static Vector openWindows = new Vector(10, 5);
    /**
     * Set by the 's' window option; publish puts it in front of every command sent to the chat.
     */
    private String commandPrefix;
    /**
     * Also set by the 's' window option; it is the first field of every published message.
     */
    private String namePrefix;

    /**
     * Time the constructor finished, in milliseconds; publish and maybeDispose compare against it
     * with a 2000 ms window.
     */
    private long openedAt;

    /**
     * Parse cursor into the description, shared by every read* helper and by nested buildContainer
     * calls, so one description must be read strictly left to right.
     */
    private int position = 0;

    /**
     * components and values are parallel: index i holds a widget and its tag string, and textAt,
     * publish and action depend on the two staying aligned.
     */
    private Vector components = new Vector(10, 10);
    private Vector values = new Vector(10, 10);
    /**
     * Maps keys such as "l0" or "b2" (type letter plus the count for that letter) to widgets, for
     * applyCommand and the initial-focus option.
     */
    private Hashtable namedComponents = new Hashtable();
    /**
     * Maps a Choice to its raw action string; handleChoice splits that string into pairs of item
     * text and command.
     */
    private Hashtable choiceActions = new Hashtable();
    /**
     * One counter per type character (type & 0xff), shared across nested panels, so each
     * positionKey stays unique for the whole dialog.
     */
    private byte[] typeCounts = new byte[256];

    /**
     * Radio groups keyed by the code after a checkbox 'r' option, so checkboxes that give the same
     * code share one CheckboxGroup.
     */
    private Hashtable radioGroups = new Hashtable();

    private GroupChat chat = null;

    /**
     * First character of GroupChat.separator; it goes between fields of a published message.
     */
    public static final char separator = GroupChat.separator.charAt(0);

    /**
     * True only while action is inside a publish call for a tag that holds the lookup(964) marker;
     * publish then sends just the source's value.
     */
    private boolean forceTarget = false;
    /**
     * Set by a space or Enter key press in handleEvent; for 2000 ms after opening, publish and
     * maybeDispose ignore requests once it is set.
     */
    private boolean submitted = false;

    /**
     * Key into namedComponents from the 'o' window option; paint gives that widget focus the first
     * time it runs.
     */
    private String initialFocusKey = null;
    private boolean needsFocus = true;

    /*** creation ***/

    public static final void openWindow(String script, String values,
                                        GroupChat owner) {

        // Adds a set of fixed elements to the caller's script, including a text area whose text is
        // the given values, and closing end markers, then builds the dialog with no GroupChat
        // reference and passes the window to the owner if there is one. A char 245 in the values
        // is written as 'o' and a combining tilde, so it does not end the text area's field.
        ChatDialog cd = new ChatDialog(
                (script +
                        'õ' + 'ã' + 't' + values.replace("õ", "o\u0303") + 'õ' + 'V' + '\u0085' + 's' + lookup(1301) +
                        'ã' + lookup(1304) + 'õ' + 'd' + 'ã' + lookup(1284) +
                        'ã' + 'ã' + 'ã'), null);

        if (owner != null) {
            owner.placeWindows(cd, true);
        }

    }

    /**
     * Returns the text from the cursor up to the next char 245 and moves past that separator; if
     * no separator is left, indexOf gives -1 and substring throws.
     */
    public final String readField(String description) {

        int next = description.indexOf((char) 245, position);
        String field = description.substring(position, next);

        position = next + 1;
        return field;

    }

    /**
     * Reads one character as a small number counted from 'A': 'A' gives 0 and 'M' gives 12;
     * characters below 'A' give negative results.
     */
    public final int readCode(String description) {

        int next = (int) description.charAt(position) - (int) 'A';
        position++;
        return next;

    }

    /**
     * Lowercases the whole description on each call and reads one character, so both 't' and 'T'
     * give true and any other character gives false.
     */
    public final boolean readFlag(String description) {

        char next = description.toLowerCase().charAt(position++);
        return (next == 't');

    }

    public final char readChar(String description) {

        char next = description.charAt(position++);
        return next;

    }

    /**
     * Returns the raw character code, used for colour parts and as the bytes of readInt.
     */
    public final int readCharCode(String description) {

        char next = description.charAt(position++);
        return (int) next;

    }

    /**
     * Two characters as a big-endian 16-bit value: codes 1 and 44 give 1*256+44 = 300.
     */
    public final int readInt(String description) {

        int high = readCharCode(description);
        int low = readCharCode(description);

        return (high * 256 + low);

    }

    /**
     * Looks at the current character and consumes it only when it is the end marker 'ã'; every
     * option loop in this class ends through this check.
     */
    public final boolean consumeEnd(String description) {

        if (description.charAt(position) == 'ã') {
            position += 1;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Three character codes taken in order as red, green and blue; codes above 255 make the Color
     * constructor throw.
     */
    public final Color readColor(String description) {

        return (new Color(readCharCode(description), readCharCode(description),
                          readCharCode(description)));

    }

/*** building ***/

    private void register(Component c, Object description) {

        // Appends to both parallel vectors together so the component and its tag keep the same
        // index.
        components.addElement(c);
        values.addElement(description);

    }

    /**
     * Reads the header of one container (an optional 'U' image field that may repeat, then a
     * layout letter), then reads elements until the end marker and returns the filled panel. The
     * local String named position holds the layout constraint and hides the field, which is why
     * the cursor is reached as this.position here. 'G' reads four readCode values as rows,
     * columns, horizontal gap and vertical gap. A missing or unknown layout letter is pushed back
     * and gives a BorderLayout.
     */
    private Container buildContainer(String description) {

        Component c = null;
        LayoutManager lm = null;

        String imageName = null;

        boolean usePositions = false;

/* layout */

        boolean done;

        String constraint = lookup(50);

        // Only 'U' sets done to true, so the header loop runs again after an image field; any
        // layout letter ends it.
        do {

            done = false;

            switch (readChar(description)) {

                case 'U':
                    imageName = readField(description);
                    done = true;
                    break;

                case 'F':
                    lm = new FlowLayout();
                    break;

                case 'G':
                    lm = new GridLayout(readCode(description),
                                        readCode(description), readCode(description),
                                        readCode(description));
                    break;

                case 'B':
                    // keeps the 'B' consumed; any other character is pushed back below
                    this.position++;

                default:

                    this.position--;

                    lm = new BorderLayout();
                    usePositions = true;
                    break;

            }

        }
        while (done);

/* container */

        Container p;

        if (imageName != null) {
            // A 'U' field becomes a BufferedPanel with the image that chat.loadImage loads, so
            // chat must be set when a description uses it.
            p = new BufferedPanel(lm, chat.loadImage(imageName));
        } else {
            p = new Panel(lm);
        }

        int fontSize;

        // style and fontSize give the font; labels, buttons and text areas reset them, but a
        // checkbox keeps whatever the previous element left.
        int style = Font.PLAIN;
        fontSize = 12;

        boolean editable;
        int scrollbars;

        while (!consumeEnd(description)) {

            // In a BorderLayout each element may start with S, E, W, N or C; any other character
            // is pushed back and the element goes to the lookup(50) constraint.
            if (usePositions) {

                switch (readChar(description)) {

                    case 'S':
                        constraint = lookup(30);
                        break;

                    case 'E':
                        constraint = lookup(36);
                        break;

                    case 'W':
                        constraint = lookup(41);
                        break;

                    case 'N':
                        constraint = lookup(24);
                        break;

                    case 'C':
                        constraint = lookup(50);
                        break;

                    default:
                        this.position--;
                        constraint = lookup(50);
                        break;

                }

            }

/* elements */

            String tag = lookup(1060);

            char type = readChar(description);

            // Takes the counter before adding one, so the first label gets key "l0" and the third
            // button gets "b2".
            String positionKey = "" + type + (typeCounts[type & 0xff]++);

            switch (type) {

                case 'l': // label

                    String labelText = readField(description);
                    LabelButton lab = new LabelButton(labelText);

                    lab.setBackground(Color.lightGray);

                    boolean copy = false;

                    style = Font.PLAIN;
                    fontSize = 12;

                    // Label options run until the end marker; an unknown option letter is consumed
                    // and ignored, and the same holds in the other option loops.
                    while (!consumeEnd(description)) {

                        switch (readChar(description)) {

                            case 'c':
                                lab.toggleFlags(0x40000);
                                break;
                            case 'l':
                                lab.toggleFlags(0x20000);
                                break;
                            case 'r':
                                lab.toggleFlags(0x80000);
                                break;
                            case 't':
                                copy = true;
                                break;
                            case 'u':
                                lab.toggleFlags(1);
                                break;
                            case 'n':
                                tag += lookup(1371);
                                break;
                            case 's':
                                // The 's' option adds the marker, the field text and an end marker
                                // to the tag, so clicking the label publishes that text through
                                // action and textAt.
                                tag += (lookup(964) + readField(description) +
                                        'ã');
                                lab.setCursor(new Cursor(Cursor.HAND_CURSOR));
                                break;
                            case 'h':
                                lab.setBackground(readColor(description));
                                break;
                            case 'f':
                                lab.setForeground(readColor(description));
                                break;
                            case 'b':
                                style = Font.BOLD;
                                break;
                            case 'p':
                                style = Font.PLAIN;
                                break;
                            case 'i':
                                style = Font.ITALIC;
                                break;
                            case 'g':
                                fontSize = readCode(description);
                                break;

                        }

                    }

                    lab.setFont(new Font(lookup(524), style, fontSize));

                    // The 't' option clears the background after the light grey default and any
                    // 'h' colour, so the label uses its parent's background.
                    if (copy) {
                        lab.setBackground(null);
                    }

                    c = lab;

                    // Labels are the only elements given this mouse listener, so a press on them
                    // reaches action through mousePressed.
                    c.addMouseListener(this);
                    register(c, tag);
                    break;

                case 'p': // panel

                    // A nested panel reads from the same cursor and counters; it is added to the
                    // layout but not registered, so it has no tag and no value.
                    c = buildContainer(description);
                    break;

                case 'x': // checkbox

                    tag = lookup(1351);

                    Checkbox cb = new Checkbox();

                    while (!consumeEnd(description)) {

                        switch (readChar(description)) {

                            case 'l':
                                String title = readField(description);
                                cb.setLabel(title);
                                break;
                            case 'd':
                                cb.disable();
                                break;
                            case 'h':
                                cb.setBackground(readColor(description));
                                break;
                            case 'f':
                                cb.setForeground(readColor(description));
                                break;
                            case 'b':
                                style = Font.BOLD;
                                break;
                            case 'p':
                                style = Font.PLAIN;
                                break;
                            case 'i':
                                style = Font.ITALIC;
                                break;
                            case 'g':
                                fontSize = readCode(description);
                                break;
                            case 's':
                                cb.setState(readFlag(description));
                                break;
                            case 'r':
                                // Checkboxes that give the same 'r' code share one group, which
                                // makes them exclusive radio buttons.
                                Integer groupKey = new Integer(readCode(description));
                                CheckboxGroup cg = (CheckboxGroup) radioGroups.get(groupKey);
                                if (cg == null) {
                                    cg = new CheckboxGroup();
                                    radioGroups.put(groupKey, cg);
                                }
                                cb.setCheckboxGroup(cg);
                                break;

                        }

                    }

                    cb.setFont(new Font(lookup(524), style, fontSize));

                    c = cb;
                    register(c, tag);
                    break;

                case 'b': // button

                    String title = readField(description);

                    c = new Button(title);

                    style = Font.PLAIN;
                    fontSize = 12;

                    String url = null;

                    // Button options add markers to the tag; action later searches the tag for
                    // link, focus, publish and close markers, and textAt uses the 'k' field as the
                    // button's value in place of its label.
                    while (!consumeEnd(description)) {

                        switch (readChar(description)) {

                            case 'S':
                                // Stores the readCode number as decimal text followed by an end
                                // marker; action later parses it back into an index in components.
                                tag += (lookup(1361) + readCode(description) + 'ã');
                                break;
                            case 'k':
                                tag += (lookup(1056) + readField(description) + 'ã');
                                break;
                            case 'u':
                                url = readField(description);
                                tag += (lookup(1330) + url + 'ã');
                                break;
                            case 'd':
                                tag += lookup(1321);
                                break;
                            case 'n':
                                tag += lookup(1351);
                                break;
                            case 'o':
                                tag += lookup(1338);
                                break;
                            case 'h':
                                c.setBackground(readColor(description));
                                break;
                            case 'f':
                                c.setForeground(readColor(description));
                                break;
                            case 'b':
                                style = Font.BOLD;
                                break;
                            case 'p':
                                style = Font.PLAIN;
                                break;
                            case 'i':
                                style = Font.ITALIC;
                                break;
                            case 'g':
                                fontSize = readCode(description);
                                break;
                            case 's':
                                tag += lookup(1313);
                                break;

                        }

                    }

                    c.setFont(new Font(lookup(524), style, fontSize));

                    register(c, tag);
                    break;

                case 'f': // textfield
                    // The initial text field comes first, then readCode gives the column count.
                    TextField tf = new TextField(readField(description),
                                                 readCode(description));

                    Color bg = Color.white;
                    Color fg = Color.black;

                    tag = lookup(1351);

                    while (!consumeEnd(description)) {

                        switch (readChar(description)) {

                            case 'e':
                                tf.setEditable(readFlag(description));
                                break;
                            case 'c':
                                tf.setEchoChar(readChar(description));
                                break;
                            case 'h':
                                bg = readColor(description);
                                break;
                            case 'f':
                                fg = readColor(description);
                                break;

                        }

                    }

                    tf.setBackground(bg);
                    tf.setForeground(fg);

                    c = tf;
                    register(c, tag);
                    break;

                case 't': // textarea
                    editable = false;
                    scrollbars = TextArea.SCROLLBARS_NONE;

                    tag = "";

                    String input = readField(description);

                    // Rows and columns are both readCode values, so 'A' means 0.
                    int rows = readCode(description);
                    int columns = readCode(description);

                    bg = Color.white;
                    fg = null;

                    fontSize = 12;

                    while (!consumeEnd(description)) {

                        switch (readChar(description)) {

                            case 'b':
                                scrollbars = TextArea.SCROLLBARS_BOTH;
                                break;
                            case 'w':
                                scrollbars = TextArea.SCROLLBARS_HORIZONTAL_ONLY;
                                break;
                            case 's':
                                scrollbars = TextArea.SCROLLBARS_VERTICAL_ONLY;
                                break;
                            case 'e':
                                editable = true;
                                break;
                            case 'h':
                                bg = readColor(description);
                                break;
                            case 'f':
                                fg = readColor(description);
                                break;
                            case 'g':
                                fontSize = readCode(description);
                                break;

                        }

                    }

                    c = new TextArea(input, rows, columns, scrollbars);

                    ((TextArea) c).addKeyListener(this);

                    // The text area always uses the plain style; only the 'g' option changes its
                    // size.
                    c.setFont(new Font(lookup(524), Font.PLAIN, fontSize));

                    if (bg != null) {
                        c.setBackground(bg);
                    }
                    if (fg != null) {
                        c.setForeground(fg);
                    }

                    ((TextArea) c).setEditable(editable);

                    // Only an editable text area gets the lookup(1351) marker, so a read-only area
                    // is never included by publish.
                    if (editable) {
                        tag += lookup(1351);
                    }

                    register(c, tag);
                    break;

                case 'o': // choice
                    tag = lookup(1351);

                    Choice ch = new Choice();

                    int selected = -1;

                    // A choice has two sections that each end with a marker: options first, then
                    // item texts.
                    while (!consumeEnd(description)) {

                        switch (readChar(description)) {

                            case 'h':
                                ch.setBackground(readColor(description));
                                break;
                            case 'f':
                                ch.setForeground(readColor(description));
                                break;
                            case 'c':
                                // The index is applied only after the items are added; a negative
                                // code leaves the default selection.
                                selected = readCode(description);
                                break;
                            case 'd':
                                ch.disable();
                                break;
                            case 'a':
                                ch.addItemListener(this);
                                // Only choices with an 'a' option get the item listener; the field
                                // is the action list that handleChoice splits.
                                choiceActions.put(ch, readField(description));
                                break;

                        }

                    }

                    while (!consumeEnd(description)) {
                        ch.add(readField(description));
                    }

                    if (selected >= 0) {
                        ch.select(selected);
                    }

                    c = ch;
                    register(c, tag);
                    break;

                case 'i': // list

                    tag = lookup(1351);

                    // The first readCode is the number of visible rows, and the flag turns
                    // multiple selection on.
                    List list = new List(readCode(description),
                                         readFlag(description));

                    while (!consumeEnd(description)) {
                        list.add(readField(description));
                    }

                    c = list;
                    register(c, tag);
                    break;

                case 'c': // canvas

                    tag = "";

                    String text = readField(description);

                    // The text field gives both constructor options through estimateHeight and
                    // estimateWidth, and appendFormatted runs only when the text is not empty.
                    ChatPanel canvas = new ChatPanel(chat, ChatPanel.estimateHeight(text),
                                                      ChatPanel.estimateWidth(text), true, true, false);
                    canvas.setParentFrame(this);

                    String iconName = null;
                    int iconCode = 0;
                    int initialLines = 0;
                    int preferredWidth = -1, preferredHeight = -1;

                    Color foreground = null;
                    Color background = null;

                    while (!consumeEnd(description)) {

                        switch (readChar(description)) {

                            case 'i':
                                iconName = readField(description);
                                // The icon field is followed by a 16-bit readInt index, and both
                                // are handed to applyImage after the option loop.
                                iconCode = readInt(description);
                                break;
                            case 'h':
                                background = readColor(description);
                                break;
                            case 'f':
                                foreground = readColor(description);
                                break;
                            case 's':
                                preferredWidth = readInt(description);
                                preferredHeight = readInt(description);
                                break;
                            case 't':
                                tag = readField(description);
                                break;
                            case 'o':
                                initialLines = 0;

                        }

                    }

                    if (iconName != null) {
                        canvas.applyImage(chat.loadImage(iconName), iconCode);
                    }
                    if (background != null) {
                        canvas.defaultBackground = background;
                        canvas.view.setBackground(background);
                    }
                    if (foreground != null) {
                        canvas.foregroundColor = foreground;
                    }
                    // The preferred size applies only when a positive width was read; otherwise
                    // preferredWidth stays -1.
                    if (preferredWidth > 0) {
                        canvas.setPreferredDimensions(preferredWidth, preferredHeight);
                    }
                    if (text.length() > 0) {
                        canvas.appendFormatted(text, true, false);
                    }

                    c = canvas;
                    register(c, tag);
                    break;

                case 'h': // text block


                    tag = lookup(1351);

                    // A true flag gives ScrollTextPanel a value of 2 and false gives 1, followed by a
                    // required background colour.
                    int maxLines = readFlag(description) ? 2 : 1;

                    Color listColor = readColor(description);

                    ScrollTextPanel ca = new ScrollTextPanel(null, maxLines, listColor, false, false, true);

                    ca.setPreferredDimensions(120, 120);

                    String line;

                    while (!consumeEnd(description)) {

                        // Each line is a text field followed by its own colour, drawn in a plain
                        // 14-point font.
                        line = readField(description);

                        ca.addLine(line,
                             readColor(description), ChatPanel.getFontStyled(false, false, 14),
                             GroupChat.tagPlain);
                    }

                    c = ca;
                    register(c, tag);
                    break;

                default:

                    // An unknown type character gives a placeholder label that gets a key but is
                    // not registered, so it has no tag; note that the element's remaining
                    // characters are not skipped.
                    c = new Label(lookup(1382));
                    break;

            }

            if (c != null) {

                namedComponents.put(positionKey, c);

                // The constraint only applies to BorderLayout containers; other layouts add in
                // order of reading.
                if (usePositions) {
                    p.add(constraint, c);
                } else {
                    p.add(c);
                }

            }

        }

        return p;

    }

    /**
     * Finds the component by identity in the parallel vector and returns its value; components
     * that are not registered give lookup(226).
     */
    public final String textOf(Object component) {

        for (int i = 0; i < components.size(); i++) {
            if (components.elementAt(i) == component) {
                return textAt(i);
            }
        }

        return lookup(226);

    }

    /**
     * Builds the value of one registered component from its type. The instanceof checks are not
     * exclusive, so a later match replaces an earlier answer. An empty or null result becomes
     * lookup(226).
     */
    public final String textAt(int position) {

        Object c = components.elementAt(position);

        String value = (String) values.elementAt(position);

        String answer = null;

        if (c instanceof TextField) {
            answer = ((TextField) c).getText();
        }

        if (c instanceof Button) {

            // Returns the text that starts a fixed three characters past the start of the
            // lookup(1056) marker and ends at the next end marker.
            if (value.indexOf(lookup(1056)) != -1) {
                answer = value.substring(value.indexOf(lookup(1056)) + 3,
                                         value.indexOf('ã', value.indexOf(lookup(1056)) + 3));
            } else {
                answer = ((Button) c).getLabel();
            }
        }

        if (c instanceof TextArea) {
            answer = ((TextArea) c).getText();
        }

        if (c instanceof List) {

            String[] selected = ((List) c).getSelectedItems();

            String flat = "";

            // Joins the selected items with char 245: "a" and "b" give "a", char 245, "b"; with
            // nothing selected the value is lookup(1060).
            for (int i = 0; i < selected.length; i++) {
                flat += selected[i] + 'õ';
            }

            flat = ((flat.length() == 0) ? lookup(1060) : flat.substring(0, flat.length() - 1));

            answer = flat;

        }

        if (c instanceof Checkbox) {
            answer = ((Checkbox) c).getState() ? lookup(1062) : lookup(1064);
        }

        if (c instanceof Choice) {
            answer = ((Choice) c).getSelectedItem();
        }

        if (c instanceof Label) {

            // For a clickable label the value is the text that starts a fixed 12 characters past
            // the start of the lookup(964) marker and ends at the next end marker; otherwise it is
            // the shown text.
            if (value.indexOf(lookup(964)) != -1) {
                answer = value.substring(value.indexOf(lookup(964)) + 12,
                                         value.indexOf('ã', value.indexOf(lookup(964)) + 12));
            } else {
                answer = ((Label) c).getText();
            }
        }

        if (c instanceof LabelButton) {
            if (value.indexOf(lookup(964)) != -1) {
                answer = value.substring(value.indexOf(lookup(964)) + 12,
                                         value.indexOf('ã', value.indexOf(lookup(964)) + 12));
            } else {
                answer = ((LabelButton) c).label;
            }
        }

        if (answer == null || answer.length() == 0) {
            answer = lookup(226);
        }

        return answer;

    }

    /**
     * Builds namePrefix, separator, the source's value or lookup(226), separator, and then every
     * component whose tag holds lookup(994), each followed by a separator, and sends that through
     * chat.send after commandPrefix. With forceTarget set, only the source's value follows
     * namePrefix.
     */
    public final void publish(Object source) {

        // After a space or Enter press, nothing is published until 2000 ms have passed since the
        // window opened.
        if (submitted && (System.currentTimeMillis() - openedAt <= 2000l)) {
            return;
        }

        String output = namePrefix + separator;

        if (forceTarget) {
            output += (textOf(source) + separator);
        } else {

            // A Button source puts its own value in the target field; any other source puts
            // lookup(226) there.
            if (source instanceof Button) {
                output += (textOf(source) + separator);
            } else {
                output += (lookup(226) + separator);
            }

            for (int i = 0; i < components.size(); i++) {
                if (components.elementAt(i) != null) {
                    if (((String) values.elementAt(i)).indexOf(lookup(994)) != -1) {
                        output += (textAt(i) + separator);
                    }
                }
            }

        }

        if (chat != null) {
            chat.send(commandPrefix + separator + output);
        }

    }

    /**
     * Uses the tag of the target component to run, in order: open a link, move focus to a text
     * area, publish, and close. A target without a registered tag returns false so AWT can pass
     * the event on; otherwise true.
     */
    public final boolean action(Event e, Object s) {

        int code = e.id;

        if (components.contains(e.target) &&
                values.elementAt(components.indexOf(e.target)) != null) {

            String value = (String) values.elementAt(components.indexOf(e.target));

            if (value.indexOf(lookup(911)) != -1) {
                GroupChat.logLine(lookup(920));
                try {
                    try {
                        // The link runs from a fixed eight characters past the start of the marker
                        // to the next end marker; text that starts with lookup(697) goes to
                        // sendTo and other non-empty text goes to showPage after lookup(937).
                        // Any exception is ignored.
                        int ul = value.indexOf(lookup(911)) + 8;
                        String url = value.substring(ul, value.indexOf('ã', ul));
                        if (url.startsWith(lookup(697))) {
                            chat.sendTo(null, url);
                        } else if (url.length() > 0) {
                            chat.showPage(lookup(937) + url, lookup(945));
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
            }

            /* focus */

            if (value.indexOf(lookup(953)) != -1) {
                try {
                    // Parses the decimal index that the button 'S' option wrote, ten characters
                    // past the start of the marker, and focuses and selects all of the text area
                    // at that index; a bad index or number is ignored.
                    int fo = value.indexOf(lookup(953)) + 10;
                    int position = Integer.parseInt(value.substring(fo,
                                                                    value.indexOf('ã', fo)));
                    if (components.elementAt(position) instanceof TextArea) {
                        TextArea ta = (TextArea) components.elementAt(position);
                        ta.selectAll();
                        ta.requestFocus();
                    }
                } catch (Exception ignored) {
                }
            }

            /* publish */

            if (value.indexOf(lookup(964)) != -1) {
                // forceTarget is on only for this call, so only the clicked component's value is
                // sent.
                forceTarget = true;
                publish(e.target);
                forceTarget = false;
            } else if (value.indexOf(lookup(977)) != -1) {
                publish(e.target);
            }

            if (value.indexOf(lookup(985)) != -1) {
                // Closing goes through maybeDispose, so a close tag does nothing for 2000 ms after
                // a space or Enter press.
                maybeDispose();
            }

            return true; // reached here, consider us handled

        } else {
            return false;
        }
    }

    /**
     * The title is the text before the first char 245, and the cursor starts just after it. Window
     * options follow until the end marker, then buildContainer reads one top-level container. The
     * window starts 150 pixels up and to the left of the chat window, clamped at 0: a chat window
     * at (100, 400) gives (0, 250). A locked chat window gives (0, 0), and no chat window gives
     * (100, 70); a 'p' option moves it after that.
     */
    public ChatDialog(String description, GroupChat c) {

        super(description.substring(0, description.indexOf((char) 245)));

        position = description.indexOf((char) 245) + 1;

        chat = c;

        int hd = 100;
        int vd = 70;

        if (c != null) {

            ChatWindow ui = c.currentChannel();
            if (ui != null) {

                if (ui.isLocked) {
                    hd = 0;
                    vd = 0;
                } else {
                    Point d = ui.getLocation();
                    hd = d.x - 150;
                    vd = d.y - 150;

                    if (hd < 0) {
                        hd = 0;
                    }
                    if (vd < 0) {
                        vd = 0;
                    }
                }
            }
        }

        move(hd, vd);

        setResizable(false);

        boolean sized = false;

        while (!consumeEnd(description)) {

            switch (readChar(description)) {

                case 'r':
                    setResizable(true);
                    break;
                case 'w':
                    setSize(readInt(description), readInt(description));
                    sized = true;
                    break;
                case 'h':
                    setBackground(readColor(description));
                    break;
                case 'f':
                    setForeground(readColor(description));
                    break;
                case 'p':
                    move(readInt(description), readInt(description));
                    break;
                case 's':
                    commandPrefix = readField(description);
                    namePrefix = readField(description);
                    break;
                case 'o':
                    initialFocusKey = readField(description);
                    break;

            }

        }

        add(lookup(50), buildContainer(description));

        // pack runs only when no 'w' size was given.
        if (!sized) {
            pack();
        }

        Dimension isize = getSize();

        // A window whose width plus height is under 50, for example after 'w' with 0 and 0, is
        // made resizable so the user can enlarge it.
        if ((isize.width + isize.height) < 50) {
            setResizable(true);
        }

        openWindows.addElement(this);

        openedAt = System.currentTimeMillis();

    }

    public final void processEvent(AWTEvent e) {

        // Turns the AWT close request into an old-style WINDOW_DESTROY event, so closing always
        // goes through handleEvent and dispose.
        if (e.getSource() == this && e instanceof WindowEvent && e.getID() == WindowEvent.WINDOW_CLOSING) {
            this.handleEvent(new Event(null, Event.WINDOW_DESTROY, null));
        } else {
            super.processEvent(e);
        }

    }

    public final boolean handleEvent(Event e) {

        int code = e.id;

        // Space and Enter set submitted, which starts the 2000 ms guard in
        // publish and maybeDispose. When focus is lost, every canvas is asked to reparse.
        if (code == Event.KEY_PRESS &&
                (e.key == ' ' || e.key == Event.ENTER)) {
            submitted = true;
        } else if (code == Event.LOST_FOCUS) {
            if (components != null) {
                for (int i = 0; i < components.size(); i++) {
                    if (components.elementAt(i) instanceof ChatPanel) {
                        ((ChatPanel) components.elementAt(i)).requestReparse();
                    }
                }
            }
        } else if (code == Event.WINDOW_DESTROY) {
            dispose();
            return true;
        }

        return super.handleEvent(e);

    }

    private void maybeDispose() {
        // Closes the window unless a space or Enter press happened within 2000 ms of opening.
        if (!submitted || (System.currentTimeMillis() - openedAt > 2000l)) {
            dispose();
        }
    }

    public final void dispose() {
        // Removes the window from openWindows and, when it has one, from its GroupChat's handlers,
        // then sets the tables to null; after this the methods that read components or
        // namedComponents throw, and any exception here is printed and the AWT dispose still runs.
        openWindows.removeElement(this);
        try {
            if (chat != null) {
                chat.removeHandler(this);
            }
            removeAll();
            components = null;
            values = null;
            namedComponents = null;
            choiceActions = null;
            radioGroups = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dispose();
    }

    public final void applyCommand(String command) {

        // Expects "key:rest", for example "f0:x:hello"; the key is the part before the first
        // colon, and a command with no colon or an unknown key does nothing.
        int colon = command.indexOf(':');

        Object component;

        if (colon >= 0) {
            String key = command.substring(0, colon);
            if ((component = namedComponents.get(key)) != null) {
                applyTo(component, command.substring(colon + 1));
            }
        }

    }

    public final void applyTo(Object component, String command) {

        // Splits at the first remaining colon: "x:hello" gives command "x" and value "hello"; with
        // no colon the whole text is the command and the value is null.
        int colon = command.indexOf(':');

        String value = null;

        if (colon >= 0) {
            value = command.substring(colon + 1);
            command = command.substring(0, colon);
        }

        setValue(component, command, value);

    }

    /**
     * Sets text on labels, text fields, text areas and buttons, appends to canvases and lists, and
     * edits text blocks; only a Choice looks at the command. Any exception, such as a null value
     * for a ScrollTextPanel, is ignored.
     */
    public final void setValue(Object component, String command, String value) {

        try {

            if (component instanceof Label) {
                ((Label) component).setText(value);
            } else if (component instanceof TextField) {
                ((TextField) component).setText(value);
            } else if (component instanceof TextArea) {
                ((TextArea) component).setText(value);
            } else if (component instanceof ChatPanel) {
                ((ChatPanel) component).appendText(value);
            } else if (component instanceof java.awt.List) {
                ((java.awt.List) component).add(value);
            } else if (component instanceof ScrollTextPanel) {
                // The first character chooses the mode: "-old" removes the line "old", while
                // "+new" adds "new" in the block's current font size.
                if (value.length() > 0) {
                    char mode = value.charAt(0);
                    String text = value.substring(1);
                    ScrollTextPanel ca = (ScrollTextPanel) component;
                    if (mode == '-') {
                        ca.removeItem(text);
                    } else {
                        ca.addLine(text,
                             null, ChatPanel.getFontStyled(false, false, ca.rowHeight),
                             GroupChat.tagPlain);
                    }
                }
            } else if (component instanceof Button) {
                ((Button) component).setLabel(value);
            } else if (component instanceof Choice) {

                Choice ch = (Choice) component;

                // Only the lookup(902) command replaces all items, with the value split on the
                // lookup(282) delimiters.
                if (command.equals(lookup(902))) {
                    StringTokenizer st = new StringTokenizer(value, lookup(282));
                    ch.removeAll();
                    while (st.hasMoreTokens()) {
                        ch.add(st.nextToken());
                    }
                }

            }

        } catch (Exception ignore) {
        }

    }

    public static final void disposeByTitle(String value) {

        // walk backwards, since dispose() removes the window from the list
        for (int i = openWindows.size() - 1; i >= 0; i--) {
            if (value.equals(((ChatDialog) openWindows.elementAt(i)).
                             getTitle())) {
                ((ChatDialog) openWindows.elementAt(i)).dispose();
            }
        }

    }

    public static final void updateByTitle(String title, int group,
                                           String command) {

        ChatDialog dlg;

        // Runs the command on every open dialog whose title matches exactly.
        for (int i = 0; i < openWindows.size(); i++) {
            dlg = (ChatDialog) openWindows.elementAt(i);
            if (title.equals(dlg.getTitle())) {
                dlg.applyCommand(command);
            }
        }

    }

    public final void paint(Graphics g) {

        // Runs once, at the first paint: it focuses the widget named by the 'o' option, or else
        // the last ChatPanel in registration order, because the loop keeps overwriting initial.
        if (needsFocus) {

            needsFocus = false;

            Component initial = null;

            if (initialFocusKey != null) {
                initial = (Component) namedComponents.get(initialFocusKey);
            }

            if (initial == null) {
                for (int i = 0; i < components.size(); i++) {
                    if (components.elementAt(i) instanceof ChatPanel) {
                        initial = (ChatPanel) components.elementAt(i);
                    }
                }
            }
            if (initial != null) {
                initial.requestFocus();
            }

        }

        super.paint(g);

    }

    public final void keyPressed(KeyEvent e) {
        Component src = e.getComponent();
        // Tab in a text area moves focus to the next component.
        if (src instanceof TextArea && e.getKeyCode() == KeyEvent.VK_TAB) {
            src.nextFocus();
        }
    }

    public final void keyTyped(KeyEvent e) {
    }

    public final void keyReleased(KeyEvent e) {
    }

    private void handleChoice(Object source) {
        String actions = (String) choiceActions.get(source);
        String match, action;
        if (actions != null && source instanceof Choice) {
            String current = ((Choice) source).getSelectedItem();
            // The action string alternates item text and command, split on the lookup(900)
            // delimiters; each pair whose item equals the current selection runs its command
            // through applyCommand, so several pairs may fire.
            StringTokenizer st = new StringTokenizer(actions, lookup(900));
            while (st.hasMoreTokens()) {
                match = st.nextToken();
                action = st.nextToken();
                if (match.equals(current)) {
                    applyCommand(action);
                }
            }
        }
    }

    public final void itemStateChanged(ItemEvent e) {
        // Only choices given an 'a' option have this listener, and handleChoice also checks that
        // the source is a Choice with stored actions.
        handleChoice(e.getItemSelectable());
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mousePressed(MouseEvent e) {
        // A single-click press makes an old-style Event whose target is the pressed label, so
        // action finds the label's tag by identity.
        if (e.getClickCount() == 1) {
            action(new Event(e.getSource(), 0, null), e.getSource());
        }
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mouseReleased(MouseEvent e) {
    }

}
