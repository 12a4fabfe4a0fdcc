package com.melnelor.dcc.bpm.service;

import com.melnelor.dcc.bpm.adapter.Snapshot;

public interface ProcessModelService {

	Snapshot getLoadedSnapshot(String snapshotId);
}
