/*
 * Lays out and paints a scrolling chat transcript made of segments: text, links, images, indent
 * markers and rules. Segments live in parallel arrays, and per-line arrays hold each line's
 * bottom, first segment, right edge and alignment. Content enters through addSegment, which
 * measures a segment, places it on the current line or opens a new one, splits over-wide text and
 * grows or trims the arrays. relayout replays every stored segment when the size changes. paint
 * draws the visible lines into an offscreen image over a cached background, animates scrolling
 * towards new content and records image and link rectangles in panel-held vectors; handleClick
 * maps a click back to a segment through the line and x arrays.
 */
import strings.StringTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * A component that owns the layout arrays. Its panel supplies fonts, the scrollbar, the chat
 * handler and the vectors that receive hit rectangles and drawn images.
 */
public class ChatView extends Component {
    /**
     * Shared state read and written throughout: fonts, padding, maxChars, the scrollbar and the
     * hit-test vectors swapped at the end of paint.
     */
    private final ChatPanel panel;
    /**
     * Actually the line capacity set by ensureCapacity; addSegment treats minLines - 1 as full
     * because placement writes to the line after the current one.
     */
    private int minLines;
    /**
     * Segment capacity, kept one slot short of full for the same reason, since segX[n + 1] is
     * written for segment n.
     */
    private int minSegments;
    /**
     * Alignment code per line, read by computeOffset: 0 left, 1 right, 2 centered, 3 justified.
     */
    private byte[] segKind;
    /**
     * The alignment from the last marker, applied to lines opened afterwards.
     */
    private byte lastKind;
    /**
     * Index of the last line, the one currently being filled.
     */
    private int lineIndex;
    private int segmentCount;
    /**
     * Row 0 is each line's bottom y, row 1 the index of its first segment, and row 2 its right
     * edge x.
     */
    private int[][] lineInfo;
    /**
     * Left x of each segment; segX[i + 1] also marks where segment i ends, so one slot beyond
     * segmentCount is in use.
     */
    private int[] segX;
    /**
     * Indexed by line, not segment: the descent used to place each line's baseline.
     */
    private int[] segDescent;
    private String[] segText;
    private Font[] segFont;
    private Color[] segColor;
    /**
     * Grouping id: segments sharing a positive tag form one run for getRunText and are highlighted
     * together when it equals selectedTag.
     */
    private short[] segTag;
    private volatile short ticket;
    public volatile short selectedTag;
    private int curAscent;
    private int curDescent;
    /**
     * Indent in pixels from the padding, applied where lines start; set by a numeric indent
     * marker.
     */
    private int pendingX;
    /**
     * Number of segments that relayout replays.
     */
    private int relayoutCount;
    /**
     * Width layout was computed for; also the wrap limit and the base for percentage indents.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Top y of the view within the content, kept in range by setScrollPos.
     */
    private int scrollPos;
    private boolean inRelayout;
    private Image buffer;
    private StringBuffer textBuf;
    /**
     * Serializes addSegment, trimText, relayout and reset over the layout arrays.
     */
    private Object lock;
    /**
     * Frame notifications received since the last paint; imageUpdate stops tracking an image past
     * 30.
     */
    private volatile int imageCount;
    /**
     * Number of segments already copied into textBuf by appendPending.
     */
    private int appendedCount;
    private volatile boolean hasTicket;
    /**
     * Size the offscreen images were created for.
     */
    private int lastPanelWidth;
    private int lastPanelHeight;
    /**
     * Content height the view has caught up with; paint starts scrolling when the content height
     * exceeds it.
     */
    private int scrollTarget;
    /**
     * Pixels added to animPos each frame of the scroll animation.
     */
    private double scrollStep;
    private int animStep;
    /**
     * Fractional scroll position during the animation, truncated into scrollPos.
     */
    private double animPos;
    /**
     * Holds the composed background, redrawn only when panel.repaintPending is set.
     */
    private Image backBuffer;
    private Graphics bufGraphics;
    private Graphics backGraphics;
    /**
     * Line whose justification gaps are cached in hitSeg and hitCount; -1 means none.
     */
    private int hitLine;
    private short hitCount;
    private short[] hitSeg;
    /**
     * Set for the duration of paint so repaint requests are only recorded in needsRepaint.
     */
    private volatile boolean painting;
    private volatile boolean needsRepaint;
    /**
     * Whether lines queued before the first sized paint have been replayed.
     */
    public volatile boolean historyLoaded;

    /**
     * These static wrappers let other classes in the package reach private methods; each forwards
     * to the given view, and trimTextOf calls trimBuffer.
     */
    static final void trimTextOf(ChatView view) {
        view.trimBuffer();
    }

    static final void appendLineOf(ChatView view, String text, Font font, Color color) {
        view.appendLine(text, font, color);
    }

    static final void addSegmentOf(ChatView view, String text, Font font, Color color, short tag) {
        view.addSegment(text, font, color, tag);
    }

    /**
     * Drops every reference the view and its panel hold to components, handlers, layout arrays and
     * offscreen images. Nothing here reallocates the arrays, so addSegment, relayout and paint
     * would dereference null afterwards, and the view must not be used again.
     */
    public final void clearAll() {
        this.panel.scrollbar = null;
        this.panel.view = null;
        ChatPanel.setBackgroundImage(this.panel, null);
        ChatPanel.setChatHandler(this.panel, null);
        ChatPanel.setParentFrame(this.panel, null);
        this.panel.component = null;
        ChatPanel.setActionTarget(this.panel, null);
        this.textBuf = null;
        this.segKind = null;
        this.lineInfo = null;
        this.segX = null;
        this.segDescent = null;
        this.segTag = null;
        this.segText = null;
        this.segFont = null;
        this.segColor = null;
        this.buffer = null;
        this.backBuffer = null;
        this.bufGraphics = null;
        this.backGraphics = null;
        ChatPanel.setLineStarts(this.panel, null);
        ChatPanel.setTagBuffers(this.panel, null);
        ChatPanel.setHitRects(this.panel, null);
        ChatPanel.setLineColors(this.panel, null);
        ChatPanel.setHitZoneIds(this.panel, null);
        ChatPanel.setLineZoneIds(this.panel, null);
    }

    /**
     * lines and segments are initial capacities; ensureCapacity raises either to at least 3. The
     * field resets come first because ensureCapacity reads minLines, minSegments and the null
     * arrays.
     */
    public ChatView(ChatPanel panel, int lines, int segments) {
        this.panel = panel;
        this.minLines = 3;
        this.minSegments = 3;
        this.lineIndex = 0;
        this.segmentCount = 0;
        this.lastKind = 0;
        this.ticket = 0;
        this.selectedTag = 0;
        this.curAscent = 0;
        this.curDescent = 0;
        this.pendingX = 0;
        this.lastWidth = -1;
        this.lastHeight = -1;
        this.scrollPos = 0;
        this.inRelayout = false;
        this.relayoutCount = -1;
        this.lock = new Object();
        this.imageCount = 0;
        this.appendedCount = 0;
        this.hasTicket = false;
        this.lastPanelWidth = -1;
        this.lastPanelHeight = -1;
        this.scrollTarget = 0;
        this.scrollStep = 1.0D;
        this.animStep = 0;
        this.animPos = 0.0D;
        this.buffer = null;
        this.backBuffer = null;
        this.bufGraphics = null;
        this.backGraphics = null;
        this.hitLine = -1;
        this.hitCount = -1;
        this.hitSeg = new short[1000];
        this.painting = false;
        this.needsRepaint = false;
        this.historyLoaded = false;
        ensureCapacity(lines, segments);
        // panel.maxChars has just been set by ensureCapacity to five characters per segment slot,
        // capped at 150000.
        this.textBuf = new StringBuffer(panel.maxChars);
        this.segKind[0] = 0;
        this.lineInfo[0][0] = 0;
        this.lineInfo[0][1] = 0;
        this.lineInfo[0][2] = 0;
        this.lineInfo[1][1] = -1;
        this.segX[0] = panel.defaultPadding;
        this.segTag[0] = 0;
        this.segDescent[0] = 0;
        this.curAscent = 0;
        this.curDescent = 0;
    }

