package phaser;

import model.Alignment;
import java.util.Random;

public class SequenceSimulator implements SequenceGenerator {

    private final int length;
    private final Alignment alignment;
    private final Random random;
    private final SequenceBuffer buffer;

    /**
     * Every site is filled from the last index down to 0, so each row of data must hold at least
     * alignment.siteCount() entries.
     */
    public SequenceSimulator(Alignment alignment, long seed) {
        this.length = alignment.siteCount();
        this.alignment = alignment;
        this.random = new Random(seed);
        this.buffer = new SequenceBuffer(alignment);
    }

    // Samples the last site from its state distribution, then walks back
    // sampling each earlier site conditioned on the state chosen after it.
    @Override
    public final void generate(byte[] rateCategoriesA, byte[] rateCategoriesC, byte[] rateCategoriesG, byte[] rateCategoriesT, byte[] childRates, byte[] parentRates, byte[][] data) {
        int[] stateIndex = new int[data.length];
        this.buffer.load(rateCategoriesA, rateCategoriesC, rateCategoriesG, rateCategoriesT, childRates, parentRates, false, true);
        int site = this.length - 1;
        SiteState parent = this.buffer.nextSite();
        // Sequences come in groups of four sharing one sampled state, so data.length must be a
        // multiple of 4; only stateIndex[seq] at group starts is used.
        for (int seq = 0; seq < data.length; seq += 4) {
            double p = this.random.nextDouble();
            double v = 0.0D;
            int off = 0;
            // The matrix is seeded with a single pair of key 0 and weight 1 so the first site has
            // a predecessor to expand.
            boolean found = false;
            int index = parent.stateCount();
            for (; off < index; ++off) {
                v += parent.probability(off);
                // The loop must walk sites 0 to length - 1 in order: computeSiteLikelihood reads
                // the matrix built from the previous site's pairs and writes offsets[site + 1],
                // which the next iteration reads.
                if (p < v) {
                    found = true;
                    break;
                }
            }
            // If rounding leaves the cumulative sum just below p, no state is picked and -1 is
            // passed on to the allele lookups.
            if (!found) {
                assert false;
                off = -1;
            }
            stateIndex[seq] = off;
            data[seq][site] = parent.firstAllele(stateIndex[seq]);
            data[seq + 1][site] = parent.secondAllele(stateIndex[seq]);
            data[seq + 2][site] = parent.thirdAllele(stateIndex[seq]);
            data[seq + 3][site] = parent.fourthAllele(stateIndex[seq]);
        }
        // A zero product is raised to Double.MIN_VALUE so every stored pair keeps a positive
        // weight and the normalising sum is nonzero.
        for (--site; site >= 0; --site) {
            SiteState child = this.buffer.nextSite();
            for (int seq = 0; seq < data.length; seq += 4) {
                // Capacity grows to 1.5 times plus one, e.g. 4000 pairs to 6001; pairSites always
                // holds two chars per weight.
                stateIndex[seq] = this.sampleNext(parent, child, stateIndex[seq]);
                data[seq][site] = child.firstAllele(stateIndex[seq]);
                data[seq + 1][site] = child.secondAllele(stateIndex[seq]);
                data[seq + 2][site] = child.thirdAllele(stateIndex[seq]);
                data[seq + 3][site] = child.fourthAllele(stateIndex[seq]);
            }
            parent = child;
        }
    }

    private int sampleNext(SiteState parent, SiteState child, int stateParent) {
        char a = parent.firstKey(stateParent);
        char c = parent.secondKey(stateParent);
        char g = parent.thirdKey(stateParent);
        char t = parent.fourthKey(stateParent);
        int site = child.site();
        // The draw is scaled by the parent state's compatible weight, so the cumulative sum over
        // compatible child states is expected to reach it; when it falls short, the second pass
        // below runs.
        double d = this.random.nextDouble() * parent.compatibleWeight(stateParent);
        double v = 0.0D;
        int index = child.stateCount();
        for (int off = 0; off < index; ++off) {
            char _a = child.firstKey(off);
            char _c = child.secondKey(off);
            char _g = child.thirdKey(off);
            char _t = child.fourthKey(off);
            if (this.alignment.isCompatible(site, _a, a) && this.alignment.isCompatible(site, _c, c) && this.alignment.isCompatible(site, _g, g) && this.alignment.isCompatible(site, _t, t)) {
                v += child.probability(off);
            }
            if (d < v) {
                return off;
            }
        }
        // Fall back to sampling within the compatible mass actually found.
        d = v * this.random.nextDouble();
        v = 0.0D;
        index = child.stateCount();
        for (int off = 0; off < index; ++off) {
            char _a = child.firstKey(off);
            char _c = child.secondKey(off);
            char _g = child.thirdKey(off);
            char _t = child.fourthKey(off);
            if (this.alignment.isCompatible(site, _a, a) && this.alignment.isCompatible(site, _c, c) && this.alignment.isCompatible(site, _g, g) && this.alignment.isCompatible(site, _t, t)) {
                v += child.probability(off);
            }
            if (d <= v) {
                return off;
            }
        }
        assert false;
        return -1;
    }

