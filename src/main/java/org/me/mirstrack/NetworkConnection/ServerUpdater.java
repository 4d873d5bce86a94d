/*
 * Sends one comma-separated report line to the current provider URL by HTTP form POST on a worker
 * thread, and keeps a capped offline queue of lines that could not be sent. The static SendReport
 * builds the line for an entry type through SetReportString, whose layout depends on
 * AppConfiguration.ServerProtocol, then starts the thread and either polls Finished once a second
 * or goes on without waiting. run posts through postChilkat, switches to the other provider URL
 * and retries once on failure, and can pass the response to SocketRequestHandler. After a
 * successful send, queued lines in AppConfiguration.VecLog are replayed one at a time and the
 * queue is saved to shared preferences.
 */
package org.me.mirstrack.NetworkConnection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.chilkatsoft.CkHttp;
import com.chilkatsoft.CkHttpRequest;
import com.chilkatsoft.CkHttpResponse;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.BackgroundServices.DownloadTransactionsService;
import org.me.mirstrack.BackgroundServices.ServerSyncService;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Logging.OTLog;

/**
 * Each instance carries one report in DataString and runs it once as a thread, so every send,
 * including each replay of a queued line, creates a new instance.
 */
public class ServerUpdater extends Thread
{

	public final static SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	public final static SimpleDateFormat SDFForTaskRouteOptimization = new SimpleDateFormat("ddMMyyyyHHmm");

	/**
	 * The line to post, ending in CRLF; an empty value means nothing to send, so IsDataAvailable
	 * returns false and callers count the send as done.
	 */
	private String DataString = "";
	/**
	 * Starts true and is written on the worker thread, so a caller that reads it before run has
	 * finished sees true; volatile makes the worker's write visible to the polling thread.
	 */
	private volatile boolean m_ServerUpdateSuccessfull = true;
	/**
	 * Cleared at the start of run and set at the very end of its finally block; callers busy-wait
	 * on it with one-second sleeps.
	 */
	private volatile boolean Finished = false;
	private static long _lastTimeReportSent = 0;

	private HttpsURLConnection m_Connection ;

	private DataOutputStream m_DOS ;
	private InputStream m_IS ;
	/**
	 * Set by the static senders before start(); when true, the server response goes to
	 * SocketRequestHandler and that handler's result decides success instead of a plain true.
	 */
	private boolean SendResponseToSocketRequestHandler = false;

	public static boolean isThereEmployeeConnectedToDeveice = true;
	public static boolean isLoginNeeded = false;

	/**
	 * Static and shared by all instances; this class only ever sets it to true, when a failed
	 * report is queued offline.
	 */
	private static boolean m_IsMessageSavedToLog = false;

	public boolean IsMessageSavedToLog()
	{
		return m_IsMessageSavedToLog;
	}

	/**
	 * Posts DataString and records the outcome in m_ServerUpdateSuccessfull, always ending by
	 * setting Finished, even after an early return or an exception.
	 */
	public void run()
	{
		Finished = false;
		CkHttpResponse resp = null;

		System.gc();

		try
		{
			try
			{
				// Set when the first post returns null or throws; an empty LastUseURL skips the
				// first post without setting it, so then no retry happens either and resp stays
				// null.
				boolean needtochangeurl = false;
				try
				{
					// with no URL in use, the report is not sent
					if ( AppConfiguration.CurrentProvider.LastUseURL.length() > 0 )
					{
						resp = postChilkat();

						if ( resp == null )
						{
							needtochangeurl = true;
						}
					}
				}
				catch ( Exception _ex )
				{
					needtochangeurl = true;
				}

				if ( needtochangeurl == true )
				{
					// Switches to the other provider URL, saves it, and posts once more; the
					// server protocol is queried again only if this retry succeeds.
					ChangeTheURLAndSave();

					if ( AppConfiguration.CurrentProvider.LastUseURL.length() > 0 )
					{
						resp = postChilkat();

						if ( resp != null )
						{
							WSProxy.getAndSetServerProtocol();
						}
					}
				}

				// Neither attempt produced an acceptable response; the return still runs the
				// finally block, so Finished becomes true.
				if ( resp == null )
				{
					m_ServerUpdateSuccessfull = false;
					return;
				}

				if ( this.SendResponseToSocketRequestHandler == true )
				{
					SocketRequestHandler socketHandler = new SocketRequestHandler(resp);

					m_ServerUpdateSuccessfull = socketHandler.run();
				}
				else
				{
					m_ServerUpdateSuccessfull = true;
				}
			}
			catch ( Exception ex )
			{
				// Errors are sent to the remote log only when a SeqUrl is configured; the failure
				// flag is set either way.
				if ( AppConfiguration.SeqUrl.length()>0 )
				{
					OTLog.error(ex, null, "ServerUpdater failed");
				}

				m_ServerUpdateSuccessfull = false;
			}
		}
		finally
		{
			// Closes any streams and clears the fields, and only then sets Finished, so a thread
			// polling Finished sees the success flag already written.
			try
			{
				if ( m_DOS != null )
				{
					try
					{
						m_DOS.close();
					}
					catch ( Exception ex )
					{
					}
				}

				if ( m_IS != null )
					m_IS.close();
			}
			catch ( Exception ex )
			{
			}
			finally
			{
				m_Connection = null;
				m_DOS = null;
				m_IS = null;
			}
			Finished = true;
			System.gc();
		}
	}

