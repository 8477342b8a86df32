/*
 * Name and value pair that FastPostHttp adds as an extra request header.
 */
package com.dalromex.vcall.http;

public class FastPostHttpHeader {
	public String name;
	public String value;
	
	public FastPostHttpHeader(String param,String pinName)
	{
		this.name = param;
		this.value = pinName;
	}
}
