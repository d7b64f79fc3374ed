/*
 * The natives of Saturn and HP49GPActivity, the calls back into Io, Lcd and Saturn, and the
 * saved state.
 */
#include "core.h"

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_o2s_emul_hp49gp_Saturn_##name

extern long long dcycles;

static JavaVM *vm;
static jclass cIo, cLcd, cSaturn;
static jmethodID mIoRead, mIoWrite, mWrite[3], mSound, mFlash;
static jfieldID fReset, fHardreset, fSpeed, fPortrait, fHaptic, fBeep, fSleep;

static jclass global(JNIEnv *env, const char *name)
{
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

JNIEXPORT void JNICALL Java_o2s_emul_hp49gp_HP49GPActivity_nativeInit(JNIEnv *env, jclass cls)
{
    (*env)->GetJavaVM(env, &vm);
    cIo = global(env, "o2s/emul/hp49gp/Io");
    cLcd = global(env, "o2s/emul/hp49gp/Lcd");
    cSaturn = global(env, "o2s/emul/hp49gp/Saturn");
    mIoRead = (*env)->GetStaticMethodID(env, cIo, "read", "(IIJ)B");
    mIoWrite = (*env)->GetStaticMethodID(env, cIo, "write", "(IBIJ)V");
    mWrite[0] = (*env)->GetStaticMethodID(env, cLcd, "screenWrite", "(IB)V");
    mWrite[1] = (*env)->GetStaticMethodID(env, cLcd, "menuWrite", "(IB)V");
    mWrite[2] = (*env)->GetStaticMethodID(env, cLcd, "dis0Write", "(IB)V");
    mSound = (*env)->GetStaticMethodID(env, cLcd, "playSound", "(II)V");
    mFlash = (*env)->GetStaticMethodID(env, cSaturn, "flashWrite", "(IB)V");
    fReset = (*env)->GetStaticFieldID(env, cSaturn, "__reset", "Z");
    fHardreset = (*env)->GetStaticFieldID(env, cSaturn, "__hardreset", "Z");
    fSpeed = (*env)->GetStaticFieldID(env, cSaturn, "__speed", "B");
    fPortrait = (*env)->GetStaticFieldID(env, cSaturn, "__portrait", "Z");
    fHaptic = (*env)->GetStaticFieldID(env, cSaturn, "__hapticFeedback", "Z");
    fBeep = (*env)->GetStaticFieldID(env, cSaturn, "__beepFeedback", "Z");
    fSleep = (*env)->GetStaticFieldID(env, cSaturn, "__sleep", "Z");
}

/* The calling thread's env, or NULL while an exception is pending: the slice then ends. */
static JNIEnv *env_get(void)
{
    JNIEnv *env;

    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    if ((*env)->ExceptionCheck(env)) {
        kill_flag = 1;
        return NULL;
    }
    return env;
}

int cb_io_read(int o)
{
    JNIEnv *env = env_get();
    return env ? (*env)->CallStaticByteMethod(env, cIo, mIoRead, o, (jint) cpu.pc, (jlong) cycles_total) : 0;
}

void cb_io_write(int o, int n)
{
    JNIEnv *env = env_get();
    if (env)
        (*env)->CallStaticVoidMethod(env, cIo, mIoWrite, o, (jbyte) n, (jint) cpu.pc, (jlong) cycles_total);
}

void cb_screen(int which, int o, int n)
{
    JNIEnv *env = env_get();
    if (env)
        (*env)->CallStaticVoidMethod(env, cLcd, mWrite[which], o, (jbyte) n);
}

void cb_flash_write(uint32_t a, int n)
{
    JNIEnv *env = env_get();
    if (env)
        (*env)->CallStaticVoidMethod(env, cSaturn, mFlash, (jint) a, (jbyte) n);
}

void cb_sound(int freq, int ms)
{
    JNIEnv *env = env_get();
    if (env)
        (*env)->CallStaticVoidMethod(env, cLcd, mSound, freq, ms);
}

static void copy_string(JNIEnv *env, jstring s, char *dst, size_t len)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, len, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void FN(setDataDir)(JNIEnv *env, jclass cls, jstring s)
{
    copy_string(env, s, data_dir, sizeof data_dir);
}

JNIEXPORT void FN(setDownloadDir)(JNIEnv *env, jclass cls, jstring s)
{
    copy_string(env, s, download_dir, sizeof download_dir);
}

JNIEXPORT void FN(setRomOk)(JNIEnv *env, jclass cls, jboolean b) { rom_ok = b; }
JNIEXPORT jboolean FN(getRomOk)(JNIEnv *env, jclass cls) { return rom_ok; }
JNIEXPORT void FN(setkill)(JNIEnv *env, jclass cls, jboolean b) { kill_flag = b; }
JNIEXPORT void FN(resetSoundOn)(JNIEnv *env, jclass cls) { sound_on = 0; }
JNIEXPORT jshort FN(getout)(JNIEnv *env, jclass cls) { return cpu.out; }
JNIEXPORT jshort FN(getin)(JNIEnv *env, jclass cls) { return kbd_in(); }
JNIEXPORT jlong FN(getdcycles)(JNIEnv *env, jclass cls) { return dcycles; }
JNIEXPORT jlong FN(getTimer2hp)(JNIEnv *env, jclass cls) { return t2; }
JNIEXPORT jbyte FN(getTimer2ctl)(JNIEnv *env, jclass cls) { return t2ctl; }
JNIEXPORT jint FN(getTimer2cycles)(JNIEnv *env, jclass cls) { return t2cycles; }
JNIEXPORT void FN(setTimer2hp)(JNIEnv *env, jclass cls, jlong l) { t2 = (uint32_t) l; }
JNIEXPORT void FN(setTimer2cycles)(JNIEnv *env, jclass cls, jlong l) { t2cycles = l; }
JNIEXPORT void FN(setTimer2ctl)(JNIEnv *env, jclass cls, jbyte b) { t2ctl = b & 0xF; }
JNIEXPORT jbyte FN(getTimer1ctl)(JNIEnv *env, jclass cls) { return t1ctl; }
JNIEXPORT void FN(setTimer1ctl)(JNIEnv *env, jclass cls, jbyte b) { t1ctl = b & 0xF; }
JNIEXPORT jbyte FN(getTimer1hp)(JNIEnv *env, jclass cls) { return t1; }
JNIEXPORT void FN(setTimer1hp)(JNIEnv *env, jclass cls, jbyte b) { t1 = b & 0xF; }
JNIEXPORT void FN(setCrc)(JNIEnv *env, jclass cls, jshort c) { crc = c; }
JNIEXPORT jshort FN(getCrc)(JNIEnv *env, jclass cls, jboolean pc) { return crc; }
JNIEXPORT void FN(setLcd)(JNIEnv *env, jclass cls, jboolean b) { lcd_led = b; }
JNIEXPORT jbyte FN(read)(JNIEnv *env, jclass cls, jint a) { return bus_read(a); }
JNIEXPORT void FN(write)(JNIEnv *env, jclass cls, jint a, jbyte n) { bus_write(a, n); }
JNIEXPORT void FN(flushCacheChip)(JNIEnv *env, jclass cls) { chips_drop(1); }
JNIEXPORT void FN(cpuInitJni)(JNIEnv *env, jclass cls) { cpu_init(); }

static chip_t *chip(jbyte nch)
{
    static chip_t none;
    return nch >= 0 && nch < NCHIP ? &chips[(int) nch] : &none;
}

JNIEXPORT jboolean FN(Cconfig)(JNIEnv *env, jclass cls, jbyte n) { return chip(n)->mapped; }
JNIEXPORT jbyte FN(Ckind)(JNIEnv *env, jclass cls, jbyte n) { return chip(n)->kind; }
JNIEXPORT jint FN(Cstart)(JNIEnv *env, jclass cls, jbyte n) { return chip(n)->start; }
JNIEXPORT jint FN(Csize)(JNIEnv *env, jclass cls, jbyte n) { return chip(n)->size; }
JNIEXPORT jint FN(Cend)(JNIEnv *env, jclass cls, jbyte n) { return chip(n)->start + chip(n)->size - 1; }
JNIEXPORT jstring FN(Cfile)(JNIEnv *env, jclass cls, jbyte n) { return (*env)->NewStringUTF(env, chip(n)->file); }

JNIEXPORT jbyte FN(readNib)(JNIEnv *env, jclass cls, jbyte nch, jint o)
{
    return nch >= 0 && nch < NCHIP ? chip_rw(nch, o, 0, 0) : 0;
}

JNIEXPORT void FN(writeNib)(JNIEnv *env, jclass cls, jbyte nch, jint o, jbyte n)
{
    if (nch >= 0 && nch < NCHIP)
        chip_rw(nch, o, n & 0xF, 1);
}

JNIEXPORT void FN(newChip)(JNIEnv *env, jclass cls, jbyte nch, jbyte kind, jint start, jint size,
                           jint flags, jbyte id, jstring file)
{
    char name[64];

    if (nch < 0 || nch >= NCHIP)
        return;
    copy_string(env, file, name, sizeof name);
    chip_new(nch, kind, start, size, id & 0xFF, name);
}

JNIEXPORT void FN(setVideo)(JNIEnv *env, jclass cls, jint s, jint e, jint ms, jint me)
{
    vid_s = s;
    vid_e = e;
    vid_ms = ms;
    vid_me = me;
}

JNIEXPORT void FN(setKbdOr)(JNIEnv *env, jclass cls, jshort row, jshort k)
{
    if (row < 0 || row > 8)
        return;
    kbd[row] |= k;
    wake_ev = 1;
    if (cpu.kbden && kbd_in())
        __sync_fetch_and_or(&irq, IRQ_KBD);
}

JNIEXPORT void FN(setKbdNand)(JNIEnv *env, jclass cls, jshort row, jshort k)
{
    if (row >= 0 && row <= 8)
        kbd[row] &= ~k;
}

JNIEXPORT void FN(setOnTouched)(JNIEnv *env, jclass cls, jboolean on)
{
    on_touched = on;
    if (on) {
        wake_ev = 1;
        __sync_fetch_and_or(&irq, IRQ_ON);
    }
}

JNIEXPORT void FN(setinterrupt)(JNIEnv *env, jclass cls, jboolean on)
{
    if (on)
        __sync_fetch_and_or(&irq, IRQ_EXT);
    else
        __sync_fetch_and_and(&irq, ~IRQ_EXT);
}

/* Soft and hard resets from the Actions menu restart the CPU; memory stays as it is. */
JNIEXPORT jboolean FN(runInnerJni)(JNIEnv *env, jclass cls, jint cycles, jint ops, jboolean sleep)
{
    if (rom_ok) {
        if ((*env)->GetStaticBooleanField(env, cls, fReset) || (*env)->GetStaticBooleanField(env, cls, fHardreset)) {
            cpu_init();
            sleep = 0;
            (*env)->SetStaticBooleanField(env, cls, fReset, 0);
            (*env)->SetStaticBooleanField(env, cls, fHardreset, 0);
        }
        sleep = run_slice(cycles, ops, sleep);
    }
    kill_flag = 0;
    return sleep;
}

static jstring hex(JNIEnv *env, const uint8_t *r, int k)
{
    char s[17];
    int i;

    for (i = 0; i < k; i++)
        s[i] = "0123456789ABCDEF"[r[k - 1 - i]];
    s[k] = 0;
    return (*env)->NewStringUTF(env, s);
}

static jstring hexd(JNIEnv *env, uint32_t d)
{
    uint8_t r[5];
    int i;

    for (i = 0; i < 5; i++, d >>= 4)
        r[i] = d & 0xF;
    return hex(env, r, 5);
}

JNIEXPORT jstring FN(debugA)(JNIEnv *env, jclass cls) { return hex(env, cpu.a, 16); }
JNIEXPORT jstring FN(debugB)(JNIEnv *env, jclass cls) { return hex(env, cpu.b, 16); }
JNIEXPORT jstring FN(debugC)(JNIEnv *env, jclass cls) { return hex(env, cpu.c, 16); }
JNIEXPORT jstring FN(debugD)(JNIEnv *env, jclass cls) { return hex(env, cpu.d, 16); }
JNIEXPORT jstring FN(debugD0)(JNIEnv *env, jclass cls) { return hexd(env, cpu.d0); }
JNIEXPORT jstring FN(debugD1)(JNIEnv *env, jclass cls) { return hexd(env, cpu.d1); }

/* ---- Saved state: one tagged line each, numbers in hex. ---- */

static unsigned long long reg64(const uint8_t *r)
{
    unsigned long long v = 0;
    int i;

    for (i = 15; i >= 0; i--)
        v = v << 4 | r[i];
    return v;
}

static void set64(uint8_t *r, unsigned long long v)
{
    int i;

    for (i = 0; i < 16; i++, v >>= 4)
        r[i] = v & 0xF;
}

static int put(char *buf, int at, int len, const char *tag, const unsigned long long *v, int n)
{
    int i;

    at += snprintf(buf + at, len - at, "%s", tag);
    for (i = 0; i < n; i++)
        at += snprintf(buf + at, len - at, " %llx", v[i]);
    return at + snprintf(buf + at, len - at, "\n");
}

JNIEXPORT jstring FN(saveStateBuffCpu)(JNIEnv *env, jclass cls, jboolean form)
{
    static char buf[4096];
    unsigned long long v[13];
    int i, c, at = 0;

    for (i = 0; i < 4; i++)
        v[i] = reg64(i == 0 ? cpu.a : i == 1 ? cpu.b : i == 2 ? cpu.c : cpu.d);
    for (i = 0; i < 5; i++)
        v[4 + i] = reg64(cpu.r[i]);
    at = put(buf, at, sizeof buf, "cpu", v, 9);
    unsigned long long r[] = { cpu.d0, cpu.d1, cpu.p, cpu.pc, cpu.st, cpu.hst, cpu.carry, cpu.dec,
                               cpu.inten, cpu.kbden, cpu.sleep, cpu.out, cpu.rsp };
    at = put(buf, at, sizeof buf, "reg", r, 13);
    for (i = 0; i < 8; i++)
        v[i] = cpu.rstk[i];
    at = put(buf, at, sizeof buf, "rstk", v, 8);
    for (c = 0; c < NCHIP; c++) {
        chip_t *ch = &chips[c];
        unsigned long long t[] = { ch->declared, ch->kind, ch->start, ch->size, ch->id, ch->mapped, ch->cfg };
        at = put(buf, at, sizeof buf, "chip", t, 7) - 1;
        at += snprintf(buf + at, sizeof buf - at, " %s\n", ch->file[0] ? ch->file : "-");
        chip_save(c);
    }
    unsigned long long b[] = { bank_lo, bank_hi };
    at = put(buf, at, sizeof buf, "bank", b, 2);
    for (i = 0; i < 9; i++)
        v[i] = kbd[i];
    v[9] = on_touched;
    at = put(buf, at, sizeof buf, "kbd", v, 10);
    unsigned long long t[] = { t1, t1ctl, t2, t2ctl, t2cycles, t1ticks };
    at = put(buf, at, sizeof buf, "timer", t, 6);
    unsigned long long q[] = { irq, crc, lcd_led };
    at = put(buf, at, sizeof buf, "int", q, 3);
    unsigned long long j[] = { (*env)->GetStaticByteField(env, cls, fSpeed) & 0xFF, form,
                               (*env)->GetStaticBooleanField(env, cls, fHaptic),
                               (*env)->GetStaticBooleanField(env, cls, fBeep) };
    put(buf, at, sizeof buf, "java", j, 4);
    return (*env)->NewStringUTF(env, buf);
}

/* Reads one line, checks its tag and its n numbers; a file name may follow them. */
static int get(JNIEnv *env, jobject br, jmethodID readLine, const char *tag, unsigned long long *v, int n, char *file)
{
    char line[512], *p, *q;
    jstring s = (*env)->CallObjectMethod(env, br, readLine);
    int i;

    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    if (!s)
        return 0;
    copy_string(env, s, line, sizeof line);
    (*env)->DeleteLocalRef(env, s);
    i = strlen(tag);
    if (strncmp(line, tag, i) || line[i] != ' ')
        return 0;
    for (p = line + i, i = 0; i < n; i++, p = q) {
        v[i] = strtoull(p, &q, 16);
        if (q == p)
            return 0;
    }
    if (file)
        return sscanf(p, " %63s", file) == 1;
    return *p == 0;
}

JNIEXPORT jboolean FN(loadStateBuffCpu)(JNIEnv *env, jclass cls, jobject br)
{
    jmethodID rl = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, br), "readLine", "()Ljava/lang/String;");
    unsigned long long c[9], r[13], rs[8], ch[NCHIP][7], b[2], k[10], t[6], q[3], j[4];
    char files[NCHIP][64];
    int i;

    if (!get(env, br, rl, "cpu", c, 9, NULL) || !get(env, br, rl, "reg", r, 13, NULL)
        || !get(env, br, rl, "rstk", rs, 8, NULL))
        return 0;
    for (i = 0; i < NCHIP; i++)
        if (!get(env, br, rl, "chip", ch[i], 7, files[i]))
            return 0;
    if (!get(env, br, rl, "bank", b, 2, NULL) || !get(env, br, rl, "kbd", k, 10, NULL)
        || !get(env, br, rl, "timer", t, 6, NULL) || !get(env, br, rl, "int", q, 3, NULL)
        || !get(env, br, rl, "java", j, 4, NULL))
        return 0;

    set64(cpu.a, c[0]);
    set64(cpu.b, c[1]);
    set64(cpu.c, c[2]);
    set64(cpu.d, c[3]);
    for (i = 0; i < 5; i++)
        set64(cpu.r[i], c[4 + i]);
    cpu.d0 = r[0] & 0xFFFFF;
    cpu.d1 = r[1] & 0xFFFFF;
    cpu.p = r[2] & 15;
    cpu.pc = r[3] & 0xFFFFF;
    cpu.st = r[4] & 0xFFFF;
    cpu.hst = r[5] & 15;
    cpu.carry = r[6] & 1;
    cpu.dec = r[7] & 1;
    cpu.inten = r[8] & 1;
    cpu.kbden = r[9] & 1;
    cpu.sleep = r[10] & 1;
    cpu.out = r[11] & 0xFFF;
    cpu.rsp = r[12] & 15;
    if (cpu.rsp > 8)
        cpu.rsp = 8;
    for (i = 0; i < 8; i++)
        cpu.rstk[i] = rs[i] & 0xFFFFF;

    /* the chip memory was saved to the chip files with this state */
    chips_drop(0);
    for (i = 0; i < NCHIP; i++) {
        if (!ch[i][0])
            continue;
        chip_new(i, ch[i][1], ch[i][2], ch[i][3], ch[i][4], strcmp(files[i], "-") ? files[i] : "");
        chips[i].mapped = ch[i][5] & 1;
        chips[i].cfg = ch[i][6];
    }
    bank_lo = b[0] & 15;
    bank_hi = b[1] & 15;
    for (i = 0; i < 9; i++)
        kbd[i] = k[i];
    on_touched = k[9] & 1;
    t1 = t[0] & 15;
    t1ctl = t[1] & 15;
    t2 = t[2];
    t2ctl = t[3] & 15;
    t2cycles = t[4];
    t1ticks = t[5] & 511;
    irq = q[0];
    crc = q[1];
    lcd_led = q[2] & 1;
    (*env)->SetStaticByteField(env, cls, fSpeed, j[0]);
    (*env)->SetStaticBooleanField(env, cls, fPortrait, j[1] & 1);
    (*env)->SetStaticBooleanField(env, cls, fHaptic, j[2] & 1);
    (*env)->SetStaticBooleanField(env, cls, fBeep, j[3] & 1);
    (*env)->SetStaticBooleanField(env, cls, fSleep, cpu.sleep);
    return 1;
}
