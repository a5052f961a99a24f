/*
 * Holds one card read as plain fields. Text fields arrive trimmed from Utility.PersonInfoUtoG,
 * with sex and nation already turned into names, while header, wltdata and fpDate carry raw bytes.
 * Setters keep the given array references and getters return them unchanged, so later changes to a
 * passed array show through.
 */
package com.milatro.bluetooth;

/**
 * 身份证信息
 */
public class IDCardInfo {
	private String peopleName;	//姓名
	/**
	 * Holds a name such as 男, or the trimmed raw code when the code has no mapping.
	 */
	private String sex;			//性别
	private String people;		//民族
	private String birthDay;	//出生日期
	private String addr;		//住址
	private String newAddr;		//最新地址
	private String IDCard;		//身份证号
	private String department;	//签证机关
	/**
	 * Start and end dates are plain text, and the end may be a word rather than digits, as the
	 * tests use.
	 */
	private String strartDate;	//有效期起始
	private String endDate;		//有效期截止
	/**
	 * Utility.PersonInfoUtoG reads the first 256 bytes of this array.
	 */
	private byte[] header;		//256字节文字信息
	private byte[] wltdata;		//照片
	private byte[] fpDate;		//指纹

	public String getPeopleName() { return peopleName; }
	public void setPeopleName(String peopleName) { this.peopleName = peopleName; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	public String getPeople() { return people; }
	public void setPeople(String people) { this.people = people; }
	public String getBirthDay() { return birthDay; }
	public void setBirthDay(String birthDay) { this.birthDay = birthDay; }
	public String getAddr() { return addr; }
	public void setAddr(String addr) { this.addr = addr; }
	public String getNewAddr() { return newAddr; }
	public void setNewAddr(String newAddr) { this.newAddr = newAddr; }
	public String getIDCard() { return IDCard; }
	public void setIDCard(String IDCard) { this.IDCard = IDCard; }
	public String getDepartment() { return department; }
	public void setDepartment(String department) { this.department = department; }
	public String getStrartDate() { return strartDate; }
	public void setStrartDate(String strartDate) { this.strartDate = strartDate; }
	public String getEndDate() { return endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	public byte[] getHeader() { return header; }
	public void setHeader(byte[] header) { this.header = header; }
	public byte[] getwltdata() { return wltdata; }
	public void setwltdata(byte[] wltdata) { this.wltdata = wltdata; }
	public byte[] getFpDate() { return fpDate; }
	public void setFpDate(byte[] fpDate) { this.fpDate = fpDate; }
}
