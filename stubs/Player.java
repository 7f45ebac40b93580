// A stand-in for a contestant's player program, started by the tester with -exec as
// `java stubs/Player.java`. Each turn it reads the state as Klondike.move writes it and answers
// one legal move, worked out from that state by the tester's rules.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Player {
	static final String RANKS = "A23456789TJQK", SUITS = "CDHS";

	static int rank(String c) { return RANKS.indexOf(c.charAt(0)); }
	static int suit(String c) { return SUITS.indexOf(c.charAt(1)); }
	static String last(List<String> pile) { return pile.get(pile.size()-1); }

	// One rank below the big card and of the other colour (C and S are black, D and H red).
	static boolean fits(String small, String big) {
		return rank(small) == rank(big)-1 && suit(small) != suit(big) && suit(small)+suit(big) != 3;
	}

	static String choose(int[] down, List<List<String>> up, String[] deck, int[] done, int position) {
		String shown = position >= 0 ? deck[position] : null;
		for (int i=0; i<up.size(); i++) {
			List<String> p = up.get(i);
			if (!p.isEmpty() && rank(last(p)) == done[suit(last(p))])
				return "S" + (i+1) + " C" + (suit(last(p))+1);
		}
		if (shown != null && rank(shown) == done[suit(shown)])
			return "DECK C" + (suit(shown)+1);
		// Only a whole face-up run moves, so each move turns a card or empties a pile, and a run
		// led by a K goes to an empty pile only when that turns a card.
		for (int f=0; f<up.size(); f++)
			for (int t=0; t<up.size(); t++) {
				if (f == t || up.get(f).isEmpty())
					continue;
				String lead = up.get(f).get(0);
				if (up.get(t).isEmpty() ? rank(lead) == 12 && down[f] > 0 : fits(lead, last(up.get(t))))
					return "S" + (f+1) + " S" + (t+1);
			}
		if (shown != null)
			for (int t=0; t<up.size(); t++)
				if (up.get(t).isEmpty() ? rank(shown) == 12 : fits(shown, last(up.get(t))))
					return "DECK S" + (t+1);
		return "ADVANCE";
	}

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		int idle = 0;
		String line;
		while ((line = in.readLine()) != null) {
			int piles = Integer.parseInt(line.trim());
			int[] down = new int[piles];
			List<List<String>> up = new ArrayList<>();
			for (int i=0; i<piles; i++) {
				List<String> p = new ArrayList<>(Arrays.asList(in.readLine().trim().split(" ")));
				down[i] = Integer.parseInt(p.remove(0));
				up.add(p);
			}
			String[] deck = new String[Integer.parseInt(in.readLine().trim())];
			for (int i=0; i<deck.length; i++)
				deck[i] = in.readLine().trim();
			int[] done = Arrays.stream(in.readLine().trim().split(" ")).mapToInt(Integer::parseInt).toArray();
			int position = Integer.parseInt(in.readLine().trim());
			String move = choose(down, up, deck, done, position);
			// A full round of the deck with nothing played, or an empty deck, ends the game.
			if (!move.equals("ADVANCE"))
				idle = 0;
			else if (idle++ >= deck.length) {
				System.err.println("Player: nothing left to play, giving up");
				move = "DONE";
			}
			System.out.println(move);
			System.out.flush();
		}
	}
}
