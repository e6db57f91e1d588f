/*
 * Polls the SDK for connection state on a java.util.Timer and reports each result to a listener on
 * the activity's UI thread. Each 100 ms tick counts down mtimecount, and only at zero does it call
 * SMTDetectSensor under a lock on the SDK object. __stop cancels the timer and clears bRun, so a
 * tick starting afterwards returns at once.
 */
package com.ixvivik.kd;

import android.app.Activity;
import android.util.Log;

import com.welsano.WELSANO;

import java.util.Timer;
import java.util.TimerTask;

//
// MicroBLSDK를 이용한 센서 연결 감지 작업 스레드
// 타이머의 스레드 이용
//
public class SensorDetectTimer {
    /**
     * Callbacks run on the UI thread: detection code -1 calls onConnectedInterface, 1 calls
     * onConnectedSensor, -2 calls onNotConnectedStatus, and any other code calls nothing.
     */
    public interface SensorDetectTimerTaskListener {

        void onConnectedInterface();

        void onConnectedSensor();

        void onNotConnectedStatus();

    }
    private final WELSANO mSDK;
    private Timer mTimer;
    private SensorDetectTimerTaskListener mListener;
    private Activity mParentActivity;
    private int mtimecount = 0;
    private int mfastmodecount = 0;
    private boolean bRun = false;

    SensorDetectTimer (Activity parent, WELSANO sdk, SensorDetectTimerTaskListener listener) {
        mSDK = sdk;
        mListener = listener;
        mParentActivity = parent;
    }
    public void __start(){
        mTimer = new Timer();
        // The first detection runs on the second tick, about 100 ms after start. The next seven
        // come 400 ms apart while mfastmodecount is still above zero, and after that they come
        // once per second.
        mtimecount = 2;
        mfastmodecount = 8;
        bRun = true;
        mTimer.schedule(createTimerTask(),0,100);

        Log.d("kbm","============== SMTDetectSensor : start = " + mtimecount);
    }

    public void __stop(){
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        bRun = false;
    }

    private TimerTask createTimerTask(){
        return new TimerTask(){
            @Override
            public void run() {

                int detectflg;
                Object device;
                if(bRun == false) return;

                mtimecount--;
                if(mtimecount > 0) return;

                mfastmodecount--;
                if(mfastmodecount > 0) mtimecount = 4;
                else mtimecount = 10; //1s

                synchronized(mSDK) {
                    detectflg = mSDK.SMTDetectSensor();
                    device = mSDK.mInterface.InterfaceDevice;
                }

                // The UI-thread check repeats this test because the SDK can close between the poll
                // and the posted runnable.
                if(true == mSDK.isClosed())
                {
                    return;
                }

                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An answer about an interface that has since been switched is dropped.
                        if (mSDK.isClosed() || device != mSDK.mInterface.InterfaceDevice) return;
                        if(detectflg == 1) mListener.onConnectedSensor();
                        else if(detectflg == -1) mListener.onConnectedInterface();
                        else if(detectflg == -2) mListener.onNotConnectedStatus();
                    }
                });
            }
        };
    }
}
