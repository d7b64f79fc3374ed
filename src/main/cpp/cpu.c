/*
 * The Saturn CPU: every instruction that Debug.desass decodes, with its
 * nibble order, fields and jump offsets.
 */
#include "core.h"

#include <string.h>

cpu_t cpu;
int sound_on, toggles;
long long toggle_first, toggle_last, dcycles;

static uint8_t *const R[4] = { cpu.a, cpu.b, cpu.c, cpu.d };
/* Register pairs of operations 0-3 in the arithmetic, copy and test groups: A,B B,C C,A D,C */
static const int P1[4][2] = { { 0, 1 }, { 1, 2 }, { 2, 0 }, { 3, 2 } };
static const uint8_t Z[16];
static int fetched, moved;

static int fetch(void)
{
    int n = bus_read(cpu.pc);
    cpu.pc = (cpu.pc + 1) & 0xFFFFF;
    fetched++;
    return n;
}

static int fetchn(int k)
{
    int v = 0, i;
    for (i = 0; i < k; i++)
        v |= fetch() << (4 * i);
    return v;
}

static int mem_read(uint32_t a)
{
    int n = bus_read(a);
    crc = (crc >> 4) ^ (((crc ^ n) & 0xF) * 0x1081);
    moved++;
    return n;
}

static void mem_write(uint32_t a, int n)
{
    bus_write(a, n);
    moved++;
}

static void push(uint32_t a)
{
    if (cpu.rsp == 8) {
        memmove(cpu.rstk, cpu.rstk + 1, 7 * sizeof cpu.rstk[0]);
        cpu.rsp = 7;
    }
    cpu.rstk[cpu.rsp++] = a & 0xFFFFF;
}

static uint32_t pop(void)
{
    return cpu.rsp ? cpu.rstk[--cpu.rsp] : 0;
}

static uint32_t val(const uint8_t *r, int k)
{
    uint32_t v = 0;
    while (k--)
        v = v << 4 | r[k];
    return v;
}

static void setval(uint8_t *r, int k, uint32_t v)
{
    int i;
    for (i = 0; i < k; i++, v >>= 4)
        r[i] = v & 0xF;
}

/* Field codes: 0 P, 1 WP, 2 XS, 3 X, 4 S, 5 M, 6 B, 7 W, F A. */
static void field(int code, int *s, int *e)
{
    static const int fs[8] = { 0, 0, 2, 0, 15, 3, 0, 0 }, fe[8] = { 0, 0, 2, 2, 15, 14, 1, 15 };

    if (code == 15) {
        *s = 0;
        *e = 4;
        return;
    }
    code &= 7;
    *s = code == 0 ? cpu.p : fs[code];
    *e = code <= 1 ? cpu.p : fe[code];
}

/* d = x + y + k or x - y - k over nibbles s..e in the given base; carry out. */
static void arith(uint8_t *d, const uint8_t *x, const uint8_t *y, int k, int s, int e, int sub, int base)
{
    int i, t, c = k;

    for (i = s; i <= e; i++) {
        t = y ? y[i] : 0;
        if (sub)
            for (t = x[i] - t - c, c = 0; t < 0; c++)
                t += base;
        else {
            t += x[i] + c;
            c = t / base;
            t %= base;
        }
        d[i] = t;
    }
    cpu.carry = c != 0;
}

static int cmp(const uint8_t *x, const uint8_t *y, int s, int e)
{
    int i;
    for (i = e; i >= s; i--)
        if (x[i] != (y ? y[i] : 0))
            return x[i] < (y ? y[i] : 0) ? -1 : 1;
    return 0;
}

static void exchange(uint8_t *x, uint8_t *y, int s, int e)
{
    uint8_t t[16];
    memcpy(t + s, x + s, e - s + 1);
    memcpy(x + s, y + s, e - s + 1);
    memcpy(y + s, t + s, e - s + 1);
}

/* Shifts that drop a non-zero nibble or bit set SB (HST bit 1). */
static void shl(uint8_t *r, int s, int e)
{
    if (r[e])
        cpu.hst |= 2;
    memmove(r + s + 1, r + s, e - s);
    r[s] = 0;
}

static void shr(uint8_t *r, int s, int e)
{
    if (r[s])
        cpu.hst |= 2;
    memmove(r + s, r + s + 1, e - s);
    r[e] = 0;
}

