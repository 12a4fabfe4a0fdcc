/*
 * An activity that can be chosen as a target, with its group name and the target it belongs to.
 */
package com.melnelor.dcc.bpm.adapter;

public interface TargetActivity {
    String getName();

    String getGroupName();

    void setTarget(Target target);
}
