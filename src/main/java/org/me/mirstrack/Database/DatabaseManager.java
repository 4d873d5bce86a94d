/*
 * Keeps everything the app stores on the device in one SQLite database behind a single shared
 * SQLiteOpenHelper: server data that arrives row by row, outbox entries with their files, and log
 * events. Writes hand positional argument lists to upsert or insert, which pair them with the
 * column names expanded from TABLES, so each caller's arguments must follow its table's column
 * order. Reads run SQL through query, and make turns each cursor row into an object of the
 * requested class. Rows that arrive holding a guid are linked to local ids later by the batch
 * update methods, so those calls must come after the rows they link. Outbox rows move through
 * their status values by the updateOutboxRow methods.
 */
package org.me.mirstrack.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Forms.Form;
import org.me.mirstrack.Forms.FormDataTable;
import org.me.mirstrack.Forms.FormField;
import org.me.mirstrack.Forms.FormLink;
import org.me.mirstrack.Forms.FormPictureAndID;
import org.me.mirstrack.Location.LocationMngr;
import org.me.mirstrack.Logging.LogEvent;
import org.me.mirstrack.Logging.LogEventLevel;
import org.me.mirstrack.NetworkConnection.ServerUpdater;
import org.me.mirstrack.NetworkConnection.ServerUpdater.eEntryType;
import org.me.mirstrack.NetworkConnection.Utils;
import org.me.mirstrack.Objects.Bid;
import org.me.mirstrack.Objects.CatalogCategory;
import org.me.mirstrack.Objects.CatalogItem;
import org.me.mirstrack.Objects.ICatalogCategoryItem;
import org.me.mirstrack.Objects.KeyValuePair;
import org.me.mirstrack.Objects.NameValueCollection;
import org.me.mirstrack.Objects.OutboxItem;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.Objects.PoiLayer;
import org.me.mirstrack.Objects.PredefinedMessage;
import org.me.mirstrack.Objects.Task;
import org.me.mirstrack.Objects.TaskExternalFile;
import org.me.mirstrack.Objects.WorkOrder;
import org.me.mirstrack.Objects.WorkOrderType;

/**
 * The app's local SQLite store: one table per kind of row, one column per value the insertOrUpdate
 * methods take (the "name#N" form stands for name1..nameN), and an _id row id in every table.
 */
public class DatabaseManager extends SQLiteOpenHelper
{
	/**
	 * Stored in files.type by ordinal (insertFilesRow, getSavedPicturesThumbsAsArray), so
	 * reordering or inserting constants changes the meaning of rows already saved.
	 */
	public enum eFileType { Image, Signature, File }

	/**
	 * Each entry is {table name, space separated columns}; the constructor expands every "name#N"
	 * token and onCreate builds the table from the result. The column order is the contract with
	 * the positional values() mapping: tasks takes guid first and priority last, so a column
	 * inserted in the middle shifts every later argument of insertOrUpdateTasksRow. A column added
	 * here also needs a higher version in the constructor, since SQLiteOpenHelper runs onCreate
	 * only for a new database file.
	 */
	private static final String[][] TABLES = {
		{"tasks", "guid description resource_guid employee_name resource_type creation_date start_date due_date status task_num company_guid notes task_type_guid phone mobile contact_name customer_name poi_guid x y address time_windows service_time task_route_guid data#30 order_in_route external_creation_date additional_info external_files limit_cat_codes limit_cat_nums categories email capacity#5 category_flags max_poi_distance flags work_order_id priority"},
		{"task_items", "guid task_guid catalog_item_guid entry_type serial_number default_quantity max_quantity min_quantity data#5 flags"},
		{"task_types", "guid name importance flags code"},
		{"forms", "guid code name description status flags category_guid auto_activate_field_id"},
		{"form_fields", "guid form_guid parent_field_guid type sub_type field_id label input_mask flags hint initial_value_string initial_value_number initial_value_date names item_values defaults min_value_number max_value_number min_value_date max_value_date min_length max_length field_order validation_expression form_data_table_guid url post_parameter limit_cat_guid limit_cat_code limit_poi_customer_number visible_expression read_only_expression file_type file_size_limit initial_value_date_offset ok_expression warning_expression auto_postback_field_id"},
		{"form_links", "guid form_guid type specific_entry_type type_related_filter_guid object_type object_guid"},
		{"form_categories", "guid name"},
		{"form_data_tables", "guid form_data_table_guid is_header row_key column#20"},
		{"catalog_categories", "guid name code parent_guid parent_id has_private"},
		{"catalog_items", "guid name catalog_number description notes price units_in_stock units_in_private_stock category_id category_guid max_discount flags limit_quantities_to_multiples_of picture_url picture_url2"},
		{"catalog_items_private", "guid units_in_private_stock"},
		{"catalog_items_actions", "guid name"},
		{"task_catalog_items_actions", "guid task_guid catalog_item_guid action_guid"},
		{"poi_layers", "guid name customer_number has_private"},
		{"pois", "guid name layer_guid layer_id type x y street house_number city tel1 tel2 fax customer_number data#30 is_private email"},
		{"pois_private", "guid"},
		{"serial_numbers", "guid item_guid serial_number"},
		{"bids", "bid_id guid description expiration_date notes status type data#10 related_description related_number related_data#30 flags"},
		{"work_orders", "wo_id guid description number employee_name customer_name type_guid notes due_date start_date status address data#20"},
		{"work_order_types", "guid name code"},
		{"predefined_messages", "guid name"},
		{"outbox", "guid name data customer task_num creation_date entry_type employee_guid modification_date status location_type lat lon heading speed gps_timestamp app_time guid_for_server last_attempt_to_send display_row1 display_row2 display_row3"},
		{"files", "outbox_id file_key form_guid data thumb type time_stamp file_name"},
		{"logging", "time_stamp level entry_type payload"}
	};

	// Server codes of Task.eTaskStatus and Bid.eBidStatus, in the order of their constants
	private static final int[] TASK_STATUS_CODES = {0, 1, 2, 4, 256, 8, 16, 32, 64, 128, 512, 1024, 2048, 4096, 8192, 65536, 131072, 262144, 524288};
	/**
	 * Indexed like TASK_STATUS_CODES through indexOf: code -1 gives index 6 and code -2 gives
	 * index 7 of Bid.eBidStatus, and a code not listed falls back to index 0.
	 */
	private static final int[] BID_STATUS_CODES = {1, 2, 4, 8, 16, 32, -1, -2, 64};

	/**
	 * Used by getTasksAsArray and read only by task(), which needs the tt_ and wo_ aliases. LEFT
	 * JOIN keeps tasks whose type or work order is not stored; their joined columns come back
	 * NULL. The join matches work_order_id against wo_id, the id passed to
	 * insertOrUpdateWorkOrderRow, not against the work order's _id.
	 */
	private static final String TASKS_QUERY = "SELECT t.*, tt.name AS tt_name, tt.code AS tt_code, tt.importance AS tt_importance, tt.flags AS tt_flags, "
			+ "wo.description AS wo_description, wo.number AS wo_number FROM tasks t LEFT JOIN task_types tt ON tt.guid = t.task_type_guid "
			+ "LEFT JOIN work_orders wo ON wo.wo_id = t.work_order_id ORDER BY t.order_in_route, t.due_date";

	// Columns holding numbers get NUMERIC affinity, so they compare with the (string) query arguments as numbers; the rest are TEXT
	private static final String NUMERIC_COLUMNS = " resource_type creation_date start_date due_date status x y service_time order_in_route external_creation_date"
			+ " capacity category_flags max_poi_distance flags work_order_id priority entry_type default_quantity max_quantity min_quantity importance type"
			+ " sub_type initial_value_number min_value_number max_value_number min_length max_length field_order file_size_limit specific_entry_type"
			+ " object_type is_header price units_in_stock units_in_private_stock category_id max_discount limit_quantities_to_multiples_of parent_id"
			+ " has_private layer_id is_private bid_id expiration_date wo_id number app_time last_attempt_to_send outbox_id time_stamp level ";

	/**
	 * The one helper for the process, created by getInstance; every caller shares its open
	 * database.
	 */
	private static DatabaseManager m_Instance;
	/**
	 * Table name to its expanded column array, filled once in the constructor and only read
	 * afterwards by onCreate and values(); each array keeps the TABLES order.
	 */
	private HashMap<String, String[]> m_Columns = new HashMap<String, String[]>();

	/**
	 * Synchronized so two threads calling at once cannot build two helpers on the same file. The
	 * application context is kept instead of the caller's, so the long-lived singleton does not
	 * hold on to an Activity.
	 */
	public static synchronized DatabaseManager getInstance(Context context)
	{
		if (m_Instance == null)
			m_Instance = new DatabaseManager(context.getApplicationContext());
		return m_Instance;
	}

	/**
	 * Only expands TABLES into m_Columns; opening the file and creating the tables wait for the
	 * first getWritableDatabase call.
	 */
	private DatabaseManager(Context context)
	{
		// Version 1 with the default cursor factory; raising the version makes onUpgrade drop and
		// rebuild every table.
		super(context, "mirstrack.db", null, 1);
		for (String[] table : TABLES)
		{
			ArrayList<String> cols = new ArrayList<String>();
			for (String col : table[1].split(" "))
			{
				// A "#" token stands for numbered columns: "capacity#5" becomes capacity1 through
				// capacity5 and "data#30" becomes data1 through data30, counted from 1 to match
				// the data1 parameters of the insert methods.
				if (col.contains("#"))
					for (int i = 1; i <= Integer.parseInt(col.substring(col.indexOf('#') + 1)); i++)
						cols.add(col.substring(0, col.indexOf('#')) + i);
				else
					cols.add(col);
			}
			// The order of cols is the order in which values() assigns positional arguments.
			m_Columns.put(table[0], cols.toArray(new String[cols.size()]));
		}
	}