static void shrb(uint8_t *r, int s, int e)
{
    int i;
    if (r[s] & 1)
        cpu.hst |= 2;
    for (i = s; i <= e; i++)
        r[i] = (r[i] >> 1 | (i < e ? r[i + 1] << 3 : 0)) & 0xF;
}

/* When cond holds, the 2-nibble offset that follows jumps from where it stands (0 returns). */
static void branch(int cond)
{
    uint32_t at = cpu.pc;
    int off = (int8_t) fetchn(2);

    if (cond)
        cpu.pc = off ? (at + off) & 0xFFFFF : pop();
}

/* A test's result goes to carry, then GOYES or RTNYES. */
static void test(int cond)
{
    cpu.carry = cond;
    branch(cond);
}

static int sext12(int v)
{
    return v >= 0x800 ? v - 0x1000 : v;
}

static void set_out(int v)
{
    if ((v ^ cpu.out) & 0x800) {
        if (!toggles++)
            toggle_first = cycles_total;
        toggle_last = cycles_total;
    }
    cpu.out = v & 0xFFF;
}

/* Memory transfers: bit 0 D1, bit 1 load, bit 2 C. */
static void xfer(int op, int s, int e)
{
    uint8_t *r = op & 4 ? cpu.c : cpu.a;
    uint32_t a = op & 1 ? cpu.d1 : cpu.d0;
    int i;

    for (i = s; i <= e; i++, a++) {
        if (op & 2)
            r[i] = mem_read(a & 0xFFFFF);
        else
            mem_write(a & 0xFFFFF, r[i]);
    }
}

static int base(void)
{
    return cpu.dec ? 10 : 16;
}

static void op_add(int op, int s, int e)
{
    uint8_t *d, *x;

    if (op >= 0xC) {
        d = R[op & 3];
        arith(d, d, NULL, 1, s, e, 1, base());
        return;
    }
    if (op < 4) {
        d = R[P1[op][0]];
        x = R[P1[op][1]];
    } else if (op < 8)
        d = x = R[op & 3];
    else {
        d = R[P1[op & 3][1]];
        x = R[P1[op & 3][0]];
    }
    arith(d, d, x, 0, s, e, 0, base());
}

static void op_sub(int op, int s, int e)
{
    const int *p = P1[op & 3];

    if (op >= 4 && op < 8)
        arith(R[op & 3], R[op & 3], NULL, 1, s, e, 0, base());
    else if (op < 4)
        arith(R[p[0]], R[p[0]], R[p[1]], 0, s, e, 1, base());
    else if (op < 0xC)
        arith(R[p[1]], R[p[1]], R[p[0]], 0, s, e, 1, base());
    else
        arith(R[p[0]], R[p[1]], R[p[0]], 0, s, e, 1, base());
}

static void op_copy(int op, int s, int e)
{
    const int *p = P1[op & 3];

    if (op < 4)
        memset(R[op] + s, 0, e - s + 1);
    else if (op < 8)
        memcpy(R[p[0]] + s, R[p[1]] + s, e - s + 1);
    else if (op < 0xC)
        memcpy(R[p[1]] + s, R[p[0]] + s, e - s + 1);
    else
        exchange(R[p[0]], R[p[1]], s, e);
}

static void op_shift(int op, int s, int e)
{
    uint8_t *r = R[op & 3];
    int i;

    switch (op >> 2) {
    case 0:
        shl(r, s, e);
        break;
    case 1:
        shr(r, s, e);
        break;
    case 2:
        arith(r, Z, r, 0, s, e, 1, base());
        break;
    default:
        for (i = s; i <= e; i++)
            r[i] = (base() - 1 - r[i]) & 0xF;
        cpu.carry = 0;
    }
}

/* ord 0: =, # and against 0; ord 1: >, <, >=, <=. */
static int op_test(int ord, int op, int s, int e)
{
    const int *p = P1[op & 3];
    int r;

    if (!ord) {
        r = op < 8 ? cmp(R[p[0]], R[p[1]], s, e) == 0 : cmp(R[op & 3], NULL, s, e) == 0;
        return op & 4 ? !r : r;
    }
    r = cmp(R[p[0]], R[p[1]], s, e);
    switch (op >> 2) {
    case 0:
        return r > 0;
    case 1:
        return r < 0;
    case 2:
        return r >= 0;
    }
    return r <= 0;
}

