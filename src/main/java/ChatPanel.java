/*
 * Shows a scrollable chat transcript: a ChatView draws the content, and a vertical Scrollbar sits
 * beside it. appendFormatted parses inline markup in each message into styled segments, line
 * breaks and clickable links, and appends them to the view under syncLock. Keyboard, drag,
 * scrollbar and resize events all meet in view.setScrollPos and setAutoScroll, so the panel
 * follows new text only while the user is at the bottom. Static helpers cover escaping, splitting,
 * font and colour caching and gradient painting, and a static colorCache holding both fonts and
 * colours is shared by every instance.
 */
import strings.StringTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The panel registers itself as the listener for its own events and for the view's, so each
 * handler here runs for both sources.
 */
public class ChatPanel extends Panel implements ComponentListener, AdjustmentListener, KeyListener, MouseListener, MouseMotionListener {

  public Scrollbar scrollbar = null;
  public ChatView view = null;
  /**
   * Set by applyImageColor and kept for later drawing.
   */
  private Image backgroundImage = null;
  private Color baseBackground = new Color(192, 192, 192);
  /**
   * Starts out equal to baseBackground, so changing one Color reference does not change the other.
   */
  public Color defaultBackground = baseBackground;
  public Color customColor = null;
  public Color foregroundColor = Color.white;
  public String redColorName = StringTable.get(1066);
  public String greenColorName = StringTable.get(1068);
  public String blueColorName = StringTable.get(1070);
  private Toolkit toolkit = Toolkit.getDefaultToolkit();
  /**
   * Kept as a public setting; the 20000 limits on exported text below are written as literals.
   */
  public int maxChars = 20000;
  private static final String emptyA = new String("");
  private static final String emptyB = new String("");
  private static final String emptyC = new String("");
  private static final String emptyD = new String("");
  private GroupChat chatHandler = null;
  private Frame parentFrame = null;
  public Component component = null;
  /**
   * Refers to this panel, a second lock object next to syncLock, which guards appending.
   */
  private Object lockSelf = this;
  private ActionListener actionTarget;
  private Object syncLock = new Object();
  public boolean linkActive = false;
  /**
   * A value of -1 means unset; preferredSize then defers to the layout manager until both values
   * are non-negative.
   */
  private int preferredWidth = -1;
  private int preferredHeight = -1;
  /**
   * Once set, setScrollbarVisible refuses to hide the scrollbar.
   */
  private boolean scrollbarForced = false;
  private boolean scrollbarVisible = false;
  private boolean atEnd = false;
  private boolean autoScroll = true;
  /**
   * While true, setAutoScroll always forces autoScroll to false, so the view never follows new
   * text.
   */
  private boolean scrollLocked = false;
  private boolean expandable = false;
  private int lineSpacing = 40;
  /**
   * Volatile because it is read from the paint path and written from event handlers.
   */
  public volatile boolean repaintPending = true;
  private int segmentIndex = 0;
  private int scale = 1;
  private final int maxSize = 65536;
  private int currentColorCode = 0;
  public String linkUrl = null;
  public Font regularFont = new Font(StringTable.get(524), Font.PLAIN, 12);
  private Vector lineStarts;
  private Vector tagBuffers;
  private Vector hitRects;
  private Vector lineColors;
  /**
   * Parallel to hitRects: entry i holds the zone id reported when the pointer is inside rectangle
   * i. The arrays have a fixed length of 2000.
   */
  private short hitZoneIds[];
  private short lineZoneIds[];
  /**
   * Static, so a failed wheel install turns wheel support off for every panel created afterwards.
   */
  private static boolean wheelEnabled = true;
  /**
   * These three statics hold the state for isRecentRepeat, which all instances share.
   */
  private static long lastTime = -1L;
  private static String lastKey = "";
  private static int lastValue = -1;
  private int firstLine = 0;
  private int lastLine = 0;
  private String colorCode = null;
  /**
   * hitX and hitY hold the last pointer position in view coordinates, and resetHitState sets them
   * to -1. pressX and pressY hold the previous drag position for drag scrolling.
   */
  int hitIndex = 0;
  int insideFlag = 0;
  int hitX = 0;
  int hitY = 0;
  int pressX = 0;
  int pressY = 0;
  boolean pressed = false;
  private volatile boolean dragging = false;
  private volatile boolean selecting = false;
  private volatile boolean reparsePending = false;
  private boolean clicked = false;
  private boolean focusInput = true;
  private boolean userScrolled = true;
  public final Font tinyFont = new Font(StringTable.get(524), Font.PLAIN, 1);
  public Color defaultTextColor = Color.black;
  public int defaultFontSize = 16;
  public int defaultPadding = 4;
  /**
   * Holds Font and Color values together, each keyed by a prefix from StringTable plus its
   * parameters. It is a Hashtable, so puts from several threads are synchronized.
   */
  private static Hashtable colorCache = new Hashtable();
  /**
   * Messages that arrive before the view's history is loaded are queued here as triples of text,
   * pad flag and break flag.
   */
  private Vector pendingLines = new Vector();
  private boolean updating = false;
  private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
  /**
   * Static and public, so it is shared across all panels.
   */
  public static Vector instances = new Vector();

  public ChatPanel() {
    // Builds a panel with no GroupChat, a view with room for 150 lines and 1500 segments,
    // auto-scroll on, not expandable, and the scrollbar shown only on demand.
    this(null, 150, 1500, false, false, false);
  }

  public ChatPanel(GroupChat chat, int lines, int segments, boolean locked, boolean expandable, boolean showScrollbar) {
    // BorderLayout holds the view and, when visible, the scrollbar at positions named by
    // StringTable entries.
    super(new BorderLayout());
    scrollLocked = locked;
    // A locked panel starts without auto-scroll, and setAutoScroll keeps it that way.
    autoScroll = !locked;
    this.expandable = expandable;
    chatHandler = chat;
    view = new ChatView(this, lines, segments);
    // The four vectors start with capacity 4 and grow by 4 each time.
    lineStarts = new Vector(4, 4);
    tagBuffers = new Vector(4, 4);
    hitRects = new Vector(4, 4);
    lineColors = new Vector(4, 4);
    hitZoneIds = new short[2000];
    lineZoneIds = new short[2000];
    add(StringTable.get(50), view);
    view.addMouseMotionListener(this);
    view.addMouseListener(this);
    // The scrollbar starts as a placeholder (value 1, visible 1, range 0 to 1). componentResized
    // then gives it real values once the panel has a size.
    scrollbar = new Scrollbar(Scrollbar.VERTICAL, 1, 1, 0, 1);
    scrollbar.setLineIncrement(15);
    scrollbar.setPageIncrement(1);
    scrollbar.addAdjustmentListener(this);

    if (showScrollbar) {
      // Set before calling setScrollbarVisible so that no later call can remove the scrollbar.
      scrollbarForced = true;
      setScrollbarVisible(true);
    }

    addComponentListener(this);
    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);

    if (wheelEnabled) {
      // Any Throwable, including a linkage error from a missing wheel API, is caught. The static
      // flag then stops every later panel from trying again.
      try {
        WheelKeyAdapter.install(view, this);
      } catch (Throwable e) {
        wheelEnabled = false;
      }
    }

