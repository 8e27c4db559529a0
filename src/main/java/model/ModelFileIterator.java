package model;

import util.CloseableIterator;
import util.FileLines;
import util.LineSplitter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The models of a model file. Each line is one cluster member: marker, cluster label, variant,
 * then the haplotype columns that carry it; the consecutive lines of one marker make one model.
 * A model is returned as a Haplotype[] with the members of a cluster adjacent, clusters in the
 * order they first appear, and members of a cluster by count, largest first.
 */
public final class ModelFileIterator implements CloseableIterator
{
	private final CloseableIterator lines;
	private final String file;
	private String[] pending = null;

	public ModelFileIterator(File file)
	{
		this.file = file.getPath();
		this.lines = FileLines.iterator(this.file);
		// Reads one line ahead, since next() needs it to see where a marker's lines end.
		this.pending = this.read();
	}

	private String[] read()
	{
		while ( this.lines.hasNext() )
		{
			String line = ((String)this.lines.next()).trim();
			if ( line.length() > 0 ) return LineSplitter.split(line);
		}
		return null;
	}

	@Override
	public boolean hasNext()
	{ return this.pending != null; }

	@Override
	public Object next()
	{
		if ( this.pending == null ) throw new NoSuchElementException();
		final List members = new ArrayList();
		final List labels = new ArrayList();
		String marker = this.pending[0];
		// Only consecutive lines are grouped, so a marker that appears again after another comes
		// back as a second model.
		while ( this.pending != null && this.pending[0].equals(marker) )
		{
			if ( this.pending.length < 3 )
				throw new IllegalArgumentException("model line needs marker, label and variant in " + this.file);
			// A line of only marker, label and variant gives a member with no columns.
			int[] columns = new int[this.pending.length - 3];
			for ( int j = 0; j < columns.length; j++ )
				columns[j] = Integer.parseInt(this.pending[j + 3]);
			members.add(new Haplotype(marker, this.pending[1], this.pending[2], columns));
			// Records the order in which labels first appear, which the sort uses.
			if ( !labels.contains(this.pending[1]) ) labels.add(this.pending[1]);
			this.pending = this.read();
		}
		// Collections.sort is stable, so members with the same label and count keep their file
		// order.
		Collections.sort(members, new Comparator() {
			@Override
			public int compare(Object o1, Object o2)
			{
				Haplotype h1 = (Haplotype)o1, h2 = (Haplotype)o2;
				int c = labels.indexOf(h1.label()) - labels.indexOf(h2.label());
				return c != 0 ? c : h2.count() - h1.count();
			}
		});
		return (Haplotype[])members.toArray(new Haplotype[members.size()]);
	}

	@Override
	public void remove()
	{ throw new UnsupportedOperationException(); }

	@Override
	public void close()
	{
		this.pending = null;
		this.lines.close();
	}
}
