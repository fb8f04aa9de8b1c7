#!/usr/bin/env python3
"""Stand-in for DistroFlow's backend REST API (the app's real server is not part of this project).

Serves, under /api/, every endpoint the app's Retrofit interfaces call, with in-memory state seeded
from seed.json next to this file: bearer-token sessions, users, dealers and their assignments,
products, orders, today's route assignments, visits, attendance and location tracks. Python 3
standard library only.

    python3 stubs/backend/server.py --port 8000
"""
import argparse
import datetime as dt
import json
import math
import os
import re
import secrets
import threading
from decimal import ROUND_HALF_UP, Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
MANAGERS = ("admin", "sales_manager")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now_iso():
    return dt.datetime.now(dt.timezone.utc).replace(microsecond=0).isoformat().replace("+00:00", "Z")


def money(value):
    return float(Decimal(value).quantize(Decimal("0.01"), rounding=ROUND_HALF_UP))


class Backend:
    def __init__(self, seed_path=SEED):
        with open(seed_path, encoding="utf-8") as f:
            seed = json.load(f)
        self.lock = threading.Lock()
        self.password = seed["password"]
        self.users = {u["id"]: u for u in seed["users"]}
        self.dealers = {d["id"]: dict(d) for d in seed["dealers"]}
        self.products = {p["id"]: p for p in seed["products"]}
        self.routes = seed["routes"]
        self.today = dt.date.today().isoformat()  # the seeded routes are for the day the server starts
        self.tokens, self.orders, self.visits, self.attendance, self.locations = {}, {}, {}, [], {}

    # --- serialisation -------------------------------------------------------------------------
    def user_json(self, u):
        return {"id": u["id"], "name": u["name"], "email": u["email"], "phone": u["phone"], "status": "active",
                "manager_id": u["manager_id"], "role": u["role"], "created_at": "2025-10-01T00:00:00Z", "photo_url": None}

    def dealer_json(self, d):
        ids = d["assigned_user_ids"]
        return {**{k: d[k] for k in ("id", "name", "code", "lat", "lng", "address", "owner_name", "phone")},
                "territory_id": None, "active": 1, "created_at": "2025-10-01T04:00:00Z", "assigned_user_ids": list(ids),
                "assigned_users": [{"id": i, "name": self.users[i]["name"], "email": self.users[i]["email"]}
                                   for i in ids if i in self.users]}

    def product_json(self, p):
        return {"id": p["id"], "sku": p["sku"], "name": p["name"], "description": p["description"], "category_id": None,
                "category": {"name": p["category"]}, "price": p["price"], "tax_rate": p["tax_rate"], "uom": p["uom"],
                "stock_quantity": p["stock_quantity"], "status": 1, "active": 1, "image_url": None,
                "created_at": "2025-10-10T09:00:00Z", "updated_at": "2025-10-12T07:30:00Z"}

    def visit_json(self, v):
        return {**v, "dealer": self.dealer_json(self.dealers[v["dealer_id"]])}

    # --- helpers -------------------------------------------------------------------------------
    def caller(self, headers):
        auth = headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else None
        user_id = self.tokens.get(token)
        if user_id is None:
            raise ApiError(401, "Unauthenticated.")
        return self.users[user_id]

    def dealer(self, dealer_id):
        if dealer_id not in self.dealers:
            raise ApiError(404, "Dealer not found")
        return self.dealers[dealer_id]

    def visible_order(self, user, order):
        return user["role"] in MANAGERS or order["creator_user_id"] == user["id"]

    # --- endpoints -----------------------------------------------------------------------------
    def login(self, body):
        user = next((u for u in self.users.values() if u["email"].lower() == str(body.get("email", "")).lower()), None)
        if user is None or body.get("password") != self.password:
            raise ApiError(422, "The provided credentials are incorrect.")
        token = secrets.token_hex(20)
        self.tokens[token] = user["id"]
        return {"token": token, "user": self.user_json(user), "role": user["role"]}

    def logout(self, headers):
        self.caller(headers)
        self.tokens.pop(headers["Authorization"][7:], None)
        return {"message": "Logged out"}

    def list_users(self, q):
        role = q.get("role")
        users = [self.user_json(u) for u in self.users.values() if role is None or u["role"] == role]
        return {"data": users[: int(q.get("per_page", 15))]}

    def list_dealers(self, q):
        user_id = q.get("user_id")
        dealers = [d for d in self.dealers.values() if user_id is None or int(user_id) in d["assigned_user_ids"]]
        return {"data": [self.dealer_json(d) for d in dealers]}

    def assign(self, dealer_id, body, remove):
        d = self.dealer(dealer_id)
        ids = body.get("user_ids")
        if remove:
            d["assigned_user_ids"] = [] if ids is None else [i for i in d["assigned_user_ids"] if i not in ids]
        else:
            unknown = [i for i in ids or [] if i not in self.users]
            if unknown:
                raise ApiError(422, f"Unknown users: {unknown}")
            d["assigned_user_ids"] += [i for i in ids if i not in d["assigned_user_ids"]]
        return {"message": "Dealer unassigned" if remove else "Dealer assigned", "data": self.dealer_json(d)}

    def list_products(self, q):
        term = (q.get("q") or "").lower()
        items = [p for p in sorted(self.products.values(), key=lambda p: p["id"])
                 if term in p["name"].lower() or term in p["sku"].lower()]
        page, per_page = max(1, int(q.get("page", 1))), max(1, int(q.get("per_page", 20)))
        last = max(1, math.ceil(len(items) / per_page))
        chunk = items[(page - 1) * per_page: page * per_page]
        return {"data": [self.product_json(p) for p in chunk],
                "meta": {"current_page": page, "last_page": last, "per_page": per_page, "total": len(items)}}

    def create_order(self, user, body):
        dealer = self.dealer(int(body.get("dealer_id", 0)))
        items, subtotal, tax, discount = [], Decimal(0), Decimal(0), Decimal(0)
        if not body.get("items"):
            raise ApiError(422, "An order needs at least one item.")
        for i, item in enumerate(body["items"], start=1):
            product = self.products.get(item["product_id"])
            if product is None:
                raise ApiError(422, f"Unknown product {item['product_id']}")
            line = Decimal(str(item["unit_price"])) * item["qty"]
            subtotal += line
            discount += Decimal(str(item.get("discount", 0)))
            tax += (line * Decimal(product["tax_rate"]) / 100).quantize(Decimal("0.01"), rounding=ROUND_HALF_UP)
            items.append({"id": i, "product_id": product["id"], "product": {"name": product["name"]}, "qty": item["qty"],
                          "unit_price": item["unit_price"], "discount": item.get("discount", 0)})
        order_id = 5001 + len(self.orders)
        stamp = now_iso()
        order = {"id": order_id, "code": f"ORD-{stamp[:10].replace('-', '')}-{user['id']}-{order_id}",
                 "dealer_id": dealer["id"], "dealer": {"name": dealer["name"], "address": dealer["address"]},
                 "creator_user_id": user["id"], "creator": self.user_json(user), "items": items,
                 "subtotal": money(subtotal), "tax_total": money(tax), "discount_total": money(discount),
                 "grand_total": money(subtotal + tax - discount), "status": body.get("status", "draft"),
                 "notes": body.get("notes"), "approved_by": None, "approved_at": None, "rejected_reason": None,
                 "created_at": stamp, "updated_at": stamp}
        self.orders[order_id] = order
        return order

    def list_orders(self, user, q):
        dealer_id = q.get("dealer_id")
        orders = [o for o in self.orders.values() if self.visible_order(user, o)
                  and (dealer_id is None or o["dealer_id"] == int(dealer_id))]
        return {"data": sorted(orders, key=lambda o: o["id"], reverse=True)}

    def get_order(self, user, order_id):
        order = self.orders.get(order_id)
        if order is None or not self.visible_order(user, order):
            raise ApiError(404, "Order not found")
        return {"data": order}

    def assigned_routes(self, user, q):
        date = q.get("date") or dt.date.today().isoformat()
        data = []
        if date == self.today:
            for r in self.routes:
                if r["user_id"] != user["id"]:
                    continue
                stops = [{**s, "dealer": self.dealer_json(self.dealers[s["dealer_id"]])} for s in r["stops"]]
                manager = self.users.get(r["manager_id"])
                data.append({"id": r["id"] * 10, "route_id": r["id"], "user_id": user["id"], "date": date,
                             "route": {"id": r["id"], "name": r["name"], "manager_id": r["manager_id"],
                                       "manager": self.user_json(manager) if manager else None,
                                       "is_template": False, "stops": stops}})
        return {"data": data}

    def start_visit(self, user, body):
        dealer = self.dealer(int(body.get("dealer_id", 0)))
        visit_id = 9001 + len(self.visits)
        self.visits[visit_id] = {"id": visit_id, "user_id": user["id"], "dealer_id": dealer["id"], "started_at": now_iso(),
                                 "ended_at": None, "start_lat": body["lat"], "start_lng": body["lng"], "end_lat": None,
                                 "end_lng": None, "duration_minutes": None, "notes": body.get("notes"), "photos": [],
                                 "outcome": None}
        return {"data": self.visit_json(self.visits[visit_id])}

    def end_visit(self, user, visit_id, body):
        visit = self.visits.get(visit_id)
        if visit is None:
            raise ApiError(404, "Visit not found")
        if visit["user_id"] != user["id"]:
            raise ApiError(403, "This visit belongs to another user")
        if visit["ended_at"] is None:
            ended = now_iso()
            started = dt.datetime.fromisoformat(visit["started_at"].replace("Z", "+00:00"))
            minutes = int((dt.datetime.fromisoformat(ended.replace("Z", "+00:00")) - started).total_seconds() // 60)
            visit.update(ended_at=ended, end_lat=body["end_lat"], end_lng=body["end_lng"], duration_minutes=minutes,
                         notes=body.get("notes") or visit["notes"], photos=body.get("photos") or [],
                         outcome=body.get("outcome") or "completed")
        return {"data": self.visit_json(visit)}

    def list_visits(self, user, q):
        user_id = int(q["user_id"]) if q.get("user_id") else None
        if user["role"] not in MANAGERS:
            user_id = user["id"]
        visits = sorted((v for v in self.visits.values() if user_id is None or v["user_id"] == user_id),
                        key=lambda v: (v["started_at"], v["id"]), reverse=True)
        page, per_page = max(1, int(q.get("page", 1))), max(1, int(q.get("per_page", 15)))
        last = max(1, math.ceil(len(visits) / per_page))
        return {"data": [self.visit_json(v) for v in visits[(page - 1) * per_page: page * per_page]],
                "current_page": page, "last_page": last, "total": len(visits)}

    def check_in(self, user, body):
        open_record = self.open_attendance(user)
        if open_record is None:
            open_record = {"id": 4001 + len(self.attendance), "user_id": user["id"], "date": dt.date.today().isoformat(),
                           "at": now_iso(), "lat": body["lat"], "lng": body["lng"], "check_out_at": None}
            self.attendance.append(open_record)
        return {"message": "Checked in", "data": {k: open_record[k] for k in ("id", "at", "lat", "lng")}}

    def check_out(self, user, body):
        record = self.open_attendance(user)
        if record is None:
            today = dt.date.today().isoformat()
            if any(a["user_id"] == user["id"] and a["date"] == today for a in self.attendance):
                raise ApiError(400, "You have already checked out today.")
            raise ApiError(400, "No check-in found for today.")
        record.update(check_out_at=now_iso(), check_out_lat=body["lat"], check_out_lng=body["lng"])
        return {"message": "Checked out", "data": {"id": record["id"], "at": record["check_out_at"],
                                                   "lat": body["lat"], "lng": body["lng"]}}

    def open_attendance(self, user):
        today = dt.date.today().isoformat()
        return next((a for a in self.attendance if a["user_id"] == user["id"] and a["date"] == today
                     and a["check_out_at"] is None), None)

    def upload_locations(self, user, body):
        points = body.get("locations") or []
        track = self.locations.setdefault(user["id"], [])
        for p in points:
            track.append({"lat": p["latitude"], "lng": p["longitude"], "recorded_at": p["recorded_at"]})
        track.sort(key=lambda p: p["recorded_at"])
        return {"success": True, "message": f"Stored {len(points)} locations", "data": {"inserted": len(points)}}

    def live_location(self, user, user_id):
        if user["role"] not in MANAGERS and user["id"] != user_id:
            raise ApiError(403, "Not authorized to view this location")
        track = self.locations.get(user_id)
        if not track:
            raise ApiError(404, "No location found for this user")
        return {"success": True, "data": track[-1]}

    # --- routing -------------------------------------------------------------------------------
    def handle(self, method, path, query, headers, body):
        q = {k: v[-1] for k, v in query.items()}
        if method == "POST" and path == "auth/login":
            return self.login(body)
        user = self.caller(headers)
        routes = [
            ("GET", r"auth/me", lambda: {"user": self.user_json(user), "role": user["role"]}),
            ("POST", r"auth/logout", lambda: self.logout(headers)),
            ("GET", r"users", lambda: self.list_users(q)),
            ("GET", r"dealers", lambda: self.list_dealers(q)),
            ("GET", r"dealers/(\d+)", lambda i: {"data": self.dealer_json(self.dealer(i))}),
            ("POST", r"dealers/(\d+)/assign", lambda i: self.assign(i, body, remove=False)),
            ("POST", r"dealers/(\d+)/unassign", lambda i: self.assign(i, body, remove=True)),
            ("GET", r"products", lambda: self.list_products(q)),
            ("POST", r"orders", lambda: self.create_order(user, body)),
            ("GET", r"orders", lambda: self.list_orders(user, q)),
            ("GET", r"orders/(\d+)", lambda i: self.get_order(user, i)),
            ("GET", r"routes/assigned", lambda: self.assigned_routes(user, q)),
            ("POST", r"visits/start", lambda: self.start_visit(user, body)),
            ("POST", r"visits/(\d+)/end", lambda i: self.end_visit(user, i, body)),
            ("GET", r"visits", lambda: self.list_visits(user, q)),
            ("POST", r"attendance/check-in", lambda: self.check_in(user, body)),
            ("POST", r"attendance/check-out", lambda: self.check_out(user, body)),
            ("POST", r"locations/batch", lambda: self.upload_locations(user, body)),
            ("GET", r"locations/live/(\d+)", lambda i: self.live_location(user, i)),
        ]
        for verb, pattern, action in routes:
            match = re.fullmatch(pattern, path)
            if verb == method and match:
                return action(*(int(g) for g in match.groups()))
        raise ApiError(404, f"No route for {method} /api/{path}")


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def _serve(self, method):
            url = urlparse(self.path)
            path = url.path
            try:
                if not path.startswith("/api/"):
                    raise ApiError(404, "Not found")
                length = int(self.headers.get("Content-Length") or 0)
                raw = self.rfile.read(length) if length else b""
                body = json.loads(raw) if raw else {}
                with backend.lock:
                    status, payload = 200, backend.handle(method, path[5:].strip("/"), parse_qs(url.query), self.headers, body)
            except ApiError as e:
                status, payload = e.status, {"message": e.message, "success": False}
            except (ValueError, KeyError, TypeError) as e:
                status, payload = 422, {"message": f"Invalid request: {e}", "success": False}
            data = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self._serve("GET")

        def do_POST(self):
            self._serve("POST")

        def log_message(self, fmt, *args):
            if os.environ.get("DISTROFLOW_BACKEND_LOG"):
                super().log_message(fmt, *args)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--seed", default=SEED, help="seed data file (default: seed.json next to this file)")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), make_handler(Backend(args.seed)))
    print(f"DistroFlow backend stand-in on http://{args.host}:{server.server_port}/api/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
