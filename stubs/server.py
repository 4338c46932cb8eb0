#!/usr/bin/env python3
"""Stand-in for the shop's backend server (https://shop-api.example:8443/api/v1/), for local runs and tests.

Answers the paths the app calls, under /api/v1/, on 127.0.0.1 only, in the envelope the app reads:
{"result": "SUCCESS", "description": ..., "object": ...}; failures are non-2xx with a description.
Catalog and accounts come from seed.json beside this file; everything else lives in memory.
Run: python3 stubs/server.py --port 8088   (env STUB_PORT as fallback, default 8088; --port 0 picks a free port)
Env: STUB_TOKEN_TTL access-token lifetime in seconds (default 30 days), STUB_SEED another seed file,
     STUB_APP_CONFIG JSON object merged over the seed's app-config.
Stand-in only (for tests): PUT client/app-config merges its body over the app-config while running;
GET client/devices/{deviceId} shows what that device registered (push token, promo flag).
"""
import argparse
import json
import os
import random
import re
import secrets
import threading
import time
import uuid
from datetime import datetime, timedelta, timezone
from decimal import ROUND_DOWN, ROUND_HALF_UP, Decimal as D
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, unquote, urlsplit

MSK = timezone(timedelta(hours=3))
DAYS = ["MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"]
FLOW = {"DELIVERY": ["NEW", "ACCEPTED", "COOKING", "READY", "DELIVERING", "COMPLETED"],
        "PICKUP": ["NEW", "ACCEPTED", "COOKING", "READY", "COMPLETED"]}
OVEN = ["mors", "leaf", "cheese", "pizza"]
LOCK = threading.Lock()
TTL = int(os.environ.get("STUB_TOKEN_TTL") or 30 * 24 * 3600)
SEED, G, ST = {}, {}, {}

class Fail(Exception):
    def __init__(self, status, description):
        super().__init__(description)
        self.status, self.description = status, description

def fail_if(condition, status, description):
    if condition:
        raise Fail(status, description)

now = lambda: datetime.now(MSK).replace(microsecond=0)
today = lambda: now().date()
iso = lambda t: t.strftime("%Y-%m-%dT%H:%M:%S")
day = lambda t: t.strftime("%Y-%m-%d")
utc = lambda t: t.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
millis = lambda t: int(t.timestamp() * 1000)
money = lambda v: D(str(v)) if v is not None else None
floor = lambda v: v.to_integral_value(ROUND_DOWN)

def phone_of(raw):
    d = re.sub(r"\D", "", str(raw or ""))
    if len(d) >= 11 and d[0] in "78":
        d = d[1:]
    return "+7" + d if len(d) == 10 else None

def minutes(raw):
    parts = str(raw or "").split(":")
    return int(parts[0]) * 60 + int(parts[1]) if len(parts) >= 2 and parts[0].isdigit() and parts[1].isdigit() else None

# ---------------------------------------------------------------- seed and catalog

def load(path):
    SEED.clear()
    SEED.update(json.load(open(path, encoding="utf-8")))
    G.clear()
    G.update(SEED["games"])
    SEED["appConfig"].update(json.loads(os.environ.get("STUB_APP_CONFIG") or "{}"))
    ST.clear()
    ST.update(boot=now(), customers={}, by_phone={}, sessions={}, refresh={}, devices={}, orders={}, by_key={},
              by_tracking={}, coupons={}, runs={}, offers={}, market_requests={}, promo_uses={},
              promo_phones=set(), awards=set(), stock={i["id"]: i["stockLeft"] for i in SEED["items"] if "stockLeft" in i})
    for raw in SEED.get("customers", []):
        c = new_customer(raw["phone"], raw["pin"], raw.get("fullName"), welcome=False)
        c.update(email=raw.get("email"), tickets=raw.get("tickets", 0), couponPilot=raw.get("couponPilot", True),
                 collectibles={int(k): v for k, v in raw.get("collectibles", {}).items()})
        if raw.get("points"):
            add_points(c, raw["points"], "MANUAL_ADD", "Начальный баланс")
        for a in raw.get("addresses", []):
            c["addresses"].append({"id": str(uuid.uuid4()), "address": a["address"], "city": a["city"],
                                   "hasHomePhone": a.get("hasHomePhone", False), "isDefault": a.get("isDefault", False)})
    for o in G.get("marketOffers", []):
        owner = ST["customers"][ST["by_phone"][o["ownerPhone"]]]
        oid = str(uuid.uuid4())
        ST["offers"][oid] = {"id": oid, "owner": owner["id"], "pos": o["pointOfSaleId"], "give": o["give"],
                             "want": o["want"], "expires": now() + timedelta(days=1), "open": True}

def point(pos_id, required=True):
    p = next((p for p in SEED["points"] if p["id"] == pos_id), None)
    fail_if(p is None and required, 404, "Пиццерия не найдена")
    return p

def weekly_percent(deal, t):
    if not deal or deal.get("percent", 0) <= 0:
        return 0
    if DAYS[t.weekday()] not in deal.get("days", []):
        return 0
    a, b = minutes(deal.get("timeFrom")), minutes(deal.get("timeTo"))
    return deal["percent"] if a is not None and b is not None and a <= t.hour * 60 + t.minute < b else 0

def menu(pos_id):
    """The dishes of one pizzeria as MenuItemDto; weeks of a weekly deal are this week and the next."""
    tags, mods, monday = SEED["tags"], SEED["modifierSets"], today() - timedelta(days=today().weekday())
    weeks = [{"weekStart": day(monday + timedelta(days=7 * k)), "weekEnd": day(monday + timedelta(days=7 * k + 6))}
             for k in (0, 1)]
    out = []
    for raw in SEED["items"]:
        it = {k: raw[k] for k in ("id", "name", "categoryId", "description", "composition", "calories", "protein",
                                  "fat", "carbs", "priority", "isPopular") if k in raw}
        it.update(sortOrder=raw.get("priority", 0), active=raw.get("active", True),
                  inStock=pos_id not in raw.get("stopAt", []) and ST["stock"].get(raw["id"], 1) > 0,
                  availableModifiers=mods.get(raw.get("modifiers"), []), tags=[tags[t] for t in raw.get("tags", [])],
                  sizes=[{"id": "%s-s%d" % (raw["id"], i + 1), "name": s[0], "price": s[1],
                          "active": s[2] if len(s) > 2 else True, "displayOrder": i} for i, s in enumerate(raw["sizes"])])
        if "weeklyDeal" in raw:
            it["weeklyDeal"] = dict(raw["weeklyDeal"], weeks=weeks)
        out.append(it)
    return out

def orderable(it):
    return it["active"] and it["inStock"] and any(s["active"] for s in it["sizes"])

def promotions(pos_id):
    items = {i["id"]: i for i in menu(pos_id)}
    out = []
    for p in SEED["promotions"]:
        o = {k: p[k] for k in ("id", "type", "title", "menuItemId", "threshold", "giftPrice", "discountPercent",
                               "promoCode", "showCountdown") if k in p}
        o.update(startDate=day(today() + timedelta(days=p["startDays"])),
                 endDate=day(today() + timedelta(days=p["endDays"])))
        if "endsHours" in p:
            o["endsAtEpochMillis"] = millis(ST["boot"] + timedelta(hours=p["endsHours"]))
        it = items.get(p.get("menuItemId"))
        if it:
            o["name"] = it["name"]
        if it and p["type"] == "GIFT":
            size = next(s for s in it["sizes"] if s["active"])
            o.update(sizeId=size["id"], sizeName=size["name"])
        out.append(o)
    return out

