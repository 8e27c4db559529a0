/*
 * Tests the haplotype model that Alignment builds and the samplers and writers that use it. These
 * cover the pair samplers, the single sampler, Interleaver, UnphasedWriter's block count and how
 * it mends start haplotypes. model builds an Alignment from strings of 0/1 digits, one haplotype
 * per string, and weight reads back the weight of an allele below a node, so most tests run on
 * small hand-made panels. assertAgrees, also used by the pair-job tests, checks a phased pair
 * against a genotype that may have missing alleles.
 */
package phaser;

import static org.junit.Assert.*;

import data.DataLine;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import model.Alignment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamplingRulesTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A model of the haplotypes given as strings of alleles, '-' for missing. */
	static Alignment model(boolean reverse, String... haps)
	{
		// Builds one DataLine per site holding each haplotype's digit value, or -1 for '-', and
		// passes reverse on to Alignment.
		List rows = new ArrayList();
		for ( int m = 0; m < haps[0].length(); m++ )
		{
			int[] map = new int[haps.length];
			for ( int h = 0; h < haps.length; h++ ) map[h] = haps[h].charAt(m) == '-' ? -1 : haps[h].charAt(m) - '0';
			rows.add(new DataLine("m" + m, null, map, false));
		}
		return new Alignment(rows.iterator(), reverse);
	}

	static double weight(Alignment a, int site, char node, int allele)
	{
		// Scans the children of node at site for one with the given allele and returns that
		// child's weight, or 0.0 when none has it.
		for ( int i = 0; i < a.expansionCount(site, node); i++ )
			if ( a.alleleValue(site, a.expand(site, node, i)) == allele ) return a.weight(site, a.expand(site, node, i));
		return 0.0;
	}

	@Test
	public void modelWeightsAreCountsOverParentCountsForwardAndReversed()
	{
		Alignment a = model(false, "001", "011", "110", "0-0");
		assertEquals(3, a.siteCount());
		// Three of the four haplotypes start with 0 at site 0, giving weights 3/4 and 1/4.
		assertEquals(0.75, weight(a, 0, (char)0, 0), 1e-12);
		assertEquals(0.25, weight(a, 0, (char)0, 1), 1e-12);
		// After allele 0 at site 0 (three haplotypes; the missing allele counts as 1, the most
		// frequent at site 1), allele 1 follows twice.
		char zero = a.expand(0, (char)0, 0);
		// Takes whichever of the root's first two children carries allele 0 and moves to its node
		// at site 1.
		char node = a.nextKey(0, a.alleleValue(0, zero) == 0 ? zero : a.expand(0, (char)0, 1));
		assertEquals(1.0 / 3, weight(a, 1, node, 0), 1e-12);
		assertEquals(2.0 / 3, weight(a, 1, node, 1), 1e-12);
		// Every child of node must point back to it.
		for ( int i = 0; i < a.expansionCount(1, node); i++ )
			assertEquals(node, a.previousKey(1, a.expand(1, node, i)));
		// Reversed, the model starts at site 2, where the alleles 1, 1, 0, 0 split evenly.
		Alignment r = model(true, "001", "011", "110", "0-0");
		assertEquals(0.5, weight(r, 0, (char)0, 1), 1e-12);
		assertEquals(0.5, weight(r, 0, (char)0, 0), 1e-12);
		assertEquals(2, a.alleleCount());
	}

	@Test
	public void samplersAgreeWithTheGenotype()
	{
		Alignment a = model(false, "0101100", "1100011", "0101100", "1100011", "0011010", "1111111");
		// Two genotype rows with -1 for missing; site 6 is missing in both.
		byte[] g1 = {0, 1, -1, 1, 1, 0, -1}, g2 = {1, 1, 0, -1, 0, 1, -1};
		// Each sampler must produce three pairs, rows k and k+1, each agreeing with the genotype.
		for ( UnphasedSampler s : new UnphasedSampler[] {new PairSampler(a, 3), new ShuffleUnphasedSampler(a, 3)} )
		{
			byte[][] out = new byte[6][7];
			double[][] post = new double[3][7];
			s.sample(g1, g2, out, post);
			for ( int k = 0; k < 6; k += 2 ) assertAgrees(g1, g2, out[k], out[k + 1]);
			// post holds three per-site values summing to 1. Both alleles at site 1 are 1, and
			// post[2] must carry all of it there.
			for ( int m = 0; m < 7; m++ ) assertEquals(1.0, post[0][m] + post[1][m] + post[2][m], 1e-9);
			assertEquals(1.0, post[2][1], 1e-9);
			byte[] h1 = new byte[7], h2 = new byte[7];
			s.mostLikely(h1, h2, g1, g2);
			assertAgrees(g1, g2, h1, h2);
		}
		// The pair order follows the model: 01011.. with 11000.. rather than the other way.
		byte[] h1 = new byte[7], h2 = new byte[7];
		new PairSampler(a, 1).mostLikely(h1, h2, new byte[] {0, 1, 0, 0, 0, 0, 0}, new byte[] {1, 1, 0, 1, 1, 1, 1});
		// Either output haplotype may carry the 01011.. row.
		assertTrue(java.util.Arrays.equals(h1, new byte[] {0, 1, 0, 1, 1, 0, 0}) || java.util.Arrays.equals(h2, new byte[] {0, 1, 0, 1, 1, 0, 0}));
	}

	/**
	 * Every allele of h1 and h2 must be present, and the pair must match g1,g2 straight or
	 * crossed, where a -1 genotype allele matches anything.
	 */
	static void assertAgrees(byte[] g1, byte[] g2, byte[] h1, byte[] h2)
	{
		for ( int m = 0; m < g1.length; m++ )
		{
			assertTrue(h1[m] >= 0 && h2[m] >= 0);
			boolean straight = (g1[m] < 0 || g1[m] == h1[m]) && (g2[m] < 0 || g2[m] == h2[m]);
			boolean crossed = (g1[m] < 0 || g1[m] == h2[m]) && (g2[m] < 0 || g2[m] == h1[m]);
			assertTrue("marker " + m, straight || crossed);
		}
	}

	@Test
	public void singleSamplerFillsTheEvenRowsOnly()
	{
		// SingleSampler must fill rows 0, 2 and 4 from one genotype and leave the odd rows alone,
		// so the 9s placed in rows 1 and 3 must survive.
		Alignment a = model(false, "0110", "1001", "0111");
		byte[][] out = new byte[5][4];
		out[1][0] = 9;
		out[3][0] = 9;
		new SingleSampler(a, 2).sample(new byte[] {0, -1, 1, -1}, out);
		for ( int k = 0; k < 5; k += 2 )
		{
			// The observed 0 at site 0 and 1 at site 2 are kept. Site 1 must be 1 because every
			// model haplotype with 0 at site 0 has 1 there.
			assertEquals(0, out[k][0]);
			assertEquals(1, out[k][1]);
			assertEquals(1, out[k][2]);
		}
		assertEquals(9, out[1][0]);
		assertEquals(9, out[3][0]);
		// out[1][1] is never written and keeps its initial 0.
		assertEquals(0, out[1][1]);
	}

	@Test
	public void interleaveCopiesEachGroupAdjacently()
	{
		byte[] buffer = new byte[12];
		// Each group of 3 is written twice in a row, so 6 values fill 12 slots.
		Interleaver.interleave(new byte[] {1, 2, 3, 4, 5, 6}, buffer, 3);
		assertArrayEquals(new byte[] {1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6}, buffer);
	}

	@Test
	public void blockCountRoundsUpAndRejectsPartialCopies()
	{
		// Expected counts for three sizings. The rejected triples have a second argument that is
		// not a multiple of the first, one smaller than the first, or a zero third argument.
		assertEquals(3, UnphasedWriter.computeBlockCount(10, 20, 5, null));
		assertEquals(2, UnphasedWriter.computeBlockCount(10, 20, 4, null));
		assertEquals(4, UnphasedWriter.computeBlockCount(10, 10, 4, null));
		for ( long[] bad : new long[][] {{10, 15, 1}, {10, 5, 1}, {10, 10, 0}} )
			try { UnphasedWriter.computeBlockCount(bad[0], bad[1], (int)bad[2], null); fail(); }
			catch (IllegalArgumentException e) { }
	}

	@Test
	public void writeConstrainedMendsEachKindOfMismatch() throws Exception
	{
		File markers = dir.newFile("markers"), data = dir.newFile("d"), start = dir.newFile("s"), out = dir.newFile("o");
		Files.writeString(markers.toPath(), "m0 1 A C G\nm1 2 A C G\nm2 3 A C G\nm3 4 A C G\n");
		// Agreeing in the other order (kept), one allele wrong, both wrong, one observed allele.
		Files.writeString(data.toPath(), "I id s s\nM m0 A C\nM m1 A C\nM m2 A C\nM m3 A 0\n");
		// Start rows: C A is the input in the other order, A A shares one allele, G G shares none,
		// and C C faces A 0.
		Files.writeString(start.toPath(), "I id s s\nM m0 C A\nM m1 A A\nM m2 G G\nM m3 C C\n");
		MarkerInfo info = new MarkerInfo(markers);
		for ( int seed = 0; seed < 8; seed++ )
		{
			// Eight seeds; the output holds two bytes per marker, the allele indexes of the pair
			// written.
			Individual ind = UnphasedWriter.create(new File[] {data}, info, java.util.Collections.emptySet(), 2, seed, true, false)[0];
			ind.writeConstrained(start, out, 1);
			byte[] rows = Files.readAllBytes(out.toPath());
			// m0 keeps the start order, C then A, which is 1 0.
			assertArrayEquals(new byte[] {1, 0}, java.util.Arrays.copyOfRange(rows, 0, 2));
			// m1 and m2 must end as A and C in some order, so each pair sums to 1.
			for ( int m = 1; m < 3; m++ )
				assertEquals(1, rows[2 * m] + rows[2 * m + 1]);
			// m3, with only A observed, must end as A with C in either order.
			assertTrue(rows[6] == 0 && rows[7] == 1 || rows[6] == 1 && rows[7] == 0);
		}
	}
}
