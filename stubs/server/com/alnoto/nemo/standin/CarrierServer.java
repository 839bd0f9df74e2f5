/*
 * Stand-in for the carriers' sign-in and CRBT billing services (setting carrier_server_url), which
 * can't be had: China Unicom's 10155 open API as EveOnlineApiImpl and HttpCaller call it, and China
 * Telecom's CRBT package as PackageCrbtService calls it. China Mobile's SDK is stood in for by
 * cmmusic.MusicApiBase and sends nothing here.
 * Tones, the ring box and the lines' regions come from stubs/server/data/carrier.json; logins,
 * orders and SMS codes are kept while it runs.
 *
 * Sign-in accepts a well-formed phone number and the code that was sent to it. Billing answers
 * unpaid: nothing is charged, so no membership, ring box or paid tone is ever opened by a request.
 * Only a test's own call (grantMembership, grantRingBox) marks a phone as member or subscriber, and
 * every check (token, membership, subscription, verify code) stays in force.
 *
 * 10155 answers {"returnCode":"000000" or an error code,"description":text,...}; GET or POST, the
 * parameters in the query or a form body:
 *   v1/verifyCode/sendLoginCode?appkey=&callnumber=&content=&digest=&timestamp=  SMS content = the code
 *   v1/token/codeAuthToken?appkey=&callnumber=&timestamp=&verifycode=&digest=   -> token{access_token,callNumber}
 *   v1/user/qryUserInfo?callnumber=              000000 for a China Unicom number
 *   v1/ring/qryUserTone?token=                   -> userToneInfo[{ringID,ringName,ringPrice,ringSinger,subcribeDate,validDate}], default first
 *   v1/ring/buyTone token=&resourceId=&contentId=     free for members; else 301001 (no CRBT) or unpaid
 *   v1/ring/setDefaultTone token=&ringID=, v1/ring/delUserTone token=&ringID=
 *   v1/crbt/status?token=&callnumber=            -> networkType, provinceName, provinceCode
 *   v1/crbt/open token=                          opens the CRBT function only where it is free
 *   v1/product/qrySubedProducts?token=           -> productIds
 *   v1/product/subProduct token=&productId=      803009 when a member, else unpaid
 *   v1/product/unSubProduct token=&productId=    000000, 803022 not ordered, 770004 other product
 *   v1/ringbox/qryToneBox?token=&type=           -> billboard{billboard_id,billboard_name,...,songs[...]}
 *   v1/ringbox/order token=&toneBoxID=           unpaid unless subscribed
 *   v1/ringbox/qryBoxMem token=&toneBoxID=       -> status "1" subscribed, "0" not
 *   files/ID.wav                                 a ring file (a short tone made for the id)
 * China Telecom answers {"res_code":"0000" or an error code,"res_message":text}:
 *   ct/package/sendCode?mdn=                     sends a verify code by SMS
 *   ct/package/open?mdn=&verifyCode=             0013 wrong code, else 0000 when a member, else unpaid (0018)
 *   ct/crbt/order?mdn=&ringId=                   0015 no package, 0016 ordered already, 0001 no such ring
 */
