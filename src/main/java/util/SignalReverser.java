package util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Rewrites a file of records of stride doubles, one record per marker, as stride records of one
 * value across all markers.
 */
public final class SignalReverser
{
	private SignalReverser() {}

	/**
	 * @param chunk the number of records read and held at a time
	 * @return the number of records read
	 */
	public static int reverse(File in, int stride, File out, int chunk)
	{
		// Integer division drops a trailing partial record. For example, 100 bytes with stride 3
		// are 24-byte records, giving 4 markers.
		int markers = (int)(in.length() / (8L * stride));
		DoubleRecordIterator records = new DoubleRecordIterator(in, stride);
		int read = 0;
		try (RandomAccessFile file = new RandomAccessFile(out, "rw"))
		{
			// Sized in advance, so seeks past what has been written stay inside the file.
			file.setLength(8L * stride * markers);
			double[][] held = new double[chunk][];
			for ( int first = 0; first < markers; first += chunk )
			{
				int n = 0;
				while ( n < chunk && records.hasNext() ) held[n++] = (double[])records.next();
				read += n;
				byte[] bytes = new byte[8 * n];
				for ( int k = 0; k < stride; k++ )
				{
					for ( int m = 0; m < n; m++ )
					{
						long bits = Double.doubleToLongBits(held[m][k]);
						// Big-endian, the byte order DataOutputStream.writeDouble uses, so
						// DataInputStream reads these values back.
						for ( int b = 0; b < 8; b++ ) bytes[8 * m + b] = (byte)(bits >>> (56 - 8 * b));
					}
					// Value k of marker m goes to double k * markers + m. With 4 markers and first
					// = 2, k = 1 starts at double 6.
					file.seek(8L * ((long)k * markers + first));
					file.write(bytes);
				}
			}
		}
		catch (IOException e)
		{ throw new IllegalStateException("Error writing " + out, e); }
		records.close();
		return read;
	}
}
