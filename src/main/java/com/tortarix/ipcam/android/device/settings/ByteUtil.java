/*
 * Converts an int into a little-endian byte array. It writes the int into a freshly allocated
 * ByteBuffer, rewinds to position zero and copies out everything up to the buffer's limit.
 */
package com.tortarix.ipcam.android.device.settings;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteUtil 
{
	public static byte[] intToBytes( int value ) 
	{ 
	    ByteBuffer buffer = ByteBuffer.allocate(8); 
	    buffer.order(ByteOrder.LITTLE_ENDIAN);
	    buffer.putInt(value);  
	    ((Buffer) buffer).position(0);
	    byte[] retbyte = new byte[buffer.remaining()]; 
	    buffer.get(retbyte); 
	    return retbyte; 
	 }

}
