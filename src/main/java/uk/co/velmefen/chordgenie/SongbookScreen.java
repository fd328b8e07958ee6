/*
 * A Canvas that shows one songbook's chords as a grid of cells and stores each songbook as one
 * record in the "Songbook" RecordStore. createSong adds a record holding only the title. loadSongs
 * parses every record back into a screen. addChord, removeSelected and setSongTitle each rewrite
 * the whole record through saveSong. A single ChordView is reconfigured for each entry while
 * drawing. The byte buffer and cell dimensions are static, so all songbook screens share them.
 */
package uk.co.velmefen.chordgenie;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Maintains display/state of songbook screen.
 * 
 */
public final class SongbookScreen extends Canvas{
	private Font chordFont=ChordData.smallFont;
	private int recordId;
	private String songTitle;
	private int[] tuning;	
	private int tuningIndex;
	/**
	 * Order in this Vector is both the display order and the order written to the record.
	 */
	private Vector entries=new Vector(50,10); // Entry array is an Object array consisting of {char[] chord name, Integer base fret, char[][] fingering, Integer root, Boolean sharps}
	/**
	 * Shared by saveSong and loadSongs; it is replaced with a larger array (required size plus
	 * 1024) when too small and never shrinks.
	 */
	private static byte[] buffer=new byte[1024];
	private ChordView chordView;
	/**
	 * selected indexes entries; firstVisible is the first drawn entry and lastVisible is set by
	 * drawChords to the last one drawn.
	 */
	private int selected=0;	
	private int firstVisible=0;
	private int lastVisible;
	// Dimensions of chord display boxes
	private final static int baseCellWidth=75+ChordData.cellSizeOffset;
	private final static int minCellHeight=65+2*ChordData.smallFont.getHeight();
	/**
	 * Static, so zooming in one songbook changes the cell size for all of them.
	 */
	private static int cellWidth=baseCellWidth;
	private static int cellHeight=minCellHeight;
	private static int cellGap=5;
	
	private final static int minCellWidth=45+ChordData.cellSizeOffset;
	/**
	 * Used only to measure whether a counter such as "3/9" fits beside the name.
	 */
	private final static char[] separator={'0','/','0'};
	private CommandListener commandListener;
	private Command action;
	
	/**
	 * Private, so every instance comes from createSong or loadSongs and already has a record id.
	 */
	private SongbookScreen(int recordId,String title){
		songTitle=title;
		this.recordId=recordId;
		chordView=new ChordView(null);
		chordView.setCodeBytes(ChordData.defaultKey);
	}
	
	public final void setCommandListener(CommandListener commandListener){
		this.commandListener=commandListener;
		// The listener is kept so GAME_D can fire the action command, and is also registered with
		// the Canvas for soft-key commands.
		super.setCommandListener(commandListener);
	}
	
	/**
	 * The command to invoke when the game D key is pressed.
	 */
	public final void setAction(Command c){
		this.action=c;
	}
	
	public final String getSongTitle(){
		return songTitle;
	}

	/**
	 * The title is changed before saving, so if the save throws, the field differs from the stored
	 * record.
	 */
	public final void setSongTitle(String title) throws RecordStoreException{
		songTitle=title;
		saveSong(songTitle,entries,false,recordId,tuning,tuningIndex);
	}

	/**
	 * Used only by loadSongs; addChord copies the tuning instead.
	 */
	private void setTuning(int[] strings){
		tuning=strings;
		chordView.setStrings(tuning);
	}

	public final int[] getTuning(){
		return tuning;
	}

	public final int getTuningIndex(){
		return tuningIndex;
	}

	/**
	 * Returns the stored fingering array of the selected entry itself, or null when the song is
	 * empty.
	 */
	public final char[][] getFingerings(){
		char[][] chord=null;
		
		if(entries.size() > 0){
			Object[] entry=(Object[])entries.elementAt(selected);
			chord=(char[][])entry[2];
		}
		return chord;
	}

	public final char[] getChordName(){
		char[] chordName=null;
		
		if(entries.size() > 0){
			Object[] entry=(Object[])entries.elementAt(selected);
			chordName=(char[])entry[0];
		}
		return chordName;
	}

	public final void setReversed(boolean leftHanded){
		chordView.setReversed(leftHanded);
	}

