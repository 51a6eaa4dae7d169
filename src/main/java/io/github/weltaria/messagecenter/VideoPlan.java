package io.github.weltaria.messagecenter;

import java.util.Locale;

/**
 * How a video is sent: either as it is, or re-encoded to a smaller side, frame rate and bitrate.
 * MMS works to a fixed byte budget; for RCS the quality setting picks the top side and how rich
 * the bitrate may be.
 */
final class VideoPlan {
    /**
     * Bitrates here are in bits per second and sizes in bytes.
     */
    static final int MMS_AUDIO = 32_000;
    static final long MMS_BYTES = 950_000L;
    static final int MMS_LEAST = 60_000;
    /** Byte budget for a re-encoded RCS video. */
    static final long RCS_BUDGET = 80_000_000L;
    static final int RCS_LEAST = 250_000;
    /** Largest original the "full" setting sends as it is. */
    static final long RCS_LIMIT = 100_000_000L;
    /**
     * Both ladders run from largest to smallest; smaller() takes the first entry below the current
     * side.
     */
    static final int[] RCS_SIDES = {1080, 720, 540, 360};
    static final int[] MMS_SIDES = {480, 360, 240, 144};

    /** False means the video is re-encoded below. */
    final boolean asIs;
    /** Set when no plan fits the limits; the send should stop with this message. */
    final String problem;
    final int shortSide;
    final float frameRate;
    final int videoBitrate;
    final int audioBitrate;
    final boolean mono;

    private VideoPlan(boolean asIs, String problem, int shortSide, float frameRate,
                      int videoBitrate, int audioBitrate, boolean mono) {
        this.asIs = asIs;
        this.problem = problem;
        this.shortSide = shortSide;
        this.frameRate = frameRate;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.mono = mono;
    }

    /** What is known about the source video the plan is made from. */
    static final class Source {
        long bytes;
        int width;
        int height;
        long durationMs;
        float frameRate;
        String container = "";
        String video = "";
        String audio = "";
        int channels;
        /** The video carries an HDR colour profile. */
        boolean hdr;
    }

    /** Rough video bitrate for an RCS short side, scaled by area from 5 Mbps at 1080p. */
    static int rcsBitrate(int shortSide) {
        double ratio = shortSide / 1080.0;
        return (int) Math.max(400_000, Math.round(5_000_000 * ratio * ratio));
    }

    static VideoPlan of(Source s, boolean mms) {
        return of(s, mms, "standard");
    }

    /** Highest short side: 720 for "fast", 1080 otherwise. */
    static int topSide(String preset) {
        return "fast".equals(PhotoQuality.normalize(preset)) ? 720 : 1080;
    }

    /** fast 1.0, standard 1.0, full 2.0 -- multiplier on the video bitrate. */
    static double richness(String preset) {
        return "full".equals(PhotoQuality.normalize(preset)) ? 2.0 : 1.0;
    }

    /** One line for the setting explanation. */
    static String describe(String preset) {
        switch (PhotoQuality.normalize(preset)) {
            case "fast":
                return "Up to 720p, about 20 MB a minute";
            case "full":
                return "The original when it's under 100 MB, otherwise sharp 1080p";
            default:
                return "Up to 1080p, about 40 MB a minute";
        }
    }

