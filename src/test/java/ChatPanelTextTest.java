/*
 * Checks the static text helpers of ChatPanel with fixed inputs and expected outputs: repeated
 * versus single-pass replacement, backslash escaping and its inverse, escape detection, splitting,
 * insertion and size estimates.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChatPanelTextTest {
  @Test
  public void replaceTextRescansWhileReplaceLiteralSweepsOnce() {
    // replaceText rescans until no match is left ("a---" becomes "a--" and then "a-"), while
    // replaceLiteral makes one left-to-right sweep and keeps the trailing "-".
    assertEquals("a-", ChatPanel.replaceText("a---", "--", "-"));
    assertEquals("a--", ChatPanel.replaceLiteral("a---", "--", "-"));
    assertEquals("x-y-", ChatPanel.replaceLiteral("x--y--", "--", "-"));
  }

  @Test
  public void replacementHoldingTheSearchTextLeavesTheInput() {
    // When the replacement contains the search text, both methods are expected to return the input
    // unchanged.
    assertEquals("a-b", ChatPanel.replaceText("a-b", "-", "--"));
    assertEquals("a-b", ChatPanel.replaceLiteral("a-b", "-", "<->"));
  }

  @Test
  public void escapeAndUnescapeAreInverse() {
    String text = "a<b>|\"c\\";
    String escaped = ChatPanel.escapeText(text);
    assertEquals("a\\<b\\>\\|\\\"c\\\\", escaped);
    assertEquals(text, ChatPanel.unescapeText(escaped));
    // A lone trailing backslash is dropped.
    assertEquals("ab", ChatPanel.unescapeText("ab\\"));
  }

  @Test
  public void isEscapedCountsTheBackslashesBefore() {
    // The character at the index counts as escaped only for an odd run of backslashes before it;
    // two cancel out, and an index past the end gives false.
    assertTrue(ChatPanel.isEscaped("a\\|", 2));
    assertFalse(ChatPanel.isEscaped("a\\\\|", 3));
    assertFalse(ChatPanel.isEscaped("a|", 1));
    assertFalse(ChatPanel.isEscaped("\\a", 5));
  }

  @Test
  public void splitOnCharSplitsAtTheFirstSeparator() {
    // With true, an escaped "\|" is skipped and the split falls at the next bare '|'; with false,
    // the first '|' splits. The separator is dropped, and text without one yields null as the
    // second part.
    assertArrayEquals(new String[] {"a\\|b", "c|d"}, ChatPanel.splitOnChar("a\\|b|c|d", '|', true));
    assertArrayEquals(new String[] {"a\\", "b|c|d"}, ChatPanel.splitOnChar("a\\|b|c|d", '|', false));
    assertArrayEquals(new String[] {"abc", null}, ChatPanel.splitOnChar("abc", '|', true));
  }

  @Test
  public void insertAtPutsTheTextAtThePosition() {
    assertEquals("abXYcd", ChatPanel.insertAt("abcd", "XY", 2));
  }

  @Test
  public void estimatesCountForcedBreaks() {
    String text = "ab #cd\nxxxxxxxxxxxxxxxxxxxxx";
    // Lines: one for the 21 x, one for the newline and one for '#'.
    assertEquals(53, ChatPanel.estimateHeight(text));
    // The newline, '#' (twice) and the space: w = 4 and 3 spaces.
    assertEquals(54, ChatPanel.estimateWidth(text));
    // Markers with no word after them add nothing.
    assertEquals(50, ChatPanel.estimateWidth("ab__"));
  }
}
