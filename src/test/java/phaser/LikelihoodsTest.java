/*
 * Tests how SignalData reads per-marker genotype likelihoods and which inputs it rejects. It also
 * covers SignalReverser's transposition on disk and the arithmetic of PairLikelihoods. Each test
 * writes a markers file and a likelihoods file into a temporary folder through signal, then drains
 * the iterators that SignalData opens with all, which closes them after reading. The fixed header
 * names two samples, s1 and s2, with three columns each, so a record holds six values, three per
 * sample.
 */
package phaser;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import model.Alignment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import util.CloseableIterator;
import util.FileWriters;
import util.SignalReverser;

public class LikelihoodsTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Value that each entry of an uninformative triple takes after normalisation.
	 */
	static final double T = 1.0 / 3;

	/**
	 * Puts the fixed header in front of the given rows, so callers pass only data lines, and
	 * builds SignalData over both files for samples s1 and s2.
	 */
	SignalData signal(String markers, String likelihoods, double maxLR) throws Exception
	{
		File mk = dir.newFile(), lk = dir.newFile();
		Files.writeString(mk.toPath(), markers);
		Files.writeString(lk.toPath(), "marker alleleA alleleB s1 s1 s1 s2 s2 s2\n" + likelihoods);
		return new SignalData(lk, maxLR, new MarkerInfo(mk), new HashSet(Arrays.asList("s1", "s2")));
	}

	/**
	 * Collects every record as a double array and then closes the iterator, so each caller
	 * releases the file it reads.
	 */
	static List<double[]> all(CloseableIterator it)
	{
		List<double[]> records = new ArrayList<>();
		while ( it.hasNext() ) records.add((double[])it.next());
		it.close();
		return records;
	}

	@Test
	public void signalDataNormalisesAndReordersTheLikelihoods() throws Exception
	{
		SignalData sd = signal("m1 1 A C\nm2 2 A C\nm3 3 G T\n",
			"m1 A C 0.6 0.2 0.2 0.1 0.9 0\nm3 G T 2 2 4 0 0 1\n", 1000);
		assertEquals("marker alleleA alleleB s1 s1 s1 s2 s2 s2", sd.getHeader());
		assertArrayEquals(new String[] {"s1", "s2"}, sd.getIds());
		// Four chromosomes for two samples, two each.
		assertEquals(4, sd.getChromosomeCount());
		assertEquals(3, sd.getMarkerCount());
		// m2 is absent: thirds, 2 per chromosome pair counted as uninformative.
		assertEquals(4, sd.getSummaryCount());
		assertEquals(12.0, sd.getSummaryTotal(), 0.0);
		// Sampled records come one per marker in markers-file order, so the absent m2 appears
		// between m1 and m3 as six thirds.
		List<double[]> sampled = all(sd.openSampled());
		assertEquals(3, sampled.size());
		assertArrayEquals(new double[] {0.6, 0.2, 0.2, 0.1, 0.9, 0}, sampled.get(0), 1e-12);
		assertArrayEquals(new double[] {T, T, T, T, T, T}, sampled.get(1), 1e-12);
		// m3's first sample, 2 2 4, is divided by its sum 8 to give 0.25 0.25 0.5; the second, 0 0
		// 1, already sums to 1.
		assertArrayEquals(new double[] {0.25, 0.25, 0.5, 0, 0, 1}, sampled.get(2), 1e-12);
		// openMarkers yields the transpose, one record per column across the three markers;
		// openReversed gives the same with the markers in reverse order, so markers.get(k)[m] and
		// reversed.get(k)[2 - m] must both equal sampled.get(m)[k].
		List<double[]> markers = all(sd.openMarkers()), reversed = all(sd.openReversed());
		assertEquals(6, markers.size());
		for ( int k = 0; k < 6; k++ )
			for ( int m = 0; m < 3; m++ )
			{
				assertEquals(sampled.get(m)[k], markers.get(k)[m], 0.0);
				assertEquals(sampled.get(m)[k], reversed.get(k)[2 - m], 0.0);
			}
	}

	@Test
	public void signalDataStopsWithItsMessages() throws Exception
	{
		// Each case gives markers text, likelihood rows and a fragment the exception message must
		// contain: markers out of order, a three-allele marker, alleles that differ from the
		// markers file, and a maxLR of 1.
		String[][] cases = {
			{"m1 1 A C\nm2 2 A C\n", "m2 A C 1 0 0 1 0 0\nm1 A C 1 0 0 1 0 0\n", "marker order in markers file is inconsistent"},
			{"m1 1 A C G\n", "m1 A C 1 0 0 1 0 0\n", "Markers cannot have >2 alleles"},
			{"m1 1 A C\n", "m1 A G 1 0 0 1 0 0\n", "ordered alleles in markers file does not match"},
			{"m1 1 A C\n", "m1 A C 1 0 0 1 0 0\n", "maxLR <= 1.0"}};
		for ( String[] c : cases )
			try
			{
				// Only the maxLR case passes 1.0; the others pass 100 so that their own check is
				// the one that fails.
				signal(c[0], c[1], c[2].startsWith("maxLR") ? 1.0 : 100);
				fail(c[2]);
			}
			catch (IllegalArgumentException e)
			{ assertTrue(e.getMessage(), e.getMessage().contains(c[2])); }
	}

	@Test
	public void normaliseCutsByMaxLRAndSetsUninformativeGroupsToThirds() throws Exception
	{
		// maxLR 10: 0.05 * 10 < 0.6 is cut, 0.06 * 10 = 0.6 is kept; a best of 0.34 is
		// uninformative, 0.35 is not.
		SignalData sd = signal("m1 1 A C\n", "m1 A C 0.6 0.06 0.05 0.34 0.2 0.1\n", 10);
		double[] v = all(sd.openSampled()).get(0);
		// The first sample keeps 0.6 and 0.06 and divides them by their sum 0.66; the second,
		// whose best is 0.34, becomes thirds.
		assertArrayEquals(new double[] {0.6 / 0.66, 0.06 / 0.66, 0, T, T, T}, v, 1e-12);
		// Only the uninformative second sample is counted, which gives 2.
		assertEquals(2, sd.getSummaryCount());
		// With 0.35 as best, 0.3 * 10 is not below 0.35, so nothing is cut and all three values
		// are divided by 0.95; the all-zero second sample becomes thirds.
		v = all(signal("m1 1 A C\n", "m1 A C 0.35 0.3 0.3 0 0 0\n", 10).openSampled()).get(0);
		assertArrayEquals(new double[] {0.35 / 0.95, 0.3 / 0.95, 0.3 / 0.95, T, T, T}, v, 1e-12);
	}

	@Test
	public void signalReverserReordersAcrossChunks() throws Exception
	{
		// Seven records of three doubles, each holding 10 * m + k.
		File in = dir.newFile(), out = dir.newFile();
		DataOutputStream s = FileWriters.dataOutputStream(in, false);
		for ( int m = 0; m < 7; m++ )
			for ( int k = 0; k < 3; k++ ) s.writeDouble(10 * m + k);
		s.close();
		// reverse must report 7 and write the transpose: record k holds 10 * m + k for m from 0 to
		// 6.
		assertEquals(7, SignalReverser.reverse(in, 3, out, 2));
		List<double[]> records = all(new util.DoubleRecordIterator(out, 7));
		assertEquals(3, records.size());
		for ( int k = 0; k < 3; k++ )
			for ( int m = 0; m < 7; m++ ) assertEquals(10 * m + k, records.get(k)[m], 0.0);
	}

	@Test
	public void pairLikelihoodsGivesPosteriorsAndExpectedGenotypes() throws Exception
	{
		// Six haplotypes over four sites. s1's best genotype is the first at m1, tied at m2, and
		// the third at m3 and m4; s2 always favours the middle genotype.
		Alignment a = SamplingRulesTest.model(false, "0110", "1010", "0111", "1001", "0110", "1100");
		SignalData sd = signal("m1 1 A C\nm2 2 A C\nm3 3 A C\nm4 4 A C\n",
			"m1 A C 0.9 0.1 0 0 1 0\nm2 A C 0.5 0.5 0.5 0 1 0\nm3 A C 0.1 0.2 0.9 0 1 0\nm4 A C 0 0.1 0.9 0 1 0\n", 1000);
		// values.get(0) to values.get(2) are s1's three genotype columns across the four markers.
		List<double[]> values = all(sd.openMarkers());
		for ( boolean useMax : new boolean[] {true, false} )
		{
			PairLikelihoods pl = new PairLikelihoods(a);
			pl.accumulate(values.get(0), values.get(1), values.get(2), useMax);
			for ( int m = 0; m < 4; m++ ) assertTrue(pl.siteLikelihood(m) > 0);
			// beta starts as ones sized for the last site, and the loop walks the sites from last
			// to first. At each site scaleByWeights must turn beta into posteriors summing to 1,
			// and accumulateCounts must give three genotype counts summing to 1; pairPosteriors
			// then supplies the beta for the next lower site.
			double[] beta = new double[pl.endIndex(3) - pl.startIndex(3)];
			Arrays.fill(beta, 1.0);
			double[] post = new double[0], counts = new double[3];
			for ( int site = 3; site >= 0; site-- )
			{
				post = pl.scaleByWeights(site, beta, post);
				double sum = 0;
				for ( int i = 0; i < pl.endIndex(site) - pl.startIndex(site); i++ ) sum += post[i];
				assertEquals(1.0, sum, 1e-9);
				pl.accumulateCounts(site, post, counts);
				assertEquals(1.0, counts[0] + counts[1] + counts[2], 1e-9);
				double[] v = {values.get(0)[site], values.get(1)[site], values.get(2)[site]};
				// Picks the largest of the three values, preferring the lower index on ties.
				int best = v[0] >= v[1] && v[0] >= v[2] ? 0 : v[1] >= v[2] ? 1 : 2;
				// Site 1 is skipped because s1's values there are equal, so no genotype is best;
				// at every other site the count of the best genotype must exceed 0.5.
				if ( site != 1 ) assertTrue(Arrays.toString(counts), counts[best] > 0.5);
				if ( site > 0 ) beta = pl.pairPosteriors(site, beta, v);
			}
		}
	}
}
