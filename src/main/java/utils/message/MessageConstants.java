package utils.message;

public interface MessageConstants
{
	/** the element is a String **/
	int TYPE_STRING 		= 0;
	
	/** the element is an integer **/
	int TYPE_INTEGER 		= 1;
	
	/** the element is a long **/
	int TYPE_LONG 			= 2;
	
	/** the element is a double **/
	int TYPE_DOUBLE 		= 3;
	
	/** the element is a Message **/
	int TYPE_SUBMESSAGE 	= 4;

	/** the element is a byte array **/
	int TYPE_BYTE_ARRAY 	= 5;
	
	/** the element is the callstack **/
	int TYPE_CALLSTACK 		= 6;
	
	/** the element is a boolean **/
	int TYPE_BOOLEAN	 	= 7;
	
	/** the element is a byte **/
	int TYPE_BYTE			= 8;
	
	/** the element is an int array **/
	int TYPE_INT_ARRAY		= 9;
	
	/** the element is a string array **/
	int TYPE_STR_ARRAY		= 10;
	
	/** the element is a double array **/
	int TYPE_DOUBLE_ARRAY		= 12;
	
	////////////////////////////////////////////
	// message type markers
	////////////////////////////////////////////
	
	/** identifies the start of a message **/
	int MESSAGE_START 			= 11;
	
	/** identifies the end of a message **/	
	int MESSAGE_END				= 22;

	
	////////////////////////////////////////////
	// misc
	////////////////////////////////////////////

	/** marker inside string when string is null **/
	int NULL_STRING = -123;
}
