/**
 * A collectible sprite whose effect on collect depends on its animation id and sheet. From the
 * hero sheet it opens a text dialog. Otherwise, ids above 3 add score and may refill health or add
 * a life, id 2 records the respawn point, and id 3 sets subState to 3.
 */
public final class Bonus
{
	public void spawn( ImageLoader loader, int x, int y, int animId )
	{	
		sprite = new SpriteAnimation();
		sprite.begin( loader, animId, true );
		// Centers the sprite in a 24-pixel cell, e.g. width 16 gives x + 4.
		sprite.setPosition( x + ( 24 - sprite.width ) / 2, y );
	}

	public void update()
	{
		sprite.update();
	}

	public void collect()
	{
		if( sprite.frameSet != Game.heroSprites )
		{
			if( sprite.animId > 3 )
			{
				// Ids start at 4, so id 4 gives points[0] = 100 and id 10 gives points[6] = 2500.
				Game.score += points[ sprite.animId - 4 ];
				if( sprite.animId == 9 || sprite.animId == 10 )
					Game.health = 9;
				
				if( sprite.animId == 10 )
					++Game.lives;
				
				sprite.setAnimation( 0, false );
			}
			else 
			if( sprite.animId == 2 )
			{			
				Game.spawnX = sprite.posX;
				Game.spawnY = sprite.posY;			
			}
			else 
			if(  sprite.animId == 3 )
				Game.subState = 3;
		}
		else
		{
			// Requiring no open dialog and animId other than 1 keeps an already used sprite from
			// reopening its text.
			if( !Game.showingText && sprite.animId != 1 )
			{
				sprite.setAnimation( 9, true );
				Game.wrapText( TextTable.texts[ index ], Game.screenWidth - 28 - 16 - 8 );
				Game.showingText = true;
				Game.textLineIndex = 0;
				Game.portraitIndex = 0;
			}
		}
	}

	public SpriteAnimation sprite;
	public int index;

	public static int[] points = { 100, 200, 300, 500, 1000, 1500, 2500, 100, 100, 100, 100 };
}
