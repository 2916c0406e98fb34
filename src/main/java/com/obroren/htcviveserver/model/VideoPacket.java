package com.obroren.htcviveserver.model;

import java.nio.ByteBuffer;

/**
 * One encoded buffer, framed for the stream: type (1 byte), flag (1 byte), presentation time in
 * microseconds (8 bytes), resolution (4 bytes, 0 when not given), payload length (4 bytes), then
 * the payload; big-endian.
 */
public class VideoPacket extends MediaPacket {

    public enum Flag {
        FRAME,
        KEY_FRAME,
        CONFIG,
        END
    }

    public static final int HEADER_SIZE = 1 + 1 + 8 + 4 + 4;

    private final Flag flag;
    private final long presentationTimeUs;
    private final byte[] data;
    private final int resolution;

    public VideoPacket(Type type, Flag flag, long presentationTimeUs, byte[] data) {
        this(type, flag, presentationTimeUs, data, 0);
    }

    public VideoPacket(Type type, Flag flag, long presentationTimeUs, byte[] data, int resolution) {
        super(type);
        this.flag = flag;
        this.presentationTimeUs = presentationTimeUs;
        this.data = data;
        this.resolution = resolution;
    }

    public byte[] toByteArray() {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + data.length);
        buffer.put((byte) type.ordinal());
        buffer.put((byte) flag.ordinal());
        buffer.putLong(presentationTimeUs);
        buffer.putInt(resolution);
        buffer.putInt(data.length);
        buffer.put(data);
        return buffer.array();
    }
}
