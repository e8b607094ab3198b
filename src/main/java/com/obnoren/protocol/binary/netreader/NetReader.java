/*
 * Parses a little-endian binary response held in one byte array, moving a single read cursor that
 * every read method shares. headCheck must run first: it checks the leading total length, reads
 * the status header, and reads the action id and time string only on success. Later reads follow
 * the caller's order, while recordBegin and recordEnd bracket nested length-prefixed records on a
 * stack so that unread bytes can be skipped. A primitive read that would run past the end returns
 * 0 without moving the cursor, and readString then yields an empty string.
 */
package com.obnoren.protocol.binary.netreader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

public class NetReader implements ProtocolStatus{
    private static final String ERROR_LENGTH = "binary length error!";
    private static final String ERROR_DATA_EMPTY = "input binary data is empty!";
    private static final String ERROR_DATA_LENGTH = "data length error!";

    /**
     * The cursor moves forward by the size of each read, or jumps to a record's end in recordEnd.
     */
    private byte[] data;
    private int position;
    private boolean debugMode;
    private int actionId = 0;
    /**
     * result, rmId and errorMsg are set by headCheck once the length matches; actionId and
     * strStime are set only when result equals RESULT_SUCCSSED.
     */
    private int result;
    private int rmId;
    private String errorMsg;
    private String strStime;
    /**
     * Holds one entry per open record; its depth also sets the indent of debug output.
     */
    private Stack<RecordInfo> recordInfoStack;
 