	public final boolean removeSelected() throws RecordStoreException{
		if(entries.size()>0){
			entries.removeElementAt(selected);
			// When the last entry was removed, the selection moves to the new last entry and
			// scrolling restarts from the top.
			if(selected>=entries.size()){
				selected=Math.max(entries.size()-1,0);
				firstVisible=0;
				lastVisible=selected;
			}
			// Clearing the tuning lets the next addChord adopt whatever tuning it is given.
			if(entries.size()==0){ // Resetting tuning if all chords removed
				tuning=null;
				tuningIndex=0;
			}
			saveSong(songTitle,entries,false,recordId,tuning,tuningIndex);
			return true;
		}
		return false;
	}

	protected final void paint(Graphics g){
		drawChords(g);
		// When the selection lies beyond what was drawn (for example after zooming in), the grid
		// is redrawn starting at the selected entry.
		if(selected>lastVisible){
			firstVisible=selected;
			drawChords(g);
		}
	}
	
	private void drawChords(Graphics g){
		int w=getWidth();
		int h=getHeight();
		int curEntry=0;
		int recX=cellGap;
		int recY=ChordData.titleFont.getHeight()+2;
		try{
			// Setting font and background color
			g.setColor(0xeff9ff);
			g.fillRect(0,0,w,h);
			g.setColor(0x6096c8);
			g.setFont(ChordData.titleFont);
			g.fillRect(0,0,w,ChordData.titleFont.getHeight());
			g.setColor(0xffffff);
			if(songTitle!=null&&songTitle.length()>0){ // Label
				g.drawString(songTitle,2,0,Graphics.TOP|Graphics.LEFT);
			}
			g.setColor(0);
			if(entries.size()>0){
				Enumeration en=entries.elements();
				while(en.hasMoreElements()){
					Object[] entry=(Object[])en.nextElement();
					if(curEntry<firstVisible){ // Skip this one
						curEntry++;
						continue;
					}
					// Starts a new row when this cell plus its gap would pass the right edge.
					if((recX+cellWidth+cellGap)>w){ // Wrap
						recX=cellGap;
						recY+=cellHeight+chordFont.getHeight()+cellGap;
					}
					// Stops when the cell would pass the bottom, but the first visible entry is
					// always drawn, even if it does not fit.
					if(((recY+cellHeight+chordFont.getHeight())>h)&&(curEntry>firstVisible)) // Check to see if off screen
						break;
					char[] chordName=(char[])entry[0];
					Integer baseFret=(Integer)entry[1];
					char[][] chord=(char[][])entry[2];
					if(selected==curEntry){ // Draw selected box
						g.setColor(0xff9900);
						g.drawRect(recX-2,recY-2,cellWidth+4,cellHeight+chordFont.getHeight()+4);
						g.drawRect(recX-1,recY-1,cellWidth+2,cellHeight+chordFont.getHeight()+2);
					}
					g.setColor(0);				
					g.setFont(chordFont);
					// Shorten the name until it fits the cell
					int nameLen=chordName.length;
					// Drops trailing characters until the name fits, but keeps at least two.
					while(chordFont.charsWidth(chordName,0,nameLen) > cellWidth && nameLen > 2) 
						nameLen--;
					g.drawChars(chordName,0,nameLen,recX,recY,Graphics.TOP|Graphics.LEFT);
					// The "n/total" counter is drawn only if the name plus the width of "0/0" fits
					// inside the cell.
					if(chordFont.charsWidth(chordName,0,nameLen)+chordFont.charsWidth(separator,0,separator.length)<cellWidth)
						g.drawString((curEntry+1)+"/"+entries.size(),recX+cellWidth,recY,Graphics.TOP|Graphics.RIGHT);
					// Draw chord
					chordView.selectChord(((Integer)entry[3]).intValue());
					chordView.setSharps(((Boolean)entry[4]).booleanValue());
					chordView.setFingers(chord);
					chordView.setBaseFret(baseFret.intValue());
					chordView.drawDisplay(g,recX,recY+chordFont.getHeight(),cellWidth,cellHeight);
					curEntry++;
					recX+=cellWidth+cellGap;
				}
				// Records the index of the last entry actually drawn; keyPressed and paint use it
				// for scrolling.
				lastVisible=curEntry-1;
			} else { // No entries available
				g.setFont(ChordData.messageFont);
				g.drawString("Songbook empty",recX,recY,Graphics.TOP|Graphics.LEFT);
			}
		} catch(Exception ex){}
	}

