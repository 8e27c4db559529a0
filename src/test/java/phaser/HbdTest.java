/*
 * Checks HBD probabilities on random haplotypes where one individual's two haplotypes agree over
 * markers 10 to 24. The probabilities are produced through PhaseMain into a gzip file and directly
 * through ExactCalculator and SamplingCalculator. Values must be high on the shared stretch, low
 * elsewhere, and move as expected with the three parameters. The test also checks that
 * BlockWindow, PhaserWindow and BlockPhaser step from the last marker back to the first, then
 * return null.
 */
package phaser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import model.Alignment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HbdTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Markers per haplotype.
	 */
	static final int M = 30;

	/** Random haplotypes; the last but one individual shares markers 10 to 24, the last none. */
	static int[][] haplotypes(int n, long seed)
	{
		Random r = new Random(seed);
		int[][] h = new int[2 * n][M];
		for ( int[] x : h ) for ( int m = 0; m < M; m++ ) x[m] = r.nextInt(2);
		// Indices 2n-4 and 2n-3 are the second-to-last individual's two haplotypes. Copying makes
		// them identical at markers 10 to 24, while the last individual's pair stays independently
		// random.
		for ( int m = 10; m < 25; m++ ) h[2 * n - 4][m] = h[2 * n - 3][m];
		return h;
	}

	static MarkerInfo markers(File file) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Each marker line holds a name, a position of m times 1000, and the alleles A and C.
		for ( int m = 0; m < M; m++ ) sb.append("m" + m + " " + m * 1000 + " A C\n");
		Files.writeString(file.toPath(), sb.toString());
		return new MarkerInfo(file);
	}

	static double mean(double[] p, int from, int to)
	{
		double s = 0;
		for ( int m = from; m < to; m++ ) s += p[m];
		return s / (to - from);
	}

	@Test
	public void writesHbdProbabilitiesFromPhaseMain() throws Exception
	{
		File mk = dir.newFile("markers"), data = dir.newFile("hbdtest.dat");
		markers(mk);
		int[][] h = haplotypes(60, 4);
		StringBuilder d = new StringBuilder("I id");
		// Each id appears twice, once per haplotype column.
		for ( int i = 0; i < 60; i++ ) d.append(" s" + i + " s" + i);
		for ( int m = 0; m < M; m++ )
		{
			d.append("\nM m" + m);
			// Allele 0 is written as A and 1 as C.
			for ( int[] x : h ) d.append(x[m] == 0 ? " A" : " C");
		}
		Files.writeString(data.toPath(), d + "\n");
		String out = new File(dir.getRoot(), "r").getPath();
		for ( String[] opts : new String[][] {{"sampling=false", "hbdhaplotypes=true"}, {"sampling=true", "hbdhaplotypes=false"}} )
		{
			PhaseMain.run(new String[] {"markers=" + mk, "unphased=" + data, "out=" + out, "hbd=true",
				"niterations=1", "nsamples=1", "hbdprior=0.2", "hbdrate=0.00005", "hbderror=0.001", opts[0], opts[1]});
			List<String> rows = read(new File(out + ".hbdtest.dat.hbd.gz"));
			// A header plus one row per individual gives 61 lines. The file name is the out
			// prefix, then the data file name, then .hbd.gz.
			assertEquals(61, rows.size());
			assertTrue(rows.get(0).startsWith("id m0 m1 m2"));
			// Rows 59 and 60 belong to the last two individuals: the sharing one and the random
			// one.
			double[] shared = values(rows.get(59)), none = values(rows.get(60));
			// The checked ranges, markers 12 to 22 and 0 to 7, lie well inside and well clear of
			// the shared 10 to 24, away from its edges.
			assertTrue(rows.get(59), mean(shared, 12, 23) > 0.5);
			assertTrue(rows.get(59), mean(shared, 0, 8) < 0.1);
			assertTrue(rows.get(60), mean(none, 0, M) < 0.1);
		}
		// With noprefix=true the output file is named from the data file alone, relative to the
		// working directory, so finally removes it.
		File bare = new File("hbdtest.dat.hbd.gz");
		try
		{
			PhaseMain.run(new String[] {"markers=" + mk, "unphased=" + data, "out=" + out, "hbd=true", "niterations=0", "noprefix=true"});
			assertEquals(61, read(bare).size());
		}
		finally
		{ bare.delete(); }
	}

	static List<String> read(File f) throws Exception
	{ return new String(new GZIPInputStream(Files.newInputStream(f.toPath())).readAllBytes()).lines().toList(); }

	static double[] values(String row)
	{
		String[] f = row.split(" ");
		double[] v = new double[f.length - 1];
		for ( int i = 1; i < f.length; i++ ) v[i - 1] = Double.parseDouble(f[i]);
		return v;
	}

	static byte[] row(int[] h)
	{
		byte[] b = new byte[h.length];
		for ( int m = 0; m < h.length; m++ ) b[m] = (byte)h[m];
		return b;
	}

	@Test
	public void exactCalculatorIsHighOnASharedStretchAndFollowsItsParameters() throws Exception
	{
		int[][] h = haplotypes(100, 9);
		// The model holds every haplotype but the last four, so neither tested pair is in it.
		String[] model = new String[2 * 100 - 4];
		for ( int i = 0; i < model.length; i++ )
		{
			StringBuilder sb = new StringBuilder();
			for ( int m = 0; m < M; m++ ) sb.append(h[i][m]);
			model[i] = sb.toString();
		}
		Alignment a = SamplingRulesTest.model(false, model);
		MarkerInfo mk = markers(dir.newFile("markers"));
		byte[] x = row(h[196]), y = row(h[197]);
		double[] p = new ExactCalculator(a, mk, 0.05, 1e-4, 0.001).compute(x, y, null);
		for ( double v : p ) assertTrue(v >= 0 && v <= 1);
		assertTrue(mean(p, 12, 23) > 0.8);
		assertTrue(mean(p, 0, 8) < 0.1 && mean(p, 27, M) < 0.1);
		// The last individual's independent pair stays low throughout.
		assertTrue(mean(new ExactCalculator(a, mk, 0.05, 1e-4, 0.001).compute(row(h[198]), row(h[199]), null), 0, M) < 0.1);
		double[] q = new SamplingCalculator(a, mk, 0.05, 1e-4, 0.001).compute(x, y, null);
		// The sampling version must agree with the exact one to within 0.12 at every marker.
		for ( int m = 0; m < M; m++ ) assertEquals(p[m], q[m], 0.12);
		// A larger prior raises the values; a larger rate of change lowers the stretch; a larger
		// HBD error lets a heterozygous marker in the stretch break it less.
		double[] prior = new ExactCalculator(a, mk, 0.2, 1e-4, 0.001).compute(x, y, null);
		assertTrue(mean(prior, 0, M) > mean(p, 0, M) && mean(prior, 7, 25) > mean(p, 7, 25));
		assertTrue(mean(new ExactCalculator(a, mk, 0.05, 1e-3, 0.001).compute(x, y, null), 12, 23) < mean(p, 12, 23));
		// Makes marker 17 heterozygous inside the shared stretch.
		y[17] = (byte)(1 - x[17]);
		double low = new ExactCalculator(a, mk, 0.05, 1e-4, 0.001).compute(x, y, null)[17];
		assertTrue(new ExactCalculator(a, mk, 0.05, 1e-4, 0.05).compute(x, y, null)[17] > low);
	}

	@Test
	public void windowsVisitEveryMarkerOnceFromTheLastThenNone() throws Exception
	{
		// The counts include very small, odd and even numbers of markers.
		for ( int n : new int[] {2, 3, 4, 9, 10, 16, 31} )
		{
			StringBuilder mk = new StringBuilder();
			String[] haps = {"", ""};
			for ( int m = 0; m < n; m++ )
			{
				mk.append("m" + m + " " + m + " A C\n");
				haps[0] += m % 2;
				haps[1] += m % 3 == 0 ? 1 : 0;
			}
			File f = dir.newFile("m" + n);
			Files.writeString(f.toPath(), mk.toString());
			Alignment a = SamplingRulesTest.model(false, haps);
			BlockWindow w = new BlockWindow(a, new MarkerInfo(f), 0.1, 0.01, 0.01);
			// All alleles are 0; only the order of the positions visited is checked.
			w.reset(new byte[n], new byte[n], false, false);
			for ( int m = n - 1; m >= 0; m-- )
				assertEquals(m, w.next().lastPosition());
			assertNull(w.next());
			PhaserWindow p = new PhaserWindow(a);
			p.setAlleles(new byte[n], new byte[n], false, false);
			for ( int m = n - 1; m >= 0; m-- )
				assertEquals(m, p.nextMarker().markerIndex());
			assertNull(p.nextMarker());
			BlockPhaser b = new BlockPhaser(a);
			for ( boolean infParents : new boolean[] {true, false} )
			{
				b.setData(new byte[n], new byte[n], new byte[n], new byte[n], false, infParents);
				for ( int m = n - 1; m >= 0; m-- )
					assertEquals(m, b.next().lastMarker());
				assertNull(b.next());
			}
		}
	}

	@Test
	public void blockWindowKeepsTheLargestValueWhenAskedTo() throws Exception
	{
		String[] haps = {"0000000000", "0100000000", "0000000001", "0100000001", "1111111111"};
		Alignment a = SamplingRulesTest.model(false, haps);
		File f = dir.newFile("m");
		Files.writeString(f.toPath(), "m0 0 A C\nm1 1 A C\nm2 2 A C\nm3 3 A C\nm4 4 A C\nm5 5 A C\nm6 6 A C\nm7 7 A C\nm8 8 A C\nm9 9 A C\n");
		double[][] last = new double[2][];
		for ( int k = 0; k < 2; k++ )
		{
			BlockWindow w = new BlockWindow(a, new MarkerInfo(f), 0.1, 0.01, 0.01);
			// The -1 leaves marker 1 unobserved, so both the first and second model haplotypes fit
			// x.
			byte[] x = {0, -1, 0, 0, 0, 0, 0, 0, 0, 0};
			// The two runs differ only in reset's third argument, which must change the forward
			// values of the first node returned.
			w.reset(x, x, k == 1, false);
			BlockNode node = w.next();
			last[k] = new double[node.size()];
			for ( int i = 0; i < last[k].length; i++ ) last[k][i] = node.forward(i);
		}
		assertFalse(java.util.Arrays.equals(last[0], last[1]));
	}
}
