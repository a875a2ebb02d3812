/*
 * Hosts a SelectionList view in the center of a BorderLayout panel, plus a vertical Scrollbar that
 * can be added beside it. The view listens to its own mouse, motion and component events,
 * optionally to its keys, and to the scrollbar's adjustments. Wheel motion reaches it as key
 * presses through WheelKeyAdapter. addLine splits text into main and alternate forms for the view,
 * and item queries read the view's items vector directly. Private state is exposed to other
 * classes through static accessors that take the panel as an argument.
 */
import strings.StringTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

public class ScrollTextPanel extends Panel {
  /**
   * One gray per character of the table string: a character with code k gives the level 256 - k,
   * and drawHandle paints them in order.
   */
  private final static Color[] handleColors = new Color[StringTable.get(3772).length()];
  public Scrollbar scrollbar = null;
  public SelectionList view = null;
  public Color highlightColor;
  private boolean keyboardEnabled = false;
  private boolean treeMode = false;
  /**
   * Set when the constructor shows the scrollbar; after that the scrollbar can no longer be
   * hidden.
   */
  private boolean scrollbarPinned = false;
  /**
   * True exactly while the scrollbar is added to the panel, as setScrollbarVisible keeps it.
   */
  private boolean scrollbarShown = false;
  private boolean dragEnabled = false;
  private int draggedIndex = -1;
  private Font labelFont = new Font(StringTable.get(524), Font.PLAIN, 1);
  public int rowHeight = 15;
  private Color shadowColor = new Color(96, 96, 96);
  private Color lightColor = Color.white;
  private Color navyColor = new Color(0, 0, 128);
  private Color cursorColor = Color.white;
  private Color alertColor = new Color(128, 0, 0);
  public Color defaultColor = Color.lightGray;
  private Color foregroundColor = Color.black;
  ActionListener actionListener = null;
  Object owner;
  public boolean enabled = true;
  public boolean dirty = false;
  public boolean multiline = false;
  private int blueValue = 0;
  private int greenValue = 1;
  private final int redValue = 65536;
  private int preferredWidth = -1;
  private int preferredHeight = -1;
  private int maxLines;
  private int selectedCount = 0;
  private boolean selectionLocked = false;
  public Hashtable lookup = null;
  private static boolean wheelSupported = true;
  /**
   * Shared by all panels: how many ChatPanel.instances entries flushMessages has already sent.
   */
  public static int flushedCount = 0;
  private int revision = 0;
  private static Object plainKey;
  private static Object headerKey;
  private static Object matchKey;
  private static Object stickyKey;

  static {
    for(int i = 0; i < StringTable.get(3772).length(); i++) {
      int j = 256 - StringTable.get(3772).charAt(i);
      handleColors[i] = new Color(j, j, j);
    }
    plainKey = GroupChat.tagPlain;
    headerKey = GroupChat.tagHeader;
    matchKey = GroupChat.tagMatch;
    stickyKey = GroupChat.tagSticky;
  }
  
  public ScrollTextPanel(final ActionListener actionListener, int maxLines, Color defaultColor, boolean visible, boolean treeMode, boolean keyboardEnabled) {
    super(new BorderLayout());
    this.owner = this;
    this.keyboardEnabled = keyboardEnabled;
    this.treeMode = treeMode;
    this.maxLines = maxLines;
    this.actionListener = actionListener;
    if(defaultColor != null) {
      this.defaultColor = defaultColor;
    }
    view = new SelectionList(this);
    // A null background makes the panel take its parent's background.
    setBackground(null);
    view.addMouseListener(view);
    view.setBackground(this.defaultColor);
    this.add(StringTable.get(50), view);
    view.addMouseMotionListener(view);
    view.addComponentListener(view);
    if(keyboardEnabled) {
      view.addKeyListener(view);
    }
    scrollbar = new Scrollbar(Scrollbar.VERTICAL, 1, 1, 0, 1);
    scrollbar.addAdjustmentListener(view);
    scrollbar.setBackground(this.defaultColor);
    if(visible) {
      scrollbarPinned = true;
      setScrollbarVisible(true);
    }
    // Any Throwable from the install, errors included, clears the static flag, so panels created
    // later skip wheel support.
    if(wheelSupported) {
      try {
        WheelKeyAdapter.install(view, view);
      } catch(Throwable e) {
        wheelSupported = false;
      }
    }
  }
  
