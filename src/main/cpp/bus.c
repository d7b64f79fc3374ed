/* Chips, bus, chip files and ROM import, timers and keyboard. */
#include "core.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

chip_t chips[NCHIP];
uint8_t *flash;
int bank_lo = 0, bank_hi = 1, rom_ok, lcd_led;
char data_dir[512], download_dir[512];
uint32_t vid_s = 1, vid_e = 0, vid_ms = 1, vid_me = 0;
volatile int kill_flag, irq, wake_ev, on_touched;
volatile uint16_t kbd[9];
int t1, t1ctl, t2ctl, t2cycles, t1ticks;
uint32_t t2;
uint16_t crc;
long long cycles_total;

/* Configurable chips answer in this order of IDs, before the flash windows. */
static const int prio[6] = { 0x19, 3, 5, 7, 1, 0 };
static int order[6] = { -1, -1, -1, -1, -1, -1 };
/* The chip answering each page of 0x100 nibbles, -1 for none, -2 not looked up yet. */
static int8_t page[0x1000];

static void cache_drop(void)
{
    memset(page, -2, sizeof page);
}

static int covers(int c, uint32_t a)
{
    chip_t *ch = &chips[c];
    return ch->declared && ch->mapped && a >= (uint32_t) ch->start && a < (uint32_t) (ch->start + ch->size);
}

static int lookup(uint32_t a)
{
    int8_t *e = &page[a >> 8];
    int i, c = -1;

    if (*e != -2)
        return *e;
    for (i = 0; i < 6 && c < 0; i++)
        if (order[i] >= 0 && covers(order[i], a))
            c = order[i];
    for (i = 0; i < NCHIP && c < 0; i++)
        if (chips[i].kind <= K_FLASH_HI && covers(i, a))
            c = i;
    return *e = c;
}

static int io_rw(uint32_t o, int n, int wr)
{
    int s;

    switch (o) {
    case 0x2E:
        if (wr) t1ctl = n;
        return t1ctl;
    case 0x2F:
        if (wr) t2ctl = n;
        return t2ctl;
    case 0x37:
        if (wr) t1 = n;
        return t1;
    }
    if (o >= 0x38 && o <= 0x3F) {
        s = (o - 0x38) * 4;
        if (wr) t2 = (t2 & ~(0xFu << s)) | ((uint32_t) n << s);
        return (t2 >> s) & 0xF;
    }
    if (wr) {
        cb_io_write(o, n);
        return 0;
    }
    return cb_io_read(o) & 0xF;
}

/* One nibble at offset o of chip c, mapped or not. */
int chip_rw(int c, uint32_t o, int n, int wr)
{
    chip_t *ch = &chips[c];

    if (!ch->declared)
        return 0;
    switch (ch->kind) {
    case K_FLASH_LO:
    case K_FLASH_HI:
        if (wr) {
            cb_flash_write(ch->start + o, n);
            return 0;
        }
        return flash[(ch->kind == K_FLASH_LO ? bank_lo : bank_hi) * BANK + (o & (BANK - 1))];
    case K_IO:
        return io_rw(o, n, wr);
    case K_BANK:
        bank_lo = o & 0xF;
        bank_hi = (o >> 4) & 0xF;
        return 0;
    }
    if (o >= (uint32_t) ch->size)
        return 0;
    if (wr) {
        ch->mem[o] = n;
        if (ch->kind == K_DIS0)
            cb_screen(2, o, n);
    }
    return ch->mem[o];
}

int bus_read(uint32_t a)
{
    int c = lookup(a &= 0xFFFFF);
    return c < 0 ? 0 : chip_rw(c, a - chips[c].start, 0, 0);
}

void bus_write(uint32_t a, int n)
{
    int c = lookup(a &= 0xFFFFF);

    n &= 0xF;
    if (c >= 0)
        chip_rw(c, a - chips[c].start, n, 1);
    if (a >= vid_s && a <= vid_e)
        cb_screen(0, a - vid_s, n);
    if (a >= vid_ms && a <= vid_me)
        cb_screen(1, a - vid_ms, n);
}

/* Chip files hold two nibbles a byte, low nibble first. */
static long load_packed(const char *dir, const char *name, uint8_t *dst, long nibbles)
{
    char path[1024];
    FILE *f;
    long i = 0;
    int b;

    snprintf(path, sizeof path, "%s/%s", dir, name);
    if (!(f = fopen(path, "rb")))
        return 0;
    while (i < nibbles && (b = fgetc(f)) != EOF) {
        dst[i++] = b & 0xF;
        if (i < nibbles)
            dst[i++] = b >> 4;
    }
    fclose(f);
    return i;
}

static void save_packed(const char *name, const uint8_t *src, long nibbles)
{
    char path[1024];
    FILE *f;
    long i;

    snprintf(path, sizeof path, "%s/%s", data_dir, name);
    if (!(f = fopen(path, "wb")))
        return;
    for (i = 0; i < nibbles; i += 2)
        fputc(src[i] | (i + 1 < nibbles ? src[i + 1] << 4 : 0), f);
    fclose(f);
}

