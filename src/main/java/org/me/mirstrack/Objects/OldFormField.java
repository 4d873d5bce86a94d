/*
 * Describes one dynamic form field. The no-argument constructor gives a blank field, and one
 * createField method then sets its type and the constraints that type uses. Each creator sets only
 * its own members, so getters for other types return null, false or the initial value. For
 * example, a Number field leaves the double bounds null, and a Label field has no ID or value. The
 * entry is held as a string in m_Value, which setValue replaces and setIsSelected writes as "1" or
 * "0".
 */
package org.me.mirstrack.Objects;

import java.util.ArrayList;

public class OldFormField
{
    /**
     * This stays the maximum length unless createFieldText replaces it.
     */
    public static final int DefaultMaxLength = 100;

    public enum eFormFieldType
    {
        ComboBox,
        Number,
        Numeric,
        Text,
        CheckBox,
        Label
    }
    public enum eKeyboardType
    {
        Default,
        Numeric
    }

    private String m_Value;
    private String m_DefaultValue;
    private boolean m_IsAutocomplete;
    private String m_ID;
    private Integer m_IntMaxLength;
    private boolean m_IsSelected;
    private ArrayList<OldComboBoxData> m_VecComboBoxData = new ArrayList<OldComboBoxData>();
    private Integer m_IntMinLength;
    private eFormFieldType m_FormFieldType;
    private eKeyboardType m_KeyboardType;
    private boolean m_IsRequired;
    private Integer m_IntMinValue;
    private Integer m_IntMaxValue;
    private Double m_DoubleMinValue;
    private Double m_DoubleMaxValue;
    private String m_Label;
    private String m_ValueListID;

    public OldFormField()
    {
        m_IntMaxLength = DefaultMaxLength;
    }
    /**
     * The option list is replaced with a new empty one. getVecComboBoxData returns that same list,
     * so entries added to it belong to this field. m_Value starts empty, and the default is kept
     * apart.
     */
    public void createFieldComboBox(String label, String id, String defaultValue, String valueListID, boolean required, boolean autocomplete)
    {
        // The new String copies throw NullPointerException on a null argument, so every string
        // passed to these creators must be non-null.
        m_Label = new String(label);
        m_ID = new String(id);
        m_ValueListID = new String(valueListID);
        m_VecComboBoxData = new ArrayList<OldComboBoxData>();
        m_IsRequired = required;
        m_DefaultValue = new String(defaultValue);
        m_Value = new String();
        m_IsAutocomplete = autocomplete;
        m_FormFieldType = eFormFieldType.ComboBox;
    }
    public void createFieldNumber(String label, String id, String defaultValue, Integer minValue, Integer maxValue, boolean required)
    {
        m_Label = new String(label);
        m_ID = new String(id);
        m_IntMinValue = minValue;
        m_IntMaxValue = maxValue;
        m_IsRequired = required;
        m_Value = new String();
        m_DefaultValue = new String(defaultValue);
        m_FormFieldType = eFormFieldType.Number;
    }
    public void createFieldNumeric(String label, String id, String defaultValue, Double minValue, Double maxValue, boolean required)
    {
        m_Label = new String(label);
        m_ID = new String(id);
        m_DoubleMinValue = minValue;
        m_DoubleMaxValue = maxValue;
        m_IsRequired = required;
        m_Value = new String();
        m_DefaultValue = new String(defaultValue);
        m_FormFieldType = eFormFieldType.Numeric;
    }
    public void createFieldText(String label, String id, String defaultValue, Integer maxLength, Integer minLength, String keyboardType, boolean required)
    {
        m_Label = new String(label);
        m_ID = new String(id);
        m_IntMaxLength = maxLength;
        m_IntMinLength = minLength;
        m_IsRequired = required;
        m_Value = new String();
        m_DefaultValue = new String(defaultValue);
        // Only the exact, case-sensitive text "Numeric" selects the numeric keyboard. Anything
        // else, such as "numeric", gives Default, and a null keyboardType throws.
        if (keyboardType.equals("Numeric"))
        {
            m_KeyboardType = eKeyboardType.Numeric;
        }
        else
        {
            m_KeyboardType = eKeyboardType.Default;
        }
        m_FormFieldType = eFormFieldType.Text;
    }
    /**
     * Check box fields are never required. Their state comes from the default: only the exact text
     * "true" selects the box and sets m_Value to "1", and any other text leaves it unselected with
     * "0".
     */
    public void createFieldCheckBox(String label, String id, String defaultValue)
    {
        m_Label = new String(label);
        m_ID = new String(id);
        m_IsRequired = false;
        m_DefaultValue = new String(defaultValue);
        setIsSelected(m_DefaultValue.equals("true"));
        m_FormFieldType = eFormFieldType.CheckBox;
    }
    /**
     * Sets only the text and the type; every other member keeps its initial or earlier value.
     */
    public void createFieldLabel(String label)
    {
        m_Label = new String(label);
        m_FormFieldType = eFormFieldType.Label;
    }
    public String getValueListId() {return m_ValueListID;}
    public ArrayList<OldComboBoxData> getVecComboBoxData() {return m_VecComboBoxData;}

    public eFormFieldType getFormFieldType() {return m_FormFieldType;}
    public String getLabel() {return m_Label;}
    public String getValue() {return m_Value;}
    public String getDefaultValue() {return m_DefaultValue;}
    /**
     * Unboxes the Integer, which is 100 unless createFieldText passed another value. A null passed
     * there makes this call throw.
     */
    public int getMaxLength() {return m_IntMaxLength;}
    /**
     * Unboxes m_IntMinLength, which only createFieldText sets, so on any other field type this
     * throws NullPointerException.
     */
    public int getMinLength() {return m_IntMinLength;}
    public String getID() {return m_ID;}
    public eKeyboardType getKeyboardType() {return m_KeyboardType;}
    public boolean getIsRequired() {return m_IsRequired;}
    public boolean getIsAutocomplete() {return m_IsAutocomplete;}
    public Integer getIntMinValue() {return m_IntMinValue;}
    public Integer getIntMaxValue() {return m_IntMaxValue;}
    public Double getDoubleMinValue() {return m_DoubleMinValue;}
    public Double getDoubleMaxValue() {return m_DoubleMaxValue;}
    public boolean getIsSelected() {return m_IsSelected;}

    public void setValue(String value) {m_Value = value;}
    /**
     * Keeps the flag and the string value in step: true stores "1" and false stores "0". setValue
     * alone does not change the flag.
     */
    public void setIsSelected(boolean val)
    {
        m_IsSelected = val;
        m_Value = new String(val? "1" : "0");
    }

}
