/*
 * Runs a foreground service that logs in to the server on a background thread and restarts that
 * thread when it ends. onStartCommand posts the ongoing notification, loads the stored mail
 * address and password, replaces any running communication thread and starts a timer. Every 10
 * seconds the timer rereads the credentials and starts a new communication thread if the old one
 * has terminated. Each pass of the communication thread restarts a second thread that fetches
 * startup data and reports to MainActivity's handler, then fetches the server list and logs in,
 * waiting 10 seconds after a failure. SettingInfo.waitReceiveState is shared: onDestroy writes a
 * stop request, and the communication thread sets the stopped state when it ends.
 */
package com.renvanix.l10s.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.renvanix.l10s.L10SApplication;
import com.renvanix.l10s.R;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.common.DataManager;
import com.renvanix.l10s.common.PendingIntentCompat;
import com.renvanix.l10s.common.SettingInfo;
import com.renvanix.l10s.common.UtilAudio;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.common.WniManager;
import com.renvanix.l10s.notification.Notification;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class BgService extends Service {
    private static final String TAG = "BgService";

    /**
     * Startup data is given up after this many retries, so at most four attempts are made, three
     * seconds apart.
     */
    private static final int MAX_STARTUP_RETRY = 3;
    /**
     * Wait after a failed server list fetch or login before the communication loop tries again.
     */
    private static final long CONNECTION_RETRY_WAIT_MS = TimeUnit.SECONDS.toMillis(10);

    private SettingInfo settingInfo = SettingInfo.getInstance();
    private DataManager dataManager = DataManager.getInstance();
    /**
     * Period of the keep-alive timer in milliseconds: 1000 * 10 is 10 seconds, and the first tick
     * runs at once.
     */
    final int INTERVAL_PERIOD = 1000 * 10;
    private Thread mCommunicationThread = null;
    private Thread mStartupCommunicationThread = null;
    public MediaPlayer mMediaPlayer = null;
    public Timer mTimer = null;
    private UtilProf utilProf = null;
    /**
     * Read by the communication thread on each pass, and refreshed by onStartCommand and by every
     * timer tick.
     */
    private String account = null;    //メールアドレス
    private String password = null;    //パスワード
    private int timerCount = 0;
    private L10SApplication mL10SApplication = null;

    /**
     * サービスが起動されたタイミングで呼び出される
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        String appName = context.getString(R.string.app_name);

        // メイン画面に遷移するPendingIntentを設定
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(this, MainActivity.class),
                PendingIntentCompat.addFlagImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

        // 通知の設定
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Notification.BG_SERVICE.getId())
                .setContentTitle(appName)
                .setSmallIcon(R.drawable.icon_qtpush_small)
                .setContentText(getString(R.string.notification_message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);
        // Posts the ongoing notification with id 1; after startForegroundService, as the boot
        // receiver uses from Android 8, the service has to do this soon after it starts.
        startForeground(1, builder.build());

        mL10SApplication = (L10SApplication) getApplication();
        utilProf = new UtilProf(this);
        //メールアドレス、パスワードの取得
        account = utilProf.getMailAddress();
        password = utilProf.getPassword();

        //DataManagerにサービスのコンテキストを設定
        dataManager.setContext(this);
        //登録済み地域のメッセージを表示するためにtableを読んでおく
        dataManager.readTable();

        //既にthreadが起動してるならThreadを殺す
        if(this.mCommunicationThread != null && this.mCommunicationThread.isAlive()){
            // join waits at most one millisecond, so the old thread may still be finishing while
            // the new one starts; the interrupt makes a pending Thread.sleep throw and end its
            // run.
            try{
                this.mCommunicationThread.interrupt();
                this.mCommunicationThread.join(1);
            }catch(Exception ex){}
        }

        this.mCommunicationThread = new Thread(new CommunicationThread(this));
        this.mCommunicationThread.start();

        //定期的にthreadの生存チェックをするTimer
        startTimer();

        // START_STICKY has the system recreate the service after it is killed, which runs this
        // method again; the intent is never read, so a restart without one still rebuilds the
        // thread and timer.
        return START_STICKY;
    }

    /**
     * サービスが終了または命令が処置されるタイミングで呼び出される
     */
    @Override
    public void onDestroy() {
        //音量をもとに戻す
        UtilAudio _utilAudio = (settingInfo != null) ? settingInfo.utilAudio : null;
        if(_utilAudio != null){
            _utilAudio.setOriginalVol();
        }

        //RenvaNix Thread Finish
        settingInfo.waitReceiveState = SettingInfo.RECEIVE_STATE_STOP_REQUEST;
        // The stop request written just above is checked by the communication thread after each
        // login, so a thread that outlives this one-millisecond join still returns instead of
        // looping.
        if(this.mCommunicationThread != null){
            try{
                this.mCommunicationThread.interrupt();
                // As in onStartCommand, the main thread does not wait: a thread blocked on the socket
                // ends with the server's next line, once it sees the stop request.
                this.mCommunicationThread.join(1);
            }catch(InterruptedException e){}
        }
        this.mCommunicationThread = null;
        // The startup thread may be sleeping between retries; the interrupt ends that sleep and so
        // its run.
        if (this.mStartupCommunicationThread != null){
            try{
                this.mStartupCommunicationThread.interrupt();
                this.mStartupCommunicationThread.join(1);
            }catch(InterruptedException e){}
        }
        this.mStartupCommunicationThread = null;

        //Timer起動中なら停止
        if(mTimer != null){
            try{
                // Cancelling stops threadKeepAlive, which would otherwise start a new
                // communication thread within 10 seconds of it ending.
                mTimer.cancel();
                mTimer.purge();
            }catch(Exception ex){}
        }
        mTimer = null;

        super.onDestroy();
    }

    /**
     * 最近使ったアプリの一覧からタスクが削除された際に呼び出される
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // スレッドとタイマーは停止しない
        super.onTaskRemoved(rootIntent);
        // startTimer does nothing while a timer exists, so this only starts one when none is
        // running.
        startTimer();
    }

    /*****************************************************************
     *
     * Thread、Timer関連
     *
     *
     *****************************************************************/
    //threadが死んでないかをチェックして、死んでたら再生成する
    private void threadKeepAlive(){
        // Created here when null, so the timer tick works even if onStartCommand has not set it.
        if(utilProf == null){
            utilProf =  new UtilProf(this);
        }
        //メールアドレス、パスワードの取得
        this.account = utilProf.getMailAddress();
        this.password = utilProf.getPassword();

        //RenvaNix Thread
        if(mCommunicationThread == null || this.mCommunicationThread.getState() == Thread.State.TERMINATED){
            // A thread that returned after a failed login or a stop request, or ended on an
            // exception, is TERMINATED and is replaced here, so the login loop resumes within one
            // timer period.
            this.mCommunicationThread = new Thread(new CommunicationThread(this));
            mCommunicationThread.start();
        }
    }

    /**
     * Timerを起動させて、定期的にthreadの生存チェックをさせる
     */
    private void startTimer(){
        // Keeps a single Timer, as both onStartCommand and onTaskRemoved call this.
        if(null != mTimer) return;

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                threadKeepAlive();
            }
        }, 0, INTERVAL_PERIOD);
    }

    /*****************************************************************
     *
     * Binder
     *
     *
     *****************************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        return new BgServiceBinder();
    }

    /**
     * 外部からのService起動用の定型Binderクラス
     * Binderに切って貼って、そのClassのGetServiceをそのServiceにしてやるだけ
     *
     */
    public class BgServiceBinder extends Binder {
        /**
         * サービスインスタンス取得
         * @return BgService
         */
        public BgService getService() {
            // Returns the outer service instance, so bound clients call its public members
            // directly.
            return BgService.this;
        }
    }
    /*****************************************************************
     *
     * Thread クラス
     *
     *****************************************************************/
    /**
     * 他の情報を受けるための初期通信を行う
     */
    class StartupCommunicationThread implements Runnable {
        Context _context = null;

        public StartupCommunicationThread(Context context){
            this._context = context;
        }

        public void run(){

            try{
                WniManager _manager = WniManager.instantiate( BgService.this );

                int failCounter = 0;
                // Trace: failures 1, 2 and 3 each sleep 3 seconds; the fourth makes the count 4,
                // above MAX_STARTUP_RETRY, and the thread gives up.
                while (!_manager.getStartupData()) {
                    failCounter++;
                    if (failCounter > MAX_STARTUP_RETRY) {
                        //全ての再接続リトライに失敗した
                        if (mL10SApplication != null) {
                            //MainActivityでリトライに失敗したことを判断できるようにする
                            mL10SApplication.setStartupRetryFinished(true);
                        }
                        // メインアクティビティが破棄されていたら、表示すらされない
                        if(!dataManager.getMainActivityActive()) return;

                        // Stored in DataManager, then postMessageStartupHandler has MainActivity
                        // show it.
                        String error = "接続できませんでした。\n\n再接続していますので、\nしばらくお待ち下さい。";
                        dataManager.setErrMsg(error);
                        MainActivity.postMessageStartupHandler();
                        return;
                    }
                    // リトライ
                    Thread.sleep(3000);
                }

                // メインアクティビティが破棄されていたら、通知しない
                if(!dataManager.getMainActivityActive()) return;
                // データ取得完了をハンドラに通知
                if (dataManager.getHandler() != null) {
                    Message msg = new Message();
                    // Tells the handler kept in DataManager that startup data arrived.
                    msg.what = MainActivity.WHAT_FIRST_BOOT;
                    msg.arg1 = MainActivity.ARG1_NOT_FIRST_L10S_DATA;
                    dataManager.getHandler().sendMessage(msg);
                }

            }catch(InterruptedException e){}
        }
    }

    class CommunicationThread implements Runnable {
        Context _context = null;

        public CommunicationThread(Context context){
            this._context = context;
        }

        public void run(){
            try{
                WniManager _manager = WniManager.instantiate( BgService.this );
                while (true) {

                    if(TextUtils.isEmpty(account) || TextUtils.isEmpty(password)){
                        // Without both credentials the loop polls each second; the timer refreshes
                        // them from UtilProf every 10 seconds, so newly saved credentials are
                        // picked up.
                        Thread.sleep(1000);
                        continue;
                    }

                    // 初期データ取得スレッドを起動し直す
                    if (mStartupCommunicationThread != null && mStartupCommunicationThread.getState() != Thread.State.TERMINATED) {
                        try {
                            mStartupCommunicationThread.interrupt();
                            mStartupCommunicationThread.join(1);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Each pass starts a fresh startup-data thread, interrupting one that is still
                    // running first.
                    mStartupCommunicationThread = new Thread(new StartupCommunicationThread(BgService.this));
                    mStartupCommunicationThread.start();

                    // Marks a login in progress; onDestroy overwrites it with the stop request
                    // checked below.
                    settingInfo.waitReceiveState = SettingInfo.RECEIVE_STATE_WAITING;


                    //ログイン試行
                    //1.サーバーリスト取得
                    if(!_manager.getServerList()){
                        Thread.sleep( CONNECTION_RETRY_WAIT_MS );
                        continue; //リトライ
                    }

                    //2.ログイン
                    if(!_manager.getLogin(account, password)){
                        Thread.sleep( CONNECTION_RETRY_WAIT_MS );
                        continue; //リトライ
                    }

                    //再接続の完了を待たずに終了
                    if (settingInfo.waitReceiveState == SettingInfo.RECEIVE_STATE_STOP_REQUEST) {
                        // A stop request set while logging in ends the loop here, and the finally
                        // block then records the stopped state.
                        return;
                    }

                    //3.ログイン結果の確認
                    if(_manager.x_wni_result.compareTo("OK") != 0){
                        // Any result other than exactly OK stores this error and ends the thread,
                        // which the keep-alive timer replaces within 10 seconds; on OK the loop
                        // runs again from the top.
                        String error = "ログインできませんでした。しばらく時間をおいてから再度お試しください。";
                        dataManager.setErrMsg(error);
                        return;
                    }
                }

            }catch(Exception e){
            } finally {
                // Runs however run ends, including the interrupts and exceptions swallowed above,
                // so the shared state does not stay WAITING after the thread stops.
                settingInfo.waitReceiveState = SettingInfo.RECEIVE_STATE_STOP;
            }
        }

    }
}
