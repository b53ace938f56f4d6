/**
 * Runs a pyramid patience game on 32 piles: pile 0 is the stock, piles 1 and 2 hold turned cards,
 * piles 3-30 form a seven-row pyramid, and pile 31 collects removed cards. The input handlers move
 * the cursor using pile lists that findMovablePiles and findSourcePiles write into the shared
 * cardSlots array. handleFire starts a move through enterState, and animate steps it until
 * finishState applies the result and returns to state 1. finishState then checks hasNoMoves to
 * schedule the end and stores the game. A card whose rank index (value % 13) is 12 is removed
 * alone, and two uncovered cards are removed together when their rank indices sum to 11.
 */
public final class PatienceGame extends MoveEngine {

    /**
     * Number of times pile 2 can still be turned back into the stock; setUp sets it to 2 and
     * finishState case 10 uses one up.
     */
    public static int reserveDeals;

    /**
     * Pile of the card removed by state 12; the cursor returns there when the removal ends.
     */
    public static int savedSource;

    @Override
    public final int getPileCount() {
        return 32;
    }

    @Override
    public final int getFixedPileCount() {
        return 32;
    }

    @Override
    public final void setUp() {
        int i, l;
        i = -1;
        final int[] startCounts = new int[32];
        final int[] capacities = new int[32];
        while (++i < 32) {
            // Pile 0 starts with 24 cards and each pyramid pile 3-30 starts with one, 52 in all;
            // piles 1, 2 and 31 start empty.
            startCounts[i] = i == 0 ? 24 : i > 2 && i != 31 ? 1 : 0;
            // Piles 0-2 hold up to 24 cards, each pyramid pile holds one, and pile 31 holds all
            // 52.
            capacities[i] = i == 31 ? 52 : i < 3 ? 24 : 1;
        }
        final int[] pileFlags;
        (pileFlags = new int[32])[0] = 1;
        Game.gameIndex = 3;
        PatienceGame.reserveDeals = 2;
        final int[] cellX = new int[32];
        final int[] cellY = new int[32];

        // Pile positions: 0-2 = stock and waste piles, 3-30 = pyramid rows, 31 = discard pile
        cellX[0] = 7;
        // Top-row piles sit 33 px apart: a 27 px card width plus a 6 px gap.
        cellX[1] = cellX[0] + 27 + 6;
        cellX[2] = cellX[1] + 27 + 6;
        // First pile index of each pyramid row; the final 31 bounds row 6 (piles 24-30).
        final int[] rowStarts = {3, 4, 6, 9, 13, 18, 24, 31};
        cellY[31] = 8;
        cellY[2] = 8;
        cellY[1] = 8;
        cellY[0] = 8;
        cellX[3] = 106;
        cellY[3] = 71;
        cellX[31] = 206;
        l = 0;
        while (++l < 7) {
            // Centres row l (l+1 cards of 27 px with 1 px gaps) on x = 119; for l = 1 that gives
            // 119 - (54 + 1) / 2 = 92, and the apex at 106 follows the same rule for l = 0.
            cellX[rowStarts[l]] = 119 - ((l + 1) * 27 + l) / 2;
            // Rows step down 27 px while cards are 39 px tall, so each row overlaps the one above.
            cellY[rowStarts[l]] = cellY[rowStarts[l - 1]] + 27;
            int j = rowStarts[l];
            while (++j < rowStarts[l + 1]) {
                cellX[j] = cellX[j - 1] + 27 + 1;
                cellY[j] = cellY[j - 1];
            }
        }
        lastTopPile = 0;
        Game.currentPile = 24;
        lastTableauPile = 24;
        turnOffset = 12;
        faceDownOffset = 12;
        faceUpOffset = 12;
        Game.cursorHeight = 45;
        Game.cursorWidth = 33;
        Game.topMargin = 232;
        Game.tileHeight = -1;
        Game.cardHeight = 39;
        Game.cardWidth = 27;
        Game.frames = Game.cardFrames;
        Game.faces = Game.cardFaces;
        initGame(32, pileFlags, startCounts, capacities, cellX, cellY);
    }

