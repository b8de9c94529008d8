/*
 * Stand-in for the player settings of an outside client library (com.vlm.redstar) that no package
 * registry serves. Holds only the two switches the game reads; both start on, as a new install would.
 */
package com.vlm.redstar.client.ui;

public final class Settings
{
  public static boolean soundEnabled = true;
  public static boolean vibrationEnabled = true;
}
