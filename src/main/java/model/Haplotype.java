package model;

/**
 * One member of a haplotype cluster in a model file: the haplotype columns that carry its variant.
 */
public final class Haplotype
{
	private final String markerName;
	private final String label;
	private final String variant;
	/**
	 * Haplotype column indexes in file order. Their number is count(), which orders the members of
	 * a cluster.
	 */
	private final int[] members;

	public Haplotype(String markerName, String label, String variant, int[] members)
	{
		this.markerName = markerName;
		this.label = label;
		this.variant = variant;
		this.members = members;
	}

	public String markerName()
	{ return this.markerName; }

	public String label()
	{ return this.label; }

	public String variant()
	{ return this.variant; }

	public int count()
	{ return this.members.length; }

	public int memberIndex(int j)
	{ return this.members[j]; }
}
