/*
 * Splits a byte stream into complete top-level JSON objects or arrays by counting curly and square
 * bracket depth, without fully parsing the JSON. Bytes outside any bracket are dropped, including
 * whole string literals found there. String literals go through consumeLiteral, so brackets and
 * quotes inside them, escaped or not, never change the depth. The depth counters, the in-literal
 * flag and the escape flag are fields, so a packet or a string may be split across any number of
 * buffers and resumed on the next call.
 */
package com.ixvovex.armi.jsonenc;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public final class PartialParser
{
    public PartialParser()
    {
        reset();
    }

    public void reset()
    {
        m_nCurlyBracketCount = 0;
        m_nSquareBracketCount = 0;
        m_bInLiteral = false;
        m_bInEscapeMode = false;
    }

    /**
     * Appends to the bytes already held in the reference, then stores back only the filled prefix.
     * The scratch capacity uses the buffer's limit, which is never less than its remaining bytes,
     * so the puts cannot overflow.
     */
    public boolean consumeData(ByteBuffer buffer, AtomicReference<byte[]> _jsonPacketBytes)
    {
        byte[] bytes = _jsonPacketBytes.get();
        ByteBuffer sb = ByteBuffer.allocate(bytes.length + buffer.limit()).put(bytes);
        boolean bResult = consumeData(buffer, sb);
        _jsonPacketBytes.set(Arrays.copyOf(sb.array(), sb.position()));
        return bResult;
    }

    /**
     * Returns true as soon as a closing bracket brings both depths to zero, leaving later bytes in
     * the buffer. Example: for x{"a":[1]}{ the x is dropped, and the ] only lowers square depth to
     * 0 while curly depth is still 1. The } then ends the packet with {"a":[1]} collected, and the
     * final { stays unread.
     */
    private boolean consumeData(ByteBuffer buffer, ByteBuffer bytes )
    {
        // Finishes a literal left open at the end of the previous buffer. If the literal is still
        // open afterwards, the whole buffer was used up.
        if (m_bInLiteral) {
            consumeLiteral(buffer, bytes);
            if (m_bInLiteral)
            {
                assert !buffer.hasRemaining();
                return false;   // buffer consumed
            }
        }

        while (buffer.hasRemaining())
        {
            byte c = buffer.get();
            switch (c)
            {
                case '"':
                    if ((m_nCurlyBracketCount > 0) || (m_nSquareBracketCount > 0)) bytes.put(c);
                    m_bInLiteral = true;
                    consumeLiteral(buffer, bytes);
                    break;
                case '{':
                    m_nCurlyBracketCount++;
                    bytes.put(c);
                    break;
                case '}':
                    if ((m_nCurlyBracketCount > 0) || (m_nSquareBracketCount > 0)) bytes.put(c);
                    m_nCurlyBracketCount--;
                    if ((m_nCurlyBracketCount == 0) && (m_nSquareBracketCount == 0))
                    {
                        return true;
                    }
                    break;
                case '[':
                    m_nSquareBracketCount++;
                    bytes.put(c);
                    break;
                case ']':
                    if ((m_nCurlyBracketCount > 0) || (m_nSquareBracketCount > 0)) bytes.put(c);
                    m_nSquareBracketCount--;
                    if ((m_nCurlyBracketCount == 0) && (m_nSquareBracketCount == 0))
                    {
                        return true;
                    }
                    break;
                default:
                    if ((m_nCurlyBracketCount > 0) || (m_nSquareBracketCount > 0)) bytes.put(c);
            }
        }
        return false;
    }

    private void consumeLiteral (ByteBuffer buffer, ByteBuffer bytes)
    {
        assert m_bInLiteral;
        // Outside any bracket the literal is skipped without being collected
        if ((m_nCurlyBracketCount <= 0) && (m_nSquareBracketCount <= 0))
        {
            while (buffer.hasRemaining())
            {
                byte c = buffer.get();
                // Escape state is kept across calls, so the byte after a backslash is never taken
                // as the closing quote, even when the backslash was the last byte of the previous
                // buffer.
                if (m_bInEscapeMode)
                {
                    m_bInEscapeMode = false;
                }
                else
                {
                    switch (c)
                    {
                        case '\\':
                            m_bInEscapeMode = true;
                            break;
                        case '\"':
                            m_bInLiteral = false;
                            return;
                        default:
                            break;
                    }
                }
            }
        } else {
            while (buffer.hasRemaining())
            {
                byte c = buffer.get();
                bytes.put(c);
                if (m_bInEscapeMode)
                {
                    m_bInEscapeMode = false;
                }
                else
                {
                    switch (c)
                    {
                        case '\\':
                            m_bInEscapeMode = true;
                            break;
                        case '\"':
                            m_bInLiteral = false;
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private int m_nCurlyBracketCount;
    private int m_nSquareBracketCount;
    private boolean m_bInLiteral;
    private boolean m_bInEscapeMode;
};
