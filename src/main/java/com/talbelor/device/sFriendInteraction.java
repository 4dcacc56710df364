/*
 * Declares a zero encoded length for friend-interaction data; it has no fields or conversion code.
 */
package com.talbelor.device;

public class sFriendInteraction {

    public static int length() {
        return 0;
    }

}
