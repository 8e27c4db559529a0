package phaser;

/**
 * Updates per-block probabilities using values from the previous, current and next blocks.
 */
public interface ProbabilityUpdater {

   /**
    * For a block of markers, update probabilities taking into account
    * the allele pairs of the given haplotypes.
    * @param prev values from the previous block
    * @param curr values for the current block
    * @param next values from the subsequent block
    * @param haps haplotypes for the current group
    * @param accum destination for the final probabilities
    */
   void updateProbabilities(double[] prev, double[] curr, double[] next,
                            byte[][] haps, double[][] accum);

   /** 
    * Update a block from two allele encodings.
    * @param alleles1 encoding of alleles on chromosome 1.
    * @param alleles2 encoding of alleles on chromosome 2.
    * @param prev values from the previous block
    * @param curr values from the current block
    * @param next values from the subsequent block
    */
   void updateBlock(byte[] alleles1, byte[] alleles2,
                    double[] prev, double[] curr, double[] next);
}
