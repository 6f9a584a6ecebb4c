/*
 * Immutable holder for two values with value-based equality, hashing and text form; PairFactory
 * gives a shared instance for creating pairs.
 */
package kr.pelvara.common.util;

import kotlin.jvm.internal.Intrinsics;

public final class LeftRightPair<L, R> {
    private final L left;
    private final R right;
    public static final PairFactory FACTORY = new PairFactory();

    public LeftRightPair(L l, R r) {
        this.left = l;
        this.right = r;
    }

    public final L getLeft() {
        return this.left;
    }

    public final R getRight() {
        return this.right;
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof LeftRightPair)) return false;
        LeftRightPair<?, ?> other = (LeftRightPair<?, ?>)object;
        // Intrinsics.areEqual compares without failing on null, so two pairs whose left values are
        // both null are equal when their right values are equal.
        return Intrinsics.areEqual(this.left, other.left) && Intrinsics.areEqual(this.right, other.right);
    }

    public int hashCode() {
        Object object = this.left;
        // The hash is 31 times the left hash plus the right hash, with null counting as 0; a left
        // hash of 2 and a right hash of 3 give 65.
        int result = 31 * (object != null ? object.hashCode() : 0);
        object = this.right;
        if (object != null) {
            return result + object.hashCode();
        }
        return result;
    }

    public String toString() {
        return "Pair(left=" + this.left + ", right=" + this.right + ")";
    }

    public static final class PairFactory {
        private PairFactory() {
        }

        public final <L, R> LeftRightPair<L, R> create(L l, R r) {
            return new LeftRightPair<L, R>(l, r);
        }
    }
}