	/**
	 * Runs once, when the database file is first created. Each table gets an AUTOINCREMENT _id
	 * primary key ahead of its own columns, so SQLite never hands a deleted row's id to a later
	 * row.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		for (String[] table : TABLES)
		{
			StringBuilder sql = new StringBuilder("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			// Trailing digits are stripped before the lookup, so numbered columns share their base
			// name's type: capacity3 becomes "capacity" and is NUMERIC, data5 becomes "data" and
			// is TEXT. The spaces around the name make it match whole tokens only, so file_type
			// and location_type stay TEXT although " type " is listed.
			for (String col : m_Columns.get(table[0]))
				sql.append(", ").append(col).append(NUMERIC_COLUMNS.contains(" " + col.replaceAll("[0-9]+$", "") + " ") ? " NUMERIC" : " TEXT");
			db.execSQL(sql.append(")").toString());
		}
	}

	/**
	 * Any version change drops every table, outbox, files and logging included, and rebuilds them
	 * empty, so entries not yet sent are lost on upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		for (String[] table : TABLES)
			db.execSQL("DROP TABLE IF EXISTS " + table[0]);
		onCreate(db);
	}

	/**
	 * Forces the database to open, running onCreate on first use, so later calls find the tables
	 * ready.
	 */
	public void open()
	{
		getWritableDatabase();
	}

	// ---------------------------------------------------------------- generic helpers

	private SQLiteDatabase db()
	{
		// SQLiteOpenHelper keeps the database it opened and returns the same instance on each
		// call, so calling this per statement does not reopen the file.
		return getWritableDatabase();
	}

	/** The values go to the table's first columns, in order. */
	private ContentValues values(String table, Object... values)
	{
		// Pairs the i-th value with the i-th expanded column; more values than columns throws
		// ArrayIndexOutOfBoundsException, while fewer leave the remaining columns out, so an
		// update keeps their values and an insert leaves them NULL.
		String[] cols = m_Columns.get(table);
		ContentValues cv = new ContentValues();
		for (int i = 0; i < values.length; i++)
		{
			Object v = values[i];
			// Each Java type maps to its SQLite storage: null stays NULL, Boolean becomes the
			// integer 1 or 0, byte[] becomes a blob, and anything else, such as String, is stored
			// through toString and then converted by the column's affinity.
			if (v == null) cv.putNull(cols[i]);
			else if (v instanceof Integer) cv.put(cols[i], (Integer) v);
			else if (v instanceof Long) cv.put(cols[i], (Long) v);
			else if (v instanceof Double) cv.put(cols[i], (Double) v);
			else if (v instanceof Boolean) cv.put(cols[i], (Boolean) v ? 1 : 0);
			else if (v instanceof byte[]) cv.put(cols[i], (byte[]) v);
			else cv.put(cols[i], v.toString());
		}
		return cv;
	}

	/** Updates the row whose key column equals the key value, or inserts it, keeping the _id of an existing row. */
	private void upsert(String table, String key, Object... values)
	{
		// The update and the insert use the same ContentValues, so a row found by its key gets
		// every listed column overwritten, including columns passed as null.
		ContentValues cv = values(table, values);
		// The key value is read back from the ContentValues by column name, so the key need not be
		// the first argument: bids and work_orders pass their server id first and key on guid.
		// Updating in place keeps _id, which catalog_items.category_id and
		// catalog_categories.parent_id hold after the batch updates.
		if (db().update(table, cv, key + " = ?", new String[] { cv.getAsString(key) }) == 0)
			db().insert(table, null, cv);
	}

	/**
	 * Always adds a row; returns the new _id from SQLiteDatabase.insert, or -1 when the insert
	 * fails.
	 */
	private long insert(String table, Object... values)
	{
		return db().insert(table, null, values(table, values));
	}

	/**
	 * A null where clause with no arguments deletes every row of the table, which
	 * deleteCatalogItemPrivateTable and deletePoisPrivateTable rely on. Returns the number of rows
	 * removed.
	 */
	private int delete(String table, String where, Object... args)
	{
		return db().delete(table, where, strings(args));
	}

	private int update(String table, String where, Object[] args, String col, Object value)
	{
		ContentValues cv = new ContentValues();
		// The value is bound as text; a NUMERIC column turns a numeric string back into a number,
		// so status 4 is stored as the integer 4 and a stock of 3.5 as the real 3.5.
		cv.put(col, value == null ? null : value.toString());
		return db().update(table, cv, where, strings(args));
	}

	/**
	 * Turns query arguments into the string array SQLite binds; each argument compares as text
	 * unless the column's affinity converts it.
	 */
	private static String[] strings(Object... args)
	{
		String[] res = new String[args.length];
		for (int i = 0; i < args.length; i++)
			res[i] = args[i] == null ? "" : args[i].toString();
		return res;
	}

	/**
	 * Every read goes through this raw query; the caller owns the cursor and must close it, as
	 * scalar, list and getSavedPictureAsByteArray do in finally blocks.
	 */
	private Cursor query(String sql, Object... args)
	{
		return db().rawQuery(sql, strings(args));
	}

	/** First column of the first row, or null. */
	private String scalar(String sql, Object... args)
	{
		Cursor c = query(sql, args);
		try
		{
			// A missing row and a NULL value both give null, so callers cannot tell them apart.
			// Only the first row is read, so with several matches the SQL's row order decides the
			// result.
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	private boolean exists(String sql, Object... args)
	{
		// SELECT EXISTS(...) always yields exactly one row holding 0 or 1, so scalar cannot return
		// null here and comparing with "1" is enough.
		return scalar("SELECT EXISTS(" + sql + ")", args).equals("1");
	}

	/**
	 * The cast holds only while T matches what make returns for kind: list(Long.class, ...) yields
	 * Long ids and list(String.class, ...) yields the text of the value column.
	 */
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> list(Class<?> kind, String sql, Object... args)
	{
		ArrayList<T> res = new ArrayList<T>();
		Cursor c = query(sql, args);
		try
		{
			// Each row is converted through make as soon as it is read; an exception there still
			// closes the cursor through finally.
			while (c.moveToNext())
				res.add((T) make(kind, c));
		}
		finally
		{
			c.close();
		}
		return res;
	}

	/**
	 * Reads every matching row and keeps the first, so the SQL's ORDER BY decides which one is
	 * returned; null when nothing matches.
	 */
	private <T> T first(Class<?> kind, String sql, Object... args)
	{
		ArrayList<T> res = list(kind, sql, args);
		return res.size() > 0 ? res.get(0) : null;
	}

	/** Adds "AND col IN (?,...)" for a comma separated list; nothing for an empty one. */
	private static String in(String col, String csv, ArrayList<Object> args)
	{
		// Null, empty or blank lists give null so the caller can leave the condition out entirely.
		if (csv == null || csv.trim().length() == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String v : csv.split(","))
		{
			// One placeholder per item: "A, B" gives "?,?" with the trimmed arguments "A" and "B".
			// The returned fragment has no leading AND; callers add it, and some pass an opening
			// subquery as col and close it themselves.
			sb.append(sb.length() > 0 ? ",?" : "?");
			args.add(v.trim());
		}
		// The arguments are appended to the shared list in call order, so a caller must place the
		// fragments in the SQL in the same order it built them, or the placeholders bind the wrong
		// values.
		return col + " IN (" + sb + ")";
	}

	/**
	 * These getters look columns up by name and throw IllegalArgumentException when the SELECT
	 * lacks one, which is why some queries alias columns they do not have. s keeps NULL as null.
	 */
	private static String s(Cursor c, String col) { int i = c.getColumnIndexOrThrow(col); return c.isNull(i) ? null : c.getString(i); }
	/**
	 * With Android's SQLite cursors i, l and d read a NULL column as 0, so NULL and 0 come out the
	 * same.
	 */
	private static int i(Cursor c, String col) { return c.getInt(c.getColumnIndexOrThrow(col)); }
	private static long l(Cursor c, String col) { return c.getLong(c.getColumnIndexOrThrow(col)); }
	private static double d(Cursor c, String col) { return c.getDouble(c.getColumnIndexOrThrow(col)); }
	/**
	 * in and dn return boxed values so NULL stays null, for nullable numbers such as sub_type,
	 * parent_id or min_length.
	 */
	private static Integer in(Cursor c, String col) { int i = c.getColumnIndexOrThrow(col); return c.isNull(i) ? null : c.getInt(i); }
	private static Double dn(Cursor c, String col) { int i = c.getColumnIndexOrThrow(col); return c.isNull(i) ? null : c.getDouble(i); }

	/**
	 * Reads prefix1 to prefixN into indexes 0 to n-1: s(c, "data", 30) puts data1 at index 0 and
	 * data30 at index 29.
	 */
	private static String[] s(Cursor c, String prefix, int n)
	{
		String[] res = new String[n];
		for (int i = 0; i < n; i++)
			res[i] = s(c, prefix + (i + 1));
		return res;
	}

	/**
	 * Turns a server status code into the enum ordinal at the same position: task code 256 gives
	 * index 4 and code 8 gives index 5 in TASK_STATUS_CODES.
	 */
	private static int indexOf(int[] codes, int code)
	{
		for (int i = 0; i < codes.length; i++)
			if (codes[i] == code)
				return i;
		// A code not in the table maps to index 0, the first enum constant, rather than failing.
		return 0;
	}

	// ---------------------------------------------------------------- row -> object

	private Object make(Class<?> kind, Cursor c)
	{
		// Dispatches on the requested class; each branch reads columns by name, so the query
		// behind a list or first call must select all the columns its branch reads.
		if (kind == Task.class) return task(c);
		if (kind == Form.class) return new Form(s(c, "guid"), s(c, "code"), s(c, "name"), s(c, "description"), i(c, "status"), i(c, "flags"), s(c, "category_guid"), s(c, "auto_activate_field_id"));
		if (kind == FormField.class) return formField(c);
		// specific_entry_type is read boxed so a link without an entry type keeps null, the case
		// getFormsLinks matches with IS NULL.
		if (kind == FormLink.class) return new FormLink(s(c, "guid"), s(c, "form_guid"), i(c, "type"), in(c, "specific_entry_type"), s(c, "type_related_filter_guid"), i(c, "object_type"), s(c, "object_guid"));
		if (kind == FormDataTable.class)
		{
			String[] col = s(c, "column", 20);
			// is_header holds 1 or 0 as written by values(); any value other than 1 reads as a
			// data row.
			return new FormDataTable(s(c, "guid"), s(c, "form_data_table_guid"), i(c, "is_header") == 1, s(c, "row_key"), col[0], col[1], col[2], col[3], col[4], col[5],
					col[6], col[7], col[8], col[9], col[10], col[11], col[12], col[13], col[14], col[15], col[16], col[17], col[18], col[19]);
		}
		// The local _id becomes the category's id, and parent_id stays null until
		// updateCatalogCategoriesParentID fills it.
		if (kind == CatalogCategory.class) return new CatalogCategory(i(c, "_id"), s(c, "guid"), s(c, "name"), s(c, "code"), s(c, "parent_guid"), in(c, "parent_id"));
		if (kind == CatalogItem.class) return new CatalogItem(s(c, "guid"), s(c, "name"), s(c, "catalog_number"), d(c, "price"), i(c, "category_id"),
				s(c, "picture_url"), s(c, "picture_url2"));
		if (kind == PoiLayer.class) return new PoiLayer(i(c, "_id"), s(c, "guid"), s(c, "name"), s(c, "customer_number"));
		if (kind == POI.class) return poi(c);
		if (kind == Bid.class) return bid(c);
		if (kind == OutboxItem.class)
		{
			// location_type holds an enum constant's name, written by the updateOutboxRowToReady
			// methods, so valueOf turns it back; rows never made ready keep NULL and give null.
			String locationType = s(c, "location_type");
			// status is stored as an OutboxStatus ordinal and used directly as an index into
			// values(), so the constants must keep their order. The location columns are TEXT and
			// are passed on as strings.
			return new OutboxItem(l(c, "_id"), s(c, "guid"), s(c, "name"), s(c, "data"), s(c, "customer"), s(c, "task_num"), s(c, "creation_date"),
					s(c, "modification_date"), OutboxItem.OutboxStatus.values()[i(c, "status")], eEntryType.getValue(i(c, "entry_type")),
					locationType == null ? null : LocationMngr.eLocationType.valueOf(locationType), s(c, "lat"), s(c, "lon"), s(c, "heading"), s(c, "speed"),
					s(c, "gps_timestamp"), l(c, "app_time"), s(c, "guid_for_server"), l(c, "last_attempt_to_send"), s(c, "display_row1"), s(c, "display_row2"),
					s(c, "display_row3"), s(c, "employee_guid"));
		}
		if (kind == LogEvent.class)
		{
			// entry_type is first read boxed because i() reads NULL as 0, which would look up
			// entry type 0 instead of keeping null for an event stored without one.
			LogEvent event = new LogEvent(l(c, "_id"), new Date(l(c, "time_stamp")), LogEventLevel.getValue(i(c, "level")), null,
					in(c, "entry_type") == null ? null : eEntryType.getValue(i(c, "entry_type")), null, null);
			event.setPayLoad(s(c, "payload"));
			return event;
		}
		// Key is the file key and Value the row id as text, matching the two columns
		// getFileIDAndGuidAsArray selects.
		if (kind == KeyValuePair.class) return new KeyValuePair(s(c, "file_key"), s(c, "_id"));
		if (kind == PredefinedMessage.class) return new PredefinedMessage(s(c, "guid"), s(c, "name"));
		if (kind == WorkOrderType.class) return new WorkOrderType(s(c, "guid"), s(c, "name"), s(c, "code"));
		if (kind == WorkOrder.class)
		{
			String[] data = s(c, "data", 20);
			// Counts bit positions up to the highest set bit: status 1 gives 1, 2 gives 2, and 4
			// gives 3 because the loop shifts 4, 2, 1 to 0 in three steps; 0 or a negative value
			// gives 0.
			int status = 0;
			for (int st = i(c, "status"); st > 0; st >>= 1)
				status++;
			// The count indexes eWorkOrderStatus, capped at its last constant, so a flag above the
			// listed ones still maps to a constant.
			return new WorkOrder(l(c, "wo_id"), s(c, "guid"), s(c, "description"), i(c, "number"), s(c, "employee_name"), s(c, "customer_name"), s(c, "type_guid"),
					WorkOrder.eWorkOrderStatus.values()[Math.min(status, WorkOrder.eWorkOrderStatus.values().length - 1)], s(c, "notes"), l(c, "due_date"),
					l(c, "start_date"), s(c, "address"), data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9],
					data[10], data[11], data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19]);
		}
		// Used for id-only queries such as the acknowledged outbox ids, which select just _id.
		if (kind == Long.class) return l(c, "_id");
		// Any other class reads a column named value as text, which is why
		// getFormDataTablesAsArray aliases its column AS value.
		return s(c, "value");
	}

