/**
 * Runs a free-cell solitaire on sixteen piles. Slots 0-3 hold one card each, and 4-7 each build
 * one suit upward from rank 0. Slots 8-15 are the dealt columns, where runs fall by one rank with
 * alternating suit parity (card / 13 % 2). Key handlers move the cursor and step a state machine
 * held in Game.state: 1 is idle, 2 chooses a run's length, 7 carries a card, 8 animates the drop,
 * and 5, 12 and 19 animate or play queued moves. A longer run is parked through markSlots and
 * buildMoveList, its base card is carried by hand, and then remapMoves replays the parked cards
 * onto it. After each drop, buildMoves queues foundation moves until none qualify.
 */
public final class GameController extends MoveEngine {
  /**
   * One entry per cell and column: indexes 0-3 are slots 0-3 and indexes 4-11 are slots 8-15. -1
   * marks an occupied slot and 0 a free, unmarked one. Above 0xff, the high byte counts cards to
   * park there and the low byte is an animation counter, so 0x305 means three cards with counter
   * 5.
   */
  public static int		  cellStates[]	   = new int[12];
  private static int	  emptyCellCount;
  private static int	  emptyColumnCount;
  /**
   * Largest run that may move as one, set in enterState(2) from the free cells and empty columns.
   */
  private static int	  moveLimit;
  /**
   * True once the parking list has played and the run's base card is being carried, until the
   * return leg finishes; it switches enterState(12) and finishState between the two legs.
   */
  public static boolean	  pickupDone;
  /**
   * Holds the last result of buildMoves, so it is true while automatic foundation moves are queued
   * or playing.
   */
  public static boolean	  hintAvailable;
  /**
   * Destination set by a quick-send key or by an automatic move; -1 means the player chooses the
   * pile.
   */
  public static int		  targetSlot	   = -1;

  public final int getPileCount() {
    return 16;
  }

  public final int getFixedPileCount() {
    return 16;
  }

  public final void setUp() {
    int dealCounts[] = new int[16];
    int pileFlags[] = { 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10 };
    // Capacities follow the layout: one card per free cell, thirteen per foundation and twenty per
    // column.
    int capacities[] = { 1, 1, 1, 1, 13, 13, 13, 13, 20, 20, 20, 20, 20, 20, 20, 20 };
    int xpos[], ypos[]; // slot positions

    Game.gameIndex = 1;
    pickupDone = false;
    hintAvailable = false;

    xpos = new int[16];
    ypos = new int[16];

    // Top-row slot i sits at x = 7 + 28i, with 3 extra pixels after slot 3 to part cells from
    // foundations, so slot 4 sits at 122; the eight columns sit 29 pixels apart on the lower row.
    for (int i = -1; ++i < 8;) {
      xpos[i] = 7 + i * 28 + (i > 3 ? 3 : 0);
      ypos[i] = 6;
      xpos[i + 8] = 5 + i * 29;
      ypos[i + 8] = 54;
    }

    // The cursor starts on the first column, and cell 0 is remembered as the last top-row pile for
    // chooseTarget.
    lastTopPile = 0;

    lastTableauPile = 8;
    Game.currentPile = 8;
    faceDownOffset = 3;
    turnOffset = 8;

    faceUpOffset = 12;

    Game.cursorHeight = 45;
    Game.cursorWidth = 33;

    Game.topMargin = 44;
    Game.tileHeight = 5;

    Game.cardHeight = 39;
    Game.cardWidth = 27;

    Game.frames = Game.cardFrames;
    Game.faces = Game.cardFaces;

    initGame(16, pileFlags, dealCounts, capacities, xpos, ypos);
  }

  private static boolean isWon() {
    // Four foundations of thirteen cards means all 52 cards are home.
    if (Game.pileSizes[4] == 13 && Game.pileSizes[5] == 13
        && Game.pileSizes[6] == 13 && Game.pileSizes[7] == 13) {
      return true;
    }
    return false;
  }

