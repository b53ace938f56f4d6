public final class Solitaire extends MoveEngine {
    public static int emptyPile;
    public static boolean hasEmpty = false;
    public static int pendingSource = -1;

    @Override
    public final int columnCount() {
        return 19;
    }

    @Override
    public final int firstPileIndex() {
        return 9;
    }

    @Override
    public final void setupGame() {
        int[] dealCounts = {50, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5};
        int[] pileMeta = {1, 0, 0, 0, 0, 0, 0, 0, 0, 1290, 1290, 1290, 1290, 1034, 1034, 1034, 1034, 1034, 1034};
        int[] capacities = {50, 13, 13, 13, 13, 13, 13, 13, 13, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77};

        Board.mode = 4;
        emptyPile = 1;
        hasEmpty = false;
        Board.pendingAction = -1;

        int[] xPositions = new int[19];
        int[] yPositions = new int[19];
        xPositions[0] = 6;
        xPositions[9] = 6;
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

        undoDepth = 0;
        Board.cursorCol = 9;
        cursorX = 9;
        drawCount = 3;
        stackTop = 6;
        phase = 12;

        Board.cardWidth = 38;
        Board.cardHeight = 28;
        Board.cardSpacing = 38;
        Board.faceInset = 5;
        Board.stackOffsetX = 32;
        Board.stackOffsetY = 22;
        Board.startX = Board.layoutX;
        Board.startY = Board.layoutY;

        initBoard(19, pileMeta, dealCounts, capacities, xPositions, yPositions);
        updateEmptyFlag();
    }

    private static boolean isDeadEnd() {
        if (Board.state != 1) {
            return false;
        }
        int i = 0;
        for (int i1 = -1; ++i1 < 9; i += Board.cellCount[i1]) {
        }
        if (emptyPile != 9 && (104 - i >= 10 || Board.cellCount[0] == 0)) {
            return false;
        }
        return true;
    }

    // A pile ends in a full same-suit run from king down to ace
    private static boolean isCompleteRun(int pile) {
        int cardIndex = Board.cellCount[pile] - 1;
        if (Board.cellCount[pile] - (Board.cellMeta[pile] >> 8) < 13 || Board.cells[pile][cardIndex] % 13 != 0) {
            return false;
        }
        boolean z = true;
        for (int i = -1; ++i < 13; ) {
            z = z && Board.cells[pile][cardIndex - i] % 13 == i && Board.cells[pile][cardIndex - i] / 13 == Board.cells[pile][cardIndex] / 13;
        }
        if (z) {
            Board.resultCode = 0;
        }
        return z;
    }

    @Override
    public final void onStep() {
        switch (Board.state) {
            case 1:
                if (Board.cursorCol >= 9 && Board.cellCount[0] > 0) {
                    cursorX = Board.cursorCol;
                    Board.cursorCol = 0;
                    return;
                }
                break;

            case 2: {
                int pile = Board.cursorCol;
                int count = ++Board.moveCount;
                if (count > Board.cellCount[pile] - (Board.cellMeta[pile] >> 8)
                        || Board.cells[pile][Board.cellCount[pile] - count] % 13 - Board.cells[pile][Board.cellCount[pile] - count + 1] % 13 != 1
                        || Board.cells[pile][Board.cellCount[pile] - count] / 13 != Board.cells[pile][Board.cellCount[pile] - count + 1] / 13) {
                    Board.moveCount = 1;
                }
                Board.drawStack();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void handleMove() {
        switch (Board.state) {
            case 1:
                if (Board.cursorCol == 0) {
                    Board.cursorCol = cursorX;
                    if (Board.cellCount[cursorX] == 0) {
                        moveToPile(collectCandidates(), 1);
                        Board.delay = Board.stepLimit = 4;
                        return;
                    }
                    break;
                }
                Board.layoutPanel();
                break;

            case 2: {
                int pile = Board.cursorCol;
                int min = Board.cellMeta[pile] >> 8;
                if (--Board.moveCount < 1) {
                    int j = Board.cellCount[pile];
                    while (--j > min && Board.cells[pile][j - 1] % 13 - Board.cells[pile][j] % 13 == 1 && Board.cells[pile][j - 1] / 13 == Board.cells[pile][j] / 13) {
                    }
                    Board.moveCount = Board.cellCount[pile] - j;
                }
                Board.drawStack();
                return;
            }

            default:
                break;
        }
    }

    @Override
    public final void handleRedeal() {
        moveSelection(-1);
    }

    @Override
    public final void handleUndo() {
        moveSelection(1);
    }

    private void moveSelection(int target) {
        switch (Board.state) {
            case 1:
            case 2:
            case 7:
                Board.loadViewFor(Board.cursorCol);
                if (Board.state == 2) {
                    Board.moveCount = 1000;
                    Board.drawStack();
                    Board.moveCount = 0;
                }
                if (Board.cursorCol >= 9) {
                    moveToPile(collectCandidates(), target);
                    Board.delay = Board.stepLimit = 4;
                }
                if (Board.state == 2) {
                    Board.moveCount = 1;
                    Board.drawStack();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void handleHint() {
        int pile = Board.cursorCol;

        switch (Board.state) {
            case 1:
                pendingSource = -1;
                if (pile == 0) {
                    int allFilled = 1;
                    for (int i = 9; i < 19; i++) {
                        allFilled &= Board.cellCount[i] != 0 ? 1 : 0;
                    }
                    if (allFilled != 0) {
                        enterState(12);
                        App.playTrack(3);
                        return;
                    }
                    Board.pendingAction = 15;
                    App.playTrack(1);
                    return;
                }
                if (Board.cellCount[pile] == Board.cellMeta[pile] >> 8) {
                    Board.sourceCol = Board.cursorCol;
                    enterState(9);
                    App.playTrack(7);
                    return;
                }
                if (Board.cellCount[pile] - (Board.cellMeta[pile] >> 8) > 1 && Board.cells[pile][Board.cellCount[pile] - 2] % 13 - Board.cells[pile][Board.cellCount[pile] - 1] % 13 == 1 && Board.cells[pile][Board.cellCount[pile] - 2] / 13 == Board.cells[pile][Board.cellCount[pile] - 1] / 13) {
                    enterState(2);
                    App.playTrack(4);
                    return;
                }
                enterState(7);
                App.playTrack(4);
                return;
            case 2:
            case 7:
                handleStack();
                break;
            default:
                break;
        }
    }

    @Override
    public final void handleSelect() {
        Board.keyHeld = false;
    }

    @Override
    public final void handleCommand(int key) {
        switch (key) {
            case 49:
                switch (Board.state) {
                    case 2:
                        Board.moveCount = 1;
                        handleMove();
                        enterState(7);
                        App.playTrack(4);
                        return;
                    case 1: {
                        int pile = Board.cursorCol;
                        int hidden = Board.cellMeta[pile] >> 8;
                        if (pile != 0 && Board.cellCount[pile] > hidden) {
                            // take the longest same-suit run from the top of the pile
                            int start = Board.cellCount[pile];
                            while (--start > hidden && Board.cells[pile][start - 1] % 13 - Board.cells[pile][start] % 13 == 1 && Board.cells[pile][start - 1] / 13 == Board.cells[pile][start] / 13) {
                            }
                            Board.moveCount = Board.cellCount[pile] - start;
                            enterState(7);
                            App.playTrack(4);
                            return;
                        }
                        handleHint();
                        return;
                    }
                    default:
                        handleHint();
                        return;
                }
            case 51:
                switch (Board.state) {
                    case 7:
                        returnPile = Board.sourceCol;
                        handleStack();
                        App.playTrack(2);
                        return;
                    case 1:
                        handleAutoPlay();
                        switch (Board.state) {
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
                        Board.startFlip();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void enterState(int target) {
        switch (target) {
            case 2:
                Board.state = 2;
                Board.needsRedraw = true;
                Board.moveCount = 1;
                Board.drawStack();
                return;
            case 7:
                Board.state = 7;
                Board.needsRedraw = true;
                if (Board.moveCount == 0) {
                    Board.moveCount = 1;
                }
                Board.fade = 0;
                Board.delay = Board.stepLimit = 4;
                Board.drawMoves(Board.moveCount);
                return;
            case 8: {
                Board.state = 12;
                Board.stepIndex = -1;
                Board.writeIndex = 0;
                Board.fade = 3;
                Board.stepLimit = Board.rows;
                for (int step = -1; ++step < 13; ) {
                    Board.moveQueue[Board.writeIndex++] = Board.rows + (emptyPile << 16) + (Board.cursorCol << 8);
                }
                refreshBoard();
                return;
            }
            case 9:
                Board.state = 9;
                refreshBoard();
                if (pendingSource != -1) {
                    savedIndex = -1;
                }
                Board.commitMove();
                return;
            case 12:
                Board.state = 12;
                Board.stepIndex = -1;
                Board.writeIndex = 0;
                Board.fade = 3;
                Board.stepLimit = Board.rows;
                for (int pile = 9; pile < 19; pile++) {
                    Board.moveQueue[Board.writeIndex++] = Board.rows + (pile << 16) + 0;
                }
                refreshBoard();
                break;
            default:
                break;
        }
    }

    public final void handleStack() {
        int previousState = Board.state;
        switch (Board.state) {
            case 2:
                enterState(7);
                App.playTrack(4);
                break;

            case 7: {
                Board.state = 8;
                Board.needsRedraw = true;
                Board.fade = 3;
                Board.delay = Board.stepLimit = 4;
                Board.targetCol = -1;
                Board.loadViewFor(Board.cursorCol);
                if (returnPile != -1) {
                    if (Board.cursorCol == returnPile) {
                        Board.delay = 0;
                    }
                    Board.cursorCol = returnPile;
                    returnPile = -1;
                    return;
                }
                int next = Board.sourceCol;
                if (Board.cursorCol != next) {
                    if (Board.cellCount[Board.cursorCol] > 0) {
                        if (Board.cellCount[Board.cursorCol] - (Board.cellMeta[Board.cursorCol] >> 8) > 0) {
                            int topCard = Board.cells[Board.cursorCol][Board.cellCount[Board.cursorCol] - 1];
                            int movingCard = Board.tempBuf[0];
                            if (topCard % 13 - movingCard % 13 == 1) {
                                next = Board.cursorCol;
                            }
                        }
                    } else {
                        next = Board.cursorCol;
                    }
                }
                if (next == Board.cursorCol) {
                    Board.delay = 0;
                    // place the cards briefly to test for a finished run, then lift them again
                    System.arraycopy(Board.tempBuf, 0, Board.cells[Board.cursorCol], Board.cellCount[Board.cursorCol], Board.moveCount);
                    Board.cellCount[Board.cursorCol] += Board.moveCount;
                    if (!isCompleteRun(Board.cursorCol)) {
                        App.playTrack(4);
                    }
                    Board.cellCount[Board.cursorCol] -= Board.moveCount;
                    System.arraycopy(Board.cells[Board.cursorCol], Board.cellCount[Board.cursorCol], Board.tempBuf, 0, Board.moveCount);
                } else {
                    Board.cursorCol = next;
                    App.playTrack(1);
                }
                refreshBoard();
                break;
            }

            case 8:
                Board.state = 1;
                Board.applyMove();
                if (isCompleteRun(Board.cursorCol)) {
                    cursorX = Board.cursorCol;
                    enterState(8);
                    App.playTrack(3);
                    break;
                }
                finishMove2();
                break;
            case 9:
                Board.state = 1;
                Board.undoMove();
                Board.cursorCol = Board.sourceCol;
                finishMove2();
                break;

            case 12:
                Board.state = 1;
                Board.keepRunning = false;
                if ((Board.moveQueue[0] >> 8 & 255) == 0) {
                    Board.cursorCol = 0;
                    if (Board.cellCount[0] == 0 && collectCandidates() > -1) {
                        Board.cursorCol = cardSlots[0];
                    }
                    boolean[] zs = new boolean[10];
                    boolean z = false;
                    for (int i = 9; i < 19; i++) {
                        boolean z1 = isCompleteRun(i);
                        zs[i - 9] = z1;
                        z |= z1;
                    }
                    if (z) {
                        Board.state = 12;
                        Board.stepIndex = -1;
                        Board.writeIndex = 0;
                        Board.fade = 3;
                        Board.stepLimit = Board.rows;
                        for (int i = -1; ++i < 13; ) {
                            int i2 = emptyPile - 1;
                            for (int i1 = 9; i1 < 19; i1++) {
                                if (zs[i1 - 9]) {
                                    i2++;
                                    Board.moveQueue[Board.writeIndex++] = Board.rows + (i2 << 16) + (i1 << 8);
                                }
                            }
                        }
                        dealRows(true);
                    }
                } else {
                    findEmptyPile();
                    Board.cursorCol = cursorX;
                    if (Board.cellCount[cursorX] == 0) {
                        int i = collectCandidates();
                        if (cardSlots[0] < cursorX) {
                            for (int slot = -1; ++slot < i && cardSlots[slot] <= cursorX; ) {
                                Board.cursorCol = cardSlots[slot];
                            }
                        } else {
                            Board.cursorCol = cardSlots[0];
                        }
                    }
                }
                finishMove2();
                pendingSource = 0;
                savedIndex = -1;
                if (Board.state == 1) {
                    Board.sourceCol = Board.cursorCol;
                    finishMove2();
                }
                break;

            case 14:
                finishLayout();
                Board.refreshDisplay();
                findEmptyPile();
                break;
            case 15:
                Board.state = 1;
                Board.pushCardFlip();
                Board.cursorCol = Board.sourceCol;
                Board.refreshDisplay();
                break;

            case 19:
                Board.state = 1;
                findEmptyPile();
                Board.keepRunning = false;
                Board.cursorCol = 0;
                Board.refreshDisplay();
                break;

            default:
                break;
        }
        if (isDeadEnd()) {
            setStockEmpty(Board.cellCount[0] == 0);
        }
        if (Board.state != 1 || previousState == 1) {
            return;
        }
        updateEmptyFlag();
        Board.saveState();
    }

    private static void updateEmptyFlag() {
        if (Board.cellCount[0] != 0) {
            hasEmpty = false;
            int i = 8;
            while (++i < 19) {
                hasEmpty |= Board.cellCount[i] == 0;
            }
        } else {
            hasEmpty = false;
        }
    }

    public final void shuffleDeck() {
        int deckSize = 104;
        int[] merged = new int[deckSize];
        int[] shuffled = new int[deckSize];

        // two decks, limited to one, two or four suits
        for (int i = 0; i < deckSize; i++) {
            shuffled[i] = (i % (13 << Board.variant)) + (Board.variant == 2 ? 0 : 26);
        }

        for (int pass = 0; pass < 20; pass++) {
            for (int i = 0; i < deckSize / 2; i++) {
                merged[i << 1] = shuffled[i];
                merged[(i << 1) + 1] = shuffled[deckSize - 1 - i];
            }
            int chunk;
            for (int j = 0; j < deckSize; j += chunk) {
                chunk = Math.min(4 + Rng.next() % 6, deckSize - j);
                for (int c = 0; c < chunk; c++) {
                    shuffled[j + c] = merged[deckSize - j - chunk + c];
                }
            }
        }

        // fill the piles from the last one backwards
        int target = columnCount() - 1;
        int k = Board.cellCount[target];
        int i = 0;
        while (i < 104) {
            if (--k < 0) {
                k = Board.cellCount[--target] - 1;
            }
            if (k >= 0) {
                Board.cells[target][k] = shuffled[i++];
            }
        }
    }

    public final void animate() {
        switch (Board.state) {
            case 9:
                if (Board.fade == 5) {
                    Board.tempBuf[2]++;
                    if (Board.tempBuf[2] < 2) {
                        return;
                    }
                }
                Board.fade--;
                if (Board.fade <= 0) {
                    handleStack();
                    return;
                }
                return;
            case 12:
                do {
                    Board.stepIndex++;
                    Board.updateAnims();
                    Board.drawHighlight();
                    if ((Board.moveQueue[Board.writeIndex - 1] & 255) == 0) {
                        handleStack();
                    }
                    if (!Board.keepRunning) {
                        return;
                    }
                } while (Board.state == 12);
                return;
            case 14:
                if (Board.delay == Board.stepLimit) {
                    if (Board.cursorCol != 0 && Board.sourceCol >= 9 && ++Board.fade <= 3) {
                        return;
                    }
                    if (Board.cursorCol != 0 && Board.sourceCol >= 9) {
                        Board.fade--;
                    }
                    Board.delay--;
                    return;
                }
                if (Board.delay > 0) {
                    Board.delay--;
                    return;
                }
                if (--Board.fade < 0) {
                    handleStack();
                    return;
                }
                return;
            case 19:
                do {
                    Board.stepIndex++;
                    Board.updateAnims();
                    Board.drawHighlight();
                    if ((Board.moveQueue[Board.writeIndex - 1] & 255) == 0) {
                        handleStack();
                    }
                } while (Board.keepRunning && Board.state == 19);
                return;
            case 15:
                if (Board.tempBuf[2] == 2) {
                    Board.fade++;
                    if (Board.fade < 5) {
                        return;
                    }
                }
                Board.tempBuf[2]--;
                if (Board.tempBuf[2] <= 0) {
                    handleStack();
                    return;
                }
                return;
            case 8:
                if (Board.delay > 0) {
                    Board.delay--;
                    return;
                }
                Board.fade--;
                if (Board.fade <= 0) {
                    handleStack();
                    return;
                }
                return;
            case 7:
                if (Board.delay > 0) {
                    Board.delay--;
                } else {
                    Board.loadViewFor(Board.cursorCol);
                }
                if (Board.fade < 3) {
                    Board.fade++;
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
            if ((Board.cellCount[i] > 0 || Board.state == 7) && (Board.state != 2 || Board.cellCount[i] != (Board.cellMeta[i] >> 8))) {
                cardSlots[++index] = i;
            }
        }
        index++;
        return index;
    }

    private static void findEmptyPile() {
        emptyPile = 9;
        int i = 9;
        while (--i > 0 && Board.cellCount[i] == 0) {
            emptyPile = i;
        }
    }

    private void finishMove2() {
        int previous = Board.sourceCol;
        Board.sourceCol = Board.cursorCol;
        if (previous >= 9 && Board.cellCount[previous] > 0 && Board.cellCount[previous] == Board.cellMeta[previous] >> 8) {
            Board.cursorCol = previous;
            enterState(9);
            return;
        }
        Board.refreshDisplay();
        pendingSource = -1;
    }
}
