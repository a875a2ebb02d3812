/*
 * Draws a lightweight label that works either as plain aligned text or, once enable is called, as
 * a tab-shaped button linked to its neighbours through left and right. Flag bits choose alignment
 * and underline for plain labels; enabled buttons instead centre their text between slanted ends a
 * third of the height wide. Pressing a button below level 100 calls reset, which gives it level
 * 100 and lowers the levels step by step along both neighbour chains, and then notifies the
 * listener. Each enabled button paints its own outline and its neighbours' outlines, sorted so
 * that the highest level lands on top.
 */
import strings.StringTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Used to render a button on screen.
 */
class LabelButton extends Component implements MouseListener
{
	public String label = null;
	private Font font = null;
	private Color foreground = null, background = null;
	/**
	 * Text metrics are cached by measureText. flags is a bit set read by textX, textY and paint.
	 */
	private int textHeight = 0, textWidth = 0, ascent = 0, descent = 0, flags = 0;

	public ActionListener listener = null;
	public boolean separator = false;
	public boolean enabled = false;
	/**
	 * Set while the pointer is over the button; it tints the gradient of a button below level 100.
	 */
	protected boolean hovered = false;

	/**
	 * Neighbouring buttons. A side with no neighbour gets its own slanted end and shifts the text
	 * layout.
	 */
	public LabelButton left = null;
	public LabelButton right = null;
	/**
	 * Level 100 marks the raised button; neighbours receive lower values from updateLevel.
	 */
	public int level = 0;
	public Color fillColor = Color.white;

	LabelButton() { this(""); }
	LabelButton(String labelText)
	{
		label = labelText;
		font = new Font(StringTable.I(524), Font.PLAIN, 12);
		foreground = Color.black;
		addMouseListener(this);
	}

	/**
	 * Toggles the specified flag bits.
	 */
	public final void toggleFlags(int toggleFlags) { flags ^= toggleFlags; }

	/**
	 * Returns the total width of the button.
	 */
	public final int getWidth() { return super.getWidth(); }

	/**
	 * Returns the X position to start rendering the text.
	 */
	public final int textX()
	{
		// For enabled buttons, each side without a neighbour gives up a third of the height.
		// Example: width 100, height 30, no neighbours gives arrow 10 and width 80, so text 40
		// wide starts at (80 - 40 + 1) / 2 + 10 = 30. Plain labels are centred with bit 0x40000,
		// right-aligned with a 2-pixel margin with bit 0x80000, and otherwise sit 2 pixels from
		// the left.
		int width = getBounds().width, arrow = getBounds().height / 3;
		if(enabled)
		{
			if(left == null) width -= arrow;
			if(right == null) width -= arrow;

			int anchorLeft = (width - textWidth + 1) / 2;
			if(left == null) anchorLeft += arrow;
			return anchorLeft;
		}
		else if((flags & 0x40000) != 0) return (width - textWidth + 1) / 2;
		else if((flags & 0x80000) != 0) return width - 2 - textWidth;
		else return 2;
	}

	/**
	 * Returns the Y position to start rendering the text.
	 */
	public final int textY()
	{
		// Returns a baseline. Bit 0x800000 places the text 2 pixels from the top, bit 0x2000000
		// places it 2 pixels from the bottom, and otherwise it is centred; ascent turns each top
		// edge into a baseline.
		if((flags & 0x800000) != 0) return 2 + ascent;
		else if((flags & 0x2000000) != 0) return getBounds().height - 2 - textHeight + ascent;
		else return (getBounds().height - textHeight) / 2 + ascent;
	}

	/**
	 * Measures the width, height, ascent and descent of the label.
	 */
	public final void measureText()
	{
		FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		textWidth = metrics.stringWidth(label);
		textHeight = metrics.getHeight();
		ascent = metrics.getAscent();
		// Descent is derived from the full line height, so it includes any leading the font
		// reports.
		descent = textHeight - ascent;
	}

	/**
	 * Overrides the default implementation because it needs to
	 * update itself when a change to the font is requested.
	 */
	public final void setFont(Font font)
	{
		// A null font is ignored. A new font is measured at once, so layout always uses current
		// metrics.
		if(font != null)
		{
			this.font = font;
			measureText();
		}
	}

	/**
	 * Overrides the default implementation because it needs to repaint
	 * and save when the foreground color changes.
	 */
	public final void setForeground(Color inputForegroundColor)
	{
		foreground = inputForegroundColor;
		repaint();
	}

	/**
	 * Overrides the default implementation because it needs to repaint
	 * and save when the background color changes.
	 */
	public final void setBackground(Color inputBackgroundColor)
	{
		background = inputBackgroundColor;
		repaint();
	}

