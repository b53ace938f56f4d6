/**
 * Runs a solitaire game with a stock (pile 0), one foundation (pile 1) and seven tableau piles (2
 * to 8), where a tableau top card may go onto the foundation only if its rank, card % 13, is one
 * above or below the foundation top, and the stock otherwise deals onto the foundation. Key
 * handlers pick a target state through enterState, animate counts that state's frame and step
 * fields down or up on each tick, and finishState commits the card move, repositions the cursor,
 * checks for a win or loss and stores the game. All of these share the static Game fields and the
 * cardSlots list of non-empty tableau piles, and each move pushes a record that runCommand can
 * undo.
 */
public final class Solitaire2 extends MoveEngine {

    //-------------------------------------------------------------------------
  public final int getPileCount() { return 9; }
    public final int getFixedPileCount() { return getPileCount(); }
  
    public final void setUp()
    {
    	// Stock 17 plus seven tableau piles of 5 gives all 52 cards, and the foundation starts
    	// empty with room for 52 (0x34).
    	int[] dealCounts={	0x11,0x00,0x05,0x05,0x05,0x05,0x05,0x05,0x05	};
    	int[] pileFlags={	0x01,0x00,0x0a,0x0a,0x0a,0x0a,0x0a,0x0a,0x0a	};
    	int[] capacities={	0x11,0x34,0x05,0x05,0x05,0x05,0x05,0x05,0x05	};
    	Game.gameIndex = 2;
    	int[] initPositionX = new int[9];
    	int[] initPositionY = new int[9];
    	initPositionY[0] = initPositionY[1] = 8;
    	initPositionX[0] = 7;
    	// Stock sits at x 7 and the foundation at 7 + 33 = 40, one card width plus a 6-pixel gap
    	// apart.
    	initPositionX[1] = initPositionX[0] + 27 + 6;
    	initPositionX[2] = 7;
    	initPositionY[2] = 54;
    	// Pile 2 is placed above, so this runs for piles 3 to 8, each 33 pixels right of the one
    	// before (7, 40, 73 … 205).
    	for (int i = 2; ++i < getPileCount();)
    	{
    		initPositionX[i] = initPositionX[i - 1] + 27 + 6;
    		initPositionY[i] = 54;
    	}
    	lastTopPile = 0;
    	// Play starts with the cursor on the first tableau pile.
    	Game.currentPile = 2;
    	lastTableauPile = 2;
    	faceDownOffset = 12;
    	turnOffset = 12;
    	faceUpOffset = 12;
    	Game.cursorHeight = 45;
    	Game.cursorWidth = 33;
    	Game.topMargin = 232;
    	Game.tileHeight = -1;
    	Game.cardHeight = 39;
    	Game.cardWidth = 27;
    	Game.frames = Game.cardFrames;
    	Game.faces = Game.cardFaces;
    	initGame(9, pileFlags, dealCounts, capacities, initPositionX, initPositionY);
	}

    //-------------------------------------------------------------------------
    private boolean checkGameOver()
    {
    	// Only judged during play once the stock is empty, since a stock card can always still be
    	// dealt.
    	if (Game.state != 1 || Game.pileSizes[0] != 0)
    	{
	    return false;
	}
	if (Game.pileSizes[1] == 52)
	{
	    return scheduleEnd(true);
	}
	// The game is lost when no tableau top card is one rank above or below the foundation card.
	boolean blocked = true;
	for (int i = 2; i < getPileCount(); i++)
	{
	    // An empty pile counts as blocked; a pile with a top card only breaks the block when its
	    // rank differs from the foundation's by exactly one, so a King never wraps to an Ace.
	    blocked=blocked && (Game.pileSizes[i] == 0 || Game.piles[i][Game.pileSizes[i] - 1] % 13 - Game.piles[1][Game.pileSizes[1] - 1] % 13 != 1 && Game.piles[i][Game.pileSizes[i] - 1] % 13 - Game.piles[1][Game.pileSizes[1] - 1] % 13 != -1);
	}
	return 	blocked?scheduleEnd(false):false;
	}


