/**
 * Callbacks for selecting a menu item by object or index, and checking one.
 */
interface MenuEventHandler
{
	public void itemSelected(MenuItem item);
	
	public void itemSelected(int index);

	public void itemChecked(MenuItem item);
}
