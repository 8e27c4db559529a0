/*
 * Runs the association job end to end through PhaseMain, on a small data file and model file
 * written to a temporary folder. It then checks the p-value, null and log outputs, and that bad
 * arguments fail with an IllegalArgumentException whose message names the problem.
 */
package assoc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import phaser.PhaseMain;

public class AssociationJobTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Sixteen haplotype columns for eight individuals. The trait gives 2 to the first four
	 * individuals (eight case haplotypes) and 1 to the last four; m2's second column is the
	 * missing allele 0.
	 */
	static final String DATA = "I id a a b b c c d d e e f f g g h h\n"
		+ "A dis 2 2 2 2 2 2 2 2 1 1 1 1 1 1 1 1\n"
		+ "M m1 C C C A C A A A A A A A C A A A\n"
		+ "M m2 G 0 G G T G T G T T G T T G G T\n";
	/**
	 * Each line names a cluster and member with the haplotype columns in it: x.GA holds only two
	 * columns, and y has a single member.
	 */
	static final String MODEL = "m2 x GC 0 1 2 4\nm2 x GA 3 5\nm2 y TA 6 7 8 9 10 11 12 13 14 15\n";

	String[] args(String... extra) throws Exception
	{
		File data = dir.newFile("in.dat"), model = dir.newFile("in.model");
		Files.writeString(data.toPath(), DATA);
		Files.writeString(model.toPath(), MODEL);
		// The data and model paths must stay the first two arguments. stopsWithTheCodesMessages
		// rewrites those files by stripping the data= and model= prefixes from a[0] and a[1].
		String[] base = {"data=" + data, "model=" + model, "out=" + new File(dir.getRoot(), "out")};
		String[] all = new String[base.length + extra.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(extra, 0, all, base.length, extra.length);
		return all;
	}

	List<String> read(String name) throws Exception
	{ return Files.readAllLines(new File(dir.getRoot(), name).toPath()); }

	@Test
	public void writesPValuesNullAndLog() throws Exception
	{
		PhaseMain.run(args("trait=dis", "tests=ad", "nperms=19", "seed=5", "diplotypes=true",
			"mincount=3", "smallcount=1"));
		List<String> pval = read("out.pval");
		assertTrue(pval.get(0).contains("allelic_p") && pval.get(0).contains("min_p_perm"));
		// m1: C is minor (5 of 16), 4 of the 5 in the 8 case haplotypes: two-sided Fisher p =
		// 0.28205 (by hand).
		String[] m1 = pval.get(1).trim().split("\\s+");
		assertEquals("m1", m1[0]);
		assertEquals("C", m1[1]);
		assertEquals(0.28205, Double.parseDouble(m1[2]), 1e-4);
		// m2 gives one row (G, the missing allele skipped); the model gives x.GC only: x.GA is
		// below mincount, and y has nothing beyond its first member, below smallcount.
		assertEquals("m2", pval.get(2).trim().split("\\s+")[0]);
		assertTrue(pval.get(3).contains("x.GC"));
		assertEquals(4, pval.size());
		assertEquals(19, read("out.null").size());
		// The permutation p-value is the last field of the row.
		double perm = Double.parseDouble(m1[m1.length - 1]);
		assertTrue(perm > 0 && perm <= 1);
		assertTrue(String.join("\n", read("out.log")).contains("with permutation p-value < 0.2"));
	}

	@Test
	public void stopsWithTheCodesMessages() throws Exception
	{
		String[] a = args();
		assertMessage("trait nope not found", cat(a, "trait=nope"));
		assertMessage("Unknown test code: xyz", cat(a, "trait=dis", "tests=xyz"));
		// Three haplotype columns leave an odd number of trait values.
		Files.writeString(new File(a[0].substring(5)).toPath(), "I id a a b\nA dis 2 2 1\nM m1 A C A\n");
		assertMessage("odd number of trait haplotypes", cat(a, "trait=dis"));
		// Asking for tests ard with diplotypes=false must fail with a message mentioning allelic
		// data.
		assertMessage("Allelic data", cat(a, "trait=dis", "tests=ard", "diplotypes=false"));
		// With diplotypes=false the odd-column data file is accepted, and the run with this
		// rewritten model must write four lines to out.pval.
		Files.writeString(new File(a[1].substring(6)).toPath(), "m1 x A 0 2\nm1 x C 1\n");
		PhaseMain.run(cat(a, "trait=dis", "diplotypes=false"));
		assertEquals(4, read("out.pval").size());
	}

	/**
	 * Appends arguments into a copy, leaving the original array unchanged.
	 */
	static String[] cat(String[] a, String... b)
	{
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	static void assertMessage(String part, String[] args)
	{
		try
		{
			PhaseMain.run(args);
			fail("no error");
		}
		catch (IllegalArgumentException e)
		{ assertTrue(e.getMessage(), e.getMessage().contains(part)); }
	}
}
