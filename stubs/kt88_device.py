#!/usr/bin/env python3
"""Stand-in for the KT88 16-channel EEG amplifier, which can't be had here.

Usage, from the folder where the port's link belongs: python3 stubs/kt88_device.py COM3
It opens a pseudo-terminal in raw mode, links the given name to it and plays the device: on the
byte 0x08 it answers with a 32-byte initial packet (zeros); after 0x83 0x88 it sends 100 frames a
second, each 0xFF 0xFF and then 16 samples, a value v sent as (v+2048)>>4 and (v+2048)&0x0F; on
0xFF it stops sending. Channel c of frame n, n counted from 0 at each start, is
((n + 10*k*c) mod 4096) - 2048, where k is the number in the name (3 for COM3): each channel is a
ramp rising by one a frame, and channel c leads channel 0 by 10*k*c. With --silent after the name
it never answers, like a device that is switched off. It ends on SIGTERM or Ctrl-C and removes its
link.
"""
import os
import select
import signal
import sys
import time
import tty

name = sys.argv[1]
k = int("".join(ch for ch in name if ch.isdigit()) or 0)
silent = "--silent" in sys.argv[2:]


def frame(n):
    out = bytearray(b"\xff\xff")
    for c in range(16):
        u = (n + 10 * k * c) % 4096
        out += bytes((u >> 4, u & 0x0F))
    return bytes(out)


master, slave = os.openpty()
tty.setraw(slave)
os.symlink(os.ttyname(slave), name)
signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
print(name + ": device ready on " + os.ttyname(slave), flush=True)
streaming, n, last, due = False, 0, None, 0.0
try:
    while True:
        wait = max(0.0, due - time.monotonic()) if streaming else None
        if select.select([master], [], [], wait)[0]:
            for b in os.read(master, 256):
                if silent:
                    continue
                if b == 0x08:
                    print(name + ": handshake, initial packet sent", flush=True)
                    os.write(master, bytes(32))
                elif b == 0x88 and last == 0x83:
                    print(name + ": start", flush=True)
                    streaming, n, due = True, 0, time.monotonic()
                elif b == 0xFF:
                    print(name + ": stop", flush=True)
                    streaming = False
                last = b
        if streaming and time.monotonic() >= due:
            os.write(master, frame(n))
            n, due = n + 1, due + 0.01
except KeyboardInterrupt:
    pass
finally:
    os.remove(name)
