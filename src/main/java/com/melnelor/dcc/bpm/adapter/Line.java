/*
 * A diagram line; getTo gives the id of the step it leads to.
 */
package com.melnelor.dcc.bpm.adapter;

public interface Line {
    String getTo();
}
