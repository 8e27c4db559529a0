/*
 * Reads key=value options, then runs up to two jobs in order: an association test when a trait is
 * given, then phasing when a markers file is given. Phasing gathers unphased and parent-offspring
 * inputs into one array and gives each its own temporary samples file. Each iteration builds one
 * model from all the samples files, and then each input draws new copies, which are rewritten into
 * its samples file. Samples files hold one marker per row, while the copy and haplotype files hold
 * one haplotype per row. A last forward model yields the most likely haplotypes, which are written
 * as phased data, log lines and, where present, genotype probabilities.
 */
package phaser;

import assoc.Statistics;
import model.Alignment;
import util.FileWriters;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * The program's start: reads key=value arguments and runs the jobs they ask for.
 */
public final class PhaseMain
{
	private PhaseMain() {}

	public static void main(String[] args)
	{
		// Only an IllegalArgumentException, such as the start= count check, becomes a one-line
		// error with exit status 1; other exceptions propagate.
		try
		{ run(args); }
		catch (IllegalArgumentException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(1);
		}
	}

	public static void run(String[] args)
	{
		Options options = new Options(args);
		// The log is opened before either job runs, so the finally block closes it even when the
		// test or phasing throws.
		PrintWriter log = FileWriters.open(options.outputPrefix() + ".log");
		log.println("arguments: " + String.join(" ", args));
		try
		{
			if ( options.trait() != null )
			{
				Statistics statistics = new Statistics(options.dataFile(), options.modelFile(),
					options.minCount(), options.smallCount());
				statistics.runTest(options.trait(), options.outputPrefix(), log,
					options.permutations(), options.seed(), !options.diplotypes(), options.tests());
			}
			if ( options.markersFile() != null )
				phase(options, log);
		}
		finally
		{ log.close(); }
	}

	/**
	 * Phases the input files: starting samples, then iterations that build the model from all
	 * current samples and sample anew, the direction alternating, then the most likely
	 * haplotypes, written as data files.
	 */
	private static void phase(Options options, PrintWriter log)
	{
		MarkerInfo markers = new MarkerInfo(new File(options.markersFile()));
		Individual[] unphased = UnphasedWriter.create(files(options.unphasedFiles()), markers,
			options.excludedIds(), options.blockSize(), options.seed(), options.pairSample(),
			options.reportCopies());
		Individual[] pairs = TrioWriter.create(files(options.pairFiles()), markers,
			options.excludedIds(), options.seed(), options.isTrio(), options.reportFirst());
		// Unphased inputs come first, then pairs; start[j] and samples[j] follow this combined
		// order.
		Individual[] inputs = new Individual[unphased.length + pairs.length];
		System.arraycopy(unphased, 0, inputs, 0, unphased.length);
		System.arraycopy(pairs, 0, inputs, unphased.length, pairs.length);
		String[] start = options.startFiles();
		// An empty start= means every input samples from scratch; otherwise there must be exactly
		// one file per input.
		if ( start.length > 0 && start.length != inputs.length )
			throw new IllegalArgumentException("start= names " + start.length + " files for " + inputs.length + " inputs");
		int nSamples = options.nSamples();
		File[] samples = new File[inputs.length];
		for ( int j = 0; j < inputs.length; j++ )
		{
			samples[j] = FileWriters.tempFile("bgl.samples");
			if ( start.length > 0 )
				inputs[j].writeConstrained(new File(start[j]), samples[j], nSamples);
			else
				inputs[j].sampleHaplotypes(samples[j], nSamples);
		}
		File copies = FileWriters.tempFile("bgl.copies");
		for ( int it = 0; it < options.nIterations(); it++ )
		{
			// Iteration 0 is forward, 1 reversed, 2 forward, and so on.
			boolean reverse = (it & 1) == 1;
			// The model is built once, before any samples file of this iteration is rewritten, so
			// every input in the iteration uses the same model.
			Alignment model = buildModel(samples, markers.size(), reverse);
			for ( int j = 0; j < inputs.length; j++ )
			{
				// The single copies file is overwritten by each input, so it must be converted
				// into samples[j] before the next input writes to it.
				inputs[j].writeSampleCopies(reverse, model, copies, nSamples);
				toMarkerRows(copies, markers.size(), reverse, samples[j]);
			}
		}
		// Building the final model forward keeps the haplotype files in marker order, which
		// writePhased and getCounts read without reversing.
		Alignment model = buildModel(samples, markers.size(), false);
		for ( Individual input : inputs )
		{
			File haplotypes = FileWriters.tempFile("bgl.haplotypes");
			input.writeHaplotypes(false, model, haplotypes);
			input.getInput().setPhased(haplotypes);
			String out = filePrefix(options.outputPrefix(), input.getFile().getName());
			writePhased(input, haplotypes, out + ".phased");
			log.println(input.getFile() + ": " + input.getSampleCount() + " haplotypes, "
				+ input.getRowLength() + " markers, " + input.getLength() + " alleles, "
				+ input.getErrorRate() + " of them missing");
			input.printSummary(log);
			int[] counts = input.getCounts(haplotypes, false);
			// When getCounts returns null, no disagreement line is logged.
			if ( counts != null )
				log.println("phased " + String.join(" and ", input.getColumnNames())
					+ " that disagree with the input: " + counts[0] + " and " + counts[1]);
			if ( input.getTempFile() != null )
				writeProbabilities(input, out + ".gprobs");
		}
		if ( options.hbd() )
			new PosteriorWriter(markers, options, unphased, model, options.hbdHaplotypes(), options.seed());
	}

