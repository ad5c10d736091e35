/*
 * Computes MLX90640 temperatures in two stages that share the companion fields below.
 * mlx90640ExtractParameters decodes the EEPROM words into those fields, and every frame method
 * only reads them, so extraction must run first and a later extraction replaces the calibration
 * for all callers. mlx90640CalculateTo calls mlx90640GetVdd and mlx90640GetTa, compensates the
 * pixels of the frame's subpage, then solves each pixel's temperature twice: a first estimate
 * picks a temperature range, and the second pass uses that range's constants.
 */
package com.melrirex.temiirsdk

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * MLX90640 calculation after its datasheet: the calibration restored from the 832 EEPROM words,
 * then supply voltage, ambient temperature and object temperatures from an 834-word frame
 * (RAM 0x0400..0x073F, control register 1, subpage number).
 */
class IrSensorUtil {

    companion object {
        private const val PIXELS = 768

        /**
         * kVdd also serves as the "not loaded" mark that mlx90640GetVdd tests; an all-zero EEPROM
         * leaves it at 0.0.
         */
        private var kVdd = 0.0
        private var vdd25 = 0.0
        private var kvPTAT = 0.0
        private var ktPTAT = 0.0
        private var vPTAT25 = 0.0
        private var alphaPTAT = 0.0
        private var gainEE = 0.0
        private var tgc = 0.0
        private var cpKv = 0.0
        private var cpKta = 0.0
        private var resolutionEE = 0
        private var ksTa = 0.0
        private val ksTo = DoubleArray(4)
        private val ct = IntArray(4)
        private val alpha = DoubleArray(PIXELS)
        private val offset = DoubleArray(PIXELS)
        private val kta = DoubleArray(PIXELS)
        private val kv = DoubleArray(PIXELS)
        private val cpAlpha = DoubleArray(2)
        private val cpOffset = DoubleArray(2)

        /**
         * Restores the calibration from the 832 EEPROM words (0x2400..0x273F) that getEEMData
         * returns, and keeps it for the calls below.
         */
        @JvmStatic
        fun mlx90640ExtractParameters(eeData: IntArray) {
            // The high byte is signed, then scaled by 32; for example, a high byte of 0x9D gives
            // -99 * 32 = -3168.
            kVdd = signed(eeData[51] shr 8, 8) * 32.0
            // The low byte is taken as unsigned minus 256; for example, a low byte of 158 gives
            // (158 - 256) * 32 - 8192 = -11328.
            vdd25 = ((eeData[51] and 0xFF) - 256) * 32.0 - 8192
            kvPTAT = signed(eeData[50] shr 10, 6) / 4096.0
            ktPTAT = signed(eeData[50] and 0x3FF, 10) / 8.0
            vPTAT25 = eeData[49].toDouble()
            // The top nibble of word 16 is divided by 4 and offset by 8; a nibble of 4 gives 9.0.
            alphaPTAT = (eeData[16] shr 12) / 4.0 + 8
            gainEE = signed(eeData[48], 16).toDouble()
            tgc = signed(eeData[60] and 0xFF, 8) / 32.0
            ksTa = signed(eeData[60] shr 8, 8) / 8192.0
            resolutionEE = (eeData[56] shr 12) and 0x3

            val kvScale = (eeData[56] shr 8) and 0xF
            val ktaScale1 = ((eeData[56] shr 4) and 0xF) + 8
            val ktaScale2 = eeData[56] and 0xF
            cpKv = signed(eeData[59] shr 8, 8) / 2.0.pow(kvScale)
            cpKta = signed(eeData[59] and 0xFF, 8) / 2.0.pow(ktaScale1)

            val ksToScale = (eeData[63] and 0xF) + 8
            ksTo[0] = signed(eeData[61] and 0xFF, 8) / 2.0.pow(ksToScale)
            ksTo[1] = signed(eeData[61] shr 8, 8) / 2.0.pow(ksToScale)
            ksTo[2] = signed(eeData[62] and 0xFF, 8) / 2.0.pow(ksToScale)
            ksTo[3] = signed(eeData[62] shr 8, 8) / 2.0.pow(ksToScale)
            // The range step is 10 times a 2-bit field, and ct[3] adds onto ct[2]; with step bits
            // 2 and nibbles 3 and 2, step is 20, ct[2] is 60 and ct[3] is 100.
            val step = ((eeData[63] shr 12) and 0x3) * 10
            ct[0] = -40
            ct[1] = 0
            ct[2] = ((eeData[63] shr 4) and 0xF) * step
            ct[3] = ((eeData[63] shr 8) and 0xF) * step + ct[2]

            // Compensation-pixel alpha shares the alpha scale nibble with the pixels, offset by 27
            // instead of 30; cpAlpha[1] is cpAlpha[0] times a signed 6-bit ratio over 128.
            cpAlpha[0] = (eeData[57] and 0x3FF) / 2.0.pow((eeData[32] shr 12) + 27)
            cpAlpha[1] = cpAlpha[0] * (1 + signed(eeData[57] shr 10, 6) / 128.0)
            cpOffset[0] = signed(eeData[58] and 0x3FF, 10).toDouble()
            cpOffset[1] = cpOffset[0] + signed(eeData[58] shr 10, 6)

            val offsetAverage = signed(eeData[17], 16)
            val alphaRef = eeData[33]
            val alphaScale = 2.0.pow((eeData[32] shr 12) + 30)
            // Kta and Kv averages by row and column parity (0-based): [row even col even,
            // row even col odd, row odd col even, row odd col odd].
            val ktaAverage = intArrayOf(
                signed(eeData[54] shr 8, 8), signed(eeData[55] shr 8, 8),
                signed(eeData[54] and 0xFF, 8), signed(eeData[55] and 0xFF, 8)
            )
            val kvAverage = intArrayOf(
                signed(eeData[52] shr 12, 4), signed((eeData[52] shr 4) and 0xF, 4),
                signed((eeData[52] shr 8) and 0xF, 4), signed(eeData[52] and 0xF, 4)
            )
            // Pixels are row-major with 32 columns; i = 33 is row 1, column 1.
            for (i in 0 until PIXELS) {
                val row = i / 32
                val column = i % 32
                val pixel = eeData[64 + i]
                // The offset adds the average, a row nibble, a column nibble and the pixel's top 6
                // bits, each shifted by its own nibble of word 16.
                offset[i] = (offsetAverage +
                        nibble(eeData, 18, row) * (1 shl ((eeData[16] shr 8) and 0xF)) +
                        nibble(eeData, 24, column) * (1 shl ((eeData[16] shr 4) and 0xF)) +
                        signed(pixel shr 10, 6) * (1 shl (eeData[16] and 0xF))).toDouble()
                // Alpha follows the same pattern with word 32's shifts and pixel bits 4..9, then
                // is divided by 2^(scale + 30).
                alpha[i] = (alphaRef +
                        nibble(eeData, 34, row) * (1 shl ((eeData[32] shr 8) and 0xF)) +
                        nibble(eeData, 40, column) * (1 shl ((eeData[32] shr 4) and 0xF)) +
                        signed((pixel shr 4) and 0x3F, 6) * (1 shl (eeData[32] and 0xF))) / alphaScale
                // For row 1, column 0, parity is 2 (row odd, column even).
                val parity = 2 * (row % 2) + column % 2
                // Pixel bits 1..3 give a signed 3-bit Kta, scaled up by ktaScale2 and then down
                // with the average by ktaScale1.
                kta[i] = (ktaAverage[parity] + signed((pixel shr 1) and 0x7, 3) * 2.0.pow(ktaScale2)) /
                        2.0.pow(ktaScale1)
                // Kv has no per-pixel part, so every pixel of one parity class gets the same
                // value.
                kv[i] = kvAverage[parity] / 2.0.pow(kvScale)
            }
        }

        /**
         * Supply voltage of the frame, or 0.0 while no EEPROM has been loaded.
         */
        @JvmStatic
        internal fun mlx90640GetVdd(frame: IntArray): Double {
            if (kVdd == 0.0) return 0.0
            // Bits 10..11 of control register 1 hold the RAM resolution.
            val resolutionRAM = (frame[832] shr 10) and 0x3
            // With an EEPROM resolution of 2 and a RAM resolution of 3, the correction is 4 / 8 =
            // 0.5.
            val resolutionCorrection = 2.0.pow(resolutionEE) / 2.0.pow(resolutionRAM)
            return (resolutionCorrection * signed(frame[810], 16) - vdd25) / kVdd + 3.3
        }

        /**
         * Ambient (die) temperature of the sensor in degrees C.
         */
        @JvmStatic
        internal fun mlx90640GetTa(frame: IntArray): Double {
            val vdd = mlx90640GetVdd(frame)
            val ptat = signed(frame[800], 16).toDouble()
            val ptatArt = ptat / (ptat * alphaPTAT + signed(frame[768], 16)) * 2.0.pow(18)
            return (ptatArt / (1 + kvPTAT * (vdd - 3.3)) - vPTAT25) / ktPTAT + 25
        }

        /**
         * 768 object temperatures in degrees C (index = row * 32 + column) with emissivity 1,
         * filled for the chess-mode pixels of the frame's subpage.
         */
        @JvmStatic
        internal fun mlx90640CalculateTo(frame: IntArray): DoubleArray {
            val result = DoubleArray(PIXELS)
            val subPage = frame[833]
            val vdd = mlx90640GetVdd(frame)
            val ta = mlx90640GetTa(frame)
            // The ambient temperature is converted to Kelvin and raised to the fourth power, the
            // term that each fourth-root solve below adds back.
            val taTr = (ta + 273.15).pow(4)
            val alphaCorrR = DoubleArray(4)
            // The range corrections are cumulative: range 1 is 1.0, range 0 divides and ranges 2
            // and 3 multiply further.
            alphaCorrR[0] = 1 / (1 + ksTo[0] * (ct[1] - ct[0]))
            alphaCorrR[1] = 1.0
            alphaCorrR[2] = 1 + ksTo[1] * (ct[2] - ct[1])
            alphaCorrR[3] = alphaCorrR[2] * (1 + ksTo[2] * (ct[3] - ct[2]))

            val gain = gainEE / signed(frame[778], 16)
            // Each subpage has its own compensation-pixel word and cpOffset entry.
            val cpIndex = if (subPage == 0) 776 else 808
            val irDataCP = signed(frame[cpIndex], 16) * gain -
                    cpOffset[subPage] * (1 + cpKta * (ta - 25)) * (1 + cpKv * (vdd - 3.3))

            for (i in 0 until PIXELS) {
                // In chess mode, a pixel belongs to the subpage matching the parity of row +
                // column; i = 33 gives 2, so subpage 0. The other pixels keep 0.0.
                if ((i / 32 + i % 32) % 2 != subPage) continue
                val irData = signed(frame[i], 16) * gain -
                        offset[i] * (1 + kta[i] * (ta - 25)) * (1 + kv[i] * (vdd - 3.3)) -
                        tgc * irDataCP
                val alphaCompensated = (alpha[i] - tgc * cpAlpha[subPage]) * (1 + ksTa * (ta - 25))
                val sx = ksTo[1] * sqrt(sqrt(alphaCompensated.pow(3) * (irData + alphaCompensated * taTr)))
                // This first estimate uses range 1's ksTo and serves only to choose the range.
                val to = sqrt(sqrt(irData / (alphaCompensated * (1 - ksTo[1] * 273.15) + sx) + taTr)) - 273.15
                // With ct[2] = 60 and ct[3] = 100, an estimate of 30 selects range 1, and 120
                // selects range 3.
                val range = when {
                    to < ct[1] -> 0
                    to < ct[2] -> 1
                    to < ct[3] -> 2
                    else -> 3
                }
                result[i] = sqrt(sqrt(irData / (alphaCompensated * alphaCorrR[range] *
                        (1 + ksTo[range] * (to - ct[range]))) + taTr)) - 273.15
            }
            return result
        }

        /**
         * Signed 4-bit entry number index of a table packed from eeData[start], four entries a
         * word, lowest nibble first.
         */
        private fun nibble(eeData: IntArray, start: Int, index: Int): Int {
            // Index 5 from start 18 reads word 19, shifted right by 4: the second nibble.
            return signed((eeData[start + index / 4] shr (4 * (index % 4))) and 0xF, 4)
        }

        /**
         * Two's complement of the lowest bits of value.
         */
        private fun signed(value: Int, bits: Int): Int {
            // For bits = 6, a value of 0x3F masks to 63, which is at least 32, so the result is 63
            // - 64 = -1.
            val masked = value and ((1 shl bits) - 1)
            return if (masked >= 1 shl (bits - 1)) masked - (1 shl bits) else masked
        }
    }
}
