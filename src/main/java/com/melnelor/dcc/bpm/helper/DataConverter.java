/*
 * Takes a template object and a data object and returns one composite string.
 */
package com.melnelor.dcc.bpm.helper;

public interface DataConverter {

	String compositeObject(String templateObject, String dataObject);
}
