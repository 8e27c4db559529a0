/*
 * Runs phasing of unphased genotypes end to end through PhaseMain on simulated data. It checks the
 * phased file against both the input genotypes and the haplotypes that made them. write draws N
 * individuals from four random haplotype types, swaps each pair's order at random per marker,
 * blanks about one allele in forty and returns the true pairs. The tests then score phase between
 * consecutive heterozygous markers and require repeated runs with one seed to match byte for byte.
 * They also run the optional outputs and check the error for an unknown allele.
 */
package phaser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnphasedJobTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * M markers and N individuals.
	 */
	static final int M = 24, N = 30;

	/**
	 * Writes a markers file and a data file of N individuals whose haplotypes are drawn from four
	 * types; every fifth is homozygous, a few alleles are missing. Returns the true haplotypes.
	 */
	static int[][] write(File markers, File data, long seed) throws Exception
	{
		Random r = new Random(seed);
		int[][] types = new int[4][M];
		for ( int[] t : types ) for ( int m = 0; m < M; m++ ) t[m] = r.nextInt(2);
		StringBuilder mk = new StringBuilder(), d = new StringBuilder("I id");
		for ( int m = 0; m < M; m++ ) mk.append("m" + m + " " + (m + 1) * 100 + " A C\n");
		// Two truth rows per individual; when i is divisible by 5, both rows are the same type, so
		// that individual is homozygous at every marker.
		int[][] truth = new int[2 * N][];
		for ( int i = 0; i < N; i++ )
		{
			truth[2 * i] = types[r.nextInt(4)];
			truth[2 * i + 1] = i % 5 == 0 ? truth[2 * i] : types[r.nextInt(4)];
			d.append(" s" + i + " s" + i);
		}
		for ( int m = 0; m < M; m++ )
		{
			d.append("\nM m" + m);
			for ( int i = 0; i < N; i++ )
			{
				// A random swap per marker and individual hides the phase in the data file.
				boolean swap = r.nextBoolean();
				for ( int k = 0; k < 2; k++ )
					d.append(r.nextInt(40) == 0 ? " 0" : truth[2 * i + (swap ? 1 - k : k)][m] == 0 ? " A" : " C");
			}
		}
		Files.writeString(markers.toPath(), mk.toString());
		Files.writeString(data.toPath(), d + "\n");
		return truth;
	}

	/**
	 * Returns marker m's alleles, skipping the header line and the 'M' and name fields.
	 */
	static String[] allelesOf(List<String> lines, int m)
	{ String[] f = lines.get(m + 1).split(" "); return java.util.Arrays.copyOfRange(f, 2, f.length); }

	@Test
	public void phasesUnphasedGenotypes() throws Exception
	{
		File markers = dir.newFile("markers"), data = dir.newFile("geno.dat");
		int[][] truth = write(markers, data, 11);
		String out = new File(dir.getRoot(), "res").getPath();
		// Runs once with pairsample true and once with false, both into the same output.
		for ( String sampler : new String[] {"true", "false"} )
		{
			PhaseMain.run(new String[] {"markers=" + markers, "unphased=" + data, "out=" + out,
				"seed=5", "pairsample=" + sampler});
			List<String> in = Files.readAllLines(data.toPath()), res = Files.readAllLines(new File(out + ".geno.dat.phased").toPath());
			assertEquals(in.get(0), res.get(0));
			int right = 0, pairs = 0;
			for ( int i = 0; i < N; i++ )
			{
				int last = -1;
				for ( int m = 0; m < M; m++ )
				{
					String[] g = allelesOf(in, m), h = allelesOf(res, m);
					String a = g[2 * i], b = g[2 * i + 1], x = h[2 * i], y = h[2 * i + 1];
					assertFalse(x.equals("0") || y.equals("0"));
					assertTrue((a.equals("0") || a.equals(x)) && (b.equals("0") || b.equals(y))
						|| (a.equals("0") || a.equals(y)) && (b.equals("0") || b.equals(x)));
					// Only markers where the true pair differs carry phase; homozygous markers are
					// skipped.
					if ( truth[2 * i][m] == truth[2 * i + 1][m] ) continue;
					if ( last >= 0 )
					{
						pairs++;
						// truePhase asks whether the first true haplotype has the same allele at m
						// and at last, and phased asks the same of the first output haplotype. A
						// match counts as right whichever haplotype the output put first.
						boolean truePhase = truth[2 * i][m] == truth[2 * i][last];
						boolean phased = x.equals(allelesOf(res, last)[2 * i]);
						right += truePhase == phased ? 1 : 0;
					}
					last = m;
				}
			}
			// More than 85% of adjacent heterozygous pairs must be phased correctly.
			assertTrue(right + " of " + pairs, right > 0.85 * pairs);
		}
		// Repeats the last run, pairsample=false, which must reproduce its file byte for byte.
		byte[] first = Files.readAllBytes(new File(out + ".geno.dat.phased").toPath());
		PhaseMain.run(new String[] {"markers=" + markers, "unphased=" + data, "out=" + out, "seed=5", "pairsample=false"});
		assertArrayEquals(first, Files.readAllBytes(new File(out + ".geno.dat.phased").toPath()));
	}

	@Test
	public void everyBranchRunsFromPhaseMain() throws Exception
	{
		File markers = dir.newFile("markers"), data = dir.newFile("geno.dat");
		write(markers, data, 3);
		String out = new File(dir.getRoot(), "a").getPath(), out2 = new File(dir.getRoot(), "b").getPath();
		// One iteration with reportcopies, blocksize 5 and three samples. The gprobs file must
		// hold a header plus M rows, each with three leading fields and three probabilities per
		// individual summing to 1 within 1e-3.
		PhaseMain.run(new String[] {"markers=" + markers, "unphased=" + data, "out=" + out,
			"niterations=1", "reportcopies=true", "blocksize=5", "nsamples=3"});
		List<String> probs = Files.readAllLines(new File(out + ".geno.dat.gprobs").toPath());
		assertEquals(M + 1, probs.size());
		String[] p = probs.get(1).split(" ");
		assertEquals(3 + 3 * N, p.length);
		assertEquals(1.0, Double.parseDouble(p[3]) + Double.parseDouble(p[4]) + Double.parseDouble(p[5]), 1e-3);
		// The log must report no disagreement with the input.
		assertTrue(String.join("\n", Files.readAllLines(new File(out + ".log").toPath())).contains("disagree with the input: 0 and 0"));
		// A run started from the first run's phased output must also report none.
		PhaseMain.run(new String[] {"markers=" + markers, "unphased=" + data, "out=" + out2,
			"start=" + out + ".geno.dat.phased", "niterations=2"});
		assertTrue(String.join("\n", Files.readAllLines(new File(out2 + ".log").toPath())).contains("disagree with the input: 0 and 0"));
	}

	@Test
	public void anAlleleMissingFromTheMarkersFileStops() throws Exception
	{
		File markers = dir.newFile("markers"), data = dir.newFile("geno.dat");
		Files.writeString(markers.toPath(), "m0 1 A C\nm1 2 A C\n");
		// m1 has allele G, which the markers file does not list, so the run must stop with a
		// message naming the allele, the marker and the file.
		Files.writeString(data.toPath(), "I id s s\nM m0 A C\nM m1 A G\n");
		try
		{
			PhaseMain.run(new String[] {"markers=" + markers, "unphased=" + data, "out=" + new File(dir.getRoot(), "x")});
			fail();
		}
		catch (IllegalArgumentException e)
		{ assertTrue(e.getMessage(), e.getMessage().contains("allele G of marker m1 in " + data)); }
	}
}
