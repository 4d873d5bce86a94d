/*
 * Holds one row of a form data table: its own guid, the owning table's guid, a header marker, a
 * key and exactly twenty text columns. The constructor packs the column arguments into an array
 * and counts how many leading columns hold text, which getNumOfFilledColumns then reports.
 * getColumns and getColumn read that array.
 */
package org.me.mirstrack.Forms;

public class FormDataTable
{
    private String m_Guid;
    private String m_FormDataTableGuid;
    private boolean m_IsHeader;
    private String m_Key;
    private String[] m_Columns;
    private int m_NumOfFilledColumns;

    public FormDataTable(
            String guid,
            String formDataTableGuid,
            boolean isHeader,
            String key,
            String column0,
            String column1,
            String column2,
            String column3,
            String column4,
            String column5,
            String column6,
            String column7,
            String column8,
            String column9,
            String column10,
            String column11,
            String column12,
            String column13,
            String column14,
            String column15,
            String column16,
            String column17,
            String column18,
            String column19)
    {
        m_Guid = guid;
        m_FormDataTableGuid = formDataTableGuid;
        m_IsHeader = isHeader;
        m_Key = key;
        // The array always has 20 slots, one per column argument, so valid indexes for getColumn
        // are 0 to 19; any other index throws ArrayIndexOutOfBoundsException.
        m_Columns = new String[20];
        m_Columns[0] = column0;
        m_Columns[1] = column1;
        m_Columns[2] = column2;
        m_Columns[3] = column3;
        m_Columns[4] = column4;
        m_Columns[5] = column5;
        m_Columns[6] = column6;
        m_Columns[7] = column7;
        m_Columns[8] = column8;
        m_Columns[9] = column9;
        m_Columns[10] = column10;
        m_Columns[11] = column11;
        m_Columns[12] = column12;
        m_Columns[13] = column13;
        m_Columns[14] = column14;
        m_Columns[15] = column15;
        m_Columns[16] = column16;
        m_Columns[17] = column17;
        m_Columns[18] = column18;
        m_Columns[19] = column19;

        // Counts only the unbroken run of filled columns from index 0, stopping at the first null
        // or empty string; with columns 0 to 2 set, column 3 empty and column 4 set, the count is
        // 3.
        m_NumOfFilledColumns = 0;
        while (m_NumOfFilledColumns < m_Columns.length)
        {
            if (m_Columns[m_NumOfFilledColumns] != null && m_Columns[m_NumOfFilledColumns].length() > 0)
            {
                ++m_NumOfFilledColumns;
            }
            else
            {
                break;
            }
        }
    }
    public String getGuid()
    {
        return m_Guid;
    }

    public String getFormDataTableGuid()
    {
        return m_FormDataTableGuid;
    }

    public boolean getIsHeader()
    {
        return m_IsHeader;
    }

    public String getKey()
    {
        return m_Key;
    }

    public int getNumOfFilledColumns()
    {
        return m_NumOfFilledColumns;
    }

    /**
     * Returns the row's own array, so changes made through it affect this row but do not update
     * m_NumOfFilledColumns.
     */
    public String[] getColumns()
    {
        return m_Columns;
    }

    public String getColumn(int index)
    {
        return m_Columns[index];
    }
}
