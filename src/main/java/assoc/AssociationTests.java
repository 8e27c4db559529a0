/*
 * Runs up to four Fisher exact tests (allelic, recessive, dominant, overdominant) on a marker for
 * one case/control labelling, choosing the tests from letters in a code string. The constructor
 * fixes which tests are enabled, builds one probability table per kind, and names one output
 * column per enabled test. computeStatistics then fills a p-value array in that same column order.
 * The allelic test uses a table of the full case and control counts, while the three genotypic
 * tests share one table built from half those counts.
 */
package assoc;

import java.util.Arrays;

public final class AssociationTests {

	String[] columnNames = null;
	private boolean enabled[] = new boolean[4];
	private int testCount = 0;
	private FisherExactTable allelicTable = null;
	private FisherExactTable genotypicTable = null;

	/**
	 * Letters a, r, d and o are matched anywhere in the lower-cased code, so "RD" enables
	 * recessive and dominant, and other letters are ignored as long as one known letter appears.
	 */
	public AssociationTests(String testCode, int cases, int controls, boolean eagerTableConstruction) {
		String code = testCode.toLowerCase();

		if (code.indexOf('a') >= 0) {
			this.enabled[0] = true;
			this.allelicTable =
				new FisherExactTable(cases, controls, true);
		}
		if (code.indexOf('r') >= 0) {
			this.enabled[1] = true;
		}
		if (code.indexOf('d') >= 0) {
			this.enabled[2] = true;
		}
		if (code.indexOf('o') >= 0) {
			this.enabled[3] = true;
		}

		for (boolean bit : this.enabled)
			if (bit)
				this.testCount++;

		if (this.testCount == 0)
			throw new IllegalArgumentException("Unknown test code: " + testCode);

		// Construct genotypic table if needed
		if (this.enabled[1] || this.enabled[2] || this.enabled[3]) {
			// Halving uses integer division, so odd counts round down, and a count below 2 becomes
			// 0, which the FisherExactTable constructor rejects.
			this.genotypicTable =
				new FisherExactTable(cases / 2, controls / 2, true);
		}

		// Labels for columns of *.pval file.
		this.columnNames = new String[this.testCount];
		// i starts at -1 so each ++i fills the next slot, packing the names in test order with no
		// gaps.
		int i = -1;
		if (this.enabled[0])
			this.columnNames[++i] = "allelic_p";
		if (this.enabled[1])
			this.columnNames[++i] = "rec_p";
		if (this.enabled[2])
			this.columnNames[++i] = "dom_p";
		if (this.enabled[3])
			this.columnNames[++i] = "overdom_p";
	}

	public final double[] computeStatistics(boolean[] labels, Marker marker) {
		/*
		 * Each enabled test gets one entry in the returned array, in the
		 * order allelic, recessive, dominant, overdominant.
		 */
		double[] statistics = new double[this.testCount];

		int i, j, k, n;
		double pValue;

		i = -1;
		if (this.enabled[0]) {
			k = marker.countMinorAlleles(labels);
			n = marker.minorCount();
			pValue = this.allelicTable.probabilityOf(k, n);
			statistics[++i] = pValue;
		}

		FisherExactTable genotypicTable = this.genotypicTable;
		if (genotypicTable != null) {
			// k and j start at -1 and are replaced by real counts before the overdominant step
			// reads them.
			k = -1;
			j = -1;
			if (this.enabled[1]) {
				k = marker.countRecessive(labels);
				n = marker.recCount();
				pValue = genotypicTable.probabilityOf(k, n);
				statistics[++i] = pValue;
			}

			if (this.enabled[2]) {
				j = marker.countDominant(labels);
				n = marker.domCount();
				pValue = genotypicTable.probabilityOf(j, n);
				statistics[++i] = pValue;
			}

			if (this.enabled[3]) {
				// Reuse the recessive and dominant counts when already computed
				if (!this.enabled[1])
					k = marker.countRecessive(labels);
				if (!this.enabled[2])
					j = marker.countDominant(labels);
				// The overdominant test scores the dominant count minus the recessive count
				// against domCount minus recCount.
				n = marker.domCount() - marker.recCount();
				pValue = genotypicTable.probabilityOf(j - k, n);
				statistics[++i] = pValue;
			}

		}
		return statistics;
	} // computeStatistics()

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Arrays.toString(this.enabled));
		sb.append(" : ");
		sb.append(Arrays.toString(this.columnNames));

		if (this.allelicTable != null) {
			sb.append("  Allelic.cases=");
			sb.append(this.allelicTable.getCases());
			sb.append(" Allelic.controls=");
			sb.append(this.allelicTable.getControls());
		}
		if (this.genotypicTable != null) {
			sb.append("  Genotypic.cases=");
			sb.append(this.genotypicTable.getCases());
			sb.append(" Genotypic.controls=");
			sb.append(this.genotypicTable.getControls());
		}

		return sb.toString();
	}
}
