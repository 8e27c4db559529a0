/*
 * Holds the platform's line separator for text output.
 */
package util;

public final class Constants
{
	public static final String NEWLINE = System.getProperty("line.separator");

	private Constants() {}
}
