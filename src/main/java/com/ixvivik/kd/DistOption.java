/*
 * Decides whether a connected interface or wireless sensor needs new firmware, and patches a digit
 * placeholder inside a firmware image. IsUpdate compares the device's current version with a
 * per-type latest version. As a side effect it fills the static filename fields and
 * isnumberupdate, which callers must read after the call and before the next one.
 * freelinkerbin_bt_name_change edits the caller's byte array in place. The remaining constants are
 * shared names, encodings and locations used elsewhere in the app.
 */
package com.ixvivik.kd;

import android.util.Log;

import com.welsano.SMBLDevice;
import com.welsano.WirelessDevice;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SENSOR_ID_CODE;

public class DistOption {
  public static final String DefaultFolderName = "ScienceCube";
  public static final String DefaultReportTemplateName = "report_template";

  // Language setting
  public static final String LANGUAGE_KOREAN = "korea"; //한국어
  public static final String LANGUAGE_ENGLISH = "english"; //영어
  public static final String LANGUAGE_JAPANESE = "japanese"; //일본어
  public static final String LANGUAGE_VIETNAM = "vietnam"; //베트남어
  public static final String LANGUAGE_CHINESE = "chinese"; //중국어
  public static final String LANGUAGE_SPANISH = "spanish"; //스페인어
  public static final String LANGUAGE_TURKISH = "turkish"; //터키어

  // 감지기 다국어 설정
  public static final String ENCODING_KOREAN  = "EUC-KR"; //한국어
  public static final String ENCODING_ENGLISH = "UTF-8"; //영어
  public static final String ENCODING_JAPANESE = "UTF-8"; //일본어
  public static final String ENCODING_VIETNAM = "UTF-8"; //베트남어
  public static final String ENCODING_CHINESE = "UTF-8"; //중국어
  public static final String ENCODING_SPANISH = "UTF-8"; //스페인어
  public static final String ENCODING_TURKISH = "UTF-8"; //터키어

  public static final String DIST_DATE = "2024.11.13";

  /**
   * Set only by IsUpdate: true only when a FREELINKER2 update is offered and the current version
   * equals Freelinker2_firmwareLastVersion_bt_namechange.
   */
  public static boolean isnumberupdate = false;
  public static final String APP_MARKET_LINK = System.getProperty("kdtesla.store_url", "https://play.google.com/store/apps/details?id=com.main.kdtesla"); // 구글 플레이

  /**
   * Output of IsUpdate for SMARTLINKER and SMARTSENSORBOX. It is reset to an empty string at the
   * start of every call.
   */
  public static String FirmwareFilenameA;
  public static final String S1_FirmwareFilenameA = "smartlinker_frimware_a.bin";
  public static final int S1_FirmwareLastVersion = 20160203;
  public static String FirmwareFilenameB;
  public static final String S1_FirmwareFilenameB = "smartlinker_frimware_b.bin";

  /**
   * Output of IsUpdate for FREELINKER2, MAX_CUBE_TAB_PLUS, SMARTCART and KD_WEATHER. For the last
   * two it is filled even though no update is reported.
   */
  public static String FirmwareFilenamefornewinterface;
  public static final String S2_FirmwareFilenameA = "smartlinker2_frimware_a.bin";
  public static final int S2_FirmwareLastVersion = 20160203;
  public static final String S2_FirmwareFilenameB = "smartlinker2_frimware_b.bin";

  public static final String CONTENT_DOWNLOAD_URL = System.getProperty("kdtesla.content_url", "http://file.sciencecube.com/sharp/");

  public static final String CONTENT_DOWNLOAD_SENSOR_MANUAL = "sensor_manual"; //센서매뉴얼 폴더

  public static final String SensorInfoFileName = "SMBLSensors.xml";

  public static final int Freelinker2_firmwareLastVersion = 20220530;
  public static final String freelinker2_firmwarefilename = "freelinker2_firmware.bin";
  public static final int Freelinker2_firmwareLastVersion_bt_namechange = 20200612;

