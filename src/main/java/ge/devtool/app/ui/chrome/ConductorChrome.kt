package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ConductorChromeTokens {
    val fail = Color(0xFFC62828)
    val warn = Color(0xFFB26A00)
    val textMuted = Color(0xFF5F6368)
    val indigo = Color(0xFF3F51B5)
    val neutral = Color(0xFFE3E5E8)

    @get:JvmName("getTextDim")
    val textDim: Color
        @Composable @ReadOnlyComposable get() = Color(0xFF80868B)
}

enum class PillTone(val background: Color, val text: Color) {
    Indigo(ConductorChromeTokens.indigo, Color.White),
    Neutral(ConductorChromeTokens.neutral, Color(0xFF202124)),
}

@Composable
fun Pill(text: String, tone: PillTone, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.background(tone.background, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = tone.text,
        fontSize = 11.sp,
    )
}

@Composable
fun PrimaryActionButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, enabled = enabled) { Text(label) }
}

@Composable
fun GhostActionButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick) { Text(label) }
}

@Composable
fun HDivider() = HorizontalDivider()

fun Modifier.uiId(id: String): Modifier = testTag(id)
