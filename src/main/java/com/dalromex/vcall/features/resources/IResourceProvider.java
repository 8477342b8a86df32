/*
 * Receives the text ResourceGeter fetched, called from its worker thread.
 */
package com.dalromex.vcall.features.resources;

public interface IResourceProvider {

	void onResource(String result);

}
