#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

// The indicator strip is red where it is unchanged and blue where it has changed.
static void colorMasks(const Mat &bgr, Mat &red, Mat &blue) {
    Mat hsv, red2;
    cvtColor(bgr, hsv, COLOR_BGR2HSV);
    inRange(hsv, Scalar(0, 100, 70), Scalar(10, 255, 255), red);
    inRange(hsv, Scalar(170, 100, 70), Scalar(180, 255, 255), red2);
    red |= red2;
    inRange(hsv, Scalar(100, 100, 70), Scalar(130, 255, 255), blue);
}

static void setRect(JNIEnv *env, jobject rect, const Rect &r) {
    jclass cls = env->GetObjectClass(rect);
    env->SetIntField(rect, env->GetFieldID(cls, "x", "I"), r.x);
    env->SetIntField(rect, env->GetFieldID(cls, "y", "I"), r.y);
    env->SetIntField(rect, env->GetFieldID(cls, "width", "I"), r.width);
    env->SetIntField(rect, env->GetFieldID(cls, "height", "I"), r.height);
}

// Finds the inner box (the largest red-or-blue region) in the BGRA region matIn, writes it to matOut
// as BGR resized to boxWidth x boxHeight, sets the red and blue bounding rectangles in that box and
// returns the blue share of the strip, or -1 when there is no box.
extern "C" JNIEXPORT jdouble JNICALL
Java_com_ixdeno_sttireaderb10_MainActivity_recognize(JNIEnv *env, jobject, jint boxWidth, jint boxHeight,
        jlong matIn, jint mode, jlong matOut, jobject active, jobject blueChange) {
    Mat &src = *(Mat *) matIn;
    Mat &dst = *(Mat *) matOut;
    Mat bgr, red, blue, labels, stats, centroids;
    cvtColor(src, bgr, COLOR_BGRA2BGR);
    colorMasks(bgr, red, blue);

    int count = connectedComponentsWithStats(red | blue, labels, stats, centroids, 8);
    int best = 0;
    for (int i = 1; i < count; i++) {
        if (best == 0 || stats.at<int>(i, CC_STAT_AREA) > stats.at<int>(best, CC_STAT_AREA)) {
            best = i;
        }
    }
    if (best == 0 || stats.at<int>(best, CC_STAT_AREA) < (double) src.total() / 100) {
        return -1;
    }
    Rect box(stats.at<int>(best, CC_STAT_LEFT), stats.at<int>(best, CC_STAT_TOP),
             stats.at<int>(best, CC_STAT_WIDTH), stats.at<int>(best, CC_STAT_HEIGHT));
    resize(bgr(box), dst, Size(boxWidth, boxHeight), 0, 0, INTER_NEAREST);

    colorMasks(dst, red, blue);
    setRect(env, active, boundingRect(red));
    setRect(env, blueChange, boundingRect(blue));
    double redCount = countNonZero(red), blueCount = countNonZero(blue);
    return (redCount + blueCount) > 0 ? blueCount / (redCount + blueCount) : -1;
}
