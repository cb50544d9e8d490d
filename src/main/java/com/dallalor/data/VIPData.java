package com.dallalor.data;

import org.json.JSONObject;

/**
 * 用户的VIP信息 (user/getMyVipList 的 data)
 */
public class VIPData {
	/**
	 * VIP ID
	 */
	private String id;
	/**
	 * VIP 等级: VIP, SVIP, BVIP, MVIP, 其他为非VIP
	 */
	private String name;
	/**
	 * 到期时间
	 */
	private String expire;

	public VIPData(String id, String name, String expire) {
		this.id = id;
		this.name = name;
		this.expire = expire;
	}

	public static VIPData createFromJsonObj(JSONObject data) {
		return new VIPData(data.optString("id", ""), data.optString("name",
				""), data.optString("expire", ""));
	}

	public String getName() {
		return name;
	}

	public String getExpire() {
		return expire;
	}
}
