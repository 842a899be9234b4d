// Stand-in for the Play licensing library's Policy (not served here): the response codes the app
// reads.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
