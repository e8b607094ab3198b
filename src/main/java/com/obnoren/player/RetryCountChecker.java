/*
 * Contract that decides from an exception and the number of attempts so far whether to retry.
 */
package com.obnoren.player;

public interface RetryCountChecker<E extends Exception> {
    boolean shouldRetry(E exp, int currentRetryCount);
}
