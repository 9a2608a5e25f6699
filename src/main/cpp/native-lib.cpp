// JNI side of com.lanrivel.gimbal.OpenCvLoad: KCF tracking and panorama stitching on OpenCV Mats.
#include <jni.h>
#include <vector>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/stitching.hpp>
#include <opencv2/tracking.hpp>

static cv::Ptr<cv::TrackerKCF> tracker;
static cv::Rect box;

static cv::Mat toBgr(jlong addr) {
    cv::Mat &src = *(cv::Mat *) addr;
    if (src.channels() != 4) {
        return src;
    }
    cv::Mat bgr;
    cv::cvtColor(src, bgr, cv::COLOR_RGBA2BGR);
    return bgr;
}

extern "C" JNIEXPORT void JNICALL
Java_com_lanrivel_gimbal_OpenCvLoad_KcfTrackerInit(JNIEnv *env, jclass clazz, jint x, jint y,
                                                   jint width, jint height, jlong frame) {
    box = cv::Rect(x, y, width, height);
    cv::Mat bgr = toBgr(frame);
    tracker = cv::TrackerKCF::create();
    tracker->init(bgr, box);
    tracker->update(bgr, box);
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_lanrivel_gimbal_OpenCvLoad_KcfTrackerUpdate(JNIEnv *env, jclass clazz, jlong frame) {
    cv::Rect found;
    if (tracker->update(toBgr(frame), found)) {
        box = found;
    }
    jint bounds[4] = {box.x, box.y, box.width, box.height};
    jintArray result = env->NewIntArray(4);
    env->SetIntArrayRegion(result, 0, 4, bounds);
    return result;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_lanrivel_gimbal_OpenCvLoad_Pano(JNIEnv *env, jclass clazz, jlongArray addr,
                                         jstring filePath) {
    jsize count = env->GetArrayLength(addr);
    std::vector<jlong> addrs(count);
    env->GetLongArrayRegion(addr, 0, count, addrs.data());
    std::vector<cv::Mat> images;
    for (jlong a : addrs) {
        images.push_back(toBgr(a));
    }
    cv::Mat pano;
    cv::Ptr<cv::Stitcher> stitcher = cv::Stitcher::create(cv::Stitcher::PANORAMA);
    if (stitcher->stitch(images, pano) != cv::Stitcher::OK) {
        return JNI_FALSE;
    }
    const char *path = env->GetStringUTFChars(filePath, nullptr);
    bool written = cv::imwrite(path, pano);
    env->ReleaseStringUTFChars(filePath, path);
    return written ? JNI_TRUE : JNI_FALSE;
}
