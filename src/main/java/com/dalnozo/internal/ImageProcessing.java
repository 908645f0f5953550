/*
 * Reduces a YUV420 semi-planar camera frame to RGB figures for each channel. The private pass
 * converts every pixel with integer arithmetic and totals red, green and blue. The public method
 * divides those totals by the pixel count, giving means in the 0 to 255 range. Both return zeros
 * for a null frame.
 */
package com.dalnozo.internal;

public abstract class ImageProcessing {

    // convert and sum YUV to RGB
    private static int[] decodeYUV420SPtoSum(byte[] yuv, int width, int height) {

        if (yuv == null) {
            return new int[]{0, 0, 0};
        }

        final int frameSize = width * height;

        final int[] sum = {0, 0, 0};

        for (int y = 0, yp = 0; y < height; y++) {
            // The chroma plane starts after width*height luma bytes, and each of its rows holds
            // interleaved V,U pairs shared by two image rows, hence y >> 1.
            int uvp = frameSize + (y >> 1) * width;

            int u = 0;
            int v = 0;

            for (int x = 0; x < width; x++, yp++) {
                int yy = (yuv[yp]) & 0xff;
                yy -= 16;
                if (yy < 0) {
                    yy = 0;
                }
                // One V,U pair serves two neighbouring pixels, so it is read only on even columns.
                if ((x & 1) == 0) {
                    v = (yuv[uvp++]) & 0xff;
                    v -= 128;
                    u = (yuv[uvp++]) & 0xff;
                    u -= 128;
                }

                // fixed-point YUV to RGB conversion, results scaled by 1024
                int nY = (1192 * yy);
                int nR = (1634 * v + nY);
                int nG = (nY - 833 * v - 400 * u);
                int nB = (nY + 2066 * u);

                if (nR < 0) nR = 0;
                else if (nR > 262143) nR = 262143;
                if (nG < 0) nG = 0;
                else if (nG > 262143) nG = 262143;
                if (nB < 0) nB = 0;
                else if (nB > 262143) nB = 262143;

                // Clamping to 262143 keeps each value within 18 bits, and the shifts take bits 10
                // to 17, which is the value divided by 1024. Example: luma byte 116 with neutral
                // chroma gives 1192*100 = 119200, so each channel is 116.
                int color = 0xff000000 | ((nR << 6) & 0xff0000) | ((nG >> 2) & 0xff00) | ((nB >> 10) & 0xff);
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;

                sum[0] += r;
                sum[1] += g;
                sum[2] += b;
            }
        }
        return sum;
    }

    // convert and average YUV to RGB
    public static double[] decodeYUV420SPtoAvg(byte[] yuv, int width, int height) {

        if (yuv == null) {
            return new double[]{0, 0, 0};
        }

        final int frameSize = width * height;

        // [sumRed, sumGreen, sumBlue]
        final int[] sum = decodeYUV420SPtoSum(yuv, width, height);

        final double[] avg = new double[3];

        // With zero width or height this is 0/0.0, which gives NaN.
        avg[0] = sum[0] / (double) frameSize;
        avg[1] = sum[1] / (double) frameSize;
        avg[2] = sum[2] / (double) frameSize;

        return avg;
    }
}
