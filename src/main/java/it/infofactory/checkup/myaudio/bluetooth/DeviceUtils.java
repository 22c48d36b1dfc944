/*
 * Static helpers for the device's byte protocol: readable hex strings, array copies, packing and
 * unpacking unsigned integers of one to four bytes, and a 16-bit additive checksum.
 * MyAudioProtocol builds command frames and calls checkSum to write the two bytes before the final
 * byte. validateChecksum applies the same sum to a received frame. isAck reads the command field
 * at the index that MyAudioProtocol defines. The methods keep no state, and the ones that take
 * offsets index the arrays directly, so an out-of-range offset throws
 * ArrayIndexOutOfBoundsException.
 */
package it.infofactory.checkup.myaudio.bluetooth;

public class DeviceUtils {
	
	/**
	 * Each byte becomes two uppercase hex digits and a space, so {0x0A, (byte)0xFF} gives 0A FF
	 * with a trailing space; an empty array returns a fixed message instead of an empty string.
	 */
	public static String printBytesinHexStr(byte[] bs) {
		if (bs.length == 0) {
			return "Empty value!";
		}else{
			StringBuilder sb=new StringBuilder();
			for (byte b: bs) {
				sb.append(String.format("%02X ",b));
			}// for
			return sb.toString();
		}// if
	}//printBytesinHexStr
	
	/**
	 * end is the exclusive end index, not a count: offset 2, end 5 prints bytes 2 to 4.
	 */
	public static String printBytesinHexStr(byte[] bs,int offset,int end) {
		// The empty check looks only at the whole array, so a non-empty array with offset equal to
		// end yields an empty string, and an end past the array length throws.
		if (bs.length == 0) {
			return "Empty value!";
		}else{
			StringBuilder sb=new StringBuilder();
			for (int i=offset;i<end;i++) {
				sb.append(String.format("%02X ",bs[i]));
			}// for
			return sb.toString();
		}// if
	}//printBytesinHexStr
	
	public static byte[] copyArray(byte[] data){
		byte[] newData = new byte[data.length];
		for(int i=0; i<data.length; i++){
			newData[i]=data[i];
		}//for
		return newData;
	}//copyArray
	
	/**
	 * length must not exceed data.length or the loop throws; a smaller length copies only the
	 * leading bytes.
	 */
	public static byte[] copyArray(byte[] data,int length){
		byte[] newData = new byte[length];
		for(int i=0; i<length; i++){
			newData[i]=data[i];
		}//for
		return newData;
	}//copyArray
	
	public static byte getMostSignificantByte(short word){
		int mask=0xff00;
		// The short is sign-extended to int first: (short)0xABCD becomes 0xFFFFABCD, the mask
		// leaves 0xAB00, and the shift gives 0xAB.
		byte res=(byte)((word&mask)>>8);
		return res;
	}//getMostSignificantByte
	
	public static byte getLeastSignificantByte(short word){
		int mask=0xff;
		byte res=(byte)(word&mask);
		return res;
	}//getLeastSignificantByte
	
	public static int getIntValue(byte word){
		// The mask turns a signed byte into 0 to 255, so (byte)0xF0 gives 240 rather than -16.
		int res=word&0x000000ff;
		return res;
	}//getIntValue
	
	public static int getIntValue(byte[] data,int i){
		// data[i] is the high byte: {0x12, 0x34} gives 0x1234 = 4660.
		int res=getIntValue(data[i])<<8;
		res=res+getIntValue(data[i+1]);
		return res;
	}//getIntValue
		
	public static int getIntValueBigEndian(byte[] data, int i){
		// Here data[i+1] is the high byte: {0x34, 0x12} gives 0x1234.
		int res=getIntValue(data[i+1])<<8;
		res=res+getIntValue(data[i]);
		return res;
	}//getIntValueBigEndian
	
	public static int getIntValueFrom3Byte(byte[] data, int i){
		int res=getIntValue(data[i])<<16;
		res+=getIntValue(data[i+1])<<8;
		res+=getIntValue(data[i+2]);
		return res;
	}// getIntValueFrom3Byte
	
