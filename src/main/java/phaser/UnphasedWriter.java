/*
 * Writes unphased genotype data, handled as pairs of rows per individual. writeSamples,
 * writeSampleCopies and writeHaplotypes feed each pair to a PairSampler or ShuffleUnphasedSampler,
 * chosen by pairSample. With biallelic markers and keepTemp set, each writeSampleCopies call also
 * folds the sampler's posterior values into a rolling temp file. That file replaces the previous
 * one on every call and is exposed through getTempFile. sampleHaplotypes randomly orders
 * heterozygous pairs, and writeConstrained repairs copies of a constraint so that they agree with
 * the observed genotypes, using the shared Random for ties.
 */
package phaser;

import util.CloseableIterator;
import util.FileRowSource;
import util.FileWriters;
import model.Alignment;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Set;

public class UnphasedWriter implements Individual {

   /**
    * Each file draws two seeds from rand, one for its GenotypeInput and one for the writer, so the
    * order of files affects every stream.
    */
   public static Individual[] create(File[] gtFiles, MarkerInfo markers,
      Set exclude, int blockSize, long seed, boolean pairSample, 
      boolean reportCopies) {
      Random rand = new Random(seed);
      Individual[] samples = new Individual[gtFiles.length];
      for (int j=0; j<samples.length; j++) {
         GenotypeInput gt = new GenotypeInput(gtFiles[j], markers, exclude,
            blockSize, true, rand.nextLong());
         samples[j] = new UnphasedWriter(gt, rand.nextLong(), pairSample, reportCopies);
      }
      return samples;
   }

   private UnphasedWriter(GenotypeInput input, long seed, boolean pairSample, boolean reportCopies) {
      this.input = input;
      this.rnd = new Random(seed);
      MarkerInfo markers = input.markers();
      // The accumulation path in writeSampleCopies is used only when no marker has more than two
      // alleles.
      this.biallelic = markers.getMaxAlleles() <= 2;
      this.pairSample = pairSample;
      this.keepTemp = reportCopies;
   }

   private final GenotypeInput input;
   private final Random rnd;
   private final boolean biallelic;
   private final boolean pairSample;
   private final boolean keepTemp;
   private File tempFile = null;

