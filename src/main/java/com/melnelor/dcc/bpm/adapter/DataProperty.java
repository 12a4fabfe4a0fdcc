package com.melnelor.dcc.bpm.adapter;

/**
 * One property of a business data type.
 */
public interface DataProperty {
    /**
     * Lets go of what the property holds. BPMDataProperty clears its loaded type.
     */
    void dispose();
}
