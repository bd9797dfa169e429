/*
 * Runs the client side of a streaming earthquake-alert link as one shared instance. getServerList
 * fetches "host:port" lines over HTTP and picks one at random. getStartupData fetches and
 * processes one batch of data over HTTP. getLogin opens a socket to the chosen server, sends a
 * hand-built login header, reads the reply and, when accepted, stays in readBody consuming pushed
 * messages until the stream ends or a stop is requested. readBody stores each record in
 * DataManager, decides through isPop and isActionNeeded whether to signal the UI handler or post a
 * notification, and keeps history in static fields and UtilProf.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.renvanix.l10s.L10SApplication;
import com.renvanix.l10s.R;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.model.EqCenter;
import com.renvanix.l10s.model.L10SData;
import com.renvanix.l10s.model.NotificationMessageBuilder;
import com.renvanix.l10s.model.NotifiedL10s;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * サーバーに接続して地震データを受け取るためのクラス。<br>
 */
public class WniManager {
    private static final String TAG = "WniManager";

    /**
     * Codes compared in readBody against the record's training kind (cdKnrnShbt) and telegram kind
     * (getcdDnbnShbt): the two JMA training codes are skipped without any notification, and the
     * two cancel codes send the record down the cancel path.
     */
    private static final String KUNREN_SYUBETSU_JMA_TRAINING = "01";
    private static final String KUNREN_SYUBETSU_CANCEL = "10";
    private static final String KUNREN_SYUBETSU_JMA_TRAINING_CANCEL = "11";
    private static final String DENBUN_SYUBETSU_CANCEL = "39";

    /** 地震情報の表示が有効な期間 */
    private static final int VALID_QUAKETIME = 600000;

    /** 接続タイムアウト */
    private static final int OPEN_TIMEOUT = 15000;

    /** 読み込みタイムアウト */
    private static final int READ_TIMEOUT = 30000;

    /** ストリーミングソケット遮断タイムアウト */
    private static final int SOCKET_BREAK_TIMEOUT = 180000;

    /** インスタンス */
    private static WniManager instance = new WniManager();

    /** コンテキスト */
    private Context context;

    /** 設定情報取得クラス */
    private SettingInfo settingInfo = SettingInfo.getInstance();

    /** Dataクラス */
    private DataManager dataManager = DataManager.getInstance();

    /** コード区分 */
    private String cdKnrnShbt = "";

    /** ND発表指示情報 */
    private static String NDnmSkbQuake = "";

    /** 初めての地震情報を受け取ったときの発表指示情報 */
    private static String firstQuake = "";

    /** 一つ前の地震情報の予想震度 */
    private static String previousEstScale = "";

    /** 接続先サーバーリスト */
    private ArrayList<String> _serverList = new ArrayList<String>();

    /** 接続サーバーIndex */
    private int _serverIndex = 0;

    /** ステータスコード */
    private String http_status = "";

    /** サーバーからのレスポンス(OK/NG) */
    public String x_wni_result = "";

    /** 受信ソケット */
    private Socket recv_sock = null;

    /** 受信ソケットの最終通信時間 */
    private long processing_time = 0;

    /** 新地震情報フラグ */
    @SuppressWarnings("unused")
    private boolean isNewQuake = true;

    /** 受信ストリームの最終通信時間 */
    @SuppressWarnings("unused")
    private long last_time = 0;

    /**
     * コンストラクタ
     * 
     * インスタンス取得のみ受け付けるため、privateとする。
     */
    private WniManager() { /* 何もしない */
    }

    /**
     * WniManagerインスタンスを取得する。
     * 
     * @param context
     *            L10Sからのコンテキスト
     */
    public static WniManager instantiate(final Context context) {
        // Every call overwrites the context on the single instance, so the latest caller's context
        // serves all later getString, getResources and Settings lookups.
        instance.context = context;
        return instance;
    }

    /**
     * サーバーリストをサーバーより取得する。<br>
     * 
     * @return true: 成功 false: 失敗
     */
    public boolean getServerList() {
        // Starts false, so a return from the catch block reports failure; only the end of the try
        // block sets it true.
        boolean isRes = false;

        /* 通信初期化 */
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Proxy and timeouts go on this client's own parameters before execute, so they apply to
        // this request only; a new client is built per call and its connection manager is shut
        // down in finally.
        HttpParams params = httpClient.getParams();

        /* プロキシ設定 */
        setProxy(params);

        /* 接続タイムアウト設定 */
        HttpConnectionParams.setConnectionTimeout(params, OPEN_TIMEOUT);
        // Connect waits up to OPEN_TIMEOUT (15 s) and each read up to READ_TIMEOUT (30 s); an
        // expired timeout surfaces as an IOException and the method returns false.
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);