	/**
	 * Returns the background color of the button.
	 */
	public final Color getBackground() { return background; }

	/**
	 * Returns the foreground color of the button.
	 */
	public final Color getForeground() { return foreground; }

	/**
	 * Paints the button without clearing it first.
	 */
	public final void update(Graphics g)
	{
		// Skips the default clear; paint fills the background itself only when one is set.
		paint(g);
	}

	/**
	 * Renders the button.
	 */
	public final void paint(Graphics g)
	{
		Rectangle bounds = getBounds();
		if(background != null)
		{
			g.setColor(background);
			g.fillRect(0, 0, bounds.width, bounds.height);
		}
		if(separator)
		{
			g.setColor(Color.black);
			g.drawLine(0, bounds.height - 1, bounds.width, bounds.height - 1);
			g.setColor(Color.gray);
			g.drawLine(0, bounds.height - 2, bounds.width, bounds.height - 2);
		}
		else
		{
			if(enabled) paintSides(g);
			g.setFont(font);

			int x = textX(), y = textY();
			g.setColor(foreground);
			// Enabled buttons below level 100 draw their text one pixel lower than the raised
			// button does.
			if(enabled && level != 100) ++y;
			g.drawString(label, x, y);
			// Flag bit 1 draws a line under the text, half the descent below the baseline.
			if((flags & 1) != 0) { g.drawLine(x, y + descent / 2, x + textWidth, y + descent / 2); }
		}
	}

	/**
	 * Returns the preferred size of the formatted string.
	 */
	public final Dimension preferredSize()
	{
		// Measures again on every call, then adds 2 pixels of padding on each side. Enabled
		// buttons are 2 pixels shorter and wider by the text height to make room for the slanted
		// ends. Example: text 40 by 15 gives 44 by 19, or 59 by 17 when enabled.
		measureText();
		Dimension dim = new Dimension(textWidth + 4, textHeight + 4);
		if(enabled)
		{
			dim.height -= 2;
			dim.width += textHeight;
		}
		return dim;
	}

	/**
	 * Raises this button to the top level and lowers the levels of
	 * the buttons on both sides.
	 */
	public final void reset()
	{
		level = 100;
		updateLevel(false);
		updateLevel(true);
	}

	/**
	 * Gives each neighbouring button on one side a level one below its predecessor.
	 */
	public final void updateLevel(boolean direction)
	{
		// true walks the left chain and false the right. Each neighbour gets its predecessor's
		// level minus one and then recurses, so two buttons to the left of a raised one get 99 and
		// 98. Each chain must end in null.
		LabelButton neighbour = direction ? left : right;
		if(neighbour != null)
		{
			neighbour.level = level - 1;
			neighbour.updateLevel(direction);
		}
		repaint();
	}

	/**
	 * Enables the button so that it can be used by the interface.
	 */
	public final void enable(ActionListener listener)
	{
		this.enabled = true;
		this.listener = listener;

		// Toggles rather than sets the centring bit; textX no longer reads the flags once enabled
		// is true.
		toggleFlags(0x40000);
		setFont(ChatPanel.getFontStyled(true, false, 12));
		measureText();
		repaint();
	}

	private void orderSlots(int first, int second)
	{
		// One compare-exchange: it fills an empty first slot from the second, and otherwise swaps
		// the two when the first has the lower level.
		if(ordered[first] == null)
		{
			ordered[first] = ordered[second];
			ordered[second] = null;
		}
		else if(ordered[second] != null && ordered[first].level < ordered[second].level)
		{
			LabelButton swap = ordered[first];
			ordered[first] = ordered[second];
			ordered[second] = swap;
		}
	}

	/**
	 * Scratch array reused by paintSides on every paint.
	 */
	private LabelButton[] ordered = new LabelButton[3];

	/**
	 * Paints the outlines of this button and its neighbours, sorted so
	 * that the highest level is painted last.
	 */
	public final void paintSides(Graphics g)
	{
		Rectangle bounds = getBounds();
		ordered[0] = left;
		ordered[1] = this;
		ordered[2] = right;
		// Three compare-exchanges sort the slots by level, highest first, with empty slots moved
		// to the end.
		orderSlots(0, 1);
		orderSlots(1, 2);
		orderSlots(0, 1);

		// Painting from the last slot to the first draws the highest level last, so it ends up on
		// top.
		for(int i = 2; i >= 0; --i)
		{
			LabelButton currentButton = ordered[i];
			if(currentButton != null)
			{
				int addLength;
				// Neighbours are drawn in this button's coordinates. The value -1 makes paintArrow
				// shift the left neighbour by that neighbour's own width, and the right neighbour
				// is shifted by this button's width.
				if(currentButton == left) addLength = -1;
					else if(currentButton == right) addLength = bounds.width;
					else addLength = 0;

				ordered[i].paintArrow(g, addLength);
			}
		}
	}

