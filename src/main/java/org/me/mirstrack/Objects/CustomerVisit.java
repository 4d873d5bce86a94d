package org.me.mirstrack.Objects;

import java.util.Date;

/**
 * One past task of a customer, as listed on the customer visits screen. startDateShort is the
 * start date already formatted for display ("" when there is none); startDate is the date itself,
 * used for sorting.
 */
public class CustomerVisit
{
	private String	m_GUID;
	private String	m_TaskNum;
	private String	m_Description;
	private String	m_TaskStatus;
	private String	m_StartDateShort;
	private Date	m_StartDate;
	private String	m_ResourceName;
	private String	m_TaskType;

	public CustomerVisit(String guid, String taskNum, String description, String taskStatus, String startDateShort, Date startDate, String resourceName, String taskType)
	{
		m_GUID = guid;
		m_TaskNum = taskNum;
		m_Description = description;
		m_TaskStatus = taskStatus;
		m_StartDateShort = startDateShort;
		m_StartDate = startDate;
		m_ResourceName = resourceName;
		m_TaskType = taskType;
	}

	public String getGUID() { return m_GUID; }
	public String getTaskNum() { return m_TaskNum; }
	public String getDescription() { return m_Description; }
	public String getTaskStatus() { return m_TaskStatus; }
	public String getStartDateShort() { return m_StartDateShort; }
	public Date getStartDate() { return m_StartDate; }
	public String getResourceName() { return m_ResourceName; }
	public String getTaskType() { return m_TaskType; }
}
