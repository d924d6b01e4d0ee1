/*
 * Describes the phone's HTTP API in two forms: SKILL_MD, a hand-written markdown text, and
 * document(), which builds the same facts as JSON on each call. The JSON takes the envelope
 * labels, the timestamp window and the idle expiry from SecureEnvelope and AuthManager constants,
 * so changing those constants changes its output. The markdown spells out its labels, 120 s and 30
 * days literally and has to be edited by hand to match. The JSON draws its RPC methods from
 * METHODS and has its own error list, while the markdown keeps separate copies of both, so a new
 * method or error code has to be added in two places.
 */
package com.zalvevex.phonelink.core

import org.json.JSONArray
import org.json.JSONObject

/** What the phone's HTTP API fixes: routes, pairing, the v1 envelope, error codes and RPC methods. */
object Schema {

    /** Agent onboarding, served as markdown at `/`, `/skill` and `/SKILL.md`. */
    const val SKILL_MD: String = """# Zalvevex Phone Link

Use this phone's apps through its HTTP API. Every response carries `X-ICTRL-Device: <device id>`.

## Routes
- `GET /whoami`: `{device_id, name, platform, protocol_version, server_version, mesh_state, mesh_host, screen_state}`.
- `GET /schema`: this API as JSON. `GET /` answers JSON too when `Accept` has `application/json`.
- `POST /pair`: `{"client_name": "...", "pub": "<base64 32-byte X25519 key>"}`, or `{"client_name": "...", "plain": true}` from this phone's loopback only. The person at the phone taps Allow.
- `POST /rpc`: a v1 envelope sealing a JSON-RPC 2.0 request; the reply is sealed the same way.
- `POST /stream`: a sealed `{"scid", "kind": "video"|"control", "args": [...]}`, over the mesh or loopback only; answers 101 and then carries the stream.

## Pairing
The reply is `{tok, client_name, expires, pub, token_ct}` (or `token` in plain mode).
`shared = X25519(your private key, pub)`, `pad = HMAC(HMAC(shared, "ictrl-pair" || your pub || pub), "ictrl-wrap")`,
`key = hex(token_ct) XOR pad`. `tok` is the first 4 bytes of SHA-256(key), in hex.
While a request waits: 429 `pair_busy`; after one is not approved: 429 `pair_cooldown` (honour `Retry-After`).

## v1 envelope
`{"v":1, "tok":"<8 hex>", "ts":<unix seconds>, "nonce":"<32 hex, fresh>", "ct":"<base64>", "tag":"<64 hex>"}`
- `enc = HMAC(key, "ictrl-v1|enc-req" || nonce)`; `ct = body XOR keystream`, keystream block i = `HMAC(enc, nonce || be32(i))`.
- `mac = HMAC(key, "ictrl-v1|mac" || nonce)`; `tag = HMAC(mac, "v1" || tok bytes || be64(ts) || nonce || ct)`.
- The reply `{"v":1, "nonce", "ct", "tag"}` keeps your nonce, uses `"ictrl-v1|enc-resp"`, and `tag = HMAC(mac, "resp" || nonce || ct)`.
- `ts` must be within 120 s of the phone's clock; each nonce is used once. A key unused for 30 days is dropped: pair again.

## Errors
`{"error": {"code", "message", "server_ts"}}`: `bad_request`, `plain_forbidden`, `pair_denied`, `pair_busy`,
`pair_cooldown`, `bad_envelope`, `auth_required`, `auth_failed`, `ts_skew`, `bad_tag`, `nonce_replayed`,
`nonce_flood`, `stream_forbidden`, `stream_unavailable`, `internal`.

## RPC methods
- `get_config`; `set_config {allow_remote?, port?, device_name?}`; `stop_server`; `mesh_restart`.
- `shell {command}`; `hold_notice {waiting, effect?, app?, expires_at?}`; `screen_service`.
- The screen, while Zalvevex Phone Link is on in Settings › Accessibility (else `accessibility_off`):
  `ui_tree {label?, type?, text?, max_depth?, visible_only?, max_elements?, format?: "text"|"json"}` → `{tree | elements, count, truncated}`;
  `find_element {element_id, contains?, type?}` → `{matches: [{…, how, visibility}]}`;
  `tap {element_id, contains?, type?} | {x, y}`; `type_text {text, element_id?}`; `scroll {direction?: up|down|left|right}`;
  `press {key: back|home|recents}`; `screenshot` → `{format: "png", width, height, data: base64}`;
  `list_apps` → `{apps: [{package, label, system}]}`; `launch_app {package}`.
An RPC error is `{"code", "message", "type"}`.
"""

