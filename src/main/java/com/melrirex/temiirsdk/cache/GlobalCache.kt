/*
 * Keeps two mutable top-level values that any importing code can read or overwrite.
 */
package com.melrirex.temiirsdk.cache

var PARAMETER_VDD = 0.0
/**
 * Typed Int, unlike the Double above, so fractional values need explicit conversion.
 */
var ENVIRONMENT_TEMPERATURE = 0