/* 0E: AND (0-7) and OR (8-F) */
static void op_logic(int op, int s, int e)
{
    const int *p = P1[op & 3];
    int swap = (op >> 2) & 1, i;
    uint8_t *d = R[p[swap]], *x = R[p[!swap]];

    for (i = s; i <= e; i++)
        d[i] = op & 8 ? d[i] | x[i] : d[i] & x[i];
}

static void group0(void)
{
    int n = fetch(), s, e, f;

    switch (n) {
    case 0x0:
        cpu.hst |= 1;
        cpu.pc = pop();
        break;
    case 0x1:
        cpu.pc = pop();
        break;
    case 0x2:
    case 0x3:
        cpu.carry = n == 2;
        cpu.pc = pop();
        break;
    case 0x4:
    case 0x5:
        cpu.dec = n == 5;
        break;
    case 0x6:
        push(val(cpu.c, 5));
        break;
    case 0x7:
        setval(cpu.c, 5, pop());
        break;
    case 0x8:
        cpu.st &= 0xF000;
        break;
    case 0x9:
        setval(cpu.c, 3, cpu.st & 0xFFF);
        break;
    case 0xA:
        cpu.st = (cpu.st & 0xF000) | val(cpu.c, 3);
        break;
    case 0xB:
        f = cpu.st & 0xFFF;
        cpu.st = (cpu.st & 0xF000) | val(cpu.c, 3);
        setval(cpu.c, 3, f);
        break;
    case 0xC:
        cpu.carry = cpu.p == 15;
        cpu.p = (cpu.p + 1) & 15;
        break;
    case 0xD:
        cpu.carry = cpu.p == 0;
        cpu.p = (cpu.p - 1) & 15;
        break;
    case 0xE:
        f = fetch();
        field(f, &s, &e);
        op_logic(fetch(), s, e);
        break;
    case 0xF:
        cpu.pc = pop();
        cpu.inten = 1;
        break;
    }
}

static void group1(void)
{
    int n = fetch(), m = fetch(), i, s, e, k;
    uint32_t *dp, mask, old;
    uint8_t *r;

    switch (n) {
    case 0x0:
    case 0x1:
    case 0x2:
        if ((m & 7) > 4)
            break;
        r = m < 8 ? cpu.a : cpu.c;
        if (n == 0)
            memcpy(cpu.r[m & 7], r, 16);
        else if (n == 1)
            memcpy(r, cpu.r[m & 7], 16);
        else
            exchange(r, cpu.r[m & 7], 0, 15);
        break;
    case 0x3:
        dp = m & 1 ? &cpu.d1 : &cpu.d0;
        r = m & 4 ? cpu.c : cpu.a;
        k = m & 8 ? 4 : 5;
        mask = k == 4 ? 0xFFFF : 0xFFFFF;
        old = *dp;
        *dp = (old & ~mask) | val(r, k);
        if (m & 2)
            setval(r, k, old & mask);
        break;
    case 0x4:
        xfer(m & 7, 0, m < 8 ? 4 : 1);
        break;
    case 0x5:
        i = fetch();
        if (m < 8)
            field(i, &s, &e);
        else
            s = 0, e = i;
        xfer(m & 7, s, e);
        break;
    case 0x6:
    case 0x7:
    case 0x8:
    case 0xC:
        dp = n == 6 || n == 8 ? &cpu.d0 : &cpu.d1;
        k = m + 1;
        if (n < 8) {
            *dp += k;
            cpu.carry = *dp > 0xFFFFF;
        } else {
            cpu.carry = *dp < (uint32_t) k;
            *dp -= k;
        }
        *dp &= 0xFFFFF;
        break;
    default:
        /* D0=(2) (4) (5), D1=(2) (4) (5): m is the first nibble of the value */
        dp = n < 0xC ? &cpu.d0 : &cpu.d1;
        k = (n & 3) == 1 ? 2 : (n & 3) == 2 ? 4 : 5;
        mask = (1u << (4 * k)) - 1;
        *dp = ((*dp & ~mask) | m | fetchn(k - 1) << 4) & 0xFFFFF;
    }
}

