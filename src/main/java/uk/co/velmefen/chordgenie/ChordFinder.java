package uk.co.velmefen.chordgenie;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The ChordFinder class finds chords. Given a set of notes, a root and a list
 * of strings to search, i.e. an instrument, this will search the fretboard to
 * find a playable chord for that instrument. If a chord is playable on more
 * than one fret position, the next() method can be called to return other
 * solutions. Calling the previous() method will cycle back through the
 * solutions.
 */
public final class ChordFinder {

	/**
	 * A table containing each value of a notation for every note of every
	 * string. The x value contains the strings, the y value is a fret
	 * position, therefore noteTable[0][2] would contain the note played when
	 * string 0 is pressed at the 2nd fret.
	 * 
	 * This table is calculated when the root and stringNotes structure is
	 * changed.
	 */
	private int[][] noteTable;

	/**
	 * The tuning of each string as a note number.
	 */
	private int[] stringNotes;

	/**
	 * The root of the chord to search for.
	 */
	private int root;
	private int bassNote = -1;

	/**
	 * The list of notes to search for.
	 */
	private char[] notes;
	
	/**
	 * Key data built from the saved settings record.
	 */
	private byte[] settingsBytes;
	
	/**
	 * The key read from the saved tempo record.
	 */
	private byte[] tempoBytes;
	
	/**
	 * The number of strings to search.
	 */
	private int stringCount = 6;
	
	private int startFret;
	private int endFret;
	private int noteIndex;
	private int numNotesAtFrets[] = new int[6];
	private int counter[] = new int[6];
	private int phase;
	private int mandatoryNotes;
	private int pass;

	private Vector history = new Vector(25);
	private int historyIndex = 0;
	private boolean browsing = false;
	private boolean reset = false;
	private boolean firstRun;
	private boolean advancing;
	final private char sortedStrings[][] =  new char[6][2];

	/**
	 * Creates a finder with an empty note table.
	 */
	public ChordFinder() {
		noteTable = new int[6][16];
	}

	/**
	 * Method to set the root of the chord.
	 */
	public final void setRoot(int root) {
		// computeTable reads stringNotes, so setStrings must have been called before the root or
		// bass note changes.
		if (this.root != root) {
			this.root = root;
			// Start at zero since this will have changed.
			startFret = 0;
			endFret = 4;
			
			// Calculate the note values of all strings in all positions.
			computeTable();
			dirty = true;
		}
	}

	/**
	 * Method to set the bass note of a slash chord.
	 */
	public final void setBassNote(int bassNote) {
		if (this.bassNote != bassNote) {
			this.bassNote = bassNote;
			startFret = 0;
			endFret = 4;
	
			// Calculate the note values of all strings in all positions.
			computeTable();
			dirty = true;
		}
	}
	
	/**
	 * Method to set the notes of the chord.
	 */
	public final void setNotes(char[] notes) {
		this.notes = notes;
		startFret = 0;
		endFret = 4;
		mandatoryNotes = 0;
		for (int i = 0; i < notes.length; i++){
			// These are the notes with flag 0x200, which allStringsCovered may leave out.
			// noteIndex runs from 0 to this count.
			if ((notes[i] & 0x200) != 0) {
				mandatoryNotes++;
			}
		}
		
		dirty = true;
	}

	/**
	 * Method to set the tuning of the strings of the instrument.
	 */
	public final void setStrings(int[] strings) {
		// Set the tuning for the instrument.
		stringNotes = strings;
		
		// Count the number of strings used.
		stringCount = 6;
		// Only the fifth, fourth and third entries can be absent, and only in that order, so
		// stringCount is 3 to 6. The array must hold six entries.
		if (stringNotes[5] == ChordData.NO_STRING) {
			stringCount--;
			if (stringNotes[4] == ChordData.NO_STRING) {
				stringCount--;
				if (stringNotes[3] == ChordData.NO_STRING) {
					stringCount--;
				}
			}
		}
		// Calculate the note values of all strings in all positions.
		computeTable();
		dirty = true;
	}

	/**
	 * True if the position data is invalid, false if it is valid.
	 */
	private boolean dirty = true;
	

	/**
	 * Method to return true if the current chord diagram is invalid and false
	 * if it is valid.
	 */
	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * Count the number of times the notes appear on the fretboard to be used
	 * as a multiplier when looping through the notes.
	 */
	private void countNotes() {
		for (int i = 0; i < 6; i++){
			int noteCount = 0;
			for (int j = startFret; j <= endFret; j++){
				for (int k = 0; k < notes.length; k++){
					if (noteTable[i][j] == (notes[k] & 0x007f)) {
						noteCount++;
					}
				}
			}
			// These counts are the bases used by advance(), so they must be recomputed whenever
			// the fret window moves.
			numNotesAtFrets[i] = noteCount;
		}
	}

	private void clearCounts() {
		for (int element = 0; element < 6; element++){
			counter[element] = 0;
		}
	}
	
