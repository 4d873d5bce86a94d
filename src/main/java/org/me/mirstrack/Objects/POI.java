/*
 * Holds one map point record: address, customer number, thirty data strings, contact fields, a
 * layer id, a type and a distance. It is built on LayerItem with a GUID, a name and a location.
 * The main constructor takes raw values, maps an integer type code onto PoiType and replaces a
 * null email with an empty string. The copy constructor duplicates every string of another POI.
 * getStringAccordingToToken fills bracketed placeholders in a text template from these fields.
 * Both constructors read AppConfiguration.ApplicationContext for resources, so that context must
 * be set before any POI is created.
 */
package org.me.mirstrack.Objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Map.LayerItem;
import org.me.mirstrack.R;

public class POI extends LayerItem {
	
	/**
	 * Each constant carries a distinct single-bit id (1, 2, 4, 8, 16), and the main constructor
	 * maps those same integers back to constants, so a new constant needs a matching case there.
	 */
	public enum PoiType {
		POI(1),
		Customer(2),
		Polygon(4),
		DistributionCenter(8),
		DistributionArea(16);
				
		private final int id;
	    PoiType(int id) { this.id = id; }
	    public int getValue() { return id; }

	}

	/**
	 * Address and customer fields are stored as given and may be null from the main constructor.
	 * The copy constructor needs them non-null, and so does getStringAccordingToToken whenever the
	 * matching token is present.
	 */
	private String m_CityID;
	private String m_CityName;
	private String m_Street;
	private String m_HouseNumber;
	private String m_CustomerNum;
	
	/**
	 * Thirty opaque data slots, each filled from the matching constructor argument and exposed
	 * through getDataN and the [POIDataN] tokens.
	 */
	private String m_Data1;
	private String m_Data2;
	private String m_Data3;
	private String m_Data4;
	private String m_Data5;
	private String m_Data6;
	private String m_Data7;
	private String m_Data8;
	private String m_Data9;
	private String m_Data10;
	private String m_Data11;
	private String m_Data12;
	private String m_Data13;
	private String m_Data14;
	private String m_Data15;
	private String m_Data16;
	private String m_Data17;
	private String m_Data18;
	private String m_Data19;
	private String m_Data20;
	private String m_Data21;
	private String m_Data22;
	private String m_Data23;
	private String m_Data24;
	private String m_Data25;
	private String m_Data26;
	private String m_Data27;
	private String m_Data28;
	private String m_Data29;
	private String m_Data30;

	private String m_Tel1;
	private String m_Tel2;
	private String m_Fax;

	private String m_Email;
	
	/**
	 * Layer this point belongs to, taken from the constructor's m_LayResID argument.
	 */
	private int m_LayerID;
	
	/**
	 * Stays null when the constructor receives a type code outside 1, 2, 4, 8 and 16.
	 */
	private PoiType m_Type;
		
	/**
	 * The only field in this class with a setter; setDistance overwrites it after construction.
	 */
	private double m_Distance;

