/**
 * A projectile moving in 8.8 fixed point from beside its source toward a target, exploding into
 * animation 15 once its distance budget is spent.
 */
public final class Missile
{
	public void update()
	{
		sprite.update();

		if( sprite.animId != 15 )
		{
			x += dx;
			y += dy;

			// The low 8 bits are the fraction.
			sprite.posX = x >> 8;
			sprite.posY = y >> 8;

			remaining -= speed;
			if( remaining <= 0 )
				explode();
		}
	}

	public void init( ImageLoader loader, int srcX, int srcY, int targetX, int targetY, int srcWidth, int srcHeight, int xOffset, int yOffset, int animId, int spd )
	{		
		sprite = new SpriteAnimation();
		sprite.begin( loader, animId, false );

		int tx = srcX;
		int ty = srcY;

		if( tx > targetX )
		{
			direction = -1;
			// Facing left, the sprite ends xOffset pixels past the source's left edge.
			tx -= sprite.width - xOffset;
		}
		else
		{
			direction = 1;
			tx += srcWidth + xOffset;
		}

		if( yOffset == 0 )
		{
			// With yOffset 0, the missile is centered vertically on the source, and the target
			// shifts by the same amount.
			int dy = ( srcHeight - sprite.height ) / 2;
			
			ty -= dy;
			targetY -= dy;
		}
		else
			ty -= yOffset;

		sprite.setDirection( direction );
		sprite.setPosition( tx, ty );

		speed = spd;

		// If source and target meet, remaining is 0: the missile stays put and explodes on its
		// first update.
		remaining = Math.abs( targetX - tx ) + Math.abs( targetY - ty );

		x = tx << 8;
		y = ty << 8;
		if( remaining > 0 )
		{
			// Example: a horizontal gap of 100, remaining 100 and speed 6 give dx = 1536, i.e. 6
			// pixels per update.
			dx = ( ( targetX - tx ) << 8 ) / remaining * speed;
			dy = ( ( targetY - ty ) << 8 ) / remaining * speed;
		}
	}

	public void explode()
	{
		if( sprite.animId != 15 )
			sprite.begin( Game.heroSprites, 15, false );
	}

	public SpriteAnimation sprite;
	public int direction, speed, remaining;
	public int x, y, dx, dy;
}
