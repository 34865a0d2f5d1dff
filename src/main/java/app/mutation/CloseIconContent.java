/*
 * Supplies a shared composable that draws the close icon at size 11, tinted with the dim text
 * colour. One static lambda wraps the private closeIcon function, and callers reach it through
 * INSTANCE and the getter.
 */
package app.mutation;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Holds the composable lambda that draws a small, dimmed close icon.
public final class CloseIconContent {
  public static final CloseIconContent INSTANCE = new CloseIconContent();

  /**
   * The lambda is built once when the class loads, and every getter call returns that same object.
   * Its key matches the key in closeIcon's FunctionKeyMeta.
   */
  private static Function2<Composer, Integer, Unit> closeIconLambda =
      (Function2) ComposableLambdaKt.composableLambdaInstance(
          -2030260791,
          false,
          (Function2<Composer, Integer, Unit>) (composer, changed) -> closeIcon(composer, changed));

  public final Function2<Composer, Integer, Unit> getCloseIconLambda() {
    return closeIconLambda;
  }

  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  @FunctionKeyMeta(key = -2030260791, startOffset = 4554, endOffset = 4680)
  private static final Unit closeIcon(Composer $composer, int $changed) {
    // With $changed = 2, the low two bits equal 2, so the first argument is false and the body may
    // be skipped.
    if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
      IconDef close = ConductorIcons.INSTANCE.getClose();
      int size = 11;
      long tint = ConductorChromeTokens.INSTANCE.getTextDim($composer, 6);
      ConductorIconsKt.Icon(
          close, null, size, tint, null, $composer,
          0x180 | IconDef.$stable, 18);
    } else {
      // When the body is skipped, the composer still has to move past this group's content.
      $composer.skipToGroupEnd();
    }
    return Unit.INSTANCE;
  }
}
