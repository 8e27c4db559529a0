package data;

import util.CloseableIterator;
import util.FileLines;
import util.LineSplitter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The marker lines (M) of a data file, one DataLine each. The I line names the haplotype columns;
 * columns whose id is in the exclude set are left out. Lines of other types are skipped.
 */
public final class MarkerIterator implements CloseableIterator
{
	/** The allele written for a missing allele. */
	public static final String MISSING = "0";

	private final String file;
	private final Set exclude;
	private final CloseableIterator lines;
	private boolean[] keep = null;
	private String[] ids = new String[0];
	private DataLine nextLine;

	public MarkerIterator(String file, Set exclude)
	{
		this.file = file;
		this.exclude = exclude;
		this.lines = FileLines.iterator(file);
		this.nextLine = this.read();
	}

	/**
	 * Which fields of an I line (type and name first) are kept: those whose id is not excluded.
	 */
	public static boolean[] keep(String[] fields, Set exclude)
	{
		boolean[] keep = new boolean[fields.length];
		// Fields 0 and 1 (type and name) stay false, so columns() never returns them.
		for ( int i = 2; i < fields.length; i++ )
			keep[i] = exclude == null || !exclude.contains(fields[i]);
		return keep;
	}

	/**
	 * The kept fields of a line, from the third on.
	 */
	public static String[] columns(String[] fields, boolean[] keep, String file)
	{
		if ( keep == null || fields.length != keep.length )
			throw new IllegalArgumentException("line of " + fields.length
				+ " fields does not match the I line in " + file + ": " + fields[0] + " " + fields[1]);
		List columns = new ArrayList();
		for ( int i = 2; i < fields.length; i++ )
			if ( keep[i] ) columns.add(fields[i]);
		return (String[])columns.toArray(new String[columns.size()]);
	}

	private DataLine read()
	{
		while ( this.lines.hasNext() )
		{
			String line = ((String)this.lines.next()).trim();
			if ( line.length() == 0 ) continue;
			String[] fields = LineSplitter.split(line);
			if ( fields[0].equals("I") )
			{
				this.keep = keep(fields, this.exclude);
				this.ids = columns(fields, this.keep, this.file);
			}
			else if ( fields[0].equals("M") )
				return parse(fields[1], columns(fields, this.keep, this.file));
		}
		// Null marks the end of the file and ends the iteration.
		return null;
	}

	private static DataLine parse(String name, String[] alleles)
	{
		List names = new ArrayList();
		boolean missing = false;
		for ( String a : alleles )
			if ( a.equals(MISSING) ) missing = true;
		// The missing allele is added first so that it gets index 0, as DataLine documents.
		if ( missing ) names.add(MISSING);
		int[] groupMap = new int[alleles.length];
		for ( int i = 0; i < alleles.length; i++ )
		{
			// Alleles are numbered in order of first appearance. For example, "0 A B A" gives
			// names [0, A, B] and groupMap [0, 1, 2, 1].
			int k = names.indexOf(alleles[i]);
			if ( k < 0 )
			{
				k = names.size();
				names.add(alleles[i]);
			}
			groupMap[i] = k;
		}
		return new DataLine(name, (String[])names.toArray(new String[names.size()]), groupMap, missing);
	}

	/**
	 * The ids of the kept haplotype columns, from the I line read so far.
	 */
	public String[] ids()
	{ return this.ids; }

	@Override
	public boolean hasNext()
	{ return this.nextLine != null; }

	@Override
	public DataLine next()
	{
		if ( this.nextLine == null ) throw new NoSuchElementException();
		DataLine line = this.nextLine;
		// The following marker is read before this one is returned, so a bad line after it makes
		// this call throw.
		this.nextLine = this.read();
		return line;
	}

	@Override
	public void close()
	{
		this.nextLine = null;
		this.lines.close();
	}
}
