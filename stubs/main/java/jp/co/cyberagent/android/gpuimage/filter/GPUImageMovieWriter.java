// Stand-in for the recording filter of a GPUImage fork that no registry serves. It is the last
// filter of the chain: each frame it draws while recording is read back, encoded as H.264 with
// MediaCodec and written into the file by MediaMuxer.
package jp.co.cyberagent.android.gpuimage.filter;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class GPUImageMovieWriter extends GPUImageFilter {
    private static final long TIMEOUT_US = 10000L;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private int track;
    private int width;
    private int height;
    private long startNanos;
    private ByteBuffer rgba;
    private byte[] yuv;

    public void startRecording(final String path, final int width, final int height) {
        runOnDraw(new Runnable() {
            public void run() {
                try {
                    // Encoders take even sizes only.
                    GPUImageMovieWriter.this.width = width & ~1;
                    GPUImageMovieWriter.this.height = height & ~1;
                    rgba = ByteBuffer.allocateDirect(GPUImageMovieWriter.this.width * GPUImageMovieWriter.this.height * 4);
                    yuv = new byte[GPUImageMovieWriter.this.width * GPUImageMovieWriter.this.height * 3 / 2];
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, GPUImageMovieWriter.this.width, GPUImageMovieWriter.this.height);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                    muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    track = -1;
                    startNanos = System.nanoTime();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public void stopRecording() {
        runOnDraw(new Runnable() {
            public void run() {
                if (encoder == null) {
                    return;
                }
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    encoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNanos) / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drain(true);
                encoder.stop();
                encoder.release();
                encoder = null;
                if (track >= 0) {
                    muxer.stop();
                }
                muxer.release();
                muxer = null;
            }
        });
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        if (encoder == null) {
            return;
        }
        rgba.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            toI420();
            input.put(yuv);
            encoder.queueInputBuffer(index, 0, input.position(), (System.nanoTime() - startNanos) / 1000L, 0);
        }
        drain(false);
    }

    // GL rows run bottom up; the video's run top down. BT.601 studio range.
    private void toI420() {
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = ((height - 1 - y) * width + x) * 4;
                int r = rgba.get(p) & 255, g = rgba.get(p + 1) & 255, b = rgba.get(p + 2) & 255;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (x % 2 == 0 && y % 2 == 0) {
                    int c = y / 2 * (width / 2) + x / 2;
                    yuv[frame + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[frame + frame / 4 + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    // Hands the encoded samples to the muxer; at the end, until the end-of-stream buffer.
    private void drain(boolean end) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, end ? TIMEOUT_US : 0L);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
        }
    }
}
