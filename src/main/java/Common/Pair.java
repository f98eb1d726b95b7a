/*
 * Immutable two-value holder; serializing it also serializes both elements, so they must be
 * serializable.
 */
package Common;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {
    private final A __First;
    private final B __Second;

    public Pair(A first, B second) {
        __First = first;
        __Second = second;
    }

    public A First() {
        return __First;
    }

    public B Second() {
        return __Second;
    }
}
