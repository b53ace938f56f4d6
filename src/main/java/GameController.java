public final class GameController extends MoveEngine {
  public static int		  cellStates[]	   = new int[12];
  private static int	  emptyLeftCount;
  private static int	  emptyRightCount;
  private static int	  moveLimit;
  public static boolean	  pickupDone;
  public static boolean	  hintAvailable;
  public static int		  targetSlot	   = -1;

  public final int slotCount() {
    return 16;
  }

  public final int stackCount() {
    return 16;
  }

  public final void initialize() {
    int cardcnt[] = new int[16];
    int minvals[] = { 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10 };
    int maxvals[] = { 1, 1, 1, 1, 13, 13, 13, 13, 20, 20, 20, 20, 20, 20, 20, 20 };
    int xpos[], ypos[]; // slot positions

    GameCanvas.mode = 1;
    pickupDone = false;
    hintAvailable = false;

    xpos = new int[16];
    ypos = new int[16];

    for (int i = -1; ++i < 8;) {
      xpos[i] = 7 + i * 28 + (i > 3 ? 3 : 0);
      ypos[i] = 6;
      xpos[i + 8] = 5 + i * 29;
      ypos[i + 8] = 54;
    }

    pileIndex = 0;

    cursorX = 8;
    GameCanvas.cursorSlot = 8;
    drawCount = 3;
    undoDepth = 8;

    phase = 12;

    GameCanvas.stockX = 45;
    GameCanvas.stockY = 33;

    GameCanvas.wasteX = 44;
    GameCanvas.wasteY = 5;

    GameCanvas.tableX = 39;
    GameCanvas.tableY = 27;

    GameCanvas.rankImages = GameCanvas.rankSource;
    GameCanvas.suitImages = GameCanvas.suitSource;

    setupBoard(16, minvals, cardcnt, maxvals, xpos, ypos);
  }

  private static boolean inCycle() {
    if (GameCanvas.cellCount[4] == 13 && GameCanvas.cellCount[5] == 13
        && GameCanvas.cellCount[6] == 13 && GameCanvas.cellCount[7] == 13) {
      return true;
    }
    return false;
  }

  public final void advanceCursor() {
    if (GameCanvas.cursorSlot < 8) {
      return;
    }
    switch (GameCanvas.state) {
      case 1:
      case 7:
        chooseTarget();
        break;
      case 2: {
        int stack = GameCanvas.cursorSlot, c = GameCanvas.moveSize + 1;
        GameCanvas.moveSize = c;
        if (c > GameCanvas.cellCount[stack]
            || GameCanvas.cards[stack][GameCanvas.cellCount[stack] - c] % 13
                - GameCanvas.cards[stack][GameCanvas.cellCount[stack] - c + 1] % 13 != 1
            || (GameCanvas.cards[stack][GameCanvas.cellCount[stack] - c] / 13) % 2 == (GameCanvas.cards[stack][GameCanvas.cellCount[stack] - c + 1] / 13)
                % 2) {
          c = GameCanvas.moveSize = 1;
        }
        GameCanvas.colorShadow = (c <= moveLimit ? 0xff00eeff : 0x00ff0000);
        int c1 = c;
        if (c > moveLimit) {
          c1 = c;
          GameCanvas.moveSize = moveLimit;
        }
        GameCanvas.drawStack();
        GameCanvas.moveSize = c1;
        markSlots(c1);
        break;
      }
      default:
    }
  }

  public final void handleMove() {
    switch (GameCanvas.state) {
      case 1:
      case 7:
        if (GameCanvas.cursorSlot < 8) {
          chooseTarget();
        } else {
          GameCanvas.layoutPanel();
        }
        break;
      case 2:
        int stack = GameCanvas.cursorSlot;
        if (--GameCanvas.moveSize < 1) {
          int c = GameCanvas.cellCount[stack];
          while (--c > 0 && GameCanvas.cards[stack][c - 1] % 13 - GameCanvas.cards[stack][c] % 13 == 1
              && (GameCanvas.cards[stack][c - 1] / 13) % 2 != (GameCanvas.cards[stack][c] / 13) % 2) {
          }
          GameCanvas.moveSize = GameCanvas.cellCount[stack] - c;
        } else {
          int idx = GameCanvas.cellCount[stack] - GameCanvas.moveSize - 1;
          if (moveLimit < GameCanvas.moveSize
              && ((idx == 0)
                  || (GameCanvas.cards[stack][idx - 1] % 13 - GameCanvas.cards[stack][idx] % 13 != 1) || ((GameCanvas.cards[stack][idx - 1] / 13)
                  % 2 == (GameCanvas.cards[stack][idx] / 13) % 2))) {
            GameCanvas.moveSize = moveLimit;
          }
        }

        GameCanvas.colorShadow = (GameCanvas.moveSize <= moveLimit ? 0xff00eeff : 0x00ff0000);
        int moveSavedSize = GameCanvas.moveSize;
        if (GameCanvas.moveSize > moveLimit) {
          moveSavedSize = GameCanvas.moveSize;
          GameCanvas.moveSize = moveLimit;
        }
        GameCanvas.drawStack();
        GameCanvas.moveSize = moveSavedSize;
        markSlots(moveSavedSize);
    }
  }

  private static void markSlots(int cnt) {
    int cnt1 = cnt - 1;

    if (cnt <= moveLimit && cnt1 != 0) {
      for (int i = -1; ++i < cellStates.length;) {
        if ((cellStates[i] == -1) || cnt1 <= 0) {
          if (cnt1 <= 0 && cellStates[i] > 0xff && (cellStates[i] & 0xff) == 0) {
            cellStates[i] = (cellStates[i] & 0xff00) + 5;
          }
          continue;
        }
        if (i < 4) {
          cellStates[i] = 0x100;
          cnt1--;
        } else {
          cellStates[i] = ((emptyLeftCount + 1 < cnt1 ? emptyLeftCount + 1 : cnt1) << 8);
          cnt1 = (emptyLeftCount + 1 < cnt1 ? cnt1 - (emptyLeftCount + 1) : 0);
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

  public final void handleRedeal() {
    stepBy(-1);
  }

  public final void handleUndo() {
    stepBy(1);
  }

  private void stepBy(int offset) {
    switch (GameCanvas.state) {
      case 1:
      case 7:
        GameCanvas.selectColumn(GameCanvas.cursorSlot);
        if (GameCanvas.cursorSlot < 8) {
          moveSelection(collectSources(), offset);
        } else {
          moveSelection(collectTargets(), offset);
        }

        GameCanvas.delay = GameCanvas.waitFrames = 4;
        break;
      case 2: {
        GameCanvas.moveSize = 1000;
        GameCanvas.drawStack();
        moveSelection(collectTargets(), offset);
        GameCanvas.colorShadow = 0xff00eeff;
        GameCanvas.moveSize = 1;
        markSlots(1);
        GameCanvas.drawStack();
      }
        break;
      default:
    }
  }

  private void chooseTarget() {
    GameCanvas.delay = GameCanvas.waitFrames = 4;

    if (GameCanvas.cursorSlot < 8) {
      pileIndex = GameCanvas.cursorSlot;

      int count = collectTargets(), i = -1;
      while (++i < count) {
        if (cardSlots[i] == cursorX) {
          GameCanvas.cursorSlot = cursorX;
        }
      }
      if (GameCanvas.cursorSlot < 8) {
        GameCanvas.cursorSlot = cardSlots[0];
      }
    } else {
      if (GameCanvas.state == 7 && !pickupDone) {
        if (GameCanvas.tempBuf[0] % 13 == 0) {
          int spd = 3;
          while (++spd < 8) {
            if (GameCanvas.cursorSlot > 7 && GameCanvas.cellCount[spd] == 0) {
              GameCanvas.cursorSlot = spd;
            }
          }
        } else {
          int avail = collectSources();

          if (avail > 0) {
            cursorX = GameCanvas.cursorSlot;
            GameCanvas.cursorSlot = cardSlots[0];
          }
        }
      }

      if (GameCanvas.state == 1) {
        if (GameCanvas.cellCount[pileIndex] == 0 || pileIndex >= 4) {
          int avail = collectSources();
          if (avail > 0) {
            cursorX = GameCanvas.cursorSlot;
            GameCanvas.cursorSlot = cardSlots[0];
          }
        } else {
          cursorX = GameCanvas.cursorSlot;
          GameCanvas.cursorSlot = pileIndex;
        }
      }
    }
  }

  public final void handleHint() {
    int stack = GameCanvas.cursorSlot;

    switch (GameCanvas.state) {
      case 1:
        if (stack >= 8
            && GameCanvas.cellCount[stack] != 1
            && GameCanvas.cards[stack][GameCanvas.cellCount[stack] - 2] % 13
                - GameCanvas.cards[stack][GameCanvas.cellCount[stack] - 1] % 13 == 1
            && (GameCanvas.cards[stack][GameCanvas.cellCount[stack] - 2] / 13) % 2 != (GameCanvas.cards[stack][GameCanvas.cellCount[stack] - 1] / 13)
                % 2) {
          GameCanvas.autoMoveOn = true;
          GameCanvas.pauseTicks = 10;

          changeState(2);
          App.playTrack(4);
        } else {
          GameCanvas.moveSize = 0;
          targetSlot = -1;
          changeState(7);

          if (stack > 7) {
            GameCanvas.autoMoveOn = true;
            GameCanvas.pauseTicks = 10;
          }
          App.playTrack(4);
        }
        break;
      case 2:
        if (GameCanvas.moveSize <= moveLimit) {
          changeState((GameCanvas.moveSize == 1 ? 7 : 12));
          App.playTrack(4);
        } else {
          App.playTrack(1);
        }
        break;
      case 7:
        handleStack();
        break;
    }
  }

  public final void handleSelect() {
    GameCanvas.selectActive = false;
  }

  public final void handleKey(int key) {
    int i;

    switch (key) {
      case 49: // key '1'
        if ((GameCanvas.state == 1 && GameCanvas.cursorSlot > 7) || (GameCanvas.state == 7 && !pickupDone)) {
          targetSlot = -1;

          i = 4;
          while (--i >= 0) {
            if (GameCanvas.cellCount[i] == 0) {
              targetSlot = i;
            }
          }
          if (targetSlot != -1 && GameCanvas.state == 1) {
            GameCanvas.moveSize = 1;
            changeState(7);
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
      case 51: // key '3'
        switch (GameCanvas.state) {
          case 1:
            applyMoveRecord();

            if (GameCanvas.state != 1) {
              App.playTrack(2);
            } else {
              App.playTrack(1);
            }
            break;
          case 2:
            GameCanvas.startFlip();
            break;
          case 7: {
            savedIndex = GameCanvas.lastCursor;
            handleStack();

            App.playTrack(2);
          }
            break;
        }
        break;
      case 55: { // key '7'
        if ((GameCanvas.state == 1) || (GameCanvas.state == 7 && !pickupDone)) {
          int crd = (GameCanvas.state == 7 ? GameCanvas.tempBuf[0]
              : GameCanvas.cards[GameCanvas.cursorSlot][GameCanvas.cellCount[GameCanvas.cursorSlot] - 1]);

          if (crd % 13 == 0) {
            for (i = 8; --i > 3;) {
              if (GameCanvas.cellCount[i] == 0) {
                targetSlot = i;
              }
            }
          } else {
            for (i = 8; --i > 3;) {
              if (GameCanvas.cellCount[i] > 0
                  && crd % 13 - GameCanvas.cards[i][GameCanvas.cellCount[i] - 1] % 13 == 1
                  && crd / 13 == GameCanvas.cards[i][GameCanvas.cellCount[i] - 1] / 13) {
                targetSlot = i;
              }
            }
          }

          if (targetSlot != -1 && GameCanvas.state == 1) {
            changeState(7);
            App.playTrack(3);
          }
        }
      }
        break;
    }
  }

  public final void changeState(int st) {
    int i;
    switch (st) {
      case 2:
        GameCanvas.state = 2;
        GameCanvas.redraw = true;
        GameCanvas.waitFrames = 0;
        GameCanvas.moveSize = 1;
        GameCanvas.colorShadow = 0xff00eeff;
        emptyLeftCount = emptyRightCount = 0;

        // cellStates holds slots 0-3 followed by slots 8-15
        int cell = -1;
        for (i = -1; ++i < 16;) {
          if (i < 4 || i > 7) {
            cellStates[++cell] = (GameCanvas.cellCount[i] == 0 ? 0 : -1);
            if (i < 4) {
              emptyLeftCount += (GameCanvas.cellCount[i] == 0 ? 1 : 0);
            } else {
              emptyRightCount += (GameCanvas.cellCount[i] == 0 ? 1 : 0);
            }
          }
        }

        moveLimit = (emptyRightCount * (emptyLeftCount + 1) + emptyLeftCount + 1);

        GameCanvas.drawStack();
        break;
      case 5:
        GameCanvas.state = 5;

        for (i = -1; ++i < cellStates.length;) {
          if (cellStates[i] > 0xff) {
            cellStates[i] = (cellStates[i] & 0xff00) + (GameCanvas.finishing ? 5 : 2);
          }
        }
        if (GameCanvas.finishing) {
          handleStack();
        }
        break;
      case 7:
        GameCanvas.redraw = true;
        GameCanvas.colorShadow = 0xff00eeff;
        GameCanvas.moveSize = 1;
        GameCanvas.fade = (GameCanvas.state == 5 ? (GameCanvas.finishing ? 3 : 1) : 0);
        GameCanvas.pickIndex = -1;
        GameCanvas.delay = GameCanvas.waitFrames = 4;
        GameCanvas.state = 7;
        GameCanvas.highlightRange(GameCanvas.moveSize);
        return;
      case 12:
        GameCanvas.state = 12;

        if (!hintAvailable) {
          GameCanvas.finishing = false;

          if (!pickupDone) {
            buildMoveList();

            pushMoveRecord();
          } else {
            remapMoves(GameCanvas.cursorSlot);

            replayMoves(false);
          }
        } else {
          replayMoves(true);
          GameCanvas.animIndex = -1;
        }
        GameCanvas.fade = 3;
        GameCanvas.waitFrames = GameCanvas.rows;
        break;
    }
  }

  public final void handleStack() {
    int cur = GameCanvas.state;
    switch (GameCanvas.state) {
      case 5:
        GameCanvas.setBusy(true);
        changeState(7);
        break;
      case 8:
        GameCanvas.commitMove();

        if (pickupDone) {
          GameCanvas.setBusy(false);
          changeState(12);
          break;
        }

        pushMoveRecord();

        if (targetSlot != -1) {
          targetSlot = -1;
          GameCanvas.cursorSlot = GameCanvas.lastCursor;
        }

        if ((hintAvailable = buildMoves(false)) == true) {
          GameCanvas.finishing = false;
          targetSlot = GameCanvas.cursorSlot;

          changeState((12));
        } else {
          GameCanvas.state = 1;
          chooseSource();
          GameCanvas.centerCursor();
        }
        break;
      case 12:
        if (GameCanvas.finishing) {
          GameCanvas.finishing = hintAvailable || !pickupDone;
        }

        if (!pickupDone && !hintAvailable) {
          pickupDone = true;
          GameCanvas.cursorSlot = (GameCanvas.spriteList[0] >> 8) & 0xff;

          changeState(5);
        } else {
          GameCanvas.state = 1;

          if (!hintAvailable) {
            for (int i = -1; ++i < cellStates.length;) {
              cellStates[i] = 0;
            }

            if ((hintAvailable = buildMoves(false)) == true) {
              GameCanvas.finishing = false;
              targetSlot = GameCanvas.cursorSlot;

              changeState((12));
            }
          } else {
            GameCanvas.cursorSlot = targetSlot;
            targetSlot = -1;

            chooseSource();

            if ((hintAvailable = buildMoves(false)) == true) {
              targetSlot = GameCanvas.cursorSlot;

              changeState(12);
            }
          }
          pickupDone = false;
          GameCanvas.centerCursor();
        }
        break;
      case 19:
        GameCanvas.state = 1;
        chooseSource();
        GameCanvas.centerCursor();
        break;
      case 7: {
        GameCanvas.state = 8;
        GameCanvas.redraw = true;
        GameCanvas.fade = 3;
        GameCanvas.delay = GameCanvas.waitFrames = 4;
        GameCanvas.pickIndex = -1;
        GameCanvas.selectColumn(GameCanvas.cursorSlot);

        if (targetSlot != -1) {
          GameCanvas.cursorSlot = targetSlot;
          return;
        }
        if (savedIndex != -1) {
          if (GameCanvas.cursorSlot == savedIndex) {
            GameCanvas.delay = 0;
          }

          GameCanvas.cursorSlot = savedIndex;
          savedIndex = -1;
          return;
        }
        int src = GameCanvas.lastCursor;
        if (GameCanvas.cursorSlot != src) {
          if ((GameCanvas.cursorSlot <= 3 || GameCanvas.cursorSlot >= 8)
              && GameCanvas.cellCount[GameCanvas.cursorSlot] > 0) {
            if ((GameCanvas.cards[GameCanvas.cursorSlot][GameCanvas.cellCount[GameCanvas.cursorSlot] - 1] % 13 - GameCanvas.tempBuf[0]
                % 13) == 1
                && (GameCanvas.cards[GameCanvas.cursorSlot][GameCanvas.cellCount[GameCanvas.cursorSlot] - 1] / 13) % 2 != (GameCanvas.tempBuf[0] / 13)
                    % 2) {
              src = GameCanvas.cursorSlot;
            }
          } else {
            src = GameCanvas.cursorSlot;
          }
        }

        if (src == GameCanvas.cursorSlot) {
          GameCanvas.delay = 0;
          App.playTrack(4);
        } else {
          GameCanvas.cursorSlot = src;
          App.playTrack(1);
        }
        break;
      }
    }

    if (inCycle()) {
      completeRun(true);
    }

    if (GameCanvas.state == 1 && cur != 1) {
      GameCanvas.saveState();
    }
  }

  private void chooseSource() {
    int stack = GameCanvas.cursorSlot;

    if (stack > 3 && stack < 8) {
      int avail;

      if (collectTargets() > 0) {
        pileIndex = stack;
        GameCanvas.cursorSlot = cardSlots[0];
      } else {
        avail = collectSources();

        if (avail > 0) {
          GameCanvas.cursorSlot = cardSlots[0];
        }
      }
    } else {
      if (stack > 7) {
        int avail;

        if (GameCanvas.cellCount[stack] == 0) {
          if ((avail = collectTargets()) > 0) {
            if (stack < cardSlots[0]) {
              GameCanvas.cursorSlot = cardSlots[0];
            } else {
              int j = -1;

              while (++j < avail && cardSlots[j] < stack) {
                GameCanvas.cursorSlot = cardSlots[j];
              }
            }
          } else {
            avail = collectSources();

            if (avail > 0) {
              GameCanvas.cursorSlot = cardSlots[0];
            }
          }
        }
      } else {
        int avail;

        if (GameCanvas.cellCount[stack] == 0) {
          avail = collectSources();
          if (avail > 0) {
            GameCanvas.cursorSlot = cardSlots[0];
          } else {
            avail = collectTargets();

            if (avail > 0) {
              GameCanvas.cursorSlot = cardSlots[0];
            }
          }
        }
      }
    }
  }

  public final void refreshBoard() {
    int slots[] = new int[52];
    int ncards[] = new int[52];

    int c = -1;
    while (++c < 52) {
      ncards[c] = c;
    }

    // ten passes: interleave the deck from both ends, then move it over in random-sized chunks
    int rnd;

    for (int i = -1; ++i < 10;) {
      for (c = -1; ++c < 26;) {
        slots[c << 1] = ncards[c];
        slots[c + c + 1] = ncards[51 - c];
      }

      int c0;
      for (c = 0; c < 52; c += c0) {
        c0 = Math.min(PngEncoder.nextRandom() % 6 + 4, 52 - c);

        for (int j = -1; ++j < c0;) {
          ncards[c + j] = slots[52 - c - c0 + j];
        }
      }
    }
    // shuffling ends here. Now, populate table
    c = -1;
    while (++c < 52) {
      GameCanvas.cards[(rnd = c % 8 + 8)][GameCanvas.cellCount[rnd]++] = ncards[c];
    }
  }

  private static void buildMoveList() {
    GameCanvas.prepareCards(GameCanvas.cursorSlot);

    int spcnt = -1, cnt;
    int x1 = GameCanvas.moveSize - 1;
    int id1 = GameCanvas.cursorSlot << 8;

    for (int i = -1; ++i < cellStates.length;) {
      if (cellStates[i] > 0xff && (cellStates[i] & 0xff) > 0) {
        cellStates[i] = 0;
      }
    }

    if (x1 > emptyLeftCount) {

      for (int i = 3; ++i < cellStates.length;) {
        if (cellStates[i] > 0xff) {
          cnt = (cellStates[i] >> 8) - 1;
          x1 = spcnt;
          for (int j = -1; ++j < cellStates.length;) {
            if ((cnt > 0) && cellStates[j] != -1 && (j < 4 || j > i)) {
              GameCanvas.spriteList[++spcnt] = (((j < 4 ? j : j + 4) << 16) + id1 + GameCanvas.rows);
              cnt--;
            }
          }

          cnt = (cellStates[i] >> 8) - 1;
          GameCanvas.spriteList[++spcnt] = ((i + 4 << 16) + id1 + GameCanvas.rows);

          for (int j = spcnt; --j > x1;) {
            if (cnt > 0) {
              GameCanvas.spriteList[++spcnt] = ((i + 4 << 16) + (GameCanvas.spriteList[j] >> 8 & 0xff00) + GameCanvas.rows);
              cnt--;
            }
          }
        }
      }
    }

    for (int i = -1; ++i < 4;) {
      if (cellStates[i] > 0xff) {
        GameCanvas.spriteList[++spcnt] = ((i << 16) + id1 + GameCanvas.rows);
      }
    }
    GameCanvas.spriteCount = ++spcnt;
    GameCanvas.animIndex = -1;
  }

  private static void remapMoves(int slot) {
    int id = (GameCanvas.spriteList[0] >> 8) & 0x000000ff;
    int revlist[] = new int[100], j;

    for (j = GameCanvas.spriteCount; --j >= 0;) {
      if (((GameCanvas.spriteList[j] >> 8) & 0x000000ff) == id) {
        revlist[GameCanvas.spriteCount - j - 1] = (slot << 16) + ((GameCanvas.spriteList[j] >> 16) << 8) + GameCanvas.rows;
      } else {
        revlist[GameCanvas.spriteCount - j - 1] = ((GameCanvas.spriteList[j] << 8) & 0x00ff0000)
            + ((GameCanvas.spriteList[j] >> 8) & 0x0000ff00) + GameCanvas.rows;
      }
    }
    System.arraycopy(revlist, 0, GameCanvas.spriteList, 0, GameCanvas.spriteCount);
    GameCanvas.animIndex = -1;
  }

  public final void handleAutoPlay() {
    switch (GameCanvas.state) {
      case 5:
        for (int i = -1; ++i < cellStates.length;) {
          if (cellStates[i] > 0xff && (cellStates[i] & 0xff) <= 5) {
            GameCanvas.lives = ++cellStates[i] & 0xff;
          }
        }

        if (GameCanvas.lives > 5 || GameCanvas.finishing) {
          handleStack();
        }
        break;
      case 2:
        GameCanvas.waitFrames++;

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
        GameCanvas.animIndex++;
        if (GameCanvas.delay > 0) {
          GameCanvas.delay--;
        } else {
          GameCanvas.selectColumn(GameCanvas.cursorSlot);
        }

        if (GameCanvas.fade < 3) {
          GameCanvas.fade++;
        }

        if (targetSlot != -1 && GameCanvas.fade == 3) {
          handleStack();
        }
        break;
      case 19:

        do {
          GameCanvas.animIndex++;
          GameCanvas.updateAnims();
          GameCanvas.drawHighlight();

          if ((GameCanvas.spriteList[GameCanvas.spriteCount - 1] & 0xff) == 0) {
            handleStack();
          }
        } while (GameCanvas.finishing && GameCanvas.state == 19);
        break;
      case 12:
        do {
          GameCanvas.animIndex++;
          GameCanvas.updateAnims();
          GameCanvas.drawHighlight();

          if ((GameCanvas.spriteList[GameCanvas.spriteCount - 1] & 0xff) == 0) {
            handleStack();
          }
        } while (GameCanvas.finishing && GameCanvas.state == 12);
        break;
      case 8:
        if (GameCanvas.delay > 0) {
          GameCanvas.delay--;
          break;
        }
        if (--GameCanvas.fade <= 0) {
          handleStack();
        }
    }
  }

  private static int collectTargets() {
    int targets = -1;

    for (int i = 7; ++i < 16;) {
      if (((GameCanvas.state != 7 && GameCanvas.cellCount[i] > 0) || (GameCanvas.state == 7 && (!pickupDone || cellStates[i - 4] < 0xff)))) {
        cardSlots[++targets] = i;
      }
    }
    return ++targets;
  }

  private static int collectSources() {
    int sources = -1;

    for (int i = -1; ++i < 4;) {
      if (((GameCanvas.state == 1 && GameCanvas.cellCount[i] > 0) || (GameCanvas.state == 7 && GameCanvas.cellCount[i] == 0))) {
        cardSlots[++sources] = i;
      }
    }

    if (GameCanvas.state == 7) {
      for (int i = 3; ++i < 8;) {
        if ((GameCanvas.cellCount[i] > 0
            && GameCanvas.cards[i][GameCanvas.cellCount[i] - 1] / 13 == GameCanvas.tempBuf[0] / 13 && GameCanvas.tempBuf[0]
            % 13 - GameCanvas.cards[i][GameCanvas.cellCount[i] - 1] % 13 == 1)
            || (GameCanvas.cellCount[i] == 0 && GameCanvas.tempBuf[0] % 13 == 0)) {
          cardSlots[++sources] = i;
        }
      }
    }
    return ++sources;
  }

  private static boolean buildMoves(boolean append) {
    int h[] = new int[16], dst = 0; // number of cards in each of slots 4-7
    int ais[] = { -1, -1, -1, -1 }; // slot holding each suit
    int d, s, same, srcsuit, couldbeEmpty;
    int cpos;
    int depth;
    boolean canmove = false;

    if (!append) { // a new chain
      GameCanvas.spriteCount = 0;
    }
    for (int i = 3; ++i < 8;) {
      h[i] = (GameCanvas.cellCount[i] > 0 ? GameCanvas.cellCount[i] : 0);
      if (GameCanvas.cellCount[i] > 0) {
        ais[GameCanvas.cards[i][0] / 13] = i;
      }
    }
    // now scanning cards
    for (int src = -1; ++src < 16;) {
      // skip slots 4-7 and empty slots
      if ((src >= 4 && src <= 7) || GameCanvas.cellCount[src] <= 0) {
        continue;
      }

      srcsuit = (cpos = GameCanvas.cards[src][GameCanvas.cellCount[src] - 1]) / 13;
      depth = cpos % 13;

      // a rank 0 card goes to the lowest empty, unclaimed slot of 4-7
      if (depth == 0) {
        for (int i = 8; --i > 3;) {
          if (GameCanvas.cellCount[i] == 0 && h[i] == 0) {
            dst = i;
          }
        }
        h[dst] = 1;
        GameCanvas.spriteList[++GameCanvas.spriteCount - 1] = (dst << 16) + (src << 8) + GameCanvas.rows;
        canmove = true;
        continue;
      }

      d = (srcsuit + 1) % 2; // opposite colors
      s = d + 2;
      same = (srcsuit + 2) % 4; // other suit of the same color

      if (ais[same] == -1) {
        couldbeEmpty = depth;
      } else {
        couldbeEmpty = depth - h[ais[same]];
      }

      if (ais[srcsuit] != -1 && h[ais[srcsuit]] == depth
          && (ais[d] == -1 && depth == 1 || (ais[d] != -1 && h[ais[d]] >= depth - 1))
          && (ais[s] == -1 && depth == 1 || (ais[s] != -1 && h[ais[s]] >= depth - 1)) && couldbeEmpty < 3) {

        canmove = true;
        h[src]++;
        GameCanvas.spriteList[++GameCanvas.spriteCount - 1] = ((ais[srcsuit] << 16) + (src << 8) + GameCanvas.rows);
      }
    }
    return canmove;
  }
}
