package uk.co.velmefen.chordgenie;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChordEditor extends Canvas implements CommandListener {
	
	private static byte[] recordBuffer=new byte[7*4];
	private static char[] scratch=new char[8];
	private static final char[][] intervalNames={    
		{'R'},{'m','2'},{'2'},{'m','3'},{'3'},{'P','4'},{'b','5'},{'P','5'},{'#','5'},
		{'6'},{'m','7'},{'M','7'},{'O'},{'m','9'},{'9'},{'m','1','0'},{'1','0'},
		{'1','1'},{'#','1','1'},{'1','2'},{'b','1','3'},{'1','3'},{'m','1','4'},
		{'M','1','4'}
	};
	
	/* Instance vars */
	private Display display;
	private TextBox nameBox;
	private int selectedSlot, selectedRow;
	private char name[]=new char[0];
	private int slotChords[]=new int[6];
	private boolean slotNoDoubling[]=new boolean[6], slotOptional[]=new boolean[6];
	private int recordId;
	private boolean isNew=true, notStored=false, saveAdded=false;
	private char[] recordName;
	private Command deferredCommand, saveCommand, backCommand;
	
	private static Vector chordRecords;
	
	public ChordEditor(Display display){
		super();
		this.display=display;
		backCommand=new Command("Back", Command.BACK, 0);
		saveCommand=new Command("Save", Command.OK, 1);
		nameBox=new TextBox("Edit chord name", null, 6, TextField.ANY);
		nameBox.addCommand(saveCommand);
		nameBox.addCommand(backCommand);
		nameBox.setCommandListener(this);
		reset();
	}

	/* OK commands are held back until the chord has enough slots to be saved */
	public final void addCommand(Command command){
		if(command.getCommandType()==Command.OK){
			deferredCommand=command;
		}else{
			super.addCommand(command);
		}
	}

	/* Reset the cursor whenever the screen is shown */
	protected final void showNotify(){
		selectedSlot=0;
		selectedRow=0;
	}
	
	public final void discardEdits(){
		if(!this.isNewChord()){
			reset();
			updateSaveCommand();
		}
	}
	
	/* Load a chord into the editor */
	public final void loadChord(final char[][] chord){
		reset();
		if (chord != null){
            recordName=chord[0];
			this.name=new char[chord[0].length];
			System.arraycopy(chord[0],0,this.name,0,this.name.length);
			for(int i=0; i<chord[2].length; i++){
				slotChords[i]=chord[2][i]&0x7f;
				if((chord[2][i]&0x80)!=0)slotChords[i]+=12;
				if((chord[2][i]&0x100)!=0)slotNoDoubling[i]=true;
				if((chord[2][i]&0x200)!=0)slotOptional[i]=true;
			}
			char record[][];
			if ((record=findRecord(name))!=null){
				isNew=false;
				notStored=false;
				recordId=record[3][0];
				recordId|=(record[3][1])<<16;
			}else{
				isNew=true;
				notStored=true;
			}
			updateSaveCommand();
		}
	}
	
	private static char[][] decodeRecord(final int recordLength, final int recordId){
		final char[] breaks={'\u0003'};
		char[][] record=null;
		final char[] name, chord;
		if((name=readString(recordBuffer,scratch,(char)0,0,recordLength))!=null &&
			(chord=readString(recordBuffer,scratch,(char)0xffff,2*(name.length+1),recordLength))!=null) {
				record=new char[4][];
				record[0]=name;
				record[1]=breaks;
				record[2]=chord;
				record[3]=new char[2];
				record[3][0]=(char)recordId;
				record[3][1]=(char)(recordId>>16);
		}
		return record;
	}
	
	public final boolean isNotStored(){
		return this.notStored;
	}
	
	public final boolean isNewChord(){
		return (this.isNew&&!this.notStored)?true:false;
	}
	
	public static Vector loadRecords() throws javax.microedition.rms.RecordStoreException{
		if(chordRecords==null){
			RecordStore recordStore=null;
			RecordEnumeration re=null;
			CaseInsensitiveComparator ciComparator=new CaseInsensitiveComparator();
	        try{
	            recordStore=RecordStore.openRecordStore("ChordBuilder", true);
	            chordRecords=new Vector(recordStore.getNumRecords()+5,5);
	            re=recordStore.enumerateRecords(null,ciComparator,false);
	            while(re.hasNextElement()){
	                final int recordId=re.nextRecordId();
	                if(recordStore.getRecordSize(recordId)>recordBuffer.length){
	                	recordBuffer=new byte[recordBuffer.length+28];
					}
					final int recordLength=recordStore.getRecord(recordId,recordBuffer,0);
					final char[][] record;
					if((record=decodeRecord(recordLength,recordId))!=null){
						chordRecords.addElement(record);
					}
	            }
	        }catch(final Exception e){
				if(chordRecords==null){
					chordRecords=new Vector();
				}
	        }finally {
	            try {
	                if(re!=null){
	                	re.destroy();
	                }
	                if(recordStore!=null){
	                	recordStore.closeRecordStore();
	                }
	            }catch(Exception e){
	            }
	        }
		}
		return chordRecords;
	}

	public final int saveChord(final boolean safety)
		throws javax.microedition.rms.RecordStoreException{
		int error=0;
		RecordStore recordStore=null;
		boolean warning=false;
		if(name.length==0){
			return 2;
		}
		if(safety&&slotChords[0]!=0){
			warning=true;
			slotChords[0]=0;
		}
		/*
		 * Stop creation of duplicate names
		 */
		if(isNew){
			Enumeration elements=ChordGridCanvas.chordList.elements();
			while(elements.hasMoreElements()){
				char[][] record=(char[][])elements.nextElement();
				if(equalsName(record[0],name)){
					return 1;
				}
			}
		}
		try{
			recordStore=RecordStore.openRecordStore("ChordBuilder", true);
			int i=0;
			for(int j=0;j<name.length && name[j]!=0; j++){
				recordBuffer[i++]=(byte)(name[j]&0xff);
				recordBuffer[i++]=(byte)((name[j]&0xff00)>>8);
			}
			recordBuffer[i++]=0;
			recordBuffer[i++]=0;
			for(int j=0; j<slotChords.length; j++){
				byte slotChord;
				if((slotChord=(byte)slotChords[j])!=-1){
					if(slotChord>11){
						slotChord=(byte)((slotChord-12)|0x80);
					}
					recordBuffer[i++]=slotChord;
					byte slotFlags=0;
					if(this.slotNoDoubling[j])slotFlags=1;
					if(this.slotOptional[j])slotFlags|=2;
					recordBuffer[i++]=slotFlags;
				}
			}
			recordBuffer[i++]=-1;
			recordBuffer[i++]=-1;
			if(isNew){
				this.recordId=recordStore.addRecord(recordBuffer,0,i);
				/* Shortcut: update chordRecords list with new record */
				final char[][] newRecord=decodeRecord(i,this.recordId);
				chordRecords.addElement(newRecord);
				isNew=false;
				notStored=false;
			}else{
				recordStore.setRecord(recordId,recordBuffer,0,i);
				updateRecord(decodeRecord(i,recordId));
			}
		}finally{
			try{
				if(recordStore!=null){
					recordStore.closeRecordStore();
				}
			}catch(Exception e){}
		}
		reset();
		updateSaveCommand();
		if(warning){
			error=3;
		}
		return error;
	}
	
	public final void deleteChord(final char[][] chord)throws javax.microedition.rms.RecordStoreException{
		char record[][];
		RecordStore recordStore=null;
		if((record=findRecord(chord[0]))!=null){
			try{
				chordRecords.removeElement(record);
				recordStore=RecordStore.openRecordStore("ChordBuilder", true);
				recordStore.deleteRecord(record[3][0]);
			}finally{
				try{
					if(recordStore!=null){
						recordStore.closeRecordStore();
					}
				}catch(Exception e){
					
				}
			}
		}
	}

	private void updateRecord(final char[][] record){
		for(int i=0;recordName!=null && i<chordRecords.size(); i++){
			final char[][] iRecord=(char[][])chordRecords.elementAt(i);
			if(equalsName(iRecord[0],recordName)){
				for(int j=0;j<iRecord.length;j++){
					iRecord[j] = record[j];
				}
				return;
			}
		}
	}
	
	private static boolean equalsName(final char[] a,final char[] b){
		boolean equal=false;
		if(a.length==b.length){
			int i=0;
			for(;i<b.length;i++){
				if(a[i]!=b[i]){
					break;
				}
			}
			if(i==b.length){
				equal=true;
			}
		}
		return equal;
	}
	
	private char[][] findRecord(final char[] name){
		char[][] record=null;
		try {
			final Vector records=loadRecords();
			final Enumeration e=records.elements();
			while(e.hasMoreElements()){
				final char[][] r=(char[][])e.nextElement();
				if(r!=null){
					if(equalsName(r[0],name)){
						record=r;
						break;
					}
				}
			}
		} catch (RecordStoreException e) {
		}
		return record;
	}
	
	private static char[] readString(final byte[] buffer,final char[] decBuffer,final char terminator,final int startIndex,final int length){
		int bufferIndex=0;
		char[] result=null;
		for(int i=startIndex;i<startIndex+length;i+=2){
			decBuffer[bufferIndex]=(char)(buffer[i]&0xff);
			decBuffer[bufferIndex]|=buffer[i+1]<<8;
			if(decBuffer[bufferIndex]==terminator){
				result=new char[bufferIndex];
				System.arraycopy(decBuffer,0,result,0,bufferIndex);
				break;
			}
			bufferIndex++;
			if(bufferIndex>=decBuffer.length){
				break;
			}
		}
		return result;
	}
	
	/* Reset slots to new */
	private void reset(){
		for(int i=0;i<slotChords.length;i++){
			slotChords[i]=-1;
			slotNoDoubling[i]=false;
			slotOptional[i]=false;
		}
		name=new char[0];
		nameBox.setChars(null,0,0);
		isNew=true;
		notStored=false;
		recordName=null;
		selectedSlot=0;
		selectedRow=0;
	}
	
	private void updateSaveCommand(){
		int count=0;
		for(int i=0; i<this.slotChords.length; i++){
			if(slotChords[i]>-1)count++;
		}
		if(count>1){
			if(!this.saveAdded){
				super.addCommand(deferredCommand);
				this.saveAdded=true;
			}
		}else{
			if(this.saveAdded){
				removeCommand(deferredCommand);
				this.saveAdded=false;
			}
		}
	}

	protected final void paint(final Graphics g){
		//Find canvas boundaries
		final int canvasWidth=getWidth();
		final int canvasHeight=getHeight();
		final int midx=canvasWidth/2;
		final int y0=canvasHeight/4;
		int slotWidth;
		final int[] x=new int[6];
		final int[] y=new int[4];
		Font font=ChordData.smallFont;
		//Paint canvas
		g.setColor(0x00eff9ff);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0);
		int charsWidth=font.charsWidth(intervalNames[22],0,3);
		slotWidth=charsWidth+4;
		//Switch font if six slots don't fit the canvas
		if((slotWidth*6)>canvasWidth){
			font=ChordData.largeFont;
			charsWidth=font.charsWidth(intervalNames[22],0,3);
			slotWidth=charsWidth+4;
		}
		final int kx;
		if((6*slotWidth)<canvasWidth){
			kx=canvasWidth%(6*slotWidth)/2;
		}else{
			kx=1;
		}
		slotWidth=(canvasWidth-kx*2)/6;
		int fontHeight=font.getHeight();
		for(int i=0; i<6; i++){
			x[i]=kx+i*slotWidth;
		}
		y[0]=y0;
		int y2=y0+fontHeight+3;
		for(int i=1; i<y.length; i++){
			y[i]=y2+(fontHeight+3)*i;
		}
		g.setColor(0x006096c8);
		g.setFont(ChordData.titleFont);
		g.fillRect(0, 0, canvasWidth, ChordData.titleFont.getHeight());
		g.setColor(0x00ffffff);
		g.drawString("Chord Builder", midx, 0, Graphics.HCENTER|Graphics.TOP);
		g.setFont(font);
		if(name.length!=0){
			g.setColor(0);
			g.drawChars(name, 0, name.length, x[0], y[0], Graphics.TOP|Graphics.LEFT);
		}else{
			g.setColor(0x00888888);
			g.drawString("<no name>", x[0], y[0], Graphics.LEFT|Graphics.TOP);
		}
		for(int i=0; i<6; i++){
			if(slotChords[i]!=-1){
				g.setColor(0);
				g.drawChars(intervalNames[slotChords[i]], 0, intervalNames[slotChords[i]].length, x[i], y[1], Graphics.TOP|Graphics.LEFT);
				g.setColor(slotOptional[i]?0:0x00888888);
				g.drawChar('O', x[i], y[2], Graphics.TOP|Graphics.LEFT);
				g.setColor(slotNoDoubling[i]?0:0x00888888);
			}else{
				g.setColor(0x00888888);
				g.drawChar('X', x[i], y[1], Graphics.LEFT|Graphics.TOP);
				g.drawChar('O', x[i], y[2], Graphics.LEFT|Graphics.TOP);
			}
			g.drawChar('D', x[i], y[3], Graphics.LEFT|Graphics.TOP);
		}
		g.setColor(0x00ff9900);
		if(selectedRow==0){
			g.drawRect(x[0]-2,y[selectedRow]-2,3*charsWidth+2,fontHeight+4);
			g.drawRect(x[0]-3,y[selectedRow]-3,3*charsWidth+4,fontHeight+6);
		}else{
			g.drawRect(x[selectedSlot]-2,y[selectedRow]-2,charsWidth+2,fontHeight+4);
			g.drawRect(x[selectedSlot]-3,y[selectedRow]-3,charsWidth+4,fontHeight+6);
		}
	}

	private void nextInterval(){
		slotChords[selectedSlot]++;
		if(slotChords[selectedSlot]>=intervalNames.length){
			slotChords[selectedSlot]=-1;
		}
		updateSaveCommand();
	}

	private void previousInterval(){
		slotChords[selectedSlot]--;
		if(slotChords[selectedSlot]<-1){
			slotChords[selectedSlot]=intervalNames.length-1;
		}
		updateSaveCommand();
	}

	private void editName(){
		if(name.length!=0){
			nameBox.setChars(name,0,name.length);
		}
		display.setCurrent(nameBox);
	}

	/* Change chord or name */
	protected final void keyPressed(final int keyCode){
		switch(getGameAction(keyCode)){
			case Canvas.UP:{
				if(selectedRow>0){
					selectedRow--;
				}
				break;
			}
			case Canvas.DOWN:{
				if(selectedRow<3){
					selectedRow++;
				}
				break;
			}
			case Canvas.LEFT:{
				selectedSlot--;
				if(selectedSlot<0){
					selectedSlot=5;
				}
				break;
			}	
			case Canvas.RIGHT:{
				selectedSlot++;
				if(selectedSlot>5){
					selectedSlot=0;
				}
				break;
			}
			case Canvas.FIRE:{
				activateSlot();
				break;
			}
			case Canvas.GAME_A:{
				if(selectedRow==1)previousInterval();
				if(selectedRow==0)editName();
				break;
			}
			case Canvas.GAME_B:{
				if(selectedRow==1){
					nextInterval();
				}
				if(selectedRow==0){
					editName();
				}
				break;
			}
			default:{
				switch(keyCode){
					case KEY_NUM5:{
						activateSlot();
						break;
					}
				}
			}
		}
		repaint();
	}
	
	private void activateSlot(){
		switch(selectedRow){
			case 0:{
				editName();
				break;
			}
			case 1:{
				nextInterval();
				break;
			}
			case 2:{
				if(slotChords[selectedSlot]>-1){
					slotOptional[selectedSlot]=!slotOptional[selectedSlot];
				}
				break;
			}
			case 3:{
				if(slotChords[selectedSlot]>-1){
					slotNoDoubling[selectedSlot]=!slotNoDoubling[selectedSlot];
				}
				break;
			}
		}
	}

	/* Handle the name box's Save and Back commands */
	public final void commandAction(final Command c, final Displayable s){
		if(c==saveCommand){
			if(nameBox.size()>0){
				name=new char[nameBox.size()];
				nameBox.getChars(name);
			}else{
				return;
			}
		}else if(c!=backCommand){
			return;
		}
		display.setCurrent(this);
	}
}
