/*
 * Finds the four corners of a page in a small luminance image. One Otsu threshold splits the
 * pixels into a bright mask and its complement, a dark mask. Each mask goes through evaluate: gap
 * closing, keeping the largest connected shape, projection and fill tests, a solidity test against
 * the raw mask, then corner fitting. Corner fitting takes the row extremes, builds their convex
 * hull, fits the minimum-area rectangle and orders its corners. The two candidates are compared by
 * score. All helpers are pure functions over freshly allocated arrays, so nothing is shared
 * between calls.
 */
package com.example.util

import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Locates a rectangular document in a low-resolution luminance buffer.
 *
 * The approach, in order:
 * 1. Threshold the buffer with Otsu's method, in both orientations.
 * 2. Fill each row and then each column between its outermost set pixels.
 * 3. Keep the single largest 8-connected shape.
 * 4. Check its footprint, fill and solidity, then fit the minimum-area
 *    rectangle around its outline and order the corners.
 */
object DocumentEdgeDetector {

    /** Minimum share of the traced span rectangle that the shape must fill. */
    private const val MIN_FILL_RATIO = 0.4

    /**
     * Minimum share of interior shape pixels that must have a solid
     * neighbourhood. Candidates below this solidity are rejected.
     */
    private const val MIN_SOLIDITY = 0.6

    /** A span rectangle smaller than this fraction of the frame is rejected. */
    private const val MIN_PAGE_AREA_FRACTION = 0.02

    /** Below this side the frame, or the traced span, is too small to use. */
    private const val MIN_IMAGE_SIDE = 16

    /** Near-uniform frames cannot split cleanly into foreground and background. */
    private const val MIN_LUMINANCE_SPREAD = 12.0

    /**
     * Traces the document in the buffer and returns its four corners in the
     * buffer's own pixel coordinates, or null when nothing plausibly is a document.
     *
     * Paper can read brighter or darker than its background, so both threshold
     * orientations are traced and the higher-scoring candidate is returned.
     *
     * @param luminance one lightness value per pixel, row-major.
     * @param width buffer width; must be at least [MIN_IMAGE_SIDE].
     * @param height buffer height; must be at least [MIN_IMAGE_SIDE].
     */
    fun detectDocumentBounds(luminance: DoubleArray, width: Int, height: Int): EdgeBounds? {
        if (width <= 0 || height <= 0) return null
        val total = width * height
        // Only the first width * height values are read; a shorter buffer is rejected rather than
        // indexed out of range.
        if (luminance.size < total) return null
        if (width < MIN_IMAGE_SIDE || height < MIN_IMAGE_SIDE) return null

        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE
        for (i in 0 until total) {
            val value = luminance[i]
            if (value < min) min = value
            if (value > max) max = value
        }
        // Example: a frame whose values all lie between 100 and 110 has a spread of 10, below 12,
        // and returns null before any thresholding.
        if (max - min < MIN_LUMINANCE_SPREAD) return null

        val histogram = IntArray(256)
        for (i in 0 until total) {
            // Values are truncated into 256 bins and clamped, so 127.9 lands in bin 127, 300 in
            // bin 255 and -4 in bin 0.
            histogram[luminance[i].toInt().coerceIn(0, 255)]++
        }
        val threshold = otsuThreshold(histogram, total)
        val bright = BooleanArray(total) { luminance[it] > threshold }
        // The two masks are exact complements, so every pixel belongs to exactly one orientation.
        val dark = BooleanArray(total) { luminance[it] <= threshold }

        val brightCandidate = evaluate(bright, width, height, total)
        val darkCandidate = evaluate(dark, width, height, total)
        if (brightCandidate == null) return darkCandidate?.bounds
        if (darkCandidate == null) return brightCandidate.bounds
        // On equal scores the bright orientation wins.
        return if (brightCandidate.score >= darkCandidate.score) brightCandidate.bounds else darkCandidate.bounds
    }

    /**
     * Pairs the fitted corners with the score used to choose between the two orientations.
     */
    private class Candidate(val bounds: EdgeBounds, val score: Double)