  /**
   * A latest version of zero makes IsUpdate return false for this type, because its final check
   * rejects zero.
   */
  public static final int SMARTCART_FirmwareLastVersion = 0;
  public static final String SMARTCART_FirmwareFileName = "smart_cart_firmware.bin";

  public static final int Maxcubetabplus_firmwareLastVersion = 20221125;
  public static final String max_cube_tab_plus_firmwarefilename = "maxcube_tabplus_firmware.bin";

  public static final int KD_WEATHER_FirmwareLastVersion = 0;
  public static final String KD_WEATHER_FirmwareFileName = "kd_weather_firmware.bin";

  public static final String CONTENT_DOWNLOAD_LIST = "resource_files.xml";
  public static final String CONTENT_DOWNLOAD_LIST_TEMP = "resource_files_temp.xml";

  /**
   * 무선센서 버전확인
   * @param sensorID 새로 확인 센서.
   * @return 최신 버전.
   */
  public static int getNewWirelessVersion(SENSOR_ID_CODE sensorID){
    int newVersion = 0;
    // The returned instance is discarded; only the call is made before the static version lookup
    // on the next line.
    WirelessDevice.WLSensorUtil.getInstance();
    newVersion = WirelessDevice.WLSensorUtil.getSensorFimwareversion(sensorID);
    return newVersion;
  }

  public static final String sinewave_3khz = "sinewave3khz10sec.wav";
  public static final String defaultUriPath = "content://com.android.externalstorage.documents/document/primary%3ADownload";

  /**
   * Returns true when a newer firmware exists for itype. Dedicated branches run first for wireless
   * sensors, FREELINKER2 and MAX_CUBE_TAB_PLUS. Every other type passes the two version-range
   * guards and then the switch.
   */
  public static boolean IsUpdate(InterfaceType itype, int CurVer,SMBLDevice sensor) {
    Log.d("kbm", "IsUpdate = " + CurVer + " ,name =" + itype.Name);

    // Clears the previous call's outputs so that a false result never leaves a stale filename or
    // flag behind.
    FirmwareFilenamefornewinterface = "";
    FirmwareFilenameA = "";
    FirmwareFilenameB = "";
    isnumberupdate = false;

    int FirmwareLastVersion = 0;
    int NewWirelessVersion = 0;

    if(itype == InterfaceType.WIRELESSSENSOR){
      WirelessDevice wdevice = (WirelessDevice) sensor;
      // Looks up the latest version for the sensor code at the last-connected index. Only a
      // strictly greater value counts, so equal versions return false and no filename is set.
      NewWirelessVersion = getNewWirelessVersion(wdevice.getWirelessSensorCodesIndex(wdevice.lastConnectSensorIndex));
      if(NewWirelessVersion > CurVer)
        return true;
      else
        return false;
    }

    if(itype == InterfaceType.FREELINKER2){
      Log.d("sjh","FREELINKER2 최신 펌웨어 버전 = "+ Freelinker2_firmwareLastVersion);
      if(Freelinker2_firmwareLastVersion > CurVer){
        // Example: when CurVer equals the bt-namechange constant, the flag becomes true. Any other
        // older version leaves it false.
        if(CurVer == Freelinker2_firmwareLastVersion_bt_namechange){
          isnumberupdate = true;
        } else {
          isnumberupdate = false;
        }
        Log.d("kbm", "is freelinker2  updata....");
        FirmwareFilenamefornewinterface = freelinker2_firmwarefilename;
        return true;
      }
      else{
        Log.d("kbm", "is freelinker2 no updata");
        return false;
      }
    }

    if(itype == InterfaceType.MAX_CUBE_TAB_PLUS){
      Log.d("sjh","MAX_CUBE_TAB_PLUS 최신 펌웨어 버전 = "+ Maxcubetabplus_firmwareLastVersion);
      if(Maxcubetabplus_firmwareLastVersion > CurVer){
        Log.d("kbm", "is MAX_CUBE_TAB_PLUS  updata....");
        FirmwareFilenamefornewinterface = max_cube_tab_plus_firmwarefilename;
        return true;
      }
      else {
        Log.d("kbm", "is MAX_CUBE_TAB_PLUS no updata");
        return false;
      }
    }

    // versions inside these ranges are never offered an update
    if(CurVer > 200000000 && CurVer <= 220180101){
      return false;
    }
    if(CurVer > 20000000 && CurVer <= 20180101) {
      return false;
    }

    // Only the types listed here get a latest version; any other value falls to default and
    // returns false.
    switch (itype) {
      case SMARTLINKER:
        FirmwareLastVersion = S1_FirmwareLastVersion;
        FirmwareFilenameA = S1_FirmwareFilenameA;
        FirmwareFilenameB = S1_FirmwareFilenameB;
        break;

      case SMARTSENSORBOX:
        FirmwareLastVersion = S2_FirmwareLastVersion;
        FirmwareFilenameA = S2_FirmwareFilenameA;
        FirmwareFilenameB = S2_FirmwareFilenameB;
        break;

      case SMARTCART:
        FirmwareLastVersion = SMARTCART_FirmwareLastVersion;
        FirmwareFilenamefornewinterface = SMARTCART_FirmwareFileName;
        break;

      case KD_WEATHER:
        FirmwareLastVersion = KD_WEATHER_FirmwareLastVersion;
        FirmwareFilenamefornewinterface = KD_WEATHER_FirmwareFileName;
        break;

      default:
        FirmwareLastVersion = 0;
    }
    Log.d("sjh","FirmwareLastVersion : "+FirmwareLastVersion +" curver : "+ CurVer + " FirmwareFilenamefornewinterface : "+FirmwareFilenamefornewinterface );
    // Example: SMARTCART with CurVer -1 has 0 > -1, but the != 0 clause still makes the result
    // false.
    if(FirmwareLastVersion > CurVer && FirmwareLastVersion != 0)
      return true;
    else
      return false;
  }

