/*
 * Pair of callbacks that write state to and read state from data streams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

interface DataEventHandler
{
	public void setData(DataOutputStream out, boolean verbose);

	public void getData(DataInputStream in);
}
