/*
 * Persists app-wide preferences as one serialized object shared through a lazily loaded singleton.
 * getInstance reads the dump file from the settings directory on first use and falls back to
 * defaults if reading fails. Callers change public fields and then call flushToFile to write the
 * whole object back. Graph font size is stored as 2, 3 or 4 and translated to and from radio
 * button ids, and recent URLs are kept in a bounded list with the newest last.
 */
package com.ixvivik.kd;

import android.util.Log;

import com.kd.util.FileUtil;
import com.main.kdtesla.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/*
 * 앱 프로그램 자체의 설정을 담고 있는 내용들이다.
 */
public class ProgramSetting implements Serializable
{
    private static final long serialVersionUID = -6813758734317741162L;

    private final static String FILE_NAME = "programSetting.bdf";

    public boolean _showCalculator = false;
    public boolean _showCamera = false;
    public boolean _showSoundWave = false;
    private int _graphFontSize;
    public boolean _graphBackgroundColorInvert = false;
    public boolean _graphHeightFit2Screen = true;

    // Url을 통해서 진입한 경우에, 최근 사용기록 8개 보여줌
    public ArrayList<String> _recentOpenUrlList = null; // null이 아니어야 함.
    final private static int MAX_URL_COUNT = 8;

    public boolean _appFirstExecute_ContentUpdateConfirm = false;

    //새로운 버전이있을때 체크하기
    public boolean _onStart_CheckContentUpdate = false;

    /**
     * Static, so it is not serialized; it caches the object loaded by the first getInstance call.
     */
    private static ProgramSetting _instance = null;

    //Last written Bluetooth device's address
    public  String  _lastConnectedBTDeviceAddress = null;

    public static ProgramSetting getInstance()
    {
        if(_instance == null)
            _instance = readFromFile();

        return _instance;
    }

    /**
     * Any failure, including a missing file or a class mismatch, is logged and replaced by a fresh
     * default object. The URL list is then made non-null, because the constructor leaves it null.
     */
    private static ProgramSetting readFromFile()
    {
        ProgramSetting programSetting = null;
        try
        {
            Log.i("SK", "Load Program Setting from file");
            programSetting = (ProgramSetting)FileUtil.readObjectDumpFile(new File(AppGlobalVar.DIR_SETTING.getPath() + File.separator + FILE_NAME));
        }
        catch (Exception e)
        {
            Log.e("Critical", e.toString());

            programSetting = new ProgramSetting();  // Default 설정으로 고쳐준다.
        }

        if(programSetting._recentOpenUrlList == null)
            programSetting._recentOpenUrlList = new ArrayList<>();

        return programSetting;
    }

    public void flushToFile()
    {
        try
        {
            Log.i("SK", "Write Program Setting");
            // Concatenating the File uses its toString, which is its path, so this names the same
            // file that readFromFile reads. Write failures are only logged.
            FileUtil.writeObjectDumpFile(this, new File(AppGlobalVar.DIR_SETTING+File.separator+FILE_NAME), true);
        }
        catch (Exception e)
        {
            Log.e("Critical", "ProgramSetting 저장에 실패했습니다.");
        }
    }

    public ProgramSetting()
    {
        // 0 matches none of the radio ids, so the default branch sets the size to 3.
        setFontSizeByRadioButtonId(0);
    }


    public void setFontSizeByRadioButtonId(int radioBtnId)
    {
        switch (radioBtnId)
        {
            case R.id.radio_graph_font_20:
                _graphFontSize = 2;
                break;
            case R.id.radio_graph_font_30:
                _graphFontSize = 3;
                break;

            case R.id.radio_graph_font_40:
                _graphFontSize = 4;
                break;

            default:
                _graphFontSize = 3;
                break;
        }
    }

    /**
     * Any stored size other than 2 or 4 maps to the 30 button, matching the setter's default.
     */
    public int getRadioButtonIdFromFontSize()
    {
        switch (_graphFontSize)
        {
            case 2:
                return R.id.radio_graph_font_20;
            case 4:
                return R.id.radio_graph_font_40;

            default:
                return R.id.radio_graph_font_30;
        }
    }

    /**
     * Moves an existing URL to the end instead of duplicating it, then drops entries from the
     * front (the oldest) until at most 8 remain, so a ninth distinct URL removes index 0. Requires
     * a non-null list, which readFromFile ensures.
     */
    public void pushUrlCache(String url)
    {
        _recentOpenUrlList.remove(url);

        _recentOpenUrlList.add(url);

        // 항상 8개만 유지하겠다
        int eraseQuantity = _recentOpenUrlList.size() - MAX_URL_COUNT;
        for(int i = 0; i < eraseQuantity; ++i)
        {
            _recentOpenUrlList.remove(0);
        }
    }
}
