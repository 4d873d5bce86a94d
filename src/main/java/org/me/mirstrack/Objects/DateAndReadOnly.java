package org.me.mirstrack.Objects;

import java.util.Date;

/**
 * One side (start or end) of an attendance pair. A new one has no date and can be edited; a
 * time that came from the server is marked read-only.
 */
public class DateAndReadOnly
{
	public Date		CurrDate = null;
	public boolean	IsReadOnly = false;
}
