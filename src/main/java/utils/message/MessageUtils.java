/*
 * Serializes Message objects to and from a compact byte format built on the variable-length number
 * encoding of VariableLengthStreamUtils, and estimates their memory size. Each message is written
 * as a start marker, its type and an element count. Then each element follows as a type byte and
 * its payload. Nested messages recurse with their own start marker, and an attached call stack
 * goes last as one extra element. readMessage walks the same layout, switching on each type byte,
 * and uses the private read helpers, which bound each stored length before allocating;
 * messageToBytes and bytesToMessage wrap the stream methods with in-memory streams.
 */
package utils.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.VariableLengthStreamUtils;

/**
 * Methods to support Message
 */
public class MessageUtils implements MessageConstants {
	/** get a rough estimate of the size of the message in bytes. Used for memory estimates */
	public static int roughSize(Message message){
		// Each element costs 4 bytes for its type plus a payload estimate; for example a 7-element
		// int array counts 4 + 4*7 = 32, and a null element counts 4 + 4 = 8.
		int rough = 0;
		for (int i = 0; i < message.length(); i++) {
			int type = message.getType(i);
			rough+=4; // type id
			// Null is checked before the type so the casts below never see a null value.
			if(message.get(i)==null){
				rough+=4; // int = size
			}else if(type==TYPE_BYTE_ARRAY){ // byte array
				rough+=((byte[])message.get(i)).length;
			}else if(type==TYPE_STRING){ // string
				rough+=((String)message.get(i)).length();
			}else if(type==TYPE_SUBMESSAGE){ // nested message
				// Nested messages are summed recursively, so the estimate covers the whole tree of
				// messages.
				rough+=roughSize((Message)message.get(i));
			}else if(type==TYPE_INT_ARRAY){ // int array
				rough+=4*((int[])message.get(i)).length;
			}else if(type==TYPE_DOUBLE_ARRAY){ // double array
				rough+=8*((double[])message.get(i)).length;
			}else if(type==TYPE_STR_ARRAY){ // string array
				// estimate for a string is 10 bytes each
				rough+=10*((String[])message.get(i)).length;
			}else{
				// Scalars such as ints, longs, doubles, booleans and bytes all fall here and take
				// a flat 8-byte estimate.
				rough+=8;
			}
		}
		return rough;
	}

