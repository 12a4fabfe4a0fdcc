/*
 * A diagram step with its name, types, external id, outgoing lines, task id and nested diagram.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

public interface Step {
    String getName();

    String getType();

    String getActivityType();

    String getExternalID();

    Diagram getDiagram();

    List<Line> getLines();

    String getTaskID();

    String getId();
}
