package phaser;

/**
 * Counts of a file of marker data: its markers, its chromosomes (the width of a marker row) and
 * the count of uninformative values among them.
 */
public final class LikelihoodSummary
{
	private final int markers;
	private final int chromosomes;
	private final long count;

	public LikelihoodSummary(int markers, int chromosomes, long count)
	{
		this.markers = markers;
		this.chromosomes = chromosomes;
		this.count = count;
	}

	/**
	 * The row width is the chromosome count, so this equals getChromosomeCount().
	 */
	public int rowLength()
	{ return this.chromosomes; }

	public int getChromosomeCount()
	{ return this.chromosomes; }

	public long getCount()
	{ return this.count; }

	/**
	 * @return the number of values, markers times chromosomes
	 */
	public double getTotal()
	{ return (double)this.markers * this.chromosomes; }
}
