// Stands in for Chilkat's CkHttp (com.chilkatsoft): sends requests with java.net.HttpURLConnection.
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class CkHttp
{
	// in milliseconds, as the callers pass them
	private int m_ConnectTimeout = 30000;
	private int m_ReadTimeout = 60000;
	private boolean m_AllowGzip = true;
	private boolean m_LastMethodSuccess = false;
	private String m_LastErrorText = "";

	/**
	 * Chilkat's CkHttp takes ConnectTimeout and ReadTimeout in seconds, but this stub hands both
	 * values unchanged to HttpURLConnection, which reads them as milliseconds.
	 */
	public void put_ConnectTimeout(int ms)
	{
		m_ConnectTimeout = ms;
	}

	public void put_ReadTimeout(int ms)
	{
		m_ReadTimeout = ms;
	}

	public void put_AllowGzip(boolean allow)
	{
		m_AllowGzip = allow;
	}

	public boolean get_LastMethodSuccess()
	{
		return m_LastMethodSuccess;
	}

	public String lastErrorText()
	{
		return m_LastErrorText;
	}

	// POSTs the request's params form-encoded to url.
	public CkHttpResponse PostUrlEncoded(String url, CkHttpRequest req)
	{
		try
		{
			return send(new URL(url), "POST", "application/x-www-form-urlencoded", req);
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	// Sends the request to host:port (https when ssl) at the request's path, with its verb.
	public CkHttpResponse SynchronousRequest(String host, int port, boolean ssl, CkHttpRequest req)
	{
		try
		{
			return send(new URL(ssl ? "https" : "http", host, port, req.getPath()), req.getHttpVerb(), req.getContentType(), req);
		}
		catch (Exception e)
		{
			return fail(e);
		}
	}

	private CkHttpResponse fail(Exception e)
	{
		m_LastMethodSuccess = false;
		m_LastErrorText = e.toString();
		return null;
	}

	private CkHttpResponse send(URL url, String verb, String contentType, CkHttpRequest req) throws Exception
	{
		m_LastMethodSuccess = false;
		m_LastErrorText = "";
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try
		{
			conn.setConnectTimeout(m_ConnectTimeout);
			conn.setReadTimeout(m_ReadTimeout);
			conn.setUseCaches(false);
			conn.setRequestMethod(verb);
			if (m_AllowGzip)
				conn.setRequestProperty("Accept-Encoding", "gzip");
			if (verb.equalsIgnoreCase("POST") || verb.equalsIgnoreCase("PUT"))
			{
				byte[] body = req.getUrlEncodedBody();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}

			int code = conn.getResponseCode();
			InputStream is = (code >= 400 ? conn.getErrorStream() : conn.getInputStream());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null)
			{
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
					is = new GZIPInputStream(is);
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1)
					bos.write(buf, 0, n);
				is.close();
			}

			String charset = "utf-8";
			String ct = conn.getContentType();
			if (ct != null)
			{
				for (String part : ct.split(";"))
				{
					part = part.trim();
					if (part.toLowerCase().startsWith("charset="))
						charset = part.substring(8).replace("\"", "").trim();
				}
			}

			CkHttpResponse resp = new CkHttpResponse(code, conn.getResponseMessage(), bos.toByteArray(), charset);
			m_LastMethodSuccess = true;
			return resp;
		}
		finally
		{
			conn.disconnect();
		}
	}
}
