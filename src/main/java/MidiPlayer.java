/*
 * MIDI music. play creates and realizes a Player for the track indexed by Game.stageNumber if none
 * exists, then starts it only when musicOn is 1 and gameState is 2 or 4. stop closes and discards
 * the player, so the next play reloads the track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer extends Audio
{
	public void play()
	{
		try
		{
			if( player == null )
			{
				InputStream is = getClass().getResourceAsStream( "/" + trackNames[ Game.stageNumber ] + ".mid" );
				player = Manager.createPlayer( is, "audio/midi" );
				player.realize();
			}

			if( player.getState() != Player.STARTED && Game.musicOn == 1 )
				if( Game.gameState == 2 || Game.gameState == 4 )
				{
					// Prefetch is needed only while the player is still just realized.
					if( player.getState() == Player.REALIZED )
						player.prefetch();

					player.start();
				}
		}
		catch ( Exception e)
		{
		}
	}

	public void stop()
	{
		try
		{
			if( player != null )
			{
				if( player.getState() == Player.STARTED )
					player.stop();
				player.close();
				player = null;
			}
		}
		catch ( Exception e )
		{
		}
	}

	public boolean isLooping()
	{
		return true;
	}

	public Player player;

	public static final String[] trackNames =
	{
		"title",
		"forest",
		"ice",
		"cave",
		"vulcano",
		"boss"
	};
}