def banners(upcoming_only):
    t, out = millis(now()), []
    for b in SEED["banners"]:
        o = {k: v for k, v in b.items() if k not in ("startsHours", "endsHours")}
        o["active"] = True
        for key, field in (("startsHours", "startsAtEpochMillis"), ("endsHours", "endsAtEpochMillis")):
            if key in b:
                o[field] = millis(ST["boot"] + timedelta(hours=b[key]))
        expired = o.get("endsAtEpochMillis") is not None and o["endsAtEpochMillis"] <= t
        hidden = o.get("startsAtEpochMillis", 0) > t and not o.get("showBeforeStart")
        if not upcoming_only or not (expired or hidden):
            out.append(o)
    return sorted(out, key=lambda o: -o["priority"])

# ---------------------------------------------------------------- accounts and auth

def new_customer(phone, pin, name=None, welcome=True):
    c = {"id": str(uuid.uuid4()), "phone": phone, "pin": pin, "fullName": name, "email": None, "points": 0,
         "history": [], "addresses": [], "tickets": G.get("newAccountTickets", 0),
         "couponPilot": G.get("couponPilotForNewAccounts", True), "collectibles": {}, "advent": {}}
    ST["customers"][c["id"]] = c
    ST["by_phone"][phone] = c["id"]
    if welcome and SEED["loyalty"].get("welcomeBonus"):
        add_points(c, SEED["loyalty"]["welcomeBonus"], "WELCOME_BONUS", "Приветственные баллы")
    return c

def add_points(c, points, kind, description, order_id=None):
    before = c["points"]
    c["points"] = before + points
    c["history"].insert(0, {"id": str(uuid.uuid4()), "orderId": order_id, "type": kind, "points": abs(points),
                            "balanceBefore": before, "balanceAfter": c["points"], "description": description,
                            "createdAt": iso(now())})

def completed_orders(c):
    return sum(1 for o in ST["orders"].values() if o["_customer"] == c["id"] and o["status"] == "COMPLETED")

def profile(c, pos_id=None):
    p = point(pos_id, False) or SEED["points"][0]
    done = completed_orders(c)
    last = next((tx["createdAt"] for tx in c["history"] if tx["type"] != "SPENT"), iso(now()))
    valid = SEED["loyalty"].get("regularValidDays", 180)
    return {"id": c["id"], "fullName": c["fullName"], "phoneNumber": c["phone"], "email": c["email"],
            "loyaltyPoints": c["points"],
            "loyalty": {"customerId": c["id"], "customerName": c["fullName"], "balance": c["points"],
                        "maxPaymentPercent": p.get("maxPaymentPercent", 30), "cashbackPercent": p.get("cashbackPercent", 5),
                        "regularPoints": c["points"], "regularValidDays": valid, "expiring": [],
                        "regularExpiresAt": iso(datetime.fromisoformat(last) + timedelta(days=valid))},
            "skipCall": {"available": done >= p.get("skipCallMinOrders", 3), "minOrders": p.get("skipCallMinOrders", 3),
                         "completedOrders": done}}

def issue(c, device_id, secret=True, bonus_pin=None):
    access, refresh = "at_" + secrets.token_hex(16), "rt_" + secrets.token_hex(20)
    ST["sessions"][access] = {"customer": c["id"], "device": device_id, "expires": time.time() + TTL, "refresh": refresh}
    ST["refresh"][refresh] = {"customer": c["id"], "device": device_id, "access": access}
    out = {"accessToken": access, "refreshToken": refresh, "bonusPin": bonus_pin, "customer": profile(c)}
    if secret and device_id:
        out["deviceSecret"] = secrets.token_hex(24)
        ST["devices"].setdefault(device_id, {})["secret"] = out["deviceSecret"]
        ST["devices"][device_id]["customer"] = c["id"]
    return out

def auth(headers, mode):
    header = headers.get("Authorization") or ""
    if mode == "none" or not header.startswith("Bearer "):
        fail_if(mode == "required", 401, "AUTH_REQUIRED: Войдите в аккаунт")
        return None, None
    s = ST["sessions"].get(header[7:].strip())
    fail_if(not s or s["expires"] < time.time() or s["customer"] not in ST["customers"], 401,
            "Токен доступа недействителен или истёк")
    return ST["customers"][s["customer"]], s

def login(r):
    phone, pin = phone_of(r.body.get("phoneNumber")), str(r.body.get("pin") or "")
    fail_if(not phone, 400, "Укажите номер телефона")
    cid = ST["by_phone"].get(phone)
    if cid is None:
        fail_if(not re.fullmatch(r"\d{4}", pin), 400, "PIN должен состоять из 4 цифр")
        return issue(new_customer(phone, pin), r.body.get("deviceId"))
    fail_if(ST["customers"][cid]["pin"] != pin, 401, "Invalid phone number or PIN")
    return issue(ST["customers"][cid], r.body.get("deviceId"))

def device_login(r):
    d = ST["devices"].get(r.body.get("deviceId"))
    fail_if(not d or not d.get("secret") or d["secret"] != r.body.get("deviceSecret")
            or d.get("customer") not in ST["customers"], 401,
            "Устройство не найдено — войдите по номеру и PIN")
    return issue(ST["customers"][d["customer"]], r.body.get("deviceId"), secret=False)

def claim_order(r):
    o = ST["orders"].get(ST["by_tracking"].get(r.body.get("trackingToken")))
    fail_if(not o, 404, "Заказ не найден")
    fail_if(o["_customer"], 409, "ORDER_CLAIMED: Заказ уже привязан к аккаунту")
    fail_if(o["_phone"] is None or o["_phone"] in ST["by_phone"], 409,
            "ACCOUNT_EXISTS: Войдите по номеру и PIN, чтобы увидеть заказ")
    pin = "%04d" % secrets.randbelow(10000)
    c = new_customer(o["_phone"], pin, o["_name"])
    for other in ST["orders"].values():
        if other["_customer"] is None and other["_phone"] == c["phone"]:
            other["_customer"] = c["id"]
    return issue(c, r.body.get("deviceId"), bonus_pin=pin)

def refresh(r):
    old = ST["refresh"].get(r.body.get("refreshToken"))
    fail_if(not old or r.body.get("deviceId") not in (None, old["device"]) or old["customer"] not in ST["customers"], 401,
            "Сессия истекла — войдите снова")
    del ST["refresh"][r.body["refreshToken"]]
    ST["sessions"].pop(old["access"], None)
    return issue(ST["customers"][old["customer"]], old["device"], secret=False)

def logout(r):
    ST["sessions"].pop(r.token, None)
    ST["refresh"].pop(r.session["refresh"], None)
    if r.body.get("forgetDevice"):
        ST["devices"].pop(r.body.get("deviceId") or r.session["device"], None)
    return None

def register_device(r):
    d = ST["devices"].setdefault(str(r.body.get("deviceId") or ""), {})
    # The app leaves out null fields: a register without a token keeps the one stored.
    d.update({k: r.body[k] for k in ("platform", "deviceName", "appVersion", "pushToken", "pushPromoEnabled") if k in r.body})
    if r.customer:
        d["customer"] = r.customer["id"]
    return {"deviceId": r.body.get("deviceId"), "pushPromoEnabled": d.get("pushPromoEnabled"), "registered": True}

