package com.dalromex.vcall.features.attachment;

/**
 * Told of the transfer progress of an attachment, by its local id (the number its file is named
 * with).
 */
public interface IOnProgressChangeListener {

	/**
	 * @param progress 0..100; 100 when the transfer ended (whether it succeeded or not)
	 */
	void onProgressChanged(Long id, int progress);
}
