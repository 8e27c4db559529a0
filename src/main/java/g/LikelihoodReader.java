package g;

import util.CloseableIterator;
import util.FileLines;
import util.LineSplitter;
import util.SetFilter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The marker lines of a likelihood file, one LikelihoodRecord each. The header is
 * "marker alleleA alleleB" then each sample id three times; a marker line is the marker's id, its
 * two alleles and three genotype likelihoods per sample. The samples read are those that the
 * include filter holds and the exclude filter does not.
 */
public final class LikelihoodReader implements CloseableIterator
{
	private final File file;
	private final CloseableIterator lines;
	private final String[] ids;
	private final int[] columns;

	/**
	 * @param strict true to stop when no sample of the file passes the filters
	 */
	public LikelihoodReader(File file, SetFilter include, SetFilter exclude, boolean strict)
	{
		this.file = file;
		this.lines = FileLines.iterator(file.getPath());
		if ( !this.lines.hasNext() ) throw new IllegalArgumentException("no header in " + file);
		String[] header = LineSplitter.split((String)this.lines.next());
		List ids = new ArrayList(), columns = new ArrayList();
		// Each sample takes three header columns, from index 3 on, and c + 2 < length drops a
		// trailing partial group. For example, a 9-field header yields samples at columns 3 and 6.
		for ( int c = 3; c + 2 < header.length; c += 3 )
			if ( include.contains(header[c]) && !exclude.contains(header[c]) )
			{
				ids.add(header[c]);
				columns.add(Integer.valueOf(c));
			}
		this.ids = (String[])ids.toArray(new String[ids.size()]);
		this.columns = new int[columns.size()];
		for ( int i = 0; i < this.columns.length; i++ ) this.columns[i] = ((Integer)columns.get(i)).intValue();
		// Without strict, a file with no passing sample still reads, giving records with no
		// likelihoods.
		if ( strict && this.ids.length == 0 )
			throw new IllegalArgumentException("no included sample in " + file);
	}

	@Override
	public boolean hasNext()
	{ return this.lines.hasNext(); }

	@Override
	public Object next()
	{
		if ( !this.hasNext() ) throw new NoSuchElementException();
		String[] f = LineSplitter.split((String)this.lines.next());
		// Needs at least three values per kept sample after the id and two alleles.
		if ( f.length < 3 + 3 * this.ids.length )
			throw new IllegalArgumentException("short line in " + this.file + ": " + f[0]);
		// Packed by kept sample: sample i fills 3i to 3i + 2, whatever its column in the file.
		double[] likelihoods = new double[3 * this.ids.length];
		for ( int i = 0; i < this.columns.length; i++ )
			for ( int g = 0; g < 3; g++ )
				likelihoods[3 * i + g] = Double.parseDouble(f[this.columns[i] + g]);
		// Every record of this reader gets the same ids array.
		return new LikelihoodRecord(f[0], new String[] {f[1], f[2]}, this.ids, likelihoods);
	}

	@Override
	public void remove()
	{ throw new UnsupportedOperationException(); }

	@Override
	public void close()
	{ this.lines.close(); }
}