	/**
	 * This is used to get the next note position on the string, like
	 * incrementing a number digit by digit.
	 * @return true if the calculation for the next note can be done, false
	 * otherwise. 
	 */
	private boolean advance() {
		if (!firstRun) {
			firstRun = true;
			advancing = false;
			return true;
		}
		advancing = true;
		boolean carrying = true;
		// The counters work like an odometer whose digits have bases numNotesAtFrets[0..5], with
		// counter[5] turning fastest. The first call after firstRun is cleared returns true
		// without counting. False is returned once counter[0] wraps. For example, bases
		// {1,1,1,1,1,2} allow two combinations.
		counter[5]++;
		for (int i = 5; i >= 0; i--){
			if (counter[i] >= numNotesAtFrets[i]) {
				counter[i] = 0;
				if (i > 0) {
					counter[i - 1]++;
				} else {
					carrying = false;
				}
			}
		}
		return carrying;
	}

	/**
	 * Method called to get a solution for the chord.
	 * @param result The array of frets to be played for a solution.
	 * @return 99 if the chord has more notes than strings, otherwise the
	 * score of the solution.
	 */
	public final int solve(char[][] result) {
		int solution = 0, solutionNotes = 0, numUniqueNotes = 0;
		char[] noteCounts = new char[notes.length];
		char[] tempNotes = new char[notes.length];

		if (!browsing) {
			history.removeAllElements();
			reset = false;
		}
		
		// Calculate the size of the chord.
		for (int i = 0; i < notes.length; i++){
			// If its a core chord note, add it to the stored chord.
			if ((notes[i] & 0x200) == 0) {
				numUniqueNotes++;
			}
		}
		
		// If the chord has more notes than strings, exit now.
		if (numUniqueNotes > stringCount) {
			clearResult(result);
			dirty = false;
			return 99;
		}

		int main;
		// Loop around selecting notes a note at a time from the chord.
		mainLoop:
		for (main = 0; main < 2; main++) {
			int searchNoteIndex, searchPass, searchPhase;
			// Windows slide 0-4, 1-4, 2-5, 3-6 and so on up to 12-15, within the 16 table columns.
			// Once browsing has reached the last window, the search restarts at fret 0 and sets
			// reset, so that next() and previous() wrap around the stored solutions.
			if (!browsing || (endFret >= 15)) {
				if (endFret >= 15) {
					reset = true;
				}
				startFret = 0;
				endFret = 4;
				searchNoteIndex = 0; searchPass = 0; searchPhase = 0;
				phase = 0;
				clearCounts();
				historyIndex = 0;
			} else {
				searchNoteIndex = noteIndex; 
				searchPass = pass; 
				searchPhase = phase;
			}
			
			// On a repeat round with stored solutions, the entry at historyIndex is shown instead
			// of searching. This is how browsing past the last solution lands back on the first.
			if (browsing && (historyIndex < history.size())) {
				loadFromHistory(result);
				break;
			}

			do {

				// Count the number of notes for each string and how many times they
				// feature that way we can loop through each note without missing any
				// out.
				countNotes();

				phase = searchPhase;
				searchPhaseLoop:
				while (phase < 3) {
					searchPhase = 0;
					boolean searchFrames = false;

					// Phase 2 is only tried away from the nut.
					if (phase == 2) {
						if (startFret <= 1) {
							break;
						}
						searchFrames = true;
					}

					// Restart the counter so we can rotate our way through the 
					// notes.
					firstRun = false;
					advancing = true;

					while (true) {
						// Loop through 2 passes, with and without the
						// optional notes.
						for (pass = searchPass; pass < 2; pass++){
							searchPass = 0;
							// Chords with fewer than 4 notes only get the first pass.
							if ((pass == 1) && (notes.length < 4)) {
								break;
							}

							// If only 2 or 3 notes, always include optional notes.
							boolean includeAlt = notes.length < 4 || pass == 0;
							
							for (noteIndex = searchNoteIndex; noteIndex <= mandatoryNotes; noteIndex++){
								searchNoteIndex = 0;

								// noteIndex 0 keeps every flag as given. Each higher value clears
								// 0x200 from that optional note, which forces it to be placed.
								copyWithSkip(notes, tempNotes, noteIndex);

								// Get the result string storing how the chord fretting went.
								solutionNotes = placeNotes(tempNotes, startFret, endFret, result, noteCounts, includeAlt, true, false, phase, searchFrames);

								// See if we can search alt frets.
								if ((solutionNotes & 0x2) != 0) {
									solutionNotes = placeNotes(tempNotes, startFret, endFret, result, noteCounts, includeAlt, false, true, phase, searchFrames);
								}
								
								// If the notes were placed but can't be fingered,
								// try placing them again.
								if (((solutionNotes & 0x0002) == 0) && !searchFingerings(tempNotes, result, noteCounts)) {
									solutionNotes = placeNotes(tempNotes, startFret, endFret, result, noteCounts, includeAlt, false, false, phase, searchFrames);

									// Still not playable.
									if (((solutionNotes & 0x0002) == 0) && !searchFingerings(tempNotes, result, noteCounts)) {
										// 2 marks this attempt as failed, the same bit that
										// placeNotes uses for missing notes.
										solutionNotes = 2;
									}
								}
								// If we succeeded by some means without error. get out of here.
								if ((solutionNotes & 0x0002) == 0) {
									// Fill open bass strings near the nut.
									if (tempNotes.length >= 3) {
										fillBass(tempNotes, noteCounts, result, startFret);
									}
									
									// Clear the flag bits from the frets.
									for (int i = 0; i < result.length; i++){
											// Only the fret or the 0x80 mute is kept. Duplicate
											// checks in addToHistory and score compare the raw
											// values.
											result[i][0] &= 0x00ff;
									}

									// A shape that is already stored is rejected, and the search
									// carries on. When browsing resumes at the same noteIndex,
									// pass and phase, this rejection is what moves it past the
									// solution shown last.
									if (addToHistory(result)) {
										break mainLoop;
									}
								}
							}
						}

						if (!advance()) {
							phase++;
							continue searchPhaseLoop;
						}
					}
				}

				// Try and find the chord further up the neck.
				if (startFret != 0) {
					// Loop and increase fret range.
					endFret++;
				}
				startFret++;

			} while (endFret < 16);
		}
		
		browsing = false;
		
		// No shape was found in either round, so every string is muted. score() then returns 99,
		// the same value as for a chord with too many notes.
		if (main == 2) {
			clearResult(result);
		}

		dirty = false;
		
		solution = score(result);
		
		// A lowest fret of 2 is reported as the first position.
		if (solution == 2) {
			solution = 1;
		}
		
		return solution;
	}

