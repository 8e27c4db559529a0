package phaser;

import model.Alignment;
import java.io.File;
import java.io.PrintWriter;

/**
 * One input file of individuals to phase, and the files of its haplotypes over the iterations.
 * Haplotype files hold one haplotype per row of getRowLength() alleles; the starting samples
 * hold one marker per row.
 */
public interface Individual
{
	/** Writes nSamples sampled pairs (groups) of haplotypes of every individual, one per row. */
	void writeSamples(boolean reverse, Alignment map, File outfile, int nSamples);

	/** As writeSamples, and keeps the genotype posteriors where asked. */
	void writeSampleCopies(boolean reverse, Alignment map, File outfile, int nSamples);

	/** Writes the most likely haplotypes of every individual, one per row. */
	void writeHaplotypes(boolean reverse, Alignment map, File outfile);

	MarkerInfo getMarkers();

	void printSummary(PrintWriter out);

	/** Writes nSamples starting copies of the genotypes, one marker per row. */
	void sampleHaplotypes(File outfile, int nSamples);

	/** Writes nSamples starting copies from a phased data file, one marker per row. */
	void writeConstrained(File constraint, File outfile, int nSamples);

	File getFile();

	/**
	 * This is the number of alleles per row of the haplotype files.
	 */
	int getRowLength();

	int getSampleCount();

	double getErrorRate();

	long getLength();

	String[] getSampleIds();

	GenotypeInput getInput();

	File getTempFile();

	/**
	 * This returns counts of disagreement between a file of haplotype rows and the observed
	 * alleles, with reverse as in writeSamples.
	 */
	int[] getCounts(File constraints, boolean reverse);

	String[] getColumnNames();

	/**
	 * This gives the phasing mode used for this input's individuals.
	 */
	PhaseState getPhasingMode();
}
