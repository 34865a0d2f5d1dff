package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A placeholder icon: one solid shape, drawn in the caller's tint. */
class IconDef(val shape: Shape)

object ConductorIcons {
    val Close = IconDef(CutCornerShape(50))
    val Info = IconDef(CircleShape)
    val Refresh = IconDef(RoundedCornerShape(30))
    val Clock = IconDef(RectangleShape)
}

@JvmName("Icon")
@Composable
fun Icon(
    icon: IconDef,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    tint: Color = ConductorChromeTokens.textMuted,
    contentDescription: String? = null,
) {
    Box(modifier.size(size).background(tint, icon.shape))
}
