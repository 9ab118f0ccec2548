/*
 * Player listener whose playerUpdate ignores every media event.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class LGame implements hoglobals, PlayerListener 
{	
	public void playerUpdate (Player player, String event, Object eventData)
	{
	}
}
