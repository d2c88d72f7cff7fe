/*
 * Probes a video file by opening it with org.jcodec's FrameGrab and decoding its first native
 * frame, filling the caller's VideoInfo with that frame's cropped size and, when the track has
 * metadata, its total duration and frame count.
 */
package com.lorsalix.cleanmaster.util.media;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;

import java.io.File;

/**
 * Tells a readable video from a broken one by opening its container with org.jcodec and decoding
 * its first frame.
 */
public class VideoProbe
{
	public static class VideoInfo
	{
		public int width;
		public int height;
		public double duration;
		public int frameCount;

		/**
		 * Sets every field to -1, meaning unknown. probe never calls this, so a caller resets
		 * before probing to tell unread fields from read ones.
		 */
		public void reset()
		{
			width = -1;
			height = -1;
			duration = -1;
			frameCount = -1;
		}
	}

	// True when the file's container opens and its first video frame decodes; the size and length
	// go into info.
	public static boolean probe(String path, VideoInfo info)
	{
		FileChannelWrapper channel = null;
		try
		{
			channel = NIOUtils.readableChannel(new File(path));
			FrameGrab grab = FrameGrab.createFrameGrab(channel);
			Picture frame = grab.getNativeFrame();
			if (frame == null)
			{
				return false;
			}
			info.width = frame.getCroppedWidth();
			info.height = frame.getCroppedHeight();
			DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
			// Without track metadata, duration and frameCount keep their previous values while
			// probe still returns true.
			if (meta != null)
			{
				info.duration = meta.getTotalDuration();
				info.frameCount = meta.getTotalFrames();
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			NIOUtils.closeQuietly(channel);
		}
	}
}
