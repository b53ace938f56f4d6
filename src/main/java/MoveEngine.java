/*
 * Provides the shared board logic for the card-game modes. Subclasses supply the per-key and
 * per-state handlers. initGame builds Game's pile arrays from the mode's tables, then deals,
 * restores or loads a demo, and centres the pointer on a card. dispatch turns a mapped key action
 * into handler calls, resolving a double press through checkAutoMove. A static stack holds move
 * records, each ending in a type code from 14 to 19. pushMoveRecord and popMove build them,
 * applyMoveRecord pops one and starts the animation that reverses it, and finishMove completes the
 * board when that animation ends.
 */
import javax.microedition.lcdui.Canvas;

// ---------------------------------------------------------------------------
//  abstract board logic shared by the game modes
// ---------------------------------------------------------------------------
public abstract class MoveEngine {

    // board state
    public int lastTopPile;
    public int lastTableauPile;
    public int faceDownOffset;
    public int turnOffset;
    public int faceUpOffset;

    // move record stack and its saved copy
    public static int stackTop;
    /**
     * savedStack and savedStackTop keep a copy of the stack taken in mode 1, state 12, just before
     * it is cleared; popMove restores that copy once, then sets savedStackTop to -1.
     */
    public static int savedStackTop;
    public static int[] stack = new int[150];
    public static int[] savedStack = new int[150];
    public static int savedIndex = -1;
    public static boolean forceUp;
    /**
     * shiftPile finds Game.currentPile among the first pileCount entries and moves to a neighbour.
     */
    public static int[] cardSlots = new int[20];

    // handlers implemented by each game mode
    public abstract void setUp();
    public abstract void handleUp();
    public abstract void handleDown();
    public abstract void handleLeft();
    public abstract void handleRight();
    public abstract void handleFire();
    public abstract void runCommand(int action);
    public abstract void keyReleased();
    public abstract void enterState(int target);
    public abstract void finishState();

    public abstract void dealNewGame();
    public abstract void animate();
    public abstract int getPileCount();
    public abstract int getFixedPileCount();

    // board setup for a new game or a continued one
    public final void initGame(int pileCount, Object pileFlags, Object pileSizes, int[] capacities, Object pileX, Object pileY) {
        int cardWidth;

        // When scaled frames are loaded, slot 3 is marked and resources are reloaded; a failed
        // reload is ignored.
        if (ResourceLoader.isLoaded(StatusCodes.SCALED_FRAMES)) {
            ResourceLoader.markSlot(StatusCodes.SCALED_FRAMES, 3);
            try {
                ResourceLoader.reload();
            } catch (Exception el) {
            }
        }
        Game.reset();
        Game.pileCount = pileCount;
        Game.piles = new int[pileCount][];
        // Each pile gets the capacity given for it. The Object arguments must be int arrays of at
        // least pileCount entries, or arraycopy throws.
        for (int i = -1; ++i < pileCount;) {
            Game.piles[i] = new int[capacities[i]];
        }
        Game.pileSizes = new int[pileCount];
        System.arraycopy(pileSizes, 0, Game.pileSizes, 0, pileCount);
        Game.pileFlags = new int[pileCount];
        System.arraycopy(pileFlags, 0, Game.pileFlags, 0, pileCount);
        Game.pileX = new int[pileCount];
        System.arraycopy(pileX, 0, Game.pileX, 0, pileCount);
        Game.pileY = new int[pileCount];
        System.arraycopy(pileY, 0, Game.pileY, 0, pileCount);
        Game.createShadows();

        if (!Game.demoMode) {
            // A restarted game, or save slot gameIndex*100 holding 0 or less, deals fresh and
            // bumps counter gameIndex*2. The new game is saved at once.
            if (Game.restarted || Game.saveData[Game.gameIndex * 100] <= 0) {
                dealNewGame();
                Game.stats[Game.gameIndex * 2]++;
                Game.storeGame();
                App.saveSettings();
            } else {
                Game.restoreGame();
            }
            Game.redrawBoard();
        } else {
            Game.demoPage++;
            Game.title = Game.DEMO_NAMES[Game.DEMO_OFFSETS[Game.gameIndex] + Game.demoPage];
            try {
                NetworkClient.loadDemo();
            } catch (Exception el) {
            }
        }
        cardWidth = 27;
        int cardHeight = 39;
        if (Game.gameIndex == 4) {
            cardWidth = 22;
            cardHeight = 32;
        }
        // The offset is half a card, rounded up: 27 by 39 gives 14 by 20, and the 22 by 32 cards
        // of mode 4 give 11 by 16.
        Game.pointerOffsetX = cardWidth / 2 + cardWidth % 2;
        Game.pointerOffsetY = cardHeight / 2 + cardHeight % 2;
        Game.placePointer();
    }