   /**
    * Reads rows two at a time and writes nSamples sampled pairs per individual. Passing null for
    * the posterior array means the sampler returns no probabilities on this path.
    */
   @Override
   public final void writeSamples(boolean reverse, Alignment map, File outfile,
                                  int nSamples) {
      int gtSize = input.rowLength();
      CloseableIterator gt = (reverse) ? input.reverseHaplotypes() : input.haplotypes();
      UnphasedSampler sampler = (pairSample) ?
         new PairSampler(map, rnd.nextLong()) :
         new ShuffleUnphasedSampler(map, rnd.nextLong());
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);
      // The rows come in consecutive pairs, one pair per sample, and the array is refilled for
      // every individual.
      byte[][] samples = new byte[2*nSamples][gtSize];
      int nSubjects = input.nHaplotypes();
      for (int j=0; j<nSubjects; j+=2) {
         byte[] mgt = (byte[]) gt.next();
         byte[] pgt = (byte[]) gt.next();
         sampler.sample(mgt, pgt, samples, null);
         for (int k=0, klim=2*nSamples; k<klim; k+=2) {
            StreamWriter.write(samples[k], out);
            StreamWriter.write(samples[k+1], out);
         }
      }
      gt.close();
      FileWriters.close(out);
   }

   /**
    * When the accumulation path does not apply, this behaves exactly like writeSamples. Otherwise,
    * each call reads the previous temp file and writes a new one with this round's postProbs
    * added, advancing both in step with the individuals.
    */
   @Override
   public final void writeSampleCopies(boolean reverse, Alignment map, 
                                       File outfile, int nSamples) {
      if (!biallelic || !keepTemp) {
         writeSamples(reverse, map, outfile, nSamples);
      }
      else {
         // The first accumulating call seeds a starting temp file sized from the row length and
         // haplotype count, so that prevTempIn always has data to read.
         if (tempFile == null) {
            tempFile = FileWriters.tempFile("UnphasedConstraint");
            StreamWriter.writeInitial(tempFile, input.rowLength(), input.nHaplotypes());
         }
         File newTemp = FileWriters.tempFile("UnphasedConstraint");
         int gtSize = input.rowLength();
         CloseableIterator gt = (reverse) ? input.reverseHaplotypes() : input.haplotypes();
         UnphasedSampler sampler = (pairSample) ?
            new PairSampler(map, rnd.nextLong()) :
            new ShuffleUnphasedSampler(map, rnd.nextLong());
         DataOutputStream out = FileWriters.dataOutputStream(outfile, false);
         DataOutputStream newTempOut = FileWriters.dataOutputStream(newTemp, false);
         DataInputStream prevTempIn = FileWriters.dataInputStream(tempFile);
         byte[][] samples = new byte[2*nSamples][gtSize];
         double[][] postProbs = new double[3][gtSize];
         int nSubjects = input.nHaplotypes();
         for (int j=0; j<nSubjects; j+=2) {
            byte[] mgt = (byte[]) gt.next();
            byte[] pgt = (byte[]) gt.next();
            sampler.sample(mgt, pgt, samples, postProbs);
            for (int k=0, klim=2*nSamples; k<klim; k+=2) {
               StreamWriter.write(samples[k], out);
               StreamWriter.write(samples[k+1], out);
            }
            // postProbs is overwritten by each sample call and folded into the running totals
            // before the next individual is sampled.
            StreamWriter.accumulate(reverse, postProbs, prevTempIn, newTempOut);
         }
         gt.close();
         FileWriters.close(out);
         FileWriters.close(newTempOut);
         FileWriters.close(prevTempIn);
         // The old file is deleted only after all streams are closed, and tempFile then refers to
         // the newest totals.
         tempFile.delete();
         tempFile = newTemp;
      }
   }

   @Override
   public final void writeHaplotypes(boolean reverse, Alignment map, File outfile) {
      int gtSize = input.rowLength();
      CloseableIterator gt = (reverse) ? input.reverseHaplotypes() : input.haplotypes();
      UnphasedSampler sampler = (pairSample) ?
         new PairSampler(map, rnd.nextLong()) :
         new ShuffleUnphasedSampler(map, rnd.nextLong());
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);
      byte[] mhap = new byte[gtSize];
      byte[] phap = new byte[gtSize];
      int nSubjects = input.nHaplotypes();
      for (int j=0; j<nSubjects; j+=2) {
         byte[] mgt = (byte[]) gt.next();
         byte[] pgt = (byte[]) gt.next();
         sampler.mostLikely(mhap, phap, mgt, pgt);
         StreamWriter.write(mhap, out);
         StreamWriter.write(phap, out);
      }
      gt.close();
      FileWriters.close(out);
   }

   @Override
   public final MarkerInfo getMarkers() {
      return input.markers();
   }

   @Override
   public final void printSummary(PrintWriter out) {
      input.samples().print(out);
   }

   /**
    * Works per marker row, with no consistency check, unlike the trio writer. The row is
    * optionally interleaved into nSamples copies of width 2, and every heterozygous pair is then
    * randomly oriented before the row is written in full.
    */
   @Override
   public final void sampleHaplotypes(File outfile, int nSamples) {
      if (nSamples < 1) {
         throw new IllegalArgumentException("nSamples < 1");
      }
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);
      CloseableIterator gt = input.markerRows();
      byte[] buffer = new byte[nSamples*input.nHaplotypes()];
      while (gt.hasNext()) {
         byte[] points = (byte[]) gt.next();
         if (nSamples > 1) {
            Interleaver.interleave(points, buffer, 2);
            points = buffer;
         }
         shuffleHeterozygotes(points);
         try {
            out.write(points);
         }
         catch (IOException e) {
            FileWriters.ioError("Error writing to file: "+outfile, e);
         }
      }
      FileWriters.close(out);
      gt.close();
   }

   /**
    * Returns how many interleaved copies are needed: the ceiling of nSamples divided by the number
    * of full copies in the constraint file. For example, a file of 3000 bytes with inAlleles 1000
    * holds 3 copies, so nSamples 7 gives 3 and nSamples 6 gives 2. A size below one copy, or not
    * an exact multiple, is rejected.
    */
   static int computeBlockCount(long inAlleles, long allelefileSize, int nSamples,
                                File constraint) {
      if (nSamples < 1) {
         throw new IllegalArgumentException("nSamples < 1: "+nSamples);
      }
      if ((allelefileSize < inAlleles) || (allelefileSize%inAlleles != 0L)) {
         throw new IllegalArgumentException(
            "initial data has an inconsistent number of alleles: "+
            constraint);
      }
      int fileCopies = (int)(allelefileSize/inAlleles);
      if (nSamples%fileCopies == 0) {
         return nSamples/fileCopies;
      }
      else {
         return 1 + nSamples/fileCopies;
      }
   }

   /**
    * Constraint rows drive the loop, and each is matched with the next genotype row. The copies in
    * each row are repaired in place by resolveConstraint before being written. The asserts expect
    * both sources to end together.
    */
   @Override
   public final void writeConstrained(File constraint, File outfile, int nSamples) {
      if (nSamples < 1) {
         throw new IllegalArgumentException("nSamples < 1: "+nSamples);
      }
      File allelefile = FileWriters.tempFile("bgl.UnphasedConstraint");
      LikelihoodSummary summary = input.markers().readConstraint(constraint, allelefile);
      // The cast to long keeps this product from overflowing int for large inputs.
      long inAlleles = (long)input.nHaplotypes()*input.markers().size();
      int blockCount = computeBlockCount(inAlleles, allelefile.length(), nSamples, constraint);
      
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);
      CloseableIterator gt = input.markerRows();
      CloseableIterator constraints = new FileRowSource(allelefile, summary.rowLength());
      byte[] buffer = new byte[blockCount*summary.rowLength()];
      while (constraints.hasNext()) {
         assert gt.hasNext();
         byte[] alleles = (byte[]) constraints.next();
         if (blockCount > 1) {
            Interleaver.interleave(alleles, buffer, 2);
            alleles = buffer;
         }
         byte[] gtPoints = (byte[]) gt.next();
         // Only alleles is changed; gtPoints is read as the observed genotype for each pair.
         resolveConstraint(gtPoints, alleles);
         try {
            out.write(alleles);
         }
         catch (IOException e) {
            FileWriters.ioError("Error writing to file: "+outfile, e);
         }
      }
      assert !gt.hasNext();
      FileWriters.close(out);
      constraints.close();
      gt.close();
      allelefile.delete();
   }

   @Override
   public final File getFile() {
      return input.file();
   }

   @Override
   public final int getRowLength() {
      return input.rowLength();
   }

   @Override
   public final int getSampleCount() {
      return input.nHaplotypes();
   }

   @Override
   public final double getErrorRate() {
      return input.errorRate();
   }

   @Override
   public final long getLength() {
      return input.length();
   }

   @Override
   public final String[] getSampleIds() {
      return input.samples().ids();
   }

   @Override
   public final GenotypeInput getInput() {
      return input;
   }

   /**
    * This is null until an accumulating writeSampleCopies call has run; after that it is the
    * latest totals file.
    */
   @Override
   public final File getTempFile() {
      return tempFile;
   }

   @Override
   public final int[] getCounts(File constraints, boolean reverse) {
      // Counts and column names are available only when the input reports counts; otherwise both
      // methods return null.
      if (input.nCounts() > 0) {
         return input.counts(constraints, reverse);
      }
      else {
         return null;
      }
   }

   @Override
   public final String[] getColumnNames() {
      if (input.nCounts() > 0) {
         return new String[] {"genotypes", "alleles"};
      }
      else {
         return null;
      }
   }

   @Override
   public final PhaseState getPhasingMode() {
      return PhaseState.UNPHASED;
   }

   /** Alters <code>constraint</code> to force consistency with <code>obs</code>. */
   private void resolveConstraint(byte[] obs, byte[] constraint) {
      // Each observed pair owns obsCount/2 consecutive constraint pairs. For example, with obs of
      // 4 bytes and constraint of 12, obsCount is 3, so obs pair j=0 covers k=0,2,4 and j=2 covers
      // k=6,8,10.
      int obsCount = constraint.length/obs.length;
      if (obsCount*obs.length != constraint.length) {
         throw new IllegalArgumentException(
            "data.length="+constraint.length+
            "not divisible by constraint.length="+obs.length);
      }
      for (int j=0, jlim=obs.length; j<jlim; j+=2) {
         byte allele1 = obs[j];
         byte allele2 = obs[j+1];
         for (int k=j*obsCount, klim=(j+2)*obsCount; k<klim; k+=2) {
            int nbad1 = mismatchCode(constraint[k], constraint[k+1], allele1, allele2);
            // A copy is left alone if it matches the observed pair in either order. Otherwise, the
            // order with fewer mismatched positions is repaired, and ties keep the observed order.
            if (nbad1 > 0) {
               int nbad2 = mismatchCode(constraint[k], constraint[k+1], allele2, allele1);
               if (nbad2 > 0) {
                  if (Integer.bitCount(nbad1) <= Integer.bitCount(nbad2)) {
                     applyMismatch(constraint, k, k+1, nbad1, allele1, allele2);
                  }
                  else {
                     applyMismatch(constraint, k, k+1, nbad2, allele2, allele1);
                  }
               }
            }
         }
      }
   }

   /**
    * Bit 1 marks a mismatch in the first position and bit 2 in the second, and -1 on either side
    * never counts. For example, (1,2) against (1,3) gives 2, and against (3,1) gives 3.
    */
   private static int mismatchCode(byte allele1, byte allele2, byte obs1, byte obs2) {
      int nBad = 0;
      if ((obs1 != -1) && (allele1 != -1) && (obs1 != allele1)) {
         ++nBad;
      }
      if ((obs2 != -1) && (allele2 != -1) && (obs2 != allele2)) {
         nBad += 2;
      }
      return nBad;
   }

   /**
    * Overwrites only the positions flagged in the code. Random draws are used only where the
    * result would be the same genotype either way.
    */
   private void applyMismatch(byte[] alleles, int index1, int index2, int nBadAllele,
                              byte obs1, byte obs2) {
      switch (nBadAllele) {
      case 1:
         // In a homozygous copy, either byte can take the observed value, so rnd chooses which
         // one; otherwise the flagged position is set.
         if ((alleles[index1] == alleles[index2]) && rnd.nextBoolean()) { 
            // homozygous, either field may be changed
            alleles[index2] = obs1;
         }
         else {
            alleles[index1] = obs1;
         }
         break;
      case 2:
         if ((alleles[index1] == alleles[index2]) && rnd.nextBoolean()) { 
            // homozygous, either field may be changed
            alleles[index1] = obs2;
         }
         else {
            alleles[index2] = obs2;
         }
         break;
      case 3:
         // When both positions mismatch and the observed pair is heterozygous, either order gives
         // the observed genotype, so rnd picks the order.
         if ((obs1 != obs2) && rnd.nextBoolean()) { // single swap
            alleles[index1] = obs2;
            alleles[index2] = obs1;
         }
         else { // both fixed
            alleles[index1] = obs1;
            alleles[index2] = obs2;
         }
         break;
      case 0:
         break;
      default:
         // mismatchCode only returns 0 to 3, so this branch is reached only by other callers
         // passing a bad code.
         throw new IllegalArgumentException("invalid mismatch: "+nBadAllele);
      }
   }

   /**
    * Each heterozygous pair is swapped with probability one half, using one rnd draw per
    * heterozygous pair; homozygous pairs use no draw.
    */
   private void shuffleHeterozygotes(byte[] points) {
      assert (points.length & 1) == 0; /* even */
      for (int i=0; i<points.length; i+=2) {
         if (points[i] != points[i+1]) {
            if (rnd.nextBoolean()) {
               // randomly swap
               byte temp = points[i];
               points[i] = points[i+1];
               points[i+1] = temp;
            }
         }
      }
   }
}
