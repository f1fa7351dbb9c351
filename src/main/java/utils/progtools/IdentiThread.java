package utils.progtools;

/**
 * Extends Thread with the thread creation stack which has insight sometimes when
 * a thread shouldn't have been created.
 */
public class IdentiThread extends Thread{

	public IdentiThread(ThreadGroup group, Runnable r) {
		super(group, r, StackTracer.getStacktrace(new Exception("Thread Creation Stack")));
	}

	public IdentiThread(String name) {
		super(name + " ["+StackTracer.getStacktrace(new Exception("Thread Creation Stack"))+"]");
	}

	public IdentiThread(ThreadGroup group, String name) {
		super(group, name + " ["+StackTracer.getStacktrace(new Exception("Thread Creation Stack"))+"]");
	}

	public IdentiThread(Runnable r) {
		super(r, StackTracer.getStacktrace(new Exception("Thread Creation Stack")));
	}

	public IdentiThread() {
		super(StackTracer.getStacktrace(new Exception("Thread Creation Stack")));
	}
	
}
