package com.apptimize;

public interface ResultCallback3 {
	void onResult(boolean success, PreviousResults results);
    void onComplete();
}
