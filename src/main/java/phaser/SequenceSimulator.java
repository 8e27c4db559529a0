/*
 * Draws or reconstructs groups of four sequences one site at a time, from the last site back to
 * the first. Both generators first call load on the shared buffer, and each nextSite call then
 * yields the state distribution of the next earlier site. generate samples a state at random, and
 * sampleNext restricts each earlier site to states whose keys are compatible with the state chosen
 * after it. generateAncestral instead takes the most probable state whose keys chain to the chosen
 * state. Both write the four alleles of each chosen state into the output rows.
 */
package phaser;

import model.Alignment;
import java.util.Random;

public class SequenceSimulator implements SequenceGenerator {

    private final int length;
    private final Alignment alignment;
    /**
     * Seeded once, so the same seed and the same sequence of calls reproduce the same output.
     */
    private final Random random;
    /**
     * Reused by every call, and load must come before the nextSite calls of that call.
     */
    private final SequenceBuffer buffer;

    public SequenceSimulator(Alignment alignment, long seed) {
        this.length = alignment.siteCount();
        this.alignment = alignment;
        this.random = new Random(seed);
        this.buffer = new SequenceBuffer(alignment);
    }

    // Samples the last site from its state distribution, then walks back
    // sampling each earlier site conditioned on the state chosen after it.
    @Override
    public final void generate(byte[] first, byte[] second, byte[] third, byte[] fourth, byte[] constraint1, byte[] constraint2, byte[][] data) {
        // Only every fourth slot is used, because one state fills four rows (seq to seq + 3);
        // data.length must be a multiple of four.
        int[] stateIndex = new int[data.length];
        this.buffer.load(first, second, third, fourth, constraint1, constraint2, false, true);
        int site = this.length - 1;
        SiteState parent = this.buffer.nextSite();
        for (int seq = 0; seq < data.length; seq += 4) {
            // Inverse cumulative sampling: with probabilities 0.2, 0.5 and 0.3 and p = 0.6, v
            // reaches 0.2 and then 0.7, so state 1 is picked.
            double p = this.random.nextDouble();
            double v = 0.0D;
            int off = 0;
            boolean found = false;
            int index = parent.stateCount();
            for (; off < index; ++off) {
                v += parent.probability(off);
                if (p < v) {
                    found = true;
                    break;
                }
            }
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
        for (--site; site >= 0; --site) {
            SiteState child = this.buffer.nextSite();
            for (int seq = 0; seq < data.length; seq += 4) {
                // Each group of four rows carries its own chain of states, so the groups are
                // sampled independently.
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
        char key1 = parent.firstKey(stateParent);
        char key2 = parent.secondKey(stateParent);
        char key3 = parent.thirdKey(stateParent);
        char key4 = parent.fourthKey(stateParent);
        int site = child.site();
        // The draw is scaled by the parent's compatibleWeight, so it lands inside the probability
        // mass of the child states compatible with this parent state.
        double d = this.random.nextDouble() * parent.compatibleWeight(stateParent);
        double v = 0.0D;
        int index = child.stateCount();
        for (int off = 0; off < index; ++off) {
            char childKey1 = child.firstKey(off);
            char childKey2 = child.secondKey(off);
            char childKey3 = child.thirdKey(off);
            char childKey4 = child.fourthKey(off);
            // A child state counts only if all four of its keys are compatible with the matching
            // parent keys.
            if (this.alignment.isCompatible(site, childKey1, key1) && this.alignment.isCompatible(site, childKey2, key2) && this.alignment.isCompatible(site, childKey3, key3) && this.alignment.isCompatible(site, childKey4, key4)) {
                v += child.probability(off);
            }
            // v rises only at compatible states, so the first state where d falls below v is
            // always a compatible one.
            if (d < v) {
                return off;
            }
        }
        // Fall back to sampling within the compatible mass actually found.
        d = v * this.random.nextDouble();
        // For example, if compatibleWeight is 1.0 but the compatible states sum to 0.9999, a first
        // draw of 0.99995 is never reached. The redraw here always falls within 0.9999.
        v = 0.0D;
        index = child.stateCount();
        for (int off = 0; off < index; ++off) {
            char childKey1 = child.firstKey(off);
            char childKey2 = child.secondKey(off);
            char childKey3 = child.thirdKey(off);
            char childKey4 = child.fourthKey(off);
            if (this.alignment.isCompatible(site, childKey1, key1) && this.alignment.isCompatible(site, childKey2, key2) && this.alignment.isCompatible(site, childKey3, key3) && this.alignment.isCompatible(site, childKey4, key4)) {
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
    public final void generateAncestral(byte[] out1, byte[] out2, byte[] out3, byte[] out4, byte[] observed1, byte[] observed2, byte[] observed3, byte[] observed4, byte[] constraint1, byte[] constraint2) {
        this.buffer.load(observed1, observed2, observed3, observed4, constraint1, constraint2, true, true);
        int site = this.length - 1;
        SiteState parent = this.buffer.nextSite();
        int index = parent.stateCount();
        // nextInt throws if the site has no states. The two scans that follow wrap around from
        // this random offset.
        int offset = this.random.nextInt(index);
        double mx = -1.0D;
        int idx = -1;
        // A strict greater-than keeps the first maximum in scan order. With probabilities 0.4, 0.2
        // and 0.4, offset 1 gives state 2 and offset 0 gives state 0.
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
        out1[site] = parent.firstAllele(idx);
        out2[site] = parent.secondAllele(idx);
        out3[site] = parent.thirdAllele(idx);
        out4[site] = parent.fourthAllele(idx);
        while (--site >= 0) {
            SiteState child = this.buffer.nextSite();
            int keySite = parent.site();
            char key1 = parent.firstKey(idx);
            char key2 = parent.secondKey(idx);
            char key3 = parent.thirdKey(idx);
            char key4 = parent.fourthKey(idx);
            // Parent keys are mapped back with previousKey at the parent's site. Child keys are
            // mapped forward with nextKey at the site before it, and a candidate must match on all
            // four keys.
            char previousKey1 = this.alignment.previousKey(keySite, key1);
            char previousKey2 = this.alignment.previousKey(keySite, key2);
            char previousKey3 = this.alignment.previousKey(keySite, key3);
            char previousKey4 = this.alignment.previousKey(keySite, key4);
            keySite--;
            int count = child.stateCount();
            int start = this.random.nextInt(count);
            double best = -1.0D;
            int bestIdx = -1;
            for (int i = start; i < count; ++i) {
                double v = child.probability(i);
                if (v > best && previousKey1 == this.alignment.nextKey(keySite, child.firstKey(i)) && previousKey2 == this.alignment.nextKey(keySite, child.secondKey(i))
                        && previousKey3 == this.alignment.nextKey(keySite, child.thirdKey(i)) && previousKey4 == this.alignment.nextKey(keySite, child.fourthKey(i))) {
                    best = v;
                    bestIdx = i;
                }
            }
            for (int i = 0; i < start; ++i) {
                double v = child.probability(i);
                if (v > best && previousKey1 == this.alignment.nextKey(keySite, child.firstKey(i)) && previousKey2 == this.alignment.nextKey(keySite, child.secondKey(i))
                        && previousKey3 == this.alignment.nextKey(keySite, child.thirdKey(i)) && previousKey4 == this.alignment.nextKey(keySite, child.fourthKey(i))) {
                    best = v;
                    bestIdx = i;
                }
            }
            idx = bestIdx;
            out1[site] = child.firstAllele(idx);
            out2[site] = child.secondAllele(idx);
            out3[site] = child.thirdAllele(idx);
            out4[site] = child.fourthAllele(idx);
            // The chosen child and its index idx become the reference for the next earlier site.
            parent = child;
        }
    }
}