    // Picks the most probable state per site, starting at a random offset so that
    // ties are broken at random; earlier sites must match the state chosen after them.
    @Override
    public final void generateAncestral(byte[] child0A, byte[] child0C, byte[] child0G, byte[] child0T, byte[] child1A, byte[] child1C, byte[] child1G, byte[] child1T, byte[] parentsA, byte[] parentsC) {
        this.buffer.load(child1A, child1C, child1G, child1T, parentsA, parentsC, true, true);
        int site = this.length - 1;
        SiteState parent = this.buffer.nextSite();
        int index = parent.stateCount();
        // Scanning from a random start to the end and then wrapping round means the first maximum
        // seen, which wins ties under strict >, lies at a random position.
        int offset = this.random.nextInt(index);
        double mx = -1.0D;
        int idx = -1;
        for (int i = offset; i < index; ++i) {
            double v = parent.probability(i);
            if (v > mx) {
                mx = v;
                idx = i;
            }
        }
        for (int i = 0; i < offset; ++i) {
            double v = parent.probability(i);
            if (v > mx) {
                mx = v;
                idx = i;
            }
        }
        child0A[site] = parent.firstAllele(idx);
        child0C[site] = parent.secondAllele(idx);
        child0G[site] = parent.thirdAllele(idx);
        child0T[site] = parent.fourthAllele(idx);
        while (--site >= 0) {
            SiteState child = this.buffer.nextSite();
            int keySite = parent.site();
            char a = parent.firstKey(idx);
            char c = parent.secondKey(idx);
            char g = parent.thirdKey(idx);
            char t = parent.fourthKey(idx);
            // The parent's keys are mapped back to site keySite - 1, and each child key is mapped
            // forward from that site, so a child state counts only if its forward keys equal
            // these.
            char keyA = this.alignment.previousKey(keySite, a);
            char keyC = this.alignment.previousKey(keySite, c);
            char keyG = this.alignment.previousKey(keySite, g);
            char keyT = this.alignment.previousKey(keySite, t);
            keySite--;
            int count = child.stateCount();
            int start = this.random.nextInt(count);
            double best = -1.0D;
            int bestIdx = -1;
            for (int i = start; i < count; ++i) {
                double v = child.probability(i);
                if (v > best && keyA == this.alignment.nextKey(keySite, child.firstKey(i)) && keyC == this.alignment.nextKey(keySite, child.secondKey(i))
                        && keyG == this.alignment.nextKey(keySite, child.thirdKey(i)) && keyT == this.alignment.nextKey(keySite, child.fourthKey(i))) {
                    best = v;
                    bestIdx = i;
                }
            }
            for (int i = 0; i < start; ++i) {
                double v = child.probability(i);
                if (v > best && keyA == this.alignment.nextKey(keySite, child.firstKey(i)) && keyC == this.alignment.nextKey(keySite, child.secondKey(i))
                        && keyG == this.alignment.nextKey(keySite, child.thirdKey(i)) && keyT == this.alignment.nextKey(keySite, child.fourthKey(i))) {
                    best = v;
                    bestIdx = i;
                }
            }
            // If no child state matches, bestIdx stays -1 and is used as an index below.
            idx = bestIdx;
            child0A[site] = child.firstAllele(idx);
            child0C[site] = child.secondAllele(idx);
            child0G[site] = child.thirdAllele(idx);
            child0T[site] = child.fourthAllele(idx);
            parent = child;
        }
    }
}