static void group808(void)
{
    int n = fetch(), m, i;
    uint8_t *r;

    switch (n) {
    case 0x0:
        cpu.kbden = 1;
        break;
    case 0x1:
        if (fetch() == 0 && kbd_in())
            __sync_fetch_and_or(&irq, IRQ_KBD);
        break;
    case 0x2:
        m = fetch() + 1;
        for (i = 0; i < m; i++)
            cpu.a[(cpu.p + i) & 15] = fetch();
        break;
    case 0xC:
    case 0xE:
        m = val(n == 0xC ? cpu.a : cpu.c, 5);
        for (cpu.pc = 0, i = 0; i < 5; i++)
            cpu.pc |= mem_read((m + i) & 0xFFFFF) << (4 * i);
        break;
    case 0xF:
        cpu.kbden = 0;
        break;
    case 0x3:
    case 0xD:
        break;
    default:
        /* ABIT=0 ABIT=1 ?ABIT=0 ?ABIT=1, then the same on C */
        r = n >= 8 ? cpu.c : cpu.a;
        m = fetch();
        switch (n & 3) {
        case 0:
            r[m >> 2] &= ~(1 << (m & 3));
            break;
        case 1:
            r[m >> 2] |= 1 << (m & 3);
            break;
        default:
            test(((r[m >> 2] >> (m & 3)) & 1) == (n & 1));
        }
    }
}

static void group80(void)
{
    int n = fetch(), m;

    switch (n) {
    case 0x0:
        set_out((cpu.out & 0xFF0) | cpu.c[0]);
        break;
    case 0x1:
        set_out(val(cpu.c, 3));
        break;
    case 0x2:
        setval(cpu.a, 4, kbd_in());
        break;
    case 0x3:
        setval(cpu.c, 4, kbd_in());
        break;
    case 0x4:
        bus_unconfig(val(cpu.c, 5));
        break;
    case 0x5:
        bus_config(val(cpu.c, 5));
        break;
    case 0x6:
        setval(cpu.c, 5, bus_id());
        break;
    case 0x7:
        cpu.sleep = 1;
        wake_ev = 0;
        break;
    case 0x8:
        group808();
        break;
    case 0x9:
        arith(cpu.c, cpu.c, NULL, cpu.p + 1, 0, 4, 0, 16);
        break;
    case 0xA:
        bus_reset();
        break;
    case 0xC:
        cpu.c[fetch()] = cpu.p;
        break;
    case 0xD:
        cpu.p = cpu.c[fetch()];
        break;
    case 0xE:
        /* SREQ: no device asks for service */
        cpu.c[0] = 0;
        break;
    case 0xF:
        m = fetch();
        n = cpu.p;
        cpu.p = cpu.c[m];
        cpu.c[m] = n;
        break;
    }
}

static void group81(void)
{
    int n = fetch(), f, op, m, s, e, t;
    uint8_t *r, *rr;
    uint32_t pc;

    if (n < 8) {
        r = R[n & 3];
        if (n < 4) {
            t = r[15];
            memmove(r + 1, r, 15);
            r[0] = t;
        } else {
            t = r[0];
            memmove(r, r + 1, 15);
            r[15] = t;
        }
        return;
    }
    if (n >= 0xC) {
        shrb(R[n & 3], 0, 15);
        return;
    }
    if (n == 0xB) {
        m = fetch();
        r = m & 1 ? cpu.c : cpu.a;
        pc = cpu.pc;
        if (m < 2 || m > 7)
            return;
        if (m != 4 && m != 5)
            cpu.pc = val(r, 5);
        if (m >= 4)
            setval(r, 5, pc);
        return;
    }
    f = fetch();
    op = fetch();
    field(f, &s, &e);
    if (n == 0x8)
        arith(R[op & 3], R[op & 3], NULL, fetch() + 1, s, e, op >= 8, 16);
    else if (n == 0x9)
        shrb(R[op & 3], s, e);
    else {
        m = fetch();
        r = m < 8 ? cpu.a : cpu.c;
        rr = cpu.r[(m & 7) > 4 ? (m & 7) - 4 : m & 7];
        if (op == 0)
            memcpy(rr + s, r + s, e - s + 1);
        else if (op == 1)
            memcpy(r + s, rr + s, e - s + 1);
        else if (op == 2)
            exchange(r, rr, s, e);
    }
}