	/**
	 * Reads a row of TASKS_QUERY; the tt_ and wo_ columns exist only there, so a plain SELECT from
	 * tasks would throw in getColumnIndexOrThrow.
	 */
	private Task task(Cursor c)
	{
		String[] d = s(c, "data", 30);
		String codes = s(c, "limit_cat_codes"), nums = s(c, "limit_cat_nums");
		// Read boxed because a task without a stored work order gets a NULL wo_number from the
		// LEFT JOIN, which is passed on as 0.
		Integer woNumber = in(c, "wo_number");
		// Status goes through indexOf to the enum; x and y narrow to float for the PointF; the
		// limit flag is true when either limit_cat_codes or limit_cat_nums is non-empty; a task
		// type not stored gives 0 for importance and flags.
		return new Task(s(c, "description"), s(c, "task_num"), s(c, "employee_name"), s(c, "tt_name"), s(c, "notes"), s(c, "phone"), s(c, "mobile"),
				s(c, "contact_name"), s(c, "time_windows"), d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], d[11], d[12], d[13], d[14],
				d[15], d[16], d[17], d[18], d[19], d[20], d[21], d[22], d[23], d[24], d[25], d[26], d[27], d[28], d[29], s(c, "address"), l(c, "start_date"),
				new PointF((float) d(c, "x"), (float) d(c, "y")), l(c, "due_date"), s(c, "customer_name"), s(c, "poi_guid"),
				Task.eTaskStatus.values()[indexOf(TASK_STATUS_CODES, i(c, "status"))], additionalInfo(s(c, "additional_info")),
				externalFiles(s(c, "external_files")), (codes != null && codes.length() > 0) || (nums != null && nums.length() > 0), s(c, "tt_code"),
				s(c, "task_type_guid"), codes, nums, (short) i(c, "tt_importance"), s(c, "guid"), i(c, "category_flags"), d(c, "max_poi_distance"),
				i(c, "flags"), i(c, "order_in_route"), s(c, "email"), s(c, "categories"), i(c, "tt_flags"), i(c, "work_order_id"),
				s(c, "wo_description"), woNumber == null ? 0 : woNumber, i(c, "priority"));
	}

	/** Same InfoItem layout as the task list message. */
	private static ArrayList<NameValueCollection> additionalInfo(String xml)
	{
		// Null, or text without an InfoItem tag, returns an empty list.
		ArrayList<NameValueCollection> res = new ArrayList<NameValueCollection>();
		// Each pass handles one InfoItem, then cuts xml past the first closing tag so the next
		// pass sees the following one; the loop stops when no opening tag is left.
		while (xml != null && xml.indexOf("<InfoItem>") != -1)
		{
			String infoItem = Utils.GetXMLTagValue(xml, "InfoItem");
			NameValueCollection nv = new NameValueCollection(Utils.GetXMLTagValue(infoItem, "Name"));
			// The same cut-and-repeat inside the InfoItem adds each Item's Text and Value pair to
			// its collection, in document order.
			while (infoItem.indexOf("<Item>") != -1)
			{
				String item = Utils.GetXMLTagValue(infoItem, "Item");
				nv.Add(Utils.GetXMLTagValue(item, "Text"), Utils.GetXMLTagValue(item, "Value"));
				infoItem = infoItem.substring(infoItem.indexOf("</Item>") + "</Item>".length());
			}
			res.add(nv);
			xml = xml.substring(xml.indexOf("</InfoItem>") + "</InfoItem>".length());
		}
		return res;
	}

	/** Same TaskExternalFile layout as the task list message. */
	private static ArrayList<TaskExternalFile> externalFiles(String xml)
	{
		// Works like additionalInfo, one TaskExternalFile per pass; null gives an empty list.
		ArrayList<TaskExternalFile> res = new ArrayList<TaskExternalFile>();
		while (xml != null && xml.indexOf("<TaskExternalFile>") != -1)
		{
			String file = Utils.GetXMLTagValue(xml, "TaskExternalFile");
			// Only the exact text ServerProxied selects that access type; any other AccessType
			// value becomes DirectAccess.
			res.add(new TaskExternalFile(Utils.GetXMLTagValue(file, "Id"), Utils.GetXMLTagValue(file, "Name"), Utils.GetXMLTagValue(file, "Url"),
					Utils.GetXMLTagValue(file, "AccessType").equals("ServerProxied") ? TaskExternalFile.AccessType.ServerProxied : TaskExternalFile.AccessType.DirectAccess));
			xml = xml.substring(xml.indexOf("</TaskExternalFile>") + "</TaskExternalFile>".length());
		}
		return res;
	}

	/**
	 * Nullable numeric settings use the boxed getters so an unset minimum, maximum, length or
	 * initial number stays null instead of becoming 0.
	 */
	private FormField formField(Cursor c)
	{
		return new FormField(s(c, "guid"), i(c, "type"), in(c, "sub_type"), s(c, "field_id"), s(c, "label"), s(c, "input_mask"), i(c, "flags"), s(c, "hint"),
				s(c, "initial_value_string"), dn(c, "initial_value_number"), s(c, "initial_value_date"), s(c, "names"), s(c, "item_values"), s(c, "defaults"),
				dn(c, "min_value_number"), dn(c, "max_value_number"), s(c, "min_value_date"), s(c, "max_value_date"), in(c, "min_length"), in(c, "max_length"),
				i(c, "field_order"), s(c, "validation_expression"), s(c, "form_data_table_guid"), s(c, "url"), s(c, "post_parameter"), s(c, "limit_cat_guid"),
				s(c, "limit_cat_code"), s(c, "limit_poi_customer_number"), s(c, "visible_expression"), s(c, "read_only_expression"), s(c, "file_type"),
				i(c, "file_size_limit"), s(c, "initial_value_date_offset"), s(c, "ok_expression"), s(c, "warning_expression"), s(c, "auto_postback_field_id"));
	}

	/**
	 * The distance from the device is computed at read time, so it follows the location at the
	 * moment of the query, not when the row was stored.
	 */
	private POI poi(Cursor c)
	{
		String[] d = s(c, "data", 30);
		double x = d(c, "x"), y = d(c, "y");
		// Same argument order as the task distance checks: latitude (y), longitude (x), then the device
		double distance = (x != 0 || y != 0) && LocationMngr.hasLocation()
				? org.me.mirstrack.Utils.calcHaversineDistance((float) y, (float) x, LocationMngr.getLatitudeDouble(), LocationMngr.getLongitudeDouble())
				: Double.MAX_VALUE;
		// A NULL layer_id, as for a POI stored without a layer id and not yet linked by
		// updatePois, becomes -1.
		Integer layerID = in(c, "layer_id");
		// Distance is Double.MAX_VALUE when the POI sits at 0,0 or the device has no location, so
		// such POIs compare as farthest.
		return new POI(s(c, "guid"), s(c, "name"), i(c, "type"), "", s(c, "city"), s(c, "street"), s(c, "house_number"), x, y, s(c, "customer_number"),
				d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], d[11], d[12], d[13], d[14], d[15], d[16], d[17], d[18], d[19], d[20],
				d[21], d[22], d[23], d[24], d[25], d[26], d[27], d[28], d[29], s(c, "tel1"), s(c, "tel2"), s(c, "fax"), layerID == null ? -1 : layerID,
				s(c, "email"), distance);
	}

	/**
	 * data1 to data10 and related_data1 to related_data30 go to the Bid in column order; status
	 * goes through BID_STATUS_CODES.
	 */
	private Bid bid(Cursor c)
	{
		String[] d = s(c, "data", 10), r = s(c, "related_data", 30);
		return new Bid(l(c, "bid_id"), s(c, "guid"), s(c, "description"), l(c, "expiration_date"), s(c, "notes"),
				Bid.eBidStatus.values()[indexOf(BID_STATUS_CODES, i(c, "status"))], i(c, "type"), d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9],
				s(c, "related_description"), s(c, "related_number"), r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13],
				r[14], r[15], r[16], r[17], r[18], r[19], r[20], r[21], r[22], r[23], r[24], r[25], r[26], r[27], r[28], r[29], i(c, "flags"));
	}

	// ---------------------------------------------------------------- tasks, task items, task types

	public void insertOrUpdateTasksRow(String guid, String description, String resourceGuid, String employeeName, int resourceType, long creationDate,
			long startDate, long dueDate, int status, String taskNum, String companyGuid, String notes, String taskTypeGuid, String phone, String mobile,
			String contactName, String customerName, String poiGuid, double x, double y, String address, String timeWindows, int serviceTime,
			String taskRouteGuid, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8,
			String data9, String data10, String data11, String data12, String data13, String data14, String data15, String data16, String data17,
			String data18, String data19, String data20, String data21, String data22, String data23, String data24, String data25, String data26,
			String data27, String data28, String data29, String data30, int orderInRoute, long externalCreationDate, String additionalInfoXml,
			String externalFiles, String limitCatCodes, String limitCatNums, String categories, String email, double capacity1, double capacity2,
			double capacity3, double capacity4, double capacity5, int categoryFlags, double maxPoiDistance, int flags, int workOrderID, int priority)
	{
		// The argument list mirrors the tasks columns in TABLES one for one; status is the server
		// code that task() maps through TASK_STATUS_CODES, and keying on guid keeps the row's _id
		// on updates.
		upsert("tasks", "guid", guid, description, resourceGuid, employeeName, resourceType, creationDate, startDate, dueDate, status, taskNum,
				companyGuid, notes, taskTypeGuid, phone, mobile, contactName, customerName, poiGuid, x, y, address, timeWindows, serviceTime, taskRouteGuid,
				data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18,
				data19, data20, data21, data22, data23, data24, data25, data26, data27, data28, data29, data30, orderInRoute, externalCreationDate,
				additionalInfoXml, externalFiles, limitCatCodes, limitCatNums, categories, email, capacity1, capacity2, capacity3, capacity4, capacity5,
				categoryFlags, maxPoiDistance, flags, workOrderID, priority);
	}

	public void deleteTaskRow(String guid) { delete("tasks", "guid = ?", guid); }

	public int deleteTasksWithResourceGuidDeferentThanMine()
	{
		// IFNULL makes a task with no resource guid compare as '': with employee guid E such a
		// task is deleted along with other employees' tasks, while with no employee guid only
		// tasks carrying some resource guid go. Returns the number deleted.
		return delete("tasks", "IFNULL(resource_guid, '') <> ?", AppConfiguration.EmployeeGuid == null ? "" : AppConfiguration.EmployeeGuid);
	}

	/**
	 * Takes the server status code, as insertOrUpdateTasksRow does, not the enum ordinal.
	 */
	public void updateTaskStatusRow(String guid, int status) { update("tasks", "guid = ?", new Object[] { guid }, "status", status); }

	public String getTaskNumber(String guid) { return scalar("SELECT task_num FROM tasks WHERE guid = ?", guid); }

	/**
	 * Null when the task is not stored or its flags are NULL; the NUMERIC column returns plain
	 * digits that valueOf parses.
	 */
	public Integer getTaskFlags(String guid)
	{
		String flags = scalar("SELECT flags FROM tasks WHERE guid = ?", guid);
		return flags == null ? null : Integer.valueOf(flags);
	}

	/**
	 * Ordered by route position, then by due date.
	 */
	public ArrayList<Task> getTasksAsArray() { return list(Task.class, TASKS_QUERY); }

	public void insertOrUpdateTaskItemRow(String guid, String taskGuid, String catalogItemGuid, int entryType, String serialNumber, double defaultQuantity,
			double maxQuantity, double minQuantity, String data1, String data2, String data3, String data4, String data5, int flags)
	{
		// Keyed on guid; the arguments follow the task_items columns in TABLES.
		upsert("task_items", "guid", guid, taskGuid, catalogItemGuid, entryType, serialNumber, defaultQuantity, maxQuantity, minQuantity,
				data1, data2, data3, data4, data5, flags);
	}

	public void deleteTaskItemRow(String guid) { delete("task_items", "guid = ?", guid); }

	public void insertOrUpdateTaskTypesRow(String guid, String name, int importance, int flags, String code)
	{
		upsert("task_types", "guid", guid, name, importance, flags, code);
	}

	public void deleteTaskTypeRow(String guid) { delete("task_types", "guid = ?", guid); }
	public String getTaskTypeName(String guid) { return scalar("SELECT name FROM task_types WHERE guid = ?", guid); }
	public String getTaskTypeCode(String guid) { return scalar("SELECT code FROM task_types WHERE guid = ?", guid); }

	// ---------------------------------------------------------------- forms

	public void insertOrUpdateFormRow(String guid, String code, String name, String description, int status, int flags, String categoryGuid,
			String autoActivateFieldId)
	{
		upsert("forms", "guid", guid, code, name, description, status, flags, categoryGuid, autoActivateFieldId);
	}

	/** Also drops the forms of this form still saved (not yet sent) in the outbox, with their files. */
	public void deleteFormRowAndOutboxRowByFormGuid(String guid)
	{
		delete("forms", "guid = ?", guid);
		// Files go before their outbox rows because this subquery finds them through the outbox
		// rows deleted next.
		delete("files", "outbox_id IN (SELECT _id FROM outbox WHERE guid = ? AND status = 0)", guid);
		delete("outbox", "guid = ? AND status = 0", guid);
	}

	// status 4 is PreDeleted
	public Form getFormWithoutPreDeleted(String guid, boolean showPreDeleted)
	{
		// showPreDeleted true drops the status filter so pre-deleted forms are found too; the guid
		// is bound as an argument.
		return first(Form.class, "SELECT * FROM forms WHERE guid = ?" + (showPreDeleted ? "" : " AND status <> 4"), guid);
	}

	public Form getForm(String guid, String code, boolean byCode, boolean showPreDeleted)
	{
		// Only the column name is chosen, between two literals; the value is bound, and the
		// argument byCode does not select is ignored.
		return first(Form.class, "SELECT * FROM forms WHERE " + (byCode ? "code" : "guid") + " = ?" + (showPreDeleted ? "" : " AND status <> 4"),
				byCode ? code : guid);
	}

	public ArrayList<Form> getFormsWithoutPreDeletedAsArray(boolean showPreDeleted)
	{
		// Sorted by name, with or without pre-deleted forms.
		return list(Form.class, "SELECT * FROM forms" + (showPreDeleted ? "" : " WHERE status <> 4") + " ORDER BY name");
	}

	/** The forms of the links, in link order, each once. */
	public ArrayList<Form> getFormsWithoutPreDeletedAsArray(ArrayList<FormLink> links, boolean showPreDeleted)
	{
		ArrayList<Form> res = new ArrayList<Form>();
		ArrayList<String> guids = new ArrayList<String>();
		for (FormLink link : links)
		{
			// guids records every link's form guid, found or not, so a repeated guid is skipped
			// without another query: links A, B, A query A and B once each and return at most two
			// forms.
			Form form = guids.contains(link.getFormGuid()) ? null : getFormWithoutPreDeleted(link.getFormGuid(), showPreDeleted);
			guids.add(link.getFormGuid());
			if (form != null)
				res.add(form);
		}
		return res;
	}

	public void insertOrUpdateFormFieldRow(String guid, String formGuid, String parentFieldGuid, int type, Integer subType, String id, String label,
			String inputMask, int flags, String hint, String initialValueString, Double initialValueNumber, String initialValueDate, String names,
			String values, String defaults, Double minValueNumber, Double maxValueNumber, String minValueDate, String maxValueDate, Integer minLength,
			Integer maxLength, int order, String validationExpression, String formDataTableGuid, String url, String postParameter,
			String limitToCatalogCategoryGuid, String limitToCatalogCategoryCode, String limitToPoiCustomerNumber, String visibleExpression,
			String readOnlyExpression, String fileType, int fileSizeLimit, String initialValueDateOffset, String okExpression, String warningExpression,
			String autoPostbackFieldId)
	{
		upsert("form_fields", "guid", guid, formGuid, parentFieldGuid, type, subType, id, label, inputMask, flags, hint, initialValueString,
				initialValueNumber, initialValueDate, names, values, defaults, minValueNumber, maxValueNumber, minValueDate, maxValueDate, minLength,
				maxLength, order, validationExpression, formDataTableGuid, url, postParameter, limitToCatalogCategoryGuid, limitToCatalogCategoryCode,
				limitToPoiCustomerNumber, visibleExpression, readOnlyExpression, fileType, fileSizeLimit, initialValueDateOffset, okExpression,
				warningExpression, autoPostbackFieldId);
	}

	public void deleteFormFieldRow(String guid) { delete("form_fields", "guid = ?", guid); }

	/** The form's top fields (parentFieldGuid null) or the fields of one table field, in field order. */
	public ArrayList<FormField> getFormFieldsAsArray(String formGuid, String parentFieldGuid)
	{
		// A null parent selects the top fields, stored as either NULL or ''; IFNULL makes both
		// match.
		if (parentFieldGuid == null)
			return list(FormField.class, "SELECT * FROM form_fields WHERE form_guid = ? AND IFNULL(parent_field_guid, '') = '' ORDER BY field_order", formGuid);
		return list(FormField.class, "SELECT * FROM form_fields WHERE form_guid = ? AND parent_field_guid = ? ORDER BY field_order", formGuid, parentFieldGuid);
	}

	public void insertOrUpdateFormLinkRow(String guid, String formGuid, int type, Integer specificEntryType, String typeRelatedFilterGuid, int objectType,
			String objectGuid)
	{
		upsert("form_links", "guid", guid, formGuid, type, specificEntryType, typeRelatedFilterGuid, objectType, objectGuid);
	}

	public void deleteFormLinkRow(String guid) { delete("form_links", "guid = ?", guid); }

	/** A null entry type or category matches only the links that have none. */
	public ArrayList<FormLink> getFormsLinks(FormLink.eType type, ServerUpdater.eEntryType entryType, String categoryGuid)
	{
		// Arguments are collected in the order their placeholders are appended, so the conditions
		// below must keep that order.
		ArrayList<Object> args = new ArrayList<Object>();
		// type is compared as the FormLink.eType ordinal and entryType as its numeric server
		// value.
		args.add(type.ordinal());
		String sql = "SELECT * FROM form_links WHERE type = ?";
		if (entryType == null)
			sql += " AND specific_entry_type IS NULL";
		else
		{
			sql += " AND specific_entry_type = ?";
			args.add(entryType.getNumericType());
		}
		if (categoryGuid == null)
			sql += " AND IFNULL(type_related_filter_guid, '') = ''";
		else
		{
			sql += " AND type_related_filter_guid = ?";
			args.add(categoryGuid);
		}
		// Example: entryType null and category C give "type = ? AND specific_entry_type IS NULL
		// AND type_related_filter_guid = ?" with the ordinal and C.
		return list(FormLink.class, sql, args.toArray());
	}

	public void insertOrUpdateFormCategoryRow(String guid, String name) { upsert("form_categories", "guid", guid, name); }
	public void deleteFormCategoryRow(String guid) { delete("form_categories", "guid = ?", guid); }

	/**
	 * Maps each category guid to its name, in no set order.
	 */
	public HashMap<String, String> getFormCategories()
	{
		HashMap<String, String> res = new HashMap<String, String>();
		Cursor c = query("SELECT guid, name FROM form_categories");
		try
		{
			while (c.moveToNext())
				res.put(c.getString(0), c.getString(1));
		}
		finally
		{
			c.close();
		}
		return res;
	}

	public void insertOrUpdateFormDataTableRow(String guid, String formDataTableGuid, boolean isHeader, String key, String c1, String c2, String c3,
			String c4, String c5, String c6, String c7, String c8, String c9, String c10, String c11, String c12, String c13, String c14, String c15,
			String c16, String c17, String c18, String c19, String c20)
	{
		// isHeader is stored as 1 or 0 by values(); key goes to row_key and c1 to c20 to column1
		// to column20.
		upsert("form_data_tables", "guid", guid, formDataTableGuid, isHeader, key, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15,
				c16, c17, c18, c19, c20);
	}

	public void deleteFormDataTableRow(String guid) { delete("form_data_tables", "guid = ?", guid); }

	public FormDataTable getFormDataTablesHeaders(String formDataTableGuid)
	{
		// The row stored with isHeader true; with several, the first one returned.
		return first(FormDataTable.class, "SELECT * FROM form_data_tables WHERE form_data_table_guid = ? AND is_header = 1", formDataTableGuid);
	}

	/** Data rows whose first columns equal the selections, as "WHERE ..." with its arguments. */
	private String dataTableWhere(String formDataTableGuid, ArrayList<String> selections, ArrayList<Object> args)
	{
		// The table guid is added before the selections so the placeholders bind in order; the
		// fragment starts with FROM so callers put their own SELECT list in front.
		args.add(formDataTableGuid);
		StringBuilder where = new StringBuilder(" FROM form_data_tables WHERE form_data_table_guid = ? AND is_header = 0");
		for (int col = 0; col < selections.size(); col++)
		{
			where.append(" AND column").append(col + 1).append(" = ?");
			// Selection i matches column i+1: selections A and B give "column1 = ? AND column2 =
			// ?".
			args.add(selections.get(col));
		}
		return where.toString();
	}

	/** The distinct values of the next column among the rows matching the previous selections. */
	public ArrayList<String> getFormDataTablesAsArray(String formDataTableGuid, ArrayList<String> prevSelections)
	{
		ArrayList<Object> args = new ArrayList<Object>();
		String where = dataTableWhere(formDataTableGuid, prevSelections, args);
		// With previous selections A and B this reads DISTINCT column3 AS value, and the alias
		// lets make's fallback read it. Only column1 to column20 exist, so at most 19 previous
		// selections can be given.
		return list(String.class, "SELECT DISTINCT column" + (prevSelections.size() + 1) + " AS value" + where + " ORDER BY _id", args.toArray());
	}

	public String getFormDataTableKey(String formDataTableGuid, ArrayList<String> selections)
	{
		ArrayList<Object> args = new ArrayList<Object>();
		// The row_key of the first data row matching every selection, or null when none does.
		return scalar("SELECT row_key" + dataTableWhere(formDataTableGuid, selections, args), args.toArray());
	}

	// ---------------------------------------------------------------- catalog

	public void insertOrUpdateCatalogCategoryRow(String guid, String name, String code, String parentGuid)
	{
		upsert("catalog_categories", "guid", guid, name, code, parentGuid);
	}

	/**
	 * Deletes by local _id, not guid.
	 */
	public void deleteCatalogCategoryRow(Integer id) { delete("catalog_categories", "_id = ?", id); }

	public Integer getCatalogCategoryID(String guid, String code)
	{
		// Each branch applies only when its argument is non-empty, so a category is found by guid,
		// by code, or by either; with both empty nothing matches and null is returned. Each value
		// is repeated for its two placeholders.
		String id = scalar("SELECT _id FROM catalog_categories WHERE (IFNULL(?, '') <> '' AND guid = ?) OR (IFNULL(?, '') <> '' AND code = ?)",
				guid, guid, code, code);
		return id == null ? null : Integer.valueOf(id);
	}

	public CatalogCategory getCatalogCategoryByID(Integer id)
	{
		return first(CatalogCategory.class, "SELECT * FROM catalog_categories WHERE _id = ?", id);
	}

	/** The guid of the category with this id. */
	public String getCatalogItemCategoryGuid(String categoryID) { return scalar("SELECT guid FROM catalog_categories WHERE _id = ?", categoryID); }

	/**
	 * Categories under parentID (0 for the top ones, -1 for all). onlyPrivate keeps the categories holding private stock; the task limits keep the
	 * categories with those codes or holding items with those catalog numbers.
	 */
	public ArrayList<ICatalogCategoryItem> getCatalogCategoryAsArray(int parentID, boolean onlyPrivate, String limitCategoryCodes,
			String limitCatalogNumbers)
	{
		ArrayList<Object> args = new ArrayList<Object>();
		// WHERE 1 lets every optional condition be appended with AND.
		String sql = "SELECT * FROM catalog_categories WHERE 1";
		if (parentID != -1)
		{
			// CAST is needed because the argument is bound as text and the IFNULL result has no
			// column affinity; without it the text '0' would not equal the integer 0. NULL parents
			// count as top level.
			sql += " AND IFNULL(parent_id, 0) = CAST(? AS INTEGER)";
			args.add(parentID);
		}
		if (onlyPrivate)
			sql += " AND has_private = 1";
		String codes = in("code", limitCategoryCodes, args);
		// This col opens a subquery that the next line closes with ")"; the codes fragment is
		// built first and limitWhere places it first, so the arguments bind in order.
		String nums = in("_id IN (SELECT category_id FROM catalog_items WHERE catalog_number", limitCatalogNumbers, args);
		// Example: codes A and numbers 100,200 add " AND (code IN (?) OR _id IN (SELECT
		// category_id FROM catalog_items WHERE catalog_number IN (?,?)))" with arguments A, 100,
		// 200.
		sql += limitWhere(codes, nums == null ? null : nums + ")");
		return list(CatalogCategory.class, sql + " ORDER BY name", args.toArray());
	}

	private static String limitWhere(String codes, String nums)
	{
		if (codes == null && nums == null)
			return "";
		// Both limits together widen the result with OR; either alone restricts to it; neither
		// leaves the query unchanged.
		return " AND (" + (codes == null ? nums : nums == null ? codes : codes + " OR " + nums) + ")";
	}

	/** Items of a category (-1 for all) matching the search text, with the same private and task limits as the categories. */
	public ArrayList<ICatalogCategoryItem> getCatalogItemsAsArray(int categoryID, String query, boolean onlyPrivate, String limitCategoryCodes,
			String limitCatalogNumbers)
	{
		ArrayList<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM catalog_items WHERE 1";
		if (categoryID != -1)
		{
			sql += " AND category_id = ?";
			args.add(categoryID);
		}
		if (query != null && query.length() > 0)
		{
			// The same lowered text fills all three placeholders, wrapped in % so it matches
			// anywhere in name, catalog number or description.
			sql += " AND (LOWER(name) LIKE ? OR LOWER(catalog_number) LIKE ? OR LOWER(description) LIKE ?)";
			for (int n = 0; n < 3; n++)
				args.add("%" + query.toLowerCase() + "%");
		}
		// A private stock of -1 counts as none, the same test hasPrivateCatalog and
		// updateCatalogCategoryHasPrivateCatalogField use; NULL stock also fails it.
		if (onlyPrivate)
			sql += " AND units_in_private_stock <> -1";
		// Here the category codes open the subquery and the catalog numbers stay plain, the
		// reverse of getCatalogCategoryAsArray; the codes arguments are still added first and
		// placed first.
		String codes = in("category_id IN (SELECT _id FROM catalog_categories WHERE code", limitCategoryCodes, args);
		String nums = in("catalog_number", limitCatalogNumbers, args);
		sql += limitWhere(codes == null ? null : codes + ")", nums);
		return list(CatalogItem.class, sql + " ORDER BY name", args.toArray());
	}

	public ArrayList<ICatalogCategoryItem> getCatalogItemsAsArray(int categoryID, boolean onlyPrivate, String limitCategoryCodes, String limitCatalogNumbers)
	{
		return getCatalogItemsAsArray(categoryID, null, onlyPrivate, limitCategoryCodes, limitCatalogNumbers);
	}

	public ArrayList<ICatalogCategoryItem> getCatalogItemsAsArray(String query, boolean onlyPrivate, String limitCategoryCodes, String limitCatalogNumbers)
	{
		return getCatalogItemsAsArray(-1, query, onlyPrivate, limitCategoryCodes, limitCatalogNumbers);
	}

	public CatalogItem getCatalogItemByGuid(String guid) { return first(CatalogItem.class, "SELECT * FROM catalog_items WHERE guid = ?", guid); }

	public void insertOrUpdateCatalogItemRow(String guid, String name, String catalogNumber, String description, String notes, double price,
			double unitsInStock, double unitsInPrivateStock, Integer categoryID, String categoryGuid, double maxDiscount, int flags,
			double limitQuantitiesToMultiplesOf, String pictureUrl, String pictureUrl2)
	{
		upsert("catalog_items", "guid", guid, name, catalogNumber, description, notes, price, unitsInStock, unitsInPrivateStock, categoryID, categoryGuid,
				maxDiscount, flags, limitQuantitiesToMultiplesOf, pictureUrl, pictureUrl2);
	}

	public void deleteCatalogItemRow(String guid) { delete("catalog_items", "guid = ?", guid); }

	/** Sets the private stock of the item; false when there is no such item. */
	public boolean updateCatalogItemRow(String guid, double unitsInPrivateStock)
	{
		// The stock is bound as text and converted back to a number by the NUMERIC column.
		return update("catalog_items", "guid = ?", new Object[] { guid }, "units_in_private_stock", unitsInPrivateStock) > 0;
	}

	public void insertOrUpdateCatalogItemsPrivateRow(String guid, double unitsInPrivateStock)
	{
		upsert("catalog_items_private", "guid", guid, unitsInPrivateStock);
	}

	/** Items stored with their category guid get the category's id. */
	public void updateCatalogItems()
	{
		// Only items whose guid matches a stored category change, so items whose category has not
		// arrived keep their guid for a later call. SQLite evaluates SET expressions from the old
		// row, so clearing category_guid in the same statement does not affect the subquery.
		db().execSQL("UPDATE catalog_items SET category_id = (SELECT c._id FROM catalog_categories c WHERE c.guid = catalog_items.category_guid), "
				+ "category_guid = NULL WHERE category_id IS NULL AND category_guid IN (SELECT guid FROM catalog_categories)");
	}

	/** A top category gets parent 0, the id the catalog screens ask for the top level by. */
	public void updateCatalogCategoriesParentID()
	{
		// Recomputes every row, so it can run again after more categories arrive; a NULL or
		// unknown parent guid gives 0.
		db().execSQL("UPDATE catalog_categories SET parent_id = IFNULL((SELECT p._id FROM catalog_categories p WHERE p.guid = catalog_categories.parent_guid), 0)");
	}

	/** Private stock that arrived before its item. */
	public void updateCatalogItemsPrivate()
	{
		// Items without a staging row keep their stock. Run before deleteCatalogItemPrivateTable,
		// which empties the staging table.
		db().execSQL("UPDATE catalog_items SET units_in_private_stock = (SELECT p.units_in_private_stock FROM catalog_items_private p "
				+ "WHERE p.guid = catalog_items.guid) WHERE guid IN (SELECT guid FROM catalog_items_private)");
	}

	public void deleteCatalogItemPrivateTable() { delete("catalog_items_private", null); }

	/** A category has a private catalog when it, or a category under it, holds an item with private stock. */
	public void updateCatalogCategoryHasPrivateCatalogField()
	{
		// The recursive query starts from the categories of items with private stock and adds each
		// parent in turn: an item in category 7, whose parent is 3, whose parent_id is 0, gives 7,
		// 3 and 0. UNION drops repeats so the walk ends, and IN yields 1 or 0 for every row.
		// category_id and parent_id must already be filled by updateCatalogItems and
		// updateCatalogCategoriesParentID.
		db().execSQL("UPDATE catalog_categories SET has_private = _id IN (WITH RECURSIVE p(id) AS (SELECT category_id FROM catalog_items "
				+ "WHERE units_in_private_stock <> -1 UNION SELECT c.parent_id FROM catalog_categories c JOIN p ON c._id = p.id) SELECT id FROM p)");
	}

	public boolean hasPrivateCatalog() { return exists("SELECT 1 FROM catalog_items WHERE units_in_private_stock <> -1"); }

	public void insertOrUpdateCatalogItemsActionsRow(String guid, String name) { upsert("catalog_items_actions", "guid", guid, name); }
	public void deleteCatalogItemsActionsRow(String guid) { delete("catalog_items_actions", "guid = ?", guid); }

	public void insertOrUpdateTaskCatalogItemsActionsRow(String guid, String taskGuid, String catalogItemGuid, String actionGuid)
	{
		upsert("task_catalog_items_actions", "guid", guid, taskGuid, catalogItemGuid, actionGuid);
	}

	public void deleteTaskCatalogItemsActionsRow(String guid) { delete("task_catalog_items_actions", "guid = ?", guid); }

	/** The actions that have items for the task, as categories with id -1. */
	public ArrayList<ICatalogCategoryItem> getCatalogCategoriesItemsActionsAsArray(String taskGuid)
	{
		// The aliased columns supply everything make reads for a CatalogCategory, since these rows
		// come from another table.
		return list(CatalogCategory.class, "SELECT -1 AS _id, guid, name, '' AS code, NULL AS parent_guid, NULL AS parent_id FROM catalog_items_actions "
				+ "WHERE guid IN (SELECT action_guid FROM task_catalog_items_actions WHERE task_guid = ?) ORDER BY name", taskGuid);
	}

	/** The items of the task under the action, matching the search text when there is one. */
	public ArrayList<ICatalogCategoryItem> getCatalogItemsActionsAsArray(String taskGuid, String actionGuid, String query)
	{
		// A null search text becomes "%%", which matches every item whose name or catalog number
		// is not NULL.
		String q = query == null ? "" : query.toLowerCase();
		return list(CatalogItem.class, "SELECT * FROM catalog_items WHERE guid IN (SELECT catalog_item_guid FROM task_catalog_items_actions "
				+ "WHERE task_guid = ? AND action_guid = ?) AND (LOWER(name) LIKE ? OR LOWER(catalog_number) LIKE ?) ORDER BY name",
				taskGuid, actionGuid, "%" + q + "%", "%" + q + "%");
	}

	public void insertOrUpdateSerialNumberRow(String guid, String itemGuid, String serialNumber) { upsert("serial_numbers", "guid", guid, itemGuid, serialNumber); }
	public void deleteSerialNumbersRow(String guid) { delete("serial_numbers", "guid = ?", guid); }

	// ---------------------------------------------------------------- POIs

	public void insertOrUpdatePoiLayerRow(String guid, String name, String customerNumber) { upsert("poi_layers", "guid", guid, name, customerNumber); }
	public void deletePoiLayerRow(Integer id) { delete("poi_layers", "_id = ?", id); }

	public Integer getPoiLayerIDByGuid(String guid)
	{
		String id = scalar("SELECT _id FROM poi_layers WHERE guid = ?", guid);
		return id == null ? null : Integer.valueOf(id);
	}

	public ArrayList<PoiLayer> getPoiLayersAsArray() { return list(PoiLayer.class, "SELECT * FROM poi_layers ORDER BY name"); }

	/** Layers holding POIs of the types, with private POIs when onlyPrivate, whose name matches the search text. */
	public ArrayList<PoiLayer> getPoiLayersAsArray(boolean onlyPrivate, ArrayList<POI.PoiType> types, String query)
	{
		ArrayList<Object> args = new ArrayList<Object>();
		// The name filter is always present; a null search gives "%%".
		String sql = "SELECT * FROM poi_layers WHERE LOWER(name) LIKE ?" + (onlyPrivate ? " AND has_private = 1" : "");
		args.add("%" + (query == null ? "" : query.toLowerCase()) + "%");
		// The types are joined to text and split again by in(); no types gives "" and so no type
		// condition.
		String typesIn = in("type", typesList(types), args);
		if (typesIn != null)
			sql += " AND _id IN (SELECT layer_id FROM pois WHERE " + typesIn + ")";
		return list(PoiLayer.class, sql + " ORDER BY name", args.toArray());
	}

	private static String typesList(ArrayList<POI.PoiType> types)
	{
		// Joins the type values with commas, so two types give "v1,v2"; null or an empty list
		// gives "".
		StringBuilder sb = new StringBuilder();
		for (int n = 0; types != null && n < types.size(); n++)
			sb.append(n > 0 ? "," : "").append(types.get(n).getValue());
		return sb.toString();
	}

	public void insertOrUpdatePoiRow(String guid, String name, String layerGuid, Integer layerID, int type, double x, double y, String street,
			String houseNumber, String city, String tel1, String tel2, String fax, String customerNumber, String data1, String data2, String data3,
			String data4, String data5, String data6, String data7, String data8, String data9, String data10, String data11, String data12,
			String data13, String data14, String data15, String data16, String data17, String data18, String data19, String data20, String data21,
			String data22, String data23, String data24, String data25, String data26, String data27, String data28, String data29, String data30,
			int isPrivate, String email)
	{
		upsert("pois", "guid", guid, name, layerGuid, layerID, type, x, y, street, houseNumber, city, tel1, tel2, fax, customerNumber, data1, data2, data3,
				data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20, data21,
				data22, data23, data24, data25, data26, data27, data28, data29, data30, isPrivate, email);
	}

	public void deletePoiRow(String guid) { delete("pois", "guid = ?", guid); }

	/** Marks the POI private or not; false when there is no such POI. */
	public boolean updatePoiRow(String guid, boolean isPrivate)
	{
		return update("pois", "guid = ?", new Object[] { guid }, "is_private", isPrivate ? 1 : 0) > 0;
	}

	public void insertOrUpdatePoisPrivateRow(String guid) { upsert("pois_private", "guid", guid); }

	/** POIs stored with their layer guid get the layer's id, from the guid -> id map. */
	public void updatePois(ContentValues layerGuidID)
	{
		// Each entry maps a layer guid to its id and runs one UPDATE over the POIs still holding
		// that guid.
		for (Map.Entry<String, Object> entry : layerGuidID.valueSet())
		{
			ContentValues cv = new ContentValues();
			cv.put("layer_id", entry.getValue().toString());
			// Clearing layer_guid marks the POI as linked, so a later run with the same map does
			// not match it again.
			cv.putNull("layer_guid");
			db().update("pois", cv, "layer_guid = ?", new String[] { entry.getKey() });
		}
	}

	/** POIs marked private before they arrived. */
	public void updatePoiPrivate() { db().execSQL("UPDATE pois SET is_private = 1 WHERE guid IN (SELECT guid FROM pois_private)"); }
	public void deletePoisPrivateTable() { delete("pois_private", null); }

	public void updatePoiLayerHasPrivatePoisField()
	{
		// Sets 1 or 0 on every layer from the current is_private values, so it belongs after
		// updatePoiPrivate.
		db().execSQL("UPDATE poi_layers SET has_private = _id IN (SELECT layer_id FROM pois WHERE is_private = 1)");
	}

	public boolean hasPrivatePois() { return exists("SELECT 1 FROM pois WHERE is_private = 1"); }

	public POI getPoiByGuidOrCustomerNum(String guidOrCustomerNum)
	{
		// The same text is tried as guid and as customer number; the first matching row wins.
		return first(POI.class, "SELECT * FROM pois WHERE guid = ? OR customer_number = ?", guidOrCustomerNum, guidOrCustomerNum);
	}

	/**
	 * POIs of a layer (-1 for all) and of the types. The search text matches name, customer number or address (exactly when strictSearch);
	 * customerNumber, when given, keeps only that customer.
	 */
	public ArrayList<POI> getPoisAsArray(int layerID, String query, boolean onlyPrivate, ArrayList<POI.PoiType> types, boolean strictSearch,
			String customerNumber)
	{
		ArrayList<Object> args = new ArrayList<Object>();
		// WHERE 1 lets each condition start with AND; arguments are added in the order their
		// placeholders appear.
		String sql = "SELECT * FROM pois WHERE 1" + (onlyPrivate ? " AND is_private = 1" : "");
		if (layerID != -1)
		{
			sql += " AND layer_id = ?";
			args.add(layerID);
		}
		String typesIn = in("type", typesList(types), args);
		if (typesIn != null)
			sql += " AND " + typesIn;
		if (query != null && query.length() > 0)
		{
			// strictSearch leaves out the % wildcards, so LIKE must match the whole value, still
			// case-insensitively after LOWER.
			String q = strictSearch ? query.toLowerCase() : "%" + query.toLowerCase() + "%";
			// The address is street, house number and city joined with single spaces, NULL parts
			// as '': street Main, no house number and city X give "main  x" with two spaces.
			sql += " AND (LOWER(name) LIKE ? OR LOWER(customer_number) LIKE ? OR LOWER(IFNULL(street, '') || ' ' || IFNULL(house_number, '') || ' ' || IFNULL(city, '')) LIKE ?)";
			for (int n = 0; n < 3; n++)
				args.add(q);
		}
		// A null customerNumber adds no condition; an empty string would require an empty customer
		// number.
		if (customerNumber != null)
		{
			sql += " AND customer_number = ?";
			args.add(customerNumber);
		}
		return list(POI.class, sql + " ORDER BY name", args.toArray());
	}

	// ---------------------------------------------------------------- bids, work orders, messages

	public void insertOrUpdateBidRow(Integer id, String guid, String description, long expirationDate, String notes, int status, int type, String data1,
			String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, String data10,
			String relatedDescription, String relatedNumber, String r1, String r2, String r3, String r4, String r5, String r6, String r7, String r8,
			String r9, String r10, String r11, String r12, String r13, String r14, String r15, String r16, String r17, String r18, String r19, String r20,
			String r21, String r22, String r23, String r24, String r25, String r26, String r27, String r28, String r29, String r30, int flags)
	{
		// id fills bid_id, the first column, while the upsert key is guid.
		upsert("bids", "guid", id, guid, description, expirationDate, notes, status, type, data1, data2, data3, data4, data5, data6, data7, data8, data9,
				data10, relatedDescription, relatedNumber, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12, r13, r14, r15, r16, r17, r18, r19, r20,
				r21, r22, r23, r24, r25, r26, r27, r28, r29, r30, flags);
	}

	public void deleteBidRow(String guid) { delete("bids", "guid = ?", guid); }
	public boolean isBidExistsWithGuid(String guid) { return exists("SELECT 1 FROM bids WHERE guid = ?", guid); }
	public void updateBidFlagsRow(String guid, int flags) { update("bids", "guid = ?", new Object[] { guid }, "flags", flags); }
	public void updateBidStatusRow(String guid, int status) { update("bids", "guid = ?", new Object[] { guid }, "status", status); }
	public ArrayList<Bid> getBidsAsArray() { return list(Bid.class, "SELECT * FROM bids ORDER BY expiration_date"); }

	public void insertOrUpdateWorkOrderRow(int id, String guid, String description, int number, String employeeName, String customerName,
			String typeGuid, String notes, long dueDate, long startDate, int status, String address, String data1, String data2, String data3,
			String data4, String data5, String data6, String data7, String data8, String data9, String data10, String data11, String data12,
			String data13, String data14, String data15, String data16, String data17, String data18, String data19, String data20)
	{
		// Same layout: id goes to wo_id, which getWorkOrder and the tasks join match on.
		upsert("work_orders", "guid", id, guid, description, number, employeeName, customerName, typeGuid, notes, dueDate, startDate, status, address,
				data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18,
				data19, data20);
	}

	public void deleteWorkOrderRow(String guid) { delete("work_orders", "guid = ?", guid); }
	/**
	 * Looks up by wo_id, not by the local _id.
	 */
	public WorkOrder getWorkOrder(int id) { return first(WorkOrder.class, "SELECT * FROM work_orders WHERE wo_id = ?", id); }

	public void insertOrUpdateWorkOrderTypeRow(String guid, String name, String code) { upsert("work_order_types", "guid", guid, name, code); }
	public void deleteWorkOrderTypeRow(String guid) { delete("work_order_types", "guid = ?", guid); }
	public WorkOrderType getWorkOrderType(String guid) { return first(WorkOrderType.class, "SELECT * FROM work_order_types WHERE guid = ?", guid); }

	public ArrayList<PredefinedMessage> getPredefinedMessagesAsArray() { return list(PredefinedMessage.class, "SELECT * FROM predefined_messages ORDER BY name"); }

	// ---------------------------------------------------------------- outbox (status is the OutboxItem.OutboxStatus ordinal)

	/** A new entry, in progress until one of the updateOutboxRowTo... calls makes it ready; returns its id. */
	public long insertOutboxRow(String guid, String name, String data, String customer, String taskNum, String creationDate, eEntryType entryType,
			String employeeGuid)
	{
		// Arguments follow the outbox columns: modification_date and the six location columns
		// start NULL, app_time and last_attempt_to_send start at 0, the display rows are left
		// NULL, and guid_for_server gets a fresh random UUID. Returns the new _id, or -1 if the
		// insert fails.
		return insert("outbox", guid, name, data, customer, taskNum, creationDate, entryType.getNumericType(), employeeGuid, null,
				OutboxItem.OutboxStatus.InProgress.ordinal(), null, null, null, null, null, null, 0L, UUID.randomUUID().toString(), 0L);
	}

	private void updateOutbox(long id, ContentValues cv)
	{
		// The id is bound as text; comparing it with the INTEGER PRIMARY KEY converts it to a
		// number.
		db().update("outbox", cv, "_id = ?", new String[] { "" + id });
	}

	/** Stores the data and makes the entry ready to send, with the current location. */
	public void updateOutboxRowToReady(String data, long id)
	{
		ContentValues cv = new ContentValues();
		cv.put("data", data);
		cv.put("status", OutboxItem.OutboxStatus.ReadyToSend.ordinal());
		// modification_date is text formatted by ServerUpdater.SDF, not milliseconds.
		cv.put("modification_date", ServerUpdater.SDF.format(new Date()));
		// The location type is stored by name so make can restore it with valueOf.
		cv.put("location_type", LocationMngr.getLocationType().name());
		cv.put("lat", LocationMngr.getLatitude());
		cv.put("lon", LocationMngr.getLongitude());
		cv.put("heading", LocationMngr.getHeading());
		cv.put("speed", LocationMngr.getSpeed());
		cv.put("gps_timestamp", LocationMngr.getTimeStamp());
		// app_time records the device clock in milliseconds at the moment the entry became ready.
		cv.put("app_time", System.currentTimeMillis());
		updateOutbox(id, cv);
	}

	/** Keeps the data of an entry still in progress (a saved form). */
	public void updateOutboxRowData(String data, long id)
	{
		ContentValues cv = new ContentValues();
		cv.put("data", data);
		// Only data and modification_date change; status and the location columns keep their
		// values.
		cv.put("modification_date", ServerUpdater.SDF.format(new Date()));
		updateOutbox(id, cv);
	}

	/** Queues an entry again as it is. */
	public void updateOutboxRowToReady(long id)
	{
		ContentValues cv = new ContentValues();
		// Status only: data, location and app_time keep the values of the earlier ready update.
		cv.put("status", OutboxItem.OutboxStatus.ReadyToSend.ordinal());
		updateOutbox(id, cv);
	}

	/**
	 * Two separate updates, the display rows first and then the full ready update with data and
	 * location; they do not run in one transaction.
	 */
	public void updateOutboxRowDisplayRows(String data, long id, String displayRow1, String displayRow2, String displayRow3)
	{
		ContentValues cv = new ContentValues();
		cv.put("display_row1", displayRow1);
		cv.put("display_row2", displayRow2);
		cv.put("display_row3", displayRow3);
		updateOutbox(id, cv);
		updateOutboxRowToReady(data, id);
	}

	public void updateOutboxRowToReadyWithoutLocation(String data, long id, long appTime)
	{
		ContentValues cv = new ContentValues();
		cv.put("data", data);
		cv.put("status", OutboxItem.OutboxStatus.ReadyToSend.ordinal());
		cv.put("modification_date", ServerUpdater.SDF.format(new Date()));
		cv.put("location_type", LocationMngr.eLocationType.None.name());
		// The location columns get "0" rather than NULL, so readers see zero values with location
		// type None.
		for (String col : new String[] { "lat", "lon", "heading", "speed", "gps_timestamp" })
			cv.put(col, "0");
		// app_time comes from the caller here instead of the current clock.
		cv.put("app_time", appTime);
		updateOutbox(id, cv);
	}

	public void updateOutboxRowToSent(long id)
	{
		ContentValues cv = new ContentValues();
		cv.put("status", OutboxItem.OutboxStatus.Sent.ordinal());
		// Records when the entry was sent, in device milliseconds.
		cv.put("last_attempt_to_send", System.currentTimeMillis());
		updateOutbox(id, cv);
	}

	public void updateOutboxRowToServerAck(String guidForServer)
	{
		// Matched on guid_for_server, the UUID insertOutboxRow gives each entry, so only that
		// entry is marked.
		update("outbox", "guid_for_server = ?", new Object[] { guidForServer }, "status", OutboxItem.OutboxStatus.AckFromServer.ordinal());
	}

	public void deleteOutboxRow(long id) { delete("outbox", "_id = ?", id); }

	public OutboxItem getOutboxItem(String guidForServer) { return first(OutboxItem.class, "SELECT * FROM outbox WHERE guid_for_server = ?", guidForServer); }

	/**
	 * -1 when no entry has the task number; with several, the first row returned.
	 */
	public long getOutboxItemID(String taskNum)
	{
		String id = scalar("SELECT _id FROM outbox WHERE task_num = ?", taskNum);
		return id == null ? -1 : Long.parseLong(id);
	}

	/** True while an entry for the task is not yet sent. */
	public boolean isExistsInOutboxTaskWithGuid(String guid)
	{
		// Relies on the OutboxStatus order: every status before Sent counts as not yet sent.
		return exists("SELECT 1 FROM outbox WHERE guid = ? AND status < ?", guid, OutboxItem.OutboxStatus.Sent.ordinal());
	}

	public ArrayList<OutboxItem> getOutboxItemsReadyToSendAsArray()
	{
		return list(OutboxItem.class, "SELECT * FROM outbox WHERE status = ? ORDER BY _id", OutboxItem.OutboxStatus.ReadyToSend.ordinal());
	}

	public ArrayList<OutboxItem> getSentOutboxItemsAsArrayWithoutLocationEntries()
	{
		// Every status from Sent on, except location responses, newest first by _id.
		return list(OutboxItem.class, "SELECT * FROM outbox WHERE status >= ? AND entry_type <> ? ORDER BY _id DESC", OutboxItem.OutboxStatus.Sent.ordinal(),
				eEntryType.LocationResponse.getNumericType());
	}

	/** The ids of the entries the server acknowledged, to be deleted; form-fill entries stay while permission 65536 is set. */
	public ArrayList<Long> getSentAndAckIDsOutboxItemsAndAutoDeleteSentEntriesWithAckFromServerAsArray()
	{
		// The entry type number is written into the SQL text rather than bound.
		return list(Long.class, "SELECT _id FROM outbox WHERE status = ?" + (AppConfiguration.CheckPermission3(65536) ? " AND entry_type <> "
				+ eEntryType.TaskFormFill.getNumericType() : ""), OutboxItem.OutboxStatus.AckFromServer.ordinal());
	}

	/** Forms saved and not sent, for the task number ("" for forms without a task). */
	public ArrayList<OutboxItem> getSavedFormsAsArray(String taskNum)
	{
		// Entries whose data is NULL or empty are left out; newest first.
		return list(OutboxItem.class, "SELECT * FROM outbox WHERE status = ? AND IFNULL(task_num, '') = ? AND IFNULL(data, '') <> '' ORDER BY _id DESC",
				OutboxItem.OutboxStatus.InProgress.ordinal(), taskNum == null ? "" : taskNum);
	}

	public void deleteSentFormsOutboxRows()
	{
		// Sent or later form-fill and filled-form entries; the same condition drives both deletes.
		String where = "status >= " + OutboxItem.OutboxStatus.Sent.ordinal() + " AND entry_type IN (" + eEntryType.TaskFormFill.getNumericType() + ", "
				+ eEntryType.FormFilled.getNumericType() + ")";
		// Files first, since their subquery finds them through the outbox rows deleted next.
		delete("files", "outbox_id IN (SELECT _id FROM outbox WHERE " + where + ")");
		delete("outbox", where);
	}

	// ---------------------------------------------------------------- files of the outbox entries

	public long insertFilesRow(long outboxID, String key, String formGuid, byte[] data, byte[] thumb, eFileType type, long timeStamp, String fileName)
	{
		// Arguments follow the files columns, with type stored by ordinal; returns the new _id.
		return insert("files", outboxID, key, formGuid, data, thumb, type.ordinal(), timeStamp, fileName);
	}

	public void deleteFilesRowByID(long id) { delete("files", "_id = ?", id); }
	public void deleteFilesRowByOutboxID(long outboxID) { delete("files", "outbox_id = ?", outboxID); }

	/**
	 * One DELETE per id; an empty list does nothing.
	 */
	public void deleteFilesRowsByIDs(ArrayList<Long> ids)
	{
		for (long id : ids)
			deleteFilesRowByID(id);
	}

	/** Key = the file's key, Value = its id. */
	public ArrayList<KeyValuePair> getFileIDAndGuidAsArray(long outboxID)
	{
		return list(KeyValuePair.class, "SELECT _id, file_key FROM files WHERE outbox_id = ? ORDER BY _id", outboxID);
	}

	/**
	 * The row must exist: without it scalar returns null and parseInt throws
	 * NumberFormatException. A row with NULL data gives 0.
	 */
	public int getFileSize(long id) { return Integer.parseInt(scalar("SELECT IFNULL(LENGTH(data), 0) FROM files WHERE _id = ?", id)); }
	/**
	 * The row must exist and hold a time stamp, for the same reason.
	 */
	public long getFileTimeStamp(long id) { return Long.parseLong(scalar("SELECT time_stamp FROM files WHERE _id = ?", id)); }

	/** A cursor's row holds at most 2 MB, so a file is read in pieces of this size. */
	private static final int FILE_PIECE = 1000000;

	public byte[] getSavedPictureAsByteArray(long id)
	{
		// LENGTH of a blob counts bytes; null means no such row or NULL data, and then null is
		// returned.
		String length = scalar("SELECT LENGTH(data) FROM files WHERE _id = ?", id);
		if (length == null)
			return null;
		byte[] res = new byte[Integer.parseInt(length)];
		for (int at = 0; at < res.length; at += FILE_PIECE)
		{
			// substr counts from 1, hence at + 1: a 2,500,000 byte file is read at offsets 1,
			// 1,000,001 and 2,000,001, the last piece holding 500,000 bytes.
			Cursor c = query("SELECT substr(data, ?, ?) FROM files WHERE _id = ?", at + 1, FILE_PIECE, id);
			try
			{
				c.moveToFirst();
				byte[] piece = c.getBlob(0);
				// Each piece is copied to its own offset, so the pieces rebuild the blob in order.
				System.arraycopy(piece, 0, res, at, piece.length);
			}
			finally
			{
				c.close();
			}
		}
		return res;
	}

	/** The files of one form field (keys "fieldGuid_fileGuid"), with their thumbnails, or their names for plain files. */
	public ArrayList<FormPictureAndID> getSavedPicturesThumbsAsArray(long outboxID, eFileType type, String formFieldGuid)
	{
		ArrayList<FormPictureAndID> res = new ArrayList<FormPictureAndID>();
		// Rows are narrowed by outbox entry and type in SQL, then by field prefix in Java.
		Cursor c = query("SELECT _id, file_key, thumb, file_name FROM files WHERE outbox_id = ? AND type = ? ORDER BY _id", outboxID, type.ordinal());
		try
		{
			while (c.moveToNext())
			{
				String key = c.getString(1);
				// The underscore in the prefix keeps field F1 from matching the keys of field F10.
				if (key == null || !key.startsWith(formFieldGuid + "_"))
					continue;
				// Example: field F1 and key F1_abc give the file guid abc.
				String guid = key.substring(formFieldGuid.length() + 1);
				byte[] thumb = c.getBlob(2);
				// Plain files carry their file name; images and signatures carry a decoded
				// thumbnail, or null when none was stored.
				res.add(type == eFileType.File ? new FormPictureAndID(c.getLong(0), guid, c.getString(3))
						: new FormPictureAndID(c.getLong(0), guid, thumb == null ? null : BitmapFactory.decodeByteArray(thumb, 0, thumb.length)));
			}
		}
		finally
		{
			c.close();
		}
		return res;
	}

	// ---------------------------------------------------------------- logging

	public void insertOrUpdateLogItemRow(long timeStamp, int level, eEntryType entryType, String payload)
	{
		// Always inserts a new row; a null entry type is stored as NULL and read back as null by
		// make.
		insert("logging", timeStamp, level, entryType == null ? null : entryType.getNumericType(), payload);
	}

	/**
	 * Oldest first, by insertion order.
	 */
	public ArrayList<LogEvent> getLogEventsAsArray() { return list(LogEvent.class, "SELECT * FROM logging ORDER BY _id"); }
	public void deleteLoggingRow(long id) { delete("logging", "_id = ?", id); }

	/** Drops the rows older than a week that were never sent. */
	public void deleteOldLoggingRows() { delete("logging", "time_stamp < ?", System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000); }
}
