/*
 * Builds a bitmap from the colour buffer that the native HS_RAW2BMP routine produces, laid out as
 * 126 rows of 102 three-byte pixels. The static initializer loads both native libraries when the
 * class is first used, before any native call. BGR2BMP then copies the fixed 54-byte header table,
 * reorders each pixel's bytes, lays the rows into the caller's buffer and can save the result
 * through bytesToImageFile.
 */
package com.example.libdecodewlt;

import java.io.File;
import java.io.FileOutputStream;

 public class RAW2BMP {
	static {
		System.loadLibrary("_HS_idcard");
		System.loadLibrary("_HS_100NMLin");
	}

    //BMP头文件
    static byte [] bmpHeader = {    
            (byte)0x42, (byte)0x4D, (byte)0xCE, (byte)0x97, (byte)0x00,    
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,    
            (byte)0x36, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x28,    
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x00,    
            (byte)0x00, (byte)0x00, (byte)0x7E, (byte)0x00, (byte)0x00,    
            (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x18, (byte)0x00,    
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,    
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,    
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,    
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,    
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };  	
	public static void BGR2BMP(byte[] BGRbuf,byte[] bmpBuf,String filepath)
	{
		for(int i=0; i<54; i++)
			bmpBuf[i] = bmpHeader[i];		
		int size = 102*126*3;
		byte[] bmpRgb = new byte[size];     
	    // Swaps the first and third byte of each triple and keeps the middle one, so input bytes
	    // 10,20,30 become 30,20,10.
	    for (int i=0; i<size; i+=3) {    
	    	bmpRgb[i] = BGRbuf[i+2];    
	    	bmpRgb[i+2] = BGRbuf[i];    
	    	bmpRgb[i+1] = BGRbuf[i+1];    
	    }				
		// Each 306-byte source row is placed after the header at a 308-byte stride, which leaves
		// two untouched bytes per row; row 1 goes to bmpBuf[362..667], so bmpBuf needs at least
		// 38860 bytes.
		for(int j=0; j<126; j++)
			System.arraycopy(bmpRgb, j*306, bmpBuf, 54+j*308, 306);	  
		// An empty path keeps the bitmap in memory only.
		if("".equals(filepath))return;
		bytesToImageFile(bmpBuf, filepath);
	}
	private static void bytesToImageFile(byte[] bytes,String filepath)
	{
		try{
            File file=new File(filepath);  
            FileOutputStream fo=new FileOutputStream(file);  
            fo.write(bytes,0,bytes.length);  
            fo.flush();  
            fo.close(); 
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}	
	public static native int HS_RAW2BMP(byte[] bufin, byte[] bufout, int formatType);
}