  public final void handleUp() {
    // Ignored while the cursor is on the top row.
    if (Game.currentPile < 8) {
      return;
    }
    switch (Game.state) {
      case 1:
      case 7:
        chooseTarget();
        break;
      case 2: {
        // Grows the selection by one card. If that passes the bottom of the pile, or the new card
        // is not exactly one rank above the card over it with opposite parity, the count wraps to
        // 1. On a run 8 7 6, counts go 1, 2, 3 and then back to 1.
        int pile = Game.currentPile, c = Game.movingCount + 1;
        Game.movingCount = c;
        if (c > Game.pileSizes[pile]
            || Game.piles[pile][Game.pileSizes[pile] - c] % 13
                - Game.piles[pile][Game.pileSizes[pile] - c + 1] % 13 != 1
            || (Game.piles[pile][Game.pileSizes[pile] - c] / 13) % 2 == (Game.piles[pile][Game.pileSizes[pile] - c + 1] / 13)
                % 2) {
          c = Game.movingCount = 1;
        }
        // The pile is redrawn with the count clamped to moveLimit, and the real count is then
        // restored for markSlots and handleFire, which refuses counts above moveLimit.
        Game.cursorColor = (c <= moveLimit ? 0xff00eeff : 0x00ff0000);
        if (c > moveLimit) {
          Game.movingCount = moveLimit;
        }
        Game.redrawCurrentPile();
        Game.movingCount = c;
        markSlots(c);
        break;
      }
      default:
    }
  }

  public final void handleDown() {
    switch (Game.state) {
      case 1:
      case 7:
        if (Game.currentPile < 8) {
          chooseTarget();
        } else {
          Game.scrollToFit();
        }
        break;
      case 2:
        int pile = Game.currentPile;
        // Shrinking below one wraps to the full run: c walks up from the top while each pair
        // continues the run. With five cards whose top three form a run, c stops at 2 and the
        // count becomes 3. If the whole pile is a run, c reaches 0 and the count is the pile size.
        if (--Game.movingCount < 1) {
          int c = Game.pileSizes[pile];
          while (--c > 0 && Game.piles[pile][c - 1] % 13 - Game.piles[pile][c] % 13 == 1
              && (Game.piles[pile][c - 1] / 13) % 2 != (Game.piles[pile][c] / 13) % 2) {
          }
          Game.movingCount = Game.pileSizes[pile] - c;
        } else {
          // idx is the card just under the selected block. A count above moveLimit is clamped to
          // moveLimit unless idx and the card over it still continue the run.
          int idx = Game.pileSizes[pile] - Game.movingCount - 1;
          if (moveLimit < Game.movingCount
              && ((idx == 0)
                  || (Game.piles[pile][idx - 1] % 13 - Game.piles[pile][idx] % 13 != 1) || ((Game.piles[pile][idx - 1] / 13)
                  % 2 == (Game.piles[pile][idx] / 13) % 2))) {
            Game.movingCount = moveLimit;
          }
        }

        // Same clamp, redraw and restore step as in handleUp.
        Game.cursorColor = (Game.movingCount <= moveLimit ? 0xff00eeff : 0x00ff0000);
        int moveSavedSize = Game.movingCount;
        if (Game.movingCount > moveLimit) {
          moveSavedSize = Game.movingCount;
          Game.movingCount = moveLimit;
        }
        Game.redrawCurrentPile();
        Game.movingCount = moveSavedSize;
        markSlots(moveSavedSize);
    }
  }

  /**
   * Plans where the cnt - 1 cards above the run's base are parked, in index order and skipping
   * occupied entries. Each free cell takes one card and each empty column takes up to
   * emptyCellCount + 1. With 2 free cells and cnt 6, the cells take one card each and the first
   * empty column gets 0x300. Marks no longer needed get low byte 5 so that animate fades them, and
   * so do all marks when cnt is 1 or above moveLimit.
   */
  private static void markSlots(int cnt) {
    int toPark = cnt - 1;

    if (cnt <= moveLimit && toPark != 0) {
      for (int i = -1; ++i < cellStates.length;) {
        if ((cellStates[i] == -1) || toPark <= 0) {
          if (toPark <= 0 && cellStates[i] > 0xff && (cellStates[i] & 0xff) == 0) {
            cellStates[i] = (cellStates[i] & 0xff00) + 5;
          }
          continue;
        }
        if (i < 4) {
          cellStates[i] = 0x100;
          toPark--;
        } else {
          cellStates[i] = ((emptyCellCount + 1 < toPark ? emptyCellCount + 1 : toPark) << 8);
          toPark = (emptyCellCount + 1 < toPark ? toPark - (emptyCellCount + 1) : 0);
        }
      }
      return;
    }

    for (int i = -1; ++i < cellStates.length;) {
      if (cellStates[i] > 0xff && (cellStates[i] & 0xff) == 0) {
        cellStates[i] = (cellStates[i] & 0xff00) + 5;
      }
    }
  }

  public final void handleLeft() {
    stepBy(-1);
  }

  public final void handleRight() {
    stepBy(1);
  }

