package phaser;

import util.FileWriters;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes haplotype rows, and the sums of genotype posteriors that are carried over the
 * iterations: for each individual, three rows of rowLength doubles (the probabilities of 0, 1
 * and 2 copies of the second allele), markers in forward order.
 */
final class StreamWriter
{
	private StreamWriter() {}

	static void write(byte[] row, DataOutputStream out)
	{
		try
		{ out.write(row); }
		catch (IOException e)
		{ FileWriters.ioError("Error writing to data output stream: " + out, e); }
	}

	/**
	 * Writes sums of zero for nHaplotypes / 2 individuals.
	 */
	static void writeInitial(File file, int rowLength, int nHaplotypes)
	{
		DataOutputStream out = FileWriters.dataOutputStream(file, false);
		try
		{
			// The count is a long (3L) so that it cannot overflow int. An odd last haplotype is
			// dropped by nHaplotypes / 2. For example, rowLength 1000 and 7 haplotypes give 3 *
			// 1000 * 3 = 9000 zeros.
			for ( long i = 0, n = 3L * rowLength * (nHaplotypes / 2); i < n; i++ )
				out.writeDouble(0.0);
		}
		catch (IOException e)
		{ FileWriters.ioError("Error writing to file: " + file, e); }
		// Reached after a logged write error too, so the stream is always closed.
		FileWriters.close(out);
	}

	/**
	 * Reads one individual's sums from previous, adds its posteriors (markers reversed when
	 * reverse is true) and writes the new sums to next.
	 */
	static void accumulate(boolean reverse, double[][] posteriors, DataInputStream previous, DataOutputStream next)
	{
		try
		{
			// Reads previous in step with what is written, so both streams must stand at the same
			// individual. Reversed rows are written back in forward order: with n = 4, m = 0 takes
			// p[3].
			for ( double[] p : posteriors )
				for ( int m = 0, n = p.length; m < n; m++ )
					next.writeDouble(previous.readDouble() + p[reverse ? n - 1 - m : m]);
		}
		catch (IOException e)
		{ throw new IllegalStateException("Error carrying the genotype posteriors", e); }
	}
}
