/*
 * Stand-in for the program's string table. The real table and its data are not part of this
 * source: the strings stay hidden. Every lookup returns the index itself as decimal text, so the
 * code builds and runs up to the first place that needs a real string.
 */
package strings;

public class StringTable
{
	public static String get(int index)
	{
		return Integer.toString(index);
	}

	public static String I(int index)
	{
		return get(index);
	}

	public static String lookup(int index)
	{
		return get(index);
	}
}
