package org.me.mirstrack.Objects;

import android.content.ContentValues;
import android.graphics.PointF;
import android.support.v4.util.Pair;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Logging.OTLog;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.Utils;

/**
 * Holds only static state. The category and layer caches and the counters live for the whole
 * process and are shared by every call.
 */
public class ObjectsParser {

    /**
     * Incremented once per Transaction element before it is parsed, and never reset in this class.
     * A transaction that throws still counts.
     */
    public static int numOfCatalogNumbersParsed = 0;
    /**
     * Read and replaced inside parseCatalogItems only while it equals 20; see the check there.
     */
    public static int totalNumOfCatalogNumbersToDownload;


    private static ContentValues m_CatalogCategoriesIDName = new ContentValues(); // ContentValues: for easier conversion between duo key long value, and string value
    /**
     * Maps a category GUID to its local integer ID. It is filled only by operation 0 and read by
     * operation 2. Operation 1 deletes the row but leaves both category maps untouched.
     */
    private static ContentValues m_CatalogCategoriesGuidID = new ContentValues();
    public static ContentValues m_PoiLayerIDName = new ContentValues(); // ContentValues: for easier conversion between duo key long value, and string value
    /**
     * Maps a POI layer GUID to its local ID. It is filled by operation 6 and read by operation 8,
     * which falls back to the database on a miss. Operation 7 leaves both layer maps untouched.
     */
    public static ContentValues m_PoiLayerGuidID = new ContentValues();

    // Parses the server's transaction XML and applies each transaction to the local database.
    public static void parseCatalogItems(String in) {

        // Reused for every log call in this response. It is cleared before each set of values is
        // added, so entries never carry over between log lines.
        ArrayList<Pair<String, String>> logValues = new ArrayList<Pair<String, String>>();

        // The total is taken from TotalTransactionsInDB only while the field still equals 20. Once
        // a different number has been stored, later responses leave it alone. A missing or
        // non-numeric tag is ignored and the field stays 20, so the next response tries again.
        if (totalNumOfCatalogNumbersToDownload == 20){
            try {
                totalNumOfCatalogNumbersToDownload = Integer.parseInt(Utils.GetXMLTagValue(in, "TotalTransactionsInDB"));
            } catch (Exception e) {
            }
        }

        // Read fresh from every response. A missing or non-numeric tag resets it to 0 rather than
        // keeping the previous response's value.
        try {
            AppConfiguration.SkipDeleteCommandsUntilTransactionID = Long.parseLong(Utils
                       .GetXMLTagValue(in, "SkipDeleteCommandsUntilTransactionID"));
        } catch (Exception e) {
            AppConfiguration.SkipDeleteCommandsUntilTransactionID = 0L;
        }

        try {
            // 1, 2 and 3 map to Free, Busy and OutOfOffice. Any other number leaves BusyStatus as
            // it was. A missing or non-numeric tag resets it to Free.
            int busyStatus = Integer.parseInt(Utils.GetXMLTagValue(in, "BusyStatus"));
            switch (busyStatus) {
                case 1:
                    AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Free;
                    break;
                case 2:
                    AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Busy;
                    break;
                case 3:
                    AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.OutOfOffice;
                    break;
            }
        } catch (Exception e) {
            AppConfiguration.BusyStatus = AppConfiguration.eBusyStatus.Free;
        }


			/*
			<Transactions>
				<Transaction>
				<TransactionId>14</TransactionId>	// "ID" before protocol 26
				<TransactionOperation>0</TransactionOperation>	// "Operation" before protocol 26
				<Guid>h</Guid>
				<Name>h</Name>
				<Code>h</Code>
				<ParentGuid>h</ParentGuid>
				</Transaction>
				...
			</Transactions>
			 */
        long trnsID = 0;

        // Offset into the whole response. Each pass reads the transaction at or after it, then
        // moves it past the matching closing tag.
        int parsedIndex = 0;
        // Loops until no opening tag remains after parsedIndex. A response with no transactions
        // changes only the header values read above.
        while (in.indexOf("<Transaction>", parsedIndex) != -1) {
            numOfCatalogNumbersParsed++;
            String guid, name, code, parentGuid, categoryGuid, description, notes, pictureUrl, pictureUrl2;
            double price, unitsInStock, maxDiscount;
            int flags;
            double limitQuantitiesToMultiplesOf;
            String id, label, inputMask, hint, initialValueString, initialValueDate, items, values;

            // Holds only the current transaction's inner XML. All tag lookups below search this
            // string, not the full response.
            String transactions = Utils.GetXMLTagValue(in, "Transaction", parsedIndex);

              // Protocol 26 and later use TransactionId and TransactionOperation; older servers
              // send ID and Operation. Neither value has a fallback. A missing or non-numeric one
              // throws out of the method, and the remaining transactions in the response are not
              // applied.
              trnsID = Long.parseLong(Utils.GetXMLTagValue(transactions, AppConfiguration.ServerProtocol >= 26 ? "TransactionId" : "ID"));
                // Recorded before the operation runs. When an operation throws, this already holds
                // that transaction's ID. Unknown operation codes still advance it.
                AppConfiguration.LastCatalogItemTransactionID = trnsID;
                int operation = Integer.parseInt(Utils.GetXMLTagValue(transactions,
                        AppConfiguration.ServerProtocol >= 26 ? "TransactionOperation" : "Operation"));

            // All cases share one switch scope. Locals declared inside one case, such as
            // categoryID, layerID, type, status, formGuid, taskGuid or taskFlags, are reused by
            // later cases, and each later case assigns them before use. Moving a declaration into
            // its own block breaks the cases that follow it. Codes with no case are skipped
            // without error.
            switch (operation) {
                case 0: // AddCatalogCategory
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    code = Utils.GetXMLTagValue(transactions, "Code");
                    parentGuid = Utils.GetXMLTagValue(transactions, "ParentGuid");
                    AppConfiguration.DB.insertOrUpdateCatalogCategoryRow(guid, name,
                            code, parentGuid);

                    // categoryID is declared here and reused by cases 1 and 2. The ID is looked up
                    // after the upsert so that both new and existing rows are cached. If the
                    // lookup returns null, nothing is cached, and a later operation 2 for this
                    // category stores its GUID instead.
                    Integer categoryID = AppConfiguration.DB.getCatalogCategoryID(guid, "");
                    if (categoryID != null) {
                        // The ID is turned into a string because ContentValues keys are strings.
                        m_CatalogCategoriesIDName.put("" + categoryID,
                                name);
                        m_CatalogCategoriesGuidID.put(guid, categoryID);
                    }
                    break;
                case 1: // DeleteCatalogCategory
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // A GUID with no local row is ignored.
                    categoryID = AppConfiguration.DB.getCatalogCategoryID(guid, "");
                    if (categoryID != null) {
                        AppConfiguration.DB.deleteCatalogCategoryRow(categoryID);
                    }
                    break;

                case 2: // AddCatalogItem
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    code = Utils.GetXMLTagValue(transactions, "CatalogNumber");
                    description = Utils.GetXMLTagValue(transactions, "Description");
                    notes = Utils.GetXMLTagValue(transactions, "Notes");
                    categoryGuid = Utils.GetXMLTagValue(transactions, "CategoryGuid");
                    pictureUrl = Utils.GetXMLTagValue(transactions, "PictureUrl");
                    pictureUrl2 = Utils.GetXMLTagValue(transactions, "PictureUrl2");
                    // Numeric fields fall back on a bad value: price to 0, stock to 0, discount to
                    // 100, flags to 0 and the quantity multiple to 0.0001. Only
                    // NumberFormatException is caught.
                    try {
                        price = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Price"));
                    } catch (NumberFormatException e) {
                        price = 0;
                    }

                    try {
                        unitsInStock = Double.parseDouble(Utils.GetXMLTagValue(
                                transactions, "UnitsInStock"));
                    } catch (NumberFormatException e) {
                        unitsInStock = 0;
                    }

                    try {
                        maxDiscount = Double.parseDouble(Utils.GetXMLTagValue(transactions,
                                "MaxDiscount"));
                    } catch (NumberFormatException e) {
                        maxDiscount = 100;
                    }

                    // Flags falls back to the MustBeBilled tag, and then to 0.
                    try {
                        flags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (NumberFormatException e) {
                        try {
                            flags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "MustBeBilled"));
                        } catch (NumberFormatException e1) {
                            flags = 0;
                        }
                    }

                    try {
                        limitQuantitiesToMultiplesOf = Double.parseDouble(Utils.GetXMLTagValue(
                                transactions, "LimitQuantitiesToMultiplesOf"));
                    } catch (NumberFormatException e) {
                        limitQuantitiesToMultiplesOf = 0.0001;
                    }

                    // Resolved only from the in-memory cache, never the database. On a hit, the
                    // GUID is dropped so the row carries the ID. On a miss, categoryID is null and
                    // the GUID is stored instead.
                    categoryID = m_CatalogCategoriesGuidID.getAsInteger(categoryGuid);
                    if (categoryID != null) {
                        // We don't need the GUID
                        categoryGuid = null;
                    }

                    AppConfiguration.DB.insertOrUpdateCatalogItemRow(guid, name, code,
                            description, notes, price, unitsInStock, -1.0, categoryID, categoryGuid, maxDiscount, flags,
                            limitQuantitiesToMultiplesOf, pictureUrl, pictureUrl2);
                    break;

                case 3: // DeleteCatalogItem
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteCatalogItemRow(guid);
                    break;

                case 4: // AddProductsToClientStock
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    double unitsInStockAdd;
                    try {
                        // A missing or non-numeric value becomes -1, the same value operation 5
                        // writes.
                        unitsInStockAdd = Double.parseDouble(Utils.GetXMLTagValue(transactions, "UnitsInPrivateStock"));
                    } catch (NumberFormatException e) {
                        unitsInStockAdd = -1;
                    }

                    // When updateCatalogItemRow reports no matching row, the stock is kept in the
                    // private-items table under the same GUID.
                    if (!AppConfiguration.DB.updateCatalogItemRow(guid, unitsInStockAdd))
                        AppConfiguration.DB.insertOrUpdateCatalogItemsPrivateRow(guid, unitsInStockAdd);
                    break;

                case 5: // DeleteClientStock
                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    // Same fallback as operation 4, with -1.0 written in either place.
                    if (!AppConfiguration.DB.updateCatalogItemRow(guid, -1.0))
                        AppConfiguration.DB.insertOrUpdateCatalogItemsPrivateRow(guid, -1.0);
                    break;
                case 6:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    // The layer code is taken from CustomerNumber.
                    code = Utils.GetXMLTagValue(transactions, "CustomerNumber");

                    AppConfiguration.DB.insertOrUpdatePoiLayerRow(guid, name,
                            code);

                    // layerID is declared here and reused by case 7. It is cached the same way as
                    // categories in operation 0, and no cache entry is made when the lookup
                    // returns null.
                    Integer layerID = AppConfiguration.DB.getPoiLayerIDByGuid(guid);
                    if (layerID != null) {
                        m_PoiLayerIDName.put("" + layerID,
                                name);
                        m_PoiLayerGuidID.put(guid, layerID);
                    }

                    break;
                case 7:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    layerID = AppConfiguration.DB.getPoiLayerIDByGuid(guid);
                    if (layerID != null) {
                        AppConfiguration.DB.deletePoiLayerRow(layerID);

                    }
                    break;
                case 8:
                    String custNumber;
                    int type;
                    double x, y;
                    // type, email and the dataN locals are declared here and reused by later
                    // operations.
                    String street, houseNum, city, telephone1, telephone2, fax, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20, data21, data22, data23, data24, data25, data26, data27, data28, data29, data30, email;
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    // In this case, code holds the layer GUID.
                    code = Utils.GetXMLTagValue(transactions, "LayerGuid");
                    try {
                        // Defaults on bad values: type 1, and X and Y 0.
                        type = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));
                    } catch (NumberFormatException e) {
                        type = 1;
                    }
                    try {
                        x = Double.parseDouble(Utils.GetXMLTagValue(transactions, "X"));
                    } catch (NumberFormatException e) {
                        x = 0;
                    }
                    try {
                        y = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Y"));
                    } catch (NumberFormatException e) {
                        y = 0;
                    }

