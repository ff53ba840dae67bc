#!/usr/bin/env python3
# Stand-in for the PIN pad device, for local testing only. Not the real device and not its
# firmware: it opens a pseudo-terminal, links the slave side to a path (default /tmp/pinpad-tty)
# and answers the framed serial protocol the Kotlin terminal code speaks: it keeps the tables
# loaded into it and reads the card given with --card on the application a payment offers.
#
# Frame: SYN + payload (DC3, SYN and ETB escaped as DC3, byte + 0x20) + ETB + CRC16 (poly 0x1021,
# init 0, over unescaped payload + ETB, high byte first). Pad answers ACK (good CRC) or NAK (bad
# CRC), then its reply frame. A CAN between frames is answered with EOT.
#
# Usage: python3 pinpad.py [LINK] [--keys 16,33] [--serial STANDIN0000000001] [--card PAN=YYMM]
import argparse
import os
import re
import signal
import sys
import tty

EOT, ACK, DC3, NAK, SYN, ETB, CAN = 0x04, 0x06, 0x13, 0x15, 0x16, 0x17, 0x18
ESCAPED = (DC3, SYN, ETB)   # the only bytes escaped inside a frame; any other byte is data
OK_ONLY = {"OPN", "CLO", "DSP", "DEX", "FNC", "RMC", "CKE", "TLI", "TLR", "TLE", "DWK",
           "MLI", "MLR", "MLE", "DSI", "DMF", "CEX"}


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else (crc << 1)
            crc &= 0xFFFF
    return crc


def frame(payload):
    out = bytearray([SYN])
    for b in payload:
        if b in ESCAPED:
            out += bytes([DC3, b + 0x20])
        else:
            out.append(b)
    crc = crc16(payload + bytes([ETB]))
    out += bytes([ETB, crc >> 8, crc & 0xFF])
    return bytes(out)


def with_len(content):
    return "000%03d%s" % (len(content), content)


class Pad:
    def __init__(self, keys, serial, card):
        self.keys = keys          # None means every key index is present
        self.serial = serial
        self.pan, _, self.expiry = card.partition("=")   # the card presented: PAN=YYMM
        self.apps = {}            # loaded table records: registry id -> application type
        self.pending_ts = "0000000000"
        self.table_ts = "0000000000"

    def answer(self, text):
        cmd, content = text[:3], text[3:]
        if cmd in OK_ONLY:
            if cmd == "TLI":
                m = re.search(r"\d{10}", content[5:]) or re.search(r"\d{10}", content)
                if m:
                    self.pending_ts = m.group(0)
            if cmd == "TLR" and content[47:49].isdigit():
                self.apps[content[11:13]] = content[47:49]
            if cmd == "TLE":
                self.table_ts = self.pending_ts
            return cmd + "000"
        if cmd == "GDU":
            idx = content[4:6]
            if self.keys is None or idx in self.keys:
                return cmd + "000"
            return cmd + "030"
        if cmd == "GIN":
            info = ("STANDIN".ljust(20) + "PINPAD-STANDIN;".ljust(19)
                    + "1.00".ljust(41) + self.serial.ljust(20)[:20])
            return cmd + with_len(info)
        if cmd == "GTS":
            return cmd + "000010" + self.table_ts
        if cmd == "GCR":
            # The card's application is the first product offered (count at 41, then 4-char
            # entries) that a loaded table knows; its type says credit (01) or debit (02).
            offered = [content[i + 2:i + 4] for i in range(43, len(content) - 1, 4)]
            reg = next((r for r in offered if r in self.apps), offered[0] if offered else "01")
            pan, track2 = self.pan, (self.pan + "=" + self.expiry + "2011000000000000")[:37]
            c = ("03" "0" + self.apps.get(reg, "01") + "00" + reg
                 + " " * 78
                 + "%02d" % len(track2) + track2.ljust(37)
                 + " " * 107
                 + "%02d" % len(pan) + pan.ljust(19) + "00"
                 + "CREDITO".ljust(16) + "201"
                 + "STAND IN/TEST".ljust(26) + self.expiry + "31")
            return cmd + with_len(c)
        if cmd == "GOC":
            c = "0" "0" "0" + "0" * 8 + "5F2403301231" "9F270180" "9F2608" + "0123456789ABCDEF"
            return cmd + with_len(c)
        if cmd == "GCD":
            return cmd + "000003123"
        return cmd + "010"


def serve(fd, pad, log=print):
    """Reads frames from the master fd forever and writes the answers back."""
    state, buf, esc, crc = "idle", bytearray(), False, bytearray()
    while True:
        try:
            data = os.read(fd, 4096)
        except OSError:
            data = b""
        if not data:
            return
        for b in data:
            if state == "idle":
                if b == SYN:
                    state, buf, esc = "data", bytearray(), False
                elif b == CAN:
                    log("<- CAN   -> EOT")
                    os.write(fd, bytes([EOT]))
                elif b in (ACK, NAK, EOT):
                    pass
            elif state == "data":
                if b == ETB:
                    state, crc = "crc", bytearray()
                elif b == DC3:
                    esc = True
                elif b == SYN:
                    buf, esc = bytearray(), False
                else:
                    buf.append((b - 0x20) & 0xFF if esc else b)
                    esc = False
            elif state == "crc":
                crc.append(b)
                if len(crc) == 2:
                    state = "idle"
                    got = (crc[0] << 8) | crc[1]
                    text = buf.decode("latin-1")
                    if got != crc16(bytes(buf) + bytes([ETB])):
                        log("<- %r bad CRC -> NAK" % text)
                        os.write(fd, bytes([NAK]))
                        continue
                    reply = pad.answer(text)
                    log("<- %r" % text)
                    log("-> ACK + %r" % reply)
                    os.write(fd, bytes([ACK]))
                    os.write(fd, frame(reply.encode("latin-1")))


def main():
    ap = argparse.ArgumentParser(description="PIN pad stand-in on a pseudo-terminal")
    ap.add_argument("link", nargs="?", default="/tmp/pinpad-tty")
    ap.add_argument("--keys", default=None,
                    help="comma list of present key indexes, e.g. 16,33 (default: all)")
    ap.add_argument("--serial", default="STANDIN0000000001")
    ap.add_argument("--card", default="4111111111111111=3012",
                    help="chip card presented to every card read, PAN=YYMM (expiry)")
    args = ap.parse_args()
    keys = None if args.keys is None else {k.strip().zfill(2) for k in args.keys.split(",")}

    master, slave = os.openpty()
    tty.setraw(slave)
    name = os.ttyname(slave)
    if os.path.islink(args.link) or os.path.exists(args.link):
        os.remove(args.link)
    os.symlink(name, args.link)
    print("PIN pad stand-in on %s -> %s" % (args.link, name), flush=True)
    sys.stdout.reconfigure(line_buffering=True)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    pad = Pad(keys, args.serial, args.card)
    try:
        # The slave fd stays open here, so the master keeps working when the host closes the port.
        serve(master, pad)
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.islink(args.link):
            os.remove(args.link)


if __name__ == "__main__":
    main()
