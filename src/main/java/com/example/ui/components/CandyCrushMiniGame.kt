/*
 * Runs a self-contained match-three game on a 6x6 board as one composable, keeping level, score,
 * target, moves, selection and the board itself in remembered Compose state. A tap on one cell and
 * then on an adjacent cell launches a coroutine that swaps the two tiles and charges a move. It
 * then either resolves cascades through checkMatches and resolveBoardCascades or swaps the tiles
 * back, and finally asks CandyMatchRules for the outcome. isProcessing blocks further taps while
 * that coroutine runs, and restartGame cancels it before resetting all state. CandyTileView draws
 * each tile and animates its scale from its popping and selected flags, while generateInitialBoard
 * and hasInitialMatches supply boards that start with no line of three.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.screens.PersonalRunningCostLine
import com.example.ui.theme.AppShape
import com.example.util.CandyMatchRules
import com.example.util.FeatureUsageTracker
import com.example.util.GameSoundEvent
import com.example.util.GameSoundPlayer
import com.example.util.SafeLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag passed to SafeLog.w when a haptic call throws, so those failures can be told apart from
 * other game logs.
 */
private const val GAME_TAG = "CandyCrushMiniGame"

/**
 * Board edge length used by every scan, rebuild and render loop below; the gravity rebuild and the
 * grid layout both assume each row and column holds exactly GRID_SIZE tiles.
 */
private const val GRID_SIZE = 6

/**
 * All game state lives in remember blocks inside this function, so it survives recomposition but
 * starts over whenever the composable leaves and re-enters composition.
 */
