/*
 * Drives an ID card reader over a Bluetooth RFCOMM serial link: it builds the discovery lists,
 * connects, exchanges framed requests and replies, reads cards, sends fingerprint commands and
 * runs a background reconnect watchdog. Callers construct it with a context, call init for the
 * adapter and set an HsInterface before scanf, then connect. SAM, card and fingerprint queries go
 * through send2Recv or send2RecvFP, which share the socket streams and serialize on this
 * instance's monitor. The watchdog started by connect(String) holds the same monitor while it
 * probes the reader and reopens the link when valid replies stop; unInit stops it and closes
 * everything.
 */
package com.milatro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.example.libdecodewlt.RAW2BMP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HSBlueApi {
	private static final String TAG = "HSBlueApi";
	/**
	 * 上下文对象
	 */
	private Context context;
	/**
	 * 蓝牙的配对穿透
	 */
	UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * 蓝牙适配器
	 */
	private BluetoothAdapter bluetoothAdapter;
	private InputStream mIn;
	private OutputStream mOut;
	private BluetoothServerSocket mServer;
	private BluetoothSocket mSocket;
	
	/**
	 * Time of the last valid send2Recv frame; connect(String) first sets it 10 s into the future,
	 * so the watchdog's 3000 ms idle check first fires about 13 s after start.
	 */
	private long m_ReadTime;
	
	/**
	 * Address the watchdog reconnects to; unInit resets it to empty.
	 */
	private String m_Mac="";
	/**
	 * Keeps the watchdog loop running and ensures connect(String) starts only one watchdog thread.
	 */
	private boolean m_Auto = false;
	
	/**
	 * Every 500 ms, unless the reader is asleep, checks whether more than 3000 ms have passed
	 * since the last valid frame and, if so, probes with Get_SAM under the instance lock. A failed
	 * probe marks the link down, closes the streams and sockets with errors ignored, and
	 * reconnects to m_Mac. Clearing m_Auto in unInit ends the loop at its next check.
	 */
	public class CPUThread extends Thread {
	    public void run()
	    {
	    	super.run();
	    	while(m_Auto)
	    	{
	    		if(!isSleep)
	    		{
		    		if(getReadTime() > 3000)
		    		synchronized (HSBlueApi.this) {
		    			if(Get_SAM(500) == "")
		    			{
		    				isConn = false;
		    		    	try {
		    						if(mIn != null && mOut != null)
		    						{
		    					    	mOut.close();
		    							mIn.close();
		    						}
		    				    	mServer.close();
		    				    	mSocket.close();	    				    	
		    					} catch (Exception e) {}	    			
		    					connect(m_Mac);
		    				}    			
		    			}
	    		}
	    		SystemClock.sleep(500);
	    	}
	    }
	}
	
	/**
	 * Set only after a connect variant obtained both streams; cleared by the watchdog and by
	 * unInit.
	 */
	private boolean isConn = false;
	/**
	 * Set after the sleep command is written and cleared after the wake command; while set, the
	 * watchdog skips probing and card calls return -1.
	 */
	private boolean isSleep = false;
	//构造函数与外部接口
	private HsInterface mInterface;
	/**
	 * Must be called before scanf, because scanf and the receiver report device lists through this
	 * interface.
	 */
	public void setmInterface(HsInterface mInterface) {
		this.mInterface = mInterface;
	}
	private List<BluetoothDevice> bindDevices;
	private List<BluetoothDevice> notDevices;
	//广播	
	private boolean isReceiver = false;
	private String path;
	/**
	 * Acts only on ACTION_FOUND among the registered actions: a device that is in neither the
	 * bonded list nor the found list is appended to notDevices, and both lists are reported again
	 * as "bind" and "notBind". It relies on scanf having created both lists.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isReceiver = true ;
			if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(!bindDevices.contains(device)){
					if(!notDevices.contains(device)){
						Log.i(TAG, "onReceive: 搜索到设备");
						notDevices.add(device);
						Map<String, List> map = new HashMap<>();
						map.put("bind", bindDevices);
						map.put("notBind", notDevices);
						mInterface.reslut2Devices(map);
					}
				}
			}			
		}
	};	
	/**
	 * The path argument is only stored here; the adapter and connection state are created later by
	 * init and connect.
	 */
	public HSBlueApi(Context context,String filepath) {
		super();
		path =filepath;
		this.context = context;
	}
	/**
	 * 初始化蓝牙
	 */
	public int init() {
		// Returns -1 when the device has no Bluetooth adapter; otherwise it requests that the
		// adapter be enabled and returns 0 without waiting for it to turn on.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				
			};
		};
		thread.start();
		if (bluetoothAdapter == null) {
			return -1;
		}else{
			bluetoothAdapter.enable();
		}
		return 0;
	}
	/**
	 * 用于判断支持我们的设备，这里我们默认支持
	 */
	public void aut(){
		// Sends a fixed command and discards the reply; send2Recv still refreshes m_ReadTime if a
		// valid frame comes back.
		byte[] bs = ByteUtlis.hexStrToBytes("DD4E4C00000001C200C3");
		send2Recv(bs, 500);
	}
	/**
	 * 配对搜索设备
	 */
	public void scanf() {
		// Bonded devices are listed before discovery starts so the receiver can keep them out of
		// notDevices. The first report is made at once and carries the bonded list with an empty
		// notBind list; later reports come from the receiver, and a timer stops discovery after 10
		// seconds.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);  
		filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(receiver, filter);
		isReceiver = true;
		bluetoothAdapter.cancelDiscovery();
		// The lists are replaced rather than cleared, so maps handed out by an earlier scan keep
		// their old contents.
		if(bindDevices != null && notDevices != null){
			bindDevices = null;
			notDevices = null;
		}
		bindDevices = new ArrayList<>();
		notDevices = new ArrayList<>();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice d : pairedDevices) {
			bindDevices.add(d);
		}		
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "run: 停止搜索");
				bluetoothAdapter.cancelDiscovery();
			}
		};
		bluetoothAdapter.startDiscovery();
		Log.i(TAG, "scanf: 开始搜索");
		Timer timer = new Timer();
		timer.schedule(task, 10 * 1000);
		Map<String, List> map = new HashMap<>();
		map.put("bind", bindDevices);
		map.put("notBind", new ArrayList<>());
		mInterface.reslut2Devices(map);
	}
	/**
	 * 将assets目录下的文件-copy到工程目录下
	 * @param context
	 * @param fileName
	 * @param saveName
	 * @param savePath
	 */
	private void copy(Context context, String fileName,String saveName, String savePath)  
    {  		//fileName需要复制的文件名
		//要存放在哪里
    	File path = new File(savePath);
    	if( !path.exists())
    	    path.mkdir();
        try   
        { 
            File file = new File(savePath + "/" +saveName);      
            // An existing non-empty target is left untouched; otherwise the asset is streamed in
            // 1024-byte chunks, and any failure is only logged.
            if(file.exists() && file.length() > 0){
            	Log.i("LU",saveName + "存在了");
            	return ;
            }       	
            FileOutputStream fos = new FileOutputStream(file);   
            InputStream inputStream = context.getResources().getAssets().open(fileName);  
            byte[] buf = new byte[1024];
            int len = 0;
            while((len=inputStream.read(buf))!=-1)
            {
            	fos.write(buf, 0, len);
            }
            fos.close();
            inputStream.close(); 	
            Log.i(TAG, "copy: 解码库复制成功");
        }   
        catch (Exception e)   
        {  
            Log.i("LU", "IO异常");
        }  
    }
	/**
	 * 连接蓝牙
	 * @return -1失败 0成功
	 */
	public int connect(){
		
		// Connects to the first bonded device whose name equals the fixed model string. Returns -1
		// when nothing is bonded, no name matches or the socket fails, and 0 once both streams
		// exist; unlike connect(String), it records no MAC and starts no watchdog.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if("CVR-100B".equals(device.getName())){
					try {
						bluetoothAdapter.enable();
						Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
						discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 150);
						mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
						int sdkInt = Integer.parseInt(Build.VERSION.SDK);
						// SDK level 10 and above use the insecure variant, which creates an
						// unauthenticated RFCOMM socket.
						if (sdkInt >= 10) {
							mSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
						} else {
							mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
						}
						// The server socket listens on the same UUID and is closed together with
						// the client socket by unInit and the watchdog.
						mServer = bluetoothAdapter.listenUsingRfcommWithServiceRecord("myServerSocket", MY_UUID);
						mSocket.connect();
						mIn = mSocket.getInputStream();
						mOut = mSocket.getOutputStream();
					} catch (IOException e) {
						return -1;
					}
					if (mIn == null || mOut == null) {
						return -1;
					}
					isConn = true;
					return 0;
				}
			}
			return -1;
		}
		return -1;
	}    
	/**
	 * Returns -1 for an empty address. The first call starts the watchdog thread and pushes
	 * m_ReadTime 10 s ahead; later calls, including the watchdog's own reconnects, find m_Auto
	 * already true and start no new thread.
	 */
	public int connect(String mac)
	{
		if("".equals(mac))
		{
			return -1;
		}
		m_Mac = mac;
		if(m_Auto == false)
		{
			m_ReadTime = System.currentTimeMillis() + 10000;
		    Thread thread = new Thread(new CPUThread());
	    	thread.start();
		}
		m_Auto = true;
		boolean returnValue=false;
		BluetoothDevice device = null; 
		try { 
			if(mac != "" && mac !=null)
			{
				device = bluetoothAdapter.getRemoteDevice(mac); 	
			}			
			// getMethod throws when the device class lacks createBond; that exception, like one
			// from getRemoteDevice on a malformed address, ends in -1.
			device.getClass().getMethod("createBond");
	        returnValue=connect(device); 
		} catch (Exception e) { 
			returnValue=false; 
		} finally { 
			if (returnValue == false) {
				return -1;
			}			
		} 						
		return 0;
	}
	/**
	 * Opens the client socket, a listening server socket on the same UUID and both streams; any
	 * exception returns false and leaves isConn unchanged.
	 */
	private boolean connect(BluetoothDevice device){		
		bluetoothAdapter.enable();
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 150);
		try {
			int sdkInt = Integer.parseInt(Build.VERSION.SDK);
			if (sdkInt >= 10) { //2.3.3以后的方法
				mSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} else {
				mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			}
			mServer = bluetoothAdapter.listenUsingRfcommWithServiceRecord("myServerSocket", MY_UUID);
			mSocket.connect();
			mIn = mSocket.getInputStream();
	    	mOut = mSocket.getOutputStream();	
		} catch (Exception e) { 
			return false; 
		} 
    	if (mOut != null && mIn != null) {
			isConn = true;
			return true;
		}		
		return false;
	}	
	/**
	 * Stops the watchdog and clears the MAC first, so no reconnect follows, then unregisters the
	 * receiver if it was registered. A sleeping reader is woken before the streams and sockets
	 * close; returns -1 only if closing throws.
	 */
	public synchronized int unInit(){
		m_Auto = false;
		m_Mac = "";
		if(isReceiver)
		{
			context.unregisterReceiver(receiver);
			isReceiver = false;
		}
		if(isConn == false)
		{
			return 0;
		}
		try {
			if (mIn == null || mOut == null) {
				return 0;
			}else{
				if(isSleep == true)
				{
					// weak is synchronized too, and because Java monitors are re-entrant the call
					// does not block here.
					weak();
				}
				mOut.close();
		    	mIn.close();
		    	mServer.close();
		    	mSocket.close();
		    	isConn = false;
			}
		} catch (IOException e) {
			return -1;
		}		
		return 0;
	}
	/**
	 * Queries the security module number with a 500 ms wait. A null reply throws inside the try
	 * and, like a status other than 0x90 at index 9, yields an empty string, which the watchdog
	 * treats as a lost link.
	 */
	public String Get_SAM(long timeOut)
	{
		byte[] recv;
		try {
			recv = send2Recv(HsCmd.cmd_SAM, 500);
			if (recv[9] != (byte)0x90) {
				return "";
			}
			return AnalyzeSAM(recv);
		} catch (Exception e) {
			return "";
		}		
	}
	/**
	 * Formats bytes 10 and 12 as two-digit decimals joined by a dot, for example 1 and 2 give
	 * "01.02". Three 4-byte fields from offsets 14, 18 and 22 follow after dashes, each read
	 * little-endian by getLong and zero-padded to 8, 10 and 10 digits.
	 */
	private String AnalyzeSAM(byte[] sambuffer){
		if (sambuffer.length < 10) {
			return "";
		}
		if (sambuffer[9] != (byte)0x90)//判断是够存在SAM
		{
			return "设备SAM号读取错误";
		}
		byte[] samdate=new byte[4];
		System.arraycopy(sambuffer, 14, samdate, 0, 4);		
		byte[] samtenid=new byte[4];
		System.arraycopy(sambuffer, 18, samtenid, 0, 4);
		byte[] samstr=new byte[4];
		System.arraycopy(sambuffer, 22, samstr, 0, 4);
		String samid = String.format("%02d.%02d", sambuffer[10], sambuffer[12]);
		samid = samid + "-"+getLong(samdate,8)+"-"+getLong(samtenid,10)+"-"+getLong(samstr,10);
		return samid;
	}
	/**
	 * Reads exactly four bytes in reverse order, so the array is taken as an unsigned
	 * little-endian number, then left-pads its decimal form to buflen digits. For example,
	 * {0x10,0x27,0,0} gives hex 00002710, which is decimal 10000, and with buflen 10 the string
	 * 0000010000; longer results come back unpadded.
	 */
	private static String getLong(byte[] buf, int buflen){ 
        String Out =""; 
        for(int j=0; j<buf.length; j++) { 
            Out+= String.format("%02x",buf[3-j]); 
        } 
        BigInteger   bigInteger   =   new   BigInteger(Out,   16); 
        Out = bigInteger.toString(10); 
        int len = Out.length(); 
        if(len < buflen) 
        { 
            for(int i = 0;i<buflen-len;i++) 
                Out = "0"+Out; 
            return Out; 
        } 
        else 
            return Out; 
    }
	/**
	 * Returns 0 when disconnected or when a step fails, -1 while the reader sleeps, and 1 when
	 * startFindIDCard and then selectIDCard both report 0; select is skipped if find fails.
	 */
	public int Authenticate(long timeOut){
		if(!isConn) return 0;
		if(isSleep) return -1;		
		if(startFindIDCard()==0&&selectIDCard()==0){
			return 1;
		}		
		return 0;
	}	
	/**
	 * Expects status 0x90 at index 9, a 256-byte header from offset 16, 1024 wlt bytes from 272
	 * and 1024 bytes from 1296, ending at 2320 inside the 4096-byte receive buffer. A null reply
	 * or any failure while filling ic returns 0, a bad status returns -1 and success returns 1.
	 */
	public int Read_Card(IDCardInfo ic,long timeOut){
		if(!isConn)return 0;
		if(isSleep)return -1;
		byte[] headByte;
		byte[] wltData;
		byte[] fpData;
		try {
			headByte = new byte[256];
			wltData = new byte[1024];
			fpData = new byte[1024];
			byte[] recv = send2Recv(HsCmd.cmd_read_ftp, timeOut);
			if((byte)0x90 != recv[9]){
				return  -1;
			}
			Log.e("Read_Card", ByteUtlis.bytesToHexStr(recv) +"");
			System.arraycopy(recv,16,headByte,0,headByte.length);
			System.arraycopy(recv,272,wltData,0,wltData.length);
			System.arraycopy(recv,1296,fpData,0,fpData.length);
			ic.setHeader(headByte);
			ic.setwltdata(wltData);
			ic.setFpDate(fpData);
			Utility.PersonInfoUtoG(ic.getHeader(),ic);
		} catch (Exception e) {
			return 0;
		}		
		return 1;
	}
	/**
	 * Writes the sleep command without waiting for a reply; isSleep is set only if the write
	 * succeeded, and repeated calls while asleep send nothing.
	 */
	public synchronized void sleep(){
		if(!isConn){
			return ;
		}
		if(isSleep){
			return ;
		}
		try {
			mOut.write(HsCmd.cmd_sleep);
		} catch (Exception e) {
			return ;
		}
		isSleep = true;
	}
	/**
	 * Mirror of sleep: the wake command is written only while asleep, and isSleep is cleared only
	 * after a successful write.
	 */
	public synchronized void weak(){
		if(!isConn){
			return ;
		}
		if(!isSleep){
			return ;
		}
		try {
			mOut.write(HsCmd.cmd_weak);
		} catch (Exception e) {
			return ;
		}
		isSleep = false;		
	}
	/**
	 * Natively decodes wltdata into a 102*126*3 byte buffer, builds the bitmap into bmpBuf through
	 * BGR2BMP, which needs at least 38860 bytes, and returns the native routine's result
	 * unchanged.
	 */
	public int unpack(byte[] wltdata,byte[] bmpBuf,String filepath){
		byte[] BGRbuf = new byte[102*126*3];
		int Eor = RAW2BMP.HS_RAW2BMP(wltdata, BGRbuf, 602);
		RAW2BMP.BGR2BMP(BGRbuf, bmpBuf, filepath);
		return Eor;
	}
	/**
	 * Returns 1 for no valid frame, 0 when bytes 7 and 8 are zero and byte 9 is 0x9F, and 2 for
	 * any other reply; Authenticate requires 0.
	 */
	private byte startFindIDCard(){
		byte[] recv = null;
		byte Status =0;
		recv= send2Recv(HsCmd.cmd_find, 1000);
		if(recv ==null){
			Status = 1;
		}else if(recv[7]==0&&recv[8]==0&&(byte)0x9f==recv[9]){
			Status = 0;
		}else{
			Status = 2;
		}
		Log.e("startFindIDCard", ByteUtlis.bytesToHexStr(recv) + "" );
		return Status;
	}
	
	/**
	 * Returns 0 when connected and awake, 2 when connected and asleep, 3 when disconnected while
	 * the watchdog is reconnecting, and 1 when disconnected with no watchdog.
	 */
	public int GetBlueState(){
		if(isConn)
		{
			if(isSleep)
				return 2;
			return 0;
		}
		else
		{
			if(m_Auto)
			{
				return 3;
			}
			return 1;
		}
	}
	
	/**
	 * Negative during the 10 s grace period that connect(String) sets.
	 */
	private long getReadTime()
	{
		return System.currentTimeMillis() - m_ReadTime;
	}
	
	/**
	 * Uses the same status scheme as startFindIDCard, except that byte 9 may be 0x90 or 0x81 for
	 * success; the command array is then replaced by the reply.
	 */
	private byte selectIDCard(){
		byte[] recv = new byte[]{(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,(byte)0x69,0,3,0x20,0x02,0x21};
		byte Status = 0;
		recv = send2Recv(recv, 1000);
		if(recv == null){
			Status = 1;
		}else if(recv[7]== 0 && recv[8] == 0 &&(recv[9]==(byte)0x90||recv[9]==(byte)0x81)){
			Status = 0;
		}else{
			Status = 2;
		}
		
		Log.e("selectIDCard", ByteUtlis.bytesToHexStr(recv) + "" );
		return Status;
	}
	/**
	 * 发送命令并接收经过报头、长度和异或校验的数据帧，失败返回null
	 * @param cmd
	 * @param timeout
	 * @return
	 */
	private synchronized byte[] send2Recv(byte[] cmd, long timeout){
		byte checksum;
		byte[] recv = new byte[4096];
		byte[] rbuf = new byte[4096];
		int  Len = 4096;
		int  frameLen = 0;
		int len = 0;
		int  count = 0;
		int  recvlen = 0;
		try {		
			if (mIn.available() > 0) {
				len = mIn.read(rbuf);
			}
			mOut.write(cmd);
			HSLOG.ADDLog("下发：", cmd);
			long TickCount = System.currentTimeMillis();		
			while(System.currentTimeMillis() - TickCount < timeout) {
				if (mIn.available() > 0) {
					len = mIn.read(rbuf);					
					//滑动拷贝
					recvlen = len;
					len = 0;
					System.arraycopy(rbuf, len, recv, count, recvlen);
					len += recvlen;
					count += len;
			
					// More than 7 bytes covers the preamble and the length, which is enough to
					// work out how much is still missing.
					if (count > 7) {
						break;
					}
					Thread.sleep(100);
				}
			}
			if ((recv[0]!=(byte)0xaa) || (recv[1]!=(byte)0xaa) || (recv[2]!=(byte)0xaa) ||(recv[3]!=(byte)0x96)||(recv[4]!=(byte)0x69)) {
				return null;
			}			
		    // Length bytes 00 04 give Len 4 and an 11-byte frame; if 8 bytes have arrived, 3 are
		    // still awaited.
		    Len = ((recv[5] & 0xff)<<8) + (recv[6] & 0xff);
		    if (Len < 4) {
				return null;
			}			    
		    frameLen = Len;
		    Len+=7-count;
			while(  Len > 0 && System.currentTimeMillis() - TickCount < timeout ) {
				if (mIn.available() > 0) {
					len = mIn.read(rbuf);
					//拷贝
					recvlen = len;
					len = 0;
					// If more than 4096 bytes arrive in total, arraycopy throws and the method
					// returns null, as for any other failure.
					System.arraycopy(rbuf, len, recv, count, recvlen);
					len += recvlen;
					Len -= len;
					count += len;
					
					Thread.sleep(50);
				}
			}
			HSLOG.ADDLog("接收：", recv, count);
			if (Len > 0) {
				return null;
			}		
		
			checksum = 0;
			// The XOR covers bytes 5 through frameLen+6, that is the length, payload and final
			// byte; with Len 4 that is bytes 5..10, and the result must be zero.
			Len = frameLen + 7 - 5;
			for (int i=0; i<Len; i++) {
				checksum ^= recv[i+5];
			}
		
			if (checksum != 0) {
				return null;
			}	
		}catch (NullPointerException eeNullPointer){
			//此处到达代表线程在执行时蓝牙已断开
			recv = null;
			return null;
		}catch (Exception e) {
			recv = null;
			return null;
		}
		// Only valid frames refresh m_ReadTime, which holds off the watchdog's probe.
		if(recv != null)
			m_ReadTime = System.currentTimeMillis();
		return recv;
	}
	
	/**
	 * Fingerprint frames start with 55 AA, and the first phase waits for at least 12 bytes. If
	 * more than 16 bytes arrived, byte 15 read unsigned is the payload length and 18 plus that
	 * length bytes are expected, so 0x80 means 128 and 146 bytes in all. No checksum is verified,
	 * m_ReadTime is not refreshed, and replies of 16 bytes or fewer are returned as received.
	 */
	private synchronized byte[] send2RecvFP(byte[] cmd, long timeout){
		byte[] recv = new byte[4096];
		byte[] rbuf = new byte[4096];
		int  Len = 12;
		int len = 0;
		int  count = 0;
		int  recvlen = 0;
		try {		
			if (mIn.available() > 0) {
				len = mIn.read(rbuf);
			}         
			mOut.write(cmd);
			HSLOG.ADDLog("下发：", cmd);
			long TickCount = System.currentTimeMillis();
		
			while(System.currentTimeMillis() - TickCount < timeout) {
				if (mIn.available() > 0) {
					Thread.sleep(100);
					len = mIn.read(rbuf);					
					//滑动拷贝：
					recvlen = len;
					len = 0;
					System.arraycopy(rbuf, len, recv, count, recvlen);
					len += recvlen;
					count += len;
					
					if (count >= Len) {
						break;
					}	
				}
			}						
			
			if ((recv[0]!=0x55) || (recv[1]!=(byte)0xaa) ) {
				return null;
			}
		
			if (count > 16) {
				Len = recv[15];
				if (Len < 0) {
					Len +=256;
				}
				Len+=18-count;
				while(  Len > 0 && System.currentTimeMillis() - TickCount < timeout ) {
					if (mIn.available() > 0) {
						len = mIn.read(rbuf);
						//拷贝
						recvlen = len;
						len = 0;
						System.arraycopy(rbuf, len, recv, count, recvlen);
						len += recvlen;
						Len -= len;
						count += len;
						
						Thread.sleep(50);
					}
				}
			
				if (Len > 0) {
					return null;
				}		
			}	
		} catch (NullPointerException e){
			//此处到达代表线程在执行时蓝牙已断开
			recv = null;
			return null;
		} catch (Exception e) {
			recv = null;
			return null;
		}
		return recv;
	}
	//获取指纹状态
	public boolean ISFpConnect(long timeOut){
		try {
			byte[] recv = send2RecvFP(HsCmd.cmd_FpISConnect, timeOut);
			if (recv == null) {
				return false;
			}
			if (recv[8] != 0) {
				return false;
			}			
		} catch (Exception e) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Polls num+1 times, so a timeOut of 1000 gives 11 attempts, each with the full timeOut and
	 * 100 ms apart. A missing reply stops early with false, and byte 8 equal to zero returns true.
	 */
	public boolean ISPorobeFinger(long timeOut){
		int num = (int)timeOut / 100;
		try {
			for(int i=0;i<=num;i++){
				byte[] recv = send2RecvFP(HsCmd.cmd_PorobeFinger, timeOut);
				if (recv == null) {
					return false;
				}
				if (recv[8] == 0) {
					return true;
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			return false;
		}		
		return false;		
	}
	
	public byte[] GetFeature(long timeOut){
		try {
			byte[] recv = send2RecvFP(HsCmd.cmd_GetFeature, timeOut);
			if (recv == null) {
				return null;
			}
			if (recv[8] != 0) {
				return null;
			}
			// Copies recv[15] unsigned bytes from offset 16 into a fixed 1024-byte buffer, so the
			// rest is zero and the feature length cannot be recovered from the result.
			int len = recv[15] & 0xff;
			byte[] OutBuf = new byte[1024];
			System.arraycopy(recv , 16, OutBuf, 0, len);
			return OutBuf;		
		} catch (Exception e) {
			return null;
		}		
	}
}
