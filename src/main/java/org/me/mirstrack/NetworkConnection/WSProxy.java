/*
 * Static helpers that carry the app's outgoing HTTP calls and file downloads. The provider and
 * provider-URL lookups query a first server-list host and move to a second host on a non-200
 * status or an exception, joining the body lines into one string. Registration, validation and
 * generic form posts read XML tags from the reply through Utils; webServiceCall and
 * getAndSetServerProtocol send through postChilkat, which returns the body only for 2xx replies.
 * downloadFile stores its arguments in static fields, and a new DownloadingFileTask copies them,
 * transfers the file off the main thread, and posts progress and result notifications under one
 * ID.
 */
package org.me.mirstrack.NetworkConnection;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.util.Log;

import com.chilkatsoft.CkHttp;
import com.chilkatsoft.CkHttpRequest;
import com.chilkatsoft.CkHttpResponse;
import com.chilkatsoft.CkUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.GridActivity;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.Objects.WebServiceResponse;
import org.me.mirstrack.R;

/**
 * Holds no instance state: every member is static, so the download fields and the notification
 * channel are shared by all callers in the process.
 */
public class WSProxy {
    
    /**
     * Returns the raw reply of the provider lookup for a device ID, a provider code and the int
     * sent as Lang. Returns an empty string when neither host gives a body. No XML is parsed here;
     * the body lines are joined without line breaks.
     */
    public static String getProvider(String providerName, String _UDID, int appVersion) {
        // Only the first four characters of the code are sent: "ABCDEFG" becomes "ABCD", while
        // "AB" is sent unchanged.
        if (providerName.length() > 4) { providerName = providerName.substring(0, 4); }
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        // Cleared by any exception in the first attempt; it then decides whether the whole query
        // is sent again to the second host below.
        boolean NoException = true;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet();
            // Applies 120-second connect and read timeouts, so a host that does not answer ends
            // this attempt instead of holding the caller.
            setConnectionTimeout(httpget);
            try {
                // The device ID and code are URL-encoded so characters such as & or spaces cannot
                // break the query string; Lang goes in as a decimal number.
                URI u = new URI(String.format("https://serverlist1.example/lbs_externals/serverlistws/requestserverlist.asmx/GetProviderByUDID_Or_CodeAndLang?UDID=%s&Code=%s&Lang=%d", URLEncoder.encode(_UDID), URLEncoder.encode(providerName), appVersion));
                httpget.setURI(u);
                HttpResponse response = httpclient.execute(httpget);
                // Only a 200 status counts as success on the first host. Any other status sends
                // the same query to the second host, whose reply is read whatever its status.
                if (response.getStatusLine().getStatusCode() == 200) {
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } else {
                    u = new URI(String.format("https://serverlist2.example/ServerListWS/RequestServerList.asmx/GetProviderByUDID_Or_CodeAndLang?UDID=%s&Code=%s&Lang=%d", URLEncoder.encode(_UDID), URLEncoder.encode(providerName), appVersion));
                    httpget.setURI(u);
                    response = httpclient.execute(httpget);
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            } catch (Exception e) {
                NoException = false;
            } finally {
                // Runs whether or not the read succeeded, so the response stream is released
                // before any retry.
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NoException = false;
        }
        // sb is not cleared here, so any text read before the exception is kept and the second
        // host's reply is appended after it.
        if (!NoException) { // Try Secondary on failure
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet();
                setConnectionTimeout(httpget);
                try {
                    URI u = new URI(String.format("https://serverlist2.example/ServerListWS/RequestServerList.asmx/GetProviderByUDID_Or_CodeAndLang?UDID=%s&Code=%s&Lang=%d", URLEncoder.encode(_UDID), URLEncoder.encode(providerName), appVersion));
                    httpget.setURI(u);
                    HttpResponse response = httpclient.execute(httpget);
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (Exception e) {
                    NoException = false;
                } finally {
                    try {
                        if (reader != null)
                            reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                NoException = false;
            }
        }
        // Empty when neither host produced a readable body.
        return sb.toString();
    }
    /**
     * Uses the same two-host failover as getProvider, but asks for the URL list of a provider and
     * sends the full provider name. These requests set no timeout parameters of their own.
     */
    public static String getProviderURLs(String providerName) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        boolean NoException = true;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet();
            try {
                URI u = new URI(String.format("https://serverlist1.example/lbs_externals/serverlistws/requestserverlist.asmx/GetURLsByProviderName?ProviderName=%s", URLEncoder.encode(providerName)));
                httpget.setURI(u);
                HttpResponse response = httpclient.execute(httpget);
                // A non-200 status switches to the second host within the same attempt, and that
                // reply is taken as it is.
                if (response.getStatusLine().getStatusCode() == 200) {
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } else {
                    u = new URI(String.format("https://serverlist2.example/serverlistws/requestserverlist.asmx/GetURLsByProviderName?ProviderName=%s", URLEncoder.encode(providerName)));
                    httpget.setURI(u);
                    response = httpclient.execute(httpget);
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            } catch (Exception e) {
                NoException = false;
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            NoException = false;
        }
        if (!NoException) { // Try Secondary on failure
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet();
                try {
                    URI u = new URI(String.format("https://serverlist2.example/serverlistws/requestserverlist.asmx/GetURLsByProviderName?ProviderName=%s", URLEncoder.encode(providerName)));
                    httpget.setURI(u);
                    HttpResponse response = httpclient.execute(httpget);
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (Exception e) {
                    NoException = false;
                } finally {
                    try {
                        if (reader != null)
                            reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                NoException = false;
            }
        }
        return sb.toString();
    }
    /**
     * Registers the device with the provider's service through a GET to LastURL followed by
     * /Registration, and returns the text of the ReturnValue tag. Errors are logged and leave the
     * body empty, which is still handed to the tag parser.
     */
    public static String register(String UDID_IMEI, String FullName, String MobileNumber, String eMail, String ProviderName, String LastURL, int Lang) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet();
                // The text fields are URL-encoded. The device ID is sent Base64-encoded from its
                // default-charset bytes instead of URL-encoded, and Language goes in as a decimal
                // number.
                URI u = new URI(String.format("%s/Registration?FullName=%s&MobileNumber=%s&EMail=%s&UDID_IMEI=%s&Language=%d&ServerList_ProviderName=%s", LastURL, URLEncoder.encode(FullName), URLEncoder.encode(MobileNumber), URLEncoder.encode(eMail), Base64.encode(UDID_IMEI.getBytes()), Lang, URLEncoder.encode(ProviderName)));
                httpget.setURI(u);
                HttpResponse response = httpclient.execute(httpget);
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                Log.e("FieldService", String.valueOf(e.getMessage()));
            } finally {
                // Closing the reader can throw IOException, which the outer catch handles.
                if (reader != null)
                    reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String ret = Utils.GetXMLTagValue(sb.toString(), "ReturnValue");
        return ret;
    }
    /**
     * Asks the current provider which protocol number it uses and stores it in
     * AppConfiguration.ServerProtocol. Falls back to Default_ServerProtocol on a failed post, a
     * non-numeric value or any other exception. Only a parsed value is persisted, so the stored
     * preference keeps the last number the server actually returned.
     */
    public static void getAndSetServerProtocol() {
      try {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // The only form field is Data=GetProtocols.
        nameValuePairs.add(new BasicNameValuePair("Data", "GetProtocols"));
        String rt = postChilkat(AppConfiguration.CurrentProvider.LastUseURL, nameValuePairs);
        // postChilkat returns null on a failed request or a non-2xx status.
        if (rt == null) {
          AppConfiguration.ServerProtocol = AppConfiguration.Default_ServerProtocol;
        } else {
          try {
            // The number is read from the tag named in this call: a value of 3 sets ServerProtocol
            // to 3, while a blank or text value throws NumberFormatException and takes the
            // default.
            AppConfiguration.ServerProtocol = Integer.parseInt(Utils.GetXMLTagValue(rt, "OfficeTrack"));
            SharedPreferences settings = AppConfiguration.ApplicationContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putInt(AppConfiguration.ServerProtocol_TypeString, AppConfiguration.ServerProtocol);
            // commit writes synchronously, so the preference is stored before this method returns.
            prefEditor.commit();
          } catch (NumberFormatException e) {
            AppConfiguration.ServerProtocol = AppConfiguration.Default_ServerProtocol;
          }
        }
      } catch (Exception e) {
        AppConfiguration.ServerProtocol = AppConfiguration.Default_ServerProtocol;
      }
    }
    /**
     * Sends one form post to LastURL and turns the XML reply into a WebServiceResponse. Returns
     * null when the post fails, the status is not 2xx, or parsing throws. The Message block fills
     * the dialog fields, and the ReturnValue block fills either Items or the
     * Value/ShortText/LongText/Action group, never both.
     */
    public static WebServiceResponse webServiceCall(Context context, String PostParamName, String PostData, String LastURL) {
      WebServiceResponse wsr = null;
      // Defaults for a reply without Message or ReturnValue are empty texts, a null value, action,
      // items, icon and button text, and a false message flag.
      String messageText = "";
      String messageIcon = null;
      String messageButtonText = null;
      boolean messageBool = false;
      String rtShortText = "";
      String rtLongText = "";
      String rtValue = null;
      String rtAction = null;
      String rtItems = null;
      String rt;

        ArrayList<Pair<String, String>> logData = new ArrayList<>();
        logData.add(new Pair<String, String>("URL", LastURL));
        logData.add(new Pair<String, String>("PostParameter", PostParamName));

        // The URL and parameter name go into an information-level entry, and the payload goes into
        // a separate debug-level entry so it stays out of the first one.
        OTLog.information("Send WebServiceCall: URL: {URL}, PostParameter: {PostParameter}", logData, null);
        // The list is reused for the next log call, so it is cleared before the Data pair is
        // added.
        logData.clear();

        logData.add(new Pair<String, String>("Data", PostData));

        OTLog.debug("WebServiceCall: Data: {Data}", logData, null);

      try {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (PostParamName != null) {
          // PostParamName is split on & into segments. Each name=value segment becomes its own
          // form field, and the last segment names the field that carries PostData: "Mode=1&Data"
          // sends Mode=1 and Data=PostData.
          String[] vals = PostParamName.split("&");
          for (String v : vals) {
            String[] kv = v.split("=");
            // Segments with no = or with more than one = add nothing here, so "a=b=c" is dropped.
            if (kv.length == 2) {
              nameValuePairs.add(new BasicNameValuePair(kv[0], kv[1]));
            }
          }
          nameValuePairs.add(new BasicNameValuePair(vals[vals.length-1], PostData));
        } else {
            // Without a parameter name, the payload goes in a field named Data.
            nameValuePairs.add(new BasicNameValuePair("Data", PostData));
        }
        rt = postChilkat(LastURL, nameValuePairs);
        // A null result from postChilkat is passed on as it is, with no response logging.
        if (rt == null) { return null; }


        // Null here means no Message block, which leaves messageBool false and the message fields
        // at their defaults.
        String MainMessage = Utils.GetXMLTagValueOrNull(rt, "Message");
        if (MainMessage != null) {
          messageBool = true;
          messageText = Utils.GetXMLTagValue(MainMessage, "Text");
          messageIcon = Utils.GetXMLTagValueOrNull(MainMessage, "Icon");
          // The icon defaults to Info and the button caption to the localized OK string, read
          // through the passed context.
          if (messageIcon == null) { messageIcon = "Info"; }
          messageButtonText = Utils.GetXMLTagValueOrNull(MainMessage, "ButtonText");
          if (messageButtonText == null) { messageButtonText = context.getString(R.string.OK); }
        }
            String MainReturnValue = Utils.GetXMLTagValueOrNull(rt, "ReturnValue");
        if (MainReturnValue != null) {
            // When an Items block is present, Value, ShortText, LongText and Action are not read
            // and keep their defaults.
            rtItems = Utils.GetXMLTagValueOrNull(MainReturnValue, "Items");
            if (rtItems == null) {
                rtValue = Utils.GetXMLTagValueOrNull(MainReturnValue, "Value");
                rtShortText = Utils.GetXMLTagValue(MainReturnValue, "ShortText");
                rtLongText = Utils.GetXMLTagValue(MainReturnValue, "LongText");
                rtAction = Utils.GetXMLTagValueOrNull(MainReturnValue, "Action");
            }
        }
        wsr = new WebServiceResponse(messageBool, messageText, messageIcon, messageButtonText, rtShortText, rtLongText, rtValue, rtAction, rtItems);
        logData.clear();
        logData.add(new Pair<String, String>("URL", LastURL));
        logData.add(new Pair<String, String>("PostParameter", PostParamName));
        // Null fields are logged as empty strings.
        logData.add(new Pair<String, String>("MessageIcon", (messageIcon == null ? "" : messageIcon)));
        logData.add(new Pair<String, String>("MessageButtonText", (messageButtonText == null ? "" : messageButtonText)));
        logData.add(new Pair<String, String>("ShortText", rtShortText));
        logData.add(new Pair<String, String>("LongText", rtLongText));
        logData.add(new Pair<String, String>("Value", (rtValue == null ? "" : rtValue)));
        logData.add(new Pair<String, String>("Action", (rtAction == null ? "" : rtAction)));
        logData.add(new Pair<String, String>("Items", (rtItems == null ? "" : rtItems)));
        OTLog.information("Send WebServiceCall Response: url: {URL}, postParameter: {PostParameter}, messageIcon: {MessageIcon}, messageButtonText: {MessageButtonText}, shortText: {ShortText}, longText: {LongText}, value: {Value}, action: {Action}, items: {Items}", logData, null);
      } catch (Exception ex) {
          // Any exception while building or parsing discards the partly filled response; the
          // method logs it and returns null.
          wsr = null;
          OTLog.error(ex, null, "!!! Web Service Call Failed !!!");
      }
      return wsr;
    }

    /**
     * Posts the pairs as a UTF-8 form-encoded body with CkHttp and returns the response body for
     * status 200 to 299, or null otherwise. The URL is split into host, port, SSL flag and path,
     * so a query string in the URL stays on the request line while the pairs travel in the body.
     */
    private static String postChilkat(String url, List<NameValuePair> nameValuePairs) {
        String rt = null;
        CkHttp ck = new CkHttp();
        // The connect and read timeouts are each 120 000 ms, the same two minutes that
        // setConnectionTimeout uses.
        ck.put_ConnectTimeout(120 * 1000);
        ck.put_ReadTimeout(120 * 1000);
        // Accepts a gzip-compressed reply from the server.
        ck.put_AllowGzip(true);
        CkHttpRequest ckReq = new CkHttpRequest();
        ckReq.put_ContentType("application/x-www-form-urlencoded");
        if (nameValuePairs != null) {
          for (NameValuePair nvp : nameValuePairs) {
            ckReq.AddParam(nvp.getName(), nvp.getValue());
          }
        }
        CkUrl u = new CkUrl();
        u.ParseUrl(url);
        ckReq.put_HttpVerb("POST");
        ckReq.put_Path(u.pathWithQueryParams());
        ckReq.put_Charset("utf-8");
        CkHttpResponse ckResp = ck.SynchronousRequest(u.host(),u.get_Port(),u.get_Ssl(),ckReq);
        // A failed request leaves rt null; its error text is logged only when a SeqUrl is
        // configured.
        if (ck.get_LastMethodSuccess() != true) {
          String e = ck.lastErrorText();
            if (AppConfiguration.SeqUrl.length() > 0) {OTLog.error(null, null, String.format("postChilkat1: %s", e));}
        } else {
          // A 3xx, 4xx or 5xx status also gives null. For example, a 404 is logged with its status
          // text and code when SeqUrl is set.
          if ((ckResp.get_StatusCode() >= 200) && (ckResp.get_StatusCode() < 300)) {
            rt = ckResp.bodyStr();
          } else {
            String e = ckResp.statusText();
            int statusCode = ckResp.get_StatusCode();
              if (AppConfiguration.SeqUrl.length() > 0) {OTLog.error(null, null, String.format("postChilkat2: %s (%d)", e, statusCode));}
           }
        }
        return rt;
    }

	/**
	 * Sends an int and a URL-encoded string to a fixed validation service by GET and returns the
	 * RetVal tag of the reply. Failures are logged, and the empty body is still handed to the tag
	 * parser.
	 */
	public static String WSValidation(int data1, String data2) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet();
                URI u = new URI(String.format("https://validation.example/BrazilWS/Service.asmx/ValidatePrice?data1=%d&data2=%s", data1, URLEncoder.encode(data2)));
                httpget.setURI(u);
                HttpResponse response = httpclient.execute(httpget);
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                Log.e("FieldService", e.getMessage());
            } finally {
                if (reader != null)
                    reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String ret = Utils.GetXMLTagValue(sb.toString(), "RetVal");
        return ret;
    }

    /**
     * Sets 120-second connect and socket-read timeouts on an HttpPost or HttpGet and leaves any
     * other object unchanged. The new params replace whatever the request carried before.
     */
    private static void setConnectionTimeout(Object obj) {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 120 * 1000);
        HttpConnectionParams.setSoTimeout(params, 120 * 1000);
        if (obj instanceof HttpPost) {
            ((HttpPost)obj).setParams(params);
        } else if (obj instanceof HttpGet) {
            ((HttpGet)obj).setParams(params);
        }
    }

   ////////// Downloads /////////////////////////
   private static String m_FileURL;
   /**
    * These hold the arguments of the latest downloadFile call, and DownloadingFileTask reads them
    * when it is constructed.
    */
   private static String m_FileName;
   private static String m_DownloadGuid;

   /**
    * Starts a download of FileName, either from FileURL or, when FileURL is empty, through the
    * provider's proxy by DownloadGuid. The static fields must be set before the task is created,
    * because the task copies them at construction. The notification manager is fetched here
    * because onPreExecute uses it straight away.
    */
   public static void downloadFile(String DownloadGuid, String FileName, String FileURL) {
       m_DownloadGuid = DownloadGuid;
       m_FileName = FileName;
       m_FileURL = FileURL;
       m_NotifyManager = (NotificationManager) AppConfiguration.ApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
       // onPreExecute runs during this call, before the background transfer starts.
       new DownloadingFileTask().execute();
   }
   /**
    * Set by downloadFile, and both notification helpers assume it is non-null.
    */
   private static NotificationManager m_NotifyManager;
   /**
    * Shows desc in the single download notification, first cancelling whatever holds
    * NotificationID so that progress and failure messages replace each other. Tapping it brings
    * the launcher GridActivity forward, and SINGLE_TOP reuses an instance already on top. On
    * Android O and later the channel is created once and reused; older versions set the default
    * sound on the notification itself.
    */
   private static void setNotification(String desc) {
       // Remove the notification
       m_NotifyManager.cancel(NotificationID);
       // Create an intent which triggers an activity (your app)
       Intent notificationIntent = new Intent(AppConfiguration.ApplicationContext, GridActivity.class);
       notificationIntent.setAction(Intent.ACTION_MAIN);
       notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
       notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
       PendingIntent notificationPendingIntent = PendingIntent.getActivity(AppConfiguration.ApplicationContext, 0, notificationIntent, 0);
       NotificationCompat.Builder builder;

       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           if (m_Channel == null) {
               m_Channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
               m_NotifyManager.createNotificationChannel(m_Channel);
           }
           builder = new NotificationCompat.Builder(AppConfiguration.ApplicationContext, CHANNEL_ID);
           builder.setAutoCancel(true)
                   .setOngoing(true)
                   .setVibrate(null)
                   .setSmallIcon(R.drawable.down_24)
                   .setContentTitle("Field Service")
                   .setContentText(desc)
                   .setContentIntent(notificationPendingIntent);
       } else {
           builder = new NotificationCompat.Builder(AppConfiguration.ApplicationContext, CHANNEL_ID);
           builder.setAutoCancel(true)
                   .setOngoing(true)
                   .setVibrate(null)
                   .setSmallIcon(R.drawable.down_24)
                   .setContentTitle("Field Service")
                   .setContentText(desc)
                   .setDefaults(NotificationCompat.DEFAULT_SOUND)
                   .setContentIntent(notificationPendingIntent);
       }
       // NotificationID is shared with doneNotification, so the finished message replaces the
       // Downloading one.
       m_NotifyManager.notify(NotificationID, builder.build());
   }
   /**
    * Replaces the download notification with one whose tap opens the OTFiles folder on external
    * storage through an ACTION_VIEW intent typed resource/folder.
    */
   private static void doneNotification(String desc) {
       // Remove the notification
       m_NotifyManager.cancel(NotificationID);
       Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
       String a = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTFiles";
       notificationIntent.setDataAndType(Uri.parse(a), "resource/folder");
       // NEW_TASK is needed because the activity is started from the application context, not from
       // an activity.
       notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

       PendingIntent notificationPendingIntent = PendingIntent.getActivity(AppConfiguration.ApplicationContext, 0, notificationIntent, 0);
       NotificationCompat.Builder builder;

       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           if (m_Channel == null) {
               m_Channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
               m_NotifyManager.createNotificationChannel(m_Channel);
           }
           builder = new NotificationCompat.Builder(AppConfiguration.ApplicationContext, CHANNEL_ID);
           builder.setAutoCancel(true)
                   .setOngoing(true)
                   .setVibrate(null)
                   .setSmallIcon(R.drawable.down_24)
                   .setContentTitle("Field Service")
                   .setContentText(desc)
                   .setContentIntent(notificationPendingIntent);
       } else {
           builder = new NotificationCompat.Builder(AppConfiguration.ApplicationContext, CHANNEL_ID);
           builder.setAutoCancel(true)
                   .setOngoing(true)
                   .setVibrate(null)
                   .setSmallIcon(R.drawable.down_24)
                   .setContentTitle("Field Service")
                   .setContentText(desc)
                   .setDefaults(NotificationCompat.DEFAULT_SOUND)
                   .setContentIntent(notificationPendingIntent);
       }
       m_NotifyManager.notify(NotificationID, builder.build());
   }
   /**
    * Created on the first notification on Android O and later, then kept for the life of the
    * process.
    */
   private static NotificationChannel m_Channel;
   /**
    * Serves as both the channel ID and the visible channel name.
    */
   private static String CHANNEL_ID = "WSProxyChannel";
   /**
    * Downloads one file into the OTFiles folder. onPreExecute shows Downloading, doInBackground
    * streams the body to disk, and onPostExecute reports the result. outputFile acts as the result
    * flag: it is non-null only if the whole copy completed.
    */
   private static class DownloadingFileTask extends AsyncTask<Void, Void, Void> {
       /**
        * Snapshots of the WSProxy fields taken when the task object is built, so a later
        * downloadFile call cannot change the file that a running task writes.
        */
       private final String m_FileURL = WSProxy.m_FileURL;
       private final String m_FileName = WSProxy.m_FileName;
       private final String m_DownloadGuid = WSProxy.m_DownloadGuid;
       File apkStorage = null;
       File outputFile = null;
       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           WSProxy.setNotification(AppConfiguration.ApplicationContext.getString(R.string.Downloading));
       }
       @Override
       protected void onPostExecute(Void result) {
           // onPostExecute runs on the main thread after doInBackground has finished.
           if (outputFile != null) {
               WSProxy.doneNotification(AppConfiguration.ApplicationContext.getString(R.string.DownloadedToFolderOTFiles));
           } else {
               setNotification(AppConfiguration.ApplicationContext.getString(R.string.DownloadFailed));
           }
           super.onPostExecute(result);
       }
       @Override
       protected Void doInBackground(Void... arg0) {
           HttpURLConnection c = null;
           FileOutputStream fos = null;
           InputStream is = null;
           try {
               String u = m_FileURL;
               // A null or empty FileURL switches to the proxied form: with LastUseURL X and guid
               // G, the request goes to X?DownloadServerProxiedFileGuid=G.
               if ((m_FileURL == null) || (m_FileURL.length() <= 0)) {
                   u = String.format("%s?DownloadServerProxiedFileGuid=%s", AppConfiguration.CurrentProvider.LastUseURL, m_DownloadGuid);
               }
               URL url = new URL(u);
               c = (HttpURLConnection) url.openConnection();
               c.setRequestMethod("GET");
               // The connection is opened before the storage folder is touched, so an unreachable
               // URL fails before any file is created.
               c.connect();

               // The folder is set only when external storage is mounted.
               if (isSDCardPresent()) {
                   apkStorage = new File(
                           Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTFiles");
               }

               // mkdirs also creates any missing parent folders.
               if (!apkStorage.exists()) {
                   apkStorage.mkdirs();
               }

               outputFile = new File(apkStorage, m_FileName);
               // Rejects names that resolve outside the folder: "../x.pdf" points at the parent's
               // x.pdf and throws, which ends in the failure notification.
               if (!isInsideFolder(apkStorage, outputFile)) {
                   throw new IOException("Invalid file name: " + m_FileName);
               }
               // An existing file with the same name is opened for writing from its start, so it
               // is overwritten rather than appended to.
               if (!outputFile.exists()) {
                   outputFile.createNewFile();
               }
               fos = new FileOutputStream(outputFile);
               is = c.getInputStream();
               // Copies in 64 KiB chunks until read returns -1 at end of stream; each pass writes
               // only the bytes it read.
               byte[] buffer = new byte[65536];
               int len1 = 0;
               while ((len1 = is.read(buffer)) != -1) {
                   fos.write(buffer, 0, len1);
               }
               fos.flush();
               fos.close();
               is.close();
           } catch (Exception e) {
               e.printStackTrace();
               // Clearing outputFile marks the download as failed for onPostExecute, even if part
               // of the file was written.
               outputFile = null;
           } finally {
               // Closes each stream in case the copy stopped early, and catches close errors
               // separately so one failure cannot block the other close or the disconnect.
               try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
               try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
               if (c != null) c.disconnect();
           }
           return null;
       }
   }
   /**
    * Compares canonical paths, which resolve .. and symbolic links, and accepts the file only when
    * its path starts with the folder path plus a separator. With folder /a/OTFiles,
    * /a/OTFiles/r.txt passes, while /a/OTFiles2/r.txt, /a/r.txt and the folder itself fail.
    */
   private static boolean isInsideFolder(File folder, File file) throws IOException {
       String base = folder.getCanonicalPath();
       String target = file.getCanonicalPath();
       // The separator is added only when missing, as with a root path that already ends in one.
       String prefix = base.endsWith(File.separator) ? base : base + File.separator;
       return target.startsWith(prefix);
   }
   /**
    * Returns true only for the MEDIA_MOUNTED state; read-only or absent storage gives false.
    */
   private static boolean isSDCardPresent() {
       if (android.os.Environment.getExternalStorageState().equals(
               android.os.Environment.MEDIA_MOUNTED)) {
           return true;
       }
       return false;
   }
   /**
    * A single ID for every download notification, so at most one of them is shown at a time.
    */
   private static final int NotificationID = 502;   
}
