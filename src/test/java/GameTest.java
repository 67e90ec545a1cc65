/*
 * Starts the MIDlet once in a headless emulator, waits for it to build its game, then stops the
 * game's own loop so each test advances it by hand. Drawing goes to an off-screen image the size
 * of the screen. Tests share the static Game state and the one game instance, so each test first
 * sets the fields it depends on: a level through startLevel, or the score table and menu directly.
 * The helpers play and startLevel drive frames; the rest check loading, menus, saving, movement,
 * combat, music and level ends.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the MIDlet in MicroEmulator's headless host, pauses its loop and drives Game's screens
 * frame by frame on an off-screen image.
 */
public class GameTest
{
	static Game game;

	@BeforeAll
	static void startMidlet() throws Exception
	{
		org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "Main" } );
		// Polls every 20 ms for at most 1500 rounds, about 30 seconds, until both the game object
		// and its clock image exist.
		for( int i = 0; i < 1500 && ( Main.game == null || Game.clockImage == null ); ++i )
			Thread.sleep( 20 );
		assertNotNull( Game.clockImage );
		game = Main.game;
		synchronized( game )
		{
			// Set under the game's lock, so updateGame then runs only when play calls it.
			game.paused = true;
		}
		// Game and SpriteAnimation draw through this one Graphics, so frames can render without a
		// display.
		Game.graphics = SpriteAnimation.graphics = Image.createImage( Game.screenWidth, Game.screenHeight ).getGraphics();
		Game.setState( 6 );
		game.showTitleScreen();
		game.showTitleScreen();
	}

	/**
	 * Each frame is one updateGame call followed by a 5 ms pause.
	 */
	static void play( int frames ) throws InterruptedException
	{
		for( int i = 0; i < frames; ++i )
		{
			game.updateGame();
			Thread.sleep( 5 );
		}
	}

	/**
	 * Resets lives, score, weapon level and timer before entering state 3, so every level test
	 * starts from the same numbers; the test below shows state 4 is reached after the two frames.
	 */
	static void startLevel( int level ) throws InterruptedException
	{
		Game.level = level;
		Game.lives = 3;
		Game.score = 0;
		Game.weaponLevel = 10;
		Game.stateTimer = 0;
		Game.setState( 3 );
		game.initLevel();
		game.initLevel();
		play( 2 );
	}

	@Test
	void textTableReadsEntriesWithLineBreaks() throws IOException
	{
		TextTable.load( "/text.lng" );
		// The resource has 59 entries. Entry 7 keeps its trailing space because load never trims,
		// and entry 0 holds a break decoded from a backslash-n pair.
		assertEquals( 59, TextTable.strings.length );
		assertEquals( "START", TextTable.strings[ 2 ] );
		assertEquals( "MUSIC ", TextTable.strings[ 7 ] );
		assertEquals( "#", TextTable.strings[ 20 ] );
		assertTrue( TextTable.strings[ 0 ].indexOf( '\n' ) > 0 );
		// texts and strings are one array, so an index read through either gives the same entry.
		assertTrue( TextTable.texts[ 38 ].startsWith( "#0\n" ) );
		assertThrows( IOException.class, () -> TextTable.load( "/missing.lng" ) );
	}

	@Test
	void sheetsDecodeIntoTheFramesAndAnimationsTheCodeReads()
	{
		String[] names = { "menu", "font", "hero", "items", "enemy1", "enemy2", "enemy3", "enemy4", "tiles1", "tiles2", "tiles3", "tiles4" };
		// Parallel to names: the frame count each sheet must decode to, and how many animation ids
		// from 0 upward must each give a sprite of nonzero size.
		int[] frames = { 2, 142, 16, 59, 14, 14, 14, 14, 5, 5, 5, 5 };
		int[] animations = { 1, 1, 16, 15, 14, 14, 14, 14, 1, 1, 1, 1 };
		for( int i = 0; i < names.length; ++i )
		{
			ImageLoader loader = new ImageLoader();
			loader.load( names[ i ], true, true );
			assertEquals( frames[ i ], loader.numFrames, names[ i ] );
			for( int id = 0; id < animations[ i ]; ++id )
			{
				SpriteAnimation sprite = new SpriteAnimation();
				sprite.begin( loader, id, false );
				assertTrue( sprite.width > 0 && sprite.height > 0, names[ i ] + " animation " + id );
			}
		}
		ImageLoader tiles = new ImageLoader();
		tiles.load( "tiles1", false, false );
		// Loaded with both flags false, frame 4 of the first tile sheet is 24 pixels wide, the
		// step the position tests use.
		assertEquals( 24, tiles.images[ 4 ].getWidth() );
	}

	@Test
	void savedSettingsAndScoresAreReadBack()
	{
		game.loadHighScores();
		// Scores sit at even indices, so the stored table reads 50000, 40000, 30000, 20000, 10000
		// at 0, 2, 4, 6, 8.
		for( int i = 0; i < 5; ++i )
			assertEquals( ( 5 - i ) * 10000, Game.highScores[ i * 2 ] );

		Game.musicOn = 1;
		Game.maxLevel = 7;
		Game.highScores[ 4 ] = 33333;
		game.saveHighScores();
		// Clearing the fields after saving proves the values asserted below come back from storage
		// and were not left in memory.
		Game.musicOn = 0;
		Game.maxLevel = 0;
		Game.highScores[ 4 ] = 0;
		game.loadHighScores();
		assertEquals( 1, Game.musicOn );
		assertEquals( 7, Game.maxLevel );
		assertEquals( 33333, Game.highScores[ 4 ] );
	}

	@Test
	void newHighScoreTakesItsSlotAndDropsTheLowest()
	{
		for( int i = 0; i < 5; ++i )
			Game.highScores[ i * 2 ] = ( 5 - i ) * 10000;
		// 35000 lies between 40000 and 30000, so the new entry takes slot 2, index 4, and 10000
		// falls off the end.
		Game.score = 35000;
		Game.stateTimer = 0;
		Game.setState( 6 );
		game.showTitleScreen();
		game.showTitleScreen();
		assertEquals( 2, Game.highlightSlot );
		game.updateMenu();
		assertEquals( 10, Game.menuMode );
		// Four select presses finish the name entry and return to menu 1.
		for( int i = 0; i < 4; ++i )
		{
			Game.selectPressed = true;
			game.updateMenu();
		}
		assertEquals( 1, Game.menuMode );
		int[] expected = { 50000, 40000, 35000, 30000, 20000 };
		for( int i = 0; i < 5; ++i )
			assertEquals( expected[ i ], Game.highScores[ i * 2 ] );
		// Slot 2's companion value at index 5 has 'A' in its low byte.
		assertEquals( 'A', Game.highScores[ 5 ] & 0xff );
	}

	@Test
	void menusSkipHashAndDollarEntries()
	{
		Game.setMenu( 2, Game.characterMenuIds, 7 );
		// Starting at 2, one press down lands on 4, and the next wraps back to 2.
		assertEquals( 2, Game.selectedIndex );
		Game.keyDown = true;
		game.handleMenuInput( -1, -1, true );
		assertEquals( 4, Game.selectedIndex );
		Game.keyDown = true;
		game.handleMenuInput( -1, -1, true );
		assertEquals( 2, Game.selectedIndex );

		Game.setMenu( 1, new int[] { 2, 21, 6 }, 6 );
		Game.keyUp = true;
		game.handleMenuInput( -1, -1, false );
		assertEquals( 0, Game.selectedIndex );
	}

	@Test
	void levelsLoadWithHeroItemsWalkersAndBoss() throws InterruptedException
	{
		startLevel( 0 );
		assertEquals( 4, Game.gameState );
		assertEquals( 40, Game.mapWidth );
		assertEquals( 10, Game.mapHeight );
		// The hero starts at x 48, two 24-pixel tiles in.
		assertEquals( 48, Game.player.posX );
		assertEquals( 215, Game.player.posY );
		assertEquals( 8, Game.itemCount );
		assertEquals( 2, Game.enemyCount );
		assertNull( game.boss );

		startLevel( 3 );
		assertEquals( 6, Game.itemCount );
		assertEquals( 1, Game.enemyCount );
		assertNotNull( game.boss );
		assertEquals( 5, Game.stageNumber );
	}

	@Test
	void wallsStopTheHeroAndJumpsRiseAndLand() throws InterruptedException
	{
		startLevel( 0 );
		Game.keyLeft = true;
		play( 20 );
		Game.keyLeft = false;
		// Twenty frames left stop at x 24, against the wall.
		assertEquals( 24, Game.player.posX );

		Game.keyUp = true;
		int top = 215;
		for( int i = 0; i < 40; ++i )
		{
			play( 1 );
			Game.keyUp = false;
			top = Math.min( top, Game.player.posY );
		}
		// The peak is 149, 66 pixels above the floor, and the hero lands back at 215.
		assertEquals( 215 - 66, top );
		assertEquals( 215, Game.player.posY );

		// 2 climbs the ladder, 8 climbs back down
		Game.player.setPosition( 9 * 24, 215 );
		game.keyPressed( '2' );
		play( 20 );
		// Climbing must rise more than one 24-pixel tile.
		assertTrue( Game.player.posY < 215 - 24, "climbed to " + Game.player.posY );
		game.keyReleased( '2' );
		game.keyPressed( '8' );
		play( 40 );
		assertEquals( 215, Game.player.posY );
	}

	@Test
	void theDeadlyTileKillsAndTheLastLifeEndsTheGame() throws InterruptedException
	{
		startLevel( 0 );
		// Column 16, x 384, is where the hero loses a life and respawns at spawnX.
		Game.player.setPosition( 16 * 24, 215 );
		for( int i = 0; i < 400 && Game.lives == 3; ++i )
			play( 1 );
		assertEquals( 2, Game.lives );
		assertEquals( Game.spawnX, Game.player.posX );

		Game.lives = 1;
		Game.player.setPosition( 16 * 24, 215 );
		// With one life left the loss moves subState to 2; select then leaves for state 6.
		for( int i = 0; i < 400 && Game.subState == 0; ++i )
			play( 1 );
		assertEquals( 2, Game.subState );
		Game.selectPressed = true;
		play( 1 );
		assertEquals( 6, Game.gameState );
	}

	@Test
	void missilesKillAWalkerForPoints() throws InterruptedException
	{
		startLevel( 0 );
		Walker walker = game.enemies[ 0 ];
		walker.sprite.setPosition( 150, 215 );
		for( int i = 0; i < 400 && game.enemies[ 0 ] != null; ++i )
		{
			Game.keyFire = true;
			play( 1 );
		}
		assertNull( game.enemies[ 0 ] );
		assertEquals( 3 * 25 + 250, Game.score );
	}

	@Test
	void theExitCompletesTheLevelAndUnlocksTheNext() throws InterruptedException
	{
		startLevel( 0 );
		Game.maxLevel = 1;
		Bonus exit = game.items[ Game.itemCount - 1 ];
		// The last item is the exit, with animation 3.
		assertEquals( 3, exit.sprite.animId );
		Game.player.setPosition( exit.sprite.posX, 215 );
		play( 2 );
		assertEquals( 3, Game.subState );
		Game.selectPressed = true;
		play( 1 );
		assertEquals( 1, Game.level );
		// Finishing level 0 moves to level 1 and raises maxLevel from 1 to 2.
		assertEquals( 2, Game.maxLevel );
		assertEquals( 3, Game.gameState );

		// after the sixteenth level, the last there is, the title shows the ending text
		Game.level = 15;
		Game.maxLevel = 16;
		Game.subState = 3;
		Game.selectPressed = true;
		play( 1 );
		// After level 15, maxLevel stays at 16 and the title shows the ending text.
		assertEquals( 16, Game.maxLevel );
		assertEquals( 6, Game.gameState );
		game.showTitleScreen();
		game.showTitleScreen();
		game.updateMenu();
		assertEquals( 11, Game.menuMode );
		assertEquals( "[WELL DONE!", Game.textLines[ 0 ] );
	}

	@Test
	void musicPlaysInLevelsAndStopsWhenTurnedOff() throws InterruptedException
	{
		startLevel( 3 );
		Game.musicOn = 1;
		play( 1 );
		// The Player is kept here because the field is cleared when music stops, and its closed
		// state is checked afterwards.
		Player player = ( (MidiPlayer) Game.sound ).player;
		assertEquals( Player.STARTED, player.getState() );

		Game.subState = 1;
		Game.setMenu( 1, Game.gameOverMenuIds, 7 );
		Game.selectPressed = true;
		play( 1 );
		assertEquals( 0, Game.musicOn );
		assertNull( ( (MidiPlayer) Game.sound ).player );
		assertEquals( Player.CLOSED, player.getState() );
	}

	@Test
	void beatingTheBossCompletesItsLevel() throws InterruptedException
	{
		startLevel( 3 );
		int start = game.boss.body.posX;
		play( 5 );
		assertTrue( game.boss.body.posX < start, "the boss sets off to the left, the way it faces" );

		// a burst aimed at the point it starts from bursts there
		Missile burst = new Missile();
		// The target is 32 + 12 to the right and 37 above the start; after one update the missile
		// shows animation 15.
		burst.init( Game.enemySprites, 700, 215, 700 + 32 + 12, 215 - 37, 32, 64, 12, 37, 13, 6 );
		burst.update();
		assertEquals( 15, burst.sprite.animId );

		// With one hit point left, a single missile defeats the boss.
		game.boss.hitPoints = 1;
		Game.player.setPosition( game.boss.body.posX - 40, 215 );
		for( int i = 0; i < 200 && Game.subState != 3; ++i )
		{
			// Firing stops once the boss is down, and the score check shows the defeat bonus is
			// counted once.
			Game.keyFire = !game.bossDefeated;
			play( 1 );
		}
		assertTrue( game.bossDefeated );
		assertEquals( 3, Game.subState );
		assertTrue( Game.score < 20000, "the defeat bonus is paid once" );
	}
}