    // The view gets the key listener as well, because it is the component that takes focus in
    // requestFocus.
    view.addKeyListener(this);
  }

  public final void setScrollbarVisible(boolean visible) {
    // Acts only on a real change. A forced scrollbar may still be shown but never hidden.
    // validate() re-runs the layout so the view takes up or gives back the scrollbar's width.
    if (scrollbarVisible != visible && (!scrollbarForced || visible)) {
      scrollbarVisible = visible;
      if (visible) {
        add(StringTable.get(36), scrollbar);
      } else {
        remove(scrollbar);
      }
      validate();
    }
  }

  public final void setParentFrame(Frame frame) {
    parentFrame = frame;
    // A frame that is not an ActionListener leaves actionTarget at its earlier value.
    if (frame instanceof ActionListener) {
      actionTarget = (ActionListener) frame;
    }
  }

  // Returns true when the same key and value were already seen within the last two seconds.
  public static final boolean isRecentRepeat(String key, int value) {
    // For example, ("a", 5) at time t returns false and records it. The same pair at t+1500 ms
    // returns true and does not reset the timer, while at t+2500 ms it returns false again. A null
    // key always returns true.
    long now = System.currentTimeMillis();
    if (key != null && (!key.equals(lastKey) || value != lastValue || lastTime < now - 2000L)) {
      lastKey = key;
      lastTime = now;
      lastValue = value;
      return false;
    }
    return true;
  }

  public static final String replaceText(String str, String find, String repl) {
    // If the replacement contains the search text, the input is returned unchanged, so the loop
    // below cannot keep re-matching its own output. An empty find also lands here, because
    // indexOf("") is 0.
    if (repl.indexOf(find) != -1) {
      return str;
    }
    String before = "";
    String after = "";
    int pos;
    // Each pass rescans from the start and rebuilds the string around the first match. For
    // example, ("a-b-c", "-", "+") gives "a+b+c" after two passes.
    while ((pos = str.indexOf(find)) != -1) {
      before = "";
      if (pos != 0) {
        before = str.substring(0, pos);
      }
      after = "";
      if (pos != str.length() - 1) {
        after = str.substring(pos + find.length());
      }
      str = before + repl + after;
    }
    return str;
  }

  public static final String replaceLiteral(String str, String find, String repl) {
    if (repl.indexOf(find) != -1) {
      return str;
    }
    String before = "";
    String after = "";
    // Starting at -repl.length() makes the first search begin at index 0. Each later search starts
    // just past the text just inserted, so matches are replaced left to right in a single sweep.
    int offset = -repl.length();
    while ((offset = str.indexOf(find, offset + repl.length())) != -1) {
      before = "";
      if (offset != 0) {
        before = str.substring(0, offset);
      }
      after = "";
      if (offset != str.length() - 1) {
        after = str.substring(offset + find.length());
      }
      str = before + repl + after;
    }
    return str;
  }

  public static final String escapeText(String str) {
    // Fast path: a string without any of the five special characters is returned as the same
    // object.
    if (str.indexOf('"') < 0 && str.indexOf('<') < 0 && str.indexOf('>') < 0 && str.indexOf('\\') < 0 && str.indexOf('|') < 0) {
      return str;
    }
    int len = str.length();
    StringBuffer buf = new StringBuffer(len + 3);
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      switch (c) {
        case '"':
        case '<':
        case '>':
        case '\\':
        case '|':
          // Puts a backslash in front of each quote, angle bracket, backslash and bar. For
          // example, a<b becomes a\<b. unescapeText reverses this.
          buf.append('\\');
          break;
      }
      buf.append(c);
    }
    return buf.toString();
  }

  public static final String unescapeText(String str) {
    if (str.indexOf('\\') < 0) {
      return str;
    }
    int len = str.length();
    StringBuffer buf = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      // Each backslash is dropped and the next character is kept literally, so \\ becomes \. A
      // lone backslash at the very end is dropped with nothing after it.
      if (c == '\\') {
        if (++i < len) {
          buf.append(str.charAt(i));
        }
      } else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  public static final boolean isEscaped(String str, int pos) {
    // A character is escaped when an odd number of backslashes come just before it. With the
    // characters a,\,\,| the bar at index 3 is not escaped, because the recursion finds that the
    // backslash at index 2 is itself escaped. Out-of-range positions, including -1, return false.
    if (pos <= 0 || pos >= str.length() || str.charAt(pos - 1) != '\\') {
      return false;
    }
    return !isEscaped(str, pos - 1);
  }

  public static final String[] splitOnChar(String str, char sep, boolean noEscape) {
    // Splits at the first separator only. result[1] stays null when there is none, and callers
    // test that null rather than an empty string.
    String result[] = new String[2];
    int pos = -1;
    do {
      pos = str.indexOf(sep, pos + 1);
    } while (noEscape && isEscaped(str, pos));
    if (pos < 0) {
      result[0] = str;
    } else {
      result[0] = str.substring(0, pos);
      result[1] = str.substring(pos + 1);
    }
    return result;
  }

  public final boolean closesFrame(String str) {
    // True only when the second character is '_' and the third is 'c' or 'b', for example
    // "x_b...".
    if (str.length() >= 3 && str.charAt(1) == '_') {
      switch (str.charAt(2)) {
        case 'c':
        case 'b':
          return true;
      }
    }
    return false;
  }

  public final boolean isUnderlined(String str, boolean selected) {
    // For a '_' marker followed by 'h' or 'b' it returns selected. Every other string, including one
    // shorter than three characters, returns true.
    if (str.length() >= 3 && str.charAt(1) == '_') {
      switch (str.charAt(2)) {
        case 'h':
        case 'b':
          return selected;
      }
    }
    return true;
  }

  public static final String getTagPrefix(String str) {
    // Returns the first two characters when the string starts with the StringTable marker;
    // otherwise it returns "".
    if (str.startsWith(StringTable.get(228)) && str.length() >= 2) {
      return str.substring(0, 2);
    }
    return "";
  }

  public static final String[] parseLinkParts(String tag) {
    return parseTagParts(tag, false);
  }

  public static final String[] parseTagParts(String tag, boolean hasSpecial) {
    // Skips the leading character, or three when the second is '_' (a type marker). For example,
    // "x_bfoo" is parsed from "foo".
    int pos = 1;
    if (tag.length() >= 3 && tag.charAt(1) == '_') {
      pos = 3;
    }
    String result[] = splitOnChar(tag.substring(pos), '\u657A', false);
    if (result[1] == null) {
      result[1] = result[0];
      result[0] = StringTable.get(217);
    } else if (hasSpecial) {
      // With hasSpecial, the second part is split again at its first unescaped '|' into a
      // three-element array. The third element stays null when there is no bar.
      String parts[] = splitOnChar(result[1], '|', true);
      String r2[] = new String[3];
      r2[0] = result[0];
      if (parts[1] == null) {
        r2[1] = result[1];
      } else {
        r2[1] = parts[0];
        r2[2] = parts[1];
      }
      result = r2;
    }
    return result;
  }

  public static final String extractTagValue(String str, String prefix) {
    // The value is the text between the first two occurrences of prefix. A missing prefix, a
    // missing closing prefix, or nothing between them gives null.
    int pos = str.indexOf(prefix);
    if (pos >= 0) {
      pos += prefix.length();
      int end = str.indexOf(prefix, pos);
      if (end > pos) {
        String val = str.substring(pos, end);
        if (val.startsWith(StringTable.get(883)) && val.endsWith(StringTable.get(4232))) {
          String parts[] = splitOnChar(val, '|', true);
          String link;
          if (parts[1] == null) {
            link = parts[0];
          } else {
            link = parts[0] + '\u657A' + parts[1];
          }
          parts = parseLinkParts(link.substring(1, link.length() - 2));
          val = parts[0];
        }
        return unescapeText(val);
      }
    }
    return null;
  }

  public static final String insertAt(String str, String ins, int pos) {
    // pos must be between 0 and str.length(), or substring throws.
    return str.substring(0, pos) + ins + str.substring(pos);
  }

  public static final int estimateHeight(String str) {
    int count = 0;
    int run = 0;
    // Scans the string backwards. Each '#' or newline adds a line, and so does every 21st other
    // character in a run. For example, 42 plain characters give 2 + 50 = 52.
    for (int i = str.length() - 1; i >= 0; i--) {
      char c = str.charAt(i);
      if (c == '#' || c == '\n' || ++run > 20) {
        count++;
        run = 0;
      }
    }
    return count + 50;
  }

  public static final int estimateWidth(String str) {
    int w = 0;
    int spaces = 0;
    boolean inWord = false;
    int count = 32;
    for (int i = str.length() - 1; i >= 0; i--) {
      char c = str.charAt(i);
      // Markup and separator characters are counted only when they end a word (or are spaces), so
      // a run of markers with no word after it adds nothing. A '#' counts twice.
      if (c == '_' || c == '"' || c == '\u00A7' || c == '\u00B0' || c == ' ' || c == '#' || c == '\n') {
        if (inWord == false && c != ' ') {
          continue;
        }
        spaces++;
        inWord = false;
        if (c == '#') {
          w++;
        }
        w++;
      } else {
        inWord = true;
      }
    }
    // For example, "ab cd" counts one space: w = 1, so (int)1.2 + 50 + 1/4 = 51.
    return (int) ((float)w * 1.2f) + 50 + spaces / 4;
  }

  public final void setLineSpacing(int n) {
    lineSpacing = n;
  }

  public final int getLineSpacing() {
    return lineSpacing;
  }

  public final synchronized String getTextSnapshot(boolean noTruncate) {
    // With noTruncate false, text longer than 20000 characters keeps only its last 20000, with a
    // StringTable marker in front.
    String text = replaceText(view.getText(), StringTable.get(900), StringTable.get(226));
    if (noTruncate) {
      return text;
    }
    if (text.length() > 20000) {
      text = StringTable.get(269) + text.substring(text.length() - 20000);
    }
    return text;
  }

  public final synchronized String getVisibleText() {
    StringBuffer sb = new StringBuffer(4000);
    // Joins the lines from firstLine up to, but not including, lastLine, then replaces text and
    // truncates the same way as getTextSnapshot.
    for (int i = firstLine; i < lastLine; i++) {
      sb.append(view.getLineText(i));
    }
    String text = replaceText(sb.toString(), StringTable.get(900), StringTable.get(226));
    if (text.length() > 20000) {
      text = StringTable.get(269) + text.substring(text.length() - 20000);
    }
    return text;
  }

  public final synchronized String[] getTextChunks() {
    String text = replaceText(view.getText(), StringTable.get(900), StringTable.get(226));
    // Cuts 20000-character chunks from the end, so chunk 0 holds the oldest text. For example,
    // 45000 characters give three chunks of 5000, 20000 and 20000. Each full chunk starts with the
    // StringTable marker. When the length is an exact multiple of 20000, chunk 0 ends up empty.
    String chunks[] = new String[text.length() / 20000 + 1];
    for (int i = chunks.length - 1; i >= 0; i--) {
      if (text.length() > 20000) {
        chunks[i] = StringTable.get(269) + text.substring(text.length() - 20000);
        text = text.substring(0, text.length() - 20000);
      } else {
        chunks[i] = text;
        text = "";
      }
    }
    return chunks;
  }

  public final void resetView() {
    view.reset();
  }

  public final void requestFocus() {
    view.requestFocus();
  }

  public final void resetHitState() {
    if (view != null) {
      // Clearing the rectangles and moving the hit point to -1,-1 means no zone can match until
      // layout registers the rectangles again.
      hitRects.removeAllElements();
      hitX = -1;
      hitY = -1;
      view.selectedTag = 0;
      view.repaint();
    }
  }

  public final Color applyImage(Image img, int code) {
    return applyImageColor(null, img, code);
  }

  public final Color applyImageColor(String hex, Image img, int code) {
    // A negative code keeps the previous colour code, so callers can change only the image.
    if (code < 0) {
      code = currentColorCode;
    }
    Color result = null;
    backgroundImage = img;
    colorCode = hex;
    currentColorCode = code;
    segmentIndex = 0;
    scale = 1;
    // Only codes whose low four bits are 9 or 10 read a colour from hex. For example, 0x19
    // qualifies and 0x18 does not.
    if ((code & 0xF) == 9 || (code & 0xF) == 10) {
      if (hex != null) {
        hex = hex.toLowerCase();
        
        // Trims known suffixes, then keeps the last six characters as the hex value. For example,
        // "abc123def456" gives "def456". A string shorter than six characters after trimming
        // leaves the result null.
        if (hex.endsWith(StringTable.get(121))) hex = hex.substring(0, hex.length() - 1);
        if (hex.endsWith(StringTable.get(289)) || hex.endsWith(StringTable.get(294))) hex = hex.substring(0, hex.length() - 4);
        if (hex.length() >= 6) {
          hex = hex.substring(hex.length() - 6);
          customColor = new Color(GroupChat.parseHexColor(hex));
          if (customColor != null) result = customColor;
        }
      }
    }
    // Whatever the outcome, the view is marked for a full repaint because the image or code may
    // have changed.
    repaintPending = true;
    view.repaint();
    return result;
  }

  public final void componentHidden(ComponentEvent e) { }

  public final void componentMoved(ComponentEvent e) { }

  public final void componentShown(ComponentEvent e) { }

  public final void keyTyped(KeyEvent e) { }

  public final void keyReleased(KeyEvent e) { }

  /**
   * Leaving the panel clears any highlighted zone.
   */
  public final void mouseExited(MouseEvent e) {
    resetHitState();
  }

  public final void mouseClicked(MouseEvent event) {
    // Opens the URL only while a link is active and a GroupChat is attached.
    if (linkActive && linkUrl != null && chatHandler != null) {
      chatHandler.showUrl(linkUrl, StringTable.get(1559));
    }
  }

  public final void mousePressed(MouseEvent event) {
    pressed = true;
    pressX = event.getX();
    pressY = event.getY();
    clicked = false;
    int flags = event.getModifiers();
    boolean shift = (flags & InputEvent.SHIFT_MASK) != 0;
    boolean alt = (flags & InputEvent.ALT_MASK) != 0;
    boolean button1 = (flags & InputEvent.BUTTON1_MASK) != 0;
    // Shift or alt with button 1 sends a command to the GroupChat. Alt picks one command; shift
    // picks another on a double click and a default on a single click. The view's click handling
    // is skipped entirely in this case.
    if ((alt || shift) && button1) {
      if (chatHandler != null) {
        String cmd = StringTable.get(546);
        if (alt) {
          cmd = StringTable.get(637);
        } else if (event.getClickCount() >= 2) {
          cmd = StringTable.get(701);
        }
        GroupChat.handleCommand(chatHandler, null, null, this, cmd);
      }
    } else {
      int mx = event.getX();
      int my = event.getY();
      // Converts the y coordinate from panel space to content space by adding the scroll offset.
      my += view.getScrollPos();
      // Records whether this was a button-1 press. mouseReleased then focuses the view after a
      // button-1 click, and the ChatWindow's input field otherwise.
      focusInput = button1;
      view.repaint();
      // handleClick returning false marks an unconsumed click, and that alone lets mouseReleased
      // move the focus.
      clicked = !view.handleClick(mx, my, button1, shift);
    }
  }

  public final void mouseReleased(MouseEvent event) {
    pressed = false;
    selecting = false;
    dragging = false;
    view.repaint();
    // Focus moves only for an unconsumed click. A drag in between clears clicked.
    if (clicked) {
      if (focusInput) {
        view.requestFocus();
      } else if (parentFrame != null && parentFrame instanceof ChatWindow) {
        ((ChatWindow) parentFrame).input.requestFocus();
      }
      clicked = false;
    }
  }

  public final void mouseDragged(MouseEvent event) {
    clicked = false;
    if (dragging) {
      // Scrolls by the vertical distance moved since the previous event. Storing the new position
      // afterwards makes the next drag step relative to this one.
      scrollBy(pressY - event.getY());
    }
    pressX = event.getX();
    pressY = event.getY();
    setHitPoint(event);
  }

  private void setHitPoint(MouseEvent event) {
    hitX = event.getX();
    hitY = event.getY();
    updateHitZone();
  }

  private void updateHitZone() {
    short zone = 0;
    try {
      // Walks from the last rectangle to the first and overwrites zone at each match, so the
      // lowest-index rectangle that contains the point wins.
      for (int i = hitRects.size() - 1; i >= 0; i--) {
        Rectangle rect = (Rectangle) hitRects.elementAt(i);
        if (rect.inside(hitX, hitY)) {
          zone = hitZoneIds[i];
        }
      }
    } catch (Exception e) {
    }
    // Repaints only when the highlighted zone changes, which avoids a repaint on every mouse move.
    if (view.selectedTag != zone) {
      view.selectedTag = zone;
      view.repaint();
    }
  }

  public final void mouseMoved(MouseEvent event) {
    setHitPoint(event);
  }

  public final void keyPressed(KeyEvent event) {
    // Arrow keys move 18 pixels and page keys move one visible height. Any other key leaves pos as
    // it is but still runs the clamping below.
    int pos = view.getScrollPos();
    int visible = scrollbar.getVisibleAmount();
    int maximum = scrollbar.getMaximum();
    switch (event.getKeyCode()) {
      case KeyEvent.VK_DOWN:
        pos += 18;
        atEnd = false;
        break;

      case KeyEvent.VK_UP:
        pos -= 18;
        atEnd = false;
        break;

      case KeyEvent.VK_PAGE_UP:
        pos -= visible;
        atEnd = false;
        break;

      case KeyEvent.VK_PAGE_DOWN:
        pos += visible;
        atEnd = false;
        break;
    }
    // Clamps to 0 to maximum minus visible. For example, with visible 200 and maximum 1000, a down
    // press at 790 gives 808, which is clamped to 800, the bottom, so auto-scroll turns back on.
    if (pos < 0) {
      pos = 0;
    }
    if (pos > maximum - visible) {
      pos = maximum - visible;
    }
    scrollbar.setValue(pos);
    view.setScrollPos(pos);
    if (pos == maximum - visible) {
      setAutoScroll(true);
    } else {
      setAutoScroll(false);
    }
    view.repaint();
  }

  public final void componentResized(ComponentEvent event) {
    int prevMax = scrollbar.getMaximum();
    int visible = scrollbar.getVisibleAmount();
    int value = scrollbar.getValue();
    // The view is laid out again first, so that getContentHeight reflects the new width.
    view.relayout(false);
    int contentHeight = view.getContentHeight();
    int size = getSize().height;
    int pos = 0;
    // Keeps the same relative position. For example, value 300 with max 1000 and visible 400 is
    // halfway, so with content 2000 and height 500 the new position is 750. The prevMax != visible
    // check avoids dividing by zero.
    if (prevMax != visible) {
      pos = value * (contentHeight - size) / (prevMax - visible);
    }
    // While auto-scroll is on, the view jumps to the bottom instead, and content shorter than the
    // panel stays at 0.
    if (autoScroll) {
      pos = contentHeight - size;
      if (pos < 0) {
        pos = 0;
      }
    }
    view.setScrollPos(pos);
    // The scrollbar's visible amount becomes the panel height and its maximum the content height,
    // so one page step scrolls exactly one screen.
    scrollbar.setValues(pos, size, 0, contentHeight);
    scrollbar.setPageIncrement(scrollbar.getVisibleAmount());
    // Content that fits on one screen counts as being at the bottom.
    if (pos == contentHeight - size || size > contentHeight) {
      setAutoScroll(true);
    } else {
      setAutoScroll(false);
    }
  }

  public final void adjustmentValueChanged(AdjustmentEvent e) {
    // Recorded before scrolling so that this change is known to come from the user.
    userScrolled = true;
    scrollToPosition(scrollbar.getValue());
  }

  public final void scrollBy(int delta) {
    if (delta != 0) {
      scrollToPosition(view.getScrollPos() + delta);
    }
  }

  /**
   * The position is passed on without clamping and the scrollbar is not updated here. Reaching or
   * passing the bottom turns auto-scroll on, and any other position turns it off.
   */
  public final void scrollToPosition(int pos) {
    atEnd = false;
    view.setScrollPos(pos);
    if (pos >= scrollbar.getMaximum() - scrollbar.getVisibleAmount()) {
      setAutoScroll(true);
    } else {
      setAutoScroll(false);
    }
    view.repaint();
  }

  public final void requestReparse() {
    reparsePending = true;
  }

  public static final Font getFontStyled(boolean bold, boolean italic, int size) {
    // Maps the flags to 0 or 1 for getFontCached.
    return getFontCached(bold ? 1 : 0, italic ? 1 : 0, size);
  }

  public static final Font getFontCached(int bold, int italic, int size) {
    // The key is a StringTable prefix followed by the digits. For example, bold 1, italic 1, size
    // 14 gives prefix+"1114" and a font style of 3, which is Font.BOLD plus Font.ITALIC.
    StringBuffer key = new StringBuffer(StringTable.get(522));
    key.append(bold).append(italic).append(size);
    String keyStr = key.toString();
    Font font = (Font) colorCache.get(keyStr);
    if (font == null) {
      int combined = 0;
      if (bold != 0) {
        combined++;
      }
      if (italic != 0) {
        combined += 2;
      }
      font = new Font(StringTable.get(524), combined, size);
      colorCache.put(keyStr, font);
    }
    return font;
  }

  public static final Color parseNamedColor(String name) {
    // name must not be empty, because charAt(0) is read first. Each letter maps to a fixed AWT
    // colour or a StringTable colour code, and an unknown letter gives null.
    switch (name.charAt(0)) {
      case '[':
        if (name.length() < 3) {
          return null;
        }
        // A bracketed form such as [12,0,255] is passed to parseColorCode without its first and
        // last characters.
        return parseColorCode(name.substring(1, name.length() - 1));

      case 'L':
        return Color.lightGray;

      case 'M':
        return Color.magenta;

      case 'N':
        return parseColorCode(StringTable.get(470));

      case 'A':
        return Color.gray;

      case 'G':
        return Color.green;

      case 'W':
        return Color.white;

      case 'R':
        return Color.red;

      case 'Y':
        return Color.yellow;

      case 'B':
        return Color.blue;

      case 'E':
        return parseColorCode(StringTable.get(479));

      case 'K':
        return Color.black;

      case 'C':
        return Color.cyan;

      case 'D':
        return Color.darkGray;

      case 'O':
        return Color.orange;

      case 'P':
        return Color.pink;

      default:
        return null;
    }
  }

  public static final Color parseColorCode(String code) {
    // Looks in the shared cache first, under a StringTable prefix plus the code, so each distinct
    // code string is parsed only once.
    Color cached = (Color) colorCache.get(StringTable.get(166) + code);
    if (cached == null) {
      String original = null;
      // A three-character code is read as raw red, green and blue char values, with char 1 treated
      // as 0. It is rewritten in decimal form, and after parsing the result is also cached under
      // the three-character form.
      if (code.length() == 3) {
        StringBuffer buf = new StringBuffer(12);
        for (int i = 0; i < 3; i++) {
          char c = code.charAt(i);
          if (c == '\001') {
            c = '\000';
          }
          buf.append("").append((int) c);
          if (i != 2) {
            buf.append(StringTable.get(168));
          }
        }
        original = code;
        code = buf.toString();
        cached = (Color) colorCache.get(StringTable.get(166) + code);
      }
      if (cached == null) {
        try {
          StringTokenizer st = new StringTokenizer(code, StringTable.get(168));
          int r = Integer.parseInt(st.nextToken());
          int g = Integer.parseInt(st.nextToken());
          int b = Integer.parseInt(st.nextToken());
          // Each part must be between 0 and 255 and the code must equal its plain r,g,b form.
          // "12,0,255" passes, while "012,0,255" or values with spaces return null and are not
          // cached.
          if (r >= 0 && g >= 0 && b >= 0 && r <= 255 && g <= 255 && b <= 255) {
            String normalized = "" + r + ',' + g + ',' + b;
            if (!code.equals(normalized)) {
              return null;
            }
            Color pixel = new Color(r, g, b);
            cached = pixel;
            colorCache.put(StringTable.get(166) + code, pixel);
          } else {
            return null;
          }
        } catch (Exception e) {
          return null;
        }
      }
      if (original != null) {
        colorCache.put(StringTable.get(166) + original, cached);
      }
    }
    return cached;
  }

public final void appendText(String msg) {
    // Shortcut that pads and adds the trailing break.
    appendFormatted(msg, true, true);
  }
// Parses the inline markup of a message and appends the styled pieces to the view.
public final void appendFormatted(String text, boolean pad, boolean breakAfterText) {
    // Runs under syncLock, so messages from different threads are parsed and appended one at a
    // time.
    if (view == null) return;
    synchronized(syncLock) {
        updating = true;
        ChatView.trimTextOf(view);
        // Before the history is loaded, the message is queued as three consecutive elements rather
        // than parsed.
        if(view.historyLoaded == false) {
            pendingLines.addElement(text);
            pendingLines.addElement(new Boolean(pad));
            pendingLines.addElement(new Boolean(breakAfterText));
        } else {
            text = replaceLiteral(replaceText(text, StringTable.get(282), StringTable.get(284)), "\u657A", StringTable.get(226));
            try {
                Color textColor = defaultTextColor;
                StringBuffer sb = new StringBuffer(20);

                // Bold and italic are held as 0 or 1 so they can be flipped with 1 - x and passed
                // straight to getFontCached.
                int isBold = 0;
                int isItalic = 0;
                int fontSize = defaultFontSize;
                int paddingNeeded = 0;

                int len = text.length();
                int pos = 0;
                while(pos < len) {
                    char c = text.charAt(pos);
                    switch(c) {
                        // A backslash copies the next character literally, so markup characters
                        // can appear as text.
                        case '\\': // '\\'
                            pos++;
                            if(pos < len) sb.append(text.charAt(pos));
                            break;

                        case '_': // '_'
                        case '"':
                            // A doubled '_' or '"' gives one literal character. A single one falls
                            // through to the style-change block below.
                            if(pos + 1 < len && c == text.charAt(pos + 1)) {
                                pos++;
                                sb.append(c);
                                break;
                            }

                        case '\247': // '§'
                        case '\260': // '°'
                            // The text gathered so far is flushed in the old style before any
                            // style change, so each segment has one font and colour.
                            if(sb.length() > 0) {
                                ChatView.appendLineOf(view, sb.toString(), getFontCached(isBold, isItalic, fontSize), textColor);
                                sb = new StringBuffer(20);
                            }
                            switch(c) {
                                case '_': // '_'
                                    isBold = 1 - isBold;
                                    break;

                                case '"':
                                    isItalic = 1 - isItalic;
                                    break;

                                case '\247': // '§'
                                    fontSize = defaultFontSize;
                                    textColor = defaultTextColor;
                                    isBold = isItalic = 0;
                                    break;

                                case '\260': // '°'
                                    // A tag runs from this '°' to the next '°' or '§', whichever
                                    // comes first. When it ends at '§', the style is reset after
                                    // the tag.
                                    if(pos + 1 < len) {
                                        int tagEnd = text.indexOf('\u00B0', pos + 1);
                                        boolean altEnd = false;
                                        int altIdx = text.indexOf('\u00A7', pos + 1);
                                        if(altIdx >= 0 && (altIdx < tagEnd || tagEnd < 0)) {
                                            tagEnd = altIdx;
                                            altEnd = true;
                                        }
                                        // With no closing marker, the rest of the message is
                                        // dropped.
                                        if(tagEnd < 0) {
                                            pos = len;
                                        } else {
                                            int tagPos = pos + 1;
                                            // An empty tag "°°" resets only the colour.
                                            if(text.charAt(tagPos) == '\u00B0') {
                                                textColor = defaultTextColor;
                                                pos = tagPos;
                                            } else {
                                                boolean tagOk = true;
                                                // Each character in the tag is a separate command.
                                                // The first invalid one clears tagOk, which skips
                                                // the rest of the tag, although pos still jumps past
                                                // its end.
                                                while(tagPos < tagEnd && tagOk) {
                                                    char tc = text.charAt(tagPos);
                                                    switch(tc) {
                                                        case '!':
                                                            ChatView.appendLineOf(view, StringTable.get(381), getFontCached(0, 0, defaultFontSize), defaultTextColor);
                                                            break;

                                                        case '#':
                                                            view.addBreak();
                                                            break;

                                                        case '-':
                                                            ChatView.appendLineOf(view, null, null, textColor);
                                                            view.addBreak();
                                                            break;

                                                        case '%':
                                                            // Needs two digits inside the tag. For example,
                                                            // "%42" appends the segment "42", and the padding
                                                            // line is then added at the end of the message.
                                                            if(tagPos + 2 < tagEnd) {
                                                                try {
                                                                    int score = Integer.parseInt(text.substring(tagPos + 1, tagPos + 3));
                                                                    paddingNeeded = 1;
                                                                    tagPos += 2;
                                                                    ChatView.appendLineOf(view, "" + score, null, textColor);
                                                                } catch(Exception nex) {
                                                                    tagOk = false;
                                                                }
                                                            } else {
                                                                tagOk = false;
                                                            }
                                                            break;

                                                        case 'p':
                                                            isBold = isItalic = 0;
                                                            break;

                                                        case 'b':
                                                            isBold = 0;
                                                            break;

                                                        case 'i':
                                                            isItalic = 0;
                                                            break;

                                                        case 'm':
                                                            break;

                                                        case 'r':
                                                            textColor = defaultTextColor;
                                                            fontSize = defaultFontSize;
                                                            break;

                                                        case 'R':
                                                        case 'G':
                                                        case 'B':
                                                            // A doubled R, G or B uses the colour name from the
                                                            // matching field. A single letter falls through to
                                                            // the fixed colours.
                                                            if(tagPos + 1 < tagEnd && text.charAt(tagPos + 1) == tc) {
                                                                tagPos++;
                                                                textColor = parseNamedColor(tc == 82 ? redColorName : tc == 71 ? greenColorName : tc == 66 ? blueColorName : String.valueOf(tc));
                                                                break;
                                                            }

                                                        case 'Y':
                                                        case 'W':
                                                        case 'P':
                                                        case 'O':
                                                        case 'N':
                                                        case 'M':
                                                        case 'L':
                                                        case 'K':
                                                        case 'E':
                                                        case 'D':
                                                        case 'C':
                                                        case 'A':
                                                            textColor = parseNamedColor(String.valueOf(tc));
                                                            break;

                                                        case '[':
                                                            // A bracketed colour such as [0,128,255] must close
                                                            // before the tag ends, and parseColorCode must
                                                            // accept it.
                                                            int endIdx = text.indexOf(']', tagPos + 1);
                                                            if(endIdx < 0 || endIdx >= tagEnd) {
                                                                tagOk = false;
                                                                break;
                                                            }
                                                            Color customColor = parseColorCode(text.substring(tagPos + 1, endIdx));
                                                            if(customColor != null) {
                                                                tagPos = endIdx;
                                                                textColor = customColor;
                                                            } else {
                                                                tagOk = false;
                                                            }
                                                            break;

                                                        case '>':
                                                            int tagStart = tagPos;
                                                            // The link text runs to the next '<' that is not
                                                            // escaped, and that '<' must lie inside the tag.
                                                            do {
                                                                tagStart = text.indexOf('<', tagStart + 1);
                                                            } while(isEscaped(text, tagStart));
                                                            if(tagStart < 0 || tagStart >= tagEnd) {
                                                                tagOk = false;
                                                                break;
                                                            }
                                                            String url2 = text.substring(tagPos + 1, tagStart);
                                                            if(chatHandler != null) {
                                                                String lower = url2.toLowerCase();
                                                                // Special link values are matched in lower case.
                                                                // Each one triggers an action on the view or plays a
                                                                // sound, and adds no clickable text.
                                                                if(lower.equals(StringTable.get(286))) {
                                                                    view.releaseTicket();
                                                                    tagPos = tagStart;
                                                                    break;
                                                                }
                                                                if(lower.endsWith(StringTable.get(289)) || lower.endsWith(StringTable.get(294))) {
                                                                    String parts[] = splitOnChar(url2, '|', false);
                                                                    // Link values with either StringTable suffix become
                                                                    // a single tiny-font segment. The text after a '|'
                                                                    // is appended behind a StringTable separator.
                                                                    String linkUrl = StringTable.get(299) + parts[0];
                                                                    if(parts[1] != null) linkUrl = linkUrl + StringTable.get(305) + parts[1];
                                                                    ChatView.addSegmentOf(view, linkUrl, tinyFont, null, view.acquireTicket());
                                                                    tagPos = tagStart;
                                                                    break;
                                                                }
                                                                if(lower.endsWith(StringTable.get(312))) {
                                                                    try {
                                                                        // A sound that fails to load or play is logged and
                                                                        // parsing continues.
                                                                        chatHandler.loadSound(url2).play();
                                                                    } catch(Exception snd) {
                                                                        GroupChat.logLine(StringTable.get(316) + url2 + StringTable.get(349) + snd);
                                                                    }
                                                                    tagPos = tagStart;
                                                                    break;
                                                                }
                                                                if(lower.equals(StringTable.get(353))) {
                                                                    ChatView.appendLineOf(view, emptyA, tinyFont, Color.black);
                                                                    tagPos = tagStart;
                                                                    break;
                                                                }
                                                                if(lower.equals(StringTable.get(358))) {
                                                                    ChatView.appendLineOf(view, emptyB, tinyFont, Color.black);
                                                                    tagPos = tagStart;
                                                                    break;
                                                                }
                                                                if(lower.equals(StringTable.get(364))) {
                                                                    ChatView.appendLineOf(view, emptyC, tinyFont, Color.black);
                                                                    tagPos = tagStart;
                                                                    break;
                                                                }
                                                                if(lower.equals(StringTable.get(371))) {
                                                                    ChatView.appendLineOf(view, emptyD, tinyFont, Color.black);
                                                                    tagPos = tagStart;
                                                                    break;
                                                                }
                                                                String linkType = "";
                                                                // An optional link type of '_' plus one character is
                                                                // taken off the front and kept with each segment.
                                                                if(url2.length() >= 2 && url2.charAt(0) == '_') {
                                                                    linkType = url2.substring(0, 2);
                                                                    url2 = url2.substring(2);
                                                                }
                                                                // The label is the text before the first unescaped
                                                                // '|'. Each part after a '|' becomes an action, and
                                                                // with no bar the label falls back to a StringTable
                                                                // default.
                                                                String parts[] = splitOnChar(url2, '|', true);
                                                                if(parts[1] == null) {
                                                                    parts[1] = parts[0];
                                                                    parts[0] = StringTable.get(217);
                                                                }
                                                                String encoded = parts[0];
                                                                String rest = "";
                                                                String subParts[] = new String[2];
                                                                subParts[1] = parts[1];
                                                                while(subParts[1] != null) {
                                                                    if(subParts[0] != null) {
                                                                        rest += StringTable.get(379);
                                                                    }
                                                                    subParts = splitOnChar(subParts[1], '|', true);
                                                                    String seg = subParts[0];
                                                                    int qPos = -1;
                                                                    do {
                                                                        // In every action, each unescaped '"' is replaced by
                                                                        // the label. For example, label Docs with action go
                                                                        // " gives "go Docs". The index moves past the
                                                                        // inserted label so it is not scanned again.
                                                                        qPos = seg.indexOf('"', qPos + 1);
                                                                        if(qPos >= 0 && !isEscaped(seg, qPos)) {
                                                                            seg = seg.substring(0, qPos) + encoded + seg.substring(qPos + 1);
                                                                            qPos += encoded.length() - 1;
                                                                        }
                                                                    } while(qPos >= 0);
                                                                    rest += seg;
                                                                }
                                                                // All words of the label share one id from
                                                                // acquireTicket, so a label split across lines still
                                                                // acts as a single link.
                                                                short ticket = view.acquireTicket();
                                                                subParts = new String[2];
                                                                subParts[1] = parts[0];
                                                                while(subParts[1] != null) {
                                                                    subParts = splitOnChar(subParts[1], ' ', true);
                                                                    subParts[0] = unescapeText(subParts[0]);
                                                                    ChatView.addSegmentOf(view, '\u657A' + linkType + subParts[0] + (subParts[1] != null ? StringTable.get(226) : "") + '\u657A' + rest, getFontCached(isBold, isItalic, fontSize), textColor, ticket);
                                                                }
                                                                tagPos = tagStart;
                                                            } else {
                                                                // Without a GroupChat, links are skipped along with
                                                                // their text.
                                                                tagPos = tagStart;
                                                            }
                                                            break;

                                                        default:
                                                            tagOk = false;
                                                            break;

                                                        case '0':
                                                        case '1':
                                                        case '2':
                                                        case '3':
                                                        case '4':
                                                        case '5':
                                                        case '6':
                                                        case '7':
                                                        case '8':
                                                        case '9':
                                                            int num = 0;
                                                            int p2 = tagPos;
                                                            // Reads a run of digits as the font size. For
                                                            // example, "°14°" sets size 14. Only values from 1
                                                            // to 300 are accepted.
                                                            for(char dc = text.charAt(p2); dc >= '0' && dc <= '9'; dc = text.charAt(p2)) {
                                                                num = num * 10 + (dc - 48);
                                                                p2++;
                                                            }
                                                            if(num < 1 || num > 300) {
                                                                tagOk = false;
                                                                break;
                                                            }
                                                            fontSize = num;
                                                            // Stops one character before the last digit read,
                                                            // because the loop's tagPos++ moves past it.
                                                            tagPos = p2 - 1;
                                                            break;
                                                    }
                                                    tagPos++;
                                                }
                                                pos = tagEnd;
                                                if(altEnd != false) {
                                                    isBold = isItalic = 0;
                                                    fontSize = defaultFontSize;
                                                    textColor = defaultTextColor;
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                            break;

                        case ' ':
                            sb.append(' ');
                            // A space flushes the buffer when it ends a word, or once the buffer
                            // is longer than 10 characters. A run of spaces stays in the buffer
                            // until that length is reached.
                            if(sb.length() > 1 && sb.charAt(sb.length() - 2) != ' ' || sb.length() > 10) {
                                ChatView.appendLineOf(view, sb.toString(), getFontCached(isBold, isItalic, fontSize), textColor);
                                sb = new StringBuffer(20);
                            }
                            break;

                        // '#' flushes pending text and forces a line break.
                        case '#':
                            if(sb.length() > 0) ChatView.appendLineOf(view, sb.toString(), getFontCached(isBold, isItalic, fontSize), textColor);
                            sb = new StringBuffer(20);
                            view.addBreak();
                            break;

                        default:
                            // A buffer holding only one space is replaced by a StringTable segment
                            // before the next word starts.
                            if(sb.length() == 1 && sb.charAt(0) == ' ') {
                                ChatView.appendLineOf(view, StringTable.get(226), getFontCached(isBold, isItalic, fontSize), textColor);
                                sb = new StringBuffer(20);
                            }
                            sb.append(c);
                            break;
                    }
                    pos++;
                }
                if(sb.length() > 0) {
                    ChatView.appendLineOf(view, sb.toString(), getFontCached(isBold, isItalic, fontSize), textColor);
                }
                // Added once per message when any '%' score was shown.
                if(paddingNeeded != 0) {
                    ChatView.appendLineOf(view, StringTable.get(391), null, defaultTextColor);
                }
                // Ends the message with an empty tiny-font line and two breaks, which separates it
                // from the next message.
                if(breakAfterText) {
                    ChatView.appendLineOf(view, "", tinyFont, defaultTextColor);
                    view.addBreak();
                    view.addBreak();
                }
            } catch(Exception e) {
                // A parse failure is logged. Segments appended before the failure stay in the
                // view, and the rest of the message is lost.
                GroupChat.logLine(StringTable.get(394) + e);
            }
        }
        // Runs on both paths, queued or parsed, so the view applies the padding and clears the
        // updating flag.
        view.appendPending(pad);
        updating = false;
        view.repaint();
    }
}

  public final void update(Graphics g) {
    // Calls paint directly and skips the background clear that the default update performs.
    super.paint(g);
  }

  public final void setPreferredDimensions(int w, int h) {
    preferredWidth = w;
    preferredHeight = h;
  }

  public final Dimension getPreferredDimensions() {
    return new Dimension(preferredWidth, preferredHeight);
  }

  public final Dimension preferredSize() {
    // Asks for a repaint on every call. Fixed dimensions are used only when both have been set to
    // non-negative values.
    repaint();
    if (preferredWidth >= 0 && preferredHeight >= 0) {
      return new Dimension(preferredWidth, preferredHeight);
    } else {
      return super.preferredSize();
    }
  }

  public final void setAutoScroll(boolean enabled) {
    // A locked panel always stays off. Otherwise only a change from off to on triggers a repaint.
    if (scrollLocked) {
      autoScroll = false;
      return;
    } else {
      boolean prev = autoScroll;
      autoScroll = enabled;
      if (enabled && !prev) {
        view.repaint();
      }
      return;
    }
  }

  public final void mouseEntered(MouseEvent e) {
    // The hand cursor shows only while a link is active. Nothing here sets the cursor back.
    if (linkActive && linkUrl != null) {
      setCursor(handCursor);
    }
  }

  private void handleLink(String url) {
    // The command handler is tried first when the parent is a ChatWindow. If it returns false, or
    // the parent is any other frame, the URL is sent through chatHandler, which must not be null
    // then.
    if (parentFrame != null && parentFrame instanceof ChatWindow && GroupChat.handleCommand(chatHandler, (ChatWindow) parentFrame, parentFrame, this, url)) {
      return;
    } else {
      chatHandler.sendTo(null, url);
      return;
    }
  }

  public static final void drawGradient(Graphics g, int size, int y, Color startColor, Color endColor) {
    // Fills from x = 0 to size and from row 0 down to, but not including, row y, shading from
    // startColor at the top to endColor at the bottom.
    drawGradientRect(g, 0, y, 0, 0, size, size, startColor, endColor);
  }

  public static final void drawGradientRect(Graphics g, int top, int bottom, int leftTop, int leftBottom, int rightTop, int rightBottom, Color startC, Color endC) {
    try {
      int sr = startC.getRed();
      int er = endC.getRed();
      int sg = startC.getGreen();
      int eg = endC.getGreen();
      int sb = startC.getBlue();
      int eb = endC.getBlue();
      StringBuffer sb2 = new StringBuffer(12);
      // Each row's colour is interpolated linearly, so the first row is exactly start and the last
      // row exactly end. For example, red from 0 to 255 over 3 rows gives 0, 127, 255.
      int height = bottom - top;
      // A single row counts as one step, so it gets startColor.
      int hm1 = height > 1 ? height - 1 : 1;
      int yPos = 0;
      while (yPos < height) {
        sb2.append((er * yPos + sr * (hm1 - yPos)) / hm1);
        sb2.append(',');
        sb2.append((eg * yPos + sg * (hm1 - yPos)) / hm1);
        sb2.append(',');
        sb2.append((eb * yPos + sb * (hm1 - yPos)) / hm1);
        // Colours are taken from parseColorCode's cache, so repeated gradients reuse the same
        // Color objects.
        Color col = parseColorCode(sb2.toString());
        g.setColor(col);
        // The left and right edges are interpolated between their top and bottom x values, which
        // also allows sloped sides.
        int startX = (leftBottom * yPos + leftTop * (height - yPos)) / height;
        int endX = (rightBottom * yPos + rightTop * (height - yPos)) / height;
        g.fillRect(startX, yPos + top, endX - startX, 1);
        sb2 = new StringBuffer(12);
        yPos++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the integer stored under key in the image map from GroupChat, and 0 when there is no
   * handler, no map or no entry.
   */
  public final int getImageIntAttr(Image img, String key) {
    if (chatHandler != null) {
      Hashtable map = chatHandler.getImageMap(img);
      if (map != null) {
        Integer val = (Integer) map.get(key);
        if (val != null) {
          return val.intValue();
        }
      }
    }
    return 0;
  }

  public final int getImageDimension(Image img, boolean width, ImageObserver obs) {
    if (chatHandler != null) {
      Hashtable map = chatHandler.getImageMap(img);
      if (map != null) {
        // A size stored in the image map comes first. Otherwise the image is asked directly, and
        // that can return -1 while the image is still loading.
        Integer dim = (Integer) map.get(width ? StringTable.get(222) : StringTable.get(224));
        if (dim != null) {
          return dim.intValue();
        }
      }
    }
    if (width) {
      return img.getWidth(obs);
    } else {
      return img.getHeight(obs);
    }
  }

  final static GroupChat getChatHandler(ChatPanel panel) {
    return panel.chatHandler;
  }

  final static GroupChat setChatHandler(ChatPanel panel, GroupChat chatHandler) {
    panel.chatHandler = chatHandler;
    return chatHandler;
  }

  final static Image getBackgroundImage(ChatPanel panel) {
    return panel.backgroundImage;
  }

  final static Image setBackgroundImage(ChatPanel panel, Image backgroundImage) {
    panel.backgroundImage = backgroundImage;
    return backgroundImage;
  }

  final static Frame setParentFrame(ChatPanel panel, Frame parentFrame) {
    panel.parentFrame = parentFrame;
    return parentFrame;
  }

  final static Frame getParentFrame(ChatPanel panel) {
    return panel.parentFrame;
  }

  final static ActionListener getActionTarget(ChatPanel panel) {
    return panel.actionTarget;
  }

  final static ActionListener setActionTarget(ChatPanel panel, ActionListener actionTarget) {
    panel.actionTarget = actionTarget;
    return actionTarget;
  }

  final static Vector getLineStarts(ChatPanel panel) {
    return panel.lineStarts;
  }

  final static Vector setLineStarts(ChatPanel panel, Vector lineStarts) {
    panel.lineStarts = lineStarts;
    return lineStarts;
  }

  final static Vector getTagBuffers(ChatPanel panel) {
    return panel.tagBuffers;
  }

  final static Vector setTagBuffers(ChatPanel panel, Vector tagBuffers) {
    panel.tagBuffers = tagBuffers;
    return tagBuffers;
  }

  final static Vector getHitRects(ChatPanel panel) {
    return panel.hitRects;
  }

  final static Vector setHitRects(ChatPanel panel, Vector hitRects) {
    panel.hitRects = hitRects;
    return hitRects;
  }

  final static Vector getLineColors(ChatPanel panel) {
    return panel.lineColors;
  }

  final static Vector setLineColors(ChatPanel panel, Vector lineColors) {
    panel.lineColors = lineColors;
    return lineColors;
  }

  final static short[] getHitZoneIds(ChatPanel panel) {
    return panel.hitZoneIds;
  }

  final static short[] setHitZoneIds(ChatPanel panel, short[] hitZoneIds) {
    panel.hitZoneIds = hitZoneIds;
    return hitZoneIds;
  }

  final static short[] getLineZoneIds(ChatPanel panel) {
    return panel.lineZoneIds;
  }

  final static short[] setLineZoneIds(ChatPanel panel, short[] lineZoneIds) {
    panel.lineZoneIds = lineZoneIds;
    return lineZoneIds;
  }

  final static boolean setScrollLocked(ChatPanel panel, boolean scrollLocked) {
    panel.scrollLocked = scrollLocked;
    return scrollLocked;
  }

  final static boolean getExpandable(ChatPanel panel) {
    return panel.expandable;
  }

  final static boolean setExpandable(ChatPanel panel, boolean expandable) {
    panel.expandable = expandable;
    return expandable;
  }

  final static Hashtable getColorCache() {
    return colorCache;
  }

  final static Toolkit getToolkit(ChatPanel panel) {
    return panel.toolkit;
  }

  final static String getEmptyA() {
    return emptyA;
  }

  final static String getEmptyB() {
    return emptyB;
  }

  final static String getEmptyC() {
    return emptyC;
  }

  final static String getEmptyD() {
    return emptyD;
  }

  final static boolean isUpdating(ChatPanel panel) {
    return panel.updating;
  }

  final static boolean isAtEnd(ChatPanel panel) {
    return panel.atEnd;
  }

  final static boolean setAtEnd(ChatPanel panel, boolean atEnd) {
    panel.atEnd = atEnd;
    return atEnd;
  }

  final static int getLineSpacing(ChatPanel panel) {
    return panel.lineSpacing;
  }

  final static Vector getPendingLines(ChatPanel panel) {
    return panel.pendingLines;
  }

  final static Color getBackColor(ChatPanel panel) {
    return panel.baseBackground;
  }

  final static int getCurrentColorCode(ChatPanel panel) {
    return panel.currentColorCode;
  }

  final static Object getLockSelf(ChatPanel panel) {
    return panel.lockSelf;
  }

  final static boolean isSelecting(ChatPanel panel) {
    return panel.selecting;
  }

  final static boolean setSelecting(ChatPanel panel, boolean selecting) {
    panel.selecting = selecting;
    return selecting;
  }

  final static boolean setDragging(ChatPanel panel, boolean dragging) {
    panel.dragging = dragging;
    return dragging;
  }

  final static String getCurrentLinkKey(ChatPanel panel) {
    return panel.colorCode;
  }

  final static int getSegmentIndex(ChatPanel panel) {
    return panel.segmentIndex;
  }

  final static int setSegmentIndex(ChatPanel panel, int segmentIndex) {
    panel.segmentIndex = segmentIndex;
    return segmentIndex;
  }

  final static int getScale(ChatPanel panel) {
    return panel.scale;
  }

  final static int setScale(ChatPanel panel, int scale) {
    panel.scale = scale;
    return scale;
  }

  final static int multiplyScale(ChatPanel panel, int factor) {
    return panel.scale *= factor;
  }

  final static int getMaxSegment(ChatPanel panel) {
    return panel.maxSize;
  }

  final static boolean isAutoScroll(ChatPanel panel) {
    return panel.autoScroll;
  }

  final static boolean isScrollToEnd(ChatPanel panel) {
    return panel.userScrolled;
  }

  final static boolean setScrollToEnd(ChatPanel panel, boolean userScrolled) {
    panel.userScrolled = userScrolled;
    return userScrolled;
  }

  final static int getFirstLine(ChatPanel panel) {
    return panel.firstLine;
  }

  final static int setFirstLine(ChatPanel panel, int firstLine) {
    panel.firstLine = firstLine;
    return firstLine;
  }

  final static int setLastLine(ChatPanel panel, int lastLine) {
    panel.lastLine = lastLine;
    return lastLine;
  }

  final static boolean isReparsePending(ChatPanel panel) {
    return panel.reparsePending;
  }

  final static boolean setReparsePending(ChatPanel panel, boolean reparsePending) {
    panel.reparsePending = reparsePending;
    return reparsePending;
  }

  final static void handleLink(ChatPanel panel, String url) {
    panel.handleLink(url);
  }

  final static void updateHitZoneOf(ChatPanel panel) {
    panel.updateHitZone();
  }
}