    //-------------------------------------------------------------------------
  public final void handleUp()
  {
    // The cursor jumps to the stock only while it still has cards; the tableau pile it leaves is
    // remembered for handleDown.
    if (Game.state == 1 && Game.currentPile != 0 && Game.pileSizes[0] != 0)
    {
      lastTableauPile = Game.currentPile;
      Game.currentPile = 0;
    }
  }

  //-------------------------------------------------------------------------
  public final void handleDown()
  {
    // Returns the cursor from the stock to the tableau pile it came from.
    if (Game.state == 1 && Game.currentPile == 0)
    {
      Game.currentPile = lastTableauPile;
    }
  }

  public final void handleLeft()
  {
    switch (Game.state)
    {
      case 1:
        // Cursor moves one step left within the piles that collectNonEmptyPiles just listed in
        // cardSlots.
        shiftPile(collectNonEmptyPiles(), -1);
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void handleRight()
  {
    switch (Game.state)
    {
      // Gameplay state.
      case 1:
        shiftPile(collectNonEmptyPiles(), 1);
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void handleFire()
  {
    switch (Game.state)
    {
      // Gameplay state.
      case 1:
        if (Game.currentPile == 0)
        {
          // Deal a card from the stock onto the foundation.
          enterState(4);
          App.playTrack(3);
        }
        else
        {
          // Check if the selected tableau card is one rank above or below the foundation card.
          int i = Game.currentPile;
          // Example: foundation top 20 has rank 7; card 8 (rank 8) or 45 (rank 6) plays, while 33
          // (rank 7) gives the invalid-move blink.
          if (Game.pileSizes[1] > 0
              && ((Game.piles[i][Game.pileSizes[
                i] - 1] % 13) - (Game.piles[1][Game.pileSizes[1] - 1] % 13) == 1
                  || (Game.piles[i][Game.pileSizes[i] - 1] % 13) - (Game.piles[1][Game.pileSizes[1] - 1] % 13) == -1))
          {
            enterState(8);
            App.playTrack(4);
          }
          // Else signal an invalid move.
          else
          {
            enterState(13);
          }
        }
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void keyReleased() { }

  //-------------------------------------------------------------------------
  public final void runCommand(int action)
  {
    switch (action)
    {
      case '3':
        switch (Game.state)
        {
          case 1:
            // Only an undo started during play is applied; state 17 afterwards means a dealt card
            // is being returned to the stock.
            applyMoveRecord();
            switch (Game.state)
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
  public final void enterState(int target)
  {
    switch (target)
    {
      case 4:
        Game.state = 4;
        Game.sourcePile = 0;
        Game.currentPile = 1;
        if (Game.pileSizes[0] != 0)
        {
          // The stock's top card is popped into moving[1] and frame 5 counts down in animate, so
          // the deal lasts five ticks.
          Game.moving[1] = Game.piles[0][--Game.pileSizes[0]];
          Game.frame = 5;
        }
        pushMoveRecord();
        Game.redrawTopRow();
        break;

      case 8:
        Game.state = 8;
        Game.frame = 3;
        // In animate the four steps run out first, then frame counts 3 down to 0, for seven ticks
        // in all.
        Game.steps = 4;
        Game.animLength = 4;
        // Remembers the source pile before the cursor moves to the foundation, so finishState can
        // return to it.
        lastTableauPile = Game.currentPile;
        Game.movingCount = 1;
        Game.pickUp(1);
        Game.currentPile = 1;
        pushMoveRecord();
        break;

      case 16:
        Game.state = 16;
        int k=Game.pileSizes[0];
        // Stock cards fill moving first, then the foundation cards follow top-first; with 3 stock
        // and 49 foundation cards k ends at 52.
        System.arraycopy(Game.piles[0], 0, Game.moving, 0, Game.pileSizes[0]);
        
        for (int l = Game.pileSizes[1]; --l >= 0;)
        {
          k++;
          Game.moving[k - 1] = Game.piles[1][l];
        }
        Game.animCount = k;
        Game.animLength = Game.animCount * 6 / 2;
        // Steps start at three per foundation card and animate counts up to three per gathered
        // card, e.g. 147 to 156 for the example above.
        Game.steps = Game.pileSizes[1] * 6 / 2;
        Game.pileSizes[0] = 0;
        Game.redrawTopRow();
        App.playTrack(6);
        break;

      case 17:
    	  Game.state = 17;
    	  Game.sourcePile = 0;
    	  Game.currentPile = 1;
    	  // Pops the foundation top for the return animation, which counts frame from 0 up to 6.
    	  Game.moving[1] = Game.piles[1][--Game.pileSizes[1]];
    	  Game.frame = 0;
    	  Game.redrawTopRow();
    	  break;

      case 13:
        Game.state = 13;
        Game.cursorVisible = true;
        Game.movingCount = 1;
        Game.animCount = Game.currentPile;
        Game.animLength = -1;
        Game.frame = 15;
        // Invalid-move feedback: the cursor turns red and blinks while frame counts down from 15.
        Game.cursorColor = 0xff0000;
        Game.cursorFixedFrame = 6;
        App.playTrack(1);
        break;
    }
  }

  //-------------------------------------------------------------------------
  public final void finishState()
  {
    // Saved so the game is stored only when this call brings it back to play from another state.
    int previousState = Game.state;
    switch (Game.state)
    {
      case 14:
        finishMove();
        Game.placePointer();
        break;

      case 4:
        Game.state = 1;
        // The dealt card lands on the foundation; state is set to 1 first because handleDown acts
        // only in state 1.
        Game.piles[1][++Game.pileSizes[1] - 1] = Game.moving[1];
        Game.currentPile = 0;
        if (Game.pileSizes[0] == 0)
        {
          // With the stock now empty the cursor cannot stay on it, so it returns to the remembered
          // tableau pile.
          handleDown();
        }
        Game.redrawTopRow();
        break;

      case 17:
        Game.state = 1;
        Game.piles[0][++Game.pileSizes[0] - 1] = Game.moving[1];
        Game.currentPile = 0;
        Game.redrawTopRow();
        Game.placePointer();
        break;

      case 8:
        Game.state = 1;
        Game.drop();
        Game.currentPile = lastTableauPile;
        int k = collectNonEmptyPiles();

        // cardSlots[0] is 0 only when every tableau pile is empty, since collectNonEmptyPiles then
        // lists the stock alone.
        if (cardSlots[0] != 0)
        {
          if (Game.pileSizes[lastTableauPile] == 0)
          {
            // Move the cursor to the last non-empty pile before the emptied one.
            if (cardSlots[0] < lastTableauPile)
            {
              int l = -1;
              // Keeps the last non-empty pile below the emptied one; with pile 5 emptied and piles
              // 2, 4 and 7 left, the cursor goes to 4.
              while (++l < k && cardSlots[l] <= lastTableauPile)
              {
                Game.currentPile = cardSlots[l];
              }
            }
            // Otherwise move it to the first non-empty pile.
            else
            {
              Game.currentPile = cardSlots[0];
            }
          }
          Game.placePointer();
        }
        else {
          if (Game.pileSizes[0] > 0)
          {
            // With the tableau cleared but stock left, the remaining stock and foundation cards
            // are gathered in state 16.
            enterState(16);
          }
        }
        break;

      case 13:
        Game.state = 1;
        // Restores the normal cursor colour and frame after the red blink.
        Game.cursorColor = 0xff00eeff;
        Game.cursorFixedFrame = -1;
        Game.placePointer();
        break;
    }

    // Check whether the game is won or lost.
    checkGameOver();

    if (Game.state == 1 && previousState != 1)
    {
      Game.storeGame();
    }
  }

  public final void dealNewGame()
  {
    int[] merged=new int[52];
    int k;
    int[] deck=new int[52];
    for (int j= -1; ++j < 52;)
    {
      deck[j] = j;
    }

    // Shuffle the deck ten times.
    for (int j = -1; ++j < 10;)
    {
      // Interleave the two halves of the deck.
      k = 26;
      while (--k >= 0)
      {
        // Card k goes to slot 2k and card 51 − k to slot 2k + 1, so deck[0], deck[51], deck[1],
        // deck[50] … alternate.
        merged[k << 1] = deck[k];
        merged[(k << 1) + 1] = deck[52 - k - 1];
      }

      // Cut the interleaved deck in random-sized packets, taken from the end.
      k = 0;
      while (k < 52)
      {
        // Packets hold nextRandom() % 6 + 4 cards, 4 to 9 for a non-negative value, and the last
        // one is clipped to the cards left.
        int cards=Math.min(PngEncoder.nextRandom() % 6 + 4, 52 - k);
        for (int m = 0; m < cards; m++)
        {
          // Each packet is taken from the end of merged and keeps its order; with 5 cards at k =
          // 0, merged[47..51] become deck[0..4].
          deck[k + m] = merged[52 - k - cards + m];
        }
        k += cards;
      }
    }

    k = 0;
    for (int col = 1; ++col < this.getPileCount();)
    {
      // Fills each tableau pile up to the size it already holds, taking cards in deck order.
      for (int i = -1; ++i < Game.pileSizes[col];)
      {
        Game.piles[col][i] = deck[k++];
      }
    }

    // The remaining cards form the stock.
    int i = -1;
    // Copies the rest of the deck from position k to 51 into the stock, from its bottom up.
    do
    {
      Game.piles[0][++i] = deck[k];
    }
    while (++k < 52);
  }

  //-------------------------------------------------------------------------
  public final void animate()
  {
    switch (Game.state)
    {
    	case 4:
    		Game.frame--;
    		if (Game.frame <= 0)
    		{
    			finishState();
    			break;
    		}
    		break;

      // Move to foundation.
      case 8:
    	  if (Game.steps > 0)
          {
    		  Game.steps--;
    		  break;
          }
          Game.frame--;
          if (Game.frame <= 0)
          {
            finishState();
            break;
          }
          break;

      case 16:
        Game.steps++;
        if (Game.steps > Game.animLength)
        {
          finishMove();
        }
        break;

      // Card returning to the stock.
      case 17:
        Game.frame++;
        if (Game.frame == 6)
        {
          finishState();
        }
        break;

      case 14:
        // While steps equal animLength, frame climbs to 3; the step then drops below animLength
        // and steps and frame count down until frame passes 0.
        if (Game.steps == Game.animLength)
        {
          Game.frame++;
          if (Game.frame > 3)
          {
            Game.frame--;
            Game.steps--;
          }
        }
        else
        {
          if (Game.steps > 0)
          {
            Game.steps--;
            break;
          }
          Game.frame--;
          if (Game.frame < 0)
          {
            finishState();
            break;
          }
        }
        break;

      // Invalid move.
      case 13:
    	  // Frame values 3, 2 blink the cursor on and 1, 0 off, two ticks each, in every group of
    	  // four.
    	  Game.cursorVisible = Game.frame % 4 < 2;
    	  Game.frame--;
    	  if (Game.frame <= 0)
        {
    		  finishState();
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
      if (Game.pileSizes[i] > 0)
      {
        // Fills cardSlots with the non-empty tableau piles 2 to 8 in ascending order.
        cardSlots[++index] = i;
      }
    }
    if (index == -1)
    {
      // With no tableau cards left the stock is the only entry, so the count returned is never
      // zero.
      cardSlots[++index] = 0;
    }
    return ++index;
  }

  //= Solitaire2 ============================================================
}
