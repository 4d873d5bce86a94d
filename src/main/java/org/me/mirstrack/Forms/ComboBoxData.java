/*
 * Holds one combo box entry made of display text, an optional value and a billable marker, with a
 * copy constructor that builds a new entry from another one's strings.
 */
package org.me.mirstrack.Forms;

public class ComboBoxData
{
    private String m_Text;
    private String m_Value;
    private boolean m_IsBillable;

    public ComboBoxData(String text, String value, boolean isBillable)
    {
        m_Text = text;
        m_Value = value;
        m_IsBillable = isBillable;
    }

    /**
     * The source text must be non-null, since new String(null) throws a NullPointerException; a
     * null value is left null rather than copied.
     */
    public ComboBoxData(ComboBoxData comboBoxData)
    {
        m_Text = new String(comboBoxData.getText());
        if (comboBoxData.getValue() != null)
        {
            m_Value = new String(comboBoxData.getValue());
        }
        m_IsBillable = comboBoxData.getIsBillable();
    }

    public String getText()
    {
        return m_Text;
    }

    public String getValue()
    {
        return m_Value;
    }

    public boolean getIsBillable()
    {
        return m_IsBillable;
    }
}
