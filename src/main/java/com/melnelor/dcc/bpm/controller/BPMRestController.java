/*
 * Maps three HTTP endpoints under /bpm/ibm/rest onto the injected REST service and writes each
 * result to the response through writeJson, which is inherited from the base controller. The calls
 * chain by id: the process apps come first, then the snapshots of one process app, then the assets
 * of one snapshot.
 */
package com.melnelor.dcc.bpm.controller;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.dcc.bpm.service.RestServiceImpl;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("ibmpRest")
@RequestMapping(value = "/bpm/ibm/rest")
public class BPMRestController extends LoggedinController {
	
	/**
	 * The service is looked up by the bean name ibpmRestService, not by type alone.
	 */
	@Autowired
	@Qualifier("ibpmRestService")
	private RestServiceImpl restService;

	@RequestMapping(value = "/processApps")
	public void getProcessApps(HttpServletResponse response) throws IOException {
		writeJson(response, restService.getProcessApps());
	}

	@RequestMapping(value = "/snapshots")
	public void listSnapshot(@RequestParam(value = "processAppId") String processAppId, HttpServletResponse response)
			throws IOException {
		writeJson(response, restService.listSnapshot(processAppId));
	}

	@RequestMapping(value = "/snapshotAssets")
	public void getSnapshotAssets(@RequestParam(value = "snapshotId") String snapshotId,
			HttpServletResponse response) throws IOException {
		writeJson(response, restService.getSnapshotAssets(snapshotId));
	}
}