    /**
     * Traces one threshold orientation. Returns null when nothing in it
     * plausibly is a document.
     */
    private fun evaluate(
        mask: BooleanArray,
        width: Int,
        height: Int,
        total: Int,
    ): Candidate? {
        /**
         * The shape comes from the gap-closed mask, while the solidity test further down also
         * consults the unclosed mask.
         */
        val shape = largestShape(closeGaps(mask, width, height), width, height) ?: return null

        var area = 0
        shape.forEach { if (it) area++ }
        if (area == 0) return null

        // Project the shape onto each axis and read its footprint from the
        // longest run of well-filled columns and rows.
        val columns = IntArray(width)
        val rows = IntArray(height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                if (shape[offset + x]) {
                    columns[x]++
                    rows[y]++
                }
            }
        }
        /**
         * The footprint is the densest contiguous band on each axis, so a thin tail of the shape
         * falling below 30% of the peak count is cut off.
         */
        val horizontal = longestRun(columns) ?: return null
        val vertical = longestRun(rows) ?: return null
        val left = horizontal.first
        val right = horizontal.last
        val top = vertical.first
        val bottom = vertical.last
        val spanX = right - left + 1
        val spanY = bottom - top + 1
        if (spanX < MIN_IMAGE_SIDE || spanY < MIN_IMAGE_SIDE) return null

        /**
         * Example: in a 100 x 100 frame the limit is 200 pixels, so a 16 x 16 span (256) passes,
         * while anything thinner is already stopped by the side check above.
         */
        if (spanX.toDouble() * spanY < MIN_PAGE_AREA_FRACTION * total.toDouble()) return null

        // Share of the span rectangle covered by the shape.
        var filled = 0
        for (y in top..bottom) {
            val offset = y * width
            for (x in left..right) {
                if (shape[offset + x]) filled++
            }
        }
        /**
         * Because the span is computed from the same shape, filled is at least 1 here and the
         * ratio lies in (0, 1].
         */
        val fillRatio = filled.toDouble() / (spanX.toDouble() * spanY)
        if (fillRatio < MIN_FILL_RATIO) return null

        // Reject speckle: most shape pixels must sit in a solid neighbourhood.
        if (solidityOf(mask, shape, width, height) < MIN_SOLIDITY) return null

        // Fit the corners to the shape's own outline.
        val bounds = pageCorners(shape, width, height) ?: return null

