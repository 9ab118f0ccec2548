/**
 * Single exit callback; GHero answers it by destroying the application.
 */
interface BuildEventHandler
{
	public void onExit();
}