    /**
     * Reports true when all 52 cards are on pile 31, or when no king or pair is visible and the
     * stock can no longer be refilled; outside states 1 and 13 it never reports an end.
     */
    private boolean hasNoMoves() {
        if (Game.state != 1 && Game.state != 13) {
            return false;
        }
        if (Game.pileSizes[31] == 52) {
            return true;
        }
        int i, j = findMovablePiles(), k, l;
        i = -1;
        while (++i < j) {
            // Replaces each listed pile index in cardSlots with that pile's top card value, so the
            // slots now hold cards rather than piles.
            PatienceGame.cardSlots[i] = Game.piles[PatienceGame.cardSlots[i]][Game.pileSizes[PatienceGame.cardSlots[i]] - 1];
        }
        // findMovablePiles returns -1 once pile 3 is empty; the count is reset so only top-row
        // cards are checked.
        if (j == -1) {
            j = 0;
        }
        if (Game.pileSizes[1] > 0) {
            // Pile 1 contributes its card at index 0, while pile 2 contributes its top card.
            PatienceGame.cardSlots[j++] = Game.piles[1][0];
        }
        if (Game.pileSizes[2] > 0) {
            PatienceGame.cardSlots[j++] = Game.piles[2][Game.pileSizes[2] - 1];
        }
        k = 0;
        l = -1;
        while (++l < j) {
            // Once a match is found, the remaining outer iterations do nothing.
            if (k != 0) {
                continue;
            }
            k |= PatienceGame.cardSlots[l] % 13 == 12 ? 1 : 0;
            i = l;
            while (++i < j) {
                // Values 5 and 19 have rank indices 5 and 6, which sum to 11, so they count as a
                // pair.
                k |= PatienceGame.cardSlots[l] % 13 + PatienceGame.cardSlots[i] % 13 == 11 ? 1 : 0;
            }
        }
        // The game has ended when there is no match and either the stock is empty with no redeal
        // left, or all three top-row piles are empty.
        return k == 0 & (PatienceGame.reserveDeals == 0 && Game.pileSizes[0] == 0 || Game.pileSizes[0] + Game.pileSizes[1] + Game.pileSizes[2] == 0);
    }

    @Override
    public final void handleUp() {
        // The cursor only leaves the pyramid while some top-row pile holds cards; the pyramid pile
        // is remembered for handleDown.
        if ((Game.state == 1 || Game.state == 13) && Game.currentPile > 2 && Game.pileSizes[0] + Game.pileSizes[1] + Game.pileSizes[2] > 0) {
            lastTableauPile = Game.currentPile;
            Game.currentPile = lastTopPile;
            // An empty remembered pile is swapped for the first source pile, except the stock
            // while redeals remain, since firing on it can still redeal.
            if (Game.pileSizes[lastTopPile] == 0 && (lastTopPile != 0 || PatienceGame.reserveDeals == 0) && findSourcePiles() > 0) {
                Game.currentPile = PatienceGame.cardSlots[0];
            }
        }
    }

    @Override
    public final void handleDown() {
        // The cursor only enters the pyramid while apex pile 3 is occupied.
        if ((Game.state == 1 || Game.state == 13) && Game.currentPile < 3 && Game.pileSizes[3] > 0) {
            lastTopPile = Game.currentPile;
            Game.currentPile = lastTableauPile;
            if (Game.pileSizes[lastTableauPile] == 0 && findMovablePiles() > 0) {
                Game.currentPile = PatienceGame.cardSlots[0];
            }
            adjustCursor();
            // After adjustCursor settles the pyramid pile, the pointer is placed once with
            // currentPile on the top-row pile, and currentPile is then set back to the chosen
            // pyramid pile.
            lastTableauPile = Game.currentPile;
            Game.currentPile = lastTopPile;
            Game.placePointer();
            Game.currentPile = lastTableauPile;
        }
    }

