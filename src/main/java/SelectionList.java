/*
 * Keeps a scrollable, double-buffered list of text items with optional icons and draws it inside
 * the border of its owning ScrollTextPanel. Each item is spread over eight index-aligned Vectors,
 * so adding, removing and moving an item must touch all of them together. Items whose marker is
 * the panel's sticky key are hidden after an item marked with the header key, and indexOfRow,
 * findMatch and paint all apply that same rule to map screen rows to item indexes. Mouse, key and
 * scrollbar events change selection, scroll offsets or item order, then call repaint. Each paint
 * advances the hover scroll animation and schedules another paint while it is still moving.
 */
import strings.StringTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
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
import java.util.Hashtable;
import java.util.Vector;

public class SelectionList extends Component implements ComponentListener,
		AdjustmentListener, KeyListener, MouseListener, MouseMotionListener {

	/**
	 * Item labels; these are also the keys of labelRevisions and the text passed in action commands.
	 */
	public Vector items;

	/**
	 * Text actually drawn for each item; addItem uses the label when none is given.
	 */
	public Vector displayTexts;

	public Vector fonts;

	public Vector colors;

	/**
	 * A non-null entry means the item is selected; selectItem stores this list itself as the flag.
	 */
	public Vector selectedFlags;

	/**
	 * Per item, a Vector of Images, where an Image may be followed by an Integer that sets its
	 * drawn width.
	 */
	public Vector iconLists;

	/**
	 * Rectangle from measureLabel: y is the ascent and height the line height, used to centre the
	 * baseline in a row.
	 */
	public Vector bounds;

	/**
	 * Marker objects compared by identity against the panel's header, match and sticky keys.
	 */
	public Vector markers;

	/**
	 * Maps each label to a one-element int array; paint tints rows whose value is above the panel
	 * revision minus 2.
	 */
	public Hashtable labelRevisions;


	/**
	 * Icons from the last paint; imageUpdate asks for more frames only for images in this list.
	 */
	private Vector currentIcons;

	private Vector nextIcons;

	/**
	 * Vertical pixel offset of the view into the content; clampScrollY keeps it within range.
	 */
	private int scrollY;

	private int scrollX;

	/**
	 * Unscrolled right edge of the widest row, recomputed by recalcLayout and by each paint.
	 */
	private int contentWidth;

	/**
	 * itemHeight times the number of visible rows, so hidden text items add no height.
	 */
	private int contentHeight;

	/**
	 * Tallest label plus 4 pixels, at least 22 when any row has icons; zero until the first item
	 * is laid out.
	 */
	private int itemHeight;

	private boolean hovering;

	private boolean hoverLeft;

	private boolean hoverRight;

	/**
	 * Drawn centred in outline when the list has no items.
	 */
	String emptyText;

	private Image buffer;

	/**
	 * Holds the gradient background, redrawn only when the panel is dirty or the buffer is
	 * resized.
	 */
	private Image mask;

	private Graphics bufferGraphics;

	private Graphics maskGraphics;

	private volatile boolean painting;

	/**
	 * Set when repaint is asked for during a paint, so paint can schedule another one when it
	 * ends.
	 */
	private volatile boolean repaintPending;

	private Color sepColor;

	private boolean dragging;

	private int dragStartX;

	private int dragStartY;

	private int typeIndex;

	private String typedPrefix;

	private int typeState;

	private long lastTypeTime;

	/**
	 * Size of the off-screen buffer; the initial -1 forces paint to create it the first time.
	 */
	private int width;

	private int height;

	private final ScrollTextPanel panel;

	public SelectionList(ScrollTextPanel panel) {
		this.panel = panel;
		scrollY = 0;
		scrollX = 0;
		contentWidth = 0;
		contentHeight = 0;
		itemHeight = 0;
		width = -1;
		height = -1;
		hovering = false;
		hoverLeft = false;
		hoverRight = false;
		emptyText = null;
		buffer = null;
		mask = null;
		bufferGraphics = null;
		maskGraphics = null;
		painting = false;
		repaintPending = false;
		sepColor = new Color(224, 224, 224);
		dragging = false;
		dragStartX = -1;
		dragStartY = -1;
		typeIndex = -1;
		typedPrefix = StringTable.get(226);
		typeState = 0;
		lastTypeTime = -1L;
		// Every item vector starts with room for 100 items and grows by 100.
		items = new Vector(100, 100);
		displayTexts = new Vector(100, 100);
		fonts = new Vector(100, 100);
		colors = new Vector(100, 100);
		selectedFlags = new Vector(100, 100);
		iconLists = new Vector(100, 100);
		bounds = new Vector(100, 100);
		markers = new Vector(100, 100);
		labelRevisions = new Hashtable(20);
		nextIcons = new Vector(3, 5);
		currentIcons = new Vector(3, 5);
	}

	public final boolean imageUpdate(Image image, int flags, int x, int y,
			int imageWidth, int imageHeight) {
		// With neither FRAMEBITS nor ALLBITS set, keep receiving updates unless ERROR or ABORT
		// arrived.
		if ((flags & (FRAMEBITS | ALLBITS)) == 0) {
			if ((flags & (ERROR | ABORT)) == 0)
				return true;
			return false;
		}
		repaint();
		// Ask for further frames only for an animated icon drawn in the last paint; a fully loaded
		// image stops updates.
		if ((flags & FRAMEBITS) != 0 && currentIcons.contains(image))
			return true;
		return false;
	}

	public final void setScrollY(int scrollY) {
		// The new offset is clamped, so a value such as -5 becomes 0.
		this.scrollY = scrollY;
		clampScrollY();
	}

	public final int getScrollY() {
		return scrollY;
	}

	private void clampScrollX() {
		// Order matters: when content is narrower than the view, contentWidth - width is negative
		// and the second test pulls the offset back to 0.
		if (scrollX > contentWidth - width)
			scrollX = contentWidth - width;
		if (scrollX < 0)
			scrollX = 0;
	}

	/**
	 * Only the first selected item is checked; the result is whether its marker is the header key
	 * or the match key.
	 */
	public final boolean hasMarkedSelection() {
		for (int index = 0; index < items.size(); index++) {
			if (isSelected(index)) {
				Object marker = markers.elementAt(index);
				return marker == ScrollTextPanel.getHeaderKey()
						|| marker == ScrollTextPanel.getMatchKey();
			}
		}

		return false;
	}

	/**
	 * Looks only at the first item whose label equals the argument; false when there is none.
	 */
	public final boolean isLabelMarked(String label) {
		for (int index = 0; index < items.size(); index++) {
			if (label.equals(items.elementAt(index))) {
				Object marker = markers.elementAt(index);
				return marker == ScrollTextPanel.getHeaderKey()
						|| marker == ScrollTextPanel.getMatchKey();
			}
		}

		return false;
	}

	public final boolean isSeparator(int index) {
		// A separator row is one whose display text equals a fixed string from StringTable;
		// paint draws it as a horizontal line.
		return ((String) displayTexts.elementAt(index))
				.equals(StringTable.get(3765));
	}

	public final void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
		repaint();
	}

	// Draws every second pixel on the way from the start to the end point.
	public final void drawDottedLine(Graphics graphics, int startX, int startY,
			int endX, int endY) {
		// The start pixel is drawn, while the end pixel itself never is; from (0,0) to (4,0) only
		// x=0 and x=2 are set.
		boolean on = false;
		do {
			if (on = !on)
				graphics.drawLine(startX, startY, startX, startY);
			if (startX > endX)
				startX--;
			else if (startX < endX)
				startX++;
			if (startY > endY)
				startY--;
			else if (startY < endY)
				startY++;
		} while ((startX != endX) || (startY != endY));
	}

	public final void repaint() {
		// During a paint, or while the panel is in multiline mode, the request is only recorded in
		// repaintPending.
		if (!panel.multiline && !painting)
			super.repaint();
		else
			repaintPending = true;
	}

	public final synchronized void paint(Graphics graphics) {
		painting = true;
		repaintPending = false;
		// Each paint moves the horizontal offset by 3 pixels toward the hovered edge, or back to 0
		// when the mouse has left, and sets repaintPending so the motion continues frame by frame.
		if (hovering) {
			if (hoverLeft && (scrollX > 0)) {
				scrollX -= 3;
				repaintPending = true;
			} else if (hoverRight && (scrollX < contentWidth - width)) {
				scrollX += 3;
				repaintPending = true;
			}
		} else if (scrollX > 0) {
			scrollX -= 3;
			repaintPending = true;
		}
		clampScrollX();
		nextIcons.removeAllElements();
		updateScrollbar();
		// The buffer is 2 pixels narrower and 4 shorter than the component, leaving room for the
		// border drawn after it.
		int w = getSize().width - 2;
		int h = getSize().height - 4;
		if ((w <= 0) || (h <= 0)) {
			painting = false;
			return;
		}
		// Resizing recreates both images and marks the panel dirty so the gradient mask is redrawn
		// at the new size.
		if ((buffer == null) || (w != width) || (h != height)) {
			buffer = createImage(w, h);
			bufferGraphics = buffer.getGraphics();
			mask = createImage(w, h);
			maskGraphics = mask.getGraphics();
			width = w;
			height = h;
			panel.dirty = true;
		}
		// From here w and h are the full component size again, used for the border lines.
		w += 2;
		h += 4;
		if (panel.dirty) {
			panel.dirty = false;
			if (panel.highlightColor != null)
				ChatPanel.drawGradient(maskGraphics, width, height,
						panel.highlightColor, panel.defaultColor);
		}
		bufferGraphics.setColor(panel.defaultColor);
		if (panel.highlightColor == null)
			bufferGraphics.fillRect(0, 0, w, h);
		else
			bufferGraphics.drawImage(mask, 0, 0, this);
		// Rows are drawn from y = -scrollY and drawing stops once y passes the bottom edge plus
		// one row.
		if ((itemHeight > 0) || (items.size() > 0)) {
			int maxRight = 0;
			int cachedRows = items.size();
			int y = -scrollY;
			boolean prevAllowed = true;
			int lastHandleBottom = -1;
			for (int row = 0; y < height + itemHeight && row < cachedRows; row++) {
				Color color = panel.defaultColor;
				Object marker = markers.elementAt(row);
				// Sticky-key items after a header-key item are hidden and do not advance y, matching
				// indexOfRow.
				if (!prevAllowed && marker == ScrollTextPanel.getStickyKey())
					continue;
				prevAllowed = marker != ScrollTextPanel.getHeaderKey();
				// Rows entirely above the view still advance y but are not drawn.
				if (y <= -itemHeight) {
					y += itemHeight;
					continue;
				}
				// Text starts 3 pixels in from the left; in tree mode it is indented 11 pixels,
				// and 16 more for sticky-key children.
				int textX = 3 - scrollX;
				if (ScrollTextPanel.isTreeMode(panel)) {
					textX += 11;
					if (marker == ScrollTextPanel.getStickyKey())
						textX += 16;
				}
				Rectangle rect = (Rectangle) bounds.elementAt(row);
				Object flag = selectedFlags.elementAt(row);
				// The row being dragged is shaded once, then the panel's selected index is cleared
				// so the shading lasts one frame only.
				if (dragging && (row == ScrollTextPanel.getDraggedIndex(panel))) {
					bufferGraphics.setColor(ScrollTextPanel.getShadowColor(panel));
					bufferGraphics.fillRect(0, y, width, itemHeight);
					bufferGraphics.setColor(ScrollTextPanel.getLightColor(panel));
					ScrollTextPanel.setDraggedIndex(panel, -1);
				} else if (flag != null) {
					if (ScrollTextPanel.isSelectionLockedOf(panel))
						color = ScrollTextPanel.getAlertColor(panel);
					else
						color = ScrollTextPanel.getNavyColor(panel);
					bufferGraphics.setColor(color);
					bufferGraphics.fillRect(0, y, width, itemHeight);
					bufferGraphics.setColor(ScrollTextPanel.getCursorColor(panel));
				} else {
					Color rowColor = (Color) colors.elementAt(row);
					int[] revision = (int[]) labelRevisions
							.get(items.elementAt(row));
					if ((revision != null)
							&& (revision[0] > ScrollTextPanel.getRevision(panel) - 2)) {
						// The tint blends the default background with the row's own color, and
						// color keeps that blend for the faded text below.
						bufferGraphics.setColor(color = ScrollTextPanel
								.blendColor(panel.defaultColor, rowColor, 80, 70));
						bufferGraphics.fillRect(0, y, width, itemHeight);
					}
					bufferGraphics.setColor(rowColor);
				}
				int midY = y + itemHeight / 2;
				if (isSeparator(row)) {
					bufferGraphics.drawLine(0, midY, w, midY);
				} else {
					bufferGraphics.setFont(ScrollTextPanel.getLabelFont(panel));
					// The label font is set and used once before the item's own font is set.
					bufferGraphics.drawString("", 0, 0);
					bufferGraphics.setFont((Font) fonts.elementAt(row));
					String displayText = (String) displayTexts.elementAt(row);
					String label = (String) items.elementAt(row);
					// When the display text begins with the label, the whole text is drawn in a
					// faded blend and the label is then drawn again over it in the normal color,
					// so only the suffix looks faded.
					boolean highlight = ScrollTextPanel.isTreeMode(panel)
							&& displayText.startsWith(label);
					Color prevColor = bufferGraphics.getColor();
					if (highlight)
						bufferGraphics.setColor(ScrollTextPanel.blendColor(prevColor,
								color, 50, 50));
					// Baseline: row top plus half the spare height plus the ascent, which centres
					// the text vertically.
					bufferGraphics.drawString(displayText, textX, y
							+ (itemHeight - rect.height) / 2 + rect.y);
					if (highlight) {
						bufferGraphics.setColor(prevColor);
						bufferGraphics.drawString(label, textX, y
								+ (itemHeight - rect.height) / 2 + rect.y);
					}
					if (ScrollTextPanel.isTreeMode(panel))
						if ((marker == ScrollTextPanel.getHeaderKey())
								|| (marker == ScrollTextPanel.getMatchKey())) {
							// The handle is drawn 8 pixels left of the text, and its bottom is
							// kept so child rows can draw the connector up to it.
							panel.drawHandle(bufferGraphics, textX - 8, midY,
									marker == ScrollTextPanel.getHeaderKey());
							lastHandleBottom = y + itemHeight;
						} else if (marker == ScrollTextPanel.getStickyKey()) {
							int arrowX = textX - 16 + 1;
							bufferGraphics.setColor(ScrollTextPanel.getGrayPalette()[0]);
							drawDottedLine(bufferGraphics, arrowX + 2, midY,
									textX - 6, midY);
							// The vertical connector is drawn only from the last child in a run,
							// the last item, or a row below the view, from its row up to the last
							// handle's bottom.
							if ((row == cachedRows - 1)
									|| (markers.elementAt(row + 1) != ScrollTextPanel
											.getStickyKey()) || (y >= height))
								drawDottedLine(bufferGraphics, arrowX, midY, arrowX,
										lastHandleBottom);
						}
					Vector icons = (Vector) iconLists.elementAt(row);
					textX += rect.width;
					int iconIndex = 0;
					// An Integer following an Image is that image's width and is consumed by the
					// pre-increment; otherwise an icon is 18 pixels wide, and every icon is 18
					// pixels high, with 1 pixel of gap.
					for (; iconIndex < icons.size(); iconIndex++) {
						int iconWidth = 18;
						Image icon = (Image) icons.elementAt(iconIndex);
						if (iconIndex + 1 < icons.size()
								&& icons.elementAt(iconIndex + 1) instanceof Integer)
							iconWidth = ((Integer) icons.elementAt(++iconIndex))
									.intValue();
						bufferGraphics.drawImage(icon, textX, y
								+ (itemHeight - 18) / 2, iconWidth, 18, this);
						nextIcons.addElement(icon);
						textX += iconWidth + 1;
					}
				}
				// Adding scrollX back gives the unscrolled right edge, so contentWidth does not
				// depend on the current horizontal scroll.
				int endX = textX + scrollX;
				if (endX > maxRight)
					maxRight = endX;
				y += itemHeight;
			}
			contentWidth = maxRight;
		}
		if ((emptyText != null) && (items.size() == 0))
			GroupChat.drawOutlinedText(bufferGraphics, width / 2, height / 2, 1,
					1, emptyText);
		graphics.drawImage(buffer, 2, 2, this);
		if (!panel.enabled) {
			graphics
					.setColor(panel.highlightColor == null ? panel.defaultColor
							: panel.highlightColor);
			graphics.fillRect(0, 0, w, 2);
		}
		graphics.setColor(Color.gray);
		if (panel.enabled)
			graphics.drawLine(0, 0, w - 1, 0);
		graphics.drawLine(0, 0, 0, h - 1);
		graphics.setColor(Color.black);
		// When the panel is disabled these coordinates shrink the top black line to a single short
		// stroke.
		graphics.drawLine(1, 1, panel.enabled ? w : 1, panel.enabled ? 1 : 0);
		graphics.drawLine(1, 1, 1, h - 1);
		graphics.setColor(Color.lightGray);	
		graphics.drawLine(1, h - 2, w - 1, h - 2);
		graphics.setColor(sepColor);
		graphics.drawLine(0, h - 1, w - 1, h - 1);
		// Without a visible scrollbar the list draws its own right border.
		if (!ScrollTextPanel.isScrollbarShown(panel)) {
			graphics.setColor(Color.lightGray);
			graphics.drawLine(w - 2, h - 3, w - 2, 2);
			graphics.setColor(sepColor);
			graphics.drawLine(w - 1, h - 1, w - 1, 1);
		}
		// The two icon lists are swapped rather than copied; nextIcons was cleared at the start of
		// this paint.
		Vector swap = currentIcons;
		currentIcons = nextIcons;
		nextIcons = swap;
		// Shows the scrollbar only when the visible rows do not fit in the buffer height.
		panel.setScrollbarVisible(height < contentHeight);
		painting = false;
		if (repaintPending)
			repaint();
	}

	// Enlarges the scrollbar range so that its thumb keeps a minimum size.
	private void updateScrollbar() {
		// Example: height 100 and contentHeight 1000 give 66*100/1000 = 6.6 < 17, so ratio 17/66 ≈
		// 0.258, overflow 900, total 1212 and visible 312, a thumb of 17 pixels on the 66-pixel
		// track.
		int total = contentHeight;
		int visible = height;
		if ((height > 68) && (contentHeight > height)
				&& (float) ((height - 34) * height) / contentHeight < 17.0F) {
			float ratio = 17.0F / (height - 34.0F);
			int overflow = contentHeight - height;
			total = (int) (overflow / (1.0F - ratio));
			visible = total - overflow;
		}
		panel.scrollbar.setValues(scrollY, visible, 0, total);
	}

	public final void update(Graphics graphics) {
		paint(graphics);
	}

	private void clampScrollY() {
		// The last row may sit 3 pixels above the bottom; with contentHeight 200 and height 100
		// the largest offset is 103.
		if (scrollY + height - 3 > contentHeight)
			scrollY = contentHeight - height + 3;
		if (scrollY < 0)
			scrollY = 0;
	}

	private void recalcLayout() {
		int maxHeight = 0;
		int maxWidth = 0;
		boolean hasIcons = false;
		// Row width is label width plus 2, plus 2 when icons exist, plus each icon's width and 1
		// pixel of gap, or 19 for an icon without a width.
		for (int row = 0; row < bounds.size(); row++) {
			Rectangle rect = (Rectangle) bounds.elementAt(row);
			int rowWidth = rect.width + 2;
			Vector icons = (Vector) iconLists.elementAt(row);
			if (icons.size() > 0)
				rowWidth += 2;
			for (int iconIndex = 0; iconIndex < icons.size(); iconIndex++) {
				hasIcons = true;
				Object next;
				if (iconIndex + 1 < icons.size())
					next = icons.elementAt(iconIndex + 1);
				else
					next = this;
				if (next instanceof Integer)
					rowWidth += ((Integer) icons.elementAt(++iconIndex))
							.intValue() + 1;
				else
					rowWidth += 19;
			}
			if (maxHeight < rect.height)
				maxHeight = rect.height;
			if (maxWidth < rowWidth)
				maxWidth = rowWidth;
		}
		if (hasIcons && (18 > maxHeight))
			maxHeight = 18;
		maxHeight += 4;
		itemHeight = maxHeight;
		// Height counts visible rows only, so hidden items take no scroll space.
		contentHeight = maxHeight * countRows();
		contentWidth = maxWidth;
		clampScrollY();
		repaint();
	}

	private int countRows() {
		// Hiding only applies in tree mode; otherwise every item is a row.
		return ScrollTextPanel.isTreeMode(panel) ? indexOfRow(-2)
				: items.size();
	}

	// Maps a visible row to its item index, skipping text items that follow
	// a header key marker; row -2 returns the number of visible rows.
	private int indexOfRow(int row) {
		// Example: markers header, sticky, sticky, match, sticky make rows 0, 1, 2 map to items 0, 3, 4,
		// and -2 returns 3.
		boolean prevAllowed = true;
		int count = 0;
		for (int index = 0; index < markers.size(); index++) {
			Object marker = markers.elementAt(index);
			if ((prevAllowed) || (marker != ScrollTextPanel.getStickyKey())) {
				count++;
				prevAllowed = marker != ScrollTextPanel.getHeaderKey();
			}
			if (count == row + 1)
				return index;
		}
		if (row == -2)
			return count;
		// A row beyond the last visible row gets a huge index, which callers reject by comparing
		// it with items.size().
		return 1000000;
	}

	public final Rectangle measureLabel(String text, Font font) {
		Toolkit.getDefaultToolkit().getFontMetrics(
				ScrollTextPanel.getLabelFont(panel));
		FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		int stringWidth = metrics.stringWidth(text);
		int lineHeight = metrics.getHeight();
		int ascent = metrics.getAscent();
		// x holds the descent plus leading and y the ascent, used by paint to place the baseline.
		return new Rectangle(lineHeight - ascent, ascent, stringWidth,
				lineHeight);
	}

	public final synchronized int addItem(String label, String displayText,
			Color color, Font font, Object marker) {
		// A null color falls back to the panel's foreground color.
		if (color == null)
			color = ScrollTextPanel.getForegroundColor(panel);
		if (displayText == null)
			displayText = label;
		Rectangle rect = measureLabel(displayText, font);
		int index = items.size();
		items.addElement(label);
		displayTexts.addElement(displayText);
		fonts.addElement(font);
		colors.addElement(color);
		selectedFlags.addElement(null);
		iconLists.addElement(new Vector(1, 2));
		bounds.addElement(rect);
		markers.addElement(marker);
		int[] revision = new int[1];
		// The initial value is low enough that a new item is not tinted until its stored value is
		// raised.
		revision[0] = -10000;
		labelRevisions.put(label, revision);
		recalcLayout();
		return index;
	}

	public final void removeItemAt(int index) {
		removeItem(index, true);
	}

	public final synchronized void removeItem(int index, boolean relayout) {
		// Deselecting first keeps the panel's selection count in step before the flag is removed.
		if (isSelected(index))
			deselectItem(index);
		labelRevisions.remove(panel.getItem(index));
		items.removeElementAt(index);
		displayTexts.removeElementAt(index);
		fonts.removeElementAt(index);
		colors.removeElementAt(index);
		selectedFlags.removeElementAt(index);
		iconLists.removeElementAt(index);
		bounds.removeElementAt(index);
		markers.removeElementAt(index);
		// Callers removing many items pass false and lay out once at the end, as removeAllItems
		// does.
		if (relayout)
			recalcLayout();
	}

	public final synchronized void addIcon(int index, Image icon, Integer extra) {
		if (icon == null)
			return;
		Vector icons = (Vector) iconLists.elementAt(index);
		// An image already in the row is not added again, and its width Integer is then ignored.
		if (!icons.contains(icon)) {
			icons.addElement(icon);
			if (extra != null)
				((Vector) iconLists.elementAt(index)).addElement(extra);
		}
		repaint();
	}

	public final void removeIcon(int index, Image icon) {
		synchronized (this) {
			Vector icons = (Vector) iconLists.elementAt(index);
			for (int pos = 0; pos < icons.size(); pos++)
				if (icons.elementAt(pos) == icon) {
					icons.removeElementAt(pos);
					// A width Integer directly after the removed image is removed with it, so the
					// pairs stay aligned.
					if ((pos < icons.size())
							&& (icons.elementAt(pos) instanceof Integer))
						icons.removeElementAt(pos);
					break;
				}
		}
		repaint();
	}

	public final void selectItem(int index) {
		// A zero line limit disables selection; a bad index throws inside the try and is ignored.
		if (ScrollTextPanel.getMaxLines(panel) > 0)
			try {
				if ((!isSeparator(index)) && (!isSelected(index))) {
					// In locked mode, or single-line mode with a selection already counted, all
					// other items are cleared first, so only one stays selected.
					if ((ScrollTextPanel.isSelectionLockedOf(panel))
							|| ((ScrollTextPanel.getMaxLines(panel) == 1) && (ScrollTextPanel
									.getSelectedCount(panel) > 0))) {
						for (int row = 0; row < items.size(); row++)
							if (isSelected(row))
								deselectItem(row);
						ScrollTextPanel.setSelectionLocked(panel, false);
					}
					selectedFlags.setElementAt(this, index);
					ScrollTextPanel.increaseSelectedCount(panel);
					repaint();
				}
			} catch (Exception exception) {
			}
	}

	public final void deselectItem(int index) {
		try {
			if (isSelected(index)) {
				// In locked mode a listener is told with a fixed command before the flag is
				// cleared.
				if (ScrollTextPanel.isSelectionLockedOf(panel)
						&& (panel.actionListener != null))
					panel.actionListener.actionPerformed(new ActionEvent(
							panel.owner, 0, StringTable.get(909), 0));
				selectedFlags.setElementAt(null, index);
				ScrollTextPanel.decreaseSelectedCount(panel);
				repaint();
			}
		} catch (Exception exception) {
		}
	}

	public final boolean isSelected(int index) {
		return selectedFlags.elementAt(index) != null;
	}

	public final synchronized void removeAllItems() {
		for (int index = items.size() - 1; index >= 0; index--)
			removeItem(index, false);
		recalcLayout();
	}

	public final void setItemSelected(int index, boolean select) {
		// Selecting unlocks, clears every selection, selects the item, then locks again, so the
		// next selectItem call clears this one first.
		if (select) {
			ScrollTextPanel.setSelectionLocked(panel, false);
			for (int row = 0; row < items.size(); row++)
				if (isSelected(row))
					deselectItem(row);
			selectItem(index);
			ScrollTextPanel.setSelectionLocked(panel, true);
			repaint();
		} else if ((ScrollTextPanel.isSelectionLockedOf(panel))
				&& (isSelected(index))) {
			ScrollTextPanel.setSelectionLocked(panel, false);
			deselectItem(index);
		}
	}

	public final synchronized int getSelectedIndex() {
		for (int index = 0; index < items.size(); index++)
			if (isSelected(index))
				return index;
		return -1;
	}

	public final synchronized String[] getSelectedLabels() {
		// The array length comes from the panel's selected count, which selectItem and deselectItem
		// change; labels fill it from the bottom item upward.
		String[] labels = new String[ScrollTextPanel.getSelectedCount(panel)];	
		int n = 0;
		for (int index = items.size() - 1; index >= 0; index--)
			if (isSelected(index))
				labels[n++] = (String) items.elementAt(index);
		return labels;
	}

	public final synchronized Hashtable getMarkedLabels() {
		Hashtable result = new Hashtable();
		// Only items marked with the match key are collected, keyed by label.
		for (int index = items.size() - 1; index >= 0; index--)
			if (markers.elementAt(index) == ScrollTextPanel.getMatchKey())
				result.put(items.elementAt(index), result);
		return result;
	}

	public final void mouseClicked(MouseEvent event) {
	}

	public final void mousePressed(MouseEvent event) {
		if (ScrollTextPanel.isKeyboardEnabled(panel))
			requestFocus();
		int x = event.getX();
		int y = event.getY();
		int rowIndex;
		// Without a row height no row can be hit, so the index is pushed past the end and the
		// press is ignored.
		if (itemHeight > 0)
			rowIndex = indexOfRow((y + scrollY) / itemHeight);
		else
			rowIndex = items.size() + 10;
		if ((rowIndex >= items.size()) || (isSeparator(rowIndex)))
			return;
		if (ScrollTextPanel.isTreeMode(panel)) {
			Object marker = markers.elementAt(rowIndex);
			if ((marker == ScrollTextPanel.getHeaderKey())
					|| (marker == ScrollTextPanel.getMatchKey()))
				if (x + scrollX < 13) {
					int rowsBefore = countRows();
					markers.setElementAt(
							marker == ScrollTextPanel.getHeaderKey() ? ScrollTextPanel
									.getMatchKey() : ScrollTextPanel.getHeaderKey(),
							rowIndex);
					int rowsAfter = countRows();
					recalcLayout();
					if (rowsAfter > rowsBefore) {
						// offset is the top of the clicked row in view pixels; example: itemHeight
						// 20, height 200, y 150, 3 rows shown, so offset 140 and extra 80 - 60 =
						// 20, scroll down 20 pixels.
						int offset = y - (y + scrollY) % itemHeight;
						int extra = (rowsAfter - rowsBefore + 1) * itemHeight
								- (height - offset);
						if (extra > 0) {
							// The scroll is capped at offset so the clicked row stays on screen.
							if (extra > offset)
								extra = offset;
							setScrollY(scrollY + extra);
							panel.view.repaint();
						}
					}
					return;
				}
		}
		int modifiers = event.getModifiers();
		int code = '-';
		// META_MASK (also BUTTON3_MASK) and ALT_MASK (also BUTTON2_MASK) choose command characters
		// without changing selection, with a different character for single and double clicks.
		if ((modifiers & InputEvent.META_MASK) != 0)	
			code = event.getClickCount() < 2 ? 'r' : 'R';
		else if ((modifiers & InputEvent.ALT_MASK) != 0)
			code = event.getClickCount() < 2 ? 'm' : 'M';
		else if (event.getClickCount() == 1) {
			if (isSelected(rowIndex))
				deselectItem(rowIndex);
			else
				selectItem(rowIndex);
			code = 'l';
		} else {
			// A double click toggles the item when several lines may be selected; otherwise it
			// makes the item the single locked selection.
			if (ScrollTextPanel.getMaxLines(panel) > 1) {
				if (isSelected(rowIndex))
					deselectItem(rowIndex);
				else
					selectItem(rowIndex);
			} else
				setItemSelected(rowIndex, true);
			code = 'L';
		}
		// The command string is the code character followed by the item's label.
		fireAction(modifiers, (char) code, (String) items.elementAt(rowIndex));
	}

	private void fireAction(int modifiers, char c, String s) {
		// The command character is prepended to the text and the modifiers are passed as both id
		// and modifiers.
		if (panel.actionListener != null)
			panel.actionListener.actionPerformed(new ActionEvent(panel.owner,
					modifiers, c + s, modifiers));
	}

	public final boolean moveItem(int from, int to) {
		// Equal indexes or indexes outside the panel's item count leave the list unchanged and
		// return false.
		if ((from == to) || (from < 0) || (to < 0)
				|| (from > panel.getItemCount() - 1)
				|| (to > panel.getItemCount() - 1))
			return false;
		Object label = items.elementAt(from);
		Object text = displayTexts.elementAt(from);
		Object font = fonts.elementAt(from);
		Object color = colors.elementAt(from);
		Object flag = selectedFlags.elementAt(from);
		Object icons = iconLists.elementAt(from);
		Object bounds = this.bounds.elementAt(from);
		Object marker = markers.elementAt(from);
		// Removing first and then inserting at the target shifts the items in between; moving 1 to
		// 3 turns a,b,c,d into a,c,d,b.
		items.removeElementAt(from);
		displayTexts.removeElementAt(from);
		fonts.removeElementAt(from);
		colors.removeElementAt(from);
		selectedFlags.removeElementAt(from);
		iconLists.removeElementAt(from);
		this.bounds.removeElementAt(from);
		markers.removeElementAt(from);
		items.insertElementAt(label, to);
		displayTexts.insertElementAt(text, to);
		fonts.insertElementAt(font, to);
		colors.insertElementAt(color, to);
		selectedFlags.insertElementAt(flag, to);
		iconLists.insertElementAt(icons, to);
		this.bounds.insertElementAt(bounds, to);
		// Layout is not recalculated here, since moving changes neither sizes nor row count.
		markers.insertElementAt(marker, to);
		return true;
	}

	private void dragSelection(int x0, int y0, int x1, int y1) {
		int fromX = x0 + scrollX;
		int toX = x1 + scrollX;
		int fromY = y0 + scrollY;
		int toY = y1 + scrollY;
		// Both points are turned into content pixels and then into item indexes through the
		// visible-row mapping.
		int fromRow = indexOfRow(fromY / itemHeight);
		int toRow = indexOfRow(toY / itemHeight);
		if (moveItem(fromRow, toRow)) {
			// The moved item's new index is stored on the panel so paint shades it as the dragged
			// row.
			ScrollTextPanel.setDraggedIndex(panel, toRow);
			repaint();
		}
	}

	public final void mouseReleased(MouseEvent event) {
		if (ScrollTextPanel.isDragEnabled(panel) && dragging) {
			dragging = false;
			ScrollTextPanel.setDraggedIndex(panel, -1);
			repaint();
		}
	}

	public final void mouseDragged(MouseEvent event) {
		// The first drag event records the start and selects the row under it; later events move
		// the item and reset the start so each step is relative.
		if (ScrollTextPanel.isDragEnabled(panel))
			if (!dragging) {
				dragStartX = event.getX();
				dragStartY = event.getY();
				dragging = true;
				selectItem(indexOfRow((dragStartY + scrollY) / itemHeight));
			} else {
				dragSelection(dragStartX, dragStartY, event.getX(), event
						.getY());
				dragStartX = event.getX();
				dragStartY = event.getY();
			}
	}

	public final void mouseMoved(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		hovering = true;
		// The outer quarters of the view are hover zones; each is active only while there is still
		// room to scroll that way, and paint does the scrolling.
		hoverLeft = (x < width / 4) && (scrollX > 0);
		hoverRight = (x >= 3 * width / 4) && (scrollX < contentWidth - width);
		if (hoverLeft || hoverRight)
			repaint();
	}

	public final void mouseExited(MouseEvent event) {
		hovering = false;
		// paint sees hovering false and scrolls back toward 0 in 3-pixel steps.
		if (scrollX > 0)
			repaint();
	}

	public final String getValueOfLabel(String label) {
		int[] match = findMatch(label, 0);
		if (match == null)
			return null;
		// The match index is turned into a value through the panel's getItem.
		return panel.getItem(match[0]);
	}

	// Returns the item index and visible row of the first label starting with s.
	private int[] findMatch(String s, int from) { 
		boolean prevAllowed = true;
		int count = 0;
		for (int index = 0; index < markers.size(); index++) { 
			Object marker = markers.elementAt(index);
			if (prevAllowed || (marker != ScrollTextPanel.getStickyKey())) {
				// Matching is case-insensitive and starts at item index from; hidden items neither
				// match nor count as rows.
				if ((index >= from)
						&& (((String) items.elementAt(index)).toLowerCase()
								.startsWith(s.toLowerCase())))
					return new int[] { index, count };
				count++;
				prevAllowed = marker != ScrollTextPanel.getHeaderKey();
			}
		}

		return null;
	}

	public final void keyPressed(KeyEvent event) {
		int target = getScrollY();
		int visibleAmount = panel.scrollbar.getVisibleAmount();
		int maximum = panel.scrollbar.getMaximum();
		char keyChar = event.getKeyChar();
		// Letters, digits and space jump to the next label starting with the typed text.
		if ((keyChar != '\uFFFF')
				&& (((keyChar >= 'a') && (keyChar <= 'z'))
						|| ((keyChar >= '0') && (keyChar <= '9')) || (keyChar == ' '))) {
			// Keys within 750 ms continue the current search; a different key after repeating one
			// letter starts a new prefix.
			if ((lastTypeTime + 750L >= System.currentTimeMillis())
					&& ((typeState != 1) || (keyChar == typedPrefix.charAt(0)))) {
				// The second key decides the mode: repeating the first letter (state 1) moves
				// through matches of that letter, any other key (state 2) extends the prefix.
				if (typeState == 0)
					typeState = keyChar == typedPrefix.charAt(0) ? 1 : 2;
				if (typeState == 2)
					typedPrefix = typedPrefix + keyChar;
			} else {
				typedPrefix = String.valueOf(keyChar);
				typeState = 0;
			}
			lastTypeTime = System.currentTimeMillis();
			// States 0 and 1 start after the current match to reach the next one; state 2 starts
			// at it, so a longer prefix can keep the same item. With no match later on, the search
			// starts over from the first item.
			int[] match = findMatch(typedPrefix, typeIndex
					+ (typeState == 2 ? 0 : 1));
			if (match == null) 
				match = findMatch(typedPrefix, 0);
			if (match != null) {
				// The match's visible row gives the scroll target, putting the found item at the
				// top.
				target = match[1] * itemHeight;
				typeIndex = match[0];
				selectItem(match[0]);
				fireAction(0, 'l',
						(String) items.elementAt(match[0]));
			}
		}
		// Page Up and Page Down move one scrollbar page; Up and Down move one row.
		switch (event.getKeyCode()) {
		case KeyEvent.VK_PAGE_UP:
			target -= visibleAmount;
			break;
		case KeyEvent.VK_PAGE_DOWN:
			target += visibleAmount;
			break;
		case KeyEvent.VK_UP:
			target -= itemHeight;
			break;
		case KeyEvent.VK_DOWN:
			target += itemHeight;
			break;
		}
		// Clamped to the scrollbar range first; setScrollY clamps again against the content
		// height.
		if (target < 0)
			target = 0;
		if (target > maximum - visibleAmount)
			target = maximum - visibleAmount;
		setScrollY(target);
		repaint();
	}

	public final void componentResized(ComponentEvent component) {
		// Any resize returns the view to the top.
		setScrollY(0);
		repaint();
	}

	public final void adjustmentValueChanged(AdjustmentEvent event) {
		// Follows the scrollbar thumb; the value goes through clampScrollY.
		setScrollY(panel.scrollbar.getValue());
		repaint();
	}

	public final void componentHidden(ComponentEvent component) {
	}

	public final void componentMoved(ComponentEvent component) {
	}

	public final void componentShown(ComponentEvent component) {
	}

	public final void keyTyped(KeyEvent event) {
	}

	public final void mouseEntered(MouseEvent event) {
	}

	public final void keyReleased(KeyEvent event) {
	}
}
