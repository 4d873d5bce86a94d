/*
 * Contract for writing one log event as text into a supplied writer.
 */
package org.me.mirstrack.Logging;

import java.io.IOException;
import java.io.Writer;

public interface ITextFormatter
{
    void format(LogEvent logEvent, Writer output) throws IOException;
}
