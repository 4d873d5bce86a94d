package org.me.mirstrack;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TableLayout;
import java.util.ArrayList;
import java.util.Date;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.CatalogItemToSend;
import org.me.mirstrack.Objects.Employee;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.KeyValuePair;
import org.me.mirstrack.Objects.MobileDevice;
import org.me.mirstrack.Objects.NameValueCollection;
import org.me.mirstrack.Objects.ObjectsParser;
import org.me.mirstrack.Objects.OrderToReport;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskToReport;
import org.me.mirstrack.Objects.Vehicle;
import org.me.mirstrack.Objects.WorkOrder;

/*
An MirsTrack tablular display of a chosen object.
 */
public class TableActivity extends AppCompatBaseActivity implements  ActivityCompat.OnRequestPermissionsResultCallback {

    private eObjectType     m_ObjectType;
	private POI m_CurrPoi;
	private WorkOrder m_CurrWorkOrder;
	private Bid m_CurrBid;
	private ArrayList<CatalogItemToSend> m_CurrSelectedCatalogItems;
	private String          m_CommandTitle;
	/**
	 * This holds the sum of the net prices of the billable selected items, and is recomputed on
	 * every selected-items build.
	 */
	private double m_TotalPrice;
    private String m_CategoryName;

    // Types of objects that can be displayed in the table activity
    public enum eObjectType {
        /**
         * Each new type needs a case in buildTableParameters. Otherwise its table is empty.
         */
        MD, Tasks, TasksOthers, GPSData, CatalogItemsTasks, CatalogItemsOrders, SelectedCatalogItemsTasks, SelectedCatalogItemsOrders, CustomerDetails, TaskAdditionalInfo, Catalog, TasksUnassigned, WorkOrder, BidInfo, TaskForWorkOrder
    }

