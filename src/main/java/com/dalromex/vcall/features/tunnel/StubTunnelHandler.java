/*
 * Does nothing: each of the three tunnel callbacks has an empty body.
 */
package com.dalromex.vcall.features.tunnel;

public class StubTunnelHandler implements ITunnelHandler
{

	@Override
	public void tunnelConfig() 
	{
		
	}

	@Override
	public void tunnelConnectionSucces() 
	{
		
	}

	@Override
	public void tunnelConnectionFailed() 
	{
		
	}

}
