/*
 * Tests the Klondike tester in-process. Output goes to a captured stream, and the window and the
 * pause between moves are off. play() replaces the tester's input and output with a script of
 * moves and a fresh buffer, then runs seed 1 through runTest. Its setup hook fires on the first
 * read, so it can rewrite the dealt deck, piles and completed counts. Assertions then inspect
 * those fields directly. Three tests instead run the whole program through main, twice with the
 * stub player as a separate process.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Surefire runs these in cards/, where Vis finds the art.
public class KlondikeTest {
	/**
	 * The path is relative to cards/, so it reaches the stub player one directory up.
	 */
	static final String PLAYER = "java ../stubs/Player.java";
	/**
	 * This is kept so tearDown can restore the real console after each test.
	 */
	PrintStream stdout = System.out;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Klondike k;

	@Before
	public void setUp() throws IOException {
		// Autoflush makes each print visible in out at once, which thePlayersStderrIsRelayed
		// depends on while polling.
		System.setOut(new PrintStream(out, true));
		// Both fields are static, so they also hold for the Klondike instances that main creates.
		Klondike.novis = true;
		Klondike.pause = 0;
		// On a seed that is not a number the game ends before its first move; runTest is then
		// fed scripted moves below.
		k = new Klondike("true", "x");
		// This discards what the constructor printed, so each test searches only its own output.
		out.reset();
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	// Runs seed 1 with the given moves as the player's answers; setup changes the dealt game
	// before the first move is read.
	double play(Runnable setup, String... moves) {
		// A fresh buffer means the state sent in this game alone is checked.
		k.os = new ByteArrayOutputStream();
		// The trailing newline makes the last scripted move a complete line.
		k.s = new Scanner(new StringReader(String.join("\n", moves) + "\n") {
			// This flag runs setup once, though the Scanner may read the reader several times.
			boolean dealt;
			@Override
			public int read(char[] b, int off, int len) throws IOException {
				if (!dealt) {
					dealt = true;
					setup.run();
				}
				return super.read(b, off, len);
			}
		});
		return k.runTest("1");
	}

	void refused(String message, Runnable setup, String move) {
		out.reset();
		// The tolerance is zero, so the score must be exactly 0.0.
		assertEquals(0.0, play(setup, move), 0);
		assertTrue(out.toString(), out.toString().contains(message));
	}

	int advance(int size, int from) {
		// The deck is truncated to size with the shown card at from, and one ADVANCE is applied.
		play(() -> { k.deck = Arrays.copyOf(k.deck, size); k.position = from; }, "ADVANCE", "DONE");
		return k.position;
	}

	@Test
	public void dealIsReproducibleAndSentAsTheProtocolSays() {
		assertEquals(0.0, play(() -> { }, "DONE"), 0);
		String[] deck = k.deck, down = k.dc, up = k.uc;
		for (int i=0; i<7; i++) {
			// Each card is stored as three characters with a trailing space, so pile i holds i
			// face-down cards.
			assertEquals(3*i, down[i].length());
			assertEquals(3, up[i].length());
		}
		// 28 dealt cards plus the 24 left in the deck make 52.
		assertEquals(24, deck.length);
		assertEquals(2, k.position);
		String sent = k.os.toString();
		assertTrue(sent, sent.startsWith("7\n0 " + up[0].trim() + "\n1 " + up[1].trim() + "\n"));
		// The state ends with the deck count, one card per line, four completed counts and the
		// shown position.
		assertTrue(sent, sent.endsWith("\n24\n" + String.join("\n", deck) + "\n0 0 0 0\n2\n"));
		// Replaying seed 1 must give the identical deal.
		play(() -> { }, "DONE");
		assertArrayEquals(deck, k.deck);
		assertArrayEquals(down, k.dc);
		assertArrayEquals(up, k.uc);
	}

	@Test
	public void advanceStepsThreeClampsToTheLastCardAndWraps() {
		// From 2 the position steps to 5. From 20 in a 23-card deck it clamps to 22, and from 22
		// it wraps to 2.
		assertEquals(5, advance(24, 2));
		assertEquals(22, advance(23, 20));
		assertEquals(2, advance(23, 22));
		// A player that never finishes is stopped after 20000 moves, before its next line is read.
		String[] moves = new String[20001];
		Arrays.fill(moves, "ADVANCE");
		moves[20000] = "DONE";
		assertEquals(0.0, play(() -> { }, moves), 0);
		assertEquals("DONE", k.s.nextLine());
	}

	@Test
	public void removingTheShownCardShowsTheOneBefore() {
		k.deck = new String[] {"AC", "2C", "3C", "4C", "5C"};
		k.position = 2;
		k.removeDeck();
		assertArrayEquals(new String[] {"AC", "2C", "4C", "5C"}, k.deck);
		assertEquals(1, k.position);
		k.position = 0;
		// With [2C, 4C, 5C] left, removing at 0 gives position 2, the last index.
		k.removeDeck();
		assertEquals(2, k.position);
		k.deck = new String[] {"AC"};
		k.position = 0;
		k.removeDeck();
		// An empty deck is marked by position -1.
		assertEquals(-1, k.position);
	}

	@Test
	public void aCardGoesOnOneRankHigherOfTheOtherColour() {
		assertTrue(k.ok("9H", "TS") && k.ok("9C", "TD"));
		assertTrue(!k.ok("9D", "TH") && !k.ok("9S", "TC") && !k.ok("9H", "TH") && !k.ok("8H", "TS"));
	}

	@Test
	public void everyKindOfMoveIsApplied() {
		play(() -> { k.deck = new String[] {"AC", "2C", "9H"}; k.position = 2; k.uc[0] = "TS "; }, "DECK S1", "DONE");
		assertEquals("TS 9H ", k.uc[0]);
		assertArrayEquals(new String[] {"AC", "2C"}, k.deck);
		assertEquals(1, k.position);
		play(() -> { k.deck = new String[] {"KH"}; k.position = 0; k.uc[0] = ""; }, "DECK S1", "DONE");
		assertEquals("KH ", k.uc[0]);
		assertEquals(-1, k.position);
		// The shown card at position 1 is 2C. It goes onto done[0], which counts from 1 to 2.
		play(() -> { k.deck = new String[] {"AC", "2C", "3H"}; k.position = 1; k.done[0] = 1; }, "DECK C1", "DONE");
		assertEquals(2, k.done[0]);
		assertArrayEquals(new String[] {"AC", "3H"}, k.deck);
		// The whole run moves and the card below is turned.
		play(() -> { k.dc[0] = "4D "; k.uc[0] = "9H 8S "; k.uc[1] = "TC "; }, "S1 S2", "DONE");
		assertEquals("TC 9H 8S ", k.uc[1]);
		assertEquals("4D ", k.uc[0]);
		assertEquals("", k.dc[0]);
		// Only the part of a run from the card that fits moves.
		play(() -> { k.uc[0] = "KD QS JH "; k.uc[1] = "QC "; }, "S1 S2", "DONE");
		assertEquals("QC JH ", k.uc[1]);
		assertEquals("KD QS ", k.uc[0]);
		play(() -> { k.dc[0] = "5C "; k.uc[0] = "KD QS "; k.uc[1] = ""; }, "S1 S2", "DONE");
		assertEquals("KD QS ", k.uc[1]);
		assertEquals("5C ", k.uc[0]);
		// The card's own suit decides its completed pile, and the first face-down card is turned.
		play(() -> { k.dc[3] = "KS QD "; k.uc[3] = "5H "; k.done[2] = 4; }, "S4 C1", "DONE");
		assertEquals(5, k.done[2]);
		assertEquals("KS ", k.uc[3]);
		assertEquals("QD ", k.dc[3]);
		// done[1] holding 3 means 3D is on top. Taking it back leaves 2 and puts 3D on 4S.
		play(() -> { k.uc[0] = "4S "; k.done[1] = 3; }, "C2 S1", "DONE");
		assertEquals("4S 3D ", k.uc[0]);
		assertEquals(2, k.done[1]);
	}

	@Test
	public void refusedMovesEndTheGameWithTheirMessage() {
		refused("Invalid move: S1", () -> { }, "S1");
		refused("Invalid move: S1 D1", () -> { }, "S1 D1");
		// Each refused move ends the game with score 0 and prints its own message.
		refused("Tried to remove a card from an empty deck", () -> { k.deck = new String[0]; k.position = -1; }, "DECK S1");
		refused("Tried to put a card other than a 'K' on an empty stack",
				() -> { k.deck = new String[] {"QH"}; k.position = 0; k.uc[0] = ""; }, "DECK S1");
		refused("Tried to place a card other than a 'K' on an empty stack", () -> { k.uc[0] = ""; k.uc[1] = "QH "; }, "S2 S1");
		refused("Tried to make an invalid move when placing a card on a stack",
				() -> { k.deck = new String[] {"9H"}; k.position = 0; k.uc[0] = "TD "; }, "DECK S1");
		refused("Tried to make an invalid move when moving one stack to another", () -> { k.uc[0] = "9H "; k.uc[1] = "TH "; }, "S1 S2");
		refused("Tried to make an invalid move when moving a card to a completed pile",
				() -> { k.deck = new String[] {"2C"}; k.position = 0; }, "DECK C1");
		refused("Tried to remove a card from an empty completed pile", () -> { }, "C1 S1");
	}

	@Test
	public void aSeedThatIsNotANumberScoresMinusOne() throws IOException {
		// The non-numeric seed makes parsing fail. The stack trace is printed and the score is -1.
		Klondike.main(new String[] {"-exec", "true", "-seed", "x", "-novis"});
		assertTrue(out.toString(), out.toString().contains("Integer.parseInt"));
		assertTrue(out.toString(), out.toString().contains("Score = -1.0"));
	}

	@Test
	public void harnessCalls() {
		assertEquals("seed = 7", k.displayTestCase("7"));
		assertArrayEquals(new double[] {3, 3}, k.score(new double[][] {{1, 2}, {3}}), 0);
	}

	@Test
	public void aSeedIsPlayedHeadless() throws IOException {
		// The stub player wins seed 8 outright.
		Klondike.main(new String[] {"-exec", PLAYER, "-seed", "8", "-novis"});
		assertTrue(out.toString(), out.toString().contains("Score = 1.0"));
	}

	@Test
	public void thePlayersStderrIsRelayed() throws Exception {
		Klondike.main(new String[] {"-exec", PLAYER, "-seed", "1", "-novis"});
		// Relayed stderr arrives asynchronously, so the loop polls for up to 100 × 50 ms = 5 s.
		for (int i=0; i<100 && !out.toString().contains("giving up"); i++)
			Thread.sleep(50);
		assertTrue(out.toString(), out.toString().contains("Player: nothing left to play, giving up"));
		assertTrue(out.toString(), out.toString().contains("Score = 0.0"));
	}

	@Test
	public void theWindowPaintsTheDealtGame() {
		// One card on done[3] gives the spades pile something to draw.
		play(() -> k.done[3] = 1, "DONE");
		// Vis is an inner class, so it is created from k and paints k's state.
		Klondike.Vis vis = k.new Vis();
		vis.setSize(750, 550);
		BufferedImage image = new BufferedImage(750, 550, BufferedImage.TYPE_INT_RGB);
		// This paints into an offscreen image so pixels can be checked without a window.
		vis.paint(image.getGraphics());
		int black = Color.black.getRGB(), white = Color.white.getRGB(), blue = Color.blue.getRGB();
		assertEquals(black, image.getRGB(30, 60));   // the second deck card's top edge
		assertEquals(black, image.getRGB(80, 40));   // the shown deck card, raised by 20
		assertEquals(white, image.getRGB(30, 40));
		assertEquals(blue, image.getRGB(650, 203));  // pile 7's first back
		assertEquals(black, image.getRGB(650, 254)); // and its face-up card below six backs
		assertEquals(white, image.getRGB(650, 300));
		assertEquals(black, image.getRGB(680, 60));  // the completed spades pile
	}
}
