/*
 * Iterates a binary file of doubles as fixed-length records. It reads one record ahead, so hasNext
 * only checks whether that buffered record exists. Callers must call close to release the stream.
 */
package util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * The records of a file of doubles written by DataOutputStream.writeDouble, each recordLength
 * doubles.
 */
public final class DoubleRecordIterator implements CloseableIterator
{
	private final File file;
	private final DataInputStream in;
	private final int recordLength;
	private double[] nextRecord;

	public DoubleRecordIterator(File file, int recordLength)
	{
		this.file = file;
		this.in = FileWriters.dataInputStream(file);
		this.recordLength = recordLength;
		// Reading the first record now means an empty file makes hasNext false from the start.
		this.nextRecord = this.read();
	}

	/**
	 * Returns null at end of file. A trailing part shorter than recordLength doubles also hits
	 * EOFException and is dropped rather than returned.
	 */
	private double[] read()
	{
		double[] record = new double[this.recordLength];
		try
		{
			for ( int i = 0; i < record.length; i++ ) record[i] = this.in.readDouble();
			return record;
		}
		catch (EOFException e)
		{ return null; }
		catch (IOException e)
		{ throw new IllegalArgumentException("Error reading file: " + this.file, e); }
	}

	@Override
	public boolean hasNext()
	{ return this.nextRecord != null; }

	@Override
	public Object next()
	{
		if ( this.nextRecord == null ) throw new NoSuchElementException();
		double[] record = this.nextRecord;
		// Reads ahead before returning, and each read fills a fresh array, so records already
		// handed out are not overwritten.
		this.nextRecord = this.read();
		return record;
	}

	@Override
	public void close()
	{
		this.nextRecord = null;
		FileWriters.close(this.in);
	}
}
