public final class Profile
{
	public boolean sessionActive;
	public String[] autoConnHosts; // city, wait seconds, most tries
}