    /**
     * Grows all parallel arrays to hold at least the given counts and copies existing entries in
     * place. Requests below minLines and minSegments are raised to them, so capacity never
     * shrinks. Example: ensureCapacity(2, 500) with minLines 100 keeps 100 lines, allocates 500
     * segment slots and sets maxChars to 2500.
     */
    private void ensureCapacity(int lines, int segments) {
        if (lines < this.minLines) {
            lines = this.minLines;
        }
        if (segments < this.minSegments) {
            segments = this.minSegments;
        }
        this.panel.maxChars = 5 * segments;
        if (this.panel.maxChars > 150000) {
            this.panel.maxChars = 150000;
        }
        byte[] newKinds = new byte[lines];
        int[][] newLineInfo = new int[3][lines];
        int[] newDescent = new int[lines];
        int[] newX = new int[segments];
        short[] newTags = new short[segments];
        String[] newText = new String[segments];
        Font[] newFonts = new Font[segments];
        Color[] newColors = new Color[segments];
        if (this.segKind != null) {
            System.arraycopy(this.segKind, 0, newKinds, 0, this.segKind.length);
        }
        if (this.lineInfo != null) {
            for (int row = 0; row < this.lineInfo.length; row++) {
                System.arraycopy(this.lineInfo[row], 0, newLineInfo[row], 0, this.lineInfo[row].length);
            }
        }
        if (this.segDescent != null) {
            System.arraycopy(this.segDescent, 0, newDescent, 0, this.segDescent.length);
        }
        if (this.segX != null) {
            System.arraycopy(this.segX, 0, newX, 0, this.segX.length);
        }
        if (this.segTag != null) {
            System.arraycopy(this.segTag, 0, newTags, 0, this.segTag.length);
        }
        if (this.segText != null) {
            System.arraycopy(this.segText, 0, newText, 0, this.segText.length);
        }
        if (this.segFont != null) {
            System.arraycopy(this.segFont, 0, newFonts, 0, this.segFont.length);
        }
        if (this.segColor != null) {
            System.arraycopy(this.segColor, 0, newColors, 0, this.segColor.length);
        }
        this.segKind = newKinds;
        this.lineInfo = newLineInfo;
        this.segDescent = newDescent;
        this.segX = newX;
        this.segTag = newTags;
        this.segText = newText;
        this.segFont = newFonts;
        this.segColor = newColors;
        this.minLines = lines;
        this.minSegments = segments;
    }

