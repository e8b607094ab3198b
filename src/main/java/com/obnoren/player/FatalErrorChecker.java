/*
 * Contract that classifies an exception as fatal or not.
 */
package com.obnoren.player;

public interface FatalErrorChecker<E extends Exception> {
    boolean isFatal(E exp);
}
