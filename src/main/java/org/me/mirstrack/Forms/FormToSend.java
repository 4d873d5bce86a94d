/*
 * Builds and restores the outgoing copy of a filled form: field values, task number and guid, a
 * copied POI, and per-field pictures, signatures and files keyed by field guid. getFormAsXML walks
 * m_Fields in list order and writes one Field or TableField element per field, choosing the tags
 * by field type and sub-type. When addPictures is set, it then writes numbered File elements for
 * pictures, signatures and files, sharing one running index. fillFormWithXML reads such a document
 * back and updates fields already in m_Fields by guid, so the form's fields must be added before
 * it is called. Attachment maps are filled from AppConfiguration.DB by outbox ID or set directly
 * by callers.
 */
package org.me.mirstrack.Forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.Database.DatabaseManager;
import org.me.mirstrack.NetworkConnection.Base64;
import org.me.mirstrack.Objects.POI;
import org.me.mirstrack.R;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class FormToSend extends Form{
	/**
	 * Order matters: getFormAsXML writes fields in this order, and addCustomerNameOrTaskNum relies
	 * on index 0 being written first.
	 */
	private ArrayList<FormFieldToSend> m_Fields;	
	/**
	 * Stays null until setTaskNumAndGuid is called; while null, getFormAsXML writes no TaskNum or
	 * TaskGuid elements.
	 */
	private String m_TaskNum;
	private String m_TaskGuid;
	private POI m_Poi;
	/**
	 * One list of pictures per field guid. getFormAsXML with addPictures removes the entries of
	 * invisible picture fields, so this map can shrink as a side effect of serialising.
	 */
	private HashMap<String,ArrayList<FormPictureAndID>> m_PicturesTaken;	
	/**
	 * Per field guid, a list of ID lists; this class only stores and returns it and never reads it
	 * while building XML.
	 */
	private HashMap<String,ArrayList<ArrayList<Long>>> m_PicturesTakenIDsMultiselectionTasks;	
	/**
	 * At most one signature per field guid; every entry becomes a File element when attachments
	 * are written.
	 */
	private HashMap<String,FormPictureAndID> m_Signatures;	
	/**
	 * At most one file per field guid; the stored name is reused in the attachment's file name for
	 * protocol 12 and above.
	 */
	private HashMap<String,FormPictureAndID> m_Files;	

	
	/**
	 * Copies the base form through super and starts with empty field and attachment collections,
	 * so a new instance serialises with no fields or attachments until they are added.
	 */
	public FormToSend(Form form) {
		super(form);
		m_Fields = new ArrayList<FormFieldToSend>();	
		m_PicturesTaken = new HashMap<String,ArrayList<FormPictureAndID>>();
		m_PicturesTakenIDsMultiselectionTasks = new HashMap<String,ArrayList<ArrayList<Long>>>();
		m_Signatures = new HashMap<String,FormPictureAndID>();
		m_Files = new HashMap<String,FormPictureAndID>();
	}
	
	public void setPoi(POI poi)
	{
		// Stores a new POI built from the argument through the POI copy constructor, not the
		// argument itself.
		m_Poi = new POI(poi);
	}
	
	public POI getPoi()
	{
		return m_Poi;
	}
	
	/**
	 * Returns the live list, so additions or removals made by the caller change what getFormAsXML
	 * writes.
	 */
	public ArrayList<FormFieldToSend> getFields()
	{
		return m_Fields;
	}
	
	public void addFormField(FormFieldToSend formfield)
	{
		m_Fields.add(formfield);
	}
		
	public void setTaskNumAndGuid(String taskNum,String taskGuid)
	{
		m_TaskNum = taskNum;
		m_TaskGuid = taskGuid;
	}
	
	public String getTaskNum()
	{
		return m_TaskNum;
	}
	
	/**
	 * Puts the field at index 0 so it is written before all other fields; on an empty list it is
	 * simply appended.
	 */
	public void addCustomerNameOrTaskNum(FormFieldToSend formfield)
	{
		if(m_Fields.size()>0)
			m_Fields.add(0, formfield);
		else
			m_Fields.add(formfield);
	}
	
	/**
	 * With no entry for the guid, a fresh empty list is returned and not stored, so adding to it
	 * has no effect on this object; setPicturesTaken must be used to keep pictures.
	 */
	public ArrayList<FormPictureAndID> getPicturesTaken(String formFieldGuid)
	{
		if(m_PicturesTaken.containsKey(formFieldGuid))
			return m_PicturesTaken.get(formFieldGuid);
		else
			return new ArrayList<FormPictureAndID>();
	}
	
	public ArrayList<ArrayList<Long>> getPicturesTakenIDsMultiselectionTasks(String formFieldGuid)
	{
		if(m_PicturesTakenIDsMultiselectionTasks.containsKey(formFieldGuid))
			return m_PicturesTakenIDsMultiselectionTasks.get(formFieldGuid);
		else
			return new ArrayList<ArrayList<Long>>();
	}
	
	/**
	 * Replaces any list already stored for the guid rather than merging with it.
	 */
	public void setPicturesTaken(String formFieldGuid,ArrayList<FormPictureAndID> picturesAndIDs)
	{
		m_PicturesTaken.put(formFieldGuid, picturesAndIDs);
	}
	
	public void setPicturesTakenIDsMultiselectionTasks(String formFieldGuid,ArrayList<ArrayList<Long>> picturesIDs)
	{
		m_PicturesTakenIDsMultiselectionTasks.put(formFieldGuid, picturesIDs);
	}
	
	public void removePicturesTaken(String formFieldGuid)
	{
		m_PicturesTaken.remove(formFieldGuid);
	}
	
	/**
	 * Unlike getPicturesTaken, there is no presence check: the guid must have an entry and pos
	 * must be within 0..size-1, otherwise a NullPointerException or IndexOutOfBoundsException is
	 * thrown.
	 */
	public Bitmap getPicture(String formFieldGuid,int pos)
	{
		return m_PicturesTaken.get(formFieldGuid).get(pos).getThumb();
	}
	
	/**
	 * Returns 0 for a guid with no entry, so callers can ask about any field without first
	 * checking it has pictures.
	 */
	public int getPicturesNum(String formFieldGuid)
	{
		if(m_PicturesTaken.containsKey(formFieldGuid))
			return m_PicturesTaken.get(formFieldGuid).size();
		else
			return 0;
	}
	
	public void setPictures(long outboxID,String formFieldGuid)
	{
		// Replaces the field's list with the image thumbnails stored for this outbox ID and field
		// guid, dropping anything set in memory before.
		m_PicturesTaken.put(formFieldGuid,  AppConfiguration.DB.getSavedPicturesThumbsAsArray(outboxID, DatabaseManager.eFileType.Image,formFieldGuid));
	}
	
	public FormPictureAndID getSignature(String formFieldGuid)
	{
		return m_Signatures.get(formFieldGuid);
	}
	
	/**
	 * Keeps only the first signature row found; when none is found the existing map entry, if any,
	 * is left untouched rather than removed.
	 */
	public void setSignature(long outboxID,String formFieldGuid)
	{
		ArrayList<FormPictureAndID> signaturefromdb = AppConfiguration.DB.getSavedPicturesThumbsAsArray(outboxID, DatabaseManager.eFileType.Signature,formFieldGuid);
		if(signaturefromdb.size()>0)
			m_Signatures.put(formFieldGuid,  signaturefromdb.get(0));
	}
	
	/**
	 * For each outbox ID in AppConfiguration.MultiselectionTasksCurrentOutboxIDs, takes the ID of
	 * the first stored signature for this field and deletes them all in a single call. The
	 * database is not called when no signature was found, and m_Signatures is not changed.
	 */
	public void deleteSignatureFromDBAccordingToMultiselectionTasksCurrentOutboxIDs(String formFieldGuid)
	{
		ArrayList<Long> idsToDelete = new ArrayList<Long>();
		for (long currentOutboxID : AppConfiguration.MultiselectionTasksCurrentOutboxIDs) {
			ArrayList<FormPictureAndID> signaturefromdb = AppConfiguration.DB.getSavedPicturesThumbsAsArray(currentOutboxID, DatabaseManager.eFileType.Signature,formFieldGuid);
			if(signaturefromdb.size()>0)
				idsToDelete.add(signaturefromdb.get(0).getID());
		}
		if(idsToDelete.size()>0)
			AppConfiguration.DB.deleteFilesRowsByIDs(idsToDelete);
	}
	
	/**
	 * Hands the list straight to the database delete; m_PicturesTaken and
	 * m_PicturesTakenIDsMultiselectionTasks are not updated to match.
	 */
	public void deletePicturesFromDBAccordingToMultiselectionTasksCurrentOutboxIDs(ArrayList<Long> idsToDelete)
	{
		AppConfiguration.DB.deleteFilesRowsByIDs(idsToDelete);
	}
	
	public void setFiles(long outboxID,String formFieldGuid)
	{
		// Like the signature loader, only the first stored file row for the field is kept, and a
		// field with no stored file keeps its previous entry.
		ArrayList<FormPictureAndID> filefromdb = AppConfiguration.DB.getSavedPicturesThumbsAsArray(outboxID, DatabaseManager.eFileType.File,formFieldGuid);
		if(filefromdb.size()>0)
			m_Files.put(formFieldGuid,  filefromdb.get(0));
	}
	
	public String getFileName(String formFieldGuid)
	{
		// Returns an empty string, not null, when the field has no file.
		FormPictureAndID filefromdb = m_Files.get(formFieldGuid);
		if(filefromdb==null)
			return "";
		else
			return filefromdb.getName();
	}
	
	/**
	 * Passing null removes the entry, so the field gets no File element the next time attachments
	 * are written.
	 */
	public void setSignature(FormPictureAndID signature, String formFieldGuid)
	{
		if(signature == null)
			m_Signatures.remove(formFieldGuid);
		else
			m_Signatures.put(formFieldGuid, signature);
	}
	
	public FormPictureAndID getFile(String formFieldGuid)
	{
		return m_Files.get(formFieldGuid);
	}
	
	/**
	 * Same null rule as setSignature: null removes the field's file from the map.
	 */
	public void setFile(FormPictureAndID fileInfo, String formFieldGuid)
	{
		if(fileInfo == null)
			m_Files.remove(formFieldGuid);
		else
			m_Files.put(formFieldGuid, fileInfo);
	}
	
	private void writeSafeValue(XmlSerializer xs, String value) throws IOException{

        StringBuilder buff = new StringBuilder(value.length());
        char[] chars = value.toCharArray();
        for(char ch : chars){
            if(ch == '\t' || ch == '\n' || ch == '\r' ||
               ch == '&' || ch == '<' || ch == '>'
               || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD)){
                buff.append(ch);
            }
        }
        xs.text(buff.toString());
    }
	
	/**
	 * Serialises the form to an XML string. addPictures adds Pictures and Signature field entries
	 * and the trailing File elements. extendedFormat wraps the employee and task data, includes
	 * fields flagged 512 and credit card data, and lets labels send their value when hidden.
	 * Either flag turns on number and date normalisation. staticTableGuid names the one table
	 * whose row rowIndex gets IsCurrentRow; it must be non-null when the form has a table, since
	 * equals is called on it. Any exception makes the method return null.
	 */
	public String getFormAsXML(Context context,boolean addPictures,boolean extendedFormat,String staticTableGuid, int rowIndex)
	{
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter ret = new StringWriter();
		try {
			xmlSerializer.setOutput(ret);
			// The document is declared UTF-8 and standalone; the output goes into the StringWriter
			// ret, whose content is returned at the end.
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "Form");
			// Guid and Id both carry the form guid; Id is written with text directly, without the
			// character filtering used for field values.
			xmlSerializer.startTag("", "Guid");
			xmlSerializer.text(getGuid());
			xmlSerializer.endTag("", "Guid");			
			xmlSerializer.startTag("", "Id");
			xmlSerializer.text(getGuid());
			xmlSerializer.endTag("", "Id");	
			// In extended format, EmployeeNumber is nested inside an Employee element; otherwise
			// it sits directly under Form. Each start tag here must pair with the matching end tag
			// below under the same condition.
			if(extendedFormat)
				xmlSerializer.startTag("", "Employee");
			xmlSerializer.startTag("", "EmployeeNumber");
			writeSafeValue(xmlSerializer, AppConfiguration.EmployeeNumber);
			xmlSerializer.endTag("", "EmployeeNumber");
			if(extendedFormat)
				xmlSerializer.endTag("", "Employee");
			// The task block is written only after setTaskNumAndGuid has set a number, and
			// TaskGuid is written together with TaskNum.
			if(m_TaskNum!= null)
			{
				if(extendedFormat)
					xmlSerializer.startTag("", "Task");
				xmlSerializer.startTag("", "TaskNum");
				xmlSerializer.text(m_TaskNum);
				xmlSerializer.endTag("", "TaskNum");
				xmlSerializer.startTag("", "TaskGuid");
				xmlSerializer.text(m_TaskGuid);
				xmlSerializer.endTag("", "TaskGuid");	
				if(extendedFormat)
					xmlSerializer.endTag("", "Task");
			}
			// PoiGuid is written only for a POI with a non-empty guid; fillFormWithXML uses this
			// element to look the POI up again.
			if(m_Poi!= null && m_Poi.getGUID().length()>0)
			{
				xmlSerializer.startTag("", "PoiGuid");
				xmlSerializer.text(m_Poi.getGUID());
				xmlSerializer.endTag("", "PoiGuid");
			}
			xmlSerializer.startTag("", "Fields");	
			for (FormFieldToSend formField : m_Fields) {	
				if(!extendedFormat && formField.CheckFlags(512)) // Fields flagged 512 are sent only in the extended format
					continue;
				// Field types with no case below write nothing at all for that field.
				switch (formField.getType()) {
					case Number:
					case SequentialNumber:
					case TextBox:
					case CheckBox:
					case Barcode:	
					case CurrentLocation:
					case ExternalInterface:{
						xmlSerializer.startTag("", "Field");								
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						// Id falls back to the label when the field id is null or empty; for
						// example, a field with id "" and label "Qty" is sent with Id "Qty". The
						// same rule is used for every field element in this method.
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");
						xmlSerializer.startTag("", "IsVisible");
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");	
						xmlSerializer.endTag("", "IsVisible");
						// Invisible or empty fields still get Guid, Id and IsVisible 0, but no
						// Value element.
						if(formField.getValue()!= null && formField.getValue().length()>0 && formField.IsVisible())
						{
							xmlSerializer.startTag("", "Value");	
							// With neither flag set, the text is sent as typed; with either flag
							// set, Number and SequentialNumber values are reparsed so they go out
							// in US format.
							if(!addPictures && !extendedFormat)
								writeSafeValue(xmlSerializer,formField.getValue());	
							else{
								switch (formField.getType()) {
									case Number:
										switch (formField.getSubType()) {
											case Number_Integer:
												// Long.parseLong normalises the digits, for example
												// "007" is sent as "7". Text that is not a whole
												// number throws NumberFormatException, which reaches
												// the outer catch and makes getFormAsXML return
												// null.
												Long longValue = Long.parseLong(formField.getValue());
												writeSafeValue(xmlSerializer,String.format(Locale.US,"%d", longValue));	
												break;
											case Number_Decimal:
												// A comma decimal separator is turned into a dot
												// before parsing, and %f always prints six decimals
												// with a dot: "3,5" is sent as "3.500000". The value
												// passes through a float, so long inputs lose
												// precision.
												float floatValue = Float.parseFloat(formField.getValue().replace(',','.'));
												writeSafeValue(xmlSerializer,String.format(Locale.US,"%f", floatValue));										
												break;
											// Number sub-types other than integer and decimal
											// leave the Value element empty.
											default:
												break;
										}
										break;
									case SequentialNumber:
										Long longValue = Long.parseLong(formField.getValue());
										writeSafeValue(xmlSerializer,String.format(Locale.US,"%d", longValue));	
										break;
									default:
										writeSafeValue(xmlSerializer,formField.getValue());										
										break;
									
								}								
							}
							xmlSerializer.endTag("", "Value");	
						}
						xmlSerializer.endTag("", "Field");
						break;
					}
					case DateTime:
					{
						xmlSerializer.startTag("", "Field");								
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");
						xmlSerializer.startTag("", "IsVisible");	
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");
						xmlSerializer.endTag("", "IsVisible");												
						// For DateTime, the text value only decides whether a Value is written;
						// the content comes from getCurrCalendar, formatted as day, month,
						// four-digit year, 24-hour hour and minute with no separators (12 digits).
						// Unlike most types, visibility is not checked here.
						if(formField.getValue()!= null && formField.getValue().length()>0)
						{
							xmlSerializer.startTag("", "Value");	
							SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm", Locale.US);
							writeSafeValue(xmlSerializer,dateFormat.format(formField.getCurrCalendar().getTime()));	
							xmlSerializer.endTag("", "Value");
						}
						xmlSerializer.endTag("", "Field");	
						break;
					}
					case Pictures:
					case Signature:
					{
						// Picture and signature fields are written only as an identity entry with
						// no Value; the images themselves go into the File elements after the
						// form.
						if(addPictures)
						{
							xmlSerializer.startTag("", "Field");								
							xmlSerializer.startTag("", "Guid");	
							writeSafeValue(xmlSerializer,formField.getGuid());	
							xmlSerializer.endTag("", "Guid");
							xmlSerializer.startTag("", "Id");	
							writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
							xmlSerializer.endTag("", "Id");
							xmlSerializer.startTag("", "IsVisible");	
							writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");
							xmlSerializer.endTag("", "IsVisible");								
							xmlSerializer.endTag("", "Field");
						}	
						// Removing the hidden field's pictures here, before the attachment loop
						// runs, is what keeps them out of the File elements. The removal is
						// permanent for this object, and signatures in m_Signatures are not
						// removed this way.
						if(!formField.IsVisible() && addPictures && m_PicturesTaken.containsKey(formField.getGuid()))
							m_PicturesTaken.remove(formField.getGuid());
						break;
					}
					case PictureWithAutomaticRecognition:
					{
						xmlSerializer.startTag("", "Field");								
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");
						xmlSerializer.startTag("", "IsVisible");	
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");
						xmlSerializer.endTag("", "IsVisible");								
						if(formField.getValue()!= null && formField.getValue().length()>0 && formField.IsVisible())
						{
							xmlSerializer.startTag("", "Value");	
							writeSafeValue(xmlSerializer,formField.getValue());	
							xmlSerializer.endTag("", "Value");
						}
						xmlSerializer.endTag("", "Field");	
						if(!formField.IsVisible() && addPictures && m_PicturesTaken.containsKey(formField.getGuid()))
							m_PicturesTaken.remove(formField.getGuid());
						break;
					}	
					case Header:
					case Label:
					{							
						// Headers and labels are sent only when they have a guid and one of the
						// flags is set. Their Value comes from ValueBehind, and in extended format
						// it is written even for a hidden field.
						if(formField.getGuid() != null && formField.getGuid().length()>0 && (addPictures || extendedFormat))
						{
							xmlSerializer.startTag("", "Field");								
							xmlSerializer.startTag("", "Guid");	
							writeSafeValue(xmlSerializer,formField.getGuid());	
							xmlSerializer.endTag("", "Guid");
							xmlSerializer.startTag("", "Id");	
							writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
							xmlSerializer.endTag("", "Id");
							xmlSerializer.startTag("", "IsVisible");	
							writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");
							xmlSerializer.endTag("", "IsVisible");								
							if(formField.getValueBehind()!= null && formField.getValueBehind().length()>0 && (formField.IsVisible() || extendedFormat))
							{
								xmlSerializer.startTag("", "Value");	
								writeSafeValue(xmlSerializer,formField.getValueBehind());	
								xmlSerializer.endTag("", "Value");
							}
							xmlSerializer.endTag("", "Field");	
						}	
						break;
					}
					case FileSelection:
					case LinkedSelectionBoxes:
					case LinkedSelectionBoxesV2:
					case RadioButtons:
					{
						xmlSerializer.startTag("", "Field");								
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");
						xmlSerializer.startTag("", "IsVisible");	
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");	
						xmlSerializer.endTag("", "IsVisible");									
						// Selection-type fields send the shown text as Value and the underlying
						// key as ValueBehind, with an empty ValueBehind when the key is null.
						if(formField.getValue()!= null && formField.getValue().length()>0 && formField.IsVisible())
						{
							xmlSerializer.startTag("", "Value");	
							writeSafeValue(xmlSerializer,formField.getValue());	
							xmlSerializer.endTag("", "Value");	
							xmlSerializer.startTag("", "ValueBehind");	
							writeSafeValue(xmlSerializer,formField.getValueBehind() == null ? "" : formField.getValueBehind());										
							xmlSerializer.endTag("", "ValueBehind");
						}
						xmlSerializer.endTag("", "Field");
						break;
					}
					case WebServiceCall:
					{
						xmlSerializer.startTag("", "Field");								
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");	
						xmlSerializer.startTag("", "IsVisible");	
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");	
						xmlSerializer.endTag("", "IsVisible");
						// A WebServiceCall value is written whether or not the field is visible,
						// unlike the selection types above.
						if(formField.getValue()!= null && formField.getValue().length()>0)
						{
							xmlSerializer.startTag("", "Value");	
							writeSafeValue(xmlSerializer,formField.getValue());	
							xmlSerializer.endTag("", "Value");	
							xmlSerializer.startTag("", "ValueBehind");	
							writeSafeValue(xmlSerializer,formField.getValueBehind() == null ? "" : formField.getValueBehind());										
							xmlSerializer.endTag("", "ValueBehind");
						}
						xmlSerializer.endTag("", "Field");	
						break;
					}	
					case CreditCardDetails:
					{
						// Credit card fields appear only in extended format. The Value joins card
						// number, month/year and CVV with commas. For sub-types other than
						// NoAdditionalFields, a fifth part comes from getID(), a different
						// accessor from the getId() used for the element's Id.
						if(extendedFormat){
							xmlSerializer.startTag("", "Field");								
							xmlSerializer.startTag("", "Guid");	
							writeSafeValue(xmlSerializer,formField.getGuid());	
							xmlSerializer.endTag("", "Guid");
							xmlSerializer.startTag("", "Id");	
							writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
							xmlSerializer.endTag("", "Id");
							xmlSerializer.startTag("", "IsVisible");	
							writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");
							xmlSerializer.endTag("", "IsVisible");									
							if(formField.IsVisible())
							{
								xmlSerializer.startTag("", "Value");	
								if(formField.getSubType() == FormField.eSubType.CreditCardDetailsType_NoAdditionalFields)
									writeSafeValue(xmlSerializer,String.format("%s,%s/%s,%s", formField.getCardNumber(),formField.getMonth(), formField.getYear(), formField.getCVV()));
								else
									writeSafeValue(xmlSerializer,String.format("%s,%s/%s,%s,%s", formField.getCardNumber(),formField.getMonth(), formField.getYear(), formField.getCVV() ,formField.getID()));								
								xmlSerializer.endTag("", "Value");
							}
							xmlSerializer.endTag("", "Field");	
						}
						break;
					}
					case ComboBox:
					{
						xmlSerializer.startTag("", "Field");								
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");	
						xmlSerializer.startTag("", "IsVisible");	
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");	
						xmlSerializer.endTag("", "IsVisible");
						switch (formField.getSubType()) {
							case Combobox_Other:
							case Combobox_Billable:
							case Combobox_AutoComplete:
							case Combobox_AutoCompleteAllowCustomText:
								// Free-choice combo boxes skip the value when it still equals the
								// localized R.string.SelectValue placeholder, so an unselected box
								// sends no Value.
								if(formField.getValue()!= null && formField.getValue().length()>0 && 
								!formField.getValue().equals(context.getString(R.string.SelectValue)) &&		
								formField.IsVisible())
								{
									xmlSerializer.startTag("", "Value");
									writeSafeValue(xmlSerializer,formField.getValue());	
									xmlSerializer.endTag("", "Value");	
									xmlSerializer.startTag("", "ValueBehind");	
									writeSafeValue(xmlSerializer,formField.getValueBehind() == null ? "" : formField.getValueBehind());										
									xmlSerializer.endTag("", "ValueBehind");			
								}
								break;
							case Combobox_Employee:
								// Employee boxes are gated on the selected employee's guid, not on
								// the text; the guid goes into ValueBehind and the display text
								// into Value.
								if(formField.getAdditionalInfoGuid() != null && formField.getAdditionalInfoGuid().length()>0 && formField.IsVisible())
								{
									xmlSerializer.startTag("", "Value");
									writeSafeValue(xmlSerializer,formField.getValue());	
									xmlSerializer.endTag("", "Value");	
									xmlSerializer.startTag("", "ValueBehind");
									writeSafeValue(xmlSerializer,formField.getAdditionalInfoGuid() == null ? "" : formField.getAdditionalInfoGuid());	
									xmlSerializer.endTag("", "ValueBehind");
								}
								break;
							case Combobox_CatalogItem:
								if(formField.getValue()!= null && formField.getValue().length()>0 && formField.IsVisible())
								{
									xmlSerializer.startTag("", "Value");
									writeSafeValue(xmlSerializer,formField.getValue());	
									xmlSerializer.endTag("", "Value");
									xmlSerializer.startTag("", "ValueBehind");	
									// Catalog item boxes send the item name as ValueBehind instead
									// of the field's ValueBehind.
									writeSafeValue(xmlSerializer,formField.getCatalogItemName() == null ? "" : formField.getCatalogItemName());	
									xmlSerializer.endTag("", "ValueBehind");
								}
								break;
							case Combobox_Customer:
							case Combobox_DistributionCenter:
							{
								if(formField.getAdditionalInfoGuid() != null && formField.getAdditionalInfoGuid().length()>0 && formField.IsVisible())
								{
									// Above protocol 16, the guid goes in Value and the name in
									// ValueBehind. At or below it, a single Value "name (guid)" is
									// sent: a name "Shop" with guid "g1" gives "Shop (g1)".
									// fillFormWithXML splits that form back apart.
									if(AppConfiguration.ServerProtocol>16){
										xmlSerializer.startTag("", "Value");
										writeSafeValue(xmlSerializer,formField.getAdditionalInfoGuid());
										xmlSerializer.endTag("", "Value");
										xmlSerializer.startTag("", "ValueBehind");
										writeSafeValue(xmlSerializer,formField.getValue());	
										xmlSerializer.endTag("", "ValueBehind");
									}	
									else{
										xmlSerializer.startTag("", "Value");
										writeSafeValue(xmlSerializer,formField.getAdditionalInfoGuid().length() > 0 ? String.format("%s (%s)", formField.getValue(),formField.getAdditionalInfoGuid()) : formField.getValue());	
										xmlSerializer.endTag("", "Value");
									}								
								}
								break;
							}
							case Combobox_Task:
							{
								if(formField.getValue()!= null && formField.getValue().length()>0 && formField.IsVisible())
								{
									xmlSerializer.startTag("", "Value");
									writeSafeValue(xmlSerializer,formField.getValue());	
									xmlSerializer.endTag("", "Value");	
									xmlSerializer.startTag("", "ValueBehind");
									writeSafeValue(xmlSerializer,formField.getValueBehind() == null ? "" : formField.getValueBehind());	
									xmlSerializer.endTag("", "ValueBehind");
								}
								break;
							}
							case Combobox_TaskType:
							{
								// Task type boxes are gated on ValueBehind and send the two values
								// swapped: ValueBehind as Value and the text as ValueBehind.
								// fillFormWithXML swaps them back.
								if(formField.getValueBehind()!= null && formField.getValueBehind().length()>0 && formField.IsVisible())
								{
									xmlSerializer.startTag("", "Value");	
									writeSafeValue(xmlSerializer,formField.getValueBehind());	
									xmlSerializer.endTag("", "Value");
									xmlSerializer.startTag("", "ValueBehind");	
									writeSafeValue(xmlSerializer,formField.getValue() == null ? "" : formField.getValue());											
									xmlSerializer.endTag("", "ValueBehind");			
								}
								break;
							}												
						}							
						xmlSerializer.endTag("", "Field");	
						break;
					}
					case Table:{
						// Marks the one table whose current row should be flagged; for other
						// tables no row gets IsCurrentRow.
						boolean formSpecificTable = staticTableGuid.equals(formField.getGuid());
						xmlSerializer.startTag("", "TableField");
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");	
						xmlSerializer.startTag("", "IsVisible");	
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");	
						xmlSerializer.endTag("", "IsVisible");	
						// Record 0 is the table's template and is never sent, so Rows is written
						// only when at least one real record exists and the table is visible.
						// rowIndex counts from 1 in the same way as i.
						if(formField.getTableRecords().size() > 1 && formField.IsVisible()){
							xmlSerializer.startTag("", "Rows");	
							for (int i = 1; i < formField.getTableRecords().size();i++) {
								if(formSpecificTable && rowIndex == i)
									xmlSerializer.startTag("", "Row").attribute("", "IsCurrentRow", "True");
								else
									xmlSerializer.startTag("", "Row");														
								xmlSerializer.startTag("", "Fields");
								for (FormFieldToSend formFieldRecord : formField.getTableRecords().get(i)) {
									if(!extendedFormat && formFieldRecord.CheckFlags(512)) // Fields flagged 512 are sent only in the extended format
										continue;
									// Dummy and Line entries in a table record produce no element
									// at all, so rows may hold fewer Field elements than the
									// template has fields.
									if(formFieldRecord.getType() == FormField.eType.Dummy || formFieldRecord.getType() == FormField.eType.Line) continue;				
									xmlSerializer.startTag("", "Field");								
									xmlSerializer.startTag("", "Guid");		
									writeSafeValue(xmlSerializer,formFieldRecord.getGuid());		
									xmlSerializer.endTag("", "Guid");									
									xmlSerializer.startTag("", "Id");	
									writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
									xmlSerializer.endTag("", "Id");
									xmlSerializer.startTag("", "IsVisible");	
									writeSafeValue(xmlSerializer,formFieldRecord.IsVisible() ? "1" : "0");	
									xmlSerializer.endTag("", "IsVisible");		
									// Inside table rows the branches are checked in order, so a
									// field type matched by an earlier branch never reaches the
									// numeric or fallback branches below.
									if(formFieldRecord.getType() == FormField.eType.LinkedSelectionBoxes || formFieldRecord.getType() == FormField.eType.LinkedSelectionBoxesV2){
										if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0 && formFieldRecord.IsVisible())
										{
											xmlSerializer.startTag("", "Value");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
											xmlSerializer.endTag("", "Value");	
											xmlSerializer.startTag("", "ValueBehind");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind() == null ? "" : formFieldRecord.getValueBehind());										
											xmlSerializer.endTag("", "ValueBehind");
										}
									}
									else if(formFieldRecord.getType() == FormField.eType.WebServiceCall){
										if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0)
										{
											xmlSerializer.startTag("", "Value");
											writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
											xmlSerializer.endTag("", "Value");	
											xmlSerializer.startTag("", "ValueBehind");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind() == null ? "" : formFieldRecord.getValueBehind());										
											xmlSerializer.endTag("", "ValueBehind");
										}
									}
									else if( (formFieldRecord.getType() == FormField.eType.ComboBox) )
									switch (formFieldRecord.getSubType()) {
										case Combobox_Other:
										case Combobox_Billable:
										case Combobox_AutoComplete:
										case Combobox_AutoCompleteAllowCustomText:
											if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0 && formFieldRecord.IsVisible())
											{
												xmlSerializer.startTag("", "Value");
												writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
												xmlSerializer.endTag("", "Value");	
												xmlSerializer.startTag("", "ValueBehind");	
												writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind() == null ? "" : formFieldRecord.getValueBehind());										
												xmlSerializer.endTag("", "ValueBehind");			
											}
											break;
										case Combobox_Employee:
											if(formFieldRecord.getAdditionalInfoGuid() != null && formFieldRecord.getAdditionalInfoGuid().length()>0 && formFieldRecord.IsVisible())
											{
												xmlSerializer.startTag("", "Value");
												writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
												xmlSerializer.endTag("", "Value");	
												xmlSerializer.startTag("", "ValueBehind");	
												writeSafeValue(xmlSerializer,formFieldRecord.getAdditionalInfoGuid() == null ? "" : formFieldRecord.getAdditionalInfoGuid());										
												xmlSerializer.endTag("", "ValueBehind");			
											}
											break;
										case Combobox_CatalogItem:
											if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0 && formFieldRecord.IsVisible())
											{
												xmlSerializer.startTag("", "Value");
												writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
												xmlSerializer.endTag("", "Value");	
												xmlSerializer.startTag("", "ValueBehind");		
												writeSafeValue(xmlSerializer,formFieldRecord.getCatalogItemName() == null ? "" : formFieldRecord.getCatalogItemName());	
												xmlSerializer.endTag("", "ValueBehind");			
											}
											break;
										case Combobox_Customer:
										case Combobox_DistributionCenter:{											
											if(formFieldRecord.getAdditionalInfoGuid() != null && formFieldRecord.getAdditionalInfoGuid().length()>0 && formFieldRecord.IsVisible())
											{
												if(AppConfiguration.ServerProtocol>16){
													xmlSerializer.startTag("", "Value");
													writeSafeValue(xmlSerializer,formFieldRecord.getAdditionalInfoGuid());	
													xmlSerializer.endTag("", "Value");
													xmlSerializer.startTag("", "ValueBehind");		
													writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
													xmlSerializer.endTag("", "ValueBehind");
												}	
												else{
													xmlSerializer.startTag("", "Value");
													writeSafeValue(xmlSerializer,formFieldRecord.getAdditionalInfoGuid().length() > 0 ? String.format("%s (%s)", formFieldRecord.getValue(),formFieldRecord.getAdditionalInfoGuid()) : formFieldRecord.getValue());	
													xmlSerializer.endTag("", "Value");
												}								
											}
											break;
										}
										case Combobox_Task:
										{
											if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0 && formFieldRecord.IsVisible())
											{
												xmlSerializer.startTag("", "Value");
												writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
												xmlSerializer.endTag("", "Value");	
												xmlSerializer.startTag("", "ValueBehind");	
												writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind() == null ? "" : formFieldRecord.getValueBehind());
												xmlSerializer.endTag("", "ValueBehind");
											}
											break;
										}
										case Combobox_TaskType:
										{
											if(formFieldRecord.getValueBehind()!= null && formFieldRecord.getValueBehind().length()>0 && formFieldRecord.IsVisible())
											{
												xmlSerializer.startTag("", "Value");	
												writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind());	
												xmlSerializer.endTag("", "Value");
												xmlSerializer.startTag("", "ValueBehind");	
												writeSafeValue(xmlSerializer,formFieldRecord.getValue() == null ? "" : formFieldRecord.getValue());											
												xmlSerializer.endTag("", "ValueBehind");			
											}
											break;
										}
									  }	
									else if(extendedFormat && (formFieldRecord.getType() == FormField.eType.Label || formFieldRecord.getType() == FormField.eType.Header))
									{
										if(formFieldRecord.getValueBehind()!= null && formFieldRecord.getValueBehind().length()>0 )
										{
											xmlSerializer.startTag("", "Value");
											writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind());	
											xmlSerializer.endTag("", "Value");
										}
									}										
									else if((addPictures || extendedFormat) && (formFieldRecord.getType() == FormField.eType.Number || formFieldRecord.getType() == FormField.eType.DateTime || formFieldRecord.getType() == FormField.eType.SequentialNumber))
									{
										if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0)
										{
											xmlSerializer.startTag("", "Value");	
											switch (formFieldRecord.getType()) {
												case Number:
													switch (formFieldRecord.getSubType()) {
														case Number_Integer:
															Long longValue = Long.parseLong(formFieldRecord.getValue());
															writeSafeValue(xmlSerializer,String.format(Locale.US,"%d", longValue));	
															break;
														case Number_Decimal:
															float floatValue = Float.parseFloat(formFieldRecord.getValue().replace(',','.'));
															writeSafeValue(xmlSerializer,String.format(Locale.US,"%f", floatValue));										
															break;
														default:
															break;
													}
													break;
												case SequentialNumber:
													Long longValue = Long.parseLong(formFieldRecord.getValue());
													writeSafeValue(xmlSerializer,String.format(Locale.US,"%d", longValue));	
													break;
												case DateTime:
													SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm", Locale.US);
													writeSafeValue(xmlSerializer,dateFormat.format(formFieldRecord.getCurrCalendar().getTime()));	
													break;
												default:
													writeSafeValue(xmlSerializer,formFieldRecord.getValue());										
													break;
												
											}	
											xmlSerializer.endTag("", "Value");
										}							
									}
									else
									{
										// Fallback for every other cell type: the raw value, and
										// only for a visible field with non-empty text.
										if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0 && formFieldRecord.IsVisible())
										{
											xmlSerializer.startTag("", "Value");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
											xmlSerializer.endTag("", "Value");
										}
									}
									xmlSerializer.endTag("", "Field");	
								}
								xmlSerializer.endTag("", "Fields");
								xmlSerializer.endTag("", "Row");	
							}
							xmlSerializer.endTag("", "Rows");	
						}
						xmlSerializer.endTag("", "TableField");
						break;
					}
					// A static table always writes Rows, whatever its visibility and record count.
					// Each row carries an Id taken from getStaticTableRecordsTitles()[i-1],
					// because titles are indexed from 0 while records start at 1 after the
					// template.
					case StaticTable:{
						final boolean formSpecificTable = staticTableGuid.equals(formField.getGuid());
						xmlSerializer.startTag("", "TableField");
						xmlSerializer.startTag("", "Guid");	
						writeSafeValue(xmlSerializer,formField.getGuid());	
						xmlSerializer.endTag("", "Guid");
						xmlSerializer.startTag("", "Id");	
						writeSafeValue(xmlSerializer,formField.getId()!= null && formField.getId().length()>0 ? formField.getId() : formField.getLabel());	
						xmlSerializer.endTag("", "Id");	
						xmlSerializer.startTag("", "IsVisible");	
						writeSafeValue(xmlSerializer,formField.IsVisible() ? "1" : "0");	
						xmlSerializer.endTag("", "IsVisible");	
						xmlSerializer.startTag("", "Rows");	
						for (int i = 1; i < formField.getTableRecords().size();i++) {
							if(formSpecificTable && rowIndex == i)
								xmlSerializer.startTag("", "Row").attribute("", "IsCurrentRow", "True");
							else
								xmlSerializer.startTag("", "Row");														
							xmlSerializer.startTag("", "Id");
							writeSafeValue(xmlSerializer,formField.getStaticTableRecordsTitles()[i-1]);
							xmlSerializer.endTag("", "Id");
							xmlSerializer.startTag("", "Fields");
							for (FormFieldToSend formFieldRecord : formField.getTableRecords().get(i)) {
								// Linked selections and web service calls in a static table always
								// produce a Field element. Their Value is blanked unless
								// getStaticTableRecordsFilled()[i-1] marks the row as filled.
								if(formFieldRecord.getType() == FormField.eType.LinkedSelectionBoxes  || formFieldRecord.getType() == FormField.eType.LinkedSelectionBoxesV2 || formFieldRecord.getType() == FormField.eType.WebServiceCall){
									xmlSerializer.startTag("", "Field");
									xmlSerializer.startTag("", "Guid");	
									writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
									xmlSerializer.endTag("", "Guid");								
									xmlSerializer.startTag("", "Id");	
									writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
									xmlSerializer.endTag("", "Id");
									xmlSerializer.startTag("", "Value");									
									writeSafeValue(xmlSerializer,formFieldRecord.getValue()!= null && formField.getStaticTableRecordsFilled()[i-1] ? formFieldRecord.getValue() : "");
									xmlSerializer.endTag("", "Value");	
									xmlSerializer.startTag("", "ValueBehind");	
									writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind() == null ? "" : formFieldRecord.getValueBehind());										
									xmlSerializer.endTag("", "ValueBehind");
									xmlSerializer.endTag("", "Field");	
								}
								else if(formFieldRecord.getType() == FormField.eType.ComboBox)
									switch (formFieldRecord.getSubType()) {
									case Combobox_Other:
									case Combobox_Billable:
									case Combobox_AutoComplete:
									case Combobox_AutoCompleteAllowCustomText:
										{
											// For these combo sub-types the Field is always
											// written, with the value blanked for unfilled rows,
											// while the sub-types below skip the whole Field when
											// they have nothing selected.
											xmlSerializer.startTag("", "Field");
											xmlSerializer.startTag("", "Guid");	
											writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
											xmlSerializer.endTag("", "Guid");								
											xmlSerializer.startTag("", "Id");	
											writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
											xmlSerializer.endTag("", "Id");
											xmlSerializer.startTag("", "Value");												
											writeSafeValue(xmlSerializer,formFieldRecord.getValue()!= null && formField.getStaticTableRecordsFilled()[i-1] ? formFieldRecord.getValue() : "");	
											xmlSerializer.endTag("", "Value");	
											xmlSerializer.startTag("", "ValueBehind");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind() == null ? "" : formFieldRecord.getValueBehind());										
											xmlSerializer.endTag("", "ValueBehind");
											xmlSerializer.endTag("", "Field");	
										}
										break;
									case Combobox_Employee:
										if(formFieldRecord.getAdditionalInfoGuid() != null && formFieldRecord.getAdditionalInfoGuid().length()>0)
										{
											xmlSerializer.startTag("", "Field");
											xmlSerializer.startTag("", "Guid");	
											writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
											xmlSerializer.endTag("", "Guid");								
											xmlSerializer.startTag("", "Id");	
											writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
											xmlSerializer.endTag("", "Id");
											xmlSerializer.startTag("", "Value");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
											xmlSerializer.endTag("", "Value");		
											xmlSerializer.startTag("", "ValueBehind");	
											writeSafeValue(xmlSerializer,formFieldRecord.getAdditionalInfoGuid() == null ? "" : formFieldRecord.getAdditionalInfoGuid());										
											xmlSerializer.endTag("", "ValueBehind");
											xmlSerializer.endTag("", "Field");
										}
										break;
									case Combobox_CatalogItem:
										if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0)
										{
											xmlSerializer.startTag("", "Field");
											xmlSerializer.startTag("", "Guid");	
											writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
											xmlSerializer.endTag("", "Guid");								
											xmlSerializer.startTag("", "Id");	
											writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
											xmlSerializer.endTag("", "Id");
											xmlSerializer.startTag("", "Value");
											writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
											xmlSerializer.endTag("", "Value");	
											xmlSerializer.startTag("", "ValueBehind");	
											writeSafeValue(xmlSerializer,formFieldRecord.getCatalogItemName() == null ? "" : formFieldRecord.getCatalogItemName());	
											xmlSerializer.endTag("", "ValueBehind");
											xmlSerializer.endTag("", "Field");
										}
										break;				
									case Combobox_Customer:
									case Combobox_DistributionCenter:{											
										// Customer and distribution center cells are gated on the
										// text, not the guid, and follow the same protocol 16
										// split as the top-level boxes.
										if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0)
										{
											xmlSerializer.startTag("", "Field");
											xmlSerializer.startTag("", "Guid");	
											writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
											xmlSerializer.endTag("", "Guid");								
											xmlSerializer.startTag("", "Id");	
											writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
											xmlSerializer.endTag("", "Id");
											if(AppConfiguration.ServerProtocol>16){
												xmlSerializer.startTag("", "Value");
												writeSafeValue(xmlSerializer,formFieldRecord.getAdditionalInfoGuid());
												xmlSerializer.endTag("", "Value");	
												xmlSerializer.startTag("", "ValueBehind");	
												writeSafeValue(xmlSerializer,formFieldRecord.getValue());
												xmlSerializer.endTag("", "ValueBehind");
											}
											else{
												xmlSerializer.startTag("", "Value");	
												writeSafeValue(xmlSerializer,formFieldRecord.getAdditionalInfoGuid().length() > 0 ? String.format("%s (%s)", formFieldRecord.getValue(),formFieldRecord.getAdditionalInfoGuid()) : formFieldRecord.getValue());	
												xmlSerializer.endTag("", "Value");
											}	
											xmlSerializer.endTag("", "Field");
										}
										break;
									}
									case Combobox_Task:
									{										
										if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0)
										{
											xmlSerializer.startTag("", "Field");
											xmlSerializer.startTag("", "Guid");	
											writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
											xmlSerializer.endTag("", "Guid");								
											xmlSerializer.startTag("", "Id");	
											writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
											xmlSerializer.endTag("", "Id");
											xmlSerializer.startTag("", "Value");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValue());	
											xmlSerializer.endTag("", "Value");	
											xmlSerializer.startTag("", "ValueBehind");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind() == null ? "" : formFieldRecord.getValueBehind());	
											xmlSerializer.endTag("", "ValueBehind");
											xmlSerializer.endTag("", "Field");
										}
										break;
									}
									case Combobox_TaskType:
										// Same swap as the top-level task type box: Value carries
										// ValueBehind and ValueBehind carries the text.
										if(formFieldRecord.getValueBehind()!= null && formFieldRecord.getValueBehind().length()>0)
										{
											xmlSerializer.startTag("", "Field");
											xmlSerializer.startTag("", "Guid");	
											writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
											xmlSerializer.endTag("", "Guid");								
											xmlSerializer.startTag("", "Id");	
											writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
											xmlSerializer.endTag("", "Id");
											xmlSerializer.startTag("", "Value");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValueBehind());	
											xmlSerializer.endTag("", "Value");	
											xmlSerializer.startTag("", "ValueBehind");	
											writeSafeValue(xmlSerializer,formFieldRecord.getValue() == null ? "" : formFieldRecord.getValue());										
											xmlSerializer.endTag("", "ValueBehind");
											xmlSerializer.endTag("", "Field");	
										}
										break;					
								  }								
								else if((addPictures || extendedFormat) && (formFieldRecord.getType() == FormField.eType.Number || formFieldRecord.getType() == FormField.eType.DateTime || formFieldRecord.getType() == FormField.eType.SequentialNumber))
								{
									// With a flag set, numeric and date cells are written only
									// when they hold text, and they are not blanked by the row's
									// filled flag.
									if(formFieldRecord.getValue()!= null && formFieldRecord.getValue().length()>0)
									{
										xmlSerializer.startTag("", "Field");
										xmlSerializer.startTag("", "Guid");	
										writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
										xmlSerializer.endTag("", "Guid");								
										xmlSerializer.startTag("", "Id");	
										writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
										xmlSerializer.endTag("", "Id");
										xmlSerializer.startTag("", "Value");	
										switch (formFieldRecord.getType()) {
											case Number:
												switch (formFieldRecord.getSubType()) {
													case Number_Integer:
														Long longValue = Long.parseLong(formFieldRecord.getValue());
														writeSafeValue(xmlSerializer,String.format(Locale.US,"%d", longValue));	
														break;
													case Number_Decimal:
														float floatValue = Float.parseFloat(formFieldRecord.getValue().replace(',','.'));
														writeSafeValue(xmlSerializer,String.format(Locale.US,"%f", floatValue));										
														break;
													default:
														break;
												}
												break;
											case SequentialNumber:
												Long longValue = Long.parseLong(formFieldRecord.getValue());
												writeSafeValue(xmlSerializer,String.format(Locale.US,"%d", longValue));	
												break;
											case DateTime:
												SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm", Locale.US);
												writeSafeValue(xmlSerializer,dateFormat.format(formFieldRecord.getCurrCalendar().getTime()));	
												break;
											default:
												writeSafeValue(xmlSerializer,formFieldRecord.getValue());										
												break;
										}								
										xmlSerializer.endTag("", "Value");		
										xmlSerializer.endTag("", "Field");
									}							
								}
								else if(formFieldRecord.getType() != FormField.eType.Dummy  && formFieldRecord.getType() != FormField.eType.Line)
								{
									xmlSerializer.startTag("", "Field");
									xmlSerializer.startTag("", "Guid");	
									writeSafeValue(xmlSerializer,formFieldRecord.getGuid());	
									xmlSerializer.endTag("", "Guid");								
									xmlSerializer.startTag("", "Id");	
									writeSafeValue(xmlSerializer,formFieldRecord.getId()!= null && formFieldRecord.getId().length()>0 ? formFieldRecord.getId() : formFieldRecord.getLabel());	
									xmlSerializer.endTag("", "Id");
									xmlSerializer.startTag("", "Value");	
									if(formFieldRecord.getType() == FormField.eType.CheckBox){
										writeSafeValue(xmlSerializer,formFieldRecord.getValue()!= null ? formFieldRecord.getValue() : "0");	
									}
									else{
										writeSafeValue(xmlSerializer,formFieldRecord.getValue()!= null && formField.getStaticTableRecordsFilled()[i-1] ? formFieldRecord.getValue() : "");
									}									
									xmlSerializer.endTag("", "Value");	
									xmlSerializer.endTag("", "Field");
								}
							}				
							xmlSerializer.endTag("", "Fields");																		
							xmlSerializer.endTag("", "Row");	
						}
						xmlSerializer.endTag("", "Rows");	
						xmlSerializer.endTag("", "TableField");
						break;
					}					
				}			
			}
			xmlSerializer.endTag("", "Fields");
			xmlSerializer.endTag("", "Form");
			// Attachments are written after the Form element is closed, and fillFormWithXML cuts
			// its input at "</Form>", so it does not read them. One index runs across pictures,
			// signatures and files, keeping every FileN name distinct. For example, two pictures,
			// one signature and one file give indices 0 and 1, then 2, then 3. Within each map the
			// key order follows HashMap iteration, which is not specified.
			if(addPictures)
			{
				byte[] mImageAsByteArray;
				int index = 0;
				for (String formPictureGUID: m_PicturesTaken.keySet()) {
				    ArrayList<FormPictureAndID> picturesAndIDs = m_PicturesTaken.get(formPictureGUID);
					for(int i=0; i<picturesAndIDs.size(); i++) {
						// From protocol 12, each attachment is referenced only by its guid and a
						// name. Below it, the stored bytes are loaded from the database and
						// embedded as base64.
						if(AppConfiguration.ServerProtocol >= 12)
						{
							buildImageTagsForServerProtocolGreaterThan12(xmlSerializer,formPictureGUID,picturesAndIDs.get(i).getGuid(),index,false,null);
							index++;
						}
						else
						{
							// Below protocol 12, pictures are numbered by the running index too.
							mImageAsByteArray = AppConfiguration.DB.getSavedPictureAsByteArray(picturesAndIDs.get(i).getID());
							buildImageTags(xmlSerializer,index,mImageAsByteArray,false);
							index++;
						}
					}						
				}
				for (String formSignatureGUID: m_Signatures.keySet()) {
					FormPictureAndID signature = m_Signatures.get(formSignatureGUID);
					if(AppConfiguration.ServerProtocol >= 12)
					{
						// Signatures continue the same index after all pictures, so they get the
						// names after the last picture's.
						buildImageTagsForServerProtocolGreaterThan12(xmlSerializer,formSignatureGUID,signature.getGuid(),index,true,null);	
						index++;					
					}
					else
					{
						mImageAsByteArray = AppConfiguration.DB.getSavedPictureAsByteArray(signature.getID());
						buildImageTags(xmlSerializer,index,mImageAsByteArray,true);
						index++;
					}					
				}
				for (String formFileGUID: m_Files.keySet()) {
					FormPictureAndID file = m_Files.get(formFileGUID);
					if(AppConfiguration.ServerProtocol >= 12)
					{
						buildImageTagsForServerProtocolGreaterThan12(xmlSerializer,formFileGUID,file.getGuid(),index,false,file.getName());	
						index++;					
					}
					else
					{
						mImageAsByteArray = AppConfiguration.DB.getSavedPictureAsByteArray(file.getID());
						buildImageTags(xmlSerializer,index,mImageAsByteArray,true);
						index++;
					}					
				}	
			}
			// endDocument closes any open tags and flushes the serializer, so the StringWriter
			// must not be read before this call.
			xmlSerializer.endDocument();
			return ret.toString();
		} catch (Exception e) {
			
		}
		// Reached only when an exception was thrown above; any partial XML is discarded and
		// callers get null.
		return null;
	}

	/**
	 * Restores values from XML produced by getFormAsXML into fields already in m_Fields, matched
	 * by guid; fields whose guid is not found are skipped. The input may start with a
	 * "<TaskNum>...</TaskNum>" prefix, and anything after the first "</Form>" is ignored. Any
	 * exception ends the method silently, leaving fields already updated with their new values.
	 */
	public void fillFormWithXML(String formToSendAsXml)
	{
		try{			
			String formToSendXml = "";
			if(formToSendAsXml.startsWith("<TaskNum>"))
			{
				// "</TaskNum>" is 10 characters and "</Form>" is 7, so the substring starts just
				// after the prefix's closing tag and ends just after the form's closing tag. The
				// File elements that follow the form are left out.
				int indexFrom = formToSendAsXml.indexOf("</TaskNum>") + 10;
				int indexTo = formToSendAsXml.indexOf("</Form>") + 7;
				formToSendXml = formToSendAsXml.substring(indexFrom,indexTo);
			}
			else
				formToSendXml = formToSendAsXml.substring(0,formToSendAsXml.indexOf("</Form>") + 7);
			
			// getDomElement returns null on a parse error; the next line then throws, which the
			// outer catch absorbs, so nothing is changed.
			Document doc = getDomElement(formToSendXml);		
					
			// The XML declaration is not a DOM child, so item 0 is the Form root element as
			// written by getFormAsXML.
			Element rootElement = (Element) doc.getChildNodes().item(0);
			String poiGuidOrCustomerNum = getValue(rootElement, "PoiGuid");
			// An empty or missing PoiGuid leaves the POI and field list unchanged.
			if(poiGuidOrCustomerNum.length() >0)
			{				
				POI poi = AppConfiguration.DB.getPoiByGuidOrCustomerNum(poiGuidOrCustomerNum);
				if(poi!=null)
				{
					// When the POI is found, a field is inserted at the top of the form. Its text
					// reads the customer name from AppConfiguration.CurrentFormToSend's POI, not
					// from m_Poi, so that object must have a POI set by this point.
					setPoi(poi);
					addCustomerNameOrTaskNum(new FormFieldToSend(new FormField("",
													6,
													null,
													null,
													String.format("%s : %s",AppConfiguration.ApplicationContext.getString(R.string.Customer),AppConfiguration.CurrentFormToSend.getPoi().getName()),
													"",
													0,
													null,
													null,
													null,
													null,
													null,
													null,
													null,
													null,
													null,
													null,
													null,
													null,
													null,
													-1,
													"",
													"",
													"",
													"",
													"",
													"",
													"",
													null,
													"",
													"",
													1,
													"",
													"",
													"",
													null
													)));	
				}
			}
			// getNode casts every child to Element, which holds for the serializer's output
			// because it writes no whitespace between tags.
			NodeList nl = getNode(rootElement,"Fields").getChildNodes();					
			// Uses the same pattern as the writer but the default locale, unlike the US locale
			// used when writing.
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmm");
	        for (int i = 0; i < nl.getLength(); i++) {
	            Element e = ((Element) nl.item(i));	     
	            
	            if(e.getNodeName().equals("Field"))
	            {
	            	String fieldGuid = getValue(e,"Guid");	
	            	// getValue returns an empty string, never null, for a missing element, so
	            	// Value and ValueBehind are always non-null here.
	            	String Value = getValue(e,"Value");	
	            	String ValueBehind = getValue(e,"ValueBehind");	
	            	FormFieldToSend formField = getFormField(fieldGuid);
	            	if(formField!= null)
	            	{
	            		// Dispatch on the ordinal of the field type
	            		switch (formField.getType().ordinal()) {
						// Only this ordinal turns an empty value back into null; every other case
						// stores the empty string.
						case 3:
							if(Value!= null && Value.length() == 0) Value = null;
							formField.setValue(Value); 
							break;
						// Stores the raw text first, then tries to rebuild the calendar from it
						// with the ddMMyyyyHHmm pattern. On a parse failure the text is kept and
						// the field's calendar is left as it was.
						case 5:
							formField.setValue(Value); 
							try {
								Date date = dateFormat.parse(formField.getValue());
								Calendar currentCalendar = new GregorianCalendar();
								currentCalendar.setTime(date);
								formField.setCurrCalendar(currentCalendar);
							}
							catch(Exception ex)
							{
								
							}
							break;
						case 4:
							switch (formField.getSubType()) {
								case Combobox_Other:
								case Combobox_AutoComplete:
								case Combobox_AutoCompleteAllowCustomText:
								case Combobox_Task:
								case Combobox_Billable:
									formField.setValue(Value); 
									formField.setValueBehind(ValueBehind);
									break;		
								case Combobox_Employee:
									// Employee boxes are updated only when a value was sent, so a
									// field with no Value keeps its previous selection;
									// ValueBehind holds the employee guid.
									if(Value.length() > 0)
									{
										formField.setValue(Value); 
										formField.setAdditionalInfoGuid(ValueBehind);
									}
									break;		
								case Combobox_CatalogItem:
								{
									formField.setValue(Value); 
									// ValueBehind is passed to setCatalogItem together with the
									// text and is also kept as the field's ValueBehind.
									formField.setCatalogItem(ValueBehind,Value);
									formField.setValueBehind(ValueBehind);
									break;	
								}
								case Combobox_Customer:
								case Combobox_DistributionCenter:
									if(Value.length() > 0)
									{
										// Mirrors the writer: above protocol 16, Value is the guid
										// and ValueBehind the name.
										if(AppConfiguration.ServerProtocol>16){
											formField.setAdditionalInfoGuid(Value); 
											formField.setValue(ValueBehind);
										}
										else{
											// Splits "name (guid)". For "Shop (g1)", indexOf("(")
											// is 5, so the name is the substring from 0 to 4,
											// "Shop", and the guid is the text between the
											// brackets, "g1". A value without "(" makes substring
											// throw and ends the whole restore.
											String valueToSave = Value.substring(0, Value.indexOf("(") - 1);
											String AdditionalInfoGuid = Value.substring(Value.indexOf("(") + 1, Value.indexOf(")"));											
											formField.setValue(valueToSave); 
											formField.setAdditionalInfoGuid(AdditionalInfoGuid);
										}
									}
									break;
								case Combobox_TaskType:
									// Undoes the writer's swap for task types, so Value and
									// ValueBehind return to their original roles.
									formField.setValue(ValueBehind); 
									formField.setValueBehind(Value);
									break;
								default:
									formField.setValue(Value); 
									break;
							}
							break;
						// These ordinals restore ValueBehind as well as Value; the default case
						// restores Value only.
						case 17:
						case 19:
						case 20:
						case 23:
						case 24:						
							formField.setValue(Value); 
							formField.setValueBehind(ValueBehind);
							break;
						default:
							formField.setValue(Value); 
					        break;
							
						}
	            	}	            	
	            }
	            else if(e.getNodeName().equals("TableField"))
	            {	            	
	            	FormFieldToSend formField = getFormField(getValue(e,"Guid"));	
	            	if(formField != null)
	            	{
	            		// For a Table, each XML row builds a new record from copies of the
	            		// template record 0, and the records are appended after whatever the field
	            		// already holds. For a static table, the existing record row+1 is updated
	            		// in place and its filled flag is set.
	            		boolean formSpecificTable = formField.getType().equals(FormField.eType.Table);
	                	Node RowsNode = getNode(e,"Rows");
	                	if(RowsNode != null)
	                	{
	                		NodeList ListOfRows = RowsNode.getChildNodes();
		                	for (int row = 0; row < ListOfRows.getLength(); row++) {
		                		ArrayList<FormFieldToSend> currRecord = new ArrayList<FormFieldToSend>();
		                		// A static table row also has an Id element before Fields; getNode
		                		// selects Fields by name, so the Id is skipped.
		                		NodeList FieldsOfCurrRowNode = getNode(((Element) ListOfRows.item(row)),"Fields").getChildNodes();
		                		// h walks the template fields and j the XML fields; j moves only
		                		// on a guid match, so fields the writer left out are skipped. For
		                		// example, a template [A, Line, B] with XML [A, B]: A matches and
		                		// j becomes 1; Line does not match B, so j stays 1; B then
		                		// matches.
		                		int j=0;
		                		// The template record decides how many fields each row has,
		                		// whatever the XML row contains.
		                		int NumberOfFieldsInRecord = formField.getTableRecords().get(0).size();
		                		boolean staticTableRowFilled = false;
		                		for(int h=0;h<NumberOfFieldsInRecord;h++)
		                		{
		                			Element f = (Element)FieldsOfCurrRowNode.item(j);
				            		// Once j passes the last XML field, item returns null and the
				            		// remaining template fields see empty strings and no guid
				            		// match.
				            		String nodeFieldGuid = f != null ? getValue(f,"Guid") : "";
					            	String Value = f != null ? getValue(f,"Value") : "";
					            	String ValueBehind = f != null ? getValue(f,"ValueBehind") : "";
					            	// A static table's XML row index must exist in its records, as
					            	// row+1, or get throws and the restore stops.
					            	FormFieldToSend fieldFromTable = formSpecificTable ? new FormFieldToSend(formField.getTableRecords().get(0).get(h)) : formField.getTableRecords().get(row+1).get(h);
					            	if(fieldFromTable!= null)
					            	{
					            		if(nodeFieldGuid.equals(fieldFromTable.getGuid())){
					            			switch (fieldFromTable.getType()) {
												case Number:
												case SequentialNumber:
												case TextBox:
												case CheckBox:
												case RadioButtons:
												case FileSelection:
												case LinkedSelectionBoxes:
												case LinkedSelectionBoxesV2:	
												case Barcode:	
												case Signature:
												case Pictures:
												case CurrentLocation:
												case ExternalInterface:
													fieldFromTable.setValue(Value); 
													if(fieldFromTable.getType() == FormField.eType.LinkedSelectionBoxes || fieldFromTable.getType() == FormField.eType.LinkedSelectionBoxesV2 || fieldFromTable.getType() == FormField.eType.RadioButtons){
														fieldFromTable.setValueBehind(ValueBehind);
													}
													break;
												case DateTime:
													fieldFromTable.setValue(Value); 
													try {
														Date date = dateFormat.parse(fieldFromTable.getValue());
														Calendar currentCalendar = new GregorianCalendar();
														currentCalendar.setTime(date);
														fieldFromTable.setCurrCalendar(currentCalendar);
													}
													catch(Exception ex)
													{
														
													}
													break;
												case ComboBox:
													switch (fieldFromTable.getSubType()) {
														case Combobox_Other:
														case Combobox_AutoComplete:
														case Combobox_AutoCompleteAllowCustomText:
														case Combobox_Task:
														case Combobox_Billable:
															fieldFromTable.setValue(Value); 
															fieldFromTable.setValueBehind(ValueBehind);
															break;	
														case Combobox_Employee:
															if(Value.length() > 0)
															{
																fieldFromTable.setValue(Value); 
																fieldFromTable.setAdditionalInfoGuid(ValueBehind);
															}
															break;	
														case Combobox_CatalogItem:
															fieldFromTable.setValue(Value); 
															fieldFromTable.setCatalogItem(ValueBehind,Value);
															fieldFromTable.setValueBehind(ValueBehind);
															break;	
														case Combobox_Customer:
														case Combobox_DistributionCenter:
															if(Value.length() > 0)
															{
																if(AppConfiguration.ServerProtocol>16){
																	fieldFromTable.setAdditionalInfoGuid(Value); 
																	fieldFromTable.setValue(ValueBehind);
																}
																else{
																	String valueToSave = Value.substring(0, Value.indexOf("(") - 1);
																	String AdditionalInfoGuid = Value.substring(Value.indexOf("(") + 1, Value.indexOf(")"));											
																	fieldFromTable.setValue(valueToSave); 
																	fieldFromTable.setAdditionalInfoGuid(AdditionalInfoGuid);
																}
															}
															break;				    
														case Combobox_TaskType:
															fieldFromTable.setValue(ValueBehind);
															fieldFromTable.setValueBehind(Value); 
															break;	
														default:
															fieldFromTable.setValue(Value);
															break;
													}								
													break;									
												default:
													fieldFromTable.setValue(Value);
													break;
												}	
					            			// Advancing j only after a match keeps the XML cursor
					            			// on the next unmatched field.
					            			j++;
					            		}
					            		// The field is added even when unmatched, so every rebuilt
					            		// row has exactly the template's length.
					            		if(formSpecificTable) currRecord.add(fieldFromTable);
				            			if(Value !=null && Value.length()>0){
				            				// A row counts as filled once any field has text,
				            				// except a CheckBox whose value equals its initial
				            				// number. For example, a checkbox with initial value 0
				            				// sent as "0" leaves the row unfilled, while "1" marks
				            				// it filled. A checkbox value that is not an integer
				            				// throws here.
				            				if(fieldFromTable.getType() != FormField.eType.CheckBox || fieldFromTable.getInitialValueNumber().intValue() != Integer.parseInt(Value)) staticTableRowFilled = true;
				            			}
		                			}
		                		}	
		                		// The filled flag is stored at the 0-based row index, matching the
		                		// [i-1] lookup the writer uses.
		                		if(formSpecificTable) formField.getTableRecords().add(currRecord);
		                		else formField.getStaticTableRecordsFilled()[row] = staticTableRowFilled;
		                	}
	                	}                	
	            	}
	            }
	        }	
		}			
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Writes FileNGuid with the attachment guid and FileNName. A given file name becomes
	 * "fieldGuid_fileName", a signature becomes "fieldGuid_Signature.jpg", and a picture becomes
	 * "fieldGuid_N.jpg"; for example, index 3 gives File3Guid and a picture named
	 * "fieldGuid_3.jpg". Serializer errors are ignored, so a failed element does not stop the
	 * caller's loop.
	 */
	private void buildImageTagsForServerProtocolGreaterThan12(XmlSerializer xmlSerializer,String formFieldGuid,String fileGuid, int index, boolean isSignature, String fileName)
	{
		try{
			xmlSerializer.startTag("", String.format(Locale.US, "File%dGuid", index));	
			xmlSerializer.text(fileGuid);	
			xmlSerializer.endTag("", String.format(Locale.US, "File%dGuid", index));	
			xmlSerializer.startTag("", String.format(Locale.US, "File%dName", index));	
			if(fileName != null)
				xmlSerializer.text(String.format("%s_%s", formFieldGuid,fileName));
			else if(isSignature)
				xmlSerializer.text(String.format(Locale.US, "%s_Signature.jpg", formFieldGuid, index));
			else
				xmlSerializer.text(String.format(Locale.US, "%s_%d.jpg", formFieldGuid, index));
			xmlSerializer.endTag("", String.format(Locale.US, "File%dName", index));	
		}
		catch(Exception ex)
		{
			
		}
	}
		
	/**
	 * Encodes the stored bytes to base64 and writes them as FileN, followed by FileNName, which is
	 * "Signature.jpg" for signatures and "N.jpg" otherwise. Within one form, the "Signature.jpg"
	 * name repeats for every signature; only the element index tells them apart.
	 */
	private void buildImageTags(XmlSerializer xmlSerializer,int i, byte[] mImageAsByteArray, boolean isSignature)
	{
    	String base64 = Base64.encode(mImageAsByteArray);
		try{
			xmlSerializer.startTag("", String.format(Locale.US, "File%d", i));	
			xmlSerializer.text(base64);	
			xmlSerializer.endTag("", String.format(Locale.US, "File%d", i));	
			xmlSerializer.startTag("", String.format(Locale.US, "File%dName", i));	
			if(isSignature)
				xmlSerializer.text("Signature.jpg");
			else
				xmlSerializer.text(String.format(Locale.US, "%d.jpg", i));
			xmlSerializer.endTag("", String.format(Locale.US, "File%dName", i));	
		}
		catch(Exception ex)
		{
			
		}
	}

	private byte[] bitmapToByteArray(Bitmap bmp){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// Compresses the bitmap as JPEG at quality 90, a lossy encoding, so decoding the bytes
		// does not give back the original pixels exactly.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		byte[] data = stream.toByteArray();
		return data;
	}
	
	/**
	 * Builds a DOM tree from the string with the default DocumentBuilderFactory settings.
	 * Configuration, parse and read errors are logged and produce null instead of an exception.
	 */
	private Document getDomElement(String FormToSendAsXml) { 
            Document doc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
    
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(FormToSendAsXml));
                            doc = (Document) db.parse(is); 
                    
            } catch (ParserConfigurationException e) {
                    Log.e("Error: ", e.getMessage());
                    return null;
            } catch (SAXException e) {
                    Log.e("Error: ", e.getMessage());
                    return null;
            } catch (IOException e) {
                    Log.e("Error: ", e.getMessage());
                    return null;
            }
            return doc;
     }
	
	/**
	 * Searches only direct children and returns the first element with the given name, or null.
	 * Each child is cast to Element, so a text node such as whitespace between tags would throw
	 * ClassCastException.
	 */
	private Node getNode(Element e, String name)
	{
		NodeList nl = e.getChildNodes();					
        for (int i = 0; i < nl.getLength(); i++) {
            Element f = ((Element) nl.item(i)); 
            if(f.getNodeName().equals(name))
            	return f;
        }        
        return null;
	}
	
	/**
	 * getElementsByTagName searches every descendant, not just direct children, and takes the
	 * first in document order. That is why the Guid read for a TableField is the table's own guid:
	 * it comes before the Guid elements of the fields in its rows.
	 */
	private String getValue(Element item, String str) {      
        NodeList n = item.getElementsByTagName(str);        
        return this.getElementValue(n.item(0));
     }
	
	/**
	 * Returns the first text child's content, or an empty string when the element is missing or
	 * has no text child, as with an empty Value element.
	 */
	private final String getElementValue( Node elem ) {
        Node child;
	if( elem != null){
            if (elem.hasChildNodes()){
                for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
                    if( child.getNodeType() == Node.TEXT_NODE  ){
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
     }
	
	/**
	 * Replaces each "[id]" token with the value of the field whose id matches, using an empty
	 * string for a null value. Tokens with no matching id stay as written. For example, "Total
	 * [qty]" with a field qty holding "5" becomes "Total 5". The matcher scans the original
	 * string, so inserted values are never treated as tokens. replace covers every occurrence, so
	 * when two fields share an id, the first in m_Fields wins.
	 */
	public String getValueAccordingToToken(String str){
		String ret = str;
		Pattern MY_PATTERN = Pattern.compile("\\[(.*?)\\]");
		Matcher m = MY_PATTERN.matcher(ret);
		while (m.find()) {
			String formFieldID = m.group(1);				
			for (FormFieldToSend formField : m_Fields) {
				if(formFieldID.equals(formField.getId()))
					ret = ret.replace("[" + formFieldID + "]", formField.getValue() != null ? formField.getValue() : "");
			}			 
		}
		return ret;		
	}
	
	/**
	 * Linear search over the top-level fields only; fields inside table records are not found.
	 * Returns the first guid match or null, and every field's guid must be non-null because equals
	 * is called on it.
	 */
	private FormFieldToSend getFormField(String guid)
	{
		for (FormFieldToSend formField : m_Fields) {
			if(formField.getGuid().equals(guid))
				return formField;			
		}
		return null;	
	}
}
