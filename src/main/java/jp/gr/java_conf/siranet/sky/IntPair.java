/*
 * Mutable holder of two ints that package classes access directly.
 */
package jp.gr.java_conf.siranet.sky;

public class IntPair {
    int first;
    int second;

    IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
