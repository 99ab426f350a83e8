/*
 * Immutable, serializable holder of two values. Equality compares the components null-safely
 * through Intrinsics.areEqual. The hash combines the component hashes with multiplier 31, counting
 * null as 0.
 */
package runtime;

import runtime.platform.internal.Intrinsics;

import java.io.Serializable;

/**
* Represents a generic pair of two values.
* Two pairs are equal if both components are equal.
*/
public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A a, B b) {
        this.first = a;
        this.second = b;
    }

    @Override
     public boolean equals(Object obj) {
         return this == obj ||
             (obj instanceof Pair &&
                 Intrinsics.areEqual(this.first, ((Pair)obj).first) &&
                 Intrinsics.areEqual(this.second, ((Pair)obj).second));
    }

    @Override
    public int hashCode() {
        // For component hashes 1 and 2, the result is 31 * 1 + 2 = 33.
        int result = (first != null ? first.hashCode() : 0);
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }

    @Override
     public String toString() {
        return "(" + first + ", " + second + ')';
    }
}
