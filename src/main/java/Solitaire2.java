public final class Solitaire2 extends MoveEngine {

    //-------------------------------------------------------------------------
  public final int pileCount() { return 9; }
    public final int slotCount() { return pileCount(); }
  
    public final void setupLayout()
    {
    	int[] upLimits={	0x11,0x00,0x05,0x05,0x05,0x05,0x05,0x05,0x05	};
    	int[] finLimits={	0x01,0x00,0x0a,0x0a,0x0a,0x0a,0x0a,0x0a,0x0a	};
    	int[] downLimits={	0x11,0x34,0x05,0x05,0x05,0x05,0x05,0x05,0x05	};
    	Board.rowCount = 2;
    	int[] initPositionX = new int[9];
    	int[] initPositionY = new int[9];
    	initPositionY[0] = initPositionY[1] = 8;
    	initPositionX[0] = 7;
    	initPositionX[1] = initPositionX[0] + 27 + 6;
    	initPositionX[2] = 7;
    	initPositionY[2] = 54;
    	for (int i = 2; ++i < pileCount();)
    	{
    		initPositionX[i] = initPositionX[i - 1] + 27 + 6;
    		initPositionY[i] = 54;
    	}
    	selection = 0;
    	Board.cursor = 2;
    	savedCursor = 2;
    	CARD_WIDTH = 12;
    	cardGapY = 12;
    	cardGapX = 12;
    	Board.rowStep = 45;
    	Board.columnStep = 33;
    	Board.areaBottom = 232;
    	Board.areaRight = -1;
    	Board.cardHeight = 39;
    	Board.cardWidth = 27;
    	Board.topStyle = Board.gameTopStyle;
    	Board.bottomStyle = Board.gameBottomStyle;
    	initLayout(9, finLimits, upLimits, downLimits, initPositionX, initPositionY);
	}

    //-------------------------------------------------------------------------
    private boolean tryAutoComplete()
    {
    	if (Board.state != 1 || Board.pileSizes[0] != 0)
    	{
	    return false;
	}
	if (Board.pileSizes[1] == 52)
	{
	    return endGame(true);
	}
	// The game is lost when no tableau top card is one rank above or below the foundation card.
	boolean flag = true;
	for (int i = 2; i < pileCount(); i++)
	{
	    flag=flag && (Board.pileSizes[i] == 0 || Board.piles[i][Board.pileSizes[i] - 1] % 13 - Board.piles[1][Board.pileSizes[1] - 1] % 13 != 1 && Board.piles[i][Board.pileSizes[i] - 1] % 13 - Board.piles[1][Board.pileSizes[1] - 1] % 13 != -1);
	}
	return 	flag?endGame(false):false;
	}


    //-------------------------------------------------------------------------
  public final void saveCursorColumn()
  {
    if (Board.state == 1 && Board.cursor != 0 && Board.pileSizes[0] != 0)
    {
      savedCursor = Board.cursor;
      Board.cursor = 0;
    }
  }

  //-------------------------------------------------------------------------
  public final void restoreCursor()
  {
    if (Board.state == 1 && Board.cursor == 0)
    {
      Board.cursor = savedCursor;
    }
  }

  public final void handleRedeal()
  {
    switch (Board.state)
    {
      case 1:
        moveCursor(collectNonEmptyPiles(), -1);
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void handleUndo()
  {
    switch (Board.state)
    {
      // Gameplay state.
      case 1:
        moveCursor(collectNonEmptyPiles(), 1);
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void handleHint()
  {
    switch (Board.state)
    {
      // Gameplay state.
      case 1:
        if (Board.cursor == 0)
        {
          // Deal a card from the stock onto the foundation.
          applyAction(4);
          App.playTrack(3);
        }
        else
        {
          // Check if the selected tableau card is one rank above or below the foundation card.
          int i = Board.cursor;
          if (Board.pileSizes[1] > 0
              && ((Board.piles[i][Board.pileSizes[
                i] - 1] % 13) - (Board.piles[1][Board.pileSizes[1] - 1] % 13) == 1
                  || (Board.piles[i][Board.pileSizes[i] - 1] % 13) - (Board.piles[1][Board.pileSizes[1] - 1] % 13) == -1))
          {
            applyAction(8);
            App.playTrack(4);
          }
          // Else signal an invalid move.
          else
          {
            applyAction(13);
          }
        }
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void handleSelect() { }

  //-------------------------------------------------------------------------
  public final void handleKey(int i)
  {
    switch (i)
    {
      case 51:
        switch (Board.state)
        {
          case 1:
            applyMoveRecord();
            switch (Board.state)
            {
              case 17:
                App.playTrack(3);
                break;

              case 1:
                App.playTrack(1);
                break;
            }
            break;
        }
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void applyAction(int i)
  {
    switch (i)
    {
      case 4:
        Board.state = 4;
        Board.animPhase = 0;
        Board.cursor = 1;
        if (Board.pileSizes[0] != 0)
        {
          Board.movingCards[1] = Board.piles[0][--Board.pileSizes[0]];
          Board.timer = 5;
        }
        pushMoveRecord();
        Board.updatePiles();
        break;

      case 8:
        Board.state = 8;
        Board.timer = 3;
        Board.animPos = 4;
        Board.animEnd = 4;
        savedCursor = Board.cursor;
        Board.animFlag = 1;
        Board.addScore(1);
        Board.cursor = 1;
        pushMoveRecord();
        break;

      case 16:
        Board.state = 16;
        int k=Board.pileSizes[0];
        System.arraycopy(Board.piles[0], 0, Board.movingCards, 0, Board.pileSizes[0]);
        
        for (int l = Board.pileSizes[1]; --l >= 0;)
        {
          int[] tmp8=Board.movingCards;
          k++;
          tmp8[k - 1] = Board.piles[1][l];
        }
        Board.animParam = k;
        Board.animEnd = Board.animParam * 6 / 2;
        Board.animPos = Board.pileSizes[1] * 6 / 2;
        Board.pileSizes[0] = 0;
        Board.updatePiles();
        App.playTrack(6);
        break;

      case 17:
    	  Board.state = 17;
    	  Board.animPhase = 0;
    	  Board.cursor = 1;
    	  Board.movingCards[1] = Board.piles[1][--Board.pileSizes[1]];
    	  Board.timer = 0;
    	  Board.updatePiles();
    	  break;

      case 13:
        Board.state = 13;
        Board.blinkOn = true;
        Board.animFlag = 1;
        Board.animParam = Board.cursor;
        Board.animEnd = -1;
        Board.timer = 15;
        Board.highlightColor = 0xff0000;
        Board.highlightWidth = 6;
        App.playTrack(1);
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void handleStack()
  {
    int i = Board.state;
    switch (Board.state)
    {
      case 14:
        finishMove();
        Board.redraw();
        break;

      case 4:
        Board.state = 1;
        Board.piles[1][++Board.pileSizes[1] - 1] = Board.movingCards[1];
        Board.cursor = 0;
        if (Board.pileSizes[0] == 0)
        {
          restoreCursor();
        }
        Board.updatePiles();
        break;

      case 17:
        Board.state = 1;
        Board.piles[0][++Board.pileSizes[0] - 1] = Board.movingCards[1];
        Board.cursor = 0;
        Board.updatePiles();
        Board.redraw();
        break;

      case 8:
        Board.state = 1;
        Board.commitMove();
        Board.cursor = savedCursor;
        int k = collectNonEmptyPiles();

        if (cardSlots[0] != 0)
        {
          if (Board.pileSizes[savedCursor] == 0)
          {
            // Move the cursor to the last non-empty pile before the emptied one.
            if (cardSlots[0] < savedCursor)
            {
              int l = -1;
              while (++l < k && cardSlots[l] <= savedCursor)
              {
                Board.cursor = cardSlots[l];
              }
            }
            // Otherwise move it to the first non-empty pile.
            else
            {
              Board.cursor = cardSlots[0];
            }
          }
          Board.redraw();
        }
        else {
          if (Board.pileSizes[0] > 0)
          {
            applyAction(16);
          }
        }
        break;

      case 13:
        Board.state = 1;
        Board.highlightColor = 0xff00eeff;
        Board.highlightWidth = -1;
        Board.redraw();
        break;
    }

    // Check whether the game is won or lost.
    tryAutoComplete();

    if (Board.state == 1 && i != 1)
    {
      Board.onReturnToPlay();
    }
  }

  public final void refreshBoard()
  {
    int[] tempLayout=new int[52];
    int k;
    int[] layout1=new int[52];
    for (int j= -1; ++j < 52;)
    {
      layout1[j] = j;
    }

    // Shuffle the deck ten times.
    for (int j = -1; ++j < 10;)
    {
      // Interleave the two halves of the deck.
      k = 26;
      while (--k >= 0)
      {
        tempLayout[k << 1] = layout1[k];
        tempLayout[(k << 1) + 1] = layout1[52 - k - 1];
      }

      // Cut the interleaved deck in random-sized packets, taken from the end.
      k = 0;
      while (k < 52)
      {
        int cards=Math.min(PngEncoder.nextRandom() % 6 + 4, 52 - k);
        for (int m = 0; m < cards; m++)
        {
          layout1[k + m] = tempLayout[52 - k - cards + m];
        }
        k += cards;
      }
    }

    k = 0;
    for (int col = 1; ++col < this.pileCount();)
    {
      for (int i = -1; ++i < Board.pileSizes[col];)
      {
        Board.piles[col][i] = layout1[k++];
      }
    }

    // The remaining cards form the stock.
    int i = -1;
    do
    {
      Board.piles[0][++i] = layout1[k];
    }
    while (++k < 52);
  }

  //-------------------------------------------------------------------------
  public final void handleAutoPlay()
  {
    switch (Board.state)
    {
    	case 4:
    		Board.timer--;
    		if (Board.timer <= 0)
    		{
    			handleStack();
    			break;
    		}
    		break;

      // Move to foundation.
      case 8:
    	  if (Board.animPos > 0)
          {
    		  Board.animPos--;
    		  break;
          }
          Board.timer--;
          if (Board.timer <= 0)
          {
            handleStack();
            break;
          }
          break;

      case 16:
        Board.animPos++;
        if (Board.animPos > Board.animEnd)
        {
          finishMove();
        }
        break;

      // Card returning to the stock.
      case 17:
        Board.timer++;
        if (Board.timer == 6)
        {
          handleStack();
        }
        break;

      case 14:
        if (Board.animPos == Board.animEnd)
        {
          Board.timer++;
          if (Board.timer > 3)
          {
            Board.timer--;
            Board.animPos--;
          }
        }
        else
        {
          if (Board.animPos > 0)
          {
            Board.animPos--;
            break;
          }
          Board.timer--;
          if (Board.timer < 0)
          {
            handleStack();
            break;
          }
        }
        break;

      // Invalid move.
      case 13:
    	  Board.blinkOn = Board.timer % 4 < 2;
    	  Board.timer--;
    	  if (Board.timer <= 0)
        {
    		  handleStack();
    		  break;
        }
        break;
    }
  }

  //-------------------------------------------------------------------------
  private static int collectNonEmptyPiles()
  {
    int index = -1;
    // Collect the tableau piles that still hold cards.
    for (int i = 1; ++i < 9;)
    {
      if (Board.pileSizes[i] > 0)
      {
        cardSlots[++index] = i;
      }
    }
    if (index == -1)
    {
      cardSlots[++index] = 0;
    }
    return ++index;
  }

  //= Solitaire2 ============================================================
}