  /**
   * Entry 0 outlines a 9 by 9 pixel square around (cx, cy). Later entries draw horizontal lines
   * that cycle through rows cy - 3 to cy + 3, and each cycle of seven starts one pixel further
   * right.
   */
  public final void drawHandle(Graphics g, int cx, int cy, boolean asteriskFlag) {
    for(int i = 0; i < handleColors.length; ++i) {
      g.setColor(handleColors[i]);
      if(i == 0) {
        g.drawRect(cx - 4, cy - 4, 8, 8);
      } else {
        // Example: i = 9 gives row cy - 2 and a line from cx - 2 to cx + 3.
        int y = cy + (i - 1) % 7 - 3;
        g.drawLine(cx - 3 + (i - 1) / 7, y, cx + 3, y);
      }
    }
    g.setColor(Color.black);
    g.drawLine(cx - 2, cy, cx + 2, cy);
    if(asteriskFlag) {
      g.drawLine(cx, cy - 2, cx, cy + 2);
    }
  }
  
  public final void setScrollbarVisible(boolean visible) {
    if(scrollbarShown != visible) {
      // Once scrollbarPinned is set, only requests to show the scrollbar pass.
      if(!scrollbarPinned || visible) {
        scrollbarShown = visible;
        if(visible) {
          add(StringTable.get(36), scrollbar);
        } else {
          remove(scrollbar);
        }
        validate();
      }
    }
  }
  
  /**
   * Calls paint directly, skipping the background clear that Component.update does first.
   */
  public final void update(Graphics g) {
    super.paint(g);
  }

  public final int getScrollValue() {
    return view.getScrollY();
  }
  
  public final void setScrollValue(int value) {
    view.setScrollY(value);
    view.repaint();
  }
  
  public final void setPreferredDimensions(int width, int height) {
    preferredWidth  = width;
    preferredHeight = height;
  }
  
  /**
   * Used only when both stored sizes are non-negative; the initial -1 values fall back to the
   * layout's own size.
   */
  public final Dimension preferredSize() {
    if(preferredWidth >= 0 && preferredHeight >= 0) {
      return new Dimension(preferredWidth, preferredHeight);
    }
    return super.preferredSize();
  }
  
  public final void setItemSelected(int index, boolean selected) {
    view.setItemSelected(index, selected);
  }
  
  public final void reset() {
    view.removeAllItems();
  }
  
  /**
   * Sends every log entry not yet sent in one request, each placed after GroupChat.separator;
   * nothing is sent when there are no new entries.
   */
  public final static void flushMessages(GroupChat chat) {
    final int total = ChatPanel.instances.size();
    if(total > flushedCount) {
      String request = StringTable.get(1054);
      // Example: with 5 entries logged and flushedCount at 3, entries 3 and 4 are appended and
      // flushedCount ends at 5.
      while(flushedCount < total) {
        request += GroupChat.separator + ChatPanel.instances.elementAt(flushedCount);
        flushedCount++;
      }
      chat.sendRaw(request, true);
    }
  }

  public final static String firstLine(String buffer) {
    final int cutPoint = buffer.indexOf('\n');
    return cutPoint >= 0 ? buffer.substring(0, cutPoint) : buffer;
  }

  public final int addLine(String line, Color color, Font font, Object withuser) {
    final int cutPoint = line.indexOf('\n');
    String mainText =line;
    String altText  =line;
    if(cutPoint >= 0) {
      mainText = line.substring(0, cutPoint);
      // With two newlines in a row, as in a, newline, newline, b, the alternate text is just b.
      // With one, as in a, newline, b, it is a followed by b wrapped in the two table strings.
      // Without a newline both texts are the whole line.
      if(line.length() > cutPoint + 1 && line.charAt(cutPoint + 1) == '\n') {
        altText = line.substring(cutPoint + 2);
      } else {
        altText = mainText + StringTable.get(906) + line.substring(cutPoint + 1) + StringTable.get(699);
      }
    }
    return view.addItem(mainText, altText, color, font, withuser);
  }

  /**
   * The view keeps each name's priority in a one-element array, and it is raised to a new revision
   * only if it is below the current one. Unknown names change nothing, and the view repaints
   * either way.
   */
  public final synchronized void bumpRevision(String itemName) {
    int[] priority = (int[])view.labelRevisions.get(itemName);
    // Example: with revision 4 and priority 2, both become 5; a priority of 4 stays as it is.
    if(priority != null && priority[0] < revision) {
      priority[0] = ++revision;
    }
    view.repaint();
  }
  
  public final void removeItem(String itemName) {
    // Scans from the end, so only the last matching item is removed.
    for(int i = getItemCount() - 1; i >= 0; i--) {
      if(getItem(i).equals(itemName)) {
        view.removeItemAt(i);
        break;
      }
    }
  }
  