  /**
   * Writes three ASCII digits of devicenumber over the "xxx" placeholder at a fixed offset in
   * bin_array. It returns false only if an exception occurs, for example an array too short for
   * the offsets. It returns true even when no placeholder was found.
   */
  public static boolean freelinkerbin_bt_name_change(byte[] bin_array, int devicenumber){

    Log.d("sjh", "freelinkerbin_bt_name_change 실행 ");
    try {
      Log.d("sjh", "devicenumber = " + devicenumber);
      // A 30-byte window that starts 15 bytes before the placeholder, used only for the before and
      // after log lines.
      byte[] name_array = new byte[30];

      for(int i = 0; i<name_array.length; i++)
        name_array[i] = bin_array[59736+i - 15];

      Log.d("sjh", "befor = " + new String(name_array));

      // ASCII digits of the device number (hundreds, tens, ones)
      byte hundreds = (byte) (devicenumber / 100 % 10 + 48);
      // Example: devicenumber 347 gives the bytes '3','4','7'. For 1234, the % 10 keeps only the
      // last three digits, giving '2','3','4'.
      byte tens = (byte) (devicenumber / 10 % 10 + 48);
      byte ones = (byte) (devicenumber / 1 % 10 + 48);

      // replace the "xxx" placeholder in the firmware name
      if (bin_array[59736] == 120 && bin_array[59737] == 120 && bin_array[59738] == 120) {
        // The replacement happens in place, so the caller's array holds the patched image. A
        // second call finds no "xxx" and leaves the bytes unchanged.
        bin_array[59736] = hundreds;
        bin_array[59737] = tens;
        bin_array[59738] = ones;
        Log.d("sjh", "해당위치 이름변경");
      }

      // Re-reads the same window after the patch so the log shows the changed bytes.
      for(int i = 0; i<name_array.length; i++)
        name_array[i] = bin_array[59736+i - 15];

      Log.d("sjh", "after = " + new String(name_array));

    } catch (Exception e){
      Log.e("sjh", "freelinkerbin_bt_name_change 에러",e);
      return false;
    }

    return true;
  }
}
