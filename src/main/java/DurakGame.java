/*
 * Plays the card game Durak for two to four seats. It deals a shuffled 36-card deck, keeps the
 * attack, defence and discard piles, picks moves for computer seats, and packs or unpacks game
 * state, names and record lists as byte arrays. All game state is static and is set up by the
 * constructor; `lock` guards moves, while `animLock` pairs `moveCard`, which blocks until `paint`
 * has slid the card to its target. A game flows `restartGame` → `resetRound` → `beginGame` →
 * `dealCards` → `endRound` → `playTurn`. From there `playCard` and `endTurn` lead to `passTurn`,
 * `takeCards` and `finishRound`, which refills hands and then either scores the game or starts the
 * next round through `endRound`.
 */
import com.mobileap.utils.Card;
import com.mobileap.utils.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DurakGame
{
	/**
	 * Source of screens, network hooks and refresh calls; many methods dereference it, so it must
	 * be non-null.
	 */
	private GameLogic game = null;

	/**
	 * Instance monitor that guards the static game state in `dealCards`, `refillHand`, `playCard`,
	 * `endTurn`, `finishRound`, `discardTable` and `revealCard`; it is reentrant, so these can
	 * call one another.
	 */
	protected Object lock;

	/**
	 * `moveCard` waits on this monitor and `paint` calls `notifyAll` on it when the moving card
	 * reaches its target.
	 */
	protected Object animLock;

	/**
	 * Number of cards dealt to each player and the usual refill target; it also caps the attacks
	 * allowed while the defender is taking.
	 */
	protected static final int HAND_SIZE = 6;

	protected static final int MAX_PLAYERS = 4;

	/**
	 * Four suits times the ranks 6 to 14 gives the 36 cards built in `dealCards`.
	 */
	final static int CARDS_NUM = 36;

	/**
	 * Role codes stored in `PlayerSlot.role`; `serialize` packs a role into two bits, so these
	 * must stay within 0 to 3.
	 */
	protected final static int ROLE_DEFEND = 1;

	protected final static int ROLE_ATTACK = 0;

	protected final static int ROLE_IDLE = 2;

	protected final static int ROLE_OUT = 3;

	/**
	 * Stacks 0 to 3 double as seat indexes: `moveCard` indexes `players` with the target ID and
	 * compares it with `localPlayer`.
	 */
	protected final static int StackIDUser1 = 0;

	protected final static int StackIDUser2 = 1;

	protected final static int StackIDUser3 = 2;

	protected final static int StackIDUser4 = 3;

	protected final static int StackIDDefendedCards = 4;

	protected final static int StackIDAttackCards = 5;

	protected final static int StackIDDeck = 6;

	protected final static int StackIDUsedCards = 7;

	/**
	 * Incremented by `scoreGame` for each finished game and written as four little-endian bytes.
	 */
	protected static int gamesPlayed = 0;

	protected static boolean[] playerReady = null;

	/**
	 * Seats in play; `serialize` stores `playerCount - 1` in two bits, so the range is 1 to 4.
	 */
	public static int playerCount = MAX_PLAYERS;

	/**
	 * Always holds `MAX_PLAYERS` slots; only the first `playerCount` take part in a game.
	 */
	protected static PlayerSlot[] players;

	// local indexes
	protected static int currentPlayer = -1;

	/**
	 * Seat that led the current round as attacker; `passTurn` names it in the "bito" message and
	 * `canDefendAll` compares against it.
	 */
	private static int lastPlayer = -1;

	protected static int localPlayer = -1;

	/**
	 * Seat defending this round, chosen by `endRound` as the next active seat after the leader.
	 */
	protected static int defender = -1;

	// set while the first attacker still has to be chosen
	private static boolean turnPending;

	/**
	 * -1 means no trump yet; `serialize` writes it masked to three bits, so -1 travels as 7 and
	 * `loadState` maps 7 back to -1.
	 */
	protected static int trumpSuit = -1;

	/**
	 * Number of passes that closes a round; `setPassLimit` sets it.
	 */
	private static int passLimit = -1;

	/**
	 * Counts passes since the last card was played; each played card and each new round reset it
	 * to 0.
	 */
	private static int passCount = -1;

	/**
	 * Attacker who played last; the turn returns to this seat after the defender beats a card or
	 * decides to take.
	 */
	private static int takeNext = -1;

	/**
	 * Attack cards played this round, compared with `attackLimit` in `canPlay`.
	 */
	protected static int attackCount = -1;

	/**
	 * Set by `endRound`: 5 in the first round, otherwise the defender's hand size capped at 6.
	 */
	private static int attackLimit;

	/**
	 * Cards laid by attackers this round; a defender must beat the last element.
	 */
	private static Vector attackCards;

	private static Vector defendedCards;

	/**
	 * Set by `takeCards`; while true, attackers may keep adding cards up to `HAND_SIZE`, and
	 * `finishRound` hands the table to the defender.
	 */
	private static boolean defenderTaking = false;

	/**
	 * Index 0 is the bottom card whose suit becomes trump; cards are always drawn from the end.
	 */
	protected static Vector deck;

	/**
	 * Deck cards drawn since `refillHand` last cleared it; in mode 1 with session role 1 they are
	 * sent to the other side.
	 */
	private static Vector takenCards = new Vector();

	/**
	 * Ranks 6 to 14 are added in `dealCards`; a rank is removed when a trump of that rank goes to
	 * the discard.
	 */
	private static Vector usedRanks;

	/**
	 * True until a round ends without the defender taking; while true, `attackLimit` is 5.
	 */
	private static boolean firstRound;

	private static MoveAnimation animation;

	protected static String[] playerNames = null;

	protected static int[] scores = null;

	protected static boolean hasRecords = false;

	protected static SavedRecord[] savedRecords;

	/**
	 * Allocates every shared container. Because the fields are static, each new instance replaces
	 * what earlier instances used. `resetTable` and most other methods index `players` without a
	 * null check, so an instance must exist before play starts.
	 */
	public DurakGame(GameLogic game)
	{
		this.game = game;

		lock = new Object();
		animLock = new Object();

		animation = new MoveAnimation();
		// With both `running` and `finished` false, `paint` returns at once, so nothing is drawn
		// until the first `moveCard`.
		animation.running = false;

		attackCards = new Vector();
		defendedCards = new Vector();
		deck = new Vector();

		usedRanks = new Vector();

		players = new PlayerSlot[MAX_PLAYERS];

		playerNames = new String[MAX_PLAYERS];
		scores = new int[MAX_PLAYERS];
		playerReady = new boolean[MAX_PLAYERS];

		// Ten empty slots; `loadRecordScores` and `loadRecordEntries` replace the array with one
		// of the received size.
		savedRecords = new SavedRecord[10];

		for(int i = 0; i < MAX_PLAYERS; i++)
		{
			players[i] = new PlayerSlot();
		}
	}

	/**
	 * `dealCards` may call back into this method when no hand holds a trump, so a deal repeats
	 * until some seat has a trump.
	 */
	protected final void beginGame()
	{
		ScreenManager.clearScreen();
		resetTable();
		dealCards();
	}

	/**
	 * Replaces the vectors rather than clearing them, so vectors handed out earlier by
	 * `getAttackCards` and similar getters keep their old contents. Every slot, including unused
	 * ones, gets an empty hand and the idle role; names and points are kept.
	 */
	protected static void resetTable()
	{
		attackCards = new Vector();
		defendedCards = new Vector();
		deck = new Vector();
		usedRanks = new Vector();

		for(int i = 0; i < players.length; i++)
		{
			players[i].cards = new Vector();
			players[i].role = ROLE_IDLE;
		}

		// Stays -1 until `endRound` computes the limit for the first round.
		attackLimit = -1;
		trumpSuit = -1;
		firstRound = true;

		ScreenManager.setCardsEnabled(true);
	}

	/**
	 * Starts a new match: zeroes points for the seats in play, makes seat 0 local, and sets
	 * `turnPending` so the next deal picks the holder of the lowest trump as the first attacker.
	 */
	protected final void resetRound()
	{
		for(int i = 0; i < playerCount; i++)
		{
			players[i].points = 0;
		}

		ScreenManager.clearScreen();

		setPassLimit();

		localPlayer = 0;
		// Because `localPlayer` is 0 at this point, -1 differs from it, so only `currentPlayer`
		// changes and no status is shown.
		setCurrentPlayer(-1);
		gamesPlayed = 0;

		turnPending = true;
	}

	protected static void setPassLimit()
	{
		// With two players a single pass from the lone attacker ends the round; with more, two
		// passes are needed, for example one from each of the two attackers.
		passLimit = playerCount == 2 ? 1 : 2;
	}

	/**
	 * In modes 0, 1 and 2, seat `i` becomes controller 0 with a local name. Mode 0 makes all other
	 * seats controller 1 (the computer, run by `playTurn`). Modes 1 and 2 make them controller 2
	 * and report each seat's status. For any other mode nothing changes, not even `localPlayer`.
	 */
	protected final void setLocalPlayer(final int i)
	{
		switch(GameLogic.mode)
		{
			case 0:
			{
				for(int s = 0; s < playerCount; s++)
				{
					players[s].controller = 1;
					// Computer seats are named after their index, giving "0", "1" and so on.
					players[s].name = s + "";
				}

				localPlayer = i;

				players[i].controller = 0;
				players[i].name = GameLogic.nickname;

				break;
			}
			case 1:
			{
				for(int k = 0; k < playerCount; k++)
				{
					players[k].controller = 2;

					switch(GameSession.role)
					{
						case 1:
							players[k].name = GameSession.seatNames[k];
							break;
						default:
							break;
					}

					// The loop covers seat `i` too, so the local seat is reported under its
					// previous name before it is renamed below.
					game.onPlayerStatus(players[k].name, (byte)2);
				}

				localPlayer = i;

				players[i].controller = 0;
				players[i].name = GameLogic.nickname;
				players[i].state = (byte)2;

				break;
			}
			case 2:
			{
				for(int s = 0; s < playerCount; s++)
				{
					players[s].controller = 2;
					game.onPlayerStatus(players[s].name, (byte)2);
				}

				localPlayer = i;

				players[i].controller = 0;
				players[i].name = GameLogic.userName;

				GameLogic.started = true;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Fills the deck with 36 cards whose suit and rank are -1, giving a deck of the right size
	 * whose faces and trump are unknown.
	 */
	protected static void createDeck()
	{
		deck = new Vector();
		for(int s = 0; s < CARDS_NUM; s++)
		{
			deck.addElement(Card.card(-1, -1));
		}
		trumpSuit = -1;
	}

	/**
	 * Unlike `resetTable`, it clears names and points as well, for all four slots.
	 */
	protected static void resetPlayers()
	{
		for(int i = 0; i < players.length; i++)
		{
			players[i].reset();
		}
	}

	/**
	 * Builds an ordered deck, moves its cards into `deck` in random order, deals six passes of one
	 * card per player from the top, and reads the trump from the bottom card. It then finds the
	 * lowest-trump holder to lead and starts the first round.
	 */
	private void dealCards()
	{
		synchronized (lock)
		{
			// shuffle a full deck
			deck.removeAllElements();
			// Suits 0 to 3 and ranks 6 to 14 in sorted order; the loop below empties this vector
			// at random.
			Vector fakeDeck = new Vector();

			for(int s = 0; s < 4; s++)
			{
				for(int r = 6; r <= 14; r++)
				{
					fakeDeck.addElement(Card.card(s, r));
				}
			}

			for(int i = 0; i < CARDS_NUM; i++)
			{
				// Each step takes the card at a position from `Utils.random` over the remaining
				// cards and removes it from the source, so no card is taken twice.
				int r = Utils.random(fakeDeck.size() - 1);
				deck.addElement(fakeDeck.elementAt(r));
				fakeDeck.removeElementAt(r);
			}

			// Round-robin dealing from the end of the deck. With four players 24 cards leave and
			// 12 remain, so index 0, the trump card, is never dealt. Each move waits for its
			// animation.
			for(int s = 0; s < HAND_SIZE; s++)
			{
				for(int p = 0; p < playerCount; p++)
				{
					moveCard(StackIDDeck, deck.size() - 1, p);
				}
			}

			// Ranks 6 to 14 go into `usedRanks`, nine entries in all.
			for(int i = 0; i < 9; i++)
			{
				usedRanks.addElement(new Integer(i + 6));
			}

			// Read after dealing; the bottom card stays in the deck and shows the trump suit.
			trumpSuit = ((Card)deck.elementAt(0)).s; // Bottom card

			ScreenManager.setDealing(true);

			// `lowestTrumpRank` also sorts each hand. `x` starts at 15, above the top rank 14.
			// Ties keep the earlier seat because the test is strict. Example: seats holding trumps
			// of rank 9 and 7 give `att` equal to the seat with the 7.
			int[] lowest = new int[playerCount];
			int x = 15;
			int att = -1;

			for(int p = 0; p < playerCount; p++)
			{
				lowest[p] = lowestTrumpRank(players[p].cards);
				if(lowest[p] < x && lowest[p] != -1)
				{
					x = lowest[p];
					att = p;
				}
			}

			// Only a pending first turn takes the lowest-trump holder; otherwise `currentPlayer`
			// keeps the value `finishRound` set for the loser's neighbour.
			if(turnPending)
			{
				setCurrentPlayer(att);
				turnPending = false;
			}

			// A pending turn with no trump in any hand leaves -1 here, so the whole deal is
			// redone; `beginGame` re-enters this method under the reentrant `lock`.
			if(currentPlayer == -1)
			{
				turnPending = true;
				beginGame();
			}
			else
			{
				endRound();
				game.markRefresh();
			}
		}
	}

	/**
	 * Перемещает карту между стопками, попутно запуская анимацию
	 * 
	 * @param StackIDFrom - id источника
	 * @param position - позицию откуда брать карту
	 * @param StackIDTo - id куда ложить
	 */
	private synchronized void moveCard(final int StackIDFrom, final int position, final int StackIDTo)
	{
		// Takes the card at `position` from the source pile, removes it, and blocks on `animLock`
		// until `paint` reports the card has arrived. It then stores the card on the target. The
		// method is synchronized on the instance, which is a different monitor from `lock`. Any
		// exception is logged and not rethrown.
		try
		{
			game.screens.setScreen(14);

			Vector v = null;

			animation.fromPile = true;
			// Moves start from the pile's first position. The table piles use position -1 instead,
			// and deck draws set `fromPile` to false, so `paint` draws the first frame of the
			// table sprite rather than the card face.
			animation.position = ScreenManager.cardPosition(StackIDFrom, 0);

			switch(StackIDFrom)
			{
				case StackIDUser1:
				{
					v = players[0].cards;
					break;
				}
				case StackIDUser2:
				{
					v = players[1].cards;
					break;
				}
				case StackIDUser3:
				{
					v = players[2].cards;
					break;
				}
				case StackIDUser4:
				{
					v = players[3].cards;
					break;
				}
				case StackIDDefendedCards:
				{
					v = defendedCards;
					animation.position = ScreenManager.cardPosition(StackIDFrom, -1);
					break;
				}
				case StackIDAttackCards:
				{
					v = attackCards;
					animation.position = ScreenManager.cardPosition(StackIDFrom, -1);
					break;
				}
				case StackIDDeck:
				{
					v = deck;
					animation.fromPile = false;
					break;
				}
				case StackIDUsedCards:
				{
					break;
				}
				default:
					// Unknown source IDs return before anything is removed.
					return;
			}

			// return if the source no longer has this card
			if(position < 0 || position >= v.size())
			{
				return;
			}

			animation.card = (Card)v.elementAt(position);

			switch(StackIDFrom)
			{
				case StackIDDeck:
				{
					// Deck draws are recorded so `refillHand` can send the drawn cards.
					takenCards.addElement(animation.card);
					break;
				}
				default:
					break;
			}

			animation.target = ScreenManager.cardPosition(StackIDTo, 0);

			// The card leaves the source before the animation runs, so repaints during the slide
			// show the source without it.
			v.removeElementAt(position);
			animation.running = true;

			ScreenManager.setPileVisible(StackIDFrom, true);
			ScreenManager.repaint(true);

			synchronized (animLock)
			{
				// The wait happens only while the game screen is showing and the display state is
				// 5; otherwise the move completes at once. `wait` releases `animLock` so `paint`
				// can enter and notify. Callers still hold `lock`, which `paint` does not take.
				if(GameLogic.getDisplay().getCurrent() == game.screens && ScreenManager.displayState == 5)
				{
					// wait animation card
					animLock.wait();
				}
				animation.running = false;
			}

			switch(StackIDTo)
			{
				case StackIDUser1:
				case StackIDUser2:
				case StackIDUser3:
				case StackIDUser4:
				{
					// other players' cards are stored face down
					switch(GameLogic.mode)
					{
						// The `Card` object itself is overwritten, so the same object already
						// recorded in `takenCards` carries the masked values too. In mode 1 this
						// masking happens only when the session role is 0.
						case 1:
							if(GameSession.role == 0 && StackIDTo != localPlayer)
							{
								// Suit 0 and rank 6 pack to 0x60, the same byte `serialize` writes
								// for hidden cards.
								animation.card.s = 0;
								animation.card.r = 6;
							}
							break;
						case 2:
							if(StackIDTo != localPlayer)
							{
								animation.card.s = 0;
								animation.card.r = 6;
							}
							break;
						default:
							break;
					}

					players[StackIDTo].cards.addElement(animation.card);
					break;
				}
				case StackIDDefendedCards:
				{
					defendedCards.addElement(animation.card);
					break;
				}
				case StackIDAttackCards:
				{
					attackCards.addElement(animation.card);
					break;
				}
				case StackIDDeck:
				{
					deck.addElement(animation.card);
					break;
				}
				case StackIDUsedCards:
				{
					// Discarded cards are not stored anywhere. A trump reaching the discard
					// removes its rank from `usedRanks`; for example a trump 10 removes `Integer`
					// 10, matched by value.
					if(animation.card.s == trumpSuit)
					{
						usedRanks.removeElement(new Integer(animation.card.r));
					}
					break;
				}
				default:
					break;
			}

			ScreenManager.setPileVisible(StackIDTo, true);
			ScreenManager.repaint(true);
		}
		catch(Exception e)
		{
			MessageBox.appendLog("CardFromTo.exc:" + e.toString());
		}
	}

	// sorts the hand by rank with trumps last, returns the lowest trump rank or -1
	private static int lowestTrumpRank(final Vector cards)
	{
		if(cards != null && cards.size() > 0)
		{
			int att = -1;

			// sort by rank
			for(int k = 0; k < cards.size(); k++)
			{
				// For each position, it finds the smallest rank from there to the end and swaps it
				// in; ties keep the first card found.
				int lowest = ((Card)cards.elementAt(k)).r;
				int id = k;

				for(int s = k; s < cards.size(); s++)
				{
					if(((Card)cards.elementAt(s)).r < lowest)
					{
						lowest = ((Card)cards.elementAt(s)).r;
						id = s;
					}
				}

				Object temp = cards.elementAt(k);
				cards.setElementAt(cards.elementAt(id), k);
				cards.setElementAt(temp, id);
			}

			Vector lowestTrumps = new Vector();

			for(int n = cards.size() - 1; n >= 0; n--)
			{
				if(((Card)cards.elementAt(n)).s == trumpSuit)
				{
					// Scanning backward while inserting at the front keeps the trumps in ascending
					// rank.
					lowestTrumps.insertElementAt(cards.elementAt(n), 0);
					cards.removeElementAt(n);
				}
			}

			if(lowestTrumps.size() > 0)
			{
				att = ((Card)lowestTrumps.elementAt(0)).r;

				for(int j = 0; j < lowestTrumps.size(); j++)
				{
					cards.addElement(lowestTrumps.elementAt(j));
				}
			}

			return att;
		}
		else
		{
			return -1;
		}
	}

	// reset states and flags for new round
	protected static void resetFlags()
	{
		// `playerNames` must have at least `playerCount` entries; `loadState` reallocates it to
		// that size before calling this method.
		if(playerReady != null)
		{
			for(int i = 0; i < playerReady.length; i++)
			{
				playerReady[i] = false;
			}
		}

		for(int p = 0; p < playerCount; p++)
		{
			playerNames[p] = players[p].name;
		}
	}

	protected final void restartGame()
	{
		resetRound();
		beginGame();
	}

	protected static int cardCount(final int cardPlayer)
	{
		// Returns 0 for a negative index or a missing slot or hand.
		if(cardPlayer >= 0 && players != null && players[cardPlayer] != null && players[cardPlayer].cards != null)
		{
			return players[cardPlayer].cards.size();
		}

		return 0;
	}

	protected static Vector getPlayerCards(final int player)
	{
		Vector v = null;

		try
		{
			// Returns the live vector, not a copy; a bad index is logged and gives null.
			v = players[player].cards;
		}
		catch(Exception e)
		{
			MessageBox.appendLog("Durak.formCardList_Vector().exc:" + e.toString());
			return null;
		}

		return v;
	}

	/**
	 * Получение коллекции атаки
	 */
	protected static Vector getAttackCards()
	{
		return attackCards;
	}

	/**
	 * Получение коллекции защиты
	 */
	protected static Vector getDefendedCards()
	{
		return defendedCards;
	}

	/**
	 * Clears `takenCards`, then draws from the top of the deck until the hand reaches
	 * `cardsOnHand` or the deck is empty. Example: 2 in hand, target 6, deck of 3 gives a hand of
	 * 5. In some network modes it calls `game.drainBytes` first for the local seat, or sends the
	 * drawn cards for a remote one.
	 */
	private void refillHand(final int player, final int cardsOnHand)
	{
		synchronized (lock)
		{
			takenCards.removeAllElements();

			switch(GameLogic.mode)
			{
				case 1:
				{
					switch(GameSession.role)
					{
						case 0:
							if(player == localPlayer && players[player].cards.size() < cardsOnHand && deck.size() > 0)
							{
								game.drainBytes();
							}
							break;
						default:
							break;
					}
					break;
				}
				case 2:
				{
					if(player == localPlayer && players[player].cards.size() < cardsOnHand && deck.size() > 0)
					{
						game.drainBytes();
					}
					break;
				}
				default:
					break;
			}

			while(players[player].cards.size() < cardsOnHand && deck.size() > 0)
			{
				moveCard(StackIDDeck, deck.size() - 1, player);
			}

			if(GameLogic.mode == 1)
			{
				switch(GameSession.role)
				{
					case 1:
					{
						if(player != localPlayer)
						{
							((GameSession)game.session).setSeat(player - 1);
							BaseConnection.notifyTaken(serializeCards(takenCards));
						}
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies a move by hand index. Only mode 0 checks `canPlay`; other modes apply the move
	 * directly. `playTurn` at the end lets a computer seat answer at once, so runs of computer
	 * moves nest on the caller's thread.
	 */
	protected final void playCard(final int player, final int cardID)
	{
		synchronized (lock)
		{
			if(GameLogic.mode == 0 && !canPlay(player, cardID))
			{
				return;
			}

			game.screens.redraw();
			ScreenManager.clearScreen();

			switch(players[player].role)
			{
				case ROLE_ATTACK:
				{
					// After an attack, the defender is on turn and `takeNext` remembers this
					// attacker. While the defender is taking, the attacker keeps the turn, and
					// re-setting the same seat refreshes its status and highlight.
					moveCard(player, cardID, StackIDAttackCards);
					passCount = 0;
					attackCount++;

					if(!defenderTaking)
					{
						setCurrentPlayer(defender);
						takeNext = player;
					}
					else
					{
						setCurrentPlayer(currentPlayer);
					}
					break;
				}
				case ROLE_DEFEND:
				{
					// A beaten card sends the turn back to the attacker who played last.
					moveCard(player, cardID, StackIDDefendedCards);
					passCount = 0;
					setCurrentPlayer(takeNext);
					break;
				}
				default:
					break;
			}

			updateDisplay();

			playTurn();
		}
	}

	/**
	 * This packing puts rank in the low nibble and suit in bits 4 and 5, unlike `serialize`, which
	 * puts suit in the low nibble. Example: 0x2A gives rank 10 and suit 2. It returns the last
	 * matching hand index, or -1.
	 */
	protected static int findCardIndex(final int player, final int serializedCard)
	{
		int rnk = serializedCard & 0xf;
		int sut = (serializedCard & 0x30) >> 4;
		int findex = -1;

		for(int j = 0; j < players[player].cards.size(); j++)
		{
			if(((Card)players[player].cards.elementAt(j)).s == sut && ((Card)players[player].cards.elementAt(j)).r == rnk)
			{
				findex = j;
			}
		}

		return findex;
	}

	/**
	 * Returns false when it is not the local seat's turn. On the local turn with no legal card, it
	 * also shows the no-move notice.
	 */
	protected final boolean hasPlayableCard()
	{
		if(currentPlayer == localPlayer)
		{
			for(int i = 0; i < players[localPlayer].cards.size(); i++)
			{
				if(canPlay(localPlayer, i))
				{
					return true;
				}
			}
			game.screens.showNoMove();
		}

		return false;
	}

	/**
	 * On the local seat's turn, an empty hand ends the turn on its own through `sendEndTurn`.
	 */
	private void checkEmptyHand()
	{
		if(currentPlayer != localPlayer)
		{
			return;
		}
		if(players[localPlayer].cards.size() == 0)
		{
			game.sendEndTurn();
		}
	}

	/**
	 * Returns -1 when only one seat is not out. Otherwise it goes to the next seat clockwise,
	 * wrapping, and recurses past seats that are out. Example: four seats with seat 2 out; from 1
	 * it tries 2, recurses, and returns 3.
	 */
	private int nextActivePlayer(final int player)
	{
		int playersInGame = 0;

		for(int j = 0; j < playerCount; j++)
		{
			if(players[j].role == ROLE_ATTACK || players[j].role == ROLE_DEFEND || players[j].role == ROLE_IDLE)
			{
				playersInGame++;
			}
		}

		if(playersInGame == 1)
		{
			// finding end round
			return -1;
		}

		int id = player + 1;
		if(id >= playerCount)
		{
			id = 0;
		}

		if((players[id].role != ROLE_ATTACK) && (players[id].role != ROLE_DEFEND) && (players[id].role != ROLE_IDLE))
		{
			id = nextActivePlayer(id);
		}

		return id;
	}

	/**
	 * Clockwise neighbour with wrap-around; with four players, 3 gives 0.
	 */
	protected static int nextIndex(final int player)
	{
		int b = player + 1;
		if(b >= playerCount)
		{
			b = 0;
		}
		return b;
	}

	/**
	 * Like `nextActivePlayer`, but it skips idle seats too, stepping to the next attacker or
	 * defender; it returns -1 when only one such seat remains.
	 */
	private int nextPlayerInRound(final int player)
	{
		int playersInGame = 0;

		for(int j = 0; j < playerCount; j++)
		{
			if(players[j].role == ROLE_ATTACK || players[j].role == ROLE_DEFEND)
			{
				playersInGame++;
			}
		}

		if(playersInGame == 1)
		{
			return -1;
		}

		int a = nextActivePlayer(player);
		if((players[a].role != ROLE_ATTACK) && (players[a].role != ROLE_DEFEND))
		{
			a = nextPlayerInRound(a);
		}

		return a;
	}

	/**
	 * Returns -1 when there is only one attacker. Example with three seats (0 attacks, 1 defends,
	 * 2 attacks): from 0 it reaches 1, which is not an attacker, recurses, and returns 2.
	 */
	private int nextAttacker(final int player)
	{
		int j, attackers = 0;

		for(j = 0; j < playerCount; j++)
		{
			if(players[j].role == ROLE_ATTACK)
			{
				attackers++;
			}
		}

		if(attackers == 1)
		{
			return -1;
		}

		int i = nextPlayerInRound(player);
		if(players[i].role != ROLE_ATTACK)
		{
			i = nextAttacker(i);
		}

		return i;
	}

	/**
	 * Starts a round led by `currentPlayer`. Seats with cards become idle and empty hands are out.
	 * The leader attacks, the next active seat defends, and the seat after the defender also
	 * attacks. Example: four players led by seat 1 give defender 2, attackers 1 and 3, and seat 0
	 * idle. With two players the second attacker is the leader again.
	 */
	private void endRound()
	{
		for(int s = 0; s < playerCount; s++)
		{
			if(players[s].cards.size() > 0)
			{
				players[s].role = ROLE_IDLE;
			}
			else
			{
				players[s].role = ROLE_OUT;
			}
		}

		players[currentPlayer].role = ROLE_ATTACK;

		lastPlayer = currentPlayer;

		ScreenManager.setPileVisible(defender, true);
		defender = nextActivePlayer(currentPlayer);
		ScreenManager.setPileVisible(defender, true);
		ScreenManager.repaint(true);

		players[defender].role = ROLE_DEFEND;
		players[nextActivePlayer(defender)].role = ROLE_ATTACK;

		passCount = 0;
		defenderTaking = false;
		attackCount = 0;
		// Example: the first round allows 5 attacks; later a defender with 4 cards allows 4, and
		// one with 8 allows 6.
		attackLimit = firstRound ? HAND_SIZE - 1 : (players[defender].cards.size() < HAND_SIZE) ? players[defender].cards.size() : HAND_SIZE;

		ScreenManager.clearScreen();

		if(currentPlayer == localPlayer)
		{
			ScreenManager.showStatus(Localization.lookup("your_move"));
		}

		updateDisplay();
		game.screens.redraw();

		// `finishRound` sets this flag at its start; a completed round set-up clears it.
		GameLogic.reconnecting = false;

		// begin round logic
		playTurn();
	}

	public final void updateDisplay()
	{
		// Only display state 5 redraws the hand and re-checks for a legal move, which may show the
		// no-move notice.
		switch(ScreenManager.displayState)
		{
			case 5:
			{
				game.screens.showHand();

				hasPlayableCard();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Any card opens an attack. Later attacks must match a rank on the table, must not leave more
	 * open cards than the defender holds, and stop at `attackLimit` unless the defender is taking
	 * (then at 6). A defence must beat the last attack card. Seats that are idle or out may never
	 * play.
	 */
	protected static boolean canPlay(final int player, final int cardID)
	{
		if(cardID < 0 || cardID >= players[player].cards.size())
		{
			return false;
		}

		if(currentPlayer != player)
		{
			return false;
		}

		int rank, suit;
		suit = ((Card)players[player].cards.elementAt(cardID)).s;
		rank = ((Card)players[player].cards.elementAt(cardID)).r;

		int index;
		switch(players[player].role)
		{
			case ROLE_ATTACK:
			{
				if(attackCards.size() == 0)
				{
					return true;
				}
				else
				{
					// Example: 3 attack cards, 1 beaten, and a defender holding 2 means 2 open
					// cards already cover the defender's hand, so no more may be added.
					if(attackCards.size() - defendedCards.size() >= players[defender].cards.size())
					{
						return false;
					}
					if(attackCount >= attackLimit)
					{
						if(!defenderTaking)
							return false;
						if(attackCount >= HAND_SIZE)
							return false;
					}
					for(index = 0; index < attackCards.size(); index++)
					{
						if(((Card)attackCards.elementAt(index)).r == rank)
						{
							return true;
						}
					}
					for(index = 0; index < defendedCards.size(); index++)
					{
						if(((Card)defendedCards.elementAt(index)).r == rank)
						{
							return true;
						}
					}
				}
				break;
			}
			case ROLE_DEFEND:
			{
				if(attackCards.size() == 0)
				{
					return false;
				}
				else
				{
					// Same suit needs a higher rank; otherwise only a trump beats. Example with
					// trump suit 3 against a 9 of suit 1: a 10 of suit 1 or a 6 of suit 3 may be
					// played, but an ace (14) of suit 0 may not.
					if(suit == ((Card)attackCards.lastElement()).s)
					{
						return (rank > ((Card)attackCards.lastElement()).r) ? true : false;
					}
					else
					{
						return (suit == trumpSuit) ? true : false;
					}
				}
			}
			default:
				break;
		}

		return false;
	}

	protected static PlayerSlot getPlayer(final int playerID)
	{
		if((playerID >= 0) && (playerID < players.length))
		{
			return players[playerID];
		}
		else
		{
			return null;
		}
	}

	protected static String getPlayerName(final int id)
	{
		if((id >= 0) && (id < players.length))
		{
			return players[id].name;
		}
		else
		{
			return "";
		}
	}

	protected static int indexOfPlayer(final String name)
	{
		int id = -1;

		// Returns the first seat whose name equals `name`, or -1.
		for(int j = 0; j < players.length; j++)
		{
			if(players[j].name.equals(name))
			{
				id = j;
				break;
			}
		}

		return id;
	}

	/**
	 * Computer defence. It first plays a legal non-trump whose rank is already on the table.
	 * Failing that, it plays the legal card with the lowest hand index, which after sorting is the
	 * cheapest beater with trumps considered last. With no legal card it takes the table through
	 * `endTurn`. Each move follows a pause of `Utils.random(5) * 100` ms.
	 */
	private void defendTurn()
	{
		if(players[currentPlayer].role != ROLE_DEFEND)
		{
			return;
		}

		// error protect
		if(attackCards.size() == 0)
		{
			return;
		}

		// first a non-trump of a rank already on the table
		for(int i = 0; i < players[currentPlayer].cards.size(); i++)
		{
			if(canPlay(currentPlayer, i))
			{
				if(rankOnTable(((Card)players[currentPlayer].cards.elementAt(i)).r))
				{
					if(((Card)players[currentPlayer].cards.elementAt(i)).s != trumpSuit)
					{
						try
						{
							Thread.sleep(Utils.random(5) * 100);
						}
						catch(InterruptedException ex)
						{
						}
						playCard(currentPlayer, i); // beat off
						return;
					}
				}
			}
		}

		// beat off
		int beaterIndex = -1;

		// Scanning downward leaves the smallest legal index in `beaterIndex`.
		for(int j = players[currentPlayer].cards.size() - 1; j >= 0; j--)
		{
			if(canPlay(currentPlayer, j))
			{
				beaterIndex = j;
			}
		}

		try
		{
			Thread.sleep(Utils.random(5) * 100);
		}
		catch(InterruptedException ex1)
		{
		}

		if(beaterIndex != -1)
		{
			playCard(currentPlayer, beaterIndex);
		}
		else
		{
			endTurn(currentPlayer);
		}
	}

	private static boolean rankOnTable(final int rank)
	{
		for(int i = 0; i < attackCards.size(); i++)
		{
			if(((Card)attackCards.elementAt(i)).r == rank)
			{
				return true;
			}
		}

		for(int j = 0; j < defendedCards.size(); j++)
		{
			if(((Card)defendedCards.elementAt(j)).r == rank)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Computer attack. On an opening it plays the rank with the most cards among the non-trumps at
	 * the front of the sorted hand. Later it plays the first legal non-trump. A trump is played
	 * only when opening, or when `canDefendAll` or `canFinishOff` holds. With nothing to play it
	 * passes.
	 */
	private void attackTurn()
	{
		int i;

		if(players[currentPlayer].role != ROLE_ATTACK)
		{
			return;
		}

		// no card to attack
		if(players[currentPlayer].cards.size() == 0)
		{
			passTurn();
			return;
		}

		// longest series attack
		int longestRank = ((Card)players[currentPlayer].cards.elementAt(0)).r;
		int longestCount = 1;

		if(attackCount == 0)
		{
			int seriesLength = 1;
			int curRank = longestRank;

			for(i = 1; i < players[currentPlayer].cards.size(); i++)
			{
				int rank = ((Card)players[currentPlayer].cards.elementAt(i)).r;
				if(((Card)players[currentPlayer].cards.elementAt(i)).s == trumpSuit)
				{
					break;
				}

				if(rank == curRank)
				{
					seriesLength++;
				}
				else
				{
					if(seriesLength > longestCount)
					{
						longestCount = seriesLength;
						longestRank = curRank;
					}
					curRank = rank;
					seriesLength = 1;
				}
			}
		}

		// Cards are tried in hand order. On an opening a non-trump plays only if it has
		// `longestRank`, and a trump only if the loop reaches it first.
		for(i = 0; i < players[currentPlayer].cards.size(); i++)
		{
			if(canPlay(currentPlayer, i))
			{
				// trump
				if(((Card)players[currentPlayer].cards.elementAt(i)).s == trumpSuit)
				{
					if(canDefendAll() || canFinishOff() || attackCount == 0)
					{
						try
						{
							Thread.sleep(Utils.random(5) * 100);
						}
						catch(InterruptedException ex)
						{
						}
						playCard(currentPlayer, i);
						return;
					}
				}
				else
				{
					// any playable card
					if(attackCount != 0)
					{
						try
						{
							Thread.sleep(Utils.random(5) * 100);
						}
						catch(InterruptedException ex1)
						{
						}
						playCard(currentPlayer, i);
						return;
					}
					// longest series
					if(((Card)players[currentPlayer].cards.elementAt(i)).r == longestRank)
					{
						try
						{
							Thread.sleep(Utils.random(5) * 100);
						}
						catch(InterruptedException ex2)
						{
						}
						playCard(currentPlayer, i);
						return;
					}
				}
			}
		}

		// nothing suitable to play
		passTurn();
	}

	/**
	 * Acts only for seats with controller 1. Human and remote seats return here and wait for their
	 * own `playCard` or `endTurn` calls.
	 */
	final void playTurn()
	{
		if(currentPlayer >= 0 && currentPlayer < playerCount)
		{
			if(players[currentPlayer].controller != 1)
			{
				return;
			}

			switch(players[currentPlayer].role)
			{
				case ROLE_ATTACK:
				{
					attackTurn();
					break;
				}
				case ROLE_DEFEND:
				{
					defendTurn();
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Moves beaten cards, then attack cards, into the defender's hand, taking each pile from its
	 * last index down so remaining indexes stay valid.
	 */
	private void giveCardsToDefender()
	{
		if(players[defender].role != ROLE_DEFEND)
		{
			return;
		}
		for(int k = defendedCards.size() - 1; k >= 0; k--)
		{
			moveCard(StackIDDefendedCards, k, defender);
		}
		for(int j = attackCards.size() - 1; j >= 0; j--)
		{
			moveCard(StackIDAttackCards, j, defender);
		}
	}

	protected final void endTurn(final int player)
	{
		// Ends the given seat's turn, ignoring calls from any seat not on turn: an attacker passes
		// and a defender takes the table.
		synchronized (lock)
		{
			if(currentPlayer != player)
			{
				return;
			}

			ScreenManager.clearScreen();

			switch(players[currentPlayer].role)
			{
				case ROLE_ATTACK:
				{
					passTurn();
					break;
				}
				case ROLE_DEFEND:
				{
					takeCards();
					break;
				}
				default:
					break;
			}
			ScreenManager.repaint(true);
		}
	}

	protected final void scheduleNextTurn()
	{
		// Runs on its own thread so the caller returns at once while the moves and their
		// animations proceed.
		new Thread()
		{
			public final void run()
			{
				if(currentPlayer != localPlayer)
					return;

				// the lock order of GameLogic.queueAction: a move arriving meanwhile waits
				synchronized (GameLogic.eventLock)
				{
					endTurn(localPlayer);
				}
				// for next turn
				playTurn();
			}
		}.start();
	}

	// "пас"
	private void passTurn()
	{
		passCount++;
		if(passCount >= passLimit)
		{
			if(!defenderTaking)
			{
				ScreenManager.showStatus(players[currentPlayer].name + ":" + " " + Localization.lookup("bito"));
			}
			finishRound();
		}
		else
		{
			setCurrentPlayer(nextAttacker(currentPlayer));
			hasPlayableCard();
			checkEmptyHand();

			if(currentPlayer == -1)
			{
				if(!defenderTaking)
				{
					ScreenManager.showStatus(players[lastPlayer].name + ":" + " " + Localization.lookup("bito"));
				}
				finishRound();
			}

			playTurn();
		}
		ScreenManager.repaint(true);
	}

	// "взять"
	private void takeCards()
	{
		defenderTaking = true;
		ScreenManager.showStatus(players[currentPlayer].name + ":" + " " + Localization.lookup("take"));

		setCurrentPlayer(takeNext);
		hasPlayableCard();
		checkEmptyHand();

		playTurn();
		ScreenManager.repaint(true);
	}

	/**
	 * Takes `GameLogic.eventLock` before `lock`. The order is: table to defender or discard; hands
	 * refilled, attackers first and defender last; hands re-sorted and empty seats marked out. It
	 * then scores a draw or a loser, or picks the next leader and calls `endRound`.
	 */
	private void finishRound()
	{
		synchronized (GameLogic.eventLock)
		{
			synchronized (lock)
			{
				GameLogic.reconnecting = true;

				// 2 vs 2 exception
				if(GameLogic.mode == 0 && playerCount == 4 && defender == 2 && players[localPlayer].role == ROLE_IDLE)
				{
					synchronized (GameLogic.idleLock)
					{
						try
						{
							ScreenManager.showStatus(Localization.lookup("pressanykey"));

							ScreenManager.waitForKey(87);

							GameLogic.idleLock.wait();
						}
						catch(InterruptedException ex)
						{
						}
					}
				}

				if(defenderTaking)
				{
					giveCardsToDefender();
				}
				// After `giveCardsToDefender` both piles are empty, so this only discards when the
				// defence held.
				discardTable();

				int cardsOnHand = HAND_SIZE;

				// Two-player endgame where the cards left cannot fill both hands. Example: hands
				// of 3 and 2 with 2 in the deck total 7, less than 12; `fewest` is min(2 + 2, 3) =
				// 3, so the hands are refilled to 3.
				if(playerCount == 2 && players[1].cards.size() + deck.size() + players[0].cards.size() < HAND_SIZE * 2)
				{
					int fewest = Utils.min(players[1].cards.size() + deck.size(), players[0].cards.size());
					cardsOnHand = (fewest > HAND_SIZE) ? HAND_SIZE : fewest;
				}

				// With the defender at seat 0 or at the last seat, attackers draw from the highest
				// seat down; otherwise they draw in ascending order.
				if((defender == 0) || (defender == playerCount - 1))
				{
					for(int k = playerCount - 1; k >= 0; k--)
					{
						if(players[k].role == ROLE_ATTACK)
						{
							refillHand(k, cardsOnHand);
						}
					}
				}
				else
				{
					for(int i = 0; i < playerCount; i++)
					{
						if(players[i].role == ROLE_ATTACK)
						{
							refillHand(i, cardsOnHand);
						}
					}
				}

				refillHand(defender, cardsOnHand);

				int outPlayers = 0;
				for(int i = 0; i < playerCount; i++)
				{
					// Called only to re-sort each hand after drawing; the returned rank is not
					// used.
					lowestTrumpRank(players[i].cards);
					if(players[i].cards.size() == 0)
					{
						players[i].role = ROLE_OUT;
						outPlayers++;
					}
				}

				// Every hand is empty, so the game is a draw: no points are given and the next
				// deal must again choose the first attacker by lowest trump.
				if(outPlayers == playerCount)
				{
					// draw round
					turnPending = true;
					scoreGame(-1);
					ScreenManager.showResult(Localization.lookup("draw"), " ", 6);
					ScreenManager.clearScreen();

					switch(GameLogic.mode)
					{
						case 2:
						{
							SessionState.changed = true;
							ContactStore.screenCode = 23;
							break;
						}
						default:
							break;
					}
					return;
				}
				else
				{
					if(outPlayers == playerCount - 1)
					{
						for(int i = 0; i < playerCount; i++)
						{
							if(players[i].role != ROLE_OUT)
							{
								int previous = i - 1;
								// The seat before the loser, with -1 wrapping to the last seat:
								// with three seats and loser 0, seat 2 becomes current.
								// `turnPending` stays false, so `dealCards` keeps this seat as the
								// next game's first attacker.
								setCurrentPlayer(previous);

								if(currentPlayer < 0)
								{
									setCurrentPlayer(playerCount - 1);
								}

								scoreGame(i);
								ScreenManager.showResult(players[i].name, Localization.lookup("durak"), 6);
								ScreenManager.clearScreen();

								switch(GameLogic.mode)
								{
									case 2:
									{
										SessionState.changed = true;
										ContactStore.screenCode = 23;
										break;
									}
									default:
										break;
								}
								return;
							}
						}
					}
				}

				// normal round logic
				setCurrentPlayer(nextRoundLeader());

				if(!defenderTaking)
					firstRound = false;

				endRound();
			}
		}
	}

	/**
	 * After a take, the seat after the defender leads. After a successful defence, the defender
	 * leads, unless its hand is empty, in which case the next active seat leads.
	 */
	private int nextRoundLeader()
	{
		if(defenderTaking)
		{
			return nextActivePlayer(defender);
		}
		else
		{
			if(players[defender].cards.size() == 0)
			{
				return nextActivePlayer(defender);
			}
			else
			{
				return defender;
			}
		}
	}

	/**
	 * Перекладывает все карты со стола в отбой
	 */
	private void discardTable()
	{
		synchronized (lock)
		{
			// Both piles are emptied from their last index down. In `moveCard` the discard only
			// updates `usedRanks`, so the cards are not kept.
			for(int i = defendedCards.size() - 1; i >= 0; i--)
			{
				moveCard(StackIDDefendedCards, i, StackIDUsedCards);
			}
			for(int j = attackCards.size() - 1; j >= 0; j--)
			{
				moveCard(StackIDAttackCards, j, StackIDUsedCards);
			}
		}
	}

	/**
	 * Отрисовка анимации перемещения карты
	 */
	protected final void paint(final Graphics g)
	{
		if(!animation.running && !animation.finished)
		{
			return;
		}

		Sprite sprite;
		int frameIndex;
		if(!animation.fromPile)
		{
			sprite = ScreenManager.tableSprite;
			frameIndex = 0;
		}
		else
		{
			sprite = ScreenManager.handSprite;
			sprite.setState(animation.card.s);
			// Sprite state is the suit and the frame is rank minus 6, so ranks 6 to 14 use frames
			// 0 to 8.
			frameIndex = animation.card.r - 6;
		}
		sprite.setFrame(frameIndex);
		sprite.draw(g, animation.position.s, animation.position.r);

		if(animation.target.s > animation.position.s)
		{
			animation.position.s += 8;

			if(animation.target.s <= animation.position.s)
			{
				animation.position.s = animation.target.s;
			}
		}
		else if(animation.target.s < animation.position.s)
		{
			animation.position.s -= 8;

			if(animation.target.s >= animation.position.s)
			{
				animation.position.s = animation.target.s;
			}
		}

		if(animation.target.r > animation.position.r)
		{
			animation.position.r += 8;

			if(animation.target.r <= animation.position.r)
			{
				animation.position.r = animation.target.r;
			}
		}
		else if(animation.target.r < animation.position.r)
		{
			animation.position.r -= 8;

			if(animation.target.r >= animation.position.r)
			{
				animation.position.r = animation.target.r;
			}
		}

		if(animation.target.s == animation.position.s && animation.target.r == animation.position.r)
		{
			// Sets `finished` and wakes `moveCard`, which is waiting on this monitor.
			synchronized (animLock)
			{
				animation.finished = true;

				ScreenManager.repaint(true);
				updateDisplay();

				animLock.notifyAll();
			}
		}
	}

	protected static boolean isAnimating()
	{
		// `running` is true only between the start of a `moveCard` slide and the end of its wait.
		return animation.running;
	}

	protected static boolean isAnimationDone()
	{
		return animation.finished;
	}

	protected static void setAnimationDone(final boolean done)
	{
		animation.finished = done;
	}

	/**
	 * Сериализация игрового состояния в байтовый массив
	 */
	protected static byte[] serialize(final boolean partial, final int viewerIndex)
	{
		// Fixed 255-byte buffer; the unused tail stays zero. The layout is: local seat; a packed
		// header; for each seat its card count, cards, role byte, name and 4-byte points; table
		// counts and deck size; table and deck cards; flags; trump byte; 4-byte game count; 8-byte
		// seed. With `partial`, other seats' cards and every deck card except the bottom one go
		// out as 0x60.
		int index = 0;
		byte[] bytes = new byte[255];

		bytes[index] = (byte)localPlayer;
		index++;

		// Two bits per field. Example: 3 players, local 1, defender 2, `takeNext` 0 gives 2 | 4 |
		// 32 | 0 = 38, which `loadState` decodes back.
		bytes[index] = (byte)( (playerCount - 1) | (localPlayer << 2) | (defender << 4) | (takeNext << 6) );
		index++;

		for(int p = 0; p < playerCount; p++)
		{
			bytes[index] = (byte)players[p].cards.size();
			index++;

			for(int cIndex = 0; cIndex < players[p].cards.size(); cIndex++)
			{
				if(partial && p != viewerIndex)
				{
					bytes[index] = 0x60;
				}
				else
				{
					// Card byte is suit | rank << 4; for example suit 2, rank 10 gives 162, which
					// `loadState` splits back into low and high nibbles.
					bytes[index] = (byte)( ( ((Card)players[p].cards.elementAt(cIndex)).s ) | ( ((Card)players[p].cards.elementAt(cIndex)).r << 4 ) );
				}
				index++;
			}

			// = R | (S << 2) | (NAL - 1) << 4; R - Role; S - controller; NAL - name length
			bytes[index] = (byte)( ( (byte)players[p].role ) | ( (byte)players[p].controller << 2 ) | ( (byte)(players[p].name.length() - 1) << 4 ) );
			index++;

			// player name bytes
			for(int i = 0; i < players[p].name.length(); i++)
			{
				bytes[index] = (byte)players[p].name.charAt(i);
				index++;
			}

			// score
			bytes[index] = (byte)( players[p].points & 0xFF );
			index++;
			bytes[index] = (byte)( ( players[p].points & 0xFF00 ) >>> 8 );
			index++;
			bytes[index] = (byte)( ( players[p].points & 0xFF0000 ) >>> 16 );
			index++;
			bytes[index] = (byte)( ( players[p].points & 0xFF000000 ) >>> 24 );
			index++;
		}

		// = C | (AC << 2) | (DCU << 5)
		bytes[index] = (byte)( ( currentPlayer & 3 ) | ( attackCards.size() << 2 ) | ( defendedCards.size() << 5 ) );
		index++;

		// = passCount | (dSize << 2)
		bytes[index] = (byte)( ( passCount & 3 ) | ( deck.size() << 2 ) );
		index++;

		for(int k = 0; k < attackCards.size(); k++)
		{
			// = F | (R << 4); F - Sute;
			bytes[index] = (byte)( ( (byte)(((Card)attackCards.elementAt(k)).s) & 0xF ) | ( (byte)(((Card)attackCards.elementAt(k)).r) << 4 ) );
			index++;
		}

		for(int j = 0; j < defendedCards.size(); j++)
		{
			bytes[index] = (byte)( ( (byte)(((Card)defendedCards.elementAt(j)).s) & 0xF ) | ( (byte)(((Card)defendedCards.elementAt(j)).r) << 4 ) );
			index++;
		}

		for(int j = 0; j < deck.size(); j++)
		{
			// Index 0 is the bottom card, which shows the trump suit, so it is sent even in a
			// partial state.
			if(partial && j != 0)
			{
				bytes[index] = 0x60;
			}
			else
			{
				bytes[index] = (byte)( ( (byte)(((Card)deck.elementAt(j)).s) & 0xF ) | ( (byte)(((Card)deck.elementAt(j)).r) << 4 ) );
			}
			index++;
		}

		// = DCC | (DCL << 3) | (DST << 6) | (FR << 7)
		bytes[index] = (byte)( ( (byte)attackCount ) | ( (byte)attackLimit << 3 ) | ( (defenderTaking) ? (byte)1 : (byte)0 ) << 6 | ( (firstRound) ? (byte)1 : (byte)0 ) << 7 );
		index++;

		// = TS | (TP << 3) | (LAP << 4) | (MODE << 6)
		bytes[index] = (byte)( (trumpSuit & 7) | ( (turnPending) ? (byte)1 : (byte)0 ) << 3 | ( (lastPlayer << 4) ) | ( GameLogic.mode << 6 ) );
		index++;

		bytes[index] = (byte)( gamesPlayed & 0xFF );
		index++;
		bytes[index] = (byte)( ( gamesPlayed & 0xFF00 ) >> 8 );
		index++;
		bytes[index] = (byte)( ( gamesPlayed & 0xFF0000 ) >> 16 );
		index++;
		bytes[index] = (byte)( ( gamesPlayed & 0xFF000000 ) >> 24 );
		index++;

		// seed long value
		try
		{
			// On any exception, eight zero bytes stand in so the layout length is unchanged.
			byte[] sbytes = Utils.toBytes(BaseConnection.seed);
			for(int i = 0; i < sbytes.length; i++)
			{
				bytes[index] = sbytes[i];
				index++;
			}
		}
		catch(Exception ex)
		{
			for(int i = 0; i < 8; i++)
			{
				bytes[index] = 0;
				index++;
			}

		}

		return bytes;
	}

	/**
	 * Event byte 5 followed by one byte per card, packed as suit | rank << 4.
	 */
	private static byte[] serializeCards(final Vector cards)
	{
		byte[] bytes = new byte[1 + cards.size()];
		int index = 0;

		// 0byte = id event
		bytes[index] = 5;
		index++;

		for(int i = 0; i < cards.size(); i++)
		{
			bytes[index] = (byte)(((Card)cards.elementAt(i)).s & 0xF);
			bytes[index] |= (((Card)cards.elementAt(i)).r) << 4;
			index++;
		}

		return bytes;
	}

	/**
	 * Сериализация игрового состояния в байтовый массив в виде краткого описания
	 */
	protected static byte[] serializeSummary()
	{
		int index = 0;
		byte[] bytes = new byte[255];

		// 0byte event id
		bytes[index] = 10;
		index++;

		String ts = Utils.timeString(System.currentTimeMillis());
		// string id
		bytes[index] = (byte)ts.length();
		index++;
		for(int i = 0; i < ts.length(); i++)
		{
			bytes[index] = (byte)ts.charAt(i);
			index++;
		}

		// = (P-1)
		bytes[index] = (byte)(playerCount - 1);
		index++;

		for(int p = 0; p < playerCount; p++)
		{
			bytes[index] = (byte)(players[p].name.length() - 1);
			index++;

			// player name bytes
			for(int i = 0; i < players[p].name.length(); i++)
			{
				bytes[index] = (byte)players[p].name.charAt(i);
				index++;
			}
			// score
			bytes[index] = (byte)(players[p].points & 0xFF);
			index++;
			bytes[index] = (byte)( ( players[p].points & 0xFF00 ) >>> 8 );
			index++;
			bytes[index] = (byte)( ( players[p].points & 0xFF0000 ) >>> 16 );
			index++;
			bytes[index] = (byte)( ( players[p].points & 0xFF000000 ) >>> 24 );
			index++;
		}

		bytes[index] = (byte)( gamesPlayed & 0xFF );
		index++;
		bytes[index] = (byte)( ( gamesPlayed & 0xFF00 ) >>> 8 );
		index++;
		bytes[index] = (byte)( ( gamesPlayed & 0xFF0000 ) >>> 16 );
		index++;
		bytes[index] = (byte)( ( gamesPlayed & 0xFF000000 ) >>> 24 );

		return bytes;
	}

	/**
	 * Сброс внутреннего состояния всех переменных для новой игры
	 */
	protected static void reset()
	{
		// Hands and table piles become null. `loadState` appends to them, so the constructor or
		// `resetTable` must create new vectors before a state is loaded.
		for(int i = 0; i < players.length; i++)
		{
			players[i].name = "";
			players[i].cards = null;
			players[i].points = 0;
		}

		gamesPlayed = 0;
		deck = null;
		attackCards = null;
		defendedCards = null;
	}

	/**
	 * Загрузка байтового массива и заполнение внутреннего состояния игры
	 */
	protected final void loadState(final byte[] bytes)
	{
		// Appends cards to the existing hands and piles without clearing them, so they must be
		// empty beforehand. Each section is size-checked with `fits`, and a short array stops the
		// load part way, leaving the fields read so far in place.
		if(bytes == null || bytes.length < 2)
		{
			return;
		}
		int index = 1;

		// Example: header byte 38 gives `playerCount` 3, local seat 1, defender 2 and `takeNext`
		// 0.
		playerCount = (bytes[index] & 3) + 1;
		localPlayer = (bytes[index] & 12) >> 2;
		defender = (bytes[index] & 48) >> 4;
		takeNext = (bytes[index] & 192) >> 6;

		index++;

		playerNames = new String[playerCount];
		playerReady = new boolean[playerCount];

		SessionState.changed = true;

		resetFlags();

		// The full value in byte 0 replaces the 2-bit copy decoded above.
		localPlayer = bytes[0];

		// player bytes
		for(int p = 0; p < playerCount; p++)
		{
			if(!fits(bytes, index, 1))
			{
				return;
			}
			int cardsCount = bytes[index];
			index++;
			// The check covers the card bytes plus the role byte that follows them.
			if(!fits(bytes, index, cardsCount + 1))
			{
				return;
			}
			for(int y = 0; y < cardsCount; y++)
			{
				players[p].cards.addElement(Card.card(bytes[index] & 0xF, (bytes[index] & 0xF0) >> 4));
				index++;
			}

			players[p].role = bytes[index] & 3;

			// controller: 0 this phone, 1 the computer, 2 another phone
			players[p].controller = (bytes[index] & 12) >> 2;

			// Three length bits give names of 1 to 8 characters.
			int nameLen = ((bytes[index] & 112) >> 4) + 1;
			index++;
			// The check covers the name plus four point bytes.
			if(!fits(bytes, index, nameLen + 4))
			{
				return;
			}
			// player name bytes
			players[p].name = "";

			for(int j = 0; j < nameLen; j++)
			{
				byte b = bytes[index];
				index++;
				players[p].name += (char)b;
			}

			players[p].points = bytes[index] & 0xFF | (bytes[index + 1] & 0xFF) << 8 | (bytes[index + 2] & 0xFF) << 16 | (bytes[index + 3] & 0xFF) << 24;
			index += 4;
		}

		if(!fits(bytes, index, 2))
		{
			return;
		}

		currentPlayer = bytes[index] & 3;

		int attackCardsCount = (bytes[index] & 28) >> 2;
		int defendedCardsCount = (bytes[index] & 224) >> 5;

		index++;
		passCount = bytes[index] & 3;
		int deckSize = (bytes[index] & 252) >> 2;
		index++;

		// The check covers the table and deck cards plus six trailing bytes: flags, trump, and
		// four game-count bytes. The seed is read separately inside a `try`.
		if(!fits(bytes, index, attackCardsCount + defendedCardsCount + deckSize + 6))
		{
			return;
		}

		for(int k = 0; k < attackCardsCount; k++)
		{
			attackCards.addElement(Card.card(bytes[index] & 0xF, (bytes[index] & 0xF0) >> 4));
			index++;
		}

		for(int i = 0; i < defendedCardsCount; i++)
		{
			defendedCards.addElement(Card.card(bytes[index] & 0xF, (bytes[index] & 0xF0) >> 4));
			index++;
		}

		for(int i = 0; i < deckSize; i++)
		{
			deck.addElement(Card.card(bytes[index] & 0xF, (bytes[index] & 0xF0) >> 4));
			index++;
		}

		attackCount = bytes[index] & 7;
		attackLimit = (bytes[index] & 56) >> 3;
		defenderTaking = ((bytes[index] & 64) >> 6) == 1;
		firstRound = ((bytes[index] & 128) >> 7) == 1;
		index++;

		// A 7 here stands for no trump, as written by `serialize`.
		trumpSuit = bytes[index] & 7;
		if(trumpSuit == 7)
		{
			trumpSuit = -1;
		}
		turnPending = ((bytes[index] & 8) >> 3) == 1;
		lastPlayer = ((bytes[index] & 48) >> 4);
		// The mode is taken from the state, replacing the local one.
		GameLogic.mode = ((bytes[index] & 192) >> 6);
		index++;

		gamesPlayed = bytes[index] & 0xFF | (bytes[index + 1] & 0xFF) << 8 | (bytes[index + 2] & 0xFF) << 16 | (bytes[index + 3] & 0xFF) << 24;

		index += 4;

		try
		{
			BaseConnection.seed = Utils.toLong(bytes, index);
		}
		catch(Exception ex)
		{
			BaseConnection.seed = 0;
		}

		for(int i = 0; i < playerNames.length; i++)
		{
			playerNames[i] = players[i].name;
		}

		// Re-applies the current seat to refresh the status, alert and highlight.
		setCurrentPlayer(currentPlayer);
	}

	/**
	 * Lets `attackTurn` play a trump when the whole hand fits on the table. On an opening the
	 * playable set is the cards of the lowest rank; later it is all legal cards. Every card must
	 * be in that set, and the remaining attack allowance must cover them. Then the lead attacker
	 * needs an empty deck, and any other attacker needs the next attacker's hand plus deck to be
	 * at most 6. Example: limit 5, count 3 and two legal 8s pass the first test, since 2 ≥ 2.
	 */
	private boolean canDefendAll()
	{
		Vector defendList = new Vector();
		int lowestRank;

		switch(attackCount)
		{
			case 0:
				lowestRank = ((Card)players[currentPlayer].cards.elementAt(0)).r;
				for(int k = 0; k < players[currentPlayer].cards.size(); k++)
				{
					if(((Card)players[currentPlayer].cards.elementAt(k)).r == lowestRank)
					{
						defendList.addElement(new Integer(k));
					}
				}
				break;
			default:
			{
				for(int k = 0; k < players[currentPlayer].cards.size(); k++)
				{
					if(canPlay(currentPlayer, k))
					{
						defendList.addElement(new Integer(k));
					}
				}

			}
		}

		if(defendList.size() == players[currentPlayer].cards.size() && attackLimit - attackCount >= defendList.size())
		{
			if(currentPlayer == lastPlayer)
			{
				switch(deck.size())
				{
					case 0: // deck is empty
						return true;
					default:
						return false;
				}
			}
			else
			{
				int n = nextAttacker(currentPlayer);
				// With no next attacker (-1) the method falls through to false.
				if(n != -1)
				{
					if(players[n].cards.size() + deck.size() <= HAND_SIZE)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * player an attack defend off
	 */
	private boolean canFinishOff()
	{
		// Applies only while the defender is taking, with this attacker leading next round and
		// fewer than 6 attacks so far. `finishCount` is defender hand plus beaten minus attack
		// cards, for example 3 + 1 - 2 = 2. The attacker must hold no more than that, and after
		// the next attacker refills exactly one deck card must remain; with no other attacker, the
		// deck must hold exactly one card.
		if(!defenderTaking)
		{
			return false;
		}

		if(nextRoundLeader() != currentPlayer)
		{
			return false;
		}

		if(attackCount < HAND_SIZE)
		{
			int finishCount = players[defender].cards.size() + defendedCards.size() - attackCards.size();

			if(finishCount > 0)
			{
				if(players[currentPlayer].cards.size() <= finishCount)
				{
					int n = nextAttacker(currentPlayer);
					if(n != -1)
					{
						if(deck.size() - (HAND_SIZE - players[n].cards.size()) == 1)
						{
							return true;
						}
						else
						{
							return false;
						}
					}

					if(deck.size() == 1)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * -1 is a draw, which gives no points; otherwise every seat except the loser gains one point.
	 * Both cases count a game.
	 */
	private static void scoreGame(final int player)
	{
		switch(player)
		{
			case -1:
			{
				// draw
				for(int i = 0; i < playerCount; i++)
				{
					players[i].points += 0;
				}
				break;
			}
			default:
			{
				for(int i = 0; i < playerCount; i++)
				{
					if(i != player)
					{
						players[i].points++;
					}
				}
			}
		}

		gamesPlayed++;
	}

	/**
	 * Десериализация имён
	 */
	protected static void loadNames(final byte[] bytes)
	{
		int index = 1;

		if(!fits(bytes, index, 1))
		{
			return;
		}

		playerNames = null;
		scores = null;
		playerReady = null;

		playerNames = new String[(bytes[index] & 3) + 1];
		scores = new int[MAX_PLAYERS];
		playerReady = new boolean[(bytes[index] & 3) + 1];

		int playersNumber = ((bytes[index] & 12) >> 2) + 1;
		index++;

		for(int k = 0; k < playerNames.length; k++)
		{
			playerNames[k] = "";
		}

		// More names than seats leaves every name blank.
		if(playersNumber > playerNames.length)
		{
			return;
		}

		for(int k = 0; k < playersNumber; k++)
		{
			if(!fits(bytes, index, 1))
			{
				return;
			}

			int nameLen = (bytes[index] & 7) + 1;

			playerReady[k] = ((bytes[index] & 8) >> 3) == 1;
			index++;

			if(!fits(bytes, index, nameLen))
			{
				return;
			}

			// player name bytes
			for(int j = 0; j < nameLen; j++)
			{
				byte b = bytes[index];
				index++;
				playerNames[k] += (char)b;
			}

			if(!playerNames[k].equals(""))
			{
				// Each non-blank name is added as a contact with kind 0.
				ContactStore.addContact(playerNames[k], (byte)0);
			}
		}

		if(!fits(bytes, index, playersNumber * 4))
		{
			return;
		}

		for(int k = 0; k < playersNumber; k++)
		{
			scores[k] = bytes[index] & 0xFF | (bytes[index + 1] & 0xFF) << 8 | (bytes[index + 2] & 0xFF) << 16 | (bytes[index + 3] & 0xFF) << 24;
			index += 4;
		}
	}

	/**
	 * Десериализация активных записей рекордов
	 */
	protected final void loadRecordScores(final byte[] bytes)
	{
		int index = 1;

		if(!fits(bytes, index, 1) || bytes[index] < 0)
		{
			return;
		}

		savedRecords = null;
		savedRecords = new SavedRecord[bytes[index]];
		index++;

		for(int k = 0; k < savedRecords.length; k++)
		{
			savedRecords[k] = new SavedRecord();

			if(!fits(bytes, index, 5))
			{
				return;
			}

			savedRecords[k].id = bytes[index] & 0xFF | (bytes[index + 1] & 0xFF) << 8 | (bytes[index + 2] & 0xFF) << 16 | (bytes[index + 3] & 0xFF) << 24;
			index += 4;

			int nameLen = (bytes[index] & 7) + 1;
			savedRecords[k].rankCount = ((bytes[index] & 24) >> 3) + 1;
			savedRecords[k].entryCount = ((bytes[index] & 96) >> 5) + 1;
			savedRecords[k].enabled = ((bytes[index] & 128) >> 7) == 1;

			index++;

			if(!fits(bytes, index, nameLen))
			{
				return;
			}

			String ename = "";
			for(int j = 0; j < nameLen; j++)
			{
				byte b = bytes[index];
				index++;
				ename += (char)b;
			}

			savedRecords[k].name = ename;
		}

		if(!fits(bytes, index, savedRecords.length * 4))
		{
			return;
		}

		for(int k = 0; k < savedRecords.length; k++)
		{
			savedRecords[k].score = bytes[index] & 0xFF | (bytes[index + 1] & 0xFF) << 8 | (bytes[index + 2] & 0xFF) << 16 | (bytes[index + 3] & 0xFF) << 24;
			index += 4;
		}
	}

	/**
	 * Event byte 20, then `item` and `recordId` little-endian, then the user name's length minus 1
	 * and its characters. The 26-byte buffer leaves room for 17 name characters; a longer name
	 * throws `ArrayIndexOutOfBoundsException`.
	 */
	protected static byte[] serializeHeader(final int item, final int recordId)
	{
		int index = 0;
		byte[] bytes = new byte[26];

		bytes[index] = 20;
		index++;

		bytes[index] = (byte)( item & 0xFF );
		index++;
		bytes[index] = (byte)( ( item & 0xFF00 ) >> 8 );
		index++;
		bytes[index] = (byte)( ( item & 0xFF0000 ) >> 16 );
		index++;
		bytes[index] = (byte)( ( item & 0xFF000000 ) >> 24 );
		index++;

		bytes[index] = (byte)( recordId & 0xFF );
		index++;
		bytes[index] = (byte)( ( recordId & 0xFF00 ) >> 8 );
		index++;
		bytes[index] = (byte)( ( recordId & 0xFF0000 ) >> 16 );
		index++;
		bytes[index] = (byte)( ( recordId & 0xFF000000 ) >> 24 );
		index++;

		bytes[index] = (byte)(GameLogic.userName.length() - 1);
		index++;

		for(int m = 0; m < GameLogic.userName.length(); m++)
		{
			bytes[index] = (byte)GameLogic.userName.charAt(m);
			index++;
		}

		return bytes;
	}

	/**
	 * Reads a 4-byte count (which may not exceed the array length) and a flag byte whose bit 0
	 * sets `hasRecords`. Each record has an 8-byte seed, an entry count byte plus one (at most 4),
	 * and per entry a header byte (length in three bits, value in bit 3) and a name. A seed that
	 * fails to parse leaves its slot null without advancing.
	 */
	protected final void loadRecordEntries(final byte[] bytes)
	{
		int index = 1;

		if(!fits(bytes, index, 5))
		{
			return;
		}

		int count = bytes[index] & 0xFF | (bytes[index + 1] & 0xFF) << 8 | (bytes[index + 2] & 0xFF) << 16 | (bytes[index + 3] & 0xFF) << 24;
		index += 4;

		hasRecords = (bytes[index] & 1) == 1;
		index++;

		if(count < 0 || count > bytes.length)
		{
			return;
		}

		savedRecords = null;
		savedRecords = new SavedRecord[count];

		for(int k = 0; k < count; k++)
		{
			long seed;

			try
			{
				seed = Utils.toLong(bytes, index);
				index += 8;
			}
			catch(Exception ex)
			{
				continue;
			}

			savedRecords[k] = new SavedRecord();

			savedRecords[k].seed = seed;
			if(!fits(bytes, index, 1))
			{
				return;
			}
			int stateCount = bytes[index] + 1;
			index++;

			if(stateCount > MAX_PLAYERS)
			{
				return;
			}

			savedRecords[k].entryCount = stateCount;
			savedRecords[k].name = "";
			savedRecords[k].names = new String[MAX_PLAYERS];
			savedRecords[k].values = new int[MAX_PLAYERS];

			for(int i = 0; i < stateCount; i++)
			{
				// 3bit len, 1bit value
				if(!fits(bytes, index, 1))
				{
					return;
				}
				int nameLen = (bytes[index] & 7) + 1;
				savedRecords[k].values[i] = (bytes[index] & 8) >> 3;
				index++;

				if(!fits(bytes, index, nameLen))
				{
					return;
				}

				String ename = "";
				for(int j = 0; j < nameLen; j++)
				{
					byte b = bytes[index];
					index++;
					ename += (char)b;
				}

				savedRecords[k].names[i] = ename;

				// The record is named after its first entry whose name differs from `userName`;
				// for example, entries "me" and "Bob" with user "me" give "Bob".
				if(!savedRecords[k].names[i].equals(GameLogic.userName) && savedRecords[k].name.equals(""))
				{
					savedRecords[k].name = ename;
				}
			}
		}
	}

	private static boolean fits(final byte[] bytes, final int index, final int length)
	{
		// Example: with an array of 10 bytes, index 8 and length 2 fit, but length 3 does not.
		return index >= 0 && length >= 0 && index + length <= bytes.length;
	}

	protected static void setPlayerState(final int index, final byte state)
	{
		if(index < 0 || index >= players.length)
		{
			return;
		}
		players[index].state = state;
	}

	/**
	 * When the turn reaches the local seat in modes other than 0, an alert sounds and the device
	 * vibrates. A defender sees "beat_off"; an attacker sees "your_move" on an empty table or
	 * "your_move2" if a card is playable. With no legal move, the timeout timer starts. A call
	 * with -1 only stores the value.
	 */
	private void setCurrentPlayer(final int player)
	{
		if(player == localPlayer && localPlayer != -1 && GameLogic.mode != 0)
		{
			SoundManager.playAlert(1);
			SoundManager.vibrate(1);
		}

		currentPlayer = player;

		if(player == localPlayer)
		{
			if(localPlayer == defender)
			{
				ScreenManager.showStatus(Localization.lookup("beat_off"));
			}
			else
			{
				switch(attackCards.size())
				{
					case 0:
						ScreenManager.showStatus(Localization.lookup("your_move"));
						break;
					default:
						if(hasPlayableCard())
						{
							ScreenManager.showStatus(Localization.lookup("your_move2"));
						}
						break;
				}
			}

			if(!hasPlayableCard())
			{
				game.startTimeoutTimer();
			}

			ScreenManager.setHighlight(true);
			ScreenManager.repaint(true);
		}
	}

	protected final void revealCard(final int player, final int serializedCard)
	{
		synchronized (lock)
		{
			// Decodes rank from the low nibble and suit from bits 4 and 5, as `findCardIndex`
			// does. It appends the card and removes the card at index 0, so the hand size is
			// unchanged but the order differs until the next sort.
			players[player].cards.addElement(Card.card((serializedCard & 0x30) >> 4, serializedCard & 0xF));
			players[player].cards.removeElementAt(0);
		}
	}

	/**
	 * Информация о текущем состоянии игрока
	 */
	static class PlayerSlot
	{
		/**
		 * A new slot has an empty hand, the idle role and an empty name; `controller`, `points`
		 * and `state` start at 0.
		 */
		public PlayerSlot()
		{
			name = "";
			init();
		}

		private void init()
		{
			cards = new Vector();
			role = ROLE_IDLE;
			name = "";
		}

		protected Vector cards;

		/**
		 * Only seats with value 1 are played automatically by `playTurn`; `setLocalPlayer` and
		 * `loadState` set it.
		 */
		protected int controller;

		protected int role;

		public String name;

		/**
		 * Gains one for each game this seat did not lose.
		 */
		protected int points;

		protected byte state;

		/**
		 * Unlike `init`, it also zeroes points; `controller` and `state` keep their values.
		 */
		public final void reset()
		{
			cards = new Vector();
			role = DurakGame.ROLE_IDLE;
			name = "";
			points = 0;
		}
	}

	static class MoveAnimation
	{
		Card card;

		/**
		 * `paint` advances this coordinate pair by 8 per frame toward `target`.
		 */
		Card position;

		Card target;

		boolean fromPile;

		boolean running;

		/**
		 * Set by `paint` when the card reaches its target and also settable through
		 * `setAnimationDone`; `paint` keeps drawing while it is true.
		 */
		boolean finished;
	};

	/**
	 * `loadRecordScores` fills the id, name, counts, enabled flag and score; `loadRecordEntries`
	 * fills the seed, entry count, entry names, per-entry values and the opponent's name.
	 */
	static class SavedRecord
	{
		String name;

		int rankCount;

		int entryCount;

		int id;

		boolean enabled = false;

		String[] names;

		/**
		 * One bit per entry, taken from bit 3 of each entry header.
		 */
		int[] values;

		long seed;

		int score;
	}
}
