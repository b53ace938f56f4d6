/**
 * Runs a two-deck game on nineteen piles: the stock at index 0, eight foundations at 1–8 and ten
 * tableau piles at 9–18, with cards stored as ints whose value % 13 is the rank and value / 13 the
 * suit. Key handlers move the cursor, size a selection or call enterState, which sets Game.state
 * and starts an animation. animate advances that animation each tick and calls finishState when it
 * ends. finishState then picks the next state, sends completed runs to a foundation and tests for
 * a dead end. It saves the game only when play settles back into state 1. The static fields here
 * and in Game carry the shared state between these calls.
 */
public final class Solitaire extends MoveEngine {
    /**
     * Lowest foundation index from which every foundation up to 8 is empty, so it is the next one
     * to fill; 9 means foundation 8 already holds cards.
     */
    public static int nextFoundation;
    /**
     * True only while the stock still has cards and at least one tableau pile is empty; recomputed
     * by updateEmptyFlag.
     */
    public static boolean hasEmpty = false;
    /**
     * -1 during normal play; finishState sets it to 0 after a deal or foundation move, and while
     * it is not -1 enterState(9) clears savedIndex.
     */
    public static int pendingSource = -1;

    @Override
    public final int getPileCount() {
        // One stock, eight foundations and ten tableau piles.
        return 19;
    }

    @Override
    public final int getFixedPileCount() {
        // The fixed piles are indices 0–8, the top row.
        return 9;
    }

    @Override
    public final void setUp() {
        // The counts add up to 104, both decks: 50 in the stock, four piles of 6 and six piles of
        // 5.
        int[] dealCounts = {50, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5};
        // 1290 >> 8 is 5 and 1034 >> 8 is 4, one below the matching deal counts of 6 and 5; the
        // rest of this class reads pileFlags >> 8 as the number of cards at the bottom of a pile
        // that are not yet playable.
        int[] pileMeta = {1, 0, 0, 0, 0, 0, 0, 0, 0, 1290, 1290, 1290, 1290, 1034, 1034, 1034, 1034, 1034, 1034};
        int[] capacities = {50, 13, 13, 13, 13, 13, 13, 13, 13, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77};

        Game.gameIndex = 4;
        nextFoundation = 1;
        hasEmpty = false;
        Game.hintTimer = -1;

        int[] xPositions = new int[19];
        int[] yPositions = new int[19];
        xPositions[0] = 6;
        xPositions[9] = 6;
        // The stock sits 45 pixels left of the first foundation, a wider gap than the 23-pixel
        // pitch between the other piles, so foundation 1 lands at x = 51 and foundation 8 at 51 +
        // 7 × 23 = 212.
        xPositions[1] = xPositions[0] + 22 + 23;
        yPositions[1] = 7;
        yPositions[0] = 7;
        yPositions[9] = 43;

        // top row: stock and the eight foundations
        for (int i = 1; ++i < 9; ) {
            xPositions[i] = xPositions[i - 1] + 22 + 1;
            yPositions[i] = 7;
        }
        // bottom row: the ten tableau piles
        for (int i = 9; ++i < 19; ) {
            xPositions[i] = xPositions[i - 1] + 22 + 1;
            yPositions[i] = 43;
        }

        lastTopPile = 0;
        Game.currentPile = 9;
        lastTableauPile = 9;
        faceDownOffset = 3;
        turnOffset = 6;
        faceUpOffset = 12;

        Game.cursorHeight = 38;
        Game.cursorWidth = 28;
        Game.topMargin = 38;
        Game.tileHeight = 5;
        Game.cardHeight = 32;
        Game.cardWidth = 22;
        Game.frames = Game.smallCardFrames;
        Game.faces = Game.smallCardFaces;

        initGame(19, pileMeta, dealCounts, capacities, xPositions, yPositions);
        // Must follow initGame, because the flag reads the newly set pile sizes.
        updateEmptyFlag();
    }