	/**
	 * Alternates between the two provider URLs: if LastUseURL equals URL and URL2 is not empty it
	 * becomes URL2, otherwise it becomes URL. Example: URL "a", URL2 "b", last "a" gives "b"; the
	 * next failure gives "a" again; with URL2 empty it stays "a". The choice and a refresh time
	 * are committed to "MyPrefsFile" synchronously.
	 */
	private void ChangeTheURLAndSave()
	{
		AppConfiguration.CurrentProvider.LastUseURL = ((AppConfiguration.CurrentProvider.LastUseURL.equals(AppConfiguration.CurrentProvider.URL) && AppConfiguration.CurrentProvider.URL2.length() > 0) ? AppConfiguration.CurrentProvider.URL2
				: AppConfiguration.CurrentProvider.URL);

		SharedPreferences settings = AppConfiguration.ApplicationContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AppConfiguration.ProviderLastUseURL_TypeString, AppConfiguration.CurrentProvider.LastUseURL);
		editor.putLong(AppConfiguration.LastTimeRefreshProviderURLs_TypeString, System.currentTimeMillis());
		editor.commit();
	}

	public boolean IsDataAvailable()
	{
		return DataString.length() == 0 ? false : true;
	}

	public void setDataString(String dataString)
	{
		this.DataString = dataString;
	}

	public String getDataString()
	{
		return this.DataString;
	}

	public final boolean ServerUpdateSuccessfull()
	{
		return m_ServerUpdateSuccessfull;
	}

	/**
	 * Each constant carries the numeric code that SetReportString writes in hex; the codes skip
	 * values, so a constant's ordinal is not its code.
	 */
	public enum eEntryType
	{
		None(0),
		RequestConfig(1),
		LocationResponse(3),
		RequestTaskList(5),
		VerifyInvitationNumber(6),
		ApplicationIsOff(8),
		RequestEMPList(9),
		RequestTaskList2(11),
		PunchIn(21),
		PunchOut(22),
		StartTask(23),
		EndTask(24),
		ConfirmTask(25),
		CloseTask(26),
		ConfirmAllTasks(27),
		EndAndCloseTask(28),
		TaskNotDone(29),
		DeclineTask(30),
		ArrivedToTask(31),
		TaskFormFill(33),
		EnRouteToTask(34),
		TaskLoading(35),
		TaskUnloading(36),
		RescheduleTaskRequest(37),
		ReassignTask(41),
		Custom1(42),
		Custom2(43),
		Custom3(44),
		Custom4(45),
		CustomerOrder(50),
		FormFilled(60),
		AcceptBid(70),
		RejectBid(71),
		BidReceivedByApp(72),
		BidViewedByApp(73),
		TurnMobileAppOn(93),
		TurnMobileAppOff(94),
		TurnAppOn(97),
		TurnAppOff(98),
		EmergencyResponse(99),
		Vacation(100),
		MilitaryReserveDuty(101),
		Sickness(102),
		Free(103),
		Busy(104),
		OnCall(105),
		AmountSold(106),
		Training(107),
		ChildSickness(108),
		FloatingHoliday(109),
		UnusualEvent(110),
		OnCallStart(111),
		OnCallEnd(112),
		TripStart(113),
		TripEnd(114),
		OfficeWorkStart(115),
		OfficeWorkEnd(116),
		BreakStart(117),
		BreakEnd(118),
		AbsentStart(119),
		AbsentEnd(120),
		RequestTaskCategoryList(200),
		CreateTask(203),
		RequestMdListWithAssociatedObjects(205),
		UpdateEmployeeDetails(206),
		RequestPoiList(209),
		AddPoi(210),
		RequestTransactionDelta(228),
		RequestTransactionDelta2(229),
		QueryTemporaryFileExists(230),
		AddTemporaryFile(231),
		ReorderTasks(232),
		RequestNewSequentialNumber(233),
		RequestAttendanceLog(234),
		OptimizeTaskRoute(235),
		QueryRouteOptimizeStatus(236),
		UpdateEmployeeDetails2(237),
		QueryBid(238),
		RequestMdListWithAssociatedObjects2(239),
		PrepareTaskExternalFileForDownload(240),
		AddTemporaryFileChunk(241),
		RequestOrderHistory(242),
		RequestTaskCustomerVisits(243),
		RequestTaskDetailedEntryReport(244),
		RequestTransactionDelta3(246),
		SetMyCMID(253),
		Debug(254),

		TurnMobileAppOnWithoutLocation(300);

		private int type;

		private eEntryType(int i)
		{
			type = i;
		}

		public int getNumericType()
		{
			return type;
		}

		/**
		 * Linear scan over all constants; returns null for a code with no constant, such as 2.
		 */
		public static eEntryType getValue(int type)
		{
			eEntryType[] list = eEntryType.values();
			for ( int i = 0; i < list.length; i++ )
			{
				if ( list[i].getNumericType() == type )
					return list[i];
			}
			return null;
		}
	}

	/**
	 * Builds DataString in one of three layouts: protocol 22 and up starts with "8" and adds the
	 * event time and EmployeeGuid, 7 to 21 starts with "7" and adds the event time only, and below
	 * 7 starts with "4" with neither. Returns false and empties DataString if building throws.
	 */
	private boolean SetReportString(eEntryType Type, int invNumber, LocationMngr.eLocationType LocationType, String lat, String lng, String Heading, String Speed, String TimeStamp, long eventTimeStamp, String userPassword)
	{
		boolean res = true;
		try
		{
			StringBuffer data = new StringBuffer(50);

			if ( AppConfiguration.ServerProtocol >= 22 )
			{
				data.append("8,");

				data.append(org.me.mirstrack.NetworkConnection.Base64.encode(AppConfiguration.IMEI.getBytes()));
				data.append(',');

				// Codes are hex text: PunchIn (21) gives "15" and Vacation (100) gives "64"; the
				// invitation number, location type and battery level are written in hex as well.
				data.append(Integer.toHexString(Type.getNumericType()));
				data.append(",");

				data.append(Integer.toHexString(invNumber));
				data.append(',');

				data.append(Integer.toHexString(LocationType.getNumericType()));
				data.append(',');

				data.append(lat);
				data.append(',');

				data.append(lng);
				data.append(',');

				data.append(Speed);
				data.append(',');

				data.append(Heading);
				data.append(',');

				data.append(TimeStamp);
				data.append(',');

				// The event time is written in decimal, unlike the hex fields around it.
				data.append(eventTimeStamp);
				data.append(',');

				// battery level
				data.append(Long.toString(AppConfiguration.BatteryLevel, 16));
				data.append(',');

				// employee guid
				data.append(AppConfiguration.EmployeeGuid);
				data.append(',');
			}
			else if ( AppConfiguration.ServerProtocol >= 7 )
			{
				data.append("7,");

				data.append(org.me.mirstrack.NetworkConnection.Base64.encode(AppConfiguration.IMEI.getBytes()));
				data.append(',');

				data.append(Integer.toHexString(Type.getNumericType()));
				data.append(",");

				data.append(Integer.toHexString(invNumber));
				data.append(',');

				data.append(Integer.toHexString(LocationType.getNumericType()));
				data.append(',');

				data.append(lat);
				data.append(',');

				data.append(lng);
				data.append(',');

				data.append(Speed);
				data.append(',');

				data.append(Heading);
				data.append(',');

				data.append(TimeStamp);
				data.append(',');

				data.append(eventTimeStamp);
				data.append(',');

				// battery level
				data.append(Long.toString(AppConfiguration.BatteryLevel, 16));
				data.append(',');
			}
			else
			{
				data.append("4,");

				data.append(org.me.mirstrack.NetworkConnection.Base64.encode(AppConfiguration.IMEI.getBytes()));
				data.append(',');

				data.append(Integer.toHexString(Type.getNumericType()));
				data.append(",");

				data.append(Integer.toHexString(invNumber));
				data.append(',');

				data.append(Integer.toHexString(LocationType.getNumericType()));
				data.append(',');

				data.append(lat);
				data.append(',');

				data.append(lng);
				data.append(',');

				data.append(Speed);
				data.append(',');

				data.append(Heading);
				data.append(',');

				data.append(TimeStamp);
				data.append(',');

				// battery level
				data.append(Long.toString(AppConfiguration.BatteryLevel, 16));
				data.append(',');
			}

			// The password goes after the last comma; file-upload entry types send it as is, all
			// other types send it Base64-encoded, and an empty password adds nothing.
			if ( userPassword.length() > 0 )
			{
				if ( Type.equals(eEntryType.AddTemporaryFile) || Type.equals(eEntryType.AddTemporaryFileChunk) )
				{
					data.append(userPassword);
				}
				else
				{
					data.append(org.me.mirstrack.NetworkConnection.Base64.encode(userPassword.getBytes()));
				}
			}

			// The CRLF ending is where the offline queue later inserts ",Offline", so every line
			// built here must end with it.
			data.append("\r\n");

			DataString = data.toString();
		}
		catch ( Exception ex )
		{
			// Clearing the line makes IsDataAvailable false, so a build failure is counted as
			// nothing to send rather than as a failed send.
			DataString = "";
			res = false;
		}
		return res;
	}

	/**
	 * Builds, sends and, on failure, queues one report, then updates the AppConfiguration
	 * connection flags. With RunInSamThread false it waits for the worker thread; with it true it
	 * reads the success flag at once, which still holds its initial true unless run has already
	 * recorded a failure.
	 */
	public static boolean SendReport(eEntryType Type, String userPassword, int invNumber, boolean RunInSamThread, boolean SendResponseToSocketRequestHandler, boolean getWithLocation)
	{
		ServerUpdater su = new ServerUpdater();
		boolean isSuccess = false;
		boolean weCanSaveToOfflineLog = false;
		try
		{
			try
			{
				su.SendResponseToSocketRequestHandler = SendResponseToSocketRequestHandler;
				long eventTimeStamp = org.me.mirstrack.Utils.getCurrentEventTimeStamp();

				switch ( Type )
				{
					// Only these types can be kept in the offline queue. When AppState is 0 and
					// getWithLocation is false, they are sent as ApplicationIsOff with all
					// location fields "0".
					case LocationResponse:
					case TurnMobileAppOff:
					case StartTask:
					case EndTask:
					case ConfirmTask:
					case CloseTask:
					case EndAndCloseTask:
					case TaskNotDone:
					case ConfirmAllTasks:
					case EmergencyResponse:
					case OnCall:
					case OnCallStart:
					case OnCallEnd:
					case TripStart:
					case TripEnd:
					case PunchIn:
					case PunchOut:
					case Sickness:
					case Vacation:
					case MilitaryReserveDuty:
					case Training:
					case Free:
					case Busy:
					case ReassignTask:
					case AddPoi:
					case FormFilled:
					case CustomerOrder:
					case ChildSickness:
					case FloatingHoliday:
					case UnusualEvent:
					case CreateTask:
					case AmountSold:
					case AcceptBid:
					case RejectBid:
					case OfficeWorkStart:
					case OfficeWorkEnd:
					case BreakStart:
					case BreakEnd:
					case AbsentStart:
					case AbsentEnd:
					{
						weCanSaveToOfflineLog = true;
						if ( AppConfiguration.AppState == 0 )
						{
							if ( getWithLocation == true )
							{
								LocationMngr.eLocationType lt = LocationMngr.getLocationType();
								String locationLat = LocationMngr.getLatitude();
								String locationLng = LocationMngr.getLongitude();
								su.SetReportString(Type, invNumber, lt, locationLat, locationLng, LocationMngr.getHeading(), LocationMngr.getSpeed(), LocationMngr.getTimeStamp(), eventTimeStamp,
										userPassword);
							}
							else
							{
								su.SetReportString(eEntryType.ApplicationIsOff, invNumber, LocationMngr.eLocationType.None, "0", "0", "0", "0", "0", eventTimeStamp, userPassword);
							}
						}
						else
						{
							LocationMngr.eLocationType lt = LocationMngr.getLocationType();
							String locationLat = LocationMngr.getLatitude();
							String locationLng = LocationMngr.getLongitude();
							su.SetReportString(Type, invNumber, lt, locationLat, locationLng, LocationMngr.getHeading(), LocationMngr.getSpeed(), LocationMngr.getTimeStamp(), eventTimeStamp,
									userPassword);
						}
						break;
					}

					// Sent as a plain TurnMobileAppOn code with zeroed location fields.
					case TurnMobileAppOnWithoutLocation:
					{
						su.SetReportString(eEntryType.TurnMobileAppOn, invNumber, LocationMngr.eLocationType.None, "0", "0", "0", "0", "0", eventTimeStamp, userPassword);
						break;
					}

					// When the app is on, the location timestamp field carries the location
					// manager's start time instead of the time of the last fix.
					case TurnMobileAppOn:
					{
						if ( AppConfiguration.AppState == 0 )
						{
							su.SetReportString(eEntryType.ApplicationIsOff, invNumber, LocationMngr.eLocationType.None, "0", "0", "0", "0", "0", eventTimeStamp, userPassword);
						}
						else
						{
							LocationMngr.eLocationType lt = LocationMngr.getLocationType();
							String locationLat = LocationMngr.getLatitude();
							String locationLng = LocationMngr.getLongitude();
							su.SetReportString(Type, invNumber, lt, locationLat, locationLng, LocationMngr.getHeading(), LocationMngr.getSpeed(), LocationMngr.getLoacationManagerStartTime(),
									eventTimeStamp, userPassword);
						}
						break;
					}

					// Every other type is sent without location and, since weCanSaveToOfflineLog
					// stays false, is not queued when sending fails.
					default:
						su.SetReportString(Type, invNumber, LocationMngr.eLocationType.None, "0", "0", "0", "0", "0", eventTimeStamp, userPassword);
				}

				if ( org.me.mirstrack.Utils.isNetworkConnectionAvailable() == true )
				{
					if ( su.IsDataAvailable() )
					{
						su.start();

						if ( RunInSamThread == false )
						{
							while ( su.Finished == false )
							{
								Thread.sleep(1000);
							}
						}
						isSuccess = su.ServerUpdateSuccessfull();
					}
					else
					{
						// An empty line, for example after a failed build, is reported as success
						// without contacting the server.
						isSuccess = true;
					}
				}
				else
				{
					isSuccess = false;
				}
			}
			catch ( Exception ex )
			{
				isSuccess = false;
			}

			// Failure path: a queueable, non-empty report is appended to VecLog (when not already
			// in offline mode) and the call reports success. At 100 entries the oldest is dropped
			// first, so the queue never grows past 100.
			if ( isSuccess == false )
			{
				if ( weCanSaveToOfflineLog == true && su.IsDataAvailable() && AppConfiguration.IsOfflineMode == false )
				{
					isSuccess = true;
					m_IsMessageSavedToLog = true;

					if ( AppConfiguration.VecLog.size() >= 100 )
						AppConfiguration.VecLog.remove(0);

					// Marks the stored line as sent offline, e.g. "...,abc\r\n" becomes
					// "...,abc,Offline\r\n".
					AppConfiguration.VecLog.add(su.getDataString().replace("\r\n", ",Offline\r\n"));

					saveToLog();

					isSuccess = true;
				}
			}
			else
			{
				// Success path: drains the offline queue while holding the VecLog lock, sending
				// each head entry synchronously; a failed entry is added back at the tail and the
				// loop stops, so it moves behind the entries that were not tried.
				boolean emptyFromCache = false;
				boolean cacheSendSuccess = true;

				ServerUpdater suu = null;
				try
				{
					synchronized ( AppConfiguration.VecLog )
					{
						while ( AppConfiguration.VecLog.size() > 0 && cacheSendSuccess == true )
						{

							emptyFromCache = true;

							suu = new ServerUpdater();

							suu.setDataString(AppConfiguration.VecLog.get(0));
							AppConfiguration.VecLog.remove(0);

							if ( suu.IsDataAvailable() )
							{
								suu.start();

								while ( suu.Finished == false )
								{
									try
									{
										Thread.sleep(1000);
									}
									catch ( Exception ex )
									{

									}
								}
								cacheSendSuccess = suu.ServerUpdateSuccessfull();
							}

							if ( cacheSendSuccess == false ) // add messages to cache log
							{
								AppConfiguration.VecLog.add(suu.getDataString());
							}
						}
					}
				}
				catch ( Exception ex )
				{

					// If a replay throws, the entry already taken from the queue is put back at
					// the tail so it is not lost.
					if ( suu != null )
					{
						if ( suu.IsDataAvailable() )
						{
							AppConfiguration.VecLog.add(suu.getDataString());
						}
					}
				}
				finally
				{
					// The queue is saved only when at least one entry was taken from it.
					if ( emptyFromCache == true )
					{
						saveToLog();
					}
				}
			}
		}
		catch ( Exception ex )
		{

		}

		// After a success following a failure the server protocol is queried again before the
		// offline flags are cleared.
		if ( isSuccess == true )
		{
			if ( AppConfiguration.LastConnectionSuccessful == false )
			{
				// check if we need to update
				// AppConfiguration.ServerProtocol;
				WSProxy.getAndSetServerProtocol();
			}

			AppConfiguration.IsOfflineMode = false;
			AppConfiguration.LastConnectionSuccessful = true;

			// We don't have config from server
			if ( AppConfiguration.IsConfigFromServer == false )
			{
				// The flag is set true before the nested RequestConfig call so that call, which
				// reaches this block again on success, does not start another request; the nested
				// result then replaces it.
				AppConfiguration.IsConfigFromServer = true;

				AppConfiguration.IsConfigFromServer = SendReport(eEntryType.RequestConfig, AppConfiguration.AdditionalInfoUserPassword, 0, false, true, true);
			}
		}
		else
		{
			// Offline mode is turned on only when the permission check passes and the current
			// provider has a name.
			AppConfiguration.LastConnectionSuccessful = false;

			if ( AppConfiguration.CheckPermission2(268435456) )
			{
				AppConfiguration.IsOfflineMode = AppConfiguration.CurrentProvider.Name.length() > 0;
			}
			else
			{
				AppConfiguration.IsOfflineMode = false;
			}
		}

		return isSuccess;
	}

	/**
	 * Sends a report whose location fields and event time come from the caller. Unlike SendReport
	 * it never queues offline, never replays the queue, leaves the AppConfiguration connection
	 * flags as they are, and returns false when there is no network.
	 */
	public static boolean SendReportForServerProtocolGreaterThan12(eEntryType Type, LocationMngr.eLocationType locationType, String locationLat, String locationLng, String locationHeading,
			String locationSpeed, String locationTimeStamp, long eventTimeStamp, String userPassword, boolean sendResponseToSocketRequestHandler, boolean runInSamThread, String entryAckGuid, String ownerEmployeeGuid)

	{
		if ( entryAckGuid.length() > 0 )
		{
			if ( AppConfiguration.ServerProtocol >= 15 )
			{
				// Example: an empty password and guid "abc" give
				// "<EntryAckGuid>abc</EntryAckGuid>", which the builder then Base64-encodes unless
				// the type is a file upload.
				userPassword = userPassword.concat(String.format("<EntryAckGuid>%s</EntryAckGuid>", entryAckGuid));
			}
		}

		ServerUpdater su = new ServerUpdater();
		boolean isSuccess = false;

		try
		{
			su.SendResponseToSocketRequestHandler = sendResponseToSocketRequestHandler;

			if ( AppConfiguration.ServerProtocol >= 22 )
			{
				// From protocol 22 the line can name another employee as owner; below that
				// SetReportString picks the layout.
				su.SetReportStringForServerProtocolGreaterThan22(Type, 0, locationType, locationLat, locationLng, locationHeading, locationSpeed, locationTimeStamp, eventTimeStamp, userPassword,
						ownerEmployeeGuid);
			}
			else
			{
				su.SetReportString(Type, 0, locationType, locationLat, locationLng, locationHeading, locationSpeed, locationTimeStamp, eventTimeStamp, userPassword);
			}

			if ( org.me.mirstrack.Utils.isNetworkConnectionAvailable() == true )
			{
				if ( su.IsDataAvailable() )
				{
					su.start();

					if ( runInSamThread == false )
					{
						while ( su.Finished == false )
						{
							Thread.sleep(1000);
						}
					}
					isSuccess = su.ServerUpdateSuccessfull();
				}
				else
				{
					isSuccess = true;
				}
			}
			else
			{
				OTLog.information("Network connection not available 2", null);
			}
		}
		catch ( Exception ex )
		{
			OTLog.error(ex, null, "Network connection not available 3");
		}

		return isSuccess;
	}

	/**
	 * The same layout as the protocol 22 branch of SetReportString, except the employee field is
	 * originalOwnerEmployeeGuid, falling back to EmployeeGuid when that is null or empty.
	 */
	private boolean SetReportStringForServerProtocolGreaterThan22(eEntryType Type, int invNumber, LocationMngr.eLocationType LocationType, String lat, String lng, String Heading, String Speed,
			String TimeStamp, long eventTimeStamp, String userPassword, String originalOwnerEmployeeGuid)
	{
		boolean res = true;
		try
		{
			StringBuffer data = new StringBuffer(50);

			data.append("8,");

			data.append(org.me.mirstrack.NetworkConnection.Base64.encode(AppConfiguration.IMEI.getBytes()));
			data.append(',');

			data.append(Integer.toHexString(Type.getNumericType()));
			data.append(",");

			data.append(Integer.toHexString(invNumber));
			data.append(',');

			data.append(Integer.toHexString(LocationType.getNumericType()));
			data.append(',');

			data.append(lat);
			data.append(',');

			data.append(lng);
			data.append(',');

			data.append(Speed);
			data.append(',');

			data.append(Heading);
			data.append(',');

			data.append(TimeStamp);
			data.append(',');

			data.append(eventTimeStamp);
			data.append(',');

			// battery level
			data.append(Long.toString(AppConfiguration.BatteryLevel, 16));
			data.append(',');

			// employee guid
			data.append(originalOwnerEmployeeGuid == null || originalOwnerEmployeeGuid.length() <= 0 ? AppConfiguration.EmployeeGuid : originalOwnerEmployeeGuid);
			data.append(',');

			if ( userPassword.length() > 0 )
			{
				if ( Type.equals(eEntryType.AddTemporaryFile) || Type.equals(eEntryType.AddTemporaryFileChunk) )
				{
					data.append(userPassword);
				}
				else
				{
					data.append(org.me.mirstrack.NetworkConnection.Base64.encode(userPassword.getBytes()));
				}
			}

			data.append("\r\n");

			DataString = data.toString();
		}
		catch ( Exception ex )
		{
			DataString = "";
			res = false;
		}
		return res;
	}

	/**
	 * Joins all queued lines with "||" after each one, the last included: ["a\r\n", "b\r\n"] gives
	 * "a\r\n||b\r\n||". The result replaces the stored value under VecLog_TypeString and is
	 * committed synchronously.
	 */
	private static void saveToLog()
	{
		StringBuffer t = new StringBuffer();
		for ( String s : AppConfiguration.VecLog )
		{
			t.append(s).append("||");
		}

		SharedPreferences settings = AppConfiguration.ApplicationContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AppConfiguration.VecLog_TypeString, t.toString());
		editor.commit();
	}

	/**
	 * Posts DataString as form field "Data" to LastUseURL with 120-second connect and read
	 * timeouts. Returns null when the request fails, when the status is outside 200 to 299, or
	 * when a 200 body is unexpected; anything else is returned to run.
	 */
	private CkHttpResponse postChilkat()
	{
		CkHttp http = new CkHttp();

		http.put_ConnectTimeout(120000);
		http.put_ReadTimeout(120000);

		// Tell the HTTP object to accept gzip or compressed data
		// responses and automatically decompress.
		http.put_AllowGzip(true);

		CkHttpRequest req = new CkHttpRequest();

		req.AddParam("Data", DataString);

		CkHttpResponse resp = http.PostUrlEncoded(AppConfiguration.CurrentProvider.LastUseURL, req);

		// Transport-level failure such as a timeout or refused connection; the library's error
		// text is logged when SeqUrl is set.
		if ( http.get_LastMethodSuccess() == false )
		{
			String err = http.lastErrorText();

			if ( AppConfiguration.SeqUrl.length()>0 )
			{
				ArrayList<Pair<String, String>> props = new ArrayList<Pair<String, String>>();
				props.add(new Pair<>("LastErrorText", err == null ? "" : err));
				OTLog.error(null, null, String.format("postChilkat1: {LastErrorText}"), props);
			}
			
			return null;
		}

		if ( !(resp.get_StatusCode() >= 200 && resp.get_StatusCode() < 300) )
		{
			String statusText = resp.statusText();
			int statusCode = resp.get_StatusCode();
			
			if ( AppConfiguration.SeqUrl.length()>0 )
			{
				ArrayList<Pair<String, String>> props = new ArrayList<Pair<String, String>>();
				props.add(new Pair<>("StatusText", statusText));
				props.add(new Pair<>("Code", "" + statusCode));
				OTLog.error(null, null, String.format("postChilkat2: {StatusText} ({Code})"), props);
			}
			
			return null;
		}

		// A 200 response is accepted only if its body is empty, contains "<MsgType>", or equals
		// the fixed marker string; e.g. a 200 body "OK" is rejected, while 204 with any body
		// passes.
		if ( resp.get_StatusCode() == 200 && resp.bodyStr().contains("<MsgType>") == false && resp
				.bodyStr().equals("????????") == false && resp.bodyStr().length() != 0)
		{
			String statusText = resp.statusText();
			String bodyStr = resp.bodyStr();
			int statusCode = resp.get_StatusCode();
			if ( AppConfiguration.SeqUrl.length()>0 )
			{
				ArrayList<Pair<String, String>> props = new ArrayList<Pair<String, String>>();
				props.add(new Pair<>("StatusText", statusText));
				props.add(new Pair<>("BodyText", bodyStr));
				props.add(new Pair<>("Code", "" + statusCode));
				OTLog.error(null, null, String.format("postChilkat2: {StatusText} ({Code}) {BodyText}"), props);
			}
			return null;
		}

		return resp;
	}

	/**
	 * Wakes one thread waiting on ServerSyncService.Lock, holding the lock because notify requires
	 * it, then starts the service; from API 26 it must be started as a foreground service.
	 */
	public static void runSyncService()
	{
		try
		{
			synchronized ( ServerSyncService.Lock )
			{
				ServerSyncService.Lock.notify();
			}
		}
		catch ( IllegalMonitorStateException ex )
		{
			Log.e("OT_Tag", "runSyncService:Exception:" + ex.toString());
		}

		Intent myIntent = null;
		myIntent = new Intent(AppConfiguration.ApplicationContext, ServerSyncService.class);
		
		if (Build.VERSION.SDK_INT >= 26) {
			AppConfiguration.ApplicationContext.startForegroundService(myIntent);
		} else {
			AppConfiguration.ApplicationContext.startService(myIntent);
		}
	}

	/**
	 * Starts DownloadTransactionsService only if the NeedToDownloadTransactions flag is true; this
	 * flag is read from the default shared preferences, not from "MyPrefsFile".
	 */
	public static void runDownloadTransactionsService()
	{

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppConfiguration.ApplicationContext);
		boolean restart = settings.getBoolean(AppConfiguration.NeedToDownloadTransactions_TypeString, false);
		if ( restart )
		{
			Intent myIntent = new Intent(AppConfiguration.ApplicationContext, DownloadTransactionsService.class);
			AppConfiguration.ApplicationContext.startService(myIntent);
		}
	}
}
