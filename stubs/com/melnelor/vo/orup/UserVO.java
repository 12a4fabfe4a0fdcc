// Stand-in for the platform's user value object (outside this module), filled by fastjson.
package com.melnelor.vo.orup;

public class UserVO {
	private Integer id;
	private String loginName;
	private String userName;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