    static VideoPlan of(Source s, boolean mms, String preset) {
        // An unknown size of 0 becomes 2, so no ladder side counts as smaller and the size is left
        // alone.
        int srcShort = Math.max(2, Math.min(s.width, s.height));
        // Clips under a second count as one second, which also avoids dividing by zero.
        double durationSec = Math.max(1, s.durationMs / 1000.0);
        String v = lower(s.video);
        String a = lower(s.audio);
        String container = lower(s.container);
        boolean h264 = v.equals("video/avc");
        // A video with no sound track counts as AAC.
        boolean aacAudio = a.isEmpty() || a.equals("audio/mp4a-latm");
        boolean mp4 = container.equals("video/mp4") || container.equals("video/3gpp");
        // H.264 with AAC (or no) sound in an MP4/3GP container and no HDR may go as it is.
        boolean compliant = h264 && aacAudio && mp4 && !s.hdr;

        if (mms) {
            if (compliant && s.bytes > 0 && s.bytes <= MMS_BYTES) return keep();
            // 15% headroom: 950,000 becomes 807,500 bytes. For a 60 s clip that is 6,460,000 bits
            // / 60 - 32,000 = 75,667 bps, which gives 144p at 15 fps.
            long budget = Math.round(MMS_BYTES * 0.85);
            int audioRate = a.isEmpty() ? 0 : MMS_AUDIO;
            long videoRate = Math.min(700_000,
                    Math.round(budget * 8.0 / durationSec) - audioRate);
            // Below the floor, tell how long a clip would fit instead.
            if (videoRate < MMS_LEAST) {
                // With sound: 6,460,000 / 92,000 gives about 70 seconds. Without sound it is 107.
                long maxSec = (long) (budget * 8.0 / (audioRate + MMS_LEAST));
                return new VideoPlan(false, "A picture message (MMS) fits about " + maxSec
                        + " seconds of video, and this one is " + Math.round(durationSec)
                        + ". Send a shorter clip, or send it in an RCS chat.", 0, 0f, 0, 0, false);
            }
            // Short side and frame rate step down with the bitrate.
            int shortSide = videoRate >= 450_000 ? 480
                    : videoRate >= 250_000 ? 360 : videoRate >= 130_000 ? 240 : 144;
            float rate = videoRate < 250_000 ? 15 : videoRate < 450_000 ? 24 : 30;
            return new VideoPlan(false,
                    null,
                    shortSide < srcShort ? even(shortSide) : 0,
                    s.frameRate > 0 && s.frameRate <= rate + 1 ? 0 : rate,
                    (int) videoRate,
                    audioRate,
                    audioRate > 0);
        }

        // The top tier takes the original untouched as long as it fits the limit.
        if ("full".equals(PhotoQuality.normalize(preset)) && s.bytes > 0
                && s.bytes <= RCS_LIMIT) return keep();

        int topSide = topSide(preset);
        double richness = richness(preset);
        int audioRate = a.isEmpty() ? 0 : (aacAudio ? 256_000 : 128_000);
        // 80 MB is 640,000,000 bits. Over 60 s with AAC sound that leaves 10,666,667 - 256,000 =
        // 10,410,667 bps.
        long videoRate = Math.round(RCS_BUDGET * 8.0 / durationSec) - audioRate;
        int shortSide = Math.min(topSide, srcShort);
        // Steps down the ladder until the side's bitrate fits. The check runs before each step, so
        // the last step to 360 is taken unchecked.
        for (int side : RCS_SIDES) {
            if (rcsBitrate(shortSide) <= videoRate) break;
            if (side < shortSide) shortSide = side;
        }
        // The 250 kbps floor wins over the budget, so very long clips can exceed it.
        int videoBitrate = (int) Math.max(250_000,
                Math.min(Math.round(rcsBitrate(shortSide) * richness), videoRate));

        boolean smaller = shortSide < srcShort;
        boolean fastSource = s.frameRate > 31;
        // Expected size of a re-encode at the top side, with 1.35 headroom; a compliant source
        // that is not larger goes as it is.
        double worstBitrate = (rcsBitrate(Math.min(topSide, srcShort)) * richness + audioRate)
                * durationSec / 8.0 * 1.35;
        if (compliant && !smaller && !fastSource && s.bytes > 0
                && s.bytes <= RCS_BUDGET && s.bytes <= worstBitrate) return keep();

        return new VideoPlan(false,
                null,
                smaller ? even(shortSide) : 0,
                fastSource ? 30 : 0,
                videoBitrate,
                0,
                false);
    }

    /** The next smaller plan: one step down the side ladder and a lower bitrate, never below the
     * floor. A measured size of the last try may cut the bitrate further to fit the budget. */
    VideoPlan smaller(Source s, boolean mms, long measuredBytes) {
        int[] ladder = mms ? MMS_SIDES : RCS_SIDES;
        // A plan that kept the size starts from the source's short side.
        int current = shortSide > 0 ? shortSide : Math.min(s.width, s.height);
        int side = current;
        for (int candidate : ladder) {
            if (candidate < current) {
                side = candidate;
                break;
            }
        }
        int floor = mms ? MMS_LEAST : RCS_LEAST;
        double budget = mms ? MMS_BYTES * 0.85 : RCS_BUDGET;
        // At most 0.65 of the last bitrate, less when the measured size asks for it.
        double factor = 0.65;
        // A measured 1,200,000-byte MMS try gives 807,500 / 1,200,000 * 0.9 = 0.61, below 0.65.
        if (measuredBytes > 0) factor = Math.min(factor, budget / measuredBytes * 0.9);
        int videoBitrate = (int) Math.max(floor, Math.round(this.videoBitrate * factor));
        return new VideoPlan(false,
                null,
                side < Math.min(s.width, s.height) ? even(side) : 0,
                frameRate,
                videoBitrate,
                audioBitrate,
                mono);
    }

    private static VideoPlan keep() {
        return new VideoPlan(true, null, 0, 0f, 0, 0, false);
    }

    /**
     * Clears the low bit so encoders get an even size (481 becomes 480), never below 2.
     */
    private static int even(int v) { return Math.max(2, v & ~1); }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    /** Short description of the plan. */
    @Override
    public String toString() {
        if (asIs) return "as it is";
        if (problem != null) return "can't";
        StringBuilder s = new StringBuilder()
                .append(shortSide > 0 ? shortSide + "p" : "same size")
                .append(frameRate > 0 ? " " + Math.round(frameRate) + " fps" : "")
                .append(" ").append(videoBitrate / 1000).append(" kbps")
                .append(mono ? " mono" : "")
                .append(audioBitrate > 0 ? " sound " + audioBitrate / 1000 + " kbps" : "");
        return s.toString();
    }
}
