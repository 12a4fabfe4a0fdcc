// Stand-in for the platform process-document module's store (outside this module): documents in
// memory, numbered in the order they are saved.
package com.melnelor.dcc.process.service;

import com.melnelor.dcc.process.entity.model.ProcessDocument;
import com.melnelor.dcc.process.entity.model.ProcessDocumentEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemoryProcessService implements ProcessService {
	private final List<ProcessDocument> documents = new CopyOnWriteArrayList<ProcessDocument>();

	@Override
	public ProcessDocument getProcessDocument(String processId, String snapshotId) {
		for (ProcessDocument document : documents) {
			if (document.getProcessId().equals(processId) && document.getSnapshotId().equals(snapshotId)) {
				return document;
			}
		}
		return null;
	}

	@Override
	public synchronized ProcessDocument saveProcessDocument(ProcessDocument processDocument) {
		if (processDocument.getId() == null) {
			((ProcessDocumentEntity) processDocument).setId(documents.size() + 1);
			documents.add(processDocument);
		}
		return processDocument;
	}

	@Override
	public ProcessDocument saveProcessDocumentContent(Integer id, String content) {
		ProcessDocument document = documents.get(id - 1);
		document.setContent(content);
		return document;
	}
}
