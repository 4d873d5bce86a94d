/*
 * Serialises one LogEvent into a single JSON object written straight to a Writer. format writes
 * fixed top-level fields in order, then a nested Properties object that mixes the event's
 * name-value pairs with device and app details read from Build and AppConfiguration. Each field
 * goes through a helper that writes a leading comma unless told it is first, so only the first
 * field of each object may pass true. String values are escaped by escape, while property names
 * are written as given.
 */
package org.me.mirstrack.Logging;

import android.os.Build;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.me.mirstrack.AppConfiguration;
import org.me.mirstrack.NetworkConnection.ServerUpdater;

public class JsonFormatter implements ITextFormatter
{
    public void format(LogEvent logEvent, Writer output) throws IOException
    {
        output.write("{");

        boolean first = true;

        // Timestamp
        writeDateProperty("Timestamp", logEvent.getTimestamp(), output, first);

        // Only Timestamp is written without a leading comma; clearing the flag here gives every
        // later field its separating comma.
        first = false;

        // Level
        writeStringProperty("Level", logEvent.getLevel().toString(), output, first);

        // Message Template
        writeStringProperty("MessageTemplate", logEvent.getMessageTemplate(), output, first);

        // Exception
        final Throwable exception = logEvent.getException();
        // The stack trace is captured as text so it can be escaped into one JSON string; with no
        // exception the field is left out.
        if (exception != null)
        {
            StringWriter stringWriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringWriter));
            writeStringProperty("Exception", stringWriter.toString(), output, first);
        }

        // Properties
        writeProperties(output, logEvent.getMessageTemplateParameters(), logEvent.getEntryType());

        output.write("}");
    }

    private void writeDateProperty(String name, Date value,
                                   Writer output, Boolean isFirst) throws IOException
    {
        if(!isFirst)
        {
            output.write(",");
        }
        output.write("\"");
        output.write(name);
        output.write("\":");

        // Formats in the default time zone with a numeric offset such as +0100 (no colon); a new
        // formatter is built on each call.
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        output.write("\"");
        output.write(sdf.format(value));
        output.write("\"");
    }

    private void writeStringProperty(String name, String value, Writer output, Boolean isFirst) throws IOException
    {
         // A null value leaves the property out. Exceptions are discarded so the remaining
         // properties are still written.
         if (value == null)
         {
           return;
         }
         try
         {
           if(!isFirst) {
               output.write(",");
           }

           output.write("\"");
           output.write(name);
           output.write("\":");
           writeString(value, output);
         }
         catch (Exception ex)
         {

         }
    }

    private void writeProperties(Writer output, ArrayList<Pair<String, String>> arrayList, ServerUpdater.eEntryType entryType) throws IOException {
        // Culture opens the Properties object, so it alone is written without a leading comma.
        Boolean isFirst = true;

        output.write(",\"Properties\":{");
        writeStringProperty("Culture", Locale.getDefault().getLanguage(), output, isFirst);

        isFirst = false;

        // write objectDetails param values if we have them
        if(arrayList != null)
        {
            // Pairs whose second value is null are skipped by writeStringProperty; duplicate names
            // are written as they come, giving repeated keys.
            for (Pair<String,String> item : arrayList)
            {
                writeStringProperty(item.first, item.second, output, isFirst);
            }
        }

        writeStringProperty("Device", android.os.Build.MODEL, output, isFirst);

        // include the entry type if one is set
        if(entryType != null && entryType != ServerUpdater.eEntryType.None)
        {
            writeStringProperty("EntryType", entryType.toString(), output, isFirst);
        }

        writeStringProperty("Identifier", AppConfiguration.IMEI, output, isFirst);
        writeStringProperty("Manufacturer",android.os.Build.MANUFACTURER, output, isFirst);
        writeStringProperty("Release",android.os.Build.VERSION.RELEASE, output, isFirst);
        // Concatenating with an empty string turns non-string settings into text; a null
        // VersionName becomes the word null rather than being skipped.
        writeStringProperty("ServerProtocol", "" + AppConfiguration.ServerProtocol, output, isFirst);
        writeStringProperty("Version", "" + AppConfiguration.VersionName + " (Native)", output, isFirst);

        output.write("}");
    }

    private void writeString(Object s, Writer output)
            throws IOException
    {
        // toString is called directly, so callers must pass a non-null value.
        String escaped = escape(s.toString());
        output.write("\"");
        output.write(escaped);
        output.write("\"");
    }

    /**
     * Escapes quotes, backslashes and characters below 32 for a JSON string, returning the input
     * unchanged when nothing needs escaping. On each hit it copies the clean prefix into sb,
     * appends the escape, cuts the string just after that character and restarts the scan.
     * Example: a"b copies a, appends \", keeps b as the remainder, then appends b at the end,
     * giving a\"b.
     */
    public static String escape(String string)
    {
        if (string == null)
        {
            return null;
        }
        StringBuilder sb = null;
        for (int i = 0; i < string.length(); i++)
        {
            char ch = string.charAt(i);
            if ((ch < 32) || (ch == '\\') || (ch == '"'))
            {
                if (sb == null)
                {
                    sb = new StringBuilder();
                }
                sb.append(string.substring(0, i));
                int start = i + 1;
                switch (ch)
                {
                    case '\t':
                        sb.append("\\t");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    default:
                        sb.append("\\u");
                        sb.append(String.format("%04X", new Integer((int) ch)));
                }
                string = string.substring(start);
                // Set to -1 so the loop's i++ resumes at index 0 of the shortened remainder.
                i = -1;
            }
        }
        if (sb != null)
        {
            if (string.length() != 0)
            {
                sb.append(string);
            }
            string = sb.toString();
        }
        return string;
    }
}
