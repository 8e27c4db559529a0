package phaser;

import model.Alignment;

/**
 * Keeps a ring of overlapping PhaseBlocks over the markers so that every block can be visited in
 * turn.
 */
public class BlockPhaser {

   public BlockPhaser(Alignment model) {
      this.count = model.siteCount();
      // sampleSize is about the smallest n with n(n+1)/2 >= count, plus one. For example, count=10
      // gives ceil(sqrt(81)/2)+1 = 6.
      int sampleSize = (int) Math.ceil(Math.sqrt(1+8*count)/2) + 1;
      nodes = PhaseBlock.create(model, sampleSize);
      head = sampleSize;
      cursor = sampleSize;
   }

   private final int count;
   private final PhaseBlock[] nodes;
   private byte[] data0 =null;
   private byte[] data1 = null;
   private byte[] data2 = null;
   private byte[] data3 = null;
   private boolean reversed = false;
   private boolean infParents = false;
   private boolean atLastWindow = false;
   private int head = -1; /* index of last advanced block */
   private int cursor = -1; /* iterator of traversal */

   public final void setData(byte[] alSet1, byte[] alSet2, 
                             byte[] alSet3, byte[] alSet4,
                             boolean reversed, boolean infParents) {
      data0 = alSet1;
      data1 = alSet2;
      data2 = alSet3;
      data3 = alSet4;
      this.reversed = reversed;
      this.infParents = infParents;
      head = nodes.length-1;
      // Block head starts at marker 0; the loop below advances blocks with falling indexes until
      // all count markers are covered.
      nodes[head].init(alSet1[0], alSet2[0], alSet3[0], alSet4[0]);
      cursor = advance(head);
      int idx;
      for (idx = 1+cursor; idx < count; idx += cursor) {
         cursor = advance(--head);
      }
      atLastWindow = (cursor == head);
      assert idx == count;
      if (!infParents) {
         // Without infParents the backward values run from the last marker down to node 0, then
         // into the node at head.
         nodes[cursor-1].initBackward();
         for (int j=cursor-1; j>0; --j) {
            nodes[j].copy(nodes[j-1]);
         }
         nodes[0].copy(nodes[head]);
      }
   }

   private int advance(int index) {
      assert index != 0;
      int init = nodes[index].lastMarker()+1;
      // At most index markers are added, and never past count.
      int nadv = Math.min(count-init, index); /* head not advanced past count */
      nodes[index].extend(nodes[0], data0[init], data1[init], data2[init], data3[init], 
                        reversed);
      for (int j=1; j<nadv; ++j) {
         nodes[j-1].extend(nodes[j], data0[init+j], data1[init+j], data2[init+j], data3[init+j], 
                           reversed);
      }
      return nadv;
   }

   /**
    * Returns the next overlapping block for traversal.
    * @return null if iteration is complete.
    */
   public final PhaseBlock next() {
      // Once the cursor reaches head, one more block is advanced; once the block at the last index
      // (marker 0) has been returned, the traversal is finished.
      if (cursor == head) {
         if (head >= nodes.length-1 && !atLastWindow) {
            return null;
         }
         else if (atLastWindow) {
            atLastWindow = false;
         }
         else {
            advance(++head);
            if (!infParents) {
               for (int j=cursor; j>0; --j) {
                  nodes[j].copy(nodes[j-1]);
               }
               nodes[0].copy(nodes[head]);
            }
         }
      }
      else if (cursor == 0) {
         // After block 0, traversal wraps back to head.
         cursor = head+1;
      }
      return nodes[--cursor];
   }
}
