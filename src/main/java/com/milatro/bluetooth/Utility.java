/*
 * Parses the 256-byte text block of a card into an IDCardInfo, mapping sex and nation codes to
 * names.
 */
package com.milatro.bluetooth;

import java.nio.charset.StandardCharsets;

public class Utility {
	//GB 3304 民族代码 01-56
	private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
			"东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
			"阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
			"独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

	/**
	 * 将256字节文字信息（UCS-2 小端，空格补齐）解析到 info，性别与民族转为名称
	 */
	public static void PersonInfoUtoG(byte[] header, IDCardInfo info) {
		// Decodes 128 UTF-16LE characters, and a header shorter than 256 bytes throws. The offsets
		// below count characters, so the 30-byte name is chars 0-14.
		String text = new String(header, 0, 256, StandardCharsets.UTF_16LE);
		info.setPeopleName(text.substring(0, 15).trim());
		// The one-char sex code is looked up untrimmed. An unknown code comes back trimmed, and a
		// blank one comes back empty.
		info.setSex(sexName(text.substring(15, 16)));
		info.setPeople(nationName(text.substring(16, 18)));
		info.setBirthDay(text.substring(18, 26).trim());
		info.setAddr(text.substring(26, 61).trim());
		info.setIDCard(text.substring(61, 79).trim());
		info.setDepartment(text.substring(79, 94).trim());
		info.setStrartDate(text.substring(94, 102).trim());
		info.setEndDate(text.substring(102, 110).trim());
		info.setNewAddr(text.substring(110, 128).trim());
	}

	private static String sexName(String code) {
		switch (code) {
			case "0": return "未知";
			case "1": return "男";
			case "2": return "女";
			case "9": return "未说明";
			default: return code.trim();
		}
	}

	private static String nationName(String code) {
		// Only two digits parse. Anything else becomes 0, which misses every branch and returns
		// the trimmed code, as 00 or 57 also do.
		int n = code.matches("\\d\\d") ? Integer.parseInt(code) : 0;
		if (n >= 1 && n <= NATIONS.length) {
			return NATIONS[n - 1];
		}
		if (n == 97) {
			return "其他";
		}
		if (n == 98) {
			return "外国血统中国籍人士";
		}
		return code.trim();
	}
}
