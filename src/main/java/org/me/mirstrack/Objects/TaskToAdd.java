/*
 * Holds, in static fields shared across the app, the single task being composed. init resets every
 * field and isValid decides whether the task can be used.
 */
package org.me.mirstrack.Objects;

import org.me.mirstrack.AppConfiguration;

public class TaskToAdd 
{  
    public static String			TaskDescription = null;
    public static String			TaskTypeGuid = null;
    public static long				TaskStartDateFromEpoch = 0L;
    /**
     * Stays at the Java default of 0.0 until init sets it to 1.0, so isValid fails before init
     * unless a duration is assigned.
     */
    public static double			TaskDuration;
    public static String 			CustomerGuid = null;
    public static String 			CustomerName = null;
    
    // Init
	public static void init()
	{
        TaskDescription = null;
        TaskTypeGuid = null;
        TaskStartDateFromEpoch = 0L;
        TaskDuration = 1.0;
        CustomerGuid = null;
        CustomerName = null;
	} // init function
    
	public static boolean isValid()
	{
		// Permission flag 0x4000000 makes a customer mandatory
		if (AppConfiguration.CheckPermission2(67108864))
		{
			if (CustomerGuid == null || CustomerGuid.length() == 0)
			{
				return false;
			}
		}
		
		// A description of at least one character and a positive duration are required in every
		// case, whether or not a customer is also required.
		if (TaskDescription == null || TaskDescription.length() <= 0 || TaskDuration <= 0.0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
}
