/*
 * Walks a label-sorted Haplotype array, returning each run of adjacent equal labels as a copied
 * cluster; start marks the first member not yet returned, so members with one label that are not
 * adjacent come back as separate clusters.
 */
package model;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The clusters of a sorted model, each a Haplotype[] of adjacent members with the same label.
 */
public final class HaplotypeIterator implements Iterator
{
	private final Haplotype[] model;
	private int start = 0;

	public HaplotypeIterator(Haplotype[] model)
	{ this.model = model; }

	@Override
	public boolean hasNext()
	{ return this.start < this.model.length; }

	@Override
	public Object next()
	{
		if ( !this.hasNext() ) throw new NoSuchElementException();
		int end = this.start + 1;
		// For labels a, a, b: end stops at 2, the first cluster is members 0 and 1, and the next
		// call starts at 2.
		while ( end < this.model.length && this.model[end].label().equals(this.model[this.start].label()) )
			end++;
		Haplotype[] cluster = (Haplotype[])Arrays.copyOfRange(this.model, this.start, end);
		this.start = end;
		return cluster;
	}

	@Override
	public void remove()
	{ throw new UnsupportedOperationException(); }
}
