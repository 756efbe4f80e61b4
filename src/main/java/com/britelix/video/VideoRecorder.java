package com.britelix.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records an MP4 on the phone: H.264 video from YUV frames and AAC audio from PCM, encoded by
 * MediaCodec while recording and written by MediaMuxer when saveMp4Finish is called.
 *
 * Frame types of saveMp4Frame: 3000001 is 16-bit PCM audio at the rate and channel count given to
 * saveMp4Begin; 4000002 (UCam) and 2000000 + fmt (player) are YUV 4:2:0 planar (I420) video frames
 * of width * height * 3 / 2 bytes.
 *
 * The process listener hears the saving: onProccess(0, max) when it starts, onProccess(1, n) for
 * each sample written (n of max) and onProccess(2, max) when the saving ends; saveMp4Finish tells
 * whether the file was written.
 */
public class VideoRecorder {
	private static final String TAG = "VideoRecorder";

	public static final int FRAME_AUDIO = 3000001;
	public static final int FRAME_YUV = 4000002;
	public static final int FRAME_PLAYER = 2000000;

	private static final int FRAME_RATE = 25;
	private static final long TIMEOUT_US = 10000;

	public interface OnProcessListener {
		public void onProccess(int state, int value);
	}

	/** 一个编码器及其已编码的数据 */
	private static class Track {
		MediaCodec mCodec;
		MediaFormat mFormat;
		List<MediaCodec.BufferInfo> mInfos = new ArrayList<MediaCodec.BufferInfo>();
		List<byte[]> mSamples = new ArrayList<byte[]>();
		int mMuxerTrack = -1;
	}

	private String mPath;
	private int mWidth, mHeight;
	private int mRate, mChannels;
	private Track mVideo, mAudio;
	private long mBeginNs;
	private long mAudioBytes;
	private byte[] mNV12;
	private volatile boolean mbSaving = false;
	private OnProcessListener mProcessListener;

	public VideoRecorder() {
	}

	public void setProcessListener(OnProcessListener listener) {
		mProcessListener = listener;
	}

	public boolean isMp4Saving() {
		return mbSaving;
	}

	/**
	 * Starts the encoders. An abitrate of 0 records no audio. Returns false when no H.264 encoder
	 * takes the size, or when already recording.
	 */
	public synchronized boolean saveMp4Begin(String path, int vbitrate, int w, int h, int abitrate,
			int rate, int ch) {
		if (mbSaving || w <= 0 || h <= 0)
			return false;
		try {
			MediaFormat vf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
			vf.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			vf.setInteger(MediaFormat.KEY_BIT_RATE, vbitrate);
			vf.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			mVideo = startTrack(vf);
			if (abitrate > 0) {
				MediaFormat af = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch);
				af.setInteger(MediaFormat.KEY_AAC_PROFILE,
						MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				af.setInteger(MediaFormat.KEY_BIT_RATE, abitrate);
				mAudio = startTrack(af);
			}
		} catch (Exception e) {
			Log.e(TAG, "saveMp4Begin failed", e);
			releaseTracks();
			return false;
		}
		mPath = path;
		mWidth = w;
		mHeight = h;
		mRate = rate;
		mChannels = ch;
		mAudioBytes = 0;
		mNV12 = new byte[w * h * 3 / 2];
		mBeginNs = System.nanoTime();
		mbSaving = true;
		return true;
	}

	private static Track startTrack(MediaFormat format) throws Exception {
		Track track = new Track();
		track.mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
		try {
			track.mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			track.mCodec.start();
		} catch (Exception e) {
			track.mCodec.release();
			throw e;
		}
		return track;
	}

	/**
	 * Encodes one frame. Video frames of another size than the recording's, empty frames and
	 * audio without an audio track are skipped.
	 */
	public void saveMp4Frame(byte[] d, int len, int type, int w, int h) {
		if (!mbSaving || d == null || len <= 0)
			return;
		if (type == FRAME_AUDIO) {
			Track audio = mAudio;
			if (audio == null)
				return;
			synchronized (audio) {
				if (!mbSaving)
					return;
				// 音频时间由已编码的采样数决定
				encode(audio, d, Math.min(len, d.length), mAudioBytes, 2L * mChannels * mRate);
				mAudioBytes += len;
			}
		} else if (type == FRAME_YUV || (type >= FRAME_PLAYER && type < FRAME_AUDIO)) {
			Track video = mVideo;
			int size = mWidth * mHeight * 3 / 2;
			if (video == null || w != mWidth || h != mHeight || len < size)
				return;
			synchronized (video) {
				if (!mbSaving)
					return;
				// I420 -> NV12: the Y plane as it is, then U and V interleaved
				int ySize = mWidth * mHeight, q = ySize / 4;
				System.arraycopy(d, 0, mNV12, 0, ySize);
				for (int i = 0; i < q; i++) {
					mNV12[ySize + 2 * i] = d[ySize + i];
					mNV12[ySize + 2 * i + 1] = d[ySize + q + i];
				}
				encode(video, mNV12, size, (System.nanoTime() - mBeginNs) / 1000, 0);
			}
		}
	}

