package com.milatro.bluetooth;

/**
 * 阅读器命令帧：AA AA AA 96 69、长度(2字节)、命令、参数、异或校验；
 * 指纹模块帧：55 AA、命令、13个0、两字节累加和(小端)
 */
public class HsCmd {
	//读SAM号 12 FF
	public static final byte[] cmd_SAM = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,0x69,0,3,0x12,(byte)0xff,(byte)0xee};
	//找卡 20 01
	public static final byte[] cmd_find = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,0x69,0,3,0x20,0x01,0x22};
	//读文字、照片和指纹 30 10
	public static final byte[] cmd_read_ftp = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,0x69,0,3,0x30,0x10,0x23};
	//休眠 A0 01
	public static final byte[] cmd_sleep = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,0x69,0,3,(byte)0xa0,0x01,(byte)0xa2};
	//唤醒 A0 02
	public static final byte[] cmd_weak = {(byte)0xaa,(byte)0xaa,(byte)0xaa,(byte)0x96,0x69,0,3,(byte)0xa0,0x02,(byte)0xa1};
	//指纹模块是否在位 01
	public static final byte[] cmd_FpISConnect = {0x55,(byte)0xaa,0x01,0,0,0,0,0,0,0,0,0,0,0,0,0,0x00,0x01};
	//是否有手指 02
	public static final byte[] cmd_PorobeFinger = {0x55,(byte)0xaa,0x02,0,0,0,0,0,0,0,0,0,0,0,0,0,0x01,0x01};
	//取指纹特征 03
	public static final byte[] cmd_GetFeature = {0x55,(byte)0xaa,0x03,0,0,0,0,0,0,0,0,0,0,0,0,0,0x02,0x01};
}
