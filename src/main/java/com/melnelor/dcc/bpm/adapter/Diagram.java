/*
 * A process diagram: its steps and a lookup of one step by id.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

public interface Diagram {
    List<Step> getSteps();

    Step getStepById(String stepId);
}
