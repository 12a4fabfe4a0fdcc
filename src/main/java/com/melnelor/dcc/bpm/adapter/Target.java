/*
 * Marker type for the target part of a reply; it declares no members.
 */
package com.melnelor.dcc.bpm.adapter;

public interface Target {
}
