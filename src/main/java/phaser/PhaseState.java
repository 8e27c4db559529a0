package phaser;

/**
 * How the haplotype columns of an input are grouped: two per individual, or four per
 * parent-offspring group.
 */
public enum PhaseState
{
	/**
	 * In the order of the class comment: first two columns per individual, then four per group.
	 */
	UNPHASED,
	HALFTRIO
}
