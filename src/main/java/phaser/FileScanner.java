package phaser;

import java.io.File;

final class FileScanner
{
	private FileScanner() {}

	/**
	 * Bytes per row of a file written one marker per row.
	 */
	static int rowLength(File file, int markerCount)
	{ return (int)(file.length() / markerCount); }
}