def update_profile(r):
    c, b = r.customer, r.body
    if "newPin" in b:
        fail_if(str(b.get("currentPin")) != c["pin"], 400, "Неверный текущий PIN")
        fail_if(not re.fullmatch(r"\d{4}", str(b["newPin"])), 400, "Новый PIN должен состоять из 4 цифр")
        c["pin"] = str(b["newPin"])
    if "fullName" in b:
        name, email = str(b["fullName"]).strip(), b.get("email")
        fail_if(not 2 <= len(name) <= 80, 400, "Укажите имя от 2 до 80 символов")
        fail_if(email and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", str(email)), 400, "Некорректный e-mail")
        c.update(fullName=name, email=email or None)
    return profile(c, r.query.get("posId"))

def delete_profile(r):
    c = ST["customers"].pop(r.customer["id"])
    ST["by_phone"].pop(c["phone"], None)
    for table in ("sessions", "refresh", "devices"):
        ST[table] = {k: v for k, v in ST[table].items() if v.get("customer") != c["id"]}
    for o in [o for o in ST["orders"].values() if o["_customer"] == c["id"]]:
        o.update(_customer=None, _phone=None)
    return None

def add_address(r):
    c, b = r.customer, r.body
    address, city = str(b.get("address") or "").strip(), str(b.get("city") or "").strip()
    fail_if(not address or not city, 400, "Укажите адрес и город")
    a = {"id": str(uuid.uuid4()), "address": address, "city": city, "hasHomePhone": bool(b.get("hasHomePhone")),
         "isDefault": bool(b.get("isDefault")) or not c["addresses"]}
    if a["isDefault"]:
        for other in c["addresses"]:
            other["isDefault"] = False
    c["addresses"].append(a)
    return a

def delete_address(r, address_id):
    c = r.customer
    a = next((a for a in c["addresses"] if a["id"] == address_id), None)
    fail_if(not a, 404, "Адрес не найден")
    c["addresses"].remove(a)
    if a["isDefault"] and c["addresses"]:
        c["addresses"][0]["isDefault"] = True
    return None

def loyalty_history(r):
    limit, offset = int(r.query.get("limit") or 30), int(r.query.get("offset") or 0)
    return r.customer["history"][offset:offset + limit]

# ---------------------------------------------------------------- pricing

def picked_modifiers(item, wanted):
    available, out, extra = {m["id"]: m for m in item["availableModifiers"]}, [], D(0)
    for w in wanted or []:
        m, q = available.get(w.get("modifierId")), int(w.get("quantity") or 1)
        fail_if(m is None or not 1 <= q <= 10, 400, "Добавка недоступна для блюда «%s»" % item["name"])
        extra += money(m["price"]) * q
        out.append({"modifierId": m["id"], "name": m["name"], "quantity": q})
    return out, extra

def price_combo(line, items, qty):
    rule = next((c for c in SEED["comboRules"] if c["id"] == line.get("comboRuleId") and c.get("active", True)), None)
    fail_if(rule is None, 400, "Комбо больше недоступно")
    size_name = next((s["name"] for i in items.values() for s in i["sizes"] if s["id"] == line.get("sizeId")), None)
    allowed = [a.lower() for a in rule.get("allowedSizes", [])]
    fail_if(size_name is None or allowed and size_name.lower() not in allowed, 400,
            "Размер комбо «%s» недоступен" % rule["name"])
    slots = {s["slotIndex"]: s for s in rule["slots"]}
    hi = min(max(rule.get("maxParts") or len(slots), 1), max(1, len(slots)))
    lo = min(max(rule.get("minParts") or len(slots), 1), hi)
    parts = sorted(line.get("parts") or [], key=lambda p: p.get("partIndex", p.get("slotIndex", 0)))
    indexes = [p.get("partIndex", p.get("slotIndex")) for p in parts]
    fail_if(not lo <= len(parts) <= hi or len(set(indexes)) != len(indexes), 400,
            "В комбо «%s» нужно выбрать от %d до %d частей" % (rule["name"], lo, hi))
    prices, extra, out = [], D(0), []
    for index, p in zip(indexes, parts):
        slot, it = slots.get(index), items.get(p.get("menuItemId"))
        size = it and next((s for s in it["sizes"] if s["active"] and s["name"].lower() == size_name.lower()), None)
        fail_if(slot is None or size is None or not orderable(it) or p["menuItemId"] in slot.get("excludedMenuItemIds", [])
                or slot.get("categoryIds") and it["categoryId"] not in slot["categoryIds"], 400, "Часть комбо недоступна")
        mods, plus = picked_modifiers(it, p.get("modifiers"))
        prices.append(money(size["price"]))
        extra += plus
        out.append({"partIndex": index, "menuItemId": it["id"], "menuItemName": it["name"], "modifiers": mods})
    strategy = rule.get("pricingStrategy", "MAX")
    base = {"MAX": max(prices), "SUM": sum(prices),
            "AVG": (sum(prices) / len(prices)).quantize(D("0.01"), ROUND_HALF_UP),
            "FIXED": money(rule.get("fixedPrice")) if rule.get("fixedPrice") is not None else max(prices)}[strategy]
    unit = base + extra
    return {"menuItemId": None, "name": rule["name"], "sizeId": line["sizeId"], "sizeName": size_name, "quantity": qty,
            "unit": unit, "total": unit * qty, "weekly": D(0), "modifiers": [], "isCombo": True,
            "comboRuleId": rule["id"], "comboRuleName": rule["name"], "parts": out}

def price_lines(pos_id, lines):
    items, t, out = {i["id"]: i for i in menu(pos_id)}, now(), []
    for line in lines or []:
        qty = int(line.get("quantity") or 0)
        fail_if(not 1 <= qty <= 99, 400, "Неверное количество в корзине")
        if line.get("isCombo"):
            out.append(price_combo(line, items, qty))
            continue
        it = items.get(line.get("menuItemId"))
        size = it and next((s for s in it["sizes"] if s["id"] == line.get("sizeId") and s["active"]), None)
        fail_if(not it or not size or not orderable(it), 400,
                "Блюдо «%s» сейчас недоступно" % (it["name"] if it else line.get("menuItemId")))
        mods, extra = picked_modifiers(it, line.get("modifiers"))
        unit = money(size["price"]) + extra
        weekly = floor(unit * weekly_percent(it.get("weeklyDeal"), t) / 100)
        out.append({"menuItemId": it["id"], "name": it["name"], "sizeId": size["id"], "sizeName": size["name"],
                    "quantity": qty, "unit": unit, "total": unit * qty, "weekly": weekly * qty, "modifiers": mods,
                    "isCombo": False, "parts": []})
    fail_if(not out, 400, "Корзина пуста")
    return out

def check_promo(raw, lines, base, phone, c, pos_id):
    """PromoValidationDto and the discount for a dish promotion, a seed promo code or a game coupon of the customer.
    Refusals use the English texts the app maps to Russian (OrderFailure.promoReason)."""
    code = str(raw).strip().upper()
    dish = next((p for p in SEED["promotions"] if p.get("promoCode", "").upper() == code), None)
    cp = ST["coupons"].get(code)
    cp = cp if cp and c and cp["customer"] == c["id"] and cp["pos"] == pos_id else None
    rule = dish or next((p for p in SEED["promoCodes"] if p["code"] == code), None) or \
        cp and {"kind": "FIXED", "value": cp["amount"], "minOrder": cp["minimum"], "startDays": 0, "endDays": 0}
    hit = [ln for ln in lines if dish and ln["menuItemId"] == dish["menuItemId"]]
    refusal = "Promo code not found" if not rule else \
        "Promo code is expired or inactive" if not rule.get("startDays", -1) <= 0 <= rule.get("endDays", 1) \
        or cp and cp["expires"] <= now() else \
        "Promo code usage limit reached" if rule.get("maxUses") and ST["promo_uses"].get(code, 0) >= rule["maxUses"] else \
        "Promo code requires a customer phone" if rule.get("requiresPhone") and not phone else \
        "You have already used this promo code" if cp and cp["used"] or rule.get("oncePerPhone") \
        and (code, phone) in ST["promo_phones"] else \
        "Promo code does not apply to any item in the cart" if dish and not hit else \
        "Promo code does not stack with the weekly dish discount" if any(ln["weekly"] > 0 for ln in hit) else \
        "Order total is below the minimum order amount (%s) for this promo code" % rule["minOrder"] \
        if base < rule.get("minOrder", 0) else None
    if refusal:
        return {"valid": False, "message": refusal}, D(0)
    kind, value = ("DISH_DISCOUNT", dish["discountPercent"]) if dish else (rule["kind"], rule["value"])
    cut = sum(floor(ln["total"] * value / 100) for ln in hit) if dish else \
        floor(base * value / 100) if kind == "PERCENT" else min(money(value), base)
    return {"valid": True, "type": kind, "discountValue": value, "estimatedDiscount": cut, "discountAmount": cut,
            "requiresPhone": bool(rule.get("requiresPhone")), "message": rule.get("title")}, cut

def gift_quote(pos_id, spend):
    items = {i["id"]: i for i in menu(pos_id)}
    gifts = [p for p in promotions(pos_id) if p["type"] == "GIFT" and p["startDate"] <= day(now()) <= p["endDate"]
             and money(p.get("threshold") or 0) > 0 and p["menuItemId"] in items and orderable(items[p["menuItemId"]])]
    if not gifts:
        return None
    reached = [g for g in gifts if spend >= money(g["threshold"])]
    g = max(reached, key=lambda g: g["threshold"]) if reached else min(gifts, key=lambda g: g["threshold"])
    size = next(s for s in items[g["menuItemId"]]["sizes"] if s["id"] == g["sizeId"])
    return {"promotionId": g["id"], "menuItemId": g["menuItemId"], "sizeId": g["sizeId"], "name": g["name"],
            "sizeName": g["sizeName"], "price": size["price"], "giftPrice": g.get("giftPrice", 0),
            "threshold": g["threshold"], "applied": bool(reached), "missing": max(D(0), money(g["threshold"]) - spend),
            "datesLabel": "до " + datetime.fromisoformat(g["endDate"]).strftime("%d.%m")}

def quote(body, c):
    pos = point(body.get("pointOfSaleId"))
    lines = price_lines(pos["id"], body.get("items"))
    total, weekly = sum(ln["total"] for ln in lines), sum(ln["weekly"] for ln in lines)
    phone = phone_of(body.get("customerPhone")) or (c and c["phone"])
    promo, cut = (None, D(0))
    if body.get("promoCode"):
        promo, cut = check_promo(body["promoCode"], lines, total - weekly, phone, c, pos["id"])
    spend = max(D(0), total - weekly - cut)
    acq, offer = SEED.get("mobileAcquisition"), None
    if acq and c and not any(o["_customer"] == c["id"] for o in ST["orders"].values()):
        offer = dict(acq, discountAmount=floor(spend * acq["percent"] / 100))
    q = {"itemsTotal": total, "weeklyDishDiscount": weekly, "promo": promo, "gift": gift_quote(pos["id"], spend),
         "mobileAcquisition": offer}
    return q, pos, lines, spend

# ---------------------------------------------------------------- schedule

def windows(pos, start):
    """(open, close) shifts from yesterday to a week ahead; a close at or before the opening ends next day."""
    a, b = minutes(pos.get("openTime")), minutes(pos.get("closeTime"))
    a, b = (0, 0) if a is None or b is None else (a, b)
    days, out = set(pos.get("workingDays") or DAYS), []
    for k in range(-1, 8):
        d = datetime.combine(start + timedelta(days=k), datetime.min.time(), MSK)
        if DAYS[d.weekday()] in days:
            out.append((d + timedelta(minutes=a), d + timedelta(minutes=b + (1440 if b <= a else 0))))
    return out

def schedule(pos, order_type, zone):
    t, step = now(), timedelta(minutes=30)
    lead = timedelta(minutes=20 if order_type == "PICKUP" else (zone or {}).get("deliveryMinutes") or 60)
    shifts = windows(pos, t.date())
    open_now = any(a <= t < b for a, b in shifts)
    slots = []
    for a, b in shifts:
        s = max(a, t) + lead
        s = s.replace(second=0) + timedelta(minutes=(30 - s.minute % 30) % 30)
        while s <= b and len(slots) < 24:
            if s not in slots:
                slots.append(s)
            s += step
    if open_now:
        hours = "Работаем круглосуточно" if pos.get("openTime") == pos.get("closeTime") else \
            "Открыто до %s" % pos.get("closeTime")
        what = "самовывоз через %d мин" % (lead.seconds // 60) if order_type == "PICKUP" else \
            "доставка примерно за %d мин" % (lead.seconds // 60)
        notice = "%s, %s" % (hours, what)
    else:
        a = min((a for a, b in shifts if a > t), default=None)
        days = {t.date(): "сегодня", t.date() + timedelta(days=1): "завтра"}
        when = "позже" if a is None else days.get(a.date(), a.strftime("%d.%m")) + a.strftime(" в %H:%M")
        notice = "Сейчас закрыто. Откроемся %s — можно оформить предзаказ" % when
    return {"preorder": not open_now, "notice": notice, "slots": [iso(s) for s in sorted(slots)]}, shifts, lead

def zone_of(pos, order_type, zone_id):
    if order_type == "PICKUP":
        return None
    zones = [z for z in pos.get("deliveryZones") or [] if z.get("active", True)]
    if not zones:
        fail_if(pos.get("baseDeliveryPrice") is None, 409,
                "DELIVERY_UNAVAILABLE: Эта пиццерия не доставляет — выберите самовывоз")
        return None
    z = next((z for z in zones if z["id"] == zone_id), None)
    fail_if(z is None, 400, "Выберите зону доставки")
    return z

def availability(r):
    pos, kind = point(r.body.get("pointOfSaleId")), r.body.get("orderType") or "DELIVERY"
    fail_if(kind not in FLOW, 400, "Неизвестный способ получения")
    return schedule(pos, kind, zone_of(pos, kind, r.body.get("deliveryZoneId")))[0]

# ---------------------------------------------------------------- orders

def order_out(o):
    return dict({k: v for k, v in o.items() if not k.startswith("_")},
                canClaimAccount=o["_customer"] is None and o["_phone"] is not None and o["_phone"] not in ST["by_phone"])

def place(r):
    b, c = r.body, r.customer
    key = str(b.get("idempotencyKey") or "").strip()
    fail_if(not key, 400, "Нет ключа идемпотентности (idempotencyKey)")
    if key in ST["by_key"]:
        return order_out(ST["orders"][ST["by_key"][key]]), "IDEMPOTENCY_CONFLICT: заказ с этим ключом уже принят"
    kind, name, phone = b.get("orderType"), str(b.get("customerName") or "").strip(), phone_of(b.get("customerPhone"))
    fail_if(kind not in FLOW, 400, "Выберите доставку или самовывоз")
    fail_if(len(name) < 2 or not phone, 400, "Укажите имя и телефон получателя")
    fail_if(b.get("paymentMethod") not in ("CARD", "CASH"), 400, "Выберите способ оплаты")
    q, pos, lines, spend = quote(b, c)
    zone = zone_of(pos, kind, b.get("deliveryZoneId"))
    fail_if(kind == "DELIVERY" and not str(b.get("deliveryAddress") or "").strip(), 400, "Укажите адрес доставки")
    sched, shifts, lead = schedule(pos, kind, zone)
    asap = b.get("isAsap", True) is not False
    fail_if(asap and sched["preorder"], 409, "POS_CLOSED: Пиццерия сейчас закрыта — выберите время предзаказа")
    if not asap:
        at = datetime.fromisoformat(str(b.get("deliveryTime") or "1970-01-01")[:19]).replace(tzinfo=MSK)
        fail_if(at < now() or not any(a + lead <= at <= z for a, z in shifts), 409,
                "SLOT_UNAVAILABLE: Выбранное время недоступно, выберите другое")
    promo = q["promo"]
    fail_if(promo and not promo["valid"], 400, (promo or {}).get("message"))
    offer, expected = q["mobileAcquisition"], money(b.get("expectedMobileAcquisitionDiscount") or 0)
    fail_if(expected > 0 and (offer is None or expected != offer["discountAmount"]), 409,
            "MOBILE_ACQUISITION_CONFLICT: Условия акции изменились")
    acq = offer["discountAmount"] if offer and expected > 0 else D(0)
    points = int(b.get("loyaltyPointsUsed") or 0)
    if points:
        cap = min(c["points"] if c else 0, int(floor(q["itemsTotal"] * pos.get("maxPaymentPercent", 30) / 100)), int(spend))
        fail_if(not c or not pos.get("loyaltyClientSpendingEnabled") or not 0 < points <= cap, 400,
                "Нельзя списать %d баллов: доступно не больше %d" % (points, max(cap, 0)))
    gift = q["gift"]
    if b.get("giftSelected"):
        fail_if(not gift or not gift["applied"] or b.get("giftPromotionId") not in (None, gift["promotionId"]), 409,
                "GIFT_UNAVAILABLE: Подарок больше недоступен — обновите корзину")
    free_from = zone.get("minOrderPrice") if zone else pos.get("freeDeliveryAmount")
    delivery = D(0) if kind == "PICKUP" or free_from and spend >= money(free_from) else \
        money(zone["price"] if zone else pos.get("baseDeliveryPrice") or 0)
    items = [{k: ln[k] for k in ("menuItemId", "name", "sizeId", "sizeName", "quantity", "modifiers", "isCombo",
                                 "comboRuleId", "comboRuleName", "parts") if k in ln}
             | {"totalPrice": ln["total"], "gift": False}
             for ln in lines]
    if b.get("giftSelected"):
        items.append({"menuItemId": gift["menuItemId"], "name": gift["name"], "sizeId": gift["sizeId"],
                      "sizeName": gift["sizeName"], "quantity": 1, "totalPrice": gift["giftPrice"], "gift": True})
    total = max(D(0), spend - acq - points) + (money(gift["giftPrice"]) if b.get("giftSelected") else 0) + delivery
    changes, shortfall = [], D(0)
    for ln in lines:
        left = ST["stock"].get(ln["menuItemId"])
        if left is not None:
            if ln["quantity"] > left:
                changes.append({"type": "QUANTITY" if left else "REMOVED", "name": ln["name"],
                                "quantityBefore": ln["quantity"], "quantityAfter": left})
                shortfall += ln["unit"] * (ln["quantity"] - left)
            ST["stock"][ln["menuItemId"]] = max(0, left - ln["quantity"])
    t, oid = now(), str(uuid.uuid4())
    o = {"id": oid, "status": "NEW", "orderType": kind, "items": items, "totalAmount": total, "deliveryCost": delivery,
         "deliveryTime": iso(t + lead) if asap else b["deliveryTime"], "isAsap": asap,
         "trackingToken": secrets.token_urlsafe(18), "pendingConfirmation": True, "createdAt": iso(t),
         "createdAtMillis": millis(t), "promoCode": b.get("promoCode") if promo else None,
         "promoCodeDiscount": q["promo"] and q["promo"]["discountAmount"], "loyaltyPointsUsed": points,
         "bonusDiscount": points, "attention": "APPROVE_CHANGE" if changes else
         "CALL_US" if phone in SEED.get("callUsPhones", []) else None,
         "changeProposal": {"id": str(uuid.uuid4()), "message": "Не хватает некоторых блюд — предлагаем заменить состав",
                            "changes": changes, "totalBefore": total, "totalAfter": total - shortfall} if changes else None,
         "skipCall": bool(b.get("skipCall")) and c is not None and profile(c, pos["id"])["skipCall"]["available"],
         "feedback": None, "feedbackToken": secrets.token_urlsafe(12), "weeklyDishDiscount": q["weeklyDishDiscount"],
         "mobileAcquisitionDiscount": acq, "pointOfSaleId": pos["id"],
         "_customer": c["id"] if c else None, "_phone": phone, "_name": name, "_key": key, "_spend": spend - acq - points}
    ST["orders"][oid], ST["by_key"][key], ST["by_tracking"][o["trackingToken"]] = o, oid, oid
    if promo:
        code = str(b["promoCode"]).strip().upper()
        ST["promo_uses"][code] = ST["promo_uses"].get(code, 0) + 1
        ST["promo_phones"].add((code, phone))
        if code in ST["coupons"]:
            ST["coupons"][code]["used"] = True
    if points:
        add_points(c, -points, "SPENT", "Оплата заказа баллами", oid)
    return order_out(o)

def advance(o):
    flow = FLOW[o["orderType"]]
    if o["status"] not in flow or o["status"] == flow[-1]:
        return
    o["status"] = flow[flow.index(o["status"]) + 1]
    o["pendingConfirmation"] = False
    if o["status"] == "COOKING" and o["changeProposal"]:
        o["totalAmount"] = o["changeProposal"]["totalAfter"]
        o.update(attention=None, changeProposal=None)
    if o["status"] == flow[-1]:
        o["attention"] = None
    if o["status"] == "COMPLETED" and o["_customer"] in ST["customers"]:
        c, pos = ST["customers"][o["_customer"]], point(o["pointOfSaleId"])
        c["tickets"] += 1
        earned = int(floor(o["_spend"] * pos.get("cashbackPercent", 0) / 100)) if pos.get("loyaltyEnabled") else 0
        if earned > 0:
            add_points(c, earned, "EARNED", "Кешбэк за заказ", o["id"])

def history(r):
    mine = [o for o in ST["orders"].values() if o["_customer"] == r.customer["id"]]
    for o in mine:
        advance(o)
    return [order_out(o) for o in sorted(mine, key=lambda o: o["createdAtMillis"], reverse=True)]

def status(r, token):
    o = ST["orders"].get(ST["by_tracking"].get(token))
    fail_if(not o, 404, "Заказ не найден")
    advance(o)
    return order_out(o)

def feedback(r, order_id):
    o, b = ST["orders"].get(order_id), r.body
    fail_if(not o or b.get("token") not in (o["feedbackToken"], o["trackingToken"]), 404, "Заказ не найден")
    fail_if(o["status"] != "COMPLETED", 409, "FEEDBACK_TOO_EARLY: Отзыв можно оставить после выполнения заказа")
    stars = b.get("stars")
    fail_if(not isinstance(stars, int) or not 1 <= stars <= 5, 400, "Поставьте оценку от 1 до 5")
    o["feedback"] = {"stars": stars, "aspects": [str(a) for a in b.get("aspects") or []][:10],
                     "comment": str(b.get("comment") or "").strip()[:1000]}
    return o["feedback"]

def upsells(r):
    pos, cart = point(r.body.get("posId")), set(r.body.get("cartItemIds") or [])
    items = [i for i in menu(pos["id"]) if orderable(i)]
    cats = {i["categoryId"] for i in items if i["id"] in cart}
    picks = sorted((i for i in items if i["id"] not in cart),
                   key=lambda i: (i["categoryId"] in cats, not i.get("isPopular"), -i.get("priority", 0)))
    return {"suggestions": [{"menuItemId": i["id"], "name": i["name"],
                             "price": min(s["price"] for s in i["sizes"] if s["active"])} for i in picks[:6]]}

# ---------------------------------------------------------------- winter games (a simple stand-in, not the game server)

def advent_info():
    a = G.get("advent")
    start = today() + timedelta(days=a["startDays"]) if a else None
    n = (today() - start).days + 1 if a else 0
    return (start, {"startsOn": day(start), "total": a["total"], "day": n}) if a and 1 <= n <= a["total"] else (start, None)

def lease(r):
    c, pids = r.customer, [p["id"] for p in SEED["points"]]
    adv = advent_info()[1]
    out = {"games": [g for g in G["ids"] if g != "advent" or adv], "validForSeconds": G.get("leaseSeconds", 60),
           "advent": adv, "earnedTickets": c["tickets"], "couponPilot": c["couponPilot"]}
    if c["couponPilot"]:
        out.update(paidOven=True, paidSkill=True)
    else:
        out.update(publicMatch3=True, publicMatch3PointIds=pids, publicGameRewards={
            g: {"pointOfSaleIds": pids, "terms": t} for g, t in G.get("publicRewards", {}).items()})
    return out

def issue_coupon(c, pos_id, prefix, amount, minimum, hours, coupon_day=None):
    code = "%s-%s" % (prefix, secrets.token_hex(16).upper())
    ST["coupons"][code] = cp = {"code": code, "customer": c["id"], "pos": pos_id, "day": coupon_day or day(now()),
                                "title": "Скидка %d ₽" % amount, "amount": amount, "minimum": minimum,
                                "expires": now() + timedelta(hours=hours), "used": False}
    return coupon_out(cp)

def coupon_out(cp):
    return {"pointOfSaleId": cp["pos"], "day": cp["day"], "title": cp["title"], "minimumOtherItemsRub": cp["minimum"],
            "validUntil": utc(cp["expires"]), "promoCode": cp["code"]}

def dials(rng, limit=None):
    while True:
        angles = [rng.randrange(3) for _ in range(8)]
        need = sum((3 - a) % 3 for a in angles)
        if need and (limit is None or need <= limit):
            return angles, limit or min(24, need + 3)

def new_run(c, game, pos_id, kind, attempt=None):
    rng, ch = random.Random(), {}
    if game in ("chef", "oven") and kind == "public":
        ch["angles"], ch["moveLimit"] = dials(rng, 7)
        ch["kind"] = "chef-dials-v1" if game == "chef" else "oven-heat-v1"
    elif game == "chef":
        ch["angles"], ch["moveLimit"] = dials(rng)
    elif game == "oven":
        ch["symbols"] = OVEN
    elif game == "expedition":
        ch = {"rulesVersion": 1, "mode": "hard", "seed": rng.randrange(0, 2 ** 32)}
    elif game == "delivery":
        ch = {"rulesVersion": 1, "level": 2, "seed": rng.randrange(1, 2 ** 32)}
    else:
        ch = {"rulesVersion": 1, "board": [rng.randrange(6) for _ in range(49)], "maxMoves": 5, "target": [6, 6],
              "locks": [rng.choice([0] * 8 + [1, 2]) for _ in range(49)], "refill": [rng.randrange(6) for _ in range(500)]}
    rid = str(uuid.uuid4())
    ST["runs"][rid] = run = {"id": rid, "customer": c["id"], "game": game, "pos": pos_id, "kind": kind, "challenge": ch,
                             "attempt": attempt, "day": day(now()), "moves": [], "result": None, "proof": None}
    return run

def won_by(run, proof):
    """None when the proof does not fit the game, else whether it wins (rules of this stand-in)."""
    ch, g = run["challenge"], run["game"]
    if "angles" in ch:
        moves = proof.get("moves")
        if not isinstance(moves, list) or not all(isinstance(m, int) and 0 <= m <= 7 for m in moves):
            return None
        angles = list(ch["angles"])
        for m in moves:
            angles[m] = (angles[m] + 1) % 3
        return len(moves) <= ch["moveLimit"] and not any(angles)
    if g == "delivery":
        path = proof.get("path")
        if not isinstance(path, list) or len(path) < 2 or path[0] != 20:
            return None
        steps = all(abs(a - b) == 5 or abs(a - b) == 1 and a // 5 == b // 5 for a, b in zip(path, path[1:]))
        return steps and len(set(path)) == len(path) and path[-1] == 4
    if g == "expedition":
        choices = proof.get("choices")
        return None if not isinstance(choices, list) else \
            choices == ["left" if (ch["seed"] >> i) & 1 == 0 else "right" for i in range(3)]
    if g == "oven":
        rng = random.Random(run["id"])
        run["reels"] = [rng.choice(OVEN) for _ in range(3)]
        return len(set(run["reels"])) == 1
    return None

def pilot_challenge(run, c):
    ch = dict(run["challenge"])
    if run["game"] == "chef":
        return {"runId": run["id"], "pointOfSaleId": run["pos"], "angles": ch["angles"], "moveLimit": ch["moveLimit"],
                "ticketBalance": c["tickets"]}
    if run["moves"]:
        ch["savedMoves"] = run["moves"]
    return {"runId": run["id"], "pointOfSaleId": run["pos"], "game": run["game"], "challenge": ch,
            "ticketBalance": c["tickets"], "earlierDay": run["day"] != day(now())}

def game_start(r, game):
    c, pos = r.customer, point(r.body.get("pointOfSaleId"))
    public_m3 = not c["couponPilot"] and game == "match3"
    fail_if(not c["couponPilot"] and not public_m3, 409, "GAME_UNAVAILABLE: Эта игра недоступна для вашего аккаунта")
    attempt = r.body.get("attemptId")
    for run in ST["runs"].values():
        if run["customer"] == c["id"] and run["game"] == game and run["kind"] == "pilot" and run["result"] is None \
                and (attempt and run["attempt"] == attempt
                     or game == "match3" and run["day"] == day(now()) and run["pos"] == pos["id"]):
            return pilot_challenge(run, c)
    fail_if(r.body.get("recoverOnly"), 409, "NO_SAVED_SPIN: Сохранённой попытки нет")
    if not public_m3:
        fail_if(c["tickets"] <= 0, 409, "NO_TICKETS: Билеты закончились — они начисляются за выполненные заказы")
        c["tickets"] -= 1
    return pilot_challenge(new_run(c, game, pos["id"], "pilot", attempt), c)

def pilot_reward(run, c, public_m3):
    key = (c["id"], run["game"], run["pos"], day(now()))
    if key in ST["awards"]:
        return {"won": True, "code": "DAILY_LIMIT"} if public_m3 else {"won": True}
    ST["awards"].add(key)
    pc = G["pilotCoupon"]
    return {"won": True, "reward": issue_coupon(c, run["pos"], "M3Q" if public_m3 else "GAMEQ", pc["amountRub"],
                                                pc["minimumOtherItemsRub"], 24 * pc["validDays"])}

def own_run(r, game, kind, proof):
    """The caller's run named in the body; a finished run answers only a repeat of the same proof."""
    run = ST["runs"].get(r.body.get("runId"))
    fail_if(not run or run["customer"] != r.customer["id"] or run["game"] != game or run["kind"] != kind, 404,
            "RUN_NOT_FOUND: Игра не найдена")
    fail_if(run["result"] is not None and proof != run["proof"], 409, "RUN_FINISHED: Игра уже завершена")
    return run

def game_finish(r, game):
    c, b = r.customer, r.body
    proof = b.get("proof") if isinstance(b.get("proof"), dict) else {"moves": b.get("moves")}
    run = own_run(r, game, "pilot", proof)
    if run["result"] is not None:
        return run["result"]
    public_m3 = game == "match3" and not c["couponPilot"]
    if game == "match3":
        moves, saved = proof.get("moves") or [], run["moves"]
        if saved and moves == saved:
            return {"won": False, "code": "MATCH3_SAVED"}
        if moves[:len(saved)] != saved or len(moves) <= len(saved):
            return {"won": False, "code": "MATCH3_SYNC"}
        locks = run["challenge"]["locks"]
        legal = all(isinstance(m, list) and len(m) == 2
                    and all(isinstance(x, int) and 0 <= x <= 48 and not locks[x] for x in m)
                    and (abs(m[0] - m[1]) == 7 or abs(m[0] - m[1]) == 1 and m[0] // 7 == m[1] // 7) for m in moves)
        run["moves"] = moves
        if legal and len(moves) < run["challenge"]["maxMoves"]:
            return {"won": False, "code": "MATCH3_SAVED"}
        result = pilot_reward(run, c, public_m3) if legal else {"won": False, "code": "MATCH3_LOST"}
    else:
        won = won_by(run, proof)
        fail_if(won is None, 400, "Некорректный результат игры")
        result = pilot_reward(run, c, False) if won else {"won": False}
        if game == "oven":
            result["reels"] = run["reels"]
    run["result"], run["proof"] = result, proof
    return result

def public_start(r, game):
    c, pos = r.customer, point(r.body.get("pointOfSaleId"))
    terms = G.get("publicRewards", {}).get(game)
    fail_if(c["couponPilot"] or not terms, 409, "GAME_UNAVAILABLE: Эта игра недоступна для вашего аккаунта")
    run = new_run(c, game, pos["id"], "public")
    return {"runId": run["id"], "pointOfSaleId": pos["id"], "game": game, "challenge": run["challenge"], "terms": terms}

def public_finish(r, game):
    c, proof = r.customer, r.body.get("proof") if isinstance(r.body.get("proof"), dict) else {}
    run = own_run(r, game, "public", proof)
    if run["result"] is not None:
        return run["result"]
    won, terms = won_by(run, proof), G["publicRewards"][game]
    if won is None:
        return {"won": False, "code": "PROOF_REJECTED"}
    key = (c["id"], "public-" + game, run["pos"], day(now()))
    if not won:
        result = {"won": False, "code": "ATTEMPT_LOST"}
    elif key in ST["awards"]:
        result = {"won": True, "code": "DAILY_LIMIT"}
    elif terms["kind"] == "COUPON":
        result = {"won": True,
                  "reward": issue_coupon(c, run["pos"], "PGQ", terms["amountRub"], terms["minimumOtherItemsRub"], 72)}
    else:
        c["collectibles"][terms["itemId"]] = c["collectibles"].get(terms["itemId"], 0) + 1
        result = {"won": True, "itemId": terms["itemId"]}
    if won:
        ST["awards"].add(key)
    run["result"], run["proof"] = result, proof
    return result

def live(o):
    return o["open"] and o["expires"] > now()

def locked(c, item_id):
    return sum(i["quantity"] for o in ST["offers"].values() if live(o) and o["owner"] == c["id"] for i in o["give"]
               if i["itemId"] == item_id)

def has_items(c, items, spare_locked=False):
    return all(c["collectibles"].get(i["itemId"], 0) - (0 if spare_locked else locked(c, i["itemId"])) >= i["quantity"]
               for i in items)

def market(r):
    c, pos_id = r.customer, r.query.get("posId") or r.query.get("pointOfSaleId")
    point(pos_id)
    calendar = None
    if advent_info()[1]:
        got = c["advent"].get(day(now()))
        calendar = {"today": day(now()), "canClaim": got is None, "claimedItemId": got and got.get("itemId")}
    return {"enabled": "market" in G["ids"],
            "inventory": [{"itemId": k, "quantity": q, "available": q - locked(c, k)}
                          for k, q in sorted(c["collectibles"].items()) if q > 0],
            "offers": [{"id": o["id"], "mine": o["owner"] == c["id"], "give": o["give"], "want": o["want"],
                        "canAccept": o["owner"] != c["id"] and has_items(c, o["want"]), "expiresAt": utc(o["expires"])}
                       for o in ST["offers"].values() if live(o) and o["pos"] == pos_id],
            "calendar": calendar}

def valid_side(side):
    return isinstance(side, list) and 1 <= len(side) <= 5 and len({i.get("itemId") for i in side}) == len(side) \
        and all(isinstance(i.get("itemId"), int) and 0 <= i["itemId"] <= 35 and i["itemId"] != 7
                and isinstance(i.get("quantity"), int) and 1 <= i["quantity"] <= 9 for i in side) \
        and sum(i["quantity"] for i in side) <= 20

def advent_claim(c, pos_id, day_s):
    start, adv = advent_info()
    try:
        index = (datetime.fromisoformat(str(day_s)).date() - start).days + 1 if adv else 0
    except ValueError:
        index = 0
    fail_if(not 1 <= index <= (adv or {}).get("day", 0), 409, "DAY_UNAVAILABLE: Это окошко календаря ещё закрыто")
    fail_if(day_s in c["advent"], 409, "DAY_UNAVAILABLE: Это окошко уже открыто")
    prize = G["advent"]["items"][index - 1]
    if prize is None:
        cp = G["advent"]["coupon"]
        coupon = issue_coupon(c, pos_id, "ADV", cp["amountRub"], cp["minimumOtherItemsRub"], 24 * cp["validDays"], day_s)
        c["advent"][day_s] = {"coupon": coupon["promoCode"]}
        return {"ok": True, "coupon": True}
    c["collectibles"][prize] = c["collectibles"].get(prize, 0) + 1
    c["advent"][day_s] = {"itemId": prize}
    return {"ok": True, "itemId": prize}

def market_action(r):
    c, b = r.customer, r.body
    pos_id, action, rid = point(b.get("pointOfSaleId"))["id"], b.get("action"), b.get("requestId")
    done = ST["market_requests"].get((c["id"], rid)) if rid else None
    if done:
        return done
    offer = ST["offers"].get(b.get("offerId"))
    offer = offer if offer and live(offer) and offer["pos"] == pos_id else None
    if action == "claim":
        result = advent_claim(c, pos_id, b.get("day"))
    elif action == "create":
        give, want = b.get("give"), b.get("want")
        fail_if(not valid_side(give) or not valid_side(want)
                or {i["itemId"] for i in give} & {i["itemId"] for i in want}, 409,
                "INVALID_REQUEST: Некорректный обмен")
        fail_if(not has_items(c, give), 409, "INSUFFICIENT_ITEMS: Не хватает предметов для обмена")
        fail_if(sum(1 for o in ST["offers"].values() if live(o) and o["owner"] == c["id"]) >= 5, 409,
                "OFFER_LIMIT: Можно держать не больше 5 предложений")
        oid = str(uuid.uuid4())
        ST["offers"][oid] = {"id": oid, "owner": c["id"], "pos": pos_id, "give": give, "want": want,
                             "expires": now() + timedelta(days=1), "open": True}
        result = {"ok": True, "offerId": oid}
    elif action == "accept":
        owner = offer and ST["customers"].get(offer["owner"])
        fail_if(not owner or owner is c or not has_items(owner, offer["give"], True), 409,
                "OFFER_UNAVAILABLE: Предложение больше недоступно")
        fail_if(not has_items(c, offer["want"]), 409, "INSUFFICIENT_ITEMS: Не хватает предметов для обмена")
        offer["open"] = False
        for src, dst, items in ((owner, c, offer["give"]), (c, owner, offer["want"])):
            for i in items:
                src["collectibles"][i["itemId"]] -= i["quantity"]
                dst["collectibles"][i["itemId"]] = dst["collectibles"].get(i["itemId"], 0) + i["quantity"]
        result = {"ok": True, "offerId": offer["id"]}
    elif action == "cancel":
        fail_if(not offer or offer["owner"] != c["id"], 409, "OFFER_UNAVAILABLE: Предложение больше недоступно")
        offer["open"] = False
        result = {"ok": True, "offerId": offer["id"]}
    else:
        raise Fail(409, "INVALID_REQUEST: Неизвестное действие")
    if rid:
        ST["market_requests"][(c["id"], rid)] = result
    return result

def shelf(r):
    c, pos_id = r.customer, point(r.query.get("posId") or r.query.get("pointOfSaleId"))["id"]
    coupons = [cp for cp in ST["coupons"].values() if cp["customer"] == c["id"] and cp["pos"] == pos_id
               and not cp["used"] and cp["expires"] > now()]
    return {"pointOfSaleId": pos_id, "rewards": [coupon_out(cp) for cp in sorted(coupons, key=lambda cp: cp["expires"])],
            "collectibles": [{"itemId": k, "quantity": q} for k, q in sorted(c["collectibles"].items()) if q > 0]}

# ---------------------------------------------------------------- routing

def catalog(fn):
    return lambda r: fn(point(r.query.get("posId"))["id"])

GAME = "(chef|delivery|expedition|match3|oven)"
ROUTES = [  # method, path under /api/v1/, handler, auth: none | optional | required
    ("GET", "pos/public", lambda r: SEED["points"], "none"),
    ("GET", "client/menu/items", catalog(menu), "none"),
    ("GET", "menu/active-categories", lambda r: sorted(
        [c for c in SEED["categories"] if any(i["categoryId"] == c["id"] and i.get("active", True) for i in SEED["items"])],
        key=lambda c: -c.get("priority", 0)), "none"),
    ("GET", "banner/upcoming", lambda r: banners(True), "none"),
    ("GET", "banner", lambda r: banners(False), "none"),
    ("GET", "menu/combo-rules", lambda r: [c for c in SEED["comboRules"] if c.get("active", True)], "none"),
    ("GET", "menu/collections", lambda r: SEED["collections"], "none"),
    ("GET", "client/promotions", catalog(promotions), "none"),
    ("GET", "client/app-config", lambda r: SEED["appConfig"], "none"),
    ("PUT", "client/app-config", lambda r: SEED["appConfig"].update(r.body) or SEED["appConfig"], "none"),  # stand-in only
    ("POST", "menu/upsells", upsells, "none"),
    ("POST", "client/orders/quote", lambda r: quote(r.body, r.customer)[0], "optional"),
    ("POST", "client/orders/availability", availability, "none"),
    ("POST", "client/orders", place, "optional"),
    ("GET", "client/orders/history", history, "required"),
    ("GET", "client/orders/status/([^/]+)", status, "none"),
    ("POST", "client/orders/feedback/([^/]+)", feedback, "optional"),
    ("POST", "client/auth/login", login, "none"),
    ("POST", "client/auth/device-login", device_login, "none"),
    ("POST", "client/auth/claim-order", claim_order, "none"),
    ("POST", "client/auth/refresh", refresh, "none"),
    ("POST", "client/auth/logout", logout, "required"),
    ("POST", "client/devices/register", register_device, "optional"),
    ("GET", "client/devices/([^/]+)", lambda r, i: {k: v for k, v in ST["devices"].get(i, {}).items() if k != "secret"},
     "none"),  # stand-in only: what a device registered
    ("GET", "client/profile", lambda r: profile(r.customer, r.query.get("posId")), "required"),
    ("PUT", "client/profile", update_profile, "required"),
    ("DELETE", "client/profile", delete_profile, "required"),
    ("GET", "client/addresses", lambda r: r.customer["addresses"], "required"),
    ("POST", "client/addresses", add_address, "required"),
    ("DELETE", "client/addresses/([^/]+)", delete_address, "required"),
    ("GET", "client/loyalty/history", loyalty_history, "required"),
    ("GET", "client/mobile-games", lease, "required"),
    ("GET", "client/mobile-games/market", market, "required"),
    ("POST", "client/mobile-games/market", market_action, "required"),
    ("GET", "client/mobile-games/advent/shelf", shelf, "required"),
    ("POST", "client/mobile-games/public-rewards/(chef|delivery|expedition|oven)/start", public_start, "required"),
    ("POST", "client/mobile-games/public-rewards/(chef|delivery|expedition|oven)/finish", public_finish, "required"),
    ("POST", "client/mobile-games/%s/start" % GAME, game_start, "required"),
    ("POST", "client/mobile-games/%s/finish" % GAME, game_finish, "required"),
]

def to_json(value):
    """Money is Decimal inside; on the wire it is a JSON number (the app reads numbers or strings)."""
    return json.dumps(value, ensure_ascii=False,
                      default=lambda d: int(d) if d == d.to_integral_value() else float(d)).encode()

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, result, description, obj):
        data = to_json({"result": result, "description": description, "object": obj})
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            fail_if(not url.path.startswith("/api/v1/"), 404, "Not found: " + url.path)
            sub = url.path[len("/api/v1/"):]
            routes = [(m, h, a, match) for m, p, h, a in ROUTES for match in [re.fullmatch(p, sub)] if match]
            route = next((x for x in routes if x[0] == self.command), None)
            fail_if(route is None, 405 if routes else 404, ("Method not allowed: " if routes else "Not found: ") + sub)
            body = json.loads(raw) if raw.strip() else {}
            fail_if(not isinstance(body, dict), 400, "Тело запроса должно быть JSON-объектом")
            with LOCK:
                customer, session = auth(self.headers, route[2])
                token = (self.headers.get("Authorization") or "")[7:].strip() if session else None
                request = SimpleNamespace(body=body, query={k: v[0] for k, v in parse_qs(url.query).items()},
                                          customer=customer, session=session, token=token)
                out = route[1](request, *[unquote(g) for g in route[3].groups()])
            obj, description = out if isinstance(out, tuple) else (out, "OK")
            self.reply(200, "SUCCESS", description, obj)
        except Fail as e:
            self.reply(e.status, "ERROR", e.description, None)
        except (ValueError, TypeError, KeyError, AttributeError) as e:
            self.reply(400, "ERROR", "Некорректный запрос: %s" % e, None)
        except Exception as e:  # noqa: BLE001 - any other fault still answers in the envelope
            self.reply(500, "ERROR", "Ошибка сервера: %r" % e, None)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Local stand-in for the shop's backend (127.0.0.1 only)")
    parser.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT") or 8088))
    parser.add_argument("--seed", default=os.environ.get("STUB_SEED") or os.path.join(here, "seed.json"))
    args = parser.parse_args()
    load(args.seed)
    ThreadingHTTPServer.request_queue_size = 64
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