@Composable
fun CandyCrushMiniGame(
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Read once per composition; resolveBoardCascades and onTileClick capture it and wrap every
    // call in try/catch so a failing vibration never stops a move.
    val haptic = LocalHapticFeedback.current
    // Coroutines launched here are tied to this composition and are cancelled when it leaves,
    // which also ends any swap or cascade still running.
    val scope = rememberCoroutineScope()
    
    // 1. Start the usage meter for this game
    val context = LocalContext.current
    // Remembered so the start time stays fixed across recompositions; it is handed to
    // PersonalRunningCostLine as the session start.
    val sessionStart = remember { System.currentTimeMillis() }
    // Keyed on Unit, so the meter starts once when the game enters composition and stops once on
    // dispose; both calls must use the same "CANDY_MATCH_MINI" key to pair up.
    DisposableEffect(Unit) {
        FeatureUsageTracker.startLocalMeter(context, "CANDY_MATCH_MINI", "Candy Match")
        onDispose {
            FeatureUsageTracker.stopLocalMeter(context, "CANDY_MATCH_MINI")
        }
    }

    // 2. Game sound player
    val soundPlayer = remember { GameSoundPlayer(context.applicationContext) }
    // Seeded once from the player; the mute button writes both this state and the player, so the
    // icon and the sound stay in step as long as only that button changes them.
    val isMuted = remember { mutableStateOf(soundPlayer.muted) }
    // Releases the sound player when the game leaves composition; nothing may call
    // soundPlayer.play after this runs.
    DisposableEffect(Unit) {
        onDispose {
            soundPlayer.release()
        }
    }

    // 3. States
    val level = remember { mutableIntStateOf(1) }
    // Raised only by resolveBoardCascades and reset to 0 by restartGame.
    val score = remember { mutableIntStateOf(0) }
    // Starts at 1500, the same value restartGame(1) computes as 1500 * 1.
    val targetScore = remember { mutableIntStateOf(1500) }
    // Every adjacent swap passes this through CandyMatchRules.movesLeftAfterMove, whether or not
    // the swap makes a line.
    val movesLeft = remember { mutableIntStateOf(20) }
    // Holds the chain depth of the latest cascade pass; reset to 0 on restart.
    val comboChain = remember { mutableIntStateOf(0) }
    // Null hides the combo banner; each cascade pass sets it, and only restartGame sets it back to
    // null.
    val activeComboText = remember { mutableStateOf<String?>(null) }

    // True from the moment an adjacent swap is accepted until the launched job's finally block
    // runs; onTileClick ignores every tap while it is set.
    val isProcessing = remember { mutableStateOf(false) }
    // Once true, onTileClick returns early and the overlay below replaces play until a restart
    // clears it.
    val isGameOver = remember { mutableStateOf(false) }
    // Only meaningful while isGameOver is true; it picks the victory or out-of-moves wording,
    // colours and button.
    val hasWon = remember { mutableStateOf(false) }
    
    // Row and column of the first tap, or null when nothing is selected; compared with each cell
    // to drive the selected look.
    val selectedTile = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Keeps the running swap coroutine so restartGame can cancel it before laying out a fresh
    // board.
    val currentCombatJob = remember { mutableStateOf<Job?>(null) }

    // Initialize the board state (6x6 Grid)
    val boardGrid = remember { mutableStateOf(generateInitialBoard()) }

    // restart game function
    fun restartGame(newLevel: Int = 1) {
        // Cancelling first stops an in-flight swap or cascade from writing into the new board; the
        // job ends at its next delay, and its finally also clears isProcessing.
        currentCombatJob.value?.cancel()
        currentCombatJob.value = null
        // Cleared here as well, since the cancelled job's finally may run later and there may be
        // no job at all.
        isProcessing.value = false
        
        level.intValue = newLevel
        score.intValue = 0
        // Target grows linearly with level: level 1 needs 1500, level 3 needs 4500.
        targetScore.intValue = 1500 * newLevel
        movesLeft.intValue = 20
        comboChain.intValue = 0
        activeComboText.value = null
        isGameOver.value = false
        hasWon.value = false
        selectedTile.value = null
        // A fresh board from generateInitialBoard contains no line of three, so play always starts
        // from a stable board.
        boardGrid.value = generateInitialBoard()
    }

    // Background gradient
    val bgBrush = Brush.verticalGradient(
        colors = listOf(
            MaterialTheme.colorScheme.background,
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
        )
    )

    // Board check logic
    fun checkMatches(grid: List<List<CandyTile>>): Set<Pair<Int, Int>> {
        // Collects every cell that lies in any horizontal or vertical run of three or more equal
        // types; as a set, overlapping runs count each cell once. Example: four equal candies at
        // columns 0 to 3 fire at c = 0 and c = 1 and yield four cells; an L or T shape shares its
        // corner cell once.
        val toRemove = mutableSetOf<Pair<Int, Int>>()
        
        // Horizontal check
        for (r in 0 until GRID_SIZE) {
            // c stops at GRID_SIZE - 3 (0 to 3 for a 6-wide row) so that c + 2 stays on the board.
            for (c in 0 until GRID_SIZE - 2) {
                val type = grid[r][c].type
                if (grid[r][c + 1].type == type && grid[r][c + 2].type == type) {
                    toRemove.add(Pair(r, c))
                    toRemove.add(Pair(r, c + 1))
                    toRemove.add(Pair(r, c + 2))
                }
            }
        }
        
        // Vertical check
        for (c in 0 until GRID_SIZE) {
            // Same bound on rows: r runs 0 to 3, so r + 2 never leaves the column.
            for (r in 0 until GRID_SIZE - 2) {
                val type = grid[r][c].type
                if (grid[r + 1][c].type == type && grid[r + 2][c].type == type) {
                    toRemove.add(Pair(r, c))
                    toRemove.add(Pair(r + 1, c))
                    toRemove.add(Pair(r + 2, c))
                }
            }
        }
        
        // An empty set means the board is stable, which ends the cascade loop and makes a swap
        // bounce back.
        return toRemove
    }

    // Resolve cascading matches and score
    suspend fun resolveBoardCascades() {
        // Counts passes of this call only; the first line found is level 1, and every refill that
        // forms new lines adds one.
        var chainLevel = 0
        // Loops until a scan finds nothing; random refills can form new lines, so one swap may
        // score several passes.
        while (true) {
            val toRemove = checkMatches(boardGrid.value)
            if (toRemove.isEmpty()) break

            chainLevel += 1
            // Points depend on how many distinct cells cleared in this pass and on the pass
            // number, as CandyMatchRules decides.
            val gainedPoints = CandyMatchRules.pointsFor(toRemove.size, chainLevel)
            score.intValue += gainedPoints
            comboChain.intValue = chainLevel

            // Wording grows with the chain: pass 1 shows only "+N", pass 2 SWEET, pass 3 TASTY,
            // and pass 4 or later DIVINE.
            activeComboText.value = when {
                chainLevel >= 4 -> "🔥 DIVINE! +$gainedPoints"
                chainLevel >= 3 -> "✨ TASTY! +$gainedPoints"
                chainLevel >= 2 -> "🍬 SWEET! +$gainedPoints"
                else -> "+$gainedPoints"
            }

            // Haptics
            try {
                // A thrown exception is only logged, so the pass still plays its sound and clears
                // its tiles.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            } catch (e: Exception) {
                SafeLog.w(GAME_TAG, "The match could not be felt", e)
            }
            // The first pass of a swap plays MATCH; every later pass plays CASCADE.
            soundPlayer.play(if (chainLevel == 1) GameSoundEvent.MATCH else GameSoundEvent.CASCADE)

            // Mark matching items as popping
            boardGrid.value = boardGrid.value.mapIndexed { r, row ->
                row.mapIndexed { c, tile ->
                    if (Pair(r, c) in toRemove) tile.copy(isPopping = true) else tile
                }
            }
            // The board was just rewritten with matched tiles flagged as popping, which makes
            // CandyTileView spring them toward 0.1 scale; this pause lets that shrink show before
            // the tiles are removed.
            delay(240)

            // Physical gravity shift down and falling fill-in
            val nextGrid = boardGrid.value
            // Rebuilds each column bottom-heavy: surviving tiles keep their order and sink to the
            // bottom, and new random tiles fill the top. Example: clearing rows 3, 4 and 5 of
            // column 0 keeps rows 0 to 2, moves them to rows 3 to 5, and puts three new tiles in
            // rows 0 to 2.
            val currentCols = MutableList(GRID_SIZE) { col ->
                val filteredCol = (0 until GRID_SIZE).filter { Pair(it, col) !in toRemove }
                // Clears the popping flag on survivors so they render at full size in their new
                // rows.
                val collectedItems = filteredCol.map { row -> nextGrid[row][col].copy(isPopping = false) }
                // Refill tiles are random, unlike generateInitialBoard, so they may complete new
                // lines; the next loop pass picks those up.
                val randomFill = List(GRID_SIZE - collectedItems.size) { CandyTile(type = CandyType.random()) }
                randomFill + collectedItems
            }

            // currentCols is column-major; this transposes it back into the row-major [row][col]
            // layout that every other function reads.
            val reconstructedGrid = List(GRID_SIZE) { row ->
                List(GRID_SIZE) { col -> currentCols[col][row] }
            }
            boardGrid.value = reconstructedGrid
            // Shows the settled board before the next scan, so each cascade pass is visible on its
            // own.
            delay(200)
        }
    }

    // Handle cell selection & swapping
    fun onTileClick(row: Int, col: Int) {
        // Drops taps while a swap is resolving or after the game ended, so no second coroutine can
        // edit the board at the same time.
        if (isProcessing.value || isGameOver.value) return
        // Off-board coordinates are ignored outright, leaving the current selection untouched.
        if (!CandyMatchRules.isOnBoard(row, col)) return

        // A non-null value means this tap is the second half of a swap attempt.
        val prevSelected = selectedTile.value

        // First tap: it only selects and gives a light haptic tick.
        if (prevSelected == null) {
            selectedTile.value = Pair(row, col)
            try {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            } catch (e: Exception) {
                SafeLog.w(GAME_TAG, "The tap could not be felt", e)
            }
        } else {
            val (prevR, prevC) = prevSelected
            // A stored selection that is no longer on the board is treated like no selection: the
            // new tap becomes the first tile.
            if (!CandyMatchRules.isOnBoard(prevR, prevC)) {
                selectedTile.value = Pair(row, col)
                try {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                } catch (e: Exception) {
                    SafeLog.w(GAME_TAG, "The tap could not be felt", e)
                }
                return
            }

            // Whether the two cells can swap is left to CandyMatchRules; a tap it rejects moves
            // the selection to the tapped cell.
            val isAdjacent = CandyMatchRules.isAdjacent(prevR, prevC, row, col)

            if (isAdjacent) {
                // Perform Swap
                selectedTile.value = null
                // Set before launching, so a tap arriving before the coroutine first runs is
                // already ignored.
                isProcessing.value = true
                
                // Stored so restartGame can cancel this swap and its cascades.
                currentCombatJob.value = scope.launch {
                    try {
                        // Swap items temporarily
                        val nextGrid = boardGrid.value.map { it.toMutableList() }.toMutableList()
                        val tileA = nextGrid[prevR][prevC]
                        val tileB = nextGrid[row][col]
                        
                        nextGrid[prevR][prevC] = tileB
                        nextGrid[row][col] = tileA
                        
                        // check if matches would form
                        val swapMatches = checkMatches(nextGrid)
                        
                        // The move is charged before the match result is used, so a swap that
                        // bounces back still costs a move.
                        movesLeft.intValue = CandyMatchRules.movesLeftAfterMove(movesLeft.intValue)
                        
                        if (swapMatches.isNotEmpty()) {
                            // Yes, apply swap locally and resolve
                            boardGrid.value = nextGrid
                            soundPlayer.play(GameSoundEvent.SWAP)
                            resolveBoardCascades()
                        } else {
                            // No, bounce back with feedback
                            boardGrid.value = nextGrid
                            // The swap is shown anyway, so the player sees the tiles trade places
                            // before they return.
                            soundPlayer.play(GameSoundEvent.BOUNCE)
                            try {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            } catch (e: Exception) {
                                SafeLog.w(GAME_TAG, "The tap could not be felt", e)
                            }
                            // The swapped state stays on screen for this pause before the
                            // reversal.
                            delay(220)
                            
                            // Swapping the same two cells again from the current board puts both
                            // tiles back where they were.
                            val revertedGrid = boardGrid.value.map { it.toMutableList() }.toMutableList()
                            val tileARev = revertedGrid[prevR][prevC]
                            val tileBRev = revertedGrid[row][col]
                            revertedGrid[prevR][prevC] = tileBRev
                            revertedGrid[row][col] = tileARev
                            boardGrid.value = revertedGrid
                        }

                        // Checked once per swap, after every cascade pass, so the score includes
                        // all chain points and the move charged above.
                        when (CandyMatchRules.outcomeFor(score.intValue, targetScore.intValue, movesLeft.intValue)) {
                            CandyMatchRules.Outcome.WON -> {
                                hasWon.value = true
                                isGameOver.value = true
                                soundPlayer.play(GameSoundEvent.WIN)
                            }
                            CandyMatchRules.Outcome.GAME_OVER -> {
                                hasWon.value = false
                                isGameOver.value = true
                                soundPlayer.play(GameSoundEvent.GAME_OVER)
                            }
                            CandyMatchRules.Outcome.PLAYING -> Unit
                        }
                    } finally {
                        // Runs on normal completion, on exception and on cancellation, so taps are
                        // never left blocked.
                        isProcessing.value = false
                    }
                }
            } else {
                // Select new first tile
                selectedTile.value = Pair(row, col)
                // A rejected second tap gives the same tick as a first selection.
                try {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                } catch (e: Exception) {
                    SafeLog.w(GAME_TAG, "The tap could not be felt", e)
                }
            }
        }
    }

    // Holds the play column and, when the game is over, the overlay; the overlay is declared
    // later, so it draws on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(bgBrush)
            .statusBarsPadding()
            .padding(16.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Caps the play area at 480dp, so the square board does not grow without limit on wide
        // screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 480.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top App Bar interface
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leaving only calls onBack; the meter and sound player are released by their
                // dispose blocks once the composable leaves.
                IconButton(onClick = onBack) {
                    TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Close game", tint = MaterialTheme.colorScheme.onSurface)
                }
                
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "🍬 CANDY MATCH MINI",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "Level ${level.intValue} • Target ${targetScore.intValue} pts",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    // Uses the same feature key as the meter and the remembered sessionStart, so
                    // the running line stays tied to this session.
                    PersonalRunningCostLine(
                        featureKey = "CANDY_MATCH_MINI",
                        label = "Game running",
                        startTimeMillis = sessionStart
                    )
                }
                
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Mute/Unmute audio switch
                    IconButton(
                        onClick = {
                            val nextMute = !isMuted.value
                            isMuted.value = nextMute
                            soundPlayer.muted = nextMute
                        }
                    ) {
                        TronIcon(
                            icon = if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = if (isMuted.value) "Turn game sounds on" else "Turn game sounds off",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // Restarts at the current level, with that level's target and a fresh 20
                    // moves.
                    IconButton(
                        onClick = {
                            restartGame(level.intValue)
                        }
                    ) {
                        TronIcon(Icons.Filled.Refresh, "Restart game", tint = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Score & Objective bar card
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = AppShape.cut(16.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Current Score
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "SCORE",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "${score.intValue}",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    
                    // Progress to Goal
                    val progress = (score.intValue.toFloat() / targetScore.intValue).coerceIn(0f, 1f)
                    // progress is score over target clamped to 0..1: 750 of 1500 gives 0.5 and
                    // "50% of Target", and any score above the target shows a full bar.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(CircleShape),
                            color = Color(0xFF10B981),
                            trackColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // toInt truncates, so 0.999 shows as 99% until the target is actually met.
                        Text(
                            text = "${(progress * 100).toInt()}% of Target",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.5.sp
                        )
                    }
                    
                    // Moves remaining
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = "MOVES",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Five or fewer moves left turns the count red.
                        val movesContent = if (movesLeft.intValue <= 5) Color(0xFFEF4444) else MaterialTheme.colorScheme.onSurface
                        Text(
                            text = "${movesLeft.intValue}",
                            color = movesContent,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }

            // Floating Combo Indicator
            Box(modifier = Modifier.height(30.dp), contentAlignment = Alignment.Center) {
                // The fixed 30dp box keeps the board from shifting when the banner appears or
                // hides.
                androidx.compose.animation.AnimatedVisibility(
                    visible = activeComboText.value != null,
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut()
                ) {
                    // The fallback covers a null value, which shows as empty text.
                    Text(
                        text = activeComboText.value ?: "",
                        color = Color(0xFFF59E0B),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Interactive 6x6 board
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(horizontal = 4.dp),
                shape = AppShape.cut(20.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
                shadowElevation = 6.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Reads boardGrid.value, so every board assignment in the game logic redraws
                    // all rows.
                    for (r in 0 until GRID_SIZE) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            for (c in 0 until GRID_SIZE) {
                                // Indexed [row][col], matching the layout that the cascade rebuild
                                // produces.
                                val tile = boardGrid.value[r][c]
                                val isSelected = selectedTile.value == Pair(r, c)
                                
                                // weight(1f) splits each row evenly across GRID_SIZE cells, and
                                // aspectRatio keeps them square; the click captures this cell's r
                                // and c.
                                CandyTileView(
                                    tile = tile,
                                    isSelected = isSelected,
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f),
                                    onClick = { onTileClick(r, c) }
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Gameplay hint
            Text(
                text = "💡 Tap a candy then an adjacent candy to swap & match 3 in a line!",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center
            )
        }

        // Game over / Victory overlay
        if (isGameOver.value) {
            // Shown only after an outcome check ends the game; onTileClick also returns early
            // while isGameOver is set, so board taps do nothing.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color.Black.copy(alpha = 0.75f)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(0.85f)
                            .padding(16.dp),
                        shape = AppShape.cut(24.dp),
                        color = MaterialTheme.colorScheme.surface,
                        shadowElevation = 16.dp,
                        border = BorderStroke(1.5.dp, if (hasWon.value) Color(0xFF10B981) else Color(0xFFEF4444))
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = if (hasWon.value) "🎉 SWEET VICTORY!" else "💔 OUT OF MOVES",
                                color = if (hasWon.value) Color(0xFF10B981) else Color(0xFFEF4444),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = if (hasWon.value) {
                                    "Level ${level.intValue} Complete! Amazing matches!"
                                } else {
                                    "You almost reached ${targetScore.intValue} pts. Try again!"
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "Final Score: ${score.intValue}",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            Spacer(modifier = Modifier.height(20.dp))
                            
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                if (hasWon.value) {
                                    // Moves on to the next level: target 1500 * (level + 1), 20
                                    // moves, new board.
                                    Button(
                                        onClick = {
                                            restartGame(level.intValue + 1)
                                        },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                                    ) {
                                        TronIcon(Icons.Filled.Star, "Level up")
                                        Spacer(Modifier.width(6.dp))
                                        Text("Next Level", fontWeight = FontWeight.Bold)
                                    }
                                } else {
                                    // Replays the same level with the same target.
                                    Button(
                                        onClick = {
                                            restartGame(level.intValue)
                                        },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                                    ) {
                                        TronIcon(Icons.Filled.Refresh, "Try again")
                                        Spacer(Modifier.width(6.dp))
                                        Text("Try Again", fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tile as a rounded gradient square with its emoji; scale springs to 0.1 while popping,
 * to 1.15 when selected, and to 1.0 otherwise.
 */
@Composable
private fun CandyTileView(
    tile: CandyTile,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 1. Tile scale physics spring animation
    val scaleAnim by animateFloatAsState(
        targetValue = if (tile.isPopping) 0.1f else if (isSelected) 1.15f else 1.0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "tile_scale"
    )

    // 2. Rim width and color show the selection state
    val rimWidth = if (isSelected) 2.5.dp else 1.dp
    // Together with rimWidth, this gives the selected tile a thick solid white rim and every other
    // tile a thin faint one.
    val rimColor = if (isSelected) Color.White else Color.White.copy(alpha = 0.3f)

    // Remembered per tile and used with indication = null, so taps show no ripple; the rim and
    // scale are the only visual feedback.
    val interactionSource = remember { MutableInteractionSource() }

    // Padding comes before scale, so a tile shrinks or grows inside its cell gap; clip comes
    // before background, so the gradient follows the rounded shape.
    Box(
        modifier = modifier
            .padding(3.dp)
            .scale(scaleAnim)
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        tile.type.accentColor.copy(alpha = 0.9f),
                        tile.type.primaryColor
                    )
                )
            )
            .border(rimWidth, rimColor, RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The emoji comes from the tile's type, as do both gradient colours.
        Text(
            text = tile.type.emoji,
            fontSize = 24.sp
        )
    }
}

/** Builds a random 6x6 board that starts without any line of three. */
private fun generateInitialBoard(): List<List<CandyTile>> {
    // Holds each attempt; only a board with no line of three leaves the loop.
    var generated: List<List<CandyTile>>
    do {
        // A rejected board is thrown away and rebuilt completely, not patched cell by cell.
        generated = List(GRID_SIZE) { List(GRID_SIZE) { CandyTile(type = CandyType.random()) } }
    } while (hasInitialMatches(generated))
    // Returns the first attempt that hasInitialMatches accepted.
    return generated
}

/** Scans the grid to detect Horizontal and Vertical Matches of 3+ cells. */
private fun hasInitialMatches(grid: List<List<CandyTile>>): Boolean {
    // Horizontal check
    for (r in 0 until GRID_SIZE) {
        // Same bounds as checkMatches, so both scans agree on what counts as a line.
        for (c in 0 until GRID_SIZE - 2) {
            val type = grid[r][c].type
            if (grid[r][c + 1].type == type && grid[r][c + 2].type == type) {
                // Returns on the first run found, since a yes or no answer is all the caller
                // needs.
                return true
            }
        }
    }
    // Vertical check
    for (c in 0 until GRID_SIZE) {
        for (r in 0 until GRID_SIZE - 2) {
            val type = grid[r][c].type
            if (grid[r + 1][c].type == type && grid[r + 2][c].type == type) {
                return true
            }
        }
    }
    // Reached only when no run of three exists in any row or column.
    return false
}
