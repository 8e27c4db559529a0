package phaser;

import data.MarkerIterator;
import util.CloseableIterator;
import util.FileRowSource;
import util.FileWriters;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.Set;

/**
 * The genotypes of one data file, as allele indices of the markers file (-1 for missing), kept
 * in two temporary files: one marker per row, and one haplotype column per row.
 */
public final class GenotypeInput
{
	private static final int DEFAULT_BLOCK_SIZE = 1000;

	private final File file;
	private final MarkerInfo markers;
	private final Samples samples;
	private final File markerFile = FileWriters.tempFile("bgl.GenotypeInput");
	private final File haplotypeFile = FileWriters.tempFile("bgl.GenotypeInput");
	private final int nHaplotypes;
	private long missing = 0;
	private File phased = null;

	public GenotypeInput(File file, MarkerInfo markers, Set exclude)
	{ this(file, markers, exclude, DEFAULT_BLOCK_SIZE, false, 0L); }

	/**
	 * @param blockSize markers held in memory while the haplotype rows are written
	 * @param shuffle true to put the alleles of each heterozygous pair of columns in random order,
	 * so that no phase that the file's order may carry is kept
	 */
	public GenotypeInput(File file, MarkerInfo markers, Set exclude, int blockSize, boolean shuffle, long seed)
	{
		this.file = file;
		this.markers = markers;
		Random random = new Random(seed);
		int nMarkers = markers.size();
		MarkerIterator it = new MarkerIterator(file.getPath(), exclude);
		DataOutputStream out = FileWriters.dataOutputStream(this.markerFile, false);
		byte[][] block = new byte[blockSize][];
		int m = 0;
		try (RandomAccessFile haps = new RandomAccessFile(this.haplotypeFile, "rw"))
		{
			while ( it.hasNext() )
			{
				byte[] row = markers.alleles(m, it.next(), file);
				for ( int i = 0; i < row.length; i++ )
				{
					if ( row[i] < 0 ) this.missing++;
					// The swap stays within a column pair (odd i with i - 1), and only when the
					// two alleles differ.
					if ( shuffle && (i & 1) == 1 && row[i] != row[i - 1] && random.nextBoolean() )
					{
						byte t = row[i];
						row[i] = row[i - 1];
						row[i - 1] = t;
					}
				}
				// The marker file gets every row in reading order, while the haplotype file is
				// written a block at a time.
				StreamWriter.write(row, out);
				// Slots are reused modulo blockSize, so a block must be written before its slots
				// are overwritten.
				block[m++ % blockSize] = row;
				// With blockSize 1000 and 2500 markers, the last write covers markers 2000 to
				// 2500.
				if ( m % blockSize == 0 || m == nMarkers )
					writeBlock(haps, block, (m - 1) / blockSize * blockSize, m, nMarkers);
			}
		}
		catch (IOException e)
		{ throw new IllegalStateException("Error writing haplotype rows of " + file, e); }
		it.close();
		FileWriters.close(out);
		// More markers than the markers file already fail in markers.alleles, so this catches only
		// a short file.
		if ( m != nMarkers )
			throw new IllegalArgumentException(file + " has " + m + " markers, the markers file " + nMarkers);
		this.samples = new Samples(it.ids());
		// This is the number of haplotype columns, which is also the width of every marker row.
		this.nHaplotypes = it.ids().length;
	}

	/** Writes the markers from start to end of every haplotype column into its row. */
	private static void writeBlock(RandomAccessFile haps, byte[][] block, int start, int end, int nMarkers) throws IOException
	{
		byte[] part = new byte[end - start];
		// Every row of the block has one entry per haplotype column, so block[0] gives the column
		// count.
		for ( int h = 0; h < block[0].length; h++ )
		{
			for ( int m = start; m < end; m++ ) part[m - start] = block[m - start][h];
			// Column h occupies bytes h * nMarkers to (h + 1) * nMarkers, and the long cast keeps
			// that offset from overflowing int.
			haps.seek((long)h * nMarkers + start);
			haps.write(part);
		}
	}

	/** Markers per haplotype row. */
	public int rowLength()
	{ return this.markers.size(); }

