#!/usr/bin/env python3
"""STAND-IN, NOT THE REAL THING: a small local payment backend for testing the PIN pad server.

It replaces the outside HTTPS APIs and the wss EMV websocket that the Kotlin code calls, on one
local port (HTTPS and wss share it). Python 3 stdlib only; openssl and keytool make the cert.

Access keys: this stand-in knows NO access key and makes none. It only accepts the keys an operator
registers at start with --key KEY (repeatable) or BACKEND_KEYS="k1,k2". Every request that carries
an Authorization access key is refused with 401 when the key is not registered.
Activation: zec-login/status answers isValid=true only for a serial the operator registers with
--serial SERIAL=MARKETPLACE:SELLER:KEY, KEY being one of the registered --key values (and only for
a token this process handed out for it); it returns that operator key as publishableKey (the Kotlin
side stores it as the session access key). Any other serial/token stays isValid=false.

Start:   python3 stubs/backend/backend.py --key <registered key> [--port 8443] [--serial S=M:SE:KEY]
         [--release VERSION=FILE] [--certs DIR]
First start writes DIR (default stubs/backend/certs)/{cert.pem,key.pem,truststore.p12} (password: changeit).
JVM:     -Djavax.net.ssl.trustStore=stubs/backend/certs/truststore.p12
         -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
Settings: endpoints host=wss://localhost:8443, lambda=https://localhost:8443,
asyncConfirm=https://localhost:8443.
Update check (zec-terminal-version/info): without --release there is no new version; with
--release VERSION=FILE, VERSION is offered when it is newer than the version the server sends, and
its link is /release/<FILE's name> on this port, which serves FILE's bytes with their length.

EMV websocket (/pos/<terminal> or /c): the client starts a flow with CHR, SCR, PIX, VOL/VOI or TLI
and answers each reply with one frame (a PIN pad status) until END. CHR and TLI load this
stand-in's tables (TLI/TLR/TLE/DWK/LOP) when the terminal's table version differs; SCR is a sale,
declined (FPF) when the card has expired or the amount's cents are 51, else approved (FPS) and kept;
VOL lists the kept sales (VTL) and cancels the one the client picks (VTS); PIX sends its QR code,
waits a few pings and approves (CPS).
"""
import argparse, base64, hashlib, json, os, re, secrets, socket, ssl, struct, subprocess, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
KEYS, SERIALS, TOKENS = set(), {}, {}   # registered keys; serial -> (mkt, seller, key); token -> serial
RELEASE = {}                             # --release: version, file and link of the offered build


def ensure_certs(certs):
    os.makedirs(certs, exist_ok=True)
    cert, key, ts = (os.path.join(certs, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "825",
                        "-keyout", key, "-out", cert, "-subj", "/CN=localhost",
                        "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"], check=True,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        if os.path.exists(ts):
            os.remove(ts)
    if not os.path.exists(ts):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "backend-stand-in",
                        "-file", cert, "-keystore", ts, "-storetype", "PKCS12",
                        "-storepass", "changeit"], check=True, stdout=subprocess.DEVNULL)
    return cert, key


def tx_id(*parts):
    """Transaction ids are derived from the request, so the same request gives the same id."""
    return hashlib.sha1("|".join(map(str, parts)).encode()).hexdigest()[:32]


def dyn(text, width):
    data = text.encode()
    return str(len(data)).zfill(width).encode() + data


# ---------------------------------------------------------------- HTTPS JSON endpoints
def version_number(text):
    return [int(n) for n in re.findall(r"\d+", text or "")]


def version_info(q, body):
    if RELEASE and version_number(RELEASE["version"]) > version_number(q.get("version")):
        return 200, {"hasNewVersion": True, "version": RELEASE["version"], "link": RELEASE["link"], "forceUpdate": False}
    return 200, {"hasNewVersion": False, "version": q.get("version"), "link": None, "forceUpdate": False}


def release(q, body):
    with open(RELEASE["file"], "rb") as f:
        return 200, f.read()


def generate_token(q, body):
    serial = q.get("serialNumber", "")
    if not serial:
        return 400, {"message": "serialNumber missing"}
    token = str(secrets.randbelow(900000) + 100000)   # activation code shown to the operator
    TOKENS[token] = serial
    print(f"[backend] activation token {token} issued for serial {serial}", flush=True)
    return 200, {"token": token}


def token_status(q, body):
    serial, token = q.get("serialNumber", ""), q.get("token", "")
    if TOKENS.get(token) != serial or serial not in SERIALS:
        return 200, {"isValid": False}
    mkt, seller, key = SERIALS[serial]
    return 200, {"isValid": True, "marketplaceId": mkt, "sellerId": seller, "sellerName": f"Seller {seller}",
                 "publishableKey": key}


