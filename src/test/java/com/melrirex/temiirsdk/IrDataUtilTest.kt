/*
 * Checks IrDataUtil against text resources through calls that share process-wide state. setUp
 * grants module permission and reloads the calibration before every test, which undoes a test that
 * loads a zero EEPROM or clears the permission. The expected values come from the worked example's
 * data, and the interpolation and colour tests use a 0..767 ramp so that each output can be traced
 * back to its source pixels.
 */
package com.melrirex.temiirsdk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import java.util.Locale

/**
 * Input: the MLX90640 worked example (src/test/resources), whose published temperatures and
 * figures the expectations below come from.
 */
class IrDataUtilTest {

    /**
     * read trims the resources, so trailing newlines do not count toward the lengths that the
     * parsers check.
     */
    private val eem = read("eem.txt")
    private val frm0 = read("frm0.txt")
    private val frm1 = read("frm1.txt")

    /** 0.0 .. 767.0, so an interpolated value can be told from the samples around it. */
    private val ramp = DoubleArray(768) { it.toDouble() }

    @Before
    fun setUp() {
        // Permission must be set before getEEMData, otherwise it returns null and the !! throws.
        IrManager.checkSuccess = true
        IrSensorUtil.mlx90640ExtractParameters(IrDataUtil.getEEMData(eem)!!)
    }

    @Test
    fun everyCallReturnsNullWithoutModulePermission() {
        IrManager.checkSuccess = false
        assertNull(IrDataUtil.oneDecimalPlace(36.5))
        assertNull(IrDataUtil.getEEMData(eem))
        assertNull(IrDataUtil.getResult(frm0, frm1))
    }

