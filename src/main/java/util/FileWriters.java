package util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

/**
 * Opening, closing and error reporting for the files the program writes.
 */
public final class FileWriters
{
	private FileWriters() {}

	/**
	 * A text writer on the file, gzip compressed when its name ends in .gz.
	 */
	public static PrintWriter open(String file)
	{
		try
		{
			OutputStream out = new FileOutputStream(file);
			// Chosen by name only. The writer must be closed for the gzip trailer to be written.
			if ( file.endsWith(".gz") ) out = new GZIPOutputStream(out);
			return new PrintWriter(new BufferedOutputStream(out));
		}
		catch (IOException e)
		{ throw new IllegalArgumentException("Error opening file: " + file, e); }
	}

	/**
	 * A new temporary file, deleted when the program exits.
	 */
	public static File tempFile(String prefix)
	{
		try
		{
			File f = File.createTempFile(prefix, null);
			// Deletion happens only when the JVM exits normally.
			f.deleteOnExit();
			return f;
		}
		catch (IOException e)
		{ throw new IllegalStateException("Error creating temporary file: " + prefix, e); }
	}

	public static DataOutputStream dataOutputStream(File file, boolean append)
	{
		// With append false, an existing file is truncated.
		try
		{ return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, append))); }
		catch (IOException e)
		{ throw new IllegalArgumentException("Error opening file: " + file, e); }
	}

	public static DataInputStream dataInputStream(File file)
	{
		try
		{ return new DataInputStream(new BufferedInputStream(new FileInputStream(file))); }
		catch (IOException e)
		{ throw new IllegalArgumentException("Error opening file: " + file, e); }
	}

	/**
	 * Close errors are logged, not thrown, so callers carry on after a failed close.
	 */
	public static void close(Closeable c)
	{
		try
		{ c.close(); }
		catch (IOException e)
		{ ioError("Error closing " + c, e); }
	}

	/**
	 * Logs an I/O error to standard error; the error is not rethrown.
	 */
	public static void ioError(String message, IOException e)
	{
		System.err.println(message);
		System.err.println(e);
	}
}
