/*
 * Chains the given files into one stream, opening each file as a HaplotypeFileIterator bounded by
 * the windowStart and windowEnd stored at construction.
 */
package assoc;

import util.CloseableIterator;

final class WindowMarkerSource extends ChainedIterator {
    private int windowStart, windowEnd;
    
    WindowMarkerSource(MarkerIterator outer, String[] files, int windowStart, int windowEnd) {
        super(files);
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
    
    @Override
    protected final CloseableIterator openSource(String genoFN) {
        return new HaplotypeFileIterator(genoFN, windowStart, windowEnd);
    }
}
