import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//Object that stores and retrieves high scores (or other saved data)
public final class BDataStore
	{
	//values to pass to access function
	private static final byte SET = 0;
	private static final byte GET = 1;
	
	//handler for custom data
	private DataEventHandler DH = null;
	
	//name of persistent data object
	private String name = null;
	
	//number of data objects currently stored in persistent record
	public int numRecords = 0;

	////////////////////////////////////////////////////////////////////////////////////////////////
	//make a new DataStore with a name and data handler
	//aName		name for record
	//newDH		handler taking care of primitive operations
	//			on object data
	public BDataStore (String aName, DataEventHandler newDH) 
		{
		// On a missing handler or empty name nothing is kept, and storeExists then returns false.
		if (newDH == null)
			return;
		
		if (aName == null)
			return;
		
		if (aName.length () == 0)
			return;

		//record new object handler
		DH = newDH;
		
		//store name
		name = aName;
		
		//no records have been saved yet
		numRecords = 0;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//resets the data store
	public void reset () 
		{
		// put and get do nothing while numRecords is 0, so storeExists must run first to set it.
		put (true);
		get ();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//save current active object
	public void save () 
		{ 
		// Writes the handler's current data without asking it to reset.
		put (false);
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//send data from object to persistent stream
	//initialize true if initial call (will clear old data)
	public void put (boolean initialize) 
		{
		//if no records could be made
		if (numRecords == 0)
			return;
		
		//make a data buffer
		ByteArrayOutputStream bos = new ByteArrayOutputStream ();
		
		//connect buffer to serial stream
		DataOutputStream dos = new DataOutputStream (bos);
		
		//try to send data to stream
		try 
			{
			//pass serial stream to data handler for processing
			DH.setData (dos, initialize);
			
			//access persistent stream and put data
			access (bos.toByteArray (), SET);
			
			//close streams
			dos.close ();
			bos = null;
			System.gc ();
			} 
		catch (RecordStoreException rse) 
			{
			}
		catch (IOException ioe) 
			{
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//get data from persistent stream and place in current active object
	public void get () 
		{
		//if no records exist
		if (numRecords == 0)
			return;
		
		// Store and stream errors are swallowed, which leaves the handler's data as it was.
		try 
			{
			//get data from the stream
			byte [] data = access (null, GET);
			
			//if can't access stream
			if (data == null)
				return;
			
			//connect data to a buffer
			ByteArrayInputStream bis = new ByteArrayInputStream (data);
			
			//connect a serial stream to the buffer
			DataInputStream dis = new DataInputStream (bis);
			
			//pass the serial stream to the data handler for processing
			DH.getData (dis);
			
			//close streams
			dis.close ();
			dis = null;
			data = null;
			System.gc ();
			} 
		catch (RecordStoreException rse) 
			{
			}
		catch (IOException ioe) 
			{
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//access the persistent data stream
	//data	outstream for get operations
	//opr	put return operation flags
	//return outstream for get operations
	private byte [] access (byte [] data, int opr) throws RecordStoreException 
		{
		//open existing (false) stream
		RecordStore r = RecordStore.openRecordStore (name, false);
		
		//get number of records
		numRecords = r.getNumRecords ();
		
		byte [] returnData = null;
		
		// The finally closes the store on every path, including the early return for null data.
		try
			{
			//determine action to take
			switch (opr) 
				{
				case SET:
					//if no data to add
					if (data == null)
						return null;
					
					// Only record ID 1 is used, the first record added by storeExists to a new
					// store.
					r.setRecord (1, data, 0, data.length);
					break;
				case GET:
					returnData = r.getRecord (1);
					break;
				}
			}
		finally
			{
			//save changes
			r.closeRecordStore ();
			}

		return returnData;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//checks if persistent stream has an associated record
	//return true if record exists (false if it had to be created)
	public boolean storeExists () 
		{
		if (name == null)
			return false;
		
		boolean exists = false;
		
		try 
			{
			//open or create (true) stream
			RecordStore r = RecordStore.openRecordStore (name, true);
			
			//get number of records
			numRecords = r.getNumRecords ();

			//if not create new record
			if (numRecords == 0) 
				{
				// A one-byte placeholder makes record 1 exist, so later setRecord and getRecord
				// calls find it.
				byte [] data = new byte [1];
				
				// addRecord returns the new record's ID. In a new store that is 1, which matches
				// the record count.
				numRecords = r.addRecord (data, 0, data.length);
				
				data = null;
				
				System.gc ();
				} 
			else 
				//record exists
				exists = true;

			//close output stream
			r.closeRecordStore ();
			} 
		catch (RecordStoreException e) 
			{
			}
		
		// This is also false when opening or creating the store throws.
		return exists;
		}
	}