	public final void paintArrow(Graphics g, int addLength)
	{
		Rectangle bounds = getBounds();
		if(addLength < 0) addLength = -bounds.width;

		int arrow = bounds.height / 3;
		int leftSide = 2;
		int rightSide = bounds.width - 3;
		if(left == null) leftSide = arrow;
		if(right == null) rightSide -= arrow - 2;

		// The trapezoid corners are bottom-left, top-left, top-right and bottom-right, and ends
		// without a neighbour are inset by arrow. Example: width 100, height 30 and both
		// neighbours give arrow 10 and x = -8, 2, 97, 107.
		int xPoints[] = {leftSide - arrow + addLength, leftSide + addLength, rightSide + addLength, rightSide + arrow + addLength};
		int yPoints[] = {bounds.height - 1, 0, 0, bounds.height - 1};

		if(level < 100)
		{
			// Below level 100, only the button's own shape gets the gradient fill, shifted toward
			// fillColor while hovered. Neighbour outlines drawn here stay unfilled.
			if(addLength == 0)
				ChatPanel.drawGradientRect(g, yPoints[1] + 2, yPoints[0] - 1, xPoints[1] + 1, xPoints[0] + 1, xPoints[2], xPoints[3], hovered ? ScrollTextPanel.blendColor(Color.gray, fillColor, 50, 50) : Color.gray, Color.white);
		}
		else
		{
			// The raised button is filled with fillColor, and its bottom edge is drawn in the same
			// colour.
			g.setColor(fillColor);
			g.fillPolygon(xPoints, yPoints, 4);
			g.drawLine(xPoints[0], yPoints[0], xPoints[3], yPoints[3]);
		}

		// Inner highlight along the top edges: black for the raised button, white for the others.
		g.setColor(level == 100 ? Color.black : Color.white);
		g.drawLine(xPoints[0] + 1, yPoints[0], xPoints[1] + 1, 0);
		g.drawLine(xPoints[1], 1, xPoints[2], 1);
		g.drawLine(xPoints[2] - 1, 0, xPoints[3] - 1, yPoints[3]);

		g.setColor(Color.gray);
		g.drawPolyline(xPoints, yPoints, 4);

		// Only buttons below level 100 get the dark bottom line.
		if(level != 100)
		{
			g.setColor(Color.black);
			g.drawLine(xPoints[0] + (left == null ? 1 : 0), yPoints[0], xPoints[3], yPoints[3]);
			g.setColor(Color.gray);
			g.drawLine(xPoints[0] + (left == null ? 1 : 0), yPoints[0] - 1, xPoints[3], yPoints[3] - 1);
		}
		g.setColor(Color.black);

		if(left == null) g.drawLine(xPoints[0] + 1, yPoints[0], xPoints[0] + 1, yPoints[0]);
			else g.drawLine(xPoints[0], yPoints[0], xPoints[0], yPoints[0]);

		if(right == null) g.drawLine(addLength + bounds.width - 2, yPoints[3], addLength + bounds.width - 1, yPoints[3]);
			else g.drawLine(xPoints[3], yPoints[3], xPoints[3], yPoints[3]);
	}

	/**
	 * Repaints this button and its direct neighbours.
	 */
	private void repaintAll()
	{
		repaint();
		if(left != null) left.repaint();
		if(right != null) right.repaint();
	}

	/**
	 * Utility for mouse events.
	 */
	public final void mouseClicked(MouseEvent event) { }
	public final void mousePressed(MouseEvent event)
	{
		// Pressing the raised button does nothing. Otherwise the button is raised before the
		// listener is called, and the mouse event's modifiers are passed through.
		if(level != 100)
		{
			reset();
			if(listener != null) { listener.actionPerformed(new ActionEvent(this, 0, StringTable.I(160), event.getModifiers())); }
		}
	}
	public final void mouseReleased(MouseEvent event) { }
	/**
	 * Hovering only changes the look of enabled buttons below level 100. The neighbours are
	 * repainted too because their outlines overlap this button.
	 */
	public final void mouseEntered(MouseEvent event) { hovered = true; if(enabled && level < 100) repaintAll(); }
	public final void mouseExited(MouseEvent event) { hovered = false; if(enabled && level < 100) repaintAll(); }
}
