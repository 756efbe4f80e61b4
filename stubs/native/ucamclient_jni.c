/*
 * Stand-in for the native library ucamclient_jni that com.britelix.carcamera.ucamclient.UCamClient
 * loads. The real library (the UCam camera client: its network link, decoder and GL renderer) is
 * a device vendor's binary that can't be had here.
 *
 * The real library is licensed: UCamClient hands init() a licence key, and the key in the code is
 * a placeholder. This stand-in holds no key and accepts none: init() always refuses (returns
 * non-zero). Being unlicensed, every other call reports failure or nothing: startclient fails,
 * isstartedclient is false, no frame, no JPEG, no file, no state, and commands and log lines are
 * dropped. No callback into Java is ever made.
 *
 * Built by build/android.sh with gcc against the JDK's JNI headers into
 * target/native/libucamclient_jni.so.
 */
#include <jni.h>

#define UCAM(ret, name) JNIEXPORT ret JNICALL Java_com_britelix_carcamera_ucamclient_UCamClient_##name

/* the licence check: no key passes */
UCAM(jint, init)(JNIEnv *env, jobject obj, jstring key) { return -1; }
UCAM(void, uninit)(JNIEnv *env, jobject obj) {}

/* logging: dropped */
UCAM(void, setloglevel)(JNIEnv *env, jobject obj, jint level) {}
UCAM(void, sendlog)(JNIEnv *env, jobject obj, jint level, jstring tag, jstring log) {}
UCAM(jboolean, initnetlog)(JNIEnv *env, jobject obj, jint port, jstring address) { return JNI_FALSE; }
UCAM(void, uninitnetlog)(JNIEnv *env, jobject obj) {}
UCAM(jboolean, initfilelog)(JNIEnv *env, jobject obj, jstring path) { return JNI_FALSE; }
UCAM(void, uninitfilelog)(JNIEnv *env, jobject obj) {}

/* the camera link: never started */
UCAM(jint, startclient)(JNIEnv *env, jobject obj, jstring addr, jint port, jstring path) { return -1; }
UCAM(void, stopclient)(JNIEnv *env, jobject obj) {}
UCAM(jboolean, isstartedclient)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(void, sendcommand)(JNIEnv *env, jobject obj, jint cmd, jint data, jstring path) {}
UCAM(void, sendurgentcommand)(JNIEnv *env, jobject obj, jint cmd, jint data, jstring path) {}

/* frames: none */
UCAM(void, setupsurface)(JNIEnv *env, jobject obj, jint width, jint height) {}
UCAM(void, cleansurface)(JNIEnv *env, jobject obj) {}
UCAM(jboolean, rendersurface)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jint, getjpegdata)(JNIEnv *env, jobject obj, jbyteArray buf, jintArray param) { return 0; }
UCAM(jint, getyuvdata)(JNIEnv *env, jobject obj, jbyteArray buf, jintArray param) { return 0; }

/* camera state: nothing known */
UCAM(jstring, getversion)(JNIEnv *env, jobject obj) { return NULL; }
UCAM(jstring, getdeviceid)(JNIEnv *env, jobject obj) { return NULL; }
UCAM(jboolean, isrecord)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, ismic)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isdoublecamera)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isfrontcamera)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, ishassd)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, islockfile)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isldwwarning)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, ispztxwarning)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, islightdarkwarning)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isshowadas)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isdaoche)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isgsensor)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isldwleftwarning)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isldwrightwarning)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, istlvssly)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jboolean, isbatssly)(JNIEnv *env, jobject obj) { return JNI_FALSE; }
UCAM(jint, getsslybatinfo)(JNIEnv *env, jobject obj, jbyteArray buf) { return 0; }
/* 0: no SD card (UCamClient.SD_STATE_NULL); the size -1 is unknown, which hides the SD icon */
UCAM(jint, getsdstatus)(JNIEnv *env, jobject obj) { return 0; }
UCAM(jint, getsdsize)(JNIEnv *env, jobject obj) { return -1; }