	/**
	 * Works in two passes: it sizes the buffer, then writes title, tuning, tuning index and
	 * entries. It returns the new id from addRecord when addSong is set, else the given id.
	 */
	private static int saveSong(String title,Vector entries,boolean addSong,int recordId,int[] tuning,int tuningIndex) throws RecordStoreException{
		RecordStore store=null;
		int rI=0;
		try{ // Compute number of bytes required
			// For example, a 5-character title needs 10 bytes plus a 2-byte terminator and 1 index
			// byte, 13 in all, plus 6 for a six-string tuning.
			rI=title.length()*2+3; // Two bytes per character, terminator and tuning index
			if(tuning!=null)
				rI+=tuning.length;
			if(entries!=null){
				Enumeration en=entries.elements();
				while(en.hasMoreElements()){
					Object[] entry=(Object[])en.nextElement();
					rI+=((char[])entry[0]).length*2;
					char[][] chord=(char[][])entry[2];
					for(int x=0;x<chord.length;x++)
						rI+=chord[x].length;
					// Each entry adds two bytes per name character, one byte per fingering
					// character, and these 5 fixed bytes.
					rI+=5; // '*', base fret, root, sharps and ':'
				}			
			}
			if(rI>buffer.length)
				buffer=new byte[rI+1024];
			// Open the record store
			store=RecordStore.openRecordStore("Songbook",true);
			// Save name
			rI=0;
			for(int x=0;x<title.length();x++){
				// Title characters are stored low byte first, then high byte.
				buffer[rI++]=(byte)(title.charAt(x)&0xff);
				buffer[rI++]=(byte)((title.charAt(x)&0xff00)>>8);
			}
			buffer[rI++]=0; // Terminating character
			buffer[rI++]=0;
			if(tuning!=null){
				for(int j=0;j<tuning.length;j++)
					buffer[rI++]=(byte)tuning[j];
			}
			buffer[rI++]=(byte)tuningIndex;
			if(entries!=null){
				Enumeration en=entries.elements();
				while(en.hasMoreElements()){
					Object[] entry=(Object[])en.nextElement();
					char[] chordName=(char[])entry[0];
					char[][] chord=(char[][])entry[2];
					for(int x=0;x<chordName.length;x++){
						// Chord name characters keep only their low 8 bits, padded with a zero
						// byte so readString can read them in pairs.
						buffer[rI++]=(byte)chordName[x];
						buffer[rI++]=0;
					}
					buffer[rI++]='*';
					buffer[rI++]=(byte)((Integer)entry[1]).intValue();
					buffer[rI++]=(byte)((Integer)entry[3]).intValue();
					buffer[rI++]=(byte)(((Boolean)entry[4]).booleanValue()?1:0);
					// Fingering is flattened string by string, with each character truncated to
					// one byte.
					for(int y=0;y<chord.length;y++){
						for(int z=0;z<chord[y].length;z++)
							buffer[rI++]=(byte)chord[y][z];
					}
					buffer[rI++]=':';
				}
			}
			if(addSong){
				recordId=store.addRecord(buffer,0,rI);
			} else {
				store.setRecord(recordId,buffer,0,rI);
			}
		} finally {
			try{
				if(store!=null)
					store.closeRecordStore();
			} catch(Exception ex){}
		}
		return recordId;
	}

	/**
	 * The new record holds only the title, its terminator and a zero tuning index.
	 */
	public static SongbookScreen createSong(String title) throws RecordStoreException{
		int recordId=saveSong(title,null,true,0,null,0);
		return new SongbookScreen(recordId,title);
	}

