/**
 * Callbacks for note hits, held notes, lost holds, misses and song start.
 */
interface FretEventHandler 
{
		public void onHit(NoteEvent event);
		
		public void onHeld(NoteEvent event);
		
		public void onLostHold(NoteEvent event, int millis);
		
		public void onMiss();
		
		public void onSongStart();
}
