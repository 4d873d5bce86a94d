/*
 * Interprets one HTTP response from the server and applies it to app state. run reads the body and
 * rejects it if it starts with the '????????' marker. Otherwise it pulls the hex MsgType and the
 * Data field out with Utils.GetXMLTagValue, turns Data from four-hex-digit groups into text, and
 * maps the code to an eResponseType. A switch then hands Data to ObjectsParser or writes single
 * fields into static AppConfiguration, ServerUpdater and ServerSyncService values, saving some of
 * them to the MyPrefsFile shared preferences. The boolean result tells the caller whether the
 * exchange counts as a success.
 */
package org.me.mirstrack.NetworkConnection;

import android.content.Context;
import android.content.SharedPreferences;

import com.chilkatsoft.CkHttpResponse;

import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.BackgroundServices.ServerSyncService;
import org.me.mirstrack.Objects.ObjectsParser;

public final class SocketRequestHandler {

	private InputStream m_IS;//not used
	private OutputStreamWriter m_OSW;//not used
	/**
	 * Set by the constructor and cleared in run's finally block, so one handler serves one run; a
	 * repeat call fails inside the try and returns the earlier isSuccess.
	 */
	private CkHttpResponse m_response;
	/**
	 * Result of run; it starts false and is left unchanged when run throws, so an exception on a
	 * first call reports failure.
	 */
	private boolean isSuccess = false;

    /**
     * Numeric values match the MsgType field of a response read as hexadecimal, e.g. 6C is 108,
     * which is TaskListResponse.
     */
    public enum eResponseType {
        LocationRequest (3),//0x3
        GetRouteToTaskResponse (4),//0x4
        RefreshTaskList(33),//0x21
        RequestConfigErrorNoEmployee (50), //0x32 - ServerUpdater.isThereEmployeeConnectedToDeveice
        InvalidLoginCredentials (51), //0x33 - ServerUpdater.isLoginNeeded
        ChangeUILanguage (100),//0x64
        ChangeSamplingFreq(101),//0x65
        ChangeUserType(102),//0x66
        ChangePermissions(103),//0x67
        ManagerQueryResponse(104),//0x68
        ProximityAlertActivation(105),//0x69
        RequestConfigResponse(106),//0x6a          parseConfigResponse
        MDListResponse(107),//0x6b
        TaskListResponse(108),//0x6c               parseTasksList
        VerifyInvitationNumberResponse(109),//0x6d  AppConfiguration.IMEI
        RequestGetURLResponse(110),//0x6e
        RequestEMPListResponse(111),//0x6f           parseEmpList
        RequestTaskReportGlobalResponse(150),//0x96
        RequestTaskReportByGroupResponse(151),//0x97
        RequestTaskReportByEmployeeResponse(152),//0x98
        RequestTaskCategoryListResponse(200),//0xc8
        RequestLayerListResponse(201), //0xc9
        RequestCustomerListResponse(202),//0xca     parseCustomerVisitsList
        RequestMdListWithAssociatedObjectsResponse(203),//0xcb //parseMDWithAssotiatedObjectsList
        RequestCatalogResponse(218),//0xda
        RequestTransactionDeltaResponse(219),//0xdb -  parseCatalogItems
        QueryTemporaryFileExistsResponse(220),//0xdc
        AddTemporaryFileResponse(221),//0xdd
        GenericOKResponse(204),//0xcc
        GenericErrorResponse(205),//0xcd
        NewSequentialNumberResponse(222),//0xde
        RequestAttendanceLogResponse(223),//0xdf 
        OptimizeTaskRouteResponse(224),//0xe0
        QueryRouteOptimizeStatusResponse(225),//0xe1
        TaskRouteOptimizationComplete(226),//0xe2
        DoFullSync(227),//0xe3 
        PrepareTaskExternalFileForDownloadResponse(228),//0xe4
        QueryBidResponse(229),//0xe5
        RequestOrderHistoryResponse(230),//0xe6
        TaskCustomerVisitsResponse(231),//0xe7
        TaskDetailedEntryReportResponse(232),//0xe8
        RefreshTransactionList (34);//0x22

        private int type;
        private eResponseType(int type){
            this.type = type;
        }
        public int getNumericType(){
            return type;
        }
        /**
         * Searches every constant in order and returns null for any code not listed.
         */
        public static eResponseType getValue(int val)
        {
            eResponseType[] responseTypes = eResponseType.values();
            for (int i = 0; i < responseTypes.length; i++)
            {
                if (responseTypes[i].getNumericType() == val)
                {
                    return responseTypes[i];
                }
            }
            return null;
        }
    };