	/** convert the message into a byte array */
	public static byte[] messageToBytes(Message message){
		// ByteArrayOutputStream grows as needed; if writeMessage throws, the trace is printed and
		// whatever bytes were written so far are returned.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			writeMessage(bout, message);
		} catch (IOException e){ e.printStackTrace(); }
		return bout.toByteArray();
	}

	/** convert back a byte array to a message, null if it cannot be read */
	public static Message bytesToMessage(byte[] bytes){
		ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
		Message message = null;
		try {
			// Any IOException, such as a bad start marker or truncated input, leaves message null,
			// which is what the caller receives.
			message = readMessage(bin);
		} catch (IOException e) {
		}
		return message;
	}

	/** write the message to the output stream, flush the stream */
	public static void writeMessage(OutputStream bout, Message message) throws IOException {
		writeMessageNoFlush(bout, message);
		bout.flush();
	}

	/** write the message to the output stream, without flushing the stream */
	public static void writeMessageNoFlush(OutputStream bout, Message message) throws IOException {
		int len = message.length();
		// The start marker lets readMessage reject a stream that is not positioned at the
		// beginning of a message.
		VariableLengthStreamUtils.writeByteNum(bout, MESSAGE_START); // message start marker
		VariableLengthStreamUtils.writeInt(bout, message.getType());
		
		if(Message.INCLUDE_CREATION_STACKS) {
			message.callstack = null;
		}
		
		// When a call stack is attached, the count is raised by one so the reader's loop also
		// consumes the trailing TYPE_CALLSTACK element written after all data elements.
		if(message.callstack!=null){
			VariableLengthStreamUtils.writeInt(bout, len + 1); // include the call stack
		}else{
			VariableLengthStreamUtils.writeInt(bout, len);
		}
		for (int i = 0; i < len; i++) {
			Object o = message.get(i);
			int typ = message.getType(i);
			// Every element is preceded by its type byte, which readMessage switches on to choose
			// how to decode the payload that follows.
			VariableLengthStreamUtils.writeByteNum(bout, typ);
            switch (typ) {
                case TYPE_STRING: { // string
                    String s = (String) o;
                    if (s == null) {
                        // The null marker is written where the length would be, so the reader must
                        // compare the length to NULL_STRING before reading any bytes.
                        VariableLengthStreamUtils.writeInt(bout, NULL_STRING); // null marker
                    } else {
	                    // The length written is the UTF-8 byte count, not the character count,
	                    // because the reader consumes exactly that many bytes.
	                    byte[] dat = s.getBytes("UTF8");
	                    VariableLengthStreamUtils.writeInt(bout, dat.length);
	                    bout.write(dat);
                    }
                }
                break;
            case TYPE_INTEGER: { // int
                Integer xi = (Integer) o;
                VariableLengthStreamUtils.writeInt(bout, xi);
            }
            break;
            case TYPE_LONG: { // long
                Long xl = (Long) o;
                VariableLengthStreamUtils.writeLong(bout, xl);
            }
            break;
            case TYPE_DOUBLE: { // double
                Double xd = (Double) o;
                VariableLengthStreamUtils.writeDouble(bout, xd);
            }
            break;
            case TYPE_SUBMESSAGE: { // nested message
                Message xm = (Message) o;
                // The nested message writes its own start marker, type and count, so readMessage
                // can decode it simply by recursing.
                writeMessageNoFlush(bout, xm);
            }
            break;
            case TYPE_BYTE_ARRAY: { // byte array
            		// A ByteArrayRef writes only its slice from off for len bytes; on the wire it
            		// looks the same as a whole byte[] of that length, so the reader gets back a
            		// plain array.
            		if(o instanceof Message.ByteArrayRef){
            			Message.ByteArrayRef ref = (Message.ByteArrayRef)o;
                int len2 = ref.len;
                VariableLengthStreamUtils.writeInt(bout, len2);
                bout.write(ref.array, ref.off, len2);
            		}else{
	                byte[] b = (byte[]) o;
	                VariableLengthStreamUtils.writeInt(bout, b.length);
	                bout.write(b);
            		}
            }
             break;
            case TYPE_BOOLEAN: { // boolean
                Boolean xb = (Boolean) o;
                VariableLengthStreamUtils.writeBoolean(bout, xb);
            }
            break;
            case TYPE_BYTE: { // byte
                Byte bb = (Byte) o;
                VariableLengthStreamUtils.writeByteNum(bout, bb.byteValue());
            }
            break;
            case TYPE_INT_ARRAY: { // int array
            		if(o instanceof Message.IntegerArrayRef){
            			Message.IntegerArrayRef ref = (Message.IntegerArrayRef)o;
                int len2 = ref.len;
                VariableLengthStreamUtils.writeInt(bout, len2);
                // Only the slice starting at ref.off is written, after its length, so the reader
                // cannot tell it apart from a full int[].
                for (int ii=ref.off;ii<ref.off+ref.len; ii++) {
                    VariableLengthStreamUtils.writeInt(bout, ref.array[ii]);
                }
            		}else{
	                int[] b = (int[]) o;
	                VariableLengthStreamUtils.writeInt(bout, b.length);
	                for (int ii = 0; ii < b.length; ii++) {
	                    VariableLengthStreamUtils.writeInt(bout, b[ii]);
	                }
            		}
            }
             break;
            case TYPE_STR_ARRAY: { // string array
            		// null is stored as a length of -123
            		if(o instanceof Message.StringArrayRef){
            			Message.StringArrayRef ref = (Message.StringArrayRef)o;
            			int len2 = ref.len;
                    VariableLengthStreamUtils.writeInt(bout, len2);
                    for (int ii = ref.off; ii < ref.off + ref.len; ii++) {
	                 		String string = ref.array[ii];
	                 		if(string==null){
	                 			VariableLengthStreamUtils.writeInt(bout, NULL_STRING); // null marker
	                 		}else{
    	                        byte[] dat = string.getBytes("UTF8");
    	                        VariableLengthStreamUtils.writeInt(bout, dat.length);
    	                        bout.write(dat);
	                 		}
                    }
            		}else{
                    String[] b = (String[]) o;
                    VariableLengthStreamUtils.writeInt(bout, b.length);
                    for (int ii = 0; ii < b.length; ii++) {
                 		String string = b[ii];
                 		if(string==null){
                 			VariableLengthStreamUtils.writeInt(bout, NULL_STRING); // null marker
                 		}else{
	                        byte[] dat = string.getBytes("UTF8");
	                        VariableLengthStreamUtils.writeInt(bout, dat.length);
	                        bout.write(dat);
                 		}
                    }
            		}
            }
            break;
            case TYPE_DOUBLE_ARRAY: { // double array
        		if(o instanceof Message.DoubleArrayRef){
        			Message.DoubleArrayRef ref = (Message.DoubleArrayRef)o;
                    int len2 = ref.len;
                    VariableLengthStreamUtils.writeInt(bout, len2);
                    for (int ii=ref.off;ii<ref.off+ref.len; ii++) {
                        VariableLengthStreamUtils.writeDouble(bout, ref.array[ii]);
                    }
        		}else{
        			double[] b = (double[]) o;
                VariableLengthStreamUtils.writeInt(bout, b.length);
                for (int ii = 0; ii < b.length; ii++) {
                    VariableLengthStreamUtils.writeDouble(bout, b[ii]);
                }
        		}
            }
            break;
            }
		}
		
		if(message.callstack!=null){
			VariableLengthStreamUtils.writeByteNum(bout, TYPE_CALLSTACK); // call stack element
			// The call stack text is encoded as ASCII and, like a byte array, stored as a length
			// followed by the bytes.
			byte[] dat = message.callstack.toString().getBytes("ASCII");
			VariableLengthStreamUtils.writeInt(bout, dat.length); // size of element
			bout.write(dat);
		}
	}

	/** Read a message. This message will have been created by the writeMessage method */
	public static Message readMessage(InputStream bin) throws IOException {
		Message message = new Message(); // allocate
        int tmpi=VariableLengthStreamUtils.readByteNum(bin);
		// A wrong first byte means the stream is not at a message boundary, so reading stops with
		// an IOException.
		if(tmpi!=MESSAGE_START){ // message start marker
			throw new IOException("Invalid Message Start "+tmpi);
        }
        tmpi=VariableLengthStreamUtils.readInt(bin);
		message.setType(tmpi);
		// datalen includes the extra call stack element when one was written, so the loop ends
		// exactly after the last element.
		int datalen = VariableLengthStreamUtils.readInt(bin);
		for (int i = 0; i < datalen; i++) {
			byte tmpb[];
			int dtype = VariableLengthStreamUtils.readByteNum(bin);
			switch(dtype){
			case TYPE_STRING: // string
				tmpi=VariableLengthStreamUtils.readInt(bin);
				if(tmpi==NULL_STRING){ // check for null
					// The null marker restores a null entry rather than an empty string.
					message.append((String)null);
				}else{
					tmpb=readBytes(bin,tmpi);
					message.append(new String(tmpb,0,tmpi,"UTF8"));
				}
				break;
			case TYPE_INTEGER: // int
				tmpi=VariableLengthStreamUtils.readInt(bin);
				message.append(new Integer(tmpi));
				break;
			case TYPE_INT_ARRAY: // int array
				tmpi=VariableLengthStreamUtils.readInt(bin);
				int tmparr[]=readInts(bin,tmpi);
				// tmpi equals the length of the array just read, so the whole array is appended.
				message.append(tmparr,0,tmpi);
				break;
			case TYPE_STR_ARRAY: // string array
				tmpi=VariableLengthStreamUtils.readInt(bin);
				String tmpString[]=readStrings(bin,tmpi);
				message.append(tmpString,0,tmpi);
				break;
			case TYPE_BOOLEAN: // boolean
				boolean tmpbl=VariableLengthStreamUtils.readBoolean(bin);
				message.append(new Boolean(tmpbl));
				break;
			case TYPE_LONG: // long
				long tmpl=VariableLengthStreamUtils.readLong(bin);
				message.append(new Long(tmpl));
				break;
			case TYPE_BYTE: // byte
				byte tmpbyte=(byte)VariableLengthStreamUtils.readByteNum(bin);
				message.append(new Byte(tmpbyte));
				break;
			case TYPE_DOUBLE_ARRAY: // double array
				tmpi=VariableLengthStreamUtils.readInt(bin);
				double tmpdarr[]=readDoubles(bin,tmpi);
				message.append(tmpdarr,0,tmpi);
				break;
			case TYPE_DOUBLE: // double
                double tmpd=VariableLengthStreamUtils.readDouble(bin);
                message.append(new Double(tmpd));
                break;
			case TYPE_SUBMESSAGE: // nested message
				// Recursion reads the nested message's own start marker, so a corrupt nested
				// header aborts the whole read.
				Message tmpmsg=readMessage(bin);
				message.append(tmpmsg);
				break;
			case TYPE_CALLSTACK: // call stack
				tmpi = VariableLengthStreamUtils.readInt(bin);
				tmpb=readBytes(bin,tmpi);
				// The call stack is stored back in the callstack field, not appended, so the
				// decoded message holds one element fewer than datalen.
				message.callstack = new StringBuffer(new String(tmpb,0,tmpi));
				break;
			// TYPE_BYTE_ARRAY has no case of its own and is decoded here, as a length followed by
			// that many raw bytes.
			default:
				// byte arrays and unknown types are read as raw bytes
				tmpi = VariableLengthStreamUtils.readInt(bin);
				if(tmpi>10000000){
					System.out.println("[Messaging] Corrupted message");
					throw new IOException("Corrupted message length " + tmpi);
				}
				tmpb=readBytes(bin,tmpi);
				message.append(tmpb,0,tmpi);
				break;
			}
		}
		return message;
	}

	/** check a length read from the stream before an array of that size is allocated */
	private static void checkLength(int len) throws IOException {
		// A negative length would make the array allocation throw, and a huge one read from
		// corrupt data could exhaust memory, so both are turned into an IOException first.
		if (len < 0 || len > 10000000) {
			throw new IOException("Corrupted message length " + len);
		}
	}

	/** read a number of bytes from the stream into a byte array */
	private static byte[] readBytes(InputStream in, int len) throws IOException {
		checkLength(len);
		byte b[] = new byte[len];
		int n = 0;
		// InputStream.read may return fewer bytes than asked, so the loop keeps reading until len
		// bytes are filled; a length of 0 returns an empty array without reading.
		for (int t = 0; t < len;) {
			n = in.read(b, t, len - t);
			// -1 means the stream ended before the stored length was reached, so the message is
			// truncated.
			if (n == -1) {
				throw new IOException("End of stream");
			}
			t += n;
		}
		return b;
	}

	/**
	 * Reads len variable-length ints as written by the int-array branch of writeMessageNoFlush,
	 * after bounding len with checkLength.
	 */
	private static int[] readInts(InputStream in, int len) throws IOException {
		checkLength(len);
		int b[] = new int[len];
		for (int ii = 0; ii < b.length; ii++) {
			b[ii]=VariableLengthStreamUtils.readInt(in);
		}
		return b;
	}

	/**
	 * Reads len variable-length doubles as written by the double-array branch of
	 * writeMessageNoFlush, after bounding len with checkLength.
	 */
	private static double[] readDoubles(InputStream in, int len) throws IOException {
		checkLength(len);
		double b[] = new double[len];
		for (int ii = 0; ii < b.length; ii++) {
			b[ii]=VariableLengthStreamUtils.readDouble(in);
		}
		return b;
	}

	/**
	 * Reads len strings, each stored as a UTF-8 byte length or the NULL_STRING marker followed by
	 * that many bytes, mirroring the string-array branch of the writer.
	 */
	private static String[] readStrings(InputStream in, int len) throws IOException {
		checkLength(len);
		String b[] = new String[len];
		for (int ii = 0; ii < b.length; ii++) {
			// check for null and then read as UTF8 .. size of byte array is set
			int tmpi=VariableLengthStreamUtils.readInt(in);
			if(tmpi==NULL_STRING){
				b[ii] = null;
			}else{
				byte[] tmpb=readBytes(in,tmpi);
				b[ii]=new String(tmpb,0,tmpi,"UTF8");
			}
		}
		return b;
	}

	/**
	 * Round-trip demo that prints a message, its encoded byte count next to the roughSize
	 * estimate, and the decoded result for comparison.
	 */
	public static void main(String args[]) {
		Message message = new Message(12554352);
		message.append((byte)1);
		message.append(new int[] { 1, 2, 3, 4, 5, 6, 7 });
		message.append(new byte[] { 1, 2, 3, 4, 5, 6, 7 });
		message.append(new double[] { 1, 2, 3, 4, 5, 6, 7 });
		Message tmp = new Message();
		// The nested message makes both the encoded size and the estimate go through their
		// recursive paths.
		tmp.append(new byte[1000]);
		tmp.append(new int[1000]);
		message.append(tmp);
		System.out.println(message);
		byte[] bytes = messageToBytes(message);
		System.out.println(bytes.length);
		System.out.println(roughSize(message));
		Message decoded = bytesToMessage(bytes);
		System.out.println(decoded);

	}

}
