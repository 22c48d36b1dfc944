/*
 * Builds command frames for the device and classifies received bytes. Each set, select and switch
 * builder starts from a fixed template, writes its parameter at index 6 (and 7), and then calls
 * DeviceUtils.checkSum, which overwrites the two bytes before the last byte with the sum. On the
 * receive side, the checks accept a buffer that may be partial or may run past one response. An
 * 8-byte frame is complete only as ACK or NACK; any other frame is 9 bytes plus the payload length
 * stored at index 5.
 */
package it.infofactory.checkup.myaudio.bluetooth;

public class MyAudioProtocol {

	/**
	 * Compared against CMD_FIELD only when the buffer holds exactly ACK_NACK_RESPONSE_LENGTH
	 * bytes.
	 */
	private static final byte NACK=(byte)0xFE;
	private static final byte ACK=(byte)0xFF;
	
	public static final int ACK_NACK_RESPONSE_LENGTH=8;
	public static final int DATA_LENGTH_FIELD = 5;
	public static final int CMD_FIELD = 4;
	/**
	 * Size of a frame with zero payload; the full size is this plus the byte at DATA_LENGTH_FIELD.
	 */
	public static final int MIN_RESPONSE=9;
	
	public static byte[] readStateCommand(){
		 //02 00 AA BB 01 01 66 03

	    byte[] cmd={(byte)0x02, (byte)0x00,(byte)0xAA, (byte)0xBB, 
	    		(byte)0x01,(byte)0x01,(byte)0x66,(byte)0x03};
	    
	    // Returned as a fixed frame without calling checkSum.
	    return cmd;
	}//readStateCommand
	
	public static byte[] setLed1Dimming(int dimmLevel){
		
		//02 00 AA BB 02 02 00 00 01 66 03
	    byte[] dimmCmd={(byte)0x02, (byte)0x00,(byte)0xAA, (byte)0xBB, (byte)0x02, (byte)0x02,
	    		     (byte)0x00,(byte)0x00, (byte)0x01,(byte)0x66,(byte)0x03};
	    
	    byte[] dimmLevelBytes=DeviceUtils.get2ByteValue(dimmLevel);
	    // The low byte goes first: level 300 = 0x012C puts 0x2C at index 6 and 0x01 at index 7;
	    // levels above 65535 lose their upper bits.
	    dimmCmd[6]=dimmLevelBytes[1];
	    dimmCmd[7]=dimmLevelBytes[0];
	    // The 11-byte frame sums indices 1 to 7, so both level bytes are included, and the result
	    // lands at indices 8 and 9.
	    dimmCmd=DeviceUtils.checkSum(dimmCmd);
	        
	    return dimmCmd;
	}//setLed1Dimming

	public static byte[] setLed2Dimming(int dimmLevel){
		//02 00 AA BB 03 02 00 00 01 66 03
	    byte[] lumCmd={(byte)0x02, (byte)0x00,(byte)0xAA, (byte)0xBB, (byte)0x03, (byte)0x02, 
	    		   (byte)0x00,(byte)0x00, (byte)0x01,(byte)0x66,(byte)0x03};
	    
	    byte[] dimmLevelBytes=DeviceUtils.get2ByteValue(dimmLevel);
	    lumCmd[6]=dimmLevelBytes[1];
	    lumCmd[7]=dimmLevelBytes[0];
	    lumCmd=DeviceUtils.checkSum(lumCmd);
	        
	    return lumCmd;
	}//setLed2Dimming
	
	public static byte[] setVolume(int vol){
		
		byte[] volCmd={(byte)0x02, (byte)0x00,(byte)0xAA, (byte)0xBB, 
	    		    (byte)0x04, (byte)0x01,(byte)0x00,(byte)0x01, 
	    		    (byte)0x66,(byte)0x03};
		
		
		// The byte cast keeps only the low 8 bits, so 260 is sent as 0x04.
		byte volBytes=(byte)(vol&0xffffffff);
		volCmd[6]=volBytes;
	    volCmd=DeviceUtils.checkSum(volCmd);
	        
	    return volCmd;
	}//setVolume

