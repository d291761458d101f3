/*
 * Receives a renewal's outcome: 1 when a new token was stored, otherwise 0.
 */
package com.syrevan.BliveFitness.library.tokenObserver;

public interface TokenObserver {
	void onTokenChange(Integer res);
}
