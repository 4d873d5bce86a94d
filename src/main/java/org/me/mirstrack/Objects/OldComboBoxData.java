/*
 * One combo box option: the text shown, the value it stands for and a billable flag, all fixed at
 * construction.
 */
package org.me.mirstrack.Objects;

public class OldComboBoxData
{
    private String m_Text;
    private String m_Value;
    private boolean m_IsBillable;

    public OldComboBoxData(String text, String value, boolean billable)
    {
        m_Text = text;
        m_Value = value;
        m_IsBillable = billable;
    }

    public String getText() {return m_Text;}
    public String getValue() {return m_Value;}
    public boolean getIsBillable() {return m_IsBillable;}
}
