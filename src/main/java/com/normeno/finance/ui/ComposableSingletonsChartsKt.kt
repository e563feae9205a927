package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.normeno.finance.ui.theme.AppColors

/**
 * Properties here initialize top to bottom. [sampleChart] passes [sampleChartContent] as its
 * content, so [sampleChartContent] must stay declared above it, or it would still be null when
 * read. Each lambda is built once and shared by every caller.
 */
public object `ComposableSingletons$ChartsKt` {
  // Icon for stepping to the previous data point
  internal val previousIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ChevronLeft,
      contentDescription = "Titik sebelumnya",
      modifier = Modifier.size(20.dp),
    )
  }

  // Icon for stepping to the next data point
  internal val nextIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ChevronRight,
      contentDescription = "Titik berikutnya",
      modifier = Modifier.size(20.dp),
    )
  }

  // Sample chart content with sales, cash out and cash in series
  internal val sampleChartContent: @Composable () -> Unit = {
    Column(
      modifier = Modifier.padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // The 12.dp spacing from the Column separates this title from the chart below.
      Text(
        text = "Pergerakan usaha",
        style = MaterialTheme.typography.titleLarge,
      )
      // Every series has one value per label, seven each, in label order from "Sen" to "Min", so
      // index i in each list belongs to the same label. For example, the last label pairs sales
      // 5,000,000 with cash in 4,200,000 and cash out 1,800,000.
      FinanceChart(
        labels = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min"),
        series = listOf(
          ChartSeries(
            name = "Penjualan",
            values = listOf(
              2_000_000.0,
              3_000_000.0,
              2_500_000.0,
              4_000_000.0,
              4_400_000.0,
              3_800_000.0,
              5_000_000.0,
            ),
            color = AppColors.chartSales,
          ),
          ChartSeries(
            name = "Kas keluar",
            values = listOf(
              1_000_000.0,
              1_500_000.0,
              1_000_000.0,
              2_000_000.0,
              1_600_000.0,
              2_000_000.0,
              1_800_000.0,
            ),
            color = AppColors.chartOut,
          ),
          ChartSeries(
            name = "Kas masuk",
            values = listOf(
              1_500_000.0,
              2_000_000.0,
              2_800_000.0,
              3_000_000.0,
              3_500_000.0,
              3_200_000.0,
              4_200_000.0,
            ),
            color = AppColors.chartIn,
          ),
        ),
      )
    }
  }

  // Sample chart wrapped in a chart-coloured surface
  internal val sampleChart: @Composable () -> Unit = {
    Surface(
      color = AppColors.chartSurface,
      content = sampleChartContent,
    )
  }

  // Chart whose only series has no values
  internal val sampleEmptyChart: @Composable () -> Unit = {
    FinanceChart(
        labels = listOf("Jan", "Feb"),
        series = listOf(
          ChartSeries("Penjualan", listOf(null, null), AppColors.chartSales),
        ),
      )
  }
}
