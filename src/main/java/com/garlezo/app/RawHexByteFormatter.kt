package com.garlezo.app

/**
 * Formats one byte as two uppercase hex digits, e.g. -1 as "FF".
 */
object RawHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
