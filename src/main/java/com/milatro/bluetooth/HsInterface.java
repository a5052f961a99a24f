package com.milatro.bluetooth;

import java.util.List;
import java.util.Map;

/**
 * 由调用者实现，经 HSBlueApi.setmInterface 传入
 */
public interface HsInterface {
	/**
	 * 搜索结果："bind" 已配对设备，"notBind" 新发现的设备
	 */
	void reslut2Devices(Map<String, List> map);
}
