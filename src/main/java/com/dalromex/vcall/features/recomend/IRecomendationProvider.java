/*
 * Callbacks through which RecomendationProvider returns set and lookup results from its worker
 * threads.
 */
package com.dalromex.vcall.features.recomend;

public interface IRecomendationProvider {

	void onRecomenderSetResponse(String result);

	void onRecomenderAlreadySet(String value);

	void onWhoRecomendsResponse(String type, String value);

}
