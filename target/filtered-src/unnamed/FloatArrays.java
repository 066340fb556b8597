package unnamed;

public final class FloatArrays {

    /**
     * Nearest-neighbour resample. It returns src itself when the lengths match, and null when
     * either length is 0. Example: 4 to 2 picks indexes 0 and 2.
     */
    public static float[] resample(float[] src, int dstLen) {
        if (dstLen == src.length)// fast return as is
            return src;
        if (dstLen == 0 || src.length == 0)
            return null; // empty

        // else resample with Nearest Neighbor interpolation
        float[] dst = new float[dstLen];

        double deltaSrc = (double) src.length / (1.0 * dst.length);
        double pos = 0;
        for (int i = 0; i < dst.length; i++) {
            int ipos = (int) (0.5 + pos);
            // Rounding up can pass the last index, so it is clamped.
            if (ipos >= src.length) ipos = src.length - 1;
            dst[i] = src[ipos];
            pos += deltaSrc;
        }
        return dst;
    }

}
