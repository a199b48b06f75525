/*
 * Unit tests for Overview Control's pure rules, run without Robolectric. They cover touch mapping
 * into a letterboxed stream, the 16 KiB UTF-8 text limit, replacement of queued moves in
 * DirectInputSender, the bounds of ControlVideoSettings, and strict key checking of PC events.
 * Each test calls the helpers directly with fixed numbers.
 */
package com.dalratec.overmobile.control

import com.dalratec.overmobile.control.internal.DirectInputSender
import com.dalratec.overmobile.control.internal.IndependentControlProtocol
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OverviewControlRulesTest {
    @Test
    fun touchesMapIntoTheLetterboxedStreamAndNonFinitePointsAreRefused() {
        // A 1920x1080 stream in a 1080x2000 view is drawn 1080x607.5 from y 696.25.
        assertEquals(IntPoint(960, 540), TouchMapper.map(540f, 1000f, 1080, 2000, 1920, 1080, 1920, 1080))
        // A touch at the view's corner, below the drawn area, is clamped to the last pixel rather
        // than mapping past the stream.
        assertEquals(IntPoint(1919, 1079), TouchMapper.map(1080f, 1999f, 1080, 2000, 1920, 1080, 1920, 1080))
        // The stream's size and the PC's input size may differ.
        assertEquals(IntPoint(1280, 720), TouchMapper.map(540f, 1000f, 1080, 2000, 1920, 1080, 2560, 1440))
        // y 700 lies inside the drawn band from 696.25 to 1303.75; y 10 lies above it.
        assertTrue(TouchMapper.contains(540f, 700f, 1080, 2000, 1920, 1080))
        assertFalse(TouchMapper.contains(540f, 10f, 1080, 2000, 1920, 1080))
        // map throws on a non-finite coordinate, while contains simply answers false.
        assertThrows(IllegalArgumentException::class.java) {
            TouchMapper.map(Float.NaN, 1000f, 1080, 2000, 1920, 1080, 1920, 1080)
        }
        assertFalse(TouchMapper.contains(540f, Float.POSITIVE_INFINITY, 1080, 2000, 1920, 1080))
    }

    @Test
    fun textIsLimitedBy16KiBOfUtf8() {
        // 16,384 ASCII letters are exactly 16,384 bytes, which is still accepted.
        assertTrue(RemoteCommandEncoder.text("a".repeat(16_384)).startsWith("CLIP_PASTE_B64:"))
        // 5,462 Hangul syllables are 16,386 bytes.
        assertThrows(IllegalArgumentException::class.java) { RemoteCommandEncoder.text("가".repeat(5_462)) }
        // Empty text and text containing NUL are both refused.
        assertThrows(IllegalArgumentException::class.java) { RemoteCommandEncoder.text("") }
        assertThrows(IllegalArgumentException::class.java) { RemoteCommandEncoder.text("a\u0000b") }
    }

    @Test
    fun aQueuedMoveReplacedByANewerOneFailsItsReceipt() {
        // The worker never runs, so both moves stay queued.
        val sender = DirectInputSender(Executor {}, {}, {})
        // The same authority is used for both moves, so the second move only replaces the first
        // and does not start a new authority.
        val authority = DirectInputSender.Authority("epoch-1", 1)
        val receipt = CompletableFuture<Unit>()
        sender.apply("stream-1", "MOV:10,10", authority, receipt)
        sender.apply("stream-1", "MOV:20,20", authority)
        // The replaced move's receipt fails at once, without the worker ever running.
        assertTrue(receipt.isCompletedExceptionally)
    }

    @Test
    fun videoSettingsOutsideTheirValuesAreRefused() {
        // 1080p, 60 fps, 50,000 and 3 are all accepted. Each refusal below changes just one value:
        // 1440p, 20 fps, 299, or a fourth value of 4.
        ControlVideoSettings("1080p", 60, 50_000, 3)
        assertThrows(IllegalArgumentException::class.java) { ControlVideoSettings("1440p", 30, 4_000, 1) }
        assertThrows(IllegalArgumentException::class.java) { ControlVideoSettings("720p", 20, 4_000, 1) }
        assertThrows(IllegalArgumentException::class.java) { ControlVideoSettings("720p", 30, 299, 1) }
        assertThrows(IllegalArgumentException::class.java) { ControlVideoSettings("720p", 30, 4_000, 4) }
    }

    @Test
    fun pcEventsMustHaveExactlyTheirKeys() {
        // Events are framed as "JSON:" followed by the object, and parsed from bytes.
        fun event(json: String) = IndependentControlProtocol.json("JSON:$json".toByteArray())
        assertEquals(7L, IndependentControlProtocol.integer(event("""{"type":"ping","sequence":7}"""), "sequence"))
        // Each case must throw: an extra key, a missing key, a duplicated key, a fractional
        // number, or text after the object.
        listOf(
            """{"type":"ping","sequence":7,"extra":1}""",
            """{"type":"ping"}""",
            """{"type":"ping","sequence":7,"sequence":8}""",
            """{"type":"ping","sequence":7.5}""",
            """{"type":"ping","sequence":7} x""",
        ).forEach { json ->
            assertThrows(json, Exception::class.java) { event(json) }
        }
    }
}