	/**
	 * Takes every field as a separate argument. lat and lon are narrowed to float and stored as
	 * the point's x and y, so latitude goes in x. The base first receives a null bitmap, which
	 * setIcon replaces at once with the shared icon.
	 */
	public POI(String guid, String name, int type, String cityID, String cityName, String street, String houseNumber, double lat, double lon, String customerNum, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, String data10, String data11, String data12, String data13, String data14, String data15, String data16, String data17, String data18, String data19, String data20, String data21, String data22, String data23, String data24, String data25, String data26, String data27, String data28, String data29, String data30, String tel1, String tel2, String fax, int m_LayResID, String email, double distance) {
		super(guid, name, new PointF((float)lat, (float)lon), 0, null, false);
		setIcon(getStaticIcon()); // icon for all POIs is the same
		
		m_LayerID = m_LayResID;
		
		// Example: type 8 sets DistributionCenter, while type 3 matches no case and leaves m_Type
		// null rather than throwing.
		switch(type) {
			case 1:
				m_Type = PoiType.POI;
				break;
			
			case 2:
				m_Type = PoiType.Customer;
				break;
				
			case 4:
				m_Type = PoiType.Polygon;
				break;
				
			case 8:
				m_Type = PoiType.DistributionCenter;
				break;
				
			case 16:
				m_Type = PoiType.DistributionArea;
				break;
		}
		
		m_CityID = cityID;
		m_CityName = cityName;
		m_Street = street;
		m_HouseNumber = houseNumber;
		m_CustomerNum = customerNum;
		m_Data1 = data1;
		m_Data2 = data2;
		m_Data3 = data3;
		m_Data4 = data4;
		m_Data5 = data5;
		m_Data6 = data6;
		m_Data7 = data7;
		m_Data8 = data8;
		m_Data9 = data9;
		m_Data10 = data10;
		m_Data11 = data11;
		m_Data12 = data12;
		m_Data13 = data13;
		m_Data14 = data14;
		m_Data15 = data15;
		m_Data16 = data16;
		m_Data17 = data17;
		m_Data18 = data18;
		m_Data19 = data19;
		m_Data20 = data20;
		m_Data21 = data21;
		m_Data22 = data22;
		m_Data23 = data23;
		m_Data24 = data24;
		m_Data25 = data25;
		m_Data26 = data26;
		m_Data27 = data27;
		m_Data28 = data28;
		m_Data29 = data29;
		m_Data30 = data30;		
		m_Tel1 = tel1;
		m_Tel2 = tel2;
		m_Fax= fax;
		
		// A null email becomes an empty string, so getEmail and the [POIEmail] token never see
		// null; no other string gets such a default.
		if(email != null) {
			m_Email = email;
		} else {
			m_Email = "";
		}
		
		m_Distance = distance;
	}
	
	// copy constructor
	public POI(POI source){
		// Every string the source returns must be non-null, since new String(null) throws
		// NullPointerException; only email is guaranteed by the main constructor. The location
		// goes into a new PointF, so the copy's point is a separate object. This passes a bitmap
		// decoded from R.drawable.star to the base, decoded again on each copy, and does not call
		// setIcon.
		super(new String(source.getGUID()), new String(source.getName()), new PointF(source.getLocation().x, source.getLocation().y), 0, BitmapFactory.decodeResource(   AppConfiguration.ApplicationContext.getResources(), R.drawable.star), false);
		
		m_LayerID = source.getLayerID();
		// Enum constants are shared, so copying the reference is enough, and a null type stays
		// null.
		m_Type = source.getType();
		
		m_CityID = new String(source.getCityID());
		m_CityName = new String(source.getCityName());
		m_Street = new String(source.getStreet());
		m_HouseNumber = new String(source.getHouseNumber());
		m_CustomerNum = new String(source.getCustomerNum());
		
		m_Data1 = new String(source.getData1());
		m_Data2 = new String(source.getData2());
		m_Data3 = new String(source.getData3());
		m_Data4 = new String(source.getData4());
		m_Data5 = new String(source.getData5());
		m_Data6 = new String(source.getData6());
		m_Data7 = new String(source.getData7());
		m_Data8 = new String(source.getData8());
		m_Data9 = new String(source.getData9());
		m_Data10 = new String(source.getData10());
		m_Data11 = new String(source.getData11());
		m_Data12 = new String(source.getData12());
		m_Data13 = new String(source.getData13());
		m_Data14 = new String(source.getData14());
		m_Data15 = new String(source.getData15());
		m_Data16 = new String(source.getData16());
		m_Data17 = new String(source.getData17());
		m_Data18 = new String(source.getData18());
		m_Data19 = new String(source.getData19());
		m_Data20 = new String(source.getData20());
		m_Data21 = new String(source.getData21());
		m_Data22 = new String(source.getData22());
		m_Data23 = new String(source.getData23());
		m_Data24 = new String(source.getData24());
		m_Data25 = new String(source.getData25());
		m_Data26 = new String(source.getData26());
		m_Data27 = new String(source.getData27());
		m_Data28 = new String(source.getData28());
		m_Data29 = new String(source.getData29());
		m_Data30 = new String(source.getData30());
		m_Tel1 = new String(source.getTel1());
		m_Tel2 = new String(source.getTel2());
		m_Fax= new String(source.getFax());
		m_Email= new String(source.getEmail());
		
		m_Distance = source.getDistance(); 
	}
	
	
	public String getCityID() {
		return m_CityID;
	}

	public String getCityName() {
		return m_CityName;
	}
	
	public String getStreet() {
		return m_Street;
	}