	/**
	 * Records are listed in the order set by CaseInsensitiveComparator. Any exception ends loading
	 * and keeps the songbooks read so far, and the result is never null.
	 */
	public static Vector loadSongs(){
		// readString stops after 27 characters, so a longer title has no terminator in range and
		// its record is skipped.
		char[] nameArray=new char[27]; // Maximum name length is 26 characters
		RecordStore store=null;
		RecordEnumeration en=null;
		Vector songbooks=null;
		int rI;
		CaseInsensitiveComparator cIC=new CaseInsensitiveComparator();
		try{
			store=RecordStore.openRecordStore("Songbook",true);
			songbooks=new Vector(store.getNumRecords()+5,5);
			en=store.enumerateRecords(null,cIC,false);
			while(en.hasNextElement()){
				int recordId=en.nextRecordId();
				int recordSize=store.getRecordSize(recordId);
				if(recordSize>buffer.length)
					buffer=new byte[recordSize+1024];
				int bytesRead=store.getRecord(recordId,buffer,0);
				// Load name
				char[] chars=null;
				if((chars=readString(buffer,nameArray,(char)0,0,bytesRead))!=null){
					// Load chords
					SongbookScreen songbook=new SongbookScreen(recordId,new String(chars));
					songbooks.addElement(songbook);
					// Skips the title (two bytes per character) and its two-byte terminator.
					rI=(chars.length*2)+2;
					int[] tuning=new int[6];
					int c=0;
					// Six strings are assumed; the tuning is applied only if all six bytes are
					// present, so a song saved with no tuning keeps it null.
					while(c<tuning.length&&rI<bytesRead)
						tuning[c++]=buffer[rI++];
					if(c==tuning.length) // All tuning read?
						songbook.setTuning(tuning);
					if(rI<bytesRead) // Ensure enough bytes left
						songbook.tuningIndex=buffer[rI++];
					Object[] entry=null;
					// Chord names end at the '*' byte, which readString finds at an even offset
					// because each name character takes two bytes.
					while((rI<bytesRead)&&((chars=readString(buffer,nameArray,'*',rI,(bytesRead-rI)))!=null)){ // Advance
						// Moves past the name and the single '*' byte to the base fret, root and
						// sharps bytes.
						rI+=(chars.length*2)+1;
						Integer baseFret=new Integer(buffer[rI++]);
						Integer root=new Integer(buffer[rI++]);
						Boolean sharps=new Boolean(buffer[rI++]!=0);
						int endOfChord=rI;
						while(endOfChord<bytesRead&&buffer[endOfChord]!=':') // Terminated with :
							endOfChord++;			
						// Create arrays and place inside entry
						entry=new Object[5];
						entry[0]=chars;
						entry[1]=baseFret;
						entry[3]=root;
						entry[4]=sharps;
						// Two bytes per string between here and ':', e.g. 12 bytes give 6 strings.
						char[][] chord=new char[(endOfChord-rI)/2][];
						entry[2]=chord;
						c=-1;
						int c2=0;
						// c2 alternates 0 and 1; each time it returns to 0, a new two-character
						// string array is started.
						while(rI<bytesRead&&buffer[rI]!=':'){							
							if(c2==0){
								c++;
								if(c>=chord.length)
									break;
								chord[c]=new char[2];
							}
							chord[c][c2++]=(char)(buffer[rI++]&0xff);
							if(c2==2)
								c2=0;
						}
						if(rI<bytesRead&&buffer[rI]==':')
							rI++; // Moving past :
						// Add entry
						songbook.addEntry(entry);
					}
				}
			}
		} catch(Exception ex){		
		} finally {
			try{
				if(en!=null)
					en.destroy();
				if(store!=null)
					store.closeRecordStore();
			} catch(Exception ex){}
		}
		if(songbooks==null)
			songbooks=new Vector();
		return songbooks;
	}
	
	/**
	 * Adds a chord to the song. Returns 0 when added, 1 when the tuning differs, 2 when the instrument differs.
	 */
	public final int addChord(int root,int bassNote,boolean sharps,char[][] chordName,char[][] chord,int baseFret,int[] tuning,int curTuningIndex) throws RecordStoreException{
		// Create chord name to be used
		int status=0; // 0 - added, 1 - different tuning, 2 - different instrument
		// Root note names are cut to at most two characters.
		int numRootChars=Math.min(ChordData.noteNames[root].length,2);
		char[][] saveChord=new char[chord.length][2];
		Object[] entry=new Object[5];
		// Initialize tuning index and tuning if required
		if(this.tuning==null){
			this.tuning=new int[tuning.length];
			System.arraycopy(tuning,0,this.tuning,0,this.tuning.length);
			chordView.setStrings(tuning);
			tuningIndex=curTuningIndex;
			status=0;
		} else if(tuningIndex==curTuningIndex){
			status=0;
			for(int c=0;c<tuning.length;c++){
				if(tuning[c]!=this.tuning[c])
					status=1;	
			}
		} else
			status=2;
		// Adding chord
		if(status==0){
			// For example, root "C", suffix "m7" and bass "G" give 1+2+1+1 = 5 characters,
			// spelling "Cm7/G".
			int numChars=numRootChars+chordName[0].length;
			int numBassNoteChars=0;
			if(bassNote!=-1&&bassNote!=root){
				numBassNoteChars=Math.min(ChordData.noteNames[bassNote].length,2);
				numChars+=numBassNoteChars+1;
			}
			entry[0]=new char[numChars];
			entry[1]=new Integer(baseFret);
			entry[2]=saveChord;
			entry[3]=new Integer(root);
			entry[4]=new Boolean(sharps);
			System.arraycopy(ChordData.noteNames[root],0,entry[0],0,numRootChars);
			System.arraycopy(chordName[0],0,entry[0],numRootChars,chordName[0].length);
			// Adding bass note to name
			if(bassNote!=-1&&bassNote!=root){
				((char[])entry[0])[numRootChars+chordName[0].length]='/';
				System.arraycopy(ChordData.noteNames[bassNote],0,entry[0],numRootChars+chordName[0].length+1,numBassNoteChars);
			}
			if(status==0){
				// Only the first two characters of each string's fingering are kept.
				for(int x=0;x<chord.length;x++){
					saveChord[x][0]=chord[x][0];
					saveChord[x][1]=chord[x][1];
				}
				entries.addElement(entry);
				saveSong(songTitle,entries,false,recordId,this.tuning,tuningIndex);
			}
		}
		return status;
	}

