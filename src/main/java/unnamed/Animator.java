package unnamed;

/**
 * The piece on one board cell and its animation state. The piece is drawn with the sprite set of
 * its item kind, SpriteBank.sprites[45 + piece]: tile 0 at rest, otherwise sequence 10 + state.
 * States -1 (off the board), 0 (rest), 1 (selected) and 2 (under the cursor) stay until Game
 * changes them. The others play their sequence once: 3 (swapped in), 4 (rejected swap), 5
 * (fallen into place) and 8 (dropped in at level start) then go back to 0, 6 (fell out at the
 * bottom) and 7 (cleared by a match) go back to 0 without a piece, 9 (falls off at level end)
 * goes to -1, and 10 (board clear) and 11 (new piece after the clear) stay on their last frame
 * with isBusy false, because Game waits for that and moves them on itself.
 */
public final class Animator {

    private int row;
    private int col;
    /**
     * -1 means no piece: set() is null, length() is 0 and draw shows nothing.
     */
    private byte piece = -1;
    private int state;
    private int frame;
    private boolean busy;
    private byte direction;
    private boolean locked;
    private boolean flashing;
    private int combo;

    public final void setTile(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public final void play(byte piece, int anim) {
        this.piece = piece;
        setState(anim);
    }

    /**
     * Always starts the state's sequence from its first frame, even when the state is unchanged.
     */
    public final void setState(int anim) {
        state = anim;
        frame = 0;
        flashing = false;
        // States 3 and above are one-shot and run until end(). -1, 0, 1 and 2 are never busy.
        busy = anim > 2;
    }

    public final int getState() {
        return state;
    }

    public final byte getPiece() {
        return piece;
    }

    public final void setPiece(byte piece) {
        this.piece = piece;
    }

    /**
     * True while a one-shot state (3 and above) is still playing.
     */
    public final boolean isBusy() {
        return busy;
    }

    /**
     * The side the other cell of a swap lies on: 1 up, 2 left, 3 right, 4 down, 5 none. A swapped
     * piece slides in from there (state 3), a rejected one nudges towards it and back (state 4).
     */
    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    /**
     * A locked piece is drawn under the chain of sprite set 35, which Game plays as particle 9
     * when the lock appears (start(true)) and as particle 10 when it breaks (setActive(false)).
     */
    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setActive(boolean active) {
        locked = active;
    }

    public final void start(boolean locked) {
        this.locked = locked;
    }

    /**
     * Plays the shine, sequence 10, once over a resting piece.
     */
    public final void setFlashing(boolean flashing) {
        // This also restarts the frame of whatever state is current.
        this.flashing = flashing;
        frame = 0;
    }

    /**
     * A match of more than 3 pieces clears with sequence 22 instead of 17.
     */
    public final void showCombo(int size) {
        combo = size;
    }

    /**
     * Plays the current state's sequence again from its first frame.
     */
    public final void start() {
        frame = 0;
    }

    /**
     * Ends a one-shot state at once, as if its last frame had been played.
     */
    public final void finish() {
        if (busy) {
            end();
        }
    }

    private TileSet set() {
        return piece < 0 ? null : SpriteBank.sprites[45 + piece];
    }

    private int sequence() {
        // combo matters only in state 7. Every other state uses 10 + state, so state 0's shine is
        // sequence 10.
        return state == 7 && combo > 3 ? 22 : 10 + state;
    }

    private int length() {
        TileSet set = set();
        return set == null ? 0 : set.getSeqPieceCount(sequence());
    }

    public final void update() {
        // At rest, or at -1, the frame is frozen. Only one-shots, the shine and the looping states
        // 1 and 2 advance.
        if (!busy && !flashing && state != 1 && state != 2) {
            return;
        }
        // With no piece or an empty sequence, length() is 0, so a one-shot ends on its first
        // update.
        if (++frame < length()) {
            return;
        }
        if (busy) {
            end();
        } else {
            // the shine ends, the selected and cursor loops start again
            flashing = false;
            frame = 0;
        }
    }

    private void end() {
        busy = false;
        switch (state) {
            case 10:
            case 11:
                // The state is kept and the last frame is held, or 0 for an empty sequence, so
                // draw keeps showing it.
                frame = Math.max(length() - 1, 0);
                return;
            case 6:
            case 7:
                // The piece is gone, so the cell draws nothing until Game plays a new one.
                piece = -1;
                // Reset so the next clear uses sequence 17 unless showCombo is called again.
                combo = 0;
                state = 0;
                break;
            case 9:
                state = -1;
                break;
            default:
                state = 0;
                break;
        }
        frame = 0;
    }

    /**
     * peek is true while '*' is held: the pieces are hidden so the cells under them show.
     */
    public final void draw(boolean peek) {
        TileSet set = set();
        if (peek || set == null || state == -1) {
            return;
        }
        // cells are 18 pixels apart
        int x = Game.boardOriginX + col * 18;
        int y = Game.boardOriginY + row * 18;
        int frames = length();
        int shift = 0;
        if (frames > 0 && state == 3) {
            // Slides from a full cell away towards 0. With 6 frames, frame 0 is 18 px, frame 3 is
            // 9 and frame 5 is 3.
            shift = 18 * (frames - frame) / frames;
        } else if (frames > 0 && state == 4) {
            // Out and back, peaking at half a cell. With 6 frames, frame 0 is 0, frame 3 is 9 and
            // frame 5 is 3.
            shift = 9 * (frames - Math.abs(2 * frame - frames)) / frames;
        }
        // Direction 5, or any unset value, leaves the piece in its cell.
        switch (direction) {
            case 1:
                y -= shift;
                break;
            case 2:
                x -= shift;
                break;
            case 3:
                x += shift;
                break;
            case 4:
                y += shift;
                break;
        }
        if (state == 0 && !flashing) {
            set.drawTile(0, x, y, 0);
        } else if (frame < frames) {
            set.drawSeqPiece(sequence(), frame, x, y);
        }
        // The chain goes on top of the piece, at the same shifted position.
        if (locked && SpriteBank.sprites[35] != null) {
            SpriteBank.sprites[35].drawTile(0, x, y, 0);
        }
    }
}
