/*
 * Models one board cell: its type, screen position, current action and the sprite that animates
 * that action. The constructor and reset place the cell through setPosition and put it in action
 * 0. setAction picks a sheet and sequence from the action, the cell type, Game.rivalTurn and
 * wasBlocked. startAttack swaps in an attack sequence without changing the action. render reads
 * action and needsRefresh to draw the static tile from sheet 33, the sprite, or both. The
 * readiness and playability tests read the type's flags through Game.hasAllCellAttrs, with type -1
 * standing for an empty cell.
 */
package unnamed;

public final class Unit {

    /**
     * -1 marks an empty cell; a new Unit starts with type 0 until it is set elsewhere.
     */
    public byte type;
    public byte mode;
    /**
     * Takes -1, 0, 1, 2 or 3 in this class; render draws nothing for a value outside 0 to 3.
     */
    public int action = -1;
    public Animator animator = new Animator();
    public int pixelX;
    public int pixelY;
    /**
     * Index into SpriteBank.sprites of the sheet chosen last; setAction(-1) sets it to -1.
     */
    public int spriteIndex;
    Sprite sprite;
    public boolean hidden;
    /**
     * Read by setAction(2): the default types return to action 0 and clear it, while type 6 plays
     * sequence 5 and keeps it set.
     */
    public boolean wasBlocked;
    /**
     * Set by startAttack and cleared by any nonzero setAction; reset leaves it as it was.
     */
    boolean needsRefresh;

    public Unit(int tileY, int tileX) {
        setPosition(tileY, tileX);
        // setAction(0) runs before the sprite exists, which works because action 0 plays no
        // sequence and so never touches sprite.
        setAction(0);
        sprite = new Sprite();
        hidden = false;
        wasBlocked = false;
        needsRefresh = false;
    }

    private void setPosition(int tileY, int tileX) {
        // tiles are 18 pixels wide and high
        pixelX = Game.boardOriginX + tileX * 18;
        pixelY = Game.boardOriginY + tileY * 18;
        // The animator takes row then column, in the same order as this method's parameters.
        animator.setTile(tileY, tileX);
    }

    public final void reset(int tileY, int tileX) {
        // Only the animator is replaced; sprite, type, hidden, wasBlocked and needsRefresh keep
        // their values.
        action = -1;
        animator = new Animator();
        setPosition(tileY, tileX);
        setAction(0);
    }

    public final void setPiece(byte piece) {
        animator.play(piece, 0);
    }

    /**
     * An empty cell (type -1) is always ready. Flag 1 types also wait for animator states 6 and 7
     * to end. All others need only action 0.
     */
    public final boolean isReady() {
        boolean ready;
        if (type != -1) {
            if (Game.hasAllCellAttrs(type, 1)) {
                ready = action == 0 && animator.getState() != 7 && animator.getState() != 6;
            } else {
                ready = action == 0;
            }
        } else {
            ready = true;
        }
        return ready;
    }

    /**
     * An empty cell counts as unplayable, and only types with flag 2 can be played.
     */
    public final boolean isUnplayable() {
        if (type != -1 && Game.hasAllCellAttrs(type, 2)) {
            return false;
        }
        return true;
    }

    /**
     * An empty cell is never an obstacle. isUnplayable and isObstacle are both true for a typed cell
     * without flag 2.
     */
    public final boolean isObstacle() {
        if (type != -1 && !Game.hasAllCellAttrs(type, 2)) {
            return true;
        }
        return false;
    }

    public final boolean isPlayable() {
        // Unlike isUnplayable, this passes type -1 straight to Game.hasAllCellAttrs, so for an
        // empty cell the result depends on that method.
        return Game.hasAllCellAttrs(type, 2);
    }

    /**
     * needsRefresh makes render draw this sprite in action 0 until a nonzero action clears it.
     */
    public final void startAttack(boolean restart) {
        needsRefresh = true;
        int seq = 0;
        // Types other than 3, 6 and 7 keep the previous spriteIndex and play its sequence 0. Type
        // 6, for example, plays sheet 37 sequence 4. The action field is left unchanged.
        switch (type) {
            case 3:
                spriteIndex = 36;
                seq = 3;
                break;
            case 6:
                spriteIndex = 37;
                seq = 4;
                break;
            case 7:
                spriteIndex = 39;
                seq = 4;
                break;
        }
        sprite.play(SpriteBank.sprites[spriteIndex], seq, true, false);
    }