def theme(q, body, auth):
    if auth not in TOKENS:
        return 401, {"message": "unknown activation token"}
    f = q.get("file", "")
    if f == "theme.txt":
        c = "#FFFFFF"
        return 200, {"screenColor": c, "fontColor": "#000000", "btnColor": "#1E88E5", "btnFontColor": c,
                     "windowColor": c, "windowFontColor": "#000000", "windowBtnColor": "#1E88E5"}
    if f == "settings.json":
        now = int(time.time())
        return 200, {"created_at": now, "updated_at": now, "default_color": "#1E88E5"}
    if f.endswith(".png"):   # the Kotlin side keeps the raw body as the base64 logo
        return 200, base64.b64encode(b"\x89PNG stand-in logo " + f.encode()).decode()
    return 404, {"message": "unknown file"}


def terminal(q, body):
    t = body.get("terminalId", "")
    return 200, {"zoopTerminalId": tx_id("terminal", body.get("marketplaceId"), t), "merchantId": body.get("sellerId", "")}


def confirm(q, body):
    rid = tx_id("confirm", body.get("transactionId"), body.get("confirm"))
    md5 = hashlib.md5(json.dumps(body, sort_keys=True).encode()).hexdigest()
    return 200, {"SendMessageResponse": {"ResponseMetadata": {"RequestId": rid}, "SendMessageResult": {
        "MD5OfMessageAttributes": md5, "MD5OfMessageBody": md5, "MD5OfMessageSystemAttributes": md5,
        "MessageId": rid, "SequenceNumber": str(int(time.time() * 1000))}}}


def api_settings(q, body):
    return 200, {"originalUrl": "/apisettings", "originalParameters": [], "parameters": {}}


def ok(q, body):
    return 200, {"success": True}


def banks(q, body):
    return 200, {"data": [{"brand_id": "001", "name": "Stand-in Bank", "logo": "", "favorite": False,
                           "companies": [{"corporate_name": "Stand-in Bank S.A."}],
                           "opf-participant-institutions-link": ""}], "total_records": 1, "total_pages": 1}


def consent(q, body):
    tid = tx_id("consent", body.get("terminalTransactionId"), body.get("amount"), body.get("referenceId"))
    now = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())
    later = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() + 600))
    return 200, {"transactionId": tid, "terminalTransactionId": body.get("terminalTransactionId", ""),
                 "referenceId": body.get("referenceId", ""), "payment_id": tx_id("payment", tid),
                 "creation_date_time": now, "expiration_date_time": later,
                 "redirect_url": f"https://localhost/consent/{tid}", "nameCreditor": "Stand-in Seller",
                 "cpfCnpj": body.get("cpf_cnpj", ""), "qrCode": f"stand-in-consent:{tid}:{body.get('amount')}"}


def pay(q, body):
    return 200, {"end_to_end_id": tx_id("e2e", body.get("paymentId"), body.get("transactionId")),
                 "status": "ACCEPTED" if not body.get("error") else "REJECTED",
                 "transactionId": body.get("transactionId", ""),
                 "terminalTransactionId": body.get("terminalTransactionId", "")}


# path (after the host) -> (handler, needs a registered access key in Authorization)
def activity_log(q, body):
    """The webhook's activity-log dispatch: the server posts each finished activity's log here."""
    ACTIVITY_LOGS.append(body)
    print(f"[backend] activity log {len(ACTIVITY_LOGS)}: {json.dumps(body)[:120]}", flush=True)
    return 200, {"received": len(ACTIVITY_LOGS)}


