package phaser;

import util.CloseableIterator;
import util.DoubleRecordIterator;
import util.FileWriters;
import util.SetFilter;
import util.SignalReverser;
import g.LikelihoodReader;
import g.LikelihoodRecord;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Marker data normalized for use in haplotype prediction
 */
public final class SignalData {

    /**
     * max likelihood ratio
     */
    private double maxLR;

    /**
     * marker information
     */
    private final MarkerInfo markers;

    /**
     * original likelihood file
     */
    private final File likelihoodFile;

    /**
     * Object summarizing contents of likelihood file.
     */
    private final LikelihoodSummary summary;

    /**
     * file containing a subset of the data in <code>likelihoodFile</code>,
     * sampled to match markers in <code>markers</code> and normalized using
     * <code>maxLR</code>
     */
    private final File sampledSignalFile = FileWriters.tempFile(
            "bgl.SignalData"
    );

    /**
     * <code>sampledSignalFile</code>  data stored in marker order.
     */
    private final File markerSignalFile = FileWriters.tempFile(
            "bgl.SignalData"
    );

    /**
     * <code>markerSignalFile</code> data with markers appearing in reverse order.
     */
    private final File reversedSignalFile = FileWriters.tempFile(
            "bgl.SignalData"
    );

    /**
     * header preamble
     */
    private String header;

    /**
     * sample identifiers
     */
    private String[] ids;

    /**
     * number of <code>double</code> values per record in
     * <code>sampledSignalFile</code>
     */
    private final int stride;

    /**
     * Construct input to pattern matching algorithm from a likelihood file
     * and <code>MarkerInfo</code> object. Pre-sort data sorted into marker index
     * order and write to temporary files.
     * @param likelihoodFile
     * @param maxLR
     * @param markers
     * @param inputSamples
     */
    public SignalData(
            final File likelihoodFile,
            final double maxLR,
            final MarkerInfo markers,
            final Set inputSamples) {
        // Only biallelic markers are accepted, since normalize and the header both assume three
        // genotype values per sample.
        if (markers.getMaxAlleles() > 2) {
            throw new IllegalArgumentException(
                    "Markers cannot have >2 alleles"
            );
        }
        // maxLR must be above 1; at 1 or below, any value smaller than the maximum would be
        // zeroed.
        if (maxLR <= 1.0) {
            throw new IllegalArgumentException("maxLR <= 1.0: " + maxLR);
        }

        this.markers = markers;
        this.likelihoodFile = likelihoodFile;
        this.maxLR = maxLR;
        // No samples are excluded, so only inputSamples limits which samples are read.
        final Set excludeSamples = Collections.emptySet();
        final CloseableIterator it = new LikelihoodReader(
                likelihoodFile,
                new SetFilter(inputSamples),
                new SetFilter(excludeSamples),
                false
        );
        final DataOutputStream out =
                FileWriters.dataOutputStream(sampledSignalFile, false);
        try {
            this.summary = writeLikelihoods(it, out);
        } finally {
            // The stream is closed before the iterator, so every written record is on disk before
            // the summary is used; both are closed when the file is rejected too.
            FileWriters.close(out);
            it.close();
        }
        // Each chromosome contributes 1.5 doubles per record, so an odd chromosome count
        // truncates; with 4 chromosomes the stride is 6 doubles.
        stride = summary.getChromosomeCount() * 3 / 2;
        // Must run after the sampled file is written and closed, because the reversal reads it
        // back from disk.
        reverseSignals();
    }

    private static String buildHeader(final LikelihoodRecord lk_rec,
                                      final boolean includeSex) {
        final StringBuilder b =
                new StringBuilder(30 * lk_rec.getAlleleCountTotal());
        final String[] u_ids = lk_rec.getIds();
        b.append("marker");
        b.append(" ");
        b.append("alleleA");
        b.append(" ");
        b.append("alleleB");
        // Three columns per sample, one for each biallelic genotype, matching the three values
        // normalize writes per group.
        for (int i = 0; i < u_ids.length; ++i) {
            // one column per genotype
            for (int j = 0; j < 3; ++j) {
                b.append(" ");
                b.append(u_ids[i]);
            }
        }
        return b.toString();
    }

    /**
     * Return output file header.
     * @return String
     */
    public String getHeader() {
        return header;
    }

    /**
     * Return array of <code>String</code> sample identifiers.
     * @return String[]
     */
    public String[] getIds() {
        // Returns a clone so callers cannot change the stored ids.
        return ids.clone();
    }

