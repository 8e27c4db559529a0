package phaser;

import data.DataLine;
import data.MarkerIterator;
import util.CloseableIterator;
import util.FileLines;
import util.FileWriters;
import util.LineSplitter;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The markers file: one line per marker, its id, its position, then its alleles in order. An
 * allele is written as its index in that order, -1 for a missing allele.
 */
public final class MarkerInfo
{
	private final String[] ids;
	private final double[] positions;
	private final String[][] alleles;
	private final int maxAlleles;

	public MarkerInfo(File file)
	{
		List lines = new ArrayList();
		CloseableIterator it = FileLines.iterator(file.getPath());
		while ( it.hasNext() )
		{
			String line = ((String)it.next()).trim();
			// Blank lines are skipped, so a marker's index counts only non-blank lines.
			if ( line.length() > 0 ) lines.add(LineSplitter.split(line));
		}
		it.close();
		this.ids = new String[lines.size()];
		this.positions = new double[lines.size()];
		this.alleles = new String[lines.size()][];
		int max = 0;
		for ( int m = 0; m < this.ids.length; m++ )
		{
			String[] fields = (String[])lines.get(m);
			// Every line needs an id, a position and at least one allele.
			if ( fields.length < 3 )
				throw new IllegalArgumentException("marker line needs id, position and an allele in " + file + ": " + fields[0]);
			this.ids[m] = fields[0];
			this.positions[m] = Double.parseDouble(fields[1]);
			this.alleles[m] = Arrays.copyOfRange(fields, 2, fields.length);
			max = Math.max(max, this.alleles[m].length);
		}
		this.maxAlleles = max;
	}

	public int size()
	{ return this.ids.length; }

	public String getId(int m)
	{ return this.ids[m]; }

	public double position(int m)
	{ return this.positions[m]; }

	/**
	 * @return the allele of index k, or the missing allele when k is negative
	 */
	public String getAllele(int m, int k)
	{ return k < 0 ? MarkerIterator.MISSING : this.alleles[m][k]; }

	public int getAlleleCount(int m)
	{ return this.alleles[m].length; }

	public int getMaxAlleles()
	{ return this.maxAlleles; }

	public Set getIdSet()
	{ return new HashSet(Arrays.asList(this.ids)); }

	/**
	 * The alleles of a data line of marker m as indices, -1 for missing. The line must be marker m
	 * and list no allele that the markers file does not.
	 */
	public byte[] alleles(int m, DataLine line, File file)
	{
		// Data lines must come in the markers file's order, one per marker.
		if ( m >= this.ids.length || !this.ids[m].equals(line.markerName()) )
			throw new IllegalArgumentException("marker " + line.markerName() + " in " + file
				+ " is not marker " + (m + 1) + " of the markers file");
		int[] map = line.groupMap();
		byte[] index = new byte[line.alleleCount()];
		for ( int k = 0; k < index.length; k++ )
		{
			// The index of a name not in the list is -1, and an index must fit a byte, so a marker
			// can have at most 127 alleles.
			index[k] = (byte)Arrays.asList(this.alleles[m]).indexOf(line.alleleName(k));
			// An unknown name is allowed only as the line's first allele, and only when the line
			// has a missing allele; it maps to -1.
			if ( index[k] < 0 && !(k == 0 && line.hasMissingAllele()) )
				throw new IllegalArgumentException("allele " + line.alleleName(k) + " of marker "
					+ line.markerName() + " in " + file + " is not in the markers file");
		}
		byte[] row = new byte[map.length];
		for ( int i = 0; i < map.length; i++ )
			row[i] = index[map[i]];
		return row;
	}

	/**
	 * Reads a phased data file of these markers and writes its alleles into alleleFile, one
	 * marker per row.
	 * @return a summary whose rowLength() is the row width and whose count is the number of
	 * missing alleles
	 */
	public LikelihoodSummary readConstraint(File constraint, File alleleFile)
	{
		MarkerIterator it = new MarkerIterator(constraint.getPath(), null);
		DataOutputStream out = FileWriters.dataOutputStream(alleleFile, false);
		int m = 0, width = 0;
		long missing = 0;
		while ( it.hasNext() )
		{
			byte[] row = this.alleles(m++, it.next(), constraint);
			// The width is that of the last row read, so an empty file gives 0.
			width = row.length;
			for ( byte a : row )
				if ( a < 0 ) missing++;
			StreamWriter.write(row, out);
		}
		it.close();
		FileWriters.close(out);
		// Extra markers already fail in alleles, once m passes the last id.
		if ( m != this.ids.length )
			throw new IllegalArgumentException(constraint + " has " + m + " markers, the markers file " + this.ids.length);
		return new LikelihoodSummary(m, width, missing);
	}
}
