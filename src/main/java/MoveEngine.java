// ---------------------------------------------------------------------------
//  abstract board logic shared by the game modes
// ---------------------------------------------------------------------------
public abstract class MoveEngine {

    // board state
    public int pileIndex;
    public int cursorX;
    public int drawCount;
    public int undoDepth;
    public int phase;

    // move record stack and its saved copy
    public static int stackTop;
    public static int backupTop;
    public static int[] stack = new int[150];
    public static int[] savedStack = new int[150];
    public static int savedIndex = -1;
    public static boolean flagged;
    public static int[] cardSlots = new int[20];

    // handlers implemented by each game mode
    public abstract void handleRight();
    public abstract void handleLeft();
    public abstract void handleMove();
    public abstract void handleRedeal();
    public abstract void handleUndo();
    public abstract void handleHint();
    public abstract void runCommand(int action);
    public abstract void handleSelect();
    public abstract void moveTo(int i);
    public abstract void handleStack();

    public abstract void refreshBoard();
    public abstract void handleAutoPlay();
    public abstract int getMoveCount();
    public abstract int getStackSize();

    // board setup for a new game or a continued one
    public final void initGame(int pileCount, Object colData, Object tableauData, int[] row0Sizes, Object cellData, Object cardData) {
        int pileSize;

        if (Storage.isSlotSet(Constants.codeSix)) {
            Storage.markSlot(Constants.codeSix, 3);
            try {
                Storage.reload();
            } catch (Exception el) {
            }
        }
        Game.resetBoard();
        Game.columnCount = pileCount;
        Game.columns = new int[pileCount][];
        for (int i = -1; ++i < pileCount;) {
            Game.columns[i] = new int[row0Sizes[i]];
        }
        Game.cellCount = new int[pileCount];
        System.arraycopy(tableauData, 0, Game.cellCount, 0, pileCount);
        Game.cellMeta = new int[pileCount];
        System.arraycopy(colData, 0, Game.cellMeta, 0, pileCount);
        Game.cellX = new int[pileCount];
        System.arraycopy(cellData, 0, Game.cellX, 0, pileCount);
        Game.cellY = new int[pileCount];
        System.arraycopy(cardData, 0, Game.cellY, 0, pileCount);
        Game.buildImages();

        if (!Game.finished) {
            if (Game.locked || Game.tally[Game.mode * 100] <= 0) {
                refreshBoard();
                int[] stats = Game.stats;
                int status = Game.mode * 2;
                stats[status + 0]++;
                Game.saveState();
                App.resetTimers();
            } else {
                Game.restoreState();
            }
            Game.drawBoard();
        } else {
            Game.hintCount++;
            Game.currentCard = Game.cardTable[Game.modeOffsets[Game.mode] + Game.hintCount];
            try {
                Remote.resend();
            } catch (Exception el) {
            }
        }
        pileSize = 27;
        int heapSize = 39;
        if (Game.mode == 4) {
            pileSize = 22;
            heapSize = 32;
        }
        Game.offsetX = pileSize / 2 + pileSize % 2;
        Game.offsetY = heapSize / 2 + heapSize % 2;
        Game.centerCursor();
    }

    // routes a mapped key action to its handler
    public final void dispatch(int keyEvent, int action) {
        if (Game.inputState == 1) {
            Game.applyKey(keyEvent);
        }
        if (Game.repeatFlag && action != 8) {
            Game.repeatFlag = false;
        }
        if ((Game.state == 5 || Game.state == 12 || Game.state == 19) && Game.mode != 3) {
            Game.dirtyFlag = true;
        }
        switch (action) {
            case 1:
                handleLeft();
                return;
            case 2:
                handleRedeal();
                return;
            case 5:
                handleUndo();
                return;
            case 6:
                handleMove();
                return;
            case 8:
                if (Game.state == 666 && Game.apCount > 15) {
                    dispatch(0, 13);
                }
                if (Game.repeatFlag) {
                    if (Game.extra > 0) {
                        checkAutoMove();
                    }
                    if (Game.repeatFlag) {
                        handleHint();
                    }
                    Game.repeatFlag = false;
                    return;
                }
                if (Game.state != 1 || Game.cellCount[Game.currentPile] > 0 || Game.mode != 1 && Game.currentPile == 0) {
                    handleHint();
                    return;
                }
                break;
            case 13:
                if (Game.state != 666 || Game.apCount > 15) {
                    Game.exitFlag = true;
                    if (Game.state == 666) {
                        Game.state = -1;
                    }
                    App.playTrack(8);
                    return;
                }
                break;
            case 42: // '*' key
                if (Game.inputState == 0) {
                    return;
                }
                Game.endTurn();
                return;
            default:
                runCommand(action);
                break;
        }
    }

