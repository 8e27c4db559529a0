/*
 * Iterates fixed-length byte rows of a binary file, keeping one row read ahead. A trailing part
 * shorter than rowLength makes readFully fail with EOFException, which ends the iteration without
 * returning it.
 */
package util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * The rows of a binary file, each rowLength bytes.
 */
public final class FileRowSource implements CloseableIterator
{
	private final File file;
	private final DataInputStream in;
	private byte[] nextRow;

	public FileRowSource(File file, int rowLength)
	{
		this.file = file;
		this.in = FileWriters.dataInputStream(file);
		this.nextRow = new byte[rowLength];
		this.nextRow = this.read(this.nextRow);
	}

	private byte[] read(byte[] row)
	{
		try
		{
			this.in.readFully(row);
			return row;
		}
		catch (EOFException e)
		{ return null; }
		catch (IOException e)
		{ throw new IllegalArgumentException("Error reading file: " + this.file, e); }
	}

	@Override
	public boolean hasNext()
	{ return this.nextRow != null; }

	@Override
	public Object next()
	{
		if ( this.nextRow == null ) throw new NoSuchElementException();
		byte[] row = this.nextRow;
		// Each read gets a new array, because the returned row belongs to the caller and would
		// otherwise be overwritten by the next read.
		this.nextRow = this.read(new byte[row.length]);
		return row;
	}

	@Override
	public void close()
	{
		this.nextRow = null;
		FileWriters.close(this.in);
	}
}
