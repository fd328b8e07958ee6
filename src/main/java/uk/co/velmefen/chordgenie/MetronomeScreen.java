/*
 * A Canvas that shows a metronome's tempo and beats and starts or stops playback through the
 * ChordPlayer singleton. While stopped, arrow keys change the beat count (1 to 8) and the tempo
 * (40 to 240). Tempo keys work only when the stored pattern matches its check bytes; otherwise the
 * display switches to ChordData.unlockForm. Start and Stop are swapped as playback toggles. Any
 * other command goes to the listener given to the overridden setCommandListener. Leaving the
 * screen always stops playback.
 */
package uk.co.velmefen.chordgenie;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Maintains display/state of metronome screen.
 * 
 */
public final class MetronomeScreen extends Canvas implements CommandListener{
	/**
	 * Beats per minute; the key handlers keep it within 40 to 240, but setTempo stores any value
	 * unchecked.
	 */
	private int tempo=120;
	private int beats=4;
	/**
	 * Only one of these two commands is on the screen at a time; start and stop swap them.
	 */
	private Command startCommand=new Command("Start",Command.OK,1),
	stopCommand=new Command("Stop",Command.ITEM,2);
	/**
	 * Outer listener that receives every command except Start and Stop.
	 */
	private CommandListener commandListener;
	private boolean running;
	private Display d;
	/**
	 * Both arrays are supplied from outside; verifyPattern compares checkBytes with the bytes
	 * ChordData.keyCheck derives from pattern.
	 */
	private byte[] pattern,checkBytes;
	private String beatHelp,tempoHelp,toneHelp;

	public MetronomeScreen(Display display){
		d=display;
		beatHelp="Beat: LEFT/RIGHT";
		tempoHelp="Tempo: UP/DOWN";
		// Shows the device's own name for the key mapped to GAME_D, which cycles the voicing in
		// keyPressed.
		toneHelp="Tone: "+getKeyName(getKeyCode(Canvas.GAME_D));
		// The superclass method is called because this class overrides setCommandListener to store
		// the outer listener; the canvas itself must stay registered so it can handle Start and
		// Stop.
		super.setCommandListener(this);
	}

	/**Draws the metronome screen*/
	protected final void paint(Graphics g){
		int w=getWidth(),h=getHeight(),midX=w/2,tempoY=h/3,beatY=h/2;
		// Determining font to use
		Font font=ChordData.largeFont;
		// Falls back to titleFont when two lines of largeFont would exceed a third of the height,
		// e.g. h=120 gives 40, and a 22-pixel font needs 44.
		if((font.getHeight()*2)>(h/3))
			font=ChordData.titleFont;
		// Setting font and background color
		g.setColor(0xeff9ff);
		g.fillRect(0,0,w,h);
		g.setColor(0x6096c8);
		g.setFont(font);
		g.fillRect(0,0,w,font.getHeight());
		g.setColor(0xffffff);
		// Label
		g.drawString("Metronome",midX,0,Graphics.TOP|Graphics.HCENTER);
		g.setColor(0);
		// Help lines appear only while stopped; while running, the values are drawn grey to show
		// they are locked.
		if(!running){
			g.setFont(ChordData.helpFont);
			g.drawString(beatHelp,2,h-1-ChordData.helpFont.getHeight()*2,Graphics.BOTTOM|Graphics.LEFT);
			g.drawString(tempoHelp,2,h-1-ChordData.helpFont.getHeight(),Graphics.BOTTOM|Graphics.LEFT);
			g.drawString(toneHelp,2,h-1,Graphics.BOTTOM|Graphics.LEFT);
		} else
			g.setColor(0x888888);
		// Labels are right-aligned and values left-aligned on this one x, so the "=" sits just
		// right of centre.
		int recX=midX+ChordData.titleFont.charWidth('m'); // 1 char margin
		g.setFont(ChordData.titleFont);
		// Drawing value labels
		g.drawString("Tempo = ",recX,tempoY,Graphics.RIGHT|Graphics.BASELINE);
		g.drawString("Beat = ",recX,beatY,Graphics.RIGHT|Graphics.BASELINE);
		// Drawing values
		g.setFont(ChordData.largeFont);
		g.drawString(Integer.toString(tempo),recX,tempoY,Graphics.LEFT|Graphics.BASELINE);
		g.drawString(Integer.toString(beats),recX,beatY,Graphics.LEFT|Graphics.BASELINE);
	}
	private void start(){
		removeCommand(startCommand);
		addCommand(stopCommand);
		ChordPlayer.getInstance().playVoicing(tempo,beats,ChordPlayer.metronomeClicks,true);
		running=true;
		repaint();
	}
	private void stop(){
		removeCommand(stopCommand);
		addCommand(startCommand);
		ChordPlayer.getInstance().stop();
		running=false;
		repaint();
	}
	/**
	 * Playback stops whenever the canvas leaves the screen.
	 */
	protected final void hideNotify(){
		stop();
	}

