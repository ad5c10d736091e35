package com.melrirex.temiirsdk

/**
 * Module permission: every public call of IrDataUtil returns null while checkSuccess is false.
 */
class IrManager {

    companion object {
        @JvmStatic
        var checkSuccess = false
            internal set
    }
}
