/*
 * Callback through which a worker reports a Boolean outcome, as stored on ThreadWithResult.
 */
package com.dalromex.vcall.http;

public interface IResultSetter {
	public void setResult(Boolean result);
}