    /**
     * Write likelihoods to file.
     * @param it <code>CloseableIterator&lt;LikelihoodRecord&gt;</code>
     * @param out <code>DataOutputStream</code> for likelihoods
     * @return a <code>LikelihoodSummary</code> object
     */
    private LikelihoodSummary writeLikelihoods(
            final CloseableIterator it,
            final DataOutputStream out) {
        final Set markerSet = markers.getIdSet();
        LikelihoodRecord lk_rec = null;
        double[] missingLikelihoods = null;
        long count = 0;
        int alternateAlleleCount = 0;
        // An empty likelihood file is rejected here because the header, ids and missing-value
        // template all come from the first record.
        if (!it.hasNext()) {
            throw new IllegalArgumentException(
                    "ERROR: Missing data in file " + likelihoodFile
            );
        }
        lk_rec = nextMarker(it, markerSet);
        // The missing-marker weight is fixed from the first record, so all records are assumed to
        // have the same allele total.
        alternateAlleleCount = 2 * lk_rec.getAlleleCountTotal();
        header = buildHeader(lk_rec, false);
        ids = lk_rec.getIds();
        missingLikelihoods = new double[
            lk_rec.getChromosomeCount() * lk_rec.getAlleleCountTotal()
            ];
        // Missing markers get equal probability for each of the three genotypes.
        Arrays.fill(
                missingLikelihoods,
                0.3333333333333333
        );
        // Walks markers in marker-file order, and the likelihood records must follow that same
        // order; a record that does not match the current marker leaves that marker written as
        // missing.
        for (int m = 0, end = markers.size(); m < end; ++m) {
            // A null record means the likelihood file is exhausted, so every remaining marker is
            // filled with equal probabilities.
            if (lk_rec == null
                    || !markers.getId(m).equals(lk_rec.getId())) {
                writeDoubles(missingLikelihoods, out);
                // Missing markers add 2 per allele to the count, the same weight that normalize
                // gives an uninformative group.
                count += alternateAlleleCount;
            } else {
                checkAlleles(m, lk_rec);
                final double[] likelihoods = lk_rec.getLikelihoods();
                count += normalize(likelihoods, lk_rec.getChromosomeCount());
                writeDoubles(likelihoods, out);
                // Records whose ids are not in the marker set are skipped, so extra markers in the
                // likelihood file are allowed.
                lk_rec = nextMarker(it, markerSet);
            }
        }
        // A record left over after every marker has been visited was never matched in order, so it
        // is rejected rather than silently dropped.
        if (lk_rec != null) {
            throw new IllegalArgumentException(
                    "marker order in markers file is inconsistent with "
                            + likelihoodFile + " : " + lk_rec
            );
        }
        return new LikelihoodSummary(markers.size(), alternateAlleleCount, count);
    }

    /**
     * Return next record whose marker id is in <code>markerSet</code>
     * @param it
     * @param markerSet
     * @return the next matching record, or <code>null</code> if there is none
     */
    private static LikelihoodRecord nextMarker(final CloseableIterator it,
                                               final Set markerSet) {
        LikelihoodRecord result = null;
        // Stops at the first match and returns null once the iterator runs out.
        while (it.hasNext() && result == null) {
            final LikelihoodRecord temp = (LikelihoodRecord) it.next();
            if (markerSet.contains(temp.getId())) {
                result = temp;
            }
        }
        return result;
    }

    /**
     * Check alleles in a <code>LikelihoodRecord</code> against
     * alleles in marker file.
     * <ul>
     * <li>The correct number of alleles is present.</li>
     * <li>The alleles are in the expected order.</li>
     * </ul>
     * @param markerIndex
     * @param lrec
     */
    private void checkAlleles(
            final int markerIndex,
            final LikelihoodRecord lrec) {
        if (markers.getAlleleCount(markerIndex)
                != lrec.getAlleleCount()) {
            throw new IllegalArgumentException(
                    "Error: number of alleles in markers file does not "
                            + "match number of alleles in likelihood file for marker"
                            + lrec.getId()
            );
        }
        // Alleles must match in position as well as value, because the genotype order of the
        // likelihoods depends on allele order.
        for (int k = 0, maxk = lrec.getAlleleCount(); k < maxk; ++k) {
            if (!markers.getAllele(markerIndex, k).equals(lrec.getAllele(k))) {
                throw new IllegalArgumentException(
                        "Error: ordered alleles in markers file does "
                                + "not match ordered alleles in likelihood file for "
                                + "marker "
                                + lrec.getId()
                );
            }
        }
    }

