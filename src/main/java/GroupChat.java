/*
 * Runs a chat client as an applet, or through main inside its own frame. init reads page and URL
 * parameters and builds the controls, then start launches a worker thread whose run loop connects
 * over a list of ports and reads length-prefixed, Huffman-coded frames from the socket. Each
 * decoded frame is split on the separator, and handleMessage dispatches it to ChatWindow,
 * PrivateChatFrame and ChatDialog objects kept in the chatWindows and hiddenWindows tables, or to
 * the channel list shown in chatView. Outgoing text goes through the synchronized send, which
 * writes the same frame format. The Observer callback update does the recurring UI work (spinner,
 * delayed saves, queued image loads, blinking, memory checks), while images, sounds and archives
 * sit in static caches shared by every instance.
 */
import strings.StringTable;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

/**
 * Runnable drives the socket worker thread, the three listener interfaces take button, choice and
 * mouse events, and Observer supplies the update callback that performs the recurring UI work.
 */
public class GroupChat extends Applet implements Runnable, ActionListener, MouseListener
, ItemListener, Observer {

	/**
	 * Fixed once by the static block: true only when the lowercased OS name contains a given table
	 * fragment, which makes loadImage fetch images through URL.getContent instead of
	 * Applet.getImage.
	 */
	public final static boolean useUrlImages;
	/**
	 * Starts as a table default and is replaced by a system property in the static block; connect
	 * falls back to the default again if it ends up null or empty before sending the handshake.
	 */
	public static String runtimeInfo = StringTable.get(4235);
	public static String osName = runtimeInfo;
	public static String banner = StringTable.get(121);

	static {
		boolean b1 = false;
		// System.getProperty may throw SecurityException, and toLowerCase throws on a missing
		// property; either way the catch keeps whatever defaults were already assigned, so the
		// class still loads.
		try {
			runtimeInfo = System.getProperty(StringTable.get(4250));
			osName = System.getProperty(StringTable.get(4263)).toLowerCase();
			b1 = runtimeInfo.indexOf(StringTable.get(4278)) >= 0;
			// When the runtime string holds a certain fragment the OS name is blanked, which
			// forces useUrlImages to false on that runtime.
			if (b1) osName = "";
		} catch (Exception e) {}
		useUrlImages = osName.indexOf(StringTable.get(4284)) >= 0;
		banner = StringTable.get(4288) + osName + runtimeInfo + StringTable.get(282);
	}

	/**
	 * Capacity is only a starting size; logLine trims the text once it passes 19000 characters.
	 */
	public static StringBuffer logBuffer = new StringBuffer(30000);
	public static String separator = StringTable.get(900);
	public static String chatTarget = StringTable.get(4322);

	private URL codeBaseUrl;
	/**
	 * cipherKey is replaced when the server sends its key message, and action mixes it with the
	 * typed password through xorStrings before hashing.
	 */
	private String host, cipherKey = StringTable.get(4243);
	private int port;
	/**
	 * At most ten ports are held; portCount says how many are valid, and connectLoop tries them in
	 * order starting at index 0.
	 */
	private int ports[] = new int[10], portCount = 0;

	private UpdateThread updateThread;
	private boolean firstWrite = true;

	public boolean stopped = false;
	private volatile boolean allowConnect = true;

	/**
	 * channelId is the channel currently requested, while activeTab is the channel whose entries
	 * are loaded; they differ until the server's entry list arrives and handleMessage copies
	 * channelId into activeTab.
	 */
	private int channelId = 0, activeTab = 0;
	private String accountId = "";
	/**
	 * hiddenTabs is wrapped in delimiters by init so updateHeader can search for a delimited id;
	 * if the parameter is missing, string concatenation stores the text null and no id matches.
	 */
	private String hiddenTabs = "", initialText = "";
	/**
	 * labelStyle set to 1 selects the alternate strings in getLabel; uiMode is parsed in init but
	 * not read anywhere else here.
	 */
	private int labelStyle = 0, uiMode = 0;
	private long markTime = 0;
	private String skin;
	private boolean hideNick = false;
	private String lastTarget = "";
	/**
	 * tabIds maps a channel name to its Integer id, tabSuffixes maps an id to its sub-tab label
	 * list, tabStates holds per-tab scroll values and marked labels under computed keys, and
	 * tabLevels remembers the last sub tab of each channel.
	 */
	private Hashtable tabIds = null, tabSuffixes = new Hashtable(),
		tabStates = new Hashtable(), tabLevels = new Hashtable();
	private Vector tabNames = null;
	private int subTab = 0;
	/**
	 * paneLimit bounds the labelButtons array and therefore the sub-tab index, and historyLimit
	 * caps messageLog at that many source, targets, text triples.
	 */
	private final int paneLimit = 10, historyLimit = 1000;
	/**
	 * messageLog is a flat Vector of triples, so every index that is a multiple of three starts a
	 * record; specialNames is replaced wholesale by a server message.
	 */
	private Vector messageLog = new Vector(), specialNames = new Vector();

	// GUI components
	private boolean resizeOnFocus = false, headerShown = false;
	/**
	 * Set when the host field yields a number; consumed the next time an entry list arrives, which
	 * then stores scroll position 0 for the tab.
	 */
	private volatile boolean saveRequested = false;
	private Container leftColumn, rightColumn;
	private LabelButton headerButton;
	private Container hostPanel;
	private TextField hostField = new TextField(7);
	TextField nameField = new TextField(18);
	private TextField
		keyField = new TextField(18),
		inputField = new TextField(18);
	private ScrollTextPanel chatView = null;

	private Container tabButtons, tabHolder;
	private Vector entries;
	private java.awt.Button sendButton;
	private java.awt.Choice tabChoice;
	private LabelButton linkButton;
	private AppletContext appletContext = null;
	private Color backColor, textColor, accentColor, labelColor;
	private String documentUrl = StringTable.get(226);

	boolean textFlag = false;
	private boolean untouched = true, uiReady = false, targetSet = false;
	/**
	 * queueImage fills both queues; update loads up to five queued paths per call and then
	 * repaints every queued component, so placeholders get swapped for real images.
	 */
	private Vector repaintQueue = new Vector(), imageQueue = new Vector();
	public volatile Image blankImage;
	/**
	 * One shared Integer used as the value of image tags that carry no number.
	 */
	private Integer defaultValue = new Integer(1);
	/**
	 * Both tables are static and shared by every instance: imageTags maps an Image to its tag
	 * table, and imageCache maps a path to an Image or to missingMarker.
	 */
	private static Hashtable imageTags = new Hashtable(), imageCache = new Hashtable();
	/**
	 * Sentinel compared by identity that records a failed load, so the same path is never fetched
	 * twice.
	 */
	private static final Object missingMarker = new Object();
	private volatile boolean busy = false, connecting = false;
	/**
	 * Holds three elements per running instance (its token, null, and its start time); stop
	 * removes the three elements that begin with this instance's token.
	 */
	public static Vector activeApplets = new Vector();
	private Object appletToken = new Object();
	ChatPanel mainPanel;
	private LabelButton[] labelButtons = new LabelButton[paneLimit];
	/**
	 * spinnerIndex cycles 0 to 19 to animate the busy bar; completePending is set by a key press
	 * and handled on the next update call.
	 */
	private volatile int spinnerIndex = 0;
	private volatile boolean completePending = false;
	private boolean gcArmed = false;
	/**
	 * memThreshold starts at 32,000,000 bytes; update recomputes it from memFloor, the lowest heap
	 * use seen after a flush.
	 */
	private long memFloor = 0, memThreshold = 32000000;
	/**
	 * popupDeadline of -1 means no popup is pending; a positive value is the time at which update
	 * creates the popup or clears the flag.
	 */
	private long startTime, popupDeadline = -1;
	private Frame popupFrame = null;
	private boolean redPhase = false;
	/**
	 * buildLayout sets it to 6 and each successful connect adds one; update counts it down, and on
	 * reaching zero it may focus the name field and nudge the applet size.
	 */
	private volatile int initCountdown;
	private String lastHostText = null;
	private long hostChangeTime = 0;

	// Socket communication
	private String codeKey = "";
	/**
	 * Encoder and decoder are static, created once in init from codeKey and shared by every
	 * instance.
	 */
	private static HuffmanEncoder encoder;
	private static HuffmanDecoder decoder;
	private Socket socket;
	private java.io.InputStream socketIn;
	private java.io.OutputStream socketOut;
	private Thread worker = null;
	/**
	 * connected and retryRequested are read by the worker thread and written by the UI thread,
	 * hence volatile; retryAt is the earliest time run may start another connection attempt.
	 */
	protected volatile boolean connected = false, retryRequested = true, stateSaved = true;
	protected volatile long retryAt = -1;

	// App state
	String myName = null;
	/**
	 * Both tables are keyed by window name; a window moves to hiddenWindows once it accepts a
	 * lock, and the open-window message moves it back.
	 */
	private Hashtable chatWindows = new Hashtable(), hiddenWindows = new Hashtable();
	/**
	 * commandHandlers maps a name to a loaded CommandHandler; cursorMap is only consulted and
	 * pruned by moveChannel.
	 */
	private Hashtable commandHandlers = new Hashtable(), cursorMap = new Hashtable();
	/**
	 * Starts true and becomes false only after a socket opens, so sendRaw refuses to write before
	 * the first connection and after any write failure.
	 */
	private boolean socketBroken = true;

	// Message tag instances (compared with ==)
	public static Object tagPlain = new Object();
	/**
	 * computeTabFlags marks an entry followed by numbered fragments with tagHeader and the
	 * fragments with tagSticky; refreshTab shows a header as tagMatch when it appears in the saved
	 * marked labels.
	 */
	public static Object tagHeader = new Object();
	public static Object tagMatch = new Object();
	public static Object tagSticky = new Object();

	/**
	 * Set by fillWindowChoice to the number of items placed before the channel list in the window
	 * menu.
	 */
	public int tabCount = 0;
	/**
	 * Kept to at most 31 names by rememberCommand, newest at the end.
	 */
	private Vector recentCommands = new Vector();
	/**
	 * Starts as the separator string, which is never a window name, so getActiveName falls back to
	 * the first window key until a window is named.
	 */
	private String activeWindow = separator;
	/**
	 * audioCache keeps only clips that loaded; loadedArchives records resource archive paths so
	 * loadImageArchive reads each one once.
	 */
	private static Hashtable audioCache = new Hashtable();
	public static Hashtable loadedArchives = new Hashtable();

	/**
	 * No host means init takes the host from the code base and the port list from a parameter;
	 * 7083 is only the starting port.
	 */
	public GroupChat() { this(null, 7083); }

	/**
	 * The single port is stored as the whole port list, so connectLoop makes exactly one attempt
	 * unless init replaces the list.
	 */
	public GroupChat(String host, int port) {
		System.out.print(banner);
		this.host = host;
		this.port = port;
		ports[0] = this.port;
		portCount = 1;
		startTime = System.currentTimeMillis();
	}

	// String helper methods
	public static final String xorStrings(String s1, String s2) {
		// j mixes both lengths into every output char. Example: s1 "ab" and s2 "xyz" give j = 2 ^
		// (3 << 4) = 50, and output char i is s1[i % 2] ^ s2[i % 3] ^ 50 for i = 0..2, so the
		// result is as long as the longer input.
		int len1 = s1.length(), len2 = s2.length(), j = len1 ^ (len2 << 4);
		// If either input is empty the result is empty, because the code returns the empty
		// argument unchanged.
		if (len1 < 1) return s1;
		if (len2 < 1) return s2;
		int maxLen = len1;
		if (len2 > maxLen) maxLen = len2;
		StringBuffer buffer = new StringBuffer(maxLen);
		for (int i = 0; i < maxLen; i++)
			buffer.append((char)(s1.charAt(i % len1) ^ s2.charAt(i % len2) ^ j));
		return buffer.toString();
	}

	/**
	 * Returns a small hash folded to 24 bits. Short strings use every char, with n1 walking right
	 * to left times 3 and n2 left to right times 5. Example: "ab" gives n1 = 98*3+97 = 391 and n2
	 * = 97*5+98 = 583, n3 = 391 ^ 583 = 960, and the result is 960.
	 */
	private static int hashString(String str) {
		int n1 = 0, n2 = 0, n3 = 0, len = str.length();
		if (len < 19) {
			for (int i = len - 1; i >= 0; i--) {
				n1 = n1 * 3 + str.charAt(i);
				n2 = n2 * 5 + str.charAt(len - i - 1);
			}
		} else {
			// From 19 chars up only about 19 chars are sampled, and the two multipliers swap.
			// Example: length 40 gives step 2, so indices 39, 37 down to 1 (20 samples) feed n1,
			// mirrored for n2.
			int step = len / 19;
			for (int i = len - 1; i >= 0; i -= step) {
				n1 = n1 * 5 + str.charAt(i);
				n2 = n2 * 3 + str.charAt(len - i - 1);
			}
		}
		// Low 24 bits are XORed with the arithmetic top byte, so a negative n3 gives a negative
		// result.
		n3 = n1 ^ n2;
		return (n3 & 0x00ffffff) ^ (n3 >> 24);
	}

	// Drawing helpers
	public final Image queueImage(String imagePath, Component targetPanel) {
		// The 1x1 placeholder is created lazily on the first call and returned for every image
		// still waiting in the queue.
		if (blankImage == null) blankImage = this.createImage(1, 1);
		Object i = imageCache.get(imagePath);
		// A path that failed before, or that ends with the end marker string, yields null so the
		// caller draws nothing.
		if (i == missingMarker || imagePath.endsWith(StringTable.get(121))) return null;
		if (i != null) return ((Image)i);
		// Duplicates are skipped so each path loads once and each component repaints once per
		// update pass.
		if (!imageQueue.contains(imagePath)) imageQueue.addElement(imagePath);
		if (!repaintQueue.contains(targetPanel)) repaintQueue.addElement(targetPanel);
		return blankImage;
	}

	private void registerImageTags(String imagePath, Image image) {
		int i;
		try {
			// Strip extension by finding last dot; if no dot, skip tag processing
			i = imagePath.lastIndexOf('.');
			if (i >= 0) {
				// Tags come from extra dot-separated parts before the extension; a path with only
				// one dot gets no tag table, and getImageMap then returns null for it.
				String noExt = imagePath.substring(0, i);
				// Check for additional dots (tag syntax)
				if (noExt.indexOf('.') < 0) return;
				// Splits on a table delimiter; the first token is the base name and is skipped,
				// and each later token is either a bare name mapped to 1 or name_number mapped to
				// that number.
				java.util.StringTokenizer tok = new java.util.StringTokenizer(noExt, StringTable.get(158));
				Hashtable tags = new Hashtable(2);
				tok.nextToken(); // skip base name
				while (tok.hasMoreTokens()) {
					String tag = tok.nextToken();
					i = tag.indexOf('_');
					if (i < 0) {
						tags.put(tag, defaultValue);
					} else {
						// A non-numeric value after the underscore throws NumberFormatException,
						// which is caught below, so the image ends up with no tag table at all.
						tags.put(tag.substring(0, i), new Integer(tag.substring(i + 1)));
					}
				}
				// Keyed by the Image object itself, so only the exact instance stored in
				// imageCache finds its tags.
				imageTags.put(image, tags);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Hashtable getImageMap(Image image) { return (Hashtable)imageTags.get(image); }

	/**
	 * Forces collection and finalization before measuring, so the figure is steadier but the call
	 * is slow; update only runs it once heap use crosses memThreshold.
	 */
	private static long usedMemory() {
		Runtime runtime = Runtime.getRuntime();
		System.gc(); runtime.gc(); runtime.runFinalization();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	public static final long flushImageCache() {
		// Measured before flushing so the return value estimates freed bytes; it can be negative
		// if other allocations happen in between.
		long n = usedMemory();
		Enumeration enumeration = imageCache.elements();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			// Flushed images stay in the cache; AWT rebuilds their pixel data the next time they
			// are drawn.
			if (obj != missingMarker) ((Image)obj).flush();
		}
		logLine(StringTable.get(100));
		return n - usedMemory();
	}

	public final Image loadImage(String imagePath) {
		// Uses the same static cache as queueImage and loadImageArchive, so images from an archive
		// are found here under their entry names.
		Object cached = imageCache.get(imagePath);
		// Load on first request; failed loads are cached as missingMarker
		if (cached == null && !imagePath.endsWith(StringTable.get(121))) {
			// Any exception, or a content type that is neither an ImageProducer nor an Image,
			// leaves image null, and the path is then cached as missing and never retried.
			Image image = null;
			try {
				if (useUrlImages) {
					// The URL is built by string concatenation, so imagePath is taken relative to
					// the code base text.
					Object obj = new URL(codeBaseUrl + imagePath).getContent();
					if (obj instanceof java.awt.image.ImageProducer) {
						image = Toolkit.getDefaultToolkit().createImage((java.awt.image.ImageProducer)obj);
					} else if (obj instanceof Image) {
						image = (Image)obj;
					}
				} else {
					image = super.getImage(codeBaseUrl, imagePath);
				}
			} catch (Exception e) {
				logLine(StringTable.get(123)+imagePath+StringTable.get(154)+e);
			}
			if (image == null) cached = missingMarker;
			else {
				cached = image;
				// Starts asynchronous loading now so the image is likely ready before the first
				// draw.
				this.prepareImage(image, null);
				registerImageTags(imagePath, image);
			}
			imageCache.put(imagePath, cached);
		}
		// The sentinel is turned back into null so callers only ever see an Image or null.
		return cached == missingMarker ? null : ((Image)cached);
	}

	public final void drawImages(String coords, Graphics g, int x, int y, java.awt.image.ImageObserver obs) {
		// coords lists entries separated by one table delimiter; each entry is a file name
		// optionally followed by x and y offsets separated by another delimiter, and a bad number
		// throws to the caller.
		java.util.StringTokenizer lines = new java.util.StringTokenizer(coords, StringTable.get(379));
		while (lines.hasMoreTokens()) {
			String imgPath = lines.nextToken();
			int posX = 0, posY = 0;
			java.util.StringTokenizer parts = new java.util.StringTokenizer(imgPath, StringTable.get(4395));
			String file = parts.nextToken();
			if (parts.hasMoreTokens()) posX = Integer.parseInt(parts.nextToken());
			if (parts.hasMoreTokens()) posY = Integer.parseInt(parts.nextToken());
			// The file is loaded under a fixed prefix and drawn at the given origin plus its
			// offsets; a missing image is skipped silently.
			Image img = loadImage(StringTable.get(299)+file);
			if (img != null) g.drawImage(img, x + posX, y + posY, obs);
		}
	}

	public static final int parseHexColor(String colorStr) {
		// Parses up to six hex digits, either case, into an RGB int; null, more than six
		// characters or any other character gives -1. Example: "ff8000" gives 0xFF8000 = 16744448,
		// and an empty string gives 0.
		if (colorStr == null) return -1;
		char[] chars = colorStr.trim().toLowerCase().toCharArray();
		int r = 0;
		if (chars.length > 6) return -1;
		for (int i = 0; i < chars.length; i++) {
			r <<= 4;
			if (chars[i] >= '0' && chars[i] <= '9') r += chars[i] - '0';
			else if (chars[i] >= 'a' && chars[i] <= 'f') r += 10 + chars[i] - 'a';
			else return -1;
		}
		return r;
	}

	/** Handle a typed command. Returns true if handled. */
	public static final boolean handleCommand(GroupChat app, ChatWindow win, Frame frame,
			ChatPanel panel, String input) {
		// Compares the lowercased input with fixed command words and returns false for anything
		// unknown; a handled command is also recorded in the window's history when a window is
		// given, and bad arguments in the try blocks are ignored silently.
		int i, j;
		String cmd = input.toLowerCase();
		if (cmd.equals(StringTable.get(539))) {
			panel.resetView();
		} else if (cmd.equals(StringTable.get(546))) {
			app.showPage(StringTable.get(551),
				(new java.util.Date(System.currentTimeMillis())).toString() +
				StringTable.get(559) +
				app.getLabel(62)+panel.getTextSnapshot(false));
		} else if (cmd.startsWith(StringTable.get(562))) {
			try {
				// Drops the first ten characters of the trimmed input and splits the rest at a
				// delimiter into width and height; a missing delimiter or a bad number leaves the
				// frame unchanged.
				cmd = cmd.trim().substring(10);
				i = cmd.indexOf(StringTable.get(573));
				frame.resize(
					Integer.parseInt(cmd.substring(0, i)),
					Integer.parseInt(cmd.substring(i + 1)));
				frame.validate();
			} catch (Exception e) { ; }
		} else if (cmd.equals(StringTable.get(575))) {
			panel.appendText(StringTable.get(592)+flushImageCache());
		} else if (cmd.equals(StringTable.get(615))) {
			panel.appendText(StringTable.get(619)+usedMemory());
		} else if (cmd.equals(StringTable.get(637))) {
			// The visible text is exported only when the full snapshot contains it.
			String s1 = panel.getTextSnapshot(true),
				s2 = panel.getVisibleText();
			if (s1.indexOf(s2) >= 0) app.showPage(StringTable.get(551),
				(new java.util.Date(System.currentTimeMillis())).toString() +
				StringTable.get(559) +
				app.getLabel(62)+s2);
		} else if (cmd.equals(StringTable.get(649))) {
			// Walks messageLog three elements at a time as source, targets, text; the targets
			// substring drops two leading chars and one trailing char, the wrapping handleMessage
			// adds before recording.
			Vector log = app.messageLog;
			StringBuffer text = new StringBuffer(20000);
			for (j = 0; j < log.size(); j += 3) {
				cmd = (String)log.elementAt(j+1);
				text.append(log.elementAt(j)).append(app.getLabel(24))
					.append(cmd.substring(2, cmd.length() - 1))
					.append(StringTable.get(662))
					.append(ChatWindow.stripMarkup((String)log.elementAt(j+2)))
					.append(StringTable.get(559));
			}
			cmd = text.toString(); j = 0;
			while (j < text.length()) {
				// Splits the log into 15000-character pages. Example: 32000 characters give pages
				// 0-15000, 15000-30000 and 30000-32000, titled 1, 2 and 3 of 32000/15000+1 = 3.
				i = Math.min(j + 15000, text.length());
				app.showPage(
					StringTable.get(665)+(j / 15000 + 1)+StringTable.get(697)+(text.length() / 15000 + 1)+StringTable.get(699),
					(new java.util.Date(System.currentTimeMillis())).toString() +
					StringTable.get(559) +
					app.getLabel(62)+cmd.substring(j, i));
				j += 15000;
			}
		} else if (cmd.equals(StringTable.get(701))) {
			String[] chunks = panel.getTextChunks();
			for (j = 0; j < chunks.length; j++)
				app.showPage(
					StringTable.get(710)+(j + 1)+StringTable.get(697)+chunks.length+StringTable.get(699),
					(new java.util.Date(System.currentTimeMillis())).toString() +
					StringTable.get(559) +
					app.getLabel(62)+chunks[j]);
		} else if (cmd.equals(StringTable.get(734))) {
			win.dispose();
		} else if (cmd.equals(StringTable.get(740))) {
			app.showPage(StringTable.get(749), logBuffer.toString());
		} else if (cmd.equals(StringTable.get(757))) {
			panel.appendText(StringTable.get(766));
		} else if (cmd.equals(StringTable.get(810))) {
			frame.dispose();
		} else if (cmd.equals(StringTable.get(817))) {
			panel.appendText(app.getLabel(49)+panel.getLineSpacing());
		} else if (cmd.startsWith(StringTable.get(830))) {
			try {
				// Only values 0 to 25 change the spacing; the current value is printed either way.
				i = Integer.parseInt(cmd.substring(cmd.indexOf(StringTable.get(226))+1, cmd.length()));
				if (i <= 25 && i >= 0) panel.setLineSpacing(i);
			} catch (Exception e) { ; }
			panel.appendText(app.getLabel(49)+panel.getLineSpacing());
		} else if (cmd.startsWith(StringTable.get(844))) {
			try {
				// The argument comes from the original input, not the lowercased copy, so its case
				// is kept.
				String arg = input.substring(input.indexOf(StringTable.get(226))+1, input.length()).trim();
				if (arg.length() > 0 && win != null) win.panels[0].bumpRevision(arg);
			} catch (Exception e) { ; }
		} else if (cmd.startsWith(StringTable.get(855)) || cmd.startsWith(StringTable.get(861))) {
			// The argument starts after the fifth character; adding or removing keywords only
			// works in a PrivateChatFrame, and other frames get a notice instead.
			String arg = input.substring(5).trim();
			if (frame instanceof PrivateChatFrame)
				if (cmd.startsWith(StringTable.get(855))) ((PrivateChatFrame)frame).addKeywords(arg);
				else ((PrivateChatFrame)frame).removeKeywords(arg);
			else panel.appendText(app.getLabel(26));
		} else if (cmd.startsWith(StringTable.get(534))) {
			try {
				String arg = input.substring(input.indexOf(StringTable.get(226))+1, input.length()).trim();
				if (arg.length() > 0) {
					// Reuses an open keyword window with that name; otherwise creates one, places
					// it clear of other windows, and replays the message log into it.
					java.awt.Window w = PrivateChatFrame.findWindow(arg);
					if(w==null) {
						PrivateChatFrame win2 = new PrivateChatFrame(app, win, app.myName, arg);
						app.placeWindows(win2, true);
						app.notifyHighlights(win2, arg);
					} else w.show();
				}
			} catch (Exception e) { e.printStackTrace(); }
		} else return false;
		if (win != null) win.recordHistory(input);
		return true;
	}


	private int connect() {
		// Returns 0 on success or when already connected, 1 when there is no route to the host, 2
		// when the connection is refused, and 3 for any other I/O error; connectLoop relies on
		// these codes.
		int i = -1;
		connecting = true;
		if (!connected) {
			ScrollTextPanel.flushedCount = 0;
			allowConnect = false;
			try {
				try {
					// NoRouteToHostException is caught by the inner try so it is not reported as a
					// refusal; ConnectException, another subclass, reaches the outer catch and
					// yields 2.
					socket = new java.net.Socket(host, port);
					socketIn = socket.getInputStream();
					socketOut = socket.getOutputStream();
					// A new socket resets firstWrite, so the first frame on it gets an extra
					// leading zero byte in sendRaw.
					firstWrite = true;
					i=0; socketBroken = false;
					connected = true;
				} catch (java.net.NoRouteToHostException e) {
					logLine(getLabel(63)+e);
					i=1;
				}
			} catch (java.net.ConnectException e) {
				logLine(getLabel(64)+e);
				i=2;
			} catch (java.io.IOException e) {
				e.printStackTrace();
				logLine(getLabel(63)+e);
				i=3;
			}
		}
		// i is still -1 only when the method was entered already connected.
		if (i<0) {
			if (connected) i=0; else i=3;
		}
		if (i == 0) {
			if (runtimeInfo == null || runtimeInfo.length() == 0) runtimeInfo = StringTable.get(4235);
			// The handshake sends the page URL, channel id, runtime text and account id as
			// separator-joined fields, and runs again after every reconnect.
			send(StringTable.get(3854)+separator+StringTable.get(4243)+separator+documentUrl+
				separator+channelId+separator+runtimeInfo+separator+accountId);
			initCountdown++;
		}
		connecting = false;
		return i;
	}


	private String urlDecode(String s) {
		// Turns each % and the two hex digits after it into one char. Example: "a%41b" gives
		// "aAb". A plus sign is kept as is, and a truncated escape throws, which the callers in
		// init catch.
		StringBuffer out = new StringBuffer(s.length());
		char c; int i = 0;
		while (i<s.length()) {
			c=s.charAt(i++);
			if (c == '%') {
				c = (char)Integer.parseInt(s.substring(i,i+2),16);
				i += 2;
			}
			out.append(c);
		}
		return out.toString();
	}

	private String extractBetween(String s, String sFrag) {
		// Uses the last occurrence of the fragment and returns the text after it up to a
		// terminator string or to the end; null when the fragment is absent, which makes the parse
		// calls in init throw and keep their defaults.
		int i1 = s.lastIndexOf(sFrag);
		if (i1 < 0) return null;
		i1 += sFrag.length();
		int i2 = s.indexOf(StringTable.get(4729), i1);
		return s.substring(i1, i2 < 0 ? s.length() : i2);
	}

	public static final String validNumber(String n) {
		// throws NumberFormatException if n is not a number
		Integer.parseInt(n);
		return n;
	}


	// Applet lifecycle and initialization

	public final void init() {
		// Registers this instance in activeApplets as a triple so stop can find and remove it
		// later.
		logLine(banner);
		skin = null;
		activeApplets.addElement(appletToken);
		activeApplets.addElement(null);
		activeApplets.addElement(new Long(System.currentTimeMillis()));

		java.util.StringTokenizer tok = null;
		try {
			appletContext = getAppletContext();
			codeBaseUrl = getCodeBase();
			documentUrl = getDocumentBase().toString();
			// The number taken from the page URL is offset by 3; if it is missing or not a number
			// channelId stays 0 and the parameter read later may set it.
			try { channelId = Integer.parseInt(extractBetween(documentUrl, StringTable.get(4375))) + 3; } catch (Exception e) { ; }
			try { accountId = validNumber(extractBetween(documentUrl, StringTable.get(4378))); } catch (Exception e) { ; }
			try { initialText = urlDecode(extractBetween(documentUrl, StringTable.get(4381))); } catch (Exception e) { ; }
			String p = getParameter(StringTable.get(4384));
			if (p != null && p.length() > 0) {
				// A leading marker char on this parameter sets hideNick and is stripped before the
				// text goes into the input field.
				if (p.startsWith(StringTable.get(4395))) {
					hideNick = true;
					p = p.substring(1);
				}
				inputField.setText(p);
			}
			skin = getParameter(StringTable.get(4397));
			// A missing or invalid colour parses to -1, and new Color(-1) is white because only
			// the low 24 bits count, so these colours are never null on this path.
			backColor = new Color(parseHexColor(getParameter(StringTable.get(4403))));
			textColor = new Color(parseHexColor(getParameter(StringTable.get(4414))));
			accentColor = new Color(parseHexColor(getParameter(StringTable.get(4425))));
			labelColor = new Color(parseHexColor(getParameter(StringTable.get(4440))));
		} catch (Exception e) { ; }

		try { uiMode = Integer.parseInt(getParameter(StringTable.get(4455))); } catch (Exception e) { ; }
		try { if (channelId==0) channelId = Integer.parseInt(getParameter(StringTable.get(4464))); } catch (Exception e) { ; }
		try { if (accountId.equals("")) accountId = validNumber(getParameter(StringTable.get(4473))); } catch (Exception e) { ; }
		try { hiddenTabs = StringTable.get(379)+getParameter(StringTable.get(4482))+StringTable.get(379); } catch (Exception e) { ; }
		// If a mark-time parameter parses, init hands the time to ChatWindow.markChat and returns
		// without building the chat UI or connecting.
		try {
			markTime = Long.parseLong(getParameter(StringTable.get(4496)));
			ChatWindow.markChat(this, markTime);
			return;
		} catch (Exception x) {
			try { if (initialText.length()==0) initialText = urlDecode(getParameter(StringTable.get(4506))); } catch (Exception e) { ; }
			try { labelStyle = Integer.parseInt(getParameter(StringTable.get(4516))); } catch (Exception e) { ; }
			try {
				// This second path needs both a parameter and a number in the page URL; the URL
				// value replaces the parameter value before markChat is called.
				markTime = Long.parseLong(getParameter(StringTable.get(4527)));
				markTime = Long.parseLong(extractBetween(documentUrl, StringTable.get(3859)));
				ChatWindow.markChat(this, markTime);
				return;
			} catch (Exception x2) {
				// The tab list alternates channel name and id; an odd count makes the id lookup
				// below throw out of init.
				try { tok = new java.util.StringTokenizer(getParameter(StringTable.get(4538)), StringTable.get(379)); } catch (Exception e) { ; }
				try { loadImageArchive(getParameter(StringTable.get(4549)), this.getClass()); } catch (Exception e) { ; }
				try { resizeOnFocus = StringTable.get(4558).equals(getParameter(StringTable.get(4563))); } catch (Exception e) { ; }

				if (accountId.length() > 0) hostField.setText(accountId);
				if (encoder == null) encoder = new HuffmanEncoder(codeKey);
				if (decoder == null) decoder = new HuffmanDecoder(codeKey);
				activeTab = channelId;
				tabChoice = new java.awt.Choice();
				if (tok != null) {
					tabChoice.addItemListener(this);
					tabNames = new Vector(16);
					tabIds = new Hashtable(16);
					while (tok.hasMoreTokens()) {
						String s = tok.nextToken();
						Integer k = new Integer(tok.nextToken());
						// Text after a delimiter in a channel name is kept in tabSuffixes as that
						// channel's sub-tab labels, and only the part before it is shown in the
						// choice.
						int i = s.indexOf(StringTable.get(1276));
						if (i >= 0) {
							tabSuffixes.put(k, s.substring(i + 1));
							s = s.substring(0, i);
						}
						tabNames.addElement(s);
						tabChoice.add(s);
						if (k.intValue() == channelId) tabChoice.select(s);
						tabIds.put(s, k);
						tabLevels.put(k, new Integer(0));
					}
				}
				// Default skin if none specified
				if (skin == null) skin = StringTable.get(4575);
				// Only the no-argument constructor leaves host null; then the host comes from the
				// code base and the port list from a parameter. A parse failure is logged and
				// leaves the earlier port in place.
				if (host==null) {
					host = codeBaseUrl.getHost();
					try {
						portCount = 0;
						tok = new java.util.StringTokenizer(getParameter(StringTable.get(4579)), StringTable.get(168));
						while (tok.hasMoreTokens()) ports[portCount++] = Integer.parseInt(tok.nextToken());
						port = ports[0];
					} catch (Exception e) {
						logLine(StringTable.get(4584)+e);
					}
				}
				if (backColor != null) setBackground(backColor);
				if (textColor != null) setForeground(textColor);

				// retryAt is reset after the layout exists, so the worker may connect at once.
				buildLayout();

				retryAt = -1;
			}
		}
	}

	private void buildLayout() {
		keyField.setEchoCharacter('*');
		sendButton = new java.awt.Button(getLabel(2));
		chatView = new ScrollTextPanel(this,1,accentColor,true,true,true);
		chatView.setPreferredDimensions(200,80);
		chatView.enabled = false;

		mainPanel = new ChatPanel(this,1,1,true,true,false);
		mainPanel.linkActive = true;
		mainPanel.linkUrl = StringTable.get(4590);
		mainPanel.setPreferredDimensions(94,28);
		mainPanel.defaultBackground = backColor;
		// Skin images are looked up by skin name; a missing image becomes null through loadImage.
		mainPanel.applyImage(loadImage(StringTable.get(4614)+skin+StringTable.get(289)), 0);

		BufferedPanel center = new BufferedPanel(new java.awt.BorderLayout(),
			loadImage(StringTable.get(4624)+skin+StringTable.get(289)));
		setLayout(new java.awt.BorderLayout());
		add(StringTable.get(50),center);
		center.add(StringTable.get(50),buildControls(backColor));
		BufferedPanel right = new BufferedPanel(new java.awt.BorderLayout());
		right.add(StringTable.get(36),mainPanel);
		center.add(StringTable.get(30),right);

		updateHeader(); show(); validate();
		// Setting uiReady last releases the run loop, which waits for it before reading frames.
		initCountdown = 6;
		uiReady = true;
	}

	private void connectLoop() {
		// busy stays true after a successful connect until the entry list arrives and clearBusy is
		// called, so the spinner keeps running meanwhile.
		busy = true;
		sendButton.setLabel(getLabel(2));
		spinnerIndex = 0;
		int rc = -1;
		int index = -1;
		// Tries each configured port in order until one returns 0. Example: ports 7083 and 80
		// where the first refuses give rc 2 then rc 0 and stop; if every port fails, rc holds the
		// last port's code.
		while (rc != 0) { // 0 indicates connection success
			index ++;
			if (index >= portCount) break;
			port = ports[index];
			rc = connect();
		}
		if (rc != 0) {
			clearBusy();
			switch (rc) {
				// Refusal re-arms retryRequested, so run tries again once retryAt, set 30 s ahead
				// after this call, has passed.
				case 2: // connection refused, retry later
					retryRequested = true;
					break;
				default: // other error, show it and allow manual retry
					setStatusLine(getLabel(63));
			}
			sendButton.setLabel(getLabel(66));
		}
	}

	private Component styleComponent(Component comp, Color fgColor, Font fnt) {
		if (fnt != null) comp.setFont(fnt);
		if (fgColor != null) comp.setForeground(fgColor);
		// LabelButtons get a flag toggled so they draw in a different way from plain components.
		if (comp instanceof LabelButton) ((LabelButton)comp).toggleFlags(0x01000000);
		return comp;
	}

	/**
	 * Builds one LabelButton per token, linking each to its neighbours through left and right.
	 * Each button sits in its own BorderLayout panel, and each panel holds the next panel, forming
	 * a chain that lines the buttons up; a separator button closes the chain.
	 */
	private Container buildTabButtons(java.util.StringTokenizer tok, int selIdx) {
		// Without a token list a fixed table string supplies the default labels.
		if (tok == null) tok = new java.util.StringTokenizer(StringTable.get(4095)); // backup constant
		BufferedPanel root = new BufferedPanel(new java.awt.BorderLayout());
		BufferedPanel cur = root, prev = null;
		int i = 0;
		while (tok.hasMoreTokens()) {
			LabelButton btn = new LabelButton(tok.nextToken());
			btn.setForeground(labelColor);
			btn.enable(this);
			btn.fillColor = accentColor;
			labelButtons[i] = btn;
			if (i>0) { btn.left = labelButtons[i-1]; labelButtons[i-1].right = btn; }
			cur.add(StringTable.get(41),btn);
			if (prev != null) prev.add(StringTable.get(50),cur);
			prev = cur;
			cur = new BufferedPanel(new java.awt.BorderLayout()); i++;
		}
		LabelButton sep = new LabelButton(); sep.separator = true;
		prev.add(StringTable.get(50),sep); // add separator
		// Only an index inside the built range selects a button; a larger selIdx leaves none
		// selected.
		if(selIdx < i) labelButtons[selIdx].reset();
		// null references for remaining buttons (there may be some, leftover)
		for (; i < this.paneLimit; i++) { labelButtons[i] = null; }
		return root;
	}

	private Container buildControls(Color bgColor) {
		headerButton = (LabelButton)styleComponent(new LabelButton(getLabel(25)), textColor, null);
		LabelButton logBtn = (LabelButton)styleComponent(new LabelButton(getLabel(68)), textColor, null);
		LabelButton searchBtn = (LabelButton)styleComponent(new LabelButton(getLabel(3)), textColor, null);
		LabelButton paramsBtn = (LabelButton)styleComponent(new LabelButton(getLabel(4)), textColor, null);
		LabelButton cursorBtn = (LabelButton)styleComponent(new LabelButton(getLabel(5)), textColor, null);
		BufferedPanel panel2 = new BufferedPanel(new java.awt.BorderLayout());
		Font ft = ChatPanel.getFontCached(0,0,16);
		styleComponent(hostField, textColor, ft);
		styleComponent(nameField, textColor, ft);
		styleComponent(keyField, textColor, ft);
		styleComponent(inputField, textColor, ft);
		styleComponent(tabChoice, textColor, ft);
		sendButton.setFont(ft);

		ChatPanel.getFontCached(0,0,18);
		BufferedPanel panel3 = new BufferedPanel(new java.awt.BorderLayout());
		panel2.add(StringTable.get(50),panel3);
		BufferedPanel panel4 = new BufferedPanel(new java.awt.BorderLayout());
		panel3.add(StringTable.get(41),panel4);
		LabelButton graphBtn = new LabelButton(StringTable.get(4632));
		graphBtn.setForeground(textColor);
		graphBtn.toggleFlags(0x00840000);
		graphBtn.setFont(ChatPanel.getFontCached(1,0,22));
		graphBtn.addMouseListener(this);
		graphBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
		linkButton = graphBtn;
		// This button is linkButton, which mouseClicked answers and update blinks while the applet
		// is untouched.
		panel4.add(StringTable.get(24),linkButton);

		tabHolder = new BufferedPanel(new java.awt.BorderLayout());
		panel3.add(StringTable.get(50),tabHolder);
		tabHolder.add(StringTable.get(50),chatView);

		tabHolder.add(StringTable.get(24), tabButtons = buildTabButtons(null, 0));

		Container contr = new BufferedPanel(new java.awt.BorderLayout());
		panel2.add(StringTable.get(41),contr);

		Container panel5 = new BufferedPanel(new java.awt.BorderLayout());
		contr.add(StringTable.get(24),panel5);

		Container cont3 = new BufferedPanel(new java.awt.GridLayout(0,1,3,3));
		Container cont4 = new BufferedPanel(new java.awt.GridLayout(0,1,3,3));
		// Slot 1 of both grid columns is the one updateHeader swaps between spacers and the header
		// button and host panel, so the add order below must keep that slot in place.
		leftColumn = cont3;
		rightColumn = cont4;

		panel5.add(StringTable.get(41),cont3);
		panel5.add(StringTable.get(50),cont4);

		// The log button and the channel choice appear only when more than one channel was listed;
		// otherwise spacers keep the rows aligned.
		if (tabNames != null && tabNames.size() > 1) cont3.add(logBtn);
		else cont3.add(new LabelButton());
		cont3.add(new LabelButton()); // spacer
		cont3.add(new LabelButton()); // spacer
		cont3.add(searchBtn);
		cont3.add(paramsBtn);
		cont3.add(cursorBtn);

		if (tabNames != null && tabNames.size() > 1) cont4.add(tabChoice);
		else cont4.add(new LabelButton()); // spacer
		cont4.add(new LabelButton()); // spacer
		cont4.add(new LabelButton()); // spacer
		nameField.setText(initialText); cont4.add(nameField);
		cont4.add(keyField);
		cont4.add(inputField);

		contr.add(StringTable.get(30),sendButton);

		hostPanel = new BufferedPanel(new java.awt.BorderLayout(3,3));
		hostPanel.add(StringTable.get(50),hostField);
		return panel2;
	}


	// Event handling
	public final boolean action(java.awt.Event e, Object obj) {
		// Any action marks the applet as used, which stops the link button blinking.
		untouched = false;
		if (e.target == hostField) {
			lastHostText = hostField.getText();
			hostChangeTime = 0;
			accountId = "";
			try {
				// A numeric host text becomes the account id and requests a state save;
				// non-numeric text leaves accountId empty; the status goes to the server either
				// way.
				accountId = validNumber(lastHostText); saveRequested = true;
			} catch (Exception x) { ; }
			sendStatus();
		} else {
			if (e.target == sendButton || e.target == inputField || e.target == keyField || e.target == chatView) {
				// While disconnected, a send attempt saves the current tab state once and asks run
				// for an immediate retry instead of sending.
				if (!connected && !connecting) {
					hideNick = inputField.getText().startsWith(StringTable.get(697));
					if (!stateSaved) {
						saveTabState(activeTab, subTab, -1);
						stateSaved = true;
					}
					retryAt = -1;
					retryRequested = true;
				}
				// Sending is only possible after the server has sent its key message, which sets
				// targetSet.
				if (targetSet) {
					String key, target = inputField.getText().trim(),
						selected = "";
					try { selected = chatView.getNames()[0].trim(); } catch (Exception x) { ; }
					// An empty input field, or a double action on the list, uses the first
					// selected name in chatView as the target.
					if (target.length()==0 || e.target == chatView) target = selected;
					if (target.length() <= 0) return super.action(e,obj);
					ChatWindow win = (ChatWindow)chatWindows.get(target);
					if (win == null) {
						String name = nameField.getText().trim(),
						password = keyField.getText().trim();
						if (name.length() == 0) name = StringTable.get(226);
						if (password.length() == 0) password = StringTable.get(226);
						// The password is XORed with the server key and hashed, so only the number
						// k goes into the join request. Empty name and password are replaced by a
						// fixed table string first.
						key = xorStrings(password, cipherKey);
						int k = hashString(key);
						// The join request is flagged when the target is the selected, marked
						// item, or is the last target and still marked in the view.
						boolean marked = target.equals(selected) && chatView.view.hasMarkedSelection() ||
							target.equals(lastTarget) && chatView.view.isLabelMarked(target);
						send(StringTable.get(4369)+separator+target+separator+name+separator+k+
							separator+(marked ? StringTable.get(4371) : StringTable.get(4373)));
						return super.action(e,obj);
					}
					// An already open window for the target is restored and brought forward
					// instead of sending a new request.
					restoreFrame(win); win.show();
					return super.action(e,obj);
				}
			}
			if (e.target == nameField) nameField.nextFocus();
		}
		return super.action(e,obj);
	}

	public final void update(java.util.Observable obs, Object arg) {
		long elapsed;
		long time = System.currentTimeMillis();
		// Completion uses the label value the view returns for the typed prefix and selects the
		// completed tail, so further typing overwrites it.
		if (completePending) {
			completePending = false;
			String part = inputField.getText();
			String cmp = chatView.view.getValueOfLabel(part);
			if (cmp != null) {
				inputField.setText(cmp);
				inputField.setCaretPosition(part.length());
				inputField.select(part.length(), cmp.length());
			}
		}
		// Shows the seconds left before the next automatic retry while one is pending.
		if (retryRequested && retryAt > time)
			setStatusLine(getLabel(64) + ((retryAt - time) / 1000) + getLabel(70));
		if (busy) {
			StringBuffer buf = new StringBuffer(20);
			// Draws a 10-char bar where position j uses the first string when (20 - spinnerIndex +
			// j) % 20 < 10. Example: index 0 fills all ten; index 5 gives five of the second
			// string and then five of the first, so the block slides as the index advances.
			for (int j=0; j<10; j++) {
				buf.append(((20 - spinnerIndex + j) % 20 < 10) ? StringTable.get(1) : StringTable.get(4));
			}
			setStatusLine(buf.toString());
			spinnerIndex = (spinnerIndex + 1) % 20;
		}
		// Host text changes made by typing are debounced: the status goes out only after 500 ms
		// without another change.
		if (!hostField.getText().equals(lastHostText)) {
			lastHostText = hostField.getText();
			try {
				accountId = validNumber(lastHostText);
				hostChangeTime = System.currentTimeMillis();
			} catch (NumberFormatException x) {
				accountId = "";
			}
		}
		if (hostChangeTime > 0 && System.currentTimeMillis() > hostChangeTime + 500) {
			hostChangeTime = 0;
			saveRequested = true; sendStatus();
		}
		boolean b = false;
		// When the countdown reaches zero, an empty name field receives focus, and resizeOnFocus
		// shrinks the applet by one pixel to force a layout pass; the branch below lets the
		// counter rest at -1.
		if (initCountdown > 0) {
			initCountdown--;
			if (initCountdown == 0) {
				b |= nameField.getText().length() == 0;
				if (b) nameField.requestFocus();
				if (resizeOnFocus) {
					java.awt.Dimension d = getSize();
					resize(d.width-1, d.height-1);
				}
			}
		}
		else if (initCountdown > -1) {
			initCountdown--;
		}
		// When the deadline passes, a popup frame is created and the deadline moves 60 s ahead; on
		// the next pass with a frame present the deadline is cleared, and the branch below then
		// disposes the frame.
		if (popupDeadline > 0) {
			if (time > popupDeadline) {
				if (popupFrame != null) {
					popupDeadline = -1;
				} else {
					Frame fr = new Frame();
					fr.setTitle(StringTable.get(7));
					fr.setLayout(new java.awt.BorderLayout());
					fr.setBackground(new Color(200, 200, 255));
					fr.add(StringTable.get(24), new java.awt.Label());
					fr.add(StringTable.get(30), new java.awt.Label());
					fr.add(StringTable.get(36), new java.awt.Label());
					fr.add(StringTable.get(41), new java.awt.Label(StringTable.get(46)));
					fr.add(StringTable.get(50), new java.awt.Label(StringTable.get(57)));
					fr.move(100,200); fr.pack(); fr.show();
					popupDeadline = time + 60000; popupFrame = fr;
				}
			}
		} else if (popupFrame != null) {
			popupFrame.dispose(); popupFrame = null;
		}
		// After 20 s without user input the link button alternates red and normal every 800 ms.
		// Example: elapsed 20800 gives 20800/800 = 26, even, so red.
		elapsed = time - startTime;
		if (linkButton != null) {
			if (untouched && elapsed > 20000) {
				// blink the link button while the applet is untouched
				boolean red = (elapsed / 800 & 1) == 0;
				if(red && !redPhase) {
					redPhase = true;
					linkButton.setForeground(Color.red);
				} else if(!red && redPhase) {
					redPhase = false;
					linkButton.setForeground(textColor);
				}
				redPhase = red;
			} else if (redPhase) {
				redPhase = false;
				linkButton.setForeground(textColor);
			}
		}
		// At most five queued images load per call, spreading the work over several updates.
		for (int i3 = 0; i3 < 5; i3++)
			if (imageQueue.size() > 0) { loadImage((String)imageQueue.elementAt(0)); imageQueue.removeElementAt(0); }
		for (int i1 = repaintQueue.size() - 1; i1 >= 0; i1--) {
			Component comp = (Component)repaintQueue.elementAt(i1);
			repaintQueue.removeElementAt(i1); comp.repaint();
		}
		// The first pass above the threshold only arms the check; a second flushes the image cache
		// and sets memFloor just above the current use, so the branch below resets the threshold
		// at once.
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		if (used > memThreshold) {
			if (!gcArmed) gcArmed = true;
			else { flushImageCache(); memFloor = used + 1; }
			usedMemory();
		}
		if (used < memFloor) {
			// The new threshold is two thirds of the way from the floor to 65,500,000. Example:
			// floor 20,000,000 gives 20,000,000 + 45,500,000*2/3 = 50,333,333; a floor at or above
			// that ceiling gets floor + 65536 instead.
			memFloor = used; memThreshold = memFloor + (65500000 - memFloor) * 2 / 3;
			if (memThreshold <= memFloor) memThreshold = memFloor + 65536;
			gcArmed = false;
		}
		((long[])arg)[0] = 205;
	}

	public final boolean handleEvent(java.awt.Event e) {
		// Only letters, digits and space typed into the input field request completion, so
		// deleting or moving the caret does not overwrite text.
		if (e.id == java.awt.Event.KEY_ACTION || e.id == java.awt.Event.KEY_PRESS) {
			untouched = false;
			if (e.id == java.awt.Event.KEY_PRESS && e.target == inputField && (
					e.key >= 'A' && e.key <= 'Z' ||
					e.key >= 'a' && e.key <= 'z' ||
					e.key >= '0' && e.key <= '9' ||
					e.key == ' '
				))
				completePending = true;
		}
		return super.handleEvent(e);
	}

	// ItemListener - Handles channel choice selection
	public final void itemStateChanged(java.awt.event.ItemEvent itemevent) {
		// Selection from the choice uses the same path as programmatic selection.
		selectChannel(tabChoice.getSelectedItem());
	}

	public final void selectChannel(String target) {
		// The name must be in tabIds; only an actual change updates the header and tells the
		// server, whose entry list arrives later.
		int id = ((Integer)tabIds.get(target)).intValue();
		untouched = false;
		if (channelId != id) {
			tabChoice.select(target); channelId = id;
			updateHeader(); sendStatus();
		}
	}


	private void sendStatus() {
		// The account id is sent only while the header slot is shown; otherwise a fixed
		// placeholder is sent.
		send(StringTable.get(1568)+separator+channelId+separator+(
			headerShown && accountId.length() > 0 ? accountId : StringTable.get(1064)));
	}

	private void refreshTab(int id) {
		// Rebuilds the view for sub tab id from entries; headers whose key is in the saved marked
		// labels for this tab are drawn as tagMatch.
		chatView.reset();
		subTab = id;
		Hashtable filter = currentTabTable();
		for (int i = 0; i < entries.size(); i++) {
			Object type = null;
			Object[] entry = (Object[])entries.elementAt(i);
			if (entry[6] == tagHeader && filter != null) {
				if (filter.get(entry[0]) != null) type = tagMatch;
			}
			writeEntry(entry, type);
		}
	}


	public final void actionPerformed(java.awt.event.ActionEvent e) {
		untouched = false;
		String cmd = e.getActionCommand();
		Object src = e.getSource();
		// This command comes from the sub-tab buttons; the source is matched against labelButtons
		// to find its index.
		if (cmd.equals(StringTable.get(160))) {
			int i = 0;
			while (i < paneLimit && src != labelButtons[i]) i++;
			// multiline is set around the bulk rebuild and cleared before the single repaint.
			chatView.multiline = true;
			if (i < paneLimit) {
				// The old sub tab's scroll and marks are saved before switching, and the new sub
				// tab's scroll is restored after its rows are written.
				saveTabState(activeTab, subTab, -1);
				refreshTab(i);
				restoreScroll(activeTab, i);
				updateHeader();
			}
			chatView.multiline = false;
			chatView.repaint();
		} else {
			// Other commands carry an action code in the first char: l copies the selected row
			// into the input field, L replays the rest as an action event, and r, R, m and M send
			// the rest to the server.
			char c = cmd.charAt(0);
			cmd = cmd.substring(1);
			if (c=='l') inputField.setText(chatView.getItem(chatView.getSelectedIndex()));
			if (c=='L') action(new java.awt.Event(src, 0, cmd), cmd);
			if (c=='r' || c=='R' || c=='m' || c=='M') {
				int startIndex = cmd.indexOf(StringTable.get(3796));
				// Text from one char before a marker string onward is cut off before sending.
				if (startIndex != -1) cmd = cmd.substring(0, startIndex-1);
				if (cmd.length() == 0) return;
				send(StringTable.get(1270)+separator+cmd);
			}
		}
	}

	// Main thread: connection loop and message dispatch
	public final void run() {
		// Never returns; a failed pass logs the exception, calls destroy and loops again, so
		// reconnection depends on retryRequested being set.
		while (true) {
			try {
				if (!connected) {
					// Connects only when a retry is requested and its time has come; each attempt
					// pushes the next allowed one 30 s later.
					if (retryAt < System.currentTimeMillis() && retryRequested) {
						retryRequested = false;
						connectLoop();
						retryAt = System.currentTimeMillis() + 30000;
					}
				}
				while (connected) {
					try {
						// Frames are not read until buildLayout has finished, because the handlers
						// use the UI fields.
						while (!uiReady) {
							logLine(StringTable.get(3798));
							Thread.sleep(300);
						}
						// A 60 ms pause before each frame limits how fast messages are processed.
						Thread.sleep(60);
					} catch (InterruptedException e) { ; }
					byte[] packet = readFrame(socketIn);
					String msg = decoder.decode(packet);
					// Separators come back as tokens only for the dialog-open message, whose
					// handler rebuilds a title that may itself contain separators.
					java.util.StringTokenizer tok = new java.util.StringTokenizer(
						msg, separator, msg.startsWith(StringTable.get(1568)+separator));
					handleMessage(tok);
				}
				if (busy) clearBusy();
				Thread.sleep(60);
			} catch (Exception e) {
				logLine(StringTable.get(3811)+e);
				destroy();
			}
		}
	}


	public final synchronized boolean send(String msg) {
		// Logs and flushes pending panel messages before writing, through sendRaw.
		return sendRaw(msg, false);
	}

	public final synchronized boolean sendRaw(String msg, boolean sneaky) {
		boolean shut = true;
		// Returns false without writing when not connected or after a write failure, so callers
		// such as destroy can send unconditionally.
		if (connected && !socketBroken) {
			try {
				if (!sneaky) {
					logLine(getLabel(27));
					ScrollTextPanel.flushMessages(this);
				}
				// The first frame on a socket starts with one extra zero byte, then the encoded
				// length, then the body.
				int shift = (firstWrite ? 1 : 0);
				byte[] body = encoder.encode(msg);
				byte[] lengthBytes = encodeLength(body.length);
				byte[] packet = new byte[shift + lengthBytes.length + body.length];
				System.arraycopy(lengthBytes, 0, packet, shift,
					lengthBytes.length);
				System.arraycopy(body, 0, packet, shift+lengthBytes.length,
					body.length);
				socketOut.write(packet);
				firstWrite = false; shut = false;
			} catch (java.io.IOException e) {
				// Marking the socket broken first makes the send inside destroy return at once
				// instead of retrying the write.
				socketBroken = true;
				logLine(StringTable.get(1003)+e);
				destroy();
			}
		}
		return !shut;
	}

	private String readWindowName(java.util.StringTokenizer tokens) {
		// The end marker as a window name stands for the only open window when exactly one exists;
		// otherwise the marker stays and matches no window.
		String name = tokens.nextToken();
		if (name.equals(StringTable.get(121))) {
			if (chatWindows.size() == 1) name = chatWindows.keys().nextElement().toString();
		}
		return name;
	}

	private static void restoreFrame(Frame frame) {
		try {
			Class[] types = {int.class};
			// Calls a Frame method by name with Frame.NORMAL through reflection; runtimes without
			// that method throw, and the failure is ignored.
			Frame.class.getMethod(StringTable.get(4204), types).invoke(frame,new Integer(Frame.NORMAL));
		} catch (Exception x) { ; }
	}

	public final void handleMessage(java.util.StringTokenizer tok) {
		// Any exception in a handler is logged, and leftover tokens are logged at the end, so a
		// malformed message does not stop the read loop.
		try {
			String cmd = tok.nextToken();
			logLine(StringTable.get(3841)+cmd);
			// Chat line: a window in list or room mode shows only its own lines, or in room mode
			// lines containing the window prefix. Lines from others that contain the prefix are
			// also highlighted in keyword windows and added to the window's recent list.
			if (cmd.equals(StringTable.get(1389))) {
				String source = tok.nextToken(), menuName = readWindowName(tok),
					text = tok.nextToken();

				if (source.equals(StringTable.get(121))) source = myName;
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null && (!(win.listMode || win.roomMode) || source.equals(myName)
						|| win.roomMode && text.toLowerCase().indexOf(win.prefix) != -1)) {
					boolean notSpecial = !specialNames.contains(source);
					// Lines from others that are not special names count toward the sender's value
					// in the window.
					if (!source.equals(myName) && notSpecial) win.queueValue(source, 1);

					String tagName;
					boolean sep;
					tagName = formatTag(
						source, false, StringTable.get(3851), StringTable.get(222));
					sep = !win.chatEnabled || notSpecial;

					win.displayMessage(tagName+StringTable.get(662)+text, false, sep, !notSpecial);

					if (text.toLowerCase().indexOf(win.prefix) >= 0 && !source.equals(myName)) {
						tagName = formatTag(source, false, StringTable.get(873), StringTable.get(222));
						PrivateChatFrame.highlightAll(tagName + StringTable.get(1076), win.prefix, text);
						if (notSpecial) win.pushRecent(StringTable.get(1276)+source+StringTable.get(1076));
					}
				}
			}
			else if (cmd.equals(StringTable.get(3854))) {
				// Same rules as the branch above, except that sources starting with one marker are
				// always shown, and those with either marker are printed raw instead of being
				// wrapped by formatTag.
				String source = tok.nextToken(), menuName = readWindowName(tok),
					text = tok.nextToken();

				if (source.equals(StringTable.get(121))) source = myName;
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null && (!(win.listMode || win.roomMode) || source.startsWith(StringTable.get(1276)) || source.equals(myName)
						|| win.roomMode && text.toLowerCase().indexOf(win.prefix) != -1)) {
					boolean notSpecial = !specialNames.contains(source), sep;
					sep = !win.chatEnabled || notSpecial;

					if (source.startsWith(StringTable.get(1276)) || source.startsWith(StringTable.get(1272)))
						win.displayMessage(source+StringTable.get(226)+text, false, sep, !notSpecial);
					else win.displayMessage(StringTable.get(3856)+
						formatTag(source, false, StringTable.get(3851), StringTable.get(222))+StringTable.get(867)+text,
						false, sep, !notSpecial);

					// Sources starting with '>' never trigger keyword highlighting.
					if (source.charAt(0)!='>' && text.toLowerCase().indexOf(win.prefix) >= 0 && !source.equals(myName)) {
						PrivateChatFrame.highlightAll(source, win.prefix, text);
						if (notSpecial) win.pushRecent(StringTable.get(1276)+source+StringTable.get(1076));
					}
				}
			}
			else if (cmd.equals(StringTable.get(1270))) {
				// Private message: source, targets, window name, text and an optional extra token;
				// the end marker as source or target means this user.
				String source = tok.nextToken(), targets = tok.nextToken(),
					menuName;
				menuName = readWindowName(tok);
				String text = tok.nextToken();

				String addition = "";
				if (tok.hasMoreTokens()) {
					String token = tok.nextToken();
					if (!token.equals(StringTable.get(3859))) token = formatTag(token, false, StringTable.get(3861), StringTable.get(3864));
					addition = StringTable.get(154)+token;
				}
				boolean hasAdded = !addition.equals(StringTable.get(3869));

				if (source.equals(StringTable.get(121))) source = myName;
				if (targets.equals(StringTable.get(121))) targets = myName;

				String srcRef = ChatPanel.extractTagValue(text, chatTarget);

				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null && srcRef != null)
					win.pushRecent(StringTable.get(3874)+srcRef+StringTable.get(1076));
				// A delimiter in targets means several recipients, which changes the display
				// format below.
				boolean indirect = targets.indexOf(StringTable.get(168)) != -1;
				targets = StringTable.get(870)+targets+StringTable.get(168);

				// Every private message is logged before display so new keyword windows can replay
				// it.
				recordLine(source, targets, text);
				boolean cont = false;

				// check messages in each keyword window
				Vector v = PrivateChatFrame.getWindowList();
				int j = v.size()-1;
				while (j >= 0) {
					// Each keyword window may claim the message; if any does, it is not shown in
					// the main window.
					cont |= ((PrivateChatFrame)v.elementAt(j)).highlight(source, targets, text);
					j--;
				}
				if(!cont) {
					java.util.StringTokenizer tk = new java.util.StringTokenizer(targets, StringTable.get(168));
					String target = "", target2;
					while (tk.hasMoreTokens()) {
						target2 = tk.nextToken().trim();
						if (target2.equalsIgnoreCase(myName))
							target = target + getLabel(7) + StringTable.get(870);
						else target = target+formatTag(target2, false, StringTable.get(3851), StringTable.get(222))+StringTable.get(870);
					}
					// Every name was followed by a delimiter; the last one is cut off by dropping
					// two chars.
					target = target.substring(0, target.length()-2).trim();

					if (win != null) {
						String tagName;
						boolean keep, sep;
						keep = specialNames.contains(source);
						sep = !win.chatEnabled || !keep;

						// Messages from others that are not special names update the sender's
						// recent entry, revision and value.
						if (!source.equals(myName) && !keep) {
							win.pushRecent(StringTable.get(1072)+source+StringTable.get(1076));
							win.panels[0].bumpRevision(source);
							win.queueValue(source, 0);
						}

						// The tag font depends on whether the extra token was present.
						tagName = formatTag(source, true, hasAdded ? StringTable.get(3851) : StringTable.get(873), StringTable.get(222));

						if (!keep) win.playAlert(1);
						if (!source.equals(myName) && !indirect)
							win.displayMessage(tagName+getLabel(10)+addition+StringTable.get(349)+text,
								true, sep, keep);
						else win.displayMessage((source.equals(myName) ? source : tagName)+getLabel(8)+target+addition+StringTable.get(349)+text,
							true, sep, keep);
					}
				}
			}
			else if (cmd.equals(StringTable.get(3878))) {
				// Special names refresh
				specialNames = new Vector();
				while (tok.hasMoreTokens()) specialNames.addElement(tok.nextToken());
			}
			else if (cmd.equals(StringTable.get(3880))) {
				// Pass the rest of the message to a registered command handler
				String inner = tok.nextToken();
				// A registered handler consumes the rest of the tokens, and tok is nulled so they
				// are not logged as leftovers; the pending popup is cancelled either way.
				CommandHandler handler = (CommandHandler)commandHandlers.get(inner);
				if (handler != null) {
					handler.onParse(tok);
					tok = null;
				}
				popupDeadline = -1;
			}
			else if (cmd.equals(StringTable.get(3859))) {
				// Load and register a command handler class
				String name = tok.nextToken(), type = tok.nextToken(),
					menuName = readWindowName(tok);
				// Loading a handler needs an existing window; the popup deadline is set 1.5 s
				// ahead and stays armed until a handler message clears it.
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);

				if (win == null) { logLine(StringTable.get(3882)+menuName+StringTable.get(699)); return; }
				popupDeadline = System.currentTimeMillis() + 1500;
				// Class.forName loads without initializing and throws when the class is missing,
				// which the outer catch logs; only CommandHandler subclasses are created and
				// started.
				Class clazz = Class.forName(type, false, GroupChat.class.getClassLoader());
				if (clazz != null && CommandHandler.class.isAssignableFrom(clazz)) {
					try {
						CommandHandler createdHandler = (CommandHandler)clazz.newInstance();
						commandHandlers.put(name, createdHandler);
						createdHandler.onCommand(this, win, name);
						win.log.applyImage(loadImage(win.pendingImage),-1);
					} catch (Exception x) {
						logLine(StringTable.get(3908)+x);
					}
				} else logLine(StringTable.get(3940)+type+StringTable.get(699));
			}
			else if (cmd.equals(StringTable.get(1054))) {
				// Open a window
				String menuName = readWindowName(tok), prevName = myName;
				// The second field is this user's name; a new name on a new window clears the
				// recent commands, the message log and the host field.
				myName = tok.nextToken();
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null) {
					win.show(); restoreFrame(win);
					win.requestFocus();
				} else {
					if (!myName.equals(prevName)) {
						recentCommands = new Vector();
						messageLog = new Vector();
						hostField.setText("");
					}
					// Fields are read in a fixed order, so the server must send every one; size is
					// clamped to at least 300 by 200 and position and spacing to at least 0.
					int spacing = Integer.parseInt(tok.nextToken()), w = Integer.parseInt(tok.nextToken()),
						h = Integer.parseInt(tok.nextToken()), x = Integer.parseInt(tok.nextToken()),
						y = Integer.parseInt(tok.nextToken());

					if (spacing < 0) spacing = 0; if (x < 0) x = 0; if (y < 0) y = 0;
					if (w < 300) w = 300; if (h < 200) h = 200;
					String image = tok.nextToken();
					int colorCode = Integer.parseInt(tok.nextToken());
					// A start flag equal to a given table string adds a side panel, whose image,
					// link and size follow as four more fields.
					boolean start = tok.nextToken().equals(StringTable.get(3854));
					// A window hidden by an earlier lock is reused and unlocked instead of
					// building a new one; either way it is reconfigured below.
					win = (ChatWindow)hiddenWindows.remove(menuName);
					if (win != null) {
						win.show(); restoreFrame(win);
						win.unlockInput(); win.requestFocus();
					} else {
						win = new ChatWindow(menuName, this, spacing, w, h, x, y, colorCode, image, start);
						placeWindows(win,false);
					}

					if (start) {
						String img = tok.nextToken();
						win.sidePanel.applyImage(loadImage(img), 4);
						String url = tok.nextToken();
						if (url.equals(StringTable.get(3964))) url = null;
						win.sidePanel.linkUrl = url;
						win.sidePanel.setPreferredDimensions(
							Integer.parseInt(tok.nextToken()),
							Integer.parseInt(tok.nextToken()));
					}

					boolean buttons = false, channelMode = true;
					// The colour field may first carry a marker: one enables buttons and another
					// turns off channel mode, and the real colour then follows in the next field.
					String back = tok.nextToken();
					if (back.equals(StringTable.get(3969))) {
						buttons = true; back = tok.nextToken();
					} else if (back.equals(StringTable.get(121))) {
						channelMode = false; back = tok.nextToken();
					}

					win.setActive(buttons, channelMode);
					win.log.defaultTextColor = ChatPanel.parseColorCode(back);
					win.log.defaultBackground = ChatPanel.parseColorCode(tok.nextToken());
					win.configure(tok.nextToken(), StringTable.get(1068), tok.nextToken());
					win.log.defaultFontSize = Integer.parseInt(tok.nextToken());
					win.log.regularFont = ChatPanel.getFontCached(0,0,
						Integer.parseInt(tok.nextToken()));
					win.panels[0].rowHeight = Integer.parseInt(tok.nextToken());
					win.panels[0].defaultColor = ChatPanel.parseColorCode(tok.nextToken());
					win.panels[0].scrollbar.setBackground(win.panels[0].defaultColor);
					win.log.scrollbar.setBackground(win.log.defaultBackground);
					win.log.scrollbar.repaint();
					win.channelChoice.setForeground(win.log.defaultTextColor);
					win.channelChoice.setBackground(win.panels[0].defaultColor);
					fillWindowChoice(win);
					// chat is enabled when the field starts with f, and the choice is shown unless
					// a last flag starting with f is present.
					win.chatEnabled = tok.nextToken().toLowerCase().charAt(0) == 'f';
					String initialCmd = StringTable.get(121);
					if (tok.hasMoreTokens()) initialCmd = tok.nextToken();
					if (!tok.hasMoreTokens() || tok.nextToken().toLowerCase().charAt(0) != 'f')
						win.showChoice();

					if (start) { win.sidePanel.defaultBackground = win.log.defaultBackground; win.sidePanel.repaint(); }
					chatWindows.put(menuName, win);

					// Initial commands fill the recent list only when it is still empty, so a
					// reconnect does not duplicate them.
					if (!initialCmd.equals(StringTable.get(121)) && recentCommands.size() == 0) {
						java.util.StringTokenizer cmdTokens = new java.util.StringTokenizer(initialCmd, StringTable.get(168));
						while (cmdTokens.hasMoreTokens()) addToRecent(cmdTokens.nextToken());
					}

				}
				// Opening or showing a window makes it the target of sendTo and sendToCurrent.
				activeWindow = menuName;
			}
			else if (cmd.equals(StringTable.get(1062))) {
				// Restyle message: reads the same colour and font fields as the open message,
				// without the side panel fields, then refreshes every keyword window.
				String menuName = readWindowName(tok);
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null) {
					win.log.defaultTextColor = ChatPanel.parseColorCode(tok.nextToken());
					win.log.defaultBackground = ChatPanel.parseColorCode(tok.nextToken());
					win.configure(tok.nextToken(), StringTable.get(1068), tok.nextToken());
					win.log.defaultFontSize = Integer.parseInt(tok.nextToken());
					win.log.regularFont = ChatPanel.getFontCached(0,0,
						Integer.parseInt(tok.nextToken()));
					win.panels[0].rowHeight = Integer.parseInt(tok.nextToken());
					win.panels[0].defaultColor = ChatPanel.parseColorCode(tok.nextToken());
					win.panels[0].scrollbar.setBackground(win.panels[0].defaultColor);
					win.panels[0].repaint();
					win.panels[0].scrollbar.repaint();
					win.log.scrollbar.setBackground(win.log.defaultBackground);
					win.log.repaint();
					win.log.scrollbar.repaint();
					win.channelChoice.setForeground(win.log.defaultTextColor);
					win.channelChoice.setBackground(win.panels[0].defaultColor);
					if (win.sidePanel != null) {
						win.sidePanel.defaultBackground = win.log.defaultBackground;
						win.sidePanel.repaintPending = true;
						win.sidePanel.repaint();
					}
					if (tok.hasMoreTokens()) win.chatEnabled = tok.nextToken().toLowerCase().charAt(0) == 'f';
				}
				PrivateChatFrame.refreshAll();
			}
			else if (cmd.equals(StringTable.get(3971))) {
				// Lock a window and hide it if it accepts the lock
				String menuName = readWindowName(tok);
				// Locking moves the window to hiddenWindows only when lockInput accepts, so the
				// open message can later reuse it.
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if(win!=null && win.lockInput(tok.nextToken()))
					hiddenWindows.put(menuName, chatWindows.remove(menuName));
			}
			else if (cmd.equals(StringTable.get(873)) || cmd.equals(StringTable.get(3973)) ||
				cmd.equals(StringTable.get(1557)) || cmd.equals(StringTable.get(222)) ||
				cmd.equals(StringTable.get(3975)) || cmd.equals(StringTable.get(3788))) {
				// Item-level commands act on panel 0; the prefixed form below passes the real
				// command in the next field and acts on panel 1.
				handleWindowCommand(cmd, tok, 0);
			}
			else if (cmd.equals(StringTable.get(1064))) {
				if (tok.hasMoreTokens()) handleWindowCommand(tok.nextToken(), tok, 1);
			}
			else if (cmd.equals(StringTable.get(3977))) {
				// Rename channel
				try {
					// Rename: a window already holding the new name is locked and dropped from the
					// table; the old window is cleared, retitled and stored under the new name,
					// and the recent list swaps names.
					String oldName = readWindowName(tok), newName = tok.nextToken();
					if (!oldName.equals(newName)) {
						ChatWindow win = (ChatWindow)chatWindows.get(newName);
						if (win != null) { win.lockInput(getLabel(18)); chatWindows.remove(newName); }
						win = (ChatWindow)chatWindows.get(oldName);
						if (win != null) {
							win.log.resetView(); chatWindows.remove(oldName);
							win.setTitle(getLabel(5) + newName);
							chatWindows.put(newName, win);
							win.channelName = newName; win.updateTitle();
							win.roomMode = win.listMode = false;
							rememberCommand(oldName, false); addToRecent(newName);
						}
					}
				} catch (Exception x) { ; }
			}
			else if (cmd.equals(StringTable.get(3979))) {
				// Reply with the current port
				send(StringTable.get(3975)+separator+port);
			}
			else if (cmd.equals(StringTable.get(3981))) {
				// Open the given links, then shut down
				Vector urls = new Vector();
				while (tok.hasMoreTokens()) urls.addElement(tok.nextToken());
				// Each valid link opens in a target named by its index, so links do not replace
				// one another; the client then shuts down.
				for (int i = 0; i < urls.size(); i++) {
					URL url = null;
					try { url = new URL((String)urls.elementAt(i)); } catch (Exception h) { ; }
					if (url != null) appletContext.showDocument(url, ""+i);
				}
				destroy();
			}
			else if (cmd.equals(StringTable.get(3983))) {
				// Play a sound
				String url = tok.nextToken();
				// Sounds play relative to the code base; failures are only logged.
				try { play(codeBaseUrl, url); } catch (Exception e) { logLine(StringTable.get(316)+url+StringTable.get(349)+e); }
			}
			else if (cmd.equals(StringTable.get(522)) || cmd.equals(StringTable.get(3985))) {
				destroy();
			}
			else if (cmd.equals(StringTable.get(3796))) {
				// Receive the cipher key and the last target
				cipherKey = tok.nextToken();
				// The key message also carries the last target, which fills the input field unless
				// hideNick was requested; targetSet then allows action to send join requests.
				lastTarget = tok.nextToken();
				if (hideNick) lastTarget = "";
				else inputField.setText(lastTarget);
				targetSet = true;
				sendButton.setLabel(getLabel(1));
			}
			else if (cmd.equals(StringTable.get(204))) {
				// Load the entries of the current channel
				clearBusy();
				// The first entry list after a manual send skips the save, since action already
				// saved; later lists save the outgoing tab first.
				if (stateSaved) stateSaved = false;
				else saveTabState(activeTab, subTab, -1);
				// The sub tab of the outgoing channel is remembered and the incoming channel's
				// last sub tab restored, defaulting to 0.
				tabLevels.put(new Integer(activeTab), new Integer(subTab));
				activeTab = channelId;
				Integer k = (Integer)tabLevels.get(new Integer(channelId));
				subTab = k == null ? 0 : k.intValue();
				String cLabels = (String)tabSuffixes.get(new Integer(channelId));
				tabHolder.remove(tabButtons);
				// Sub-tab buttons are rebuilt from the channel's own labels, or the default labels
				// when none were listed.
				tabHolder.add(StringTable.get(24), tabButtons = buildTabButtons(cLabels == null ? null : new java.util.StringTokenizer(cLabels, StringTable.get(1276)), subTab));
				tabHolder.validate();

				chatView.multiline = true;
				// entries is rebuilt from scratch; parseTabLine reads one entry per call and
				// threads the numbering state through entry.
				if (chatView.getItemCount() > 0) chatView.reset();
				entries = new Vector();
				Object[] entry = null;
				while (tok.hasMoreTokens())
					entry = parseTabLine(tok, entry);
				computeTabFlags();
				// A null command changes nothing in the recent list but refreshes every window's
				// menu with the new entries.
				addToRecent(null);
				refreshTab(subTab);
				chatView.multiline = false;

				if (saveRequested) {
					saveRequested = false;
					saveTabState(activeTab, subTab, 0);
				}
				restoreScroll(activeTab, subTab);
				updateHeader();
			}
			else if (cmd.equals(StringTable.get(3987))) {
				if (tok.hasMoreElements())
					send(StringTable.get(224)+separator+tok.nextElement());
				else send(StringTable.get(224)+separator+StringTable.get(3989));
			}
			else if (cmd.equals(StringTable.get(3994))) {
				// Activate window buttons
				String menuName = readWindowName(tok);
				// Remaining fields form key, value pairs for the action buttons; no fields means a
				// null map.
				Hashtable buttonMap = null;
				if (tok.hasMoreTokens()) {
					buttonMap = new Hashtable();
					while (tok.hasMoreTokens()) buttonMap.put(tok.nextToken(), tok.nextToken());
				}
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null) { win.showActionButtons(buttonMap); win.show(); }
			}
			else if (cmd.equals(StringTable.get(3996))) {
				// Deactivate window buttons
				String menuName = readWindowName(tok);
				// Hides the action buttons of the named window if it exists.
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null) win.hideActionButtons();
			}
			else if (cmd.equals(StringTable.get(573))) {
				// Open a link
				showUrl(tok.nextToken(), tok.nextToken());
			}
			else if (cmd.equals(StringTable.get(1568))) {
				// Open a dialog
				String title = tok.nextToken();
				// Since separators are returned as tokens for this message, the title is rebuilt
				// by joining every remaining token, and a bare separator title becomes empty.
				if (title.equals(separator)) title = "";
				while (tok.hasMoreTokens())
					title = title + tok.nextToken();
				placeWindows(new ChatDialog(title, this),true);
			}
			else if (cmd.equals(StringTable.get(166))) {
				// Update a dialog
				ChatDialog.updateByTitle(tok.nextToken(), Integer.parseInt(tok.nextToken()), tok.nextToken());
			}
			else if (cmd.equals(StringTable.get(3998))) {
				// Remove a dialog
				ChatDialog.disposeByTitle(tok.nextToken());
			}
			else if (cmd.equals(StringTable.get(1566))) {
				// Set the panels' highlight colour from an image line
				String menuName = readWindowName(tok), message = tok.nextToken();
				// The colour comes from an image that may still be the placeholder; queueImage
				// schedules the real load and a repaint of the log.
				int marginLeft = Integer.parseInt(tok.nextToken());
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null)
					win.setPanelColor(win.log.applyImageColor(message, queueImage(message, win.log), marginLeft));
			}
			else if (cmd.equals(StringTable.get(4000))) {
				// Show allocation dialog box
				String title = tok.nextToken();
				// Five numbers set the totals and limits, then count name, value pairs fill the
				// dialog.
				int positiveTotal = Integer.parseInt(tok.nextToken()),
					negativeTotal = Integer.parseInt(tok.nextToken()),
					positiveMax = Integer.parseInt(tok.nextToken()),
					negativeMax = Integer.parseInt(tok.nextToken()),
					count = Integer.parseInt(tok.nextToken());
				AllocationDialog dialog = new AllocationDialog(count, positiveTotal, negativeTotal, positiveMax, negativeMax, title, this);
				for (int i = 0; i < count; i++) dialog.addEntry(tok.nextToken(), tok.nextToken());
			}
		} catch (Exception e) {
			logLine(StringTable.get(4002) + e + StringTable.get(282));
			e.printStackTrace();
		}
		// Logs any tokens the handler did not use.
		while (tok != null && tok.hasMoreTokens()) {
			logLine(tok.nextToken() + StringTable.get(4037));
		}
	}


	// Tab state preservation across message refreshes
	private void saveTabState(int tab, int sub, int scroll) {
		// Each tab uses two keys: tab*20 + sub*2 for scroll and the next odd key for marked
		// labels. Example: tab 3 sub 2 uses 64 and 65. Sub tabs stay below paneLimit, so keys of
		// different tabs never overlap; a negative scroll means read the current value.
		int key;
		if (scroll < 0) scroll = chatView.getScrollValue();
		key = tab * 20 + sub * 2;
		tabStates.put(new Integer(key), new Integer(scroll));
		tabStates.put(new Integer(key + 1),
			chatView.view.getMarkedLabels());
	}

	private Hashtable currentTabTable() {
		// Same key scheme as saveTabState, odd slot, for the active tab; null when nothing was
		// saved.
		int key = activeTab * 20 + subTab * 2 + 1;
		return (Hashtable)tabStates.get(new Integer(key));
	}

	private void restoreScroll(int tab, int sub) {
		Integer scroll = (Integer)tabStates.get(
			new Integer(tab * 20 + sub * 2));
		// A tab never saved scrolls to the top.
		int index = scroll == null ? 0 : scroll.intValue();
		chatView.setScrollValue(index);
	}


	/**
	 * ch picks the panel: 0 for the main item panel, 1 for the second one reached through the
	 * prefixed command.
	 */
	public final void handleWindowCommand(String cmd, java.util.StringTokenizer tok, int ch) {
		if (cmd.equals(StringTable.get(873))) {
			// Set button image
			String menuName = readWindowName(tok), item = tok.nextToken(),
				img = tok.nextToken();
			// Sets an item's image, with an optional number passed along to setItemImage.
			Integer j = null;
			if (tok.hasMoreTokens()) j = new Integer(Integer.parseInt(tok.nextToken()));
			ChatWindow win = (ChatWindow)chatWindows.get(menuName);
			if (win != null) win.setItemImage(item, loadImage(img), j, ch);
		}
		else if (cmd.equals(StringTable.get(3975))) {
			// Set button toggle
			String menuName = readWindowName(tok), item = tok.nextToken(),
				state = tok.nextToken();
			// The toggle is on only when the state equals a given table string.
			ChatWindow win = (ChatWindow)chatWindows.get(menuName);
			if (win != null) win.setItemChecked(item, state.equals(StringTable.get(4104)), ch);
		}
		else if (cmd.equals(StringTable.get(222))) {
			// Set pane text
			String text = tok.nextToken(), menuName = readWindowName(tok),
				nick = null;
			// Field order here is text first and window second. When a nick field is present, a
			// trailing end marker suppresses submitting the announcement line.
			boolean sub = true;
			if (tok.hasMoreTokens()) {
				nick = tok.nextToken();
				if (tok.hasMoreTokens()) sub = !tok.nextToken().equals(StringTable.get(121));
			}
			ChatWindow win = (ChatWindow)chatWindows.get(menuName);
			if (win != null) {
				win.setPanelText(text, ch);
				// On panel 0 the change is announced to keyword windows and, unless suppressed,
				// submitted as a line.
				if (ch == 0 && sub) {
					String line;
					menuName = formatTag(text, false, StringTable.get(873), StringTable.get(222));
					if (nick != null && !nick.equals(StringTable.get(121)))
						line = StringTable.get(4107)+menuName+getLabel(15)+nick+StringTable.get(1779);
					else line = StringTable.get(4107)+menuName+getLabel(14);
					PrivateChatFrame.notifyNickChange(text, line);
					if (sub) win.submitText(line);
				}
			}
		}
		else if (cmd.equals(StringTable.get(1557))) {
			// Add a line
			String menuName = readWindowName(tok);
			// Add-line fields are text, font, colour, then images up to the end marker, then
			// optional nick and flag.
			ChatWindow win = (ChatWindow)chatWindows.get(menuName);
			String text = tok.nextToken(), fontName = tok.nextToken();
			Color fore = ChatPanel.parseColorCode(tok.nextToken());
			if (win != null) {
				boolean b, i;
				// Only the first font char matters: b makes it bold, i italic, anything else
				// plain.
				b = fontName.charAt(0) == 'b'; i = fontName.charAt(0) == 'i';
				int k = win.panels[ch].addLine(text, fore,
					ChatPanel.getFontStyled(b,i,
						win.panels[0].rowHeight), tagPlain);
				String item = win.panels[ch].getItem(k);
				String img = tok.nextToken(), next;
				Integer j = null;
				// Each image may be followed by a number; a token that fails to parse is the next
				// image. Example: a, 3, b, end marker gives a with 3 and b with null.
				while (!img.equals(StringTable.get(121))) {
					next = tok.nextToken();
					try { j = null; j = new Integer(next); next = tok.nextToken(); } catch (Exception e) { ; }
					win.setItemImage(item, loadImage(img), j, ch);
					img = next;
				}
				String nick = null;
				boolean sub = true;
				if (tok.hasMoreTokens()) {
					nick = tok.nextToken();
					if (tok.hasMoreTokens())
						sub = !tok.nextToken().equals(StringTable.get(121));
				}
				String tag = formatTag(item, false, StringTable.get(3851), StringTable.get(222));
				if (ch == 0) {
					win.playAlert(0);
					String line;
					if (nick != null && !nick.equals(StringTable.get(121)))
						line = StringTable.get(4107)+tag+getLabel(12)+nick+getLabel(13);
					else line = StringTable.get(4107)+tag+getLabel(11);
					PrivateChatFrame.notifyNickChange(item, line);
					if (sub) win.submitText(line);
				}
			}
		}
		else if (cmd.equals(StringTable.get(3788))) {
			// Set buttons
			try {
				// Set-buttons replaces a panel's items while holding its lock, so other users of
				// that lock wait for the full set.
				String menuName = readWindowName(tok), name;
				Color fore;
				ChatWindow win = (ChatWindow)chatWindows.get(menuName);
				if (win != null && win.panels[ch] != null) {
					Object lockObject = win.panels[ch];
					synchronized (lockObject) {
						win.clearPanel(ch);
						boolean b, i;
						String fontName, img;
						int k = 0;
						Integer j = null;
						while (tok.hasMoreElements()) {
							menuName = tok.nextToken();
							fontName = tok.nextToken();
							fore = ChatPanel.parseColorCode(tok.nextToken());
							img = tok.nextToken();
							// On panel 1 the first item only relabels the action button, and its
							// image fields are skipped.
							if (ch == 1 && k == 0) {
								win.actionButton.setLabel(menuName);
								while (!img.equals(StringTable.get(121))) { img = tok.nextToken(); }
							} else {
								b = fontName.charAt(0) == 'b'; i = fontName.charAt(0) == 'i';
								menuName = win.panels[ch].getItem(
									win.panels[ch].addLine(menuName, fore,
										ChatPanel.getFontStyled(b,i,
											win.panels[ch].rowHeight), tagPlain));
								j = null;
								while (!img.equals(StringTable.get(121))) {
									name = tok.nextToken();
									try { j = null; j = new Integer(name); name = tok.nextToken(); } catch (Exception e) { ; }
									win.setItemImage(menuName, loadImage(img), j, ch);
									img = name;
								}
							}
							k++;
						}
						win.unlockInput();
					}
				} else logLine(StringTable.get(4112));
			} catch (Exception e) { logLine(StringTable.get(4140)+e); }
		}
		else if (cmd.equals(StringTable.get(3973))) {
			// Remove an item's image
			String menuName = readWindowName(tok), item = tok.nextToken(),
				img = tok.nextToken();
			// Removes one image from an item of the given panel.
			ChatWindow win = (ChatWindow)chatWindows.get(menuName);
			if (win != null)
				win.removeItemImage(item, loadImage(img), ch);
		}
	}

	private byte[] encodeLength(int length) throws java.io.IOException {
		// Stores length-1: 1 to 128 fits one byte. Larger values set the top bit, put the count of
		// extra bytes in bits 5-6 and the low five bits in the rest, followed by the higher bits.
		// Example: 1000 gives 999, bytes 0xA7 and 31.
		if (length > 100*1024) throw new java.io.IOException(StringTable.get(1039)+length);
		length--;
		byte[] result = null;
		int i, j;
		if (length >= 0) {
			if (length < 128) {
				result = new byte[1];
				result[0] = (byte)length;
			} else {
				j = 0;
				while (32 << (j+1)*8 <= length) j++;
				// The loop adds bytes while the value exceeds what j+1 bytes above the five low
				// bits can hold; the 100 KiB cap keeps it at two extra bytes at most.
				result = new byte[j+2];
				result[0] = (byte)((byte)(j+1) << 5 | 128 | (length & 31));
				for (i = 1; i < result.length; i++)
					result[i] = (byte)(length >>> (i-1)*8 + 5);
			}
		}
		return result;
	}

	private byte[] readFrame(java.io.InputStream in) throws java.io.IOException {
		// read length
		int size = 0, read = 0;
		// Mirrors encodeLength: a non-negative first byte n means n+1 bytes, otherwise bits 5-6
		// give the byte count and the low five bits start the size. Example: 0xA7 then 31 gives
		// 7+1 + (31 << 5) = 1000.
		byte prefix[];
		do {
			read = 0; prefix = new byte[5];
			prefix[0] = (byte)in.read();
			// A declared size above 100 KiB makes it read a fresh header instead of allocating.
			if (prefix[0] >= 0) {
				size = prefix[0] + 1;
			} else {
				size = (prefix[0] & 31) + 1;
				read = ((prefix[0] & 96) >>> 5) + 1;
				for (int i = 1; i < read; i++) {
					size += in.read() << ((i-1)*8 + 5);
				}
			}
		} while (size > 100*1024);
		// read data
		byte[] result = new byte[size];
		// Reads the body one byte at a time.
		for (int i = size; i > 0; i--) result[result.length-i] = (byte)in.read();
		return result;
	}

	/** Parse a single entry from the stream */
	public final Object[] parseTabLine(java.util.StringTokenizer tok, Object[] prev) {
		// Returns the numbering state for the next call: prev[0] is the last base head and prev[1]
		// the next fragment number. Each call appends one seven-slot entry to entries (head, text,
		// colour, font, icon pairs, sub-tab mask, tag).
		Integer count;
		Object[] array;
		int i;
		String fnt, msg = tok.nextToken();
		if (prev == null) prev = new Object[2];
		if (prev == null || !msg.startsWith(StringTable.get(4091))) {
			prev[0] = ScrollTextPanel.firstLine(msg);
			prev[1] = new Integer(2);
		} else {
			String prevFragName = (String)prev[0];
			Integer prevIndex = (Integer)prev[1];
			// A continuation that carries its own text after the prefix is joined to the base
			// name, and numbering resumes one past the number at the end of its head.
			if (msg.length() > StringTable.get(4091).length() && msg.charAt(StringTable.get(4091).length()) != '\n') {
				msg = prevFragName + StringTable.get(226) +
					msg.substring(StringTable.get(4091).length());
				String n = ScrollTextPanel.firstLine(msg);
				i = n.lastIndexOf(StringTable.get(226));
				try {
					prev[1] = new Integer(
						Integer.parseInt(n.substring(i + 1)) + 1);
				} catch (Exception e) {
					prev[1] = new Integer(2);
				}
			} else {
				// A continuation that is empty or starts a new line is numbered automatically.
				// Example: base Topic and next index 2 give Topic, delimiter, 2 plus the rest, and
				// the next index becomes 3.
				msg = prevFragName + StringTable.get(226) + prevIndex +
					msg.substring(StringTable.get(4091).length());
				prev[1] = new Integer(prevIndex.intValue() + 1);
			}
		}

		String typeStr = tok.nextToken().toLowerCase();
		Color col = ChatPanel.parseColorCode(tok.nextToken());
		// An unknown colour code falls back to the label colour.
		if (col == null) col = labelColor;
		boolean bold = false, italic = false;
		for (i = 0; i < typeStr.length(); i++) {
			if (typeStr.charAt(i) == 'b') bold = true;
			if (typeStr.charAt(i) == 'i') italic = true;
		}

		// Slot 6 starts plain; computeTabFlags later turns it into header or fragment tags.
		array = new Object[7];
		array[0] = ScrollTextPanel.firstLine(msg);
		array[1] = msg;
		array[2] = col;
		array[3] = ChatPanel.getFontStyled(bold, italic, chatView.rowHeight);
		array[4] = null;
		array[5] = null;
		array[6] = tagPlain;

		fnt = tok.nextToken();
		count = null;
		Vector ext = null;
		// Image fields end with the end marker; a special name sets the sub-tab mask in slot 5
		// from its number, and other names with their numbers fill the icon list.
		while (!fnt.equals(StringTable.get(121))) {
			typeStr = tok.nextToken();
			try { count = null; count = new Integer(typeStr); typeStr = tok.nextToken(); } catch (Exception e) { ; }
			if (fnt.equals(StringTable.get(4093)))
				array[5] = count;
			else {
				if(ext==null) array[4] = (ext=new Vector());
				ext.addElement(fnt);
				ext.addElement(count);
			}
			fnt = typeStr;
		}
		entries.addElement(array);

		return prev;
	}

	private void writeEntry(Object[] array, Object type) {
		// With no mask only sub tab 0 shows the entry. Example: mask 5, binary 101, shows it on
		// sub tabs 0 and 2.
		Integer filters = 1;
		if (array[5] != null) filters = (Integer)array[5];
		if ((filters.intValue() & (1 << subTab)) > 0) {
			chatView.addLine((String)array[1], (Color)array[2], (Font)array[3],
				type == null ? array[6] : type);
			// Icons attach to the row just added, which is the last row in the view.
			Vector ext = (Vector)array[4];
			if (ext != null) {
				for (int i = 0; i < ext.size(); i += 2)
					chatView.setItemIcon(
						chatView.getItemCount() - 1,
						loadImage((String)ext.elementAt(i)),
						(Integer)ext.elementAt(i + 1));
			}
		}
	}

	/** Mark entry types and fragment counts. */
	private void computeTabFlags() {
		// Two passes: forward, an entry whose head is the current plain head plus a delimiter and
		// a number becomes a fragment and marks that plain entry as header; backward, fragment
		// counts are summed and each header is split.
		Object[] array, cur = { null };
		int i, j;
		String head;

		for (i = 0; i < entries.size(); i++) {
			array = (Object[])entries.elementAt(i);
			head = (String)array[0];
			j = head.lastIndexOf(StringTable.get(226));
			boolean plain = true;
			if (j >= 0) {
				// Only a numeric suffix counts; a head with a non-numeric suffix stays plain.
				try { Integer.parseInt(head.substring(j+1));
					plain = !head.substring(0,j).equals(cur[0]); }
				catch (NumberFormatException e) { ; }
			}

			Object flag;
			if (plain) {
				flag = tagPlain; cur = array;
			} else {
				// The first cur is a dummy array, so a fragment before any plain entry only marks
				// that dummy.
				flag = tagSticky; cur[6] = tagHeader;
			}

			array[6] = flag;
		}

		Object flag;
		int count = 0;
		// Going backward means fragments after a header are counted before the header is reached,
		// and inserting after index i never shifts entries not yet visited.
		for (i = entries.size()-1; i >= 0; i--) {
			array = (Object[])entries.elementAt(i);
			flag = array[6];
			if (flag == tagSticky) {
				count += parseCount(array);
				continue;
			}
			if (flag != tagPlain) splitEntry(array, count + parseCount(array), i+1);
			count = 0;
		}
	}

	private int parseCount(Object[] array) {
		// Reads the number after the first delimiter in the full text; missing or non-numeric
		// gives 0.
		String n = (String)array[1]; int j = n.indexOf(StringTable.get(282));
		if (j >= 0) {
			try { return Integer.parseInt(n.substring(j+1)); }
			catch (NumberFormatException e) { return 0; }
		}
		return 0;
	}

	/**
	 * Inserts an unchanged copy, tagged as fragment, right after the header; the header's text is
	 * cut at the delimiter and given the total count, and its icons are dropped.
	 */
	private void splitEntry(Object[] arr, int k, int index) {
		Object[] sticky = new Object[arr.length];
		int i;
		for (i = 0; i < sticky.length; i++) sticky[i] = arr[i];
		sticky[6] = tagSticky;
		String msg = (String)arr[1]; i = msg.indexOf(StringTable.get(282));
		if (i >= 0) msg = msg.substring(0, i);
		arr[1] = msg + StringTable.get(282) + k;
		arr[4] = null;
		entries.insertElementAt(sticky, index);
	}

	public final void addToRecent(String cmd) {
		rememberCommand(cmd, true);
	}

	public final void rememberCommand(String cmd, boolean update) {
		int i;
		if (cmd != null) {
			// A repeated name moves to the end instead of appearing twice.
			i = recentCommands.size()-1;
			while (i >= 0) {
				if (recentCommands.elementAt(i).toString().equals(cmd))
					recentCommands.removeElementAt(i);
				i--;
			}
			// The oldest name is dropped only while more than 30 remain, so the list holds at most
			// 31.
			if (recentCommands.size() > 30) recentCommands.removeElementAt(0);
			recentCommands.addElement(cmd);
		}
		if (update) {
			Enumeration enumeration = chatWindows.keys();
			while (enumeration.hasMoreElements())
				fillWindowChoice((ChatWindow)chatWindows.get(enumeration.nextElement()));
		}
	}

	/**
	 * Menu order: recent names newest first, a divider item, then the head of every plain and
	 * fragment entry; with more than one channel, another divider and all channel names follow.
	 */
	public final void fillWindowChoice(ChatWindow con) {
		java.awt.Choice menu = new NarrowChoice();
		int size = recentCommands.size();
		if (size > 0) {
			for (int i = size-1; i >= 0; i--)
				menu.addItem((String)recentCommands.elementAt(i));
			menu.addItem(StringTable.get(1421));
		}
		size = entries.size();
		for (int i = 0; i < size; i++) {
			Object[] entry = (Object[])entries.elementAt(i);
			if (entry[6] == tagPlain || entry[6] == tagSticky)
				menu.addItem((String)entry[0]);
		}
		// Records where the channel part of the menu begins.
		tabCount = menu.getItemCount();
		int i = (tabChoice == null ? 0 : tabChoice.getItemCount());
		if (i > 1) {
			menu.addItem(StringTable.get(1440));
			for (int j = 0; j < i; j++) menu.addItem(tabChoice.getItem(j));
		}
		con.setChoice(menu);
	}


	public final void showUrl(String url, String target) {
		java.net.URL link;
		if (appletContext != null) {
			String url2 = url.trim();
			// A fixed prefix is added when the link lacks it; an invalid link is dropped without a
			// message.
			if (!url2.startsWith(StringTable.get(937))) url2 = StringTable.get(937)+url2;
			try { link = new java.net.URL(url2); } catch (Exception h) { link = null; }
			if (link != null) appletContext.showDocument(link, target);
		}
	}


	public final void sendToCurrent(String msg) {
		String s = getActiveName();
		if (s != null) {
			ChatWindow win = (ChatWindow)chatWindows.get(s);
			if (win != null) win.insertAtCaret(msg);
		}
	}

	public final ChatWindow currentChannel() {
		String s = getActiveName();
		ChatWindow win = null;
		if (s!=null) win = (ChatWindow)chatWindows.get(s);
		return win;
	}
	
	/**
	 * Falls back to an arbitrary open window when the recorded one is gone, because Hashtable key
	 * order is unspecified; null when no window is open.
	 */
	private String getActiveName() {
		String s = null;
		if (chatWindows.size() > 0) {
			if (chatWindows.get(activeWindow) == null) {
				activeWindow = (String)chatWindows.keys().nextElement();
			}
			s = activeWindow;
		}
		return s;
	}


	/** Show or hide the Tab Header */
	public final void updateHeader() {
		if( hiddenTabs!=null )
			{
			// The header is shown when the hidden-tab list names this channel alone, or this
			// channel and sub tab as id,sub.
			String shortName = StringTable.get(379)+channelId+StringTable.get(379),
				longName = StringTable.get(379)+channelId+','+subTab+StringTable.get(379);
			if( hiddenTabs.indexOf(shortName)>=0 || hiddenTabs.indexOf(longName)>=0 )
				{
				if( !headerShown )
					{
					// Slot 1 of each column is swapped, matching the layout built in
					// buildControls.
					leftColumn.remove(1);
					rightColumn.remove(1);
					leftColumn.add( headerButton, 1 );
					rightColumn.add( hostPanel, 1 );

					headerShown = true;
					}
				}
			else if( headerShown )
				{
				leftColumn.remove(1);
				rightColumn.remove(1);
				leftColumn.add( new LabelButton(), 1 ); // spacer
				rightColumn.add( new LabelButton(), 1 ); // spacer

				headerShown = false;
				}
			validate();
			headerButton.repaint();
			}
	}



	public final void sendTo(String target, String msg) {
		// A null target sends to the active window; a named target becomes the active one.
		if (target == null) target = getActiveName();
		else activeWindow = target;
		send(StringTable.get(1389) + separator + target + separator + msg);
	}

	public final void sendNames(String window, String[] names, int[] states) {
		String s = StringTable.get(909)+separator+window;
		// Only names with a non-zero state are sent; the states array decides how many are
		// examined.
		for (int i = 0; i < states.length; i++) {
			if (states[i] != 0) s += separator+names[i]+separator+states[i];
		}
		send(s);
	}


	public final void removeHandler(Object obj) {
		// Removing a handler runs its execute method once.
		CommandHandler handler = (CommandHandler)commandHandlers.remove(obj);
		if (handler != null) handler.execute();
	}


	public final void moveChannel(String channelName, int scroll,
			int buttons, int sc, int x, int y) {
		// A name present in cursorMap is consumed and nothing is sent.
		if (cursorMap.containsKey(channelName)) {
			cursorMap.remove(channelName);
		} else {
			ChatWindow win;
			if ((win = (ChatWindow)chatWindows.remove(channelName)) != null) {
				StringBuffer buf = new StringBuffer(100);
				buf.append(StringTable.get(222));
				buf.append(separator); buf.append(channelName);
				// Position fields are sent when x is at least -4 or buttons or scroll are set,
				// with values below -4 written as '-'. Example: x 10, y -10, buttons and scroll -1
				// send name, 10 and '-'.
				if (x >= -4 || buttons >= 0 || scroll >= 0) {
					buf.append(separator);
					if (x < -4) buf.append('-');
					else buf.append(x);
					buf.append(separator);
					if (y < -4) buf.append('-');
					else buf.append(y);
					if (buttons >= 0 || scroll >= 0) {
						buf.append(separator);
						if (buttons < 0) buf.append('-');
						else buf.append(buttons);
						buf.append(separator);
						if (sc < 0) buf.append('-');
						else buf.append(sc);
						if (scroll >= 0) {
							buf.append(separator);
							buf.append(scroll);
						}
					}
				}
				send(buf.toString());
				// The closed window's name moves to the top of the recent list.
				addToRecent(channelName);
			}
		}
	}


	protected final void disconnect() {
		connected = false;
		targetSet = false;
		try { socket.close(); } catch(Exception t) { ; }
		if( sendButton != null ) sendButton.setLabel(getLabel(66));
	}

	public final void start() {
		if (!stopped) {
			// Any previous update thread is asked to stop and the worker is replaced, so start can
			// run again after stop.
			if (updateThread != null) updateThread.stopRequested = true;
			updateThread = new UpdateThread(this);
			if (worker != null) worker.stop();
			(worker = new Thread(this)).start();
		}
	}

	public final void stop() {
		if (updateThread != null) updateThread.stopRequested = true;
		try {
			// Disconnects only when connected; errors during shutdown are swallowed so cleanup
			// continues.
			try { if (connected) destroy(); } catch (Exception e) { ; }
		} catch (Error e) { ; }
		connected = false;
		if (worker != null) {
			worker.stop();
			worker = null;
		}
		// Removes this instance's three entries from activeApplets.
		for (int i = 0; i < activeApplets.size(); i++) {
			if (activeApplets.elementAt(i) == appletToken) {
				activeApplets.removeElementAt(i);
				activeApplets.removeElementAt(i);
				activeApplets.removeElementAt(i);
				break;
			}
		}
	}

	public final void destroy() {
		// Tells the server before closing; windows that accept the lock move to hiddenWindows for
		// reuse after reconnect.
		send(StringTable.get(3977));
		String s = getLabel(16);
		Enumeration enumeration = chatWindows.keys();
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			if (((ChatWindow)chatWindows.get(key)).lockInput(s))
				hiddenWindows.put(key, chatWindows.remove(key));
		}
		disconnect();
	}

	public static final void main(String[] argv) {
		Frame frame = new Frame();
		frame.setTitle(StringTable.get(4326));
		frame.setFont(new Font(StringTable.get(524), Font.PLAIN, 16));
		// Standalone use needs host and port as the first two arguments; init runs before start,
		// as for an applet.
		java.applet.Applet applet = new GroupChat(argv[0], Integer.parseInt(argv[1]));
		frame.add(StringTable.get(50), applet);
		frame.resize(568,308);
		((GroupChat)applet).init(); applet.start();
		frame.show();
	}

	public final void finalize() {
		// Notifies the server if this object is collected while still connected.
		send(StringTable.get(3977));
	}

	public final void mouseClicked(java.awt.event.MouseEvent e) {
		// A click on the link button asks the server for a fixed request.
		if (e.getSource() == linkButton)
			send(StringTable.get(3788)+separator+StringTable.get(3790));
	}

	public final void mouseEntered(java.awt.event.MouseEvent event) { ; }
	public final void mouseExited(java.awt.event.MouseEvent event) { ; }
	public final void mousePressed(java.awt.event.MouseEvent event) { ; }
	public final void mouseReleased(java.awt.event.MouseEvent event) { ; }

	public final String getLabel(int labelId) {
		// A few ids return the same string in both styles; style 1 returns its own strings for the
		// ids in its switch, and other ids fall through to the default table, whose default branch
		// covers unknown ids.
		if (labelId == 3) return StringTable.get(1570);
		else if (labelId == 5) return StringTable.get(1581);
		else if (labelId == 27) return StringTable.get(1592);
		else if (labelId == 49) return StringTable.get(1599);
		else if (labelId == 71) return StringTable.get(1613);
		else if (labelId == 72) return StringTable.get(1620);
		else if (labelStyle == 1) { switch (labelId) {
			case 0: return StringTable.get(1633);
			case 1: return StringTable.get(1641);
			case 2: return StringTable.get(1647);
			case 4: return StringTable.get(1662);
			case 6: return StringTable.get(1673);
			case 7: return StringTable.get(1712);
			case 8: return StringTable.get(1716);
			case 9: return StringTable.get(1712);
			case 10: return StringTable.get(1730);
			case 11: return StringTable.get(1740);
			case 12: return StringTable.get(1750);
			case 13: return StringTable.get(1779);
			case 14: return StringTable.get(1782);
			case 15: return StringTable.get(1792);
			case 16: return StringTable.get(1814);
			case 17: return StringTable.get(1867);
			case 18: return StringTable.get(1900);
			case 19: return StringTable.get(1948);
			case 20: return StringTable.get(1967);
			case 21: return StringTable.get(2010);
			case 23: return StringTable.get(2016);
			case 24: return StringTable.get(2026);
			case 25: return StringTable.get(2031);
			case 26: return StringTable.get(2042);
			case 48: return StringTable.get(2099);
			case 50: return StringTable.get(2115);
			case 51: return StringTable.get(2148);
			case 52: return StringTable.get(2172);
			case 53: return StringTable.get(2207);
			case 54: return StringTable.get(2218);
			case 55: return StringTable.get(2235);
			case 56: return StringTable.get(2247);
			case 57: return StringTable.get(2258);
			case 58: return StringTable.get(2267);
			case 59: return StringTable.get(2276);
			case 60: return StringTable.get(2349);
			case 61: return StringTable.get(2362);
			case 63: return StringTable.get(2376);
			case 64: return StringTable.get(2412);
			case 66: return StringTable.get(2451);
			case 67: return StringTable.get(2461);
			case 68: return StringTable.get(2482);
			case 69: return StringTable.get(2496);
			case 70: return StringTable.get(2522);
		}}
		switch (labelId) {
			case 0: return StringTable.get(2531);
			case 1: return StringTable.get(2539);
			case 2: return StringTable.get(2549);
			case 4: return StringTable.get(2561);
			case 6: return StringTable.get(2572);
			case 7: return StringTable.get(2611);
			case 8: return StringTable.get(2616);
			case 9: return StringTable.get(2629);
			case 10: return StringTable.get(2633);
			case 11: return StringTable.get(2642);
			case 12: return StringTable.get(2656);
			case 13: return StringTable.get(2681);
			case 14: return StringTable.get(2692);
			case 15: return StringTable.get(2712);
			case 16: return StringTable.get(2739);
			case 17: return StringTable.get(2808);
			case 18: return StringTable.get(2841);
			case 19: return StringTable.get(2899);
			case 20: return StringTable.get(2922);
			case 21: return StringTable.get(2970);
			case 24: return StringTable.get(2976);
			case 25: return StringTable.get(2981);
			case 26: return StringTable.get(2996);
			case 48: return StringTable.get(3072);
			case 50: return StringTable.get(3088);
			case 51: return StringTable.get(3134);
			case 52: return StringTable.get(3173);
			case 53: return StringTable.get(3220);
			case 54: return StringTable.get(3227);
			case 55: return StringTable.get(3246);
			case 56: return StringTable.get(3258);
			case 57: return StringTable.get(3272);
			case 58: return StringTable.get(3280);
			case 59: return StringTable.get(3288);
			case 60: return StringTable.get(3369);
			case 61: return StringTable.get(3382);
			case 62: return StringTable.get(3398);
			case 63: return StringTable.get(3564);
			case 64: return StringTable.get(3600);
			case 66: return StringTable.get(3651);
			case 67: return StringTable.get(3668);
			case 68: return StringTable.get(3704);
			case 69: return StringTable.get(3718);
			case 70: return StringTable.get(3747);
			default: return StringTable.get(3757);
		}
	}

	public final void showPage(String title, String content) {
		ChatDialog.openWindow(title, content, this);
	}

	public final java.applet.AudioClip loadSound(String url) {
		java.applet.AudioClip clip = (AudioClip)audioCache.get(url);
		// Failed loads are not cached, so a missing clip is tried again on every call, unlike
		// images.
		if (clip == null && !url.endsWith(StringTable.get(121))) {
			logLine(StringTable.get(487)+url);
			try { clip = getAudioClip(codeBaseUrl, url); }
			catch (Exception e) { logLine(StringTable.get(509)+e); }
			if (clip != null) audioCache.put(url, clip);
		}
		return clip;
	}

	public static final void loadImageArchive(String path, Class clazz) {
		// Each archive path is read once; a null class means the path string itself holds the
		// archive, two bytes per char, high byte first.
		if (path == null || loadedArchives.get(path) != null) return;
		java.util.zip.ZipInputStream res = null;
		java.util.zip.ZipEntry e;
		try {
			String entryName;
			Toolkit kit=Toolkit.getDefaultToolkit();
			byte[] buf;
			if (clazz == null) {
				// the path itself holds the archive, two bytes per char
				buf = new byte[path.length()*2];
				for (int i=path.length()-1; i>=0; i--) {
					buf[i*2] = (byte)(((int)path.charAt(i))>>8 & 0xff);
					buf[i*2+1] = (byte)(((int)path.charAt(i)) & 0xff);
				}
				res = new java.util.zip.ZipInputStream(new ByteArrayInputStream(buf));
			} else {
				buf = new byte[1000*100];
				// The path is marked loaded before reading, so a failed resource archive is not
				// tried again.
				loadedArchives.put(path,path);
				res = new java.util.zip.ZipInputStream(clazz.getResourceAsStream(path));
			}
			// The outer archive's first entry, up to 100,000 bytes, is read whole and opened as an
			// inner archive.
			res.getNextEntry();
			byte[] contents = new byte[1000*100];
			int size = 0, n = 0;
			while (n >= 0 && size < contents.length) {
				n = res.read(contents, size, contents.length-size);
				if (n > 0) size += n;
			}
			res.closeEntry();
			res.close();
			res = new java.util.zip.ZipInputStream(new ByteArrayInputStream(contents, 0, size));
			e = res.getNextEntry();
			while (e != null) {
				entryName = e.getName();
				String test = entryName.toLowerCase();
				size = 0; n = 0;
				// Each inner entry is read into the work buffer, so entries larger than it are cut
				// short.
				while (n >= 0 && size < buf.length) {
					n = res.read(buf, size, buf.length - size);
					if (n > 0) size += n;
				}
				logLine(StringTable.get(4715)+size+StringTable.get(4721));
				// Only entries with the two image extensions are decoded, stored in imageCache
				// under their entry names and started loading.
				if (test.endsWith(StringTable.get(289)) || test.endsWith(StringTable.get(294))) {
					byte[] dat = new byte[size];
					System.arraycopy(buf, 0, dat, 0, size);
					Image img = kit.createImage(dat);
					kit.prepareImage(img, -1, -1, null);
					imageCache.put(entryName, img);
				}
				res.closeEntry();
				e = res.getNextEntry();
			}
			res.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (res != null) try { res.close(); } catch (Exception e2) { ; }
		}
	}

	// Returns the entry unchanged if it already contains markup, otherwise wraps it
	public static final String formatTag(String entry, boolean reclaim, String font, String color) {
		// Text already holding either markup string is returned unchanged; otherwise it is escaped
		// and wrapped with font and colour parts, each given a trailing delimiter if it lacks one,
		// and reclaim leaves out one opening part.
		if (entry.indexOf(StringTable.get(879)) < 0 && entry.indexOf(StringTable.get(881)) < 0)
			return StringTable.get(883)+(reclaim ? "" : StringTable.get(886))+
				ChatPanel.escapeText(entry)+
				StringTable.get(889)+
				font+(font.indexOf(StringTable.get(226))<0 ? StringTable.get(226) : "")+
				StringTable.get(892)+
				color+(color.indexOf(StringTable.get(226))<0 ? StringTable.get(226) : "")+
				StringTable.get(896);
		return entry;
	}


	private void recordLine(String source, String targets, String text) {
		// Each message adds three elements; for special sources only the ten newest lines from
		// that source are kept.
		messageLog.addElement(source); messageLog.addElement(targets); messageLog.addElement(text);
		if(specialNames.contains(source)) {
			int i=0;
			// Scans newest first and removes older records past the tenth; removing at j never
			// shifts the lower indices still to be visited.
			for(int j=messageLog.size()-3; j>=0; j-=3) {
				if(source.equals(messageLog.elementAt(j)) && ++i>10) {
					messageLog.removeElementAt(j);
					messageLog.removeElementAt(j);
					messageLog.removeElementAt(j);
				}
			}
		}
		while(messageLog.size()>historyLimit*3) messageLog.removeElementAt(0);
	}


	private void notifyHighlights(PrivateChatFrame window, String name) {
		// Replays the whole log in order so a new keyword window shows earlier matches.
		for(int i=0; i<messageLog.size(); i+=3) {
			window.highlight((String)messageLog.elementAt(i), (String)messageLog.elementAt(i+1),
				(String)messageLog.elementAt(i+2));
		}
	}


	public static final void logLine(String msg) {
		// NUL chars become '|'; past 19000 chars the first 3000 are dropped repeatedly. Example:
		// 19500 chars shrink to 16500.
		logBuffer.append(msg.replace('\0','|'));
		logBuffer.append('\n');
		while(logBuffer.length() > 19000) {
			StringBuffer buffer = new StringBuffer(20000);
			buffer.append(logBuffer.toString().substring(3000, logBuffer.length()));
			logBuffer = buffer;
		}
	}


	public final void clearBusy() {
		busy = false;
		// Clearing the empty-view text removes the spinner or status line.
		chatView.view.setEmptyText(null);
	}


	public final void setStatusLine(String msg) {
		// The view is cleared first so the message shows as its empty-state text.
		chatView.reset();
		chatView.view.setEmptyText(msg);
	}


	public static final void drawOutlinedText(Graphics g, int x, int y, int hAlign, int vAlign, String text) {
		Vector lines = new Vector(2);
		Font tinyFont = ChatPanel.getFontCached(Font.PLAIN, 0, 1);
		Font smallFont = ChatPanel.getFontCached(Font.BOLD, 0, 14);
		Toolkit kit = Toolkit.getDefaultToolkit();
		// The metrics for the 1-point font are fetched and not used.
		kit.getFontMetrics(tinyFont);
		FontMetrics fm = kit.getFontMetrics(smallFont);
		int lineH = fm.getHeight();
		java.util.StringTokenizer lineTok = new java.util.StringTokenizer(text, StringTable.get(282));
		// Width starts at 1 and grows to the widest line, which drawTextLines uses for horizontal
		// alignment.
		int maxW = 1;
		while (lineTok.hasMoreTokens()) {
			String nextLine = lineTok.nextToken();
			int m1 = fm.stringWidth(nextLine);
			if(m1 > maxW) maxW = m1;
			lines.addElement(nextLine);
		}
		drawTextLines(g, smallFont, x, y, maxW, lineH, hAlign, vAlign, lines);
	}

	public final void placeWindows(Frame win, boolean show) {
		java.awt.Point p = win.getLocation();
		// Repeats until no window in any group shares the point; the short-circuit restarts the
		// scan after every shift. Example: windows at 100,100 and 123,123 move a new window at
		// 100,100 to 146,146.
		while(avoidOverlap(win, p, chatWindows.elements()) ||
			avoidOverlap(win, p, hiddenWindows.elements()) ||
			avoidOverlap(win, p, ChatDialog.openWindows.elements()) ||
			avoidOverlap(win, p, PrivateChatFrame.windows.elements()));
		win.move(p.x,p.y);
		if(show) { win.setVisible(true); win.show(); }
	}

	private boolean avoidOverlap(Frame me, java.awt.Point p, Enumeration windows) {
		boolean avoided = false;
		while(windows.hasMoreElements()) {
			Frame f = (Frame)windows.nextElement();
			if(f != me) {
				java.awt.Point p2 = f.getLocation();
				if(p.x == p2.x && p.y == p2.y) {
					// Shifts p in place by 23,23 at most once per call and reports whether it did.
					p.x += 23; p.y += 23;
					avoided = true; break;
				}
			}
		}
		return avoided;
	}



	/** Recursively empty a container, clearing each ChatPanel found */
	public static final void clearContainer(Container container) {
		try {
			int i;
			Component[] comp = container.getComponents();
			for (i=0; i<comp.length; i++) {
				// A ChatPanel is emptied through its view and its children removed without
				// recursing; other containers are cleared recursively first.
				if (comp[i] instanceof ChatPanel) {
					ChatPanel tx = (ChatPanel)comp[i];
					tx.view.clearAll();
					tx.removeAll();
				} else if (comp[i] instanceof Container) {
					clearContainer((Container)comp[i]);
					((Container)comp[i]).removeAll();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public static final void drawTextLines(Graphics g, Font ft, int x, int y, int width,
			int lineH, int hAlign, int vAlign, Vector lines) {
		if(lines == null) return;
		int i, j, k;
		g.setFont(ft); g.setColor(Color.black);
		// hAlign 1 centres and 2 right-aligns on x; vAlign 1 and 2 do the same for y with a line
		// pitch of lineH+5. Example: two lines with lineH 18 span 41 px, so middle alignment lifts
		// y by 20.
		if (hAlign == 1) x = x-width/2;
		else if (hAlign == 2) x = x-width;
		if (vAlign == 1) {
			y = y-(lines.size()*(lineH+5)-5)/2;
		} else if (vAlign == 2)
			y = y-(lines.size()*(lineH+5)-5);
		// black outline, then white text on top
		for (i=-1; i<=1; i++) {
			// The eight one-pixel offsets draw a black outline around each line before the white
			// text goes on top.
			for (j=-1; j<=1; j++) {
				if (i==0 && j==0) continue;
				// The baseline sits five sixths of a line height below the top of each line.
				k = y+lineH*5/6;
				for (int h=0; h<lines.size(); h++) {
					g.drawString((String)lines.elementAt(h), x+i, k+j);
					k += lineH+5;
				}
			}
		}
		g.setColor(Color.white);
		k = y+lineH*5/6;
		for (int h=0; h<lines.size(); h++) {
			g.drawString((String)lines.elementAt(h), x, k);
			k += lineH+5;
		}
	}

}
