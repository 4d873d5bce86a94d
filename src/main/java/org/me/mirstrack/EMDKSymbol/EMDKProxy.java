package org.me.mirstrack.EMDKSymbol;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The app's wrapper of a handheld's built-in scanner. There is one instance; getInstance binds it
 * to the calling screen, which must implement EMDKScannerListener. startScan arms a read and
 * stopScan cancels it; while paused no data is passed on. No scanner device is attached in this
 * build, so nothing is reported until scanned data is handed to onData.
 */
public class EMDKProxy
{
	private static EMDKProxy m_Instance;

	private WeakReference<EMDKScannerListener> m_ListenerRef;
	private boolean m_IsContinuous;
	private boolean m_IsReadPending;
	private boolean m_IsPaused;

	private EMDKProxy()
	{
	}

	/**
	 * continuous keeps the read armed after each scan; otherwise a scan ends the pending read.
	 */
	public static EMDKProxy getInstance(Context context, boolean continuous)
	{
		if (m_Instance == null)
			m_Instance = new EMDKProxy();
		m_Instance.m_ListenerRef = new WeakReference<EMDKScannerListener>((EMDKScannerListener) context);
		m_Instance.m_IsContinuous = continuous;
		return m_Instance;
	}

	public boolean isReadPending()
	{
		return m_IsReadPending;
	}

	public void startScan()
	{
		m_IsReadPending = true;
	}

	public void stopScan()
	{
		m_IsReadPending = false;
	}

	public void pause()
	{
		m_IsPaused = true;
	}

	public void resume()
	{
		m_IsPaused = false;
	}

	/**
	 * Data read by the scanner. It reaches the listener only while a read is pending and the
	 * proxy is not paused.
	 */
	public void onData(List<String> data)
	{
		EMDKScannerListener listener = m_ListenerRef == null ? null : m_ListenerRef.get();
		if (m_IsPaused || !m_IsReadPending || listener == null)
			return;
		m_IsReadPending = m_IsContinuous;
		listener.onScannerData(data);
	}
}
