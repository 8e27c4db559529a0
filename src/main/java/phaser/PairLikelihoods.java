package phaser;

import model.Alignment;
import java.util.Arrays;

public class PairLikelihoods {

    private final Alignment alignment;
    private final int length;
    private char[] pairEdges;
    private int[] offsets;
    private double[] pairWeights;
    private double[] siteLikelihoods = null;
    private int pairCount = 0;
    private final PairMatrix matrix;
    private double[] siteValues = new double[3];

    public PairLikelihoods(Alignment alignment) {
        this.alignment = alignment;
        this.length = alignment.siteCount();
        this.siteLikelihoods = new double[this.length];
        this.offsets = new int[this.length + 1];
        int initialPairs = this.length * 100 * 4;
        this.pairEdges = new char[initialPairs];
        this.pairWeights = new double[initialPairs / 2];
        this.matrix = new PairMatrix(alignment.alleleCount());
    }

    public final void accumulate(double[] leftValues, double[] rightValues, double[] rootValues, boolean useMax) {
        this.pairCount = 0;
        this.matrix.clear();
        // The matrix is seeded with a single pair of key 0 and weight 1 so the first site has
        // a predecessor to expand.
        this.matrix.add('\u0000', '\u0000', 1.0D);
        // The loop must walk sites 0 to length - 1 in order: computeSiteLikelihood reads
        // the matrix built from the previous site's pairs and writes offsets[site + 1],
        // which the next iteration reads.
        for (int site = 0; site < this.length; ++site) {
            this.siteValues[0] = leftValues[site];
            this.siteValues[1] = rightValues[site];
            this.siteValues[2] = rootValues[site];
            assert !(this.siteValues[0] == 0.0D && this.siteValues[1] == 0.0D && this.siteValues[2] == 0.0D);
            this.siteLikelihoods[site] = this.computeSiteLikelihood(site, this.siteValues);
            this.matrix.clear();
            int off = this.offsets[site];
            for (int end = this.offsets[site + 1]; off < end; ++off) {
                char a = this.alignment.nextKey(site, this.pairEdges[2 * off]);
                char b = this.alignment.nextKey(site, this.pairEdges[2 * off + 1]);
                double w = this.pairWeights[off];
                if (useMax) {
                    this.matrix.putMax(a, b, w);
                    continue;
                }
                this.matrix.add(a, b, w);
            }
        }
    }

    private double computeSiteLikelihood(int site, double[] values) {
        double z = 0.0D;
        int len = this.matrix.size();
        for (int index = 0; index < len; ++index) {
            char left = this.matrix.firstKey(index);
            char right = this.matrix.secondKey(index);
            char leftLen = this.alignment.expansionCount(site, left);
            for (char i = 0; i < leftLen; ++i) {
                char leftEdge = this.alignment.expand(site, left, i);
                byte lv = this.alignment.alleleValue(site, leftEdge);
                char rightLen = this.alignment.expansionCount(site, right);
                for (char j = 0; j < rightLen; ++j) {
                    char rightEdge = this.alignment.expand(site, right, j);
                    double v = values[lv + this.alignment.alleleValue(site, rightEdge)];
                    if (!(v > 0.0D)) {
                        continue;
                    }
                    double w = this.matrix.value(index) * v * (this.alignment.weight(site, leftEdge) * this.alignment.weight(site, rightEdge));
                    // A zero product is raised to Double.MIN_VALUE so every stored pair keeps a positive
                    // weight and the normalising sum is nonzero.
                    if (w == 0.0D) {
                        w = Double.MIN_VALUE;
                    }
                    // Grow the pair buffers by half when they are full.
                    // Capacity grows to 1.5 times plus one, e.g. 4000 pairs to 6001; pairEdges always
                    // holds two chars per weight.
                    if (this.pairCount + 1 > this.pairWeights.length) {
                        int newcap = this.pairCount + 1;
                        assert 2 * this.pairWeights.length == this.pairEdges.length;
                        if (newcap > this.pairWeights.length) {
                            int target = this.pairWeights.length * 3 / 2 + 1;
                            if (target < newcap) {
                                target = newcap;
                            }
                            char[] pairEdgesCopy = this.pairEdges;
                            double[] pairWeightsCopy = this.pairWeights;
                            this.pairEdges = new char[target * 2];
                            this.pairWeights = new double[target];
                            System.arraycopy(pairEdgesCopy, 0, this.pairEdges, 0, pairEdgesCopy.length);
                            System.arraycopy(pairWeightsCopy, 0, this.pairWeights, 0, pairWeightsCopy.length);
                        }
                    }
                    this.pairEdges[2 * this.pairCount] = leftEdge;
                    this.pairEdges[2 * this.pairCount + 1] = rightEdge;
                    this.pairWeights[this.pairCount++] = w;
                    z += w;
                }
            }
        }
        this.offsets[site + 1] = this.pairCount;
        int off = this.offsets[site];
        for (int end = this.offsets[site + 1]; off < end; ++off) {
            this.pairWeights[off] /= z;
        }
        return z;
    }

