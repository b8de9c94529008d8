package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import com.vlm.redstar.client.ui.Settings;

public class Mid extends MIDlet
{
  public static GameCanvas canvas;
  public static Display display;
  public static Game game;
  
  /* Midlet initialization. Starts the game. */
  public Mid()
  {
	  // display is still null until two lines below, so vibrate() throws if anything reaches it
	  // before then.
	  canvas = new GameCanvas(this);
	  canvas.init();
	  display = Display.getDisplay(this);
	  display.setCurrent(canvas);
  }
  
  /* Midlet is starting. */
  public void startApp()
  {
  }
  
  /* Midlet is becoming paused. */
  public void pauseApp()
  {
  }
   
  /* Stop the game and destroy the midlet. */
  public void destroyApp(boolean unconditional)
  {  
	  // Any Throwable from shutdown skips both releaseCanvas and notifyDestroyed.
	  try {
        canvas.shutdown(); 
	    
	    if (unconditional)
	    {
	      // After this Mid.canvas is null, and code that uses it will throw.
	      releaseCanvas();
	    }
        notifyDestroyed();
	  }
	  catch (Throwable e) {}
  }
  
  /* Release canvas object for garbage collection */
  public static void releaseCanvas()
  {
    try { 
      canvas = null;
      Runtime.getRuntime().gc();
    }
    catch (Throwable e) {}
  }

  /* Load an image from assets if available, return null if unavailable */
  static Image loadImage(String path)
  {
    // Callers get null for a missing or undecodable image and must check it before drawing.
    Image result = null;
    
    try { result = Image.createImage(path); }
    catch (Exception e) {}
    
    return result;
  }
  
  static String[] songPaths;
  static Player[] songPlayers = new Player[Mid.NUMBER_OF_SONGS];
  static String[] effectPaths;
  static Player[] effectPlayers;
  static byte[] effectWav;
  
  static void playSong(byte track, int loops)
  {
	    if (!Settings.soundEnabled) 
	    { 
	      return;
	    }
	  
	  if (track < NUMBER_OF_SONGS)
	  {
        // All songs stop before the null check, so asking for a song that failed to load still
        // silences the current music.
        stopSongs();

	    if (songPlayers[track] == null) return;
	    Player player = songPlayers[track];
	    
	    try {
	      // A song stopped mid-play starts again from its beginning.
	      player.setMediaTime(0);
	      // In MMAPI -1 loops forever, while 0 throws IllegalArgumentException, which is swallowed
	      // here so nothing plays.
	      player.setLoopCount(loops);
	      player.start();
	    }
	    catch (Throwable e) {}
	  }
  }

  static void playEffect(byte track)
  {
	    if (!Settings.soundEnabled) 
	    { 
	      return;
	    }

	  if (track < NUMBER_OF_EFFECTS)
	  {
		if (effectPlayers[track] == null) return;
  
	    try
	    {
	      // While any effect is playing, a new one starts only if isValidTrack accepts its index,
	      // and only after the others are stopped.
	      if (!anyPlaying(effectPlayers))
          {
            effectPlayers[track].setLoopCount(1);
		    effectPlayers[track].start();
          }
	      else if (isValidTrack(track))
	      {
	    	stopEffects();
        
            effectPlayers[track].setLoopCount(1);
		    effectPlayers[track].start();
	      }
	    }
	    catch (Throwable e) {}
	  }
  }
  
  /* Returns true if any player in a list of players is currently playing */
  static boolean anyPlaying(Player[] players)
  {
	  boolean result = false;
	  
	  // A null slot, a player that failed to load, is not playing.
	  for (int i = 0; i < players.length; i++)
      {
    	if (players[i] != null && players[i].getState() == Player.STARTED) 
    	{ 
    		result = true; 
    		break; 
    	}
      }
	  
	  return result;
  }
  
  /* Returns true if a track may interrupt the tracks that are playing */
  static boolean isValidTrack(byte track)
  {
	  switch (track)
	  {
	  case SONG_IN_GAME:
	  case SONG_MENU:
	  case SONG_MENU_FINALE:
	      return true;
	  }
	  
	  return false;
  }
  
  static void loadSongs()
  {
	  try
	  {
	    // Slot 0 serves as the loaded marker. If its player failed, each call closes and rebuilds
	    // the whole set.
	    if (songPlayers[0] != null) return;
	    closePlayers(songPlayers);
  
	    for (int i = 0; i < NUMBER_OF_SONGS; i++)
        {
    	  songPlayers[i] = createPlayer(songPaths[i], true);
        }
	  }
	  catch (Throwable e) {}
  }
  
  static void loadEffects()
  {
	  try
	  {
	    if (effectPlayers[0] != null) return;
	    closePlayers(effectPlayers);
  
	    for (int i = 0; i < NUMBER_OF_EFFECTS; i++)
        {
    	  // effectWav 1 selects a WAV player. Any other value, including the 0 set for every
    	  // effect, selects MIDI.
    	  effectPlayers[i] = createPlayer(effectPaths[i], effectWav[i] != 1);
        }
	  }
	  catch (Throwable e) {}
  }
  