	private static File[] files(String[] names)
	{
		File[] files = new File[names.length];
		for ( int j = 0; j < names.length; j++ ) files[j] = new File(names[j]);
		return files;
	}

	/** Builds the model from the samples, one marker per row. */
	static Alignment buildModel(File[] samples, int markerCount, boolean reverse)
	{
		FileRowIterator rows = new FileRowIterator(samples, markerCount);
		Alignment model = new Alignment(rows, reverse);
		rows.close();
		return model;
	}

	private static byte[] read(File file)
	{
		try
		{ return Files.readAllBytes(file.toPath()); }
		catch (IOException e)
		{ throw new IllegalStateException("Error reading " + file, e); }
	}

	/**
	 * Rewrites a file of haplotype rows (markers reversed when reverse is true) one marker per
	 * row, forward.
	 */
	static void toMarkerRows(File haplotypes, int markerCount, boolean reverse, File out)
	{
		byte[] in = read(haplotypes);
		// The file is rows of markerCount bytes each. For example, 12 bytes with 4 markers gives 3
		// rows. With reverse, output marker 0 takes byte 3 of each row, which undoes the reversed
		// order.
		int rows = in.length / markerCount;
		byte[] row = new byte[rows];
		DataOutputStream stream = FileWriters.dataOutputStream(out, false);
		for ( int m = 0; m < markerCount; m++ )
		{
			int k = reverse ? markerCount - 1 - m : m;
			for ( int r = 0; r < rows; r++ ) row[r] = in[r * markerCount + k];
			StreamWriter.write(row, stream);
		}
		FileWriters.close(stream);
	}

	/** Writes haplotype rows as a data file, a column per row, named by getSampleIds(). */
	private static void writePhased(Individual input, File haplotypes, String name)
	{
		MarkerInfo markers = input.getMarkers();
		byte[] in = read(haplotypes);
		int n = markers.size();
		PrintWriter out = FileWriters.open(name);
		out.println("I id " + String.join(" ", input.getSampleIds()));
		for ( int m = 0; m < n; m++ )
		{
			StringBuilder sb = new StringBuilder("M ").append(markers.getId(m));
			// Each byte in[r * n + m] is the allele index of haplotype r at marker m, and it is
			// printed as its allele label.
			for ( int r = 0; r < in.length / n; r++ )
				sb.append(' ').append(markers.getAllele(m, in[r * n + m]));
			out.println(sb);
		}
		out.close();
	}

	/**
	 * Writes each individual's genotype probabilities, its posterior sums over the iterations
	 * normalised: a header of the marker, its two alleles and each id three times, then per
	 * marker the probabilities of 0, 1 and 2 copies of the second allele.
	 */
	private static void writeProbabilities(Individual input, String name)
	{
		MarkerInfo markers = input.getMarkers();
		// Two haplotype columns per individual give the individual count.
		int n = markers.size(), nInd = input.getSampleCount() / 2;
		// Each individual's 3n doubles are read consecutively, so s[g * n + m] holds the sum for g
		// copies at marker m.
		double[][] sums = new double[nInd][3 * n];
		DataInputStream in = FileWriters.dataInputStream(input.getTempFile());
		try
		{
			for ( double[] s : sums )
				for ( int i = 0; i < s.length; i++ ) s[i] = in.readDouble();
		}
		catch (IOException e)
		{ throw new IllegalStateException("Error reading " + input.getTempFile(), e); }
		FileWriters.close(in);
		String[] ids = input.getSampleIds();
		PrintWriter out = FileWriters.open(name);
		StringBuilder header = new StringBuilder("marker alleleA alleleB");
		for ( int j = 0; j < nInd; j++ )
			header.append(' ').append(ids[2 * j]).append(' ').append(ids[2 * j]).append(' ').append(ids[2 * j]);
		out.println(header);
		for ( int m = 0; m < n; m++ )
		{
			StringBuilder sb = new StringBuilder(markers.getId(m));
			// alleleB is the last allele index of the marker, which is not always index 1.
			sb.append(' ').append(markers.getAllele(m, 0)).append(' ').append(markers.getAllele(m, markers.getAlleleCount(m) - 1));
			for ( double[] s : sums )
			{
				// Each triple is divided by its own total. For example, sums 2, 6 and 2 print as
				// 0.2000 0.6000 0.2000.
				double total = s[m] + s[n + m] + s[2 * n + m];
				for ( int g = 0; g < 3; g++ )
					sb.append(' ').append(String.format("%.4f", s[g * n + m] / total));
			}
			out.println(sb);
		}
		out.close();
	}

	/**
	 * The prefix of an output file for an input file of that name: the name alone when prefix is
	 * empty.
	 */
	public static String filePrefix(String prefix, String name)
	{ return prefix.length() == 0 ? name : prefix + "." + name; }
}
