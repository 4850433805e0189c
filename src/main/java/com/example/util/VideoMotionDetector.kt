/*
 * Counts activity repetitions from live camera frames by comparing each frame's brightness with
 * the previous one. start binds a CameraX preview and an analyzer that runs on a single-thread
 * executor. Each frame's luma plane is sampled into a 32x32 grid and differenced against the last
 * grid. The total change, its weighted centroid and its split between the top and bottom halves
 * then drive a per-activity rep state machine. Progress is posted to the main thread through
 * onActionProgress, and onActionCompleted fires once when the count reaches the target. stop
 * unbinds the camera and shuts the executor down.
 */
package com.example.util

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * onActionProgress receives the rep count, the clamped target, the fraction done (0..1), the
 * frame's motion score, a direction signal (1, -1 or 0), an instruction line and the motion
 * centroid as posX/posY in 0..1. Both callbacks run on the main thread.
 */
class VideoMotionDetector(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val actionType: String, // SINGING, JUMPING, WAVING, DANCING, or a type containing PRAY/NAMAZ; anything else is tracked as squats
    private val onActionProgress: (completedCount: Int, targetCount: Int, percentage: Float, motionIntensity: Float, lastActionType: Int, instruction: String, posX: Float, posY: Float) -> Unit,
    private val onActionCompleted: () -> Unit
) {
    /**
     * Created on demand. After stop shuts it down, a later start gets a fresh executor from
     * getOrCreateExecutor.
     */
    private var cameraExecutor: ExecutorService? = null

    /**
     * Reuses the current executor unless it is null, shut down or terminated, so analysis stays on
     * one thread and frame state is only touched there.
     */
    private fun getOrCreateExecutor(): ExecutorService {
        val exec = cameraExecutor
        if (exec == null || exec.isShutdown || exec.isTerminated) {
            val newExec = Executors.newSingleThreadExecutor()
            cameraExecutor = newExec
            return newExec
        }
        return exec
    }
    /**
     * Set by bindToLifecycle in start. Until that succeeds it is null and torch requests do
     * nothing.
     */
    private var boundCamera: Camera? = null

    /**
     * Does nothing when no camera is bound or the bound camera reports no flash unit. Errors are
     * logged, not thrown.
     */
    fun setTorchEnabled(enabled: Boolean) {
        try {
            if (boundCamera?.cameraInfo?.hasFlashUnit() == true) {
                boundCamera?.cameraControl?.enableTorch(enabled)
            }
        } catch (e: Exception) {
            SafeLog.w("VideoMotionDetector", "Something in this part did not work", e)
        }
    }

    /**
     * Read in start: the back camera is used when no front camera is reported or the check throws.
     */
    private var useFrontCamera = true // Try front camera first

    /**
     * Clamped in start to 3..50, so start(100) tracks 50 reps and start(0) tracks 3.
     */
    private var targetReps = 15
    private var completedReps = 0
    /**
     * Counts confirming frames in state 1 before a move to state 2. It is cleared when a rep
     * completes, and on weak frames while in state 1 or 3.
     */
    private var framesInBottomState = 0
    
    // Rep state machine
    private var repState = 0 // 0 = STANDING/ADVANCED, 1 = DESCENDING/RETRACTING, 2 = BOTTOM/EXTENDED, 3 = ASCENDING
    /**
     * Raised on every frame that passes the motion thresholds. It is reset in start, on weak
     * frames, when the state machine completes a rep and when the backup rule below counts a rep.
     */
    private var consecutiveValidMotionFrames = 0
    /**
     * Set on the main thread once the target is reached. The analysis thread checks it and then
     * drops every later frame.
     */
    @Volatile
    private var completed = false

    // We store previous frame brightness map for differential temporal motion
    private var prevFrameLuma: ByteArray? = null
    private var lastMotionScore = 0f

    /**
     * Resets the counters and state before binding, so a repeated start begins a new count from
     * zero.
     */
    fun start(targetCount: Int = 15) {
        targetReps = targetCount.coerceIn(3, 50)
        completedReps = 0
        repState = 0
        framesInBottomState = 0
        consecutiveValidMotionFrames = 0
        completed = false
        prevFrameLuma = null

        // The provider future is awaited in a listener on the main executor, so binding happens on
        // the main thread. Asking for the provider can itself throw (CameraX not set up, no
        // camera), and such a failure is caught here like a failed binding.
        val cameraProviderFuture = try {
            ProcessCameraProvider.getInstance(context)
        } catch (e: Exception) {
            SafeLog.e("VideoMotionDetector", "The camera could not be opened for motion reading", e)
            return
        }
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                // KEEP_ONLY_LATEST drops frames while analysis is busy, so the differenced frames
                // are the ones actually analyzed and not always adjacent sensor frames.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                imageAnalysis.setAnalyzer(getOrCreateExecutor()) { imageProxy ->
                    processImageProxy(imageProxy)
                }

                val cameraSelector = try {
                    if (useFrontCamera && cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    } else {
                        CameraSelector.DEFAULT_BACK_CAMERA
                    }
                } catch (e: Exception) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }

                // Unbinding everything first leaves only this preview and analysis bound to the
                // lifecycle owner.
                cameraProvider.unbindAll()
                boundCamera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )
            } catch (e: Exception) {
                // If binding fails, no frames arrive, so neither callback is ever called.
                SafeLog.e("VideoMotionDetector", "The camera could not be bound for motion reading", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Every path closes the ImageProxy, which CameraX needs before it delivers the next frame to
     * the analyzer.
     */
    private fun processImageProxy(imageProxy: ImageProxy) {
        if (completed) {
            imageProxy.close()
            return
        }

        val planes = imageProxy.planes
        // Only the first plane is read, as single-byte brightness samples. Without it the frame is
        // skipped and the previous grid is kept.
        val yPlane = planes.firstOrNull()
        if (yPlane == null) {
            imageProxy.close()
            return
        }

        val buffer = yPlane.buffer
        val width = imageProxy.width
        val height = imageProxy.height
        val rowStride = yPlane.rowStride

        // Downscale to 32x32 grid (1024 pixels total)
        val gridWidth = 32
        val gridHeight = 32
        val currentFrameLuma = ByteArray(gridWidth * gridHeight)

        // Samples one pixel per cell. For a 640x480 frame, stepX = 20 and stepY = 15, so cell (x,
        // y) reads byte y*15*rowStride + x*20. Using rowStride skips any row padding.
        val stepX = width / gridWidth
        val stepY = height / gridHeight

        var index = 0
        for (y in 0 until gridHeight) {
            val bufferRowOffset = y * stepY * rowStride
            for (x in 0 until gridWidth) {
                val bufferIndex = bufferRowOffset + (x * stepX)
                // Samples past the buffer end are skipped without advancing index, so the
                // remaining grid cells stay 0.
                if (bufferIndex < buffer.capacity()) {
                    currentFrameLuma[index++] = buffer.get(bufferIndex)
                }
            }
        }

        // On the first frame there is no previous grid: nothing is counted or posted, and the
        // frame only becomes the baseline.
        val prevLuma = prevFrameLuma
        if (prevLuma != null && prevLuma.size == gridWidth * gridHeight) {
            var motionPixels = 0
            var totalDiff = 0L
            var sumDiffY = 0.0
            var sumDiffX = 0.0
            
            // Motion in the top and bottom halves of the frame
            var topHalfMotion = 0L
            var bottomHalfMotion = 0L

            for (y in 0 until gridHeight) {
                for (x in 0 until gridWidth) {
                    val pixIdx = y * gridWidth + x
                    val c = currentFrameLuma[pixIdx].toInt() and 0xFF
                    val p = prevLuma[pixIdx].toInt() and 0xFF
                    val diff = abs(c - p)

                    // Only cells that changed by more than 14 brightness levels count. Each
                    // counted cell adds its change to the total, to the position-weighted sums and
                    // to its half of the grid.
                    if (diff > 14) { // Threshold against sensor noise
                        motionPixels++
                        totalDiff += diff
                        sumDiffY += y * diff
                        sumDiffX += x * diff

                        if (y < gridHeight / 2) {
                            topHalfMotion += diff
                        } else {
                            bottomHalfMotion += diff
                        }
                    }
                }
            }

            // The mean change over all 1024 cells, scaled so that 25 levels gives 1. For example,
            // 200 cells changing by 40 give 8000 / 1024 ≈ 7.8, and 7.8 / 25 ≈ 0.31.
            val motionScore = ((totalDiff.toFloat() / (gridWidth * gridHeight)) / 25f).coerceIn(0f, 1f)
            lastMotionScore = motionScore

            // Motion-weighted centroid, normalized to 0..1
            val centroidY = if (totalDiff > 0) (sumDiffY / (totalDiff * gridHeight)).toFloat().coerceIn(0f, 1f) else 0.5f
            val centroidX = if (totalDiff > 0) (sumDiffX / (totalDiff * gridWidth)).toFloat().coerceIn(0f, 1f) else 0.5f

            // Activity type decides the motion thresholds and the rep pattern
            val isSing = actionType.equals("SINGING", ignoreCase = true)
            val isWave = actionType.equals("WAVING", ignoreCase = true)
            val isPray = actionType.contains("PRAY", ignoreCase = true) || actionType.contains("NAMAZ", ignoreCase = true)
            val isDance = actionType.equals("DANCING", ignoreCase = true)

            // 1. Core Motion Thresholds
            val minMotionPixels = when {
                isSing -> 16
                isWave -> 22
                isDance -> 24
                else -> 34
            }
            // For squats the score minimum 0.055 means a total change of at least 0.055 * 25 *
            // 1024 ≈ 1408 levels in one frame.
            val minMotionScore = when {
                isSing -> 0.035f
                isDance -> 0.045f
                else -> 0.055f
            }

            // 2. Full-cycle rep state machine
            var currentLastActionType = 0 // 1 = positive rep, -1 = negative rep
            
            // A frame counts only when both the changed-cell count and the score reach their
            // minimums; otherwise the state is held.
            val isValidRawMotion = motionPixels >= minMotionPixels && motionScore >= minMotionScore
            val repsBeforeFrame = completedReps

            if (isValidRawMotion) {
                consecutiveValidMotionFrames++
                
                if (isWave) {
                    // Check horizontal envelope bounds movements
                    val leftSide = centroidX < 0.47f
                    val rightSide = centroidX > 0.53f
                    
                    if (repState == 0 && rightSide && topHalfMotion > bottomHalfMotion * 0.8f) {
                        repState = 1 // Wave extended right (signal positive)
                        currentLastActionType = 1
                    } else if (repState == 1 && leftSide) {
                        // Right then left completes one rep; the left-first path below completes
                        // one on the return right.
                        completedReps++
                        repState = 0 // Wave returned left (rep completed!)
                        currentLastActionType = -1
                    } else if (repState == 0 && leftSide && topHalfMotion > bottomHalfMotion * 0.8f) {
                        repState = 2 // Wave extended left (signal negative)
                        currentLastActionType = -1
                    } else if (repState == 2 && rightSide) {
                        completedReps++
                        repState = 0 // Wave returned right (rep completed!)
                        currentLastActionType = 1
                    }
                } else if (isPray) {
                    // Bowing and standing posture logic.
                    // Head goes DOWN (+Y shift) and returns UP (-Y shift).
                    // 0 = STANDING/UP, 1 = BENDING/DESCENDING, 2 = PRAYING_BOW_BOTTOM, 3 = RETURNING_UP
                    if (repState == 0 && (centroidY > 0.46f || bottomHalfMotion > topHalfMotion)) {
                        repState = 1 // Begin bow
                        currentLastActionType = 1
                    } else if (repState == 1) {
                        currentLastActionType = 1
                        if (centroidY > 0.50f) {
                            framesInBottomState++
                            if (framesInBottomState >= 2) {
                                repState = 2 // Prayer bow/floor position locked
                            }
                        }
                    } else if (repState == 2) {
                        currentLastActionType = 1
                        // Head starts returning upwards
                        if (topHalfMotion >= bottomHalfMotion * 0.85f || centroidY < 0.46f) {
                            repState = 3 // Returning up
                            currentLastActionType = -1
                        }
                    } else if (repState == 3) {
                        currentLastActionType = -1
                        // Standing erect in original starting posture
                        if (centroidY <= 0.44f || topHalfMotion > bottomHalfMotion) {
                            completedReps++
                            repState = 0 // Reset / Success!
                            currentLastActionType = 0
                            framesInBottomState = 0
                        }
                    }
                } else if (isDance) {
                    // Track shifts of the motion centroid away from and back to the center
                    if (repState == 0 && (centroidX > 0.54f || centroidX < 0.46f || centroidY > 0.5f)) {
                        repState = 1 // Pop out left or right
                        // The signal is 1 for a move to the right of center and -1 for a move to
                        // the left.
                        currentLastActionType = if (centroidX > 0.5f) 1 else -1
                    } else if (repState == 1 && (abs(centroidX - 0.5f) > 0.08f || abs(centroidY - 0.5f) > 0.08f)) {
                        // Require 2 frames in deviated dance position to confirm wiggle
                        framesInBottomState++
                        if (framesInBottomState >= 2) {
                            repState = 2
                        }
                    } else if (repState == 2 && abs(centroidX - 0.5f) < 0.06f) {
                        completedReps++
                        repState = 0 // successfully came back to recenter our mass (rep completed!)
                        currentLastActionType = 0
                        framesInBottomState = 0
                    }
                } else {
                    // Squats / Jumps: center of motion shifts vertically
                    if (repState == 0 && (centroidY > 0.48f || bottomHalfMotion > topHalfMotion * 1.1f)) {
                        repState = 1 // Squatting down / Jumping / Pushing down
                        currentLastActionType = 1
                    } else if (repState == 1) {
                        currentLastActionType = 1
                        if (centroidY > 0.52f || bottomHalfMotion > topHalfMotion) {
                            framesInBottomState++
                            if (framesInBottomState >= 2) {
                                repState = 2 // Lowest point successfully reached/locked
                            }
                        }
                    } else if (repState == 2) {
                        currentLastActionType = 1
                        // Starting to come back up
                        if (topHalfMotion >= bottomHalfMotion * 0.9f || centroidY < 0.48f) {
                            repState = 3 // Ascending / extending upwards
                            currentLastActionType = -1
                        }
                    } else if (repState == 3) {
                        currentLastActionType = -1
                        // Center of mass returned up to master posture
                        if (centroidY <= 0.46f || topHalfMotion > bottomHalfMotion) {
                            completedReps++
                            repState = 0 // Reset / Rep completed!
                            currentLastActionType = 0
                            framesInBottomState = 0
                        }
                    }
                }
            } else {
                // Action stopped or below motion strength
                consecutiveValidMotionFrames = 0
                if (repState == 1 || repState == 3) {
                    framesInBottomState = 0
                }
                currentLastActionType = if (repState == 2 || repState == 1) 1 else if (repState == 3) -1 else 0
            }

            // 3. Backup heuristic: sustained valid motion counts as a rep
            val requiredContinuousConsecutiveFrames = when {
                isSing -> 18
                isDance -> 16
                isWave -> 20
                else -> 24
            }
            
            if (completedReps != repsBeforeFrame) {
                consecutiveValidMotionFrames = 0
            }
            // Applied only in state 0, so it never adds a rep in the middle of a cycle.
            if (consecutiveValidMotionFrames >= requiredContinuousConsecutiveFrames && repState == 0) {
                completedReps++
                consecutiveValidMotionFrames = 0
            }

            // For example, 6 of 15 reps gives 0.4. Extra reps still show 1.
            val percentage = (completedReps.toFloat() / targetReps.toFloat()).coerceIn(0f, 1f)
            // The completion text takes priority over every activity's text once the fraction
            // reaches 1.
            val progressInstruction = if (percentage >= 1.0f) {
                "$targetReps/$targetReps Complete! Alarm Stopped."
            } else if (isWave) {
                if (isValidRawMotion) "Wave hand side to side! ($completedReps/$targetReps)" else "Wave hand clearly in front of camera ($completedReps/$targetReps)"
            } else if (isPray) {
                if (repState == 1 || repState == 2) "Bow down in prayer... ($completedReps/$targetReps)"
                else if (repState == 3) "Rise up to complete prayer cycle ($completedReps/$targetReps)"
                else if (isValidRawMotion) "Tracking prayer posture... ($completedReps/$targetReps)"
                else "Stand in frame & perform prayer/bowing ($completedReps/$targetReps)"
            } else if (isDance) {
                if (isValidRawMotion) "\uD83D\uDD7A Rhythm locked! Keep grooving... ($completedReps/$targetReps)"
                else "Dance & groove in frame to stop alarm ($completedReps/$targetReps)"
            } else if (isSing) {
                if (isValidRawMotion) "Voice & facial motion detected! Keep singing... ($completedReps/$targetReps)"
                else "Sing or speak aloud into camera ($completedReps/$targetReps)"
            } else {
                // JUMPING shares the squat state machine, so the same states map to jump wording.
                val isJump = actionType.equals("JUMPING", ignoreCase = true)
                if (isJump) {
                    if (repState == 1 || repState == 2) "Crouch and jump! ($completedReps/$targetReps)"
                    else if (repState == 3) "Spring up high! ($completedReps/$targetReps)"
                    else "Jump up and down in frame ($completedReps/$targetReps)"
                } else {
                    if (repState == 1 || repState == 2) "Squat down deep... ($completedReps/$targetReps)"
                    else if (repState == 3) "Push up to complete rep! ($completedReps/$targetReps)"
                    else if (isValidRawMotion) "Tracking movement... Perform full rep"
                    else "Stand in frame & perform squats ($completedReps/$targetReps)"
                }
            }

            // Posted to the main thread. Frames already being analyzed can still post progress
            // after completion, but the completed check there makes onActionCompleted run only
            // once.
            val repsForPost = completedReps
            val targetForPost = targetReps
            ContextCompat.getMainExecutor(context).execute {
                onActionProgress(repsForPost, targetForPost, percentage, motionScore, currentLastActionType, progressInstruction, centroidX, centroidY)
                if (percentage >= 1.0f && !completed) {
                    completed = true
                    onActionCompleted()
                }
            }
        }

        // Stored after the comparison so the next frame is measured against this one. This also
        // stores the first frame's baseline.
        prevFrameLuma = currentFrameLuma
        imageProxy.close()
    }

    /**
     * get() blocks until the provider is ready. unbindAll releases every use case bound through
     * this provider, not just this detector's.
     */
    fun stop() {
        try {
            val cameraProvider = ProcessCameraProvider.getInstance(context).get()
            cameraProvider.unbindAll()
        } catch (e: Exception) {
            SafeLog.w("VideoMotionDetector", "Something in this part did not work", e)
        }
        try {
            // shutdown lets a running analysis finish. Clearing the field makes the next start
            // create a new executor.
            cameraExecutor?.shutdown()
            cameraExecutor = null
        } catch (e: Exception) {
            SafeLog.w("VideoMotionDetector", "Something in this part did not work", e)
        }
    }
}