    // auto-move detection — try to resolve double-press as auto-place
    public final void checkAutoMove() {
        switch (Game.mode) {
            case 0:
                Mode0Rules.chosenColumn = -1;

                int newPos = Game.state == 2 ? Game.columns[Game.currentPile][Game.cellCount[Game.currentPile] - 1] : Game.tempBuf[0];
                int pile = 8;

                while (--pile > 3) {
                    if ((newPos % 13 == 0 && Game.cellCount[pile] == 0)
                            || (Game.cellCount[pile] > 0 && newPos % 13 - Game.columns[pile][Game.cellCount[pile] - 1] % 13 == 1
                            && newPos / 13 == Game.columns[pile][Game.cellCount[pile] - 1] / 13)) {
                        Mode0Rules.chosenColumn = pile;
                    }
                }
                if (Mode0Rules.chosenColumn != -1) {
                    if (Game.state == 2) {
                        Game.selectMode = 1;
                        Game.state = 1;
                        moveTo(7);
                    } else {
                        moveTo(8);
                    }
                    App.playTrack(3);
                    Game.repeatFlag = false;
                    return;
                }
                return;

            case 1:
                int i = 4;
                Mode1Rules.chosenPile = -1;

                while (--i >= 0) {
                    if (Game.cellCount[i] == 0) {
                        Mode1Rules.chosenPile = i;
                    }
                }
                if (Mode1Rules.chosenPile != -1) {
                    if (Game.state == 2) {
                        Game.selectMode = 1;
                        Game.state = 1;
                        moveTo(7);
                    }
                    App.playTrack(3);
                    Game.repeatFlag = false;
                }
        }
    }

    // pile cycling — shift selected pile left or right in cardSlots
    public static void shiftPile(int pileCount, int step) {
        if (pileCount == -1) {
            return;
        }
        int i = -1;
        int p = -1;
        while (++p < pileCount) {
            if (cardSlots[p] == Game.currentPile) {
                i = p;
            }
        }
        int n;
        if ((n = i + step) >= pileCount || n < 0) {
            n = n < 0 ? pileCount - 1 : 0;
        }
        Game.currentPile = cardSlots[n];
    }

    // move stack push — each record ends with its type code (14..19)
    public static void pushMoveRecord() {
        if (Game.mode == 4 && Game.state == 12) {
            stackTop = -1;
            return;
        }
        if (stackTop != -1 && (Game.mode != 3 || stack[stackTop] != 14)
                && (Game.mode != 0 || stack[stackTop] != 18 && (stack[stackTop] != 17 || Game.state != 4 || Game.currentPile <= 1))
                && (Game.state != 8 || Game.targetPile != Game.currentPile)) {
            if (Game.mode == 1 && Game.state == 12) {
                System.arraycopy(stack, 0, savedStack, 0, 150);
                backupTop = stackTop;
            }
            stackTop = -1;
        }
        switch (Game.state) {
            case 3:
                stack[++stackTop] = Game.tempBuf[1];
                stack[++stackTop] = Game.tempBuf[0];
                stack[++stackTop] = 18;
                return;
            case 4:
                stack[++stackTop] = Game.currentPile;
                stack[++stackTop] = 17;
                return;
            case 8:
                if (Game.targetPile != Game.currentPile) {
                    if (Game.mode != 1) {
                        stack[++stackTop] = Game.currentPile;
                        stack[++stackTop] = Game.targetPile;
                        stack[++stackTop] = Game.selectMode;
                        stack[++stackTop] = 14;
                        return;
                    }
                    stack[++stackTop] = (Game.targetPile << 16) + (Game.currentPile << 8) + Game.rows;
                    stack[++stackTop] = 1;
                    stack[++stackTop] = 19;
                    return;
                }
                break;
            case 9:
                stack[++stackTop] = Game.currentPile;
                stack[++stackTop] = 15;
                return;
            case 10:
                stack[++stackTop] = 16;
                return;
            case 12:
                int n = -1;
                while (++n < Game.pileCount) {
                    stack[++stackTop] = ((Game.sourcePiles[n] << 8) & 0xff0000) + ((Game.sourcePiles[n] >> 16) << 8) + Game.rows;
                }
                stack[++stackTop] = Game.pileCount;
                stack[++stackTop] = 19;
                break;
            default:
                break;
        }
    }

