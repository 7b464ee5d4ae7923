/*
 * Describes one particle: its kind, position, velocity, animation and activity flag, all set in
 * one call to configure. configure resets the timer, marks the particle active and stores the raw
 * arguments. A switch on kind then sets velocity, position scaling, mode and the animation
 * sequence. Any kind that picks a sequence gets a new Sprite playing it from
 * SpriteBank.sprites[resourceIndex]. Kind 1 can also queue one kind 15 particle through Game.
 * drawNumber uses the same sheet to draw a signed number glyph by glyph.
 */
package unnamed;

public final class Particle {

    Particle next = null;
    Particle previous = null;
    int kind;
    int resourceIndex;
    /**
     * Pixel position, or pixel position shifted left by 8 for the kinds configure scales.
     */
    int fixedX;
    int fixedY;
    /**
     * Per-step movement in the same units as fixedX and fixedY; kinds 1, 3, 11 and 12 derive it
     * from the distance to a fixed target.
     */
    int velocityX;
    int velocityY;
    int timer;
    int param;
    boolean active = false;
    /**
     * Set to 0 or 1 only by kinds 1, 3, 11, 12 and 15; other kinds keep the earlier value.
     */
    byte mode;
    Sprite sprite;
    Sprite shadow;
    int animSeq = 0;
    TileSet animData;

    /**
     * Kinds 1, 3, 11 and 12 store position and velocity shifted left by 8. Any kind that leaves
     * animSeq at -1 gets no sprite.
     */
    public final void configure(int kind, int resourceIndex, int fixedX, int fixedY,
            int velocityX, int velocityY, int param) {
        this.timer = 0;
        this.active = true;
        this.kind = kind;
        this.resourceIndex = resourceIndex;
        this.fixedX = fixedX;
        this.fixedY = fixedY;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.param = param;
        // Set before the switch so that kinds which pick no sequence, including unknown kinds,
        // skip sprite creation at the end.
        animSeq = -1;

        // moving kinds keep position and velocity as 8-bit fixed point
        switch (kind) {
            case 1: {
                animData = SpriteBank.sprites[this.resourceIndex];

                int frames = animData.getSeqPieceCount(5);
                // The shift applies after the subtraction, giving (0 - fixedX) << 8 over the piece
                // count, so x reaches 0 as sequence 5 ends. For fixedX 100 and 10 pieces the step
                // is -25600 / 10 = -2560, which is -10 pixels per frame.
                this.velocityX = 0 - fixedX << 8;
                this.velocityX /= frames;

                int targetY = Display2.screenHeight - 22;
                this.velocityY = targetY - fixedY << 8;
                // Y arrives four frames before X, so sequence 5 needs more than four pieces for
                // this divisor to be positive.
                this.velocityY /= frames - 4;

                this.fixedX = fixedX << 8;
                this.fixedY = fixedY << 8;
                this.mode = 0;
                this.animSeq = 5;

                // A kind 15 particle is queued only if none is present yet; it sits at x 0 on the
                // same target row.
                if (!Game.containsType15Item(15)) {
                    Particle particle;
                    (particle = new Particle()).configure(15, 81, 0, targetY, 0, 0, 0);
                    Game.addItemFirst(particle);
                }
                break;
            }
            case 2: {
                this.animSeq = 2;
                break;
            }
            case 3: {
                TileSet explosionData = SpriteBank.sprites[this.resourceIndex];

                int frames = explosionData.getSeqPieceCount(0);
                this.animSeq = 0;
                // Travels to (138, 4) in as many steps as sequence 0 has pieces.
                this.velocityX = 138 - fixedX << 8;
                this.velocityX /= frames;
                this.velocityY = 4 - fixedY << 8;
                this.velocityY /= frames;
                this.fixedX = fixedX << 8;
                this.fixedY = fixedY << 8;
                this.mode = 1;
                break;
            }
            case 4: {
                animSeq = this.param;
                break;
            }
            case 5: {
                this.animSeq = 0;
                break;
            }
            case 6: {
                this.animSeq = this.param;
                break;
            }
            case 7: {
                // Kind 7 sets only a vertical speed and picks no sequence, so it gets no sprite.
                this.velocityY = 256;
                break;
            }
            case 8: {
                this.animSeq = 0;
                break;
            }
            case 9: {
                this.animSeq = 0;
                break;
            }
            case 10: {
                animSeq = 1;
                break;
            }
            case 11: {
                // Reaches (33, 5) in six steps; kind 11 picks no sequence and so gets no sprite.
                this.velocityX = 33 - fixedX << 8;
                this.velocityX /= 6;
                this.velocityY = 5 - fixedY << 8;
                this.velocityY /= 6;
                this.fixedX = fixedX << 8;
                this.fixedY = fixedY << 8;
                this.mode = 1;
                // A param of zero or less leaves the particle inactive right after setup.
                if (this.param <= 0) {
                    this.active = false;
                }
                break;
            }
            case 12: {
                animData = SpriteBank.sprites[this.resourceIndex];

                // X uses one step fewer than the piece count and Y four fewer again, both heading
                // to the LayoutConstants target.
                int frames = animData.getSeqPieceCount(5) - 1;
                this.velocityX = LayoutConstants.targetX - fixedX << 8;
                this.velocityX /= frames;
                this.velocityY = LayoutConstants.targetY - fixedY << 8;
                this.velocityY /= frames - 4;
                this.fixedX = fixedX << 8;
                this.fixedY = fixedY << 8;
                this.mode = 0;
                this.animSeq = 5;
                break;
            }
            case 13: {
                this.animSeq = 1;
                break;
            }
            case 14: {
                this.animSeq = 0;
                break;
            }
            case 15: {
                this.mode = 0;
                this.animSeq = 0;
                break;
            }
            case 16: {
                // The resource is loaded before the shared code below plays
                // SpriteBank.sprites[resourceIndex].
                SpriteBank.load(resourceIndex);
                this.animSeq = 0;
                break;
            }
        }

        if (this.animSeq != -1) {
            this.sprite = new Sprite();
            this.sprite.play(SpriteBank.sprites[this.resourceIndex], this.animSeq, true, false);
        }
    }

    final void drawNumber(long number, int x, int y) {
        // Zero draws nothing, not even a sign glyph.
        if (number == 0L) {
            return;
        }

        char[] digits = String.valueOf(Math.abs(number)).toCharArray();
        this.animData = SpriteBank.sprites[this.resourceIndex];
        // Glyph 13 leads a negative number and glyph 11 a positive one; digit glyphs sit at
        // indices 0 to 9.
        int glyph = number < 0L ? 13 : 11;
        // Widths are stored as bytes, so & 255 reads them as 0 to 255.
        int width = this.animData.widths[glyph] & 255;
        this.animData.drawPiece(glyph, x, y, 0);

        int pos = x + width;

        for (int index = 0; index < digits.length; ++index) {
            // Subtracting 48, the code of '0', maps a digit character to its glyph index. For -42
            // this draws glyph 13, then 4, then 2, each placed right after the previous glyph's
            // width.
            glyph = digits[index] - 48;
            width = this.animData.widths[glyph] & 255;
            this.animData.drawPiece(glyph, pos, y, 0);
            pos += width;
        }
    }
}