	public static byte[] selectSource(int source){
		byte[] sourceCmd={(byte)0x02, (byte)0x00,(byte)0xAA, (byte)0xBB, 
	    		    (byte)0x05, (byte)0x01,(byte)0x00,(byte)0x01, 
	    		    (byte)0x66,(byte)0x03};	
		
		byte sourceBytes=(byte)(source&0xffffffff);
		sourceCmd[6]=sourceBytes;
	    sourceCmd=DeviceUtils.checkSum(sourceCmd);
	        
	    return sourceCmd;		
	}//selectSource
	
	public static byte[] switchLed(boolean state){
		
//      02 00 AA BB 06 01 00 01 66 03
		byte[] setLedCmd={(byte)0x02, (byte)0x00,(byte)0xAA, (byte)0xBB, 
	    		    (byte)0x06, (byte)0x01,(byte)0x00,(byte)0x01, 
	    		    (byte)0x66,(byte)0x03};	
    	
		// The only byte that differs between on and off is index 6; the checksum below changes
		// with it.
		if(state==true){
			setLedCmd[6]=(byte)0x01;
		}else{
			setLedCmd[6]=(byte)0x00;
		}//if
		
	    setLedCmd=DeviceUtils.checkSum(setLedCmd);

	    return setLedCmd;		
	}//switchLed
	
	public static boolean isReadResponse(byte[] readMess, int messLength){
		// Needs at least 15 bytes, that is, a payload of at least 6, and command byte 0x01, the
		// same value readStateCommand puts at index 4.
		if((messLength>=MIN_RESPONSE+6)&&(readMess[CMD_FIELD]==(byte)0x01)){
			return true;
		}else{
			return false;
		}//if
	}// isReadResponse
	
	public static boolean isCompleteResponse(byte[] readMess, int messLength){
		
	   // Shorter buffers cannot yet hold the fields read below.
	   if(messLength<ACK_NACK_RESPONSE_LENGTH)	
			return false;
		
	    if (messLength==ACK_NACK_RESPONSE_LENGTH) {
	    	if ((readMess[CMD_FIELD]==ACK)||(readMess[CMD_FIELD]==NACK)) {
				return true;
			}// if
	    }else if(messLength==MIN_RESPONSE){
	    	return false;
	    }else{
			// With a payload length of 6, 15 bytes are needed; any bytes beyond that still count
			// as complete.
			int payloadLength=(readMess[DATA_LENGTH_FIELD]&0xff);
			if(messLength>=MIN_RESPONSE+payloadLength){
				return true;
			}// if
		}// if
		return false;
	}//isCompleteResponse
	
	/**
	 * Returns -1 while incomplete, 0 when the buffer holds exactly one response, or the number of
	 * extra bytes after the first response.
	 */
	public static int isCompleteResponseWithOverMessage(byte[] readMess, int messLength){
			
		   if(messLength<ACK_NACK_RESPONSE_LENGTH)	
				return -1;
			
		    if (messLength==ACK_NACK_RESPONSE_LENGTH) {
		    	if ((readMess[CMD_FIELD]==ACK)||(readMess[CMD_FIELD]==NACK)) {
		    		
					return 0;
				}else{
					return -1;
				}// if
		    }else if(messLength==MIN_RESPONSE){		    	
		    	return -1;
		    }else{
				int payloadLength=(readMess[DATA_LENGTH_FIELD]&0xff);
				// Payload 2 with 14 bytes received gives 14 - 11 = 3 bytes that belong to the next
				// message.
				int overLength=(messLength-(MIN_RESPONSE+payloadLength));				
				if(overLength<0){
					return -1;
				}// if

				return overLength;
			}// if			
		}// isCompleteResponseWithOverMessage
	
}// class
