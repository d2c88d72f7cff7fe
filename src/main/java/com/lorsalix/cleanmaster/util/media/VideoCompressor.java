/*
 * probe reads a file's size, frame count and duration through VideoProbe and derives a frame rate,
 * producing the MediaInfo that compress needs. compress then reads native frames with FrameGrab,
 * resamples each to the scaled size, converts it to RGB and passes it to SequenceEncoder. The
 * resampler and colour transform are built from the first frame and reused for all later ones. The
 * optional CancelChecker is polled before each frame.
 */
package com.lorsalix.cleanmaster.util.media;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.BicubicResampler;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;

/**
 * Re-encodes a video into a smaller H.264 MP4 with org.jcodec: every frame is decoded, scaled
 * down and encoded again. org.jcodec encodes no audio, so the copy carries the picture only.
 */
public class VideoCompressor
{
	public static class ProbeOptions
	{
		/**
		 * The factor applied to both width and height; left at 0, compress ends up at its 2x2
		 * minimum size.
		 */
		public float scale;

		public void setDefaults()
		{
			// Each side is halved, so the copy holds a quarter of the pixels.
			scale = 0.5f;
		}
	}

	public static class MediaInfo
	{
		public int width;
		public int height;
		public int frameCount;
		/**
		 * Frames per second handed to the encoder, as derived in probe.
		 */
		public int fps;
		public float scale;
	}

	public interface CancelChecker
	{
		/**
		 * isEnabled gates the check: shouldContinue is asked only while it returns true.
		 */
		boolean isEnabled();
		boolean shouldContinue();
	}

	public interface ProgressListener
	{
		void onProgress(long done, long total);
	}

	// Returns the facts compress needs, or null when the file holds no video org.jcodec can decode.
	public static MediaInfo probe(String path, ProbeOptions options)
	{
		VideoProbe.VideoInfo video = new VideoProbe.VideoInfo();
		if (!VideoProbe.probe(path, video) || video.frameCount <= 0)
		{
			return null;
		}
		MediaInfo info = new MediaInfo();
		info.width = video.width;
		info.height = video.height;
		info.frameCount = video.frameCount;
		// Frame count over duration, rounded and at least 1, so 300 frames over 12.0 gives 25; a
		// duration of 0 or less falls back to 25.
		info.fps = video.duration > 0 ? (int)Math.max(1, Math.round(info.frameCount / video.duration)) : 25;
		info.scale = options.scale;
		return info;
	}

	// Writes the scaled copy of src to dst; progress is reported as frames done of all frames. A
	// stop asked through the checker, or any failure, returns false.
	public static boolean compress(String src, String dst, MediaInfo info, CancelChecker checker, ProgressListener listener)
	{
		FileChannelWrapper channel = null;
		SequenceEncoder encoder = null;
		try
		{
			channel = NIOUtils.readableChannel(new File(src));
			FrameGrab grab = FrameGrab.createFrameGrab(channel);
			encoder = SequenceEncoder.createSequenceEncoder(new File(dst), info.fps);
			// Sides stay even, as 4:2:0 pictures need.
			Size dstSize = new Size(Math.max(2, (int)(info.width * info.scale) & ~1), Math.max(2, (int)(info.height * info.scale) & ~1));
			BicubicResampler resampler = null;
			Transform toRgb = null;
			long done = 0;
			Picture frame;
			while ((frame = grab.getNativeFrame()) != null)
			{
				if (checker != null && checker.isEnabled() && !checker.shouldContinue())
				{
					return false;
				}
				// cropped() trims the picture to its visible area, so scaling starts from the real
				// frame size.
				frame = frame.cropped();
				if (resampler == null)
				{
					resampler = new BicubicResampler(new Size(frame.getWidth(), frame.getHeight()), dstSize);
					// The transform starts from the decoder's colour space as seen in this first
					// frame.
					toRgb = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
				}
				Picture scaled = Picture.create(dstSize.getWidth(), dstSize.getHeight(), frame.getColor());
				resampler.resample(frame, scaled);
				// The encoder takes RGB pictures and turns them into its own 4:2:0 form.
				Picture rgb = Picture.create(dstSize.getWidth(), dstSize.getHeight(), ColorSpace.RGB);
				toRgb.transform(scaled, rgb);
				encoder.encodeNativeFrame(rgb);
				done++;
				if (listener != null)
				{
					// Capped at frameCount in case the stream yields more frames than probe
					// counted.
					listener.onProgress(Math.min(done, info.frameCount), info.frameCount);
				}
			}
			encoder.finish();
			// Cleared after a successful finish, so the finally block does not finish the encoder
			// a second time.
			encoder = null;
			// A stream with no frames counts as a failure even though the encoder finished.
			return done > 0;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// The source channel is closed on every exit, the cancel return included.
			NIOUtils.closeQuietly(channel);
			if (encoder != null)
			{
				try
				{
					// Finishing here closes the output after a cancel or failure; its errors are
					// ignored because the result is already false.
					encoder.finish();
				}
				catch (Exception e)
				{
					// The copy is incomplete and the caller deletes it.
				}
			}
		}
	}
}