	public String getHouseNumber() {
		return m_HouseNumber;
	}

	public String getCustomerNum() {
		return m_CustomerNum;
	}

	public String getData1() {
		return m_Data1;
	}
	
	public String getData2() {
		return m_Data2;
	}
	
	public String getData3() {
		return m_Data3;
	}
	
	public String getData4() {
		return m_Data4;
	}
	
	public String getData5() {
		return m_Data5;
	}
	
	public String getData6() {
		return m_Data6;
	}
	
	public String getData7() {
		return m_Data7;
	}
	
	public String getData8() {
		return m_Data8;
	}
	
	public String getData9() {
		return m_Data9;
	}
	
	public String getData10() {
		return m_Data10;
	}

	public String getData11() {
		return m_Data11;
	}
	
	public String getData12() {
		return m_Data12;
	}
	
	public String getData13() {
		return m_Data13;
	}
	
	public String getData14() {
		return m_Data14;
	}
	
	public String getData15() {
		return m_Data15;
	}
	
	public String getData16() {
		return m_Data16;
	}
	
	public String getData17() {
		return m_Data17;
	}
	
	public String getData18() {
		return m_Data18;
	}
	
	public String getData19() {
		return m_Data19;
	}

	public String getData20() {
		return m_Data20;
	}
	public String getData21() {
		return m_Data21;
	}
	public String getData22() {
		return m_Data22;
	}
	public String getData23() {
		return m_Data23;
	}
	public String getData24() {
		return m_Data24;
	}
	public String getData25() {
		return m_Data25;
	}
	public String getData26() {
		return m_Data26;
	}
	public String getData27() {
		return m_Data27;
	}
	public String getData28() {
		return m_Data28;
	}
	public String getData29() {
		return m_Data29;
	}
	public String getData30() {
		return m_Data30;
	}

	public String getTel1() {
		return m_Tel1;
	}

	public String getTel2() {
		return m_Tel2;
	}

	public String getFax() {
		return m_Fax;
	}

	public String getEmail() {
		return m_Email;
	}
	
	public int getLayerID() {
		return m_LayerID;
	}
	
	public PoiType getType() {
		return m_Type;
	}
	
	public double getDistance() {
		return m_Distance;
	}
	
	/**
	 * Replaces the value given at construction; nothing in this class recomputes it from the
	 * location.
	 */
	public void setDistance(double distance) {
		m_Distance = distance;
	}
	
	////////////////////////////////////////////////////////////////////
	private static Bitmap Icon = null;
	/**
	 * Decodes R.drawable.star_32 into the static Icon on first use and returns that same Bitmap on
	 * every later call, so all POIs built by the main constructor share one bitmap object.
	 */
	private Bitmap getStaticIcon() {
		if (Icon == null)
			Icon = BitmapFactory.decodeResource(AppConfiguration.ApplicationContext.getResources(),R.drawable.star_32);
		return Icon;
	}
	
