package com.jalvatra.logstorage;

import java.io.InputStream;

/**
 * Receives the stored log as one stream, or the error that prevented it.
 */
public interface ILogInputStreamHandler {

	public void onLogInputStream(ILogStorage storage, InputStream is);

	public void onLogInputStreamException(ILogStorage storage, LogException e);
}
