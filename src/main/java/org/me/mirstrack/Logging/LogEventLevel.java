/*
 * Orders log severities by a number from 0 (Verbose) to 5 (Fatal), which Logger compares against
 * its minimum level.
 */
package org.me.mirstrack.Logging;

public enum LogEventLevel
{
	Verbose(0),
	Debug(1),
	Information(2),
	Warning(3),
	Error(4),
	Fatal(5);

	private int type;
	LogEventLevel(int eventType)
	{
		this.type = eventType;
	}

	public int getNumericType()
	{
		return this.type;
	}

	public static LogEventLevel getValue(int value)
	{
		for (int i = 0; i < LogEventLevel.values().length; i++)
		{
			if (LogEventLevel.values()[i].getNumericType() == value)
			{
				return  LogEventLevel.values()[i];
			}
		}
		// Reached for numbers outside 0 to 5.
		return null;
	}

}
