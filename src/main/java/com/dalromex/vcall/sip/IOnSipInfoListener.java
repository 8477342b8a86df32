/*
 * Listener contract with one callback that takes a sender string and an info string.
 */
package com.dalromex.vcall.sip;

public interface IOnSipInfoListener {
	void onSipInfo(String from, String info);
}
