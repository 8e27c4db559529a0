package phaser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The program's key=value arguments.
 */
public final class Options
{
	private final Map values = new HashMap();

	public Options(String[] args)
	{
		for ( String arg : args )
		{
			int eq = arg.indexOf('=');
			// eq < 1 rejects an argument with no '=' and one with an empty key; the value itself
			// may be empty.
			if ( eq < 1 )
				throw new IllegalArgumentException("argument is not key=value: " + arg);
			// A repeated key keeps its last value.
			this.values.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
	}

	private String get(String key, String defaultValue)
	{
		String value = (String)this.values.get(key);
		return value == null ? defaultValue : value;
	}

	private String require(String key)
	{
		String value = (String)this.values.get(key);
		if ( value == null ) throw new IllegalArgumentException("missing argument: " + key + "=");
		return value;
	}

	/**
	 * A value that is not a number throws NumberFormatException.
	 */
	private int getInt(String key, int defaultValue)
	{ return Integer.parseInt(this.get(key, Integer.toString(defaultValue))); }

	/**
	 * Any value other than "true", in any letter case, reads as false.
	 */
	private boolean getBoolean(String key, boolean defaultValue)
	{ return Boolean.parseBoolean(this.get(key, Boolean.toString(defaultValue))); }

	public String outputPrefix()
	{ return this.require("out"); }

	/**
	 * The default seed is fixed, so runs without seed= repeat their draws.
	 */
	public long seed()
	{ return Long.parseLong(this.get("seed", "-99999")); }

	/** The markers file; null when no phasing is asked for. */
	public String markersFile()
	{ return this.get("markers", null); }

	/** Data files of unphased individuals, two haplotype columns each. */
	public String[] unphasedFiles()
	{ return this.list("unphased"); }

	/** Data files of parent-offspring groups, four haplotype columns each: parent, then child. */
	public String[] pairFiles()
	{ return this.list("pairs"); }

	/** True to sample the groups with FullTrioSampler, false with HalfTrioSampler. */
	public boolean isTrio()
	{ return this.getBoolean("istrio", true); }

	/** True to list every column of a group in the log, false each individual once. */
	public boolean reportFirst()
	{ return this.getBoolean("reportfirst", false); }

	/** Phased data files to start from, one per input file; empty to start from the genotypes. */
	public String[] startFiles()
	{ return this.list("start"); }

	/** Ids of the haplotype columns to leave out of the inputs. */
	public Set excludedIds()
	{ return new HashSet(Arrays.asList(this.list("exclude"))); }

	private String[] list(String key)
	{
		String value = this.get(key, "");
		// An empty value gives no entries; split drops trailing empty strings, so "a," gives one
		// entry and ",a" gives two.
		return value.length() == 0 ? new String[0] : value.split(",");
	}

	/** Sampled copies of each individual's haplotypes per iteration. */
	public int nSamples()
	{ return this.getInt("nsamples", 4); }

	public int nIterations()
	{ return this.getInt("niterations", 10); }

	/** True to sample pairs with PairSampler, false with ShuffleUnphasedSampler. */
	public boolean pairSample()
	{ return this.getBoolean("pairsample", true); }

	/** True to write each individual's genotype probabilities, summed over the iterations. */
	public boolean reportCopies()
	{ return this.getBoolean("reportcopies", false); }

	/** Markers held in memory while an input's haplotype rows are written. */
	public int blockSize()
	{ return this.getInt("blocksize", 1000); }

	/** True to write each unphased individual's HBD probabilities. */
	public boolean hbd()
	{ return this.getBoolean("hbd", false); }

	/** True to compute them on the phased haplotypes, false on the genotypes as read. */
	public boolean hbdHaplotypes()
	{ return this.getBoolean("hbdhaplotypes", true); }

	/** True for SamplingCalculator, false for ExactCalculator. */
	public boolean useSampling()
	{ return this.getBoolean("sampling", false); }

	/** The prior probability that a marker is HBD. */
	public double hbdPrior()
	{ return Double.parseDouble(this.get("hbdprior", "0.05")); }

	/** The rate of HBD starts and ends per unit of marker position. */
	public double hbdRate()
	{ return Double.parseDouble(this.get("hbdrate", "0.0001")); }

	/** The probability that an allele of an HBD pair differs from the other. */
	public double hbdError()
	{ return Double.parseDouble(this.get("hbderror", "0.001")); }

	/** True to name the HBD files by the input's name alone. */
	public boolean suppressOutputPrefix()
	{ return this.getBoolean("noprefix", false); }

	/** The name of the trait to test; null when no test is asked for. */
	public String trait()
	{ return this.get("trait", null); }

	public String dataFile()
	{ return this.require("data"); }

	public String modelFile()
	{ return this.require("model"); }

	public String tests()
	{ return this.get("tests", "a"); }

	public int permutations()
	{ return this.getInt("nperms", 0); }

	/** True when the data are diplotypes, false for non-diploid data (the allelic test only). */
	public boolean diplotypes()
	{ return this.getBoolean("diplotypes", true); }

	/** A cluster member gives a marker when its count reaches this. */
	public int minCount()
	{ return this.getInt("mincount", 1); }

	/** A cluster gives markers when its count beyond its first member reaches this. */
	public int smallCount()
	{ return this.getInt("smallcount", 0); }
}
