// Stand-in for libsep, the accompaniment separation engine (JNI for com.example.transposeapp.SepNative).
// No separation model can be had here: run2 only checks that the model files it names exist, then
// removes what both channels share (a centre-panned voice): each channel minus the other, halved,
// times compensate. It works through the float WAV in one-second segments and takes a moment for
// each (in place of the model's inference time), so progress, pause and cancel behave as they would.
// setOverlap and setXnnpack are kept and have no effect here.
#include <jni.h>

#include <atomic>
#include <chrono>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace {

std::atomic<int> done{0}, total{0};
std::atomic<bool> paused{false}, cancelled{false};
std::mutex textLock;
std::string stage, lastError;

void setText(std::string& s, const std::string& v) { std::lock_guard<std::mutex> g(textLock); s = v; }

std::string str(JNIEnv* env, jstring s) {
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

bool exists(const std::string& path) {
    FILE* f = fopen(path.c_str(), "rb");
    if (f) fclose(f);
    return f != nullptr;
}

uint32_t u32(const unsigned char* p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
uint16_t u16(const unsigned char* p) { return p[0] | p[1] << 8; }

// Reads a 32-bit float WAV into interleaved samples.
bool readWav(const std::string& path, std::vector<float>& pcm, int& ch, int& sr) {
    FILE* f = fopen(path.c_str(), "rb");
    if (!f) return false;
    std::vector<unsigned char> b;
    unsigned char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) b.insert(b.end(), buf, buf + n);
    fclose(f);
    if (b.size() < 12 || memcmp(b.data(), "RIFF", 4) || memcmp(b.data() + 8, "WAVE", 4)) return false;
    int fmt = 0, bits = 0;
    ch = 0;
    for (size_t p = 12; p + 8 <= b.size();) {
        uint32_t size = u32(&b[p + 4]);
        if (!memcmp(&b[p], "fmt ", 4) && p + 24 <= b.size()) {
            fmt = u16(&b[p + 8]); ch = u16(&b[p + 10]); sr = (int)u32(&b[p + 12]); bits = u16(&b[p + 22]);
        } else if (!memcmp(&b[p], "data", 4)) {
            if (bits != 32 || (fmt != 3 && fmt != 0xFFFE) || ch < 1) return false;
            size_t len = std::min<size_t>(size, b.size() - p - 8) / 4;
            pcm.resize(len - len % ch);
            memcpy(pcm.data(), &b[p + 8], pcm.size() * 4);
            return true;
        }
        p += 8 + size + (size & 1);
    }
    return false;
}

bool writeWav(const std::string& path, const std::vector<float>& pcm, int ch, int sr) {
    FILE* f = fopen(path.c_str(), "wb");
    if (!f) return false;
    uint32_t data = (uint32_t)pcm.size() * 4, riff = 36 + data, fmtLen = 16, rate = sr, byteRate = sr * ch * 4;
    uint16_t tag = 3, chans = ch, align = ch * 4, bits = 32;
    fwrite("RIFF", 1, 4, f); fwrite(&riff, 4, 1, f); fwrite("WAVE", 1, 4, f);
    fwrite("fmt ", 1, 4, f); fwrite(&fmtLen, 4, 1, f); fwrite(&tag, 2, 1, f); fwrite(&chans, 2, 1, f);
    fwrite(&rate, 4, 1, f); fwrite(&byteRate, 4, 1, f); fwrite(&align, 2, 1, f); fwrite(&bits, 2, 1, f);
    fwrite("data", 1, 4, f); fwrite(&data, 4, 1, f);
    bool ok = fwrite(pcm.data(), 4, pcm.size(), f) == pcm.size();
    return fclose(f) == 0 && ok;
}

bool fail(const std::string& why) {
    setText(lastError, why);
    setText(stage, "");
    return false;
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_example_transposeapp_SepNative_run2(
        JNIEnv* env, jobject, jstring inWav, jstring outWav, jstring model, jint, jstring model2, jint,
        jfloat, jfloat compensate) {
    cancelled = false;
    done = 0; total = 0;
    setText(lastError, "");
    std::string m1 = str(env, model), m2 = str(env, model2);
    if (!exists(m1)) return fail("model not found: " + m1);
    if (!m2.empty() && !exists(m2)) return fail("model not found: " + m2);
    setText(stage, "读取音频");
    std::vector<float> pcm;
    int ch = 0, sr = 0;
    if (!readWav(str(env, inWav), pcm, ch, sr)) return fail("cannot read input wav");
    long frames = (long)pcm.size() / ch, seg = sr;
    total = (int)((frames + seg - 1) / seg);
    std::vector<float> out(pcm.size());
    for (int s = 0; s < total; s++) {
        while (paused && !cancelled) std::this_thread::sleep_for(std::chrono::milliseconds(20));
        if (cancelled) return fail("cancelled");
        setText(stage, "分离 " + std::to_string(s + 1) + "/" + std::to_string(total.load()));
        for (long i = s * seg; i < std::min(frames, (s + 1) * seg); i++)
            for (int c = 0; c < ch; c++) {
                int o = ch == 1 ? c : ((c ^ 1) < ch ? c ^ 1 : c - 1);
                out[i * ch + c] = (pcm[i * ch + c] - pcm[i * ch + o]) * 0.5f * compensate;
            }
        std::this_thread::sleep_for(std::chrono::milliseconds(250));
        done = s + 1;
    }
    setText(stage, "写出结果");
    if (!writeWav(str(env, outWav), out, ch, sr)) return fail("cannot write output wav");
    setText(stage, "完成");
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_example_transposeapp_SepNative_getStage(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> g(textLock);
    return env->NewStringUTF(stage.c_str());
}

JNIEXPORT jintArray JNICALL Java_com_example_transposeapp_SepNative_progress(JNIEnv* env, jobject) {
    jint p[2] = {done.load(), total.load()};
    jintArray a = env->NewIntArray(2);
    env->SetIntArrayRegion(a, 0, 2, p);
    return a;
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_SepNative_setPause(JNIEnv*, jobject, jboolean p) { paused = p; }

JNIEXPORT void JNICALL Java_com_example_transposeapp_SepNative_setOverlap(JNIEnv*, jobject, jfloat) {}

JNIEXPORT void JNICALL Java_com_example_transposeapp_SepNative_setXnnpack(JNIEnv*, jobject, jboolean) {}

JNIEXPORT jstring JNICALL Java_com_example_transposeapp_SepNative_getLastError(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> g(textLock);
    return lastError.empty() ? nullptr : env->NewStringUTF(lastError.c_str());
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_SepNative_cancelRun(JNIEnv*, jobject) { cancelled = true; }

}  // extern "C"
