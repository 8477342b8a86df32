/*
 * Thread base that holds an IResultSetter for subclasses to report a Boolean result through.
 */
package com.dalromex.vcall.http;

public class ThreadWithResult extends Thread{
	
	protected IResultSetter setter;	
	
	public void setResultSetter(IResultSetter setter){
		this.setter = setter;
	}
}