  /**
   * In states 1 and 7, the cursor steps through the top-row piles listed by collectSources or the
   * columns listed by collectTargets, depending on its row. In state 2, moving the cursor cancels
   * the count: the count resets to 1, all marks fade and the pile is redrawn.
   */
  private void stepBy(int offset) {
    switch (Game.state) {
      case 1:
      case 7:
        Game.setDragOrigin(Game.currentPile);
        if (Game.currentPile < 8) {
          shiftPile(collectSources(), offset);
        } else {
          shiftPile(collectTargets(), offset);
        }

        Game.steps = Game.animLength = 4;
        break;
      case 2: {
        Game.movingCount = 1000;
        Game.redrawCurrentPile();
        shiftPile(collectTargets(), offset);
        Game.cursorColor = 0xff00eeff;
        Game.movingCount = 1;
        markSlots(1);
        Game.redrawCurrentPile();
      }
        break;
      default:
    }
  }

  /**
   * Switches the cursor between rows. Leaving the top row, it returns to lastTableauPile if
   * collectTargets lists it, and otherwise goes to the first listed column.
   */
  private void chooseTarget() {
    Game.steps = Game.animLength = 4;

    if (Game.currentPile < 8) {
      lastTopPile = Game.currentPile;

      int count = collectTargets(), i = -1;
      while (++i < count) {
        if (cardSlots[i] == lastTableauPile) {
          Game.currentPile = lastTableauPile;
        }
      }
      if (Game.currentPile < 8) {
        Game.currentPile = cardSlots[0];
      }
    } else {
      // While carrying, a rank 0 card jumps to the lowest empty foundation, because once
      // currentPile drops below 8 the test fails for later slots. Any other card jumps to the
      // first pile listed by collectSources.
      if (Game.state == 7 && !pickupDone) {
        if (Game.moving[0] % 13 == 0) {
          int foundation = 3;
          while (++foundation < 8) {
            if (Game.currentPile > 7 && Game.pileSizes[foundation] == 0) {
              Game.currentPile = foundation;
            }
          }
        } else {
          int avail = collectSources();

          if (avail > 0) {
            lastTableauPile = Game.currentPile;
            Game.currentPile = cardSlots[0];
          }
        }
      }

      // When idle, the cursor goes back to lastTopPile if that is a nonempty free cell, and
      // otherwise to the first nonempty free cell.
      if (Game.state == 1) {
        if (Game.pileSizes[lastTopPile] == 0 || lastTopPile >= 4) {
          int avail = collectSources();
          if (avail > 0) {
            lastTableauPile = Game.currentPile;
            Game.currentPile = cardSlots[0];
          }
        } else {
          lastTableauPile = Game.currentPile;
          Game.currentPile = lastTopPile;
        }
      }
    }
  }

  public final void handleFire() {
    int pile = Game.currentPile;

    switch (Game.state) {
      case 1:
        // On a column whose top two cards form a run, fire starts count selection in state 2.
        // Otherwise it lifts the single top card into state 7.
        if (pile >= 8
            && Game.pileSizes[pile] != 1
            && Game.piles[pile][Game.pileSizes[pile] - 2] % 13
                - Game.piles[pile][Game.pileSizes[pile] - 1] % 13 == 1
            && (Game.piles[pile][Game.pileSizes[pile] - 2] / 13) % 2 != (Game.piles[pile][Game.pileSizes[pile] - 1] / 13)
                % 2) {
          Game.doublePressPending = true;
          Game.doublePressFrames = 10;

          enterState(2);
          App.playTrack(4);
        } else {
          Game.movingCount = 0;
          targetSlot = -1;
          enterState(7);

          if (pile > 7) {
            Game.doublePressPending = true;
            Game.doublePressFrames = 10;
          }
          App.playTrack(4);
        }
        break;
      case 2:
        // Counts above moveLimit are refused. One card is carried by hand; more cards go through
        // the parking list of state 12.
        if (Game.movingCount <= moveLimit) {
          enterState((Game.movingCount == 1 ? 7 : 12));
          App.playTrack(4);
        } else {
          App.playTrack(1);
        }
        break;
      case 7:
        // Fire while carrying drops the card on the current pile.
        finishState();
        break;
    }
  }

  public final void keyReleased() {
    Game.scrollLocked = false;
  }

