/*
 * A single-constant enum naming the stream player, the only kind listed.
 */
package com.mivorio.dev385961.app781303;

/** The kinds of player the audio screens can use: this app plays every track as a stream. */
public enum PlayerType
{
    STREAM
}
