// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Pair (written for this project's calls).
package com.mojang.datafixers.util;

/**
 * Compares by identity, unlike DataFixerUpper's Pair, which compares both values.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