    @Test
    fun oneDecimalPlaceTruncates() {
        // 36.29 becoming 36.2 rather than 36.3 shows truncation. The second check under a German
        // locale, which writes decimals with a comma, shows that the result does not depend on the
        // default locale.
        assertEquals(36.2, IrDataUtil.oneDecimalPlace(36.29)!!, 0.0)
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(36.2, IrDataUtil.oneDecimalPlace(36.29)!!, 0.0)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun getFrmNoReadsTheSubpageWord() {
        val frame = IrDataUtil.getFRMData(frm1)!!
        assertEquals(1, IrDataUtil.getFrmNo(frame))
        frame[833] = 2
        assertEquals(-1, IrDataUtil.getFrmNo(frame))
        // An array of 833 words has no word 833, so the call returns null instead of a subpage.
        assertNull(IrDataUtil.getFrmNo(IntArray(833)))
    }

    @Test
    fun getEEMDataParsesTheEepromWords() {
        val words = IrDataUtil.getEEMData(eem)!!
        assertEquals(832, words.size)
        assertEquals(0x00AE, words[0])
        assertEquals(0x499A, words[1])
        // Text even one character short is rejected rather than partly parsed.
        assertNull(IrDataUtil.getEEMData(eem.dropLast(1)))
    }

    @Test
    fun getFRMDataParsesTheFrameWords() {
        val words = IrDataUtil.getFRMData(frm0)!!
        assertEquals(834, words.size)
        assertEquals(0xFFB3, words[0])
        assertEquals(0x1901, words[832])
        assertEquals(0, words[833])
        assertNull(IrDataUtil.getFRMData(frm0 + "0"))
    }

    @Test
    fun getDistanceDataReadsTheSystemBlock() {
        assertEquals(500, IrDataUtil.getDistanceData(frm1))
        assertNull(IrDataUtil.getDistanceData(frm1.dropLast(2)))
    }

    @Test
    fun getTemperatureResultMatchesThePublishedExample() {
        val result = IrDataUtil.getTemperatureResult(
            IrDataUtil.getFRMData(frm0)!!, IrDataUtil.getFRMData(frm1)!!
        )!!
        assertEquals(768, result.size)
        // Each pixel is allowed a 0.01 degree difference from the published figure.
        assertEquals(28.711, result[0], 0.01)
        assertEquals(27.792, result[1], 0.01)
        assertEquals(34.564, result[393], 0.01)
        assertEquals(32.028, result[767], 0.01)
    }

    @Test
    fun getTemperatureResultRefusesAMistakenPair() {
        val zero = IrDataUtil.getFRMData(frm0)!!
        // Two frames of the same subpage and a swapped pair are both refused.
        assertNull(IrDataUtil.getTemperatureResult(zero, zero))
        assertNull(IrDataUtil.getResult(frm1, frm0))
    }

    @Test
    fun getTemperatureResultRefusesFramesBeforeTheEepromIsLoaded() {
        // Zero words make kVdd 0.0, the state that mlx90640GetVdd reports as unloaded.
        IrSensorUtil.mlx90640ExtractParameters(IntArray(832))
        assertNull(
            IrDataUtil.getTemperatureResult(IrDataUtil.getFRMData(frm0)!!, IrDataUtil.getFRMData(frm1)!!)
        )
    }

    @Test
    fun getResultBlendsTheLastTwoResults() {
        // No other test reaches the filter, so this is the first result of the run.
        assertEquals(36.2, IrDataUtil.getResult(frm0, frm1)!!, 0.0)
        // Distance 0 instead of 500 lowers this call to 35.32; 0.7 * 35.32 + 0.3 * 35.84 + 0.4.
        val near = frm1.replaceRange(3434, 3438, "0000")
        assertEquals(35.8, IrDataUtil.getResult(frm0, near)!!, 0.0)
    }

    @Test
    fun setInterpolationAlgorithmWidensTheImage() {
        val once = IrDataUtil.setInterpolationAlgorithm(ramp, 1)!!
        // One pass multiplies each side by 4: 32 x 24 becomes 128 x 96.
        assertEquals(128 * 96, once.size)
        // Pixel (row 1, column 1) lands at (2 + 4, 2 + 4); the slot to its right is a quarter step.
        assertEquals(33.0, once[6 * 128 + 6], 1e-9)
        // The ramp rises by 1 per column, so the slot a quarter step right holds 33.25.
        assertEquals(33.25, once[6 * 128 + 7], 1e-9)
        val twice = IrDataUtil.setInterpolationAlgorithm(ramp, 2)!!
        assertEquals(512 * 384, twice.size)
        // The second pass puts (6, 6) at (1 + 24, 1 + 24).
        assertEquals(33.0, twice[25 * 512 + 25], 1e-9)
        // Level 3 and a 767-value input are both rejected.
        assertNull(IrDataUtil.setInterpolationAlgorithm(ramp, 3))
        assertNull(IrDataUtil.setInterpolationAlgorithm(DoubleArray(767), 1))
    }

    @Test
    fun getColorListScalesToTheRawRange() {
        // -1.0 lies below the ramp's 0..767 range and 800.0 above it, so they give the lowest and
        // highest colours; 383.5 is the midpoint.
        val colors = IrDataUtil.getColorList(ramp, doubleArrayOf(-1.0, 383.5, 800.0) + DoubleArray(765), 0)!!
        assertArrayEquals(intArrayOf(0, 0, 0, 0), colors[0])
        assertArrayEquals(intArrayOf(127, 0, 251, 0), colors[1])
        assertArrayEquals(intArrayOf(255, 255, 0, 0), colors[2])
        assertEquals(128 * 96, IrDataUtil.getColorList(ramp, DoubleArray(128 * 96), 1)!!.size)
        // Mode 1 expects 128 * 96 values, so a 768-value input is refused.
        assertNull(IrDataUtil.getColorList(ramp, ramp, 1))
    }

    @Test
    fun getColorListWithLimitPaintsColderValuesBlue() {
        val colors = IrDataUtil.getColorList(ramp, ramp, 0, 100.0)!!
        // Value 99 lies below the limit 100 and gets the blue entry, while 767 still gets the top
        // colour.
        assertArrayEquals(intArrayOf(-1, 0, 0, 255), colors[99])
        assertArrayEquals(intArrayOf(255, 255, 0, 0), colors[767])
        assertNull(IrDataUtil.getColorList(ramp, ramp, 3, 100.0))
    }

    /**
     * The leading slash resolves the name from the classpath root.
     */
    private fun read(name: String): String = javaClass.getResource("/$name")!!.readText().trim()
}
