/*
 * Builds small Standard MIDI files in one shared static byte buffer and plays them with the Mobile
 * Media API, one player at a time. Each play method first calls stop(), then writeTempoHeader
 * fills the fixed header, tempo and program change. The method then adds its own note events,
 * using noteValue to turn a string, tuning shape and fret into a note, with help from
 * writeArpeggio and writeVarLen. It patches the track length and hands the buffer to
 * Manager.createPlayer. playerUpdate handles end of media for non-looping players: it closes the
 * player, clears the shared reference and, after playWithCallback, fires the stored command once.
 */
package uk.co.velmefen.chordgenie;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * getInstance creates and returns the only instance, which is the listener for every non-looping
 * player it starts.
 */
public final class ChordPlayer implements PlayerListener
{
    private static ChordPlayer instance;
    private static Player player;
    /**
     * Size of midiBuffer. The longest fixed track, from playWithCallback, ends at index 1413, and
     * writeArpeggio fits up to 1217 events.
     */
    private static int bufferSize = 9800;
    /**
     * Shared by every play method and rebuilt from index 0 on each call. The constructor allocates
     * it, so it stays null until getInstance has run once.
     */
    private static byte[] midiBuffer;
    /**
     * Read by playerUpdate: true restarts a finished player, false closes it and fires any pending
     * callback.
     */
    private static boolean looping;
    public static int metronomeClicks = 1200;
    /**
     * Set together with command by playWithCallback. Both are cleared only after playerUpdate
     * delivers them, so if a later playChord or playVoicing ends first, that ending delivers them
     * instead.
     */
    private CommandListener listener;
    private Command command;

    /**
     * Base MIDI note for each string (index 0 to 5) of one tuning shape. noteValue adds the
     * string's note offset and the fret to it.
     */
    private static final int[] chordShape1 = { 33, 45, 45, 45, 57, 57 };
    private static final int[] chordShape2 = { 69, 57, 57, 69, 69, 69 };
    private static final int[] chordShape3 = { 69, 57, 57, 69, 69, 69 };
    private static final int[] chordShape4 = { 45, 45, 57, 57, 69, 69 };
    private static final int[] chordShape5 = { 45, 57, 69, 69, 69, 69 };
    private static final int[] chordShape6 = { 45, 45, 57, 69, 69, 69 };
    private static final int[] chordShape7 = { 45, 45, 57, 57, 69, 69 };
    private static final int[] chordShape8 = { 45, 45, 57, 69, 69, 69 };
    private static final int[] chordShape9 = { 57, 57, 69, 69, 69, 69 };

    /**
     * Indexed by the low four bits of tuningIndex, so only 0 to 8 select a row; 9 to 15 raise an
     * index exception.
     */
    private static final int[][] chordShapes =
        { chordShape1, chordShape2, chordShape3, chordShape4, chordShape5,
            chordShape6, chordShape7, chordShape8, chordShape9 };


    // Header template copied to the start of every generated MIDI file
    private static final byte[] midiTemplate =
        { 'M', 'T', 'h', 'd', // Standard MIDI file header
            0, 0, 0, 6, // header length
            0, 0, // MIDI file format
            0, 1, // number of tracks
            0, 96, // time division 96 ticks per beat
            'M', 'T', 'r', 'k', // track header
            0, 0, 0, 45, // track length

            (byte) 0x00, // delta time is zero
            (byte) 0xB0, (byte) 0x07, (byte) 0x7F, // control change channel 0, controller 7 (volume) to maximum

            (byte) 0x00, // delta time is zero
            (byte) 0xB0, (byte) 0x27, (byte) 0x7F, // control change channel 0, controller 39 (volume LSB) to maximum

            (byte) 0x00, // delta time is zero
            (byte) 0xB0, (byte) 0x04, (byte) 0x7F, // control change channel 0, controller 4 (foot controller) to maximum

            (byte) 0x00, // delta time is zero
            (byte) 0xB0, (byte) 0x24, (byte) 0x7F, // control change channel 0, controller 36 (foot controller LSB) to maximum

            (byte) 0x00, // delta time is zero
            (byte) 0xB0, (byte) 0x0B, (byte) 0x7F, // control change channel 0, controller 11 (expression) to maximum

            (byte) 0x00, // delta time is zero
            (byte) 0xB0, (byte) 0x2B, (byte) 0x7F, // control change channel 0, controller 43 (expression LSB) to maximum

            (byte) 0x00, // delta time is zero
            (byte) 0xB0, (byte) 0x5C, (byte) 0x00, // control change channel 0, controller 92 (tremolo depth) to zero
        };


