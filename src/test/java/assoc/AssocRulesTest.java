package assoc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssocRulesTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void fisherTableMatchesHandValuesInBothHalves()
	{
		// 3 cases, 4 controls: rows 0..3 are stored, rows 4..7 are read through the complement.
		for ( boolean eager : new boolean[] {true, false} )
		{
			// Both settings must give the same values.
			FisherExactTable t = new FisherExactTable(3, 4, eager);
			// With 2 carriers among 7, 6, 12 and 3 of the 21 tables have 0, 1 and 2 of them among
			// cases. Summing the tables no likelier than the one seen gives (6 + 3) / 21 = 3 / 7
			// for 0 cases.
			assertEquals(3.0 / 7, t.probabilityOf(0, 2), 1e-12);
			assertEquals(1.0, t.probabilityOf(1, 2), 1e-12);
			assertEquals(1.0 / 7, t.probabilityOf(2, 2), 1e-12);
			// With 5 carriers, cases 1, 2 and 3 have 3, 12 and 6 of 21 tables, so 1 case gives 3 /
			// 21 = 1 / 7.
			assertEquals(1.0 / 7, t.probabilityOf(1, 5), 1e-12);
			assertEquals(1.0, t.probabilityOf(2, 5), 1e-12);
			assertEquals(3.0 / 7, t.probabilityOf(3, 5), 1e-12);
		}
	}

	@Test
	public void permutationPValueIsTheRankAmongNullMinima() throws Exception
	{
		File in = dir.newFile("stats");
		Files.writeString(in.toPath(), "m1 A 0.05 0.05\nm2 C 0.03 0.03\nm3 G 0.2 0.2\n");
		StringWriter log = new StringWriter();
		AssociationTests tests = new AssociationTests("a", 4, 4, true);
		String prefix = new File(dir.getRoot(), "o").getPath();
		PValueWriter w = new PValueWriter(in.getPath(), prefix, new PrintWriter(log, true),
			new double[] {0.2, 0.05, 0.01, 0.05}, tests);
		w.writeResults();
		List<String> rows = Files.readAllLines(new File(prefix + ".pval").toPath());
		// (count of null minima at or below the value + 1) / (permutations + 1)
		assertEquals(0.8, last(rows.get(1)), 1e-9);
		assertEquals(0.4, last(rows.get(2)), 1e-9);
		assertEquals(1.0, last(rows.get(3)), 1e-9);
		// One line per permutation.
		assertEquals(4, Files.readAllLines(new File(prefix + ".null").toPath()).size());
		assertFalse(log.toString().contains("significant"));
	}

	static double last(String row)
	{
		String[] f = row.trim().split("\\s+");
		return Double.parseDouble(f[f.length - 1]);
	}

	@Test
	public void markerCountsMinorDominantRecessive()
	{
		// Allele 1 is the majority (4 of 7), so allele 0 is counted as minor; the odd last
		// haplotype counts only toward minor alleles.
		Marker m = new Marker("m", "1", 1, new int[] {1, 1, 1, 0, 0, 0, 1});
		// Pairs (1,1), (1,0), (0,0) and a lone 1 give three 0s, two pairs carrying a 0 and one
		// pair carrying two.
		assertEquals(3, m.minorCount());
		assertEquals(2, m.domCount());
		assertEquals(1, m.recCount());
		boolean[] trait = {true, true, false, false, true, true, false};
		// Case haplotypes 0, 1, 4 and 5 hold two 0s, both in the case pair (0,0).
		assertEquals(2, m.countMinorAlleles(trait));
		assertEquals(1, m.countDominant(trait));
		assertEquals(1, m.countRecessive(trait));
		// Reference allele minor, odd last haplotype carries it.
		m = new Marker("m", "1", 1, new int[] {1, 0, 0, 0, 1});
		// Pairs (1,0), (0,0) and a lone 1 give two 1s, one carrying pair and no homozygous pair.
		// Of the case haplotypes, only the lone one carries a 1.
		assertEquals(2, m.minorCount());
		assertEquals(1, m.domCount());
		assertEquals(0, m.recCount());
		assertEquals(1, m.countMinorAlleles(new boolean[] {false, true, true, true, true}));
		// The boolean form behaves the same way.
		m = new Marker("m", "x", new boolean[] {true, true, false, true, false, false});
		// Three of each value, so either allele taken as minor gives 3, 2 and 1.
		assertEquals(3, m.minorCount());
		assertEquals(2, m.domCount());
		assertEquals(1, m.recCount());
	}

	@Test
	public void pairShuffleKeepsPairsAndHaplotypeShuffleDoesNot()
	{
		// Two individuals homozygous for the minor allele: with pairs kept the case count of
		// minor alleles is always even.
		int[] data = new int[20];
		// Haplotypes 0, 1 and 6, 7 are individuals 0 and 3.
		data[0] = data[1] = data[6] = data[7] = 1;
		Marker m = new Marker("m", "1", 1, data);
		boolean[] labels = new boolean[20];
		// The first ten haplotypes, five individuals, are cases.
		for ( int i = 0; i < 10; i++ ) labels[i] = true;
		AssociationTests tests = new AssociationTests("a", 10, 10, true);
		List even = new ArrayList();
		// Statistics for 0, 2 and 4 minor alleles among cases, the only counts possible when pairs
		// stay together.
		for ( int k = 0; k <= 4; k += 2 )
			even.add(tests.computeStatistics(counted(k), m)[0]);
		for ( boolean fisherYates : new boolean[] {false, true} )
		{
			double[] nulls = new double[200];
			java.util.Arrays.fill(nulls, Double.MAX_VALUE);
			new PermutationTest(labels, nulls.length, 7L, fisherYates, tests).runPermutations(new Marker[] {m}, nulls);
			boolean allEven = true;
			for ( double p : nulls ) allEven &= even.contains(p);
			// Shuffling single haplotypes must produce an odd count within the 200 permutations
			// for this seed.
			assertEquals(!fisherYates, allEven);
		}
	}

	// Labels with k of the minor haplotypes (0, 1, 6, 7) among 10 cases.
	static boolean[] counted(int k)
	{
		boolean[] l = new boolean[20];
		int[] minor = {0, 1, 6, 7};
		for ( int i = 0; i < k; i++ ) l[minor[i]] = true;
		// Fills the remaining cases from haplotype 8 on. With k = 2, that is 0, 1 and 8 to 15.
		for ( int i = 8, n = k; n < 10; i++, n++ ) l[i] = true;
		return l;
	}

	@Test
	public void iteratorsSkipMissingAlleleComplementAndSmallClusters() throws Exception
	{
		File data = dir.newFile("d");
		Files.writeString(data.toPath(), "I id a a b b\nM two A 0 C A\nM three A C G 0\nM none 0 0 0 0\n");
		List names = new ArrayList();
		MarkerDataIterator it = new MarkerDataIterator(data.getPath(), null);
		while ( it.hasNext() )
		{
			Marker mk = (Marker)it.next();
			names.add(mk.getMarkerId() + mk.getRefAllele());
		}
		// "two" has alleles A and C and gives one row. "three" has A, C and G and gives all three.
		// "none" has only missing alleles and gives nothing.
		assertEquals(java.util.Arrays.asList("twoA", "threeA", "threeC", "threeG"), names);

		File model = dir.newFile("mo");
		Files.writeString(model.toPath(), "s1 x a 0 1 2\ns1 y c 3\ns2 x a 0\ns2 x b 1 2 3\n");
		names.clear();
		// smallcount=1 drops both one-member clusters of s1, so the whole model gives nothing,
		// and keeps s2's x, members largest first.
		HaplotypeFileIterator h = new HaplotypeFileIterator(model.getPath(), 1, 1);
		while ( h.hasNext() )
		{
			Marker mk = (Marker)h.next();
			names.add(mk.getMarkerId() + mk.getRefAllele());
		}
		// b has three members and a has one.
		assertEquals(java.util.Arrays.asList("s2x.b", "s2x.a"), names);
	}
}