        try {
            /* サーバーリストを取得する */
            String targetUrl = context.getString(R.string.url_server_list);
            HttpResponse response = httpClient.execute(new HttpGet(targetUrl));
            StatusLine status = response.getStatusLine();

            /* ステータスコードが200(OK)でなければ終了 */
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }

            /* 取得したサーバーリストを構築 */
            InputStream is = response.getEntity().getContent();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            // The old list is cleared only after a 200 response, so a failed request keeps it;
            // each response line becomes one entry, which getLogin later splits on ':' into host
            // and port.
            _serverList.clear();
            String line;
            while ((line = reader.readLine()) != null) {
                _serverList.add(line);
            }

            /* リーダーをクローズ */
            reader.close();
            isr.close();
            is.close();

            /* サーバーリストが空なら失敗として扱う */
            if (_serverList.isEmpty()) {
                return false;
            }

            /* 使用サーバーをランダムに設定 */
            Random rand = new Random();
            // nextInt(n) gives 0 to n-1, so with three entries the index is 0, 1 or 2; getLogin
            // reads this index and must run after a successful call here.
            _serverIndex = rand.nextInt(_serverList.size());

            isRes = true;
        } catch (IOException e) {
            /* 失敗として扱う */
        } finally {
            /* Managerのシャットダウン */
            httpClient.getConnectionManager().shutdown();
        }

        /* 戻り値を返す */
        return isRes;
    }

    /**
     * プロキシ設定
     * 
     * @param params
     *            設定パラメータ
     */
    private void setProxy(HttpParams params) {
        /* プロキシが設定されている場合は設定 */
        if (settingInfo.proxyInfo.ProxyOn) {
            // The HTTP clients use the configured host and port as an HTTP proxy, while getLogin
            // routes its socket through the same host and port as a SOCKS proxy.
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(settingInfo.proxyInfo.ProxyServer,
                            settingInfo.proxyInfo.ProxyPortNo));
        }
    }

    /**
     * サーバーから起動時に必要なデータを取得する。
     * 
     * @return true: 成功 false: 失敗
     */
    public boolean getStartupData() {
        // Same request setup as getServerList; only the URL and the handling of the body differ.
        boolean isRes = false;

        /* 通信初期化 */
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();

        /* プロキシ設定 */
        setProxy(params);

        /* 接続タイムアウト設定 */
        HttpConnectionParams.setConnectionTimeout(params, OPEN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);

        try {
            /* 起動時に必要なデータを取得する */
            String targetUrl = context.getString(R.string.url_startup);

            HttpResponse response = httpClient.execute(new HttpGet(targetUrl));
            StatusLine status = response.getStatusLine();

            /* ステータスコードが200(OK)でなければ終了 */
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }

            /* ストリームのデータをすべて読み込む */
            InputStream is = response.getEntity().getContent();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            // readHeader consumes lines up to the blank line; readBody in startup mode is given no
            // writer, so responseOk returns false and no acknowledgement is written, and every
            // unmatched line opens a data block.
            if (readHeader(reader) && readBody(reader, null, true)) {
                /* リーダーをクローズ */
                reader.close();
                isr.close();
                is.close();
                isRes = true;
            }
        } catch (IOException e) {
            /* 失敗として扱う */
        } finally {
            /* Managerのシャットダウン */
            httpClient.getConnectionManager().shutdown();
        }
        /* 戻り値を返す */
        return isRes;
    }

    /**
     * ログインする。
     * 
     * @param sRegID
     *            ユーザーID
     * @param sPassword
     *            パスワード
     * @return true: 成功 false: 失敗
     */
    public boolean getLogin(String sRegID, String sPassword) {
        boolean isRes = false;
        DataOutputStream dos = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        OutputStream oos = null;

        Socket sLogin = null;
        // With a proxy configured the socket is created around a SOCKS proxy; otherwise it's a
        // plain unconnected socket.
        if (settingInfo.proxyInfo.ProxyOn) {
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
                    settingInfo.proxyInfo.ProxyServer,
                    settingInfo.proxyInfo.ProxyPortNo));
            sLogin = new Socket(proxy);
        } else {
            sLogin = new Socket();
        }
        // recv_sock is set so readLine can reset the read timeout on this socket before every
        // read; finally sets it back to null.
        recv_sock = sLogin;
        try {

            /* リストから接続先サーバーを取得する */
            String[] sServerInfo = _serverList.get(_serverIndex).split(":");
            String server = sServerInfo[0];
            int port = Integer.parseInt(sServerInfo[1]);

            /* ソケットのイニシャライズ */
            sLogin.connect(new InetSocketAddress(server, port));

            /* 送受信のストリームを取得する */
            oos = sLogin.getOutputStream();
            dos = new DataOutputStream(oos);

            /* リクエストを生成して送信する */
            if (!writeHeader(sRegID, sPassword, dos)) {
                return false;
            }

            /* 返信を受け取る */
            sLogin.setSoTimeout(5000);
            // Seeds processing_time so readLine's silence check measures from the moment the
            // request was sent.
            processing_time = new Date().getTime();
            is = sLogin.getInputStream();
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);

            // A header read that throws returns false here; reaching end of stream still counts as
            // success and leaves http_status empty.
            if (!readHeader(reader)) {
                return false;
            }

            /* サーバーからのレスポンスが正常の場合、ログインしてボディを読み込む */
            if (http_status.compareTo("200") == 0) {
                if (x_wni_result.compareTo("OK") == 0) {
                    dataManager.setErrMsg("");
                    if (!readBody(reader, dos)) {
                        return false;
                    }
                    isRes = true;
                } else {
                    isRes = true;
                }
            }
        } catch (IOException e) {
            /* 失敗として扱う */
        } finally {
            /* リソースをクローズ */
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
            if (sLogin != null) {
                try {
                    sLogin.close();
                } catch (Exception e) {
                }
            }
            // Cleared last so readLine, if called again, no longer adjusts a closed socket.
            recv_sock = null;

        }
        /* 戻り値を返す */
        return isRes;
    }

    /**
     * サーバーにリクエストを送信する。
     * 
     * @param sRegID
     *            ユーザーID
     * @param sPassword
     *            パスワード
     * @param dos
     *            書き込み用ストリーム
     * @return true: 成功 false: 失敗
     */
    private boolean writeHeader(String sRegID, String sPassword,
            DataOutputStream dos) {
        // Writes the request by hand, one CRLF-terminated header per line and a final empty line;
        // writeBytes keeps only the low byte of each char, so only single-byte characters in the
        // ID or version pass through unchanged.
        long terminalId = getTerminalId();
        try {
            dos.writeBytes("GET /login HTTP/1.0\r\n");
            dos.writeBytes("Accept: */*\r\n");
            dos.writeBytes("Accept-Language: ja\r\n");
            dos.writeBytes("Cache-Control: no-cache\r\n");
            // Locale.US gives English day and month names for the HTTP-style Date header.
            String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                    Locale.US).format(new Date());
            dos.writeBytes("Date: " + date + "\r\n");
            dos.writeBytes("User-Agent: " + "EarthQuakeApps/V"
                    + settingInfo.AppVersion + "\r\n");

            dos.writeBytes("X-WNI-Account: " + sRegID + "\r\n"); // ユーザーID
            dos.writeBytes("X-WNI-Application-Version: "
                    + settingInfo.AppVersion + "\r\n");
            dos.writeBytes("X-WNI-Authentication-Method: MDB_MWS" + "\r\n");
            dos.writeBytes("X-WNI-ID: " + "Login" + "\r\n");
            // The password is written as the result of Utility.md5, never as typed.
            dos.writeBytes("X-WNI-Password: " + Utility.md5(sPassword)
                    + "\r\n"); // パスワード
            dos.writeBytes("X-WNI-Protocol-Version: " + "2.1" + "\r\n");
            dos.writeBytes("X-WNI-Terminal-ID: " + terminalId + "\r\n");

            // X-WNI-Time uses a numeric year/month/day and millisecond format, built the same way
            // in responseOk.
            String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS",
                    Locale.JAPAN).format(new Date());
            dos.writeBytes("X-WNI-Time: " + time + "\r\n");
            dos.writeBytes("\r\n");

            // Any write failure, such as a closed socket, returns false and getLogin then returns
            // false before reading anything.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes the last 8 characters of ANDROID_ID, parses them as hex and keeps the low 31 bits so
     * the value is never negative: a suffix "9abcdef0" gives 0x9abcdef0, masked to 0x1abcdef0. A
     * shorter id is parsed whole; a null id or a non-hex character lands in the catch and yields
     * 0.
     */
    long getTerminalId() {
        String androidId;
        long id;
        try {
            String source = Settings.Secure.getString(context
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
            // 下位8文字取得
            androidId = 8 < source.length() ? source.substring(
                    source.length() - 8, source.length()) : source;
            id = Long.parseLong(androidId, 16);
            return (id & 0x7FFFFFFF);
        } catch (Exception e) {
            id = 0;
            return id;
        }
    }

    /**
     * ヘッダーを受け取る。
     * 
     * @param reader
     *            読み取り用ストリーム
     * @return true: 成功 false: 失敗
     */
    private boolean readHeader(BufferedReader reader) {
        // Both result fields are reset first so a value from an earlier response can't carry over.
        // The status comes from an "HTTP/1.1 <code> <reason>" line and the result from
        // "X-WNI-Result:"; the first empty line ends the header with true, end of stream also
        // returns true, and only an exception gives false.
        String line;
        http_status = "";
        x_wni_result = "";
        Matcher matcher;

        try {
            while ((line = readLine(reader)) != null) {
                // Patterns are compiled anew for every line; a header line matching neither
                // pattern and not empty is ignored.
                if ((matcher = Pattern.compile("^HTTP/1.1 ([0-9]+) (.+)$")
                        .matcher(line)).find()) {
                    http_status = matcher.group(1);
                } else if ((matcher = Pattern.compile("^X-WNI-Result: (.+)$")
                        .matcher(line)).find()) {
                    /* OK/NG */
                    x_wni_result = matcher.group(1);
                } else {
                    if (line.length() == 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * ボディを受け取る
     * 
     * @param reader
     *            読み取り用ストリーム
     * @param dos
     *            書き込み用ストリーム
     * @return true: 成功 false: 失敗
     */
    private boolean readBody(BufferedReader reader, DataOutputStream dos) {
        // Streaming entry point: startup mode off, so only Data messages open a data block.
        return readBody(reader, dos, false);
    }

    /**
     * ボディを受け取る
     * 
     * @param reader
     *            読み取り用ストリーム
     * @param dos
     *            書き込み用ストリーム
     * @param isStartup
     *            起動時処理の場合true
     * @return true: 成功 false: 失敗
     */
    private boolean readBody(BufferedReader reader, DataOutputStream dos,
            boolean isStartup) {
        String line;
        // Holds the X-WNI-ID of the message being read and decides how its later lines are
        // treated; the start line "GET / HTTP/1.1" resets it for each new pushed message.
        String xWniId = "";
        Matcher matcher;

        try {

            // Runs until readLine returns null (end of stream, stop request or silence past
            // SOCKET_BREAK_TIMEOUT), then returns true; any exception inside returns false.
            while ((line = readLine(reader)) != null) {
                /* スタート行で新しいリクエストとしてX-WNI-IDをリセットする */
                if (line.compareTo("GET / HTTP/1.1") == 0) {
                    xWniId = "";
                    continue;
                }
                /* Dateヘッダー */
                else if ((matcher = Pattern.compile("^Date: (.+)$")
                        .matcher(line)).find()) {
                    // Each Date header is passed to DataManager as it arrives, before the data
                    // block it belongs to.
                    dataManager.setHttpDate(matcher.group(1));
                }
                /*
                 * X-WNI-IDヘッダー 地震の場合は"Data"
                 */
                else if ((matcher = Pattern.compile("^X-WNI-ID: (.+)$")
                        .matcher(line)).find()) {

                    // Kind of message: Keep-Alive is acknowledged through responseOk when its
                    // X-WNI-Time header arrives, and Data makes the following blank line open a
                    // data block.
                    xWniId = matcher.group(1);
                }
                /* X-WNI-Timeヘッダーがきたとき */
                else if (Pattern.compile("^X-WNI-Time: (.+)$")
                        .matcher(line).find()) {
                    /* X-WNI-IDがKeep-Aliveの場合 */
                    if (xWniId.compareTo("Keep-Alive") == 0) {
                        /* サーバーにレスポンスを送信 */
                        responseOk(dos);
                    }
                }

                /* Dataかつ空行の時、または起動時 */
                else if ((line.trim().isEmpty() || isStartup)
                        && (xWniId.compareTo("Data") == 0 || isStartup == true)) {
                    // Collects lines after one whose first character has code 2 (ASCII STX), up to
                    // and including the "9999=" line; reader.read() then consumes one more
                    // character after it. This inner loop calls reader.readLine directly, so the
                    // stop request and processing_time aren't checked until the block ends.
                    ArrayList<String> dataArray = new ArrayList<String>();
                    boolean isStart = false;

                    /* 区切り文字まで取得して、終了する */
                    while ((line = reader.readLine()) != null) {
                        if (line.isEmpty())
                            continue;
                        if (line.charAt(0) == 2) {
                            isStart = true;
                        } else if (isStart) {
                            dataArray.add(line);
                        }
                        if (Pattern.compile("^9999=$").matcher(line).find()) {
                            reader.read();
                            break;
                        }
                    }
                    /* サーバーにレスポンスを送信 */
                    responseOk(dos);

                    /* ワークデータ設定 */
                    dataManager.setQuakeInfo(dataArray);

                    /* 新発表かどうか検査 */
                    isNewQuake = true;
                    // isNewQuake is cleared only when both the training kind and the ND id equal
                    // those of the previous record.
                    if (cdKnrnShbt.compareTo(dataManager.getcdKnrnShbt()) == 0
                            && NDnmSkbQuake.compareTo(dataManager
                                    .getNDnmSkbQuake()) == 0) {
                        isNewQuake = false;
                    }

                    // The static ND id and kind are updated before any filtering below, so even a
                    // skipped training or cancel record becomes the reference for the next
                    // comparison and for getNDnmSkbQuake.
                    setNDnmSkbQuake(dataManager.getNDnmSkbQuake());
                    cdKnrnShbt = dataManager.getcdKnrnShbt();
                    float fMag = dataManager.getfMagnitude();
                    String maxScale = dataManager.getMaxScale();
                    String strMaxKSK = maxScale;
                    // Turns a scale code into a number: leading zeros are stripped, '+' becomes
                    // ".5" and '-' becomes ".0", empty and "98" give 0.0 and "99" gives 0.5; "05+"
                    // becomes "5+" then 5.5, "06-" becomes "6.0". Any other non-numeric text makes
                    // Float.valueOf throw, ending readBody with false.
                    if ((matcher = Pattern.compile("^0+([0-9]+.*)")
                            .matcher(strMaxKSK)).matches()) {
                        strMaxKSK = matcher.group(1);
                    }
                    strMaxKSK = strMaxKSK.replace("+", ".5");
                    strMaxKSK = strMaxKSK.replace("-", ".0");
                    strMaxKSK = strMaxKSK.isEmpty() ? "0.0" : strMaxKSK
                            .equals("98") ? "0.0" : strMaxKSK.equals("99") ? "0.5"
                            : strMaxKSK;

                    float fMaxKSK = Float.valueOf(strMaxKSK).floatValue();

                    String estScale = dataManager.getEstScale();
                    String strPointKSK = estScale;
                    // Same conversion for the point scale, except that "99" maps to 0.0 here
                    // instead of 0.5.
                    if ((matcher = Pattern.compile("^0+([0-9]+.*)")
                            .matcher(strPointKSK)).matches()) {
                        strPointKSK = matcher.group(1);
                    }
                    strPointKSK = strPointKSK.replace("+", ".5");
                    strPointKSK = strPointKSK.replace("-", ".0");
                    strPointKSK = strPointKSK.isEmpty() ? "0.0" : strPointKSK
                            .equals("98") ? "0.0" : strPointKSK.equals("99") ? "0.0"
                            : strPointKSK;

                    float fPointKSK = Float.valueOf(strPointKSK).floatValue();

                    if (TextUtils.equals(previousEstScale,
                            dataManager.getEstScale())) {
                    }
                    // Stored after the comparison so the next record is checked against this one's
                    // estimated scale.
                    previousEstScale = estScale;

                    // Kind code "20" marks the record as training, which later gates both the
                    // handler message and the notification on the user's training setting.
                    boolean isTraining = "20".equals(cdKnrnShbt);

                    /* 気象庁訓練とそのキャンセルは通知しない */
                    if (KUNREN_SYUBETSU_JMA_TRAINING_CANCEL.equals(cdKnrnShbt)
                            || KUNREN_SYUBETSU_JMA_TRAINING.equals(cdKnrnShbt)) {
                        // The block was already acknowledged and stored in DataManager, so
                        // continue only skips the popup, history and notification steps.
                        continue;
                    }

                    L10SApplication application;
                    NotifiedL10s notifiedL10s;
                    // キャンセルかどうか
                    boolean isCancel = false;

                    // A cancel counts only if the same ND id was notified earlier
                    // (findNotifiedL10s); otherwise it's dropped. The lookup uses the static id
                    // just set from this record.
                    if (KUNREN_SYUBETSU_CANCEL.equals(cdKnrnShbt)
                            || DENBUN_SYUBETSU_CANCEL.equals(dataManager
                                    .getcdDnbnShbt())) {
                        application = L10SApplication.getInstance();
                        notifiedL10s = application
                                .findNotifiedL10s(getNDnmSkbQuake());
                        if (notifiedL10s == null) {
                            continue; // ポップアップは不要
                        } else {
                            isCancel = true;// キャンセル
                        }
                    } else {
                        notifiedL10s = null;
                    }

                    UtilProf prof = new UtilProf(context, true);
                    // isPop needs the converted scales, the magnitude and the quake time; a cancel
                    // bypasses its thresholds but not its 10-minute age limit.
                    boolean isPopupValue = isPop(fMaxKSK, fPointKSK, fMag,
                            dataManager.getQuakeTime(), isCancel);

                    if (isPopupValue) {
                        // Non-cancel, non-training popups are recorded with announce date, ND id
                        // and epicentre name so a later cancel can find them; the name is null
                        // when the centre code is unknown, and nothing is recorded without an
                        // announce date.
                        if (!isCancel && !isTraining) {
                            // ポップアップしたものをとっておく
                            String name = null;
                            EqCenter center = EqCenter.fromCode(dataManager
                                    .getQuakeCenter());
                            if (center != null) {
                                name = center.name;
                            }
                            if (dataManager.getDtAnnounced() != null) {
                                L10SApplication.getInstance()
                                        .updateNotifiedL10s(
                                                new NotifiedL10s(dataManager
                                                        .getDtAnnounced(),
                                                        dataManager
                                                                .getNDnmSkbQuake(),
                                                        name));
                            }
                        }
                        // Saving this record lets isPop suppress repeats with the same ND id and
                        // estimated scale; training records are saved only when the training
                        // setting is on.
                        if (!isTraining
                                || prof.getTrainingOnOff()) {
                            // 今回の地震をポップアップさせた履歴を残す
                            prof
                                    .setPreviousNotifiedL10SInfo(new L10SData(
                                            getNDnmSkbQuake(), maxScale,
                                            estScale, fMag));
                        }

                        // arg1 tells the handler whether the record came from startup; on the
                        // streaming path firstQuake keeps characters 4 to 13 of the ND id, the
                        // 10-character length that equalsFirstQuake parses as yyMMddHHmm.
                        if (dataManager.getHandler() != null) {
                            Message msg = new Message();
                            msg.what = 0;
                            if (isStartup) {
                                msg.arg1 = MainActivity.ARG1_NOT_FIRST_L10S_DATA;
                            } else {
                                msg.arg1 = MainActivity.ARG1_FIRST_L10S_DATA;
                                firstQuake = NDnmSkbQuake.substring(4, 14);
                            }
                            // Equivalent to !isTraining || getTrainingOnOff(): real records always
                            // go to the handler, training ones only with the setting on.
                            if (!isTraining
                                    || isTraining && prof.getTrainingOnOff()) {
                                // 訓練ONのときのみ実施、OFFのときは実施しない
                                dataManager.getHandler().sendMessage(msg);
                            }
                        }
                    }

                    // Computed after the popup step because the notification reuses isPopupValue
                    // and the cancel lookup result.
                    boolean actionNeeded = isActionNeeded(isStartup,
                            isCancel, notifiedL10s, isPopupValue,
                            isTraining,
                            prof.getTrainingOnOff());

                    // Posts a notification only when no handler is registered at this moment, so a
                    // record goes either to the UI handler or to the system notification.
                    if (actionNeeded

                            && dataManager.getHandler() == null) {
                        String publisher;
                        // A cancel reuses the area name stored with the original notification;
                        // otherwise the epicentre name is used, or the fixed "不明" text when the
                        // code is unknown.
                        if (isCancel) {
                            publisher = notifiedL10s.getAreaName();
                        } else {
                            EqCenter center = EqCenter.fromCode(dataManager
                                    .getQuakeCenter());
                            publisher = center != null ? center.name : "不明";
                        }

                        // Date parts come from fixed positions: getDQuakeKnc as yyyyMMdd (year
                        // 0-4, month 4-6, day 6-8) and getTQuakeKnc as HHmm (hour 0-2, minute
                        // 2-4); the notification id is derived from the ND id so a cancel maps to
                        // the same id as the original.
                        L10SApplication
                                .getInstance()
                                .showNotification(
                                        "地震津波の会",
                                        new NotificationMessageBuilder()
                                                .withDate(
                                                        Integer
                                                                .parseInt(dataManager
                                                                        .getDQuakeKnc()
                                                                        .substring(
                                                                                0,
                                                                                4)),
                                                        Integer
                                                                .parseInt(dataManager
                                                                        .getDQuakeKnc()
                                                                        .substring(
                                                                                4,
                                                                                6)),
                                                        Integer
                                                                .parseInt(dataManager
                                                                        .getDQuakeKnc()
                                                                        .substring(
                                                                                6,
                                                                                8)),
                                                        Integer
                                                                .parseInt(dataManager
                                                                        .getTQuakeKnc()
                                                                        .substring(
                                                                                0,
                                                                                2)),
                                                        Integer
                                                                .parseInt(dataManager
                                                                        .getTQuakeKnc()
                                                                        .substring(
                                                                                2,
                                                                                4)))
                                                .withArea(publisher)
                                                .withMagnitude(fMag)
                                                .withEstimateScale(estScale)
                                                .withMaxScale(maxScale)
                                                .withTraining(isTraining)
                                                .withCancel(isCancel).build(),
                                        "main",
                                        "0",
                                        true,
                                        "0",
                                        true,
                                        isCancel,
                                        UtilConvert
                                                .convertNDIdtoNotifyId(dataManager
                                                        .getNDnmSkbQuake()));
                    }
                }
            }
        } catch (Exception e) {
            // A parse, substring or write failure anywhere in the loop ends stream processing, and
            // getLogin then returns false.
            return false;
        }
        return true;
    }

    /**
     * 改行されるまで１行を受け取る
     * 
     * @param reader
     *            読み取り用ストリーム
     * @return 受信した行。終了時はnull
     */
    private String readLine(BufferedReader reader) {
        // Wraps reader.readLine so a timeout doesn't end the stream by itself: on each timeout it
        // retries unless a stop was requested or SOCKET_BREAK_TIMEOUT ms have passed since
        // processing_time. Returns null for end of stream, stop request, silence limit or any
        // other IOException, and every caller treats null as end of input.
        String result = null;
        while (true) {
            try {
                if (recv_sock != null) {
                    // 180001 ms on the socket; on the HTTP startup path recv_sock is null and the
                    // client's own 30 s read timeout applies.
                    recv_sock.setSoTimeout(SOCKET_BREAK_TIMEOUT + 1);
                }

                result = reader.readLine();

                // Only a real line refreshes processing_time, so the silence limit counts from the
                // last data received.
                if (result != null) {
                    processing_time = new Date().getTime();
                }
                // Checked after a successful read too, so a line that arrives while a stop is
                // pending is discarded.
                if (settingInfo.waitReceiveState == SettingInfo.RECEIVE_STATE_STOP_REQUEST) {
                    return null;
                }
                break;
            } catch (SocketTimeoutException e) {
                if (settingInfo.waitReceiveState == SettingInfo.RECEIVE_STATE_STOP_REQUEST) {
                    return null;
                }
                long now = new Date().getTime();
                // With the socket timeout at 180001 ms, the first timeout usually comes at least
                // 180000 ms after the last line, so it ends the read.
                if (now - processing_time >= SOCKET_BREAK_TIMEOUT) {
                    return null;
                } else {
                    continue;
                }
            } catch (IOException e) {
                return null;
            }
        }
        return result;
    }

    /**
     * ポップアップすべきかどうかを返す
     * 
     * @param fMaxKSK
     *            国内最大震度
     * @param fPointKSK
     *            点震度
     * @param fMag
     *            マグニチュード
     * @param dTime
     *            発表時間
     * @return true: ポップアップする,false: ポップアップしない
     */
    private boolean isPop(float fMaxKSK, float fPointKSK, float fMag,
            long dTime, boolean isCancel) {
        // Order matters: stale records never pop up, a cancel always does, a repeat of the last
        // popped ND id pops up only if its estimated scale changed, and anything else must pass
        // one of three thresholds.
        UtilProf utilProf = new UtilProf(context, true);

        /* 現在時刻 - 発表日時の差が10分以内のみ */
        if (System.currentTimeMillis() > (dTime + VALID_QUAKETIME)) {
            return false;
        }

        /* キャンセル電文は常にtrue */
        if (isCancel) {
            return true;
        }

        /* 今までにポップアップさせた履歴があれば、それとの震度などの比較で判断する */
        L10SData previous = utilProf.getPreviousNotifiedL10SInfo();
        // Compared with the record last saved by readBody; TextUtils.equals treats two nulls as
        // equal.
        if (previous != null
                && TextUtils.equals(previous.getNdid(), dataManager
                        .getNDnmSkbQuake())) {
            // ここから先は、IDは同じ（同じ地震に対しての情報）なので、予想震度に変化があればポップアップさせる。それ以外は抑制。
            return !TextUtils.equals(previous.getEstimateScale(),
                    dataManager.getEstScale());
        } else {
            /**
             * 表示条件分岐 1.国内最大震度 >= 表示最大震度
             * 2.点震度 >= 表示点震度
             * 3.マグニチュード >= マグニチュードマップ判断結果震度
             **/

            /* 1.国内最大震度 >= 表示最大震度 */
            if (fMaxKSK >= utilProf.getMaxScaleFloatValue()) {
                // The max-scale threshold is checked first, so a record passing it pops up
                // whatever its magnitude.
                return true;
            }

            /* 2.点震度 >= 表示点震度 */
            if (fPointKSK >= utilProf.getPointScaleFloatValue()) {
                return true;
            }

            /* 3.マグニチュード >= マグニチュードマップ判断結果震度 */
            String strMagnitude = utilProf.getMagnitude();
            // An empty magnitude setting is treated as "0" so it can still select a map entry.
            if (strMagnitude.equals("")) {
                strMagnitude = "0";
            }

            float fMagValue = 0F;
            String[] PopMMaps = context.getResources().getStringArray(
                    R.array.list_PopMMaps);
            // Each list_PopMMaps entry is "key:value"; the entry whose key equals the setting
            // gives the minimum magnitude, so an entry "5:4.5" with setting "5" pops up at 4.5 or
            // above. With no matching key fMagValue stays 0 and any non-negative magnitude passes.
            for (String PopMMap : PopMMaps) {
                // Limit 2 splits only at the first ':', so the value part keeps any further
                // colons.
                String[] sData = PopMMap.split(":", 2);
                if (strMagnitude.equals(sData[0])) {
                    fMagValue = Float.valueOf(sData[1]);
                    break;
                }
            }

            return (fMag >= fMagValue) ? true : false;
        }
    }

    /**
     * サーバーにレスポンスOKを送信する。
     * 
     * @param dos
     *            書き込み用ストリーム
     * @return true: 成功 false: 失敗
     */
    private boolean responseOk(DataOutputStream dos) {
        // A null writer marks the startup path, where nothing is sent back.
        if (dos == null) {
            return false;
        }

        try {
            // The acknowledgement mirrors an HTTP response header: status line, X-WNI-Result OK,
            // protocol version, both time stamps and a closing blank line.
            dos.writeBytes("HTTP/1.1 200 OK\r\n");
            dos.writeBytes("X-WNI-Result: " + "OK" + "\r\n");
            dos.writeBytes("X-WNI-Protocol-Version: " + "2.1" + "\r\n");
            dos.writeBytes("Date: "
                    + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                            Locale.US).format(new Date()) + "\r\n");
            dos.writeBytes("X-WNI-Time: "
                    + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS",
                            Locale.JAPAN).format(new Date()) + "\r\n");
            dos.writeBytes("\r\n");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * ゲッター、セッター
     */
    public static String getNDnmSkbQuake() {
        return NDnmSkbQuake;
    }

    /**
     * These fields are static, so they persist beyond any single connection and are shared by
     * every caller of getInstance-style access.
     */
    public static void setNDnmSkbQuake(String ndnmskbquake) {
        NDnmSkbQuake = ndnmskbquake;
    }

    public static String getFirstQuake() {
        return firstQuake;
    }

    public static void setFirstQuake(String firstquake) {
        firstQuake = firstquake;
    }

    public static String getPreviousEstScale() {
        return previousEstScale;
    }

    public static void setPreviousEstScale(String estScale) {
        previousEstScale = estScale;
    }

    /**
     * ひとつ前の地震情報と最新の地震情報のND発表指示情報を比較する。 フォーマット:YYMMDDHHMM
     * 日時フォーマットの場合は比較し、時刻に差があるか検査をおこなう
     * 
     * @param sFirst
     *            ひとつ前の地震情報
     * @param sSecond
     *            最新の地震情報
     * @return true: 地震情報の電文を取得したことがある false: 地震情報の電文を取得したことがない
     */
    public static boolean equalsFirstQuake(String sFirst, String sSecond) {
        /* 文字列が同じなら即終了 */
        if (TextUtils.equals(sFirst, sSecond)) {
            // Identical strings, including two nulls, count as already received.
            return true;
        }

        /* 日時フォーマットの場合は時刻の差分を比較する */
        if (sFirst.length() == 10 && sSecond.length() == 10) {
            // For two 10-character values parsed as yyMMddHHmm, true only when sSecond is exactly
            // 60000 ms before sFirst, such as minutes 31 and 30 of the same hour; a parse failure
            // falls through to false.
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmm",
                    Locale.JAPAN);
            try {
                Date dFirstCal = df.parse(sFirst);
                Date dSecondCal = df.parse(sSecond);

                /* 2つ目が1分前ならtrue */
                if ((dFirstCal.getTime() - 60000) == dSecondCal.getTime()) {
                    return true;
                }
            } catch (ParseException e) {
                // no operation
            }
        }

        /* 地震情報の電文を取得したことがない */
        return false;
    }

    /**
     * Startup records never post a notification; a cancel posts only if the original notification
     * exists; anything else needs a popup decision and, for training, the training setting on.
     */
    private boolean isActionNeeded(boolean isStartup, boolean isCancel,
            NotifiedL10s notifiedL10s, boolean isPopupValue,
            boolean isTraining, boolean prefTrainingOnOff) {
        if (isStartup)
            return false;
        else if (isCancel)
            return notifiedL10s != null;
        else if (!isPopupValue)
            return false;
        else
            return !isTraining || prefTrainingOnOff;
    }

}