	/**
	 * Mute every string of the result.
	 */
	private static void clearResult(char[][] result) {
		for (int i = 0; i < 6; i++){
			result[i][0] = 0x80;
			result[i][1] = 0x6;
		}
	}
	
	public final void next() {
		browsing = true;
		dirty = true;
		
		historyIndex++;

		// Past the last stored solution, historyIndex only wraps once a search has run out.
		// Otherwise solve() looks for a new solution.
		if (historyIndex >= history.size() && reset) {
			historyIndex = 0;
		}
	}
	
	public final void previous() {
		// At the first entry this does nothing, unless a search has run out, in which case it
		// wraps to the last entry.
		if (historyIndex > 0 || reset) {
			browsing = true;
			dirty = true;

			historyIndex--;
			if (historyIndex < 0) {
				historyIndex = history.size() - 1;
			}
		}
	}

	/**
	 * Copy the current history entry into the result.
	 */
	private void loadFromHistory(char[][] result) {
		char[][] saved = (char[][]) history.elementAt(historyIndex);
		for (int i = 0; i < 6; i++) {
			result[i][0] = saved[i][0];
			result[i][1] = saved[i][1];
		}
	}
	
	/**
	 * Score an array of frets to put forward to the user in order of how good
	 * a solution it is.
	 * @param result The frets of the solution.
	 * @return The lowest fret used, or 1 for shapes near the nut.
	 */
	private static int score(char result[][]) {
		int fretUsed = 99, ghostString = 0, maxFret = 0;
		
		for (int i = 0; i < 6; i++) {
			if (result[i][0] != 0) {
				if (result[i][0] != 0x80) {
					// The lowest fretted fret is the score. For example, frets x,7,9,9,8,7 score
					// 7. If every fret is below 6, the shape scores 1, as in x,3,2,0,1,0.
					fretUsed = Math.min(result[i][0], fretUsed);
					maxFret = Math.max(result[i][0], maxFret);
				}
			} else {
				ghostString = 1;
			}
		}
		
		if (fretUsed != 99) {
			// If we have only fretted notes below the sixth fret, score this as 
			// the first position.
			if (maxFret < 6) {
				fretUsed = 1;
			}
		}
		
		// Shapes of open strings only also score as the first position.
		if (ghostString != 0 && fretUsed == 99) {
			fretUsed = 1;
		}
		
		return fretUsed;
	}

	/**
	 * Add a position of the solution we find to a list of found solutions which
	 * can be browsed or discarded depending on the user preference.
	 * @param result The frets of the solution.
	 * @return True unless the position is already in the list.
	 */
	private boolean addToHistory(char result[][]) {
		int i, j;
		for (i = 0; i < history.size(); i++) {
			char resultContent[][] = (char[][])history.elementAt(i);
			for (j = 0; j < 6; j++) {
				// A stored open string also matches a new muted string, so a shape that differs
				// only by muting open strings counts as a duplicate.
				if (!((resultContent[j][0] == result[j][0] && resultContent[j][1] == result[j][1]) || (resultContent[j][0] == 0 && result[j][0] == 0x80))){
					break;
				}
			}
			if (j == 6) {
				break;
			}
		}
		
		if (i == history.size()) {
			char temp[][] = new char[6][2];
			for (i = 0; i < 6; i++){
				temp[i][0] = result[i][0];
				temp[i][1] = result[i][1];
			}
			
			history.addElement(temp);
			// A new solution becomes the current history entry.
			historyIndex = history.size() - 1;

			return true;
		}
		return false;
	}
	
