/*
 * Tests three structures: PairMap iteration with removal and value replacement during the walk,
 * TractList's sorted lists linked through indices, and CharKey lookup by content over a char
 * range.
 */
package intervals;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class IntervalsTest
{
	@Test
	public void bucketIteratorWalksSetsAndRemovesDuringTheWalk()
	{
		// Capacity 3 forces growth, and with 3 buckets several entries share a chain.
		PairMap map = new PairMap(3);
		Map<String, Integer> expected = new HashMap<>();
		for (int i = 0; i < 12; i++) {
			map.put(i, i % 4, 100 + i);
			expected.put(i + "," + (i % 4), 100 + i);
		}
		// Putting an existing key pair replaces its value rather than adding an entry, so twelve
		// entries remain.
		map.put(5, 1, 7);
		expected.put("5,1", 7);
		BucketIterator it = map.iterator();
		// A fresh iterator has no current entry until next is called.
		try { it.getKey1(); fail(); } catch (IllegalStateException e) { }
		Map<String, Integer> seen = new HashMap<>();
		while (it.hasNext()) {
			it.next();
			seen.put(it.getKey1() + "," + it.getKey2(), it.getValue());
			if (it.getKey1() % 2 == 0) {
				// After remove there is no current entry, so reading it or removing again must
				// throw.
				it.remove();
				try { it.getValue(); fail(); } catch (IllegalStateException e) { }
				try { it.remove(); fail(); } catch (IllegalStateException e) { }
			}
			else {
				// setValue returns the previous value.
				assertEquals(it.getValue(), it.setValue(-it.getKey1()));
			}
		}
		assertEquals(expected, seen);
		seen.clear();
		for (it = map.iterator(); it.hasNext(); ) {
			it.next();
			seen.put(it.getKey1() + "," + it.getKey2(), it.getValue());
		}
		// Entries with even first keys were removed, leaving the six odd ones with their negated
		// values.
		assertEquals(6, seen.size());
		for (int i = 1; i < 12; i += 2) {
			assertEquals(Integer.valueOf(-i), seen.get(i + "," + (i % 4)));
		}
		assertFalse(new PairMap(4).iterator().hasNext());
	}

	@Test
	public void tractListKeepsSortedListsAndGrows()
	{
		TractList t = new TractList(2);
		// Room for two nodes at first. newList returns the index of a one-node list with id 1,
		// payload 10, start 5, end 8 and weight 1.
		int head = t.newList(1, 10, 5, 8, 1.0f);
		head = t.insert(head, 2, 20, 2, 3, 1.0f, false);   // before the head
		assertEquals(2, t.getStarts(head));
		t.insert(head, 3, 30, 9, 12, 1.0f, false);           // at the end: grows past 2
		t.insert(head, 4, 40, 6, 7, 1.0f, false);            // in the middle
		int[] starts = new int[4];
		int i = head;
		for (int k = 0; k < 4; k++, i = t.getNext(i)) {
			starts[k] = t.getStarts(i);
		}
		// Following getNext from the head visits starts in ascending order, and -1 ends the list.
		assertArrayEquals(new int[] {2, 5, 6, 9}, starts);
		assertEquals(-1, i);
		// The same start is replaced only by a heavier weight, or when forced.
		int second = t.getNext(head);
		t.insert(head, 5, 50, 5, 9, 0.5f, false);
		assertEquals(1, t.getIds(second));
		t.insert(head, 5, 50, 5, 9, 2.0f, false);
		assertEquals(5, t.getIds(second));
		assertEquals(9, t.getEnds(second));
		t.insert(head, 6, 60, 5, 6, 0.1f, true);
		assertEquals(60, t.getPayloads(second));
		assertEquals(0.1f, t.getWeights(second), 0.0f);
		// removeNext drops the successor; removeFirst moves the head on.
		t.removeNext(second);
		assertEquals(9, t.getStarts(t.getNext(second)));
		int newHead = t.removeFirst(head);
		assertEquals(second, newHead);
		// head is no longer a list node, so inserting through it is rejected. The list is now
		// starts 5 then 9, so removeNext on the last node has no successor to drop.
		try { t.insert(head, 7, 70, 1, 2, 1.0f, false); fail(); } catch (IllegalArgumentException e) { }
		try { t.removeNext(t.getNext(newHead)); fail(); } catch (IllegalArgumentException e) { }
	}

	@Test
	public void charKeysOfEqualContentFindTheSameEntry()
	{
		Map<CharKey, String> map = new HashMap<>();
		char[] a = "xxabcx".toCharArray();
		map.put(new CharKey(a, 2, 5), "abc");
		// The stored key must stay unaffected by this later change to a for the lookup to succeed.
		a[2] = 'z';
		assertEquals("abc", map.get(new CharKey("abc".toCharArray(), 0, 3)));
		assertNull(map.get(new CharKey("abd".toCharArray(), 0, 3)));
		// toString gives the numeric codes of the chars.
		assertEquals("[97, 98]", new CharKey("ab".toCharArray(), 0, 2).toString());
	}
}
