/*
 * Produces Marker objects from data lines read through a MarkerIterator on the given variant path
 * base, one per tested allele of each line. enqueueRecord turns the next line into queued markers
 * that share that line's group map. current holds one marker of lookahead, refilled from the
 * queue, and new lines are read only when the queue is empty. The constructor primes the
 * lookahead.
 */
package assoc;

import util.CloseableIterator;
import data.DataLine;
import data.MarkerIterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class MarkerDataIterator implements CloseableIterator
{

    private Marker current = null;

    private MarkerIterator markers = null;
    private Queue pending = new LinkedList();

    public MarkerDataIterator(String variantPathBase, String dataPathList)
    {

        this.markers = new MarkerIterator(variantPathBase, null);

        // Populate the first value in next.
        while ( this.current == null && this.markers.hasNext() )
        {
            this.enqueueRecord();
            this.current = (Marker)this.pending.poll();
        }
    }

    @Override
    public boolean hasNext()
    {
        return (this.current != null);
    }

    @Override
    public void remove() {

        throw new UnsupportedOperationException();
    }

    @Override
    public final void close()
    {
        this.markers.close();
        this.current = null;
    }

    @Override
    public String toString()
    {
        String sep = " ";
        StringBuilder sb = new StringBuilder();
        sb.append(sep);
        sb.append("next=" + this.current);
        sb.append(sep);
        sb.append("queue=" + this.pending);
        sb.append(sep);
        sb.append("markerIt=" + this.markers);
        return sb.toString();
    }// toString()

    /*
     * Enqueue one marker per allele of the next data line.
     */
    private void enqueueRecord()
    {
        // Callers enqueue only after polling the queue empty, so markers from different lines
        // never mix.
        assert this.markers.hasNext() && this.pending.size() == 0;
        DataLine dataLine = this.markers.next();
        int[] groupMap = dataLine.groupMap();
        if ( groupMap.length == 0 )
        { throw new IllegalArgumentException("Empty data line: " + dataLine); }

        // When the line has a missing allele, allele index 0 is skipped.
        int k = 0;
        if ( dataLine.hasMissingAllele() ) k++;

        // With exactly two alleles left, only the first one is used
        int max = dataLine.alleleCount();
        // With two alleles left, only the first becomes a marker. For example, 3 alleles with one
        // missing give k 1 and max 2, so only allele 1; 4 such alleles give alleles 1, 2 and 3.
        if ( max - k == 2 ) max--;

        for ( int i = k; i < max; i++ )
        {
            String recordId = dataLine.markerName();
            String alleleName = dataLine.alleleName(i);
            this.pending.offer(new Marker(recordId, alleleName, i, groupMap));
        }
    }//enqueueRecord()

    @Override
    public Object next()
    {
        if ( this.current == null )
        {
            throw new NoSuchElementException();
        }

        Object returnValue = this.current;
        this.current = (Marker)this.pending.poll();

        while ( this.current == null && this.markers.hasNext() )
        {
            this.enqueueRecord();
            this.current = (Marker)this.pending.poll();
        }

        return returnValue;
    }// next()
}