    /**
     * Each pair is an RPC method name and a one-line summary of its parameters, published in this
     * order into the JSON methods array. A trailing ? marks an optional parameter, | separates
     * alternative forms or allowed values, and an empty string means the method takes none.
     * Because this is a list rather than a map, a name entered twice would be published twice.
     */
    private val METHODS = listOf(
        "get_config" to "",
        "set_config" to "allow_remote?:boolean, port?:1024..65535, device_name?:string (1..63 bytes)",
        "stop_server" to "",
        "mesh_restart" to "",
        "shell" to "command:string",
        "hold_notice" to "waiting:boolean, effect?:string, app?:string, expires_at?:ISO-8601",
        "screen_service" to "",
        "ui_tree" to "label?, type?, text?, max_depth?:int, visible_only?:boolean, max_elements?:int, format?:text|json",
        "find_element" to "element_id:string, contains?:boolean, type?:string",
        "tap" to "element_id:string, contains?, type? | x:number, y:number",
        "type_text" to "text:string, element_id?:string",
        "scroll" to "direction?:up|down|left|right",
        "press" to "key:back|home|recents",
        "screenshot" to "",
        "list_apps" to "",
        "launch_app" to "package:string",
    )

    /**
     * Builds a new JSONObject on every call, so callers share no state. The pad and key formulas
     * put the SecureEnvelope label constants into the text at run time. idle_expiry_days divides
     * AuthManager.INACTIVITY_MS by the milliseconds in a day using integer division: 2_592_000_000
     * ms gives 30, and any part of a day left over is dropped. The routes array also names OPTIONS
     * *, which the markdown omits. The error codes are the same fifteen that the markdown lists,
     * in the same order.
     */
    fun document(): JSONObject = JSONObject()
        .put("protocol_version", 1)
        .put("routes", JSONArray(listOf("GET /", "GET /schema", "GET /skill", "GET /whoami",
            "POST /pair", "POST /rpc", "POST /stream", "OPTIONS *")))
        .put("pairing", JSONObject()
            .put("request", JSONObject().put("client_name", "string").put("pub", "base64 X25519 (32 bytes)")
                .put("plain", "true, loopback only"))
            .put("response", JSONObject().put("tok", "8 hex").put("client_name", "string")
                .put("expires", "unix seconds").put("pub", "base64 X25519").put("token_ct", "hex key XOR pad")
                .put("token", "hex key (plain mode)"))
            .put("pad", "HMAC(HMAC(shared, \"${SecureEnvelope.LABEL_PAIR}\" || clientPub || devicePub), \"${SecureEnvelope.LABEL_WRAP}\")"))
        .put("envelope", JSONObject()
            .put("fields", JSONObject().put("v", 1).put("tok", "8 hex").put("ts", "unix seconds")
                .put("nonce", "32 hex").put("ct", "base64").put("tag", "64 hex"))
            .put("mac_key", "HMAC(key, \"${SecureEnvelope.LABEL_MAC}\" || nonce)")
            .put("request_key", "HMAC(key, \"${SecureEnvelope.LABEL_ENC_REQ}\" || nonce)")
            .put("response_key", "HMAC(key, \"${SecureEnvelope.LABEL_ENC_RESP}\" || nonce)")
            .put("keystream", "block i = HMAC(enc_key, nonce || be32(i))")
            .put("request_tag", "HMAC(mac_key, \"v1\" || tok bytes || be64(ts) || nonce || ct)")
            .put("response_tag", "HMAC(mac_key, \"resp\" || nonce || ct)")
            .put("window_s", SecureEnvelope.TIMESTAMP_WINDOW_S)
            .put("idle_expiry_days", AuthManager.INACTIVITY_MS / 86_400_000L))
        .put("errors", JSONArray(listOf("bad_request", "plain_forbidden", "pair_denied", "pair_busy",
            "pair_cooldown", "bad_envelope", "auth_required", "auth_failed", "ts_skew", "bad_tag",
            "nonce_replayed", "nonce_flood", "stream_forbidden", "stream_unavailable", "internal")))
        .put("methods", JSONArray().also { list ->
            METHODS.forEach { (name, params) -> list.put(JSONObject().put("name", name).put("params", params)) }
        })
}