    // routes a mapped key action to its handler
    public final void dispatch(int keyEvent, int action) {
        if (Game.replayStep == 1) {
            Game.record(keyEvent);
        }
        // Any action other than FIRE cancels a pending double press.
        if (Game.doublePressPending && action != Canvas.FIRE) {
            Game.doublePressPending = false;
        }
        if ((Game.state == 5 || Game.state == 12 || Game.state == 19) && Game.gameIndex != 3) {
            Game.instantDeal = true;
        }
        switch (action) {
            case Canvas.UP:
                handleUp();
                return;
            case Canvas.LEFT:
                handleLeft();
                return;
            case Canvas.RIGHT:
                handleRight();
                return;
            case Canvas.DOWN:
                handleDown();
                return;
            case Canvas.FIRE:
                // After frame 15 of state 666, FIRE first runs action 13, which opens the menu and
                // sets state -1, then goes on as a normal FIRE.
                if (Game.state == 666 && Game.endFrame > 15) {
                    dispatch(0, 13);
                }
                // checkAutoMove clears doublePressPending when it finds a place for the card;
                // otherwise the second press falls back to handleFire.
                if (Game.doublePressPending) {
                    if (Game.doublePressFrames > 0) {
                        checkAutoMove();
                    }
                    if (Game.doublePressPending) {
                        handleFire();
                    }
                    Game.doublePressPending = false;
                    return;
                }
                // In state 1, FIRE on an empty pile is ignored, except pile 0 in modes other than
                // 1.
                if (Game.state != 1 || Game.pileSizes[Game.currentPile] > 0 || Game.gameIndex != 1 && Game.currentPile == 0) {
                    handleFire();
                    return;
                }
                break;
            case 13:
                // In state 666 the menu key is ignored for the first 15 frames.
                if (Game.state != 666 || Game.endFrame > 15) {
                    Game.menuVisible = true;
                    if (Game.state == 666) {
                        Game.state = -1;
                    }
                    App.playTrack(8);
                    return;
                }
                break;
            case '*':
                if (Game.replayStep == 0) {
                    return;
                }
                Game.stepReplay();
                return;
            default:
                runCommand(action);
                break;
        }
    }

