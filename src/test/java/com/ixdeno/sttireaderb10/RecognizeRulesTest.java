/*
 * Calls MainActivity.recognize directly on drawn OpenCV images to pin down its rules. It returns
 * -1 when no strip, or too small a strip, is found. Otherwise it returns the strip's blue share
 * and fills a 200x50 three-channel copy of the strip and the red and blue rectangles. The test
 * also checks how DataHome turns a share into minutes.
 */
package com.ixdeno.sttireaderb10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;

public class RecognizeRulesTest extends AppTestBase {
    /**
     * OpenCV colours are in BGRA order, so (0, 0, 255) is red.
     */
    private static final Scalar RED = new Scalar(0, 0, 255, 255), BLUE = new Scalar(255, 0, 0, 255);

    /** A grey BGRA region with a horizontal strip of the given size at (100, 150), blue over its left part. */
    private static Mat region(int stripWidth, int stripHeight, int blueWidth) {
        Mat mat = new Mat(400, 400, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));
        // End points are inclusive, hence the -1; a thickness of -1 fills the rectangle.
        Imgproc.rectangle(mat, new Point(100, 150), new Point(100 + stripWidth - 1, 150 + stripHeight - 1), RED, -1);
        if (blueWidth > 0) {
            Imgproc.rectangle(mat, new Point(100, 150), new Point(100 + blueWidth - 1, 150 + stripHeight - 1), BLUE, -1);
        }
        return mat;
    }

    private static double recognize(MainActivity activity, Mat region, Mat dst, Rect active, Rect change) {
        // 200 by 50 matches the B10 entry of DataHome.stkInnerBoxSize, and the Mats reach native
        // code through their native addresses.
        return activity.recognize(200, 50, region.getNativeObjAddr(), 0, dst.getNativeObjAddr(), active, change);
    }

    @Test
    public void noStripOrOneUnderOnePercentGivesMinusOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Mat grey = new Mat(400, 400, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));

        assertEquals(-1, recognize(activity, grey, new Mat(), new Rect(), new Rect()), 0);
        // A 30x10 strip covers 300 of 160000 pixels, about 0.19%, which is below the 1% floor.
        assertEquals(-1, recognize(activity, region(30, 10, 10), new Mat(), new Rect(), new Rect()), 0);
    }

    @Test
    public void stripsOfKnownBlueShareGiveThatShareAndTheirRectangles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        for (int blueWidth : new int[] { 0, 50, 125, 200 }) {
            Mat dst = new Mat();
            Rect active = new Rect(), change = new Rect();

            double rate = recognize(activity, region(200, 40, blueWidth), dst, active, change);

            assertEquals(blueWidth / 200.0, rate, 0.01);
            assertEquals(50, dst.rows());
            assertEquals(200, dst.cols());
            assertEquals(CvType.CV_8UC3, dst.type());
            // active covers the red part and change the blue part, each within 2 pixels; an
            // all-blue strip gives an empty active rectangle.
            assertEquals(blueWidth == 200 ? 0 : 200 - blueWidth, active.width, 2);
            assertEquals(blueWidth, change.width, 2);
            assertTrue(blueWidth == 0 || blueWidth == 200 || change.x < active.x);
        }
    }

    @Test
    public void exposureTimeIsTheRoundedShareOfTenHours() {
        assertEquals(0, DataHome.getExposureTime(0));
        assertEquals(180, DataHome.getExposureTime(0.3));
        // 0.0025 * 600 = 1.5, which Math.round takes up to 2.
        assertEquals(2, DataHome.getExposureTime(0.0025));
        assertEquals(600, DataHome.getExposureTime(1));
    }
}
