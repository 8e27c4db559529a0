package phaser;

import model.Alignment;

/**
 * Yields BlockNodes one at a time through next(), reusing a fixed array and refilling it as
 * positions are consumed.
 */
public class BlockWindow
{
	private final int length;
	private final BlockNode[] nodes;
	private byte[] first = null, second = null;
	private boolean flagA = false, flagB = false, flagC = false;
	private int head = -1, count = -1;
	
	public BlockWindow(	final Alignment l, final MarkerInfo m, 
						final double dumping, final double restr,
						final double n) 
	{
		length = l.siteCount();
		// The fourth argument is fixed at 1e-05 for every node.
		nodes = BlockNode.createAll(l, m, 1e-05, dumping, restr, n);
		head = nodes.length;
		count = nodes.length;
	}

	public final void reset(final byte c[], final byte d[], final boolean a1,
			final boolean a2) 
	{
		first = c;
		second = d;
		flagA = a1;
		flagB = a2;
		head = nodes.length - 1;

		nodes[head].init(c[0], d[0]);

		count = fill(head);
		int filled;
		// Each fill starts at one node lower, covering up to that many positions, until all length
		// positions are filled.
		for (filled = 1 + count; filled < length; filled += count)
			count = fill(--head);

		// flagC records that the last fill reached the head node, so the first refill in next() is
		// skipped.
		flagC = (count == head);

		assert filled == length;

		nodes[count - 1].reset();

		for (int j = count - 1; j > 0; --j)
			nodes[j].copyFrom(nodes[j - 1]);

		nodes[0].copyFrom(nodes[head]);

	}

	private int fill(final int indx) 
	{
		final int begin, size;
		assert indx != 0;
		
		begin = nodes[indx].lastPosition() + 1;
		// At most indx positions per fill, clipped to those left before length.
		size = Math.min(length - begin, indx);

		nodes[indx].extend(nodes[0], first[begin], second[begin], 
				this.flagA);
		
		for (int i = 1; i < size; ++i) 
			nodes[i - 1].extend(nodes[i], first[begin + i],
					second[begin + i], flagA);
		
		return size;
	}

	public final BlockNode next() 
	{
		// Returns null once the node at the last index (position 0) has been returned.
		if (count == head) 
		{
			if (head >= nodes.length - 1 && !flagC)
				return null;
			
			if (flagC)
				flagC = false;
			else 
			{
				fill(++head);
				
				if (!flagB) 
				{
					for (int i = count; i > 0; --i)
						nodes[i].copyFrom(nodes[i - 1]);
					
					nodes[0].copyFrom(nodes[head]);
				}
			}
		}
		else if (count == 0)
			count = head + 1;

		return nodes[--count];
	}
}