	public int nHaplotypes()
	{ return this.nHaplotypes; }

	/** One byte[rowLength()] per haplotype column. */
	public CloseableIterator haplotypes()
	{ return new FileRowSource(this.haplotypeFile, this.rowLength()); }

	/** As haplotypes(), with the markers in reverse order. */
	public CloseableIterator reverseHaplotypes()
	{
		final CloseableIterator rows = this.haplotypes();
		return new CloseableIterator() {
			public boolean hasNext() { return rows.hasNext(); }
			public Object next()
			{
				byte[] row = (byte[])rows.next();
				// The row returned by the source is reversed in place.
				for ( int i = 0, j = row.length - 1; i < j; i++, j-- )
				{
					byte t = row[i];
					row[i] = row[j];
					row[j] = t;
				}
				return row;
			}
			public void close() { rows.close(); }
		};
	}

	/** The genotypes as read: haplotypes(). */
	public CloseableIterator openGenotypes()
	{ return this.haplotypes(); }

	/** The phased result set by setPhased, two rows per individual. */
	public CloseableIterator openHaplotypes()
	{ return new FileRowSource(this.phased, this.rowLength()); }

	/** Sets the file of the phased haplotype rows, markers forward. */
	void setPhased(File phased)
	{ this.phased = phased; }

	/** One byte[nHaplotypes()] per marker. */
	public CloseableIterator markerRows()
	{ return new FileRowSource(this.markerFile, this.nHaplotypes); }

	public MarkerInfo markers()
	{ return this.markers; }

	public Samples samples()
	{ return this.samples; }

	public File file()
	{ return this.file; }

	/** The share of missing alleles. */
	public double errorRate()
	{ return this.missing / (double)this.length(); }

	/** The number of alleles, haplotype columns times markers. */
	public long length()
	{ return (long)this.nHaplotypes * this.rowLength(); }

	/** The number of values that counts() returns. */
	public int nCounts()
	{ return 2; }

	/**
	 * Compares a file of haplotype rows, two per individual (markers reversed when reverse is
	 * true), with the observed alleles.
	 * @return the number of genotypes, and of alleles, that disagree with the observed ones
	 */
	public int[] counts(File constraints, boolean reverse)
	{
		int[] counts = new int[2];
		CloseableIterator obs = reverse ? this.reverseHaplotypes() : this.haplotypes();
		CloseableIterator haps = new FileRowSource(constraints, this.rowLength());
		while ( obs.hasNext() )
		{
			// Observed rows and constraint rows are read in pairs, one pair per individual.
			byte[] a = (byte[])obs.next(), b = (byte[])obs.next();
			byte[] x = (byte[])haps.next(), y = (byte[])haps.next();
			for ( int m = 0; m < a.length; m++ )
			{
				// Both orders of x and y are tried and the smaller count is kept, so a pair phased
				// the other way does not count as a mismatch.
				int bad = Math.min(mismatches(a[m], b[m], x[m], y[m]), mismatches(a[m], b[m], y[m], x[m]));
				counts[0] += bad > 0 ? 1 : 0;
				counts[1] += bad;
			}
		}
		obs.close();
		haps.close();
		return counts;
	}

	private static int mismatches(byte a, byte b, byte x, byte y)
	{ return (a >= 0 && a != x ? 1 : 0) + (b >= 0 && b != y ? 1 : 0); }

	/**
	 * The ids of the haplotype columns.
	 */
	public static final class Samples
	{
		private final String[] ids;

		Samples(String[] ids)
		{ this.ids = ids; }

		/** One id per haplotype column. */
		public String[] ids()
		{ return this.ids.clone(); }

		/** Prints every column's id. */
		public void print(PrintWriter out)
		{ out.println(this.ids.length + " haplotypes: " + String.join(" ", this.ids)); }

		/** Prints each id once where adjacent columns share it. */
		public void printCompact(PrintWriter out)
		{
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for ( int i = 0; i < this.ids.length; i++ )
				if ( i == 0 || !this.ids[i].equals(this.ids[i - 1]) )
				{
					sb.append(' ').append(this.ids[i]);
					n++;
				}
			out.println(n + " samples:" + sb);
		}
	}
}
