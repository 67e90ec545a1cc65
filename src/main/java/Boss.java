/**
 * A boss that walks back and forth, turning at walls and ledges, and after a random delay plays an
 * attack animation that fires a burst of missiles. It tracks up to three missiles, which hurt the
 * hero on contact and are freed once their explosion finishes. When defeated, it stops moving,
 * keeps the camera on itself, spawns short-lived minion sprites around its body and sets subState
 * to 3 after 100 frames. init must run before update.
 */
public final class Boss
{
	private void resetTimer()
	{
		moveTimer = 0;
		// The delay is a multiple of 10 frames, e.g. randomInt returning 2 gives 50.
		moveDelay = ( Game.randomInt( 8 ) + 3 ) * 10;
	}

	public void init( ImageLoader loader, int x, int y, int animId )
	{
		missiles = new Missile[ 3 ];
		minions = new SpriteAnimation[ 3 ];

		baseAnim = animId;

		body = new SpriteAnimation();
		body.begin( loader, animId, true );
		body.setPosition( x + ( 24 - body.width ) / 2, y );
		body.setDirection( -1 );
		direction = -1;

		// hitPoints grow by 30 for each world.
		hitPoints = 20 + ( Game.worldIndex + 1 ) * 30;

		defeated = false;
		resetTimer();
	}

	public void update()
	{
		int x;
		boolean minionSpawn = false;

		body.update();

		for( x = 0; x < 3; ++x )
			if( missiles[ x ] != null )
			{
				SpriteAnimation sprite = missiles[ x ].sprite;

				missiles[ x ].update();
				// The hit box runs from posY - height to posY, so posY is the bottom edge.
				// Exploding missiles (animId 15) deal no damage, so one missile hurts only once.
				if( Game.heroOverlaps( sprite.posX, sprite.posY - sprite.height, sprite.posX + sprite.width, sprite.posY ) && missiles[ x ].sprite.animId != 15 )
				{
					if( ( Game.health -= 3 ) <= 0 )
					{
						Game.health = 0;
						Game.playerDead = true;
					}
					missiles[ x ].explode();
				}

				// A tile at or below passableTileLimit counts as solid; touching one at either
				// bottom corner detonates the missile.
				if( ( Game.tileAt( sprite.posX, sprite.posY ) <= Game.passableTileLimit || Game.tileAt( sprite.posX + sprite.width, sprite.posY ) <= Game.passableTileLimit ) && missiles[ x ].sprite.animId != 15 )
					missiles[ x ].explode();

				// The slot is reused only after the explosion animation has finished.
				if( missiles[ x ].sprite.animId == 15 && missiles[ x ].sprite.finished )
					missiles[ x ] = null;
			}

		if( defeated )
		{
			Game.followBoss = true;

			// 100 frames after the defeat, subState becomes 3.
			if( defeatTimer == 100 )
				Game.subState = 3;
			else
				++defeatTimer;

			// The counter cycles 0 to 3, so at most one minion appears every fourth update.
			if( spawnCounter == 3 )
			{
				spawnCounter = 0;

				// break leaves x at the first free slot; with all three taken, nothing spawns.
				for( x = 0; x < 3; ++x )
					if( minions[ x ] == null )
					{
						minionSpawn = true;
						break;
					}

				if( minionSpawn )
				{
					minions[ x ] = new SpriteAnimation();
					minions[ x ].begin( Game.itemSprites, 1, false );
					// Placed at a random point inside the body, measured up from its bottom edge.
					minions[ x ].setPosition( body.posX + Game.randomInt( body.width ) - minions[ x ].width / 2, body.posY + Game.randomInt( body.height ) - body.height + minions[ x ].height / 2 );
				}
			}
			else
				++spawnCounter;

			for( x = 0; x < 3; ++x )
				if( minions[ x ] != null )
				{
					minions[ x ].update();

					if( minions[ x ].finished )
						minions[ x ] = null;
				}
		}

		if( !Game.playerDead && !defeated )
		{
			// baseAnim + 2 is the attack animation; the boss does not walk while it plays.
			if( body.animId != baseAnim + 2 )
			{
				body.setAnimation( baseAnim, true );

				if( direction == -1 )	// left
				{
					// Turns when the tile ahead is solid or the tile 24 pixels below it is not,
					// i.e. at a wall or a ledge.
					if( Game.tileAt( body.posX - 1, body.posY ) <= Game.passableTileLimit || Game.tileAt( body.posX - 1, body.posY + 24 ) > Game.passableTileLimit )
					{ 									
						direction = 1;
						body.reverse = true;
					}
					else
						--body.posX;
				}
				else
				{
					if( Game.tileAt( body.posX + body.width + 1, body.posY ) <= Game.passableTileLimit || Game.tileAt( body.posX + body.width + 1, body.posY + 24 ) > Game.passableTileLimit )
					{					
						direction = -1;
						body.reverse = false;
					}
					else
						++body.posX;
				}

				if( moveTimer >= moveDelay )
				{
					// Each attack fires worldIndex + 1 shots: one in world 0, three in world 2.
					burstCount = 0;

					// When the boss is more than screenWidth to the right of the player, the timer
					// just resets without attacking.
					if( body.posX - Game.player.posX <= Game.screenWidth )
						body.setAnimation( baseAnim + 2, false );
					
					resetTimer();
				}
				++moveTimer;
			}
			else
			{
				if( body.finished )
				{
					boolean spawn = false;

					for( x = 0; x < 3; ++x )
						if( missiles[ x ] == null )
						{
							spawn = true;
							break;
						}

					if( spawn )
					{
						// A far-off boss aims screenWidth to its left instead of at the player,
						// which caps the missile's range.
						int targetX = body.posX - Game.player.posX >= Game.screenWidth ? body.posX - Game.screenWidth : Game.player.posX;
						missiles[ x ] = new Missile();
						// burstParams holds an x and y offset pair per world, e.g. world 1 uses 19
						// and 22.
						missiles[ x ].init( Game.enemySprites, body.posX, body.posY, targetX, Game.player.posY, body.width, body.height, burstParams[ Game.worldIndex * 2 ], burstParams[ Game.worldIndex * 2 + 1 ], 13, 6 );
					}

					if( burstCount == Game.worldIndex )
					{
						body.setAnimation( baseAnim, true );
						// Returning skips the rest of this update once the last shot of the burst
						// is fired.
						return;
					}
					else
					{
						// Replaying the attack animation times the next shot of the burst.
						body.restart();
						++burstCount;
					}
				}
			}		
		}
	}

	public SpriteAnimation body;
	public Missile[] missiles;
	public SpriteAnimation[] minions;

	public int direction, baseAnim, moveTimer, moveDelay;
	public int defeatTimer, spawnCounter, hitPoints, burstCount;
	public boolean defeated;

	public int[] burstParams = { 12, 37, 19, 22, 3, 41, 12, 44 };
}