    /**
     * A dead end is reported only in state 1, either when foundation 8 holds cards or when the
     * stock still has cards but fewer than ten cards lie on the tableau.
     */
    private static boolean isDeadEnd() {
        if (Game.state != 1) {
            return false;
        }
        int topRowCards = 0;
        for (int pile = -1; ++pile < 9; topRowCards += Game.pileSizes[pile]) {
        }
        // 104 minus the top-row count is the number of tableau cards; dealing needs all ten
        // tableau piles filled, so with, say, 96 cards on top, only 8 remain below and a non-empty
        // stock can never be dealt.
        if (nextFoundation != 9 && (104 - topRowCards >= 10 || Game.pileSizes[0] == 0)) {
            return false;
        }
        return true;
    }

    // A pile ends in a full same-suit run from king down to ace
    private static boolean isCompleteRun(int pile) {
        int cardIndex = Game.pileSizes[pile] - 1;
        // Rejects piles with fewer than 13 face-up cards and piles whose top card does not have
        // rank 0.
        if (Game.pileSizes[pile] - (Game.pileFlags[pile] >> 8) < 13 || Game.piles[pile][cardIndex] % 13 != 0) {
            return false;
        }
        boolean complete = true;
        // Walking down from the top, the card i places below it must have rank i and the top
        // card's suit, so the 13th card from the top has rank 12.
        for (int i = -1; ++i < 13; ) {
            complete = complete && Game.piles[pile][cardIndex - i] % 13 == i && Game.piles[pile][cardIndex - i] / 13 == Game.piles[pile][cardIndex] / 13;
        }
        if (complete) {
            // Side effect on success: resets Game.scrollTarget, which also happens during
            // finishState's trial placement.
            Game.scrollTarget = 0;
        }
        return complete;
    }

