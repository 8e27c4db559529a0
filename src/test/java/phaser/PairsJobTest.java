/*
 * Runs parent-offspring phasing end to end through PhaseMain on random families. It also tests the
 * Mendelian error message, TrioWriter's placing of the transmitted allele, ConsistencyCheck and
 * the two trio samplers. The input format shows in write: an 'I id' header with two columns per
 * individual, then one 'M' row per marker, with 0 for a missing allele. The phased output holds
 * three columns per group, which the checks compare with the input genotypes.
 */
package phaser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import model.Alignment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PairsJobTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * M markers and G parent-child groups.
	 */
	static final int M = 20, G = 12;

	/** Writes groups (parent, child) drawn from four haplotype types; a few alleles are missing. */
	static void write(File markers, File data, long seed) throws Exception
	{
		// Four random haplotype types. Each group draws three type indices: the parent uses g[0]
		// and g[1], the child g[0] and g[2], so the two always share type g[0].
		Random r = new Random(seed);
		int[][] types = new int[4][M];
		for ( int[] t : types ) for ( int m = 0; m < M; m++ ) t[m] = r.nextInt(2);
		StringBuilder mk = new StringBuilder(), d = new StringBuilder("I id");
		int[][] groups = new int[G][3];
		for ( int g = 0; g < G; g++ )
		{
			for ( int k = 0; k < 3; k++ ) groups[g][k] = r.nextInt(4);
			d.append(" p" + g + " p" + g + " c" + g + " c" + g);
		}
		// Marker m sits at position m with alleles A for 0 and C for 1; about one allele in thirty
		// is written as 0.
		for ( int m = 0; m < M; m++ )
		{
			mk.append("m" + m + " " + m + " A C\n");
			d.append("\nM m" + m);
			for ( int[] g : groups )
				for ( int k : new int[] {0, 1, 0, 2} )
					d.append(r.nextInt(30) == 0 ? " 0" : types[g[k]][m] == 0 ? " A" : " C");
		}
		Files.writeString(markers.toPath(), mk.toString());
		Files.writeString(data.toPath(), d + "\n");
	}

	/**
	 * True when genotype a,b fits the haplotype pair x,y in either order, where an allele of 0
	 * matches anything.
	 */
	static boolean fits(String a, String b, String x, String y)
	{
		return (a.equals("0") || a.equals(x)) && (b.equals("0") || b.equals(y))
			|| (a.equals("0") || a.equals(y)) && (b.equals("0") || b.equals(x));
	}

	@Test
	public void phasesParentOffspringGroups() throws Exception
	{
		// Four runs write to the same output: trio mode, non-trio twice, then a run started from
		// the previous phased file with two samples.
		File markers = dir.newFile("markers"), data = dir.newFile("fam.dat");
		write(markers, data, 8);
		String out = new File(dir.getRoot(), "r").getPath();
		byte[] previous = null;
		for ( String[] args : new String[][] {{"istrio=true"}, {"istrio=false"}, {"istrio=false"}, {"start=" + out + ".fam.dat.phased", "nsamples=2"}} )
		{
			// The second option defaults to nsamples=4 when a case gives only one.
			String[] all = {"markers=" + markers, "pairs=" + data, "out=" + out, "seed=2", "niterations=4", args[0], args.length > 1 ? args[1] : "nsamples=4"};
			PhaseMain.run(all);
			List<String> in = Files.readAllLines(data.toPath()), res = Files.readAllLines(new File(out + ".fam.dat.phased").toPath());
			assertTrue(res.get(0).startsWith("I id p0 p0 c0 p1 p1 c1"));
			for ( int m = 1; m <= M; m++ )
			{
				String[] g = in.get(m).split(" "), h = res.get(m).split(" ");
				for ( int k = 0; k < G; k++ )
				{
					// For group k the output holds t, u and o. The parent genotype must fit t,u
					// and the child's must fit t,o, so t is the shared haplotype, and no allele
					// may be left missing.
					String t = h[2 + 3 * k], u = h[3 + 3 * k], o = h[4 + 3 * k];
					assertFalse(t.equals("0") || u.equals("0") || o.equals("0"));
					assertTrue(fits(g[2 + 4 * k], g[3 + 4 * k], t, u));
					assertTrue(fits(g[4 + 4 * k], g[5 + 4 * k], t, o));
				}
			}
			byte[] bytes = Files.readAllBytes(new File(out + ".fam.dat.phased").toPath());
			// Every istrio=false run must match the run before it byte for byte. The first
			// therefore compares with the trio run and the second with the first non-trio run; all
			// runs use seed 2.
			if ( args[0].equals("istrio=false") && previous != null ) assertArrayEquals(previous, bytes);
			previous = bytes;
		}
	}

	@Test
	public void aChildThatFitsNeitherParentalAlleleStops() throws Exception
	{
		File markers = dir.newFile("markers"), data = dir.newFile("fam.dat");
		Files.writeString(markers.toPath(), "m0 1 A C\nm1 2 A C\n");
		// At m1 the parent is A A and the child C C, so neither parental allele fits and the run
		// must stop.
		Files.writeString(data.toPath(), "I id p p c c\nM m0 A C A A\nM m1 A A C C\n");
		try
		{
			PhaseMain.run(new String[] {"markers=" + markers, "pairs=" + data, "out=" + new File(dir.getRoot(), "x")});
			fail();
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage().contains("Mendelian Error in file " + data + " for marker m1"));
			assertTrue(e.getMessage().contains("p=A p=A c=C c=C"));
		}
	}

	@Test
	public void resolveHaplotypesPutsTheTransmittedAlleleFirst() throws Exception
	{
		File markers = dir.newFile("markers"), data = dir.newFile("fam.dat"), out = dir.newFile("o");
		Files.writeString(markers.toPath(), "m0 1 A C G\n");
		// swap; second child allele fits only; one parental allele missing (both sides); both
		// missing; child missing.
		Files.writeString(data.toPath(), "I id a a b b c c d d e e f f g g h h i i j j k k l l\n"
			+ "M m0 A C C C A A C A 0 C A A C 0 A A 0 0 G G A C 0 0\n");
		// Alleles are written as their index in the markers file, A 0, C 1, G 2, with -1 for
		// missing, and three bytes per group. For example, parent A C with child C C gives 1 0 1,
		// and parent 0 0 with child G G gives 2 -1 2. With the child missing, only the parental
		// order is free, so bytes 15 and 16 sum to 1 for every seed.
		for ( int seed = 0; seed < 6; seed++ )
		{
			Individual ind = TrioWriter.create(new File[] {data}, new MarkerInfo(markers), java.util.Collections.emptySet(), seed, true, true)[0];
			ind.sampleHaplotypes(out, 1);
			byte[] r = Files.readAllBytes(out.toPath());
			assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 2, -1, 2}, java.util.Arrays.copyOf(r, 15));
			assertEquals(1, r[15] + r[16]);
			assertEquals(-1, r[17]);
		}
	}

	@Test
	public void consistencyTreatsMissingAsAnything()
	{
		// -1 in any position passes isConsistent here, while (0, 0, 1) fails.
		assertTrue(ConsistencyCheck.isConsistent((byte)0, (byte)1, (byte)1));
		assertFalse(ConsistencyCheck.isConsistent((byte)0, (byte)0, (byte)1));
		assertTrue(ConsistencyCheck.isConsistent((byte)-1, (byte)0, (byte)1));
		assertTrue(ConsistencyCheck.isConsistent((byte)0, (byte)0, (byte)-1));
		assertTrue(ConsistencyCheck.isPairConsistent((byte)0, (byte)1, (byte)1, (byte)0));
		assertFalse(ConsistencyCheck.isPairConsistent((byte)0, (byte)1, (byte)1, (byte)1));
		assertTrue(ConsistencyCheck.isPairConsistent((byte)-1, (byte)1, (byte)1, (byte)2));
		// A -1 does not make the pair consistent when the remaining alleles conflict.
		assertFalse(ConsistencyCheck.isPairConsistent((byte)0, (byte)0, (byte)-1, (byte)1));
	}

	@Test
	public void bothTrioSamplersAgreeWithTheFourRows()
	{
		// Six model haplotypes over seven sites; p1,p2 are the parent genotype and c1,c2 the
		// child's, with -1 for missing.
		Alignment a = SamplingRulesTest.model(false, "0101100", "1100011", "0011010", "1111111", "0101100", "0011010");
		byte[] p1 = {0, 1, -1, 1, 1, 0, 0}, p2 = {1, 1, 0, 0, -1, 1, 1}, c1 = {0, 0, 1, 1, -1, 1, 0}, c2 = {0, 1, 0, 1, 1, 0, -1};
		for ( TrioSampler s : new TrioSampler[] {new FullTrioSampler(a, 1), new HalfTrioSampler(a, 1)} )
		{
			// Six rows hold two sampled trios. Rows k and k+1 must fit the parent and rows k and
			// k+2 the child, so row k is the shared haplotype.
			byte[][] out = new byte[6][7];
			s.sample(p1, p2, c1, c2, out);
			for ( int k = 0; k < 6; k += 3 )
			{
				SamplingRulesTest.assertAgrees(p1, p2, out[k], out[k + 1]);
				SamplingRulesTest.assertAgrees(c1, c2, out[k], out[k + 2]);
			}
			// phase fills three rows in the same layout from the same genotypes.
			s.phase(out[0], out[1], out[2], p1, p2, c1, c2);
			SamplingRulesTest.assertAgrees(p1, p2, out[0], out[1]);
			SamplingRulesTest.assertAgrees(c1, c2, out[0], out[2]);
		}
	}
}
