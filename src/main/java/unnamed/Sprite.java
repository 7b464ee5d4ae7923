package unnamed;

/**
 * Plays one sequence of a TileSet, one frame per update. The per-frame time byte of the sequence
 * is not used: Particle divides its travel by getSeqPieceCount, so a sequence has to end after
 * exactly that many updates.
 */
public final class Sprite {

    public boolean alive;
    private TileSet set;
    private int seq;
    private int frame;
    private boolean loop;

    /**
     * Without restart, asking again for the sequence that is already running keeps its frame,
     * which lets Game call this every tick (the timer icon) without freezing it on frame 0. A
     * looping sequence never ends; any other ends after its last frame.
     */
    public final void play(TileSet set, int seq, boolean restart, boolean loop) {
        this.loop = loop;
        // A finished sequence is no longer alive, so asking for it again restarts it even without
        // restart.
        if (!restart && alive && set == this.set && seq == this.seq) {
            return;
        }
        this.set = set;
        this.seq = seq;
        frame = 0;
        // A null set or an empty sequence never becomes alive, so update never asks for its piece
        // count.
        alive = set != null && set.getSeqPieceCount(seq) > 0;
    }

    /**
     * After the last frame a looping sequence starts again at frame 0. Any other stays on its
     * last frame and is no longer alive.
     */
    public final void update() {
        if (!alive) {
            return;
        }
        if (++frame >= set.getSeqPieceCount(seq)) {
            if (loop) {
                frame = 0;
            } else {
                // Stepping back keeps frame on the last piece, so draw still shows it after the
                // sequence ends.
                frame--;
                alive = false;
            }
        }
    }

    public final void draw(int x, int y) {
        // Example: an empty sequence leaves frame 0 with a count of 0, so nothing is drawn.
        if (set != null && frame < set.getSeqPieceCount(seq)) {
            set.drawSeqPiece(seq, frame, x, y);
        }
    }
}
