// Stands in for Chilkat's CkHttpRequest (com.chilkatsoft): verb, path, content type, charset and form params of a request.
package com.chilkatsoft;

import java.net.URLEncoder;
import java.util.ArrayList;

public class CkHttpRequest
{
	private final ArrayList<String[]> m_Params = new ArrayList<String[]>();
	private String m_HttpVerb = "POST";
	private String m_Path = "/";
	private String m_ContentType = "application/x-www-form-urlencoded";
	private String m_Charset = "utf-8";

	public void AddParam(String name, String value)
	{
		m_Params.add(new String[] { name, (value == null ? "" : value) });
	}

	public void put_HttpVerb(String verb)
	{
		m_HttpVerb = verb;
	}

	public void put_Path(String path)
	{
		m_Path = path;
	}

	public void put_ContentType(String contentType)
	{
		m_ContentType = contentType;
	}

	public void put_Charset(String charset)
	{
		m_Charset = charset;
	}

	String getHttpVerb()
	{
		return m_HttpVerb;
	}

	String getPath()
	{
		return m_Path;
	}

	String getContentType()
	{
		return m_ContentType;
	}

	// The params as name=value&..., each part URL-encoded in the request charset.
	byte[] getUrlEncodedBody() throws java.io.IOException
	{
		StringBuilder sb = new StringBuilder();
		for (String[] p : m_Params)
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(p[0], m_Charset)).append('=').append(URLEncoder.encode(p[1], m_Charset));
		}
		return sb.toString().getBytes("US-ASCII");
	}
}