                    street = Utils.GetXMLTagValue(transactions, "Street");
                    houseNum = Utils.GetXMLTagValue(transactions, "HouseNum");
                    city = Utils.GetXMLTagValue(transactions, "City");
                    telephone1 = Utils.GetXMLTagValue(transactions, "Telephone1");
                    telephone2 = Utils.GetXMLTagValue(transactions, "Telephone2");
                    fax = Utils.GetXMLTagValue(transactions, "Fax");
                    custNumber = Utils.GetXMLTagValue(transactions, "CustomerNumber");
                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");
                    data6 = Utils.GetXMLTagValue(transactions, "Data6");
                    data7 = Utils.GetXMLTagValue(transactions, "Data7");
                    data8 = Utils.GetXMLTagValue(transactions, "Data8");
                    data9 = Utils.GetXMLTagValue(transactions, "Data9");
                    data10 = Utils.GetXMLTagValue(transactions, "Data10");
                    data11 = Utils.GetXMLTagValue(transactions, "Data11");
                    data12 = Utils.GetXMLTagValue(transactions, "Data12");
                    data13 = Utils.GetXMLTagValue(transactions, "Data13");
                    data14 = Utils.GetXMLTagValue(transactions, "Data14");
                    data15 = Utils.GetXMLTagValue(transactions, "Data15");
                    data16 = Utils.GetXMLTagValue(transactions, "Data16");
                    data17 = Utils.GetXMLTagValue(transactions, "Data17");
                    data18 = Utils.GetXMLTagValue(transactions, "Data18");
                    data19 = Utils.GetXMLTagValue(transactions, "Data19");
                    data20 = Utils.GetXMLTagValue(transactions, "Data20");
                    data21 = Utils.GetXMLTagValue(transactions, "Data21");
                    data22 = Utils.GetXMLTagValue(transactions, "Data22");
                    data23 = Utils.GetXMLTagValue(transactions, "Data23");
                    data24 = Utils.GetXMLTagValue(transactions, "Data24");
                    data25 = Utils.GetXMLTagValue(transactions, "Data25");
                    data26 = Utils.GetXMLTagValue(transactions, "Data26");
                    data27 = Utils.GetXMLTagValue(transactions, "Data27");
                    data28 = Utils.GetXMLTagValue(transactions, "Data28");
                    data29 = Utils.GetXMLTagValue(transactions, "Data29");
                    data30 = Utils.GetXMLTagValue(transactions, "Data30");

                    email = Utils.GetXMLTagValue(transactions, "Email");

                    // Unlike operation 2, a cache miss falls back to the database. If either finds
                    // the layer, the GUID is cleared and only nLayerID is stored. Otherwise
                    // nLayerID is null and the GUID is stored.
                    Integer nLayerID = m_PoiLayerGuidID.getAsInteger(code);
                    if (nLayerID == null) {
                        nLayerID = AppConfiguration.DB.getPoiLayerIDByGuid(code);
                    }
                    if (nLayerID != null) {
                        // We don't need the GUID
                        code = null;
                    }

