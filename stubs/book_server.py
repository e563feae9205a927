#!/usr/bin/env python3
"""Stand-in for the book server the app syncs with (data/AccountClient.kt, data/RemoteBookClient.kt)
and for its update feed (update/UpdateManifestClient.kt), written from the client's calls.

Routes: POST/DELETE /api/session, GET/PUT /api/book, GET /updates/latest.json and
GET /updates/<file>.apk. The book and its revision live in memory only. HTTPS with a self-signed
certificate for 127.0.0.1/localhost; --cert-dir also holds a PKCS12 trust store ("changeit") for a JVM.
Python 3 standard library plus the `openssl` and `keytool` commands.
"""
import argparse
import json
import os
import secrets
import ssl
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FEATURES = [
    "feeding", "generalSales", "eggStockTypes", "creamPricePerKg",
    "employeeDailyCosts", "employeeAttendance", "employeeSalaryTypes", "employeeDeductions",
    "feedMixes", "dailyFeedConsumption", "feedCoops", "coopHarvests", "coopHarvestExtraKg",
]
REQUIRED_LISTS = ["sales", "cashIn", "cashOut", "feedPurchases", "productions", "debts"]


class Store:
    """The one book, its revision and the open sessions, guarded by one lock."""

    def __init__(self, users, book):
        self.lock = threading.Lock()
        self.users = {u["username"]: u for u in users}
        self.book = book
        self.revision = 1 if book is not None else 0
        self.tokens = {}


def public_user(user):
    return {"username": user["username"], "name": user["name"], "role": user["role"],
            "title": user.get("title")}


def book_problem(book):
    """Why a full book can't be stored, or None."""
    if not isinstance(book, dict):
        return "Buku harus berupa objek JSON."
    if book.get("version") != 1:
        return "Versi buku tidak didukung."
    missing = [k for k in ["settings"] + REQUIRED_LISTS if k not in book]
    if missing:
        return "Bagian buku belum lengkap: " + ", ".join(missing) + "."
    if not isinstance(book["settings"], dict) or not all(isinstance(book[k], list) for k in REQUIRED_LISTS):
        return "Susunan buku tidak valid."
    return None


def employee_share(sale):
    """Sales an employee may write: linked to a retail allocation, or general sales."""
    return isinstance(sale, dict) and (sale.get("retailAllocationId") is not None or sale.get("buyerType") == "GENERAL")


def merge_employee(stored, part):
    """Replaces retailAllocations, cashIn and the employee's share of sales; keeps all else."""
    if not isinstance(part, dict) or part.get("version") != 1 or \
            not all(isinstance(part.get(k), list) for k in ("retailAllocations", "cashIn", "sales")):
        return None, "Data karyawan tidak valid."
    merged = dict(stored)
    merged["retailAllocations"] = part["retailAllocations"]
    merged["cashIn"] = part["cashIn"]
    merged["sales"] = [s for s in stored["sales"] if not employee_share(s)] + \
                      [s for s in part["sales"] if employee_share(s)]
    return merged, None