  /* Release background music from RAM. */
  public static void releaseSongs()
  {
    try
    {
      // closePlayers nulls the slots, so a later loadSongs builds them again.
      closePlayers(songPlayers);
      Runtime.getRuntime().gc();
    }
    catch (Throwable e) {}
  }

  /* Release sound effects from RAM. */
  public static void releaseEffects()
  {
    try
    {
      closePlayers(effectPlayers);
      Runtime.getRuntime().gc();
    }
    catch (Throwable e) {}
  }
  
  /* Close and release a set of player objects */
  private static void closePlayers(Player[] players)
  {
    for (int i = 0; i < players.length; i++)
    {
	  if (players[i] != null)
	  {
        if (players[i].getState() != Player.CLOSED)
	    {
          // Prefetched resources are freed before closing. Slots are nulled even when the player
          // was already closed.
          players[i].deallocate();
          players[i].close();
	    }
        
        players[i] = null;
	  }
    }
  }
  
  /* Create and return a new player object */
  private static Player createPlayer(String path, boolean midi)
  {
    Player result = null;
    InputStream data = null;
    
    try
    {
      // The paths start with "/", so they resolve from the archive root whatever class is used.
      data = new Object().getClass().getResourceAsStream(path);
      
      if (midi)
      {
        result = Manager.createPlayer(data, "audio/midi");
      }
      else
      {
        result = Manager.createPlayer(data, "audio/x-wav");
      }
      
      // Realizing and prefetching here keeps start() from waiting on loading.
      result.realize();
      result.prefetch();
      
      if (!midi)
      {
        VolumeControl volume = (VolumeControl)
          result.getControl("VolumeControl");
        // The level is on the 0-100 scale. A missing VolumeControl throws here, and the player is
        // closed and discarded as null.
        volume.setLevel(30);
      }
    }
    catch (Throwable e)
    {
      // A player or stream made before the failure is closed, not left holding its resources.
      try
      {
        if (result != null) { result.close(); }
        if (data != null) { data.close(); }
      }
      catch (Throwable f) {}
      return null;
    }
    
    return result;
  }

  static void stopSongs()
  {
    stopPlayers(songPlayers);
  }
  
  static void stopEffects()
  {
    stopPlayers(effectPlayers);
  }
  
  private static void stopPlayers(Player[] players)
  {
    for (int i = 0; i < players.length; i++)
    {
      stopPlayer(players[i]);
    }
  }
  
  private static void stopPlayer(Player player)
  {
	  if (player != null)
	  {
	    try
        {
          // stop() on a closed player throws IllegalStateException, so closed players are skipped.
          if (player.getState() != Player.CLOSED) { player.stop(); }
        }
	    catch (Throwable e) {} 
	  }
  }
  
  // song packages (play one at a time per track)
  public static final byte SONG_IN_GAME          = 0;
  public static final byte SONG_MENU            = 1;
  public static final byte SONG_MENU_FINALE     = 2;
  /**
   * Array sizes and index checks follow this count, and each song needs a path in the static
   * block.
   */
  public static final byte NUMBER_OF_SONGS       = 3;
  
  public static final byte EFFECT_BURN             = 0;
  public static final byte EFFECT_DEATH            = 1;
  public static final byte EFFECT_GOOD             = 2;
  public static final byte NUMBER_OF_EFFECTS       = 3;
  
  static {
    songPaths = new String[NUMBER_OF_SONGS];
    songPaths[SONG_IN_GAME] = "/song2.mid";
    songPaths[SONG_MENU] = "/song1.mid";
    songPaths[SONG_MENU_FINALE] = "/victory.mid";
    
    for (int i = 0; i < NUMBER_OF_SONGS; i++)
    {
      songPlayers[i] = null;
    }
    
    effectPaths = new String[NUMBER_OF_EFFECTS];
    effectPlayers = new Player[NUMBER_OF_EFFECTS];
    effectWav = new byte[NUMBER_OF_EFFECTS];
    effectPaths[EFFECT_BURN] =  "/burn sound effect.mid";
    effectPaths[EFFECT_DEATH] = "/death theme.mid";
    effectPaths[EFFECT_GOOD] =  "/in game success effect.mid";
    effectWav[EFFECT_BURN] =  0;
    effectWav[EFFECT_DEATH] = 0;
    effectWav[EFFECT_GOOD] =  0;

    
    for (int i = 0; i < NUMBER_OF_EFFECTS; i++)
    {
      effectPlayers[i] = null;
    }
  }
  
  /* starts vibrating the device */
  static void vibrate(int millis)
  {
    if (!Settings.vibrationEnabled) { return; }
    display.vibrate(millis);
  }
  
  public boolean ready = false;
}
