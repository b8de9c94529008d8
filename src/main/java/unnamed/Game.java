package unnamed;

/**
 * The rules' texts and counters, and the order of the levels: level 0 with tutorials 0 to 4, then
 * maps 1 to 3, then the finale song and map 1 again. A won level starts the next one, a lost one
 * starts again.
 */
public final class Game extends MathUtil
{
  public String msgSprinklerOn = "Sprinkler on!";
  public String msgValve = "Valve!";
  public String msgAxe = "Axe!";
  public String msgDoor = "Door";
  public String msgIce = "Ice!";
  public String msgIceGone = "Ice gone";
  public String msgShield = "Shield!";
  public String msgCollected = "Part found";
  public String msgTimeUp = "Time up!";
  public String msgAllSaved = "All saved!";
  public String msgPaused = "Paused";
  public String msgSaved = "Saved!";
  public String itemPlural = "hydrants";
  public String itemSingular = "hydrant";
  public String itemSuffix = "left";
  public String itemCollected = "found";
  public String bagPrefix = "No";
  public String bagSuffix = "left";
  public String textSaved = "saved";
  public String textParts = "parts";
  public String textFloor = "Floor";

  public String leftLabel = "Use";
  public String altLeftLabel = "Back";
  public String rightLabel = "Pause";
  public String uiModeLabel = "Menu";
  public boolean useAltLabel = false;

  public int jumpCount;
  public int hitCount;
  public int deathCount;
  public int chopCount;
  public int savedCount;
  public int hydrantCount;
  public int valveCount;

  public int tutorialIndex = 0;

  /** 0 for the tutorials, else the number of the map. */
  int levelNumber = 0;

  private static final int LAST_LEVEL = 3;
  private static final int LAST_TUTORIAL = 4;

  private boolean levelDone = false;
  private boolean levelLost = false;
  private long doneAt;

  /** Loads the current level and puts a new avatar with 3 hearts at its start. */
  void startLevel()
  {
    paused = false;
    frozen = false;
    levelDone = false;
    levelLost = false;
    gameState = 0;
    board = new BoardView();
    level = new Level(levelNumber);
    avatar = new Avatar(level.startPos[0], level.startPos[1], (byte) 3);
    Mid.playSong(Mid.SONG_IN_GAME, -1);
  }

  /** One step of the level flow: called on every tick. */
  void update()
  {
    if (levelLost)
    {
      startLevel();
    }
    else if (levelDone && !paused && System.currentTimeMillis() > doneAt + 2000L)
    {
      nextLevel();
      startLevel();
    }
  }

  private void nextLevel()
  {
    if (levelNumber == 0 && tutorialIndex < LAST_TUTORIAL)
    {
      tutorialIndex++;
    }
    else if (levelNumber < LAST_LEVEL)
    {
      levelNumber++;
    }
    else
    {
      levelNumber = 1;
    }
  }

  /** The level is won. */
  public void setGameOver(boolean over)
  {
    if (over && !levelDone)
    {
      doneAt = System.currentTimeMillis();
      gameState = 2;
      frozen = true;
      board.needsRedraw = true;
      if (hasNextLevel()) { Mid.playEffect(Mid.EFFECT_GOOD); }
      else { Mid.playSong(Mid.SONG_MENU_FINALE, 1); }
    }
    levelDone = over;
  }

  public boolean isLevelDone()
  {
    return levelDone;
  }

  public boolean isTimedLevel()
  {
    return level.mode == 1;
  }

  /**
   * The avatar pauses only on reaching the switch, which wins the level; the next key goes on.
   * It unpauses when its ghost has left the screen, which loses the level. A key unpauses too.
   */
  public void setPaused(boolean pause)
  {
    paused = pause;
    board.needsRedraw = true;
    if (pause) { setGameOver(true); }
    else
    {
      board.showMessage(null);
      levelLost = avatar.dead;
    }
  }

  /** Pauses play and shows the pause text. */
  public void pauseGame()
  {
    paused = true;
    board.needsRedraw = true;
    board.showMessage(msgPaused);
  }

  public boolean isPaused()
  {
    return paused;
  }

  /** A next level exists. */
  public boolean hasNextLevel()
  {
    return levelNumber < LAST_LEVEL;
  }

  /** A level file cannot be read: the program ends. */
  public void abort()
  {
    Mid.canvas.midlet.destroyApp(true);
    throw new IllegalStateException("A level file cannot be read");
  }

  public void reportError(String message)
  {
    System.err.println(message);
  }
}
