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

    @Override
    public final int columnCount() {
        return 15;
    }

    @Override
    public final int tableauStart() {
        return 8;
    }

    @Override
    public final void setUp() {
        int[] type = {24, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7};
        int[] idx = {1, 0, 0, 0, 0, 0, 0, 0, 10, 266, 522, 778, 1034, 1290, 1546};
        int[] xPos = {24, 24, 1, 1, 13, 13, 13, 13, 20, 20, 20, 120, 20, 20, 20};
        extraDeals = (Game.easyMode ? 2 : 0);
        Game.mode = 0;
        int[] colXPos = new int[15];
        colXPos[0] = 7;
        colXPos[1] = colXPos[0] + 27 + 12;
        colXPos[2] = colXPos[1] + 12;
        colXPos[3] = colXPos[2] + 12;
        colXPos[4] = colXPos[0] + 27 + 72;
        colXPos[5] = colXPos[4] + 27 + 6;
        colXPos[6] = colXPos[5] + 27 + 6;
        colXPos[7] = colXPos[6] + 27 + 6;
        colXPos[8] = 7;
        for (int col = 0; ++col < 7;) {
            colXPos[8 + col] = colXPos[8 + col - 1] + 27 + 6;
        }
        int[] pileSize = new int[15];
        for (int col = -1; ++col < 8;) {
            pileSize[col] = 8;
        }
        for (int col = 7; ++col < 15;) {
            pileSize[col] = 54;
        }
        pileIndex = 0;
        cursorX = tableauStart();
        Game.cursorColumn = cursorX;
        drawCount = 3;
        undoDepth = tableauStart();
        phase = 12;
        Game.pileX = 45;
        Game.pileY = 33;
        Game.pileGap = 47;
        Game.pileStep = 5;
        Game.cardGapX = 39;
        Game.cardGapY = 27;
        Game.hintTable = Game.hintRules;
        Game.scoreTable = Game.scoreRules;
        setupLayout(columnCount(), idx, type, xPos, colXPos, pileSize);
    }

    @Override
    public final void refreshBoard() {
        final int N = 52;
        int[] cards = new int[N];
        int[] shuffle = new int[N];
        for (int i = -1; ++i < N;) {
            shuffle[i] = i;
        }
        for (int pass = 0; pass < 10; pass++) {
            ///   Interleave all cards.
            ///
            for (int pos = 0; pos < N / 2; pos++) {
                cards[pos << 1] = shuffle[pos];
                cards[(pos << 1) + 1] = shuffle[N - 1 - pos];
            }
            int k;
            for (int pos = 0; pos < N; pos += k) {
                ///   Cut the deck into blocks of random length and
                ///   stack them in reverse order.
                ///
                k = Math.min(PngEncoder.nextRandom() % 6 + 4, N - pos);
                for (int j = 0; j < k; j++) {
                    shuffle[pos + j] = cards[N - pos - k + j];
                }
            }
        }
        int next = 0;
        for (int col = 7; ++col < 15;) {
            for (int r = -1; ++r < Game.cellCount[col];) {
                Game.tableau[col][r] = shuffle[next++];
            }
        }
        int r = -1;
        do {
            Game.tableau[0][++r] = shuffle[next];
        } while (++next < N);
    }

    ///   Checks whether all 52 cards lie on the four foundation piles.
    ///
    ///   @return {@code true} if the game has been won,
    ///   {@code false} otherwise.
    ///
    private static boolean isWon() {
        return Game.state == 1 && (Game.cellCount[4] + Game.cellCount[5]
                + Game.cellCount[6] + Game.cellCount[7]) == 52;
    }

    @Override
    public final void handleSelect() {
        Game.animating = false;
    }

    @Override
    public final void applyAction(final int action) {
        switch (action) {
            case 17:
                Game.state = 17;
                Game.origin = 0;
                int col;
                if (Game.easyMode) {
                    col = Game.timeout--;
                } else {
                    col = 1;
                }
                Game.cursorColumn = col;
                Game.tempBuf[1] = Game.tableau[Game.cursorColumn][--Game.cellCount[Game.cursorColumn]];
                Game.fade = 0;
                Game.drawMoves();
                break;
            case 3:
                Game.state = 3;
                Game.lives = 4;
                Game.fade = 4;
                Game.tempBuf[0] = Game.tableau[2][--Game.cellCount[2]];
                Game.tempBuf[1] = (Game.cellCount[3] > 0 ? Game.tableau[3][--Game.cellCount[3]] : -1);
                saveState();
                Game.drawMoves();
                break;
            case 4:
                Game.state = 4;
                Game.origin = 0;
                Game.cursorColumn = ++Game.timeout + 1;
                saveState();
                Game.tempBuf[1] = Game.tableau[0][--Game.cellCount[0]];
                Game.fade = 5;
                Game.drawMoves();
                break;
            case 7:
                Game.state = 7;
                Game.needsRefresh = true;
                if (Game.runLength == 0) {
                    Game.runLength = 1;
                }
                Game.fade = 0;
                Game.delay = 4;
                Game.timeout = Game.delay;
                Game.animateRun(Game.runLength);
                break;
            case 8:
                Game.state = 8;
                Game.needsRefresh = true;
                Game.highlightColumn(Game.cursorColumn);
                if (pendingColumn != -1) {
                    Game.cursorColumn = pendingColumn;
                    Game.delay = 4;
                    Game.timeout = Game.delay;
                    saveState();
                    break;
                }
                Game.delay = 4;
                Game.timeout = Game.delay;
                if (savedIndex != -1) {
                    if (Game.cursorColumn == savedIndex) {
                        Game.delay = 0;
                    }
                    Game.cursorColumn = savedIndex;
                    savedIndex = -1;
                    break;
                }
                col = Game.origin;
                if (Game.cursorColumn != col) {
                    if (Game.cursorColumn < tableauStart()) {
                        if (Game.cellCount[Game.cursorColumn] > 0) {
                            int card = Game.tableau[Game.cursorColumn][Game.cellCount[Game.cursorColumn] - 1];
                            int held = Game.tempBuf[0];
                            if (card / 13 == held / 13 && held % 13 - card % 13 == 1) {
                                col = Game.cursorColumn;
                            }
                        } else if (Game.tempBuf[0] % 13 == 0) {
                            col = Game.cursorColumn;
                        }
                    } else if (Game.cellCount[Game.cursorColumn] > 0) {
                        if ((Game.cellCount[Game.cursorColumn] - (Game.cellMeta[Game.cursorColumn] >> 8)) > 0) {
                            int card = Game.tableau[Game.cursorColumn][Game.cellCount[Game.cursorColumn] - 1];
                            int held = Game.tempBuf[0];
                            if (card / 13 % 2 != held / 13 % 2
                                    && card % 13 - held % 13 == 1
                                    && held % 13 != 0) {
                                col = Game.cursorColumn;
                            }
                        }
                    } else {
                        col = Game.cursorColumn;
                    }
                }
                if ((Game.cursorColumn <= tableauStart() - 1) ^ (col <= tableauStart() - 1))
                    storeCursor(tableauStart() - 1);
                if (col == Game.cursorColumn) {
                    ///   The held cards fit the column under the cursor.
                    ///
                    Game.delay = 0;
                    App.playTrack(4);
                } else {
                    ///   Return the held cards to their origin.
                    ///
                    Game.cursorColumn = col;
                    App.playTrack(1);
                }
                saveState();
                break;
            case 9:
                Game.state = 9;
                saveState();
                Game.undoMove();
                break;
            case 10:
                if (Game.dealBlocked && extraDeals <= 0) {
                    Game.state = 1;
                } else {
                    Game.state = 10;
                    Game.timeout = Game.delay = (Game.cellCount[1] < 4 ? 6 : Game.cellCount[1] - 2);
                    for (int i = -1; ++i < Game.cellCount[1];) {
                        Game.tempBuf[i] = Game.tableau[1][Game.cellCount[1] - i - 1];
                    }
                    Game.lives = Game.cellCount[1];
                    Game.cellCount[1] = 0;
                    saveState();
                    Game.drawMoves();
                    App.playEffect(6);
                }
                break;
            case 12:
                ///   Auto-completion starts only when the stock and
                ///   waste are empty, every foundation has been started
                ///   and no tableau card is face down.
                ///
                boolean fully = true;
                for (int i = -1; ++i < 4;) {
                    fully &= (Game.cellCount[i] == 0);
                }
                for (int i = 3; ++i < 8;) {
                    fully &= (Game.cellCount[i] > 0);
                }
                for (int i = tableauStart() - 1; ++i < 15;) {
                    fully &= (Game.cellMeta[i] >> 8) == 0;
                }
                if (fully) {
                    Game.state = 12;
                    historyIndex = -1;
                    Game.hintPos = -1;
                    Game.hintLength = 0;
                    Game.sweepIndex = 0;
                    Game.fade = 3;
                    Game.timeout = Game.rows;
                    int[] foundationOf = new int[4];
                    for (int i = 3; ++i < 8;) {
                        foundationOf[Game.tableau[i][0] / 13] = i;
                    }
                    for (int i = tableauStart() - 1; ++i < 15;) {
                        int s = Game.cellCount[i] == 0 ? 0 : Game.tableau[i][Game.cellCount[i] - 1] / 13;
                        if (Game.cellCount[i] > 0 && Game.tableau[i][Game.cellCount[i] - 1] == Game.tableau[foundationOf[s]][Game.cellCount[foundationOf[s]] - 1] + 1) {
                            Game.hintList[++Game.hintLength - 1] = (foundationOf[s] << 16) + (i << 8) + Game.rows;
                        }
                    }
                }
                break;
            case 2:
                Game.state = 2;
                Game.needsRefresh = true;
                Game.runLength = 1;
                Game.drawStack();
                break;
            default:
                break;
        }
    }

    @Override
    public final void handleStack() {
        ///   Remember the current state and compare it with the new
        ///   state to see whether it has changed.
        ///
        int state = Game.state;
        switch (Game.state) {
            case 3:
                Game.tableau[1][++Game.cellCount[1] - 1] = Game.tempBuf[0];
                if (Game.tempBuf[1] != -1) {
                    Game.tableau[1][++Game.cellCount[1] - 1] = Game.tempBuf[1];
                }
                Game.timeout = -1;
                if (Game.cellCount[0] == 0) {
                    applyAction(10);
                } else {
                    applyAction(4);
                    App.playEffect(6);
                }
                break;
            case 18:
                Game.state = 1;
                Game.tableau[2][Game.cellCount[2]++] = Game.tempBuf[0];
                if (Game.tempBuf[1] != -1) {
                    Game.tableau[3][Game.cellCount[3]++] = Game.tempBuf[1];
                }
                Game.cursorColumn = 0;
                Game.drawMoves();
                chooseNextColumn();
                Game.centerCursor();
                break;
            case 4:
                Game.state = 1;
                Game.tableau[Game.cursorColumn][Game.cellCount[Game.cursorColumn]++] = Game.tempBuf[1];
                Game.cursorColumn = 0;
                if (!Game.easyMode || Game.timeout >= 2 || Game.cellCount[0] <= 0) {
                    Game.drawMoves();
                    chooseNextColumn();
                    Game.centerCursor();
                    if (Game.easyMode) {
                        App.releasePlayer();
                    }
                } else {
                    applyAction(4);
                }
                break;
            case 17:
                Game.state = 1;
                Game.tableau[0][++Game.cellCount[0] - 1] = Game.tempBuf[1];
                if (Game.cursorColumn > 1 || (historyIndex > 0 && history[historyIndex] == 18)) {
                    handleHint();
                } else {
                    Game.cursorColumn = 0;
                    Game.drawMoves();
                    chooseNextColumn();
                    Game.centerCursor();
                }
                if (Game.state != 17 && Game.easyMode) {
                    App.releasePlayer();
                }
                break;
            case 8:
                Game.state = 1;
                Game.commitMove();
                int col = Game.origin;
                if (pendingColumn != -1) {
                    col = Game.cursorColumn = Game.origin;
                    chooseNextColumn();
                    pendingColumn = -1;
                }
                Game.centerCursor();
                ///   If the origin column holds only face-down cards,
                ///   start turning its top card.
                ///
                if (col > tableauStart() - 1 && Game.cellCount[col] > 0) {
                    if (Game.cellCount[col] == (Game.cellMeta[col] >> 8)) {
                        Game.origin = Game.cursorColumn;
                        Game.cursorColumn = col;
                        applyAction(9);
                    }
                }
                Game.pushCardFlip();
                break;
            case 7:
                applyAction(8);
                break;
            case 2:
                applyAction(7);
                App.playTrack(4);
                break;
            case 9:
                Game.pushCard();
                Game.cursorColumn = Game.origin;
                Game.centerCursor();
                Game.state = 1;
                break;
            case 10:
                Game.state = 1;
                System.arraycopy(Game.tempBuf, 0, Game.tableau[0], 0, Game.lives);
                Game.cellCount[0] = Game.lives;
                extraDeals--;
                Game.drawMoves();
                App.releasePlayer();
                break;
            case 14:
                resetGameState();
                chooseNextColumn();
                Game.centerCursor();
                Game.drawBoard();
                break;
            case 15:
                Game.state = 1;
                Game.drawEmpty();
                Game.cursorColumn = Game.origin;
                Game.centerCursor();
                break;
            case 12:
                ///   Complete the game.
                ///
                if (Game.cellCount[4] == 13
                        && Game.cellCount[5] == 13
                        && Game.cellCount[6] == 13
                        && Game.cellCount[7] == 13) {
                    Game.cursorColumn = 4;
                    Game.state = 1;
                } else {
                    applyAction(Game.state);
                }
                break;
            default:
                break;
        }
        if (isWon()) {
            completeFullRuns(true);
        }
        if (Game.state == 1 && state != 1) {
            Game.afterMove();
            ///   See if the stock and waste are empty.
            ///
            if ((Game.cellCount[0] + Game.cellCount[1] + Game.cellCount[2] + Game.cellCount[3]) == 0) {
                int col;
                for (col = tableauStart() - 1; ++col < 15;) {
                    if (!(Game.cellCount[col] == 0
                            || (Game.cellMeta[col] >> 8) == 0)) {
                        break;
                    }
                }
                if (col == 15) {
                    flagEmptyDeal();
                }
            }
        }
    }

    ///   Fills each of the four foundation piles up to thirteen cards
    ///   and empties the tableau.
    ///
    private void fillFoundations() {
        if (Game.cellCount[4] == 0
                || Game.cellCount[5] == 0
                || Game.cellCount[6] == 0
                || Game.cellCount[7] == 0) {
            return;
        }
        for (int col = 4 - 1; ++col < 8;) {
            for (int r = 0; ++r < 13;) {
                Game.tableau[col][r] = Game.tableau[col][0] + r;
            }
            Game.cellCount[col] = 13;
        }
        for (int col = 8 - 1; ++col < 15;) {
            Game.cellCount[col] = 0;
        }
        Game.drawBoard();
        handleStack();
    }

    ///   Lists the tableau columns the cursor may move to.  The result
    ///   is stored in {@link #cardSlots}.
    ///
    ///   @return  the amount of results.
    ///
    private static int listMovableColumns() {
        int nColumns = -1;
        for (int col = 7; ++col < 15;) {
            if ((Game.cellCount[col] > 0
                    || (Game.state == 7
                    && (Game.origin == col
                    || Game.tempBuf[0] % 13 == 12)))
                    && !(Game.state == 2
                    && Game.cellCount[col] == (Game.cellMeta[col] >> 8))) {
                cardSlots[++nColumns] = col;
            }
        }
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
            int hi = 0;
            if (Game.cellCount[3] > 0) {
                hi = 3;
            } else if (Game.cellCount[2] > 0) {
                hi = 2;
            } else if (Game.cellCount[1] > 0) {
                hi = 1;
            }
            if ((hi != 0 && (!Game.dealBlocked || extraDeals > 0)) || Game.cellCount[0] > 0) {
                cardSlots[++nColumns] = 0;
            }
            if (hi != 0) {
                cardSlots[++nColumns] = hi;
            }
            if (Game.cellCount[4] > 0) {
                cardSlots[++nColumns] = 4;
            }
            if (Game.cellCount[5] > 0) {
                cardSlots[++nColumns] = 5;
            }
            if (Game.cellCount[6] > 0) {
                cardSlots[++nColumns] = 6;
            }
            if (Game.cellCount[7] > 0) {
                cardSlots[++nColumns] = 7;
            }
        } else if (Game.state == 7) {
            int col = -1;
            if (Game.cursorColumn < 4 || Game.cursorColumn > 7) {
                for (int i = 3; ++i < 8;) {
                    if ((Game.cellCount[i] > 0
                            && Game.tableau[i][0] / 13 == Game.tempBuf[0] / 13)
                            || (col == -1
                            && Game.cellCount[i] == 0
                            && Game.tempBuf[0] % 13 == 0)) {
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
    public final void resolveSelection() {
        if (Game.cursorColumn < tableauStart() && !releasing) {
            return;
        }
        switch (Game.state) {
            case 1:
                moveCursorFromSide(tableauStart() - 1);
                ///   See if the cursor should first be moved to a
                ///   different pile.
                if (Game.cursorColumn > 3 && Game.cursorColumn < 8) {
                    Game.cursorColumn = Game.cellCount[0] > 0 ? 0 : 3;
                }
                if (Game.cursorColumn == 3 && Game.cellCount[Game.cursorColumn] == 0) {
                    Game.cursorColumn--;
                }
                if (Game.cursorColumn == 2 && Game.cellCount[Game.cursorColumn] == 0) {
                    Game.cursorColumn--;
                }
                ///   If the pile under the cursor is empty, move to the
                ///   first available one.
                ///
                if (Game.cellCount[Game.cursorColumn] == 0) {
                    int k;
                    if (Game.cursorColumn < tableauStart()) {
                        k = listPickupColumns();
                    } else {
                        k = listMovableColumns();
                    }
                    if (k <= 0) {
                        ///   No valid target found.
                        moveCursorFromSide(tableauStart() - 1);
                        return;
                    }
                    Game.cursorColumn = cardSlots[0];
                }
                break;
            case 2: {
                ///   Increase stack height and possibly snap back.
                int col = Game.cursorColumn;
                int k = ++Game.runLength;
                if ((k > Game.cellCount[col] - (Game.cellMeta[col] >> 8))
                        || Game.tableau[col][Game.cellCount[col] - k] % 13
                        - Game.tableau[col][Game.cellCount[col] - k + 1] % 13 != 1) {
                    Game.runLength = 1;
                }
                Game.drawStack();
                break;
            }
            case 7:
                Game.highlightColumn(Game.cursorColumn);
                if (Game.cursorColumn < 8) {
                    Game.delay = 4;
                    Game.timeout = Game.delay;
                    moveCursorFromSide(tableauStart() - 1);
                    if (Game.cellCount[Game.cursorColumn] == 0
                            && Game.tempBuf[0] % 13 != 12
                            && Game.cursorColumn != Game.origin) {
                        int k = Game.cursorColumn < tableauStart() ? listPickupColumns() : listMovableColumns();
                        if (k <= 0) {
                            ///   None.
                            moveCursorFromSide(tableauStart() - 1);
                            return;
                        }
                        if (cardSlots[0] < Game.cursorColumn) {
                            stepCursor(k, -1);
                        } else {
                            stepCursor(k, 1);
                        }
                    }
                } else if (Game.runLength <= 1) {
                    ///   Jump from the tableau to the foundation of the
                    ///   held card's suit, or else to an empty one.
                    ///
                    int k = listPickupColumns();
                    if (k != -1) {
                        int col0 = -1;
                        int same = -1;
                        for (int j = -1; ++j < k;) {
                            if (Game.cellCount[cardSlots[j]] == 0) {
                                if (col0 == -1) {
                                    col0 = j;
                                }
                            }
                            if (Game.cellCount[cardSlots[j]] > 0) {
                                if (Game.tableau[cardSlots[j]][0] / 13 == Game.tempBuf[0] / 13) {
                                    same = j;
                                }
                            }
                        }
                        storeCursor(tableauStart() - 1);
                        Game.cursorColumn = cardSlots[same != -1 ? same : col0];
                        Game.delay = 4;
                        Game.timeout = Game.delay;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void handleMove() {
        if (Game.state != 1 && Game.state != 7 && Game.state != 2) {
            return;
        }
        if (Game.state == 2) {
            ///   Shrink the held run; when it would become empty, take
            ///   the longest face-up run of the column instead.
            int col = Game.cursorColumn;
            int hidden = Game.cellMeta[col] >> 8;
            if (--Game.runLength < 1) {
                int k = Game.cellCount[col];
                while (--k > hidden) {
                    if (Game.tableau[col][k - 1] % 13 - Game.tableau[col][k] % 13 != 1) {
                        break;
                    }
                }
                Game.runLength = Game.cellCount[col] - k;
            }
            Game.drawStack();
            return;
        }
        if (Game.cursorColumn < 8) {
            releasing = true;
            resolveSelection();
            releasing = false;
        } else {
            Game.layoutPanel();
        }
    }

    @Override
    public final void updateCursorColumn() {
        if (Game.state != 1 && Game.state != 7 && Game.state != 2) {
            return;
        }
        if (Game.state == 2) {
            Game.runLength = 1000;
            Game.drawStack();
        }
        if (Game.cursorColumn > 7) {
            Game.highlightColumn(Game.cursorColumn);
            stepCursor(listMovableColumns(), -1);
            Game.delay = 4;
            Game.timeout = Game.delay;
        } else if (Game.state == 7 || Game.state == 1) {
            Game.highlightColumn(Game.cursorColumn);
            stepCursor(listPickupColumns(), -1);
            Game.delay = 4;
            Game.timeout = Game.delay;
        }
        if (Game.state == 2) {
            Game.runLength = 1;
            Game.drawStack();
        }
    }

    @Override
    public final void handleRedeal() {
        if (Game.state != 1 && Game.state != 7 && Game.state != 2) {
            return;
        }
        if (Game.state == 2) {
            Game.runLength = 1000;
            Game.drawStack();
        }
        if (Game.cursorColumn > 7) {
            Game.highlightColumn(Game.cursorColumn);
            stepCursor(listMovableColumns(), 1);
            Game.delay = 4;
            Game.timeout = Game.delay;
        } else if (Game.state == 7 || Game.state == 1) {
            Game.highlightColumn(Game.cursorColumn);
            stepCursor(listPickupColumns(), 1);
            Game.delay = 4;
            Game.timeout = Game.delay;
        }
        if (Game.state == 2) {
            Game.runLength = 1;
            Game.drawStack();
        }
    }

    @Override
    public final void handleUndo() {
        int col = Game.cursorColumn;
        switch (Game.state) {
            case 2:
            case 7:
                handleStack();
                break;
            case 1:
                pendingColumn = -1;
                switch (col) {
                    case 0:
                        Game.timeout = -1;
                        if (Game.cellCount[2] > 0) {
                            applyAction(3);
                        } else {
                            if (Game.cellCount[0] == 0) {
                                applyAction(10);
                            } else {
                                applyAction(4);
                                App.playTrack(Game.easyMode ? 6 : 3);
                            }
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        applyAction(7);
                        if (col < 4) {
                            Game.needsPause = true;
                            Game.pauseFrames = 10;
                        }
                        App.playTrack(4);
                        break;
                    default:
                        if (Game.cellCount[col] == (Game.cellMeta[col] >> 8)) {
                            Game.origin = Game.cursorColumn;
                            applyAction(9);
                            App.playTrack(7);
                        } else {
                            if ((Game.cellCount[col] - (Game.cellMeta[col] >> 8)) > 1
                                    && Game.tableau[col][Game.cellCount[col] - 2] % 13 - Game.tableau[col][Game.cellCount[col] - 1] % 13 == 1) {
                                Game.needsPause = true;
                                Game.pauseFrames = 10;
                                applyAction(2);
                                App.playTrack(4);
                            } else {
                                Game.needsPause = true;
                                Game.pauseFrames = 10;
                                applyAction(7);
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
    public final void handleKey(final int key) {
        switch (key) {
            case '1':
                if (Game.state == 1 && Game.cursorColumn != 0
                        && Game.cellMeta[Game.cursorColumn] >> 8 < Game.cellCount[Game.cursorColumn]
                        || Game.state == 7) {
                    pendingColumn = -1;
                    int card = (Game.state == 7 ? Game.tempBuf[0] :
                            Game.tableau[Game.cursorColumn][Game.cellCount[Game.cursorColumn] - 1]);
                    for (int i = 8; --i > 3;) {
                        if ((card % 13 == 0 && Game.cellCount[i] == 0)
                                || Game.cellCount[i] > 0
                                && card % 13 - Game.tableau[i][Game.cellCount[i] - 1] % 13 == 1
                                && card / 13 == Game.tableau[i][Game.cellCount[i] - 1] / 13) {
                            pendingColumn = i;
                        }
                    }
                    if (pendingColumn != -1) {
                        Game.runLength = 1;
                        applyAction(Game.state == 1 ? 7 : 8);
                        App.playTrack(3);
                    } else {
                        App.playTrack(1);
                    }
                }
                break;
            case '3':
                switch (Game.state) {
                    case 2:
                        Game.startFlip();
                        break;
                    case 1:
                        handleHint();
                        switch (Game.state) {
                            case 15:
                                App.playTrack(2);
                                break;
                            case 1:
                                App.playTrack(1);
                                break;
                            case 17:
                                App.playEffect(Game.easyMode ? 6 : 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        ///   Place the currently picked up cards back on
                        ///   the origin row.
                        savedIndex = Game.origin;
                        handleStack();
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
    private void flagEmptyDeal() {
        int col;
        if (Game.state == 1) {
            pendingColumn = Game.cursorColumn;
            for (col = 8 - 1; ++col < 15;) {
                if (Game.cellCount[col] != 0
                        && Game.cellMeta[col] >> 8 == Game.cellCount[col]) {
                    break;
                }
            }
            if (col == 15) {
                pendingColumn = -1;
                applyAction(12);
            }
        }
    }

    ///   Checks for another suitable selection after the current
    ///   pile has been vacated.
    ///
    private void chooseNextColumn() {
        int ti = Game.cursorColumn;
        if (Game.cellCount[ti] != 0) {
            return;
        }
        if (ti > tableauStart() - 1) {
            int k = listMovableColumns();
            if (k > 0) {
                if (cardSlots[0] >= ti) {
                    Game.cursorColumn = cardSlots[0];
                } else {
                    for (int col = -1; ++col < k;) {
                        if (cardSlots[col] < ti) {
                            ///   Move the cursor.
                            Game.cursorColumn = cardSlots[col];
                        } else {
                            ///   The cursor stays on the current
                            ///   index.
                            break;
                        }
                    }
                }
            } else {
                if (listPickupColumns() > 0) {
                    Game.cursorColumn = cardSlots[0];
                }
            }
        } else {
            if (listPickupColumns() > 0) {
                if (ti < 4 && ti > 0 && cardSlots[0] == 0 && cardSlots[1] < 4) {
                    Game.cursorColumn = cardSlots[1];
                } else {
                    Game.cursorColumn = cardSlots[0];
                }
            } else if (listMovableColumns() > 0) {
                Game.cursorColumn = cardSlots[0];
            }
        }
    }

    @Override
    public final void handleAutoPlay() {
        switch (Game.state) {
            case 3:
            case 4:
                if (--Game.fade < 0) {
                    handleStack();
                }
                break;
            case 17:
                if (++Game.fade == 6) {
                    handleStack();
                }
                break;
            case 18:
                if (++Game.fade > Game.lives) {
                    handleStack();
                }
                break;
            case 7:
                if (Game.delay > 0) {
                    Game.delay--;
                } else {
                    Game.highlightColumn(Game.cursorColumn);
                }
                if (Game.fade < 3) {
                    Game.fade++;
                }
                if (pendingColumn != -1 && Game.fade == 3) {
                    handleStack();
                }
                break;
            case 8:
                if (Game.delay > 0) {
                    Game.delay--;
                    return;
                }
                if (--Game.fade <= 0) {
                    handleStack();
                }
                break;
            case 9:
                if (Game.fade == 5 && ++Game.tempBuf[2] < 2) {
                    break;
                }
                if (--Game.fade <= 0) {
                    handleStack();
                }
                break;
            case 10:
                if (--Game.delay < 0) {
                    handleStack();
                }
                break;
            case 12:
                if (!Game.completing) {
                    Game.hintPos++;
                    Game.updateAnims();
                    Game.drawHighlight();
                    if ((Game.hintList[Game.hintLength - 1] & 255) == 0) {
                        handleStack();
                    }
                } else {
                    fillFoundations();
                }
                break;
            case 14:
                if (Game.delay == Game.timeout) {
                    if (++Game.fade > 3) {
                        Game.fade--;
                        Game.delay--;
                        return;
                    }
                } else {
                    if (Game.delay > 0) {
                        Game.delay--;
                        return;
                    }
                    if (--Game.fade < 0) {
                        handleStack();
                    }
                }
                break;
            case 16:
                if (++Game.delay > Game.timeout) {
                    resetGameState();
                }
                break;
            case 12 + 3:
                if (Game.tempBuf[2] == 2 && ++Game.fade < 5) {
                    return;
                }
                if (--Game.tempBuf[2] <= 0) {
                    handleStack();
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
        storeCursor(cutoff);
        if (Game.cursorColumn <= cutoff) {
            Game.cursorColumn = cursorX;
        } else {
            Game.cursorColumn = pileIndex;
        }
    }

    ///   Remembers the cursor position of the side it is on.
    ///
    ///   @param  cutoff  the last column of the upper piles.
    ///
    private void storeCursor(final int cutoff) {
        if (Game.cursorColumn <= cutoff) {
            if (Game.cursorColumn > 3) {
                listPickupColumns();
                pileIndex = cardSlots[0];
            } else {
                pileIndex = Game.cursorColumn;
            }
        } else {
            cursorX = Game.cursorColumn;
        }
    }
}
