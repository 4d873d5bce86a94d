/*
 * Shows the chosen layer (mobile devices, tasks, the user's own position or points of interest)
 * either on an osmdroid map built in code or by handing off to GoogleMapsActivity. onResume posts
 * updateUI, which takes the selected item for the layer from AppConfiguration, picks the map
 * engine, asks for storage permission when needed, and then calls buildOSMDroidAndShow. That
 * method rebuilds the whole view from the current object lists each time, and keeps the zoom level
 * in m_LastZoom across rebuilds. For the device layer, a Timer calls refreshMD on a background
 * thread. refreshMD asks the server for fresh device data and posts a rebuild back through a
 * Handler. For the full task list, UpdateRoadTask computes an OSRM road through the task positions
 * in the background and draws it when it finishes.
 */
package org.me.mirstrack.Map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.me.mirstrack.AppCompatBaseActivity;
import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.Vehicle;
import org.me.mirstrack.R;
import org.me.mirstrack.TableActivity;
import org.me.mirstrack.Utils;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Implements the permission callback so the storage request made in updateUI can finish building
 * the osmdroid map once the user grants it.
 */
public class OCMapActivity extends AppCompatBaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    //--------------------------------------- Constants -------------------------------------------
    public static final int GREEN = 0x45b000;
    public static final int RED = 0xff0000;
    public static final int BLACK = 0x000000;
    //---------------------------------------------------------------------------------------------
    //--------------------------------------- types -----------------------------------------------
    public enum eLayerType {
        /**
         * Set in onCreate from the LayerType string extra. Without extras, or with an unmatched
         * string, the layer stays MD.
         */
        MD, Tasks, Self, POIs
    }
    //---------------------------------------------------------------------------------------------
    //--------------------------------------- fields ----------------------------------------------
    private boolean ShowKeysMenu;
    private Thread m_ProcessThread;
    /**
     * Shown in onResume and dismissed by updateUI or onRetainCustomNonConfigurationInstance.
     */
    private ProgressDialog m_ProgressDialog;
    /**
     * Created with the activity, so posted runnables run on the main thread and may touch views.
     */
    final Handler m_Handler = new Handler();
    final Handler m_HandlerRefreshOSM = new Handler();
    /**
     * Posted from onResume, so updateUI runs after the lifecycle callback returns.
     */
    final Runnable m_UpdateUI = new Runnable() {
        public void run() {
            updateUI();
        }
    };
    final Runnable m_UpdateUIAfterOSMRouteCalc = new Runnable() {
        public void run() {
            updateUIAfterOSMRouteCalc();
        }
    };
    /**
     * Posted from refreshMD, which may run on the Timer thread. Posting moves the map rebuild onto
     * the handler's thread.
     */
    final Runnable m_UpdateUIRefreshOSM = new Runnable() {
        public void run() {
            updateUIRefreshOSM();
        }
    };
    private eLayerType m_LayerType;
    /**
     * Item the map centres on. It is null when the task layer shows the whole filtered list.
     */
    LayerItem m_SelectedLayerItem;
    private Menu m_OptionsMenu;
    /**
     * Replaced on every setTimerMDRefresh call, because a cancelled Timer cannot schedule again.
     */
    Timer timerMDRefresh = new Timer();
    MapView m_OSMmapView;
    /**
     * Starts at 16. The map listener updates it, and every rebuild reapplies it.
     */
    double m_LastZoom = 16;
    /**
     * Positions of up to 50 located tasks, in list order. Used as route waypoints and as the
     * fallback centre.
     */
    ArrayList<GeoPoint> m_TasksPositions = new ArrayList<>();
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.lockOrientation(this);

        m_LayerType = OCMapActivity.eLayerType.MD;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String layerType = extras.getString("LayerType");
            // Matching is exact and case-sensitive. For example "tasks" keeps the MD layer.
            if (layerType.equals("Tasks"))
                m_LayerType = OCMapActivity.eLayerType.Tasks;
            else if (layerType.equals("Self"))
                m_LayerType = OCMapActivity.eLayerType.Self;
            else if (layerType.equals("POIs"))
                m_LayerType = OCMapActivity.eLayerType.POIs;
        }
        setTitle(getResources().getString(R.string.Map));
        // Cleared again in quit.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void updateUIAfterOSMRouteCalc() {
        m_ProgressDialog.dismiss();
        m_OSMmapView.invalidate();
    }

    /**
     * Dismisses the loading dialog first, so a permission prompt or an error dialog is not hidden
     * behind it.
     */
    private void updateUI() {
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();

        // SelectedTask is the default, so the Tasks layer needs no branch of its own.
        m_SelectedLayerItem = AppConfiguration.SelectedTask;
        if (m_LayerType == OCMapActivity.eLayerType.MD)
            m_SelectedLayerItem = AppConfiguration.SelectedMD;
        else if (m_LayerType == OCMapActivity.eLayerType.POIs)
            m_SelectedLayerItem = AppConfiguration.SelectedPOI;
        else if (m_LayerType == OCMapActivity.eLayerType.Self)
            m_SelectedLayerItem = AppConfiguration.SelfLocation;

        try {
            // osmdroid is used when configured, or when the longitude is out of range. For example
            // x = 200 forces osmdroid even with UseOSM false. With UseOSM false and no selected
            // item, getLocation throws and the catch shows the error dialog.
            if (AppConfiguration.UseOSM ||
                    m_SelectedLayerItem.getLocation().x <= -180.0f ||
                    m_SelectedLayerItem.getLocation().x >= 180.0f) {

                // Request code 4 must match the case in onRequestPermissionsResult, which builds
                // the map after the grant.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, 4);
                } else {
                    // Loads osmdroid settings from the default shared preferences before any
                    // MapView is created.
                    Configuration.getInstance().load(this, PreferenceManager
                            .getDefaultSharedPreferences(this));
                    buildOSMDroidAndShow(m_SelectedLayerItem);
                    // Only the device layer refreshes periodically.
                    if (m_LayerType == OCMapActivity.eLayerType.MD)
                        setTimerMDRefresh(AppConfiguration.MapRefreshInterval);
                }
            } else {
                buildGoogleMapsAndShow(m_SelectedLayerItem);
            }
        } catch (Exception | Error e) {
            showAlertDialog();
        }
    }

    /**
     * A denial or a cancelled request (empty grant array) builds nothing. The loading dialog was
     * already dismissed in updateUI.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 4: { // 4 = PERMISSION_REQUEST_STORAGE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buildOSMDroidAndShow(m_SelectedLayerItem);
                    if (m_LayerType == OCMapActivity.eLayerType.MD)
                        setTimerMDRefresh(AppConfiguration.MapRefreshInterval);
                }
                break;
            }
        }
    }

    /**
     * The old timer is cancelled first, so repeated updateUI calls (one per onResume) never run
     * two refresh timers. Delay 0 runs the first refresh at once. After that, refreshes repeat
     * every TimeRateInterval milliseconds.
     */
    private void setTimerMDRefresh(int TimeRateInterval) {
        timerMDRefresh.cancel();
        timerMDRefresh = new Timer();
        timerMDRefresh.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refreshMD();
            }
        }, 0, TimeRateInterval);
    }

    /**
     * Rebuilds the map after a refresh. For devices, it searches the current list for the entry
     * whose GUID matches SelectedMD, so the centre follows that device's newest location. If no
     * GUID matches, it falls back to SelectedTask. The Tasks layer always uses SelectedTask.
     */
    private void updateUIRefreshOSM() {
        LayerItem lastSelectedItem = AppConfiguration.SelectedTask;
        if (m_LayerType == OCMapActivity.eLayerType.MD) {
            for (int i = 0; i < ObjectsParser.getMDList().size(); i++) {
                MobileDevice item = (MobileDevice) ObjectsParser.getMDList().get(i);
                if (item.getGUID().equals(AppConfiguration.SelectedMD.getGUID()))
                    lastSelectedItem = (MobileDevice) ObjectsParser.getMDList().get(i);
            }
        } else if (m_LayerType == OCMapActivity.eLayerType.Self) {
            lastSelectedItem = AppConfiguration.SelfLocation;
        } else if (m_LayerType == OCMapActivity.eLayerType.POIs) {
            lastSelectedItem = AppConfiguration.SelectedPOI;
        }
        buildOSMDroidAndShow(lastSelectedItem);
    }

    /**
     * Runs on the timer thread and from the refresh button. Protocol 19 and above use the second
     * request variant. Both send ADListFilter inside an ActivityFilter element.
     */
    private void refreshMD() {
        if (AppConfiguration.ServerProtocol >= 19)
            ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects2,
                    "<ActivityFilter>" + AppConfiguration.ADListFilter + "</ActivityFilter>", 0,
                    false,
                    true, true);
        else
            ServerUpdater.SendReport(ServerUpdater.eEntryType.RequestMdListWithAssociatedObjects,
                    "<ActivityFilter>" + AppConfiguration.ADListFilter + "</ActivityFilter>", 0,
                    false,
                    true, true);
        // The rebuild is posted as soon as SendReport returns. It reads whatever the parsed lists
        // hold at that moment.
        m_HandlerRefreshOSM.post(m_UpdateUIRefreshOSM);
    }

    /**
     * Passes the layer under the same LayerType strings that onCreate parses. Request code 100
     * makes onActivityResult close this activity when the Google map returns.
     */
    private void buildGoogleMapsAndShow(LayerItem lastSelected) {
        Intent intent = new Intent(this, GoogleMapsActivity.class);
        String strType = "";
        switch (m_LayerType) {
            case MD:
                strType = "MD";
                break;
            case Tasks:
                strType = "Tasks";
                break;
            case POIs:
                strType = "POIs";
                break;
            case Self:
                strType = "Self";
                break;
        }
        intent.putExtra("LayerType", strType);
        startActivityForResult(intent, 100);
    }

    /**
     * Creates a new MapView and layout on each call and replaces the content view. Markers
     * therefore always reflect the lists at call time. Only the zoom level survives, through
     * m_LastZoom.
     */
    private void buildOSMDroidAndShow(LayerItem lastSelectedItem) {
        m_OSMmapView = new MapView(this);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(m_OSMmapView, new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        m_OSMmapView.setBuiltInZoomControls(true);
        m_OSMmapView.setMultiTouchControls(true);
        MyItemizedOverlay mapOverlay;
        ArrayList<OverlayItem> overlayItemArray = new ArrayList<>();
        mapOverlay = new MyItemizedOverlay(this, overlayItemArray);

        switch (m_LayerType) {
            case Self: {
                // GeoPoint takes latitude then longitude, so the item's y and x are passed in that
                // order here and below.
                OverlayItem Self = new OverlayItem("", "",
                        new GeoPoint(lastSelectedItem.getLocation().y,
                                lastSelectedItem.getLocation().x));
                Self.setMarker(getResources().getDrawable(R.drawable.user_64));
                mapOverlay.addItem(Self);
                break;
            }

            case POIs:
                for (POI POI : ObjectsParser.getPOIList()) {

                    if (POI.hasLocation()) {
                        // Snippet is the distance rounded to two decimals followed by the KM
                        // string. For example 3.14159 becomes "3.14" plus that string.
                        OverlayItem overl = new OverlayItem(POI.getName(),
                                String.format("%.2f %s", POI.getDistance(),
                                        getResources().getString(R.string.KM)),
                                new GeoPoint(POI.getLocation().y,
                                        POI.getLocation().x));
                        overl.setMarker(new BitmapDrawable(getResources(), POI.getIcon()));
                        mapOverlay.addItem(overl);
                    }
                }
                break;

            case Tasks:
                // Numbers the placed markers 1, 2, 3 and so on. Tasks without a location do not
                // advance it.
                int z = 1;
                // With no selected task, the whole filtered list is drawn and routed. At most 50
                // located tasks are placed. For example, 60 located tasks give 50 markers and a
                // 50-point route.
                if (lastSelectedItem == null) {
                    m_TasksPositions.clear();
                    for (Task task : AppConfiguration.FilteredTasks) {
                        if (task.hasLocation() && m_TasksPositions.size() < 50) {
                            GeoPoint GP = new GeoPoint(task.getLocation().y, task.getLocation().x);
                            OverlayItem overl = new OverlayItem(task.getName(),
                                    task.getAddress(),
                                    GP);
                            overl.setMarker(new BitmapDrawable
                                    (this.getResources(), BitmapFactory.decodeResource(getResources(),
                                            task.getMarkerResource(z))));
                            mapOverlay.addItem(overl);
                            m_OSMmapView.getOverlays().add(mapOverlay);
                            m_TasksPositions.add(GP);
                            z++;
                        }
                    }

                    // OSM route calculations
                    new UpdateRoadTask(this).execute();
                } else {
                    // Protocol 16 and above show the filtered tasks. Older servers show the full
                    // parsed task list.
                    List<Task> tasks = null;
                    if (AppConfiguration.ServerProtocol >= 16)
                        tasks = AppConfiguration.FilteredTasks;
                    else
                        tasks = ObjectsParser.getTasksList();

                    for (Task task : tasks) {
                        if (task.hasLocation()) {
                            OverlayItem overl = new OverlayItem(task.getName(),
                                    task.getAddress(),
                                    new GeoPoint(task.getLocation().y, task.getLocation().x));
                            overl.setMarker(new BitmapDrawable
                                    (this.getResources(), task.getIcon()));
                            mapOverlay.addItem(overl);
                        }
                    }
                }
                // The user's own position is added to the task layer in both branches whenever a
                // location fix exists.
                if (LocationMngr.hasLocation()) {
                    OverlayItem Self = new OverlayItem("", "",
                            new GeoPoint(LocationMngr.getLatitudeDouble(), LocationMngr
                                    .getLongitudeDouble()));
                    Self.setMarker(getResources().getDrawable(R.drawable.user_64));
                    mapOverlay.addItem(Self);
                }
                break;

            case MD:
                for (int i = 0; i < ObjectsParser.getMDList().size(); i++) {
                    MobileDevice item = (MobileDevice) ObjectsParser.getMDList().get(i);
                    if (item.hasLocation()) {
                        OverlayItem overlayItem = new OverlayItem(item.getDisplayText(),
                                item.getLastAddress(),
                                new GeoPoint(item.getLocation().y, item.getLocation().x));
                        // Marker is the icon of the attached employee or vehicle, otherwise the device icon
                        Object attachedObj = item.getAttachedObject();
                        // The marker comes from the attached employee or vehicle, else from the
                        // device itself. Any attached object that is not an Employee is cast to
                        // Vehicle. On extra-large screens each icon is resized to 32 by 32 first.
                        if (attachedObj != null) {
                            if (attachedObj instanceof Employee)
                                overlayItem.setMarker(
                                        new BitmapDrawable(getResources(), Utils.isXLargeScreen() ?
                                                Utils.resizeSignature(
                                                        ((Employee)
                                                                item.getAttachedObject()).getIcon(),
                                                        32, 32, "0") :
                                                ((Employee) item.getAttachedObject()).getIcon()));
                            else
                                overlayItem.setMarker(new BitmapDrawable(getResources(),
                                        Utils.isXLargeScreen() ?
                                        Utils.resizeSignature(
                                                ((Vehicle) item.getAttachedObject()).getIcon(),
                                                32, 32, "0") :
                                        ((Vehicle) item.getAttachedObject()).getIcon()));
                        } else
                            overlayItem.setMarker(new BitmapDrawable(getResources(),
                                    Utils.isXLargeScreen() ?
                                            Utils.resizeSignature(item.getIcon(), 32, 32, "0") :
                                            item.getIcon()));
                        mapOverlay.addItem(overlayItem);
                    }
                }
                break;
        }

        // Reapplies the last zoom, so a periodic rebuild does not reset the user's zoom.
        m_OSMmapView.getController().setZoom(m_LastZoom);
        // Centres on the selected item. If there is none, it centres on the first routed task. If
        // both are missing, the map keeps its default centre.
        if (lastSelectedItem != null) {
            m_OSMmapView.getController().setCenter(new GeoPoint(lastSelectedItem.getLocation().y,
                    lastSelectedItem.getLocation().x));
        } else if (m_TasksPositions.size() > 0) {
            m_OSMmapView.getController().setCenter(new GeoPoint(m_TasksPositions.get(0).getLatitude(), m_TasksPositions.get(0).getLongitude()));
        }
        // Records each zoom change for the next rebuild. Returning false leaves default handling
        // intact.
        m_OSMmapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                m_LastZoom = event.getZoomLevel();
                return false;
            }
        });
        // Add the overlay and a refresh button for a selected item
        if (lastSelectedItem != null) {
            // The overlay is attached here only for a selected item. The unselected task list
            // attaches it inside its loop.
            m_OSMmapView.getOverlays().add(mapOverlay);

            // The refresh button calls refreshMD on demand, whatever the layer, and is pinned to
            // the top right with 10 pixel margins.
            ImageButton imageButton = new ImageButton(this);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View View) {
                    refreshMD();
                }
            });
            imageButton.setBackgroundResource(R.drawable.refresh_64);
            RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout_description.rightMargin = 10;
            layout_description.topMargin = 10;
            layout_description.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeLayout.addView(imageButton, layout_description);
        }
        setContentView(relativeLayout);
    }

    /**
     * Shown when the map cannot be built. Its OK button closes the screen.
     */
    private void showAlertDialog() {
        AlertDialog AD = new AlertDialog.Builder(OCMapActivity.this).create();
        AD.setTitle(OCMapActivity.this.getString(R.string.ErrorOccured));
        AD.setMessage(OCMapActivity.this.getString(
                R.string.CantDisplaySelectedItemOnMap));
        AD.setIcon(R.drawable.close_64);
        AD.setButton(OCMapActivity.this.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        quit();
                    }
                });
        AD.show();
    }

    /**
     * A first back press (repeat count 0) clears the keep-screen-on flag and finishes. The event
     * still goes to the superclass afterwards.
     */
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        switch (iKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0)
                    quit();
                break;
        }
        return super.onKeyDown(iKeyCode, event);
    }

    private void quit() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }

    /**
     * Finishes this screen and then opens the table view for the current layer.
     */
    public void showLayerItemInfo() {
        quit();
        showLayerItemInformationOnNewIntent();
    }

    //---------------------------------------------------------------------------------------------
    //------------------------------------- private functions -------------------------------------
    private void showLayerItemInformationOnNewIntent() {
        Intent intent = new Intent(this, TableActivity.class);

        // Only Tasks and MD set ObjectType. Self and POIs start TableActivity without it.
        switch (m_LayerType) {
            case Tasks:
                intent.putExtra("ObjectType", "Tasks");
                break;
            case MD:
                intent.putExtra("ObjectType", "MD");
                break;
        }
        startActivity(intent);
    }

    /**
     * Draws a road between the first two points only. The list needs at least two entries, or
     * get(1) throws.
     */
    private void addRouteOverlay(ArrayList<GeoPoint> geoPoints, MapView mapView) {

        //Create a new RoadManager
        RoadManager roadManager = new OSRMRoadManager(this);

        //Add the points within the RoadManager. These points will be used to calculate the road
        ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        waypoints.add(geoPoints.get(0));
        waypoints.add(geoPoints.get(1));

        //Calculate the route and return it
        Road road = roadManager.getRoad(waypoints);
        Polyline roadOverlay = OSRMRoadManager.buildRoadOverlay(road);
        roadOverlay.setColor(Color.parseColor("#05b1fb"));

        //Add the polyline to the mapView
        mapView.getOverlays().add(roadOverlay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu reference. Returning true lets the menu display without inflating any
        // items.
        m_OptionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }

    /**
     * On a configuration change, this stores the new screen size and centre in AppConfiguration.
     * For example 1080 by 1920 gives centre (540, 960). It waits for any process thread, dismisses
     * the dialog, and retains nothing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        DisplayMetrics display_metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(
                display_metrics);

        AppConfiguration.ScreenHeight = display_metrics.heightPixels;
        AppConfiguration.ScreenWidth = display_metrics.widthPixels;
        AppConfiguration.ScreenCenterPoint = new Point(AppConfiguration.ScreenWidth / 2,
                AppConfiguration.ScreenHeight / 2);

        if (m_ProcessThread != null)
            try {
                // join blocks until the thread ends. An interruption simply ends the wait.
                m_ProcessThread.join();
            } catch (Exception ex) {
                // Interruption is ignored
            }
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();
        return null;
    }

    protected void onResume() {
        super.onResume();
        // The post runs only after onResume returns, so the dialog shown below already exists when
        // updateUI dismisses it.
        m_Handler.post(m_UpdateUI);
        m_ProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.PleaseWait),
                getResources().getString(R.string.LoadingData), true);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 marks a return from GoogleMapsActivity. Finishing here means back from the
        // Google map leaves this screen as well.
        if (requestCode == 100)
            finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh timer, so refreshMD is not called after the activity is gone.
        timerMDRefresh.cancel();
        super.onDestroy();
    }

    /**
     * Computes the task route off the main thread, with its own loading dialog.
     */
    private class UpdateRoadTask extends AsyncTask<Object, Void, Road> {
        private ProgressDialog progressDialog;
        Context m_Context;

        public UpdateRoadTask(Context context) {
            m_Context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(m_Context);
            progressDialog.setMessage(getString(R.string.LoadingData));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        protected Road doInBackground(Object... params) {
            // An empty position list yields no road. onPostExecute then just dismisses the dialog.
            if (m_TasksPositions.size() == 0)
                return null;
            RoadManager roadManager = new OSRMRoadManager(OCMapActivity.this);
            // Requests one OSRM road through every stored position, in list order.
            Road road = roadManager.getRoad(m_TasksPositions);

            return road;
        }

        @Override
        protected void onPostExecute(Road result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == null)
                return;
            Polyline roadOverlay = OSRMRoadManager.buildRoadOverlay(result);
            roadOverlay.setColor(Color.parseColor("#05b1fb"));
            // Adds the polyline to whichever map view m_OSMmapView holds when the result arrives,
            // then redraws it.
            m_OSMmapView.getOverlays().add(roadOverlay);
            m_OSMmapView.invalidate();
        }
    }
    //---------------------------------------------------------------------------------------------
}
