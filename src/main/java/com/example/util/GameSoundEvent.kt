/*
 * Names the six sound events the game can raise, carrying no data.
 */
package com.example.util

/** Sound events raised by the game. */
enum class GameSoundEvent {
    SWAP,
    MATCH,
    CASCADE,
    WIN,
    GAME_OVER,
    BOUNCE,
}
