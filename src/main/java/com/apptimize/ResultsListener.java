/*
 * Receives each result with its success flag, then one call on completion.
 */
package com.apptimize;

public interface ResultsListener {
	void onResult(boolean success, PreviousResults results);
    void onComplete();
}
