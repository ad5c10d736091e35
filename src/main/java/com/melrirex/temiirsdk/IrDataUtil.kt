/*
 * Parses hexadecimal frame strings into 16-bit words and merges two frames into a 32 by 24 grid of
 * temperatures. From that grid it builds an enlarged grid, colour arrays and one compensated peak
 * reading. Every public function first checks IrManager.checkSuccess and returns null when it is
 * false or when an input length is not the expected one. The usual path is getFRMData on two
 * strings, then getTemperatureResult on the pair with frame number 0 first. After that, either
 * setInterpolationAlgorithm and getColorList build an image, or getResult gives the single
 * reading. getResult keeps the last results in companion fields, so each call's output depends on
 * earlier calls; getAmbientTemperature likewise writes the shared ENVIRONMENT_TEMPERATURE.
 */
package com.melrirex.temiirsdk

import com.melrirex.temiirsdk.cache.ENVIRONMENT_TEMPERATURE
import com.melrirex.temiirsdk.log.LogUtil
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Collections
import java.util.Locale

class IrDataUtil {

    companion object {
        private const val TAG = "IrDataUtil"
        private const val EEM_LENGTH = 3332 // EEM数据包长度
        private const val FRM_LENGTH = 3482 // FRM数据包长度
        /**
         * 32 columns by 24 rows with one value per pixel; interpolated grids are 16 or 256 times
         * this size.
         */
        private const val TEMPERATURE_LENGTH = 768 // 原始温度数组、处理后的温度结果数量
        /**
         * getFRMData keeps 3336 characters, and 3336 / 4 gives exactly these 834 words; the last
         * word, index 833, carries the frame number read by getFrmNo.
         */
        private const val FRM = 834 // FRM矩阵数组长度

        /**
         * These three fields form a history shared by every caller in the process;
         * distanceCompensation shifts it on each call, and only the two newest values feed its
         * weighted filter.
         */
        private var tarTempClac1 = 0.0 // 最近一次计算的结果
        private var tarTempClac2 = 0.0 // 上一次计算的结果
        private var tarTempClac3 = 0.0 // 上上次计算的结果

        /**
         * 取一位小数
         */
        @JvmStatic
        fun oneDecimalPlace(value: Double): Double? {
            // Internal callers reach this only after their own permission check has passed, which
            // is why they unwrap the result with !!.
            if (!hasPermission()) {
                return null
            }
            val df = DecimalFormat("#.0", DecimalFormatSymbols(Locale.ROOT))
            df.roundingMode = RoundingMode.DOWN
            val s = df.format(value)
            return s.toDouble()
        }

        /**
         * 获取帧号
         */
        @JvmStatic
        fun getFrmNo(frmData: IntArray): Int? {
            if (!hasPermission()) {
                return null
            }
            // Only an array of exactly 834 words is read; a last word of 0 or 1 says which frame
            // of a pair this is, and any other value maps to -1.
            if (frmData.size != FRM) return null
            return when (frmData[FRM - 1]) {
                0 -> 0  //每次执行是第一次数据包
                1 -> 1  //每次执行是第二次数据包
                else -> -1
            }
        }

        /**
         * 从eemData中获取EEM数据包
         * eemData数据比较多，含有很多不用的数据，eemData去掉最后4位字符
         * 数据包为16进制字符转16进制OxXXXX格式字符数据
         */
        @JvmStatic
        fun getEEMData(eemData: String): IntArray? {
            if (!hasPermission()) {
                return null
            }
            if (eemData.length != EEM_LENGTH) return null
            // Any other length already returned null; dropping the final 4 characters leaves 3328,
            // which parse into 832 words.
            val endIndex = eemData.length - 4
            return getDataBy4Char(eemData.substring(0, endIndex))
        }

        /**
         * 从frmData中获取FRM数据包
         * frmData数据比较多，含有很多不用的数据，frmData只取前3336位字符
         * 数据包为16进制字符转16进制OxXXXX格式字符数据
         */
        @JvmStatic
        fun getFRMData(frmData: String): IntArray? {
            if (!hasPermission()) {
                return null
            }
            if (frmData.length != FRM_LENGTH) return null
            // The remaining 146 characters are not parsed here; getSystemData, getDistanceData and
            // getAmbientTemperature read that tail from offset 3340.
            return getDataBy4Char(frmData.substring(0, 3336))
        }

        /**
         * 获取系统状态信息数据包
         * 需传入frmData完整参数
         */
        private fun getSystemData(frmData: String): IntArray? {
            if (!hasPermission()) {
                return null
            }
            if (frmData.length != FRM_LENGTH) return null
            // The characters from 3340 to the end, 142 in all, are split into 71 byte values.
            val systemDataStr = frmData.substring(3340, FRM_LENGTH)

            return getDataBy2Char(systemDataStr)
        }

        /**
         * 获取距离值
         * 需传入frmData完整参数
         */
        @JvmStatic
        fun getDistanceData(frmData: String): Int? {
            if (!hasPermission()) {
                return null
            }
            if (frmData.length != FRM_LENGTH) return null
            val systemDataStr = frmData.substring(3340, FRM_LENGTH)
            // Characters 94 to 97 of the tail, 3434 to 3437 of the full string, are read as one
            // big-endian 16-bit value; for example "01F4" gives 500, which getResult scales by 0.1
            // to 50.0.
            val distanceStr = systemDataStr.substring(94, 98)
            return getSingleData(distanceStr)
        }

        /**
         * 获取环境温度参数
         * 需传入frmData完整参数
         */
        private fun getAmbientTemperature(frmData: String): Double? {
            if (!hasPermission()) {
                return null
            }
            if (frmData.length != FRM_LENGTH) return null
            val systemDataStr = frmData.substring(3340, FRM_LENGTH)
            // Characters 126 to 129 of the tail, 3466 to 3469 of the full string, hold the raw
            // value.
            val ambientTemperatureStr = systemDataStr.substring(126, 130)
            val ambientTemperatureInt = getSingleData(ambientTemperatureStr)
            //容错，如果接收到65535数据时用上一次的，第一次为0
            ENVIRONMENT_TEMPERATURE =
                if (ambientTemperatureInt == 65535) ENVIRONMENT_TEMPERATURE else ambientTemperatureInt
            // ENVIRONMENT_TEMPERATURE is shared state from the cache package and stores the raw
            // integer, not the scaled one; a raw 253 returns 25.3, and while it is still 0 the
            // result is 0.0.
            return if (ENVIRONMENT_TEMPERATURE == 0) {
                0.0
            } else {
                ENVIRONMENT_TEMPERATURE * 0.1
            }
        }

        /**
         * 计算768个像素的温度值，是没有经过插值的原始数据
         * Calculate the temperature value of 768 pixels, which is the original data without interpolation.
         */
        @JvmStatic
        fun getTemperatureResult(frmZero: IntArray, frmOne: IntArray): DoubleArray? {
            if (!hasPermission()) {
                return null
            }
            // Both arrays must be full 834-word frames as produced by getFRMData.
            if (frmZero.size != FRM || frmOne.size != FRM) return null
            val vddZero = IrSensorUtil.mlx90640GetVdd(frmZero)
            val vddOne = IrSensorUtil.mlx90640GetVdd(frmOne)
            if (vddZero == 0.0 || vddOne == 0.0) {
                return null
            }
            val frmNoZero = getFrmNo(frmZero)
            val frmNoOne = getFrmNo(frmOne)
            // A pair is refused unless frmZero is subpage 0 and frmOne is subpage 1.
            if ((frmNoZero == null || frmNoZero != 0) ||
                (frmNoOne == null || frmNoOne != 1)
            ) {
                return null
            }
            // Each frame is converted to temperatures on its own, and only half the pixels of each
            // result are kept below.
            val resultZero = IrSensorUtil.mlx90640CalculateTo(frmZero)
            val resultOne = IrSensorUtil.mlx90640CalculateTo(frmOne)
            val result = DoubleArray(TEMPERATURE_LENGTH)
            val row = 24
            val column = 32
            // Pixels are taken in a checkerboard: where row plus column is even the value comes
            // from frame 0, where it is odd from frame 1. For example index 0 (row 0, column 0)
            // comes from resultZero, while index 1 (row 0, column 1) and index 32 (row 1, column
            // 0) come from resultOne.
            for (i in 0 until row) {
                for (j in 0 until column) {
                    if ((i + j) % 2 == 0) {
                        result[i * column + j] = resultZero[i * column + j]
                    }
                }
            }
            // This loop fills exactly the cells the first loop skipped, so each of the 768 entries
            // is written once.
            for (i in 0 until row) {
                for (j in 0 until column) {
                    if ((i + j) % 2 == 1) {
                        result[i * column + j] = resultOne[i * column + j]
                    }
                }
            }
            return result
        }

        /**
         * 对768温度结果做插值算法
         * 1. interpolationTimes = 1  32*24 -> 128*96
         * 2. interpolationTimes = 2  32*24 -> 512*384
         *
         * Interpolation algorithm for 768 temperature results
         * 1. interpolationTimes = 1  32*24 -> 128*96
         * 2. interpolationTimes = 2  32*24 -> 512*384
         */
        @JvmStatic
        fun setInterpolationAlgorithm(
            temperatureResult: DoubleArray,
            interpolationTimes: Int
        ): DoubleArray? {
            if (!hasPermission()) {
                return null
            }
            if (temperatureResult.size != TEMPERATURE_LENGTH) return null
            // Both passes use 2-term, that is linear, interpolation. The first pass with offset 0
            // turns 32 by 24 into 128 by 96 (12288 values). The second pass works on that result
            // with offset 1 and reaches 512 by 384 (196608 values), matching the sizes
            // getColorList accepts.
            if (interpolationTimes == 1 || interpolationTimes == 2) {
                val result1 = polynomialInterpolationMatrix(
                    temperatureResult, 32, 24, 0,
                    2
                )
                when (interpolationTimes) {
                    1 -> return result1
                    2 -> {
                        return polynomialInterpolationMatrix(result1, 128, 96, 1, 2)
                    }
                    else -> {
                        return null
                    }
                }
            } else {
                return null
            }
        }

        /**
         * 获取最高温度，利用经验公式温度补偿
         */
        @JvmStatic
        private fun getMaxTemperature(distance: Int, maxTemperature: Double): Double? {
            if (!hasPermission()) {
                return null
            }
            // Distances above 500 give null, and below 150 the reading is only truncated. From 150
            // to 400 it gains 3.1 plus 0.002 per unit past 150, and from 401 to 500 it gains 3.6
            // plus 0.004 per unit past 400, so 400 adds 3.6 and 401 adds 3.604. The Float literals
            // are widened to Double in the sum.
            if (distance > 500) return null
            return when {
                distance < 150 -> oneDecimalPlace(maxTemperature)!!
                150 <= distance && 400 >= distance -> oneDecimalPlace(maxTemperature + 3.1f + (distance - 150) * 0.02 * 0.1)!!
                401 <= distance && 500 >= distance -> oneDecimalPlace(maxTemperature + 3.6f + (distance - 400) * 0.02 * 0.2)!!
                else -> 0.0
            }
        }

        /**
         * 高温效果的最终结果
         * 不进行插值算法，768个温度原始数据中找最大值
         */
        @JvmStatic
        fun getResult(frmDataZero: String, frmDataOne: String): Double? {
            if (!hasPermission()) {
                return null
            }
            // Both strings must be full 3482-character frames because the distance is read from
            // the tail of the second one.
            if (frmDataZero.length != FRM_LENGTH || frmDataOne.length != FRM_LENGTH) return null
            // Lengths are checked above, so these two fail only without permission.
            // getTemperatureResult returns null on zero Vdd or wrong subpages, and so does this.
            val frmZero = getFRMData(frmDataZero)!!
            val frmOne = getFRMData(frmDataOne)!!
            val temperatureList = getTemperatureResult(frmZero, frmOne) ?: return null
            //768个温度原始数据中找到最大值
            val maxTemperature = getMaxValue(temperatureList)!!
            //获取距离值
            val distance = getDistanceData(frmDataOne)!!
            //第二帧传感器中的环境温度Ta
            val ta = IrSensorUtil.mlx90640GetTa(frmOne)
            // The value from IrSensorUtil.mlx90640GetTa on the second frame is lowered by 8, and
            // that value drives both compensation steps.
            val environmentTemperature = ta - 8
            //环境温度补偿
            val environmentResult =
                environmentCompensation(maxTemperature, environmentTemperature)
            //距离补偿
            val distanceTemperature =
                distanceCompensation(
                    environmentResult,
                    maxTemperature,
                    (distance * 0.1),
                    environmentTemperature
                )
            // The raw maximum is corrected for environment and distance, then blended with the
            // previous call's result, so two calls with identical frames can return different
            // values.
            return distanceTemperature
        }

        //环境补偿数据处理
        private fun environmentCompensation(
            maxTemperature: Double,
            environmentTemperature: Double
        ): Double {
            //环境温度补偿1
            var compensation0 = maxTemperature
            // Below 24 a quadratic term is added: with environment 22, (26.4 - 22) / 4.4 = 1, so
            // 1.5 is added; at 24 or above the maximum passes through unchanged here.
            if (environmentTemperature < 24) {
                compensation0 =
                    maxTemperature + (26.4 - environmentTemperature) / 4.4 * ((26.4 - environmentTemperature) / 4.4) * 1.5
            }
            // The linear term adds 0.25 per degree below 30 and subtracts above it; continuing the
            // example, 34.0 + 1.5 + 0.25 * 8 = 37.5.
            val tarTemp = compensation0 + 0.25 * (30 - environmentTemperature)
            return oneDecimalPlace(tarTemp)!!
        }

        /**
         * 距离补偿，并对最近两次结果做加权滤波
         */
        private fun distanceCompensation(
            environmentResult: Double,
            maxTemperature: Double,
            distance: Double,
            environmentTemperature: Double
        ): Double {
            LogUtil.i(
                TAG,
                "distanceCompensation ---环境温度补偿后的温度值--- environmentResult = $environmentResult"
            )
            LogUtil.i(TAG, "distanceCompensation ---原始数据最高温度--- maxTemperature = $maxTemperature")
            LogUtil.i(TAG, "distanceCompensation ---距离参数--- distance = $distance")
            LogUtil.i(
                TAG,
                "distanceCompensation ---参与计算的环境温度--- environmentTemperature = $environmentTemperature"
            )

            // environmentResult enters only through dis0, while the base of the sum is the raw
            // maximum. Example with environmentResult 37.5, distance 50.0 and environment 22: dis0
            // = (50 - (60 - 7.5)) / 10 = -0.25, dis1 = 0.25, dis2 = 50 * 4 / 2000 = 0.1.
            val dis0 = (distance - (60 - 5 * (environmentResult - 36)))/10
            val dis1 = distance / 200
            val dis2 = distance*(26 - environmentTemperature)/2000
            LogUtil.i(TAG,"distanceCompensation ---距离0--- disComp0 = $dis0")
            LogUtil.i(TAG,"distanceCompensation ---距离1--- disComp1 = $dis1")
            LogUtil.i(TAG,"distanceCompensation ---距离2--- disComp2 = $dis2")

            // With a raw maximum of 34.0 this gives 34.0 - 0.075 + 0.25 + 0.1 = 34.275.
            var tarTemp = (maxTemperature + 0.3 * dis0 + dis1 + dis2)


            LogUtil.i(TAG, "distanceCompensation ---中间结果---111--- tarTemp0 = $tarTemp")

            // Values below 38.5 move 70 percent of the way toward 36.8, so 34.275 becomes 36.0425
            // and 38.0 becomes 37.16. Values at or above 38.5 are left alone. Every value then
            // gains 0.06 per degree of environment below 21.8, so at 22, 36.0425 becomes 36.0305.
            if (tarTemp < 38.5) {
                //浮动值
                tarTemp += (36.8 - tarTemp) * 0.7
            }
            //矫正值
            tarTemp += 0.06 * (21.8 - environmentTemperature)
            LogUtil.i(TAG, "distanceCompensation ---中间结果---222--- tarTemp0 = $tarTemp")

            // The history shifts before the filter reads it, so tarTempClac1 holds this call's
            // value and tarTempClac2 the previous call's.
            tarTempClac3 = tarTempClac2
            tarTempClac2 = tarTempClac1
            tarTempClac1 = tarTemp

            LogUtil.i(TAG, "distanceCompensation ---滤波3--- tarTempClac3 = $tarTempClac3")
            LogUtil.i(TAG, "distanceCompensation ---滤波2--- tarTempClac2 = $tarTempClac2")
            LogUtil.i(TAG, "distanceCompensation ---滤波1--- tarTempClac1 = $tarTempClac1")

            // Weighted filter with 0.7 on the newest result and 0.3 on the one before. Until a
            // second result exists, tarTempClac2 is still 0.0 and this call's value stands in.
            val previous = if (tarTempClac2 == 0.0) tarTempClac1 else tarTempClac2
            // A previous result of exactly 0.0 is also treated as no history; on a first call in
            // the example, 36.0305 stays 36.0305.
            var tarTempClac0 = (tarTempClac1 * 0.7 + previous * 0.3)
            LogUtil.i(TAG, "distanceCompensation ---最终结果--- tarTempClac0 = $tarTempClac0")

            // A fixed 0.4 is added after filtering and the sum is truncated to one decimal, so
            // 36.4305 returns 36.4.
            tarTempClac0 = tarTempClac0 + 0.4

            return oneDecimalPlace(tarTempClac0)!!
        }

        /**
         * 将温度结果转换为颜色列表
         * originalTemperatureList: getTemperatureResult 函数返回的768数组结果，用于取最高、最低温度
         * interpolationTimes: 0 不插值, 1 插值一次, 2 插值两次
         */
        @JvmStatic
        fun getColorList(
            originalTemperatureList: DoubleArray,
            temperatureResult: DoubleArray,
            interpolationTimes: Int
        ): Array<IntArray>? {
            if (!hasPermission()) {
                return null
            }
            if (originalTemperatureList.size != TEMPERATURE_LENGTH) return null
            if (interpolationTimes != 0 && interpolationTimes != 1 && interpolationTimes != 2) return null
            val resultLength = temperatureResult.size
            // Accepted sizes are 768 for level 0, 12288 for level 1 and 196608 for level 2, the
            // outputs of getTemperatureResult and of setInterpolationAlgorithm with 1 or 2.
            if (!((interpolationTimes == 0 && resultLength == TEMPERATURE_LENGTH) ||
                        (interpolationTimes == 1 && resultLength == TEMPERATURE_LENGTH * 16) ||
                        (interpolationTimes == 2 && resultLength == TEMPERATURE_LENGTH * 16 * 16))
            ) {
                return null
            }
            // Scaling uses the minimum and maximum of the 768 raw values, not of
            // temperatureResult, so interpolated values outside that range saturate at gray 0 or
            // 255.
            val maxTemperature = getMaxValue(originalTemperatureList)!!
            val minTemperature = getMinValue(originalTemperatureList)!!
            // Each entry is four ints, the gray level then R, G and B; the zero-filled arrays made
            // here are all replaced in the loop.
            val colorList = Array(resultLength) { IntArray(4) }
            for (i in temperatureResult.indices) {
                colorList[i] =
                    temperatureToRGB(temperatureResult[i], minTemperature, maxTemperature)
            }
            return colorList
        }

        /**
         * 将温度结果转换为颜色列表，低于临界点的温度使用临界点颜色
         * originalTemperatureList: getTemperatureResult 函数返回的768数组结果，用于取最高、最低温度
         * interpolationTimes: 0 不插值, 1 插值一次, 2 插值两次
         * temperatureLimit: 临界点温度值
         */
        @JvmStatic
        fun getColorList(
            originalTemperatureList: DoubleArray,
            temperatureResult: DoubleArray,
            interpolationTimes: Int,
            temperatureLimit: Double
        ): Array<IntArray>? {
            if (!hasPermission()) {
                return null
            }
            // The checks and scaling match the three-argument overload; only the per-pixel
            // conversion differs.
            if (originalTemperatureList.size != TEMPERATURE_LENGTH) return null
            if (interpolationTimes != 0 && interpolationTimes != 1 && interpolationTimes != 2) return null
            val resultLength = temperatureResult.size
            if (!((interpolationTimes == 0 && resultLength == TEMPERATURE_LENGTH) ||
                        (interpolationTimes == 1 && resultLength == TEMPERATURE_LENGTH * 16) ||
                        (interpolationTimes == 2 && resultLength == TEMPERATURE_LENGTH * 16 * 16))
            ) {
                return null
            }
            val maxTemperature = getMaxValue(originalTemperatureList)!!
            val minTemperature = getMinValue(originalTemperatureList)!!
            val colorList = Array(resultLength) { IntArray(4) }
            for (i in temperatureResult.indices) {
                // Pixels below temperatureLimit come back with gray -1 and pure blue, set apart
                // from the palette, whose gray always lies between 0 and 255.
                colorList[i] = temperatureToRGB(
                    temperatureResult[i],
                    minTemperature,
                    maxTemperature,
                    temperatureLimit
                )
            }
            return colorList
        }

        /**
         * 获取4字节的Int型数组
         * input : "00010002000300040005"
         * output : [1, 2, 3, 4, 5]
         */
        private fun getDataBy4Char(data: String): IntArray {
            // Each 4-character group is one big-endian 16-bit word, so 3336 characters give 834
            // words; the length is expected to be a multiple of 4.
            val sourceData = IntArray(data.length / 4)
            var j = 0
            var i = 0
            while (i < data.length) {
                val dataChar = CharArray(4)
                dataChar[0] = data[i]
                dataChar[1] = data[i + 1]
                dataChar[2] = data[i + 2]
                dataChar[3] = data[i + 3]
                sourceData[j] = getSingleData(dataChar)
                i += 4
                j++
            }
            return sourceData
        }

        /**
         * 获取3字节的Int型数组
         */
        private fun getDataBy3Char(data: String): IntArray {
            // Each 3-character group goes through getSingleData, which treats the third character
            // as the highest digit: "123" gives 3 * 256 + 0x12 = 786.
            val sourceData = IntArray(data.length / 3)
            var j = 0
            var i = 0
            while (i < data.length) {
                val dataChar = CharArray(3)
                dataChar[0] = data[i]
                dataChar[1] = data[i + 1]
                dataChar[2] = data[i + 2]
                sourceData[j] = getSingleData(dataChar)
                i += 3
                j++
            }
            return sourceData
        }

        /**
         * 获取2字节的Int型数组
         * input : "0001000200"
         * output : [0, 1, 0, 2, 0]
         */
        private fun getDataBy2Char(data: String): IntArray {
            // Each pair of characters is one byte from 0 to 255, so the 142-character frame tail
            // gives 71 values.
            val sourceData = IntArray(data.length / 2)
            var j = 0
            var i = 0
            while (i < data.length) {
                val dataChar = CharArray(2)
                dataChar[0] = data[i]
                dataChar[1] = data[i + 1]
                sourceData[j] = getSingleData(dataChar)
                i += 2
                j++
            }
            return sourceData
        }

        /**
         * 获取单个int数据
         */
        private fun getSingleData(data: CharArray): Int {
            // The first two characters are read before the size switch, so an array shorter than 2
            // throws an index error instead of reaching the branch that returns 0.
            val one = charToInt(data[0])
            val two = charToInt(data[1])
            return when (data.size) {
                2 -> {
                    one * 16 + two
                }
                3 -> {
                    val three = charToInt(data[2])
                    three * 256 + one * 16 + two
                }
                // Four characters are two bytes in big-endian order: "01F4" gives 1 * 256 + 0xF4 =
                // 500.
                4 -> {
                    val three = charToInt(data[2])
                    val four = charToInt(data[3])
                    (one * 16 + two) * 256 + (three * 16 + four)
                }
                else -> 0
            }
        }

        /**
         * 将2到4位16进制字符串转换成int数据
         */
        private fun getSingleData(data: String): Int {
            // Copies the text into a CharArray of the same length; any length other than 2, 3 or 4
            // yields 0.
            return when (data.length) {
                2 -> {
                    val dataChar = CharArray(2)
                    dataChar[0] = data[0]
                    dataChar[1] = data[1]
                    getSingleData(dataChar)
                }
                3 -> {
                    val dataChar = CharArray(3)
                    dataChar[0] = data[0]
                    dataChar[1] = data[1]
                    dataChar[2] = data[2]
                    getSingleData(dataChar)
                }
                4 -> {
                    val dataChar = CharArray(4)
                    dataChar[0] = data[0]
                    dataChar[1] = data[1]
                    dataChar[2] = data[2]
                    dataChar[3] = data[3]
                    getSingleData(dataChar)
                }
                else -> 0
            }
        }

        /**
         * 将单个字符转换成16进制数字
         */
        private fun charToInt(ch: Char): Int {
            // Expects uppercase hex digits: 'A' to 'F' give 10 to 15, and '0' to '9' give 0 to 9
            // through the char difference.
            return when (ch) {
                'A' -> 0xa
                'B' -> 0xb
                'C' -> 0xc
                'D' -> 0xd
                'E' -> 0xe
                'F' -> 0xf
                else -> ch - '0'
            }
        }

        /**
         * Polynomial interpolation
         * 多项式插值
         * @param colCount 矩阵列总个数     Total number of matrix columns
         * @param rowCount 矩阵行总个数     Matrix row total
         * @param direction 插值起始偏移    0 从第2位开始, 1 从第1位开始.扩展为4(横)*4(竖)
         * interpolation offset          0 starts at index 2, 1 starts at index 1. Expanded to 4 (horizontal) * 4 (vertical)
         * @param termsCount 插值项数       2 为2项插值, 3 为3项插值...
         * Number of interpolation terms  2 for 2-term interpolation, 3 for 3-term interpolation...
         */
        private fun polynomialInterpolationMatrix(
            sourceDatas: DoubleArray, colCount: Int, rowCount: Int,
            direction: Int, termsCount: Int
        ): DoubleArray {
            // originDatas holds one row or column at a time and is sized for the longest line
            // used, 128; resultDatas is 4 times wider and 4 times taller than the source.
            val originDatas = DoubleArray(8 * 16)
            val resultDatas = DoubleArray(sourceDatas.size * 16)
            // Row pass: each of the rowCount rows is expanded to colCount * 4 values and stored
            // with stride colCount * 4, which fills only the first rowCount rows of the result.
            for (i in 0 until rowCount) {
                for (j in 0 until colCount) {
                    originDatas[j] = sourceDatas[i * colCount + j]
                }
                val targetDatas = polynomialInterpolationArr(originDatas, colCount, direction, termsCount)
                for (j in 0 until colCount * 4) {
                    resultDatas[i * 4 * colCount + j] = targetDatas[j]
                }
            }
            // Column pass: each of the colCount * 4 columns is copied out, expanded from rowCount
            // to rowCount * 4 values and written back in place. The copy is needed because the
            // column's upper rows are overwritten, and this pass must follow the row pass that
            // supplies its inputs.
            for (i in 0 until colCount * 4) {
                for (j in 0 until rowCount) {
                    originDatas[j] = resultDatas[i + j * colCount * 4]
                }
                val targetDatas = polynomialInterpolationArr(originDatas, rowCount, direction, termsCount)
                for (j in 0 until rowCount * 4) {
                    resultDatas[i + j * colCount * 4] = targetDatas[j]
                }
            }
            return resultDatas
        }

        /**
         * 数组多项式插值
         */
        private fun polynomialInterpolationArr(
            sourceDatas: DoubleArray,
            dataCount: Int,
            direction: Int,
            termsCount: Int
        ):
                DoubleArray {
            val originX = DoubleArray(4)
            val originY = DoubleArray(4)
            var coes: DoubleArray
            var tempDou: Double = 0.0
            var i: Int
            var j: Int
            // Sized at 4 times the input array, 512 for the 128-slot buffer, though callers copy
            // only the first dataCount * 4 values.
            val targetDatas = DoubleArray(sourceDatas.size * 4)

            // Known samples go to every fourth slot, starting at 2 for direction 0 or at 1 for
            // direction 1; with 32 samples and direction 0 they land at 2, 6, and so on up to 126.
            i = if (direction == 0) 2 else 1
            j = 0
            while (j < dataCount) {         //先处理中间段
                targetDatas[i + j * 4] = sourceDatas[j]
                j++
            }

            i = 0
            // Each window of termsCount samples is fitted at x = 0, 4, 8 and so on, then evaluated
            // at x = 1, 2 and 3 to fill the three slots after the window's first sample. With 2
            // terms, samples 20 and 24 give coefficients 20 and 1 and fill 21, 22 and 23.
            while (i <= dataCount - termsCount) {
                j = 0
                while (j < termsCount) {
                    originX[j] = (j * 4).toDouble()
                    originY[j] = sourceDatas[i + j]
                    j++
                }
                coes = calcPolyCoe(originX, originY, termsCount)
                j = 1
                while (j < 4) {

                    // Evaluates coes[0] + coes[1]x + coes[2]x² + coes[3]x³, up to degree
                    // termsCount - 1.
                    if (termsCount >= 2) tempDou = coes[0] + j * coes[1]
                    if (termsCount >= 3) tempDou += j.toDouble() * j.toDouble() * coes[2]
                    if (termsCount >= 4) tempDou += j.toDouble() * j.toDouble() * j.toDouble() * coes[3]
                    if (direction == 0) {
                        targetDatas[2 + i * 4 + j] = tempDou
                    } else {
                        targetDatas[1 + i * 4 + j] = tempDou
                    }

                    j++
                }
                i++
            }

            // The slots before the first sample are extrapolated linearly from the first two
            // samples. For direction 0 this uses x = -1 and x = -2 to fill indices 1 and 0;
            // direction 1 has only index 0 to fill.
            originX[0] = 0.0
            originY[0] = sourceDatas[0]
            originX[1] = 4.0
            originY[1] = sourceDatas[1]
            coes = calcPolyCoe(originX, originY, 2)

            if (direction == 0) {
                tempDou = coes[0] + -1 * coes[1]
                targetDatas[1] = tempDou
                tempDou = coes[0] + -2 * coes[1]
                targetDatas[0] = tempDou
            } else {
                tempDou = coes[0] + -1 * coes[1]
                targetDatas[0] = tempDou
            }

            // The last gap is refitted linearly from the final two samples; with termsCount 2 this
            // loop runs once, for i = dataCount - 2, and rewrites the same slots with the same
            // values.
            i = dataCount - termsCount
            while (i <= dataCount - 2) {
                j = 0
                while (j < 2) {
                    originX[j] = (j * 4).toDouble()
                    originY[j] = sourceDatas[i + j]
                    j++
                }
                coes = calcPolyCoe(originX, originY, 2)
                j = 1
                while (j < 4) {
                    tempDou = coes[0] + j * coes[1]
                    if (direction == 0) {
                        targetDatas[2 + i * 4 + j] = tempDou
                    } else {
                        targetDatas[1 + i * 4 + j] = tempDou
                    }
                    j++
                }
                i++
            }

            // coes still holds the last segment's fit, where the final sample sits at x = 4. So x
            // = 5, and x = 6 for direction 1, fill the trailing slots: index 127 for 32 samples
            // with direction 0, and 126 and 127 with direction 1.
            if (direction == 0) {
                tempDou = coes[0] + 5 * coes[1]
                targetDatas[dataCount * 4 - 1] = tempDou
            } else {
                tempDou = coes[0] + 5 * coes[1]
                targetDatas[dataCount * 4 - 2] = tempDou
                tempDou = coes[0] + 6 * coes[1]
                targetDatas[dataCount * 4 - 1] = tempDou
            }
            return targetDatas
        }

        /**
         * calcPolyCoe 用于求解多项式的系数
         * x 数组起始位置的四个值为横坐标，y数组起始位置的4个值为纵坐标
         * calcPolyCoe is used to solve the coefficients of polynomials.
         * x the four values at the beginning of the array are the horizontal coordinates, and y the four values at the beginning of the array are the vertical coordinates.
         */
        private fun calcPolyCoe(x: DoubleArray, y: DoubleArray, termsCount: Int): DoubleArray {
            var count = termsCount
            val coes = DoubleArray(4)
            // Term counts outside 2 to 4 fall back to the linear case; each formula assumes x[0]
            // is 0, as every caller sets, so coes[0] = y[0] puts the curve through the first
            // point.
            if (count < 2 || count > 4) count = 2
            when (count) {
                2 // 2项多项式插值
                -> {

                    // Slope over the interval: for y = 20 and 24 with x[1] = 4, coes[1] = 1.
                    coes[1] = (y[1] - y[0]) / x[1]
                    coes[0] = y[0]
                }
                3 // 3项多项式插值
                -> {
                    // Solves the equations for points x[1] and x[2] for the squared term; with x =
                    // 0, 4, 8 the denominator is 4 * 64 - 16 * 8 = 128.
                    coes[2] = ((y[2] - y[0]) * x[1] - (y[1] - y[0]) * x[2]) /
                            (x[1] * x[2] * x[2] - x[1] * x[1] * x[2])
                    coes[1] = (y[1] - y[0]) / x[1] - coes[2] * x[1]
                    coes[0] = y[0]
                }
                else // 4项多项式插值
                -> {
                    // The cubic case eliminates the lower terms across the three equations to get
                    // coes[3] first, then back-substitutes for coes[2] and coes[1].
                    coes[3] =
                        ((y[3] - y[0]) * x[1] - (y[1] - y[0]) * x[3]) / x[1] - ((y[2] - y[0]) * x[1] - (y[1] - y[0]) * x[2]) / (x[1] * x[2] * x[2] - x[1] * x[1] * x[2]) *
                                (x[1] * x[3] * x[3] - x[1] * x[1] * x[3]) / x[1]
                    coes[3] /=
                        (x[1] * x[3] * x[3] * x[3] - x[1] * x[1] * x[1] * x[3]) / x[1] - (x[1] * x[2] * x[2] * x[2] - x[1] *
                                x[1] * x[1] * x[2]) / (x[1] * x[2] * x[2] - x[1] * x[1] * x[2]) * (x[1] * x[3] * x[3] - x[1] *
                                x[1] * x[3]) / x[1]
                    coes[2] = ((y[2] - y[0]) * x[1] - (y[1] - y[0]) * x[2]) / (x[1] * x[2] * x[2] - x[1] * x[1] * x[2]) -
                            coes[3] * ((x[1] * x[2] * x[2] * x[2] - x[1] * x[1] * x[1] * x[2]) / (x[1] * x[2] * x[2] - x[1] * x[1] * x[2]))
                    coes[1] = (y[1] - y[0] - coes[2] * x[1] * x[1] - coes[3] * x[1] * x[1] * x[1]) / x[1]
                    coes[0] = y[0]
                }
            }
            return coes
        }

        /**
         * temperatureToGray 温度值转换为灰度值
         * 超出门限值范围的温度，灰度值饱和编码，最高灰度为255
         * temperatureToGray Temperature value converted to grayscale value
         * The gray value of the temperature beyond the threshold range is saturated coded, the highest gray value is 255
         */
        private fun temperatureToGray(
            tempValue: Double,
            lowerLimit: Double,
            upperLimit: Double
        ): Int {
            return when {
                // Between the limits, the fraction of the range times 255 is truncated, so 30
                // between 20 and 40 gives 127. If both limits are equal, one of the first two
                // branches always applies, so the division never sees zero.
                tempValue <= lowerLimit -> 0

                tempValue >= upperLimit -> 255

                else -> {
                    val tempe =
                        Math.abs((tempValue - lowerLimit)) / Math.abs((upperLimit - lowerLimit)) * 255
                    tempe.toInt()
                }
            }
        }

        /**
         * 灰度值转换为RGB值（伪彩色）
         * 将0到255的灰度值分为4部分，对应低、次低、次高、高四个区域：
         * 0到63、64到127、128到191、192到255
         * grayToRGB Grayscale value converted to RGB value (pseudo color)
         * Divides gray values from 0 to 255 into four parts, corresponding to the regions of low, sub-low, sub-high, and high:
         * 0 to 63, 64 to 127, 128 to 191, 192 to 255
         */
        private fun grayToRGB(grayValue: Int): IntArray {
            val rgb = IntArray(3)
            // The bands form a ramp from black through blue, green and yellow to red: 0 is black,
            // 64 blue (0, 0, 251), 128 green (0, 255, 0), 192 yellow (255, 251, 0) and 255 red.
            // Values outside 0 to 255 leave all three channels at 0.
            when {
                grayValue <= 63 -> {
                    rgb[0] = 0
                    rgb[1] = 0
                    rgb[2] = ((grayValue * 255f) / 64).toInt()
                }
                64 <= grayValue && 127 >= grayValue -> {
                    rgb[0] = 0
                    rgb[1] = (((grayValue - 64) * 255f) / 64).toInt()
                    rgb[2] = (((127 - grayValue) * 255f) / 64).toInt()
                }
                128 <= grayValue && 191 >= grayValue -> {
                    rgb[0] = (((grayValue - 128) * 255f) / 64).toInt()
                    rgb[1] = 255
                    rgb[2] = 0
                }
                192 <= grayValue && 255 >= grayValue -> {
                    rgb[0] = 255
                    rgb[1] = ((255 - grayValue) * 255f / 64).toInt()
                    rgb[2] = 0
                }
            }
            return rgb
        }

        /**
         * 温度值转换为RGB值
         */
        private fun temperatureToRGB(
            tempValue: Double,
            lowerLimit: Double,
            upperLimit: Double
        ): IntArray {
            // Index 0 keeps the gray level alongside the colour so callers can use either.
            val color = IntArray(4)
            color[0] = temperatureToGray(tempValue, lowerLimit, upperLimit)
            val value = grayToRGB(color[0])
            color[1] = value[0] // R
            color[2] = value[1] // G
            color[3] = value[2] // B
            return color
        }

        /**
         * 温度值转换为RGB值，临界点
         */
        private fun temperatureToRGB(
            tempValue: Double,
            lowerLimit: Double,
            upperLimit: Double,
            temperatureLimit: Double
        ): IntArray {
            val color = IntArray(4)
            // The test is strictly below the limit, so a value equal to it is coloured by the
            // palette; -1 cannot come from temperatureToGray, which makes these pixels
            // distinguishable.
            if (tempValue < temperatureLimit) {
                //临界点颜色
                color[0] = -1
                color[1] = 0x00  // R
                color[2] = 0x00  // G
                color[3] = 0xFF  // B
            } else {
                color[0] = temperatureToGray(tempValue, lowerLimit, upperLimit)
                val value = grayToRGB(color[0])
                color[1] = value[0] // R
                color[2] = value[1] // G
                color[3] = value[2] // B
            }
            return color
        }

        /**
         * 是否有模块权限
         */
        private fun hasPermission(): Boolean {
            // Every public function consults this before doing any work and returns null when it
            // is false.
            return IrManager.checkSuccess
        }

        /**
         * 获取768个温度结果列表中最大值
         */
        private fun getMaxValue(values: DoubleArray): Double? {
            if (!hasPermission()) {
                return null
            }
            if (values.size != TEMPERATURE_LENGTH) {
                return null
            }
            // Values are boxed into a list so Collections.max can scan them; with the length
            // already checked, null here comes only from the permission check.
            val list: MutableList<Double> = ArrayList()
            for (d in values) {
                list.add(d)
            }
            return Collections.max(list)
        }

        /**
         * Float counterpart of the Double overload, with the same length and permission checks.
         */
        private fun getMaxValue(values: FloatArray): Float? {
            if (!hasPermission()) {
                return null
            }
            if (values.size != TEMPERATURE_LENGTH) {
                return null
            }
            val list: MutableList<Float> = ArrayList()
            for (d in values) {
                list.add(d)
            }
            return Collections.max(list)
        }

        /**
         * 获取768个温度结果列表中最小值
         */
        private fun getMinValue(values: DoubleArray): Double? {
            // Same approach as getMaxValue but with Collections.min; getColorList uses this pair
            // as the palette's lower and upper limits.
            if (!hasPermission()) {
                return null
            }
            if (values.size != TEMPERATURE_LENGTH) {
                return null
            }
            val list: MutableList<Double> = ArrayList()
            for (d in values) {
                list.add(d)
            }
            return Collections.min(list)
        }

        private fun getMinValue(values: FloatArray): Float? {
            if (!hasPermission()) {
                return null
            }
            if (values.size != TEMPERATURE_LENGTH) {
                return null
            }
            val list: MutableList<Float> = ArrayList()
            for (d in values) {
                list.add(d)
            }
            return Collections.min(list)
        }

    }
}