    public NetReader(byte[] data) {
        recordInfoStack = new Stack<RecordInfo>();
        this.data = data;
        // reset also turns debug mode off, so openDebugMode must be called after construction or
        // after any reset.
        reset();
    }
    public void reset(){
        this.position = 0;
        debugMode = false;
    }
    public void openDebugMode(){
        debugMode = true;
    }
	public int getResult() {
		return result;
	}
	public int getRmId() {
		return rmId;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public String getStrStime() {
		return strStime;
	}
	public int getActionId() {
		return actionId;
	}
    /**
     * Returns true only if the first int equals data.length and result is RESULT_SUCCSSED; e.g. a
     * 40-byte array must start with 28 00 00 00. On a length mismatch errorMsg holds the length
     * error and nothing more is read.
     */
    public boolean headCheck(){
    	boolean bReturn = false;
    	if(data ==null)
    	{
    		debugOutput(ERROR_DATA_EMPTY);
    		return false;
    	}
        int dataLength = readInt();
        if(dataLength != data.length){
        	errorMsg = ERROR_LENGTH;
        	debugOutput(errorMsg);
        }else{
        	result = readInt();
        	rmId = readInt();
        	errorMsg = readString();
        	
        	//添加对result的返回解析
        	if(result != RESULT_SUCCSSED){
        		debugOutput(errorMsg);
        	}
        	else
        	{
        		actionId = readInt();
        		strStime = readString();
        		bReturn = true;
			}
        }
        return bReturn;
    }
    /**
     * Reads an int flag; if it is positive, a record follows with a string count and that many
     * strings.
     */
    public FormInfo readFormInfo(){
    	FormInfo info = new FormInfo();
    	int flowMap = readInt();
    	if(flowMap>0){
	    	recordBegin();
	    	int length = readInt();
	    	// Each string needs at least its 4-byte length prefix, so the count is capped at the
	    	// remaining bytes divided by 4; e.g. 20 bytes left allow at most 5, and a larger or
	    	// negative count becomes 0.
	    	if (length < 0 || position < 0 || length > (data.length - position) / 4) {
	    		debugOutput(ERROR_DATA_LENGTH);
	    		length = 0;
	    	}
	    	info.toastList = new ArrayList<String>(length);
	    	for(int i = 0;i<length;i++){
	    		String str = readString();
	    		info.toastList.add(str);
	    	}
	    	// Moves the cursor to the record's declared end, skipping any bytes the strings did
	    	// not use.
	    	recordEnd();
    	}
    	return info;
    	
    	
    }
    /**
     * The record length is measured from the first byte of its own length field, hence position-4;
     * e.g. a length field at offset 10 holding 30 puts the record end at offset 40. With fewer
     * than 4 bytes left nothing is pushed.
     */
    public void recordBegin(){
    	if(errorLength(4)){
    		return;
    	}
        int recordLength = readInt();
        RecordInfo info = new RecordInfo(position-4, recordLength);
        recordInfoStack.push(info);
    }
    public void recordEnd(){
        // With no open record the cursor stays where it is.
        RecordInfo info = recordInfoStack.isEmpty() ? null : recordInfoStack.pop();
        if(info!=null){
            position = info.getRecordPositionEnd();
        }
    }
    
    /**
     * data[position] is the lowest byte. Bytes 3 to 7 are cast to long before shifting; as an int,
     * byte 3 shifted by 24 would turn negative when its top bit is set and would then sign-extend
     * into the sum.
     */
    public long readInt64(){
        if (errorLength(8)) {
            return 0;
        }
        long result = 
                (((long) (data[position + 7] & 0xff) << 56)
                        + ((long) (data[position + 6] & 0xff) << 48)
                        + ((long) (data[position + 5] & 0xff) << 40)
                        + ((long) (data[position + 4] & 0xff) << 32)
                        + ((long) (data[position + 3] & 0xff) << 24)
                        + ((data[position + 2] & 0xff) << 16)
                        + ((data[position + 1] & 0xff) << 8) + (data[position] & 0xff));
        
        position += 8;
        debugOutput("" + result);
        return result;
    }
    
    /**
     * Little-endian 32-bit read; e.g. bytes 01 02 00 00 give 0x0201 = 513.
     */
    public int readInt() {
        if (errorLength(4)) {
            return 0;
        }
        int result = ((data[position + 3] & 0xff) << 24)
                + ((data[position + 2] & 0xff) << 16)
                + ((data[position + 1] & 0xff) << 8) + (data[position] & 0xff);
        position += 4;
        debugOutput("" + result);
        return result;
    }
    public float readFloat(){
        if (errorLength(4)) {
            return 0;
        }
        // The bytes are reversed into big-endian order because DataInputStream reads floats
        // big-endian.
        byte[] floatData = {data[position + 3],data[position + 2],data[position + 1],
                data[position + 0]};
        DataInputStream dis =new DataInputStream(new ByteArrayInputStream(floatData));
        float result = 0;
        try {
            result = dis.readFloat();
            dis.close();
        } catch (Exception e) {
        }
        
        position += 4;
        debugOutput("" + result);
        return result;
    }
    public double readDouble(){
        if (errorLength(8)) {
            return 0;
        }
        byte[] ints = {data[position + 7],data[position + 6],
        		data[position + 5],data[position + 4],
                data[position + 3],data[position + 2],
                data[position + 1],data[position + 0]};
        DataInputStream dis =new DataInputStream(new ByteArrayInputStream(ints));
        double result = 0;
        try {
            result = dis.readDouble();
            dis.close();
        } catch (Exception e) {
        }
        
        position += 8;
        debugOutput("" + result);
        return result;
    }
    public byte readByte() {
        if (errorLength(1)) {
            return 0;
        }
        byte result = data[position];
        position += 1;
        debugOutput("" + result);
        return result;
    }
    public char readChar(){
        char resultChar = (char)readByte();
        return resultChar;
    }
    public short readShort(){
        if (errorLength(2)) {
            return 0;
        }
        // Little-endian 16-bit read; e.g. bytes FF 7F give 0x7FFF = 32767.
        short result = (short)((data[position] & 0xff) + ((data[position+1] & 0xff) << 8));
        position += 2;
        debugOutput("" + result);
        return result;
    }
    /**
     * Reads a 4-byte little-endian byte count followed by that many UTF-8 bytes. A count of 0 or
     * less, or one longer than the bytes left, gives an empty string; in the too-long case the
     * cursor has still moved past the count.
     */
    public String readString() {
    	
    	String s = null;
        int stringLength = readInt();
        if(stringLength>0 && !errorLength(stringLength)){
			try {
				s = new String(data, position,stringLength,"utf8");
		        position += stringLength;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		        position += stringLength;
			}
        }
        if(s==null){
        	s = "";
        }
        debugOutput(s);
        return s;
    }
    /**
     * Prints only in debug mode, as '[' followed by four spaces per open record and the value;
     * null or empty values print as Data NULL.
     */
    private void debugOutput(String value){
        String strOutput = "";
       
        if(value==null||value.equals("")){
            strOutput = "Data NULL";
        }else{
            strOutput += value;
        }
        
        if(debugMode){
            for(int i = 0;i<recordInfoStack.size();i++){
                strOutput = "    " + strOutput;
            }
            strOutput = "[" + strOutput;
            System.out.println(strOutput);
        }
    }
    /**
     * True when position is negative or fewer than left bytes remain. Comparing against
     * data.length - position rather than position + left keeps a large left from overflowing int.
     */
    private boolean errorLength(int left){
        if(position < 0 || left > data.length - position){
            debugOutput(ERROR_DATA_LENGTH);
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Stores the offset of a record's length field and the record's declared length; their sum is
     * where recordEnd resumes.
     */
    private class RecordInfo{
        private int position;
        private int lentgth;
        
        public RecordInfo(int position,int lentgth){
            this.position = position;
            this.lentgth = lentgth;
        }
        public int getRecordPositionEnd(){
            return position + lentgth;
        }
    }
}
