///   Rules for the solitaire variant with seven tableau columns and
///   four foundation piles.
///
public final class SpiderSolitaireRules extends MoveEngine {
    ///   Foundation chosen for an automatic move, or -1 if there is none.
    ///
    public static int pendingColumn = -1;

    ///   The number of remaining times the waste may be turned back
    ///   into the stock.
    ///
    public static int extraDeals;

    /**
     * The fifteen piles are laid out in setUp as follows: 0 is the stock, 1 to 3 are the waste
     * piles, 4 to 7 are the foundations and 8 to 14 are the seven tableau columns.
     */
    @Override
    public final int getPileCount() {
        return 15;
    }

    /**
     * Piles below this index form the upper row and every index from 8 up is a tableau column;
     * most methods use getFixedPileCount() - 1 as the boundary between the two rows.
     */
    @Override
    public final int getFixedPileCount() {
        return 8;
    }

    @Override
    public final void setUp() {
        // Per-pile tables indexed by pile number: the stock starts with 24 cards and tableau
        // column 8+k starts with k+1 cards, giving 24 + 28 = 52 cards in all.
        int[] dealCounts = {24, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7};
        // For the tableau the upper byte, read elsewhere as pileFlags >> 8, is the number of
        // face-down cards at the bottom of a column: 266 >> 8 = 1 up to 1546 >> 8 = 6, so column
        // 8+k starts with k hidden cards under one face-up card.
        int[] pileFlags = {1, 0, 0, 0, 0, 0, 0, 0, 10, 266, 522, 778, 1034, 1290, 1546};
        int[] capacities = {24, 24, 1, 1, 13, 13, 13, 13, 20, 20, 20, 120, 20, 20, 20};
        // extraDeals limits the redeals in enterState(10) only when Game.limitedRedeals is set:
        // drawing three gives two redeals, drawing one gives none.
        extraDeals = (Game.drawThree ? 2 : 0);
        Game.gameIndex = 0;
        // Horizontal layout with cards 27 wide: the stock is at 7, the waste piles are at 46, 58
        // and 70 and overlap by 12, and the foundations run from 106 to 205 in steps of 33 (27
        // plus a gap of 6).
        int[] xPositions = new int[15];
        xPositions[0] = 7;
        xPositions[1] = xPositions[0] + 27 + 12;
        xPositions[2] = xPositions[1] + 12;
        xPositions[3] = xPositions[2] + 12;
        xPositions[4] = xPositions[0] + 27 + 72;
        xPositions[5] = xPositions[4] + 27 + 6;
        xPositions[6] = xPositions[5] + 27 + 6;
        xPositions[7] = xPositions[6] + 27 + 6;
        // The tableau columns also start at 7 and step by 33, so column 14 lines up with the last
        // foundation at 205.
        xPositions[8] = 7;
        for (int col = 0; ++col < 7;) {
            xPositions[8 + col] = xPositions[8 + col - 1] + 27 + 6;
        }
        // Upper-row piles share y 8 and tableau columns share y 54.
        int[] yPositions = new int[15];
        for (int col = -1; ++col < 8;) {
            yPositions[col] = 8;
        }
        for (int col = 7; ++col < 15;) {
            yPositions[col] = 54;
        }
        // The cursor starts on the first tableau column; lastTopPile and lastTableauPile are the
        // positions moveCursorFromSide restores when the cursor crosses between rows.
        lastTopPile = 0;
        lastTableauPile = getFixedPileCount();
        Game.currentPile = lastTableauPile;
        faceDownOffset = 3;
        turnOffset = getFixedPileCount();
        faceUpOffset = 12;
        Game.cursorHeight = 45;
        Game.cursorWidth = 33;
        Game.topMargin = 47;
        Game.tileHeight = 5;
        Game.cardHeight = 39;
        Game.cardWidth = 27;
        Game.frames = Game.cardFrames;
        Game.faces = Game.cardFaces;
        initGame(getPileCount(), pileFlags, dealCounts, capacities, xPositions, yPositions);
    }

    @Override
    public final void dealNewGame() {
        // Starts from the ordered deck 0..51 and runs ten rounds, each a fixed interleave followed
        // by random cuts drawn from PngEncoder.nextRandom().
        final int N = 52;
        int[] merged = new int[N];
        int[] shuffled = new int[N];
        for (int i = -1; ++i < N;) {
            shuffled[i] = i;
        }
        for (int pass = 0; pass < 10; pass++) {
            ///   Interleave all cards.
            ///
            for (int pos = 0; pos < N / 2; pos++) {
                // Pairs the front half with the back half reversed: merged[0] = shuffled[0],
                // merged[1] = shuffled[51], merged[2] = shuffled[1], merged[3] = shuffled[50], and
                // so on up to merged[51] = shuffled[26].
                merged[pos << 1] = shuffled[pos];
                merged[(pos << 1) + 1] = shuffled[N - 1 - pos];
            }
            int chunk;
            for (int pos = 0; pos < N; pos += chunk) {
                ///   Cut the deck into blocks of random length and
                ///   stack them in reverse order.
                ///
                chunk = Math.min(PngEncoder.nextRandom() % 6 + 4, N - pos);
                for (int j = 0; j < chunk; j++) {
                    shuffled[pos + j] = merged[N - pos - chunk + j];
                }
            }
        }
        // Deals the deck in order to the tableau. Each column receives as many cards as its
        // current pile size, so the sizes must already hold the deal counts (1 to 7 in setUp) when
        // this runs.
        int next = 0;
        for (int col = 7; ++col < 15;) {
            for (int r = -1; ++r < Game.pileSizes[col];) {
                Game.piles[col][r] = shuffled[next++];
            }
        }
        // The remaining cards go onto the stock in deck order, starting from index 28 when the
        // columns take 1 to 7 cards. The do-while always writes at least one card.
        int r = -1;
        do {
            Game.piles[0][++r] = shuffled[next];
        } while (++next < N);
    }

