/*
 * Iterates the lines of a text file, decoded with the platform's default charset. It keeps the
 * next line in advance, so end of file shows as a null lookahead. close releases the reader.
 */
package util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

/**
 * The lines of a text file.
 */
public final class FileLines implements CloseableIterator
{
	private final String file;
	private final BufferedReader reader;
	private String nextLine;

	private FileLines(String file) throws IOException
	{
		this.file = file;
		this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		// Reading ahead here means an empty file has no lines from the start.
		this.nextLine = this.reader.readLine();
	}

	/**
	 * Wraps the checked open error as IllegalArgumentException, so callers need no throws clause.
	 */
	public static CloseableIterator iterator(String file)
	{
		try
		{ return new FileLines(file); }
		catch (IOException e)
		{ throw new IllegalArgumentException("Error opening file: " + file, e); }
	}

	@Override
	public boolean hasNext()
	{ return this.nextLine != null; }

	@Override
	public Object next()
	{
		if ( this.nextLine == null ) throw new NoSuchElementException();
		String line = this.nextLine;
		try
		{ this.nextLine = this.reader.readLine(); }
		catch (IOException e)
		{ throw new IllegalArgumentException("Error reading file: " + this.file, e); }
		return line;
	}

	@Override
	public void close()
	{
		this.nextLine = null;
		FileWriters.close(this.reader);
	}
}
