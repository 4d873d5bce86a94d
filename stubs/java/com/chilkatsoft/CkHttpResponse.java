// Stands in for Chilkat's CkHttpResponse (com.chilkatsoft): status code, status text and body of an HTTP response.
package com.chilkatsoft;

import java.nio.charset.Charset;

public class CkHttpResponse
{
	private final int m_StatusCode;
	private final String m_StatusText;
	private final byte[] m_Body;
	private final String m_Charset;

	CkHttpResponse(int statusCode, String statusText, byte[] body, String charset)
	{
		m_StatusCode = statusCode;
		m_StatusText = (statusText == null ? "" : statusText);
		m_Body = body;
		m_Charset = charset;
	}

	public int get_StatusCode()
	{
		return m_StatusCode;
	}

	public String statusText()
	{
		return m_StatusText;
	}

	public String bodyStr()
	{
		return new String(m_Body, Charset.forName(m_Charset));
	}
}