    public final boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
        // No frame and no complete image: plain progress keeps the observer registered by
        // returning true, while an error or abort ends updates.
        if ((flags & (FRAMEBITS | ALLBITS)) == 0) {
            if ((flags & (ERROR | ABORT)) == 0) {
                return true;
            }
            if (image == ChatPanel.getBackgroundImage(this.panel)) {
                // An error drops the background entirely; an abort only marks the background for
                // redrawing on the next paint.
                if ((flags & ERROR) != 0) {
                    ChatPanel.setBackgroundImage(this.panel, null);
                } else {
                    this.panel.repaintPending = true;
                }
                repaint();
            }
            return false;
        }
        boolean result;
        // The background finished or produced a frame, so the cached background must be recomposed
        // on the next paint.
        if (image == ChatPanel.getBackgroundImage(this.panel)) {
            this.panel.repaintPending = true;
            result = true;
        } else if (((flags & FRAMEBITS) != 0) && (ChatPanel.getLineStarts(this.panel).contains(image))) {
            // Stop tracking images that keep reporting new frames.
            if (++this.imageCount > 30) {
                // Once an image is removed from the vector, its next frame notification falls to
                // the final branch and returns false, which ends updates for it.
                ChatPanel.getLineStarts(this.panel).removeElement(image);
            }
            result = true;
        } else {
            result = false;
        }
        repaint();
        return result;
    }

    public final String getText() {
        return this.textBuf.toString();
    }

    /**
     * Copies segments added since the last call into textBuf through getLineText. With false, it
     * only marks them as handled so they never enter the text. trimText rebases appendedCount so
     * it stays aligned with segment indexes.
     */
    public final void appendPending(boolean appendText) {
        if (appendText) {
            while (this.appendedCount < this.segmentCount) {
                this.textBuf.append(getLineText(this.appendedCount));
                this.appendedCount += 1;
            }
        } else {
            this.appendedCount = this.segmentCount;
        }
    }

    /**
     * Collects the text of the run containing the segment, extending in both directions over
     * neighbours with the same positive tag. Tag 0 or below yields the segment alone. Example:
     * tags 0,4,4,4,2 and index 2 join segments 1 to 3.
     */
    public final String getRunText(int index) {
        short tag = this.segTag[index];
        int first = index;
        int last = index;
        if (tag > 0) {
            while ((first > 0) && (this.segTag[(first - 1)] == tag)) {
                first -= 1;
            }
            while ((last < this.segmentCount - 1) && (this.segTag[(last + 1)] == tag)) {
                last += 1;
            }
        }
        String text = getLineText(first);
        for (int seg = first + 1; seg <= last; seg++) {
            text = text + getLineText(seg);
        }
        return text;
    }

    /**
     * Returns a segment's displayable text. Non-text segments map to fixed StringTable entries: no
     * color (image), no font and no text, no font with text (indent), and a font with no text.
     * Links return only their visible part. Any exception, such as an index past the arrays,
     * yields an empty string.
     */
    public final String getLineText(int index) {
        try {
            if (this.segColor[index] == null) {
                return StringTable.get(421);
            }
            if (this.segFont[index] == null) {
                if (this.segText[index] == null) {
                    return StringTable.get(427);
                }
                return StringTable.get(465);
            }
            if (this.segText[index] == null) {
                return StringTable.get(282);
            }
            // Segments starting with '\u657a' carry link data after the visible text.
            if (this.segText[index].startsWith("\u657a")) {
                return ChatPanel.parseLinkParts(this.segText[index])[0];
            }
            return this.segText[index];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * paint uses this to give an image followed by a link segment its own hit rectangle. It
     * returns false for the last segment.
     */
    public final boolean isNextMarked(int index) {
        index++;
        if (index < this.segmentCount) {
            String text = this.segText[index];
            return (text != null) && (text.length() > 0) && (text.charAt(0) == '\u657a');
        }
        return false;
    }

    /**
     * expandable decides in addSegment whether full arrays grow or old lines are trimmed.
     * regularFont is used to measure segments stored without a font.
     */
    public final void configure(GroupChat chat, boolean scrollLocked, boolean expandable, int fontSize) {
        ChatPanel.setChatHandler(this.panel, chat);
        ChatPanel.setScrollLocked(this.panel, scrollLocked);
        ChatPanel.setExpandable(this.panel, expandable);
        this.panel.regularFont = ChatPanel.getFontCached(0, 0, fontSize);
    }

    /**
     * Undoes one acquireTicket, but only while hasTicket is set. Because that is a single flag,
     * several acquisitions followed by releases decrement the counter only once.
     */
    public final synchronized void releaseTicket() {
        if (this.hasTicket) {
            this.hasTicket = false;
            this.ticket--;
        }
    }

    /**
     * Issues the next positive short. On overflow the value wraps negative and is forced back to
     * 1; for example 32767 becomes -32768 and then 1, so 0 and negatives are never returned.
     */
    public final synchronized short acquireTicket() {
        this.ticket++;
        if (this.ticket <= 0) {
            this.ticket = 1;
        }
        this.hasTicket = true;
        return this.ticket;
    }

    /**
     * Segments added this way carry tag 0, so they never join a run in getRunText or a highlight
     * in paint.
     */
    private void appendLine(String text, Font font, Color color) {
        addSegment(text, font, color, (short) 0);
    }

    /**
     * Measures one segment and places it at the end of the layout. A segment goes on the current
     * line if it has no width, ends within the view, or starts at the line's left edge; otherwise
     * it opens a new line. Outside relayout, text still wider than the view is cut and the
     * remainder is added recursively. The arrays change only under the lock; the repaint at the
     * end runs outside it.
     */
    private void addSegment(String text, Font font, Color color, short tag) {
        synchronized (this.lock) {
            // The size is sampled only until a positive size has been recorded; after that,
            // relayout updates lastWidth and lastHeight.
            if ((this.lastWidth <= 0) && (this.lastHeight <= 0)) {
                this.lastWidth = getSize().width;
                this.lastHeight = getSize().height;
            }
            if ((this.lineIndex >= this.minLines - 1) || (this.segmentCount >= this.minSegments - 1)) {
                if (ChatPanel.getExpandable(this.panel)) {
                    int lines = this.minLines;
                    int segments = this.minSegments;
                    // Example: 100 full lines become (100 + 10) * 3 / 2 = 165 lines, and segments
                    // grow by the same 65. With 200 full segments they become 315, and lines grow
                    // by 10.
                    if (this.lineIndex >= this.minLines - 1) {
                        lines = (lines + 10) * 3 / 2;
                        segments += lines - this.minLines;
                    } else {
                        segments = (segments + 10) * 3 / 2;
                        lines += 10;
                    }
                    ensureCapacity(lines, segments);
                } else {
                    // A fixed-size view discards its oldest third of lines instead of growing.
                    trimText(this.lineIndex / 3);
                }
            }
            // Rechecked after growing or trimming; the segment is stored only if a slot is now
            // free.
            if ((this.lineIndex < this.minLines - 1) && (this.segmentCount < this.minSegments - 1)) {
                this.segText[this.segmentCount] = text;
                this.segFont[this.segmentCount] = font;
                this.segColor[this.segmentCount] = color;
                this.segTag[this.segmentCount] = tag;
                // The stored font stays null so paint and getLineText still see the segment kind;
                // only measurement falls back to the regular font.
                if (font == null) {
                    font = this.panel.regularFont;
                }
                // The map from getColorCache is used here keyed by font, with metrics, line height
                // and descent in one array, so each font is measured through the toolkit once.
                Object[] cached = (Object[]) ChatPanel.getColorCache().get(font);
                FontMetrics metrics;
                int height;
                int descent;
                if (cached != null) {
                    metrics = (FontMetrics) cached[0];
                    height = ((Integer) cached[1]).intValue();
                    descent = ((Integer) cached[2]).intValue();
                } else {
                    ChatPanel.getToolkit(this.panel).getFontMetrics(this.panel.tinyFont);
                    metrics = ChatPanel.getToolkit(this.panel).getFontMetrics(font);
                    height = metrics.getHeight();
                    descent = metrics.getDescent();
                    Object[] entry = new Object[3];
                    entry[0] = metrics;
                    entry[1] = new Integer(height);
                    entry[2] = new Integer(descent);
                    ChatPanel.getColorCache().put(font, entry);
                }
                int width = 0;
                if (color == null) {
                    // Image segment.
                    Image image = ChatPanel.getChatHandler(this.panel).queueImage(ChatPanel.splitOnChar(text, '|', false)[0], this);
                    if (image != null) {
                        height = this.panel.getImageDimension(image, false, this);
                        width = this.panel.getImageDimension(image, true, this);
                    }
                    descent = this.segDescent[this.lineIndex];
                    if (width < 0) {
                        width = 0;
                    }
                } else if (this.segFont[this.segmentCount] == null) {
                    // Indent marker given in percent of the width, or a line break.
                    if (text != null) {
                        height = 0;
                        descent = 0;
                        try {
                            // Example: "25" with lastWidth 400 gives pendingX 100, so lines start
                            // 100 pixels in from the padding. A negative value indents to the
                            // current position, and text that is not a number leaves pendingX
                            // unchanged.
                            this.pendingX = (Integer.parseInt(text) * this.lastWidth / 100);
                            if (this.pendingX < 0) {
                                this.pendingX = (this.segX[this.segmentCount] - this.panel.defaultPadding);
                            }
                        } catch (Exception e) {
                        }
                    } else if (this.segX[this.segmentCount] <= this.panel.defaultPadding + this.pendingX) {
                        // A null-text marker at the very start of a line becomes empty text, so it
                        // stays on this line. Its stored segText is still null, so paint draws it
                        // as a rule.
                        text = "";
                    }
                } else if ((text == ChatPanel.getEmptyD()) || (text == ChatPanel.getEmptyA()) || (text == ChatPanel.getEmptyB()) || (text == ChatPanel.getEmptyC())) {
                    // Alignment marker for the current line.
                    height = 0;
                    width = 0;
                    // The four marker strings are compared by identity, so only those exact
                    // instances act as markers. D maps to justified (3), B to right (1), C to
                    // centered (2) and A to left (0). The kind applies to the current line now and
                    // to later lines through lastKind.
                    int kind = text == ChatPanel.getEmptyD() ? 3 : text == ChatPanel.getEmptyB() ? 1 : text == ChatPanel.getEmptyC() ? 2 : 0;
                    this.segKind[this.lineIndex] = ((byte) kind);
                    this.lastKind = ((byte) kind);
                } else if ((text != null) && (text.length() > 0)) {
                    if (text.charAt(0) == '\u657a') {
                        // Only parts[0] from parseLinkParts, the same text getLineText returns, is
                        // measured.
                        width = metrics.stringWidth(ChatPanel.parseLinkParts(text)[0]);
                    } else {
                        width = metrics.stringWidth(text);
                    }
                }
                // A null text never fits, so breaks always open a new line. A segment at the
                // line's start always fits even when wider than the view; the split step below
                // then cuts it.
                if ((text != null) && ((width <= 0) || (this.segX[this.segmentCount] + width <= this.lastWidth) || (this.segX[this.segmentCount] <= this.panel.defaultPadding + this.pendingX))) {
                    // The segment fits on the current line.
                    if (height > this.curAscent) {
                        // Line bottoms are running totals. Example: a line with bottom 55 and
                        // curAscent 15 receiving a 20-pixel segment moves its bottom to 60 and
                        // curAscent to 20.
                        this.lineInfo[0][this.lineIndex] += height - this.curAscent;
                        this.curAscent = height;
                        this.segDescent[this.lineIndex] = descent;
                    }
                    if (this.segX[this.segmentCount] < this.pendingX) {
                        this.segX[this.segmentCount] = (this.pendingX + this.panel.defaultPadding);
                    }
                    // The next segment starts where this one ends; handleClick and paint read this
                    // end position.
                    this.segX[(this.segmentCount + 1)] = (this.segX[this.segmentCount] + width);
                    this.lineInfo[2][this.lineIndex] = this.segX[(this.segmentCount + 1)];
                    this.segmentCount += 1;
                } else {
                    // Start a new line with this segment.
                    this.curAscent = height;
                    this.curDescent = descent;
                    // A break after a text segment opens a line of zero height. After another
                    // null-text segment, or at the very start, the current line grows by the font
                    // height and the new line is that tall too, so consecutive breaks leave blank
                    // space.
                    if (text == null) {
                        if ((this.segmentCount > 0) && (this.segText[(this.segmentCount - 1)] != null)) {
                            this.curAscent = 0;
                            this.curDescent = 0;
                        } else {
                            this.lineInfo[0][this.lineIndex] += height;
                        }
                    }
                    this.segDescent[(this.lineIndex + 1)] = this.curDescent;
                    this.segX[this.segmentCount] = (this.panel.defaultPadding + this.pendingX);
                    this.segX[(this.segmentCount + 1)] = (this.panel.defaultPadding + this.pendingX + width);
                    // The new line's bottom is the previous bottom plus this segment's height;
                    // rows 1 and 2 record its first segment and right edge.
                    this.lineInfo[0][(this.lineIndex + 1)] = (this.lineInfo[0][this.lineIndex] + this.curAscent);
                    this.lineInfo[1][(this.lineIndex + 1)] = this.segmentCount;
                    this.lineInfo[2][(this.lineIndex + 1)] = this.segX[(this.segmentCount + 1)];
                    // Under justification, a line's kind is decided when it closes: 3 if wrapped
                    // by text, 0 if ended by a break. This leaves a paragraph's last line
                    // left-aligned.
                    if (this.lastKind == 3) {
                        this.segKind[this.lineIndex] = (text == null ? (byte) 0 : (byte) 3);
                        this.segKind[(this.lineIndex + 1)] = 0;
                    } else {
                        this.segKind[(this.lineIndex + 1)] = this.lastKind;
                    }
                    this.segmentCount += 1;
                    this.lineIndex += 1;
                }
                if (!this.inRelayout) {
                    // Split a text segment that is wider than the view and add the rest separately.
                    String rest = null;
                    if ((width > 0) && (this.segX[(this.segmentCount - 1)] + width > this.lastWidth) && (color != null)) {
                        if (width <= 0) {
                            width = 1;
                        }
                        if ((text.length() > 0) && (text.charAt(0) == '\u657a')) {
                            String[] parts = ChatPanel.parseLinkParts(text);
                            // The cut is estimated proportionally. Example: 60 characters of width
                            // 600 starting at x 5 in a 400-wide view keep 60 * 400 / 605 = 39
                            // characters. A cut under 4 keeps the whole text and leaves the rest
                            // empty, so nothing is split.
                            int cut = parts[0].length() * this.lastWidth / (width + this.segX[(this.segmentCount - 1)]);
                            if (cut < 4) {
                                cut = parts[0].length();
                            }
                            // Both halves are rebuilt with the marker, the tag prefix and the link
                            // data after the second marker, so each half stays a link to the same
                            // target.
                            this.segText[(this.segmentCount - 1)] = "\u657a" + ChatPanel.getTagPrefix(text) + parts[0].substring(0, cut) + '\u657a' + parts[1];
                            rest = "\u657a" + ChatPanel.getTagPrefix(text) + parts[0].substring(cut) + '\u657a' + parts[1];
                        } else {
                            int cut = text.length() * this.lastWidth / (width + this.segX[(this.segmentCount - 1)]);
                            if (cut < 4) {
                                cut = text.length();
                            }
                            this.segText[(this.segmentCount - 1)] = text.substring(0, cut);
                            rest = text.substring(cut);
                        }
                    }
                    if ((rest != null) && (rest.length() > 0)) {
                        // The remainder goes through placement again, so it starts a new line and
                        // can be split further.
                        addSegment(rest, font, color, tag);
                    }
                }
            }
        }
        // During relayout no repaint is issued here, because relayout repaints once when it
        // finishes.
        if ((!this.inRelayout) && (!ChatPanel.isUpdating(this.panel))) {
            repaint();
        }
    }

    /**
     * A segment with a font and color but no text never fits, so it always opens a new line, and
     * paint draws nothing for it.
     */
    public final void addBreak() {
        appendLine(null, this.panel.regularFont, Color.black);
    }

    /**
     * Discards all lines before line and shifts the remaining entries to index 0. Row 0 is rebased
     * by that line's stored bottom and row 1 by its first segment index. scrollPos, scrollTarget
     * and, during animation, animPos move up by the same amount so the view keeps the same
     * content. Example: a line bottom of 800 with scrollPos 1000 leaves scrollPos 200.
     */
    private void trimText(int line) {
        synchronized (this.lock) {
            GroupChat.logLine(StringTable.get(230));
            int dest = 0;
            int topOffset = this.lineInfo[0][line];
            int firstSeg = this.lineInfo[1][line];
            // The copy runs through segmentCount inclusive to carry the extra segX slot that holds
            // the last segment's end.
            for (int seg = firstSeg; seg <= this.segmentCount; seg++) {
                this.segText[dest] = this.segText[seg];
                this.segFont[dest] = this.segFont[seg];
                this.segColor[dest] = this.segColor[seg];
                this.segX[dest] = this.segX[seg];
                this.segTag[dest] = this.segTag[seg];
                dest++;
            }
            int destLine = 0;
            for (int src = line; src <= this.lineIndex; src++) {
                this.segKind[destLine] = this.segKind[src];
                this.lineInfo[0][destLine] = (this.lineInfo[0][src] - topOffset);
                this.lineInfo[1][destLine] = (this.lineInfo[1][src] - firstSeg);
                this.lineInfo[2][destLine] = this.lineInfo[2][src];
                this.segDescent[destLine] = this.segDescent[src];
                destLine++;
            }
            this.segmentCount -= firstSeg;
            this.lineIndex -= line;
            // Dropped segments leave the appended count, which is clamped at 0 in case some of
            // them were never appended.
            this.appendedCount -= firstSeg;
            if (this.appendedCount < 0) {
                this.appendedCount = 0;
            }
            trimBuffer();
            setScrollPos(this.scrollPos - topOffset);
            this.scrollTarget -= topOffset;
            if (ChatPanel.isAtEnd(this.panel)) {
                this.animPos -= (double) topOffset;
            }
            // The scrollbar is resynced to the shifted position and the reduced content height.
            this.panel.scrollbar.setValues(this.scrollPos, this.lastHeight, 0, getContentHeight());
            this.panel.scrollbar.setPageIncrement(this.panel.scrollbar.getVisibleAmount());
            GroupChat.logLine(StringTable.get(265));
        }
    }

    public final int getScrollPos() {
        return this.scrollPos;
    }

    /**
     * Clamps pos to between 0 and the content height minus the visible height, counting a negative
     * lastHeight as 0. With content shorter than the view, the upper clamp goes negative and the
     * lower clamp returns 0; for example, content 300 and view 400 give 0.
     */
    public final void setScrollPos(int pos) {
        int visible = this.lastHeight;
        if (visible < 0) {
            visible = 0;
        }
        this.scrollPos = pos;
        if (this.scrollPos + visible >= getContentHeight()) {
            this.scrollPos = (getContentHeight() - visible);
        }
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }

    public final int getContentHeight() {
        // The last line's bottom plus a fixed 6-pixel margin.
        return this.lineInfo[0][this.lineIndex] + 6;
    }

    /**
     * Resets only the counters and the first line's entries. The segment arrays keep their
     * contents, which relayout relies on to replay them; textBuf and scrollPos are untouched.
     */
    private void resetState() {
        this.segKind[0] = 0;
        this.lineInfo[0][0] = 0;
        this.lineInfo[1][0] = 0;
        this.lineInfo[1][1] = -1;
        this.segX[0] = this.panel.defaultPadding;
        this.curAscent = 0;
        this.curDescent = 0;
        this.scrollTarget = 0;
        this.segmentCount = 0;
        this.appendedCount = 0;
        this.lineIndex = 0;
        this.lastKind = 0;
    }

    /**
     * Re-flows every stored segment when the size differs from the one last laid out or force is
     * set. addSegment writes at segmentCount while index seg is read. Since no splitting happens
     * during relayout, each replay adds exactly one entry, so segmentCount never passes seg and
     * each segment is read before it is overwritten.
     */
    public final void relayout(boolean force) {
        synchronized (this.lock) {
            // inRelayout stops addSegment from splitting and repainting, and makes paint defer
            // itself.
            this.inRelayout = true;
            this.relayoutCount = this.segmentCount;
            Dimension size = getSize();
            if ((size.width != this.lastWidth) || (size.height != this.lastHeight) || (force)) {
                int target = this.scrollTarget;
                // The replayed segments are the ones already in textBuf, so appendedCount is kept.
                int appended = this.appendedCount;
                this.lastWidth = getBounds().width;
                this.lastHeight = getBounds().height;
                resetState();
                for (int seg = 0; seg < this.relayoutCount; seg++) {
                    addSegment(this.segText[seg], this.segFont[seg], this.segColor[seg], this.segTag[seg]);
                }
                this.appendedCount = appended;
                int height = getContentHeight();
                // Clamped to the new content height, because paint starts scrolling only while
                // scrollTarget is below the content height.
                this.scrollTarget = (target > height ? height : target);
            }
            this.inRelayout = false;
        }
        repaint();
    }

    /**
     * Once textBuf passes 150000 characters, its oldest third is dropped and StringTable entry 269
     * is put in front. Example: 150300 characters keep those from index 50101 on.
     */
    private void trimBuffer() {
        if (this.textBuf.length() > 150000) {
            String text = this.textBuf.toString();
            this.textBuf = new StringBuffer(150000);
            this.textBuf.append(StringTable.get(269));
            this.textBuf.append(text.substring(text.length() / 3 + 1));
        }
    }

    /**
     * Clears the transcript: stops a running scroll animation, discards lines waiting for the
     * first paint, resets the layout counters and scrolls to the top. textBuf is only trimmed, not
     * emptied, and stale segment entries are overwritten by later additions.
     */
    public final void reset() {
        synchronized (this.lock) {
            if (ChatPanel.isAtEnd(this.panel)) {
                this.animPos = 0.0D;
                this.animStep = ChatPanel.getLineSpacing(this.panel);
                this.scrollTarget = 0;
                setScrollPos(0);
                ChatPanel.setAtEnd(this.panel, false);
            }
            ChatPanel.getPendingLines(this.panel).removeAllElements();
            trimBuffer();
            resetState();
            setScrollPos(0);
            this.panel.scrollbar.setValues(1, 1, 0, 1);
            this.panel.scrollbar.setPageIncrement(this.panel.scrollbar.getVisibleAmount());
            repaint();
        }
    }

    /**
     * Paints the background into g: a gradient for layout codes 9 and 10, otherwise a fill with
     * defaultBackground, or light gray when none is set. If g is null or defaultBackground is the
     * same object as getBackColor, it draws nothing and sets repaintPending so the next paint
     * tries again.
     */
    private void paintBackground(Graphics g, Image image, int width, int height) {
        if ((g != null) && (this.panel.defaultBackground != ChatPanel.getBackColor(this.panel))) {
            int mode = ChatPanel.getCurrentColorCode(this.panel);
            if ((this.panel.defaultBackground != null) && (((mode & 0xF) == 9) || ((mode & 0xF) == 10))) {
                ChatPanel.drawGradient(g, width, height, this.panel.customColor, this.panel.defaultBackground);
                if ((mode & 0xF) == 9) {
                    // Gradient modes fall back to an image layout. The XOR clears the low nibble
                    // and keeps the scale bits, so 9 becomes tiling (1) and 10 becomes cover (6).
                    // Example: 0x29 becomes 0x20 + 1 = 0x21, tiling at factor 2.
                    mode = 1 + (mode ^ 0x9);
                } else {
                    mode = 6 + (mode ^ 0xA);
                }
            } else {
                g.setColor(this.panel.defaultBackground == null ? Color.lightGray : this.panel.defaultBackground);
                g.fillRect(0, 0, width, height);
            }
            if (image != null && image != ChatPanel.getChatHandler(this.panel).blankImage) {
                // The upper bits hold a scale factor, the lower four bits the layout.
                int scale = mode >> 4;
                // A factor of 0 counts as 1. Layouts 1 to 5 and 11 enlarge the image by this
                // factor; layout 8 reads it as a vertical placement instead.
                int factor = scale > 0 ? scale : 1;
                int imageWidth = image.getWidth(this);
                int imageHeight = image.getHeight(this);
                int shifted = 0;
                if ((imageWidth > 0) && (imageHeight > 0)) {
                    switch (mode & 0xF) {
                        case 1:
                            for (int y = 0; y < height; y += imageHeight * factor) {
                                for (int x = 0; x < width; x += imageWidth * factor) {
                                    g.drawImage(image, x, y, imageWidth * factor, imageHeight * factor, this);
                                }
                            }
                            break;
                        // Like tiling, but every second row starts half a tile to the left.
                        case 2:
                            for (int y = 0; y < height; y += imageHeight * factor) {
                                for (int x = shifted != 0 ? -imageWidth * factor / 2 : 0; x < width; x += imageWidth * factor) {
                                    g.drawImage(image, x, y, imageWidth * factor, imageHeight * factor, this);
                                }
                                shifted = shifted == 0 ? 1 : 0;
                            }
                            break;
                        // The column form of layout 2: every second column is shifted up by half a
                        // tile.
                        case 3:
                            for (int x = 0; x < width; x += imageWidth * factor) {
                                for (int y = shifted != 0 ? -imageHeight * factor / 2 : 0; y < height; y += imageHeight * factor) {
                                    g.drawImage(image, x, y, imageWidth * factor, imageHeight * factor, this);
                                }
                                shifted = shifted == 0 ? 1 : 0;
                            }
                            break;
                        case 4:
                            g.drawImage(image, (width - imageWidth * factor) / 2, (height - imageHeight * factor) / 2, imageWidth * factor, imageHeight * factor, this);
                            break;
                        case 5:
                            g.drawImage(image, width - imageWidth * factor, 0, imageWidth * factor, imageHeight * factor, this);
                            break;
                        // Covers the whole area, centered and cropped; adding half the divisor
                        // rounds instead of truncating. Example: a 200x100 image in 400x300 first
                        // gets height 200, which is too short, so it becomes 600x300 drawn at x
                        // -100.
                        case 6: {
                            int drawHeight = (imageHeight * width + (imageWidth >> 1)) / imageWidth;
                            int drawWidth = width;
                            if (drawHeight < height) {
                                drawWidth = (imageWidth * height + (imageHeight >> 1)) / imageHeight;
                                drawHeight = height;
                            }
                            g.drawImage(image, (width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, this);
                            break;
                        }
                        // Fits entirely inside the area, centered, leaving bands at the sides or
                        // at top and bottom.
                        case 7: {
                            int drawHeight = (imageHeight * width + (imageWidth >> 1)) / imageWidth;
                            int drawWidth = width;
                            if (drawHeight > height) {
                                drawWidth = (imageWidth * height + (imageHeight >> 1)) / imageHeight;
                                drawHeight = height;
                            }
                            g.drawImage(image, (width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, this);
                            break;
                        }
                        // Matches the width; factor 2 aligns the top, 3 the bottom, and any other
                        // value centers vertically.
                        case 8: {
                            int drawHeight = (imageHeight * width + (imageWidth >> 1)) / imageWidth;
                            int top = factor == 2 ? 0 : factor == 3 ? height - drawHeight : (height - drawHeight) / 2;
                            g.drawImage(image, 0, top, width, drawHeight, this);
                            break;
                        }
                        case 11:
                            g.drawImage(image, (width - imageWidth * factor) / 2, height - imageHeight * factor, imageWidth * factor, imageHeight * factor, this);
                            break;
                        // Any other layout stretches the image over the whole area without keeping
                        // its proportions.
                        default:
                            g.drawImage(image, 0, 0, width, height, this);
                            break;
                    }
                }
            }
        } else {
            this.panel.repaintPending = true;
        }
    }

    /**
     * While paint runs, a request only sets needsRepaint, and paint issues one repaint at its end,
     * so requests made during painting are coalesced.
     */
    public final void repaint() {
        if (this.painting) {
            this.needsRepaint = true;
        } else {
            super.repaint();
        }
    }

    /**
     * Maps a click to a segment and acts on it. A non-primary click with copyText passes on the
     * text of the segment's tagged run, and a click on a link dispatches its target. It returns
     * true when handled; otherwise it marks the panel as dragging and returns false. A click below
     * the last line's bottom hits nothing.
     */
    public final boolean handleClick(int x, int y, boolean primary, boolean copyText) {
        int line = this.lineIndex;
        while ((line >= 0) && (this.lineInfo[0][line] >= y)) {
            line--;
        }
        if (line < this.lineIndex) {
            line++;
            int seg = this.lineInfo[1][line];
            int lastSeg = this.segmentCount;
            // On the last line every remaining segment belongs to the line; on other lines the
            // range ends just before the next line's first segment.
            if (line < this.lineIndex) {
                lastSeg = this.lineInfo[1][(line + 1)] - 1;
            }
            // Advances to the segment whose span from segX[seg] to segX[seg + 1] contains x,
            // stopping at the line's last segment.
            while ((seg < lastSeg) && ((this.segX[seg] > x) || (this.segX[(seg + 1)] <= x))) {
                seg++;
            }
            // A click past the line's right edge moves the index beyond lastSeg, so nothing is
            // hit.
            if ((seg == lastSeg) && (x > this.lineInfo[2][line])) {
                seg++;
            }
            if (seg <= lastSeg) {
                // A click on an image acts on the segment after it, where paint also looks for a
                // link attached to an image.
                if ((this.segColor[seg] == null) && (seg < lastSeg)) {
                    seg++;
                }
                String text = this.segText[seg];
                if ((text != null) && (text.length() > 0)) {
                    boolean markedStart = text.charAt(0) == '\u657a';
                    // The run text goes to the action target with StringTable entry 226 in front,
                    // or, when there is no target, is sent through the chat handler.
                    if ((!primary) && (copyText)) {
                        String run = getRunText(seg);
                        if (ChatPanel.getActionTarget(this.panel) != null) {
                            ChatPanel.getActionTarget(this.panel).actionPerformed(new ActionEvent(ChatPanel.getLockSelf(this.panel), 0, StringTable.get(226) + run, 0));
                        } else {
                            ChatPanel.getChatHandler(this.panel).send(run);
                        }
                        return true;
                    }
                    if ((markedStart) && (ChatPanel.getChatHandler(this.panel) != null)) {
                        ChatPanel.setSelecting(this.panel, true);
                        String[] parts = ChatPanel.parseTagParts(text, true);
                        String target = parts[1];
                        // A non-primary click uses the alternate target in parts[2] when one
                        // exists; otherwise parts[1] is used.
                        if ((parts[2] != null) && (!primary)) {
                            target = parts[2];
                        }
                        String url = ChatPanel.unescapeText(target);
                        // The target is acted on only when isEscaped, given the segment index,
                        // returns false. Targets starting with entry 697 go to the panel's link
                        // handling. Any other non-empty target gets entry 937 prepended if
                        // missing, is shown through the handler, and is reported with a command
                        // built from entry 1566 and the separator.
                        if (!ChatPanel.isEscaped(url, seg)) {
                            if (url.startsWith(StringTable.get(697))) {
                                ChatPanel.handleLink(this.panel, url);
                            } else if (url.length() > 0) {
                                if (!url.startsWith(StringTable.get(937))) {
                                    url = StringTable.get(937) + url;
                                }
                                ChatPanel.getChatHandler(this.panel).showUrl(url, StringTable.get(1559));
                                ChatPanel.getChatHandler(this.panel).send(StringTable.get(1566) + GroupChat.separator + url);
                            }
                        }
                        // A link text for which closesFrame returns true also closes the parent
                        // frame.
                        if ((this.panel.closesFrame(text)) && (ChatPanel.getParentFrame(this.panel) != null)) {
                            ChatPanel.getParentFrame(this.panel).dispose();
                        }
                        return true;
                    }
                }
            }
        }
        ChatPanel.setDragging(this.panel, true);
        return false;
    }

    /**
     * True for the last segment, or when the next segment opens the following line. On the current
     * last line, only its final segment counts as a line end.
     */
    private boolean isLineEnd(int seg, int line) {
        if (seg >= this.segmentCount - 1) {
            return true;
        }
        if (line == this.lineIndex) {
            return false;
        }
        return this.lineInfo[1][(line + 1)] <= seg + 1;
    }

    // Position of a segment within a justified line, in thousandths of the free space.
    private int segmentFraction(int line, int seg) {
        // Results are cached per line and recomputed only when a different line is asked for.
        // hitSeg[i] counts the gaps before segment first + i; a gap follows each segment except
        // the last whose text ends with StringTable entry 226. Example: gaps after segments 0 and
        // 2 of four give 0,1,1,2 and hitCount 2, so fractions 0, 500, 500 and 1000.
        int first = this.lineInfo[1][line];
        int end = this.segmentCount;
        if (line < this.lineIndex) {
            end = this.lineInfo[1][(line + 1)];
        }
        if (this.hitLine != line) {
            this.hitLine = line;
            this.hitCount = 0;
            for (int index = first; index < end; index++) {
                this.hitSeg[(index - first)] = this.hitCount;
                if ((this.segText[index] != null) && (this.segText[index].endsWith(StringTable.get(226))) && (index < end - 1)) {
                    this.hitCount = ((short) (this.hitCount + 1));
                }
            }
        }
        // A line without gaps, or a segment outside the line, gets no shift.
        if ((this.hitCount > 0) && (seg >= first) && (seg < end)) {
            return 1000 * this.hitSeg[(seg - first)] / this.hitCount;
        }
        return 0;
    }

    /**
     * Computes the horizontal shift from the line's alignment kind and right edge. Example with
     * width 400, right edge 250 and padding 5: right alignment shifts by 145, centering by (400 -
     * 250 + 5) / 2 - 5 = 72, and justification spreads 145 pixels over the gaps using
     * segmentFraction. Any exception gives 0.
     */
    private int computeOffset(int line, int seg, int width) {
        try {
            switch (this.segKind[line]) {
                case 0:
                    return 0;
                case 1:
                    return width - this.lineInfo[2][line] - this.panel.defaultPadding;
                case 2:
                    return (width - this.lineInfo[2][line] + this.panel.defaultPadding) / 2 - this.panel.defaultPadding;
                case 3:
                    return (width - this.lineInfo[2][line] - this.panel.defaultPadding) * segmentFraction(line, seg) / 1000;
            }
            return 0;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Renders one frame and drives deferred work. It replays queued lines once a size is known,
     * advances the background image state, steps the scroll animation, redraws the cached
     * background when flagged, draws the visible segments offscreen and copies them to g. Vectors
     * filled during the frame are then swapped into the panel, and a forced relayout follows if
     * loaded images no longer match their slots.
     */
    public final void paint(Graphics g) {
        this.painting = true;
        this.needsRepaint = false;
        int needsRelayout = 0;
        Dimension size = getSize();
        int contentHeight = getContentHeight();
        // Counting restarts every paint, so imageUpdate's limit applies to notifications between
        // two paints.
        this.imageCount = 0;
        // These scratch collections are filled during this frame and become the active ones in the
        // swap at the end.
        ChatPanel.getTagBuffers(this.panel).removeAllElements();
        ChatPanel.getLineColors(this.panel).removeAllElements();
        // Lines queued before the component had a size are replayed once; the vector holds a text
        // and two flags per line. historyLoaded is set before the replay so it cannot run twice.
        if ((!this.historyLoaded) && (this.lastHeight > 0) && (this.lastWidth > 0)) {
            GroupChat.logLine(StringTable.get(170));
            this.historyLoaded = true;
            for (int index = 0; index < ChatPanel.getPendingLines(this.panel).size(); index += 3) {
                GroupChat.logLine(StringTable.get(170) + index);
                this.panel.appendFormatted((String) ChatPanel.getPendingLines(this.panel).elementAt(index), ((Boolean) ChatPanel.getPendingLines(this.panel).elementAt(index + 1)).booleanValue(), ((Boolean) ChatPanel.getPendingLines(this.panel).elementAt(index + 2)).booleanValue());
            }
            ChatPanel.getPendingLines(this.panel).removeAllElements();
            GroupChat.logLine(StringTable.get(194));
        }
        // While a link key is set and the background is still the handler's blank image, the
        // background is requested again each paint; when a real image arrives, segment index and
        // scale reset. Otherwise the scale doubles each paint while it is below 65536 and the
        // segment index has reached getMaxSegment.
        if ((ChatPanel.getCurrentLinkKey(this.panel) != null) && (ChatPanel.getBackgroundImage(this.panel) == ChatPanel.getChatHandler(this.panel).blankImage)) {
            if (ChatPanel.setBackgroundImage(this.panel, ChatPanel.getChatHandler(this.panel).queueImage(ChatPanel.getCurrentLinkKey(this.panel), this)) != ChatPanel.getChatHandler(this.panel).blankImage) {
                this.panel.repaintPending = true;
                ChatPanel.setSegmentIndex(this.panel, 0);
                ChatPanel.setScale(this.panel, 1);
            }
        } else if ((ChatPanel.getScale(this.panel) < 65536) && (ChatPanel.getSegmentIndex(this.panel) >= ChatPanel.getMaxSegment(this.panel))) {
            this.panel.repaintPending = true;
            ChatPanel.multiplyScale(this.panel, 2);
        }
        // A paint during relayout draws nothing and asks for another frame.
        if (this.inRelayout) {
            this.needsRepaint = true;
        } else {
            int width = size.width;
            int height = size.height;
            if (ChatPanel.isAtEnd(this.panel)) {
                // Smooth scrolling towards the end in progress.
                if (this.animStep++ < ChatPanel.getLineSpacing(this.panel)) {
                    this.animPos += this.scrollStep;
                    setScrollPos((int) this.animPos);
                } else {
                    this.scrollTarget = ((int) (this.animPos + 0.1D) + this.lastHeight);
                    ChatPanel.setAtEnd(this.panel, false);
                }
                this.needsRepaint = true;
            } else if (this.scrollTarget < contentHeight) {
                // Without auto-scroll, or when everything fits, the target just catches up. A
                // spacing of 0 or less jumps straight to the end.
                if ((!ChatPanel.isAutoScroll(this.panel)) || (contentHeight <= this.lastHeight)) {
                    this.scrollTarget = contentHeight;
                } else if (ChatPanel.getLineSpacing(this.panel) <= 0) {
                    setScrollPos(contentHeight - height);
                    this.scrollTarget = contentHeight;
                } else {
                    // Otherwise an animation starts from the previous view bottom. Example:
                    // scrollTarget 500, lastHeight 400, content 560 and spacing 6 give animPos 100
                    // and step 10, reaching scrollPos 160, the end, after six frames.
                    ChatPanel.setAtEnd(this.panel, true);
                    if (this.scrollTarget < this.lastHeight) {
                        this.scrollTarget = this.lastHeight;
                    }
                    this.animPos = (this.scrollTarget - this.lastHeight);
                    this.scrollStep = (double) (contentHeight - this.scrollTarget) / ChatPanel.getLineSpacing(this.panel);
                    this.animStep = 0;
                    this.needsRepaint = true;
                }
            }
            // The scroll-to-end flag suppresses one scrollbar update and is consumed here.
            if (ChatPanel.isScrollToEnd(this.panel)) {
                ChatPanel.setScrollToEnd(this.panel, false);
            } else {
                this.panel.scrollbar.setValues(this.scrollPos, this.lastHeight, 0, contentHeight);
                this.panel.scrollbar.setPageIncrement(this.panel.scrollbar.getVisibleAmount());
            }
            if ((width <= 0) || (height <= 0)) {
                this.painting = false;
                return;
            }
            // Both offscreen images are recreated when the size changes, which also forces a
            // background redraw. relayout(false) re-flows the text only if the size differs from
            // lastWidth and lastHeight.
            if ((this.buffer == null) || (width != this.lastPanelWidth) || (height != this.lastPanelHeight)) {
                this.panel.repaintPending = true;
                this.buffer = createImage(width, height);
                this.bufGraphics = this.buffer.getGraphics();
                this.backBuffer = createImage(width, height);
                this.backGraphics = this.backBuffer.getGraphics();
                this.lastPanelWidth = width;
                this.lastPanelHeight = height;
                relayout(false);
            }
            if (this.panel.repaintPending) {
                this.panel.repaintPending = false;
                paintBackground(this.backGraphics, ChatPanel.getBackgroundImage(this.panel), width, height);
            }
            this.bufGraphics.setColor(this.panel.defaultBackground);
            // Each frame starts from the cached background, or from a plain fill when there is no
            // background image and no gradient code (the low four bits 9 or 10).
            if ((ChatPanel.getBackgroundImage(this.panel) != null) || ((ChatPanel.getCurrentColorCode(this.panel) & 0xF) == 9) || ((ChatPanel.getCurrentColorCode(this.panel) & 0xF) == 10)) {
                this.bufGraphics.drawImage(this.backBuffer, 0, 0, this);
            } else {
                this.bufGraphics.fillRect(0, 0, width, height);
            }
            this.bufGraphics.setColor(Color.black);
            // Finds the topmost line at least partly visible, the first whose bottom reaches
            // scrollPos, clamped to the last line.
            int line = this.lineIndex;
            while ((line >= 0) && (this.lineInfo[0][line] >= this.scrollPos)) {
                line--;
            }
            line++;
            if (line > this.lineIndex) {
                line = this.lineIndex;
            }
            this.bufGraphics.setFont(this.panel.tinyFont);
            this.bufGraphics.drawString("", 0, 0);
            Font currentFont = this.panel.tinyFont;
            boolean visible = true;
            int top = this.scrollPos;
            ChatPanel.setFirstLine(this.panel, this.lineInfo[1][line]);
            int seg = ChatPanel.getFirstLine(this.panel);
            int offset;
            // Walks segments from the first visible line and moves to the next line when seg
            // reaches its first index; the last line has no next one. visible turns false once a
            // finished line's bottom reaches the view's bottom, which ends the loop.
            for (offset = 0; (seg < this.segmentCount) && (visible); seg++) {
                if ((line < this.lineIndex) && (this.lineInfo[1][(line + 1)] == seg)) {
                    visible = this.lineInfo[0][line] < top + this.lastHeight;
                    line++;
                }
                int lineOffset = computeOffset(line, seg, width);
                // The origin shifts by the change in alignment offset, so segments draw at their
                // layout x. offset keeps the total for undoing after the loop and for hit
                // rectangles.
                this.bufGraphics.translate(lineOffset - offset, 0);
                offset = lineOffset;
                short tag = this.segTag[seg];
                if (this.segColor[seg] == null) {
                    String[] parts = ChatPanel.splitOnChar(this.segText[seg], '|', false);
                    Image image = ChatPanel.getChatHandler(this.panel).queueImage(parts[0], this);
                    if (image != null) {
                        // The line's own height: its bottom minus the previous line's bottom.
                        int lineHeight = this.lineInfo[0][line];
                        if (line > 0) {
                            lineHeight -= this.lineInfo[0][(line - 1)];
                        }
                        int imageWidth = this.panel.getImageDimension(image, true, null);
                        int imageHeight = this.panel.getImageDimension(image, false, null);
                        int rawHeight = image.getHeight(null);
                        int baseline = this.lineInfo[0][line] - top;
                        int imageTop;
                        // An image with a positive value under the attribute named by entry 204
                        // sits on the baseline, raised by the line's descent; other images are
                        // centered vertically in the line.
                        if (this.panel.getImageIntAttr(image, StringTable.get(204)) > 0) {
                            imageTop = baseline - (rawHeight + this.segDescent[line]);
                        } else {
                            imageTop = baseline - (lineHeight + rawHeight + 1) / 2;
                        }
                        // If a loaded image overruns the next segment on its line by more than 2
                        // pixels, or is taller than its line, the layout used stale sizes, and a
                        // forced relayout follows this frame.
                        if ((seg < this.segmentCount - 1) && (!isLineEnd(seg, line)) && (this.segX[seg] + imageWidth > this.segX[(seg + 1)] + 2)) {
                            needsRelayout = 1;
                        }
                        if (lineHeight < imageHeight - 1) {
                            needsRelayout = 1;
                        }
                        Image fallback = null;
                        int dx = this.panel.getImageIntAttr(image, StringTable.get(206));
                        int dy = this.panel.getImageIntAttr(image, StringTable.get(209));
                        Rectangle bounds = new Rectangle(this.segX[seg] - 1 + offset, imageTop - 1, imageWidth + 2, imageHeight + 2);
                        // An image with an alternate or followed by a link gets a hit rectangle
                        // with one pixel of margin. Its tag goes at the same index in the zone id
                        // array.
                        if ((parts[1] != null) || (isNextMarked(seg))) {
                            ChatPanel.getLineZoneIds(this.panel)[ChatPanel.getLineColors(this.panel).size()] = tag;
                            ChatPanel.getLineColors(this.panel).addElement(bounds);
                        }
                        // For the selected tag, the image is nudged 3 and 2 pixels while
                        // selecting, and any alternate image replaces it, centered by half the
                        // size difference.
                        if ((tag > 0) && (tag == this.selectedTag)) {
                            if ((ChatPanel.isSelecting(this.panel)) && (isNextMarked(seg))) {
                                dx += 3;
                                dy += 2;
                            }
                            if (parts[1] != null) {
                                // Show the alternate image, centered over the original.
                                fallback = image;
                                image = ChatPanel.getChatHandler(this.panel).queueImage(parts[1], this);
                                if (image != null) {
                                    int altWidth = image.getWidth(null);
                                    int altHeight = image.getHeight(null);
                                    if ((altWidth > 0) & (altHeight > 0)) {
                                        dx += (imageWidth - altWidth) / 2;
                                        dy += (imageHeight - altHeight) / 2;
                                    }
                                }
                            }
                        }
                        if ((image != null) && (image != ChatPanel.getChatHandler(this.panel).blankImage)) {
                            try {
                                // Images drawn in the previous frame are drawn directly. For
                                // others, when the alternate reports it is not ready (drawImage
                                // returns false), the original is drawn instead. Every drawn image
                                // is recorded as shown for the next frame and for imageUpdate.
                                if (ChatPanel.getLineStarts(this.panel).contains(image)) {
                                    this.bufGraphics.drawImage(image, this.segX[seg] + dx, imageTop + dy, this);
                                    if (image == ChatPanel.getChatHandler(this.panel).blankImage) {
                                        this.needsRepaint = true;
                                    }
                                } else if ((!this.bufGraphics.drawImage(image, this.segX[seg] + dx, imageTop + dy, this)) && (fallback != null)) {
                                    this.bufGraphics.drawImage(fallback, this.segX[seg], imageTop, this);
                                }
                                ChatPanel.getTagBuffers(this.panel).addElement(image);
                            } catch (Exception e) {
                                GroupChat.logLine(StringTable.get(212) + e);
                            }
                        }
                    }
                } else if (this.segFont[seg] == null) {
                    if (this.segText[seg] == null) {
                        // Horizontal rule.
                        int ruleY = this.lineInfo[0][line] - top - this.segDescent[line];
                        int margin = this.panel.defaultPadding;
                        if (line > 0) {
                            ruleY -= (this.lineInfo[0][line] - this.lineInfo[0][(line - 1)]) / 3;
                        } else {
                            ruleY -= this.lineInfo[0][line] / 3;
                        }
                        this.bufGraphics.setColor(Color.gray);
                        this.bufGraphics.drawLine(margin, ruleY, width - margin, ruleY);
                        this.bufGraphics.setColor(Color.darkGray);
                        this.bufGraphics.drawLine(margin, ruleY - 1, width - margin, ruleY - 1);
                        this.bufGraphics.drawLine(margin, ruleY - 1, margin, ruleY + 1);
                        this.bufGraphics.setColor(Color.white);
                        this.bufGraphics.drawLine(margin + 1, ruleY + 1, width - margin - 1, ruleY + 1);
                        this.bufGraphics.drawLine(width - margin, ruleY, width - margin, ruleY + 1);
                    }
                } else {
                    this.bufGraphics.setColor(this.segColor[seg]);
                    // The font is switched only when it differs from the previous segment's font.
                    if (currentFont != this.segFont[seg]) {
                        this.bufGraphics.setFont(this.panel.tinyFont);
                        this.bufGraphics.drawString("", 0, 0);
                        currentFont = this.segFont[seg];
                        this.bufGraphics.setFont(currentFont);
                    }
                    String text = this.segText[seg];
                    if ((text != null) && (text.length() > 0)) {
                        if (text.charAt(0) != '\u657a') {
                            this.bufGraphics.drawString(text, this.segX[seg], this.lineInfo[0][line] - top - this.segDescent[line]);
                        } else {
                            String[] parts = ChatPanel.parseLinkParts(text);
                            ChatPanel.getToolkit(this.panel).getFontMetrics(this.panel.tinyFont);
                            int textWidth = ChatPanel.getToolkit(this.panel).getFontMetrics(currentFont).stringWidth(parts[0]);
                            int lineTop = line > 0 ? this.lineInfo[0][(line - 1)] - top : 0;
                            // The link's hit rectangle covers the full height of its line band and
                            // the width of the visible text, shifted by the alignment offset.
                            Rectangle bounds = new Rectangle(this.segX[seg] + offset, line > 0 ? this.lineInfo[0][(line - 1)] - top : 0, textWidth, this.lineInfo[0][line] - top - lineTop);
                            int dx = 0;
                            int dy = 0;
                            boolean underline;
                            if ((tag > 0) && (tag == this.selectedTag)) {
                                // The selected link uses the panel foreground color. When that
                                // equals the link's own color, it uses white on a dark background
                                // (red, green and blue summing under 650; for example 200,200,200
                                // sums to 600, as does no background, drawn light gray) and black
                                // otherwise. While selecting, it is offset 3 and 2 pixels.
                                if (this.panel.foregroundColor != this.segColor[seg]) {
                                    this.bufGraphics.setColor(this.panel.foregroundColor);
                                } else if ((this.panel.defaultBackground == null) || this.panel.defaultBackground.getRed() + this.panel.defaultBackground.getGreen() + this.panel.defaultBackground.getBlue() < 650) {
                                    this.bufGraphics.setColor(Color.white);
                                } else {
                                    this.bufGraphics.setColor(Color.black);
                                }
                                underline = this.panel.isUnderlined(text, true);
                                if (ChatPanel.isSelecting(this.panel)) {
                                    dx = 3;
                                    dy = 2;
                                }
                            } else {
                                underline = this.panel.isUnderlined(text, false);
                            }
                            this.bufGraphics.drawString(parts[0], this.segX[seg] + dx, this.lineInfo[0][line] - top - this.segDescent[line] + dy);
                            // Whether a link is underlined comes from isUnderlined, which receives
                            // whether the link is selected.
                            if ((underline) && (textWidth > 0)) {
                                this.bufGraphics.drawLine(this.segX[seg] + dx, this.lineInfo[0][line] - top + 1 - this.segDescent[line] + dy, this.segX[seg] + textWidth + dx, this.lineInfo[0][line] - top + 1 - this.segDescent[line] + dy);
                            }
                            ChatPanel.getLineZoneIds(this.panel)[ChatPanel.getLineColors(this.panel).size()] = tag;
                            ChatPanel.getLineColors(this.panel).addElement(bounds);
                        }
                    }
                }
            }
            // seg now points past the last segment drawn. The translation is undone before the
            // buffer reaches the screen.
            ChatPanel.setLastLine(this.panel, seg);
            this.bufGraphics.translate(-offset, 0);
            g.drawImage(this.buffer, 0, 0, this);
        }
        // Swap the buffers filled during this paint with the ones used for hit testing.
        Vector shownImages = ChatPanel.getLineStarts(this.panel);
        // After the swap, the line-start vector holds this frame's drawn images for imageUpdate
        // and the next paint, and the hit vectors hold this frame's rectangles and tags. The
        // previous ones are cleared and refilled next paint.
        ChatPanel.setLineStarts(this.panel, ChatPanel.getTagBuffers(this.panel));
        ChatPanel.setTagBuffers(this.panel, shownImages);
        Vector hitRects = ChatPanel.getHitRects(this.panel);
        ChatPanel.setHitRects(this.panel, ChatPanel.getLineColors(this.panel));
        ChatPanel.setLineColors(this.panel, hitRects);
        short[] zoneIds = ChatPanel.getHitZoneIds(this.panel);
        ChatPanel.setHitZoneIds(this.panel, ChatPanel.getLineZoneIds(this.panel));
        ChatPanel.setLineZoneIds(this.panel, zoneIds);
        if (ChatPanel.isReparsePending(this.panel)) {
            ChatPanel.setReparsePending(this.panel, false);
            ChatPanel.setSelecting(this.panel, false);
        }
        // painting is cleared before relayout and the final repaint, so those requests reach the
        // toolkit instead of only setting needsRepaint.
        this.painting = false;
        if (needsRelayout != 0) {
            relayout(true);
            this.needsRepaint = true;
        }
        ChatPanel.updateHitZoneOf(this.panel);
        // The scrollbar is shown only when the content is at least as tall as the component.
        this.panel.setScrollbarVisible(contentHeight >= size.height);
        if (this.needsRepaint) {
            repaint();
        }
    }
}
