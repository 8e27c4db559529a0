/*
 * Joins two marker sources into one stream: markers from the simple files come first, then markers
 * from the window files. One Marker is always read ahead into pending, so hasNext only checks
 * pending for null, and next returns the buffered marker after fetching the one after it. The
 * simple source is closed at the moment iteration switches to the window source, and both are
 * closed by close().
 */
package assoc;

import util.CloseableIterator;

import java.util.NoSuchElementException;

public final class MarkerIterator implements CloseableIterator {
    private CloseableIterator simpleSource, windowSource, current;
    private Marker pending;
    
    public MarkerIterator(String[] simpleFiles, String[] windowFiles, int windowStart, int windowEnd) {
        simpleSource = windowSource = null;
        current = null;
        pending = null;
        
        simpleSource = new SingleMarkerSource(this, simpleFiles);
        windowSource = new WindowMarkerSource(this, windowFiles, windowStart, windowEnd);
        
        current = simpleSource;
        // Prime the look-ahead; if the simple files yield nothing, start on the window files, and
        // if both are empty close both so hasNext is false from the start.
        if(current.hasNext())
            pending = (Marker) current.next();
        else if(windowSource.hasNext()) {
            simpleSource.close();
            current = windowSource;
            pending = (Marker) current.next();
        }
        else {
            simpleSource.close();
            windowSource.close();
        }
    }
	
    @Override
    public final boolean hasNext() {
        return pending!=null;
	}

    
    @Override
    public final void remove() {
		throw new UnsupportedOperationException();
	}

    @Override
    final public void close() {
        simpleSource.close();
        windowSource.close();
    }

    @Override
    public final Object next() {
        if(!hasNext())
            throw new NoSuchElementException();
        Object result = pending;
        // Clearing pending first means that when no source has more markers, hasNext then reports
        // false.
        pending = null;
        // set up new pending value:
        if(current.hasNext()) 
            pending = (Marker) current.next();
        else if(current==simpleSource && windowSource.hasNext()) {
            simpleSource.close();
            current = windowSource;
            pending = (Marker) current.next();
        }
        return result;
    }
}
