/*
 * Immutable offset and limit pair used as paging params and compared by value.
 */
package com.zenteno.artisto.content;

public final class OffsetAndLimit {
    private final int offset;
    private final int limit;

    public OffsetAndLimit(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OffsetAndLimit{");
        // Prints limit before offset, with m-prefixed labels, e.g. OffsetAndLimit{mLimit=20,
        // mOffset=0}.
        sb.append("mLimit=").append(limit);
        sb.append(", mOffset=").append(offset);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OffsetAndLimit)) return false;

        OffsetAndLimit that = (OffsetAndLimit) o;

        if (limit != that.limit) return false;
        return offset == that.offset;

    }

    @Override
    public int hashCode() {
        // For offset 0 and limit 20 the hash is 31*20+0 = 620; equal pairs always hash alike.
        int result = limit;
        result = 31 * result + offset;
        return result;
    }
}
