/*
 * Registers the inherited REST admin service as Spring component "ibpmRestService".
 */
package com.melnelor.dcc.bpm.service;

import org.springframework.stereotype.Component;

@Component("ibpmRestService")
public class RestServiceImpl  extends ProcessAdminServiceImpl{

	public RestServiceImpl(){
		super();
	}

}
