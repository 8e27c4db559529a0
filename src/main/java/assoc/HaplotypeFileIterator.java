/*
 * Turns each model read from a file into a stream of Marker objects, one per qualifying haplotype
 * of each cluster. enqueueModels groups a model's Haplotype array with HaplotypeIterator and
 * filters clusters and members by count. It then queues a Marker holding a member mask sized to
 * the model's total count. One Marker of lookahead sits in current and is refilled from the queue,
 * with further models read only when the queue runs dry. The constructor primes this lookahead, so
 * hasNext needs no file access.
 */
package assoc;

import model.Haplotype;
import model.HaplotypeIterator;
import model.ModelFileIterator;
import util.CloseableIterator;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public final class HaplotypeFileIterator implements CloseableIterator
{
    private Marker current = null;

    private ModelFileIterator models = null;
    private Queue pending = new LinkedList();

    private int minCount = -1;
    private int smallCount = -1;

    public HaplotypeFileIterator(String modelFile, int minCount, int smallCount)
    {
        if ( modelFile == null ) throw new NullPointerException();
        if ( minCount < 0 ) throw new IllegalArgumentException("minCount < 0: " + minCount);
        if ( smallCount < 0 ) throw new IllegalArgumentException("smallCount < 0: " + smallCount);

        this.minCount = minCount;
        this.smallCount = smallCount;

        this.models = new ModelFileIterator(new File(modelFile));
        
        // Populate the first value in next.
        while ( this.current == null && this.models.hasNext() )
        {
            // Each pass reads one more model, since a model can yield no markers. The loop stops
            // at the first model that queues one, or at end of file with current left null.
            this.enqueueModels();
            this.current = (Marker)this.pending.poll();
        }
    }

    @Override
    public final boolean hasNext()
    { return this.current != null; }

    @Override
    public final void remove()
    { throw new UnsupportedOperationException(); }

    @Override
    public final void close()
    { this.models.close(); this.current = null; }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("next=" + this.current);
        sb.append("  ModelIterator = " + this.models);
        sb.append("  Queue = " + this.pending);
        return sb.toString();
    }

    private void enqueueModels()
    {
        Haplotype[] sorted = (Haplotype[])models.next();
        int total = sumCounts(sorted);

        Iterator motifIt = new HaplotypeIterator(sorted);
        while (motifIt.hasNext())
        {
            Haplotype[] motifCluster = (Haplotype[])motifIt.next();

            // Skip clusters whose members beyond the first have too small a count.
            int clusterTotal = sumCounts(motifCluster);
            
            int maxCount = clusterTotal - motifCluster[0].count();
            // The count left after the cluster's first member must reach smallCount. For example,
            // counts 10, 3, 2 leave 5, which is kept when smallCount is 5 or less.
            if ( maxCount >= this.smallCount )
            {
                // One marker per leading member whose count reaches minCount.
                for ( int i = 0; i < motifCluster.length && motifCluster[i].count() >= this.minCount; i++ )
                {
                	// Reached only for members before the first one whose count is under minCount,
                	// because the loop condition ends there.
                	Haplotype alleleRep = motifCluster[i];

                	// Name as label.variant of the haplotype.
                	StringBuilder sb = new StringBuilder();
                	sb.append(alleleRep.label());
                	sb.append(".");
                	sb.append(alleleRep.variant());
                	String name = sb.toString();

                	Marker m = new Marker(alleleRep.markerName(), name,
                		HaplotypeFileIterator.alleleMask(alleleRep, total));
                    this.pending.add(m);
                }
            }
        }
    }// enqueueModels()

    private static boolean[] alleleMask(Haplotype h, int geneTotal)
    {
        int alleleTotal = h.count();
        // Sets true at memberIndex(0) to memberIndex(count-1). Each index must be below geneTotal
        // or the array store throws.
        boolean[] allele = new boolean[geneTotal];
        for ( int j = 0; j < alleleTotal; j++ )
        { allele[h.memberIndex(j)] = true; }
        return allele;
    }// alleleMask()

    private static int sumCounts(Haplotype[] ar)
    {
        int counts = 0;
        for ( int j = 0; j < ar.length; j++ )
        { counts += ar[j].count(); }
        return counts;
    }// sumCounts()

    @Override
    public final Object next()
    {
        if ( this.current == null )
            throw new NoSuchElementException();

        Object retVal = this.current;
        // The queue is drained before another model is read, so markers come out in model and
        // queue order.
        this.current = (Marker)this.pending.poll();
        while (this.current == null && this.models.hasNext())
        {
            this.enqueueModels();
            this.current = (Marker)this.pending.poll();
        }
        
        return retVal;
    }// next()
} // HaplotypeFileIterator
