/*
 * Holds one form record: identifiers, name, description, status, bit flags, category reference and
 * auto-activate field id. The main constructor maps stored integer status codes onto eStatus. The
 * copy constructor duplicates another Form. CheckFlags tests bits in the stored flags, such as
 * Flag_Form_RequiresCustomerSelection.
 */
package org.me.mirstrack.Forms;

public class Form
{
    public static final int Flag_Form_RequiresCustomerSelection     = 0x01;

    public enum eStatus
    {
        Unpublished,
        Published,
        PreDeleted
    }

    private String m_Guid;
    private String m_Code;
    private String m_Name;
    private String m_Description;
    private eStatus m_Status;
    private int m_Flags;
    private String m_CategoryGuid;
    private String m_AutoActivateFieldId;

    public Form(
            String guid,
            String code,
            String name,
            String description,
            int status,
            int flags,
            String categoryGuid,
            String autoActivateFieldId)
    {
        m_Guid = guid;
        m_Code = code;
        m_Name = name;
        m_Description = description;
        // Status codes are 1, 2 and 4; any other value matches no case and leaves m_Status null,
        // so getStatus then returns null.
        switch (status)
        {
            case 1:
                m_Status = Form.eStatus.Unpublished;
                break;
            case 2:
                m_Status = Form.eStatus.Published;
                break;
            case 4:
                m_Status = eStatus.PreDeleted;
                break;
        }
        m_Flags = flags;
        m_CategoryGuid = categoryGuid;
        m_AutoActivateFieldId = autoActivateFieldId;
    }

    public Form(Form form)
    {
        // Guid and name must be non-null, since new String(null) throws; a null code becomes an
        // empty string, while a null description stays null.
        m_Guid = new String(form.getGuid());
        m_Code = new String(form.getCode() == null ? "" : form.getCode());
        m_Name = new String(form.getName());
        if (form.getDescription() != null)
        {
            m_Description = new String(form.getDescription());
        }
        m_Status = form.getStatus();
        m_Flags = form.getFlags();
        m_CategoryGuid = form.getCategoryGuid();
        m_AutoActivateFieldId = form.getAutoActivateFieldId();
    }

    public String getGuid()
    {
        return m_Guid;
    }

    public String getCode()
    {
        return m_Code;
    }

    public String getName()
    {
        return m_Name;
    }

    public String getDescription()
    {
        return m_Description;
    }

    public String getAutoActivateFieldId()
    {
        return m_AutoActivateFieldId;
    }

    public eStatus getStatus()
    {
        return m_Status;
    }

    public int getFlags()
    {
        return m_Flags;
    }

    public String getCategoryGuid()
    {
        return m_CategoryGuid;
    }


    /**
     * True when any bit of flags is also set in m_Flags; for example m_Flags 0x03 with flags 0x01
     * gives 0x01, so true, while flags 0x04 gives 0, so false.
     */
    public boolean CheckFlags(int flags)
    {
        return (m_Flags & flags) > 0;
    }
}
