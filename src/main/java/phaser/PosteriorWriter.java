/*
 * Writes one posterior-probability file per individual in UNPHASED mode, using a calculator chosen
 * once from the options and shared across all of them. For each such individual, a header of
 * marker ids goes to "<prefix>.hbd.gz", then each pair of rows from the haplotype or genotype
 * input yields one line of per-marker posteriors.
 */
package phaser;

import util.CloseableIterator;
import util.FileWriters;
import model.Alignment;
import java.io.PrintWriter;
import java.text.DecimalFormat;

/**
 * Write posterior probability files
 */
public final class PosteriorWriter {
  /**
   * At most three decimals, with trailing zeros dropped: 0.12345 prints as "0.123" and 1.0 as "1".
   */
  private static final DecimalFormat FORMAT = new DecimalFormat("0.###");

  public PosteriorWriter(MarkerInfo markerInfo,
                         Options options,
                         Individual[] individuals,
                         Alignment alignment,
                         boolean haplotypes,
                         long sampleSeed) {
    // The array is passed to each compute call and replaced by its result.
    double[] posteriorProbs = new double[markerInfo.size()];
    LikelihoodCalculator calculator = null;
    if (options.useSampling()) {
      calculator = new SamplingCalculator(
          alignment,
          markerInfo,
          options.hbdPrior(),
          options.hbdRate(),
          options.hbdError()
      );
    } else {
      calculator = new ExactCalculator(
          alignment,
          markerInfo,
          options.hbdPrior(),
          options.hbdRate(),
          options.hbdError()
      );
    }
    for (Individual i : individuals) {
      if (i.getPhasingMode() == PhaseState.UNPHASED) {
        String prefix = options.suppressOutputPrefix() ? "" : options.outputPrefix();
        prefix = PhaseMain.filePrefix(prefix, i.getFile().getName());
        PrintWriter writer = FileWriters.open(prefix + ".hbd.gz");
        writeHeader(i.getMarkers(), writer);
        String[] ids = i.getSampleIds();

        CloseableIterator it = haplotypes
            ? i.getInput().openHaplotypes()
            : i.getInput().openGenotypes();
        // Each pass takes two consecutive rows as one pair; hap grows by 2 per pass and selects
        // the id for that line.
        int hap = 0;
        while (it.hasNext()) {
          String id = ids[hap];
          hap += 2;
          byte[] hap1 = (byte[]) it.next();
          byte[] hap2 = (byte[]) it.next();
          posteriorProbs = calculator.compute(hap1, hap2, posteriorProbs);
          writeRow(id, posteriorProbs, writer);
        }
        it.close();
        writer.close();
      }
    }
  }

  /**
   * Prints the id, then one space-separated value per element of p, in the same order as the
   * header's marker columns.
   */
  private static void writeRow(String id,
                               double[] p,
                               PrintWriter writer) {
    writer.print(id);
    for (int i = 0; i < p.length; ++i) {
      writer.print(" ");
      writer.print(FORMAT.format(p[i]));
    }
    writer.println();
  }

  private static void writeHeader(MarkerInfo markerInfo,
                                  PrintWriter writer) {
    writer.print("id");
    for (int i = 0, nMarkers = markerInfo.size(); i < nMarkers; ++i) {
      writer.print(" ");
      writer.print(markerInfo.getId(i));
    }
    writer.println();
  }
}
