import java.util.Calendar;
import java.util.Date;

//Calendar date, used to check codes ending in a yyyymmdd date
public class BDate 
	{
	public int year;
	public int month;
	public int day;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public BDate (int y, int m, int d) 
		{
		year = y;
		month = m;
		day = d;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public static BDate createDate () 
		{
		long time = System.currentTimeMillis ();
		Date date = new Date (time);
		Calendar cal = Calendar.getInstance ();
		cal.setTime (date);
		int day	  = cal.get (Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
		int month = cal.get (Calendar.MONTH) + 1;
		int year  = cal.get (Calendar.YEAR);
		cal	  = null;
		System.gc ();
		date  = null;
		System.gc ();
		return new BDate (year, month, day);
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean verified (String inStr) 
		{
		if (inStr == null)				// no code
			return false;
		if (inStr.length () < 8)		// invalid code
			return false;
		
		int len = inStr.length ();
		// Only the last 8 characters are read, as yyyymmdd. A non-numeric tail makes parseInt
		// throw NumberFormatException rather than return false.
		int y = Integer.parseInt (inStr.substring (len - 8, len - 4));
		int m = Integer.parseInt (inStr.substring (len - 4, len - 2));
		int d = Integer.parseInt (inStr.substring (len - 2, len - 0));
		
		// Fields are compared from year down to day, so a code stays valid up to and including its
		// own date.
		if (y > year)					// code date still ahead (by year)
			return true;
		else if (y < year)				// real date is beyond code period!
			return false;
		
		if (m > month)					// code date still ahead (by month)
			return true;
		else if (m < month)				// real date is beyond code period!
			return false;
		
		if (d > day)					// code date still ahead (by day)
			return true;
		else if (d < day)				// real date is beyond code period!
			return false;
		
		return true;					// same day, still valid
		}
	}
