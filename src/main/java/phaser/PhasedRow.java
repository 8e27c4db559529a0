package phaser;

import data.DataLine;

/**
 * One marker row of phased haplotypes: the allele index of every haplotype column.
 */
final class PhasedRow extends DataLine
{
	PhasedRow(byte[] row)
	{ super(null, null, groupMap(row), false); }

	private static int[] groupMap(byte[] row)
	{
		// Copies each byte allele index into an int, one entry per haplotype column; negative
		// values stay negative.
		int[] map = new int[row.length];
		for ( int i = 0; i < row.length; i++ ) map[i] = row[i];
		return map;
	}
}