class Handler(BaseHTTPRequestHandler):
    server_version = "BookServerStub/1"
    store = None
    updates_dir = None
    features = FEATURES
    timeout = 30

    def setup(self):
        super().setup()
        self.connection.do_handshake()  # in the request thread, so one slow client stalls no other

    def log_message(self, fmt, *args):
        pass

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def send_error_json(self, status, message):
        self.send_json(status, {"error": message})

    def read_json(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")), None
        except (ValueError, UnicodeDecodeError):
            return None, "Isi permintaan bukan JSON yang valid."

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth[:7].lower() == "bearer " else ""

    def session_user(self):
        """The signed-in user, or None after a 401 reply has been sent."""
        with self.store.lock:
            user = self.store.tokens.get(self.bearer())
        if user is None:
            self.send_error_json(401, "Sesi login berakhir. Silakan masuk kembali.")
        return user

    def do_POST(self):
        if self.path != "/api/session":
            return self.send_error_json(404, "Alamat tidak ditemukan.")
        body, problem = self.read_json()
        if problem or not isinstance(body, dict):
            return self.send_error_json(400, problem or "Isi permintaan tidak valid.")
        user = self.store.users.get(str(body.get("username", "")).strip())
        given = str(body.get("password", "")).encode("utf-8")
        if user is None or not secrets.compare_digest(given, str(user["password"]).encode("utf-8")):
            return self.send_error_json(401, "Nama pengguna atau kata sandi salah.")
        token = "user:" + secrets.token_urlsafe(24)
        with self.store.lock:
            self.store.tokens[token] = user
        self.send_json(200, {"accessToken": token, "user": public_user(user)})

    def do_DELETE(self):
        if self.path != "/api/session":
            return self.send_error_json(404, "Alamat tidak ditemukan.")
        with self.store.lock:
            known = self.store.tokens.pop(self.bearer(), None)
        self.send_response(204 if known else 401)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_GET(self):
        if self.path == "/api/book":
            user = self.session_user()
            if user is None:
                return
            with self.store.lock:
                reply = {"revision": self.store.revision, "book": self.store.book,
                         "features": self.features, "user": public_user(user)}
            return self.send_json(200, reply)
        if self.path.startswith("/updates/"):
            return self.send_update(self.path[len("/updates/"):])
        self.send_error_json(404, "Alamat tidak ditemukan.")

    def send_update(self, name):
        is_file = name == "latest.json" or (name.endswith(".apk") and "/" not in name and not name.startswith("."))
        path = os.path.join(self.updates_dir, name) if self.updates_dir and is_file else None
        if path is None or not os.path.isfile(path):
            return self.send_error_json(404, "Pembaruan tidak ditemukan.")
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8" if name.endswith(".json")
                         else "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        self.wfile.write(data)

    def do_PUT(self):
        if self.path != "/api/book":
            return self.send_error_json(404, "Alamat tidak ditemukan.")
        body, problem = self.read_json()
        user = self.session_user()
        if user is None:
            return
        if problem or not isinstance(body, dict):
            return self.send_error_json(400, problem or "Isi permintaan tidak valid.")
        expected = body.get("expectedRevision")
        if not isinstance(expected, int) or isinstance(expected, bool):
            return self.send_error_json(422, "expectedRevision harus berupa angka.")
        with self.store.lock:
            if expected != self.store.revision:
                return self.send_json(409, {"revision": self.store.revision,
                                            "error": "Buku sudah diubah di server. Muat ulang lalu coba lagi."})
            incoming = body.get("book")
            if user["role"] == "OWNER":
                book = incoming
            elif self.store.book is None:
                return self.send_error_json(403, "Buku database belum dibuat oleh pemilik.")
            else:
                book, problem = merge_employee(self.store.book, incoming)
                if problem:
                    return self.send_error_json(422, problem)
            problem = book_problem(book)
            if problem:
                return self.send_error_json(422, problem)
            self.store.book = book
            self.store.revision += 1
            revision = self.store.revision
        self.send_json(200, {"revision": revision})


def run(cmd):
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def ensure_certificates(cert_dir):
    """Creates server.key/server.crt (127.0.0.1, localhost) and truststore.p12 when missing."""
    os.makedirs(cert_dir, exist_ok=True)
    key, crt = os.path.join(cert_dir, "server.key"), os.path.join(cert_dir, "server.crt")
    trust = os.path.join(cert_dir, "truststore.p12")
    if not (os.path.isfile(key) and os.path.isfile(crt)):
        run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
             "-keyout", key, "-out", crt, "-subj", "/CN=localhost",
             "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost",
             "-addext", "basicConstraints=critical,CA:TRUE"])
        if os.path.exists(trust):
            os.remove(trust)
    if not os.path.isfile(trust):
        run(["keytool", "-importcert", "-noprompt", "-alias", "book-server-stub", "-file", crt,
             "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"])
    return key, crt


def main():
    parser = argparse.ArgumentParser(description="Stand-in book server and update feed for the app.")
    parser.add_argument("--book", help="book JSON to start from (revision 1); none = no book yet (revision 0)")
    parser.add_argument("--users", default=os.path.join(HERE, "users.json"), help="users JSON (default: stubs/users.json)")
    parser.add_argument("--updates", help="folder holding latest.json and *.apk for /updates/")
    parser.add_argument("--cert-dir", default="stub-certs", help="where server.key, server.crt and truststore.p12 are kept/created")
    parser.add_argument("--port", type=int, default=8443, help="port on 127.0.0.1; 0 picks a free one")
    parser.add_argument("--without-feature", action="append", default=[], metavar="NAME", help="leave NAME out of the features, as an older server")
    args = parser.parse_args()

    with open(args.users, encoding="utf-8") as f:
        users = json.load(f)
    book = None
    if args.book:
        with open(args.book, encoding="utf-8") as f:
            book = json.load(f)
        problem = book_problem(book)
        if problem:
            parser.error("--book: " + problem)
    Handler.store = Store(users, book)
    Handler.updates_dir = args.updates
    Handler.features = [f for f in FEATURES if f not in args.without_feature]
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    key, crt = ensure_certificates(args.cert_dir)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(crt, key)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.handle_error = lambda request, address: None  # e.g. clients that reject the certificate
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
