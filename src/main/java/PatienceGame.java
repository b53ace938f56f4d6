public final class PatienceGame extends MoveEngine {

    public static int reserveDeals;

    public static int savedSource;

    @Override
    public final int getPileCount() {
        return 32;
    }

    @Override
    public final int getSlotCount() {
        return 32;
    }

    @Override
    public final void setUp() {
        int i, l;
        i = -1;
        final int[] startCounts = new int[32];
        final int[] capacities = new int[32];
        while (++i < 32) {
            startCounts[i] = i == 0 ? 24 : i > 2 && i != 31 ? 1 : 0;
            capacities[i] = i == 31 ? 52 : i < 3 ? 24 : 1;
        }
        final int[] pileFlags;
        (pileFlags = new int[32])[0] = 1;
        Game.mode = 3;
        PatienceGame.reserveDeals = 2;
        final int[] cellX = new int[32];
        final int[] cellY = new int[32];

        // Pile positions: 0-2 = stock and waste piles, 3-30 = pyramid rows, 31 = discard pile
        cellX[0] = 7;
        cellX[1] = cellX[0] + 27 + 6;
        cellX[2] = cellX[1] + 27 + 6;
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
            cellX[rowStarts[l]] = 119 - ((l + 1) * 27 + l) / 2;
            cellY[rowStarts[l]] = cellY[rowStarts[l - 1]] + 27;
            int j = rowStarts[l];
            while (++j < rowStarts[l + 1]) {
                cellX[j] = cellX[j - 1] + 27 + 1;
                cellY[j] = cellY[j - 1];
            }
        }
        PatienceGame.reserveCursor = 0;
        Game.selectedPile = 24;
        PatienceGame.cursorX = 24;
        PatienceGame.undoDepth = 12;
        PatienceGame.drawCount = 12;
        PatienceGame.historyDepth = 12;
        Game.stepX = 45;
        Game.stepY = 33;
        Game.layoutWidth = 232;
        Game.markedPile = -1;
        Game.baseX = 39;
        Game.baseY = 27;
        Game.cardBack = Game.cardBackSource;
        Game.cardFace = Game.cardFaceSource;
        moveCards(32, pileFlags, startCounts, capacities, cellX, cellY);
    }

    private boolean hasNoMoves() {
        if (Game.state != 1 && Game.state != 13) {
            return false;
        }
        if (Game.cellCount[31] == 52) {
            return true;
        }
        int i, j = findMovablePiles(), k, l;
        i = -1;
        while (++i < j) {
            PatienceGame.cardSlots[i] = Game.pileCards[PatienceGame.cardSlots[i]][Game.cellCount[PatienceGame.cardSlots[i]] - 1];
        }
        if (j == -1) {
            j = 0;
        }
        if (Game.cellCount[1] > 0) {
            PatienceGame.cardSlots[j++] = Game.pileCards[1][0];
        }
        if (Game.cellCount[2] > 0) {
            PatienceGame.cardSlots[j++] = Game.pileCards[2][Game.cellCount[2] - 1];
        }
        k = 0;
        l = -1;
        while (++l < j) {
            if (k != 0) {
                continue;
            }
            k |= PatienceGame.cardSlots[l] % 13 == 12 ? 1 : 0;
            i = l;
            while (++i < j) {
                k |= PatienceGame.cardSlots[l] % 13 + PatienceGame.cardSlots[i] % 13 == 11 ? 1 : 0;
            }
        }
        return k == 0 & (PatienceGame.reserveDeals == 0 && Game.cellCount[0] == 0 || Game.cellCount[0] + Game.cellCount[1] + Game.cellCount[2] == 0);
    }

    @Override
    public final void selectPrevPile() {
        if ((Game.state == 1 || Game.state == 13) && Game.selectedPile > 2 && Game.cellCount[0] + Game.cellCount[1] + Game.cellCount[2] > 0) {
            PatienceGame.cursorX = Game.selectedPile;
            Game.selectedPile = PatienceGame.reserveCursor;
            if (Game.cellCount[PatienceGame.reserveCursor] == 0 && (PatienceGame.reserveCursor != 0 || PatienceGame.reserveDeals == 0) && findSourcePiles() > 0) {
                Game.selectedPile = PatienceGame.cardSlots[0];
            }
        }
    }

    @Override
    public final void selectNextPile() {
        if ((Game.state == 1 || Game.state == 13) && Game.selectedPile < 3 && Game.cellCount[3] > 0) {
            PatienceGame.reserveCursor = Game.selectedPile;
            Game.selectedPile = PatienceGame.cursorX;
            if (Game.cellCount[PatienceGame.cursorX] == 0 && findMovablePiles() > 0) {
                Game.selectedPile = PatienceGame.cardSlots[0];
            }
            adjustCursor();
            PatienceGame.cursorX = Game.selectedPile;
            Game.selectedPile = PatienceGame.reserveCursor;
            Game.centerCursor();
            Game.selectedPile = PatienceGame.cursorX;
        }
    }

    @Override
    public final void handleRedeal() {
        switch (Game.state) {
        case 1:
        case 13:
            if (Game.selectedPile < 3) {
                moveSelection(findSourcePiles(), -1);
            } else {
                moveSelection(findMovablePiles(), -1);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public final void handleUndo() {
        switch (Game.state) {
        case 1:
        case 13:
            if (Game.selectedPile < 3) {
                moveSelection(findSourcePiles(), 1);
            } else {
                moveSelection(findMovablePiles(), 1);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public final void handleHint() {
        switch (Game.state) {
        case 1:
            if (Game.selectedPile == 0) {
                if (Game.cellCount[1] == 0) {
                    if (Game.cellCount[0] > 0 || PatienceGame.reserveDeals > 0) {
                        beginAction(Game.cellCount[0] == 0 ? 10 : 4);
                    }
                } else {
                    beginAction(8);
                }
            } else if (Game.pileCards[Game.selectedPile][Game.cellCount[Game.selectedPile] - 1] % 13 == 12) {
                beginAction(12);
                App.playTrack(3);
            } else {
                beginAction(13);
                App.playTrack(4);
            }
            break;

        case 13:
            handleStack();
            break;

        default:
            break;
        }
    }

    @Override
    public final void handleSelect() {
    }

    @Override
    public final void handleCommand(final int cmd) {
        switch (cmd) {
        case 51:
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
    public final void beginAction(final int cmd) {
        switch (cmd) {
        case 4:
            Game.state = 4;
            Game.animIndex = 0;
            Game.selectedPile = 1;
            Game.tempBuf[0] = 0;
            Game.tempBuf[1] = Game.pileCards[0][--Game.cellCount[0]];
            Game.fade = 5;
            pushMoveRecord();
            Game.drawMoves();
            App.postEvent(3);
            break;

        case 8:
            Game.state = 8;
            Game.flashOn = false;
            Game.delay = 4;
            Game.targetPile = 4;
            Game.lives = Game.selectedPile;
            Game.fade = 0;
            Game.selectedPile = 1;
            Game.animSpeed = 1;
            Game.liftPile(1);
            Game.selectedPile = 2;
            pushMoveRecord();
            break;

        case 10:
            if (PatienceGame.reserveDeals > 0) {
                Game.state = 10;
                Game.targetPile = Game.delay = Game.cellCount[2] < 4 ? 6 : Game.cellCount[2] - 2;
                int i = -1;
                while (++i < Game.cellCount[2]) {
                    Game.tempBuf[i] = Game.pileCards[2][Game.cellCount[2] - i - 1];
                }
                Game.lives = Game.cellCount[2];
                Game.cellCount[2] = 0;
                pushMoveRecord();
                Game.drawMoves();
                App.postEvent(6);
            }
            break;

        case 12:
            Game.state = 12;
            Game.trailStep = -1;
            Game.trailLength = 0;
            Game.fade = 3;
            Game.targetPile = Game.cursorY;
            PatienceGame.savedSource = Game.selectedPile;
            Game.moveTrail[++Game.trailLength - 1] = 2031616 + (PatienceGame.savedSource << 8) + Game.cursorY;
            if (Game.pileCards[PatienceGame.savedSource][Game.cellCount[PatienceGame.savedSource] - 1] % 13 != 12) {
                Game.moveTrail[++Game.trailLength - 1] = 2031616 + (Game.lives << 8) + Game.cursorY;
            }
            pushMoveRecord();
            break;

        case 13:
            Game.state = 13;
            Game.flashOn = true;
            Game.animSpeed = 1;
            Game.lives = Game.selectedPile;
            Game.targetPile = -1;
            Game.colorShadow = -16716033;
            Game.blinkMode = -1;
            break;

        case 17:
            Game.state = 17;
            Game.animIndex = 0;
            Game.selectedPile = 1;
            Game.tempBuf[1] = Game.pileCards[1][--Game.cellCount[1]];
            Game.fade = 0;
            Game.drawMoves();
            break;

        default:
            break;
        }
    }

    @Override
    public final void handleStack() {
        final int i = Game.state;
        switch (Game.state) {
        case 4:
            Game.state = 1;
            Game.pileCards[1][++Game.cellCount[1] - 1] = Game.tempBuf[1];
            Game.selectedPile = reserveDeals > 0 || Game.cellCount[0] > 0 ? 0 : 1;
            Game.drawMoves();
            Game.centerCursor();
            break;

        case 8:
            Game.commitMove();
            if (Game.lives == 0) {
                beginAction(Game.cellCount[0] == 0 ? 10 : 4);
            } else {
                Game.selectedPile = Game.lives;
                Game.state = 1;
                adjustCursor();
            }
            break;

        case 10:
            Game.state = 1;
            System.arraycopy(Game.tempBuf, 0, Game.pileCards[0], 0, Game.lives);
            Game.cellCount[0] = Game.lives;
            --reserveDeals;
            Game.selectedPile = 0;
            Game.centerCursor();
            Game.drawMoves();
            App.notifyRedeal();
            break;

        case 12:
            Game.state = 1;
            Game.selectedPile = PatienceGame.savedSource;
            adjustCursor();
            if (Game.cellCount[0] + Game.cellCount[1] + Game.cellCount[2] == 0) {
                Game.drawBoard();
            }
            break;

        case 13:
            if (Game.targetPile == -1) {
                if (Game.selectedPile != 0 && Game.pileCards[Game.selectedPile][Game.cellCount[Game.selectedPile] - 1] % 13 + Game.pileCards[Game.lives][Game.cellCount[Game.lives] - 1] % 13 == 11) {
                    beginAction(12);
                    App.playTrack(3);
                } else if (Game.selectedPile == Game.lives || Game.selectedPile == 0) {
                    Game.state = 1;
                } else {
                    Game.targetPile = Game.selectedPile;
                    Game.fade = 15;
                    Game.delay = Game.colorShadow;
                    Game.colorShadow = 255 << 16;
                    Game.blinkMode = 6;
                    App.playTrack(1);
                }
            } else {
                Game.state = 1;
                Game.colorShadow = Game.delay;
                Game.blinkMode = -1;
            }
            break;

        case 14:
            finishMove();
            Game.selectedPile = 0;
            Game.centerCursor();
            break;

        case 17:
            Game.state = 1;
            Game.pileCards[0][++Game.cellCount[0] - 1] = Game.tempBuf[1];
            Game.drawMoves();
            if (stackTop <= 0 || moveHistory[stackTop] != 14) {
                Game.selectedPile = 0;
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
        if (hasNoMoves()) {
            autoFinish(Game.cellCount[31] == 52);
        }
        if (Game.state == 1 && i != 1) {
            Game.saveState();
        }
    }

    @Override
    public final void refreshBoard() {
        int i, k, l, i1 = 52;
        final int[] ai;
        int[] ai1;
        ai = new int[i1];
        ai1 = new int[i1];
        i = -1;
        while (++i < i1) {
            ai[i] = i;
        }
        // Shuffle by interleaving the deck with its reverse and cutting it back in random blocks
        i = -1;
        while (++i < 20) {
            k = -1;
            while (++k < i1 / 2) {
                ai1[k << 1] = ai[k];
                ai1[(k << 1) + 1] = ai[i1 - 1 - k];
            }
            k = -1;
            while (k < i1 - 1) {
                int k1 = Math.min(PngEncoder.nextRandom() % 6 + 4, i1 - 1 - k);
                l = -1;
                while (++l < k1) {
                    ai[k + 1 + l] = ai1[i1 - 1 - k - k1 + l];
                }
                k += k1;
            }
        }
        // Deal from pile 30 downwards, filling each pile up to its starting count
        i = i1;
        l = 30;
        k = 1;
        while (i > 0) {
            if (--k < 0) {
                k = Game.cellCount[--l] - 1;
            }
            if (k >= 0) {
                Game.pileCards[l][k] = ai[i1 - i];
                --i;
            }
        }
    }

    @Override
    public final void handleAutoPlay() {
        switch (Game.state) {
        case 4:
            if (--Game.fade <= 0) {
                handleStack();
            }
            break;

        case 8:
            if (--Game.delay < 0) {
                handleStack();
            }
            break;

        case 10:
            if (--Game.delay < 0) {
                handleStack();
            }
            break;

        case 12:
            ++Game.trailStep;
            Game.updateAnims();
            Game.drawHighlight();
            if ((Game.moveTrail[Game.trailLength - 1] & 255) == 0) {
                handleStack();
            }
            break;

        case 13:
            if (Game.targetPile != -1) {
                Game.flashOn = Game.fade % 4 < 2;
                if (--Game.fade <= 0) {
                    handleStack();
                }
            }
            break;

        case 14:
            if (--Game.delay < 0) {
                handleStack();
            }
            break;

        case 16:
            if (++Game.delay > Game.targetPile) {
                finishMove();
            }
            break;

        case 17:
            if (++Game.fade == 6) {
                handleStack();
            }
            break;

        case 19:
            ++Game.trailStep;
            Game.updateAnims();
            Game.drawHighlight();
            if ((Game.moveTrail[Game.trailLength - 1] & 255) == 0) {
                handleStack();
            }
            break;

        default:
            break;
        }
    }

    // Collects the uncovered pyramid piles into cardSlots and returns their count
    private static int findMovablePiles() {
        if (Game.cellCount[3] == 0) {
            return -1;
        }
        int i = -1;
        int j = 24;
        int k = 6;
        final int[] ai;
        ai = new int[] {3, 5, 8, 12, 17, 23, 30, 666};
        while (j < 31) {
            if (Game.cellCount[j] > 0 && (k == 6 || Game.cellCount[j + k + 1] == 0 && Game.cellCount[j + k + 2] == 0)) {
                PatienceGame.cardSlots[++i] = j;
                if (j == ai[k]) {
                    j = 31;
                } else {
                    ++j;
                }
            } else if (Game.cellCount[j] == 0) {
                if (j != ai[k]) {
                    j -= k--;
                } else {
                    j = ai[++k];
                }
            } else {
                j += k + 2;
                ++k;
            }
        }
        if (i == -1) {
            PatienceGame.cardSlots[++i] = 0;
        }
        return ++i;
    }

    private static int findSourcePiles() {
        if (Game.cellCount[0] == 0 && Game.cellCount[1] == 0 && Game.cellCount[2] == 0) {
            return -1;
        }
        int i = -1;
        if (PatienceGame.reserveDeals > 0 || Game.cellCount[0] > 0) {
            PatienceGame.cardSlots[++i] = 0;
        }
        if (Game.cellCount[1] > 0) {
            PatienceGame.cardSlots[++i] = 1;
        }
        if (Game.cellCount[2] > 0) {
            PatienceGame.cardSlots[++i] = 2;
        }
        return ++i;
    }

    private void adjustCursor() {
        if (Game.cellCount[31] == 52) {
            return;
        }
        int i = -1;
        if (Game.selectedPile < 3) {
            if (Game.cellCount[Game.selectedPile] == 0) {
                final int j = findSourcePiles();
                int l = -1;
                while (++l < j) {
                    if (PatienceGame.cardSlots[l] < Game.selectedPile) {
                        i = PatienceGame.cardSlots[l];
                    }
                }
                if (i != -1) {
                    Game.selectedPile = i;
                } else {
                    final int k = findMovablePiles();
                    l = -1;
                    while (++l < k) {
                        if (PatienceGame.cardSlots[l] == PatienceGame.cursorX) {
                            i = PatienceGame.cardSlots[l];
                        }
                    }
                    if (i != -1) {
                        Game.selectedPile = i;
                    } else {
                        Game.selectedPile = PatienceGame.cardSlots[0];
                    }
                }
            }
        } else {
            final int[] ai;
            ai = new int[] {0, 0, 0, 1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 7};
            final int j = findMovablePiles();
            int k = 0;
            int l = -1;
            while (++l < j) {
                k |= PatienceGame.cardSlots[l] == Game.selectedPile ? 1 : 0;
            }
            if (Game.cellCount[Game.selectedPile] == 0 || k == 0) {
                l = -1;
                while (++l < j) {
                    if (i == -1 || ai[PatienceGame.cardSlots[l]] <= ai[Game.selectedPile]) {
                        i = PatienceGame.cardSlots[l];
                    }
                }
                if (i != -1) {
                    Game.selectedPile = i;
                } else if (Game.cellCount[PatienceGame.reserveCursor] != 0) {
                    Game.selectedPile = PatienceGame.reserveCursor;
                } else {
                    findSourcePiles();
                    Game.selectedPile = PatienceGame.cardSlots[0];
                }
            }
        }
        Game.centerCursor();
    }
}
