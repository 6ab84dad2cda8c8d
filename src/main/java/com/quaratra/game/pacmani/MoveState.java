package com.quaratra.game.pacmani;

// A move or event between the game loop and the other player
public class MoveState {
    public float offsetX      = 0;
    public float offsetY      = 0;
    public int   direction    = -1;
    public int   kind = -1;
    public int   actorId = -1;

    // Turn step and clock phase
    public int animFrame  = -1;
    public int counter    = 0;

    // --- Direction helpers ---
    // Wire code for a direction and a turn step (0..2), -1 if out of range
    public static final int encodeTurn(int dir, int animFrame) {
        // For example, direction 3 gives code 4 at step 0 and code 3 at step 1.
        switch (dir) {
            case 0: return animFrame == 0 ? 0 : (animFrame == 1 ? 1 : (animFrame==2 ? 2 : -1));
            case 1: return animFrame == 0 ? 9 : (animFrame == 1 ? 10 : (animFrame==2 ? 11 : -1));
            case 2: return animFrame == 0 ? 6 : (animFrame == 1 ?  7 : (animFrame==2 ?  8 : -1));
            case 3: return animFrame == 0 ? 4 : (animFrame == 1 ?  3 : (animFrame==2 ?  5 : -1));
        }
        return -1;
    }

    // Splits a combined code in direction into its step (0..2) and its group in animFrame
    public static final void decodeTurn(MoveState state) {
        // This reverses encodeTurn with the roles swapped: code 7 (direction 2, step 1 there) gives
        // direction 1 and animFrame 2. Values outside 0..11 are left unchanged.
        if (state.direction == 1) { state.direction = 1; state.animFrame = 0; }
        else if (state.direction == 0) { state.direction = 0; state.animFrame = 0; }
        else if (state.direction == 2) { state.direction = 2; state.animFrame = 0; }
        else if (state.direction == 7) { state.direction = 1; state.animFrame = 2; }
        else if (state.direction == 6) { state.direction = 0; state.animFrame = 2; }
        else if (state.direction == 8) { state.direction = 2; state.animFrame = 2; }
        else if (state.direction == 3) { state.direction = 1; state.animFrame = 3; }
        else if (state.direction == 4) { state.direction = 0; state.animFrame = 3; }
        else if (state.direction == 5) { state.direction = 2; state.animFrame = 3; }
        else if (state.direction == 10) { state.direction = 1; state.animFrame = 1; }
        else if (state.direction == 9) { state.direction = 0; state.animFrame = 1; }
        else if (state.direction == 11) { state.direction = 2; state.animFrame = 1; }
    }
}
