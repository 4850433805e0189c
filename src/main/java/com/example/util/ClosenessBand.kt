package com.example.util

/**
 * How close a score sits to the cutoff, in coarse bands from closest
 * ([VERY_CLOSE]) to farthest ([FAR]).
 */
enum class ClosenessBand { VERY_CLOSE, CLOSER, WARM, FAR }