    /**
     * A seq of -1 means no sprite is played, so action 0, action -1 and any unlisted action
     * leave the sprite as it was.
     */
    public final void setAction(int action) {
        int seq = -1;
        this.action = action;
        // Only a nonzero action, -1 included, cancels a refresh that startAttack left pending.
        if (action != 0) {
            needsRefresh = false;
        }
        switch (action) {
            case -1:
                // No sprite is played here, so render must not reach a sprite draw for action -1.
                // Its switch has no case for it.
                spriteIndex = -1;
                break;
            case 1:
                // Types without their own case, including 0, 2, 4, 6 and 7, use sheet 34 sequence
                // 0.
                switch (type) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    default:
                        spriteIndex = 34;
                        seq = 0;
                        break;
                    case 1:
                        spriteIndex = 40;
                        seq = 0;
                        break;
                    case 3:
                        spriteIndex = 36;
                        seq = 0;
                        break;
                    case 5:
                        spriteIndex = 38;
                        seq = 0;
                        break;
                }
                break;
            case 2:
                switch (type) {
                    case 0:
                    case 4:
                    default:
                        // On the rival's turn these types play sheet 39 sequence 0, whatever
                        // wasBlocked holds.
                        if (Game.rivalTurn) {
                            spriteIndex = 39;
                            seq = 0;
                            break;
                        }
                        // A blocked unit goes back to action 0 and clears the flag instead of
                        // playing. This call's seq stays -1, so nothing is played.
                        if (wasBlocked) {
                            setAction(0);
                            wasBlocked = false;
                            break;
                        }
                        spriteIndex = 37;
                        seq = 0;
                        break;
                    case 1:
                        spriteIndex = 40;
                        seq = 1;
                        break;
                    case 2:
                        spriteIndex = 35;
                        seq = 0;
                        break;
                    case 3:
                        spriteIndex = 36;
                        seq = 1;
                        break;
                    case 5:
                        spriteIndex = 38;
                        seq = 1;
                        break;
                    case 6:
                        if (Game.rivalTurn) {
                            spriteIndex = 39;
                            seq = 1;
                            break;
                        }
                        // Type 6 keeps wasBlocked set here, unlike the default types, and plays
                        // sheet 37 sequence 5.
                        if (wasBlocked) {
                            spriteIndex = 37;
                            seq = 5;
                            break;
                        }
                        spriteIndex = 37;
                        seq = 2;
                        break;
                    case 7:
                        if (Game.rivalTurn) {
                            spriteIndex = 39;
                            seq = 2;
                            break;
                        }
                        // Type 7 does not read wasBlocked; it plays sequence 5 whenever it is not
                        // the rival's turn.
                        spriteIndex = 39;
                        seq = 5;
                        break;
                }
                break;
            case 3:
                // Type 3 reuses sheet 36 sequence 1 as in action 2; type 5, for example, plays
                // sheet 38 sequence 2.
                switch (type) {
                    case 0:
                    case 4:
                    case 6:
                    default:
                        spriteIndex = 37;
                        seq = 3;
                        break;
                    case 1:
                        spriteIndex = 40;
                        seq = 2;
                        break;
                    case 2:
                        spriteIndex = 35;
                        seq = 1;
                        break;
                    case 3:
                        spriteIndex = 36;
                        seq = 1;
                        break;
                    case 5:
                        spriteIndex = 38;
                        seq = 2;
                        break;
                    case 7:
                        spriteIndex = 39;
                        seq = 3;
                        break;
                }
                break;
        }
        // Skipped after the blocked branch, where the nested setAction(0) has already set action
        // to 0.
        if (seq != -1) {
            sprite.play(SpriteBank.sprites[spriteIndex], seq, true, false);
        }
    }

    public final void render() {
        // Action -1 and any value outside 0 to 3 draw nothing, and hidden is not read here.
        switch (action) {
            case 0:
                // A typed cell draws its static tile from sheet 33, indexed by type; an empty cell
                // draws nothing.
                if (!needsRefresh) {
                    if (type != -1) {
                        SpriteBank.sprites[33].drawTile(type, pixelX, pixelY, 0);
                        return;
                    }
                    break;
                }
                // falls through to the sprite while a refresh is pending
            case 3:
                sprite.draw(pixelX, pixelY);
                break;
            case 1:
                sprite.draw(pixelX, pixelY);
                return;
            case 2:
                // The static tile is drawn first so that the sprite lands on top of it.
                if (type != -1) {
                    SpriteBank.sprites[33].drawTile(type, pixelX, pixelY, 0);
                }
                sprite.draw(pixelX, pixelY);
                return;
        }
    }
}
