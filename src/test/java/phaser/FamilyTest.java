/*
 * Checks SequenceSimulator against a six-site model. Sampled and most-likely families must be
 * paths of the model and keep every observed allele of the first four rows. At each site, some
 * pair of the first two and last two haplotypes must form the genotype in rows 4 and 5. Two
 * simulators built alike must give the same output.
 */
package phaser;

import static org.junit.Assert.*;

import java.util.Arrays;
import model.Alignment;
import org.junit.Test;

public class FamilyTest
{
	static final Alignment MODEL = SamplingRulesTest.model(false, "011010", "100110", "011001", "110100", "001011", "100110");

	/**
	 * Rows 0 to 3 are the four haplotype rows given to the simulator. Rows 4 and 5 are a genotype
	 * to be formed from them, and -1 marks an unobserved allele.
	 */
	static final byte[][] ROWS = {
		{0, 1, -1, 0, 1, 0}, {1, -1, 0, 1, 1, 0}, {0, 1, 1, -1, 0, 1}, {1, 1, -1, 1, 0, 0},
		{1, 0, -1, 1, 1, 0}, {0, 1, 1, 0, 0, -1}};

	/** True when the row is a path of the model: each allele an out-edge of the node reached. */
	static boolean isPath(Alignment a, byte[] row)
	{
		// Walks from node 0, taking at each site the out-edge whose allele matches and moving to
		// the node it leads to. When several edges match, the last one found is followed.
		char node = 0;
		for ( int site = 0; site < row.length; site++ )
		{
			int found = -1;
			for ( int i = 0; i < a.expansionCount(site, node); i++ )
				if ( a.alleleValue(site, a.expand(site, node, i)) == row[site] ) found = a.expand(site, node, i);
			if ( found < 0 ) return false;
			node = a.nextKey(site, (char)found);
		}
		return true;
	}

	static void assertFamily(byte[][] out, int from)
	{
		for ( int k = 0; k < 4; k++ )
		{
			assertTrue(Arrays.toString(out[from + k]), isPath(MODEL, out[from + k]));
			for ( int m = 0; m < 6; m++ )
				assertTrue(ROWS[k][m] < 0 || ROWS[k][m] == out[from + k][m]);
		}
		for ( int m = 0; m < 6; m++ )
		{
			boolean formed = false;
			for ( int i = 0; i < 2; i++ )
				for ( int j = 2; j < 4; j++ )
					formed |= ConsistencyCheck.isPairConsistent(ROWS[4][m], ROWS[5][m], out[from + i][m], out[from + j][m]);
			assertTrue(formed);
		}
	}

	@Test
	public void generateSamplesFamiliesThatAgreeAndArePaths()
	{
		byte[][] data = new byte[12][6], again = new byte[12][6];
		new SequenceSimulator(MODEL, 4).generate(ROWS[0], ROWS[1], ROWS[2], ROWS[3], ROWS[4], ROWS[5], data);
		// Twelve rows hold three families of four.
		for ( int g = 0; g < 12; g += 4 ) assertFamily(data, g);
		new SequenceSimulator(MODEL, 4).generate(ROWS[0], ROWS[1], ROWS[2], ROWS[3], ROWS[4], ROWS[5], again);
		assertTrue(Arrays.deepEquals(data, again));
	}

	@Test
	public void generateAncestralGivesTheMostLikelyFamily()
	{
		byte[][] out = new byte[4][6];
		new SequenceSimulator(MODEL, 2).generateAncestral(out[0], out[1], out[2], out[3], ROWS[0], ROWS[1], ROWS[2], ROWS[3], ROWS[4], ROWS[5]);
		assertFamily(out, 0);
		// With nothing observed, the most likely haplotype is the one the model holds twice.
		byte[] free = new byte[6];
		Arrays.fill(free, (byte)-1);
		new SequenceSimulator(MODEL, 2).generateAncestral(out[0], out[1], out[2], out[3], free, free, free, free, free, free);
		for ( int k = 0; k < 4; k++ ) assertArrayEquals(new byte[] {1, 0, 0, 1, 1, 0}, out[k]);
	}

	@Test
	public void sampledRowsFollowTheEdgeAfterThem()
	{
		// Alleles alone allow 01 and 10; the model's edges only 00 and 11.
		Alignment a = SamplingRulesTest.model(false, "00", "11", "00", "11");
		byte[] free = {-1, -1};
		byte[][] data = new byte[400][2];
		// 400 rows come from 100 families. Equal alleles at both sites in every row show that the
		// model's edges, not the alleles alone, decide the rows.
		new SequenceSimulator(a, 1).generate(free, free, free, free, free, free, data);
		int ones = 0;
		for ( byte[] row : data )
		{
			assertEquals(row[0], row[1]);
			ones += row[0];
		}
		// Both edges must be used, roughly half of the rows each.
		assertTrue(ones > 100 && ones < 300);
	}
}