    /**
     * Package-private, so only classes in this package create handlers.
     */
    SocketRequestHandler(CkHttpResponse response) {
        m_response = response;
    }

	public boolean run() {
		try {

			String fullResponseString;
            fullResponseString = m_response.bodyStr();

            // A body starting with eight question marks counts as a failure and is not parsed
            // further.
            if (!fullResponseString.startsWith("????????"))//special case for '????????' string that returns from server 
            {
                String msgType = Utils.GetXMLTagValue(fullResponseString, "MsgType");//<MsgType>6C</MsgType> (get field 108)
                String data = Utils.GetXMLTagValue(fullResponseString, "Data");

                // Data is decoded before the switch, so every case works on plain text; a
                // malformed Data field becomes an empty string rather than an error.
                data = DecodeData(data);
                
                // parseInt throws on a missing or non-hex MsgType, and an unknown code gives null,
                // which makes the switch throw; both cases end in the catch block.
                eResponseType responseType = eResponseType.getValue(Integer.parseInt(msgType, 16));

                switch (responseType) {
                    // Only this case, InvalidLoginCredentials and GenericErrorResponse return
                    // before isSuccess is set; every other case, including default, reaches the
                    // assignment after the switch.
                    case RequestConfigErrorNoEmployee:
                        ServerUpdater.isThereEmployeeConnectedToDeveice = false;
                        return false;//reported as a failed request
                    case InvalidLoginCredentials://set flag
                        ServerUpdater.isLoginNeeded = true;
                        return false;//reported as a failed request
                    case RequestMdListWithAssociatedObjectsResponse:
                        ObjectsParser.parseMDWithAssotiatedObjectsList(data);
                        AppConfiguration.LastMDListWithAssotiatedObjectsUpdated  = System.currentTimeMillis();
                        break;
                    case RequestEMPListResponse:
                        ObjectsParser.parseEmpList(data);
                        break;
                    case RequestCustomerListResponse:
                        ObjectsParser.parseCustomerVisitsList(data);
                        break;
                    case TaskListResponse:{
                        // The parser gets the HTML-decoded text, while the stored copy keeps the
                        // entities in the same form that DecodeData produced.
                        ObjectsParser.parseTasksList(HTMLDecode(data));
                        AppConfiguration.LastTaskListUpdate  = System.currentTimeMillis();
                        Context ctx = AppConfiguration.ApplicationContext;
                        ctx = AppConfiguration.ApplicationContext;
                        // commit writes synchronously, so the saved XML is in place before run
                        // returns.
                        SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        settings.edit().putString(AppConfiguration.TaskListResponse_TypeString, data).commit();//save full xml response in shared preferences
                        break;
                    }
                    case RequestTaskCategoryListResponse:
                        ObjectsParser.parseAddTaskTypesList(data);
                        break;
                    case RequestTransactionDeltaResponse:
                        data = HTMLDecode(data);
                        ObjectsParser.parseCatalogItems(data);
                        break;
                    case RequestAttendanceLogResponse:
                        data = HTMLDecode(data);
                        ObjectsParser.parseAttendanceReports(data);
                        break;
                    case VerifyInvitationNumberResponse:
                        // The DevIP value becomes the device identifier and is saved under
                        // IMEI_TypeString so it persists across restarts.
                        AppConfiguration.IMEI = Utils.GetXMLTagValue(data, "DevIP");
                        Context ctx = AppConfiguration.ApplicationContext;
                        ctx = AppConfiguration.ApplicationContext;
                        SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        settings.edit().putString(AppConfiguration.IMEI_TypeString, AppConfiguration.IMEI).commit();
                        break;
                    case QueryTemporaryFileExistsResponse:
                        // A missing FileExists tag gives an empty string and so false; FileSize
                        // falls back to 0 when the tag is absent or not a number.
                        ServerSyncService.IsFileExists = Utils.GetXMLTagValue(data, "FileExists").equals("1");
                        try {
                            ServerSyncService.FileSize = Integer.parseInt(Utils.GetXMLTagValue(data, "FileSize"));
                        } catch (Exception e) {
                            ServerSyncService.FileSize = 0;
                        }
                        break;
                    case AddTemporaryFileResponse:
                        ServerSyncService.IsAddTemporaryFileSuccess = Utils.GetXMLTagValue(data, "Success").equals("1");
                        break;
                    case RequestConfigResponse:
                        ObjectsParser.parseConfigResponse(data);
                        // ctx and settings are the variables declared without braces in the
                        // VerifyInvitationNumberResponse case; all cases share the switch scope,
                        // so they are assigned here before use.
                        ctx = AppConfiguration.ApplicationContext;
                        ctx = AppConfiguration.ApplicationContext;
                        settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(AppConfiguration.ConfigResponse_TypeString, data);//save full xml response in shared preferences
                        // Any value other than -1 resets the task filter to 0 and saves it in the
                        // same commit as the config XML.
                        if(AppConfiguration.NumberOfTasksToDisplay != -1){//we got number of tasks to display from server - display everything
                            AppConfiguration.TaskListFilter =  0;
                            editor.putInt(AppConfiguration.TasksFilter_TypeString, AppConfiguration.TaskListFilter);
                        }
                        editor.commit();
                        break;
                    case NewSequentialNumberResponse:
                        AppConfiguration.SequentialNumber = Utils.GetXMLTagValue(data, "Number");
                        break;
                    case OptimizeTaskRouteResponse:
                        AppConfiguration.TaskRouteJobGuid = Utils.GetXMLTagValue(data, "JobGuid");
                        break;
                    case QueryRouteOptimizeStatusResponse:
                        // A bad Status value is not caught here and ends in the outer catch, while
                        // a bad or missing Progress only falls back to 0.
                        AppConfiguration.TaskRouteOptimizationStatus = Integer.parseInt(Utils.GetXMLTagValue(data, "Status"));
                        String sProgress;
                        try {
                            sProgress = Utils.GetXMLTagValue(data, "Progress");
                            AppConfiguration.TaskRouteOptimizationProgress = Integer.parseInt(sProgress);
                        } catch (NumberFormatException e) {
                            AppConfiguration.TaskRouteOptimizationProgress = 0;
                        }
                        break;
                    case PrepareTaskExternalFileForDownloadResponse:
                    // Both responses carry a DownloadGuid and share one handler.
                    case TaskDetailedEntryReportResponse:
                        AppConfiguration.DownloadGuid = Utils.GetXMLTagValue(data, "DownloadGuid");
                        break;
                    case TaskCustomerVisitsResponse:
                        ObjectsParser.parseCustomerVisitsList(data);
                        break;
                    case QueryBidResponse:
                        ObjectsParser.parseBid(data);
                        break;
                    case RequestOrderHistoryResponse:
                        ObjectsParser.parseOrdersHistory(data);
                        break;
                    case GenericOKResponse:
                        isSuccess = true;
                        break;
                    case GenericErrorResponse:
                        isSuccess = false;
                        return false;//reported as a failed request
                    default:
                        break;
                }
                isSuccess = true;
            }
            else//server returned "????????" 
            {
                isSuccess = false;
            }


		} catch (Exception ex) {
			//isSuccess keeps its current value
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close; close errors are ignored.
			try { if (m_IS  != null) m_IS.close();  } catch (Exception ex) {}
			try { if (m_OSW != null) m_OSW.close(); } catch (Exception ex) {}
			m_IS  = null;
            m_OSW = null;
            m_response = null;
		}

		return isSuccess;
	}
	//The Data field holds every character as a 4-digit hex code
    private String DecodeData(String encData)
    {
        // Splits the input into four-character hex groups, each becoming one char through
        // Utils.convertStrToUnicode, e.g. 00480069 gives Hi. Characters after the last full group
        // are dropped, an input shorter than four characters gives an empty string, and a null
        // input ends in the catch and also gives an empty string.
        String decData = "";
        try{
            int length = (int) (encData.length() / 4);
            String e;
            if (length > 0)
            {
                StringBuffer bufData = new StringBuffer( length + 5 );
                for (int i = 0; i < length; i++) {
                    e = encData.substring(i * 4, i * 4 + 4);
                    bufData.append(Utils.convertStrToUnicode(e));
                }
                decData = bufData.toString();
            }
        }
        catch (Exception ex) {
            decData = "";
        }
        return decData;
    }

    private String HTMLDecode(String data)
    {
        // Turns the five predefined XML entities back into their characters, e.g. &lt;Task&gt;
        // becomes <Task>.
        return data
                .replace("&quot;", "\"")
                .replace("&amp;","&")
                .replace("&lt;","<")
                .replace("&gt;", ">")
                .replace("&apos;","'");
    }

}
