/**
 * Silent audio: play and stop do nothing, and it never loops.
 */
public class Audio
{
	public void play()
	{
	}

	public void stop()
	{
	}

	public boolean isLooping()
	{
		return false;
	}
}
