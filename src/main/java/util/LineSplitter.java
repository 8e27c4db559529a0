package util;

/**
 * An empty or blank line gives one empty field, not none.
 */
public final class LineSplitter
{
	private LineSplitter() {}

	/**
	 * Fields of a line split on white space; leading and trailing white space is ignored.
	 */
	public static String[] split(String line)
	{ return line.trim().split("\\s+"); }
}
