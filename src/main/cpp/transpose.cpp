// libtranspose: the app's native engine (JNI for com.example.transposeapp).
// NativeEngine renders a whole track shifted in pitch, NativeLive shifts pitch and speed block by block,
// NativeMaster brings a track to a loudness target, NativeKey finds the key.
// Pitch and time: Rubber Band; loudness: libebur128. All sample arrays are interleaved floats.
#include <jni.h>
#include <rubberband/RubberBandStretcher.h>
#include <ebur128.h>

#include <algorithm>
#include <cmath>
#include <complex>
#include <memory>
#include <vector>

using RubberBand::RubberBandStretcher;

namespace {

const float kCeiling = 0.885f;  // just under -1 dBFS (0.891)

int engineOptions(int blockMs, int formant, bool finer) {
    int o = RubberBandStretcher::OptionProcessRealTime | RubberBandStretcher::OptionPitchHighConsistency;
    o |= finer ? RubberBandStretcher::OptionEngineFiner : RubberBandStretcher::OptionEngineFaster;
    if (formant == 1) o |= RubberBandStretcher::OptionFormantPreserved;
    if (blockMs < 50) o |= RubberBandStretcher::OptionWindowShort;
    else if (blockMs > 100) o |= RubberBandStretcher::OptionWindowLong;
    return o;  // tonality has no Rubber Band option: taken and not used
}

// One Rubber Band stretcher with a FIFO of interleaved output, its start delay already dropped.
struct Stream {
    std::unique_ptr<RubberBandStretcher> rb;
    int ch = 0;
    long skip = 0, delay = 0;
    std::vector<float> fifo;
    std::vector<std::vector<float>> planar;

    void begin(int channels, int sr, int options, double pitch) {
        ch = channels < 1 ? 1 : channels;
        rb.reset(new RubberBandStretcher(sr, ch, options, 1.0, pitch));
        fifo.clear();
        planar.assign(ch, std::vector<float>(1024));
        skip = 0;
        feed(nullptr, (long)rb->getPreferredStartPad(), false);
        skip = delay = (long)rb->getStartDelay();
    }

    // Feeds interleaved frames (zeros where src is null) and collects what comes out.
    void feed(const float* src, long frames, bool final) {
        float* ptrs[64];
        do {
            long n = std::min(frames, 1024L);
            for (int c = 0; c < ch; c++) {
                for (long i = 0; i < n; i++) planar[c][i] = src ? src[i * ch + c] : 0.f;
                ptrs[c] = planar[c].data();
            }
            frames -= n;
            if (src) src += n * ch;
            rb->process(ptrs, n, final && frames == 0);
            collect();
        } while (frames > 0);
    }

    void collect() {
        float* ptrs[64];
        int a;
        while ((a = rb->available()) > 0) {
            int n = std::min(a, 1024);
            for (int c = 0; c < ch; c++) ptrs[c] = planar[c].data();
            n = (int)rb->retrieve(ptrs, n);
            for (int i = 0; i < n; i++) {
                if (skip > 0) { skip--; continue; }
                for (int c = 0; c < ch; c++) fifo.push_back(planar[c][i]);
            }
        }
    }

    long ready() const { return ch ? (long)fifo.size() / ch : 0; }

    // Moves up to frames frames to dst, zeros after what is ready; returns the frames that were ready.
    long take(float* dst, long frames) {
        long n = std::min(frames, ready());
        std::copy(fifo.begin(), fifo.begin() + n * ch, dst);
        std::fill(dst + n * ch, dst + frames * ch, 0.f);
        fifo.erase(fifo.begin(), fifo.begin() + n * ch);
        return n;
    }

    void end() { rb.reset(); fifo.clear(); fifo.shrink_to_fit(); ch = 0; }
};

// Peak limiter: per-frame gain that keeps every sample under kCeiling, dipping ahead of a peak
// (5 ms) and recovering after it (200 ms). Returns the gain at the end, to carry into the next block.
float limit(float* x, long frames, int ch, int sr, float startGain) {
    std::vector<float> g(frames);
    for (long i = 0; i < frames; i++) {
        float peak = 0.f;
        for (int c = 0; c < ch; c++) peak = std::max(peak, std::fabs(x[i * ch + c]));
        g[i] = peak > kCeiling ? kCeiling / peak : 1.f;
    }
    const float att = 1.f / (0.005f * sr), rel = 1.f / (0.2f * sr);
    for (long i = frames - 2; i >= 0; i--) g[i] = std::min(g[i], g[i + 1] + att);
    float prev = startGain;
    for (long i = 0; i < frames; i++) {
        prev = g[i] = std::min(g[i], prev + rel);
        for (int c = 0; c < ch; c++) x[i * ch + c] *= g[i];
    }
    return prev;
}

double loudness(const float* x, long frames, int ch, int sr) {
    ebur128_state* st = ebur128_init(ch, sr, EBUR128_MODE_I);
    if (!st) return -HUGE_VAL;
    ebur128_add_frames_float(st, x, frames);
    double l = -HUGE_VAL;
    if (ebur128_loudness_global(st, &l) != EBUR128_SUCCESS) l = -HUGE_VAL;
    ebur128_destroy(&st);
    return l;
}

void fft(std::vector<std::complex<double>>& a) {
    size_t n = a.size();
    for (size_t i = 1, j = 0; i < n; i++) {
        size_t bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) std::swap(a[i], a[j]);
    }
    for (size_t len = 2; len <= n; len <<= 1) {
        std::complex<double> w(std::cos(-2 * M_PI / len), std::sin(-2 * M_PI / len));
        for (size_t i = 0; i < n; i += len) {
            std::complex<double> wk(1, 0);
            for (size_t k = 0; k < len / 2; k++, wk *= w) {
                auto u = a[i + k], v = a[i + k + len / 2] * wk;
                a[i + k] = u + v;
                a[i + k + len / 2] = u - v;
            }
        }
    }
}

