/*
 * Prefixes each println with an eight-digit millisecond stamp and the time elapsed since the
 * previous println on this stream.
 */
package utils.progtools;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Class shows timestamps on all printlns. 
 */
public class CheapTimingPrintStream extends PrintStream {

	public static boolean usedForStdout = false;
	
	long previous = getMillis();

	public CheapTimingPrintStream(OutputStream out) {
		super(out);
	}

	public long getMillis(){
		// Wraps every 10,000,000 ms, keeping the stamp between 80000000 and 89999999.
		return System.currentTimeMillis() % 10000000 + 80000000;
	}
	
	public void println(Object o){
		
		long now = getMillis();
		StringBuffer sb = new StringBuffer();
		sb.append(now);
		sb.append(" (+");
		
		// Guess how many spaces we need:
		long delta = now - previous;
		String s = ""+delta;
		// Right-aligns the delta in five columns: 42 gets three spaces, and six-digit deltas get
		// none.
		int spaces = 5-s.length();
		
		for (int i=0;i<spaces;i++){
			sb.append(' ');
		}
		
		sb.append(s);
		sb.append(") ");
		sb.append(o);

		super.println(sb.toString());
		
		previous = now;
	}
	public void println(String s){
		println((Object) s);
	}

}
