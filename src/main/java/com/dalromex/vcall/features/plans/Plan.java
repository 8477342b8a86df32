package com.dalromex.vcall.features.plans;

/**
 * One calling plan offered by the plans service, as PlansActivity reads it from the "getPlans"
 * reply. Costs are in dollars; the startup cost is the price shown on the plan screen.
 */
public class Plan
{
	private String mName;
	private String mDescription;
	private int mId;
	private int mPeriodNumber;
	private double mPeriodCost;
	private double mStartupCost;
	private boolean mActive;
	private boolean mAvailable;
	private String mExpiredDate;

	public Plan()
	{
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public int getPeriodNumber()
	{
		return mPeriodNumber;
	}

	public void setPeriodNumber(int periodNumber)
	{
		mPeriodNumber = periodNumber;
	}

	public double getPeriodCost()
	{
		return mPeriodCost;
	}

	public void setPeriodCost(double periodCost)
	{
		mPeriodCost = periodCost;
	}

	public double getStartupCost()
	{
		return mStartupCost;
	}

	public void setStartupCost(double startupCost)
	{
		mStartupCost = startupCost;
	}

	/**
	 * True when the user already has this plan; an active plan cannot be bought again.
	 */
	public boolean isActive()
	{
		return mActive;
	}

	public void setActive(boolean active)
	{
		mActive = active;
	}

	public boolean isAvailable()
	{
		return mAvailable;
	}

	public void setAvailable(boolean available)
	{
		mAvailable = available;
	}

	public String getExpiredDate()
	{
		return mExpiredDate;
	}

	public void setExpiredDate(String expiredDate)
	{
		mExpiredDate = expiredDate;
	}
}
