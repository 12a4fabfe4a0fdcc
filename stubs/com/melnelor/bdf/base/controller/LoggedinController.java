// Stand-in for the platform framework's base controller (outside this module). The platform's
// sign-in is not rebuilt here.
package com.melnelor.bdf.base.controller;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class LoggedinController {

	/** JSON text is written as it is, other objects through fastjson. */
	protected void writeJson(HttpServletResponse response, Object value) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(value instanceof String ? (String) value : JSON.toJSONString(value));
		response.getWriter().flush();
	}
}