    private ChordPlayer()
    {
        midiBuffer = new byte[ bufferSize ];
    }


    public static ChordPlayer getInstance()
    {
        if ( instance == null )
        {
            instance = new ChordPlayer();
        }

        return instance;
    }


    /**
     * Copies the 50-byte template, then adds a tempo meta-event and a program change, and returns
     * 60, the index where note events begin. Example: bpm 120 gives 60000000 / 120 = 500000
     * microseconds per quarter, written as the three bytes 0x07 0xA1 0x20. A bpm of 0 throws
     * ArithmeticException, which the callers' catch blocks print. The channel argument is written
     * as the program-change data byte for channel 0.
     */
    private static int writeTempoHeader( int channel, int bpm )
    {
        int n = 0; // number of bytes written, used as index into buffer

        for ( int i = 0; i < midiTemplate.length; i++ )
        {
            midiBuffer[ n++ ] = midiTemplate[ i ];
        }

        int usecPerQuarter = 60000000 / bpm;
        midiBuffer[ n++ ] = 0x00; // no delta time, following meta-event is at time zero
        midiBuffer[ n++ ] = (byte) 0xFF; // meta-event
        midiBuffer[ n++ ] = 0x51; // type: set tempo
        midiBuffer[ n++ ] = 0x03; // 3 data bytes
        midiBuffer[ n++ ] = (byte) ( ( usecPerQuarter >> 16 ) & 0xFF); // microseconds
        midiBuffer[ n++ ] = (byte) ( ( usecPerQuarter >> 8 ) & 0xFF); // per quarter note 
        midiBuffer[ n++ ] = (byte) ( usecPerQuarter & 0xFF);

        midiBuffer[ n++ ] = 0x00; //  delta time is zero
        midiBuffer[ n++ ] = (byte) 0xC0; // program change channel 0,
        midiBuffer[ n++ ] = (byte) ( channel ); // to this program

        return n;
    }


    /**
     * Writes value at dest as a MIDI variable-length quantity and returns the index after it. The
     * first loop packs 7-bit groups into buffer, lowest group in the low byte and each higher
     * group marked with 0x80. The second loop writes bytes from the low end until one lacks 0x80.
     * Example: 336 gives buffer 0x5082 and output 0x82 0x50, that is 2 × 128 + 80.
     */
    private static int writeVarLen( long value, int dest )
    {
        long buffer;

        buffer = value & 0x7F;

        while ( ( value >>= 7 ) != 0 )
        {
            buffer <<= 8;
            buffer |= ( ( value & 0x7F) | 0x80);
        }

        for ( ;; )
        {
            midiBuffer[ dest++ ] = (byte) ( buffer & 0xFF);

            if ( ( buffer & 0x80) != 0 )
            {
                buffer >>= 8;
            }
            else
            {
                break;
            }
        }

        return dest;
    }


