/*
 * The native glass dock: a capsule drawn with the backdrop library over the recorded WebView
 * layer, holding the DOCK_TABS as icon and label, with an indicator under the selected tab.
 * The page's index comes in through syncCurrentIndex; a tap sets the shared index with
 * applyCurrentIndex, and observeSelection animates the indicator to it and reports it. A
 * horizontal drag moves the bar with dragOffset, points the indicator at the tab under the finger
 * with animateToIndex, and on release selects that tab and springs the bar back with resetOffset.
 */
package com.norbelix.chat.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** How far the bar may be dragged sideways: its margin to the screen edge. */
private val SIDE_MARGIN = 16.dp

/**
 * The glass dock. selectedIndex is the tab the page shows; onTabSelected gets the index of a tab
 * picked on the dock. nav3btnFlag is true with the 3-button navigation bar, whose height the bar
 * keeps clear of; over the gesture handle it keeps a wider gap. barAlpha is the opacity of the
 * white surface laid over the glass.
 */
@Composable
fun GlassDock(
    backdrop: Backdrop,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    nav3btnFlag: Boolean,
    barAlpha: Float,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val currentIndex = remember { mutableIntStateOf(selectedIndex) }
    val dampedDrag = remember(scope) { DampedDragAnimation(scope, selectedIndex.toFloat()) }
    val offsetAnimation = remember { Animatable(0f) }
    val panelResetSpec = remember { spring<Float>(dampingRatio = 0.5f, stiffness = Spring.StiffnessMedium) }
    val onSelected by rememberUpdatedState(onTabSelected)

    // Relaunched for each new index from the page; observeSelection then moves the indicator.
    LaunchedEffect(selectedIndex) { syncCurrentIndex(selectedIndex, currentIndex) }
    LaunchedEffect(currentIndex, dampedDrag) { observeSelection(currentIndex, dampedDrag) { onSelected(it) } }

    val density = LocalDensity.current
    val maxWidthState = remember(density) { mutableFloatStateOf(with(density) { SIDE_MARGIN.toPx() }) }
    val navBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val shape = RoundedCornerShape(32.dp)
    Box(modifier.padding(start = SIDE_MARGIN, end = SIDE_MARGIN, bottom = navBar + if (nav3btnFlag) 6.dp else 12.dp)) {
        Row(
            Modifier
                .offset { IntOffset(offsetAnimation.value.roundToInt(), 0) }
                .drawBackdrop(
                    backdrop = backdrop,
                    shape = { shape },
                    effects = {
                        vibrancy()
                        blur(8.dp.toPx())
                        lens(16.dp.toPx(), 32.dp.toPx())
                    },
                    onDrawSurface = { drawRect(Color.White.copy(alpha = barAlpha)) },
                )
                .fillMaxWidth()
                .height(64.dp)
                .pointerInput(Unit) {
                    // The tab under x, from the bar's own width.
                    fun tabAt(x: Float): Int =
                        (x * DOCK_TABS.size / size.width).toInt().coerceIn(0, DOCK_TABS.size - 1)
                    var dragIndex = -1
                    detectDragGestures(
                        onDragStart = { dragIndex = tabAt(it.x) },
                        onDragEnd = {
                            applyCurrentIndex(currentIndex, dragIndex)
                            scope.launch { resetOffset(offsetAnimation, panelResetSpec) }
                        },
                        onDragCancel = { scope.launch { resetOffset(offsetAnimation, panelResetSpec) } },
                    ) { change, dragAmount ->
                        scope.launch { dragOffset(offsetAnimation, dragAmount, maxWidthState) }
                        val index = tabAt(change.position.x)
                        if (index != dragIndex) {
                            dragIndex = index
                            animateToIndex(dampedDrag, index)
                        }
                    }
                }
                .drawBehind {
                    val tabWidth = size.width / DOCK_TABS.size
                    val inset = 4.dp.toPx()
                    drawRoundRect(
                        color = Color.Black.copy(alpha = 0.08f),
                        topLeft = Offset(dampedDrag.value * tabWidth + inset, inset),
                        size = Size(tabWidth - 2 * inset, size.height - 2 * inset),
                        cornerRadius = CornerRadius(size.height / 2),
                    )
                },
        ) {
            DOCK_TABS.forEachIndexed { index, tab ->
                val selected = index == currentIndex.intValue
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(selected, interactionSource = null, indication = null, role = Role.Tab) {
                            applyCurrentIndex(currentIndex, index)
                        },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(tab.icon),
                        contentDescription = null,
                        modifier = Modifier.size(if (selected) 26.dp else 22.dp),
                        alpha = if (selected) 1f else 0.45f,
                    )
                    BasicText(
                        text = tab.label,
                        style = TextStyle(
                            color = if (selected) Color(0xFF1A1A1A) else Color(0xFF6B6B6B),
                            fontSize = 11.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}
