/*
 * Downloads the XML at the given URL and copies its version, message and prompt texts, update
 * level and server entries into fields whose getters return them directly. The getters give 0 and
 * empty lists until parse has run.
 */
package com.callebex.security.Update;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the update server list, a plain XML document:
 * {@code <update version="1"><message>..</message><prompt>..</prompt><policy updateLevel="0"/>
 * <server protocol="http" host=".." port="80" path="/dir/" file="update.dat"/></update>}
 */
public class GGXMLController {
	public static class Policy {
		public int updateLevel = 0;
	}

	private final String url;
	private long version = 0;
	private final ArrayList<String> messages = new ArrayList<String>();
	private final ArrayList<String> prompts = new ArrayList<String>();
	private final Policy policy = new Policy();
	private final ArrayList<UpdateServerInfo> serverList = new ArrayList<UpdateServerInfo>();

	public GGXMLController(String url) {
		this.url = url;
	}

	public boolean parse() {
		try {
			URLConnection connection = new URL(url).openConnection();
			// Both timeouts are 3000 ms, so an unreachable list fails after seconds rather than
			// blocking the calling thread indefinitely.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			InputStream input = connection.getInputStream();
			Document document;
			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
			} finally {
				input.close();
			}
			Element root = document.getDocumentElement();
			// getAttribute gives an empty string for a missing attribute, so a missing or
			// non-numeric version throws NumberFormatException and parse returns false;
			// updateLevel and port behave the same way.
			version = Long.parseLong(root.getAttribute("version"));
			// getElementsByTagName matches at any depth below the root, so nested elements with
			// these names count too.
			readTexts(root.getElementsByTagName("message"), messages);
			readTexts(root.getElementsByTagName("prompt"), prompts);
			NodeList policies = root.getElementsByTagName("policy");
			// Only the first policy element is read; without one updateLevel stays 0.
			if (policies.getLength() > 0)
				policy.updateLevel = Integer.parseInt(((Element) policies.item(0)).getAttribute("updateLevel"));
			NodeList servers = root.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				UpdateServerInfo info = new UpdateServerInfo();
				info.protocol = server.getAttribute("protocol");
				info.host = server.getAttribute("host");
				info.port = Integer.parseInt(server.getAttribute("port"));
				info.path = server.getAttribute("path");
				info.fileName = server.getAttribute("file");
				serverList.add(info);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void readTexts(NodeList nodes, ArrayList<String> into) {
		for (int i = 0; i < nodes.getLength(); i++)
			into.add(nodes.item(i).getTextContent());
	}

	public long getVersion() {
		return version;
	}

	public ArrayList<String> getMessages() {
		return messages;
	}

	public ArrayList<String> getPrompts() {
		return prompts;
	}

	public Policy getPolicy() {
		return policy;
	}

	public ArrayList<UpdateServerInfo> getServerList() {
		return serverList;
	}
}
