/*
 * Holds one process-wide set of values for a point to be sent, kept in static fields that any
 * caller reads and writes directly; the private constructor stops instances from being made. init
 * resets every string to a new empty string and Type to Type_POI. Callers should run it before
 * filling fields; otherwise the fields keep values from the previous use, or are null if init has
 * never run.
 */
package org.me.mirstrack.Objects;

public class POIToSend {

	public static String LayerGuid;
	public static String Name;
	
	/**
	 * Codes 1 and 2 equal the ids of PoiType.POI and PoiType.Customer in POI.
	 */
	public static final short Type_POI = 1;
	public static final short Type_Customer = 2;
	/**
	 * Not final: init sets it to Type_POI, and callers may switch it to Type_Customer.
	 */
	public static short Type;
	
	public static String CustomerNum;
	
	public static String Data1;
	public static String Data2;
	public static String Data3;
	public static String Data4;
	public static String Data5;
	public static String Data6;
	public static String Data7;
	public static String Data8;
	public static String Data9;
	public static String Data10;
	public static String Data11;
	public static String Data12;
	public static String Data13;
	public static String Data14;
	public static String Data15;
	public static String Data16;
	public static String Data17;
	public static String Data18;
	public static String Data19;
	public static String Data20;
	public static String Data21;
	public static String Data22;
	public static String Data23;
	public static String Data24;
	public static String Data25;
	public static String Data26;
	public static String Data27;
	public static String Data28;
	public static String Data29;
	public static String Data30;

	public static String Tel1;
	public static String Tel2;
	public static String Fax;
	
	private POIToSend() {}
	
	public static void init() {
		Name = new String();
		LayerGuid = new String();
		Type = Type_POI;
		CustomerNum = new String();
		Data1 = new String();
		Data2 = new String();
		Data3 = new String();
		Data4 = new String();
		Data5 = new String();
		Data6 = new String();
		Data7 = new String();
		Data8 = new String();
		Data9 = new String();
		Data10 = new String();
		Data11 = new String();
		Data12 = new String();
		Data13 = new String();
		Data14 = new String();
		Data15 = new String();
		Data16 = new String();
		Data17 = new String();
		Data18 = new String();
		Data19 = new String();
		Data20 = new String();
		Data21 = new String();
		Data22 = new String();
		Data23 = new String();
		Data24 = new String();
		Data25 = new String();
		Data26 = new String();
		Data27 = new String();
		Data28 = new String();
		Data29 = new String();
		Data30 = new String();
		Tel1 = new String();
		Tel2 = new String();
		Fax= new String();
	}
	
}