	public static long getLongValue(byte[] data, int i){		
		// Casting to long before shifting stops a top byte of 0x80 or more from making the result
		// negative: {0xFF,0,0,0} gives 4278190080.
		long res=(long)getIntValue(data[i])<<24;
		res+=(long)getIntValue(data[i+1])<<16;
		res+=(long)getIntValue(data[i+2])<<8;
		res+=getIntValue(data[i+3]);
		return res;
	}// getLongValue
	
	public static long getLongValueBigEndian(byte[] data, int i){		
		// data[i+3] is the most significant byte and data[i] the least.
		long res=(long)getIntValue(data[i+3])<<24;
		res+=(long)getIntValue(data[i+2])<<16;
		res+=(long)getIntValue(data[i+1])<<8;
		res+=getIntValue(data[i]);
		return res;
	}// getLongValueBigEndian
	
	public static byte[] get4ByteValue(long val){
		// Produces the low 32 bits, most significant first: 0x01020304 gives {1,2,3,4}.
		byte[] word={(byte)((val&0xff000000)>>24),(byte)((val&0x00ff0000)>>16),(byte)((val&0x0000ff00)>>8),(byte)(val&0x000000ff)};
		return word;
	}//get4ByteValue
	
	public static byte[] get2ByteValue(int val){
		// 300 gives {0x01, 0x2C}; bits above the low 16 are dropped.
		byte[] word={(byte)((val&0x0000ff00)>>8),(byte)(val&0x000000ff)};
		return word;
	}//get2ByteValue
	
	public static byte[] getByteValue(int val){
		byte[] byteValue={(byte)(val&0x000000ff)};
		return byteValue;
	}//getByteValue
	
	public static byte getSingleByteValue(int val){
		byte byteValue=(byte)(val&0x000000ff);
		return byteValue;
	}//getSingleByteValue
		
	public static byte[] copyStrByteArray(byte[] ba,int s,int l){
		int k=0;
		// Stops at the first zero byte or after l bytes, whichever comes first; the zero byte is
		// not copied.
		while((k<l)&&(ba[k+s]!=0)){
			k++;
		}//while
		byte[] strByte=new byte[k];
		for(int i=0; i<strByte.length;i++){
			strByte[i]=ba[i+s];
		}//for
		return strByte;
	}//copyStrByteArray	
	
	public static short calculateChecksum(byte[] data, int length){
		
		short sum=0;
		// sums the bytes after the start byte, up to the checksum field
		for(int i=1;i<length-3;i++){
			short b=(short)(data[i]&0x000000ff);
			// short arithmetic wraps, so only the low 16 bits of the sum remain, which is exactly
			// what the two checksum bytes can hold.
			sum+=b;
		}//for
		return sum;
	}//calculateChecksum
	
	public static byte[] checkSum(byte[] cmd){
		
		// For setVolume(5) the frame has 10 bytes; indices 1 to 6 sum to 0+170+187+4+1+5 = 367 =
		// 0x016F, so index 7 gets 0x01 and index 8 gets 0x6F.
		short sum=calculateChecksum(cmd, cmd.length);

		int mask1=0x0000ff00;
		int mask2=0x000000ff;
		byte msb=(byte)((sum&mask1)>>8);
		byte lsb=(byte)(sum&mask2);
	    // The caller's array is changed in place and then returned, so the template bytes at these
	    // two positions are overwritten.
	    cmd[cmd.length-3]=msb;
	    cmd[cmd.length-2]=lsb;
	    
	    return cmd;
	}//checkSum
	
	public static boolean validateChecksum(byte[] data, int length){
		
		// The stored checksum is read high byte first, matching the order in which checkSum writes
		// it.
		short expectedChk=(short)(((data[length-3]&0xff)<<8)+(data[length-2]&0xff));
		short receiveChk=calculateChecksum(data, length);

		return receiveChk==expectedChk;
	}//validateChecksum
	
	/**
	 * An acknowledgement carries 0xFF, which is -1 as a signed byte, at the command field.
	 */
	public static boolean isAck(byte[] data, int length){
		if(data[MyAudioProtocol.CMD_FIELD]==-1)
			
			return true;
		else return false;
	
  }	

}
