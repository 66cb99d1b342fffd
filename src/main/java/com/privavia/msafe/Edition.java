/*
 * Lists the two editions, FREE and PRO, that AppFlavor compares against.
 */
package com.privavia.msafe;

public enum Edition {
    FREE, PRO;
}
