/*
 * Runs a Klondike solitaire game against an external player process. A seed deals the cards, and
 * on each turn the state is written to the process's stdin and one reply line is read, checked and
 * applied. This repeats until all 52 cards reach the four completed piles, the player sends DONE,
 * 20000 turns pass or a move is rejected. Piles are strings of two-character cards, each followed
 * by a space, with face-down cards in dc and face-up cards in uc; deck is the stock and position
 * marks its playable card. An optional Swing panel repaints from these same fields, and a
 * background thread echoes the process's stderr.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Klondike {
	static int pause = 100;
	static boolean novis;
	String[] deck;
	int[] down;
	String[] dc;
	String[] uc;
	int[] done;
	/**
	 * Index into deck of the card that can be played; it starts at 2, so the third stock card is
	 * playable first.
	 */
	int position = 2;
	char[] suits = {'C','D','H','S'};
	char[] ranks = {'A','2','3','4','5','6','7','8','9','T','J','Q','K'};
	/**
	 * Maps a card number in 0..51 to rank a%13 and suit a/13; for example, 27 gives rank '2' and
	 * suit 'H', so "2H".
	 */
	String fromInt(int a) {
		char s = suits[a/13];
		char r = ranks[a%13];
		return ""+r+s;
	}
	/**
	 * Inverse of fromInt: "2H" gives 2*13+1 = 27.
	 */
	int toInt(String s) {
		return suit(s)*13+rank(s);
	}
	boolean ready = false;
	Vis vis;
	Scanner s;
	OutputStream os;
	
	public void generate(int seed) {
		Random r = null;
		try {
			// setSeed is called on a fresh SHA1PRNG before any output, so the same seed always
			// deals the same game; if the algorithm is unavailable, generate returns with nothing
			// dealt.
			r = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {
			return;
		}
		r.setSeed(seed);
		int[] d = new int[52];
		dc = new String[7];
		uc = new String[7];
		done = new int[4];
		// Inside-out shuffle: each value i is placed and then swapped with a random slot in 0..i,
		// giving a uniform permutation of 0..51.
		for (int i=0; i<d.length; i++) {
			d[i] = i;
			int j = r.nextInt(i+1);
			int tmp = d[i];
			d[i] = d[j];
			d[j] = tmp;
		}
		int on = 0;
		// Pile i gets i face-down cards and one face-up card, using 21 + 7 = 28 cards and leaving
		// 24 for the stock.
		for (int i=0; i<7; i++) {
			dc[i] = "";
			for (int j=0; j<i; j++)
				dc[i] += fromInt(d[on++]) + " ";
			uc[i] = fromInt(d[on++]) + " ";
		}
		deck = new String[52-on];
		int at = 0;
		while (on<d.length)
			deck[at++] = fromInt(d[on++]);
		ready = true;
		if (vis != null)
			vis.repaint();
	}
	
	/**
	 * Flips the first face-down card (three characters, including its space) once a pile has no
	 * face-up cards left.
	 */
	void turnup(int a) {
		if (uc[a].equals("") && dc[a].length() > 0) {
			uc[a] = dc[a].substring(0,3);
			dc[a] = dc[a].substring(3);
		}
	}
	
	/**
	 * Returns the rank index of the first character, or -1 if it matches no rank.
	 */
	int rank(String s) {
		for (int i=0; i<13; i++)
			if (s.charAt(0) == ranks[i])
				return i;
		return -1;
	}
	
	int suit(String s) {
		for (int i=0; i<4; i++)
			if (s.charAt(1) == suits[i])
				return i;
		return -1;
	}
	
	/**
	 * Can a card be moved onto another card?
	 * The small card must be one rank below the big card and of the other colour.
	 */
	boolean ok(String small, String big) {
		if (rank(small) == rank(big) - 1) {
			// With C=0, D=1, H=2, S=3, two same-colour suits are either equal or sum to 3; for
			// example, 9H on TD gives 2+1=3 and is rejected, while 9C on TD gives 0+1 and is
			// allowed.
			if (suit(small) == suit(big) || suit(small)+suit(big) == 3)
				return false;
			return true;
		}
		return false;
	}
	
	/**
	 * The trailing space keeps every card exactly three characters wide, which the substring
	 * arithmetic elsewhere depends on.
	 */
	void addToStack(String s, int t) {
		uc[t] += s + " ";
	}
	
	/**
	 * Drops deck[position] and makes the previous card playable; from 0 it resets to min(2,
	 * length-1). For example, length 5 at position 2 becomes length 4 at position 1.
	 */
	void removeDeck() {
		String[] newDeck = new String[deck.length-1];
		for (int i=0; i<position; i++)
			newDeck[i] = deck[i];
		for (int i=position+1; i<deck.length; i++)
			newDeck[i-1] = deck[i];
		deck = newDeck;
		if (position != 0)
			position--;
		else
			position = Math.min(2, deck.length-1);
	}
	
	// Sends the game state to the player process and reads back its move.
	String move(String[] piles, String[] deck, int[] done, int position) {
		// Protocol: the pile count, one line per pile, the deck size, one card per line, the four
		// completed counts, then position; a failed write or a missing reply returns null, which
		// runTest scores as 0.
		StringBuffer sb = new StringBuffer();	
		sb.append(piles.length).append('\n');
		for (int i=0; i<piles.length; i++)
			sb.append(piles[i]).append('\n');
		sb.append(deck.length).append('\n');
		for (int i=0; i<deck.length; i++)
			sb.append(deck[i]).append('\n');
		sb.append(done[0]).append(' ');
		sb.append(done[1]).append(' ');
		sb.append(done[2]).append(' ');
		sb.append(done[3]).append('\n');
		sb.append(position).append('\n');
		try {
			os.write(sb.toString().getBytes());
			os.flush();
			return s.nextLine();
		} catch (Exception e) {
			e.printStackTrace(); return null;
		}
	}
	
	/**
	 * Returns 1 when all 52 cards reach the completed piles. It returns 0 on DONE, on an invalid
	 * move, a lost player or after 20000 moves, and -1 on an exception.
	 */
	public double runTest(String seed) {
		try {
			// The post-decrement allows exactly 20000 turns.
			int allowedActions = 20000;
			generate(Integer.parseInt(seed));
			while (done[0]+done[1]+done[2]+done[3] < 52 && allowedActions-- > 0) {
				String[] piles = new String[uc.length];
				for (int i=0; i<7; i++) {
					 // Each pile is sent as its face-down count (length/3) followed by its face-up
					 // cards, for example "3 KS QH".
					 piles[i] = (dc[i].length()/3) + " " + uc[i];
					 piles[i] = piles[i].trim();
				}
				String mv = move(piles, deck, done, position);
				if (mv == null) return 0;
				// At the last card, ADVANCE wraps to min(2, length-1); otherwise it steps three,
				// clamped to the end. For example, length 10 at position 8 goes to 9, and the next
				// ADVANCE goes to 2.
				if (mv.equals("ADVANCE")) {
					if (position == deck.length-1)
						position = Math.min(2, deck.length-1);
					else {
						position += 3;
						if (position >= deck.length)
							position = deck.length-1;
					}
				} else if (mv.equals("DONE"))
					break;
				else {
					String[] ps = mv.split(" ");
					if (ps.length != 2) {
						addFatalError("Invalid move: " + mv);
						return 0;
					}
					if (ps[0].equals("DECK")) {
						if (deck.length == 0) {
							addFatalError("Tried to remove a card from an empty deck"); return 0;
						}
						if (ps[1].matches("S[1-7]")) {
							// Converts '1'..'7' to pile index 0..6.
							int t = ps[1].charAt(1)-'1';
							if (uc[t].equals("")) {
								if (deck[position].charAt(0) != 'K') {
									addFatalError("Tried to put a card other than a 'K' on an empty stack");
									return 0;
								}
								addToStack(deck[position], t);
								removeDeck();
							} else {
								// The last face-up card is the final three characters minus the
								// trailing space.
								if (ok(deck[position], uc[t].substring(uc[t].length()-3, uc[t].length()-1))) {
									addToStack(deck[position], t);
									removeDeck();
								} else {
									addFatalError("Tried to make an invalid move when placing a card on a stack");
									return 0;
								}
							}
						} else if (ps[1].matches("C[1-4]")) {
							// The digit after C is not read; the card's own suit selects the
							// completed pile.
							int cardRank = rank(deck[position]);
							int cardSuit = suit(deck[position]);
							// done[cardSuit] counts the cards on that suit's pile, so only the card whose
							// rank index equals it fits. With done[2]=0, only AH fits.
							if (cardRank == done[cardSuit]) {
								removeDeck();
								done[cardSuit]++;
							} else {
								addFatalError("Tried to make an invalid move when moving a card to a completed pile");
								return 0;
							}
						} else {
							addFatalError("Invalid move: " + mv);
							return 0;
						}
					} else if (ps[0].matches("S[1-7]")) {
						int f = ps[0].charAt(1)-'1';
						if (ps[1].matches("S[1-7]")) {
							int t = ps[1].charAt(1)-'1';
							boolean valid = false;
							if (uc[t].equals("")) {
								// A run moved to an empty pile moves whole and must start with a
								// king (rank index 12).
								if (rank(uc[f].substring(0, 2)) == 12) {
									valid = true;
									uc[t] = uc[f];
									uc[f] = "";
								} else {
									addFatalError("Tried to place a card other than a 'K' on an empty stack");
									return 0;
								}
							} else {
								// Scans the face-up cards in steps of three; at the first card
								// that fits, everything from there on is appended to t and cut
								// from f.
								for (int i=0; i<uc[f].length(); i+=3)
									if (ok(uc[f].substring(i, i+2), uc[t].substring(uc[t].length()-3, uc[t].length()-1))) {
										valid = true;
										uc[t] += uc[f].substring(i);
										uc[f] = uc[f].substring(0, i);
									}
							}
							// Reveals a face-down card if f now has no face-up cards.
							if (valid)
								turnup(f);
							else {
								addFatalError("Tried to make an invalid move when moving one stack to another");
								return 0;
							}
						} else if (ps[1].matches("C[1-4]")) {
							// Only the last face-up card of f can go to a completed pile.
							String card = uc[f].substring(uc[f].length()-3, uc[f].length()-1);
							int cardRank = rank(card);
							int cardSuit = suit(card);
							if (cardRank == done[cardSuit]) {
								uc[f] = uc[f].substring(0, uc[f].length()-3);
								turnup(f);
								done[cardSuit]++;
							} else {
								addFatalError("Tried to make an invalid move when moving a card to a completed pile");
								return 0;
							}
						} else {
							addFatalError("Invalid move: " + mv);
							return 0;
						}
					} else if (ps[0].matches("C[1-4]")) {
						if (ps[1].matches("S[1-7]")) {
							int t = ps[1].charAt(1)-'1';
							boolean valid = false;
							int f = ps[0].charAt(1)-'1';
							if (done[f] == 0) {
								addFatalError("Tried to remove a card from an empty completed pile");
								return 0;
							}
							// The top of completed pile f has suit f and rank done[f]-1; for
							// example, f=1 and done=5 give 17, which is "5D".
							String card = fromInt((f*13)+done[f]-1);
							if (ok(card, uc[t].substring(uc[t].length()-3, uc[t].length()-1))) {
								valid = true;
								done[f]--;
								uc[t] += card + " ";
							}
							if (!valid) {
								addFatalError("Tried to make an invalid move when moving a card from a completed pile");
								return 0;
							}
						} else {
							addFatalError("Invalid move: " + mv);
							return 0;
						}
					} else {
						addFatalError("Invalid move: " + mv);
						return 0;
					}
				}
				if (vis != null)
					vis.repaint();
				// Pause sets the delay between turns so the panel can be watched; -novis sets it
				// to 0.
				if (pause > 0) {
					try { Thread.sleep(pause); } catch (Exception e) { }
				}
			}
		} catch (Exception e) {
			// Any runtime exception ends the game with each stack frame printed and a score of -1.
			StackTraceElement[] trace = e.getStackTrace();
			for (int i=0; i<trace.length; i++)
				addFatalError(trace[i].toString());
			return -1;
		}
		// Scores 1 only when every card reached the completed piles, including after DONE or the
		// turn limit.
		return (done[0]+done[1]+done[2]+done[3] == 52) ? 1 : 0;
	}
	
	public String checkData(String seed) {
		return "";
	}
	
	public String displayTestCase(String seed) {
		return "seed = " + seed;
	}
	
	/**
	 * Each row's values are summed into one total.
	 */
	public double[] score(double[][] a) {
		double[] r = new double[a.length];
		for (int i=0; i<a.length; i++)
			for (int j=0; j<a[i].length; j++)
				r[i] += a[i][j];
		return r;
	}

	class Vis extends JPanel {
		Image[] cards = new Image[52];
		Image back;
		/**
		 * Maps a card number to its image file number: aces get 1..4 by suit offset, and other
		 * ranks count down from king. For example, KC (12) gives 4*1+1+0 = 5 and 2C (1) gives
		 * 4*12+1 = 49.
		 */
		int fileNumber(int a) {
			int[] suitOffset = {0,3,2,1};
			if (a%13 == 0)
				return 1+suitOffset[a/13];
			return 4*(13-a%13)+1+suitOffset[a/13];
		}
		/**
		 * An image that fails to load is replaced by a blank 1x1 image, so painting still works.
		 */
		public Vis() {
			for (int i=0; i<52; i++) {
				try {
					cards[i] = ImageIO.read(new File(fileNumber(i) + ".png"));
				} catch (Exception e) { 
					e.printStackTrace();
					cards[i] = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
				}
			}
			try {
				back = ImageIO.read(new File("b1fv.png"));
			} catch (Exception e) { 
				e.printStackTrace();
				back = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB); 
			}
		}
		@Override
		public void paint(Graphics g) {
			// Nothing is drawn until generate has dealt.
			if (!ready) return;
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			for (int i=0; i<deck.length; i++)
				g.drawImage(cards[toInt(deck[i])], 15+i*13, 60-(i == position ? 20 : 0), null);
			for (int i=0; i<uc.length; i++) {
				for (int j=0; j<dc[i].length(); j+=3)
					g.drawImage(back, 15+i*100, 200+j*3, null);
				for (int j=0; j<uc[i].length(); j+=3) {
					String s = uc[i].substring(j, j+2);
					// Face-up cards start below the face-down backs (9 pixels per back) and are
					// spaced 15 pixels apart.
					g.drawImage(cards[toInt(s)], 15+i*100, 200+j*5+dc[i].length()*3, null);
				}
			}
			for (int i=0; i<4; i++)
				if (done[i] > 0)
					g.drawImage(cards[toInt(ranks[done[i]-1]+""+suits[i])], 425+i*75, 60, null);
		}
	}
	/**
	 * The player's streams and the panel must exist before runTest, since move writes to os and
	 * each turn repaints vis; the process is destroyed once the score is printed.
	 */
	Klondike(String exec, String seed) throws IOException {
		process = Runtime.getRuntime().exec(exec);
		s = new Scanner(process.getInputStream());
		os = process.getOutputStream();
		errorStream = process.getErrorStream();
		new ErrorReader().start();
		if (!novis) {
			JFrame jf = new JFrame();
			jf.addWindowListener(new Closer());
			jf.setSize(750,550);
			jf.add(vis = new Vis());
			jf.setVisible(true);
		}
		System.out.println("Score = " + runTest(seed));
		process.toHandle().destroy();
	}
	/**
	 * Reads -exec, -seed, -pause and -novis; each flag that takes a value consumes the next
	 * argument.
	 */
	public static void main(String[] args) throws IOException {
		String exec = "";
		String seed = "1";
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-exec"))
				exec = args[++i];
			else if (args[i].equals("-seed"))
				seed = args[++i];
			else if (args[i].equals("-pause"))
				pause = Integer.parseInt(args[++i]);
			else if (args[i].equals("-novis")) {
				pause = 0;
				novis = true;
			}
		}
		new Klondike(exec, seed);
	}
	static Process process;
	static InputStream errorStream;
	/**
	 * Errors are printed to stdout and do not themselves stop the game; the callers return
	 * afterwards.
	 */
	synchronized void addFatalError(String message) {
		System.out.println(message);
	}
	/**
	 * Copies the player's stderr to stdout until read returns 0 or end of stream.
	 */
	static class ErrorReader extends Thread {
		@Override
		public void run() {
			try {
				byte[] buf = new byte[50000];
				int len;
				while ((len = errorStream.read(buf)) > 0) {
					System.out.print(new String(buf, 0, len));
				}
				System.out.println();
			} catch (Exception e) { }
		}
	}
	static class Closer implements WindowListener {
		public void windowActivated(WindowEvent arg0) { }
		public void windowDeactivated(WindowEvent arg0) { }
		public void windowOpened(WindowEvent arg0) { }
		/**
		 * Closing the window kills the player process and exits the JVM, ending any game in
		 * progress.
		 */
		public void windowClosing(WindowEvent arg0) {
			if (process != null)
				process.destroy();
			System.exit(0);
		}
		public void windowClosed(WindowEvent arg0) { }
		public void windowIconified(WindowEvent arg0) { }
		public void windowDeiconified(WindowEvent arg0) { }
	}
}