static const char *bank_file(int b)
{
    static char name[16];
    snprintf(name, sizeof name, "flash-0-%X", b);
    return name;
}

/* Flash comes from its bank files; where all are empty, from a ROM in the download folder. */
static void flash_load(void)
{
    static const char *roms[] = { "4950_215.bin", "2MB_215f.bin" };
    long got = 0;
    int b, r;

    flash = malloc(16 * BANK);
    memset(flash, 0xF, 16 * BANK);
    for (b = 0; b < 16; b++)
        got += load_packed(data_dir, bank_file(b), flash + b * BANK, BANK);
    for (r = 0; r < 2 && !got; r++)
        if ((got = load_packed(download_dir, roms[r], flash, 16 * BANK)))
            for (b = 0; b < 16; b++)
                save_packed(bank_file(b), flash + b * BANK, BANK);
    rom_ok = got > 0;
}

void chip_save(int c)
{
    chip_t *ch = &chips[c];
    char name[80];

    if (ch->declared && ch->mem && ch->file[0]) {
        snprintf(name, sizeof name, "%s-0", ch->file);
        save_packed(name, ch->mem, ch->size);
    }
}

void chip_new(int nch, int kind, int start, int size, int id, const char *file)
{
    chip_t *ch = &chips[nch];
    char name[80];
    int i, j;

    if (ch->declared) {
        chip_save(nch);
        free(ch->mem);
    }
    memset(ch, 0, sizeof *ch);
    ch->declared = 1;
    ch->kind = kind;
    ch->start = start & 0xFFFFF;
    ch->size = size;
    ch->id = id;
    /* dis0's start of 0 would hide the reset code: it waits for CONFIG */
    ch->mapped = kind != K_DIS0;
    snprintf(ch->file, sizeof ch->file, "%s", file);
    if (kind == K_FLASH_LO || kind == K_FLASH_HI) {
        if (!flash)
            flash_load();
    } else if (kind == K_RAM || kind == K_DIS0) {
        ch->mem = calloc(size, 1);
        if (file[0]) {
            snprintf(name, sizeof name, "%s-0", file);
            load_packed(data_dir, name, ch->mem, size);
        }
    }
    for (i = 0; i < 6; i++)
        for (order[i] = -1, j = 0; j < NCHIP; j++)
            if (chips[j].declared && chips[j].kind >= K_IO && chips[j].id == prio[i])
                order[i] = j;
    cache_drop();
}

void chips_drop(int save)
{
    int c;

    for (c = 0; c < NCHIP; c++) {
        if (save)
            chip_save(c);
        free(chips[c].mem);
    }
    memset(chips, 0, sizeof chips);
    memset(order, -1, sizeof order);
    free(flash);
    flash = NULL;
    cache_drop();
}

void bus_reset(void)
{
    int c;

    for (c = 0; c < NCHIP; c++)
        if (chips[c].kind >= K_IO)
            chips[c].mapped = chips[c].cfg = 0;
    cache_drop();
}

static int unconfigured(void)
{
    int i;

    for (i = 0; i < 6; i++)
        if (order[i] >= 0 && !chips[order[i]].mapped)
            return order[i];
    return -1;
}

uint32_t bus_id(void)
{
    int c = unconfigured();

    if (c < 0)
        return 0;
    if (chips[c].size >= 0x1000)
        return ((0x100000 - chips[c].size) & 0xFF000) | chips[c].id;
    return chips[c].id;
}

/* The first CONFIG gives the size, which is the chip's own; the second its address. */
void bus_config(uint32_t ca)
{
    int c = unconfigured();

    if (c < 0 || chips[c].cfg++ == 0)
        return;
    chips[c].start = ca & ~(uint32_t) (chips[c].size - 1) & 0xFFFFF;
    chips[c].mapped = 1;
    cache_drop();
}

void bus_unconfig(uint32_t ca)
{
    int c = lookup(ca & 0xFFFFF);

    if (c >= 0 && chips[c].kind >= K_IO) {
        chips[c].mapped = chips[c].cfg = 0;
        cache_drop();
    }
}

/* IN for the current OUT; ON is bit 15 whatever OUT is. */
int kbd_in(void)
{
    int r, in = 0;

    for (r = 0; r < 9; r++)
        if (cpu.out & (1 << r))
            in |= kbd[r];
    if (on_touched)
        in |= 0x8000;
    return in & 0xFFFF;
}

static void underflow(int *ctl)
{
    *ctl |= 8;
    if (*ctl & 2)
        __sync_fetch_and_or(&irq, IRQ_TIMER);
    if (*ctl & 4)
        wake_ev = 1;
}

/* Timer 2 falls every ops cycles while it runs, timer 1 every 512 of those ticks. */
void timers_run(int cycles, int ops)
{
    t2cycles += cycles;
    while (t2cycles >= ops) {
        t2cycles -= ops;
        if ((t2ctl & 1) && t2-- == 0)
            underflow(&t2ctl);
        if (++t1ticks == 512) {
            t1ticks = 0;
            if (t1-- == 0) {
                t1 = 0xF;
                underflow(&t1ctl);
            }
        }
    }
}
