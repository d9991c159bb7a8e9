/*
 * Holds the protocol, host, port, path and file name of one update server.
 */
package com.callebex.security.Update;

public class UpdateServerInfo {
	public String protocol;
	public String host;
	public int port;
	public String path;
	public String fileName;
}