    @Override
    public final void handleUp() {
        switch (Game.state) {
            case 1:
                // From a tableau pile the cursor jumps up to the stock only if it has cards, and
                // the pile is kept in lastTableauPile for the way back.
                if (Game.currentPile >= 9 && Game.pileSizes[0] > 0) {
                    lastTableauPile = Game.currentPile;
                    Game.currentPile = 0;
                    return;
                }
                break;

            case 2: {
                int pile = Game.currentPile;
                // Grows the selection by one card; it wraps back to 1 when the new bottom card is
                // face-down or is not one rank above and the same suit as the card above it, e.g.
                // a 3-card run selects 1, 2, 3, then 1 again.
                int count = ++Game.movingCount;
                if (count > Game.pileSizes[pile] - (Game.pileFlags[pile] >> 8)
                        || Game.piles[pile][Game.pileSizes[pile] - count] % 13 - Game.piles[pile][Game.pileSizes[pile] - count + 1] % 13 != 1
                        || Game.piles[pile][Game.pileSizes[pile] - count] / 13 != Game.piles[pile][Game.pileSizes[pile] - count + 1] / 13) {
                    Game.movingCount = 1;
                }
                Game.redrawCurrentPile();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void handleDown() {
        switch (Game.state) {
            case 1:
                if (Game.currentPile == 0) {
                    // Returning from the stock to an empty pile hands the candidate list to
                    // shiftPile with step 1 instead of staying there.
                    Game.currentPile = lastTableauPile;
                    if (Game.pileSizes[lastTableauPile] == 0) {
                        shiftPile(collectCandidates(), 1);
                        Game.steps = Game.animLength = 4;
                        return;
                    }
                    break;
                }
                Game.scrollToFit();
                break;

            case 2: {
                int pile = Game.currentPile;
                int min = Game.pileFlags[pile] >> 8;
                // Shrinking below one wraps to the longest run; e.g. size 10, four hidden, a run
                // at indices 7–9: the scan stops at j = 7, giving 3. The scan never goes below the
                // hidden count, so at most every face-up card is selected.
                if (--Game.movingCount < 1) {
                    int j = Game.pileSizes[pile];
                    while (--j > min && Game.piles[pile][j - 1] % 13 - Game.piles[pile][j] % 13 == 1 && Game.piles[pile][j - 1] / 13 == Game.piles[pile][j] / 13) {
                    }
                    Game.movingCount = Game.pileSizes[pile] - j;
                }
                Game.redrawCurrentPile();
                return;
            }

            default:
                break;
        }
    }

    @Override
    public final void handleLeft() {
        moveSelection(-1);
    }

    @Override
    public final void handleRight() {
        moveSelection(1);
    }

    /**
     * Shared by left and right; the step is -1 or 1, and only tableau piles are stepped through,
     * so from the stock the cursor stays put.
     */
    private void moveSelection(int step) {
        switch (Game.state) {
            case 1:
            case 2:
            case 7:
                Game.setDragOrigin(Game.currentPile);
                if (Game.state == 2) {
                    // In selection mode the old pile is redrawn once with a count of 1000 and then
                    // 0 before the cursor leaves, and the new pile starts with a one-card
                    // selection.
                    Game.movingCount = 1000;
                    Game.redrawCurrentPile();
                    Game.movingCount = 0;
                }
                if (Game.currentPile >= 9) {
                    shiftPile(collectCandidates(), step);
                    Game.steps = Game.animLength = 4;
                }
                if (Game.state == 2) {
                    Game.movingCount = 1;
                    Game.redrawCurrentPile();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void handleFire() {
        int pile = Game.currentPile;

        switch (Game.state) {
            case 1:
                pendingSource = -1;
                // Firing on the stock deals only when all ten tableau piles have cards; otherwise
                // it starts the 15-tick hint timer.
                if (pile == 0) {
                    int allFilled = 1;
                    for (int i = 9; i < 19; i++) {
                        allFilled &= Game.pileSizes[i] != 0 ? 1 : 0;
                    }
                    if (allFilled != 0) {
                        enterState(12);
                        App.playTrack(3);
                        return;
                    }
                    Game.hintTimer = 15;
                    App.playTrack(1);
                    return;
                }
                // A pile with no face-up cards is turned up; the test also holds for an empty pile
                // whose pileFlags >> 8 is 0.
                if (Game.pileSizes[pile] == Game.pileFlags[pile] >> 8) {
                    Game.sourcePile = Game.currentPile;
                    enterState(9);
                    App.playTrack(7);
                    return;
                }
                // At least two face-up cards with a same-suit step on top let the player size the
                // selection (state 2); otherwise the top card is picked up at once (state 7).
                if (Game.pileSizes[pile] - (Game.pileFlags[pile] >> 8) > 1 && Game.piles[pile][Game.pileSizes[pile] - 2] % 13 - Game.piles[pile][Game.pileSizes[pile] - 1] % 13 == 1 && Game.piles[pile][Game.pileSizes[pile] - 2] / 13 == Game.piles[pile][Game.pileSizes[pile] - 1] / 13) {
                    enterState(2);
                    App.playTrack(4);
                    return;
                }
                enterState(7);
                App.playTrack(4);
                return;
            case 2:
            case 7:
                finishState();
                break;
            default:
                break;
        }
    }

    @Override
    public final void keyReleased() {
        Game.scrollLocked = false;
    }

    @Override
    public final void runCommand(int key) {
        switch (key) {
            // Key '1' picks up the longest run in one press.
            case '1':
                switch (Game.state) {
                    case 2:
                        // With the count at 1, handleDown wraps it to the longest run before the
                        // pick-up.
                        Game.movingCount = 1;
                        handleDown();
                        enterState(7);
                        App.playTrack(4);
                        return;
                    case 1: {
                        int pile = Game.currentPile;
                        int hidden = Game.pileFlags[pile] >> 8;
                        if (pile != 0 && Game.pileSizes[pile] > hidden) {
                            // take the longest same-suit run from the top of the pile
                            int start = Game.pileSizes[pile];
                            // The scan stops above the hidden count, as in handleDown.
                            while (--start > hidden && Game.piles[pile][start - 1] % 13 - Game.piles[pile][start] % 13 == 1 && Game.piles[pile][start - 1] / 13 == Game.piles[pile][start] / 13) {
                            }
                            Game.movingCount = Game.pileSizes[pile] - start;
                            enterState(7);
                            App.playTrack(4);
                            return;
                        }
                        handleFire();
                        return;
                    }
                    default:
                        handleFire();
                        return;
                }
            case '3':
                switch (Game.state) {
                    case 7:
                        // Setting savedIndex to the source makes finishState drop the carried
                        // cards back where they came from.
                        savedIndex = Game.sourcePile;
                        finishState();
                        App.playTrack(2);
                        return;
                    case 1:
                        // The sound depends on the state left by applyMoveRecord: none if it
                        // entered state 14, track 1 if it stayed in 1, else track 2.
                        applyMoveRecord();
                        switch (Game.state) {
                            case 14:
                                return;
                            case 1:
                                App.playTrack(1);
                                return;
                            default:
                                App.playTrack(2);
                                return;
                        }
                    case 2:
                        Game.endSelection();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Starts the state named by target and its animation; pick-ups, turn-ups and deals also record
     * a move with pushMoveRecord.
     */
    public final void enterState(int target) {
        switch (target) {
            case 2:
                Game.state = 2;
                Game.cursorVisible = true;
                Game.movingCount = 1;
                Game.redrawCurrentPile();
                return;
            case 7:
                Game.state = 7;
                Game.cursorVisible = true;
                // A pick-up always carries at least one card.
                if (Game.movingCount == 0) {
                    Game.movingCount = 1;
                }
                Game.frame = 0;
                Game.steps = Game.animLength = 4;
                Game.pickUp(Game.movingCount);
                return;
            case 8: {
                // Target 8 reuses the deal animation (state 12) to move 13 cards from the current
                // pile to nextFoundation. Each entry packs the destination in bits 16 and up, the
                // source in bits 8–15 and Game.dealSteps in the low bits.
                Game.state = 12;
                Game.dealFrame = -1;
                Game.dealCount = 0;
                Game.frame = 3;
                Game.animLength = Game.dealSteps;
                for (int step = -1; ++step < 13; ) {
                    Game.dealInfo[Game.dealCount++] = Game.dealSteps + (nextFoundation << 16) + (Game.currentPile << 8);
                }
                pushMoveRecord();
                return;
            }
            case 9:
                Game.state = 9;
                pushMoveRecord();
                // After a deal or foundation move, a turn-up clears any pending return target.
                if (pendingSource != -1) {
                    savedIndex = -1;
                }
                Game.beginTurnUp();
                return;
            case 12:
                Game.state = 12;
                Game.dealFrame = -1;
                Game.dealCount = 0;
                Game.frame = 3;
                Game.animLength = Game.dealSteps;
                // One card per tableau pile; source 0 marks these entries as a stock deal for
                // finishState.
                for (int pile = 9; pile < 19; pile++) {
                    Game.dealInfo[Game.dealCount++] = Game.dealSteps + (pile << 16) + 0;
                }
                pushMoveRecord();
                break;
            default:
                break;
        }
    }

    public final void finishState() {
        // Kept so the save at the end runs only on a change into state 1.
        int previousState = Game.state;
        switch (Game.state) {
            case 2:
                enterState(7);
                App.playTrack(4);
                break;

            case 7: {
                // Starts the drop animation: 4 steps and then 3 frames in animate.
                Game.state = 8;
                Game.cursorVisible = true;
                Game.frame = 3;
                Game.steps = Game.animLength = 4;
                Game.dragPile = -1;
                Game.setDragOrigin(Game.currentPile);
                // A return target set by key '3' overrides the landing pile; no steps are animated
                // if the cursor is already there, and no move is recorded.
                if (savedIndex != -1) {
                    if (Game.currentPile == savedIndex) {
                        Game.steps = 0;
                    }
                    Game.currentPile = savedIndex;
                    savedIndex = -1;
                    return;
                }
                int next = Game.sourcePile;
                if (Game.currentPile != next) {
                    if (Game.pileSizes[Game.currentPile] > 0) {
                        // A non-empty target accepts the cards only when its face-up top card is
                        // one rank above the bottom moving card, whatever the suits; an empty pile
                        // always accepts.
                        if (Game.pileSizes[Game.currentPile] - (Game.pileFlags[Game.currentPile] >> 8) > 0) {
                            int topCard = Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1];
                            int movingCard = Game.moving[0];
                            if (topCard % 13 - movingCard % 13 == 1) {
                                next = Game.currentPile;
                            }
                        }
                    } else {
                        next = Game.currentPile;
                    }
                }
                // Accepted drops and drops back onto the source land in place with no steps; a
                // rejected drop sends the cursor back to the source with track 1 and keeps its 4
                // steps.
                if (next == Game.currentPile) {
                    Game.steps = 0;
                    // place the cards briefly to test for a finished run, then lift them again
                    System.arraycopy(Game.moving, 0, Game.piles[Game.currentPile], Game.pileSizes[Game.currentPile], Game.movingCount);
                    Game.pileSizes[Game.currentPile] += Game.movingCount;
                    // Track 4 plays only when the drop does not finish a run, because a finished
                    // run gets track 3 in state 8.
                    if (!isCompleteRun(Game.currentPile)) {
                        App.playTrack(4);
                    }
                    Game.pileSizes[Game.currentPile] -= Game.movingCount;
                    System.arraycopy(Game.piles[Game.currentPile], Game.pileSizes[Game.currentPile], Game.moving, 0, Game.movingCount);
                } else {
                    Game.currentPile = next;
                    App.playTrack(1);
                }
                pushMoveRecord();
                break;
            }

            case 8:
                Game.state = 1;
                Game.drop();
                // A completed run goes to a foundation at once, and the pile is remembered so the
                // cursor can return after the move.
                if (isCompleteRun(Game.currentPile)) {
                    lastTableauPile = Game.currentPile;
                    enterState(8);
                    App.playTrack(3);
                    break;
                }
                turnUpSourcePile();
                break;
            case 9:
                Game.state = 1;
                Game.endTurnUp();
                Game.currentPile = Game.sourcePile;
                turnUpSourcePile();
                break;

            case 12:
                Game.state = 1;
                Game.instantDeal = false;
                // A zero source byte in the first entry marks a stock deal; any other value is a
                // run moved to a foundation.
                if ((Game.dealInfo[0] >> 8 & 255) == 0) {
                    Game.currentPile = 0;
                    // Once the last deal empties the stock, the cursor goes to the first tableau
                    // pile that has cards.
                    if (Game.pileSizes[0] == 0 && collectCandidates() > -1) {
                        Game.currentPile = cardSlots[0];
                    }
                    boolean[] completed = new boolean[10];
                    boolean anyCompleted = false;
                    for (int i = 9; i < 19; i++) {
                        boolean complete = isCompleteRun(i);
                        completed[i - 9] = complete;
                        anyCompleted |= complete;
                    }
                    // Runs finished by the deal all go up together: each of the 13 rounds gives
                    // one card per completed pile, and the foundation counter restarts each round,
                    // so each pile keeps one foundation; e.g. nextFoundation 3 with piles 11 and
                    // 15 complete sends them to 3 and 4 in 26 entries.
                    if (anyCompleted) {
                        Game.state = 12;
                        Game.dealFrame = -1;
                        Game.dealCount = 0;
                        Game.frame = 3;
                        Game.animLength = Game.dealSteps;
                        for (int i = -1; ++i < 13; ) {
                            int foundation = nextFoundation - 1;
                            for (int pile = 9; pile < 19; pile++) {
                                if (completed[pile - 9]) {
                                    foundation++;
                                    Game.dealInfo[Game.dealCount++] = Game.dealSteps + (foundation << 16) + (pile << 8);
                                }
                            }
                        }
                        popMove(true);
                    }
                } else {
                    // After a foundation move the cursor returns to the emptied pile's position,
                    // or if it is empty, to the nearest listed pile at or left of it, else to the
                    // first listed pile.
                    findNextFoundation();
                    Game.currentPile = lastTableauPile;
                    if (Game.pileSizes[lastTableauPile] == 0) {
                        int i = collectCandidates();
                        if (cardSlots[0] < lastTableauPile) {
                            for (int slot = -1; ++slot < i && cardSlots[slot] <= lastTableauPile; ) {
                                Game.currentPile = cardSlots[slot];
                            }
                        } else {
                            Game.currentPile = cardSlots[0];
                        }
                    }
                }
                // The first call checks the previous source pile; the second, run only if no
                // turn-up began, checks the pile now under the cursor, so either can reveal a
                // face-down card.
                turnUpSourcePile();
                pendingSource = 0;
                savedIndex = -1;
                if (Game.state == 1) {
                    Game.sourcePile = Game.currentPile;
                    turnUpSourcePile();
                }
                break;

            case 14:
                finishMove();
                Game.placePointer();
                findNextFoundation();
                break;
            case 15:
                Game.state = 1;
                Game.endTurnDown();
                Game.currentPile = Game.sourcePile;
                Game.placePointer();
                break;

            case 19:
                Game.state = 1;
                findNextFoundation();
                Game.instantDeal = false;
                Game.currentPile = 0;
                Game.placePointer();
                break;

            default:
                break;
        }
        // Runs after every transition; the flag passed is whether the stock is empty.
        if (isDeadEnd()) {
            scheduleEnd(Game.pileSizes[0] == 0);
        }
        // Saving and the empty-pile flag are refreshed only when an animation settles into state
        // 1.
        if (Game.state != 1 || previousState == 1) {
            return;
        }
        updateEmptyFlag();
        Game.storeGame();
    }

    /**
     * An empty tableau pile counts only while the stock still has cards.
     */
    private static void updateEmptyFlag() {
        if (Game.pileSizes[0] != 0) {
            hasEmpty = false;
            int i = 8;
            while (++i < 19) {
                hasEmpty |= Game.pileSizes[i] == 0;
            }
        } else {
            hasEmpty = false;
        }
    }

    public final void dealNewGame() {
        int deckSize = 104;
        int[] merged = new int[deckSize];
        int[] shuffled = new int[deckSize];

        // two decks, limited to one, two or four suits
        for (int i = 0; i < deckSize; i++) {
            // The 13 << suitMode ranks cycle over 13, 26 or 52 values, so the 104 cards hold each
            // value 8, 4 or 2 times; modes 0 and 1 start at value 26.
            shuffled[i] = (i % (13 << Game.suitMode)) + (Game.suitMode == 2 ? 0 : 26);
        }

        // Each of the 20 passes interleaves the front half with the reversed back half, then cuts
        // the result into random chunks of 4 to 9 cards. The chunks are taken from the end,
        // reversing their order but not their contents, e.g. a first chunk of 5 copies
        // merged[99..103] into shuffled[0..4].
        for (int pass = 0; pass < 20; pass++) {
            for (int i = 0; i < deckSize / 2; i++) {
                merged[i << 1] = shuffled[i];
                merged[(i << 1) + 1] = shuffled[deckSize - 1 - i];
            }
            int chunk;
            for (int j = 0; j < deckSize; j += chunk) {
                chunk = Math.min(4 + PngEncoder.nextRandom() % 6, deckSize - j);
                for (int c = 0; c < chunk; c++) {
                    shuffled[j + c] = merged[deckSize - j - chunk + c];
                }
            }
        }

        // fill the piles from the last one backwards
        int target = getPileCount() - 1;
        // Each pile is filled from its top index down to 0, and piles of size 0 are skipped. The
        // sizes of piles 0–18 must add up to at least 104, as setUp's deal counts do, so the stock
        // gets the last 50 cards.
        int k = Game.pileSizes[target];
        int i = 0;
        while (i < 104) {
            if (--k < 0) {
                k = Game.pileSizes[--target] - 1;
            }
            if (k >= 0) {
                Game.piles[target][k] = shuffled[i++];
            }
        }
    }

    /**
     * Called once per tick; each case counts steps or frames down and calls finishState when they
     * run out, except state 7, which waits for a key.
     */
    public final void animate() {
        switch (Game.state) {
            case 9:
                // At frame 5 the turn-up holds until moving[2] has been raised to 2.
                if (Game.frame == 5) {
                    Game.moving[2]++;
                    if (Game.moving[2] < 2) {
                        return;
                    }
                }
                Game.frame--;
                if (Game.frame <= 0) {
                    finishState();
                    return;
                }
                return;
            case 12:
                // Instant deals loop within one tick; finishState clears instantDeal, so a
                // follow-up foundation move plays at normal speed.
                do {
                    Game.dealFrame++;
                    Game.dealStep();
                    Game.dealLand();
                    // The deal ends when the low byte of the last entry reaches zero.
                    if ((Game.dealInfo[Game.dealCount - 1] & 255) == 0) {
                        finishState();
                    }
                    if (!Game.instantDeal) {
                        return;
                    }
                } while (Game.state == 12);
                return;
            case 14:
                // On the first step of a move from a tableau source to a pile other than the
                // stock, the frame is raised for up to three ticks before the steps count down;
                // after that the frame counts down below zero.
                if (Game.steps == Game.animLength) {
                    if (Game.currentPile != 0 && Game.sourcePile >= 9 && ++Game.frame <= 3) {
                        return;
                    }
                    if (Game.currentPile != 0 && Game.sourcePile >= 9) {
                        Game.frame--;
                    }
                    Game.steps--;
                    return;
                }
                if (Game.steps > 0) {
                    Game.steps--;
                    return;
                }
                if (--Game.frame < 0) {
                    finishState();
                    return;
                }
                return;
            case 19:
                do {
                    Game.dealFrame++;
                    Game.dealStep();
                    Game.dealLand();
                    if ((Game.dealInfo[Game.dealCount - 1] & 255) == 0) {
                        finishState();
                    }
                } while (Game.instantDeal && Game.state == 19);
                return;
            case 15:
                // Mirrors state 9: frame climbs to 5 while moving[2] is 2, then moving[2] counts
                // down to zero.
                if (Game.moving[2] == 2) {
                    Game.frame++;
                    if (Game.frame < 5) {
                        return;
                    }
                }
                Game.moving[2]--;
                if (Game.moving[2] <= 0) {
                    finishState();
                    return;
                }
                return;
            case 8:
                // enterState sets 4 steps and frame 3, so a drop takes about seven ticks.
                if (Game.steps > 0) {
                    Game.steps--;
                    return;
                }
                Game.frame--;
                if (Game.frame <= 0) {
                    finishState();
                    return;
                }
                return;
            case 7:
                // Once the steps run out, setDragOrigin is called every tick, and the frame climbs
                // to 3 and holds.
                if (Game.steps > 0) {
                    Game.steps--;
                } else {
                    Game.setDragOrigin(Game.currentPile);
                }
                if (Game.frame < 3) {
                    Game.frame++;
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Fills cardSlots with the tableau piles the cursor may visit and returns their number
    private static int collectCandidates() {
        int index = -1;
        int i = 8;
        while (++i < 19) {
            // Empty piles are listed only while carrying cards (state 7); in selection mode, piles
            // with no face-up cards are left out.
            if ((Game.pileSizes[i] > 0 || Game.state == 7) && (Game.state != 2 || Game.pileSizes[i] != (Game.pileFlags[i] >> 8))) {
                cardSlots[++index] = i;
            }
        }
        index++;
        return index;
    }

    private static void findNextFoundation() {
        nextFoundation = 9;
        int i = 9;
        // Scans down from foundation 8 while the piles are empty; e.g. with foundations 1–2
        // filled, it stops at 2 and leaves 3.
        while (--i > 0 && Game.pileSizes[i] == 0) {
            nextFoundation = i;
        }
    }

    private void turnUpSourcePile() {
        int previous = Game.sourcePile;
        Game.sourcePile = Game.currentPile;
        // A tableau source left with only face-down cards is turned up next, and the cursor moves
        // there for it.
        if (previous >= 9 && Game.pileSizes[previous] > 0 && Game.pileSizes[previous] == Game.pileFlags[previous] >> 8) {
            Game.currentPile = previous;
            enterState(9);
            return;
        }
        Game.placePointer();
        pendingSource = -1;
    }
}
