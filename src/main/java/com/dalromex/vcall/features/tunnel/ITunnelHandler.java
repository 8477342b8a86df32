package com.dalromex.vcall.features.tunnel;

/**
 * Callbacks for tunnel setup and for the outcome of each tunnel connection attempt.
 */
public interface ITunnelHandler 
{
	/**
	 * Handle Tunnel Config
	 */
	public void 	tunnelConfig();
	
	/**
	 * Handle Connection Failed
	 */
	public void		tunnelConnectionFailed();
	/**
	 * Handle Connection Success
	 */
	public void		tunnelConnectionSucces();
	
}
