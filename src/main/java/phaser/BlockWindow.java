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
	private boolean viterbi = false, forwardsOnly = false, atLastWindow = false;
	private int head = -1, count = -1;
	
	public BlockWindow(	final Alignment model, final MarkerInfo markers, 
						final double prior, final double rate,
						final double hbdError) 
	{
		length = model.siteCount();
		// The fourth argument is fixed at 1e-05 for every node.
		nodes = BlockNode.createAll(model, markers, 1e-05, prior, rate, hbdError);
		head = nodes.length;
		count = nodes.length;
	}

	public final void reset(final byte c[], final byte d[], final boolean viterbi,
			final boolean forwardsOnly) 
	{
		first = c;
		second = d;
		this.viterbi = viterbi;
		this.forwardsOnly = forwardsOnly;
		head = nodes.length - 1;

		nodes[head].init(c[0], d[0]);

		count = fill(head);
		int filled;
		// Each fill starts at one node lower, covering up to that many positions, until all length
		// positions are filled.
		for (filled = 1 + count; filled < length; filled += count)
			count = fill(--head);

		// atLastWindow records that the last fill reached the head node, so the first refill in
		// next() is skipped.
		atLastWindow = (count == head);

		assert filled == length;

		nodes[count - 1].reset();

		for (int j = count - 1; j > 0; --j)
			nodes[j].copyFrom(nodes[j - 1]);

		nodes[0].copyFrom(nodes[head]);

	}

	private int fill(final int index) 
	{
		final int begin, size;
		assert index != 0;
		
		begin = nodes[index].lastPosition() + 1;
		// At most index positions per fill, clipped to those left before length.
		size = Math.min(length - begin, index);

		nodes[index].extend(nodes[0], first[begin], second[begin], 
				viterbi);
		
		for (int i = 1; i < size; ++i) 
			nodes[i - 1].extend(nodes[i], first[begin + i],
					second[begin + i], viterbi);
		
		return size;
	}

	public final BlockNode next() 
	{
		// Returns null once the node at the last index (position 0) has been returned.
		if (count == head) 
		{
			if (head >= nodes.length - 1 && !atLastWindow)
				return null;
			
			if (atLastWindow)
				atLastWindow = false;
			else 
			{
				fill(++head);
				
				if (!forwardsOnly) 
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