    // Build the table layout according to the correct object type
    private void buildTableParameters(final boolean aCheckAutoItem)
    {
        final TableLayout tl = (TableLayout) findViewById( R.id.tableLayout);
        // The table is cleared before every rebuild, so calling this method again replaces the
        // rows instead of appending a second copy of them.
        tl.removeAllViews();

        Resources aRes = getResources();

        // Depending on the type build the correct list of zStrings in the table
        switch ( m_ObjectType )  {

        case MD:
        {
            // SelectedMD must be set before this screen opens. If the attached object is neither
            // an Employee nor a Vehicle, the table stays empty and the title is left unchanged.
            final MobileDevice md = AppConfiguration.SelectedMD;
            if ( md.getAttachedObject() instanceof Employee )
            {
                setTitle(R.string.EmployeeInformation);
                if ( md.getDisplayText() != null && md.getDisplayText().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.EmployeeName ), md.getDisplayText(), null, false, false );

                if ( md.getLastAddress() != null && md.getLastAddress().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Location ), md.getLastAddress(), null, false, false );

                if ( md.getLastPositionTimeStampFromEpochString() != null && md.getLastPositionTimeStampFromEpochString().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Date ), md.getLastPositionTimeStampFromEpochString(), null, false, false );

                if ( md.getMobileNumber() != null && md.getMobileNumber().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Phone ), md.getMobileNumber(), null, false, false );
            }
            else  if ( md.getAttachedObject() instanceof Vehicle )
            {
                setTitle(R.string.VehicleInformation);
                if ( md.getDisplayText() != null && md.getDisplayText().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.VIN ), md.getDisplayText(), null, false, false );

                final Vehicle v = (Vehicle) md.getAttachedObject();
                // The odometer row is always added for a vehicle, even when the value is zero,
                // unlike the text rows around it.
                buildRowParameters( aRes.getString( R.string.Odometer ), String.valueOf( v.getOdometer() ), null, false, false );

                if ( md.getLastAddress() != null && md.getLastAddress().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Location ), md.getLastAddress(), null, false, false );

                if ( md.getLastPositionTimeStampFromEpochString() != null && md.getLastPositionTimeStampFromEpochString().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Date ), md.getLastPositionTimeStampFromEpochString(), null, false, false );

                if ( md.getMobileNumber() != null && md.getMobileNumber().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.Phone ), md.getMobileNumber(), null, false, false );
            }
        }
            break;

        case Tasks:
        case TasksOthers:
        case TasksUnassigned:
        case TaskForWorkOrder:
        {
            setTitle( R.string.TaskInformation );
            // SelectedTask must be set. The distance check below reads it directly.
            final Task t = AppConfiguration.SelectedTask;

            // Task info items according to the configured display tokens
            for ( int i=0; i < AppConfiguration.TaskInfoDisplayArrayList.size(); ++i ) {
                // Rows appear in the order of the configured tokens, so reordering that list
                // reorders the table.
                addTaskInfoItemAccordingToToken( AppConfiguration.TaskInfoDisplayArrayList.get(i), t );
            }


            // Add distance only when it has a known value different than 0
            if ( t.getDistance() != Double.MAX_VALUE && t.getDistance() != 0 )
            {
                buildRowParameters( aRes.getString( R.string.Distance ), String.format( "%1$.2f Km", t.getDistance() ), null, false, false );
            }
        }
            break;

        case CatalogItemsTasks:
        case CatalogItemsOrders:
        case Catalog:
        {
            // The table layout may still be registered from a selected-items build, so it is
            // unregistered here and the catalog list gets no context menu.
            unregisterForContextMenu( tl );
            String catalogItemsString = getString( R.string.CatalogItems );
            // The category name is appended directly, with no separator, and only when one is set.
            catalogItemsString = ( m_CategoryName != null ) ? (catalogItemsString + m_CategoryName) : catalogItemsString;
            setTitle( catalogItemsString );
            final ArrayList<ICatalogCategoryItem> catalogItemsList = ObjectsParser.getCatalogCategoriesItems();
            if ( !catalogItemsList.isEmpty() ) {
                for ( int i = 0; i < catalogItemsList.size(); ++i ) {
                    // Every entry of the category list is cast to CatalogItem, so an entry of any
                    // other ICatalogCategoryItem type throws ClassCastException here.
                    final CatalogItem catalogItem = (CatalogItem) catalogItemsList.get( i );
                    buildRowParameters( catalogItem, i, false );
                }
            }
            else
            {
                // An empty catalog shows a single red message row instead of items.
                buildRowParameters( getString( R.string.no_items_to_display ), Color.RED );
            }
        }
            break;

        case SelectedCatalogItemsTasks:
        case SelectedCatalogItemsOrders:
        {
            // The context menu is enabled only on the selected-items view. The same layout is
            // reused for catalog browsing, which unregisters it again, so a registration left over
            // from an earlier build does not carry over.
            registerForContextMenu( tl );

            if ( m_ObjectType.equals( eObjectType.SelectedCatalogItemsTasks) ) {
                // This holds the shared report list itself, not a copy. It is the list whose items
                // this screen shows.
                m_CurrSelectedCatalogItems = TaskToReport.CatalogItems;
                final String selectedCatalogItems = getString( R.string.SelectedCatalogItems );
                // The title for task items carries the task number. The title for order items has
                // no number.
                setTitle( selectedCatalogItems + " - " + TaskToReport.TaskNum );
            }
            else {
                m_CurrSelectedCatalogItems = OrderToReport.CatalogItems;
                setTitle( R.string.SelectedCatalogItems );
            }

            if ( !m_CurrSelectedCatalogItems.isEmpty() )
            {
                // The total is reset before summing, so a rebuild after the selection changes does
                // not add to the previous total. Only billable items count. For example, billable
                // items of 10.00 and 5.50 plus a non-billable item of 3.00 give a total of 15.50.
                m_TotalPrice = 0;
                // Show only those items that were selected
                for ( int i=0; i < m_CurrSelectedCatalogItems.size(); ++i )
                {
                    final CatalogItemToSend cse = (CatalogItemToSend) m_CurrSelectedCatalogItems.get( i );
                    buildRowParameters(cse, i, true);
                    if ( cse.getIsBillable() == true )
                        m_TotalPrice = m_TotalPrice + ( cse.getNetoPriceIncludingQuantity() );
                }

                // The total row is shown only when prices, not quantities, are displayed
                if ( AppConfiguration.ShowCatalogItemQuantityInsteadOfPrice == false )
                    buildTotalRowParameters();
            }
            else
            {
                // With aCheckAutoItem set, an empty selection closes this screen with RESULT_OK
                // instead of showing the empty-list message. The caller gets a success result even
                // though no item is listed.
                if ( aCheckAutoItem == true ) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                else
                {
                    buildRowParameters( getString( R.string.no_items_to_display ), Color.RED );
                }
            }
        }
            break;

        case CustomerDetails:
        {
            m_CurrPoi = AppConfiguration.SelectedPOI;
            // SelectedPOI must be set. Its name becomes the title, and each detail row is added
            // only when its value is non-empty.
            setTitle( m_CurrPoi.getName() );

            if ( m_CurrPoi.getCustomerNum() != null && m_CurrPoi.getCustomerNum().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Code ), m_CurrPoi.getCustomerNum(), null, false, false );

            if ( m_CurrPoi.getCityName() != null && m_CurrPoi.getCityName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.City ), m_CurrPoi.getCityName(), null, false, false );

            if ( m_CurrPoi.getStreet() != null && m_CurrPoi.getStreet().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Street ), m_CurrPoi.getStreet(), null, false, false );

            if ( m_CurrPoi.getHouseNumber() != null && m_CurrPoi.getHouseNumber().length() > 0 )
                buildRowParameters( aRes.getString( R.string.HouseNumber ), m_CurrPoi.getHouseNumber(), null, false, false );

            if ( m_CurrPoi.getTel1() != null && m_CurrPoi.getTel1().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Tel1 ), m_CurrPoi.getTel1(), null, false, true);

            if ( m_CurrPoi.getTel2() != null && m_CurrPoi.getTel2().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Tel2 ), m_CurrPoi.getTel2(), null, false, true);

            if ( m_CurrPoi.getFax() != null && m_CurrPoi.getFax().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Fax ), m_CurrPoi.getFax(), null, false, false );

            // User-data rows take their labels from configuration and pass true as the fourth
            // argument, as the additional-info rows do.
            if ( m_CurrPoi.getData1() != null && m_CurrPoi.getData1().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData1Label, m_CurrPoi.getData1(), null, true, false);

            if ( m_CurrPoi.getData2() != null && m_CurrPoi.getData2().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData2Label, m_CurrPoi.getData2(), null, true, false);

            if ( m_CurrPoi.getData3() != null && m_CurrPoi.getData3().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData3Label, m_CurrPoi.getData3(), null, true, false);

            if ( m_CurrPoi.getData4() != null && m_CurrPoi.getData4().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData4Label, m_CurrPoi.getData4(), null, true, false);

            if ( m_CurrPoi.getData5() != null && m_CurrPoi.getData5().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData5Label, m_CurrPoi.getData5(), null, true, false);

            if ( m_CurrPoi.getData6() != null && m_CurrPoi.getData6().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData6Label, m_CurrPoi.getData6(), null, true, false);

            if ( m_CurrPoi.getData7() != null && m_CurrPoi.getData7().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData7Label, m_CurrPoi.getData7(), null, true, false);

            if ( m_CurrPoi.getData8() != null && m_CurrPoi.getData8().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData8Label, m_CurrPoi.getData8(), null, true, false);

            if ( m_CurrPoi.getData9() != null && m_CurrPoi.getData9().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData9Label, m_CurrPoi.getData9(), null, true, false);

            if ( m_CurrPoi.getData10() != null && m_CurrPoi.getData10().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData10Label, m_CurrPoi.getData10(), null, true, false);

            if ( m_CurrPoi.getData11() != null && m_CurrPoi.getData11().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData11Label, m_CurrPoi.getData11(), null, true, false);

            if ( m_CurrPoi.getData12() != null && m_CurrPoi.getData12().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData12Label, m_CurrPoi.getData12(), null, true, false);

            if ( m_CurrPoi.getData13() != null && m_CurrPoi.getData13().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData13Label, m_CurrPoi.getData13(), null, true, false);

            if ( m_CurrPoi.getData14() != null && m_CurrPoi.getData14().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData14Label, m_CurrPoi.getData14(), null, true, false);

            if ( m_CurrPoi.getData15() != null && m_CurrPoi.getData15().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData15Label, m_CurrPoi.getData15(), null, true, false);

            if ( m_CurrPoi.getData16() != null && m_CurrPoi.getData16().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData16Label, m_CurrPoi.getData16(), null, true, false);

            if ( m_CurrPoi.getData17() != null && m_CurrPoi.getData17().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData17Label, m_CurrPoi.getData17(), null, true, false);

            if ( m_CurrPoi.getData18() != null && m_CurrPoi.getData18().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData18Label, m_CurrPoi.getData18(), null, true, false);

            if ( m_CurrPoi.getData19() != null && m_CurrPoi.getData19().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData19Label, m_CurrPoi.getData19(), null, true, false);

            if ( m_CurrPoi.getData20() != null && m_CurrPoi.getData20().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData20Label, m_CurrPoi.getData20(), null, true, false);

            if ( m_CurrPoi.getData21() != null && m_CurrPoi.getData21().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData21Label, m_CurrPoi.getData21(), null, true, false);

            if ( m_CurrPoi.getData22() != null && m_CurrPoi.getData22().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData22Label, m_CurrPoi.getData22(), null, true, false);

            if ( m_CurrPoi.getData23() != null && m_CurrPoi.getData23().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData23Label, m_CurrPoi.getData23(), null, true, false);

            if ( m_CurrPoi.getData24() != null && m_CurrPoi.getData24().length() > 0 )
                buildRowParameters(AppConfiguration.PoiUserData24Label, m_CurrPoi.getData24(), null, true, false);

            if ( m_CurrPoi.getData25() != null && m_CurrPoi.getData25().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData25Label,m_CurrPoi.getData25(), null, true, false);

            if ( m_CurrPoi.getData26() != null && m_CurrPoi.getData26().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData26Label,m_CurrPoi.getData26(), null, true, false);

            if ( m_CurrPoi.getData27() != null && m_CurrPoi.getData27().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData27Label,m_CurrPoi.getData27(), null, true, false);

            if ( m_CurrPoi.getData28() != null && m_CurrPoi.getData28().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData28Label,m_CurrPoi.getData28(), null, true, false);

            if ( m_CurrPoi.getData29() != null && m_CurrPoi.getData29().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData29Label,m_CurrPoi.getData29(), null, true, false);

            if ( m_CurrPoi.getData30() != null && m_CurrPoi.getData30().length() > 0 )
                buildRowParameters( AppConfiguration.PoiUserData30Label,m_CurrPoi.getData30(), null, true, false);

            if ( m_CurrPoi.getEmail() != null && m_CurrPoi.getEmail().length() > 0 )
                buildRowParameters( aRes.getString( R.string.EMail ), m_CurrPoi.getEmail(), null, false, false );
        }
            break;

        case WorkOrder:
        {
            m_CurrWorkOrder = AppConfiguration.SelectedWorkOrder;
            setTitle( aRes.getString( R.string.WorkOrderInfo ) );

            // The number and name rows are always added, even when empty, unlike the optional rows
            // that follow. Concatenating with "" turns the number into text.
            buildRowParameters( aRes.getString( R.string.Number ), "" + m_CurrWorkOrder.getNumber(), null, false, false );
            buildRowParameters( aRes.getString( R.string.Name ), "" + m_CurrWorkOrder.getDescription(), null, false, false );

            if ( m_CurrWorkOrder.getTypeName() != null && m_CurrWorkOrder.getTypeName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Type ), m_CurrWorkOrder.getTypeName(), null, false, false );

            // A work order customer that is a known POI opens its details when clicked
            if ( m_CurrWorkOrder.m_POI != null )
            {
                // The listener reads m_CurrWorkOrder when it is clicked, not when it is created.
                // If the field changes afterwards, the click opens the POI of the order current at
                // that time.
                final View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWorkOrderPOI( m_CurrWorkOrder.m_POI );
                    }
                };
                // When the order has a POI whose name is empty, no customer row is shown at all.
                // The plain customer-name branch below is not used in that case.
                if ( m_CurrWorkOrder.m_POI != null && m_CurrWorkOrder.m_POI.getName().length() > 0 )
                    buildRowParameters( aRes.getString( R.string.CustomerName ), m_CurrWorkOrder.m_POI.getName(), ocl, false, false );
            }
            else if ( m_CurrWorkOrder.getCustomerName() != null && m_CurrWorkOrder.getCustomerName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.CustomerName ), m_CurrWorkOrder.getCustomerName(), null, false, false );

            if ( m_CurrWorkOrder.getAddress() != null && m_CurrWorkOrder.getAddress().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Address ), m_CurrWorkOrder.getAddress(), null, false, false );

            if ( m_CurrWorkOrder.getStartDate() != null && m_CurrWorkOrder.getStartDate().length() > 0 )
                buildRowParameters( aRes.getString( R.string.StartDate ), m_CurrWorkOrder.getStartDate(), null, false, false );

            if ( m_CurrWorkOrder.getDueDate() != null && m_CurrWorkOrder.getDueDate().length() > 0 )
                buildRowParameters( aRes.getString( R.string.DueDate ), m_CurrWorkOrder.getDueDate(), null, false, false );

            if ( m_CurrWorkOrder.getEmployeeName() != null && m_CurrWorkOrder.getEmployeeName().length() > 0 )
                buildRowParameters( aRes.getString( R.string.EmployeeName ), m_CurrWorkOrder.getEmployeeName(), null, false, false );

            if ( m_CurrWorkOrder.getNotes() != null && m_CurrWorkOrder.getNotes().length() > 0 )
                buildRowParameters( aRes.getString( R.string.Notes ), m_CurrWorkOrder.getNotes(), null, false, false );

            if ( m_CurrWorkOrder.getData1() != null && m_CurrWorkOrder.getData1().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData1Label, m_CurrWorkOrder.getData1(), null, true, false);

            if ( m_CurrWorkOrder.getData2() != null && m_CurrWorkOrder.getData2().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData2Label, m_CurrWorkOrder.getData2(), null, true, false);

            if ( m_CurrWorkOrder.getData3() != null && m_CurrWorkOrder.getData3().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData3Label, m_CurrWorkOrder.getData3(), null, true, false);

            if ( m_CurrWorkOrder.getData4() != null && m_CurrWorkOrder.getData4().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData4Label, m_CurrWorkOrder.getData4(), null, true, false);

            if ( m_CurrWorkOrder.getData5() != null && m_CurrWorkOrder.getData5().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData5Label, m_CurrWorkOrder.getData5(), null, true, false);

            if ( m_CurrWorkOrder.getData6() != null && m_CurrWorkOrder.getData6().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData6Label, m_CurrWorkOrder.getData6(), null, true, false);

            if ( m_CurrWorkOrder.getData7() != null && m_CurrWorkOrder.getData7().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData7Label, m_CurrWorkOrder.getData7(), null, true, false);

            if ( m_CurrWorkOrder.getData8() != null && m_CurrWorkOrder.getData8().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData8Label, m_CurrWorkOrder.getData8(), null, true, false);

            if ( m_CurrWorkOrder.getData9() != null && m_CurrWorkOrder.getData9().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData9Label, m_CurrWorkOrder.getData9(), null, true, false);

            if ( m_CurrWorkOrder.getData10() != null && m_CurrWorkOrder.getData10().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData10Label, m_CurrWorkOrder.getData10(), null, true, false);

            if ( m_CurrWorkOrder.getData11() != null && m_CurrWorkOrder.getData11().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData11Label, m_CurrWorkOrder.getData11(), null, true, false);

            if ( m_CurrWorkOrder.getData12() != null && m_CurrWorkOrder.getData12().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData12Label, m_CurrWorkOrder.getData12(), null, true, false);

            if ( m_CurrWorkOrder.getData13() != null && m_CurrWorkOrder.getData13().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData13Label, m_CurrWorkOrder.getData13(), null, true, false);

            if ( m_CurrWorkOrder.getData14() != null && m_CurrWorkOrder.getData14().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData14Label, m_CurrWorkOrder.getData14(), null, true, false);

            if ( m_CurrWorkOrder.getData15() != null && m_CurrWorkOrder.getData15().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData15Label, m_CurrWorkOrder.getData15(), null, true, false);

            if ( m_CurrWorkOrder.getData16() != null && m_CurrWorkOrder.getData16().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData16Label, m_CurrWorkOrder.getData16(), null, true, false);

            if ( m_CurrWorkOrder.getData17() != null && m_CurrWorkOrder.getData17().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData17Label, m_CurrWorkOrder.getData17(), null, true, false);

            if ( m_CurrWorkOrder.getData18() != null && m_CurrWorkOrder.getData18().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData18Label, m_CurrWorkOrder.getData18(), null, true, false);

            if ( m_CurrWorkOrder.getData19() != null && m_CurrWorkOrder.getData19().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData19Label, m_CurrWorkOrder.getData19(), null, true, false);

            if ( m_CurrWorkOrder.getData20() != null && m_CurrWorkOrder.getData20().length() > 0 )
                buildRowParameters(AppConfiguration.WorkOrderUserData20Label, m_CurrWorkOrder.getData20(), null, true, false);

            // Tasks of the work order, each one opens its task when clicked
            if ( m_CurrWorkOrder.getTasks() != null && m_CurrWorkOrder.getTasks().size() > 0 )
            {
                // A header row with an empty value precedes the task rows.
                buildRowParameters( getString( R.string.Tasks ), "", null, false, false );
                for ( final Task currTask : m_CurrWorkOrder.getTasks() )
                {
                    final View.OnClickListener ocl = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked task becomes the selected task before the call, so it is
                            // in place when the next screen is opened. Each listener captures its
                            // own loop task.
                            AppConfiguration.SelectedTask = currTask;
                            showTaskForWorkOrderForBid();
                        }
                    };
                    // The task GUID goes in the label column and the task name in the value
                    // column.
                    buildRowParameters( currTask.getGUID(), currTask.getName(), ocl, false, false );
                }
            }
        }
            break;

        case BidInfo:
        {
            m_CurrBid = AppConfiguration.SelectedBid;
            setTitle( getString( R.string.BidInfo ) );
            // This is the same bid stored in m_CurrBid, read again from configuration.
            final Bid b = AppConfiguration.SelectedBid;

            // Bid info items according to the configured display tokens
            for ( int i=0; i < AppConfiguration.BidInfoDisplayArrayList.size(); ++i ) {
                // Bid rows follow the order of the configured tokens.
                addBidInfoItemAccordingToToken( AppConfiguration.BidInfoDisplayArrayList.get(i), b );
            }
        }
            break;

        case TaskAdditionalInfo:
        {
            // Only additional-info collections whose name equals the configured XPath produce
            // rows. If none match, no rows are added and the title is not set. If several match,
            // their rows are appended one after another.
            for ( int i=0; i<AppConfiguration.SelectedTask.getVecAdditionalInfoXML().size(); ++i )
            {
                final NameValueCollection nvc = (NameValueCollection) AppConfiguration.SelectedTask.getVecAdditionalInfoXML().get( i );
                if ( nvc.getName().equals( AppConfiguration.AdditionalInfoXMLXPath ) )
                {
                    setTitle( m_CommandTitle );
                    for ( int j=0; j<nvc.Size(); ++j )
                    {
                        final KeyValuePair kvp = (KeyValuePair) nvc.Item( j );
                        final String aKey = new String( kvp.Key() );
                        final String aValue = new String( kvp.Value() );
                        // Keys and values from the additional info become label and value as they
                        // are, with the same fourth argument as the user-data rows.
                        buildRowParameters( aKey,aValue, null, true, false);
                    }
                }
            }
        }
            break;

		case GPSData:
        {
            // Fix
            setTitle( R.string.GPSData );
            // The GPS values are shown exactly as the location manager returns them, with no
            // checks for empty values.
            final String fix = LocationMngr.getProvider();
            buildRowParameters( aRes.getString(R.string.Fix), fix, null, false, false );

            // Latitude
            final String latitude = LocationMngr.getLatitude();
            buildRowParameters( aRes.getString(R.string.Lat), latitude, null, false, false );

            // Longitude
            final String longitude = LocationMngr.getLongitude();
            buildRowParameters(aRes.getString(R.string.Lon), longitude, null, false, false);

            // Speed
            final String speed = LocationMngr.getSpeed();
            buildRowParameters( aRes.getString(R.string.Speed), speed, null, false, false );

            // Heading
            final String heading = LocationMngr.getHeading();
            buildRowParameters( aRes.getString(R.string.Heading), heading, null, false, false );

            // Time
            final String currentMsTime = LocationMngr.getTimeStamp();
            // The provider timestamp must be a numeric string of milliseconds since the epoch.
            // Long.parseLong throws NumberFormatException on a null, empty or non-numeric value,
            // and that aborts the whole build.
            final String currentTime = Utils.ConvertDateToString( new Date( Long.parseLong( currentMsTime ) ) );
            buildRowParameters( aRes.getString(R.string.Time), currentTime, null, false, false );
        }
		    break;

        // Every current type has its own case, so this is reached only by a type added to the enum
        // without a case. Such a type gets an empty table.
        default:
            break;
        }
    }
}
