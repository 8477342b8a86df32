/*
 * Told which number's delete icon was tapped in edit mode.
 */
package com.dalromex.vcall.features.did;

public interface IDidAdapterCallback
{
	void onNumberToDelete(DidNumber number);
}
