package phaser;

import data.MarkerIterator;
import util.CloseableIterator;
import util.FileLines;
import util.LineSplitter;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The traits (A lines) of a data file: one flag per haplotype column, true for a case (2).
 */
public final class TraitFile
{
	private final Map traits = new HashMap();

	public TraitFile(File file, Set exclude)
	{
		CloseableIterator lines = FileLines.iterator(file.getPath());
		boolean[] keep = null;
		while ( lines.hasNext() )
		{
			String line = ((String)lines.next()).trim();
			if ( line.length() == 0 ) continue;
			String[] fields = LineSplitter.split(line);
			if ( fields[0].equals("I") )
				keep = MarkerIterator.keep(fields, exclude);
			else if ( fields[0].equals("A") )
			{
				String[] values = MarkerIterator.columns(fields, keep, file.getPath());
				boolean[] trait = new boolean[values.length];
				for ( int i = 0; i < values.length; i++ )
					trait[i] = values[i].equals("2");
				// A later A line with the same name replaces the earlier trait.
				this.traits.put(fields[1], trait);
			}
		}
		lines.close();
	}

	/**
	 * @return the trait of that name, or null when the file has none
	 */
	public boolean[] getTrait(String name)
	{ return (boolean[])this.traits.get(name); }
}