    public final double[] pairPosteriors(int site, double[] pairPis, double[] prevPis) {
        int off = this.offsets[site];
        int end = this.endIndex(site);
        this.matrix.clear();
        for (int i = off; i < end; ++i) {
            char a = this.firstChar(i);
            char b = this.secondChar(i);
            byte tA = this.stateIndex(site, a);
            byte tB = this.stateIndex(site, b);
            double pA = this.alignment.weight(site, a);
            double pB = this.alignment.weight(site, b);
            char gA = this.alignment.previousKey(site, a);
            char gB = this.alignment.previousKey(site, b);
            double w = pairPis[i - off] * pA * pB * prevPis[tA + tB];
            this.matrix.add(gA, gB, w);
        }
        off = this.offsets[site - 1];
        end = this.endIndex(site - 1);
        double[] pi = DoubleArrays.ensureCapacity(end - off, pairPis);
        double z = 0.0D;
        for (int i = off; i < end; ++i) {
            char a = this.firstChar(i);
            char b = this.secondChar(i);
            char gA = this.alignment.nextKey(site - 1, a);
            char gB = this.alignment.nextKey(site - 1, b);
            double w = this.matrix.get(gA, gB);
            z += w;
            pi[i - off] = w;
        }
        int size = end - off;
        for (int i = 0; i < size; ++i) {
            pi[i] /= z;
        }
        return pi;
    }

    public final double[] scaleByWeights(int site, double[] weights, double[] dst) {
        int off = this.offsets[site];
        int size = this.endIndex(site) - off;
        double z = 0.0D;
        if (dst.length < weights.length) {
            dst = new double[weights.length];
        }
        for (int i = 0; i < size; ++i) {
            dst[i] = weights[i] * this.pairWeights[off + i];
            z += dst[i];
        }
        for (int i = 0; i < size; ++i) {
            dst[i] /= z;
        }
        return dst;
    }

    public final void accumulateCounts(int site, double[] expectation, double[] counts) {
        Arrays.fill(counts, 0.0D);
        int off = this.offsets[site];
        for (int end = this.endIndex(site); off < end; ++off) {
            char a = this.firstChar(off);
            char b = this.secondChar(off);
            double p = expectation[off - this.offsets[site]];
            counts[this.stateIndex(site, a) + this.stateIndex(site, b)] += p;
        }
    }

    public final int startIndex(int site) {
        return this.offsets[site];
    }

    public final int endIndex(int site) {
        return this.offsets[site + 1];
    }

    public final char firstChar(int index) {
        return this.pairEdges[2 * index];
    }

    public final char secondChar(int index) {
        return this.pairEdges[2 * index + 1];
    }

    public final double pairWeight(int index) {
        return this.pairWeights[index];
    }

    public final byte stateIndex(int site, char edge) {
        return this.alignment.alleleValue(site, edge);
    }

    public final double siteLikelihood(int site) {
        return this.siteLikelihoods[site];
    }
}
