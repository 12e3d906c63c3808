/*
 * Single-method interface that hands out an object of in-app data.
 */
package com.zenvetec.jetscanlite;

public interface InAppData {
	public Object GetInAppData();
}