    /**
     * Result is the shape's base note plus stringNote, moved an octave by the switch, plus fret.
     * Example: shape 0, string 1, stringNote 7 and fret 2 give 45 + 7 = 52, minus 12 because 7 >
     * 6, so 40, then 42. Shape 6 has no case, so it is never shifted. The value is cast to byte,
     * so it has to stay within 0 to 127 to be a valid note.
     */
    private static byte noteValue( int fret, int stringNote, int string, int tuningIndex )
    {
        int shapeIndex = tuningIndex & 0x0F;

        int value = chordShapes[ shapeIndex ][ string ] + stringNote;

        // shift some strings by an octave depending on the note they are tuned to
        switch ( shapeIndex )
        {
            case 0:

                if ( ( ( string == 1 ) && ( stringNote > 6 ) ) || ( ( string == 4 ) && ( stringNote > 8 ) ))
                {
                    value -= 12;
                }

                if ( ( string == 3 ) && ( stringNote < 6 ) )
                {
                    value += 12;
                }

                break;

            case 1:
            case 2:

                if ( ( string == 0 ) && ( stringNote > 6 ) )
                {
                    value -= 12;
                }

                if ( ( string == 2 ) && ( stringNote < 4 ) )
                {
                    value += 12;
                }

                break;

            case 3:

                if ( ( string == 1 ) && ( stringNote < 4 ) )
                {
                    value += 12;
                }

                if ( ( string == 2 ) && ( stringNote > 8 ) )
                {
                    value -= 12;
                }

                break;

            case 4:

                if ( ( string == 0 ) && ( stringNote < 4 ) )
                {
                    value += 12;
                }

                if ( ( string == 2 ) && ( stringNote > 6 ) )
                {
                    value -= 12;
                }

                break;

            case 5:

                if ( ( string == 1 ) && ( stringNote < 4 ) )
                {
                    value += 12;
                }

                if ( ( string == 3 ) && ( stringNote > 6 ) )
                {
                    value -= 12;
                }

                break;

            case 7:

                if ( ( string == 1 ) && ( stringNote < 4 ) )
                {
                    value += 12;
                }

                if ( ( string == 3 ) && ( stringNote > 6 ) )
                {
                    value -= 12;
                }

                break;

            case 8:

                if ( ( ( string == 0 ) || ( string == 1 ) ) && ( stringNote < 2 ) )
                {
                    value += 12;
                }

                if ( ( string == 2 ) && ( stringNote > 6 ) )
                {
                    value -= 12;
                }

                break;
        }

        return (byte) ( fret + value );
    }