    ///   Checks whether all 52 cards lie on the four foundation piles.
    ///
    ///   @return {@code true} if the game has been won,
    ///   {@code false} otherwise.
    ///
    private static boolean isWon() {
        // Returns false in every state except 1, whatever the foundation sizes are.
        return Game.state == 1 && (Game.pileSizes[4] + Game.pileSizes[5]
                + Game.pileSizes[6] + Game.pileSizes[7]) == 52;
    }

    @Override
    public final void keyReleased() {
        // Clears the scroll lock as soon as a key is released.
        Game.scrollLocked = false;
    }

    @Override
    public final void enterState(final int target) {
        // Each case sets Game.state and prepares the moving cards, counters and redraws for that
        // state; finishState later commits the result when animate runs the state's counter out.
        switch (target) {
            // In drawThree mode col takes the current animLength and then lowers it, so repeated
            // entries take cards back from waste piles 3, 2 and 1 in turn; draw-one mode uses only
            // pile 1. The card waits in moving[1] until finishState puts it back on the stock.
            case 17:
                Game.state = 17;
                Game.sourcePile = 0;
                int col;
                if (Game.drawThree) {
                    col = Game.animLength--;
                } else {
                    col = 1;
                }
                Game.currentPile = col;
                Game.moving[1] = Game.piles[Game.currentPile][--Game.pileSizes[Game.currentPile]];
                Game.frame = 0;
                Game.redrawTopRow();
                break;
            // Collects the top cards of waste piles 2 and 3, which hold at most one card each by
            // their capacities, so that finishState can stack them onto pile 1 before the next
            // draw. moving[1] is -1 when pile 3 is empty.
            case 3:
                Game.state = 3;
                Game.animCount = 4;
                Game.frame = 4;
                Game.moving[0] = Game.piles[2][--Game.pileSizes[2]];
                Game.moving[1] = (Game.pileSizes[3] > 0 ? Game.piles[3][--Game.pileSizes[3]] : -1);
                pushMoveRecord();
                Game.redrawTopRow();
                break;
            // Each entry raises animLength and targets pile animLength + 1. After handleFire sets
            // animLength to -1, the first draw goes to pile 1; in drawThree mode finishState
            // re-enters this case for piles 2 and 3.
            case 4:
                Game.state = 4;
                Game.sourcePile = 0;
                Game.currentPile = ++Game.animLength + 1;
                pushMoveRecord();
                Game.moving[1] = Game.piles[0][--Game.pileSizes[0]];
                Game.frame = 5;
                Game.redrawTopRow();
                break;
            // Picks up Game.movingCount cards from the current pile, at least one. steps and
            // animLength both start at 4 for the cursor travel that animate counts down.
            case 7:
                Game.state = 7;
                Game.cursorVisible = true;
                if (Game.movingCount == 0) {
                    Game.movingCount = 1;
                }
                Game.frame = 0;
                Game.steps = 4;
                Game.animLength = Game.steps;
                Game.pickUp(Game.movingCount);
                break;
            // Decides where the held cards land. The destination ends up in currentPile, and steps
            // is 0 when they land on the pile the cursor is already over.
            case 8:
                Game.state = 8;
                Game.cursorVisible = true;
                Game.setDragOrigin(Game.currentPile);
                // A target chosen by runCommand('1') takes precedence, so the card goes to that
                // foundation with no rule check here.
                if (pendingColumn != -1) {
                    Game.currentPile = pendingColumn;
                    Game.steps = 4;
                    Game.animLength = Game.steps;
                    pushMoveRecord();
                    break;
                }
                Game.steps = 4;
                Game.animLength = Game.steps;
                // savedIndex is set by runCommand('3') to send the cards back to their origin;
                // steps is 0 when the cursor is already there.
                if (savedIndex != -1) {
                    if (Game.currentPile == savedIndex) {
                        Game.steps = 0;
                    }
                    Game.currentPile = savedIndex;
                    savedIndex = -1;
                    break;
                }
                // col defaults to the origin pile and is replaced by the cursor pile only if the
                // held cards fit there.
                col = Game.sourcePile;
                if (Game.currentPile != col) {
                    // On the upper row the held card must continue a foundation: the same suit
                    // (card / 13) and one rank higher (card % 13). Example: top card 14 (suit 1,
                    // rank 1) accepts 15. An empty pile there takes only a rank 0 card.
                    if (Game.currentPile < getFixedPileCount()) {
                        if (Game.pileSizes[Game.currentPile] > 0) {
                            int card = Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1];
                            int held = Game.moving[0];
                            if (card / 13 == held / 13 && held % 13 - card % 13 == 1) {
                                col = Game.currentPile;
                            }
                        } else if (Game.moving[0] % 13 == 0) {
                            col = Game.currentPile;
                        }
                    } else if (Game.pileSizes[Game.currentPile] > 0) {
                        if ((Game.pileSizes[Game.currentPile] - (Game.pileFlags[Game.currentPile] >> 8)) > 0) {
                            int card = Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1];
                            int held = Game.moving[0];
                            if (card / 13 % 2 != held / 13 % 2
                                    && card % 13 - held % 13 == 1
                                    && held % 13 != 0) {
                                col = Game.currentPile;
                            }
                        }
                    } else {
                        col = Game.currentPile;
                    }
                }
                // When the landing pile is on the other row from the cursor, the cursor's position
                // on its current row is saved so that moveCursorFromSide can return to it.
                if ((Game.currentPile <= getFixedPileCount() - 1) ^ (col <= getFixedPileCount() - 1))
                    storeCursor(getFixedPileCount() - 1);
                if (col == Game.currentPile) {
                    ///   The held cards fit the column under the cursor.
                    ///
                    Game.steps = 0;
                    App.playTrack(4);
                } else {
                    ///   Return the held cards to their origin.
                    ///
                    Game.currentPile = col;
                    App.playTrack(1);
                }
                pushMoveRecord();
                break;
            // Starts turning over the top card of currentPile. finishState(9) returns the cursor
            // to sourcePile, so callers set sourcePile first.
            case 9:
                Game.state = 9;
                pushMoveRecord();
                Game.beginTurnUp();
                break;
            case 10:
                // With limited redeals and none left, the state goes straight back to 1 and the
                // waste stays as it is.
                if (Game.limitedRedeals && extraDeals <= 0) {
                    Game.state = 1;
                } else {
                    Game.state = 10;
                    // The animation length grows with the waste: 3 cards give 6 steps and 10 cards
                    // give 8.
                    Game.animLength = Game.steps = (Game.pileSizes[1] < 4 ? 6 : Game.pileSizes[1] - 2);
                    // Copies the waste in reverse, top card first, so finishState(10) puts the old
                    // waste top at the bottom of the stock.
                    for (int i = -1; ++i < Game.pileSizes[1];) {
                        Game.moving[i] = Game.piles[1][Game.pileSizes[1] - i - 1];
                    }
                    Game.animCount = Game.pileSizes[1];
                    Game.pileSizes[1] = 0;
                    pushMoveRecord();
                    Game.redrawTopRow();
                    App.playTrack(6);
                }
                break;
            case 12:
                ///   Auto-completion starts only when the stock and
                ///   waste are empty, every foundation has been started
                ///   and no tableau card is face down.
                ///
                boolean fully = true;
                // Piles 0 to 3 must all be empty.
                for (int i = -1; ++i < 4;) {
                    fully &= (Game.pileSizes[i] == 0);
                }
                // Every foundation must hold a card. Each foundation starts with one of the four
                // rank 0 cards, so foundationOf below gets an entry for every suit.
                for (int i = 3; ++i < 8;) {
                    fully &= (Game.pileSizes[i] > 0);
                }
                // No tableau column may still hold face-down cards.
                for (int i = getFixedPileCount() - 1; ++i < 15;) {
                    fully &= (Game.pileFlags[i] >> 8) == 0;
                }
                // When the checks fail nothing changes and the state stays as it was.
                if (fully) {
                    Game.state = 12;
                    stackTop = -1;
                    Game.dealFrame = -1;
                    Game.dealCount = 0;
                    Game.instantDeal = false;
                    Game.frame = 3;
                    Game.animLength = Game.dealSteps;
                    // Maps each suit to the foundation whose bottom card has that suit.
                    int[] foundationOf = new int[4];
                    for (int i = 3; ++i < 8;) {
                        foundationOf[Game.piles[i][0] / 13] = i;
                    }
                    // Queues one flight for each tableau column whose top card is exactly one
                    // above the top of its suit's foundation. Each entry packs foundation << 16,
                    // column << 8 and the step count in the low byte. Example: foundation 5,
                    // column 9 and 6 steps give 327680 + 2304 + 6 = 329990.
                    for (int i = getFixedPileCount() - 1; ++i < 15;) {
                        int s = Game.pileSizes[i] == 0 ? 0 : Game.piles[i][Game.pileSizes[i] - 1] / 13;
                        if (Game.pileSizes[i] > 0 && Game.piles[i][Game.pileSizes[i] - 1] == Game.piles[foundationOf[s]][Game.pileSizes[foundationOf[s]] - 1] + 1) {
                            Game.dealInfo[++Game.dealCount - 1] = (foundationOf[s] << 16) + (i << 8) + Game.dealSteps;
                        }
                    }
                }
                break;
            case 2:
                // Run-length selection starts with only the top card marked.
                Game.state = 2;
                Game.cursorVisible = true;
                Game.movingCount = 1;
                Game.redrawCurrentPile();
                break;
            default:
                break;
        }
    }

    @Override
    public final void finishState() {
        ///   Remember the current state and compare it with the new
        ///   state to see whether it has changed.
        ///
        int previousState = Game.state;
        // Each case commits the moving cards to their piles, then either returns to state 1 or
        // chains into the next state through enterState.
        switch (Game.state) {
            case 3:
                // Pushes pile 2's card and then pile 3's card onto pile 1, keeping their order. It
                // then deals: a redeal when the stock is empty, otherwise the first draw.
                Game.piles[1][++Game.pileSizes[1] - 1] = Game.moving[0];
                if (Game.moving[1] != -1) {
                    Game.piles[1][++Game.pileSizes[1] - 1] = Game.moving[1];
                }
                Game.animLength = -1;
                if (Game.pileSizes[0] == 0) {
                    enterState(10);
                } else {
                    enterState(4);
                    App.playTrack(6);
                }
                break;
            // Puts the moving cards back on waste piles 2 and 3, the reverse of case 3.
            case 18:
                Game.state = 1;
                Game.piles[2][Game.pileSizes[2]++] = Game.moving[0];
                if (Game.moving[1] != -1) {
                    Game.piles[3][Game.pileSizes[3]++] = Game.moving[1];
                }
                Game.currentPile = 0;
                Game.redrawTopRow();
                chooseNextColumn();
                Game.placePointer();
                break;
            case 4:
                Game.state = 1;
                // Places the drawn card. In drawThree mode the next draw starts at once, until
                // three piles are filled (animLength reaches 2) or the stock runs out.
                Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile]++] = Game.moving[1];
                Game.currentPile = 0;
                if (!Game.drawThree || Game.animLength >= 2 || Game.pileSizes[0] <= 0) {
                    Game.redrawTopRow();
                    chooseNextColumn();
                    Game.placePointer();
                    if (Game.drawThree) {
                        App.releasePlayer();
                    }
                } else {
                    enterState(4);
                }
                break;
            // Puts the card back on the stock. If more waste piles remain to take back, or the top
            // of stack is 18, another move record is applied so the step continues.
            case 17:
                Game.state = 1;
                Game.piles[0][++Game.pileSizes[0] - 1] = Game.moving[1];
                if (Game.currentPile > 1 || (stackTop > 0 && stack[stackTop] == 18)) {
                    applyMoveRecord();
                } else {
                    Game.currentPile = 0;
                    Game.redrawTopRow();
                    chooseNextColumn();
                    Game.placePointer();
                }
                if (Game.state != 17 && Game.drawThree) {
                    App.releasePlayer();
                }
                break;
            // Lands the held cards through Game.drop(). After an automatic foundation move the
            // cursor returns to the origin pile, or to a nearby pile if the origin is now empty.
            case 8:
                Game.state = 1;
                Game.drop();
                int col = Game.sourcePile;
                if (pendingColumn != -1) {
                    col = Game.currentPile = Game.sourcePile;
                    chooseNextColumn();
                    pendingColumn = -1;
                }
                Game.placePointer();
                ///   If the origin column holds only face-down cards,
                ///   start turning its top card.
                ///
                if (col > getFixedPileCount() - 1 && Game.pileSizes[col] > 0) {
                    if (Game.pileSizes[col] == (Game.pileFlags[col] >> 8)) {
                        // The cursor pile is kept in sourcePile so that finishState(9) can put the
                        // cursor back after the turn.
                        Game.sourcePile = Game.currentPile;
                        Game.currentPile = col;
                        enterState(9);
                    }
                }
                Game.redrawStock();
                break;
            // A pickup ends by deciding where the cards land, and a run selection ends by picking
            // the run up.
            case 7:
                enterState(8);
                break;
            case 2:
                enterState(7);
                App.playTrack(4);
                break;
            case 9:
                // After the turn the cursor returns to the pile the caller saved in sourcePile.
                Game.endTurnUp();
                Game.currentPile = Game.sourcePile;
                Game.placePointer();
                Game.state = 1;
                break;
            case 10:
                // The reversed waste becomes the stock and one redeal is used up.
                Game.state = 1;
                System.arraycopy(Game.moving, 0, Game.piles[0], 0, Game.animCount);
                Game.pileSizes[0] = Game.animCount;
                extraDeals--;
                Game.redrawTopRow();
                App.releasePlayer();
                break;
            case 14:
                finishMove();
                chooseNextColumn();
                Game.placePointer();
                Game.redrawBoard();
                break;
            case 15:
                Game.state = 1;
                Game.endTurnDown();
                Game.currentPile = Game.sourcePile;
                Game.placePointer();
                break;
            case 12:
                ///   Complete the game.
                ///
                if (Game.pileSizes[4] == 13
                        && Game.pileSizes[5] == 13
                        && Game.pileSizes[6] == 13
                        && Game.pileSizes[7] == 13) {
                    // With all four foundations full the state returns to 1, where the isWon check
                    // below ends the game.
                    Game.currentPile = 4;
                    Game.state = 1;
                } else {
                    // Otherwise the next batch of flights is computed from the current tableau.
                    enterState(Game.state);
                }
                break;
            default:
                break;
        }
        // Checked after every finish, so the end is scheduled as soon as the state is 1 with 52
        // cards on the foundations.
        if (isWon()) {
            scheduleEnd(true);
        }
        // Saving the game and checking for auto-completion run only on entering state 1, not on
        // finishes that stay in it.
        if (Game.state == 1 && previousState != 1) {
            Game.storeGame();
            ///   See if the stock and waste are empty.
            ///
            if ((Game.pileSizes[0] + Game.pileSizes[1] + Game.pileSizes[2] + Game.pileSizes[3]) == 0) {
                // The scan stops at the first column that still has face-down cards; col reaches
                // 15 only if no column does.
                int col;
                for (col = getFixedPileCount() - 1; ++col < 15;) {
                    if (!(Game.pileSizes[col] == 0
                            || (Game.pileFlags[col] >> 8) == 0)) {
                        break;
                    }
                }
                if (col == 15) {
                    startAutoComplete();
                }
            }
        }
    }

    ///   Fills each of the four foundation piles up to thirteen cards
    ///   and empties the tableau.
    ///
    private void fillFoundations() {
        // Every foundation must already be started, since each one is rebuilt from its bottom
        // card.
        if (Game.pileSizes[4] == 0
                || Game.pileSizes[5] == 0
                || Game.pileSizes[6] == 0
                || Game.pileSizes[7] == 0) {
            return;
        }
        // Rebuilds each foundation as its bottom card followed by the next twelve card numbers, so
        // bottom 26 gives 26 to 38. r starts at 1, so the bottom card is kept.
        for (int col = 4 - 1; ++col < 8;) {
            for (int r = 0; ++r < 13;) {
                Game.piles[col][r] = Game.piles[col][0] + r;
            }
            Game.pileSizes[col] = 13;
        }
        // The tableau is emptied by setting the sizes alone.
        for (int col = 8 - 1; ++col < 15;) {
            Game.pileSizes[col] = 0;
        }
        Game.redrawBoard();
        // finishState then finds four full foundations in state 12 and returns to state 1, which
        // triggers the win check.
        finishState();
    }

    ///   Lists the tableau columns the cursor may move to.  The result
    ///   is stored in {@link #cardSlots}.
    ///
    ///   @return  the amount of results.
    ///
    private static int listMovableColumns() {
        // Columns are listed in ascending order. A column counts when it holds cards, or, while
        // cards are held, when it is the origin or the held card has rank 12. During run
        // selection, columns holding only face-down cards are left out.
        int nColumns = -1;
        for (int col = 7; ++col < 15;) {
            if ((Game.pileSizes[col] > 0
                    || (Game.state == 7
                    && (Game.sourcePile == col
                    || Game.moving[0] % 13 == 12)))
                    && !(Game.state == 2
                    && Game.pileSizes[col] == (Game.pileFlags[col] >> 8))) {
                cardSlots[++nColumns] = col;
            }
        }
        // nColumns starts at -1 so the pre-increment stores the first entry at index 0; the final
        // increment turns the last index into a count, and 0 means none.
        return ++nColumns;
    }

    ///   Lists the stock, waste and foundation piles the cursor may
    ///   move to.  The result is stored in {@link #cardSlots}.
    ///
    ///   @return  the amount of results.
    ///
    private static int listPickupColumns() {
        int nColumns = -1;
        if (Game.state == 1) {
            // hi is the highest-numbered nonempty waste pile, the only waste pile the cursor may
            // reach.
            int hi = 0;
            if (Game.pileSizes[3] > 0) {
                hi = 3;
            } else if (Game.pileSizes[2] > 0) {
                hi = 2;
            } else if (Game.pileSizes[1] > 0) {
                hi = 1;
            }
            // The stock is offered when it has cards, or when it is empty but the waste could be
            // turned back without breaking the redeal limit.
            if ((hi != 0 && (!Game.limitedRedeals || extraDeals > 0)) || Game.pileSizes[0] > 0) {
                cardSlots[++nColumns] = 0;
            }
            if (hi != 0) {
                cardSlots[++nColumns] = hi;
            }
            if (Game.pileSizes[4] > 0) {
                cardSlots[++nColumns] = 4;
            }
            if (Game.pileSizes[5] > 0) {
                cardSlots[++nColumns] = 5;
            }
            if (Game.pileSizes[6] > 0) {
                cardSlots[++nColumns] = 6;
            }
            if (Game.pileSizes[7] > 0) {
                cardSlots[++nColumns] = 7;
            }
        } else if (Game.state == 7) {
            int col = -1;
            if (Game.currentPile < 4 || Game.currentPile > 7) {
                for (int i = 3; ++i < 8;) {
                    if ((Game.pileSizes[i] > 0
                            && Game.piles[i][0] / 13 == Game.moving[0] / 13)
                            || (col == -1
                            && Game.pileSizes[i] == 0
                            && Game.moving[0] % 13 == 0)) {
                        col = i;
                    }
                }
            }
            if (col == -1) {
                cardSlots[++nColumns] = 4;
                cardSlots[++nColumns] = 5;
                cardSlots[++nColumns] = 6;
                cardSlots[++nColumns] = 7;
            } else {
                cardSlots[++nColumns] = col;
            }
        }
        return ++nColumns;
    }

    @Override
    public final void handleUp() {
        // Up does nothing on the upper row unless handleDown calls it with forceUp set.
        if (Game.currentPile < getFixedPileCount() && !forceUp) {
            return;
        }
        switch (Game.state) {
            case 1:
                // Crossing to the upper row lands on the remembered pile. A foundation there is
                // traded for the stock if the stock has cards, otherwise for waste pile 3.
                moveCursorFromSide(getFixedPileCount() - 1);
                ///   See if the cursor should first be moved to a
                ///   different pile.
                if (Game.currentPile > 3 && Game.currentPile < 8) {
                    Game.currentPile = Game.pileSizes[0] > 0 ? 0 : 3;
                }
                // Empty waste piles step the cursor down from 3 to 2 to 1.
                if (Game.currentPile == 3 && Game.pileSizes[Game.currentPile] == 0) {
                    Game.currentPile--;
                }
                if (Game.currentPile == 2 && Game.pileSizes[Game.currentPile] == 0) {
                    Game.currentPile--;
                }
                ///   If the pile under the cursor is empty, move to the
                ///   first available one.
                ///
                if (Game.pileSizes[Game.currentPile] == 0) {
                    int k;
                    if (Game.currentPile < getFixedPileCount()) {
                        k = listPickupColumns();
                    } else {
                        k = listMovableColumns();
                    }
                    if (k <= 0) {
                        ///   No valid target found.
                        moveCursorFromSide(getFixedPileCount() - 1);
                        return;
                    }
                    Game.currentPile = cardSlots[0];
                }
                break;
            case 2: {
                ///   Increase stack height and possibly snap back.
                int col = Game.currentPile;
                // Adds one card to the run. The count wraps back to 1 when the run would include a
                // face-down card, or when the new card is not exactly one rank above the card on
                // top of it. Example: 6 cards with 2 face-down allow at most 4, so asking for 5
                // resets to 1.
                int k = ++Game.movingCount;
                if ((k > Game.pileSizes[col] - (Game.pileFlags[col] >> 8))
                        || Game.piles[col][Game.pileSizes[col] - k] % 13
                        - Game.piles[col][Game.pileSizes[col] - k + 1] % 13 != 1) {
                    Game.movingCount = 1;
                }
                Game.redrawCurrentPile();
                break;
            }
            case 7:
                // While cards are held, Up from the upper row crosses to the tableau. If that
                // column is empty and cannot take the card (its rank is not 12 and the column is
                // not the origin), shiftPile moves toward the first listed column.
                Game.setDragOrigin(Game.currentPile);
                if (Game.currentPile < 8) {
                    Game.steps = 4;
                    Game.animLength = Game.steps;
                    moveCursorFromSide(getFixedPileCount() - 1);
                    if (Game.pileSizes[Game.currentPile] == 0
                            && Game.moving[0] % 13 != 12
                            && Game.currentPile != Game.sourcePile) {
                        int k = Game.currentPile < getFixedPileCount() ? listPickupColumns() : listMovableColumns();
                        if (k <= 0) {
                            ///   None.
                            moveCursorFromSide(getFixedPileCount() - 1);
                            return;
                        }
                        if (cardSlots[0] < Game.currentPile) {
                            shiftPile(k, -1);
                        } else {
                            shiftPile(k, 1);
                        }
                    }
                } else if (Game.movingCount <= 1) {
                    ///   Jump from the tableau to the foundation of the
                    ///   held card's suit, or else to an empty one.
                    ///
                    int k = listPickupColumns();
                    // k is at least 0 here; in state 7 the list holds either one foundation or all
                    // four.
                    if (k != -1) {
                        int col0 = -1;
                        int same = -1;
                        // Keeps the first empty foundation and the last foundation whose bottom
                        // card matches the held suit; the suit match wins.
                        for (int j = -1; ++j < k;) {
                            if (Game.pileSizes[cardSlots[j]] == 0) {
                                if (col0 == -1) {
                                    col0 = j;
                                }
                            }
                            if (Game.pileSizes[cardSlots[j]] > 0) {
                                if (Game.piles[cardSlots[j]][0] / 13 == Game.moving[0] / 13) {
                                    same = j;
                                }
                            }
                        }
                        // The tableau position is stored before the cursor jumps up.
                        storeCursor(getFixedPileCount() - 1);
                        Game.currentPile = cardSlots[same != -1 ? same : col0];
                        Game.steps = 4;
                        Game.animLength = Game.steps;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void handleDown() {
        // Only the idle, holding and selecting states respond to Down.
        if (Game.state != 1 && Game.state != 7 && Game.state != 2) {
            return;
        }
        if (Game.state == 2) {
            ///   Shrink the held run; when it would become empty, take
            ///   the longest face-up run of the column instead.
            int col = Game.currentPile;
            int hidden = Game.pileFlags[col] >> 8;
            if (--Game.movingCount < 1) {
                int k = Game.pileSizes[col];
                // Scans down from the top while ranks step by one, stopping at the face-down
                // cards. Example: 5 cards with 1 face-down card and face-up ranks 9, 8, 7, 6 from
                // the bottom give k = 1 and a run of 4.
                while (--k > hidden) {
                    if (Game.piles[col][k - 1] % 13 - Game.piles[col][k] % 13 != 1) {
                        break;
                    }
                }
                Game.movingCount = Game.pileSizes[col] - k;
            }
            Game.redrawCurrentPile();
            return;
        }
        // Down from the upper row reuses handleUp with forceUp set, so the cursor crosses to the
        // tableau; on the tableau Down scrolls instead.
        if (Game.currentPile < 8) {
            forceUp = true;
            handleUp();
            forceUp = false;
        } else {
            Game.scrollToFit();
        }
    }

    @Override
    public final void handleLeft() {
        if (Game.state != 1 && Game.state != 7 && Game.state != 2) {
            return;
        }
        // During run selection the column is redrawn with a count of 1000, larger than any
        // capacity in setUp, before the cursor moves. The new column then starts with one card
        // selected.
        if (Game.state == 2) {
            Game.movingCount = 1000;
            Game.redrawCurrentPile();
        }
        // Left cycles through listed tableau columns on the lower row and through listed piles on
        // the upper row. Each move restarts the 4-step cursor travel.
        if (Game.currentPile > 7) {
            Game.setDragOrigin(Game.currentPile);
            shiftPile(listMovableColumns(), -1);
            Game.steps = 4;
            Game.animLength = Game.steps;
        } else if (Game.state == 7 || Game.state == 1) {
            Game.setDragOrigin(Game.currentPile);
            shiftPile(listPickupColumns(), -1);
            Game.steps = 4;
            Game.animLength = Game.steps;
        }
        if (Game.state == 2) {
            Game.movingCount = 1;
            Game.redrawCurrentPile();
        }
    }

    @Override
    public final void handleRight() {
        if (Game.state != 1 && Game.state != 7 && Game.state != 2) {
            return;
        }
        // Mirrors handleLeft, shifting in direction 1.
        if (Game.state == 2) {
            Game.movingCount = 1000;
            Game.redrawCurrentPile();
        }
        if (Game.currentPile > 7) {
            Game.setDragOrigin(Game.currentPile);
            shiftPile(listMovableColumns(), 1);
            Game.steps = 4;
            Game.animLength = Game.steps;
        } else if (Game.state == 7 || Game.state == 1) {
            Game.setDragOrigin(Game.currentPile);
            shiftPile(listPickupColumns(), 1);
            Game.steps = 4;
            Game.animLength = Game.steps;
        }
        if (Game.state == 2) {
            Game.movingCount = 1;
            Game.redrawCurrentPile();
        }
    }

    @Override
    public final void handleFire() {
        int col = Game.currentPile;
        switch (Game.state) {
            // Fire confirms the current action: a run selection picks the run up, and a held
            // pickup drops the cards.
            case 2:
            case 7:
                finishState();
                break;
            case 1:
                pendingColumn = -1;
                switch (col) {
                    // On the stock, Fire first collects waste piles 2 and 3 if pile 2 holds a
                    // card; otherwise it redeals an empty stock or draws.
                    case 0:
                        Game.animLength = -1;
                        if (Game.pileSizes[2] > 0) {
                            enterState(3);
                        } else {
                            if (Game.pileSizes[0] == 0) {
                                enterState(10);
                            } else {
                                enterState(4);
                                App.playTrack(Game.drawThree ? 6 : 3);
                            }
                        }
                        break;
                    // Any waste pile or foundation picks up its top card. Picks from a waste pile
                    // also open a double-press window of 10 frames.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        enterState(7);
                        if (col < 4) {
                            Game.doublePressPending = true;
                            Game.doublePressFrames = 10;
                        }
                        App.playTrack(4);
                        break;
                    // A tableau column with no face-up cards is turned over. If the top two
                    // face-up cards step by one rank, the player first chooses the run length in
                    // state 2; otherwise the top card is picked up directly.
                    default:
                        if (Game.pileSizes[col] == (Game.pileFlags[col] >> 8)) {
                            Game.sourcePile = Game.currentPile;
                            enterState(9);
                            App.playTrack(7);
                        } else {
                            if ((Game.pileSizes[col] - (Game.pileFlags[col] >> 8)) > 1
                                    && Game.piles[col][Game.pileSizes[col] - 2] % 13 - Game.piles[col][Game.pileSizes[col] - 1] % 13 == 1) {
                                Game.doublePressPending = true;
                                Game.doublePressFrames = 10;
                                enterState(2);
                                App.playTrack(4);
                            } else {
                                Game.doublePressPending = true;
                                Game.doublePressFrames = 10;
                                enterState(7);
                                App.playTrack(4);
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void runCommand(final int key) {
        // '1' sends one card to a foundation. '3' ends a selection, applies a move record, or
        // returns held cards, depending on the state.
        switch (key) {
            case '1':
                // Allowed while idle on a non-stock pile whose top card is face up, or while
                // holding exactly one card.
                if (Game.state == 1 && Game.currentPile != 0
                        && Game.pileFlags[Game.currentPile] >> 8 < Game.pileSizes[Game.currentPile]
                        || Game.state == 7 && Game.movingCount == 1) {
                    pendingColumn = -1;
                    int card = (Game.state == 7 ? Game.moving[0] :
                            Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1]);
                    // Scans foundations 7 down to 4, so the lowest-numbered foundation that fits
                    // wins. A rank 0 card fits an empty foundation.
                    for (int i = 8; --i > 3;) {
                        if ((card % 13 == 0 && Game.pileSizes[i] == 0)
                                || Game.pileSizes[i] > 0
                                && card % 13 - Game.piles[i][Game.pileSizes[i] - 1] % 13 == 1
                                && card / 13 == Game.piles[i][Game.pileSizes[i] - 1] / 13) {
                            pendingColumn = i;
                        }
                    }
                    // From state 1 the card is picked up first. animate then finishes state 7 once
                    // frame reaches 3, because pendingColumn is set, and enterState(8) sends the
                    // card to that foundation.
                    if (pendingColumn != -1) {
                        Game.movingCount = 1;
                        enterState(Game.state == 1 ? 7 : 8);
                        App.playTrack(3);
                    } else {
                        App.playTrack(1);
                    }
                }
                break;
            case '3':
                switch (Game.state) {
                    case 2:
                        Game.endSelection();
                        break;
                    case 1:
                        // The track played depends on the state the applied record leaves.
                        applyMoveRecord();
                        switch (Game.state) {
                            case 15:
                                App.playTrack(2);
                                break;
                            case 1:
                                App.playTrack(1);
                                break;
                            case 17:
                                App.playTrack(Game.drawThree ? 6 : 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        ///   Place the currently picked up cards back on
                        ///   the origin row.
                        savedIndex = Game.sourcePile;
                        finishState();
                        App.playTrack(2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    ///   Starts auto-completion unless a tableau column holds only
    ///   face-down cards.
    ///
    private void startAutoComplete() {
        int col;
        if (Game.state == 1) {
            // pendingColumn holds the cursor pile during the scan and is cleared only when
            // auto-completion starts.
            pendingColumn = Game.currentPile;
            for (col = 8 - 1; ++col < 15;) {
                if (Game.pileSizes[col] != 0
                        && Game.pileFlags[col] >> 8 == Game.pileSizes[col]) {
                    break;
                }
            }
            if (col == 15) {
                pendingColumn = -1;
                // enterState(12) repeats the stock, waste and foundation checks and may leave the
                // state unchanged.
                enterState(12);
            }
        }
    }

    ///   Checks for another suitable selection after the current
    ///   pile has been vacated.
    ///
    private void chooseNextColumn() {
        int vacated = Game.currentPile;
        // Nothing changes while the current pile still has cards.
        if (Game.pileSizes[vacated] != 0) {
            return;
        }
        if (vacated > getFixedPileCount() - 1) {
            int k = listMovableColumns();
            if (k > 0) {
                // If the first listed column is at or right of the vacated one it is taken;
                // otherwise the cursor goes to the last listed column left of it. Example: vacated
                // 11 with list 8, 9, 12 picks 9, and with list 12, 13 picks 12.
                if (cardSlots[0] >= vacated) {
                    Game.currentPile = cardSlots[0];
                } else {
                    for (int col = -1; ++col < k;) {
                        if (cardSlots[col] < vacated) {
                            ///   Move the cursor.
                            Game.currentPile = cardSlots[col];
                        } else {
                            ///   The cursor stays on the current
                            ///   index.
                            break;
                        }
                    }
                }
            } else {
                // With no tableau column listed, the cursor moves to the first listed upper pile.
                if (listPickupColumns() > 0) {
                    Game.currentPile = cardSlots[0];
                }
            }
        } else {
            if (listPickupColumns() > 0) {
                // From an emptied waste pile the cursor prefers the next waste pile over the stock
                // when both are listed.
                if (vacated < 4 && vacated > 0 && cardSlots[0] == 0 && cardSlots[1] < 4) {
                    Game.currentPile = cardSlots[1];
                } else {
                    Game.currentPile = cardSlots[0];
                }
            } else if (listMovableColumns() > 0) {
                Game.currentPile = cardSlots[0];
            }
        }
    }

    @Override
    public final void animate() {
        // Runs once per tick, moving each state's counters and calling finishState when they run
        // out.
        switch (Game.state) {
            // frame counts down from the value enterState set (4 or 5), so finishState runs once
            // it drops below 0.
            case 3:
            case 4:
                if (--Game.frame < 0) {
                    finishState();
                }
                break;
            case 17:
                // frame rises from 0, so the card lands on the sixth tick.
                if (++Game.frame == 6) {
                    finishState();
                }
                break;
            case 18:
                if (++Game.frame > Game.animCount) {
                    finishState();
                }
                break;
            // The cursor travels while steps runs down; after that the drag origin follows the
            // cursor each tick. The pickup frame rises to 3, and a pending automatic move then
            // ends the state.
            case 7:
                if (Game.steps > 0) {
                    Game.steps--;
                } else {
                    Game.setDragOrigin(Game.currentPile);
                }
                if (Game.frame < 3) {
                    Game.frame++;
                }
                if (pendingColumn != -1 && Game.frame == 3) {
                    finishState();
                }
                break;
            case 8:
                // steps must reach 0 first; frame then falls from the value left by state 7,
                // normally 3.
                if (Game.steps > 0) {
                    Game.steps--;
                    return;
                }
                if (--Game.frame <= 0) {
                    finishState();
                }
                break;
            case 9:
                // While frame is 5 the turn pauses until moving[2] has been raised to 2.
                if (Game.frame == 5 && ++Game.moving[2] < 2) {
                    break;
                }
                if (--Game.frame <= 0) {
                    finishState();
                }
                break;
            case 10:
                if (--Game.steps < 0) {
                    finishState();
                }
                break;
            case 12:
                // dealStep and dealLand advance the queued flights, and the batch ends when the
                // last entry's low byte, first set to dealSteps, reaches 0. With instantDeal the
                // foundations are filled at once.
                if (!Game.instantDeal) {
                    Game.dealFrame++;
                    Game.dealStep();
                    Game.dealLand();
                    if ((Game.dealInfo[Game.dealCount - 1] & 255) == 0) {
                        finishState();
                    }
                } else {
                    fillFoundations();
                }
                break;
            case 14:
                // There are two phases. While steps still equals animLength the frame rises, and
                // passing 3 pulls frame back to 3 and lowers steps, which ends the phase. Then
                // steps counts down to 0 and frame drops below 0.
                if (Game.steps == Game.animLength) {
                    if (++Game.frame > 3) {
                        Game.frame--;
                        Game.steps--;
                        return;
                    }
                } else {
                    if (Game.steps > 0) {
                        Game.steps--;
                        return;
                    }
                    if (--Game.frame < 0) {
                        finishState();
                    }
                }
                break;
            case 16:
                // Counts steps up past animLength and then finishes the move.
                if (++Game.steps > Game.animLength) {
                    finishMove();
                }
                break;
            case 15:
                // While moving[2] is 2 the frame first rises to 5; then moving[2] counts down and
                // the state finishes at 0.
                if (Game.moving[2] == 2 && ++Game.frame < 5) {
                    return;
                }
                if (--Game.moving[2] <= 0) {
                    finishState();
                }
                break;
            default:
                break;
        }
    }

    ///   Moves the cursor between the upper piles and the tableau,
    ///   restoring the position last used on the other side.
    ///
    ///   @param  cutoff  the last column of the upper piles.
    ///
    private void moveCursorFromSide(int cutoff) {
        // The current row's position must be saved before currentPile is replaced.
        storeCursor(cutoff);
        if (Game.currentPile <= cutoff) {
            Game.currentPile = lastTableauPile;
        } else {
            Game.currentPile = lastTopPile;
        }
    }

    ///   Remembers the cursor position of the side it is on.
    ///
    ///   @param  cutoff  the last column of the upper piles.
    ///
    private void storeCursor(final int cutoff) {
        if (Game.currentPile <= cutoff) {
            // A foundation position is not remembered. The first pile from listPickupColumns is
            // stored instead, so returning to the upper row in state 1 lands on the first listed
            // pile, which is the stock or a waste pile when either is listed.
            if (Game.currentPile > 3) {
                listPickupColumns();
                lastTopPile = cardSlots[0];
            } else {
                lastTopPile = Game.currentPile;
            }
        } else {
            lastTableauPile = Game.currentPile;
        }
    }
}
