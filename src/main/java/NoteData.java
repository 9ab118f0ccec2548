/**
 * Note with a position stored as a byte and an int length.
 */
public final class NoteData 
{
		public byte pos = 0;
		public int len = 0;
		
		public NoteData(int notePos, int noteLen)
		{
			pos = (byte)notePos;
			len = noteLen;
		}
}
