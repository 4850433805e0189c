/*
 * Stateless rules the game consults after each swap: spend a move, score each cascade, then decide
 * the outcome.
 */
package com.example.util

/**
 * Pure rules for the candy match game: the board size, the move economy, the
 * scoring, and the end states.
 */
object CandyMatchRules {

    enum class Outcome { PLAYING, WON, GAME_OVER }

    /** The board is a square this long on each side. */
    const val GRID_SIZE = 6

    /**
     * Points for each cleared candy, multiplied by the chain number of the
     * cascade that cleared it.
     */
    const val POINTS_PER_CANDY = 50

    /** The move counter after one more swap (floored at zero — the UI never shows -1). */
    fun movesLeftAfterMove(movesRemaining: Int): Int =
        (movesRemaining - 1).coerceAtLeast(0)

    /**
     * Points banked by a cascade that cleared [matchedCandies] candies on
     * chain [chainNumber] (1 = the swap's own match).
     */
    fun pointsFor(matchedCandies: Int, chainNumber: Int): Int =
        matchedCandies.coerceAtLeast(0) * POINTS_PER_CANDY * chainNumber.coerceAtLeast(1)

    /**
     * Reaching the goal WINS even on the move you arrive with — the goal is
     * checked before the move budget, so finishing on the last move is a win.
     */
    fun outcomeFor(score: Int, targetScore: Int, movesRemaining: Int): Outcome =
        when {
            // Score 1000 against target 1000 with 0 moves left is WON, not GAME_OVER.
            score >= targetScore -> Outcome.WON
            // A negative move count also ends the game.
            movesRemaining <= 0 -> Outcome.GAME_OVER
            else -> Outcome.PLAYING
        }

    /** Two cells can be swapped exactly when they share an edge. */
    fun isAdjacent(firstRow: Int, firstCol: Int, secondRow: Int, secondCol: Int): Boolean {
        // Absolute gaps: a diagonal sums to 2 and the same cell to 0, so both are rejected.
        val rowGap = if (firstRow > secondRow) firstRow - secondRow else secondRow - firstRow
        val colGap = if (firstCol > secondCol) firstCol - secondCol else secondCol - firstCol
        return rowGap + colGap == 1
    }

    /**
     * With the default size 6, valid rows and columns are 0 through 5.
     */
    fun isOnBoard(row: Int, col: Int, size: Int = GRID_SIZE): Boolean =
        row in 0 until size && col in 0 until size
}
