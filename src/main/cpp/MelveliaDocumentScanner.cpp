// Native side of ch.melvelia.document_scanner.scanner.MelveliaDocumentScanner: finds the page in
// an image and crops, turns and colours it, with OpenCV. A Java Mat's nativeObj is a cv::Mat*.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#define JNI_METHOD(name) Java_ch_melvelia_document_1scanner_scanner_MelveliaDocumentScanner_##name

namespace {

// Result codes of processImage, as SMScanResult.ImageTestResult reads them
const int FAILED = 0;
const int SUCCESS = 1;
const int NOT_4_EDGES = 2;
const int LINES_NOT_STRAIGHT = 3;
const int AREA_TO_SMALL = 4;

// Smallest share of the image the page must cover, and the line inset, how straight its sides must
// be: the middle of each side of the outline keeps within (1 - inset) of the side's length from the
// straight line fitted through it (1% at 0.99).
double trashHold = 0.1;
double edgeDifference = 0.99;

// Longer side of the image that the page is searched in
const int DETECTION_SIZE = 600;

cv::Mat &mat(jlong pointer) {
    return *reinterpret_cast<cv::Mat *>(pointer);
}

cv::Mat toGray(const cv::Mat &in) {
    cv::Mat gray;
    if (in.channels() == 4) {
        cv::cvtColor(in, gray, cv::COLOR_BGRA2GRAY);
    } else if (in.channels() == 3) {
        cv::cvtColor(in, gray, cv::COLOR_BGR2GRAY);
    } else {
        gray = in.clone();
    }
    return gray;
}

// Sorts four corners into a ring TL, TR, BR, BL on a screen (y grows downwards): by angle round
// their centre, starting at the corner with the smallest x + y
template <typename P>
void sortAsRing(std::vector<P> &corners) {
    cv::Point2d centre(0, 0);
    for (const P &p : corners) {
        centre += cv::Point2d(p.x, p.y) * 0.25;
    }
    std::sort(corners.begin(), corners.end(), [&](const P &a, const P &b) {
        return std::atan2(a.y - centre.y, a.x - centre.x) < std::atan2(b.y - centre.y, b.x - centre.x);
    });
    auto topLeft = std::min_element(corners.begin(), corners.end(),
            [](const P &a, const P &b) { return a.x + a.y < b.x + b.y; });
    std::rotate(corners.begin(), topLeft, corners.end());
}

// Orders four corners as TL, BL, TR, BR
std::vector<cv::Point2f> orderCorners(std::vector<cv::Point2f> ring) {
    sortAsRing(ring);
    return {ring[0], ring[3], ring[1], ring[2]};
}

// The largest share of its length by which a side of the polygon bends: the outline points along
// the middle of each side, away from the corners, against the straight line fitted through them
double sideBend(const std::vector<cv::Point> &outline, const std::vector<cv::Point> &polygon) {
    double bend = 0;
    for (size_t i = 0; i < polygon.size(); i++) {
        cv::Point2f from = polygon[i];
        cv::Point2f along = cv::Point2f(polygon[(i + 1) % polygon.size()]) - from;
        double length = cv::norm(along);
        std::vector<cv::Point2f> side;
        for (const cv::Point &p : outline) {
            cv::Point2f offset = cv::Point2f(p) - from;
            double share = offset.dot(along) / (length * length);
            if (share > 0.1 && share < 0.9 && std::abs(offset.cross(along)) < 0.1 * length * length) {
                side.push_back(offset);
            }
        }
        if (side.size() < 2) {
            return 1;
        }
        cv::Vec4f line;
        cv::fitLine(side, line, cv::DIST_L2, 0, 0.01, 0.01);
        for (const cv::Point2f &p : side) {
            double distance = std::abs((p.x - line[2]) * line[1] - (p.y - line[3]) * line[0]);
            bend = std::max(bend, distance / length);
        }
    }
    return bend;
}

void writeCorners(JNIEnv *env, jdoubleArray out, const std::vector<cv::Point2f> &corners, cv::Size size) {
    jdouble values[8];
    for (int i = 0; i < 4; i++) {
        values[2 * i] = corners[i].x / size.width;
        values[2 * i + 1] = corners[i].y / size.height;
    }
    env->SetDoubleArrayRegion(out, 0, 8, values);
}

int findPage(const cv::Mat &image, std::vector<cv::Point2f> &corners) {
    double scale = std::min(1.0, (double) DETECTION_SIZE / std::max(image.cols, image.rows));
    cv::Mat gray = toGray(image);
    cv::resize(gray, gray, cv::Size(), scale, scale, cv::INTER_AREA);
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);

