#!/usr/bin/env python3
"""Stand-in for the panel (a PHP entry taking the route in r=, JSON bodies) and for the IPTV provider
(Xtream Codes player API and its stream URLs), for runs and tests on this machine.

Every answer is computed from the data file (stubs/data.json by default) and from the state the calls
build up (sessions, presence, commands, pairings, sync records, maintenance); /stub/reset brings that state back to
the data file's. Listens on 127.0.0.1 only.

    python3 stubs/server.py PORT [DATA]
"""
import base64
import datetime as dt
import hashlib
import json
import re
import secrets
import sys
import threading
import time
import traceback
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

from cryptography.hazmat.primitives.ciphers.aead import AESGCM

PAIR_TTL = 300
SYNC_PAGE = 100
STATUSES = {"active", "background", "offline"}
# A few bytes of media per container: MPEG-TS null packets, an MP4 ftyp box, a Matroska EBML header.
MEDIA = {
    "ts": ("video/mp2t", (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 7),
    "mp4": ("video/mp4", b"\x00\x00\x00\x18ftypisom\x00\x00\x02\x00isomiso2"),
    "mkv": ("video/x-matroska", bytes.fromhex("1a45dfa3a34286810142f7810142f2810442f381084282886d6174726f736b614287810442858102")),
}


class Refused(Exception):
    def __init__(self, status, message, body=None):
        super().__init__(message)
        self.status, self.body = status, body if body is not None else {"error": message}


def fold(text):
    """Lowercase, accents dropped, anything but letters and digits as single spaces."""
    text = unicodedata.normalize("NFKD", str(text or ""))
    text = "".join(c for c in text if not unicodedata.combining(c)).casefold()
    return " ".join(re.sub(r"[^a-z0-9]+", " ", text).split())


def title_year(raw):
    """'FR| Le Dernier Phare (2019) 4K' -> ('le dernier phare', '2019')."""
    text = re.sub(r"^\s*[A-Za-z]{2,3}\d?\s*[|:]\s*", "", str(raw or ""))
    found = re.search(r"\((\d{4})\)", text)
    text = re.sub(r"\(\d{4}\)", " ", text)
    text = re.sub(r"(?i)\b(4k|uhd|fhd|hd|sd|vostfr|multi)\b", " ", text)
    return fold(text), found.group(1) if found else ""


def hhmmss(seconds):
    return "%02d:%02d:%02d" % (seconds // 3600, seconds // 60 % 60, seconds % 60)


class Stub:
    def __init__(self, port, path):
        self.port, self.path = port, path
        self.origin = "http://127.0.0.1:%d" % port
        self.lock = threading.Lock()
        self.reset()

    def reset(self, body=None, bearer=""):
        self.data = json.loads(Path(self.path).read_text("utf-8"))
        self.server = self.data["server"]
        self.zone = ZoneInfo(self.server.get("timezone", "UTC"))
        self.sessions = {}        # client_token -> username
        self.installations = {}   # installation_id -> {"key", "presence"}
        self.commands = []        # {"id", "type", "server_id", "username", "installation_id", "acked"}
        self.pairings = {}        # id -> {"approve_hash", "label", "poll_token", "expires_at", "envelope"}
        self.stores = {}          # sync_key -> {"clock", "records", "mutations"}
        self.serial = 0
        return {"ok": True}

    # --- accounts ---------------------------------------------------------------------------

    def account(self, username):
        return next((a for a in self.data["accounts"] if a["username"] == username), None)

    def expires_at(self, account):
        day = dt.date.fromisoformat(account["expires"])
        return int(dt.datetime.combine(day, dt.time(23, 59, 59), self.zone).timestamp())

    def expired(self, account):
        return self.expires_at(account) < time.time()

    def refuse_expired(self, account):
        if self.expired(account):
            day = dt.date.fromisoformat(account["expires"]).strftime("%d/%m/%Y")
            raise Refused(403, "Abonnement expiré depuis le %s. Contactez votre revendeur." % day)

    def signed(self, bearer):
        username = self.sessions.get(bearer or "")
        account = self.account(username) if username else None
        if not account:
            raise Refused(401, "Session expirée · reconnectez-vous.")
        self.refuse_expired(account)
        return account

    def installation(self, body):
        installation, key = str(body.get("installation_id") or ""), str(body.get("installation_key") or "")
        if not installation or not key:
            raise Refused(400, "Installation non identifiée.")
        known = self.installations.setdefault(installation, {"key": key, "presence": None})
        if not secrets.compare_digest(known["key"], key):
            raise Refused(403, "Clé d'installation refusée.")
        return installation, known

    def session_reply(self, account):
        maintenance = self.server.get("maintenance") or {}
        return {
            "server_id": self.server["id"], "server_name": self.server["name"],
            "user_agent": self.server.get("user_agent", ""), "route_revision": self.server.get("route_revision", ""),
            "maintenance": {"active": bool(maintenance.get("active")), "server_name": self.server["name"],
                            "message": maintenance.get("message", "")},
            "subscription": {"status": "expired" if self.expired(account) else "active",
                             "expires_at": self.expires_at(account)},
        }

    # --- panel routes -----------------------------------------------------------------------

    def login(self, body, bearer):
        username, password = str(body.get("username") or "").strip(), str(body.get("password") or "")
        if not username or not password:
            raise Refused(400, "Identifiant et mot de passe requis.")
        account = self.account(username)
        if not account or not secrets.compare_digest(account["password"].encode(), password.encode()):
            raise Refused(401, "Identifiant ou mot de passe incorrect.")
        self.refuse_expired(account)
        token = secrets.token_hex(32)
        self.sessions[token] = username
        line = account["line"]
        return dict(self.session_reply(account), client_token=token,
                    provider={"url": self.origin, "username": line["username"], "password": line["password"]})

    def session(self, body, bearer):
        return dict(self.session_reply(self.signed(bearer)), client_token=bearer)

    def maintenance(self, body, bearer):
        if body.get("server_id") not in (None, "", self.server["id"]):
            raise Refused(404, "Serveur inconnu.")
        maintenance = self.server.get("maintenance") or {}
        return {"active": bool(maintenance.get("active")), "server_id": self.server["id"],
                "server_name": self.server["name"], "message": maintenance.get("message", "")}

    def presence(self, body, bearer):
        account = self.signed(bearer)
        status = body.get("status")
        if status not in STATUSES or not isinstance(body.get("sequence"), int):
            raise Refused(400, "Rapport de présence invalide.")
        installation, known = self.installation(body)
        last = known["presence"]
        # A report older than the one kept (sequences only grow) changes nothing.
        if last is None or body["sequence"] > last["sequence"]:
            known["presence"] = {"username": account["username"], "server_id": self.server["id"], "status": status,
                                 "sequence": body["sequence"], "device": body.get("device", ""), "at": int(time.time())}
        return {"ok": True}

    def pending_commands(self, installation):
        return [c for c in self.commands
                if c["installation_id"] in ("", installation) and installation not in c["acked"]]

    def poll_commands(self, body, bearer):
        installation, _ = self.installation(body)
        keys = ("id", "type", "server_id", "username")
        return {"commands": [{k: c[k] for k in keys} for c in self.pending_commands(installation)]}

    def ack_command(self, body, bearer):
        installation, _ = self.installation(body)
        command = next((c for c in self.pending_commands(installation) if c["id"] == str(body.get("id") or "")), None)
        if not command:
            raise Refused(404, "Commande inconnue.")
        command["acked"].add(installation)
        return {"ok": True}

    def queue_command(self, body, bearer):
        username = str(body.get("username") or "")
        if not username:
            raise Refused(400, "Compte requis.")
        self.serial += 1
        command = {"id": "cmd-%d" % self.serial, "type": str(body.get("type") or "remove_account"),
                   "server_id": str(body.get("server_id") or self.server["id"]), "username": username,
                   "installation_id": str(body.get("installation_id") or ""), "acked": set()}
        self.commands.append(command)
        return {"id": command["id"]}

    def set_maintenance(self, body, bearer):
        self.server["maintenance"] = {"active": bool(body.get("active")), "message": str(body.get("message") or "")}
        return {"ok": True}

    def pair_create(self, body, bearer):
        approve = str(body.get("approve_hash") or "")
        if not re.fullmatch(r"[0-9a-f]{64}", approve):
            raise Refused(400, "Empreinte d'appairage invalide.")
        pair_id, expires_at = secrets.token_hex(16), int(time.time()) + PAIR_TTL
        self.pairings[pair_id] = {"approve_hash": approve, "label": str(body.get("label") or ""),
                                  "poll_token": secrets.token_urlsafe(24), "expires_at": expires_at, "envelope": None}
        return {"id": pair_id, "poll_token": self.pairings[pair_id]["poll_token"], "expires_at": expires_at}

    def pairing(self, pair_id):
        pair_id = str(pair_id or "")
        pairing = self.pairings.get(pair_id)
        if not pairing:
            raise Refused(404, "Appairage inconnu.")
        if pairing["expires_at"] <= time.time():
            del self.pairings[pair_id]
            raise Refused(410, "QR code expiré · actualisez-le.")
        return pairing

    def pair_poll(self, body, bearer):
        pairing = self.pairing(body.get("id"))
        if not secrets.compare_digest(pairing["poll_token"], str(body.get("poll_token") or "")):
            raise Refused(403, "Jeton d'appairage refusé.")
        if pairing["envelope"] is None:
            return {"pending": True}
        # The sealed sign-in is handed over once.
        del self.pairings[str(body["id"])]
        return {"envelope": pairing["envelope"]}

    def pair_approve(self, body, bearer):
        """Plays the phone: proves it holds the QR code's key and seals the sign-in under it."""
        pairing = self.pairing(body.get("id"))
        key = str(body.get("key") or "")
        if not re.fullmatch(r"[0-9a-fA-F]{64}", key) or \
                hashlib.sha256(key.encode()).hexdigest() != pairing["approve_hash"]:
            raise Refused(403, "Clé d'appairage refusée.")
        if not body.get("username") or not body.get("password"):
            raise Refused(400, "Identifiant et mot de passe requis.")
        iv = secrets.token_bytes(12)
        clear = json.dumps({"username": body["username"], "password": body["password"]}).encode()
        sealed = AESGCM(bytes.fromhex(key)).encrypt(iv, clear, None)
        pairing["envelope"] = {"iv": base64.b64encode(iv).decode(), "ciphertext": base64.b64encode(sealed).decode()}
        return {"ok": True}

    def experience(self, body, bearer):
        self.signed(bearer)
        data, now = self.data["experience"], time.time()
        upcoming = [{"id": m["id"], "start": int(dt.datetime.fromisoformat(m["start"]).timestamp()), "message": m["message"]}
                    for m in data.get("maintenance", [])]
        return {"corrections": data.get("corrections", []), "technical": data.get("technical", {}),
                "metadata_revision": data.get("metadata_revision", ""), "messages": data.get("messages", []),
                "maintenance": {"upcoming": sorted((m for m in upcoming if m["start"] > now), key=lambda m: m["start"])}}

    def sync(self, body, bearer):
        self.signed(bearer)
        sync_key, changes = str(body.get("sync_key") or ""), body.get("changes") or []
        if not sync_key or not isinstance(changes, list):
            raise Refused(400, "Synchronisation invalide.")
        if any(not isinstance(c, dict) or not isinstance(c.get("key"), str) or not c["key"] for c in changes):
            raise Refused(400, "Modification invalide.")
        bases = [int(c.get("base") or 0) for c in changes]
        store = self.stores.setdefault(sync_key, {"clock": 0, "records": {}, "mutations": set()})
        records, conflicts = store["records"], []
        for change, base in zip(changes, bases):
            name, mutation = change["key"], str(change.get("mutation") or "")
            if mutation and mutation in store["mutations"]:
                continue  # sent again after a lost answer: already applied
            revision = records[name]["revision"] if name in records else 0
            if base != revision:
                conflicts.append(name)
                continue
            store["clock"] += 1
            records[name] = {"value": change.get("value"), "revision": revision + 1, "clock": store["clock"]}
            if mutation:
                store["mutations"].add(mutation)
        since = int(body.get("since") or 0)
        changed = sorted((n for n in records if records[n]["clock"] > since), key=lambda n: records[n]["clock"])
        page, more = changed[:SYNC_PAGE], len(changed) > SYNC_PAGE
        names = page + [n for n in dict.fromkeys(conflicts) if n not in page]

        def record(n):
            current = records.get(n, {"value": None, "revision": 0})
            return {"key": n, "value": current["value"], "revision": current["revision"]}
        return {"records": [record(n) for n in names],
                "clock": records[page[-1]]["clock"] if more else store["clock"], "more": more}

    def works(self, kind):
        return [w for w in self.data.get("library", []) if w["kind"] == (kind or "movie")]

    def metadata(self, body, bearer):
        self.signed(bearer)
        works, tmdb = self.works(body.get("kind")), str(body.get("tmdb_id") or "")
        work = next((w for w in works if str(w["tmdb_id"]) == tmdb), None) if tmdb else None
        title, year = title_year(body.get("title"))
        year = str(body.get("year") or "")[:4] or year
        if not work and title:
            work = next((w for w in works if title in (fold(w["title"]), fold(w.get("original_title")))
                         and (not year or str(w["year"]) == year)), None)
        if not work:
            return {"unavailable": True}
        return {"title": work["title"], "original_title": work.get("original_title", ""), "year": str(work["year"]),
                "plot": work.get("plot", ""), "cast": ", ".join(work.get("cast", [])), "genre": work.get("genre", ""),
                "director": work.get("director", ""), "tmdb_id": str(work["tmdb_id"])}

    def discover(self, body, bearer):
        self.signed(bearer)
        actor, year = fold(body.get("actor")), str(body.get("year") or "").strip()
        if not actor:
            raise Refused(400, "Nom d'acteur ou d'actrice requis.")
        people = [p for p in self.data.get("people", []) if fold(p["name"]) == actor]
        if len(people) > 1:
            return {"configured": True, "ambiguous": True, "matches": []}
        credits = set(people[0]["credits"]) if people else set()
        matches = [{"tmdb_id": w["tmdb_id"], "title": w["title"], "original_title": w.get("original_title", ""),
                    "year": str(w["year"])} for w in self.works(body.get("kind"))
                   if w["tmdb_id"] in credits and (not year or str(w["year"]) == year)]
        return {"configured": bool(self.data.get("people")), "ambiguous": False, "matches": matches}

    def presence_state(self, body, bearer):
        return {"installations": {i: v["presence"] for i, v in self.installations.items() if v["presence"]}}

    ROUTES = {
        "/api/login": login, "/api/session": session, "/api/maintenance": maintenance,
        "/api/client/presence": presence, "/api/device/commands/poll": poll_commands,
        "/api/device/commands/ack": ack_command, "/api/pair/create": pair_create, "/api/pair/poll": pair_poll,
        "/api/client/experience": experience, "/api/client/experience/sync": sync,
        "/api/client/experience/metadata": metadata, "/api/client/experience/discover": discover,
        "/stub/reset": reset, "/stub/commands/queue": queue_command, "/stub/pair/approve": pair_approve,
        "/stub/presence": presence_state, "/stub/maintenance": set_maintenance,
    }

    def panel(self, route, body, bearer):
        handler = self.ROUTES.get(route)
        if not handler:
            raise Refused(404, "Route inconnue : %s" % route)
        if not isinstance(body, dict):
            raise Refused(400, "Requête invalide.")
        return handler(self, body, bearer)

    # --- provider ---------------------------------------------------------------------------

    def line(self, username, password):
        account = next((a for a in self.data["accounts"] if a["line"]["username"] == username
                        and secrets.compare_digest(a["line"]["password"].encode(), password.encode())), None)
        if not account:
            raise Refused(401, "auth", {"user_info": {"auth": 0}})
        return account

    def active_line(self, username, password):
        account = self.line(username, password)
        if self.expired(account):
            raise Refused(403, "expired", {"user_info": {"auth": 0, "status": "Expired"}})
        return account

    def local(self, epoch):
        return dt.datetime.fromtimestamp(epoch, self.zone).strftime("%Y-%m-%d %H:%M:%S")

    def added(self, item):
        return str(int(dt.datetime.fromisoformat(item.get("released", "2020-01-01")).replace(tzinfo=self.zone).timestamp()))

    @staticmethod
    def in_category(item, params):
        wanted = params.get("category_id", "")
        return not wanted or wanted in item["category_ids"]

    def channel(self, stream_id):
        return next((c for c in self.data["channels"] if str(c["stream_id"]) == str(stream_id)), None)

    def film(self, stream_id):
        return next((f for f in self.data["films"] if str(f["stream_id"]) == str(stream_id)), None)

    def show(self, series_id):
        return next((s for s in self.data["series"] if str(s["series_id"]) == str(series_id)), None)

    def episode(self, episode_id):
        for show in self.data["series"]:
            for season, episodes in show["seasons"].items():
                for number, episode in enumerate(episodes, 1):
                    if str(episode["id"]) == str(episode_id):
                        return show, int(season), number, episode
        return None

    def categories(self, key):
        return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in self.data[key]]

    def live_stream(self, num, c):
        return {"num": num, "name": c["name"], "stream_type": "live", "stream_id": c["stream_id"], "stream_icon": "",
                "epg_channel_id": c.get("epg") or None, "added": "1700000000", "is_adult": 0,
                "category_id": c["category_ids"][0], "category_ids": [int(i) for i in c["category_ids"]],
                "custom_sid": "", "tv_archive": 1 if c.get("archive_days") else 0, "direct_source": "",
                "tv_archive_duration": c.get("archive_days", 0)}

    def vod_stream(self, num, f):
        rating = f.get("rating", 0)
        return {"num": num, "name": f["name"], "title": f["name"], "year": f.get("released", "")[:4],
                "stream_type": "movie", "stream_id": f["stream_id"], "stream_icon": "", "rating": str(rating),
                "rating_5based": round(rating / 2, 1), "tmdb": str(f.get("tmdb", "")), "genre": f.get("genre", ""),
                "added": self.added(f), "is_adult": 0, "category_id": f["category_ids"][0],
                "category_ids": [int(i) for i in f["category_ids"]], "container_extension": f["ext"],
                "custom_sid": "", "direct_source": ""}

    def series_entry(self, num, s):
        rating = s.get("rating", 0)
        return {"num": num, "name": s["name"], "title": s["name"], "year": s.get("released", "")[:4],
                "stream_type": "series", "series_id": s["series_id"], "cover": "", "plot": s.get("plot", ""),
                "cast": s.get("cast", ""), "director": s.get("director", ""), "genre": s.get("genre", ""),
                "releaseDate": s.get("released", ""), "last_modified": self.added(s), "rating": str(rating),
                "rating_5based": round(rating / 2, 1), "backdrop_path": [], "youtube_trailer": "",
                "tmdb": str(s.get("tmdb", "")), "episode_run_time": str(s.get("minutes", "")),
                "category_id": s["category_ids"][0], "category_ids": [int(i) for i in s["category_ids"]]}

    def vod_info(self, params):
        film = self.film(params.get("vod_id"))
        if not film:
            return {"info": [], "movie_data": []}
        seconds = film.get("minutes", 0) * 60
        listed = self.vod_stream(0, film)
        info = {"tmdb_id": str(film.get("tmdb", "")), "name": film["name"], "o_name": film["name"],
                "cover_big": "", "movie_image": "", "releasedate": film.get("released", ""), "youtube_trailer": "",
                "director": film.get("director", ""), "actors": film.get("cast", ""), "cast": film.get("cast", ""),
                "description": film.get("plot", ""), "plot": film.get("plot", ""), "country": "France",
                "genre": film.get("genre", ""), "backdrop_path": [], "duration_secs": seconds,
                "duration": hhmmss(seconds), "rating": listed["rating"]}
        movie = {k: listed[k] for k in ("stream_id", "name", "title", "year", "added", "category_id", "category_ids",
                                        "container_extension", "custom_sid", "direct_source")}
        return {"info": info, "movie_data": movie}

    def series_info(self, params):
        show = self.show(params.get("series_id"))
        if not show:
            return {"seasons": [], "info": [], "episodes": []}
        seasons, episodes = [], {}
        for season, items in sorted(show["seasons"].items(), key=lambda s: int(s[0])):
            seasons.append({"id": int(season), "season_number": int(season), "name": "Saison %s" % season,
                            "episode_count": len(items), "air_date": show.get("released", ""), "overview": "", "cover": ""})
            episodes[season] = [{
                "id": str(e["id"]), "episode_num": n, "season": int(season), "container_extension": show["ext"],
                "title": "%s - S%02dE%02d - %s" % (show["name"], int(season), n, e["title"]),
                "info": {"duration_secs": show.get("minutes", 0) * 60, "duration": hhmmss(show.get("minutes", 0) * 60),
                         "movie_image": "", "plot": e.get("plot", "")},
                "custom_sid": "", "added": self.added(show), "direct_source": ""} for n, e in enumerate(items, 1)]
        info = self.series_entry(0, show)
        for key in ("num", "stream_type", "series_id"):
            info.pop(key)
        return {"seasons": seasons, "info": info, "episodes": episodes}

    def guide(self, channel, now):
        """The channel's daily schedule laid over the days around now (its archive days back, a day ahead)."""
        schedule = self.data["schedules"].get(channel.get("epg") or "", [])
        if not schedule:
            return []
        archive = channel.get("archive_days", 0) * 86400
        first, last = now - max(archive, 86400), now + 86400
        today = dt.datetime.fromtimestamp(now, self.zone).date()
        days = [today + dt.timedelta(days=d) for d in range(-(max(archive, 86400) // 86400) - 1, 2)]

        def at(day, hour):
            h, m = (int(x) for x in hour.split(":"))
            return int(dt.datetime.combine(day, dt.time(h, m), self.zone).timestamp())
        listings = []
        for day in days:
            for index, (hour, title, description) in enumerate(schedule):
                start = at(day, hour)
                stop = at(day, schedule[index + 1][0]) if index + 1 < len(schedule) \
                    else at(day + dt.timedelta(days=1), schedule[0][0])
                if stop <= first or start >= last:
                    continue
                listings.append({
                    "id": "%s%s%02d" % (channel["stream_id"], day.strftime("%Y%m%d"), index),
                    "epg_id": channel["epg"], "channel_id": channel["epg"], "lang": "fr",
                    "title": base64.b64encode(title.encode()).decode(),
                    "description": base64.b64encode(description.encode()).decode(),
                    "start": self.local(start), "end": self.local(stop),
                    "start_timestamp": str(start), "stop_timestamp": str(stop),
                    "now_playing": 1 if start <= now < stop else 0,
                    "has_archive": 1 if archive and stop <= now and start >= now - archive else 0})
        return listings

    def player_api(self, params):
        account = self.line(params.get("username", ""), params.get("password", ""))
        action = params.get("action", "")
        if not action:
            now, line = int(time.time()), account["line"]
            return {"user_info": {"username": line["username"], "password": line["password"], "message": "", "auth": 1,
                                  "status": "Expired" if self.expired(account) else "Active",
                                  "exp_date": str(self.expires_at(account)), "is_trial": "0", "active_cons": "0",
                                  "created_at": "1672531200", "max_connections": "1",
                                  "allowed_output_formats": ["m3u8", "ts"]},
                    "server_info": {"url": "127.0.0.1", "port": str(self.port), "https_port": "", "server_protocol": "http",
                                    "rtmp_port": "", "timezone": self.server.get("timezone", "UTC"),
                                    "timestamp_now": now, "time_now": self.local(now)}}
        self.active_line(params.get("username", ""), params.get("password", ""))
        data = self.data
        if action == "get_live_categories":
            return self.categories("live_categories")
        if action == "get_vod_categories":
            return self.categories("vod_categories")
        if action == "get_series_categories":
            return self.categories("series_categories")
        if action == "get_live_streams":
            return [self.live_stream(n, c) for n, c in enumerate(data["channels"], 1) if self.in_category(c, params)]
        if action == "get_vod_streams":
            return [self.vod_stream(n, f) for n, f in enumerate(data["films"], 1) if self.in_category(f, params)]
        if action == "get_series":
            return [self.series_entry(n, s) for n, s in enumerate(data["series"], 1) if self.in_category(s, params)]
        if action == "get_vod_info":
            return self.vod_info(params)
        if action == "get_series_info":
            return self.series_info(params)
        if action == "get_simple_data_table":
            channel = self.channel(params.get("stream_id"))
            return {"epg_listings": self.guide(channel, int(time.time())) if channel else []}
        raise Refused(400, "Action inconnue : %s" % action)

    def media(self, path):
        """/live|movie|series/U/P/ID.EXT and /timeshift/U/P/MINUTES/YYYY-MM-DD:HH-MM/ID.ts -> (type, bytes)."""
        parts = path.strip("/").split("/")
        kind = parts[0]
        if kind not in ("live", "movie", "series", "timeshift") or len(parts) != (6 if kind == "timeshift" else 4):
            raise Refused(404, "Flux introuvable.")
        self.active_line(parts[1], parts[2])
        item_id, _, ext = parts[-1].partition(".")
        if kind == "live":
            if not self.channel(item_id) or ext not in ("ts", "m3u8"):
                raise Refused(404, "Chaîne introuvable.")
            if ext == "m3u8":
                segment = "/live/%s/%s/%s.ts" % (parts[1], parts[2], item_id)
                return "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n%s\n" % segment).encode()
        elif kind == "movie":
            film = self.film(item_id)
            if not film or film["ext"] != ext:
                raise Refused(404, "Film introuvable.")
        elif kind == "series":
            found = self.episode(item_id)
            if not found or found[0]["ext"] != ext:
                raise Refused(404, "Épisode introuvable.")
        else:
            channel = self.channel(item_id)
            try:
                minutes = int(parts[3])
                start = dt.datetime.strptime(parts[4], "%Y-%m-%d:%H-%M").replace(tzinfo=self.zone).timestamp()
            except ValueError:
                raise Refused(400, "Horaire de replay invalide.")
            archive, now = (channel or {}).get("archive_days", 0) * 86400, time.time()
            if not channel or ext != "ts" or not archive or not 0 < minutes <= 1440 or not now - archive <= start < now:
                raise Refused(404, "Programme hors des archives.")
        return MEDIA.get(ext, MEDIA["ts"])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    stub = None

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def do_HEAD(self):
        self.answer(head=True)

    def reply(self, status, content_type, payload, headers=(), head=False):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if not head:
            self.wfile.write(payload)

    def answer(self, head=False):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        panel = url.path.endswith("/index.php") or url.path.startswith(("/api/", "/stub/"))
        headers, content_type = [], "application/json; charset=utf-8"
        try:
            with self.stub.lock:
                if panel:
                    try:
                        body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
                    except ValueError:
                        raise Refused(400, "Requête invalide.")
                    auth = self.headers.get("Authorization", "")
                    bearer = auth[7:].strip() if auth.lower().startswith("bearer ") else self.headers.get("X-TORLANOR-Session", "")
                    result = self.stub.panel(query.get("r") or url.path, body, bearer)
                    headers.append(("X-TORLANOR-Route", self.stub.server.get("route_revision", "")))
                elif url.path.endswith("/player_api.php"):
                    if raw and "x-www-form-urlencoded" in self.headers.get("Content-Type", ""):
                        query.update({k: v[-1] for k, v in parse_qs(raw.decode("utf-8")).items()})
                    result = self.stub.player_api(query)
                else:
                    content_type, result = self.stub.media(url.path)
            status = 200
        except Refused as refusal:
            status, result = refusal.status, refusal.body
        except (ValueError, TypeError):
            status, result = 400, {"error": "Requête invalide."}
        except Exception:
            traceback.print_exc()
            status, result = 500, {"error": "Erreur interne du serveur de substitution."}
        payload = result if isinstance(result, bytes) else json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.reply(status, content_type if status == 200 else "application/json; charset=utf-8", payload, headers, head)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # The app cuts connections it no longer needs (a stopped preview, a cancelled load).
        if not isinstance(sys.exc_info()[1], (BrokenPipeError, ConnectionResetError)):
            super().handle_error(request, client_address)


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: python3 stubs/server.py PORT [DATA]")
    data = sys.argv[2] if len(sys.argv) > 2 else Path(__file__).with_name("data.json")
    server = Server(("127.0.0.1", int(sys.argv[1])), Handler)
    Handler.stub = Stub(server.server_address[1], data)
    print("Serveur de substitution sur http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
