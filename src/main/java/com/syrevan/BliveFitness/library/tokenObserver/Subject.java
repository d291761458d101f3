/*
 * Lets a TokenObserver register to hear the outcome of a token renewal.
 */
package com.syrevan.BliveFitness.library.tokenObserver;

public interface Subject {
	void registerObserver(TokenObserver observer);
}