    cv::Mat edges;
    cv::Canny(gray, edges, 50, 150);
    cv::dilate(edges, edges, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(3, 3)));

    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(edges, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_NONE);
    if (contours.empty()) {
        return NOT_4_EDGES;
    }
    auto largest = std::max_element(contours.begin(), contours.end(),
            [](const std::vector<cv::Point> &a, const std::vector<cv::Point> &b) {
                return cv::contourArea(a) < cv::contourArea(b);
            });

    std::vector<cv::Point> polygon;
    cv::approxPolyDP(*largest, polygon, 0.02 * cv::arcLength(*largest, true), true);
    if (polygon.size() != 4 || !cv::isContourConvex(polygon)) {
        return NOT_4_EDGES;
    }

    corners.clear();
    for (const cv::Point &p : polygon) {
        corners.emplace_back((float) (p.x / scale), (float) (p.y / scale));
    }
    corners = orderCorners(corners);

    double polygonArea = cv::contourArea(polygon);
    if (polygonArea < trashHold * gray.cols * gray.rows) {
        return AREA_TO_SMALL;
    }
    if (sideBend(*largest, polygon) > 1 - edgeDifference) {
        return LINES_NOT_STRAIGHT;
    }
    return SUCCESS;
}

// Flattens the page inside the corners TL, BL, TR, BR
void cropWithPerspective(const cv::Mat &in, cv::Mat &out, const std::vector<cv::Point2f> &corners) {
    const cv::Point2f &tl = corners[0], &bl = corners[1], &tr = corners[2], &br = corners[3];
    int width = (int) std::round(std::max(cv::norm(tr - tl), cv::norm(br - bl)));
    int height = (int) std::round(std::max(cv::norm(bl - tl), cv::norm(br - tr)));
    if (width < 1 || height < 1) {
        in.copyTo(out);
        return;
    }
    std::vector<cv::Point2f> from = {tl, tr, br, bl};
    std::vector<cv::Point2f> to = {cv::Point2f(0, 0), cv::Point2f(width - 1, 0),
                                   cv::Point2f(width - 1, height - 1), cv::Point2f(0, height - 1)};
    cv::Mat transform = cv::getPerspectiveTransform(from, to);
    cv::Mat result;
    cv::warpPerspective(in, result, transform, cv::Size(width, height));
    out = result;
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL JNI_METHOD(getTest)(JNIEnv *env, jobject) {
    std::string text = std::string("MelveliaDocumentScanner on OpenCV ") + CV_VERSION;
    return env->NewStringUTF(text.c_str());
}

JNIEXPORT void JNICALL JNI_METHOD(initLib)(JNIEnv *, jobject, jdouble threshold, jdouble difference) {
    trashHold = threshold;
    edgeDifference = difference;
}

JNIEXPORT jint JNICALL JNI_METHOD(processImage)(JNIEnv *env, jobject, jlong image, jdoubleArray result) {
    const cv::Mat &in = mat(image);
    try {
        std::vector<cv::Point2f> corners;
        int code = findPage(in, corners);
        if (code != NOT_4_EDGES) {
            writeCorners(env, result, corners, in.size());
        }
        return code;
    } catch (const cv::Exception &e) {
        std::vector<cv::Point2f> whole = {cv::Point2f(0, 0), cv::Point2f(0, 1), cv::Point2f(1, 0), cv::Point2f(1, 1)};
        writeCorners(env, result, whole, cv::Size(1, 1));
        return FAILED;
    }
}

JNIEXPORT void JNICALL JNI_METHOD(cropImageWithPerspective)(JNIEnv *env, jobject, jlong in, jlong out, jintArray points) {
    jint p[8];
    env->GetIntArrayRegion(points, 0, 8, p);
    std::vector<cv::Point2f> corners;
    for (int i = 0; i < 4; i++) {
        corners.emplace_back((float) p[2 * i], (float) p[2 * i + 1]);
    }
    cropWithPerspective(mat(in), mat(out), corners);
}

JNIEXPORT void JNICALL JNI_METHOD(cropImageWithPerspectiveDebug)(JNIEnv *env, jobject, jlong in, jlong out, jobject list) {
    jclass listClass = env->GetObjectClass(list);
    jmethodID get = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
    std::vector<cv::Point2f> corners;
    for (int i = 0; i < 4; i++) {
        jobject point = env->CallObjectMethod(list, get, i);
        jclass pointClass = env->GetObjectClass(point);
        double x = env->GetDoubleField(point, env->GetFieldID(pointClass, "x", "D"));
        double y = env->GetDoubleField(point, env->GetFieldID(pointClass, "y", "D"));
        corners.emplace_back((float) x, (float) y);
        env->DeleteLocalRef(pointClass);
        env->DeleteLocalRef(point);
    }
    cropWithPerspective(mat(in), mat(out), corners);
}

JNIEXPORT void JNICALL JNI_METHOD(resizeImageWithScale)(JNIEnv *, jobject, jlong in, jlong out, jdouble scale) {
    cv::resize(mat(in), mat(out), cv::Size(), scale, scale, cv::INTER_AREA);
}

// Quarter turns clockwise
JNIEXPORT void JNICALL JNI_METHOD(rotateImage)(JNIEnv *, jobject, jlong in, jlong out, jint times) {
    switch (((times % 4) + 4) % 4) {
        case 1:
            cv::rotate(mat(in), mat(out), cv::ROTATE_90_CLOCKWISE);
            break;
        case 2:
            cv::rotate(mat(in), mat(out), cv::ROTATE_180);
            break;
        case 3:
            cv::rotate(mat(in), mat(out), cv::ROTATE_90_COUNTERCLOCKWISE);
            break;
        default:
            mat(in).copyTo(mat(out));
    }
}

JNIEXPORT void JNICALL JNI_METHOD(colorToGrayscale)(JNIEnv *, jobject, jlong in, jlong out) {
    mat(out) = toGray(mat(in));
}

// Black writing on a white page
JNIEXPORT void JNICALL JNI_METHOD(colorToBlackWhite)(JNIEnv *, jobject, jlong in, jlong out) {
    cv::Mat gray = toGray(mat(in));
    cv::adaptiveThreshold(gray, mat(out), 255, cv::ADAPTIVE_THRESH_GAUSSIAN_C, cv::THRESH_BINARY, 25, 10);
}

// The page's colours over an evened-out white ground, with more contrast
JNIEXPORT void JNICALL JNI_METHOD(colorToMagicColor)(JNIEnv *, jobject, jlong in, jlong out) {
    const cv::Mat &image = mat(in);
    cv::Mat ground;
    cv::dilate(image, ground, cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(7, 7)));
    cv::medianBlur(ground, ground, 21);
    cv::Mat evened;
    cv::divide(image, ground, evened, 255);
    evened.convertTo(mat(out), -1, 1.3, -60);
}

// A warm parchment tint of the page's brightness
JNIEXPORT void JNICALL JNI_METHOD(colorToParchmentColor)(JNIEnv *, jobject, jlong in, jlong out) {
    cv::Mat color;
    cv::cvtColor(toGray(mat(in)), color, cv::COLOR_GRAY2BGR);
    cv::multiply(color, cv::Scalar(0.80, 0.92, 1.0), mat(out));
}

// The four corners as a ring in screen order TL, TR, BR, BL (y grows downwards)
JNIEXPORT void JNICALL JNI_METHOD(convexHullForRectangle)(JNIEnv *env, jobject, jintArray inCorners, jintArray outCorners) {
    jint p[8];
    env->GetIntArrayRegion(inCorners, 0, 8, p);
    std::vector<cv::Point> corners;
    for (int i = 0; i < 4; i++) {
        corners.emplace_back(p[2 * i], p[2 * i + 1]);
    }
    sortAsRing(corners);
    jint result[8];
    for (int i = 0; i < 4; i++) {
        result[2 * i] = corners[i].x;
        result[2 * i + 1] = corners[i].y;
    }
    env->SetIntArrayRegion(outCorners, 0, 8, result);
}

}  // extern "C"
