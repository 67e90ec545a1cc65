/**
 * Drives one enemy: each update runs a movement routine chosen by state, then updates its
 * SpriteAnimation, which also draws it. In state 0 it paces along a ledge and, on a timer,
 * switches from the walk animation baseAnim to baseAnim + 1 and sometimes to the one-shot baseAnim
 * + 2; in state 1 it walks back and forth until blocked or until the timer turns it. hit lowers
 * health, and once health is already 0 or below, the sprite becomes an item animation, after which
 * update skips movement and only plays it. init must run first, since every other method uses
 * sprite.
 */
public final class Walker {
    /**
     * 0 selects ledge patrol and 1 free walking; any other value leaves the sprite in place.
     */
    public int state;
    public SpriteAnimation sprite;
    /**
     * Ticks since the last reset, compared with duration to schedule animation changes and turns.
     */
    public int timer;
    public int duration;
    public int baseAnim;
    public int health;

    /**
     * Starts a new cycle of 100 ticks plus multiples of 25 and 5, e.g. randomInt results 2 and 3
     * give 50 + 15 + 100 = 165. With changeDir, a coin flip may reverse direction; setAnimation
     * does nothing if baseAnim is already playing.
     */
    private void resetTimer(boolean changeDir) {
        this.timer = 0;
        this.duration = (Game.randomInt(4) * 25) + (Game.randomInt(15) * 5) + 100;
        if (changeDir && Game.randomInt(2) == 0) {
            this.sprite.setDirection(this.sprite.direction == -1 ? 1 : -1);
        }
        this.sprite.setAnimation(this.baseAnim, true);
    }

    /**
     * Only state 0 uses the one-shot baseAnim + 2; update switches to baseAnim + 1 once it
     * finishes.
     */
    public final void attack() {
        if (this.state == 0) {
            this.sprite.setAnimation(this.baseAnim + 2, false);
        }
    }

    public final void update() {
        // Once hit has swapped in item sprites, the enemy is dead, so movement is skipped and only
        // the sprite runs.
        if (this.sprite.frameSet != Game.itemSprites) {
            if (this.state == 0) {
                // Walking happens only during baseAnim; with a duration of 165 that lasts until
                // tick 90, when baseAnim + 1 starts and the enemy stops moving.
                if (this.sprite.animId == this.baseAnim) {
                    // Step on only while the tile ahead is above the limit and the one below it is not
                    if (this.sprite.direction == -1) {
                        if (Game.tileAt(this.sprite.posX - 1, this.sprite.posY) <= Game.passableTileLimit || Game.tileAt(this.sprite.posX - 1, this.sprite.posY + 24) > Game.passableTileLimit) {
                            this.sprite.setDirection(1);
                        } else {
                            this.sprite.posX--;
                        }
                    } else if (Game.tileAt(this.sprite.posX + this.sprite.width + 1, this.sprite.posY) <= Game.passableTileLimit || Game.tileAt(this.sprite.posX + this.sprite.width + 1, this.sprite.posY + 24) > Game.passableTileLimit) {
                        this.sprite.setDirection(-1);
                    } else {
                        this.sprite.posX++;
                    }
                    if (this.timer == this.duration - 75) {
                        this.sprite.setAnimation(this.baseAnim + 1, true);
                    }
                }
                // At duration - 25, a coin flip may start the one-shot animation.
                if (this.timer == this.duration - 25 && Game.randomInt(2) == 1) {
                    this.sprite.setAnimation(this.baseAnim + 2, false);
                }
                if (this.sprite.animId == this.baseAnim + 2 && this.sprite.finished) {
                    this.sprite.setAnimation(this.baseAnim + 1, true);
                }
                this.timer++;
                if (this.timer >= this.duration) {
                    resetTimer(true);
                }
            } else if (this.state == 1) {
                // Besides the tile check, the map edges (mapWidth tiles of 24 pixels) also turn it
                // around.
                if (this.sprite.direction == -1) {
                    if (Game.tileAt(this.sprite.posX - 1, this.sprite.posY) > Game.passableTileLimit && this.sprite.posX - 1 > 0) {
                        this.sprite.posX--;
                    } else {
                        this.sprite.setDirection(1);
                    }
                } else if (Game.tileAt((this.sprite.posX + this.sprite.width) + 1, this.sprite.posY) > Game.passableTileLimit && this.sprite.posX + this.sprite.width + 1 < Game.mapWidth * 24) {
                    this.sprite.posX++;
                } else {
                    this.sprite.setDirection(-1);
                }
                this.timer++;
                if (this.timer >= this.duration) {
                    this.sprite.setDirection(this.sprite.direction == -1 ? 1 : -1);
                    this.timer = 0;
                    // Sets the next run to (randomInt(8) + 3) * 25 ticks, e.g. 125 when randomInt
                    // returns 2.
                    this.duration = (Game.randomInt(8) + 3) * 25;
                }
            }
        }
        this.sprite.update();
    }

    public final void init(ImageLoader imageLoader, int posX, int posY, int baseAnim, int state, int health) {
        this.state = state;
        this.baseAnim = baseAnim;
        this.sprite = new SpriteAnimation();
        this.sprite.begin(imageLoader, baseAnim, true);
        // Centres the sprite in a 24-pixel tile: a 16-pixel-wide animation is shifted right by 4.
        this.sprite.setPosition(posX + ((24 - this.sprite.width) / 2), posY);
        this.health = health;
        resetTimer(true);
    }

    /**
     * The death check comes before damage, so the enemy dies on the hit after health reaches 0 or
     * below; with health 2 and weaponLevel 10, that is the third hit.
     */
    public final void hit() {
        if (this.health <= 0) {
            Game.score += 250;
            this.sprite.begin(Game.itemSprites, 1, false);
            return;
        }
        // Turns to face the player and restarts the cycle without a random flip.
        this.sprite.setDirection(this.sprite.posX < Game.player.posX ? 1 : -1);
        resetTimer(false);
        Game.score += 25;
        this.sprite.setAnimation(this.baseAnim, true);
        // Damage is weaponLevel minus 9, so weaponLevel 10 deals 1.
        this.health -= ((Game.weaponLevel - 10) + 1);
    }
}
