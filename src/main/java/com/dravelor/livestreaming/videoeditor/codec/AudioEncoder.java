/*
 * Captures 44.1 kHz mono 16-bit PCM from the microphone on its own thread and feeds it to an AAC
 * MediaCodec encoder that prepare() creates. startEncoding() runs the base class first and then
 * starts an AudioThread only if none is held, and stop() drops that reference. The thread loops
 * while running is set and neither stopRequested nor endOfStream is. It passes each chunk it reads
 * to writeBuffer() unless muted or paused, and calls drain() after every read and once after the
 * loop.
 */
package com.dravelor.livestreaming.videoeditor.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder extends BaseEncoder {
    private AudioThread audioThread = null;
    private boolean muted = false;

    public AudioEncoder(EncoderParams encoderParams) {
        super(encoderParams);
    }

    /**
     * Returns the first regular codec that is an encoder and lists the MIME type, compared
     * case-insensitively, or null if no codec does.
     */
    private MediaCodecInfo findEncoder(final String mime) {
        final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        final int n = list.getCodecInfos().length;
        for (int i = 0; i < n; i++) {
            final MediaCodecInfo info = list.getCodecInfos()[i];
            if (!info.isEncoder()) {
                continue;
            }
            final String[] types = info.getSupportedTypes();
            for (final String type : types) {
                if (mime.equalsIgnoreCase(type)) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    protected void stop() {
        // Only the reference is cleared, so the next startEncoding() creates a new thread while
        // the old one runs until its loop condition fails.
        audioThread = null;
        super.stop();
    }

    @Override
    protected void startEncoding() {
        super.startEncoding();
        if (audioThread == null) {
            audioThread = new AudioThread();
            audioThread.start();
        }
    }

    /**
     * Determine whether the MIC is muted
     */
    public boolean isMuted() {
        return muted;
    }

    protected void prepare() throws IOException {
        Logger.info("LiveAudioEncoder prepare:");
        // The shared state is reset before any codec lookup, so if no AAC encoder is found the
        // method returns with this reset done and encoder left as it was.
        trackIndex = -1;
        endOfStream = false;
        stopped = false;
        // The found codec only proves one exists and supplies the logged name; the encoder below
        // is created by type.
        final MediaCodecInfo audioCodecInfo = findEncoder("audio/mp4a-latm");
        if (audioCodecInfo == null) {
            Logger.error("Unable to find an appropriate codec for audio/mp4a-latm");
            return;
        }
        Logger.info("LiveAudioEncoder selected codec: " + audioCodecInfo.getName());

        final MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm",
                44100, 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        Logger.info("LiveAudioEncoder prepare finishing");
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    private class AudioThread extends Thread {
        // Each thread owns its recorder, so an old thread that is still finishing after a restart
        // stops and releases only its own.
        private AudioRecord audioRecord = null;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                final int min_buffer_size = AudioRecord.getMinBufferSize(
                        44100, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The default is 25 chunks of 2048 bytes (51200). A larger platform minimum is
                // rounded to whole chunks plus one and then doubled: 60000 gives (29 + 1) * 2048 *
                // 2 = 122880.
                int buffer_size = 2048 * 25;
                if (buffer_size < min_buffer_size)
                    buffer_size = ((min_buffer_size / 2048) + 1)
                            * 2048 * 2;

                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        44100, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                // An uninitialized recorder is released and nulled, so the branch below logs the
                // failure and never reads from it.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (final Exception e) {
                audioRecord = null;
            }
            if (audioRecord != null) {
                try {
                    // running is checked once before recording starts; if it is false, the
                    // recorder is released without recording.
                    if (running) {
                        Logger.info("AudioThread:start audio recording");
                        ByteBuffer buf = ByteBuffer.allocateDirect(2048);
                        final byte[] buffer = new byte[2048];
                        audioRecord.startRecording();
                        try {
                            for (; running && !stopRequested && !endOfStream;) {
                                // read audio data from internal mic
                                buf.clear();
                                // Reads at most one 2048-byte chunk; a zero or negative result
                                // skips both writing and draining.
                                int readBytes = audioRecord.read(buf, 2048);
                                if (readBytes > 0) {
                                    if (!muted && !paused) {
                                        // set audio data to encoder
                                        buf.position(readBytes);
                                        buf.flip();
                                        writeBuffer(buf, readBytes, getPresentationTimeUs());
                                    } else {
                                        // This branch fills the buffer from the zero-initialised
                                        // array but never calls writeBuffer, so the chunk is
                                        // discarded and only drain() runs.
                                        buf.put(buffer);
                                        buf.position(2048);
                                        buf.flip();
                                    }
                                    drain();
                                }
                            }
                            drain();
                        } finally {
                            // Recording stops even if a read, write or drain throws, and release
                            // follows in the outer finally.
                            audioRecord.stop();
                        }
                    }
                } catch (final Exception e) {
                    Logger.error("AudioThread#run", e);
                } finally {
                    audioRecord.release();
                }
                Logger.info("AudioThread:finished");
            } else {
                Logger.error(" failed to initialize AudioRecord");
            }
        }
    }
}