ACTIVITY_LOGS = []
ROUTES = {
    "activity-log": (activity_log, False),
    "zec-terminal-version/info": (version_info, True),
    "zec-terminal-version/staging/info": (version_info, True),
    "zec-login/generateToken": (generate_token, False),
    "zec-login/status": (token_status, False),
    "tap-on-phone/createTerminal": (terminal, False),
    "tap-on-phone-mypinpad/terminal": (terminal, True),
    "tap-on-phone/confirmTransaction": (confirm, False),
    "tap-on-phone-mypinpad/transaction/confirm": (confirm, True),
    "zec-authorizer/proxyTo": (api_settings, True),
    "event/send": (ok, True),
    "sms/send": (confirm, True),
    "paymentsInitializer/banks": (banks, True), "preprod/banks": (banks, True),
    "paymentsInitializer/consent": (consent, True), "preprod/consent": (consent, True),
    "paymentsInitializer/payments": (pay, True), "preprod/payments": (pay, True),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        print("[backend] " + fmt % args, flush=True)

    def reply(self, status, obj):
        raw = isinstance(obj, bytes)
        data = obj if raw else (obj if isinstance(obj, str) else json.dumps(obj)).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream" if raw else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        if self.headers.get("Upgrade", "").lower() == "websocket":
            return self.websocket()
        u = urlparse(self.path)
        path = u.path.strip("/")
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.reply(400, {"message": "body is not JSON"})
        auth = self.headers.get("Authorization", "")
        if path == "zec-login/themas":
            return self.reply(*theme(q, body, auth))
        if path.startswith("zec/asyncrc/marketplaces/"):    # async SCR confirm / revert
            route = (ok, True)
        else:
            route = ROUTES.get(path)
        if route is None:
            return self.reply(404, {"message": f"stand-in has no route {path}"})
        if route[1] and auth not in KEYS:
            return self.reply(401, {"message": "unknown access key"})
        self.reply(*route[0](q, body))

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any

    # ------------------------------------------------------------ websocket (RFC 6455)
    def websocket(self):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        flow = None                       # replies of the running command, one per client frame
        while True:
            frame = self.read_frame()
            if frame is None:
                return
            op, data = frame
            if op == 0x8:
                self.send_frame(0x8, data[:2])
                return
            if op == 0x9:
                self.send_frame(0xA, data)
                continue
            if op not in (0x1, 0x2):
                continue
            print(f"[backend] ws <- {data[:60]!r}", flush=True)
            name = data[:3].decode("latin-1")
            if name in FIRST_COMMANDS:           # any other frame answers the running flow
                flow, data = emv_flow(name, data), None
            try:
                reply = flow.send(data) if flow else b"END"
            except StopIteration:
                reply = b"END"
            print(f"[backend] ws -> {reply[:60]!r}", flush=True)
            self.send_frame(0x1, reply)

    def read_exact(self, n):
        buf = b""
        while len(buf) < n:
            chunk = self.rfile.read(n - len(buf))
            if not chunk:
                return None
            buf += chunk
        return buf

    def read_frame(self):
        head = self.read_exact(2)
        if head is None:
            return None
        op, ln = head[0] & 0x0F, head[1] & 0x7F
        if ln == 126:
            ln = struct.unpack(">H", self.read_exact(2))[0]
        elif ln == 127:
            ln = struct.unpack(">Q", self.read_exact(8))[0]
        mask = self.read_exact(4) if head[1] & 0x80 else b"\0\0\0\0"
        data = self.read_exact(ln) if ln else b""
        if data is None:
            return None
        return op, bytes(b ^ mask[i % 4] for i, b in enumerate(data))

    def send_frame(self, op, data):
        n = len(data)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else
                                     b"\x7e" + struct.pack(">H", n) if n < 65536 else b"\x7f" + struct.pack(">Q", n))
        self.wfile.write(head + data)
        self.wfile.flush()


def amount_of(name, data):
    """Amount (cents, 12 digits) of SCR/PIX: name(3) + length(6, PIX: 3) + version(1) [+ type(1) + installments(2)]."""
    off = {"SCR": 10 + 3, "PIX": 7}.get(name)
    try:
        return int(data[off:off + 12]) if off is not None else 0
    except ValueError:
        return 0


# The stand-in's own EMV tables, sent on a table load: (registry id, AID, application type 1 credit /
# 2 debit, label, contactless action). TABLE_TS is their version; a terminal that reports another
# timestamp in its GTS answer gets them.
TABLE_TS, ACQUIRER = "2612250001", 3
APPS = [(1, "A0000000031010", 1, "VISA CREDITO", "1"), (2, "A0000000041010", 1, "MASTER CREDITO", "1"),
        (3, "A0000000043060", 2, "MAESTRO DEBITO", "0")]
BRANDS = {"4": "VISA", "5": "MASTERCARD", "6": "ELO"}
OPTIONS = {0: "CREDIT", 1: "DEBIT", 2: "CREDIT_WITH_INSTALLMENTS"}
TRANSACTIONS = {}   # approved sales by id, so a void lists and finds them
FIRST_COMMANDS = {"CHR", "SCR", "PIX", "VOL", "VOI", "TLI"}   # the commands that start a flow


def fields(*pairs):
    """Fixed-width wire fields: numbers zero-padded on the left, text space-padded on the right."""
    return "".join(str(v).zfill(n) if isinstance(v, int) else str(v).ljust(n)[:n] for n, v in pairs).encode()


def tags(hex_tags):
    """An EMV tag list as the GOC step takes it: its length in bytes (3 digits), then the tags."""
    return f"{len(hex_tags) // 2:03d}{hex_tags}"