        // Higher fill scores better; a larger share of the frame is penalised.
        return Candidate(bounds, fillRatio - spanX.toDouble() * spanY / total * 0.5)
    }

    /**
     * Fills every row, then every column, between its outermost set pixels,
     * so a fragmented document reads as one solid sheet.
     */
    private fun closeGaps(mask: BooleanArray, width: Int, height: Int): BooleanArray =
        fillColumns(fillRows(mask, width, height), width, height)

    /**
     * Reads outermost pixels from the input mask and writes into a copy, so filling one row never
     * affects another row.
     */
    private fun fillRows(mask: BooleanArray, width: Int, height: Int): BooleanArray {
        val out = mask.copyOf()
        for (y in 0 until height) {
            val offset = y * width
            var first = -1
            var last = -1
            for (x in 0 until width) if (mask[offset + x]) {
                if (first < 0) first = x
                last = x
            }
            if (first >= 0 && first <= last) {
                for (x in first..last) out[offset + x] = true
            }
        }
        return out
    }

    /**
     * Same as fillRows along columns. In closeGaps it receives the row-filled mask, so vertical
     * gaps are closed after horizontal ones.
     */
    private fun fillColumns(mask: BooleanArray, width: Int, height: Int): BooleanArray {
        val out = mask.copyOf()
        for (x in 0 until width) {
            var first = -1
            var last = -1
            for (y in 0 until height) if (mask[y * width + x]) {
                if (first < 0) first = y
                last = y
            }
            if (first >= 0 && first <= last) {
                for (y in first..last) out[y * width + x] = true
            }
        }
        return out
    }

    /**
     * Returns a mask of the largest foreground component, or null when the
     * mask has no foreground. Eight-connectivity, iterative flood fill.
     */
    private fun largestShape(mask: BooleanArray, width: Int, height: Int): BooleanArray? {
        val total = width * height
        // A label of -1 marks an unvisited pixel. Pixels are labelled when enqueued, not when
        // dequeued, so each enters the queue at most once and a queue of total slots cannot
        // overflow.
        val label = IntArray(total) { -1 }
        val queue = IntArray(total)
        var nextLabel = 0
        var bestLabel = -1
        var bestArea = 0

        for (start in 0 until total) {
            if (!mask[start] || label[start] >= 0) continue
            val current = nextLabel++
            var head = 0
            var tail = 0
            label[start] = current
            queue[tail++] = start
            var area = 0
            while (head < tail) {
                val pixel = queue[head++]
                area++
                val px = pixel % width
                val py = pixel / width
                for (dy in -1..1) {
                    val ny = py + dy
                    if (ny !in 0 until height) continue
                    for (dx in -1..1) {
                        if (dx == 0 && dy == 0) continue
                        val nx = px + dx
                        if (nx !in 0 until width) continue
                        val next = ny * width + nx
                        if (mask[next] && label[next] < 0) {
                            label[next] = current
                            queue[tail++] = next
                        }
                    }
                }
            }
            // Strict comparison keeps the earliest component in row-major scan order when two have
            // equal area.
            if (area > bestArea) {
                bestArea = area
                bestLabel = current
            }
        }
        if (bestLabel < 0) return null
        return BooleanArray(total) { label[it] == bestLabel }
    }

    /**
     * The longest contiguous run whose counts are at least 30% of the peak
     * count (and at least one), or null when all counts are zero.
     */
    private fun longestRun(counts: IntArray): IntRange? {
        var peak = 0
        for (c in counts) if (c > peak) peak = c
        if (peak <= 0) return null
        // Example: peak 3 gives 0.9, truncated to 0 and raised to 1. Peak 10 gives a minimum of 3.
        val minimum = (peak * 0.3).toInt().coerceAtLeast(1)
        var bestStart = -1
        var bestLength = 0
        var start = -1
        var length = 0
        for (i in counts.indices) {
            if (counts[i] >= minimum) {
                if (start < 0) start = i
                length++
            } else if (start >= 0) {
                // Example: counts [0,5,10,2,8,9,0] with minimum 3 yield runs 1..2 and 4..5. Both
                // have length 2, and the strict comparison keeps the first.
                if (length > bestLength) {
                    bestStart = start
                    bestLength = length
                }
                start = -1
                length = 0
            }
        }
        // Closes a run that reaches the last index, which the loop never terminates itself.
        if (start >= 0 && length > bestLength) {
            bestStart = start
            bestLength = length
        }
        if (bestStart < 0 || bestLength <= 0) return null
        // The range is exclusive at its end, so last is bestStart + bestLength - 1.
        return bestStart until bestStart + bestLength
    }

    /**
     * Share of the interior pixels set in both [mask] and [shape] that have at
     * least five of their eight neighbours set in both as well.
     */
    private fun solidityOf(mask: BooleanArray, shape: BooleanArray, width: Int, height: Int): Double {
        var interior = 0
        var filledInterior = 0
        // Border rows and columns are skipped, so every neighbour index below stays inside the
        // buffer.
        for (y in 1 until height - 1) {
            val offset = y * width
            for (x in 1 until width - 1) {
                val index = offset + x
                // Pixels added only by gap closing are not set in mask, so they neither count as
                // interior nor lend solidity to their neighbours.
                if (mask[index] && shape[index]) {
                    interior++
                    var solid = 0
                    for (dy in -1..1) {
                        for (dx in -1..1) {
                            if (dx == 0 && dy == 0) continue
                            if (mask[index + dy * width + dx] && shape[index + dy * width + dx]) solid++
                        }
                    }
                    if (solid >= 5) filledInterior++
                }
            }
        }
        // With no interior pixels the result is 0.0, which evaluate always rejects as below
        // MIN_SOLIDITY.
        if (interior == 0) return 0.0
        return filledInterior.toDouble() / interior
    }

    /**
     * The four corners of the minimum-area rectangle around the shape's
     * outline, or null when the shape is degenerate.
     */
    private fun pageCorners(shape: BooleanArray, width: Int, height: Int): EdgeBounds? {
        // Only each row's leftmost and rightmost pixels are collected, at most two per row. Every
        // shape pixel lies on the horizontal segment between its row's extremes, so these points
        // span the same convex hull as the whole shape.
        val points = ArrayList<IntArray>()
        for (y in 0 until height) {
            val offset = y * width
            var leftmost = -1
            var rightmost = -1
            for (x in 0 until width) {
                if (shape[offset + x]) {
                    if (leftmost < 0) leftmost = x
                    rightmost = x
                }
            }
            if (leftmost >= 0) {
                points.add(intArrayOf(leftmost, y))
                points.add(intArrayOf(rightmost, y))
            }
        }
        if (points.size < 3) return null
        val hull = convexHull(points)
        if (hull.size < 3) return null
        val rectangle = smallestRectangle(hull) ?: return null
        return straighten(rectangle)
    }

    /** Andrew's monotone chain. Returns the hull in counter-clockwise order. */
    private fun convexHull(points: List<IntArray>): List<IntArray> {
        if (points.size < 3) return points
        // Sorting by x, then y, is what lets the lower and upper chains be built in single forward
        // and backward passes.
        val sorted = points.sortedWith(compareBy<IntArray>({ it[0] }, { it[1] }))
        val lower = ArrayList<IntArray>(sorted.size)
        for (p in sorted) {
            // Popping on a cross product of zero as well as a negative one drops collinear and
            // repeated points, so hull vertices are distinct corners.
            while (lower.size >= 2 &&
                cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 0
            ) lower.removeAt(lower.size - 1)
            lower.add(p)
        }
        val upper = ArrayList<IntArray>(sorted.size)
        for (i in sorted.indices.reversed()) {
            val p = sorted[i]
            while (upper.size >= 2 &&
                cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 0
            ) upper.removeAt(upper.size - 1)
            upper.add(p)
        }
        val hull = ArrayList<IntArray>(lower.size + upper.size)
        // The last point of each chain is the first point of the other, so it is left out to avoid
        // duplicates.
        for (i in 0 until lower.size - 1) hull.add(lower[i])
        for (i in 0 until upper.size - 1) hull.add(upper[i])
        return hull
    }

    /**
     * Twice the signed area of triangle o, a, b, computed in Long so that the products of pixel
     * differences cannot overflow Int.
     */
    private fun cross(o: IntArray, a: IntArray, b: IntArray): Long =
        (a[0] - o[0]).toLong() * (b[1] - o[1]) - (a[1] - o[1]).toLong() * (b[0] - o[0])

    /**
     * The minimum-area rectangle that fits a convex hull. The optimal
     * rectangle has one side flush with a hull edge (rotating calipers), so
     * testing every edge direction finds it exactly.
     */
    private fun smallestRectangle(hull: List<IntArray>): EdgeBounds? {
        var bestArea = Double.MAX_VALUE
        var best: EdgeBounds? = null
        val vertices = hull.size
        for (i in 0 until vertices) {
            val a = hull[i]
            val b = hull[(i + 1) % hull.size]
            val dx = (b[0] - a[0]).toDouble()
            val dy = (b[1] - a[1]).toDouble()
            val length = sqrt(dx * dx + dy * dy)
            // Edges of near-zero length give no usable direction. If every edge is skipped, best
            // stays null and pageCorners returns null.
            if (length < 1e-6) continue
            val ux = dx / length
            val uy = dy / length
            // (vx, vy) is the edge direction turned by 90 degrees, so u measures distance along
            // the edge and v distance across it, both from vertex a.
            val vx = -uy
            val vy = ux

            var minU = Double.MAX_VALUE
            var maxU = -Double.MAX_VALUE
            var minV = Double.MAX_VALUE
            var maxV = -Double.MAX_VALUE
            for (p in hull) {
                val px = (p[0] - a[0]).toDouble()
                val py = (p[1] - a[1]).toDouble()
                val u = px * ux + py * uy
                val v = px * vx + py * vy
                if (u < minU) minU = u
                if (u > maxU) maxU = u
                if (v < minV) minV = v
                if (v > maxV) maxV = v
            }
            // Example: square hull (0,0),(10,0),(10,10),(0,10) with edge (0,0)->(10,0) gives u and
            // v both spanning 0..10. The area is 100 and the corners are
            // (0,0),(10,0),(10,10),(0,10).
            val area = (maxU - minU) * (maxV - minV)
            // Strict comparison keeps the first edge when several give the same area.
            if (area < bestArea) {
                bestArea = area
                best = EdgeBounds(
                    cornerX(a, ux, uy, vx, vy, minU, minV), cornerY(a, ux, uy, vx, vy, minU, minV),
                    cornerX(a, ux, uy, vx, vy, maxU, minV), cornerY(a, ux, uy, vx, vy, maxU, minV),
                    cornerX(a, ux, uy, vx, vy, maxU, maxV), cornerY(a, ux, uy, vx, vy, maxU, maxV),
                    cornerX(a, ux, uy, vx, vy, minU, maxV), cornerY(a, ux, uy, vx, vy, minU, maxV),
                )
            }
        }
        return best
    }

    /**
     * Maps a (u, v) pair back to image x as a + u * U + v * V; cornerY does the same for y.
     */
    private fun cornerX(a: IntArray, ux: Double, uy: Double, vx: Double, vy: Double, u: Double, v: Double): Float =
        (a[0] + u * ux + v * vx).toFloat()

    private fun cornerY(a: IntArray, ux: Double, uy: Double, vx: Double, vy: Double, u: Double, v: Double): Float =
        (a[1] + u * uy + v * vy).toFloat()

    /**
     * Orders the corners of [bounds] by angle around their centroid, starting
     * from the corner with the smallest x + y (the top-left).
     */
    private fun straighten(bounds: EdgeBounds): EdgeBounds {
        val points = bounds.cornerPairs().map { doubleArrayOf(it.first.toDouble(), it.second.toDouble()) }
        val centroidX = points.sumOf { it[0] } / points.size
        val centroidY = points.sumOf { it[1] } / points.size
        // In image coordinates y grows downward, so ascending atan2 visits the corners clockwise
        // on screen, starting from the left.
        val clockwise = points.sortedBy {
            atan2(it[1] - centroidY, it[0] - centroidX)
        }
        // Example: corners (0,0),(10,0),(10,10),(0,10) around centroid (5,5) sort by angles -3π/4,
        // -π/4, π/4, 3π/4. (0,0) has the smallest x + y, giving top-left, top-right, bottom-right,
        // bottom-left.
        val start = clockwise.indices.minByOrNull { clockwise[it][0] + clockwise[it][1] } ?: 0
        // Rotating the list moves the chosen start to the front while keeping the cyclic order.
        val ordered = clockwise.drop(start) + clockwise.take(start)
        return EdgeBounds(
            ordered[0][0].toFloat(), ordered[0][1].toFloat(),
            ordered[1][0].toFloat(), ordered[1][1].toFloat(),
            ordered[2][0].toFloat(), ordered[2][1].toFloat(),
            ordered[3][0].toFloat(), ordered[3][1].toFloat(),
        )
    }

    /**
     * Otsu's method: the threshold maximising the between-class variance of
     * the foreground and the background.
     */
    private fun otsuThreshold(histogram: IntArray, total: Int): Double {
        var sum = 0.0
        for (i in 0 until 256) sum += i.toDouble() * histogram[i]
        var sumBackground = 0.0
        var weightBackground = 0
        var bestVariance = -1.0
        var threshold = 128
        var pixelsBelow = 0
        // At bin i, the background is every pixel in bins 0..i and the foreground is the rest. The
        // loop stops once no foreground is left, because the foreground mean would then divide by
        // zero.
        for (i in 0 until 256) {
            pixelsBelow += histogram[i]
            if (pixelsBelow == 0) continue
            val weightForeground = total - pixelsBelow
            if (weightForeground == 0) break
            weightBackground += histogram[i]
            sumBackground += i.toDouble() * histogram[i]
            val meanBackground = sumBackground / weightBackground
            val meanForeground = (sum - sumBackground) / weightForeground
            val separation = meanBackground - meanForeground
            // Between-class variance without its 1/total² factor, which does not change which bin
            // maximises it.
            val variance = weightBackground.toDouble() * weightForeground * separation * separation
            // Strict comparison keeps the lowest bin among ties. The returned value is that bin
            // index, and detectDocumentBounds treats luminance strictly above it as bright.
            if (variance > bestVariance) {
                bestVariance = variance
                threshold = i
            }
        }
        return threshold.toDouble()
    }
}
