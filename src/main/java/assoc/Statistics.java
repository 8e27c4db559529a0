/*
 * Runs association tests for one binary trait, optionally with a permutation test. runTest checks
 * the inputs and counts cases and controls, then computePermutedStats reads every marker and
 * writes observed per-locus statistics to a temporary file. With permutations it also builds an
 * array of null minimum p-values in batches of markers. PValueWriter then receives the temp file's
 * name and that array to write results, and the temp file is deleted afterwards.
 */
package assoc;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import util.CloseableIterator;
import util.FileWriters;
import phaser.TraitFile;

public class Statistics {
	private static final String lineSeparator = System.getProperty("line.separator");
	private final String[] traitFileNames;
	private final TraitFile[] traitFiles;
	private final String[] modelFiles;
	private final int windowStart, windowEnd;

	
	public Statistics(String traitFile, String targetFile, int windowStart, int windowEnd) {
		final Set exclude = Collections.emptySet();
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
		traitFileNames = new String[] {traitFile};
		traitFiles = new TraitFile[] {new TraitFile(new File(traitFile), exclude)};
		modelFiles = new String[] {targetFile};
	}

	
	/**
	 * nPermutations of 0 writes observed statistics only; when diplotypes is true tests must equal
	 * "a" in any case, otherwise the trait must pass checkDiplotypes.
	 */
	public final void runTest(String traitName, String outputDir, PrintWriter out, int nPermutations, long seed, boolean diplotypes, String tests) {
		if(nPermutations<0)
			throw new IllegalArgumentException("nPerms < 0: "+nPermutations);
		final boolean[] trait = traitFiles[0].getTrait(traitName);
		if(trait==null) {
			throw new IllegalArgumentException(
				"trait "+traitName+" not found in "+traitFileNames[0]);
		}
		// Cases are true entries, controls the rest: a trait of [t,t,f,f,f,f] gives 2 cases and 4
		// controls.
		int nCases = countAffected(trait);
		int nCont = trait.length-nCases;
		if(diplotypes) {
			if(!tests.equalsIgnoreCase("a")) {
				throw new IllegalArgumentException(
						"Allelic data: tests = "+tests+" != "+"a");
			}
		}
		else {
			checkDiplotypes(trait);
		}
		AssociationTests tests0 = new AssociationTests(tests, nCases, nCont, true);
		// The temp file is written and closed inside computePermutedStats before PValueWriter gets
		// its name, and it is deleted only after results are written.
		File permsTmp = FileWriters.tempFile("PermTester");
		String permsFN = permsTmp.getAbsolutePath();
		double[] nullMinPValues = computePermutedStats(trait, seed, tests0, diplotypes, nPermutations, permsFN);
		PValueWriter pValueWriter = new PValueWriter(permsFN, outputDir, out, nullMinPValues, tests0);
		pValueWriter.writeResults();
		permsTmp.delete();
	}

	private static int countAffected(final boolean[] trait) {
		int nCases = 0;
		for(int i=0; i<trait.length; ++i) {
			if(trait[i])
				++nCases;
		}
		return nCases;
	}

	/**
	 * Requires an even length and equal values in each pair 2k, 2k+1; messages use 1-based
	 * positions, so a mismatch at indices 2 and 3 reports trait[3] != trait[4].
	 */
	private static void checkDiplotypes(final boolean[] trait) {
		if((trait.length&1)!=0) {
			StringBuilder sb = new StringBuilder();
			sb.append("odd number of trait haplotypes: ");
			sb.append(trait.length);
			sb.append(lineSeparator);
			sb.append("Use \"diplotypes=false\" option with non-diploid data");
			throw new IllegalArgumentException(sb.toString());
		}
		for(int i=0; i<trait.length; i+=2) {
			if(trait[i]!=trait[i+1]) {
				StringBuilder sb = new StringBuilder();
				sb.append("Haplotypes from some individuals do not have same affection status ");
				sb.append("trait["+(i+1)+"] != trait["+(i+2)+"]: ");
				sb.append(lineSeparator);
				sb.append("Use \"diplotypes=false\" option with non-diploid data");
				throw new IllegalArgumentException(sb.toString());
			}
		}
	}

	
	/**
	 * Returns an array of nPerms entries, which is empty when nPerms is 0 and only observed
	 * statistics are written.
	 */
	private double[] computePermutedStats(boolean[] aflags, long seed, AssociationTests tests, 
			boolean diplotypes, int nPerms, String permsFN) {
		assert nPerms>=0;
		// The trait file names serve as the simple marker files and the target file as the window
		// files, read after them.
		CloseableIterator mit = new MarkerIterator(traitFileNames, modelFiles, windowStart, windowEnd);
		PrintWriter observed = FileWriters.open(permsFN);
		System.out.println();
		double[] nullMinPValues = new double[nPerms];
		if(nPerms==0) {
			while(mit.hasNext()) {
				Marker marker = (Marker) mit.next();
				PValueWriter.writeLocus(marker, tests.computeStatistics(aflags, marker), observed);
			}
		}
		else {
			PermutationTest permTest = 
				new PermutationTest(aflags, nPerms, seed, diplotypes, tests);
			int MAX_MARKERS = 10000;
			Marker[] markers = new Marker[MAX_MARKERS];
			// Filled with Double.MAX_VALUE before the first batch; the same array goes to every
			// runPermutations call, so it carries results across batches.
			Arrays.fill(nullMinPValues, Double.MAX_VALUE);
			int totalMarkers = 0;
			while(mit.hasNext()) {
				int nm = 0;
				// Each marker's observed statistics are written as it is read, and at most
				// MAX_MARKERS are buffered per batch.
				while(mit.hasNext() && nm<MAX_MARKERS) {
					Marker marker = (Marker) mit.next();
					markers[nm++] = marker;
					PValueWriter.writeLocus(marker, tests.computeStatistics(aflags, marker), observed);
				}
				// A short batch, which occurs only when the iterator is exhausted, is copied into
				// an exactly sized array so no null slots reach runPermutations; 25000 markers
				// give batches of 10000, 10000, then 5000.
				if(nm<markers.length) {
					Marker[] tmp = new Marker[nm];
					System.arraycopy(markers, 0, tmp, 0, nm);
					markers = tmp;
				}
				permTest.runPermutations(markers, nullMinPValues);
				totalMarkers += nm;
				System.out.println("Permutation test: finished "+totalMarkers+" markers/pseudo-markers");
			}
		}
		// Closing the writer flushes the observed statistics before PValueWriter is given the
		// file.
		mit.close();
		observed.close();
		return nullMinPValues;
	}

	
	/**
	 * Returns positive infinity for an empty array; NaN entries are never picked because every
	 * comparison with NaN is false.
	 */
	public static double minimum(double[] p) {
	    double min = Double.POSITIVE_INFINITY;
	    for(double d : p) {
	        if(d<min)
	            min = d;
	    }
	    return min;
	}
}