REQUIRED_TAGS, OPTIONAL_TAGS = "9F269F279F109F379F36959A9C9F025F2A829F1A", "9F349F3384"


def tlr(position, registry, aid, app_type, label, ctls):
    body = fields((2, position), (3, 0), (1, 1), (2, ACQUIRER), (2, registry), (2, len(aid)), (32, aid),
                  (2, app_type), (16, label), (2, 3), (4, "0002"), (4, "0000"), (4, "0000"), (3, 76), (3, 986),
                  (1, 2), (15, "STANDIN00000001"), (4, "5999"), (8, "STANDIN1"), (6, "E0F0C8"),
                  (10, "6000F0A001"), (2, 22), (10, "0000000000"), (10, "0000000000"), (10, "0000000000"),
                  (8, "00000000"), (1, "R"), (1, ctls), (1, 0), (8, "00100000"), (8, "00000000"),
                  (8, "00004000"), (4, "0001"), (1, 0), (40, ""), (40, "9F3704"), (8, "Y1Z1Y3Z3"),
                  (10, "0000000000"), (10, "0000000000"), (10, "0000000000")) + dyn(tags(REQUIRED_TAGS), 3) + dyn(tags(OPTIONAL_TAGS), 3)
    return b"TLR" + str(len(body) + 3).zfill(3).encode() + body


