/*
 * Callback interface that receives an InputStream for an implementer to process.
 */
package com.zenvetec.jetscanlite;

import java.io.InputStream;

public interface ProcessDownloadStream {
	public void processDownloadStream(InputStream instream);
}