                    AppConfiguration.DB.insertOrUpdatePoiRow(guid, name,
                            code, nLayerID, type, x, y, street, houseNum,
                            city, telephone1, telephone2,
                            fax, custNumber, data1, data2, data3, data4, data5,
                            data6, data7, data8, data9, data10, data11, data12,
                            data13, data14, data15, data16, data17, data18, data19,
                            data20, data21, data22, data23, data24, data25, data26,
                            data27, data28, data29, data30, 0, email);
                    break;
                case 9:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deletePoiRow(guid);

                    break;
                case 10:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    // A POI with no row gets a private-table entry keyed by its GUID.
                    if (!AppConfiguration.DB.updatePoiRow(guid, true))
                        AppConfiguration.DB.insertOrUpdatePoisPrivateRow(guid);
                    break;

                case 11:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");


                    // Same as operation 10 but with false passed to updatePoiRow. The
                    // private-table call is identical in both.
                    if (!AppConfiguration.DB.updatePoiRow(guid, false))
                        AppConfiguration.DB.insertOrUpdatePoisPrivateRow(guid);
                    break;
                case 12:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    String itemGuid = Utils.GetXMLTagValue(transactions, "ItemGuid");
                    String sn = Utils.GetXMLTagValue(transactions, "SN");
                    AppConfiguration.DB.insertOrUpdateSerialNumberRow(guid, itemGuid, sn);
                    break;
                case 13:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteSerialNumbersRow(guid);
                    break;
                case 14:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    code = Utils.GetXMLTagValue(transactions, "Code");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    description = Utils.GetXMLTagValueOrNull(transactions, "Description");
                    String autoActivateTriggerFieldID = Utils.GetXMLTagValueOrNull(transactions, "AutoActivateFieldId");
                    // status is declared here and reused by operation 28. Status has no fallback
                    // and throws on a bad value; Flags defaults to 0.
                    int status = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    int formFlags = 0;
                    try {
                        formFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (NumberFormatException e) {
                    }
                    categoryGuid = Utils.GetXMLTagValueOrNull(transactions, "CategoryGuid");

                    AppConfiguration.DB.insertOrUpdateFormRow(guid, code, name, description, status, formFlags, categoryGuid, autoActivateTriggerFieldID);
                    break;
                case 15:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormRowAndOutboxRowByFormGuid(guid);
                    break;
                case 16:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // formGuid is declared here and reused by operation 18.
                    String formGuid = Utils.GetXMLTagValue(transactions, "FormGuid");
                    String referenceFieldID = Utils.GetXMLTagValueOrNull(transactions, "ParentFieldGuid");
                    // Type has no fallback. SubType stays null when it is missing or non-numeric.
                    type = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));
                    Integer subType = null;
                    try {
                        subType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "SubType"));
                    } catch (NumberFormatException e) {
                    }
                    id = Utils.GetXMLTagValueOrNull(transactions, "Id");
                    label = Utils.GetXMLTagValueOrNull(transactions, "Label");
                    inputMask = Utils.GetXMLTagValueOrNull(transactions, "InputMask");

                    // Translate mask characters: '9' -> '#', '?' -> 'A', 'C' -> '?'; a backslash escapes the next character
                    StringBuilder newMask = new StringBuilder();
                    // A null or empty mask is passed on unchanged. The translation is one
                    // left-to-right pass, so a '?' produced from 'C' is never turned into 'A'. The
                    // backslash itself is kept, and the character after it is copied untranslated.
                    // For example, 99-C?\9 becomes ##-?A\9. A trailing backslash is copied as is.
                    if (inputMask != null && inputMask.length() > 0) {
                        boolean lastBackslash = false;
                        for (char inChar : inputMask.toCharArray()) {
                            if (lastBackslash) {
                                newMask.append(inChar);
                                lastBackslash = false;
                            } else {
                                switch (inChar) {
                                    case 'C':
                                        newMask.append('?');
                                        break;
                                    case '9':
                                        newMask.append('#');
                                        break;
                                    case '\\':
                                        newMask.append(inChar);
                                        lastBackslash = true;
                                        break;
                                    case '?':
                                        newMask.append('A');
                                        break;
                                    default:
                                        newMask.append(inChar);
                                        break;
                                }
                            }
                        }
                        inputMask = newMask.toString();
                    }

                    int fieldFlags = 0;
                    try {
                        fieldFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (NumberFormatException e) {
                    }

                    hint = Utils.GetXMLTagValueOrNull(transactions, "Hint");
                    initialValueString = Utils.GetXMLTagValueOrNull(transactions, "InitialValueString");
                    // This and the number, date and limit fields below stay null when missing or
                    // non-numeric, rather than becoming 0.
                    Double initialValueNumber = null;
                    try {
                        initialValueNumber = Double.parseDouble(Utils.GetXMLTagValue(transactions, "InitialValueNumber"));
                    } catch (NumberFormatException e) {
                    }
                    try {
                        initialValueDate = Utils.GetXMLTagValueOrNull(transactions, "InitialValueDate");
                    } catch (Exception e) {
                        initialValueDate = null;
                    }

                    String initialValueDateOffset = null;
                    try {
                        initialValueDateOffset = Utils.GetXMLTagValueOrNull(transactions, "InitialValueDateOffset");
                    } catch (Exception e) {
                        initialValueDateOffset = null;
                    }

                    items = Utils.GetXMLTagValueOrNull(transactions, "Items");
                    values = Utils.GetXMLTagValueOrNull(transactions, "Values");
                    String billableValues = Utils.GetXMLTagValueOrNull(transactions, "BillableValues");

                    Double minValueNumber = null, maxValueNumber = null;
                    try {
                        minValueNumber = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MinValueNumber"));
                    } catch (NumberFormatException e) {
                    }
                    try {
                        maxValueNumber = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MaxValueNumber"));
                    } catch (NumberFormatException e) {
                    }

                    String minValueDate = null, maxValueDate = null;
                    try {
                        minValueDate = Utils.GetXMLTagValueOrNull(transactions, "MinValueDate");
                    } catch (Exception e) {
                    }
                    try {
                        maxValueDate = Utils.GetXMLTagValueOrNull(transactions, "MaxValueDate");
                    } catch (Exception e) {
                    }

                    // The initial 0 never reaches the database: each length becomes either the
                    // parsed number or null.
                    Integer minLength = 0, maxLength = 0;
                    try {
                        minLength = Integer.parseInt(Utils.GetXMLTagValue(transactions, "MinLength"));
                    } catch (NumberFormatException e) {
                        minLength = null;
                    }

                    try {
                        maxLength = Integer.parseInt(Utils.GetXMLTagValue(transactions, "MaxLength"));
                    } catch (NumberFormatException e) {
                        maxLength = null;
                    }

                    // Order has no fallback; a missing or non-numeric value throws out of the
                    // method.
                    int order = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Order"));
                    String validationExpression = Utils.GetXMLTagValueOrNull(transactions, "ValidationExpression");
                    // formDataTableGuid is declared here and reused by operation 30.
                    String formDataTableGuid = Utils.GetXMLTagValueOrNull(transactions, "FormDataTableGuid");
                    String myUrl = Utils.GetXMLTagValueOrNull(transactions, "Url");
                    String postParameter = Utils.GetXMLTagValueOrNull(transactions, "PostParameter");
                    String limitToCatalogCategoryGuid = Utils.GetXMLTagValueOrNull(transactions, "LimitToCatalogCategoryGuid");
                    String limitToCatalogCategoryCode = Utils.GetXMLTagValueOrNull(transactions, "LimitToCatalogCategoryCode");
                    String limitToPoiCustomerNumber = Utils.GetXMLTagValueOrNull(transactions, "LimitToPoiCustomerNumber");
                    String visibleExpression = Utils.GetXMLTagValueOrNull(transactions, "VisibleExpression");
                    String readOnlyExpression = Utils.GetXMLTagValueOrNull(transactions, "ReadOnlyExpression");
                    String okExpression = Utils.GetXMLTagValueOrNull(transactions, "OkExpression");
                    String warningExpression = Utils.GetXMLTagValueOrNull(transactions, "WarningExpression");

                    String allowedFileTypes = Utils.GetXMLTagValue(transactions, "FileType");
                    // Defaults to 1 when FileSizeLimit is missing or non-numeric.
                    int fileSizeLimit = 1;
                    try {
                        fileSizeLimit = Integer.parseInt(Utils.GetXMLTagValue(transactions, "FileSizeLimit"));
                    } catch (NumberFormatException e) {
                    }

                    String autoPostbackFieldID = Utils.GetXMLTagValueOrNull(transactions, "AutoPostbackFieldId");

                    AppConfiguration.DB.insertOrUpdateFormFieldRow(guid, formGuid, referenceFieldID,
                            type, subType, id, label, inputMask, fieldFlags, hint, initialValueString, initialValueNumber, initialValueDate, items, values, billableValues,
                            minValueNumber, maxValueNumber, minValueDate, maxValueDate, minLength, maxLength, order, validationExpression,
                            formDataTableGuid, myUrl, postParameter, limitToCatalogCategoryGuid, limitToCatalogCategoryCode, limitToPoiCustomerNumber,
                            visibleExpression, readOnlyExpression,
                            allowedFileTypes, fileSizeLimit, initialValueDateOffset, okExpression, warningExpression, autoPostbackFieldID);
                    break;
                case 17:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormFieldRow(guid);
                    break;
                case 18:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    formGuid = Utils.GetXMLTagValue(transactions, "FormGuid");
                    // Type and ObjectType have no fallback. SpecificEntryType is stored as the
                    // subtype, and TypeRelatedFilterGuid as the category GUID.
                    type = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));
                    subType = null;
                    try {
                        subType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "SpecificEntryType"));
                    } catch (NumberFormatException e) {
                    }
                    categoryGuid = null;
                    try {
                        categoryGuid = Utils.GetXMLTagValueOrNull(transactions, "TypeRelatedFilterGuid");
                    }
                    catch (Exception e){}

                    int linkObjectType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "ObjectType"));
                    String linkObjectGuid = Utils.GetXMLTagValue(transactions, "ObjectGuid");
                    AppConfiguration.DB.insertOrUpdateFormLinkRow(guid, formGuid, type, subType, categoryGuid, linkObjectType, linkObjectGuid);
                    break;
                case 19:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormLinkRow(guid);
                    break;
                case 20:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    AppConfiguration.DB.insertOrUpdateCatalogItemsActionsRow(guid, name);
                    break;
                case 21:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteCatalogItemsActionsRow(guid);
                    break;
                case 22:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // taskGuid is declared here and reused by operation 32.
                    String taskGuid = Utils.GetXMLTagValue(transactions, "TaskGuid");
                    String actionGuid = Utils.GetXMLTagValue(transactions, "CatalogItemActionGuid");
                    String catGuid = Utils.GetXMLTagValue(transactions, "CatalogItemGuid");
                    AppConfiguration.DB.insertOrUpdateTaskCatalogItemsActionsRow(guid, taskGuid, catGuid, actionGuid);
                    break;
                case 23:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteTaskCatalogItemsActionsRow(guid);
                    break;
                case 24:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    AppConfiguration.DB.insertOrUpdateFormCategoryRow(guid, name);
                    break;
                case 25:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormCategoryRow(guid);
                    break;
                case 26: // AddTaskType
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    name = Utils.GetXMLTagValue(transactions, "Name");
                    // Importance has no fallback; Flags defaults to 0.
                    int importance = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Importance"));
                    int taskTypeFlags = 0;
                    try {
                        taskTypeFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (Exception e) {
                    }
                    String taskTypeCode = Utils.GetXMLTagValue(transactions, "Code");
                    AppConfiguration.DB.insertOrUpdateTaskTypesRow(guid, name, importance, taskTypeFlags, taskTypeCode);
                    break;
                case 27:
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteTaskTypeRow(guid);
                    break;
                case 28: // AddTask
                    // Set before the outbox check, so the list counts as changed even when the
                    // task is skipped. A matching in-memory task below may turn it back to false.
                    AppConfiguration.TaskListChanged = true;
                    // Dates are twelve digits with no separators: day, month, four-digit year,
                    // hour and minute. They are parsed in the device's default time zone. A
                    // missing or unparseable date leaves its time at 0.
                    SimpleDateFormat dataFormat = new SimpleDateFormat("ddMMyyyyHHmm");
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    String taskNum = Utils.GetXMLTagValue(transactions, "TaskNum");
                    logValues.clear();
                    logValues.add(new Pair<String, String>("TransactionID", ""+trnsID));
                    logValues.add(new Pair<String, String>("Operation", ""+operation));
                    logValues.add(new Pair<String, String>("Guid", guid));
                    logValues.add(new Pair<String, String>("TaskNum", taskNum));
                    OTLog.information("ParseTransactions: ID: {TransactionID}, Operation: {Operation}, Guid: {Guid}, TaskNum: {TaskNum}", logValues, null);
                    // A task whose GUID is still in the outbox is not updated from the server. The
                    // skip is logged with the same fields, and the switch is left.
                    if (AppConfiguration.DB.isExistsInOutboxTaskWithGuid(guid))
                    {
                        logValues.clear();
                        logValues.add(new Pair<String, String>("TransactionID", ""+trnsID));
                        logValues.add(new Pair<String, String>("Operation", ""+operation));
                        logValues.add(new Pair<String, String>("Guid", guid));
                        logValues.add(new Pair<String, String>("TaskNum", taskNum));
                        OTLog.information("ParseTransactions (!!!SKIP!!!): ID: {TransactionID}, Operation: {Operation}, Guid: {Guid}, TaskNum: {TaskNum}", logValues, null);

                        break;
                    }
                    description = Utils.GetXMLTagValue(transactions, "Description");
                    String resourceGuid = Utils.GetXMLTagValue(transactions, "ResourceGuid");
                    String employeeName = Utils.GetXMLTagValue(transactions, "EmployeeName");
                    // An empty EmployeeName falls back to VehicleName.
                    if (employeeName.length() == 0)
                        employeeName = Utils.GetXMLTagValue(transactions, "VehicleName");
                    int resourceType = 0;
                    try {
                        resourceType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "ResourceType"));
                    } catch (Exception e) {
                    }
                    String creationDate = Utils.GetXMLTagValue(transactions, "CreationDate");
                    long creationDateTime = 0;
                    if (creationDate != null)
                        try {
                            creationDateTime = dataFormat.parse(creationDate).getTime();
                        } catch (ParseException e) {
                        }
                    String startDate = Utils.GetXMLTagValue(transactions, "StartDate");
                    long startDateTime = 0;
                    if (startDate != null)
                        try {
                            startDateTime = dataFormat.parse(startDate).getTime();
                        } catch (ParseException e) {
                        }
                    String dueDate = Utils.GetXMLTagValue(transactions, "DueDate");
                    long dueDateTime = 0;
                    if (dueDate != null)
                        try {
                            dueDateTime = dataFormat.parse(dueDate).getTime();
                        } catch (ParseException e) {
                        }
                    status = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    String companyGuid = Utils.GetXMLTagValue(transactions, "CompanyGuid");
                    notes = Utils.GetXMLTagValue(transactions, "Notes");
                    String taskTypeGuid = Utils.GetXMLTagValue(transactions, "TaskTypeGuid");
                    String phone = Utils.GetXMLTagValue(transactions, "Phone1");
                    String mobile = Utils.GetXMLTagValue(transactions, "Phone2");
                    String contactName = Utils.GetXMLTagValue(transactions, "ContactName");
                    items = Utils.GetXMLTagValue(transactions, "TimeWindows");
                    String customerName = Utils.GetXMLTagValue(transactions, "CustomerName");
                    // employeeGuid holds the PointOfInterestGuid tag.
                    String employeeGuid = Utils.GetXMLTagValue(transactions, "PointOfInterestGuid");
                    email = Utils.GetXMLTagValue(transactions, "Email");
                    double lat = 0;
                    try {
                        // X is stored as lat and Y as lng; both default to 0.
                        lat = Double.parseDouble(Utils.GetXMLTagValue(transactions, "X"));
                    } catch (Exception e) {
                    }
                    double lng = 0;
                    try {
                        lng = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Y"));
                    } catch (Exception e) {
                    }
                    String addr = Utils.GetXMLTagValue(transactions, "Address");
                    int serviceTime = 0;
                    try {
                        serviceTime = Integer.parseInt(Utils.GetXMLTagValue(transactions, "ServiceTime"));
                    } catch (Exception e) {
                    }
                    String taskRouteGuid = Utils.GetXMLTagValue(transactions, "TaskRouteGuid");
                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");
                    data6 = Utils.GetXMLTagValue(transactions, "Data6");
                    data7 = Utils.GetXMLTagValue(transactions, "Data7");
                    data8 = Utils.GetXMLTagValue(transactions, "Data8");
                    data9 = Utils.GetXMLTagValue(transactions, "Data9");
                    data10 = Utils.GetXMLTagValue(transactions, "Data10");
                    data11 = Utils.GetXMLTagValue(transactions, "Data11");
                    data12 = Utils.GetXMLTagValue(transactions, "Data12");
                    data13 = Utils.GetXMLTagValue(transactions, "Data13");
                    data14 = Utils.GetXMLTagValue(transactions, "Data14");
                    data15 = Utils.GetXMLTagValue(transactions, "Data15");
                    data16 = Utils.GetXMLTagValue(transactions, "Data16");
                    data17 = Utils.GetXMLTagValue(transactions, "Data17");
                    data18 = Utils.GetXMLTagValue(transactions, "Data18");
                    data19 = Utils.GetXMLTagValue(transactions, "Data19");
                    data20 = Utils.GetXMLTagValue(transactions, "Data20");
                    data21 = Utils.GetXMLTagValue(transactions, "Data21");
                    data22 = Utils.GetXMLTagValue(transactions, "Data22");
                    data23 = Utils.GetXMLTagValue(transactions, "Data23");
                    data24 = Utils.GetXMLTagValue(transactions, "Data24");
                    data25 = Utils.GetXMLTagValue(transactions, "Data25");
                    data26 = Utils.GetXMLTagValue(transactions, "Data26");
                    data27 = Utils.GetXMLTagValue(transactions, "Data27");
                    data28 = Utils.GetXMLTagValue(transactions, "Data28");
                    data29 = Utils.GetXMLTagValue(transactions, "Data29");
                    data30 = Utils.GetXMLTagValue(transactions, "Data30");
                    int orderInRoute = 0;
                    try {
                        orderInRoute = Integer.parseInt(Utils.GetXMLTagValue(transactions, "OrderInRoute"));
                    } catch (Exception e) {
                    }
                    long externalCreationDateTime = 0;
                    String externalCreationDate = Utils.GetXMLTagValue(transactions, "ExternalCreationDate");
                    if (externalCreationDate != null)
                        try {
                            externalCreationDateTime = dataFormat.parse(externalCreationDate).getTime();
                        } catch (ParseException e) {
                        }
                    String additionalInfoXml = Utils.GetXMLTagValue(transactions, "AdditionalInfoXml");
                    String externalFiles = Utils.GetXMLTagValue(transactions, "ExternalFiles");

                    // limit categories to allow adding
                    String limitCatCodes = Utils.GetXMLTagValue(transactions, "LimitCatalogCategoriesSelectionToCodes");
                    String limitCatNum = Utils.GetXMLTagValue(transactions, "LimitCatalogItemsSelectionToCatalogNumbers");
                    String limitCatGuids = Utils.GetXMLTagValue(transactions, "Categories");

                    double capacity1 = 0;
                    try {
                        capacity1 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity1"));
                    } catch (Exception e) {
                    }

                    double capacity2 = 0;
                    try {
                        capacity2 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity2"));
                    } catch (Exception e) {
                    }

                    double capacity3 = 0;
                    try {
                        capacity3 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity3"));
                    } catch (Exception e) {
                    }

                    double capacity4 = 0;
                    try {
                        capacity4 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity4"));
                    } catch (Exception e) {
                    }

                    double capacity5 = 0;
                    try {
                        capacity5 = Double.parseDouble(Utils.GetXMLTagValue(transactions, "Capacity5"));
                    } catch (Exception e) {
                    }

                    double maximalPoiDistance = 0;
                    try {
                        maximalPoiDistance = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MaximalRadiusForEntriesKM"));
                    } catch (Exception e) {
                    }

                    int taskFlags = 0;
                    // taskFlags is declared here and reused by operation 32. Bit value 4 of Flags
                    // drives the refresh message below.
                    try {
                        taskFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));
                    } catch (Exception e) {
                    }

                    int categoryFlags = 0;
                    try {
                        categoryFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "CategoryFlags"));
                    } catch (Exception e) {
                    }

                    int workOrderID = 0;
                    try {
                        workOrderID = Integer.parseInt(Utils.GetXMLTagValue(transactions, "WorkOrderId"));
                    } catch (Exception e) {
                    }

                    int priority = 0;
                    try {
                        priority = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Priority"));
                    } catch (Exception e) {
                    }

                    // An in-memory task matches when its getGUID() equals the incoming TaskNum,
                    // not the transaction GUID. For each match, TaskListChanged is replaced by
                    // whether any compared field differs, so an earlier true from this response
                    // can become false. With no match, it stays true.
                    if (AppConfiguration.Tasks != null)
                        for (Task oldTask : AppConfiguration.Tasks)
                            if (oldTask.getGUID().equals(taskNum)) {
                                Task.eTaskStatus taskStatus = Task.eTaskStatus.None;
                                // Server status codes are single bits. Any code not listed,
                                // including combined bits, maps to None. This value is used only
                                // for the comparison; the raw status is what gets stored.
                                switch (status) {
                                    case 1:
                                        taskStatus = Task.eTaskStatus.NewTask;
                                        break;
                                    case 2:
                                        taskStatus = Task.eTaskStatus.SMSSent;
                                        break;
                                    case 4:
                                        taskStatus = Task.eTaskStatus.Acknowledged;
                                        break;
                                    case 8:
                                        taskStatus = Task.eTaskStatus.InProgress;
                                        break;
                                    case 16:
                                        taskStatus = Task.eTaskStatus.Suspended;
                                        break;
                                    case 32:
                                        taskStatus = Task.eTaskStatus.Closed;
                                        break;
                                    case 64:
                                        taskStatus = Task.eTaskStatus.Canceled;
                                        break;
                                    case 128:
                                        taskStatus = Task.eTaskStatus.NotDone;
                                        break;
                                    case 256:
                                        taskStatus = Task.eTaskStatus.EnRoute;
                                        break;
                                    case 512:
                                        taskStatus = Task.eTaskStatus.Loading;
                                        break;
                                    case 1024:
                                        taskStatus = Task.eTaskStatus.Unloading;
                                        break;
                                    case 2048:
                                        taskStatus = Task.eTaskStatus.Draft;
                                        break;
                                    case 4096:
                                        taskStatus = Task.eTaskStatus.Declined;
                                        break;
                                    case 8192:
                                        taskStatus = Task.eTaskStatus.Arrived;
                                        break;
                                    case 131072:
                                        taskStatus = Task.eTaskStatus.Custom2;
                                        break;
                                    case 65536:
                                        taskStatus = Task.eTaskStatus.Custom1;
                                        break;
                                    case 262144:
                                        taskStatus = Task.eTaskStatus.Custom3;
                                        break;
                                    case 524288:
                                        taskStatus = Task.eTaskStatus.Custom4;
                                        break;

                                }

                                AppConfiguration.TaskListChanged = !oldTask.equalsToTask(description, taskNum,
                                        notes,
                                        phone, mobile, contactName,
                                        items,
                                        data1, data2, data3, data4, data5,
                                        data6, data7, data8, data9, data10,
                                        data11, data12, data13, data14, data15,
                                        data16, data17, data18, data19, data20,
                                        data21, data22, data23, data24, data25,
                                        data26, data27, data28, data29, data30,
                                        addr, startDateTime, new PointF((float)lat, (float)lng),
                                        dueDateTime, customerName, employeeGuid, taskStatus,
                                        limitCatCodes,
                                        limitCatNum, guid,
                                        categoryFlags, maximalPoiDistance, taskFlags, orderInRoute,
                                        email, limitCatGuids, workOrderID, "", 0, priority);
                            }
                    // Once true, this flag is not cleared here. It becomes true when bit value 4
                    // is clear in Flags: Flags 5 leaves it unchanged, while Flags 2 sets it.
                    if (!AppConfiguration.ShowRefreshMessageInMobile)
                        AppConfiguration.ShowRefreshMessageInMobile = ((taskFlags & 4) == 0);

                    // Runs whether or not an in-memory task matched.
                    AppConfiguration.DB.insertOrUpdateTasksRow(guid, description, resourceGuid, employeeName,
                            resourceType, creationDateTime, startDateTime, dueDateTime,
                            status, taskNum, companyGuid, notes, taskTypeGuid, phone,
                            mobile, contactName, customerName, employeeGuid, lat, lng,
                            addr, items, serviceTime, taskRouteGuid, data1, data2, data3,
                            data4, data5, data6, data7, data8, data9, data10, data11, data12,
                            data13, data14, data15, data16, data17, data18, data19, data20,
                            data21, data22, data23, data24, data25, data26, data27, data28,
                            data29, data30, orderInRoute, externalCreationDateTime, additionalInfoXml,
                            externalFiles, limitCatCodes, limitCatNum, limitCatGuids,
                            email, capacity1, capacity2, capacity3, capacity4, capacity5,
                            categoryFlags, maximalPoiDistance, taskFlags, workOrderID, priority);
                    break;
                case 29:

                    // Defaults to true, and is replaced below when the stored task has flags.
                    AppConfiguration.TaskListChanged = true;
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // Both values are read before deleteTaskRow is called for this GUID.
                    String oldTaskNum = AppConfiguration.DB.getTaskNumber(guid);
                    Integer taskFlagsForDel = AppConfiguration.DB.getTaskFlags(guid);
                    logValues.clear();
                    logValues.add(new Pair<String, String>("TransactionID", ""+trnsID));
                    logValues.add(new Pair<String, String>("Operation", ""+operation));
                    logValues.add(new Pair<String, String>("Guid", guid));
                    logValues.add(new Pair<String, String>("TaskNum", oldTaskNum));
                    OTLog.information("ParseTransactions: ID: {TransactionID}, Operation: {Operation}, Guid: {Guid}, TaskNum: {TaskNum}", logValues, null);

                    if(taskFlagsForDel != null){
                        // True only when bit value 4 is clear: stored flags of 4 or 6 give false,
                        // and 2 gives true.
                        AppConfiguration.TaskListChanged = !((taskFlagsForDel & 4) != 0);
                    }

                    AppConfiguration.DB.deleteTaskRow(guid);

                    // The outbox item is found by the old task number. A result of -1 means there
                    // is none, and then no files are deleted.
                    long outboxID = AppConfiguration.DB.getOutboxItemID(oldTaskNum);
                    if (outboxID != -1)
                        AppConfiguration.DB.deleteFilesRowByOutboxID(outboxID);
                    break;

                case 30:

                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    formDataTableGuid = Utils.GetXMLTagValue(transactions, "FormDataTableGuid");
                    // IsHeader is true only for exactly 1. A missing or non-numeric value throws.
                    boolean IsHeader = Integer.parseInt(Utils.GetXMLTagValue(transactions, "IsHeader")) == 1;
                    String key = Utils.GetXMLTagValue(transactions, "Key");
                    String c1 = Utils.GetXMLTagValue(transactions, "Column1");
                    String c2 = Utils.GetXMLTagValue(transactions, "Column2");
                    String c3 = Utils.GetXMLTagValue(transactions, "Column3");
                    String c4 = Utils.GetXMLTagValue(transactions, "Column4");
                    String c5 = Utils.GetXMLTagValue(transactions, "Column5");
                    String c6 = Utils.GetXMLTagValue(transactions, "Column6");
                    String c7 = Utils.GetXMLTagValue(transactions, "Column7");
                    String c8 = Utils.GetXMLTagValue(transactions, "Column8");
                    String c9 = Utils.GetXMLTagValue(transactions, "Column9");
                    String c10 = Utils.GetXMLTagValue(transactions, "Column10");
                    String c11 = Utils.GetXMLTagValue(transactions, "Column11");
                    String c12 = Utils.GetXMLTagValue(transactions, "Column12");
                    String c13 = Utils.GetXMLTagValue(transactions, "Column13");
                    String c14 = Utils.GetXMLTagValue(transactions, "Column14");
                    String c15 = Utils.GetXMLTagValue(transactions, "Column15");
                    String c16 = Utils.GetXMLTagValue(transactions, "Column16");
                    String c17 = Utils.GetXMLTagValue(transactions, "Column17");
                    String c18 = Utils.GetXMLTagValue(transactions, "Column18");
                    String c19 = Utils.GetXMLTagValue(transactions, "Column19");
                    String c20 = Utils.GetXMLTagValue(transactions, "Column20");

                    AppConfiguration.DB.insertOrUpdateFormDataTableRow(guid, formDataTableGuid, IsHeader, key,
                            c1, c2, c3, c4, c5, c6, c7, c8, c9, c10,
                            c11, c12, c13, c14, c15, c16, c17, c18, c19, c20);
                    break;

                case 31:

                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    AppConfiguration.DB.deleteFormDataTableRow(guid);
                    break;
                case 32:

                    // This operation reads the upper-case GUID tag, unlike the others.
                    guid = Utils.GetXMLTagValue(transactions, "GUID");
                    taskGuid = Utils.GetXMLTagValue(transactions, "TaskGuid");
                    String itemGuid2 = Utils.GetXMLTagValue(transactions, "CatalogItemGuid");

                    // EntryType, the three quantities and Flags have no fallback and throw on a
                    // bad value. The call below passes the maximum before the minimum.
                    int entryType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "EntryType"));
                    String sSerialNumber = Utils.GetXMLTagValue(transactions, "SerialNumber");
                    double dDefaultQuantity = Double.parseDouble(Utils.GetXMLTagValue(transactions, "DefaultQuantity"));
                    double sMinQuantity = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MinQuantity"));
                    double sMaxQuantity = Double.parseDouble(Utils.GetXMLTagValue(transactions, "MaxQuantity"));

                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");

                    taskFlags = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Flags"));

                    AppConfiguration.DB.insertOrUpdateTaskItemRow(guid, taskGuid, itemGuid2, entryType, sSerialNumber, dDefaultQuantity, sMaxQuantity, sMinQuantity, data1, data2, data3, data4, data5, taskFlags);
                    break;

                case 33:

                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteTaskItemRow(guid);
                    break;
                case 34: // AddWorkOrder

                    SimpleDateFormat dF = new SimpleDateFormat("ddMMyyyyHHmm");
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // WorkOrderId and Status have no fallback and throw on a bad value.
                    // WorkOrderNumber defaults to 0, and unparseable dates give 0.
                    int WoId = Integer.parseInt(Utils.GetXMLTagValue(transactions, "WorkOrderId"));
                    description = Utils.GetXMLTagValue(transactions, "Description");
                    int WONumbr = 0;
                    try {
                        WONumbr = Integer.parseInt(Utils.GetXMLTagValue(transactions, "WorkOrderNumber"));
                    } catch (Exception e) {
                    }
                    String WOEmployeeName = Utils.GetXMLTagValue(transactions, "EmployeeName");
                    String WOcustomerName = Utils.GetXMLTagValue(transactions, "CustomerName");
                    String WOtypeGuid = Utils.GetXMLTagValue(transactions, "WorkOrderTypeGuid");
                    String WONotes = Utils.GetXMLTagValue(transactions, "Notes");

                    String WODueDate = Utils.GetXMLTagValue(transactions, "DueDate");
                    long WODueDateTime = 0;
                    if (WODueDate != null)
                        try {
                            WODueDateTime = dF.parse(WODueDate).getTime();
                        } catch (ParseException e) {
                        }
                    String WOStartDate = Utils.GetXMLTagValue(transactions, "StartDate");
                    long WOStartDateTime = 0;
                    if (WOStartDate != null)
                        try {
                            WOStartDateTime = dF.parse(WOStartDate).getTime();
                        } catch (ParseException e) {
                        }

                    int WOstatus = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    String WOAddress = Utils.GetXMLTagValue(transactions, "Address");

                    data1 = Utils.GetXMLTagValue(transactions, "Data1");
                    data2 = Utils.GetXMLTagValue(transactions, "Data2");
                    data3 = Utils.GetXMLTagValue(transactions, "Data3");
                    data4 = Utils.GetXMLTagValue(transactions, "Data4");
                    data5 = Utils.GetXMLTagValue(transactions, "Data5");
                    data6 = Utils.GetXMLTagValue(transactions, "Data6");
                    data7 = Utils.GetXMLTagValue(transactions, "Data7");
                    data8 = Utils.GetXMLTagValue(transactions, "Data8");
                    data9 = Utils.GetXMLTagValue(transactions, "Data9");
                    data10 = Utils.GetXMLTagValue(transactions, "Data10");
                    data11 = Utils.GetXMLTagValue(transactions, "Data11");
                    data12 = Utils.GetXMLTagValue(transactions, "Data12");
                    data13 = Utils.GetXMLTagValue(transactions, "Data13");
                    data14 = Utils.GetXMLTagValue(transactions, "Data14");
                    data15 = Utils.GetXMLTagValue(transactions, "Data15");
                    data16 = Utils.GetXMLTagValue(transactions, "Data16");
                    data17 = Utils.GetXMLTagValue(transactions, "Data17");
                    data18 = Utils.GetXMLTagValue(transactions, "Data18");
                    data19 = Utils.GetXMLTagValue(transactions, "Data19");
                    data20 = Utils.GetXMLTagValue(transactions, "Data20");


                    AppConfiguration.DB.insertOrUpdateWorkOrderRow(WoId, guid, description, WONumbr, WOEmployeeName, WOcustomerName, WOtypeGuid, WONotes
                            , WODueDateTime, WOStartDateTime, WOstatus, WOAddress, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,
                            data11, data12, data13, data14, data15, data16, data17, data18, data19, data20);

                    break;
                case 35: // DeleteWorkOrder

                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteWorkOrderRow(guid);

                    break;
                case 36: // AddWorkOrderType

                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // The Name tag is stored as the description.
                    description = Utils.GetXMLTagValue(transactions, "Name");
                    String WOType = Utils.GetXMLTagValue(transactions, "Code");

                    AppConfiguration.DB.insertOrUpdateWorkOrderTypeRow(guid, description, WOType);


                    break;
                case 37: // DeleteWorkOrderType

                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteWorkOrderTypeRow(guid);

                    break;

                case 38:
                    AppConfiguration.BidListChanged = true;
                    // Same twelve-digit format as operation 28. An unparseable expiration date
                    // leaves 0.
                    final SimpleDateFormat bidFormat = new SimpleDateFormat("ddMMyyyyHHmm");
                    final String BidGuid = Utils.GetXMLTagValue(transactions, "Guid");
                    // Id, Status and Type have no fallback and throw on a bad value.
                    final Integer BidId = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Id"));
                    String BidDescription = Utils.GetXMLTagValue(transactions, "Description");

                    String BidExpDate = Utils.GetXMLTagValue(transactions, "ExpirationDate");
                    long BidExpDateTime = 0;
                    if (BidExpDate != null)
                        try {
                            BidExpDateTime = bidFormat.parse(BidExpDate).getTime();
                        } catch (ParseException e) {
                        }
                    String BidNotes = Utils.GetXMLTagValue(transactions, "Notes");
                    int BidStatus = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Status"));
                    int BidType = Integer.parseInt(Utils.GetXMLTagValue(transactions, "Type"));

                    // Stays 0 unless the first BidResource supplies Flags.
                    int BidFlags = 0;
                    // the bid's own data fields come before the embedded <Task>
                    String bidHeader;
                    // Only a <Task> cuts the header. When the bid carries a <WorkOrder> and no
                    // <Task>, Data1 to Data10 are searched in the whole transaction.
                    if (transactions.contains("<Task>")) {
                        bidHeader = transactions.substring(0, transactions.indexOf("<Task>"));
                    } else {
                        bidHeader = transactions;
                    }
                    String bidData1 = Utils.GetXMLTagValue(bidHeader, "Data1");
                    String bidData2 = Utils.GetXMLTagValue(bidHeader, "Data2");
                    String bidData3 = Utils.GetXMLTagValue(bidHeader, "Data3");
                    String bidData4 = Utils.GetXMLTagValue(bidHeader, "Data4");
                    String bidData5 = Utils.GetXMLTagValue(bidHeader, "Data5");
                    String bidData6 = Utils.GetXMLTagValue(bidHeader, "Data6");
                    String bidData7 = Utils.GetXMLTagValue(bidHeader, "Data7");
                    String bidData8 = Utils.GetXMLTagValue(bidHeader, "Data8");
                    String bidData9 = Utils.GetXMLTagValue(bidHeader, "Data9");
                    String bidData10 = Utils.GetXMLTagValue(bidHeader, "Data10");

                    String BidTaskNumber;
                    String taskName;
                    String taskXml;
                    // A <WorkOrder> takes precedence over a <Task>, and its number comes from
                    // WorkOrderNumber rather than TaskNum. Data1 to Data30 are read from whichever
                    // one was chosen.
                    if (transactions.indexOf("<WorkOrder>") != -1) {
                        taskXml = Utils.GetXMLTagValue(transactions, "WorkOrder");
                        taskName = Utils.GetXMLTagValue(taskXml, "Description");
                        BidTaskNumber = Utils.GetXMLTagValue(taskXml, "WorkOrderNumber");
                    } else {
                        taskXml = Utils.GetXMLTagValue(transactions, "Task");
                        taskName = Utils.GetXMLTagValue(taskXml, "Description");
                        BidTaskNumber = Utils.GetXMLTagValue(taskXml, "TaskNum");
                    }
                    data1 = Utils.GetXMLTagValue(taskXml, "Data1");
                    data2 = Utils.GetXMLTagValue(taskXml, "Data2");
                    data3 = Utils.GetXMLTagValue(taskXml, "Data3");
                    data4 = Utils.GetXMLTagValue(taskXml, "Data4");
                    data5 = Utils.GetXMLTagValue(taskXml, "Data5");
                    data6 = Utils.GetXMLTagValue(taskXml, "Data6");
                    data7 = Utils.GetXMLTagValue(taskXml, "Data7");
                    data8 = Utils.GetXMLTagValue(taskXml, "Data8");
                    data9 = Utils.GetXMLTagValue(taskXml, "Data9");
                    data10 = Utils.GetXMLTagValue(taskXml, "Data10");
                    data11 = Utils.GetXMLTagValue(taskXml, "Data11");
                    data12 = Utils.GetXMLTagValue(taskXml, "Data12");
                    data13 = Utils.GetXMLTagValue(taskXml, "Data13");
                    data14 = Utils.GetXMLTagValue(taskXml, "Data14");
                    data15 = Utils.GetXMLTagValue(taskXml, "Data15");
                    data16 = Utils.GetXMLTagValue(taskXml, "Data16");
                    data17 = Utils.GetXMLTagValue(taskXml, "Data17");
                    data18 = Utils.GetXMLTagValue(taskXml, "Data18");
                    data19 = Utils.GetXMLTagValue(taskXml, "Data19");
                    data20 = Utils.GetXMLTagValue(taskXml, "Data20");
                    data21 = Utils.GetXMLTagValue(taskXml, "Data21");
                    data22 = Utils.GetXMLTagValue(taskXml, "Data22");
                    data23 = Utils.GetXMLTagValue(taskXml, "Data23");
                    data24 = Utils.GetXMLTagValue(taskXml, "Data24");
                    data25 = Utils.GetXMLTagValue(taskXml, "Data25");
                    data26 = Utils.GetXMLTagValue(taskXml, "Data26");
                    data27 = Utils.GetXMLTagValue(taskXml, "Data27");
                    data28 = Utils.GetXMLTagValue(taskXml, "Data28");
                    data29 = Utils.GetXMLTagValue(taskXml, "Data29");
                    data30 = Utils.GetXMLTagValue(taskXml, "Data30");


                    //resources
                    String resources = Utils.GetXMLTagValue(transactions, "Resources");
                    // Must be computed before insertOrUpdateBidRow below, so it reflects whether
                    // the bid existed before this transaction. The BidReceivedByApp report goes
                    // out only for a bid that is new to this device.
                    final boolean extraComandNeeded = !AppConfiguration.DB.isBidExistsWithGuid(BidGuid);
                    // Only the first BidResource is read. LastEntryType is parsed before Flags, so
                    // if it fails, BidFlags stays 0. Any failure in this block keeps the status
                    // sent by the server.
                    if (resources.indexOf("<BidResource>") != -1) {
                        try {
                            String resource = Utils.GetXMLTagValue(resources, "BidResource");
                            int BidLastStatus = Integer.parseInt(Utils.GetXMLTagValue(resource, "LastEntryType"));
                            BidFlags = Integer.parseInt(Utils.GetXMLTagValue(resource, "Flags"));
                            // An accepted bid becomes -2 when IsWinner parses as true and the
                            // server status is not 64. A rejected one becomes 32.
                            // Boolean.parseBoolean gives false for anything but a case-insensitive
                            // "true".
                            if (BidLastStatus == ServerUpdater.eEntryType.AcceptBid.getNumericType() && BidStatus != 64) {
                                boolean isWinner = Boolean.parseBoolean(Utils.GetXMLTagValue(resource, "IsWinner"));
                                if (isWinner)
                                    BidStatus = -2;
                            } else if (BidLastStatus == ServerUpdater.eEntryType.RejectBid.getNumericType()) {
                                BidStatus = 32;
                            }
                        } catch (Exception e) {
                        }
                    } else
                        BidFlags = 0;
                    if (extraComandNeeded)
                        new Thread() {
                            @Override
                            public void run() {
                                ServerUpdater.SendReport(ServerUpdater.eEntryType.BidReceivedByApp,
                                        String.format("<BidGuid>%s</BidGuid>", BidGuid), 0, true, false, true);
                            }
                        }.start();

                    // Runs after the resource adjustments. An incoming status of 2 for a bid held
                    // in memory as Pending is stored as -1 instead.
                    if (AppConfiguration.Bids != null) {
                        for (Bid bid : AppConfiguration.Bids)
                            if (bid.getGuid().equals(BidGuid) && bid.getStatus() == Bid.eBidStatus.Pending && BidStatus == 2)
                                BidStatus = -1;
                    }
                    AppConfiguration.DB.insertOrUpdateBidRow(BidId, BidGuid, BidDescription, BidExpDateTime, BidNotes,
                            BidStatus, BidType, bidData1, bidData2, bidData3, bidData4,
                            bidData5, bidData6, bidData7, bidData8, bidData9, bidData10,
                            taskName, BidTaskNumber, data1, data2, data3, data4,
                            data5, data6, data7, data8, data9, data10,
                            data11, data12, data13, data14, data15, data16, data17, data18, data19, data20,
                            data21, data22, data23, data24, data25, data26, data27, data28, data29, data30, BidFlags);

                    break;
                case 39: // delete BID

                    AppConfiguration.BidListChanged = true;
                    guid = Utils.GetXMLTagValue(transactions, "Guid");

                    AppConfiguration.DB.deleteBidRow(guid);

                    break;

                case 0xFF:
                    // Code 255 acknowledges an outbox row.
                    guid = Utils.GetXMLTagValue(transactions, "Guid");
                    // updateOutboxRowToServerAck runs before the item is read back. A null item
                    // means no files are deleted.
                    AppConfiguration.DB.updateOutboxRowToServerAck(guid);
                    OutboxItem relOutboxItem = AppConfiguration.DB.getOutboxItem(guid);
                    // form-fill reports keep their files while permission 65536 is set
                    if (relOutboxItem != null
                            && (relOutboxItem.getEntryType() != ServerUpdater.eEntryType.TaskFormFill
                                    || !AppConfiguration.CheckPermission3(65536))) {
                        AppConfiguration.DB.deleteFilesRowByOutboxID(relOutboxItem.getID());
                    }
                    break;

                case 254: // delete tasks not assigned to this device
                    // True only when at least one row was deleted. The assignment replaces any
                    // value set earlier in this response.
                    AppConfiguration.TaskListChanged = AppConfiguration.DB.deleteTasksWithResourceGuidDeferentThanMine() > 0;
                    break;
            } // switch (operation)

            // move past the end of the current Transaction
            parsedIndex = in.indexOf("</Transaction>", parsedIndex) + "</Transaction>".length();
        }	// while in.indexOf("<Transaction>")

    }//parseCatalogItems

}