	/**
	 * Finds the next sorted string on a different fret.
	 * @param i The index into the sorted strings to start from.
	 * @return The index of that string, or -1 if there is none or it is muted.
	 */
	private int findGap(int i) {
		i++;
		while (i < sortedStrings.length && sortedStrings[i][0] == sortedStrings[i - 1][0]){
			i++;
		}
		// Muted strings sort last, so reaching one means no fretted string remains.
		if (i == sortedStrings.length || sortedStrings[i][0] == 0x0080) {
			return -1;
		}
		return i;
	}
	
	private void sortByFret(char result[][]) {
		boolean sorted;
		for (int i = 0; i < 6; i++){
			sortedStrings[i][0] = (char)(result[i][0] & 0xff);
			sortedStrings[i][1] = (char)i;
		}
		// Sort here.
		do {
			sorted = true;
			for (int i = 1; i < 6; i++){
				// This bubble sort uses strict comparison, so strings on the same fret stay in
				// string order. assignStrings relies on that order to spot neighbouring strings.
				// Open strings (0) sort first and muted ones (0x80) sort last.
				if (sortedStrings[i - 1][0] > sortedStrings[i][0]) {
					sorted = false;
					char temp[] = sortedStrings[i - 1];
					sortedStrings[i - 1] = sortedStrings[i];
					sortedStrings[i] = temp;
				}
			}
		} while (!sorted);
	}

	private static void copyWithSkip(char[] source, char[] notes, int skip) {
		System.arraycopy(source, 0, notes, 0, source.length);	
		
		// Make the skip-th optional note mandatory.
		if (skip > 0) {
			int count = 0;
			for (int i = 0; i < notes.length; i++) {
				if ((notes[i] & 0x200) != 0) {
					count++;
					if (count == skip) {
						// The destination must be at least as long as the source.
						notes[i] &= 0xfdff;
					}
				}
			}
		}
	}
	
	/**
	 * Search fingerings of the chord.
	 * @return True if the fingering is playable.
	 */
	private boolean searchFingerings(char notes[], char result[][], char noteCounts[]) {
		boolean playable = true;
		int retCode = 0;
		int alt = 3;
		do {
			// Sort the strings by fret.
			sortByFret(result);
			
			// Code 16 keeps the narrower alt from the last try, so the assignment continues with a
			// smaller alt. Any other code starts again from 3.
			if (retCode != 16) {
				alt = 3;
			}

			int fingerCount;
			do {
				fingerCount = assignStrings(result, alt, notes, noteCounts);
				alt--;
			} while (fingerCount == 0 && alt >= 1);

			if (fingerCount != 99) {
				// Check the fretting can be played.
				playable = fingerCount != 0;
				if (playable) {
					retCode = releaseString(notes, result, fingerCount, noteCounts);
					playable = retCode == 0;
				} else {
					retCode = 4;
				}
			} else {
				retCode = 8;
			}
		} while (retCode == 8 || (retCode == 16 && alt >= 1));
		return playable;
	}

	private void fillBass(char[] tempNotes, char[] noteCounts, char[][] result, int startFret) {
		// This only fills muted fifth and sixth strings with an open chord note, and only in the
		// window at the nut. A note with 0x100 is added only if no string plays it yet.
		if (startFret == 0) {
			for (int i = 4; i < 6; i++){
				if (this.stringNotes[i] != ChordData.NO_STRING && (result[i][0] & 0xff) == 0x80) {
					boolean found = false;
					int j;
					for (j = 0; j < tempNotes.length; j++){
						if (noteTable[i][0] == (tempNotes[j] & 0x007f)) {
							found = true;
							break;
						}
					}
					if (found) {
						if (noteCounts[j] == 0 || (tempNotes[j] & 0x0100) == 0) {
							result[i][0] = (char)(0 | ((tempNotes[j] & 0xff00)));
							noteCounts[j]++;
						}
					}
				}
			}
		}
	}

	/**
	 * Make sure all notes are covered by the solution to the chord.
	 * @param noteCounts The number of strings playing each note.
	 * @return true if the chord is covered, false otherwise.
	 */
	private boolean allStringsCovered(char[] tempNotes, char[] noteCounts) {
		boolean covered = true;
		int canExclude = 0;
		// At most one optional note may be missing. On instruments with fewer than six strings,
		// any number of optional notes may be missing.
		for (int i = 0; i < tempNotes.length && covered; i++){
			if (noteCounts[i] == 0) {
				// So long as we are fine to exclude the note, and we 
				// only exclude one...
				if ((tempNotes[i] & 0x200) != 0) {
					canExclude++;
					if (canExclude <= 1 || stringCount != 6) {
						continue;
					}
				}
				covered = false;
			}
		}
		return covered;
	}
	