  public final void runCommand(int key) {
    int i;

    switch (key) {
      // Sends the top card, or the carried card before any parking, to the lowest empty free cell;
      // the loop runs from 3 down to 0, so the last hit is the lowest. From idle the card is
      // lifted, and animate drops it on targetSlot once the lift reaches frame 3.
      case '1':
        if ((Game.state == 1 && Game.currentPile > 7) || (Game.state == 7 && !pickupDone)) {
          targetSlot = -1;

          i = 4;
          while (--i >= 0) {
            if (Game.pileSizes[i] == 0) {
              targetSlot = i;
            }
          }
          if (targetSlot != -1 && Game.state == 1) {
            Game.movingCount = 1;
            enterState(7);
            App.playTrack(3);
          } else {
            if (targetSlot == -1) {
              App.playTrack(1);
            } else {
              App.playTrack(3);
            }
          }
        }
        break;
      case '3':
        switch (Game.state) {
          case 1:
            applyMoveRecord();

            // applyMoveRecord counts as done only if it left state 1.
            if (Game.state != 1) {
              App.playTrack(2);
            } else {
              App.playTrack(1);
            }
            break;
          case 2:
            Game.endSelection();
            break;
          case 7: {
            // Pointing savedIndex at the card's source makes finishState drop it back there.
            savedIndex = Game.sourcePile;
            finishState();

            App.playTrack(2);
          }
            break;
        }
        break;
      case '7': {
        // Sends the top or carried card to a foundation: rank 0 goes to the lowest empty
        // foundation, and any other card goes to the one whose top card has the same suit and one
        // rank lower.
        if ((Game.state == 1) || (Game.state == 7 && !pickupDone)) {
          int card = (Game.state == 7 ? Game.moving[0]
              : Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1]);

          if (card % 13 == 0) {
            for (i = 8; --i > 3;) {
              if (Game.pileSizes[i] == 0) {
                targetSlot = i;
              }
            }
          } else {
            for (i = 8; --i > 3;) {
              if (Game.pileSizes[i] > 0
                  && card % 13 - Game.piles[i][Game.pileSizes[i] - 1] % 13 == 1
                  && card / 13 == Game.piles[i][Game.pileSizes[i] - 1] / 13) {
                targetSlot = i;
              }
            }
          }

          if (targetSlot != -1 && Game.state == 1) {
            enterState(7);
            App.playTrack(3);
          }
        }
      }
        break;
    }
  }

  public final void enterState(int target) {
    int i;
    switch (target) {
      case 2:
        Game.state = 2;
        Game.cursorVisible = true;
        Game.animLength = 0;
        Game.movingCount = 1;
        Game.cursorColor = 0xff00eeff;
        emptyCellCount = emptyColumnCount = 0;

        // cellStates holds slots 0-3 followed by slots 8-15
        int cell = -1;
        for (i = -1; ++i < 16;) {
          if (i < 4 || i > 7) {
            cellStates[++cell] = (Game.pileSizes[i] == 0 ? 0 : -1);
            if (i < 4) {
              emptyCellCount += (Game.pileSizes[i] == 0 ? 1 : 0);
            } else {
              emptyColumnCount += (Game.pileSizes[i] == 0 ? 1 : 0);
            }
          }
        }

        // Equals (emptyColumns + 1) * (emptyCells + 1). Two free cells and one empty column give 1
        // * 3 + 3 = 6, and none of either give 1.
        moveLimit = (emptyColumnCount * (emptyCellCount + 1) + emptyCellCount + 1);

        Game.redrawCurrentPile();
        break;
      case 5:
        Game.state = 5;

        // Each parking mark's low byte is set to 2, or to 5 under instantDeal, as the start of the
        // count that animate runs past 5.
        for (i = -1; ++i < cellStates.length;) {
          if (cellStates[i] > 0xff) {
            cellStates[i] = (cellStates[i] & 0xff00) + (Game.instantDeal ? 5 : 2);
          }
        }
        if (Game.instantDeal) {
          finishState();
        }
        break;
      case 7:
        Game.cursorVisible = true;
        Game.cursorColor = 0xff00eeff;
        Game.movingCount = 1;
        // Reads the old state before overwriting it. Coming from state 5, the lift starts at frame
        // 1, or 3 under instantDeal; otherwise it starts at 0, and animate raises it to 3.
        Game.frame = (Game.state == 5 ? (Game.instantDeal ? 3 : 1) : 0);
        Game.dragPile = -1;
        Game.steps = Game.animLength = 4;
        Game.state = 7;
        Game.pickUp(Game.movingCount);
        return;
      case 12:
        Game.state = 12;

        // With no automatic move pending, this either builds and records the parking list on the
        // first leg or reverses it onto the new pile on the second leg; with one pending, it plays
        // the list from buildMoves.
        if (!hintAvailable) {
          Game.instantDeal = false;

          if (!pickupDone) {
            buildMoveList();

            pushMoveRecord();
          } else {
            remapMoves(Game.currentPile);

            popMove(false);
          }
        } else {
          popMove(true);
          Game.dealFrame = -1;
        }
        Game.frame = 3;
        Game.animLength = Game.dealSteps;
        break;
    }
  }

  public final void finishState() {
    int previousState = Game.state;
    switch (Game.state) {
      case 5:
        Game.drawCells(true);
        enterState(7);
        break;
      case 8:
        // A drop that ends carrying a run's base card goes straight to replaying the parked cards
        // onto it.
        Game.drop();

        if (pickupDone) {
          Game.drawCells(false);
          enterState(12);
          break;
        }

        pushMoveRecord();

        // A quick-send leaves the cursor on its source pile rather than on the destination.
        if (targetSlot != -1) {
          targetSlot = -1;
          Game.currentPile = Game.sourcePile;
        }

        // The dealInfo list from buildMoves is played as is by state 12.
        if ((hintAvailable = buildMoves(false))) {
          Game.instantDeal = false;
          targetSlot = Game.currentPile;

          enterState(12);
        } else {
          Game.state = 1;
          chooseSource();
          Game.placePointer();
        }
        break;
      case 12:
        if (Game.instantDeal) {
          // instantDeal survives only into a further playback: more automatic moves or the return
          // leg of a parked move.
          Game.instantDeal = hintAvailable || !pickupDone;
        }

        // The parking leg has ended and the run's base card sits on the source pile of the first
        // move. The cursor goes there, and state 5 animates the marks before that card is lifted.
        if (!pickupDone && !hintAvailable) {
          pickupDone = true;
          Game.currentPile = (Game.dealInfo[0] >> 8) & 0xff;

          enterState(5);
        } else {
          Game.state = 1;

          if (!hintAvailable) {
            // After the return leg, the marks are cleared and automatic moves are checked again.
            for (int i = -1; ++i < cellStates.length;) {
              cellStates[i] = 0;
            }

            if ((hintAvailable = buildMoves(false))) {
              Game.instantDeal = false;
              targetSlot = Game.currentPile;

              enterState(12);
            }
          } else {
            // After an automatic move, the cursor starts from the pile held in targetSlot and the
            // check repeats, so moves chain until buildMoves finds none.
            Game.currentPile = targetSlot;
            targetSlot = -1;

            chooseSource();

            if ((hintAvailable = buildMoves(false))) {
              targetSlot = Game.currentPile;

              enterState(12);
            }
          }
          pickupDone = false;
          Game.placePointer();
        }
        break;
      case 19:
        Game.state = 1;
        chooseSource();
        Game.placePointer();
        break;
      case 7: {
        // Switches to the drop animation of state 8 and decides which pile receives the card. A
        // preset targetSlot or savedIndex is used as is. Otherwise, a nonempty cell or column
        // takes the card only if its top card is one rank higher with opposite parity, while a
        // foundation or an empty cell or column is taken without a rank test. A refused drop sends
        // the card back to its source.
        Game.state = 8;
        Game.cursorVisible = true;
        Game.frame = 3;
        Game.steps = Game.animLength = 4;
        Game.dragPile = -1;
        Game.setDragOrigin(Game.currentPile);

        if (targetSlot != -1) {
          Game.currentPile = targetSlot;
          return;
        }
        if (savedIndex != -1) {
          if (Game.currentPile == savedIndex) {
            // Landing on the pile the card started from needs no travel steps.
            Game.steps = 0;
          }

          Game.currentPile = savedIndex;
          savedIndex = -1;
          return;
        }
        int src = Game.sourcePile;
        if (Game.currentPile != src) {
          if ((Game.currentPile <= 3 || Game.currentPile >= 8)
              && Game.pileSizes[Game.currentPile] > 0) {
            if ((Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1] % 13 - Game.moving[0]
                % 13) == 1
                && (Game.piles[Game.currentPile][Game.pileSizes[Game.currentPile] - 1] / 13) % 2 != (Game.moving[0] / 13)
                    % 2) {
              src = Game.currentPile;
            }
          } else {
            src = Game.currentPile;
          }
        }

        if (src == Game.currentPile) {
          Game.steps = 0;
          App.playTrack(4);
        } else {
          Game.currentPile = src;
          App.playTrack(1);
        }
        break;
      }
    }

    if (isWon()) {
      scheduleEnd(true);
    }

    // The game is stored each time play comes back to idle from another state.
    if (Game.state == 1 && previousState != 1) {
      Game.storeGame();
    }
  }

  /**
   * Moves the cursor off a pile that cannot supply a card; every caller sets state 1 first. From a
   * foundation, it goes to the first nonempty column, remembering the foundation, or else to the
   * first nonempty cell. From an empty column, it goes to the first nonempty column if that is
   * higher-numbered, else to the nearest lower-numbered one, falling back to cells. From an empty
   * cell, it tries cells first and then columns.
   */
  private void chooseSource() {
    int pile = Game.currentPile;

    if (pile > 3 && pile < 8) {
      int avail;

      if (collectTargets() > 0) {
        lastTopPile = pile;
        Game.currentPile = cardSlots[0];
      } else {
        avail = collectSources();

        if (avail > 0) {
          Game.currentPile = cardSlots[0];
        }
      }
    } else {
      if (pile > 7) {
        int avail;

        if (Game.pileSizes[pile] == 0) {
          if ((avail = collectTargets()) > 0) {
            if (pile < cardSlots[0]) {
              Game.currentPile = cardSlots[0];
            } else {
              int j = -1;

              while (++j < avail && cardSlots[j] < pile) {
                Game.currentPile = cardSlots[j];
              }
            }
          } else {
            avail = collectSources();

            if (avail > 0) {
              Game.currentPile = cardSlots[0];
            }
          }
        }
      } else {
        int avail;

        if (Game.pileSizes[pile] == 0) {
          avail = collectSources();
          if (avail > 0) {
            Game.currentPile = cardSlots[0];
          } else {
            avail = collectTargets();

            if (avail > 0) {
              Game.currentPile = cardSlots[0];
            }
          }
        }
      }
    }
  }

  public final void dealNewGame() {
    int merged[] = new int[52];
    int shuffled[] = new int[52];

    // Starts from the ordered deck 0..51.
    int c = -1;
    while (++c < 52) {
      shuffled[c] = c;
    }

    // ten passes: interleave the deck from both ends, then move it over in random-sized chunks
    int col;

    for (int i = -1; ++i < 10;) {
      for (c = -1; ++c < 26;) {
        // Each pass interleaves the deck with its reverse: first card, last card, second card,
        // second-to-last, and so on.
        merged[c << 1] = shuffled[c];
        merged[c + c + 1] = shuffled[51 - c];
      }

      int chunk;
      // The deck is then rebuilt from the end of that order, in chunks of nextRandom() % 6 + 4
      // capped at the cards left. A first chunk of 5 makes shuffled[0..4] equal merged[47..51].
      for (c = 0; c < 52; c += chunk) {
        chunk = Math.min(PngEncoder.nextRandom() % 6 + 4, 52 - c);

        for (int j = -1; ++j < chunk;) {
          shuffled[c + j] = merged[52 - c - chunk + j];
        }
      }
    }
    // shuffling ends here. Now, populate table
    c = -1;
    // Cards are dealt round-robin onto columns 8-15, so columns 8-11 get seven cards and 12-15 get
    // six. pileSizes is added to, so the columns must start empty.
    while (++c < 52) {
      Game.piles[(col = c % 8 + 8)][Game.pileSizes[col]++] = shuffled[c];
    }
  }

  /**
   * Turns the marks from markSlots into dealInfo entries packed as (destination << 16) + (source
   * << 8) + Game.dealSteps, with column indexes mapped back by adding 4. Fading marks are dropped
   * first. When the cards to park outnumber the free cells, each marked column is filled like a
   * smaller run: count - 1 cards go to unoccupied cells and later columns, one card goes to the
   * column, and those parked cards then follow it.
   */
  private static void buildMoveList() {
    Game.drawPileCards(Game.currentPile);

    int spcnt = -1, cnt;
    int x1 = Game.movingCount - 1;
    int id1 = Game.currentPile << 8;

    for (int i = -1; ++i < cellStates.length;) {
      if (cellStates[i] > 0xff && (cellStates[i] & 0xff) > 0) {
        cellStates[i] = 0;
      }
    }

    if (x1 > emptyCellCount) {

      for (int i = 3; ++i < cellStates.length;) {
        if (cellStates[i] > 0xff) {
          cnt = (cellStates[i] >> 8) - 1;
          x1 = spcnt;
          for (int j = -1; ++j < cellStates.length;) {
            if ((cnt > 0) && cellStates[j] != -1 && (j < 4 || j > i)) {
              Game.dealInfo[++spcnt] = (((j < 4 ? j : j + 4) << 16) + id1 + Game.dealSteps);
              cnt--;
            }
          }

          cnt = (cellStates[i] >> 8) - 1;
          Game.dealInfo[++spcnt] = ((i + 4 << 16) + id1 + Game.dealSteps);

          // Walks the entries just added backwards; dealInfo[j] >> 8 & 0xff00 moves each entry's
          // destination byte into the source position.
          for (int j = spcnt; --j > x1;) {
            if (cnt > 0) {
              Game.dealInfo[++spcnt] = ((i + 4 << 16) + (Game.dealInfo[j] >> 8 & 0xff00) + Game.dealSteps);
              cnt--;
            }
          }
        }
      }
    }

    // The remaining parked cards go one to each marked free cell.
    for (int i = -1; ++i < 4;) {
      if (cellStates[i] > 0xff) {
        Game.dealInfo[++spcnt] = ((i << 16) + id1 + Game.dealSteps);
      }
    }
    Game.dealCount = ++spcnt;
    // dealFrame is reset to -1, so the first increment in animate brings it to 0.
    Game.dealFrame = -1;
  }

  /**
   * Builds the return leg by reversing the list and swapping each move end for end. Moves out of
   * the original pile (the source of entry 0) instead become moves from their destination into
   * slot, so a parking move 9 -> 0 with slot 12 becomes 0 -> 12. revlist holds 100 entries, so
   * dealCount must not exceed that.
   */
  private static void remapMoves(int slot) {
    int id = (Game.dealInfo[0] >> 8) & 0x000000ff;
    int revlist[] = new int[100], j;

    for (j = Game.dealCount; --j >= 0;) {
      if (((Game.dealInfo[j] >> 8) & 0x000000ff) == id) {
        revlist[Game.dealCount - j - 1] = (slot << 16) + ((Game.dealInfo[j] >> 16) << 8) + Game.dealSteps;
      } else {
        revlist[Game.dealCount - j - 1] = ((Game.dealInfo[j] << 8) & 0x00ff0000)
            + ((Game.dealInfo[j] >> 8) & 0x0000ff00) + Game.dealSteps;
      }
    }
    System.arraycopy(revlist, 0, Game.dealInfo, 0, Game.dealCount);
    Game.dealFrame = -1;
  }

  public final void animate() {
    switch (Game.state) {
      case 5:
        // Counts each parked mark's low byte up, and animCount keeps the last value read. Starting
        // from 2, the state ends on the fourth tick, when animCount reads 6.
        for (int i = -1; ++i < cellStates.length;) {
          if (cellStates[i] > 0xff && (cellStates[i] & 0xff) <= 5) {
            Game.animCount = ++cellStates[i] & 0xff;
          }
        }

        if (Game.animCount > 5 || Game.instantDeal) {
          finishState();
        }
        break;
      case 2:
        Game.animLength++;

        // Fading marks count down and clear to 0 when their low byte runs out.
        for (int i = -1; ++i < cellStates.length;) {
          if (cellStates[i] > 0 && (cellStates[i] & 0xff) > 0) {
            cellStates[i]--;
            if ((cellStates[i] & 0xff) == 0) {
              cellStates[i] = 0;
            }
          }
        }
        break;
      case 7:
        Game.dealFrame++;
        // Travel steps tick down first; once they reach 0, the drag origin is set to the current
        // pile on each tick.
        if (Game.steps > 0) {
          Game.steps--;
        } else {
          Game.setDragOrigin(Game.currentPile);
        }

        if (Game.frame < 3) {
          Game.frame++;
        }

        // A quick-send drops automatically once the lift reaches frame 3.
        if (targetSlot != -1 && Game.frame == 3) {
          finishState();
        }
        break;
      case 19:

        // Under instantDeal the whole list plays in one call until finishState changes the state;
        // otherwise one step plays per call. The list is done when the low byte of its last entry
        // reads 0.
        do {
          Game.dealFrame++;
          Game.dealStep();
          Game.dealLand();

          if ((Game.dealInfo[Game.dealCount - 1] & 0xff) == 0) {
            finishState();
          }
        } while (Game.instantDeal && Game.state == 19);
        break;
      case 12:
        do {
          Game.dealFrame++;
          Game.dealStep();
          Game.dealLand();

          if ((Game.dealInfo[Game.dealCount - 1] & 0xff) == 0) {
            finishState();
          }
        } while (Game.instantDeal && Game.state == 12);
        break;
      case 8:
        // Waits out the travel steps, then counts frame down from 3 to 0 before the drop.
        if (Game.steps > 0) {
          Game.steps--;
          break;
        }
        if (--Game.frame <= 0) {
          finishState();
        }
    }
  }

  /**
   * Fills cardSlots with column numbers in order and returns how many were added. Outside state 7,
   * only nonempty columns count. While carrying, every column counts, except that columns marked
   * for parked cards are left out once pickupDone is set.
   */
  private static int collectTargets() {
    int targets = -1;

    for (int i = 7; ++i < 16;) {
      if (((Game.state != 7 && Game.pileSizes[i] > 0) || (Game.state == 7 && (!pickupDone || cellStates[i - 4] < 0xff)))) {
        cardSlots[++targets] = i;
      }
    }
    return ++targets;
  }

  /**
   * Fills cardSlots with top-row piles and returns the count. When idle, these are the nonempty
   * free cells. While carrying, they are the empty free cells, then the foundations that take
   * moving[0]: same suit and one rank up, or an empty foundation for rank 0.
   */
  private static int collectSources() {
    int sources = -1;

    for (int i = -1; ++i < 4;) {
      if (((Game.state == 1 && Game.pileSizes[i] > 0) || (Game.state == 7 && Game.pileSizes[i] == 0))) {
        cardSlots[++sources] = i;
      }
    }

    if (Game.state == 7) {
      for (int i = 3; ++i < 8;) {
        if ((Game.pileSizes[i] > 0
            && Game.piles[i][Game.pileSizes[i] - 1] / 13 == Game.moving[0] / 13 && Game.moving[0]
            % 13 - Game.piles[i][Game.pileSizes[i] - 1] % 13 == 1)
            || (Game.pileSizes[i] == 0 && Game.moving[0] % 13 == 0)) {
          cardSlots[++sources] = i;
        }
      }
    }
    return ++sources;
  }

  /**
   * Queues foundation moves for the top card of each free cell and column. A rank 0 card claims
   * the lowest foundation that is empty and unclaimed in this pass. Another card goes up when its
   * foundation height equals its rank, both opposite-parity foundations reach rank - 1 (always
   * true for rank 1), and the other same-parity suit is fewer than 3 ranks behind. Rank 4 with
   * opposite suits at 3 and its partner at 2 gives 4 - 2 = 2, so the card moves.
   */
  private static boolean buildMoves(boolean append) {
    int h[] = new int[16], dst = 0; // number of cards in each of slots 4-7
    int foundationOf[] = { -1, -1, -1, -1 }; // slot holding each suit
    int d, s, same, srcsuit, couldbeEmpty;
    int card;
    int rank;
    boolean canmove = false;

    if (!append) { // a new chain
      Game.dealCount = 0;
    }
    for (int i = 3; ++i < 8;) {
      h[i] = (Game.pileSizes[i] > 0 ? Game.pileSizes[i] : 0);
      if (Game.pileSizes[i] > 0) {
        foundationOf[Game.piles[i][0] / 13] = i;
      }
    }
    // now scanning cards
    for (int src = -1; ++src < 16;) {
      // skip slots 4-7 and empty slots
      if ((src >= 4 && src <= 7) || Game.pileSizes[src] <= 0) {
        continue;
      }

      // Suit is card / 13 and rank is card % 13; only the top card of each source is considered,
      // so each source adds at most one move per call.
      srcsuit = (card = Game.piles[src][Game.pileSizes[src] - 1]) / 13;
      rank = card % 13;

      // a rank 0 card goes to the lowest empty, unclaimed slot of 4-7
      if (rank == 0) {
        for (int i = 8; --i > 3;) {
          if (Game.pileSizes[i] == 0 && h[i] == 0) {
            dst = i;
          }
        }
        h[dst] = 1;
        Game.dealInfo[++Game.dealCount - 1] = (dst << 16) + (src << 8) + Game.dealSteps;
        canmove = true;
        continue;
      }

      d = (srcsuit + 1) % 2; // opposite colors
      s = d + 2;
      same = (srcsuit + 2) % 4; // other suit of the same color

      if (foundationOf[same] == -1) {
        couldbeEmpty = rank;
      } else {
        couldbeEmpty = rank - h[foundationOf[same]];
      }

      if (foundationOf[srcsuit] != -1 && h[foundationOf[srcsuit]] == rank
          && (foundationOf[d] == -1 && rank == 1 || (foundationOf[d] != -1 && h[foundationOf[d]] >= rank - 1))
          && (foundationOf[s] == -1 && rank == 1 || (foundationOf[s] != -1 && h[foundationOf[s]] >= rank - 1)) && couldbeEmpty < 3) {

        canmove = true;
        h[src]++;
        Game.dealInfo[++Game.dealCount - 1] = ((foundationOf[srcsuit] << 16) + (src << 8) + Game.dealSteps);
      }
    }
    return canmove;
  }
}
