package utils.message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * A typed list of values (strings, numbers, arrays and sub messages) with a message type.
 */
public class Message implements MessageConstants
{
	/**
	 * If set to true, each newly created message gets a marker appended to its call stack.
	 */
	public static boolean INCLUDE_CREATION_STACKS = false;
		
	// the initial length of the data array
	int MINLEN = 10;
	
	// the data array
	private Object [] data;
	
	// the type of message it is
	private int type = 0;
	
	// the amount of data currently in the data array
	private int length = 0;
	
	// call stack
	StringBuffer callstack = null;
	
	/**
	 * Append a string to the call stack.
	 * @param s The string to append
	 */
	public void appendToCallStack(String s)
	{
		if (callstack == null)
		{
			callstack = new StringBuffer();			
		}
		
		callstack.append(s);		
	}
	
	/**
	 * Append a stack trace of a throwable object to the call stack 
	 * @param t A throwable object whose stack trace is appended.
	 */
	public void appendToCallStack(Throwable t)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		t.printStackTrace(new PrintStream(bout));
		appendToCallStack(new String(bout.toByteArray()));
	}
	
	/** 
	 * Create a new Message with no type specified.
	 */
	public Message()
	{
		// create the message
		if (INCLUDE_CREATION_STACKS)
		{
			appendToCallStack("x");
		}
		data = new Object[MINLEN];
	}

	/**
	 * Create a new message of a given type
	 * @param type The type of the message
	 */
	public Message(int type)
	{
		// create the message
		if (INCLUDE_CREATION_STACKS)
		{
			appendToCallStack("x");
		}
		this.type = type;
		data = new Object[MINLEN];
	}
	
	/**
	 * Create a new message from an existing message.  Make a deep clone of the message
	 * @param m the message to clone
	 */
	public Message(Message m)
	{
		type = m.type;
		length = m.length;
		data = new Object[m.length];
		
		System.arraycopy(m.data, 0, data, 0, data.length);
		
		for (int i=0;i<data.length;i++)
		{
			if (data[i] instanceof Message)
			{
				data[i] = new Message((Message)data[i]);
			}
			else if (data[i] instanceof byte[])
			{
				data[i] = ((byte[])data[i]).clone();
			}
			else if (data[i] instanceof String[])
			{
				data[i] = ((String[])data[i]).clone();
			}
			else if (data[i] instanceof int[])
			{
				data[i] = ((int[])data[i]).clone();
			}
			else if (data[i] instanceof double[])
			{
				data[i] = ((double[])data[i]).clone();
			}
		}
		
		if (m.callstack != null)
		{
			callstack = new StringBuffer(m.callstack.toString());
		}
	}
	
	public void set(int index, Object o)
	{
		data[index] = o;
	}
	
	/**
	 * Adds data element to the end of data array
	 */
	private void add(Object o)
	{
		// if data array is full, increase length of data array by 1/2
		if (length == data.length)
		{
			// create new data array
			Object [] ndata = new Object[(int)(data.length * 1.5) + 1];
			System.arraycopy(data, 0, ndata, 0, length);
			data = ndata;
		}
		
		// add element to end of data array
		data[length] = o;
	}

	/**
	 * Removes an element from an arbitrary index of the data array
	 * @param index the index to remove the element from
	 * @return The element removed
	 */
	private Object internal_remove(int index)
	{
		Object o = data[index];
		
		// move down all the elements below index 1 spot
		for (int i=index;i< length -1;i++)
		{
			data[i] = data[i+1];
		}
		
		// free reference to object
		data[length-1] = null;
		
		return o;
	}
	
	/**
	 * Append all elements of a message's data to current message data.
	 * @param message The message whose members to append to this message
	 */
	public void appendAll(Message message)
	{
		int n = message.length;
		for (int i=0;i<n;i++)
		{
			add(message.data[i]);
			length++;
		}
	}
	
	/**
	 * Appends a message to this message
	 * @param message The message to append to this message
	 */
	public void append(Message message)
	{
		add(message);
		length++;
	}

	/**
	 * Appends a String to this message
	 * @param string the string to append
	 */	
	public void append(String string)
	{
		add(string);
		length++;
	}
	
	/**
	 * Appends an integer to this message	 
	 * @param integer the int to append
	 */
	public void append(int integer)
	{
		add(new Integer(integer));
		length++;
	}
	
	/**
	 * Appends an integer to this message	 
	 * @param integer the int to append
	 */
	public void append(Integer integer)
	{
		add(integer);
		length++;
	}
	
	/**
	 * Appends a long to this message
	 * @param longint the long to append
	 */
	public void append(long longint)
	{
		add(new Long(longint));
		length++;
	}

	/**
	 * Appends a long to this message
	 * @param longint the long to append
	 */
	public void append(Long longint)
	{
		add(longint);
		length++;
	}

	/**
	 * Appends a byte to this message
	 * @param byteInt the byte to append
	 */	
	public void append(byte byteInt)
	{
		add(new Byte(byteInt));
		length++;
	}

	/**
	 * Appends a Byte to this message
	 * @param byteInt the byte to append
	 */
	public void append(Byte byteInt)
	{
		add(byteInt);
		length++;
	}
	
	/**
	 * Appends a double to the message
	 * @param longfloat the float to append
	 */
	public void append(double longfloat)
	{
		add(new Double(longfloat));
		length++;
	}

	/**
	 * Appends a double to the message
	 * @param longfloat the float to append
	 */
	public void append(Double longfloat)
	{
		add(longfloat);
		length++;
	}

	/**
	 * Appends a boolean to the message
	 * @param bool The boolean to append
	 */
	public void append(boolean bool)
	{
		add(new Boolean(bool));
		length++;
	}	
	
	/**
	 * Appends a boolean to the message
	 * @param bool The boolean to append
	 */
	public void append(Boolean bool)
	{
		add(bool);
		length++;
	}
	
	/**
	 * Appends a byte-array to the message
	 * @param bytes the byte array to append
	 */
	public void append(byte [] bytes) 
	{	
		add(bytes);
		length++;		
	}
	
	/**
	 * Appends an int-array to the message
	 * @param ints the int array to append
	 */
	public void append(int [] ints) 
	{	
		add(ints);
		length++;		
	}
	
	public void append(double [] doubles) 
	{	
		add(doubles);
		length++;		
	}
	
	public void append(String [] strings) 
	{	
		add(strings);
		length++;		
	}	
	
	// Stores a reference to the array range without copying; no getter reads it back.
	public void appendRef_WARNING_NO_GETS(byte [] bytes, int off, int len)
	{
		add(new ByteArrayRef(bytes, off, len));
		length++;
	}
	
	class ByteArrayRef
	{
		byte [] array;
		
		int off,len;
		
		public ByteArrayRef(byte [] ar, int off, int len)
		{
			this.array = ar;
			this.off=off;
			this.len=len;
		}
	}
	
	class IntegerArrayRef
	{
		int [] array;
		
		int off,len;
		
		public IntegerArrayRef(int [] ar, int off, int len)
		{
			this.array = ar;
			this.off=off;
			this.len=len;
		}
	}
	
	class DoubleArrayRef
	{
		double [] array;
		
		int off,len;
		
		public DoubleArrayRef(double [] ar, int off, int len)
		{
			this.array = ar;
			this.off=off;
			this.len=len;
		}
	}
	
	class StringArrayRef
	{
		String [] array;
		
		int off,len;
		
		public StringArrayRef(String[] ar, int off, int len)
		{
			this.array = ar;
			this.off=off;
			this.len=len;
		}
	}
	
	/**
	 * Appends a copy of part of a byte-array to the message
	 * @param bytes the byte array to append
	 */
	public void append(byte[] bytes, int off, int len)
	{
		byte [] b = new byte[len];
		System.arraycopy(bytes, off, b, 0, len);

		add(b);
		length++;
	}
	
	public void append(int[] ints, int off, int len)
	{
		int [] b = new int[len];
		System.arraycopy(ints, off, b, 0, len);

		add(b);
		length++;
	}
	
	public void append(double[] doubles, int off, int len)
	{
		double [] b = new double[len];
		System.arraycopy(doubles, off, b, 0, len);

		add(b);
		length++;
	}

	public void append(String[] strings, int off, int len)
	{
		String [] b = new String[len];
		System.arraycopy(strings, off, b, 0, len);

		add(b);
		length++;
	}	
	
	/**
	 * Returns the type of the element at the current read index
	 * @return one of the TYPE_ constants; do not call this method if there is no next element
	 */
	public int getNextType() 
	{
		return getType(nextIndex);
	}
	
	
	/**
	 * Reset index so that the getNext method calls start from the beginning
	 */
	public void resetIndex() 
	{
		nextIndex = 0;
	}
    /**
	 * Returns the index the next getNext call will read
	 */
	public int getCurrentIndex() 
	{
		return nextIndex;
	}
	public int getType(int i) 
	{
		int tmp = nextIndex;
		Object o = get(i);
		nextIndex = tmp;
		if(o == null) 
			return TYPE_STRING;
		
		if(o instanceof String)
			return TYPE_STRING;
		if(o instanceof Integer)
			return TYPE_INTEGER;
		if(o instanceof Long)
			return TYPE_LONG;
		if(o instanceof Double)
			return TYPE_DOUBLE;
		if(o instanceof Boolean)
			return TYPE_BOOLEAN;
		if(o instanceof Message)
			return TYPE_SUBMESSAGE;
		
		if(o instanceof ByteArrayRef)
			return TYPE_BYTE_ARRAY;
		if(o instanceof IntegerArrayRef)
			return TYPE_INT_ARRAY;
		if(o instanceof StringArrayRef)
			return TYPE_STR_ARRAY;
		if(o instanceof DoubleArrayRef)
			return TYPE_DOUBLE_ARRAY;
		
		if(o instanceof Byte)
			return TYPE_BYTE;	
		if(o instanceof int[])
			return TYPE_INT_ARRAY;
		if(o instanceof double[])
			return TYPE_DOUBLE_ARRAY;
		if(o instanceof String[])
			return TYPE_STR_ARRAY;		
		
		return TYPE_BYTE_ARRAY;
	}
	
	/**
	 * Get an element of the message and move the read index past it.
	 * @param i The index of the element to return
	 * @return The element at the given index
	 */
	public Object get(int i)
	{
		if (i >= length)
		{
			throw new ArrayIndexOutOfBoundsException("index " + i + " is larger than length " + length);
		}
		
		nextIndex=i+1;
		return data[i];
	}

	public String getAsString(int i)
	{
		return (String)get(i);
	}

	public byte getAsByte(int i)
	{
		return ((Byte)get(i)).byteValue();
	}
	
	public int getAsInt(int i)
	{
		return ((Integer)get(i)).intValue();
	}
	
	public double getAsDouble(int i)
	{
		return ((Double)get(i)).doubleValue();
	}
	
	public long getAsLong(int i)
	{
		return ((Long)get(i)).longValue();
	}
	
	public boolean getAsBoolean(int i)
	{
		return ((Boolean)get(i)).booleanValue();
	}
	
	public Message getAsMessage(int i)
	{
		return (Message)get(i);
	}
	
	private int nextIndex = 0;
	
	public String getNextString() 
	{
		return (String)get(nextIndex); 
	}
	
	public String[] getNextStringArray() 
	{
		return (String[])get(nextIndex); 
	}
	
	public byte getNextByte() 
	{
		return ((Byte)get(nextIndex)).byteValue();
	}

	public int getNextInt()
	{
		return ((Integer)get(nextIndex)).intValue();
	}
	
	public int[] getNextIntArray()
	{
		return (int[])get(nextIndex);
	}
	
	public double[] getNextDoubleArray()
	{
		return (double[])get(nextIndex);
	}
	
	public byte [] getNextByteArray() 
	{
		return (byte [])get(nextIndex);
	}
	
	public double getNextDouble() 
	{
		return ((Double)get(nextIndex)).doubleValue();
	}
	
	public long getNextLong() 
	{
		return ((Long)get(nextIndex)).longValue();
	}
	
	public boolean getNextBoolean() 
	{
		return ((Boolean)get(nextIndex)).booleanValue();
	}

	public boolean hasNext() 
	{
		if(nextIndex < length())
			return true;
		return false;
	}
	
	public Message getNextMessage() 
	{
		return (Message)get(nextIndex);
	}
	
	/**
	 * Remove an element from the message
	 * @param index The index of the element to remove
	 * @return The element removed
	 */
	public Object remove(int index)
	{
		Object o = internal_remove(index);		
		length--;
		
		return o;
	}
	
	/**
	 * Remove the last element of this message
	 * @return The element removed
	 */
	public Object pop()
	{
		Object o = internal_remove(length - 1);
		length--;
		
		return o;
	}
	
	/**
	 * Return a reference to the last object, without removing it
	 */
	public Object peek()
	{
		return get(length-1);
	}
	
	/**
	 * Set the type of the message.
	 * @param i The type integer.
	 */
	public void setType(int i)
	{
		this.type = i;
	}
		
	/**
	 * Get the type of the message
	 * @return The type integer of the message
	 */
	public int getType()
	{
		return type;
	}
	
	/**
	 * Returns the length of data in the message
	 * @return The length of data in the message
	 */
	public int length()
	{
		return length;
	}
	
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;			
		}
		else if (o instanceof Message)
		{
			// compares the contents, not the call stacks
			Message m = (Message)o;
			if (type != m.type || length != m.length)
			{
				return false;
			}
			for (int i=0;i<length;i++)
			{
				if (!java.util.Objects.deepEquals(data[i], m.data[i]))
				{
					return false;
				}
			}
			return true;
		}
		else 
		{
			return super.equals(o);
		}
	}
	
	public String toString()
	{
		return toString(0, false, null);
	}
	
	// Finds a static int field in the given classes whose value matches, for readable output
	private static String lookup(int value, Class[] srcs)
	{
		try {			
			if(srcs==null) return value + "/" + Integer.toHexString(value);
			for(Class src : srcs) {
				Field[] all = src.getDeclaredFields(); 
				for(Field field : all) {
					try {
					field.setAccessible(true);
					int check = field.getInt(null);
					if(check == value)
						return field.getName() + "/" + value + "/" + Integer.toHexString(value);
					} catch(Throwable t){}
				}
			}			
		} catch(Throwable t) { }		
		return value + "/" + Integer.toHexString(value);
	}
	
	public String toPretty(Class[] intrefs)
	{
		return toString(0, true, intrefs);
	}
	
	private void appendDepth(StringBuffer sb, int depth) 
	{
		sb.append("\n");
		for(int i=0;i<depth;i++)
			sb.append("   ");
		sb.append(' ');
	}
	
	public String toString(int depth, boolean pretty, Class[] intrefs)
	{
		StringBuffer sb = new StringBuffer();
	
		sb.append("Message(");
		if(pretty)
			sb.append(lookup(type, intrefs));
		else 
			sb.append(lookup(type, null));
		sb.append(")");
		
		if(pretty)
		sb.append(" n=").append(length);
		for (int i=0; i<length;i++)
		{
			Object o = data[i]; 
	
			if (pretty) appendDepth(sb, depth);
			sb.append("[");
			
			if (o == null) {
				sb.append("STR (null)");
			}
			else if (o instanceof String)
			{
				sb.append("STR,");
				sb.append(o);
			}
			else if (o instanceof Integer)
			{
				sb.append("INT,");
				sb.append(o);
			}
			else if (o instanceof Long)
			{
				sb.append("LONG,");
				sb.append(o);
			}
			else if (o instanceof Double)
			{
				sb.append("DOUBLE,");
				sb.append(o);
			}
			else if (o instanceof Message)
			{
				sb.append("SUBMSG,");
				sb.append(((Message)o).toString(depth +1, pretty, intrefs));
			}
			else if(o instanceof Boolean) 
			{
				sb.append("BOOL,");
				sb.append(o);
			}
			else if(o instanceof ByteArrayRef) 
			{
				ByteArrayRef ref = (ByteArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len);
				sb.append(" bytes");
			}
			else if(o instanceof IntegerArrayRef) 
			{
				IntegerArrayRef ref = (IntegerArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len);
				sb.append(" ints");
			}
			else if(o instanceof DoubleArrayRef) 
			{
				DoubleArrayRef ref = (DoubleArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len);
				sb.append(" doubles");
			}
			else if(o instanceof StringArrayRef) 
			{
				StringArrayRef ref = (StringArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len);
				sb.append(" strings");
			}			
			else if(o instanceof Byte) 
			{
				sb.append("BYTE,");
				sb.append(o);
			}
			else if(o instanceof int[])
			{
				sb.append("IDATA,");
				sb.append(((int [])o).length);
				sb.append(" ints");
			}
			else if(o instanceof double[])
			{
				sb.append("IDATA,");
				sb.append(((double [])o).length);
				sb.append(" doubles");
			}
			else if(o instanceof String[])
			{
				sb.append("IDATA,");
				sb.append(((String [])o).length);
				sb.append(" strings");
			}			
			else 
			{
				sb.append("DATA,");
				sb.append(((byte [])o).length);
				sb.append(" bytes");
			}
			
			sb.append("]");
		}
		
		if (callstack != null)
		{			
			sb.append("CALLSTACK," + callstack.toString());
		}
		
		return sb.toString();
	}
	
	/**
	 * Creates a deep clone of the message
	 * @return A deep clone of the message
	 */
	public Object clone()
	{
		return new Message(this);
	}
	
	/**
	 * Returns a new message with the same type as this one, but doesn't bother
	 * making clones of the sub messages, or byte arrays.  This may create unintended
	 * side effects if this message will be also used elsewhere in the application.
	 */
	public Message cloneShallow() 
	{
		Message m = new Message(this.getType());
		m.appendAll(this);	
		return m;
	}

}