	protected final void showNotify(){
		// Calling stop first removes Stop and adds Start, so only Start is present after showing.
		if(running)
			stop();
		addCommand(startCommand);
	}

	public final void setCommandListener(CommandListener commandListener){
		this.commandListener=commandListener;
	}

	public final void commandAction(Command command,Displayable displayable){
		if(command==startCommand)
			start();
		else if(command==stopCommand)
			stop();
		else if(commandListener!=null)
			commandListener.commandAction(command,displayable);
	}
	/**Returns true when pattern info is synchronized with saved check bytes*/
	private boolean verifyPattern(){
		// Needs both arrays set and at least 12 bytes long; it compares indices 0 to 10 in the
		// loop, then index 11, and returns false on the first mismatch or when either array is
		// null.
		byte[] storedCheckBytes=null;
		if(pattern!=null&&checkBytes!=null){
			storedCheckBytes=ChordData.keyCheck(pattern);
			for(int x=0;x<11;x++){
				if(checkBytes[x]!=storedCheckBytes[x])
					return false;
			}
			if(checkBytes[11]!=storedCheckBytes[11])
				return false;
			else
				return true;
		}
		return false;
	}

	public final int getBeats(){
		return beats;
	}
	/**
	 * Sets metronome beats.
	 */
	public final void setBeats(int beats){
		this.beats=beats;
	}
	/**
	 * Sets metronome pattern used for verification.
	 */
	public final void setPattern(byte[] bytes){
		this.pattern=bytes;
	}
	/**
	 * Sets check bytes compared against those computed from the pattern.
	 */
	public final void setCheckBytes(byte[] bytes){
		this.checkBytes=bytes;
	}
	/**
	 * Returns metronome speed in beats per minute.
	 * @return The metronome tempo in beats per minute.
	 */
	public final int getTempo(){
		return tempo;
	}
	/**
	 * Sets metronome speed in beats per minute.
	 */
	public final void setTempo(int tempo){
		this.tempo=tempo;
	}

	protected final void keyPressed(int keyCode){
		// Keys are ignored during playback, so tempo and beats stay fixed while clicks play.
		if(!running){
			switch(getGameAction(keyCode)){
				case Canvas.FIRE:{
					start();
					break;
				}
				case Canvas.LEFT:{
					if(beats>1)
						beats--;
					break;
				}
				case Canvas.RIGHT:{
					if(beats<8)
						beats++;
					break;
				}
				case Canvas.UP:{
					// Any tempo change first requires verifyPattern; on failure the unlock form is
					// shown and tempo is unchanged.
					if(verifyPattern()){
						if(tempo<240)
							tempo++;
					} else
						d.setCurrent(ChordData.unlockForm);
					break;
				}
				case Canvas.DOWN:{
					if(verifyPattern()){
						if(tempo>40)
							tempo--;
					} else
						d.setCurrent(ChordData.unlockForm);
					break;
				}
				case Canvas.GAME_A:{
					if(verifyPattern()){
						// Steps down to the previous multiple of ten: 120 becomes 110, and 123
						// becomes 120; at 40 nothing changes.
						if(tempo>40){
							if(tempo%10==0)
								tempo-=10;
							else
								tempo=(tempo/10)*10;
						}
					} else
						d.setCurrent(ChordData.unlockForm);
					break;
				}
				case Canvas.GAME_B:{
					if(verifyPattern()){
						// Adds ten and then rounds down, so it lands on the next multiple of ten:
						// 123 becomes 130, and 239 becomes 240, never more.
						if(tempo<240){
							tempo+=10;
							tempo=(tempo/10)*10;
						}
					} else
						d.setCurrent(ChordData.unlockForm);
					break;
				}
				case Canvas.GAME_D:{
					// Changes the click voicing without starting playback.
					ChordPlayer.getInstance().nextVoicing();
					break;
				}
				default:{
					break;
				}
			}
			repaint();
		}
	}
}
