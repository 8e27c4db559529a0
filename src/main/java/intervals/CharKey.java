package intervals;

import java.util.Arrays;

/**
 * A wrapper for character arrays that allow them to be used as keys in a Java {@link java.util.Map}.
 */
public final class CharKey {
    /**
     * The associated data.
     */
    private final char[] data;

    /**
     * Create a {@link CharKey} for the specified input.
     * @param data        The data that defines the {@link CharKey}.
     * @param startIndex  The index of the first element to be included in the {@link CharKey}.
     * @param endIndex    The index after the last element to be included in the {@link CharKey}.
     */
    public CharKey(final char[] data, final int startIndex, final int endIndex) {
        // An empty key is allowed, with startIndex equal to endIndex; a negative startIndex is
        // rejected by copyOfRange.
        if (startIndex > endIndex) {
            String s = "startIndex=" + startIndex + " >= endIndex=" + endIndex;
            throw new IllegalArgumentException(s);
        }
        if (endIndex > data.length) {
            String s = "endIndex=" + endIndex + " > array.length=" + data.length;
            throw new IllegalArgumentException(s);
        }
        // The key copies the range, so later changes to the caller's array do not change its
        // equality or hash.
        this.data = Arrays.copyOfRange(data, startIndex, endIndex);
    }

    /**
     * Override the default equals method for this class.
     * @param object    The object to compare.
     * @return true if the object matches the saved key.
     */
    @Override
    public final boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if ( !(object instanceof CharKey) ) {
            return false;
        }
        final CharKey that = (CharKey) object;
        // Equality is by content, so keys cut from different arrays or offsets are equal when they
        // hold the same characters.
        return Arrays.equals(this.data, that.data);
    }

    /**
     * Return the hash code of this object.
     * @return The hash code of this object.
     */
    @Override
    public final int hashCode() {
        // The hash follows the same content as equals, as Map keys require.
        return Arrays.hashCode(data);
    }

    /**
     * Return a human-readable {@link String} representation of this object,
     * listing the numeric code of each character.
     * @return A human-readable {@link String} representation of this object.
     */
    @Override
    public final String toString() {
        assert data != null;
        final int iMax = data.length - 1;
        if (iMax == -1) { return "[]"; }
        final StringBuilder b = new StringBuilder();
        b.append('[');
        // The exit is inside the loop, so no separator is added after the last code; for example,
        // the characters 'A' and 'B' print as [65, 66].
        for (int i = 0; ; i++) {
            b.append((int) data[i]);
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }
}
