/*
 * Holds two composable lambdas built once as object fields, so callers reuse the same instances
 * instead of creating new ones per composition; each is wrapped by composableLambdaInstance with a
 * fixed integer key and false as its tracked flag.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

// Shared composable lambdas for SessionCard: the "NEW" badge and the small loading spinner.
internal object `ComposableSingletons$SessionCardKt` {
  /**
   * Takes an AnimatedVisibilityScope receiver but never uses it; modifier order matters: the first
   * end padding sits outside the border, and the second padding sits inside it, around the text.
   */
  internal val `lambda$-1974490058`: @Composable AnimatedVisibilityScope.() -> Unit = composableLambdaInstance(
    -1974490058,
    false,
    @Composable { animatedVisibilityScope: AnimatedVisibilityScope ->
      Text(
        text = "NEW",
        modifier = Modifier
          .padding(end = 6.dp)
          .border(1.dp, Seq1.teal(0.3f), R4)
          .padding(vertical = 1.dp, horizontal = 4.dp),
        style = mono(
          size = 8,
          track = Track.widest,
        ),
        color = Seq1.teal,
      )
    },
  ) as @Composable AnimatedVisibilityScope.() -> Unit

  internal val `lambda$2039649327`: @Composable () -> Unit = composableLambdaInstance(
    2039649327,
    false,
    @Composable {
      // With no progress value given, this spinner is indeterminate and keeps animating.
      CircularProgressIndicator(
        modifier = Modifier.size(14.dp),
        color = Seq1.teal(0.6f),
        strokeWidth = 1.5.dp,
      )
    },
  ) as @Composable () -> Unit
}