  public final void setItemIcon(int index, Image icon, Integer key) {
    view.addIcon(index, icon, key);
  }

  /**
   * Any exception from the lookup, such as an out-of-range index, yields null.
   */
  public final String getItem(int index) {
    try {
      return (String)view.items.elementAt(index);
    } catch(Exception _e) {
      return null;
    }
  }

  public final int getItemCount() {
    return view.items.size();
  }

  public final synchronized String[] getItems() {
    final Vector items = view.items;
    final int itemCount = items.size();
    final String[] names = new String[itemCount];
    for(int i = itemCount - 1; i >= 0; i--) {
      names[i] = (String)items.elementAt(i);
    }
    return names;
  }

  public final String[] getNames() {
    return view.getSelectedLabels();
  }

  public final void removeIcon(int index, Image icon) {
    view.removeIcon(index, icon);
  }
  
  public final boolean isSelectionLocked() {
    return selectionLocked;
  }
  
  public final int getSelectedIndex() {
    return view.getSelectedIndex();
  }
  
  /**
   * Rounded weighted average in which bias is the percent taken from from; base replaces bias when
   * from is below to. Example: 200 toward 100 with bias 30 gives (6000 + 7000 + 50) / 100 = 130.
   */
  public final static int blendChannel(int from, int to, int bias, int base) {
    if(from < to) {
      bias = base;
    }
    return (from * bias + to * (100 - bias) + 50) / 100;
  }
  
  /**
   * A null from counts as white, and a null to counts as black.
   */
  public final static Color blendColor(Color from, Color to, int bias, int base) {
    if(from == null) {
      from = Color.white;
    }
    if(to == null) {
      to = Color.black;
    }
    return new Color(
      blendChannel(from.getRed(),   to.getRed(),   bias, base),
      blendChannel(from.getGreen(), to.getGreen(), bias, base),
      blendChannel(from.getBlue(),  to.getBlue(),  bias, base)
    );
  }

  final static Object getHeaderKey() {
    return headerKey;
  }

  final static Object getMatchKey() {
    return matchKey;
  }

  final static Object getStickyKey() {
    return stickyKey;
  }

  final static boolean isTreeMode(ScrollTextPanel panel) {
    return panel.treeMode;
  }

  final static int getDraggedIndex(ScrollTextPanel panel) {
    return panel.draggedIndex;
  }

  final static Color getShadowColor(ScrollTextPanel panel) {
    return panel.shadowColor;
  }

  final static Color getLightColor(ScrollTextPanel panel) {
    return panel.lightColor;
  }

  final static int setDraggedIndex(ScrollTextPanel panel, int draggedIndex) {
    panel.draggedIndex = draggedIndex;
    return draggedIndex;
  }

  final static boolean isSelectionLockedOf(ScrollTextPanel panel) {
    return panel.selectionLocked;
  }

  final static Color getAlertColor(ScrollTextPanel panel) {
    return panel.alertColor;
  }

  final static Color getNavyColor(ScrollTextPanel panel) {
    return panel.navyColor;
  }

  final static Color getCursorColor(ScrollTextPanel panel) {
    return panel.cursorColor;
  }

  final static int getRevision(ScrollTextPanel panel) {
    return panel.revision;
  }

  final static Font getLabelFont(ScrollTextPanel panel) {
    return panel.labelFont;
  }

  final static Color[] getGrayPalette() {
    return handleColors;
  }

  final static boolean isScrollbarShown(ScrollTextPanel panel) {
    return panel.scrollbarShown;
  }

  final static Color getForegroundColor(ScrollTextPanel panel) {
    return panel.foregroundColor;
  }

  final static int getMaxLines(ScrollTextPanel panel) {
    return panel.maxLines;
  }

  final static int getSelectedCount(ScrollTextPanel panel) {
    return panel.selectedCount;
  }

  final static boolean setSelectionLocked(ScrollTextPanel panel, boolean selectionLocked) {
    panel.selectionLocked = selectionLocked;
    return selectionLocked;
  }

  /**
   * Both count methods return the count from before the change.
   */
  final static int increaseSelectedCount(ScrollTextPanel panel) {
    return panel.selectedCount++;
  }

  final static int decreaseSelectedCount(ScrollTextPanel panel) {
    return panel.selectedCount--;
  }

  final static boolean isKeyboardEnabled(ScrollTextPanel panel) {
    return panel.keyboardEnabled;
  }

  final static boolean isDragEnabled(ScrollTextPanel panel) {
    return panel.dragEnabled;
  }
}
