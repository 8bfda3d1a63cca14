/*
 * Device-information layer. init sets up telephony, the memory helper and the process id, keeps
 * the screen on, and registers a battery broadcast receiver and, if present, an ambient
 * temperature sensor whose readings fill shared fields. Getters read those fields or delegate to
 * MemoryUtility and DeviceInfo, and the memory getters return 0 or false until init has created
 * memoryUtility. An orientation listener, built lazily, is enabled in onStart and disabled in
 * onStop; each of its events re-reads the requested orientation and sends a callback only when
 * that changed to a landscape mode. onDestroy undoes the registrations made in init.
 */
package my.alvinex.common.base;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.util.DeviceInfo;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.util.MemoryUtility;
import my.alvinex.common.util.ProcessCollector;
import my.alvinex.common.util.ProcessItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMethod extends OldMethod {
    /**
     * Read by IsSupportGLES3 to choose between returning 0 and -1.
     */
    public static boolean IsSupportGLES3Value = true;
    public int Pid;
    public enum RotationSwitch
    {
        None,
        Left,
        Right
    }
    public RotationSwitch LastSwitch = RotationSwitch.None;
    public RotationSwitch CurSwitch = RotationSwitch.None;
    OrientationEventListener mOrEventListener;
    /**
     * Starts at -1, the value of SCREEN_ORIENTATION_UNSPECIFIED, so an unspecified first
     * orientation sends nothing.
     */
    private float LastScreenPortrait = -1;
    /**
     * Stays -1 until the first battery broadcast arrives; getBattery returns it unchanged.
     */
    int intLevel = -1;
    int intScale;
    private int temperature;
    /** 摄氏度 **/
    private float temperatureC;
    TelephonyManager tm;
    @Override
    public void init() {
        super.init();

        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // memoryUtility must exist before Pid is read, and every memory getter checks it for null,
        // so they return 0 or false if init has not run.
        memoryUtility = new MemoryUtility(this);
        Pid = memoryUtility.getPid();
        // A throw anywhere in this block skips the remaining registrations without reporting it.
        try
        {
            // 保持屏幕亮着
            this.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            // 注册广播接受者java代码
            IntentFilter filter_battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
            // soon after registering and then each change after that.
            registerReceiver(mBatInfoReveiver, filter_battery);


            SensorManager mgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> tempSensors = mgr.getSensorList(Sensor.TYPE_ALL);
            Sensor sensor = mgr.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            // Devices without an ambient temperature sensor skip this step, which leaves
            // temperatureC at 0.
            if(sensor != null){
                mgr.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        catch(Exception ex)
        {

        }
    }

    public void InitTemperatureListener()
    {
    }


    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // getStringType exists from API 20 on, so on older devices the temperature is never
            // updated.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                //判断是否含有TEMP关键字，有就是温度传感器
                if(event.sensor.getStringType().toUpperCase().indexOf("TEMP") > 0){
                    float CurrentTemperature = event.values[0];     //返回当前温度
                    setTemperatureC(CurrentTemperature);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /// 初始化屏幕方向的监听器
    public void InitOrientationListener()
    {
        // The rotation angle is ignored; each event only re-checks the requested orientation, and
        // isScreenPortrait filters out repeats.
        mOrEventListener = new android.view.OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int rotation) {
                isScreenPortrait();
                return;
            }
        };

    }

    public void InitPhoneOrientation()
    {
        isScreenPortrait();
    }

    public void isScreenPortrait()
    {
        // Reads the orientation the activity requested, not the physical rotation of the device.
        int irotation =  this.getRequestedOrientation();
        if(LastScreenPortrait == irotation)
        {
            return;
        }
        LastScreenPortrait = irotation;
        // Landscape sends "1" and reverse landscape sends "2". Any other value is remembered but
        // sends nothing, so a later return to landscape sends "1" again.
        switch(irotation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                sendCallback("onOrientationChanged", "1");
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                sendCallback("onOrientationChanged", "2");
                break;
        }
    }

    //获取温度信息
    public int getTemperature(){
        return temperature;
    }

    /**
     * 华氏温度
     *
     * @return
     */
    public float getTemperatureF() {
        // Works in hundredths: 25.04 °C is 77.072 °F, which rounds to 77.1 and is returned as
        // 7710.
        return (int) (getFloatOne((temperatureC * 9 / 5) + 32) * 100);
    }

    /**
     * 摄氏温度
     *
     * @return
     */
    public int getTemperatureC() {
        // 36.66 rounds to 36.7 and is returned as 3670; the result is 0 before any sensor reading.
        return (int) (getFloatOne(temperatureC) * 100);
    }

    /**
     * 四舍五入取一位小数
     *
     * @param f
     * @return
     */
    private float getFloatOne(float f) {
        // Rounds half up at the first decimal: 36.66 gives round(366.6) = 367, which becomes 36.7.
        return Math.round(f * 10) / (float) 10;
    }

    private void setTemperatureC(float temperatureC) {
        this.temperatureC = temperatureC;
    }


    //广播接收者java代码
    private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Taken before the action check, and set to -1 when the intent has no temperature
            // extra.
            temperature = intent.getIntExtra("temperature", -1);
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Missing extras give 0 for the level and 100 for the scale. The JSON carries the
                // raw values, for example {"intLevel":45,"intScale":100,"temperature":312}.
                intLevel = intent.getIntExtra("level", 0);// 获得当前电量
                intScale = intent.getIntExtra("scale", 100);// 获得手机总电量

                JSONObject json = new JSONObject();
                try {
                    json.put("intLevel", intLevel);
                    json.put("intScale", intScale);
                    json.put("temperature", temperature);
                    RestartLauncher.sendMessage(RestartLauncher.BATTERY_CALLBACK, json.toString());
                }
                catch(JSONException ex)
                {
                    LogUtil.error("通知电量json数据格式异常",ex);
                }
            }
        }
    };





    MemoryUtility memoryUtility;


    public int CheckProgress(String processName)
    {

        // The process list is collected on every call, even when memoryUtility is null and 0 is
        // returned.
        final List<ProcessItem> list = new ProcessCollector().collect(getPackageManager());
        if(memoryUtility != null)
            return memoryUtility.checkProgress(processName, list);
        return 0;
    }

    //获取电量信息
    public int getBattery(){
        return intLevel;
    }

    //获取设备id
    public String getDeviceId_2() {
        try {
            // tm is fetched lazily so this works before init. A SecurityException when
            // READ_PHONE_STATE is missing, or any other failure, returns "".
            if (tm == null)
                tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception ex) {
            return "";
        }
    }

    //获取设备的语言
    public String getSystemLanguage() {
        return DeviceInfo.getLanguage();
    }

    //获取设备的系统版本
    public String getSystemVersion() {
        return DeviceInfo.getVersion();
    }

    //获取设备的型号
    public String getSystemModel() {
        return DeviceInfo.getModel();
    }

    //获取设备的品牌
    public String getDeviceBrand() {
        return DeviceInfo.getBrand();
    }

    //获取设备支持的GLES版本
    public int GetDeviceConfigurationInfo()
    {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        int glEsVersion = 0;
        if(info != null) {
            // reqGlEsVersion packs the major version in the upper 16 bits and the minor version in
            // the lower 16, so 0x30002 means GLES 3.2. The result is 0 when no info is available.
            glEsVersion = info.reqGlEsVersion;
        }

        return glEsVersion;
    }

    /**
     * Unity获取结果，但是返回值与实际内容相反，建议将返回值做反处理
     */
    public int IsSupportGLES3()
    {
        if(IsSupportGLES3Value == true)
        {
            return 0;
        }
      return -1;
    }

    //获取手机总内存大小
    public long GetSystemeMemoryTotalSize()
    {
        if(memoryUtility == null)
            return 0;
        // Calls the static getTotalSize, but still returns 0 until init has set memoryUtility.
        return MemoryUtility.getTotalSize();
    }

    //获取手机可用内存
    public long SystemAvaialbeMemorySize()
    {
        if(memoryUtility == null)
            return 0;
        return memoryUtility.getAvailableSize();
    }

    //查询进程占用值
    public long GetProcessMemoryInfo()
    {
        if(memoryUtility == null)
            return 0;
        // Uses the Pid captured in init.
        return memoryUtility.getProcessMemory(Pid);
    }

    //获取进程内存阀值
    public long getMemoryThreshold(){
        if(memoryUtility == null)
            return 0;
        return memoryUtility.getThreshold();
    }

    //检测内存是否低于阀值
    public boolean isLowMemory(){
        if(memoryUtility == null)
            return false;
        return memoryUtility.isLow();
    }

    //获取最大限额
    public long getMemoryLimitResidue(){
        if(memoryUtility == null)
            return 0;
        return memoryUtility.getLimitResidue();
    }


    //Unity判断wifi是否连接
    public int isWifiConnect(){
        try{
            ConnectivityManager manager =  (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A missing Wi-Fi NetworkInfo throws here and is caught, so devices without Wi-Fi get
            // 0.
            if (info.isConnected()) {
                return 1;
            }
        }catch(Exception ex){

        }
        return 0;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The listener is created on the first start and enabled on every start.
        if(mOrEventListener != null)
        {
            mOrEventListener.enable();
        }
        else
        {
            InitOrientationListener();
            mOrEventListener.enable();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mOrEventListener != null) {
            mOrEventListener.disable();
        }
        else
        {
            // If onStop comes before any onStart has built the listener, the listener is created
            // here but left disabled.
            InitOrientationListener();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The battery receiver and the temperature listener registered in init end with the
        // activity.
        unregisterReceiver(mBatInfoReveiver);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mSensorEventListener);
    }

    /**
     * 检测是否有异形屏幕
     * @return
     */
    public boolean DisplayCutout(){
        return DeviceInfo.hasDisplayCutout(this);
    }
    /**
     * 获取状态栏高度
     *
     * @return 状态栏高度
     */
    public int getStatusBarHeight(){
        return DeviceInfo.getStatusBarHeight(this);
    }

    public int getVoiceVersion(){
        return AppConfig.VOICE_VERSION;
    }

    /**
     * 获取当前系统版本号
     * @return
     */
    public int getSelfAPI(){
        return Build.VERSION.SDK_INT;
    }

    public void requestSHPermissions(String permissions){
        List<String> permissionsList = new LinkedList<>();
        permissionsList.add(permissions);
        // Wraps one permission into a one-element array; 321 is the request code that the result
        // callback receives.
        ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 321);
    }

    public int checkSHSelfPermission(String permissions){
        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return ContextCompat.checkSelfPermission(this, permissions);
    }
}