	private void dropString(char notes[], char result[][], int start, char noteCounts[]) {
		// Check no string already dropped.
		int fingerPosition = result[start][0] & 0xff;
		if (fingerPosition != 0x80) {
			// Remove this dropped note from the list.
			int droppedNote = noteTable[start][fingerPosition];
			
			// Drop string.
			result[start][0] = (char)0x80;
			result[start][1] = (char)6;
			
			// Remove it from the string count.
			for (int j = 0; j < notes.length; j++){
				if ((notes[j] & 0x007f) == droppedNote) {
					// Only the first entry with the dropped note is decremented, and the finger is
					// reset to 6, meaning none.
					noteCounts[j]--;
					break;
				}
			}
		}
	}

	/**
	 * Compute the note, relative to the root, played at every fret of every
	 * string.
	 */
	private void computeTable() {
		for (int j = 0; j < 6; j++){
			for (int i = 0; i < 16; i++){
				// Note numbers are kept relative to the root, so the table holds 0 to 11. For
				// example, a string tuned to 4 at fret 2 with root 9 gives (4 + 2 + 12 - 9) % 12 =
				// 9. The added 12 keeps the sum non-negative while root is no more than a string's
				// note plus 12.
				noteTable[j][i] = (stringNotes[j] + i + 12 - root) % 12;
			}
		}
	}

	/**
	 * Method to assign fingers to the strings. 
	 * @param result The instrument position that has been calculated.
	 * @param alt The most a single fret gap can add to the finger count.
	 * @return The finger count, 0 if the shape can't be fingered, or 99 if
	 * a string was dropped and the shape should be tried again.
	 */
	private int assignStrings(final char result[][], int alt, char notes[], char noteCounts[]) {
		boolean retry = false;
	    int count = 0;
	    int placed = 0;
	    boolean spreadTooWide = false;
		// Get the count of fretted notes.
		for (int i = 0; i < sortedStrings.length; i++){
			if (sortedStrings[i][0] != 0x0080 && sortedStrings[i][0] != 0) {
				count++;
			}
		}

		int frame = 1;
		for (int j = 0; j < 6; j++){
			if (sortedStrings[j][0] != 0x0080 && sortedStrings[j][0] != 0) {
				boolean mute = false;
				if (j > 0) {
					// If the previous string is muted, no point continuing.
					if (sortedStrings[j - 1][0] == 0x0080) {
						break;
					}
					if (sortedStrings[j - 1][0] != 0) {
						if (sortedStrings[j][0] != sortedStrings[j - 1][0]) {
							int diff = sortedStrings[j][0] - sortedStrings[j - 1][0];
							if (frame == 3 && diff == 2 && j > 3) {
								frame++;
							} else if (frame == 2 && sortedStrings[j][0] < 6) {
								frame += diff;
							} else {
								// A fret gap adds up to alt fingers, so lowering alt lets wider
								// shapes fit within four fingers.
								frame += Math.min(alt, diff);
							}
						} else if (sortedStrings[j][1] == sortedStrings[j - 1][1] + 1) {
							// Neighbouring strings on the same fret can share
							// a finger unless an open string follows.
							mute = true;
							for (int i = sortedStrings[j][1]; i < stringCount; i++){
								if ((result[i][0] & 0x00ff) == 0) {
									frame++;
									mute = false;
									break;
								}
							}
						} else if (frame <= 1) {
							boolean unavailable = false;
							for (int i = sortedStrings[j - 1][1]; i <= sortedStrings[j][1]; i++){
								if ((result[i][0] & 0xff) == 0) {
									unavailable = true;
									break;
								}
								if ((result[i][0] & 0xff) == 0x80) {
									unavailable = true;
									break;
								}
							}
							if (unavailable) {
								frame++;
							} else {
								mute = true;
							}
						} else {
							frame++;
						}
						
						if (mute == true) {
							// Whether the previous two strings share a finger.
							boolean sameFinger = j > 1 && result[sortedStrings[j - 1][1]][1] == result[sortedStrings[j - 2][1]][1];
							boolean canMute = false;
							
							// Check there are enough fingers left for the remaining strings.
							if (4 - frame >= count - placed) {
								if ((count < 4 || (frame != 1 || sameFinger || sortedStrings[j - 1][1] <= 2) && stringCount == 6)
										&& notes.length != 2) {
									canMute = true;
									int n;
									if (frame == 1 && (n = findGap(j)) != -1 && sortedStrings[n][0] - sortedStrings[j][0] > 1) {
										canMute = false;
									}
								}
								if (canMute && !sameFinger) {
									frame++;
								} else {
									canMute = false;
								}
							}
							
							if (!canMute && sortedStrings[j][1] < 5 && sortedStrings[j][0] > (result[sortedStrings[j][1] + 1][0] & 0xff)) {
								if (sameFinger) {
									spreadTooWide = true;
									break;
								}
								frame++;
							}
						}

						// More than four fingers can't be played, and such a shape is returned as
						// 0.
						if (frame > 4) {
							spreadTooWide = true;
							break;
						}
					}
				}
				result[sortedStrings[j][1]][1] = (char)frame;
				placed++;
			} else {
				result[sortedStrings[j][1]][1] = 6;
			}
		}
		
		// Check for dropping the sixth string so the rest fits, and make
		// sure all notes are still covered or fail.
		if (alt == 1) {
			if (frame - 4 == 1 && (count - placed) == 1) {
				// The 6th string isn't muted.
				if (result[5][0] !=  0x0 && result[5][0] != 0x80) {
					dropString(notes, result, 5, noteCounts);

					// Check for failure.
					if (!allStringsCovered(notes, noteCounts)) {
						spreadTooWide = true;
					} else {
						sortByFret(result);
						retry = true;
					}
				}
			}
		}

		// Compare the saved key with the one derived from the settings.
		if (root != 0) {
			if (settingsBytes == null || tempoBytes == null) {
				byte safetyBytes[] = new byte[25];
				if (readRecord(safetyBytes, "Settings") != 0) {
					tempoBytes = new byte[12];
					settingsBytes = new byte[19];
					settingsBytes[2] = 'X';
					settingsBytes[0] = 'X';
					settingsBytes[1] = 'X';
					settingsBytes[5] = 'X';
					settingsBytes[3] = 'X';
					settingsBytes[4] = 'X';
					// The first six bytes are fixed, and the other 13 are bytes 10 to 22 of the
					// Settings record.
					System.arraycopy(safetyBytes, 10, settingsBytes, 6, 13);
					readRecord(tempoBytes, "Tempo");
				}
			}
			
			byte[] bytes = ChordData.keyCheck(settingsBytes);
			
			for (int i = 0; i < 12; i++) {
				if (tempoBytes[i] != bytes[i]) {
					spreadTooWide = true;
					break;
				}
			}
		}

		if (retry) {
			return 99;
		}
		
		if (spreadTooWide) {
			return 0;
		}
		
		return frame;			
	}
	
