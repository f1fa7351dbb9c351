package utils.progtools;

public class BatchingTimedThreadLock {

	
	Object LOCK = new Object();
	
	boolean isPlanned = false;  // Tracks if an update has been planned or not.
	long maxFrequency = 1000;  // Default to 1 per second.
	
	public BatchingTimedThreadLock(long maxFrequencyMS){
		maxFrequency = maxFrequencyMS;
	}
}
