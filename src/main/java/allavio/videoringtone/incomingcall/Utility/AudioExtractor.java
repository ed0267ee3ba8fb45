package allavio.videoringtone.incomingcall.Utility;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Copies tracks of a clip into a new MPEG-4 file without re-encoding.
 */
public class AudioExtractor {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * Copies the audio and/or video tracks of srcPath between startMs and endMs into dstPath. A
     * negative startMs or endMs means from the start or to the end of the clip. Throws
     * IOException when the source can't be read or has none of the chosen tracks.
     */
    public void genVideoUsingMuxer(String srcPath, String dstPath, int startMs, int endMs, boolean useAudio, boolean useVideo) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            HashMap<Integer, MediaFormat> formats = new HashMap<>();
            int bufferSize = DEFAULT_BUFFER_SIZE;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && ((useAudio && mime.startsWith("audio/")) || (useVideo && mime.startsWith("video/")))) {
                    extractor.selectTrack(i);
                    formats.put(i, format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (formats.isEmpty()) {
                throw new IOException("No chosen track in " + srcPath);
            }

            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            HashMap<Integer, Integer> indexMap = new HashMap<>();
            for (Integer track : formats.keySet()) {
                indexMap.put(track, muxer.addTrack(formats.get(track)));
            }
            if (startMs > 0) {
                extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            muxer.start();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                if (endMs > 0 && info.presentationTimeUs > endMs * 1000L) {
                    break;
                }
                // SAMPLE_FLAG_SYNC has the same value as BUFFER_FLAG_KEY_FRAME.
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(indexMap.get(extractor.getSampleTrackIndex()), buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }
}