    // auto-move detection — try to resolve double-press as auto-place
    public final void checkAutoMove() {
        switch (Game.gameIndex) {
            case 0:
                SpiderSolitaireRules.pendingColumn = -1;

                // In state 2 the candidate is the top card of the current pile; otherwise it is
                // the first card being carried.
                int card = Game.state == 2 ? Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1] : Game.moving[0];
                int pile = 8;

                // Scans piles 7 down to 4; each match overwrites the last, so the lowest-numbered
                // fit wins. A pile fits when it is empty and the card has rank 0 (card % 13), or
                // when its top card is the same suit (card / 13) and one rank lower. For example,
                // card 14 fits on top card 13.
                while (--pile > 3) {
                    if ((card % 13 == 0 && Game.pileSizes[pile] == 0)
                            || (Game.pileSizes[pile] > 0 && card % 13 - Game.piles[pile][Game.pileSizes[pile] - 1] % 13 == 1
                            && card / 13 == Game.piles[pile][Game.pileSizes[pile] - 1] / 13)) {
                        SpiderSolitaireRules.pendingColumn = pile;
                    }
                }
                if (SpiderSolitaireRules.pendingColumn != -1) {
                    if (Game.state == 2) {
                        Game.movingCount = 1;
                        Game.state = 1;
                        enterState(7);
                    } else {
                        enterState(8);
                    }
                    App.playTrack(3);
                    Game.doublePressPending = false;
                    return;
                }
                return;

            case 1:
                int i = 4;
                GameController.targetSlot = -1;

                // Scans piles 3 down to 0, so the lowest-numbered empty one ends up as targetSlot.
                while (--i >= 0) {
                    if (Game.pileSizes[i] == 0) {
                        GameController.targetSlot = i;
                    }
                }
                if (GameController.targetSlot != -1) {
                    if (Game.state == 2) {
                        Game.movingCount = 1;
                        Game.state = 1;
                        enterState(7);
                    }
                    App.playTrack(3);
                    Game.doublePressPending = false;
                }
        }
    }

    // pile cycling — shift selected pile left or right in cardSlots
    public static void shiftPile(int pileCount, int step) {
        if (pileCount == -1) {
            return;
        }
        // The last slot equal to currentPile wins. If none matches, i stays -1, so step +1 lands
        // on slot 0 and step -1 wraps to the last slot.
        int i = -1;
        int p = -1;
        while (++p < pileCount) {
            if (cardSlots[p] == Game.currentPile) {
                i = p;
            }
        }
        int n;
        // Running off either end wraps to slot 0 or to the last slot, whatever the step size. With
        // 5 piles, index 4 plus step 1 becomes 0.
        if ((n = i + step) >= pileCount || n < 0) {
            n = n < 0 ? pileCount - 1 : 0;
        }
        Game.currentPile = cardSlots[n];
    }

    // move stack push — each record ends with its type code (14..19)
    public static void pushMoveRecord() {
        if (Game.gameIndex == 4 && Game.state == 12) {
            stackTop = -1;
            return;
        }
        // The stack is emptied before pushing, so usually only one record is kept. Records pile up
        // only in these cases: mode 3 on top of a 14, mode 0 on top of an 18, mode 0 on top of a
        // 17 in state 4 when currentPile exceeds 1, or state 8 onto the source pile itself.
        if (stackTop != -1 && (Game.gameIndex != 3 || stack[stackTop] != 14)
                && (Game.gameIndex != 0 || stack[stackTop] != 18 && (stack[stackTop] != 17 || Game.state != 4 || Game.currentPile <= 1))
                && (Game.state != 8 || Game.sourcePile != Game.currentPile)) {
            if (Game.gameIndex == 1 && Game.state == 12) {
                System.arraycopy(stack, 0, savedStack, 0, 150);
                savedStackTop = stackTop;
            }
            stackTop = -1;
        }
        // Operands are pushed first and the type code last, so applyMoveRecord can read the type
        // from the top.
        switch (Game.state) {
            case 3:
                stack[++stackTop] = Game.moving[1];
                stack[++stackTop] = Game.moving[0];
                stack[++stackTop] = 18;
                return;
            case 4:
                stack[++stackTop] = Game.currentPile;
                stack[++stackTop] = 17;
                return;
            case 8:
                if (Game.sourcePile != Game.currentPile) {
                    if (Game.gameIndex != 1) {
                        stack[++stackTop] = Game.currentPile;
                        stack[++stackTop] = Game.sourcePile;
                        stack[++stackTop] = Game.movingCount;
                        stack[++stackTop] = 14;
                        return;
                    }
                    // Mode 1 packs the source pile in bits 16 and up, the target in bits 8 to 15
                    // and dealSteps in the low byte, stored as a one-entry type 19 record.
                    stack[++stackTop] = (Game.sourcePile << 16) + (Game.currentPile << 8) + Game.dealSteps;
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
                while (++n < Game.dealCount) {
                    // Bits 8 to 15 of dealInfo move to 16 to 23 and bits 16 and up move to 8 and
                    // up, with dealSteps below. dealInfo 0x030500 with dealSteps 4 gives 0x050304.
                    stack[++stackTop] = ((Game.dealInfo[n] << 8) & 0xff0000) + ((Game.dealInfo[n] >> 16) << 8) + Game.dealSteps;
                }
                stack[++stackTop] = Game.dealCount;
                stack[++stackTop] = 19;
                break;
            default:
                break;
        }
    }

    // move stack pop — restore the previous move
    public static void popMove(boolean merge) {
        if (Game.gameIndex == 4 && Game.state == 12) {
            stackTop = -1;
            return;
        }
        // With an empty stack, a fresh type 19 record is built from the current dealInfo.
        if (stackTop == -1) {
            int n = -1;
            while (++n < Game.dealCount) {
                stack[++stackTop] = ((Game.dealInfo[n] << 8) & 0xff0000) + ((Game.dealInfo[n] >> 16) << 8) + Game.dealSteps;
            }
            stack[++stackTop] = Game.dealCount;
            stack[++stackTop] = 19;
            return;
        }
        // Assumes the top is a type 19 record: count is the entry count under the code, and
        // stackTop now points at that count slot.
        int count = stack[--stackTop];
        if (merge) {
            stackTop--;
            int mergedValue = -1;
            int mergedIndex = -100;
            // If the last old entry shares bits 8 to 15 with dealInfo[0], it is joined with the
            // first new entry. The joined value is written over that new entry's slot after the
            // push, so the total becomes count - 1 + dealCount.
            if ((stack[stackTop] & 0xff00) == (Game.dealInfo[0] & 0xff00)) {
                mergedValue = (stack[stackTop] & 0xff0000) + (Game.dealInfo[0] >> 8 & 0xff00) + Game.dealSteps;
                mergedIndex = stackTop--;
                count--;
            }
            int n = -1;
            while (++n < Game.dealCount) {
                stack[++stackTop] = ((Game.dealInfo[n] << 8) & 0xff0000) + ((Game.dealInfo[n] >> 16) << 8) + Game.dealSteps;
            }
            stack[++stackTop] = count + Game.dealCount;
            stack[++stackTop] = 19;
            if (mergedIndex != -100) {
                stack[mergedIndex] = mergedValue;
            }
            return;
        }
        // stack[stackTop - count] is the record's first entry. If its top field differs from
        // currentPile, the count slot is reused as an extra entry, hence the + 1 in the new count.
        if (stack[stackTop - count] >> 16 != Game.currentPile) {
            stack[stackTop] = (stack[stackTop - count] & 0xff0000) + (Game.currentPile << 8) + Game.dealSteps;
            int n = -1;
            while (++n < Game.dealCount) {
                stack[++stackTop] = ((Game.dealInfo[n] << 8) & 0xff0000) + ((Game.dealInfo[n] >> 16) << 8) + Game.dealSteps;
            }
            stack[++stackTop] = count + Game.dealCount + 1;
            stack[++stackTop] = 19;
            return;
        }
        if (savedStackTop != -1) {
            System.arraycopy(savedStack, 0, stack, 0, 150);
            stackTop = savedStackTop;
            savedStackTop = -1;
            return;
        }
        // Drops the whole record: its entries plus the count slot, whose index stackTop already
        // holds, then the type slot is gone too.
        stackTop -= count + 1;
    }

    // apply stored move record — animate or restore immediately
    public final void applyMoveRecord() {
        if (stackTop == -1) {
            return;
        }
        // Operands are popped in reverse push order, and the final decrement removes the record's
        // last slot, so exactly one record is consumed.
        switch (stack[stackTop]) {
            case 14:
                Game.state = 14;
                Game.movingCount = stack[--stackTop];
                // The record was pushed as destination, source, count. Popping it the other way
                // round moves the cards from where they landed back to where they came from.
                int target = stack[--stackTop];
                int source = stack[--stackTop];
                Game.currentPile = source;
                Game.pickUp(Game.movingCount);
                Game.currentPile = target;
                Game.sourcePile = source;
                Game.frame = 0;
                // Mode 4 uses 3 steps without a cursor unless the destination is pile 0 or the
                // source is pile 9 or above; mode 3 never shows the cursor.
                int quick = Game.gameIndex != 4 || (Game.currentPile != 0 && Game.sourcePile >= 9) ? 0 : 1;
                int steps = quick != 0 ? 3 : 4;
                Game.steps = steps;
                Game.animLength = steps;
                Game.cursorVisible = (quick == 0 && Game.gameIndex != 3);
                if (Game.gameIndex != 3) {
                    App.playTrack(2);
                    break;
                }
                break;
            case 15:
                Game.state = 15;
                Game.sourcePile = Game.currentPile;
                Game.currentPile = stack[--stackTop];
                Game.beginTurnDown();
                break;
            case 16:
                Game.state = 16;
                Game.animCount = Game.pileSizes[0];
                // All of pile 0 goes into moving; 10 cards animate for 8 steps, while 3 or fewer
                // take 6.
                Game.animLength = Game.pileSizes[0] > 3 ? Game.animCount - 2 : 6;
                Game.steps = -1;
                Game.pileSizes[0] = 0;
                System.arraycopy(Game.piles[0], 0, Game.moving, 0, Game.animCount);
                Game.redrawTopRow();
                App.playTrack(6);
                break;
            case 17:
                Game.animLength = stack[--stackTop];
                enterState(17);
                break;
            case 18:
                Game.moving[0] = stack[--stackTop];
                Game.moving[1] = stack[--stackTop];
                // A second card is removed from pile 1 only when moving[1] is not -1.
                Game.pileSizes[1] -= Game.moving[1] != -1 ? 2 : 1;
                Game.redrawTopRow();
                Game.animCount = 4;
                Game.frame = 0;
                Game.state = 18;
                break;
            case 19:
                Game.dealCount = stack[--stackTop];
                int n = -1;
                // dealInfo is refilled in reverse, so dealInfo[0] gets the last entry pushed;
                // entries stay in their packed form.
                while (true) {
                    n++;
                    if (n >= Game.dealCount) {
                        break;
                    } else {
                        Game.dealInfo[n] = stack[--stackTop];
                    }
                }
                Game.dealFrame = -1;
                Game.frame = 3;
                Game.animLength = Game.dealSteps;
                Game.instantDeal = false;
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
                Game.drop();
                return;
            case 16:
                if (Game.gameIndex != 3) {
                    row = 1;
                } else {
                    row = 2;
                }
                Game.state = 1;
                int i = -1;
                while (true) {
                    i++;
                    if (i >= Game.animCount) {
                        break;
                    } else {
                        // moving[0] lands on top: with 3 cards, moving[0] goes to index 2 and
                        // moving[2] to index 0.
                        Game.piles[row][(Game.animCount - i) - 1] = Game.moving[i];
                    }
                }
                Game.pileSizes[row] = Game.animCount;
                if (Game.gameIndex == 3) {
                    PatienceGame.reserveDeals++;
                }
                if (Game.gameIndex == 0 && Game.limitedRedeals) {
                    SpiderSolitaireRules.extraDeals++;
                }
                Game.redrawTopRow();
                // A following type 18 record, or type 14 in mode 3, is applied right away, so
                // these reversals chain.
                if (stackTop > -1 && (stack[stackTop] == 18 || Game.gameIndex == 3 && stack[stackTop] == 14)) {
                    applyMoveRecord();
                }
                Game.storeGame();
                if (Game.gameIndex == 2) {
                    finishState();
                }
                App.releasePlayer();
                return;
            default:
                return;
        }
    }

    // ends the game, won or lost, two frames on
    public static boolean scheduleEnd(boolean won) {
        // The end waits two frames; the result is always true.
        Game.endWon = won;
        Game.endDelay = 2;
        return true;
    }
}