    /**
     * Plays a strum with program 25 at 120 bpm in three passes: each sounding string plucked and
     * released in turn, all struck again and held, then all released. stringNotes and fingers need
     * six entries each, with fingers[string][0] holding the fret. At 96 ticks per beat and 120
     * bpm, 48 ticks last 250 ms.
     */
    public final void playChord( int[] stringNotes, char[][] fingers, int tuningIndex )
    {
        // Closes any current player before the shared buffer is rewritten.
        stop();

        try
        {
            int n = writeTempoHeader( 25, 120 ); // number of bytes written, used as index into buffer
            boolean firstEvent = true;
            byte noteValue;

            // each note struck and released in turn
            for ( int string = 0; string < 6; string++ )
            {
                if ( fingers[ string ][ 0 ] != '\u0080' )
                {
                    noteValue = noteValue( fingers[ string ][ 0 ], stringNotes[ string ], string, tuningIndex );

                    if ( firstEvent )
                    {
                        // The first pluck comes 48 ticks after the header events; later ones
                        // follow 8 ticks apart.
                        midiBuffer[ n++ ] = 48;
                        firstEvent = false;
                    }
                    else
                    {
                        midiBuffer[ n++ ] = 8; // delta 8 ticks
                    }

                    midiBuffer[ n++ ] = (byte) ( 0x90 ); // Note On, channel 0
                    midiBuffer[ n++ ] = noteValue;
                    midiBuffer[ n++ ] = (byte) ( 0x7F );

                    // Each pluck lasts 84 ticks. The Note On with velocity 0 below ends it,
                    // because MIDI treats that as a note off.
                    midiBuffer[ n++ ] = 84;

                    midiBuffer[ n++ ] = (byte) ( 0x90 ); // Note On, channel 0
                    midiBuffer[ n++ ] = noteValue;
                    midiBuffer[ n++ ] = (byte) ( 0x00 );
                }
            }

            // short rests & note on
            for ( int string = 0; string < 6; string++ )
            {
                if ( fingers[ string ][ 0 ] != '\u0080' )
                {
                    noteValue = noteValue( fingers[ string ][ 0 ], stringNotes[ string ], string, tuningIndex );

                    // Each string is struck again 12 ticks after the previous event and left
                    // sounding.
                    midiBuffer[ n++ ] = 12;
                    midiBuffer[ n++ ] = (byte) ( 0x90 ); // Note On, channel 0
                    midiBuffer[ n++ ] = noteValue;
                    midiBuffer[ n++ ] = (byte) ( 0x7F );
                }
            }

            // The first pass left this false; resetting it lets the third pass put the long
            // lead-in before its first release.
            firstEvent = true;

            // long rests & note off
            for ( int string = 0; string < 6; string++ )
            {
                if ( fingers[ string ][ 0 ] != '\u0080' )
                {
                    noteValue = noteValue( fingers[ string ][ 0 ], stringNotes[ string ], string, tuningIndex );

                    if ( firstEvent )
                    {
                        // continuation byte, together with the following 8 gives a delta of 264 ticks
                        midiBuffer[ n++ ] = (byte) 0x82;
                        firstEvent = false;
                    }

                    midiBuffer[ n++ ] = 8; // delta 8 ticks
                    midiBuffer[ n++ ] = (byte) ( 0x90 ); // Note On, channel 0
                    midiBuffer[ n++ ] = noteValue;
                    midiBuffer[ n++ ] = (byte) ( 0x00 );
                }
            }

            // delta time of one beat (96 ticks)
            midiBuffer[ n++ ] = 0x60;

            // end-of-song
            midiBuffer[ n++ ] = (byte) 0xFF;
            midiBuffer[ n++ ] = 0x2F;
            // Not advanced, so n is the index of the final byte and n - 21 counts the track bytes
            // after index 21. Only that low length byte is written, since the template copy reset
            // bytes 18 to 20 to zero. With six strings the track is 38 header + 48 + 24 + 25 note
            // + 4 end bytes = 139, which fits.
            midiBuffer[ n ] = 0;

            // track length = total stream length - header length
            midiBuffer[ 21 ] = (byte) ( n - 21 );

            ByteArrayInputStream ps = new ByteArrayInputStream( midiBuffer );

            // False so that playerUpdate closes this player at end of media instead of restarting
            // it.
            looping = false;

            // play the chord tone once forwards
            player = Manager.createPlayer( ps, "audio/midi" );
            player.addPlayerListener( this );
            player.start();
        }
        catch ( IOException ex )
        {
            ex.printStackTrace();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Plays one string open (fret 0) 150 times, then calls listener.commandAction with next when
     * playback ends. Each cycle is a 48-tick gap, a note held 336 ticks and a release, 384 ticks
     * or four beats. At 120 bpm that makes about 300 seconds unless stopped.
     */
    public final void playWithCallback( int[] stringNotes, int string, CommandListener listener, Command next, int tuningIndex )
    {
        stop();

        // setup the callback
        this.listener = listener;
        // Stored before the track is built, so they stay set even if creating or starting the
        // player fails below.
        this.command = next;

        try
        {
            int n = writeTempoHeader( 25, 120 ); // number of bytes written, used as index into buffer
            byte noteValue = noteValue( 0, stringNotes[ string ], string, tuningIndex );

            for ( int c = 0; c < 150; c++ )
            {
                midiBuffer[ n++ ] = 48;
                midiBuffer[ n++ ] = (byte) 0x90; // Note On, channel 0
                midiBuffer[ n++ ] = noteValue;
                midiBuffer[ n++ ] = (byte) 0x7F;

                // 336 needs two variable-length bytes, so each cycle takes 9 bytes and the 150
                // cycles take 1350.
                n = writeVarLen( 336L, n );

                midiBuffer[ n++ ] = (byte) 0x90; // Note On, channel 0
                midiBuffer[ n++ ] = noteValue;
                midiBuffer[ n++ ] = (byte) 0x00;
            }

            // delta time of one beat (96 ticks) / end-of-song
            midiBuffer[ n++ ] = 0x60;
            midiBuffer[ n++ ] = (byte) 0xFF;
            midiBuffer[ n++ ] = 0x2F;
            midiBuffer[ n ] = 0;

            // track length = total stream length - header length
            int trackLength = n - 21;
            // This track is 38 + 1350 + 4 = 1392 bytes, more than one byte holds, so three length
            // bytes are written; byte 18 stays zero from the template.
            midiBuffer[ 19 ] = (byte) ( ( trackLength >> 16 ) & 0xFF);
            midiBuffer[ 20 ] = (byte) ( ( trackLength >> 8 ) & 0xFF);
            midiBuffer[ 21 ] = (byte) ( trackLength & 0xFF);

            ByteArrayInputStream ps = new ByteArrayInputStream( midiBuffer );

            looping = false;

            // play the chord tone once forwards
            player = Manager.createPlayer( ps, "audio/midi" );
            player.addPlayerListener( this );
            player.start();
        }
        catch ( IOException ex )
        {
            ex.printStackTrace();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Selects the voicings row used by playVoicing and writeArpeggio.
     */
    private int voicingIndex = 0; // the voicing to be played

    public final int getVoicingIndex()
    {
        return voicingIndex;
    }

    /**
     * Values at or beyond the number of voicings reset to 0.
     */
    public final void setVoicingIndex( int index )
    {
        voicingIndex = index;

        if ( voicingIndex >= voicings.length )
        {
            voicingIndex = 0;
        }
    }

    /**
     * Moves to the next voicing, wrapping after the last, and plays it once: two notes of one beat
     * each at 120 bpm.
     */
    public final void nextVoicing()
    {
        voicingIndex++;

        if ( voicingIndex >= voicings.length )
        {
            voicingIndex = 0;
        }

        playVoicing( 120, 2, 2, false );
    }

    // program, note-on status, two notes, two velocities
    byte voicings[][] =
        { { 115, (byte) 0x90, 72, 68, 127, 127 },
            { 80, (byte) 0x90, 96, 84, 127, 127 },
            { 0, (byte) 0x99, 37, 37, 127, 79 }
        };

    /**
     * Column indices into each voicings row. A row with status 0x99 sends its notes on channel 9,
     * while the program change from writeTempoHeader goes to channel 0.
     */
    int programOffset = 0;
    int statusOffset = 1;
    int firstNoteOffset = 2;
    int secondNoteOffset = 3;
    int firstVelocityOffset = 4;
    int secondVelocityOffset = 5;
    
    
    /**
     * Builds an arpeggio from the current voicing and plays it, either once or repeating without
     * end. A stepLength of 0 or an arpeggio too long for the buffer throws inside the try, and the
     * error is only printed.
     */
    public final void playVoicing( int tempo, int stepLength, int arpLength, boolean loop )
    {
        stop();

        try
        {
            // The voicing's program number becomes the program change for channel 0.
            int n = writeTempoHeader( voicings[ voicingIndex ][ programOffset ], tempo );

            n = writeArpeggio( stepLength, n, arpLength );

            // delta time of one beat (96 ticks) / end-of-song
            midiBuffer[ n++ ] = 0x60;
            midiBuffer[ n++ ] = (byte) 0xFF;
            midiBuffer[ n++ ] = 0x2F;
            midiBuffer[ n ] = 0;

            // track length = total stream length - header length
            int trackLength = n - 21;
            midiBuffer[ 19 ] = (byte) ( ( trackLength >> 16 ) & 0xFF);
            midiBuffer[ 20 ] = (byte) ( ( trackLength >> 8 ) & 0xFF);
            midiBuffer[ 21 ] = (byte) ( trackLength & 0xFF);

            ByteArrayInputStream ps = new ByteArrayInputStream( midiBuffer );

            looping = loop;

            player = Manager.createPlayer( ps, "audio/midi" );

            if ( loop )
            {
                // -1 makes the player repeat without end. No listener is added, so a looping
                // voicing ends only through stop() or the next play call.
                player.setLoopCount( -1 );
            }
            else
            {
                player.addPlayerListener( this );
            }

            player.start();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }


    /**
     * Writes arpeggio events from the selected voicing; the length is rounded
     * down to a multiple of 'stepLength'
     */
    private int writeArpeggio( int stepLength, int n, int arpArraylength )
    {
        // Example: arpArraylength 5 and stepLength 2 give 4 events.
        arpArraylength = ( arpArraylength / stepLength ) * stepLength;

        int step = 0;

        // Each event is 8 bytes and one beat: a note on 88 ticks after the previous event and its
        // release 8 ticks later, 96 ticks in all. After the 60-byte header and with the 4 end
        // bytes, at most 1217 events fit.
        for ( int c = 0; c < arpArraylength; c++ )
        {
            midiBuffer[ n++ ] = 88;
            midiBuffer[ n++ ] = voicings[ voicingIndex ][ statusOffset ];

            // Only step 0 plays the first note and every other step plays the second, so
            // stepLength 3 gives first, second, second, first, and so on.
            midiBuffer[ n++ ] = ( step == 0 ) ? voicings[ voicingIndex ][ firstNoteOffset ] : voicings[ voicingIndex ][ secondNoteOffset ];
            midiBuffer[ n++ ] = ( step == 0 ) ? voicings[ voicingIndex ][ firstVelocityOffset ] : voicings[ voicingIndex ][ secondVelocityOffset ];

            midiBuffer[ n++ ] = 8;
            midiBuffer[ n++ ] = voicings[ voicingIndex ][ statusOffset ];

            midiBuffer[ n++ ] = ( step == 0 ) ? voicings[ voicingIndex ][ firstNoteOffset ] : voicings[ voicingIndex ][ secondNoteOffset ];
            midiBuffer[ n++ ] = (byte) 0x00;

            if( ++step == stepLength )
            {
                step = 0;
            }
        }

        return n;
    }


    /**
     * Static, so it works without the instance. It copies player to a local before closing it,
     * then clears the shared reference.
     */
    public static void stop()
    {
        Player p = player;
        if ( p != null )
        {
            p.close();
        }

        player = null;
    }


    /**
     * Only endOfMedia events are acted on; all other events are ignored.
     */
    public final void playerUpdate( Player p, String event, Object eventData )
    {
        if ( event.equals( "endOfMedia" ) )
        {
            // Restarts the finished player; if that fails, the player is closed and dropped.
            if ( looping )
            {
                try
                {
                    p.start();
                }
                catch ( Exception e )
                {
                    p.close();
                    // Cleared only if this is still the current player, because a newer play call
                    // may already have replaced it.
                    if ( player == p )
                    {
                        player = null;
                    }
                }
            }
            else
            {
                p.close();
                if ( player == p )
                {
                    player = null;
                }

                if ( ( command != null ) && ( listener != null ) )
                {
                    // listener is cast to Displayable and passed as the screen argument, so a
                    // listener that is not also a Displayable raises ClassCastException here.
                    // Clearing both fields afterwards means the callback fires once.
                    listener.commandAction( command, (Displayable) listener );

                    command = null;
                    listener = null;
                }
            }
        }
    }

}