Stream engine;  // NativeEngine
long engineFed = 0, engineOut = 0;
bool engineDone = false;

Stream live;    // NativeLive
float liveGain = 1.f;
int liveRate = 44100;

}  // namespace

extern "C" {

// ---- NativeEngine ----

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeEngine_begin(
        JNIEnv*, jobject, jint channels, jdouble semitones, jint sampleRate, jint formant, jint blockMs, jint) {
    engine.begin(channels, sampleRate, engineOptions(blockMs, formant, true), std::pow(2.0, semitones / 12.0));
    engineFed = engineOut = 0;
    engineDone = false;
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeEngine_feed(
        JNIEnv* env, jobject, jfloatArray input, jint offsetSamples, jint frames, jobject) {
    if (!engine.rb || frames <= 0) return;
    std::vector<float> buf((size_t)frames * engine.ch);
    env->GetFloatArrayRegion(input, offsetSamples, (jsize)buf.size(), buf.data());
    engine.feed(buf.data(), frames, false);
    engineFed += frames;
}

JNIEXPORT jlong JNICALL Java_com_example_transposeapp_NativeEngine_available(JNIEnv*, jobject) {
    if (!engine.rb) return 0;
    // The track keeps the input's length: after finish a short tail is padded with silence.
    long left = engineFed - engineOut;
    return engineDone ? left : std::min(left, engine.ready());
}

JNIEXPORT jint JNICALL Java_com_example_transposeapp_NativeEngine_pullInto(
        JNIEnv* env, jobject self, jfloatArray out, jint offsetSamples, jint frames) {
    long n = std::min<long>(frames, Java_com_example_transposeapp_NativeEngine_available(env, self));
    if (n <= 0) return 0;
    std::vector<float> buf((size_t)n * engine.ch);
    engine.take(buf.data(), n);
    env->SetFloatArrayRegion(out, offsetSamples, (jsize)buf.size(), buf.data());
    engineOut += n;
    return (jint)n;
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeEngine_finish(JNIEnv*, jobject) {
    if (!engine.rb) return;
    // Silence behind the input brings its last frames out of the engine's delay line.
    engine.feed(nullptr, engine.delay + 1024, true);
    engineDone = true;
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeEngine_release(JNIEnv*, jobject) {
    engine.end();
    engineFed = engineOut = 0;
}

// ---- NativeLive ----

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeLive_begin(
        JNIEnv*, jobject, jint ch, jint sr, jint blockMs, jint formant, jint cheaper, jint) {
    live.begin(ch, sr, engineOptions(blockMs, formant, cheaper != 1), 1.0);
    liveGain = 1.f;
    liveRate = sr;
}

JNIEXPORT jint JNICALL Java_com_example_transposeapp_NativeLive_preroll(
        JNIEnv* env, jobject, jfloatArray pcm, jint offsetSamples, jint frames, jdouble rate) {
    if (!live.rb || frames <= 0) return 0;
    live.rb->setTimeRatio(rate > 0 ? 1.0 / rate : 1.0);
    // Feed the source until a cushion of output stands ready, so the next process starts without delay.
    const long cushion = 4096, step = 512;
    std::vector<float> buf(step * live.ch);
    long used = 0;
    while (used < frames && live.ready() < cushion) {
        long n = std::min(step, (long)frames - used);
        env->GetFloatArrayRegion(pcm, offsetSamples + (jsize)(used * live.ch), (jsize)(n * live.ch), buf.data());
        live.feed(buf.data(), n, false);
        used += n;
    }
    return (jint)used;
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeLive_process(
        JNIEnv* env, jobject, jfloatArray pcmIn, jint inOffset, jint n, jfloatArray out, jint outN, jdouble semis) {
    if (!live.rb || outN <= 0) return;
    live.rb->setPitchScale(std::pow(2.0, semis / 12.0));
    if (n > 0) {
        live.rb->setTimeRatio((double)outN / n);
        long have = std::max(0L, (long)env->GetArrayLength(pcmIn) - inOffset);
        std::vector<float> buf((size_t)n * live.ch, 0.f);
        env->GetFloatArrayRegion(pcmIn, inOffset, (jsize)std::min<long>(have, buf.size()), buf.data());
        live.feed(buf.data(), n, false);
    }
    std::vector<float> res((size_t)outN * live.ch);
    live.take(res.data(), outN);
    env->SetFloatArrayRegion(out, 0, (jsize)res.size(), res.data());
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeLive_master(
        JNIEnv* env, jobject, jfloatArray buf, jint frames) {
    int ch = live.ch > 0 ? live.ch : 2;
    if (frames <= 0) return;
    float* x = env->GetFloatArrayElements(buf, nullptr);
    liveGain = limit(x, frames, ch, liveRate, liveGain);
    env->ReleaseFloatArrayElements(buf, x, 0);
}

JNIEXPORT void JNICALL Java_com_example_transposeapp_NativeLive_end(JNIEnv*, jobject) { live.end(); }

// ---- NativeMaster ----

JNIEXPORT jfloatArray JNICALL Java_com_example_transposeapp_NativeMaster_process(
        JNIEnv* env, jobject, jfloatArray buf, jint frames, jint ch, jint sr, jdouble lufs) {
    std::vector<float> in((size_t)frames * ch);
    env->GetFloatArrayRegion(buf, 0, (jsize)in.size(), in.data());
    double l = loudness(in.data(), frames, ch, sr);
    if (!std::isfinite(l) || l < -70) return nullptr;  // silence: nothing to measure
    // Gain to the target, then the limiter; correct the gain for what limiting took away.
    std::vector<float> outv;
    double gain = std::pow(10.0, (lufs - l) / 20.0);
    for (int pass = 0; pass < 4; pass++) {
        outv = in;
        for (float& v : outv) v = (float)(v * gain);
        limit(outv.data(), frames, ch, sr, 1.f);
        double got = loudness(outv.data(), frames, ch, sr);
        if (!std::isfinite(got) || std::fabs(got - lufs) < 0.1) break;
        gain *= std::pow(10.0, (lufs - got) / 20.0);
    }
    jfloatArray res = env->NewFloatArray((jsize)outv.size());
    env->SetFloatArrayRegion(res, 0, (jsize)outv.size(), outv.data());
    return res;
}

// ---- NativeKey ----

JNIEXPORT jint JNICALL Java_com_example_transposeapp_NativeKey_detect(
        JNIEnv* env, jobject, jfloatArray pcm, jint frames, jint channels, jint sampleRate) {
    static const double major[12] = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    static const double minor[12] = {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};
    const int N = 8192;
    if (channels < 1 || frames < N) return -1;
    std::vector<float> x((size_t)frames * channels);
    env->GetFloatArrayRegion(pcm, 0, (jsize)x.size(), x.data());
    // Pitch class of each FFT bin between 60 Hz and 5 kHz.
    std::vector<int> pc(N / 2, -1);
    for (int k = 1; k < N / 2; k++) {
        double f = (double)k * sampleRate / N;
        if (f >= 60 && f <= 5000) pc[k] = (((int)std::lround(69 + 12 * std::log2(f / 440.0))) % 12 + 12) % 12;
    }
    double chroma[12] = {0}, energy = 0;
    std::vector<std::complex<double>> a(N);
    for (long start = 0; start + N <= frames; start += N) {
        for (int i = 0; i < N; i++) {
            double s = 0;
            for (int c = 0; c < channels; c++) s += x[(start + i) * channels + c];
            s /= channels;
            energy += s * s;
            a[i] = s * (0.5 - 0.5 * std::cos(2 * M_PI * i / (N - 1)));
        }
        fft(a);
        for (int k = 1; k < N / 2; k++) if (pc[k] >= 0) chroma[pc[k]] += std::norm(a[k]);
    }
    if (energy / frames < 1e-8) return -1;  // silence
    // Best of the 24 rotated key profiles by correlation.
    double best = -2;
    int bestKey = -1;
    for (int m = 0; m < 2; m++) {
        const double* prof = m ? minor : major;
        for (int t = 0; t < 12; t++) {
            double mx = 0, my = 0;
            for (int i = 0; i < 12; i++) { mx += chroma[(t + i) % 12]; my += prof[i]; }
            mx /= 12; my /= 12;
            double sxy = 0, sxx = 0, syy = 0;
            for (int i = 0; i < 12; i++) {
                double dx = chroma[(t + i) % 12] - mx, dy = prof[i] - my;
                sxy += dx * dy; sxx += dx * dx; syy += dy * dy;
            }
            double r = sxx > 0 ? sxy / std::sqrt(sxx * syy) : -1;
            if (r > best) { best = r; bestKey = t | (m << 4); }
        }
    }
    if (bestKey < 0) return -1;
    int score = (int)std::lround(std::max(0.0, std::min(1.0, best)) * 10000);
    return bestKey | (score << 5);
}

}  // extern "C"