	/**
	 * Queues data into the codec, as many input buffers as it takes, and keeps what comes out.
	 * Audio (bytesPerSec > 0) passes as at the bytes recorded before this data, and its time is
	 * counted from them; video passes its time in microseconds.
	 */
	private void encode(Track track, byte[] data, int len, long at, long bytesPerSec) {
		try {
			int off = 0;
			while (off < len) {
				int index = track.mCodec.dequeueInputBuffer(TIMEOUT_US);
				if (index < 0) {
					drain(track, false);
					continue;
				}
				ByteBuffer buf = track.mCodec.getInputBuffer(index);
				buf.clear();
				int n = Math.min(len - off, buf.remaining());
				buf.put(data, off, n);
				long pts = bytesPerSec > 0 ? (at + off) * 1000000L / bytesPerSec : at;
				track.mCodec.queueInputBuffer(index, 0, n, pts, 0);
				off += n;
				drain(track, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "encode failed", e);
		}
	}

	/** Takes the codec's output; with eos, until the end of the stream. */
	private void drain(Track track, boolean eos) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		for (int tries = 0; tries < 100; ) {
			int index = track.mCodec.dequeueOutputBuffer(info, eos ? TIMEOUT_US : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!eos)
					return;
				tries++;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				track.mFormat = track.mCodec.getOutputFormat();
			} else if (index >= 0) {
				// codec config (SPS/PPS, AAC config) is in the format already
				if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					ByteBuffer buf = track.mCodec.getOutputBuffer(index);
					byte[] sample = new byte[info.size];
					buf.position(info.offset);
					buf.get(sample);
					MediaCodec.BufferInfo saved = new MediaCodec.BufferInfo();
					saved.set(0, info.size, info.presentationTimeUs,
							info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					track.mSamples.add(sample);
					track.mInfos.add(saved);
				}
				track.mCodec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					return;
			}
		}
	}

	private void endStream(Track track) {
		if (track == null)
			return;
		synchronized (track) {
			try {
				int index;
				while ((index = track.mCodec.dequeueInputBuffer(TIMEOUT_US)) < 0)
					drain(track, false);
				track.mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				drain(track, true);
			} catch (Exception e) {
				Log.e(TAG, "end of stream failed", e);
			}
		}
	}

	/**
	 * Ends the recording. With cancel nothing is written; otherwise the encoded samples go into
	 * the MP4 at the path given to saveMp4Begin, in time order. Returns true when that file was written.
	 */
	public synchronized boolean saveMp4Finish(boolean cancel) {
		if (!mbSaving)
			return false;
		mbSaving = false;
		boolean written = false;
		if (!cancel) {
			endStream(mVideo);
			endStream(mAudio);
			written = writeMp4();
		}
		releaseTracks();
		return written;
	}

	private boolean writeMp4() {
		List<Track> tracks = new ArrayList<Track>();
		int total = 0;
		for (Track t : new Track[] { mVideo, mAudio }) {
			if (t != null && t.mFormat != null && !t.mSamples.isEmpty()) {
				tracks.add(t);
				total += t.mSamples.size();
			}
		}
		if (tracks.isEmpty())
			return false;
		boolean written = false;
		OnProcessListener listener = mProcessListener;
		if (listener != null)
			listener.onProccess(0, total);
		MediaMuxer muxer = null;
		try {
			muxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			for (Track t : tracks)
				t.mMuxerTrack = muxer.addTrack(t.mFormat);
			muxer.start();
			int[] next = new int[tracks.size()];
			for (int n = 1; n <= total; n++) {
				// the earliest sample of all tracks goes next
				int best = -1;
				for (int i = 0; i < tracks.size(); i++) {
					if (next[i] < tracks.get(i).mSamples.size() && (best < 0
							|| tracks.get(i).mInfos.get(next[i]).presentationTimeUs
							< tracks.get(best).mInfos.get(next[best]).presentationTimeUs))
						best = i;
				}
				Track t = tracks.get(best);
				muxer.writeSampleData(t.mMuxerTrack, ByteBuffer.wrap(t.mSamples.get(next[best])),
						t.mInfos.get(next[best]));
				next[best]++;
				if (listener != null)
					listener.onProccess(1, n);
			}
			muxer.stop();
			written = true;
		} catch (Exception e) {
			Log.e(TAG, "writeMp4 failed", e);
		} finally {
			if (muxer != null)
				muxer.release();
		}
		if (!written)
			new File(mPath).delete();
		if (listener != null)
			listener.onProccess(2, total);
		return written;
	}

	private void releaseTracks() {
		for (Track t : new Track[] { mVideo, mAudio }) {
			if (t != null) {
				synchronized (t) {
					try {
						t.mCodec.stop();
					} catch (Exception e) {
					}
					t.mCodec.release();
				}
			}
		}
		mVideo = null;
		mAudio = null;
	}
}
