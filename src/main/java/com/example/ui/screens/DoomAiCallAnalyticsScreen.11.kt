/*
 * Renders two pieces of a call-analytics view: a colour legend and a column chart. ColumnChart
 * takes the tallest value as its scale, or shows a caption when no value is above zero. Otherwise
 * it builds an accessibility description and passes its data, styles and the Canvas DrawScope to
 * columnChartCanvas for drawing. ChartKeyRow lays out colour and name pairs independently of the
 * chart.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens

// Legend row: a coloured dot and a label per entry, each taking an equal share of the width.
@Composable
private fun ChartKeyRow(look: DoomAiLook, entries: List<Pair<String, Color>>) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.md),
    verticalAlignment = Alignment.Top,
  ) {
    // Each entry gets weight 1, so three entries split the width left after spacing into equal
    // thirds, and long names wrap to two lines instead of widening their share.
    for ((name, color) in entries) {
      Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(modifier = Modifier.size(10.dp).background(color, CircleShape))
        Text(
          text = name,
          modifier = Modifier.padding(start = AppTokens.Spacing.sm),
          color = look.scheme.text.caption,
          maxLines = 2,
          style = look.bodyStyle(),
        )
      }
    }
  }
}

/**
 * A column chart drawn on a Canvas, with a content description giving the column count and the
 * tallest value. Shows a caption instead when there is nothing to plot.
 */
@Composable
private fun ColumnChart(
  look: DoomAiLook,
  values: List<Int>,
  labels: List<String>,
  extras: List<Int>,
  colours: List<DoomAiPartColours>,
  calls: Color? = null,
  activeIndex: Int = -1,
  height: Dp = 132.dp,
) {
  val colors = look.scheme
  val measurer = rememberTextMeasurer()
  val labelStyle = look.chartLabelStyle().copy(color = colors.text.caption)
  val valueStyle = look.chartLabelStyle().copy(color = colors.text.body, fontWeight = FontWeight.Bold)
  // An empty list gives null and so 0; a list of all zeros such as [0, 0] also gives 0, so both
  // cases take the caption branch below.
  val max = values.maxOrNull() ?: 0
  if (values.isEmpty() || max <= 0) {
    Text(
      text = "No calls in this period.",
      color = colors.text.caption,
      style = look.bodyStyle(),
    )
    return
  }
  // Keyed on values alone, which is enough because max comes from values; for [3, 7, 2] it reads
  // three columns with the tallest at 7.
  val desc = remember(values) {
    "A chart of ${values.size} columns. The tallest one shows $max."
  }
  Canvas(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(height)
        .semantics { contentDescription = desc },
  ) {
    // Arguments are positional, so their order must match the parameters of columnChartCanvas; the
    // last one, this, is the Canvas DrawScope.
    columnChartCanvas(
      values,
      measurer,
      valueStyle,
      max,
      labelStyle,
      extras,
      colours,
      calls,
      activeIndex,
      labels,
      this,
    )
  }
}
