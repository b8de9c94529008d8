/*
 * Stand-in for the UI state of an outside client library (com.vlm.redstar) that no package registry
 * serves. The game asks only whether that library's own UI is showing; nothing here opens one.
 */
package com.vlm.redstar.client.ui;

public final class UiState
{
  private static boolean active = false;

  public static boolean isActive()
  {
    return active;
  }
}
