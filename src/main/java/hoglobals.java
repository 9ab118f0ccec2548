public interface hoglobals
{
}