package com.alnoto.nemo.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CarrierServer extends StandInServer {
    static final String DATA = "stubs/server/data/carrier.json";
    private static final String PHONE = "^1\\d{10}$";
    private static final String CODE = "^\\d{4,8}$";

    private final JSONObject data;
    private final Map<String, JSONObject> tonesByContent = new HashMap<>();
    private final Map<String, JSONObject> tonesByRing = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // what clients did while it runs, by phone number
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<JSONObject>> userTones = new HashMap<>();
    private final Set<String> members = new HashSet<>();
    private final Set<String> ringBoxSubscribers = new HashSet<>();
    private final Set<String> crbtOpen = new HashSet<>();
    private final Map<String, List<String>> ctOrders = new HashMap<>();

    public CarrierServer(int port) {
        super(port);
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
            JSONArray tones = data.getJSONArray("tones");
            for (int i = 0; i < tones.length(); i++) {
                JSONObject tone = tones.getJSONObject(i);
                tonesByContent.put(tone.getString("contentId"), tone);
                tonesByRing.put(tone.getString("ringID"), tone);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad " + DATA, e);
        }
        server.createContext("/", this::handle);
    }

    // ---- a test's own calls ----

    /** makes the phone a member of the monthly package (CU) / CRBT package (CT), as if it had paid */
    public synchronized void grantMembership(String phone) {
        members.add(phone);
        crbtOpen.add(phone);
    }

    /** makes the phone a subscriber of the ring box, as if it had paid */
    public synchronized void grantRingBox(String phone) {
        ringBoxSubscribers.add(phone);
    }

    /** the last code sent to the phone by SMS (what the user reads), null if none */
    public synchronized String sentCode(String phone) {
        return smsCodes.get(phone);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = params(ex);
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/files/") && path.endsWith(".wav")) {
                send(ex, 200, "audio/wav", tone(path.substring(7, path.length() - 4)));
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = path.startsWith("/ct/") ? telecom(path, params) : unicom(path, params, ex);
                }
                send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8",
                        String.valueOf(answer == null ? unicomError("404", "unknown request " + path) : answer)
                                .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- China Unicom 10155 ----

    private JSONObject unicom(String path, Map<String, String> p, HttpExchange ex) throws JSONException {
        switch (path) {
            case "/v1/verifyCode/sendLoginCode":
                return sendLoginCode(p.get("callnumber"), p.get("content"), p.get("digest"));
            case "/v1/token/codeAuthToken":
                return codeAuthToken(p.get("callnumber"), p.get("verifycode"), p.get("digest"));
            case "/v1/user/qryUserInfo":
                return isUnicom(p.get("callnumber")) ? unicomOk()
                        : unicomError("100003", "该号码不是联通号码");
        }
        String phone = tokens.get(p.get("token"));
        if (!path.startsWith("/v1/"))
            return null;
        if (phone == null)
            return unicomError("100006", "access_token无效，请重新登录");
        switch (path) {
            case "/v1/ring/qryUserTone":
                return unicomOk().put("userToneInfo", new JSONArray(tonesOf(phone)));
            case "/v1/ring/buyTone":
                return buyTone(phone, p.get("contentId"), p.get("resourceId"));
            case "/v1/ring/setDefaultTone":
                return setDefaultTone(phone, p.get("ringID"));
            case "/v1/ring/delUserTone":
                return deleteTone(phone, p.get("ringID"));
            case "/v1/crbt/status":
                return crbtStatus(phone);
            case "/v1/crbt/open":
                return openCrbt(phone);
            case "/v1/product/qrySubedProducts":
                return subscribedProducts(phone);
            case "/v1/product/subProduct":
                return subscribe(phone, p.get("productId"));
            case "/v1/product/unSubProduct":
                return unsubscribe(phone, p.get("productId"));
            case "/v1/ringbox/qryToneBox":
                return toneBox("http://" + ex.getRequestHeaders().getFirst("Host") + "/");
            case "/v1/ringbox/order":
                return orderToneBox(phone, p.get("toneBoxID"));
            case "/v1/ringbox/qryBoxMem":
                return toneBoxId().equals(p.get("toneBoxID"))
                        ? unicomOk().put("status", ringBoxSubscribers.contains(phone) ? "1" : "0")
                        : unicomError("400404", "铃音盒不存在");
            default:
                return null;
        }
    }

    private JSONObject sendLoginCode(String phone, String code, String digest) throws JSONException {
        if (phone == null || !phone.matches(PHONE))
            return unicomError("100001", "手机号码格式错误");
        if (code == null || !code.matches(CODE) || digest == null || digest.isEmpty())
            return unicomError("100002", "参数错误");
        smsCodes.put(phone, code);
        return unicomOk().put("description", "验证码已发送");
    }

    private JSONObject codeAuthToken(String phone, String code, String digest) throws JSONException {
        if (phone == null || !phone.matches(PHONE))
            return unicomError("100001", "手机号码格式错误");
        if (digest == null || digest.isEmpty())
            return unicomError("100002", "参数错误");
        if (code == null || !code.equals(smsCodes.get(phone)))
            return unicomError("100004", "验证码错误");
        smsCodes.remove(phone);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        return unicomOk().put("token", new JSONObject().put("access_token", token).put("callNumber", phone));
    }

    private List<JSONObject> tonesOf(String phone) {
        return userTones.computeIfAbsent(phone, k -> new ArrayList<>());
    }

    private JSONObject findTone(List<JSONObject> tones, String ringId) {
        for (JSONObject tone : tones) {
            if (tone.optString("ringID").equals(ringId))
                return tone;
        }
        return null;
    }

    private JSONObject buyTone(String phone, String contentId, String resourceId) throws JSONException {
        JSONObject tone = contentId != null ? tonesByContent.get(contentId) : null;
        if (tone == null)
            return unicomError("400404", "铃音不存在");
        if (findTone(tonesOf(phone), tone.getString("ringID")) != null)
            return unicomError("400033", "用户已订购该铃音");
        if (!crbtOpen.contains(phone))
            return unicomError("301001", "用户不存在，请先开通炫铃功能");
        if (!members.contains(phone))
            return unicomError("400100", "未付费：铃音" + tone.getInt("ringPrice") / 100.0 + "元，需付费订购");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        tonesOf(phone).add(new JSONObject().put("ringID", tone.getString("ringID"))
                .put("ringName", tone.getString("ringName")).put("ringSinger", tone.getString("ringSinger"))
                .put("ringPrice", 0).put("subcribeDate", today).put("validDate", tone.getString("validDate")));
        return unicomOk();
    }

    private JSONObject setDefaultTone(String phone, String ringId) {
        List<JSONObject> tones = tonesOf(phone);
        JSONObject tone = findTone(tones, ringId);
        if (tone == null)
            return unicomError("400404", "用户没有该铃音");
        tones.remove(tone);
        tones.add(0, tone);
        return unicomOk();
    }

    private JSONObject deleteTone(String phone, String ringId) {
        JSONObject tone = findTone(tonesOf(phone), ringId);
        if (tone == null)
            return unicomError("400404", "用户没有该铃音");
        tonesOf(phone).remove(tone);
        return unicomOk();
    }

    private JSONObject region(String phone) throws JSONException {
        JSONArray provinces = data.getJSONArray("provinces");
        return provinces.getJSONObject((phone.charAt(3) - '0') % provinces.length());
    }

    private String networkType(String phone) {
        return data.optJSONObject("networkTypes").optString(phone.substring(0, 3), "3");
    }

    private boolean isUnicom(String phone) {
        return phone != null && phone.matches(PHONE) && data.optJSONObject("networkTypes").has(phone.substring(0, 3));
    }

    private JSONObject crbtStatus(String phone) throws JSONException {
        JSONObject region = region(phone);
        return unicomOk().put("networkType", networkType(phone)).put("provinceName", region.getString("provinceName"))
                .put("provinceCode", region.getString("provinceCode")).put("crbtStatus", crbtOpen.contains(phone) ? "1" : "0");
    }

    /** the CRBT function is free on 4G lines and, on 3G, in some provinces; elsewhere it costs 5元/月 */
    private JSONObject openCrbt(String phone) throws JSONException {
        String type = networkType(phone);
        if (crbtOpen.contains(phone) || "4".equals(type) || ("3".equals(type) && region(phone).getBoolean("freeCrbt"))) {
            crbtOpen.add(phone);
            return unicomOk().put("description", "炫铃功能已开通");
        }
        return unicomError("301002", "未付费：炫铃功能5元/月，开通失败");
    }

    private String monthlyId() {
        return data.optJSONObject("monthlyProduct").optString("id");
    }

    private String toneBoxId() {
        return data.optJSONObject("toneBox").optString("id");
    }

    private JSONObject subscribedProducts(String phone) throws JSONException {
        JSONArray ids = new JSONArray();
        if (members.contains(phone))
            ids.put(monthlyId());
        if (ringBoxSubscribers.contains(phone))
            ids.put(toneBoxId());
        return unicomOk().put("productIds", ids);
    }

    private JSONObject subscribe(String phone, String productId) {
        if (!monthlyId().equals(productId))
            return unicomError("770004", "该渠道不允许操作该产品");
        if (members.contains(phone))
            return unicomError("803009", "用户已订购该产品");
        return unicomError("803001", "未付费：" + data.optJSONObject("monthlyProduct").optString("name") + "未开通");
    }

    private JSONObject unsubscribe(String phone, String productId) {
        if (!monthlyId().equals(productId))
            return unicomError("770004", "该渠道不允许操作该产品");
        if (!members.remove(phone))
            return unicomError("803022", "用户未订购该产品");
        return unicomOk();
    }

    private JSONObject toneBox(String host) throws JSONException {
        JSONObject box = data.getJSONObject("toneBox");
        JSONArray songs = new JSONArray();
        for (int i = 0; i < box.getJSONArray("songs").length(); i++) {
            JSONObject song = new JSONObject(box.getJSONArray("songs").getJSONObject(i).toString());
            songs.put(song.put("file_url", host + "files/" + song.getString("crbt_id") + ".wav")
                    .put("file_format", "wav").put("invalidity_date", box.getString("validDate")));
        }
        return unicomOk().put("billboard", new JSONObject().put("billboard_id", box.getString("id"))
                .put("billboard_name", box.getString("name")).put("invalidate_date", box.getString("validDate"))
                .put("songs", songs));
    }

    private JSONObject orderToneBox(String phone, String boxId) throws JSONException {
        JSONObject box = data.getJSONObject("toneBox");
        if (!box.getString("id").equals(boxId))
            return unicomError("400404", "铃音盒不存在");
        if (ringBoxSubscribers.contains(phone))
            return unicomError("400033", "用户已订购该铃音盒");
        return unicomError("400100", "未付费：《" + box.getString("name") + "》铃音盒" + box.getInt("price") / 100 + "元/月，订购失败");
    }

    private static JSONObject unicomOk() {
        return unicomError("000000", "成功");
    }

    private static JSONObject unicomError(String code, String description) {
        try {
            return new JSONObject().put("returnCode", code).put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- China Telecom ----

    private JSONObject telecom(String path, Map<String, String> p) throws JSONException {
        String phone = p.get("mdn");
        if (phone == null || !phone.matches(PHONE))
            return telecomAnswer("0002", "手机号码格式错误");
        switch (path) {
            case "/ct/package/sendCode":
                smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return telecomAnswer("0000", "验证码已发送");
            case "/ct/package/open":
                String code = p.get("verifyCode");
                if (code == null || !code.equals(smsCodes.get(phone)))
                    return telecomAnswer("0013", "验证码错误");
                smsCodes.remove(phone);
                return members.contains(phone) ? telecomAnswer("0000", "彩铃包月已开通")
                        : telecomAnswer("0018", "未付费，彩铃包月未开通");
            case "/ct/crbt/order":
                String ringId = p.get("ringId");
                if (ringId == null || !tonesByRing.containsKey(ringId))
                    return telecomAnswer("0001", "铃音不存在");
                if (!members.contains(phone))
                    return telecomAnswer("0015", "未开通彩铃包月");
                List<String> ordered = ctOrders.computeIfAbsent(phone, k -> new ArrayList<>());
                if (ordered.contains(ringId))
                    return telecomAnswer("0016", "已订购该铃音");
                ordered.add(ringId);
                return telecomAnswer("0000", "订购成功");
            default:
                return null;
        }
    }

    private static JSONObject telecomAnswer(String code, String message) throws JSONException {
        return new JSONObject().put("res_code", code).put("res_message", message);
    }

    // ---- ring files ----

    /** a 16-bit mono 8 kHz WAV of a short tone whose pitch comes from the id */
    private static byte[] tone(String id) {
        int rate = 8000, samples = rate / 2;
        double pitch = 300 + Math.abs(id.hashCode() % 500);
        byte[] wav = new byte[44 + samples * 2];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        return wav;
    }
}
