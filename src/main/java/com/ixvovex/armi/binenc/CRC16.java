/*
 * Computes the checksum bit by bit, most significant bit first, over the first length bytes of
 * data only; the int accumulator is cut to its low 16 bits on return.
 */
package com.ixvovex.armi.binenc;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF), used to guard the packet header.
 */
class CRC16 {

    static short compute(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
