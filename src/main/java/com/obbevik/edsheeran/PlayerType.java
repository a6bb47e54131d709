/*
 * Player types; STREAM is the only value and the stored-preference default.
 */
package com.obbevik.edsheeran;

public enum PlayerType {
  STREAM
}