	private static int readRecord(byte output[], String name) {
		RecordStore rs = null;
		RecordEnumeration re = null;		
		int bytesRead = 0;
		try {

			// Open a record store.
			rs = RecordStore.openRecordStore(name, true);
			
			// Enumerate the contents of the record store.
			re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) {
				// Get the first record
				bytesRead = rs.getRecord(re.nextRecordId(), output, 0);
			}
			
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (re != null) re.destroy();
				if (rs != null) rs.closeRecordStore();
			} catch (Exception r) {
			}
		}
		
		return bytesRead;
	}
	

	/**
	 * Method to place the notes on the neck of the instrument. 
	 * @param notes The notes to place.
	 * @param minDepth The lowest fret that can be fretted.
	 * @param maxDepth The highest fret that can be fretted.
	 * @param verboseResult The instrument position that will be calculated.
	 * @param noteCounts The number of strings playing each note.
	 * @return Bit 1 set if an open string is used, bit 2 set if not all
	 * notes are covered.
	 */
	private int placeNotes(final char notes[], int minDepth, int maxDepth, final char[][] verboseResult, char noteCounts[], boolean fakeIt, boolean fakeAlt, boolean onlyExact, int phase, boolean varyStrings) {
		int altFrame = 0;
		int rating = 0;
		boolean usedSuperReach = false;
		boolean freeBass = false;
		boolean slashChord = false;

		if ((bassNote != -1) && (bassNote != root)) {
			slashChord = true;
		}

		// If the number of strings is less than 6, the bass doesn't need to
		// be placed first, unless this is a slash chord.
		if ((this.stringCount < 6) && (slashChord == false))  {
			freeBass = true;
		}
		
		int bassNote = 0;
		if (slashChord == true) {
			bassNote = this.bassNote - root;
			if (bassNote < 0) {
				bassNote += 12;
			}
		} else {
			bassNote = notes[0] & 0x7f;
		}
		
		// Reset notes available for placement.
		for (int i = 0; i < noteCounts.length; i++){
			noteCounts[i] = 0;
		}

		int aIndex = 0;
		
		stringLoop:
		for (int i = 0; i < 6; i++){
			boolean placed = false;

			// Set up an invalid note.
			verboseResult[i][0] = (char)0x0080;

			// Skip strings the instrument doesn't have.
			if (stringNotes[i] == ChordData.NO_STRING) {
				continue;
			}

			// Chords of fewer than 3 notes use no more than 3 strings.
			if (notes.length < 3 && altFrame == 3) {
				continue;
			}

			// Look for the bass note on the open lowest three strings.
			if (varyStrings && !freeBass) {
				// This reuses the stringLoop index on purpose: continue stringLoop resumes on the
				// string after the open bass, and the strings below it stay muted. If no open bass
				// is found, 2 is returned, which marks a failed placement.
				for (i = 0; i < 3; i++){
					// Strings below the open bass are muted.
					verboseResult[i][0] = (char)0x0080;
					if (noteTable[i][0] == bassNote) {
						verboseResult[i][0] = (char)(0 | (bassNote & 0xff00));
						if (!slashChord) {
							noteCounts[aIndex]++;
							aIndex++;
						}
						freeBass = true;
						continue stringLoop;
					}
				}
				return 2;
			}
			
			// Skip notes already placed or excluded.
			if (!advancing) {
				while (aIndex < noteCounts.length && 
						(noteCounts[aIndex] > 0 || !fakeAlt && (notes[aIndex] & 0x200) != 0)) {
					aIndex++;
				}
			}
			
			// Put the bass note on the lowest string that can play it.
			if (!freeBass) {
				for (int j = minDepth; j <= maxDepth; j++){
					if (noteTable[i][j] == bassNote) {
						// Each phase leaves one more bass-capable string muted, which moves the
						// bass note up to a higher string.
						if (phase != 0 && (aIndex <= 0)) {
							phase--;
							continue stringLoop;
						}
						verboseResult[i][0] = (char) (j | (bassNote & 0xff00));
						if (!slashChord) {
							noteCounts[aIndex]++;
							aIndex++;
						}
						placed = true;
						
						// Free bass after first note.
						freeBass = true;
						break;
					}
				}
			}
			
			if (!placed && freeBass) {
				placed = tryFret(notes, minDepth, maxDepth, i, verboseResult, noteCounts, advancing, fakeAlt, counter[i]);

				if (!placed) {
					if (fakeAlt | onlyExact) {
						placed = tryFret(notes, minDepth, maxDepth, i, verboseResult, noteCounts, false, (fakeAlt | onlyExact), counter[i]);
					}

					if (!placed && fakeIt) {
						if (onlyExact) {
							placed = tryFret(notes, minDepth, maxDepth, i, verboseResult, noteCounts, fakeIt, false, counter[i]);

							if (!placed) {
								placed = tryFret(notes, minDepth, maxDepth, i, verboseResult, noteCounts, fakeIt, true, counter[i]);
							}
						} else {
							placed = tryFret(notes, minDepth, maxDepth, i, verboseResult, noteCounts, fakeIt, fakeAlt, counter[i]);
						}
					}
				}
			}
			
			// Flag an open string.
			if ((verboseResult[i][0] & 0xff) == 0) {
				rating |= 0x1;
			}

			if (usedSuperReach) {
				// Mute the strings after an open string followed by a muted one.
				if ((verboseResult[i][0] & 0xff) != 0) {
					// Remove this dropped note from the list.
					dropString(notes, verboseResult, i, noteCounts);
				}
			} else {
				if (i > 0 && i < 5) {
					if ((verboseResult[i - 1][0] & 0xff) == 0 && (verboseResult[i][0] & 0xff) == 0x80) {
						usedSuperReach = true;
					}
				}
			}

			if (placed) {
				altFrame++;
			}
		}

		// Check all strings are covered.
		if (!allStringsCovered(notes, noteCounts)) {
			rating |= 0x0002;
		}

		return rating;
	}

	private boolean tryFret(final char notes[], int minDepth, int maxDepth, int i, final char verboseResult[][], char noteCounts[], boolean firstOnly, boolean useOptionals, int startStringCount) {
		boolean placed = false;
		int aIndex = 0;
		// Try each fret in the range.
		fretLoop:
		for (int j = minDepth; j <= maxDepth; j++){
			for (int k = 0; k < notes.length; k++){
				// Is optional notes included or only first attempt of core
				// notes.
				if (!firstOnly && noteCounts[k] > 0 || 
					!useOptionals && ((notes[k] & 0x200) != 0)) {
					continue;
				}
				if (noteTable[i][j] == (notes[k] & 0x0007f) && 
						// Is the note used before.
						!(noteCounts[k] != 0 && (notes[k] & 0x0100) != 0)) {

					verboseResult[i][0] = (char)(j | (notes[k] & 0xff00));
					placed = true;
					aIndex = k;

					// Skip this many matches to try other positions.
					if (startStringCount == 0) {
						break fretLoop;
					}
					startStringCount--;
					continue fretLoop;
				}
			}
		}
		if (placed) {
			noteCounts[aIndex]++;
		}
		return placed;
	}

	private int releaseString(char notes[], char result[][], int fingerCount, char noteCounts[]) {
		int highFret = -1, maxString = -1;
		int  lowFret = -1, minString = -1;
		int lowFret2 = -1, minString2 = -1;
		int lowFret3 = -1, minString3 = -1;
		int highCount = 0;
	    int dups = 0;
	    int retCode = 0;
	    boolean dropAll = false;
	    boolean dropOne = false;
	    boolean dropped = false;
	    
	    // Two neighbouring muted middle strings can't be played.
	    if (this.stringCount > 3 && this.notes.length > 2) {
		    if ((result[1][0] == 0x80 && result[2][0] == 0x80) ||
		         (result[2][0] == 0x80 && result[3][0] == 0x80) ||
		         (result[3][0] == 0x80 && result[4][0] == 0x80)) {
		        return 4;
		    }
	    }
	    
	    // Find the fret and string of each finger and which fingers are used
	    // more than once.
	    for (int i = 0; i < result.length; i++){
			// For each finger this records the highest string using it. Each dups bit marks a
			// finger that covers more than one string.
			if (result[i][1] == 1) {
				if (lowFret != -1) {
					dups |= 0x1;
				}
				lowFret = result[i][0] & 0xff;
				minString  = i;
			}
			
			if (result[i][1] == 2) {
				if (lowFret2 != -1) {
					dups |= 0x2;
				}
				lowFret2 = result[i][0] & 0xff;
				minString2  = i;
			}
			
			if (result[i][1] == 3) {
				if (lowFret3 != -1) {
					dups |= 0x4;
				}
				lowFret3 = result[i][0] & 0xff;
				minString3  = i;
			}
			
			if (result[i][1] == 4) {
				if (highFret != -1) {
					dups |= 0x8;
				}
				highFret = result[i][0] & 0xff;
				maxString  = i;
				highCount++;
			}
		}
	    
	    // Two note chords must be played without gaps between strings.
	    if (this.notes.length == 2) {
	    	boolean complete = false;
	    	boolean containsGaps = false;
	    	// A two-note chord must be played on adjacent strings. A played string after a gap
	    	// makes the shape unplayable.
	    	if (minString > 3) {
	    		return 4;
	    	}
	    	
	    	// Look for muted strings between played ones.
	    	for (int i = 0; i < result.length; i++){
				if (result[i][0] != 0x80) {
					if (!complete) {
						complete = true;
					}
			    	if (containsGaps) {
			    		retCode = 4;
			    	}
				} else if (complete) {
					containsGaps = true;
				}
			}
	    }
	
	    // Check the spread of the first and second fingers.
	    if (lowFret3 != -1 || highFret != -1) {
	    	if (lowFret == lowFret2) {
	    		if ((dups & 0x02)!= 0 && fingerCount > 2) {
	    	    	retCode = 4;
	    		} else if ((minString2 - minString) > 3) {
	    	    	retCode = 4;
	    		}
	    	}
	    }
	    
	    if (lowFret3 != -1 && highFret != -1) {
			if (highFret - lowFret3 > 1 && maxString < minString3) {
	    	    retCode = 4;
			}
			if (highFret - lowFret3 == 1 && minString3 - maxString > 3) {
	    	    retCode = 4;
			}
	    }

	    // Extra strings can't preceed other extra strings in a barré.
	    if ((dups & 0x2) != 0 && minString3 != -1) {
	    	if (minString3 < minString2) {
    	    	retCode = 4;
	    	}
	    }
	    if ((dups & 0x4) != 0 && maxString != -1) {
	    	if (maxString < minString3) {
    	    	retCode = 4;
	    	}
	    }
	    
	    // Check the fourth finger barre.
	    if ((dups & 0x8) != 0 && highFret == lowFret3) {
	    	if (lowFret2 == -1 && highCount == 3) {
	    	    dropOne = true;
	    	} else if (lowFret2 == -1 && highCount == 2) {
	    		retCode = 16;
	    	} else {
	    		dropAll = true;
	    	}
	    }
	    
	    // A first finger barre low on the neck can't stretch more than 2 frets.
	    if (lowFret < 6 && (dups & 0x1) != 0) {
		    if (lowFret2 != -1 && (lowFret3 - lowFret) > 2 && maxString == 5) {
	    	    dropAll = true;
		    } else if (((lowFret3 - lowFret) > 2) || ((lowFret2 - lowFret) > 2)) {
		    	retCode = 4;
		    }
	    }
	    	
	    // Drop a barred sixth string cut off by a muted fifth string.
	    if (((dups & 0x1) != 0) && ((result[4][0] & 0xff) == 0x80) &&
	    		((result[5][0] & 0xff) != 0x0 && (result[5][0] & 0xff) != 0x80)) {
	    	dropString(notes, result, 5, noteCounts);
	    	dropped = true;
	    }
	    
	    if (dropAll || dropOne) {
		    // Drop the strings of the fourth finger from the top.
		    for (int i = result.length - 1; i >= 0; i--) {
				if (result[i][1] == 4) {
					dropString(notes, result, i, noteCounts);
					dropped = true;

					if (dropOne) {
						break;
					}
				}
			}
	    }

    	if (dropped) {
    		// A string was dropped, so try again if all notes are still covered.
    		retCode = 8;
    		
    		if (!allStringsCovered(notes, noteCounts)) {
    			retCode = 4;
    		}
    	}
	    
		// 0 means playable, 4 unplayable, 8 that a string was dropped and all notes are still
		// covered, and 16 that the shape should be retried with a narrower alt.
		return retCode;
	}
}