	/**
	 * Deletes only the record; this screen's entries remain in memory.
	 */
	public final void deleteSong() throws RecordStoreException{
		RecordStore store=RecordStore.openRecordStore("Songbook",true);
		try{
			store.deleteRecord(recordId);
		} finally {
			if(store!=null)
				store.closeRecordStore();
		}
	}

	protected final void keyPressed(int keyCode){
		boolean repaint=false;
		switch(getGameAction(keyCode)){
			case Canvas.GAME_D:{ // Calls parent action
				if(commandListener!=null&&action!=null)
					commandListener.commandAction(action,this);
				break;
			}
			case Canvas.UP:{ // Reduce cell dimensions
				// Shrinks by 5 pixels. At compactCellWidth the height also loses the two text
				// lines, and a width below minCellWidth undoes the step.
				cellWidth-=5;
				cellHeight-=5;
				if(cellWidth==ChordData.compactCellWidth)
					cellHeight-=(2*ChordData.smallFont.getHeight());
				if(cellWidth<minCellWidth){ // Undo when below the minimum width
					cellWidth+=5;
					cellHeight+=5;
				}
				repaint=true;
				break;
			}
			case Canvas.DOWN:{ // Increase cell dimensions
				// Mirrors the shrink step, and is undone when the cell no longer fits the screen,
				// unless the height is at most minCellHeight.
				if(cellWidth==ChordData.compactCellWidth)
					cellHeight+=(2*ChordData.smallFont.getHeight());
				cellWidth+=5;
				cellHeight+=5;
				if(((cellHeight+ChordData.titleFont.getHeight()+chordFont.getHeight()+cellGap)>getHeight()||(cellWidth+(2*cellGap))>getWidth())&&cellHeight>minCellHeight){ // Undo when the cell no longer fits the screen
					cellWidth-=5;
					cellHeight-=5;
				}
				repaint=true;
				break;
			}
			case Canvas.LEFT:{
				// The selection stops at 0, and the view scrolls back when it moves above the
				// first visible entry.
				selected--;
				if(selected<0){
					selected=0;
					firstVisible=0;
				}
				if(selected<firstVisible)
					firstVisible=selected;
				repaint=true;
				break;
			}
			case Canvas.RIGHT:{
				// The selection stops at the last entry; moving past lastVisible scrolls the
				// window one entry, and paint corrects it further if needed.
				selected++;
				if(selected>=entries.size()){
					selected=Math.max(entries.size()-1,0);
				}
				if(selected>lastVisible){
					firstVisible++;
					lastVisible++;
				}
				repaint=true;
				break;
			}
		}
		if(repaint)
			repaint();
	}

	private void addEntry(Object[] entry){
		entries.addElement(entry);
	}
	/**Returns null when no terminator is found*/
	private static char[] readString(byte[] buffer,char[] nameArray,char terminator,int offset,int bytesRead){
		int c=0;
		char[] str=null;
		for(int x=offset;x<(offset+bytesRead);x+=2){
			if((buffer[x]&0xff)==terminator){
				str=new char[c];
				System.arraycopy(nameArray,0,str,0,c);
				break;
			}
			nameArray[c]=(char)(buffer[x]&0xff);
			nameArray[c]|=(buffer[x+1]<<8);
			c++;
			if(c>=nameArray.length)
				break;
		}
		return str;
	}
}
