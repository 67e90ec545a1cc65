/*
 * MIDlet entry point. It reads four application properties, using an empty string for any that are
 * missing, then creates the Game and publishes itself and the game in static fields.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	public String sendPhone, sendText, sendPrice, wapLink;

	public Main()
	{
		sendPhone = getAppProperty("Short-Number");
		if( sendPhone == null )
			sendPhone = "";

		sendText = getAppProperty("Code");
		if( sendText == null )
			sendText = "";

		sendPrice = getAppProperty("Payment-Text");
		if( sendPrice == null )
			sendPrice = "";

		wapLink = getAppProperty("WAP-Link");
		if( wapLink == null )
			wapLink = "";

		// midlet is set before the Game is created.
		midlet = this;
		game = new Game();
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		Game.sound.stop();
	}

	public void destroyApp( boolean unconditional )
	{
		// High scores are saved before notifyDestroyed ends the MIDlet.
		game.saveHighScores();
		notifyDestroyed();
	}
	
	public static Main midlet = null;
	public static Game game = null;
}