static void group8(uint32_t at)
{
    int n = fetch(), m;

    switch (n) {
    case 0x0:
        group80();
        break;
    case 0x1:
        group81();
        break;
    case 0x2:
        cpu.hst &= ~fetch();
        break;
    case 0x3:
        m = fetch();
        test((cpu.hst & m) == 0);
        break;
    case 0x4:
        cpu.st &= ~(1 << fetch());
        break;
    case 0x5:
        cpu.st |= 1 << fetch();
        break;
    case 0x6:
    case 0x7:
        m = fetch();
        test(((cpu.st >> m) & 1) == (n & 1));
        break;
    case 0x8:
    case 0x9:
        m = fetch();
        test((cpu.p == m) == (n & 1));
        break;
    case 0xA:
    case 0xB:
        m = fetch();
        test(op_test(n & 1, m, 0, 4));
        break;
    case 0xC:
        m = fetchn(4);
        cpu.pc = (at + 2 + (int16_t) m) & 0xFFFFF;
        break;
    case 0xD:
        cpu.pc = fetchn(5);
        break;
    case 0xE:
        m = fetchn(4);
        push(cpu.pc);
        cpu.pc = (cpu.pc + (int16_t) m) & 0xFFFFF;
        break;
    case 0xF:
        m = fetchn(5);
        push(cpu.pc);
        cpu.pc = m;
        break;
    }
}

/* Runs one instruction; its cost is its length in nibbles plus 2, plus the nibbles moved. */
int cpu_step(void)
{
    uint32_t at = cpu.pc;
    int op, n, m, s, e, i;

    fetched = moved = 0;
    switch (op = fetch()) {
    case 0x0:
        group0();
        break;
    case 0x1:
        group1();
        break;
    case 0x2:
        cpu.p = fetch();
        break;
    case 0x3:
        n = fetch() + 1;
        for (i = 0; i < n; i++)
            cpu.c[(cpu.p + i) & 15] = fetch();
        break;
    case 0x4:
        branch(cpu.carry);
        break;
    case 0x5:
        branch(!cpu.carry);
        break;
    case 0x6:
        cpu.pc = (at + 1 + sext12(fetchn(3))) & 0xFFFFF;
        break;
    case 0x7:
        n = sext12(fetchn(3));
        push(cpu.pc);
        cpu.pc = (cpu.pc + n) & 0xFFFFF;
        break;
    case 0x8:
        group8(at);
        break;
    case 0x9:
        n = fetch();
        m = fetch();
        field(n & 7, &s, &e);
        test(op_test(n >= 8, m, s, e));
        break;
    case 0xA:
    case 0xB:
        n = fetch();
        m = fetch();
        field(n & 7, &s, &e);
        if (op == 0xA)
            (n < 8 ? op_add : op_copy)(m, s, e);
        else
            (n < 8 ? op_sub : op_shift)(m, s, e);
        break;
    case 0xC:
        op_add(fetch(), 0, 4);
        break;
    case 0xD:
        op_copy(fetch(), 0, 4);
        break;
    case 0xE:
        op_sub(fetch(), 0, 4);
        break;
    case 0xF:
        op_shift(fetch(), 0, 4);
        break;
    }
    return fetched + 2 + moved;
}

void cpu_init(void)
{
    memset(&cpu, 0, sizeof cpu);
    cpu.inten = cpu.kbden = 1;
    bank_lo = 0;
    bank_hi = 1;
    irq = 0;
}

/*
 * One slice of the given cycles; ops cycles make a timer-2 tick. A sleeping CPU only runs the
 * timers until a key, ON or a timer's WAKE wakes it. A pending interrupt, when enabled, pushes
 * PC and jumps to 0000F at the next instruction.
 */
int run_slice(int cycles, int ops, int sleep)
{
    long long done = 0, cps, span;
    int c, ms;

    if (ops < 1)
        ops = 1;
    cpu.sleep = sleep;
    toggles = 0;
    while (done < cycles && !kill_flag) {
        if (cpu.sleep) {
            if (wake_ev || kbd_in()) {
                cpu.sleep = 0;
                continue;
            }
            c = ops - t2cycles;
            if (c > cycles - done)
                c = cycles - done;
            if (c < 1)
                c = 1;
        } else {
            if (cpu.inten && irq) {
                __sync_fetch_and_and(&irq, 0);
                push(cpu.pc);
                cpu.inten = 0;
                cpu.pc = 0xF;
            }
            c = cpu_step();
        }
        timers_run(c, ops);
        cycles_total += c;
        done += c;
    }
    dcycles = done;
    if (toggles > 1 && !sound_on && toggle_last > toggle_first) {
        cps = (long long) ops * 8192;
        span = toggle_last - toggle_first;
        ms = span * 1000 / cps;
        sound_on = 1;
        cb_sound(toggles * cps / (2 * span), ms < 50 ? 50 : ms);
    }
    return cpu.sleep;
}