    @Override
    public final void handleLeft() {
        switch (Game.state) {
        case 1:
        case 13:
            if (Game.currentPile < 3) {
                // Each direction shifts within the row the cursor is on: top-row piles come from
                // findSourcePiles and uncovered pyramid piles from findMovablePiles.
                shiftPile(findSourcePiles(), -1);
            } else {
                shiftPile(findMovablePiles(), -1);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public final void handleRight() {
        switch (Game.state) {
        case 1:
        case 13:
            if (Game.currentPile < 3) {
                shiftPile(findSourcePiles(), 1);
            } else {
                shiftPile(findMovablePiles(), 1);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public final void handleFire() {
        switch (Game.state) {
        case 1:
            // On the stock, an empty pile 1 gets a dealt card (state 4), or a redeal (state 10) if
            // the stock is out. An occupied pile 1 first moves its card to pile 2 (state 8), and
            // that step then deals.
            if (Game.currentPile == 0) {
                if (Game.pileSizes[1] == 0) {
                    if (Game.pileSizes[0] > 0 || PatienceGame.reserveDeals > 0) {
                        enterState(Game.pileSizes[0] == 0 ? 10 : 4);
                    }
                } else {
                    enterState(8);
                }
            } else if (Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1] % 13 == 12) {
                enterState(12);
                App.playTrack(3);
            } else {
                enterState(13);
                App.playTrack(4);
            }
            break;

        case 13:
            // A second fire in state 13 has finishState test the pair.
            finishState();
            break;

        default:
            break;
        }
    }

    @Override
    public final void keyReleased() {
    }

    @Override
    public final void runCommand(final int cmd) {
        switch (cmd) {
        case '3':
            // Command '3' cancels a pending first pick. In state 1 it calls applyMoveRecord and
            // chooses a sound by the resulting state: 1 plays track 1, 17 or 19 play track 2, and
            // any other state plays nothing.
            if (Game.state == 13) {
                Game.state = 1;
                App.playTrack(2);
                return;
            }
            if (Game.state == 1) {
                applyMoveRecord();
                switch (Game.state) {
                case 1:
                    App.playTrack(1);
                    break;

                case 17:
                case 19:
                    App.playTrack(2);
                    break;

                default:
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public final void enterState(final int target) {
        switch (target) {
        case 4:
            Game.state = 4;
            Game.sourcePile = 0;
            Game.currentPile = 1;
            Game.moving[0] = 0;
            // Takes the stock's top card into moving[1]; finishState case 4 lands it on pile 1
            // after animate counts frame down from 5.
            Game.moving[1] = Game.piles[0][--Game.pileSizes[0]];
            Game.frame = 5;
            pushMoveRecord();
            Game.redrawTopRow();
            App.playTrack(3);
            break;

        case 8:
            Game.state = 8;
            Game.cursorVisible = false;
            Game.steps = 4;
            Game.animLength = 4;
            // animCount keeps the pile fire was pressed on; finishState case 8 deals a new card
            // only when that pile was the stock (0).
            Game.animCount = Game.currentPile;
            Game.frame = 0;
            Game.currentPile = 1;
            Game.movingCount = 1;
            // pickUp runs with pile 1 as currentPile, and currentPile then becomes the target pile
            // 2.
            Game.pickUp(1);
            Game.currentPile = 2;
            pushMoveRecord();
            break;

        case 10:
            if (PatienceGame.reserveDeals > 0) {
                Game.state = 10;
                // The animation runs 6 steps for fewer than 4 cards, otherwise size - 2; 10 cards
                // give 8.
                Game.animLength = Game.steps = Game.pileSizes[2] < 4 ? 6 : Game.pileSizes[2] - 2;
                int i = -1;
                while (++i < Game.pileSizes[2]) {
                    // Copies pile 2 top-first into moving. When finishState copies moving into
                    // pile 0 from index 0, pile 2's top lands at the stock's bottom, so the cards
                    // keep the relative order they were dealt in.
                    Game.moving[i] = Game.piles[2][Game.pileSizes[2] - i - 1];
                }
                Game.animCount = Game.pileSizes[2];
                Game.pileSizes[2] = 0;
                pushMoveRecord();
                Game.redrawTopRow();
                App.playTrack(6);
            }
            break;

        case 12:
            Game.state = 12;
            Game.dealFrame = -1;
            Game.dealCount = 0;
            Game.frame = 3;
            Game.animLength = Game.dealSteps;
            PatienceGame.savedSource = Game.currentPile;
            // Each dealInfo entry carries a pile in the bits from 8 up and dealSteps in the low
            // byte, which animate watches fall to 0.
            Game.dealInfo[++Game.dealCount - 1] = 2031616 + (PatienceGame.savedSource << 8) + Game.dealSteps;
            // For a pair, the first pick that state 13 kept in animCount gets a second entry.
            if (Game.piles[PatienceGame.savedSource][Game.pileSizes[PatienceGame.savedSource] - 1] % 13 != 12) {
                Game.dealInfo[++Game.dealCount - 1] = 2031616 + (Game.animCount << 8) + Game.dealSteps;
            }
            pushMoveRecord();
            break;

        case 13:
            Game.state = 13;
            Game.cursorVisible = true;
            Game.movingCount = 1;
            // animCount holds the first pick, and animLength -1 marks that a second pick is still
            // awaited.
            Game.animCount = Game.currentPile;
            Game.animLength = -1;
            Game.cursorColor = -16716033;
            Game.cursorFixedFrame = -1;
            break;

        case 17:
            Game.state = 17;
            Game.sourcePile = 0;
            Game.currentPile = 1;
            // Takes pile 1's top card into moving[1]; finishState case 17 puts it back on the
            // stock after six frames.
            Game.moving[1] = Game.piles[1][--Game.pileSizes[1]];
            Game.frame = 0;
            Game.redrawTopRow();
            break;

        default:
            break;
        }
    }

    @Override
    public final void finishState() {
        // The state on entry decides whether storeGame runs at the end.
        final int previousState = Game.state;
        switch (Game.state) {
        case 4:
            Game.state = 1;
            Game.piles[1][++Game.pileSizes[1] - 1] = Game.moving[1];
            // The cursor stays on the stock while it can still deal or redeal, otherwise it moves
            // to pile 1.
            Game.currentPile = reserveDeals > 0 || Game.pileSizes[0] > 0 ? 0 : 1;
            Game.redrawTopRow();
            Game.placePointer();
            break;

        case 8:
            Game.drop();
            if (Game.animCount == 0) {
                enterState(Game.pileSizes[0] == 0 ? 10 : 4);
            } else {
                Game.currentPile = Game.animCount;
                Game.state = 1;
                adjustCursor();
            }
            break;

        case 10:
            Game.state = 1;
            // Refills the stock with the cards collected from pile 2 in enterState case 10, and
            // uses up one redeal.
            System.arraycopy(Game.moving, 0, Game.piles[0], 0, Game.animCount);
            Game.pileSizes[0] = Game.animCount;
            --reserveDeals;
            Game.currentPile = 0;
            Game.placePointer();
            Game.redrawTopRow();
            App.releasePlayer();
            break;

        case 12:
            Game.state = 1;
            Game.currentPile = PatienceGame.savedSource;
            adjustCursor();
            // The whole board is redrawn once the stock and both top-row piles are empty.
            if (Game.pileSizes[0] + Game.pileSizes[1] + Game.pileSizes[2] == 0) {
                Game.redrawBoard();
            }
            break;

        case 13:
            if (Game.animLength == -1) {
                // The same pile can never match, because twice a rank index is even and never 11,
                // so picking it again cancels; pile 0 also cancels.
                if (Game.currentPile != 0 && Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1] % 13 + Game.piles[Game.animCount][Game.pileSizes[Game.animCount] - 1] % 13 == 11) {
                    enterState(12);
                    App.playTrack(3);
                } else if (Game.currentPile == Game.animCount || Game.currentPile == 0) {
                    Game.state = 1;
                } else {
                    // On a mismatch the state stays 13, and animLength leaves -1 so animate blinks
                    // the cursor red (255 << 16) for 15 frames. steps saves the old colour, which
                    // the else branch restores.
                    Game.animLength = Game.currentPile;
                    Game.frame = 15;
                    Game.steps = Game.cursorColor;
                    Game.cursorColor = 255 << 16;
                    Game.cursorFixedFrame = 6;
                    App.playTrack(1);
                }
            } else {
                Game.state = 1;
                Game.cursorColor = Game.steps;
                Game.cursorFixedFrame = -1;
            }
            break;

        case 14:
            finishMove();
            Game.currentPile = 0;
            Game.placePointer();
            break;

        case 17:
            Game.state = 1;
            Game.piles[0][++Game.pileSizes[0] - 1] = Game.moving[1];
            Game.redrawTopRow();
            // Unless the entry at stackTop is 14, the cursor returns to the stock; otherwise
            // applyMoveRecord runs again.
            if (stackTop <= 0 || stack[stackTop] != 14) {
                Game.currentPile = 0;
                adjustCursor();
            } else {
                applyMoveRecord();
            }
            break;

        case 19:
            Game.state = 1;
            adjustCursor();
            break;

        default:
            break;
        }
        // Runs after every finished state; scheduleEnd is told whether all 52 cards reached pile
        // 31.
        if (hasNoMoves()) {
            scheduleEnd(Game.pileSizes[31] == 52);
        }
        if (Game.state == 1 && previousState != 1) {
            Game.storeGame();
        }
    }

    @Override
    public final void dealNewGame() {
        int i, k, l, deckSize = 52;
        final int[] shuffled;
        int[] merged;
        shuffled = new int[deckSize];
        merged = new int[deckSize];
        i = -1;
        while (++i < deckSize) {
            shuffled[i] = i;
        }
        // Shuffle by interleaving the deck with its reverse and cutting it back in random blocks
        i = -1;
        // Twenty rounds, each interleaving the deck front-to-back with back-to-front (merged = s0,
        // s51, s1, s50, ...).
        while (++i < 20) {
            k = -1;
            while (++k < deckSize / 2) {
                merged[k << 1] = shuffled[k];
                merged[(k << 1) + 1] = shuffled[deckSize - 1 - k];
            }
            k = -1;
            while (k < deckSize - 1) {
                // Blocks of 4-9 cards move from the end of merged to the front of shuffled,
                // keeping their inner order. A first block of 5 gives shuffled[0..4] =
                // merged[47..51]; the last block is capped by the cards left.
                int chunk = Math.min(PngEncoder.nextRandom() % 6 + 4, deckSize - 1 - k);
                l = -1;
                while (++l < chunk) {
                    shuffled[k + 1 + l] = merged[deckSize - 1 - k - chunk + l];
                }
                k += chunk;
            }
        }
        // Deal from pile 30 downwards, filling each pile up to its starting count
        i = deckSize;
        // Relies on Game.pileSizes already holding the start counts of piles 0-30 (24 + 28 = 52).
        // k counts down within pile l, and a pile of size 0 is passed over.
        l = 30;
        k = 1;
        while (i > 0) {
            if (--k < 0) {
                k = Game.pileSizes[--l] - 1;
            }
            if (k >= 0) {
                // shuffled[0..27] fill piles 30 down to 3, then shuffled[28..51] fill pile 0 from
                // index 23 down to 0.
                Game.piles[l][k] = shuffled[deckSize - i];
                --i;
            }
        }
    }

    @Override
    public final void animate() {
        switch (Game.state) {
        case 4:
            // Each state counts its own timer and calls finishState when it runs out; state 16
            // ends through finishMove instead.
            if (--Game.frame <= 0) {
                finishState();
            }
            break;

        case 8:
            if (--Game.steps < 0) {
                finishState();
            }
            break;

        case 10:
            if (--Game.steps < 0) {
                finishState();
            }
            break;

        case 12:
            ++Game.dealFrame;
            Game.dealStep();
            Game.dealLand();
            // The removal ends when the low byte of the last dealInfo entry reaches 0.
            if ((Game.dealInfo[Game.dealCount - 1] & 255) == 0) {
                finishState();
            }
            break;

        case 13:
            if (Game.animLength != -1) {
                // The cursor blinks only after a mismatch (animLength not -1): 2 frames on, 2 off.
                Game.cursorVisible = Game.frame % 4 < 2;
                if (--Game.frame <= 0) {
                    finishState();
                }
            }
            break;

        case 14:
            if (--Game.steps < 0) {
                finishState();
            }
            break;

        case 16:
            if (++Game.steps > Game.animLength) {
                finishMove();
            }
            break;

        case 17:
            if (++Game.frame == 6) {
                finishState();
            }
            break;

        case 19:
            ++Game.dealFrame;
            Game.dealStep();
            Game.dealLand();
            if ((Game.dealInfo[Game.dealCount - 1] & 255) == 0) {
                finishState();
            }
            break;

        default:
            break;
        }
    }

    // Collects the uncovered pyramid piles into cardSlots and returns their count
    private static int findMovablePiles() {
        // Returns -1 while pile 3 is empty, otherwise a count of at least 1.
        if (Game.pileSizes[3] == 0) {
            return -1;
        }
        int i = -1;
        int j = 24;
        int k = 6;
        final int[] rowEnds;
        // Last pile of each row; 666 only ends the walk after row 6.
        rowEnds = new int[] {3, 5, 8, 12, 17, 23, 30, 666};
        // The walk starts at bottom-left pile 24 (row k = 6) and follows the uncovered edge left
        // to right. A card is uncovered in the bottom row or when both children j + k + 1 and j +
        // k + 2 are empty.
        while (j < 31) {
            if (Game.pileSizes[j] > 0 && (k == 6 || Game.pileSizes[j + k + 1] == 0 && Game.pileSizes[j + k + 2] == 0)) {
                PatienceGame.cardSlots[++i] = j;
                if (j == rowEnds[k]) {
                    j = 31;
                } else {
                    ++j;
                }
            } else if (Game.pileSizes[j] == 0) {
                if (j != rowEnds[k]) {
                    // An empty pile sends the walk up to its upper-right parent j - k.
                    j -= k--;
                } else {
                    // An empty row end drops the walk to the end of the row below; after row 6
                    // that is 666, which ends the loop.
                    j = rowEnds[++k];
                }
            } else {
                // A covered card sends the walk to its lower-right child. With only pile 24 gone
                // the path is 24, 18 (covered by 25), 25, and piles 25-30 are listed, giving 6.
                j += k + 2;
                ++k;
            }
        }
        if (i == -1) {
            // When nothing is uncovered, the stock pile is listed alone.
            PatienceGame.cardSlots[++i] = 0;
        }
        return ++i;
    }

    /**
     * Returns -1 when piles 0-2 are all empty, otherwise 1-3 entries; the stock is listed while it
     * holds cards or a redeal remains.
     */
    private static int findSourcePiles() {
        if (Game.pileSizes[0] == 0 && Game.pileSizes[1] == 0 && Game.pileSizes[2] == 0) {
            return -1;
        }
        int i = -1;
        if (PatienceGame.reserveDeals > 0 || Game.pileSizes[0] > 0) {
            PatienceGame.cardSlots[++i] = 0;
        }
        if (Game.pileSizes[1] > 0) {
            PatienceGame.cardSlots[++i] = 1;
        }
        if (Game.pileSizes[2] > 0) {
            PatienceGame.cardSlots[++i] = 2;
        }
        return ++i;
    }

    /**
     * Moves the cursor off a pile it can no longer use, then places the pointer; nothing changes
     * once all 52 cards are on pile 31.
     */
    private void adjustCursor() {
        if (Game.pileSizes[31] == 52) {
            return;
        }
        int i = -1;
        if (Game.currentPile < 3) {
            // From an empty top-row pile, the cursor goes to the nearest listed source pile to its
            // left, else lastTableauPile if still uncovered, else the first uncovered pyramid
            // pile.
            if (Game.pileSizes[Game.currentPile] == 0) {
                final int j = findSourcePiles();
                int l = -1;
                while (++l < j) {
                    if (PatienceGame.cardSlots[l] < Game.currentPile) {
                        i = PatienceGame.cardSlots[l];
                    }
                }
                if (i != -1) {
                    Game.currentPile = i;
                } else {
                    final int k = findMovablePiles();
                    l = -1;
                    while (++l < k) {
                        if (PatienceGame.cardSlots[l] == lastTableauPile) {
                            i = PatienceGame.cardSlots[l];
                        }
                    }
                    if (i != -1) {
                        Game.currentPile = i;
                    } else {
                        Game.currentPile = PatienceGame.cardSlots[0];
                    }
                }
            }
        } else {
            final int[] columnInRow;
            // Gives each pile's 1-based position within its pyramid row; piles 0-2 map to 0.
            columnInRow = new int[] {0, 0, 0, 1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 7};
            final int j = findMovablePiles();
            int k = 0;
            int l = -1;
            while (++l < j) {
                k |= PatienceGame.cardSlots[l] == Game.currentPile ? 1 : 0;
            }
            // Picks the rightmost uncovered pile whose column is not past the current one, else
            // the first listed. From empty pile 26 (column 3) with piles 24, 25 and 27 uncovered,
            // it picks 25.
            if (Game.pileSizes[Game.currentPile] == 0 || k == 0) {
                l = -1;
                while (++l < j) {
                    if (i == -1 || columnInRow[PatienceGame.cardSlots[l]] <= columnInRow[Game.currentPile]) {
                        i = PatienceGame.cardSlots[l];
                    }
                }
                if (i != -1) {
                    Game.currentPile = i;
                } else if (Game.pileSizes[lastTopPile] != 0) {
                    Game.currentPile = lastTopPile;
                } else {
                    findSourcePiles();
                    Game.currentPile = PatienceGame.cardSlots[0];
                }
            }
        }
        Game.placePointer();
    }
}
