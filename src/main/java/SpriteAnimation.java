/*
 * Plays frame animations described by a byte script taken from an ImageLoader, drawing every part
 * of the current frame relative to a fixed-point camera and stepping frames on a wall-clock timer.
 * Each animation in the script is a group count followed, per group, by a delay byte, a part count
 * and three bytes per part: image index, x offset and y offset. begin must run first, since it
 * picks the image array with setDirection and then locates an animation with setAnimation, which
 * measures its bounding box. After that, each update call draws the current group and advances it,
 * using the static graphics field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    public byte[] script;
    /**
     * Index of the first part record of the current group; that group's part count sits at cursor
     * - 1 and its delay byte at cursor - 2.
     */
    public int cursor;
    public int groupCount;
    public int groupIndex;
    public int delay;
    public boolean reverse;
    public boolean loop;
    public boolean finished;
    public ImageLoader frameSet;
    public int animId;
    /**
     * Cursor value of group 0 in the current animation, so endOffset - 2 is group 0's delay byte;
     * update rewinds here for looping and reverse play.
     */
    public int endOffset;
    public int posX, posY;
    public int width, height;
    public long nextTime;
    public boolean active;
    public int direction;
    public Image[] frames;
    /**
     * Width of the animation chosen in begin, kept as the mirror axis so later animations flip
     * about the same edge.
     */
    public int frameWidth;
    public static Graphics graphics;

    /**
     * animId is set to -1 so setAnimation cannot skip the call as unchanged, and setDirection must
     * come first because the bounding box reads frame sizes from frames.
     */
    public final void begin(ImageLoader imageLoader, int animId, boolean loop) {
        this.script = imageLoader.data;
        this.frameSet = imageLoader;
        this.groupIndex = 0;
        this.nextTime = 0L;
        this.animId = -1;
        this.reverse = false;

        setDirection(1);

        setAnimation(animId, loop);
        this.frameWidth = this.width;
    }

    /**
     * Direction 1 uses the normal images; any other value, such as -1, uses the mirrored copies.
     */
    public final void setDirection(int direction) {
        this.direction = direction;
        if (direction == 1) {
            this.frames = this.frameSet.images;
        } else {
            this.frames = this.frameSet.mirrorImages;
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Draws each part of the current group; the part count is read from cursor - 1 while a local
     * copy walks the 3-byte part records.
     */
    private void draw() {
        int cursor = this.cursor;
        // Camera coordinates carry 8 fractional bits, so shifting by 8 gives whole pixels;
        // subtracting 24 moves the scene down 24 rows, and parts ending above row 24 are skipped.
        int cameraLeft = Game.cameraX >> 8;
        int cameraTop = (Game.cameraY >> 8) - 24;
        int top = this.posY - this.height;
        for (int part = 0; part < this.script[this.cursor - 1]; part++) {
            byte imageIndex = this.script[cursor];
            int width = this.frames[imageIndex].getWidth();
            int height = this.frames[imageIndex].getHeight();
            // Mirrored frames are laid out from the right edge of the first frame
            int drawX = this.direction == 1 ? (this.posX + this.script[cursor + 1]) - cameraLeft : ((this.posX + this.frameWidth) - this.script[cursor + 1]) - cameraLeft - width;
            int drawY = (this.script[cursor + 2] + top) - cameraTop;
            if (drawX + width >= 0 && drawY + height >= 24 && drawX < Game.screenWidth && drawY < Game.screenHeight) {
                graphics.drawImage(this.frames[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            cursor += 3;
        }
    }

    /**
     * Draws first, then, once nextTime has passed, moves to the next group (or the previous one
     * when reverse is set) and rearms the timer with that group's delay. A non-looping animation
     * stops on its end group with finished set and keeps drawing that frame.
     */
    public final void update() {
        if (this.script != null) {
            draw();
            if (System.currentTimeMillis() >= this.nextTime && !this.finished && this.active) {
                if (!this.reverse) {
                    if (this.groupIndex != this.groupCount - 1) {
                        // Skips the part records, leaving cursor on the next group's delay byte.
                        this.cursor += this.script[this.cursor - 1] * 3;
                        this.groupIndex++;
                    } else if (!this.loop) {
                        this.finished = true;
                    } else {
                        this.groupIndex = 0;
                        // Rewinds to group 0's delay byte; the shared step below reads it and
                        // moves past the delay and count.
                        this.cursor = this.endOffset - 2;
                    }
                } else {
                    if (this.groupIndex == 0) {
                        if (!this.loop) {
                            this.finished = true;
                        } else {
                            this.groupIndex = this.groupCount - 1;
                        }
                    } else {
                        this.groupIndex--;
                    }
                    // Walks forward from group 0 to the delay byte of groupIndex, since groups can
                    // only be skipped in the forward direction.
                    this.cursor = this.endOffset - 2;
                    for (int i = 0; i < this.groupIndex; i++) {
                        this.cursor += 2;
                        this.cursor += this.script[this.cursor - 1] * 3;
                    }
                    if (this.finished) {
                        // No delay is read when finished, so the delay and count are stepped over
                        // here to leave cursor on the parts that draw uses.
                        this.cursor += 2;
                    }
                }
                if (!this.finished) {
                    // Delay bytes count 50 ms units, so a byte of 4 waits 200 ms.
                    this.delay = this.script[this.cursor] * 50;
                    this.cursor += 2;
                    this.nextTime = System.currentTimeMillis() + this.delay;
                }
            }
        }
    }

    /**
     * Does nothing when animId is already playing, so repeated calls do not restart it; restart
     * forces a reload.
     */
    public final void setAnimation(int animId, boolean loop) {
        if (this.animId != animId) {
            this.animId = animId;
            this.groupIndex = 0;
            this.cursor = 0;
            this.loop = loop;
            this.finished = false;
            this.active = true;
            this.reverse = false;
            // After reading groupCount and the first delay, cursor sits on the first part;
            // skipping a group adds its parts plus 2 for the next delay and count, and the extra 2
            // after the last group is taken back so cursor lands on the next animation's group
            // count.
            while (true) {
                this.groupCount = this.script[this.cursor];
                this.delay = this.script[this.cursor + 1] * 50;
                this.cursor += 3;
                if (animId == 0) {
                    break;
                }
                animId--;
                for (int i = 0; i < this.groupCount; i++) {
                    this.cursor += (this.script[this.cursor - 1] * 3) + 2;
                }
                this.cursor -= 2;
            }
            // Bounding box over every part of every frame of this animation
            int minX = 255;
            int minY = 255;
            int maxX = -255;
            int maxY = -255;
            // offset walks the groups without disturbing cursor, which must stay on group 0.
            int offset = this.cursor;
            for (int group = 0; group < this.groupCount; group++) {
                int count = this.script[offset - 1];
                for (int part = 0; part < count; part++) {
                    int width = this.frames[this.script[offset]].getWidth();
                    int height = this.frames[this.script[offset]].getHeight();
                    int partX = this.script[offset + 1];
                    int partY = this.script[offset + 2];
                    if (partX < minX) {
                        minX = partX;
                    }
                    if (partY < minY) {
                        minY = partY;
                    }
                    if (partX + width > maxX) {
                        maxX = partX + width;
                    }
                    if (partY + height > maxY) {
                        maxY = partY + height;
                    }
                    offset += 3;
                }
                // Skips the following group's delay and count bytes.
                offset += 2;
            }
            // Example: parts at x -4 with width 10 and x 8 with width 12 give minX -4 and maxX 20,
            // so width is 24.
            this.width = maxX - minX;
            this.height = maxY - minY;
            this.endOffset = this.cursor;
            this.nextTime = System.currentTimeMillis() + this.delay;
        }
    }

    /**
     * Clearing animId forces setAnimation to reload the same animation from group 0 with the
     * current loop flag.
     */
    public final void restart() {
        int id = this.animId;
        this.animId = -1;
        setAnimation(id, this.loop);
    }
}
