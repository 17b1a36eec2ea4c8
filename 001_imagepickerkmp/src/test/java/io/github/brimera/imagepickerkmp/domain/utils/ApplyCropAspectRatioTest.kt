/*
 * Tests applyCropAspectRatio, which reshapes a crop rect to a named ratio within a canvas. The
 * cases cover "Free" returning the same object, which side is kept for wide and tall ratios,
 * capping at the canvas size, a 20 px inset from the edges, and an unknown ratio behaving like
 * 1:1. Most cases use a 1000×1000 canvas.
 */
package io.github.brimera.imagepickerkmp.domain.utils

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ApplyCropAspectRatioTest {
    private val canvas = Size(1000f, 1000f)

    private fun assertSize(width: Float, height: Float, rect: Rect) {
        // A tolerance of 0.01 absorbs float rounding, as in 200 × 16 / 9 ≈ 355.56.
        assertEquals(width, rect.width, 0.01f)
        assertEquals(height, rect.height, 0.01f)
    }

    @Test
    fun freeKeepsTheRectAsItIs() {
        val rect = Rect(-5f, 0f, 2000f, 30f)
        // assertSame shows that even a rect reaching past the canvas is handed back as the same
        // object.
        assertSame(rect, applyCropAspectRatio(rect, "Free", canvas))
    }

    @Test
    fun wideRatiosKeepTheHeightAndTallOnesTheWidth() {
        // The rect is 200 wide and 300 high. 4:3 keeps the height, giving 400×300; 1:1 gives
        // 300×300; 9:16 keeps the width, giving 200×≈355.56.
        val rect = Rect(300f, 300f, 500f, 600f)
        assertSize(400f, 300f, applyCropAspectRatio(rect, "4:3", canvas))
        assertSize(300f, 300f, applyCropAspectRatio(rect, "1:1", canvas))
        assertSize(200f, 200f * 16f / 9f, applyCropAspectRatio(rect, "9:16", canvas))
    }

    @Test
    fun aSidePastTheCanvasIsCappedAndTheOtherDerived() {
        // 16:9 from a height of 800 wants 1422 wide: capped at 960, which gives 540 high.
        assertSize(960f, 540f, applyCropAspectRatio(Rect(0f, 0f, 500f, 800f), "16:9", Size(1000f, 600f)))
        // 1:1 from a height of 500 fits the width but not the 260 px of height: the height is pinned.
        assertSize(260f, 260f, applyCropAspectRatio(Rect(0f, 0f, 500f, 500f), "1:1", Size(1000f, 300f)))
    }

    @Test
    fun theResultStaysTwentyPixelsInsideTheCanvas() {
        val corner = applyCropAspectRatio(Rect(0f, 0f, 300f, 300f), "4:3", canvas)
        // A rect starting at the origin is pushed at least 20 in from the left and top edges.
        assertTrue(corner.left >= 20f && corner.top >= 20f)
        val farCorner = applyCropAspectRatio(Rect(800f, 800f, 1000f, 1000f), "16:9", canvas)
        assertTrue(farCorner.right <= 980f && farCorner.bottom <= 980f)
    }

    @Test
    fun anUnknownRatioActsAsOneToOne() {
        val rect = Rect(100f, 100f, 500f, 300f)
        // "3:2" is expected to produce exactly the same rect as "1:1".
        assertEquals(applyCropAspectRatio(rect, "1:1", canvas), applyCropAspectRatio(rect, "3:2", canvas))
    }
}
