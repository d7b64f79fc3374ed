/*
 * The emulator core (libnative-lib): chips and bus, timers, keyboard and the Saturn CPU.
 * jni.c joins it to Saturn, Io and Lcd.
 */
#ifndef CORE_H
#define CORE_H

#include <stdint.h>

#define NCHIP 8
#define BANK 0x40000

enum { K_FLASH_LO, K_FLASH_HI, K_IO, K_RAM, K_BANK, K_DIS0 };

typedef struct {
    int declared, mapped, cfg;      /* cfg: CONFIGs taken since the chip was unmapped */
    int kind, start, size, id;
    char file[64];
    uint8_t *mem;                   /* one nibble a byte; flash chips share flash[] */
} chip_t;

typedef struct {
    uint8_t a[16], b[16], c[16], d[16], r[5][16];
    uint32_t d0, d1, pc, rstk[8];
    int rsp, p, carry, dec, st, hst, inten, kbden, sleep;
    int out;
} cpu_t;

enum { IRQ_KBD = 1, IRQ_ON = 2, IRQ_TIMER = 4, IRQ_EXT = 8 };

extern chip_t chips[NCHIP];
extern uint8_t *flash;
extern cpu_t cpu;
extern int bank_lo, bank_hi, rom_ok, lcd_led;
extern char data_dir[512], download_dir[512];
extern uint32_t vid_s, vid_e, vid_ms, vid_me;
extern volatile int kill_flag, irq, wake_ev, on_touched;
extern volatile uint16_t kbd[9];
extern int t1, t1ctl, t2ctl, t2cycles, t1ticks;
extern uint32_t t2;
extern uint16_t crc;
extern long long cycles_total;
extern int sound_on, toggles;
extern long long toggle_first, toggle_last;

/* bus.c */
int chip_rw(int c, uint32_t o, int n, int wr);
int bus_read(uint32_t a);
void bus_write(uint32_t a, int n);
void chip_new(int nch, int kind, int start, int size, int id, const char *file);
void chips_drop(int save);
void chip_save(int c);
void bus_reset(void);
void bus_config(uint32_t ca);
void bus_unconfig(uint32_t ca);
uint32_t bus_id(void);
int kbd_in(void);
void timers_run(int cycles, int ops);

/* cpu.c */
void cpu_init(void);
int cpu_step(void);
int run_slice(int cycles, int ops, int sleep);

/* jni.c: calls into Io, Lcd and Saturn */
int cb_io_read(int o);
void cb_io_write(int o, int n);
void cb_screen(int which, int o, int n);
void cb_flash_write(uint32_t a, int n);
void cb_sound(int freq, int ms);

#endif
