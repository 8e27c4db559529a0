/*
 * Chains the given files into one stream, opening each file as a MarkerDataIterator with a null
 * second argument.
 */
package assoc;

import util.CloseableIterator;

final class SingleMarkerSource extends ChainedIterator {
    
    SingleMarkerSource(MarkerIterator outer, String[] files) {
        super(files);
    }

    @Override
    protected final CloseableIterator openSource(String genoFN) {
        return new MarkerDataIterator(genoFN, null);
    }
}