    // move stack pop — restore the previous move
    public static void popMove(boolean merge) {
        if (Game.mode == 4 && Game.state == 12) {
            stackTop = -1;
            return;
        }
        if (stackTop == -1) {
            int n = -1;
            while (++n < Game.pileCount) {
                stack[++stackTop] = ((Game.sourcePiles[n] << 8) & 0xff0000) + ((Game.sourcePiles[n] >> 16) << 8) + Game.rows;
            }
            stack[++stackTop] = Game.pileCount;
            stack[++stackTop] = 19;
            return;
        }
        int count = stack[--stackTop];
        if (merge) {
            stackTop--;
            int mergedValue = -1;
            int mergedIndex = -100;
            if ((stack[stackTop] & 0xff00) == (Game.sourcePiles[0] & 0xff00)) {
                mergedValue = (stack[stackTop] & 0xff0000) + (Game.sourcePiles[0] >> 8 & 0xff00) + Game.rows;
                mergedIndex = stackTop--;
                count--;
            }
            int n = -1;
            while (++n < Game.pileCount) {
                stack[++stackTop] = ((Game.sourcePiles[n] << 8) & 0xff0000) + ((Game.sourcePiles[n] >> 16) << 8) + Game.rows;
            }
            stack[++stackTop] = count + Game.pileCount;
            stack[++stackTop] = 19;
            if (mergedIndex != -100) {
                stack[mergedIndex] = mergedValue;
            }
            return;
        }
        if (stack[stackTop - count] >> 16 != Game.currentPile) {
            stack[stackTop] = (stack[stackTop - count] & 0xff0000) + (Game.currentPile << 8) + Game.rows;
            int n = -1;
            while (++n < Game.pileCount) {
                stack[++stackTop] = ((Game.sourcePiles[n] << 8) & 0xff0000) + ((Game.sourcePiles[n] >> 16) << 8) + Game.rows;
            }
            stack[++stackTop] = count + Game.pileCount + 1;
            stack[++stackTop] = 19;
            return;
        }
        if (backupTop != -1) {
            System.arraycopy(savedStack, 0, stack, 0, 150);
            stackTop = backupTop;
            backupTop = -1;
            return;
        }
        stackTop -= count + 1;
    }

    // apply stored move record — animate or restore immediately
    public final void applyMoveRecord() {
        if (stackTop == -1) {
            return;
        }
        switch (stack[stackTop]) {
            case 14:
                Game.state = 14;
                Game.selectMode = stack[--stackTop];
                int target = stack[--stackTop];
                int source = stack[--stackTop];
                Game.currentPile = source;
                Game.applyMove(Game.selectMode);
                Game.currentPile = target;
                Game.targetPile = source;
                Game.fade = 0;
                int quick = Game.mode != 4 || (Game.currentPile != 0 && Game.targetPile >= 9) ? 0 : 1;
                int steps = quick != 0 ? 3 : 4;
                Game.delay = steps;
                Game.moveLimit = steps;
                Game.autoFlag = (quick == 0 && Game.mode != 3);
                if (Game.mode != 3) {
                    App.playTrack(2);
                    break;
                }
                break;
            case 15:
                Game.state = 15;
                Game.targetPile = Game.currentPile;
                Game.currentPile = stack[--stackTop];
                Game.redoMove();
                break;
            case 16:
                Game.state = 16;
                Game.lives = Game.cellCount[0];
                Game.moveLimit = Game.cellCount[0] > 3 ? Game.lives - 2 : 6;
                Game.delay = -1;
                Game.cellCount[0] = 0;
                System.arraycopy(Game.columns[0], 0, Game.tempBuf, 0, Game.lives);
                Game.drawMoves();
                App.playTrack(6);
                break;
            case 17:
                Game.moveLimit = stack[--stackTop];
                moveTo(17);
                break;
            case 18:
                Game.tempBuf[0] = stack[--stackTop];
                Game.tempBuf[1] = stack[--stackTop];
                Game.cellCount[1] -= Game.tempBuf[1] != -1 ? 2 : 1;
                Game.drawMoves();
                Game.lives = 4;
                Game.fade = 0;
                Game.state = 18;
                break;
            case 19:
                Game.pileCount = stack[--stackTop];
                int n = -1;
                while (true) {
                    n++;
                    if (n >= Game.pileCount) {
                        break;
                    } else {
                        Game.sourcePiles[n] = stack[--stackTop];
                    }
                }
                Game.selectedSlot = -1;
                Game.fade = 3;
                Game.moveLimit = Game.rows;
                Game.dirtyFlag = false;
                Game.state = 19;
                break;
        }
        stackTop--;
    }

    // complete pending move — restore board from stack after animation
    public final void finishMove() {
        int row;
        switch (Game.state) {
            case 14:
                Game.state = 1;
                Game.commitMove();
                return;
            case 16:
                if (Game.mode != 3) {
                    row = 1;
                } else {
                    row = 2;
                }
                Game.state = 1;
                int i = -1;
                while (true) {
                    i++;
                    if (i >= Game.lives) {
                        break;
                    } else {
                        Game.columns[row][(Game.lives - i) - 1] = Game.tempBuf[i];
                    }
                }
                Game.cellCount[row] = Game.lives;
                if (Game.mode == 3) {
                    Mode3Rules.moveCounter++;
                }
                if (Game.mode == 0 && Game.bonusFlag) {
                    Mode0Rules.scoreCount++;
                }
                Game.drawMoves();
                if (stackTop > -1 && (stack[stackTop] == 18 || Game.mode == 3 && stack[stackTop] == 14)) {
                    applyMoveRecord();
                }
                Game.saveState();
                if (Game.mode == 2) {
                    handleStack();
                }
                App.releasePlayer();
                return;
            default:
                return;
        }
    }

    // set pending flag and pending state 2
    public static boolean setPendingFlag(boolean value) {
        Game.pendingFlag = value;
        Game.pendingState = 2;
        return true;
    }
}