    /**
     * Normalize likelihoods in groups of <code>alleleCount</code> values.
     * Values smaller than the group maximum by more than a factor of
     * <code>maxLR</code> are set to zero; groups whose maximum is small are
     * replaced by equal probabilities.
     * NOTE: modifies parameter <code>x</code>
     * @param x
     * @param alleleCount
     * @return 2 for each group replaced by equal probabilities.
     */
    private int normalize(final double[] x, final int alleleCount) {
        int count = 0;
        for (int start = 0; start < x.length; start += alleleCount) {
            double total = 0.0;
            // Starts at the most negative finite double so that any stored value, including zero,
            // becomes the group maximum.
            double bestLike = -Double.MAX_VALUE;
            for (int j = 0; j < alleleCount; ++j) {
                if (x[start + j] > bestLike) {
                    bestLike = x[start + j];
                }
            }
            for (int j = 0; j < alleleCount; ++j) {
                // A value is zeroed when the group maximum exceeds it by more than a factor of
                // maxLR; with maxLR 1000 and best 0.9, anything below 0.0009 becomes 0.
                if (bestLike > x[start + j] * maxLR) {
                    x[start + j] = 0.0;
                }
                total += x[start + j];
            }
            // A group whose best likelihood is at most 0.34333 is treated as uninformative and
            // reset to equal thirds; this writes x[start + 2], so alleleCount must be at least 3.
            if (bestLike <= 0.3433333333333333) {
                x[start + 2] = 0.3333333333333333;
                x[start + 1] = 0.3333333333333333;
                x[start] = 0.3333333333333333;
                // The count grows by 2 per uninformative group, matching the 2 per allele added
                // for a missing marker in writeLikelihoods.
                count += 2;
            } else {
                for (int j = 0; j < alleleCount; ++j) {
                    // Divides by the total of the surviving values, so each informative group sums
                    // to 1; the best value is never zeroed, so the total is positive whenever
                    // bestLike is positive.
                    x[start + j] = x[start + j] / total;
                }
            }
        }
        return count;
    }

    /**
     * Write <code>double[]</code> contents to <code>DataOutputStream</code>
     * @param x
     * @param out
     */
    private static void writeDoubles(final double[] x,
                                     final DataOutputStream out) {
        try {
            for (final double d : x) {
                out.writeDouble(d);
            }
        } catch (IOException e) {
            // Write errors are logged and not rethrown, so construction can finish with a short
            // file.
            FileWriters.ioError("error writing to outputStream: " + out, e);
        }
    }

    private void reverseSignals() {

        // reorder signals in marker order
        int recordCount = SignalReverser.reverse(
                sampledSignalFile,
                stride,
                markerSignalFile,
                400
        );
        // Checked only when assertions are enabled: the reorder must produce one record per
        // marker.
        assert recordCount == markers.size();

        // reverse marker order
        final DoubleRecordIterator inputIterator =
                new DoubleRecordIterator(markerSignalFile, markers.size());
        final DataOutputStream out =
                FileWriters.dataOutputStream(reversedSignalFile, false);
        try {
            while (inputIterator.hasNext()) {
                final double[] signal = (double[]) inputIterator.next();
                // Within each record the values are written last to first, which reverses the
                // marker order for each chromosome.
                for (int j = signal.length - 1; j >= 0; --j) {
                    out.writeDouble(signal[j]);
                }
            }
            // Closing inside the try means a failure while closing is logged along with failures
            // while writing.
            out.close();
        } catch (IOException e) {
            FileWriters.ioError(
                    "Error writing or closing " + reversedSignalFile, e
            );
        }
        inputIterator.close();
    }

    /**
     * @return <code>CloseableIterator&lt;double[]&gt;</code> sampled marker
     * signals in sample order
     */
    public CloseableIterator openSampled() {
        // Each record holds stride doubles, one marker row across all samples.
        return new DoubleRecordIterator(sampledSignalFile, stride);
    }

    /**
     * @return <code>CloseableIterator&lt;double[]&gt;</code> sampled marker
     * signals in marker order.
     */
    public CloseableIterator openMarkers() {
        // Each record holds markers.size() doubles, one value per marker.
        return new DoubleRecordIterator(markerSignalFile, markers.size());
    }

    /**
     * @return <code>CloseableIterator&lt;double[]&gt;</code> sampled marker
     * signals in reverse marker order.
     */
    public CloseableIterator openReversed() {
        return new DoubleRecordIterator(reversedSignalFile, markers.size());
    }

    /**
     * @return <code>MarkerInfo</code> object.
     */
    public MarkerInfo getMarkers() {
        return markers;
    }

    /**
     * @return <code>int</code> number of chromosomes.
     */
    public int getChromosomeCount() {
        return summary.getChromosomeCount();
    }

    /**
     * @return number of markers in marker set.
     */
    public int getMarkerCount() {
        return markers.size();
    }

    /**
     * @return total from the likelihood file summary.
     */
    public double getSummaryTotal() {
        return summary.getTotal();
    }

    /**
     * @return <code>long</code> count from the likelihood file summary.
     */
    public long getSummaryCount() {
        return summary.getCount();
    }

    /**
     * Return file that was used to construct <code>SignalData</code> object.
     * @return <code>File</code> likelihood file.
     */
    public File getFile() {
        return likelihoodFile;
    }

    /**
     * @return marker and chromosome counts of this object.
     */
    @Override
    public String toString() {
        return "SignalData: nMarkers=" + markers.size()
                + " nChromosomes= " + summary.getChromosomeCount();
    }
}
