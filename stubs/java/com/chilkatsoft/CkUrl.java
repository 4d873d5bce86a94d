// Stands in for Chilkat's CkUrl (com.chilkatsoft): splits a URL into host, port, ssl and path with query.
package com.chilkatsoft;

import java.net.URL;

public class CkUrl
{
	private String m_Host = "";
	private int m_Port = 80;
	private boolean m_Ssl = false;
	private String m_PathWithQuery = "/";

	public boolean ParseUrl(String url)
	{
		try
		{
			URL u = new URL(url);
			m_Host = u.getHost();
			m_Ssl = u.getProtocol().equalsIgnoreCase("https");
			m_Port = (u.getPort() != -1 ? u.getPort() : u.getDefaultPort());
			// getFile() is the path followed by "?query" when there is one
			m_PathWithQuery = (u.getFile().length() > 0 ? u.getFile() : "/");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String host()
	{
		return m_Host;
	}

	public int get_Port()
	{
		return m_Port;
	}

	public boolean get_Ssl()
	{
		return m_Ssl;
	}

	public String pathWithQueryParams()
	{
		return m_PathWithQuery;
	}
}
