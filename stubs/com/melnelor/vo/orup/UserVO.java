// Stand-in for the platform's user value object (outside this module), filled by fastjson.
package com.melnelor.vo.orup;

public class UserVO {
	private String loginName;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