	/**
	 * Replaces each known bracketed token with its field, and String.replace swaps every
	 * occurrence, so a token used twice is filled twice. Tokens are checked in a fixed order, and
	 * each replacement is scanned by the later checks, so a field value that holds a later token
	 * such as [POIData2] is expanded too. Example: "Call [POIName] at [POICoordinationPhone1]"
	 * with name Depot and tel1 123 gives "Call Depot at 123". A null template, or a null field
	 * whose token is present, throws NullPointerException. Unknown tokens are left as they are.
	 */
	public String getStringAccordingToToken(String originalString) {
		
		String newString = originalString;
		
		if(newString.contains("[POIName]")) {
			newString = newString.replace("[POIName]", getName());
		}
			
		if(newString.contains("[POICustomerNum]")) {
			newString = newString.replace("[POICustomerNum]", m_CustomerNum);
		}
		
		if(newString.contains("[POICityName]")) {
			newString = newString.replace("[POICityName]", m_CityName);
		}
		
		if(newString.contains("[POIStreet]")) {
			newString = newString.replace("[POIStreet]", m_Street);
		}
		
		if(newString.contains("[POIHouseNum]")) {
			newString = newString.replace("[POIHouseNum]", m_HouseNumber);
		}
		
		if(newString.contains("[POICoordinationPhone1]")) {
			newString = newString.replace("[POICoordinationPhone1]", m_Tel1);
		}
		
		if(newString.contains("[POICoordinationPhone2]")) {
			newString = newString.replace("[POICoordinationPhone2]", m_Tel2);
		}
		
		if(newString.contains("[POIFax]")) {
			newString = newString.replace("[POIFax]", m_Fax);
		}
		
		if(newString.contains("[POIEmail]")) {
			newString = newString.replace("[POIEmail]", m_Email);
		}
		
		// [POIData1] includes its closing bracket, so it does not match inside [POIData10] through
		// [POIData19]; each DataN token is replaced only by its own field.
		if(newString.contains("[POIData1]")) {
			newString = newString.replace("[POIData1]", m_Data1);
		}
		
		if(newString.contains("[POIData2]")) {
			newString = newString.replace("[POIData2]", m_Data2);
		}
		
		if(newString.contains("[POIData3]")) {
			newString = newString.replace("[POIData3]", m_Data3);
		}
		
		if(newString.contains("[POIData4]")) {
			newString = newString.replace("[POIData4]", m_Data4);
		}
		
		if(newString.contains("[POIData5]")) {
			newString = newString.replace("[POIData5]", m_Data5);
		}
		
		if(newString.contains("[POIData6]")) {
			newString = newString.replace("[POIData6]", m_Data6);
		}
		
		if(newString.contains("[POIData7]")) {
			newString = newString.replace("[POIData7]", m_Data7);
		}
		
		if(newString.contains("[POIData8]")) {
			newString = newString.replace("[POIData8]", m_Data8);
		}
		
		if(newString.contains("[POIData9]")) {
			newString = newString.replace("[POIData9]", m_Data9);
		}
		
		if(newString.contains("[POIData10]")) {
			newString = newString.replace("[POIData10]", m_Data10);
		}
		
		if(newString.contains("[POIData11]")) {
			newString = newString.replace("[POIData11]", m_Data11);
		}
		
		if(newString.contains("[POIData12]")) {
			newString = newString.replace("[POIData12]", m_Data12);
		}
		
		if(newString.contains("[POIData13]")) {
			newString = newString.replace("[POIData13]", m_Data13);
		}
		
		if(newString.contains("[POIData14]")) {
			newString = newString.replace("[POIData14]", m_Data14);
		}
		
		if(newString.contains("[POIData15]")) {
			newString = newString.replace("[POIData15]", m_Data15);
		}
		
		if(newString.contains("[POIData16]")) {
			newString = newString.replace("[POIData16]", m_Data16);
		}
		
		if(newString.contains("[POIData17]")) {
			newString = newString.replace("[POIData17]", m_Data17);
		}
		
		if(newString.contains("[POIData18]")) {
			newString = newString.replace("[POIData18]", m_Data18);
		}
		
		if(newString.contains("[POIData19]")) {
			newString = newString.replace("[POIData19]", m_Data19);
		}
		
		if(newString.contains("[POIData20]")) {
			newString = newString.replace("[POIData20]", m_Data20);
		}
		
		if(newString.contains("[POIData21]")) {
			newString = newString.replace("[POIData21]", m_Data21);
		}
		
		if(newString.contains("[POIData22]")) {
			newString = newString.replace("[POIData22]", m_Data22);
		}
		
		if(newString.contains("[POIData23]")) {
			newString = newString.replace("[POIData23]", m_Data23);
		}
		
		if(newString.contains("[POIData24]")) {
			newString = newString.replace("[POIData24]", m_Data24);
		}
		
		if(newString.contains("[POIData25]")) {
			newString = newString.replace("[POIData25]", m_Data25);
		}
		
		if(newString.contains("[POIData26]")) {
			newString = newString.replace("[POIData26]", m_Data26);
		}
		
		if(newString.contains("[POIData27]")) {
			newString = newString.replace("[POIData27]", m_Data27);
		}
		
		if(newString.contains("[POIData28]")) {
			newString = newString.replace("[POIData28]", m_Data28);
		}
		
		if(newString.contains("[POIData29]")) {
			newString = newString.replace("[POIData29]", m_Data29);
		}
		
		if(newString.contains("[POIData30]")) {
			newString = newString.replace("[POIData30]", m_Data30);
		}
		
		return newString;		
	}
}
