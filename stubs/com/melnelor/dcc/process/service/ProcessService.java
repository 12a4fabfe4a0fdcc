// Stand-in for the platform process-document module's service (outside this module).
package com.melnelor.dcc.process.service;

import com.melnelor.dcc.process.entity.model.ProcessDocument;

public interface ProcessService {

	ProcessDocument getProcessDocument(String processId, String snapshotId);

	ProcessDocument saveProcessDocument(ProcessDocument processDocument);

	ProcessDocument saveProcessDocumentContent(Integer id, String content);
}
