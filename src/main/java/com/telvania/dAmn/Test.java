/*
 * Declares an entry point whose main method ignores its arguments and does nothing.
 */
package com.telvania.dAmn;

public final class Test {

    public final static void main(final String[] args) throws Exception {
    }
}