def table_load():
    """TLI, one TLR per application, TLE, the working key (DWK) and the product list (LOP)."""
    yield b"TLI" + fields((3, 12), (2, ACQUIRER), (10, TABLE_TS))
    for i, app in enumerate(APPS, 1):
        yield tlr(i, *app)
    yield b"TLE000"
    key = hashlib.sha256(TABLE_TS.encode()).hexdigest() * 4
    yield b"DWK263" + fields((1, 1), (256, key.upper()), (6, "010001"))
    credit = "".join(f"{ACQUIRER:02d}{r:02d}" for r, _, t, _, _ in APPS if t == 1)
    debit = "".join(f"{ACQUIRER:02d}{r:02d}" for r, _, t, _, _ in APPS if t == 2)
    yield (b"LOP" + fields((3, len(credit) // 4)) + fields((2, len(credit) // 4)) + credit.encode()
           + fields((3, len(debit) // 4)) + fields((2, len(debit) // 4)) + debit.encode())


def receipt(tx, title):
    kind = {"CREDIT": "CREDITO", "DEBIT": "DEBITO", "CREDIT_WITH_INSTALLMENTS": "CREDITO PARCELADO"}[tx["option"]]
    parts = f"{tx['installments']} PARCELAS\n" if tx["option"] == "CREDIT_WITH_INSTALLMENTS" else ""
    return (f"STAND-IN\n\n{tx['brand']} - {kind}\n************{tx['pan'][-4:]}\n{parts}"
            f"{tx['day']} {tx['hour']}\nNSU: {tx['nsu']}\nAUT: {tx['auth']}\n"
            f"{title} R$ {tx['amount'] // 100},{tx['amount'] % 100:02d}\nidTrx: {tx['id']}\n")


def sale(data):
    """An SCR charge: declined when the card has expired or the amount's cents are 51, else approved
    and kept. Payment type (1 digit) and installments (2) follow the 10-byte header."""
    amount, now = amount_of("SCR", data), time.localtime()
    card = re.search(rb"(\d{13,19})=(\d{2})(\d{2})", data)
    pan, expiry = (card.group(1).decode(), card.group(2) + card.group(3)) if card else ("0000", b"9912")
    option = OPTIONS.get(int(data[10:11]) if data[10:11].isdigit() else 0, "CREDIT")
    installments = int(data[11:13]) if data[11:13].isdigit() else 1
    if amount % 100 == 51 or expiry.decode() < time.strftime("%y%m", now):
        yield b"DSP" + dyn("Processando", 3)
        yield b"FPF" + b"0" + dyn("", 3) + dyn("Transacao negada", 6)
        return
    tid = tx_id("SCR", data.hex(), time.time())
    tx = dict(id=tid, amount=amount, pan=pan, brand=BRANDS.get(pan[0], "VISA"), option=option,
              installments=installments, day=time.strftime("%d/%m/%y", now), hour=time.strftime("%H:%M:%S", now),
              date=time.strftime("%y%m%d", now), time=time.strftime("%H%M", now), nsu=tid[:6].upper(),
              auth=tid[-6:].upper())
    text = receipt(tx, "VALOR APROVADO")
    rest = b"1" + dyn("", 3) + dyn(text, 4) + dyn(text, 4) + dyn(tid, 3)
    yield b"DSP" + dyn("Processando", 3)
    yield b"FPS" + str(len(rest)).zfill(6).encode() + rest
    TRANSACTIONS[tid] = tx


def void():
    """VTL lists the approved sales; the client answers with the chosen id, which VTS cancels."""
    if not TRANSACTIONS:
        yield b"VTF" + dyn("Nenhuma transacao para cancelar", 6)
        return
    rows = "|".join("|".join([str(t["amount"]), t["date"], t["option"], t["brand"], t["time"], t["id"]])
                    for t in TRANSACTIONS.values())
    answer = yield b"VTL" + dyn(rows, 6)
    tx = TRANSACTIONS.pop(answer[1:].decode(errors="replace"), None) if answer[:1] == b"\0" else None
    if tx is None:
        yield b"VTF" + dyn("Cancelamento nao realizado", 6)
        return
    text = receipt(tx, "CANCELAMENTO")
    yield b"VTS" + dyn("1", 3) + dyn(text, 4) + dyn(text, 4)


def pix(data):
    """QRC with the code and its id, then empty QRC pings while the payer pays (after the third);
    a client that answers a ping with a non-zero status cancels it (CPF)."""
    amount, tid, now = amount_of("PIX", data), tx_id("PIX", data.hex(), time.time()), time.localtime()
    code = f"00020126stand-in-pix/{tid}5303986540{len(str(amount / 100))}{amount / 100}6304"
    answer = yield b"QRC" + dyn(f"{code}@IDTRX:{tid}", 3)
    for _ in range(3):
        if answer[:1] != b"\0":
            yield b"CPF" + dyn("Pagamento Pix cancelado", 6)
            return
        time.sleep(1)
        answer = yield b"QRC" + dyn("", 3)
    text = (f"STAND-IN@PIX@{time.strftime('%d/%m/%y %H:%M:%S', now)}@VALOR APROVADO R$ "
            f"{amount // 100},{amount % 100:02d}@ID: {tid}@")
    yield b"CPS" + dyn("1", 3) + dyn(text, 4) + dyn(text, 4)


def emv_flow(name, data):
    """Replies for one client command, one per client frame; each frame the client sends in between
    (a PIN pad status: 1 status byte + data) is the value of the yield."""
    if name == "CHR":                                    # a forced table load: ask for the table version
        answer = yield b"GTS00200"
        if answer[1:11].decode(errors="replace") != TABLE_TS:
            yield from table_load()
    elif name == "SCR":
        yield from sale(data)
    elif name == "TLI":
        yield b"DSP" + dyn("Carregando tabelas", 3)
        yield from table_load()
    elif name == "PIX":
        yield from pix(data)
    elif name in ("VOL", "VOI"):
        yield from void()
    else:
        yield b"DSP" + dyn(f"Comando {name} recebido", 3)
    yield b"END"


def main():
    ap = argparse.ArgumentParser(description="Local payment backend stand-in (not the real service).")
    ap.add_argument("--port", type=int, default=int(os.environ.get("BACKEND_PORT", "8443")))
    ap.add_argument("--key", action="append", default=[], help="access key to accept (repeatable)")
    ap.add_argument("--serial", action="append", default=[], help="SERIAL=MARKETPLACE:SELLER:KEY to activate (KEY from --key)")
    ap.add_argument("--release", help="VERSION=FILE: offer FILE as VERSION to the update check")
    ap.add_argument("--certs", default=os.path.join(HERE, "certs"), help="folder of the certificate and trust store")
    a = ap.parse_args()
    if a.release:
        version, _, file = a.release.partition("=")
        if not os.path.isfile(file):
            sys.exit(f"--release {a.release}: FILE must be an existing file")
        name = os.path.basename(file)
        RELEASE.update(version=version, file=file, link=f"https://localhost:{a.port}/release/{name}")
        ROUTES[f"release/{name}"] = (release, False)
    KEYS.update(a.key + [k for k in os.environ.get("BACKEND_KEYS", "").split(",") if k])
    for s in a.serial:
        serial, _, ms = s.partition("=")
        mkt, seller, key = (ms.split(":", 2) + ["", ""])[:3]
        if key not in KEYS:
            sys.exit(f"--serial {serial}: key must be one registered with --key / BACKEND_KEYS")
        SERIALS[serial] = (mkt, seller, key)
    if not KEYS:
        print("[backend] warning: no access key registered; every keyed request gets 401", file=sys.stderr)
    cert, key = ensure_certs(a.certs)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    print(f"[backend] stand-in on https://localhost:{a.port} and wss://localhost:{a.port}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
